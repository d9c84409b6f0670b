// Stand-in for the Weibo share SDK class BaseMediaObject: only the members this app calls.
package com.sina.weibo.sdk.api;

import android.content.Context;
import android.content.Intent;

/**
 * Common type of the contents a WeiboMessage carries (ImageObject, TextObject).
 */
public abstract class BaseMediaObject {

    /**
     * Puts this content and its type into the ACTION_SEND intent of the share. Used by the
     * stand-in's IWeiboShareAPI; answers false when there is nothing to send.
     */
    public abstract boolean fillShareIntent(Context context, Intent intent);
}
