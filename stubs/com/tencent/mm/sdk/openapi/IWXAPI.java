/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 IWXAPI。
 * Stand-in for the WeChat SDK's API interface (called members only); WXAPIFactory makes the
 * stand-in implementation, see WXApiStub.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
