/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 PayResp，微信支付的结果。
 * Stand-in for the WeChat SDK's pay response, delivered to <package>.wxapi.WXPayEntryActivity.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
