// Stand-in for the Weibo share SDK class WeiboShareSDK: only the members this app calls.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * Makes an IWeiboShareAPI that says Weibo is installed only when its package is, and that shares by
 * handing the message's content to the Weibo app with an ACTION_SEND intent.
 */
public class WeiboShareSDK {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                // Nothing to register with: the share is a plain intent.
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                // An ACTION_SEND share brings no answer back, so no intent carries one.
                return false;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(BaseRequest request) {
                if (!isWeiboAppInstalled() || !(request instanceof SendMessageToWeiboRequest)) {
                    return false;
                }
                WeiboMessage message = ((SendMessageToWeiboRequest) request).message;
                if (message == null || message.mediaObject == null) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(WEIBO_PACKAGE);
                if (!message.mediaObject.fillShareIntent(context, intent)) {
                    return false;
                }
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
        };
    }
}
