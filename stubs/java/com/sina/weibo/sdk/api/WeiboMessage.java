// Stand-in for the Weibo share SDK class WeiboMessage: only the members this app calls.
package com.sina.weibo.sdk.api;

/**
 * A message with one content object.
 */
public class WeiboMessage {
    public BaseMediaObject mediaObject;

    public WeiboMessage() {
    }
}
