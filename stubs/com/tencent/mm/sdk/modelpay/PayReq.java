/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 PayReq，调起微信支付的请求。
 * Stand-in for the WeChat SDK's pay request; the fields are the signed order the server returns.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
