// Stand-in for the WeChat SDK class BaseReq: only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * A request handed to IWXAPI.sendReq.
 */
public abstract class BaseReq {
    public String transaction;
}
