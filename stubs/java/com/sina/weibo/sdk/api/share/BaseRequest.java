// Stand-in for the Weibo share SDK class BaseRequest: only the members this app calls.
package com.sina.weibo.sdk.api.share;

/**
 * A request handed to IWeiboShareAPI.sendRequest.
 */
public abstract class BaseRequest {
    public String transaction;
}
