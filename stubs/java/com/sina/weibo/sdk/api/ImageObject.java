// Stand-in for the Weibo share SDK class ImageObject: only the members this app calls.
package com.sina.weibo.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image content. The bitmap is written to a PNG file in the app's cache folder when shared, and the
 * file goes out as EXTRA_STREAM.
 */
public class ImageObject extends BaseMediaObject {

    private Bitmap mBitmap;

    public ImageObject() {
    }

    public void setImageObject(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public boolean fillShareIntent(Context context, Intent intent) {
        if (mBitmap == null) {
            return false;
        }
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File file = new File(dir, "weibo_share_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return true;
    }
}
