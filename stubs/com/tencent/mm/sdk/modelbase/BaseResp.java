/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 BaseResp，微信回给应用的应答的基类。
 * Stand-in for the WeChat SDK's response base class. The stand-in IWXAPI carries a response to
 * the app's entry activity in the intent extras (toBundle) and rebuilds it there (fromBundle).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    /** 应答码 */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_UNSUPPORT = -5;
    }

    private static final String KEY_ERR_CODE = "wxstub_resp_err_code";
    private static final String KEY_ERR_STR = "wxstub_resp_err_str";
    private static final String KEY_TRANSACTION = "wxstub_resp_transaction";

    public int errCode;
    public String errStr;
    public String transaction;

    /** 应答类型，见 ConstantsAPI.COMMAND_* */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
