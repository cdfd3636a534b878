/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 BaseReq，所有发往微信的请求的基类。
 * Stand-in for the WeChat SDK's request base class.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** 调用方自定的请求标识，原样带回应答 */
    public String transaction;

    /** 请求类型，见 ConstantsAPI.COMMAND_* */
    public abstract int getType();
}
