// Stand-in for the Weibo share SDK class TextObject: only the members this app calls.
package com.sina.weibo.sdk.api;

import android.content.Context;
import android.content.Intent;

/**
 * Plain text content, sent as EXTRA_TEXT.
 */
public class TextObject extends BaseMediaObject {
    public String text;

    public TextObject() {
    }

    @Override
    public boolean fillShareIntent(Context context, Intent intent) {
        if (text == null) {
            return false;
        }
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return true;
    }
}
