/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 WXAPIFactory。
 * Stand-in for the WeChat SDK's factory. There is no WeChat app here, so billing is a plain
 * stand-in that answers UNPAID: every PayReq is answered as if the user cancelled in WeChat
 * (errCode -2), see WXApiStub.
 *
 * Test hooks (no main code touches them):
 * - sNextPayErrCode: ONLY TESTS may set it (e.g. to 0) to make the next pay answer "paid"; it
 *   falls back to -2 after that answer;
 * - sWXAppInstalled: tests may set it false to have "WeChat not installed";
 * - sLastReq: the last request handed to IWXAPI.sendReq, for tests to read.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    /** 下一次支付应答的 errCode；只有测试可以改它，用过一次即恢复为 -2（用户取消） */
    public static int sNextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    /** 微信是否已安装；只有测试可以改它 */
    public static boolean sWXAppInstalled = true;

    /** 最近一次 sendReq 收到的请求，供测试读取 */
    public static volatile BaseReq sLastReq;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiStub(context);
    }

    /** 取出下一次支付应答的 errCode，并把钩子恢复为“用户取消” */
    static int takeNextPayErrCode() {
        int code = sNextPayErrCode;
        sNextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        return code;
    }
}
