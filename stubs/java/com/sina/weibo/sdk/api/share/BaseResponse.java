// Stand-in for the Weibo share SDK class BaseResponse: only the members this app calls.
package com.sina.weibo.sdk.api.share;

/**
 * The answer Weibo gives to a request. The stand-in never makes one: an ACTION_SEND share returns
 * nothing.
 */
public abstract class BaseResponse {
}
