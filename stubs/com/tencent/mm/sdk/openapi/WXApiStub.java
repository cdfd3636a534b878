/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）里 IWXAPI 的实现。
 * Stand-in for the WeChat SDK's IWXAPI implementation. No WeChat app exists here:
 * - isWXAppInstalled answers WXAPIFactory.sWXAppInstalled (true unless a test sets it false, to
 *   see the app's "not installed" path), isWXAppSupportAPI answers true, so the app's own checks
 *   let a request through
 *   and the answer comes back the way WeChat answers: by starting the app's entry activity
 *   <package>.wxapi.WXPayEntryActivity (pay) or <package>.wxapi.WXEntryActivity (share) with the
 *   response in the intent extras, later, on the main thread;
 * - a PayReq is answered UNPAID (errCode -2, user cancelled) unless a test set
 *   WXAPIFactory.sNextPayErrCode for the next answer; a PAID answer (errCode 0) is preceded, as
 *   with WeChat Pay, by the pay notification to the merchant's server (PAY_NOTIFY_URL, the
 *   notify address the merchant registered with WeChat Pay): prepayid and result_code=SUCCESS;
 * - a SendMessageToWX.Req cannot be shared: it is answered ERR_UNSUPPORT "未安装微信".
 * An answer whose entry activity the app does not declare is not delivered, and sendReq returns
 * false.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class WXApiStub implements IWXAPI {

    private static final String KEY_COMMAND_TYPE = "wxstub_command_type";
    private static final String PAY_ENTRY = ".wxapi.WXPayEntryActivity";
    private static final String SHARE_ENTRY = ".wxapi.WXEntryActivity";
    /** 商户在微信支付登记的支付结果通知地址（后端替身，stubs/server） */
    static final String PAY_NOTIFY_URL = "https://api.host.example/wxpay/notify";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    WXApiStub(Context context) {
        mContext = context;
    }

    /** 没有微信可注册：应答按包名回到本应用的入口 Activity，与 appId 无关 */
    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return WXAPIFactory.sWXAppInstalled;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        WXAPIFactory.sLastReq = req;
        BaseResp resp;
        String entry;
        if (req instanceof PayReq) {
            resp = new PayResp();
            entry = PAY_ENTRY;
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_UNSUPPORT;
            resp.errStr = "未安装微信";
            entry = SHARE_ENTRY;
        } else {
            return false;
        }
        resp.transaction = req.transaction;

        String pkg = mContext.getPackageName();
        final Intent intent = new Intent();
        intent.setClassName(pkg, pkg + entry);
        if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        if (req instanceof PayReq) {
            resp.errCode = WXAPIFactory.takeNextPayErrCode();
        }
        Bundle extras = new Bundle();
        extras.putInt(KEY_COMMAND_TYPE, resp.getType());
        resp.toBundle(extras);
        intent.putExtras(extras);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        final Runnable answer = new Runnable() {
            @Override
            public void run() {
                mContext.startActivity(intent);
            }
        };
        if (req instanceof PayReq && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            final String prepayId = ((PayReq) req).prepayId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    notifyPaid(prepayId);
                    mMainHandler.post(answer);
                }
            }, "wxpay-notify").start();
        } else {
            mMainHandler.post(answer);
        }
        return true;
    }

    /** 微信支付服务器通知商户：这笔预支付订单已付款 */
    private static void notifyPaid(String prepayId) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(PAY_NOTIFY_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(("prepayid=" + URLEncoder.encode(prepayId == null ? "" : prepayId, "UTF-8")
                    + "&result_code=SUCCESS").getBytes("UTF-8"));
            out.close();
            conn.getResponseCode();
            conn.disconnect();
        } catch (IOException e) {
            // 通知没送到：商户服务器上这笔订单仍是未付
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(KEY_COMMAND_TYPE)) {
            return false;
        }
        BaseResp resp;
        switch (extras.getInt(KEY_COMMAND_TYPE)) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }
}
