// Stand-in for the WeChat SDK class WXImageObject: only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * An image given as a local file.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    public String imagePath;

    public WXImageObject() {
    }
}
