/*
 * Shares to QQ by filling a Bundle of request keys and handing it to a Tencent instance created
 * per helper from the activity and APP_ID. The helper passes itself as the IUiListener, and its
 * three callbacks do nothing. shareImgLocal, the BaseShare entry point, sends an image-only
 * request, and shareLocal sends a titled request with summary text, a fixed target URL and a local
 * image.
 */
package com.valnofen.kt03.share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQHelper implements IUiListener,BaseShare {

    Tencent mTencent;
    Activity mActivity;

    final static public String APP_ID = "YOUR_QQ_APP_ID";

    public QQHelper(Activity context) {
        mActivity = context;
        mTencent = Tencent.createInstance(APP_ID, mActivity);
    }


    /**
     * Title, summary and target URL are put in as empty strings, so only the local image path
     * carries content.
     */
    private void shareImgLocalToQQ(String path) {
        final Bundle params = new Bundle();
        // 5: pure image share
        params.putInt("req_type", 5);
        params.putString("title", "");
        params.putString("summary", "");
        params.putString("targetUrl", "");
        params.putString("imageLocalUrl",path);
        params.putString("appName", "家+空气");
        mTencent.shareToQQ(mActivity, params, this);
    }

    @Override
    public void onComplete(Object o) {

    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void shareImgLocal(String path) {
        shareImgLocalToQQ(path);
    }


    public void shareLocal(String summary, String path) {
        Bundle params = new Bundle();
        // 1: default text and image share
        params.putInt("req_type",
                1);
        params.putString("title", "室内空气指数");
        params.putString("summary",
                summary);
        params.putString("targetUrl",
                "http://www.qq.com");
        params.putString("imageLocalUrl",path);
        params.putString("appName", "家+空气");
        mTencent.shareToQQ(mActivity, params, this);

    }
}
