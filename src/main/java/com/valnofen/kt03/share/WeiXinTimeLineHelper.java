/*
 * Reuses WeiXinFriendHelper for Weixin sharing but routes shareImgLocal to the superclass's
 * two-argument form with the SDK's timeline scene constant.
 */
package com.valnofen.kt03.share;

import android.app.Activity;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

public class WeiXinTimeLineHelper extends WeiXinFriendHelper {




    private static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    private static final int THUMB_SIZE = 100;

    private IWXAPI mApi;
    private Activity mActivity;

    public WeiXinTimeLineHelper(Activity context) {
        super(context);
    }

    @Override
    public void shareImgLocal(String path) {
        super.shareImgLocal(path, SendMessageToWX.Req.WXSceneTimeline);
    }
}
