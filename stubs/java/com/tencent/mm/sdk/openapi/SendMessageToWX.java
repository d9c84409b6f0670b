// Stand-in for the WeChat SDK class SendMessageToWX: only the members this app calls.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    /**
     * Sends message to a chat (WXSceneSession) or to the moments timeline (WXSceneTimeline).
     */
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        public Req() {
        }
    }
}
