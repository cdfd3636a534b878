/*
 * Receives the Intent WeChat sends back, lets IWXAPI.handleIntent route it to onReq or onResp,
 * copies a pay response's errCode into the shared Constants fields and closes itself. It finishes
 * right away when handleIntent does not accept the Intent, as well as after each callback.
 */
package com.sytetec.nuzad.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sytetec.nuzad.Constants;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调。微信在支付结束后启动本 Activity（包名必须是 <applicationId>.wxapi），
 * 结果写入 Constants.iMsgPayReturnCode（0 成功，-1 出错，-2 用户取消）并置 bMsgPayReturnFirst，
 * 然后关闭自己；下面的页面在 onResume 里读这两个值并弹出支付结果对话框。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // 不是微信带来的应答（intent 里没有结果）时直接关闭
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer Intent for the reused instance.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses touch the shared Constants fields; any other response just closes the
        // screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Constants.iMsgPayReturnCode = resp.errCode;
            Constants.bMsgPayReturnFirst = true;
        }
        finish();
    }
}
