// Stand-in for the Weibo share SDK interface IWeiboShareAPI: only the members this app calls.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

/**
 * The Weibo share entry point made by WeiboShareSDK.
 */
public interface IWeiboShareAPI {
    boolean registerApp();

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    boolean isWeiboAppInstalled();

    boolean sendRequest(BaseRequest request);
}
