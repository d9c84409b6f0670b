/*
 * Shares to the Weibo client through the Weibo SDK. The constructor creates the share API with
 * APP_KEY, registers the app and passes the activity's intent to handleWeiboResponse with this
 * helper as handler, whose onResponse does nothing. Each share builds a WeiboMessage holding one
 * media object, wraps it in a SendMessageToWeiboRequest and sends it. shareImgLocal(String) reads
 * a file into a bitmap for the image route, and shareLocal sends only the summary text.
 */
package com.valnofen.kt03.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.io.File;

public class WeiBoHelper implements IWeiboHandler.Response,BaseShare {

    private IWeiboShareAPI mWeiboShareAPI = null;
    private Activity mActivity = null;

    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    public WeiBoHelper(Activity context) {
        mActivity = context;
        // 创建微博 SDK 接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity,APP_KEY);

        mWeiboShareAPI.registerApp();                       // 将应用注册到微博客户端
        mWeiboShareAPI.handleWeiboResponse(context.getIntent(), this);

    }


    @Override
    public void onResponse(BaseResponse baseResponse) {

    }


    public boolean isInstall() {
        return mWeiboShareAPI.isWeiboAppInstalled();
    }

    private void shareImgLocal(Bitmap bitmap) {
        // 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        weiboMessage.mediaObject = imageObject;
        // 用transaction唯一标识一个请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // The transaction id is the current time in milliseconds as a decimal string, so two
        // requests built in the same millisecond get the same id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }

    @Override
    public void shareImgLocal(String path) {
        File file = new File(path);
        // A missing file shows a long toast and sends nothing. An existing file is decoded whole,
        // with no sampling options.
        if (!file.exists()) {
            Toast.makeText(mActivity, "文件为空", Toast.LENGTH_LONG).show();
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            shareImgLocal(bitmap);
        }
    }

    public void shareLocal(String summary, Bitmap bitmap) {
        // 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
        TextObject textObject = new TextObject();
        textObject.text = summary;
        weiboMessage.mediaObject = textObject;
        // 用transaction唯一标识一个请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }


}
