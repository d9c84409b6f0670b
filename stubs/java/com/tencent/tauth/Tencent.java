// Stand-in for the Tencent QQ Open SDK class Tencent: only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Shares to QQ by handing the local image to the QQ app with an ACTION_SEND intent. Without QQ
 * installed the listener gets onError.
 */
public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private Tencent() {
    }

    /**
     * The app id and context are not needed: nothing is registered anywhere.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Reads "imageLocalUrl" (the image file) and "summary" (text, sent when not empty) from params.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (!isInstalled(activity)) {
            if (listener != null) {
                listener.onError(new UiError(-1, "QQ is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("image/*");
        String path = params.getString("imageLocalUrl");
        if (path != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        String summary = params.getString("summary");
        if (!TextUtils.isEmpty(summary)) {
            intent.putExtra(Intent.EXTRA_TEXT, summary);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-2, e.getMessage()));
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }

    private static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
