/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 IWXAPIEventHandler。
 * Stand-in for the WeChat SDK's callback interface: IWXAPI.handleIntent hands the response that
 * "WeChat" put into the entry activity's intent to onResp.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
