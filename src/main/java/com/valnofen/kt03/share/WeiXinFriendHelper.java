package com.valnofen.kt03.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;

/**
 * Shares a local image to a WeChat friend (session scene). WeiXinTimeLineHelper reuses it with the
 * moments scene.
 */
public class WeiXinFriendHelper implements BaseShare {

    private static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    private static final int THUMB_SIZE = 100;

    private IWXAPI mApi;
    private Activity mActivity;

    public WeiXinFriendHelper(Activity context) {
        mActivity = context;
        mApi = WXAPIFactory.createWXAPI(context, APP_ID);
        mApi.registerApp(APP_ID);
    }

    public boolean isInstallWeiXin() {
        return mApi.isWXAppInstalled();
    }

    @Override
    public void shareImgLocal(String path) {
        // scene 0: chat with a friend
        shareImgLocal(path, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * Sends the image file with a THUMB_SIZE square thumbnail. A missing file only shows a toast,
     * as for Weibo.
     */
    public void shareImgLocal(String path, int scene) {
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(mActivity, "文件为空", Toast.LENGTH_LONG).show();
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = path;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap bmp = BitmapFactory.decodeFile(path);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = ShareUtil.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction only has to be unique per request.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        mApi.sendReq(req);
    }
}
