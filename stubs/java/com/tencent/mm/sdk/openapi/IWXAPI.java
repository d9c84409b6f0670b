// Stand-in for the WeChat SDK interface IWXAPI: only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * The WeChat share entry point made by WXAPIFactory.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
