// Stand-in for the WeChat SDK class WXMediaMessage: only the members this app calls.
package com.tencent.mm.sdk.openapi;

/**
 * A message whose content is mediaObject (here an image). thumbData is carried along, but the share
 * hands only the image file to WeChat.
 */
public class WXMediaMessage {

    /**
     * The kinds of content a message can carry.
     */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;

    public WXMediaMessage() {
    }
}
