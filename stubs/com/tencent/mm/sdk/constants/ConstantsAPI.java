/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk，libammsdk）的 ConstantsAPI。
 * Stand-in for the WeChat SDK's ConstantsAPI; only the command types this app's
 * requests and responses carry.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {

    /** 分享消息到微信（SendMessageToWX） */
    int COMMAND_SENDMESSAGE_TO_WX = 2;

    /** 微信支付（PayReq / PayResp） */
    int COMMAND_PAY_BY_WX = 5;
}
