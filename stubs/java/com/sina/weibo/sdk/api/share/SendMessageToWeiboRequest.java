// Stand-in for the Weibo share SDK class SendMessageToWeiboRequest: only the members this app calls.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * Sends one message to Weibo.
 */
public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;

    public SendMessageToWeiboRequest() {
    }
}
