/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 SendMessageToWX，分享消息到微信好友或朋友圈。
 * Stand-in for the WeChat SDK's share request and its response.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Unlike the WeChat SDK's Req, this stub has no checkArgs, so a missing message or thumbnail is
 * not rejected.
 */
public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        /** 发给微信好友（会话） */
        public static final int WXSceneSession = 0;
        /** 发到朋友圈 */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }
    }
}
