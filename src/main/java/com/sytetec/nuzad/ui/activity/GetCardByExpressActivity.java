/*
 * Shows the user's card-delivery order, loaded from the server on every onResume into
 * mExpressInfoItem: recipient, amount due and delivery status. Tapping the address row opens the
 * recipient editor for that order. The pay button opens the payment screen with the order's fields
 * copied into extras, but only once the order has loaded and name, mobile and address are all
 * present. Otherwise it shows a toast, and for an incomplete address it opens the editor instead.
 * The screen finishes when the controller's finish-all event arrives.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.ExpressInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：快递寄送比色卡
 * 读取快递订单及收件信息(UserAddresss.GetExpressAllInfo)，点击收件信息进入 WriteExpressInfoActivity 修改，
 * 支付按钮进入 PaymentActivity(快递费)。
 */
public class GetCardByExpressActivity extends Activity implements UIEventListener, View.OnClickListener {

    private MobileApplication mApp;
    private Controller mController;
    private ActionBarView mActionBarView;

    private TextView mName;
    private TextView mPhone;
    private TextView mAddress;
    private TextView mExpressCost;
    private TextView mExpressStatus;
    private Button mBtnPay;

    /**
     * Null until the first successful load, and a later failed load keeps the previous order;
     * onClick checks for null before gotoPayment reads it.
     */
    private ExpressInfoItem mExpressInfoItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_get_card_by_express);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        initActionBar();
        initControl();
        // Registered for the activity's whole lifetime and removed in onDestroy, so handleUIEvent
        // finishes this screen when the finish-all event arrives.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.activity_get_card_by_express_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setTitle(R.string.activity_get_card_by_express_title);
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }
    }

    private void initControl() {
        mName = (TextView) findViewById(R.id.tv_name);
        mPhone = (TextView) findViewById(R.id.tv_phone);
        mAddress = (TextView) findViewById(R.id.tv_address);
        findViewById(R.id.layout_address).setOnClickListener(this);
        mExpressCost = (TextView) findViewById(R.id.tv_express_pay_cost);
        mExpressStatus = (TextView) findViewById(R.id.tv_express_status);
        // The pay button reuses the btn_submit id, which is the value onClick switches on.
        mBtnPay = (Button) findViewById(R.id.btn_submit);
        mBtnPay.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first load happens here too.
        super.onResume();
        // 从收件信息页、支付页返回时刷新
        getExpressInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 填写收件信息
            case R.id.layout_address:
                gotoWriteExpressInfo();
                break;
            // 支付快递费
            case R.id.btn_submit:
                // Tapped before any load succeeded: there is no order to pay, so only an error
                // toast is shown.
                if (mExpressInfoItem == null) {
                    Toast.makeText(this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 收件信息不全时先去填写
                if (Util.isEmpty(mExpressInfoItem.Name) || Util.isEmpty(mExpressInfoItem.Mobile)
                        || Util.isEmpty(mExpressInfoItem.Address)) {
                    // The check uses item.Mobile itself, so an order whose phone is displayed
                    // through the Constants.strMyMobile fallback in showExpressInfo still counts
                    // as incomplete and goes to the editor.
                    Toast.makeText(this, R.string.hint_address, Toast.LENGTH_SHORT).show();
                    gotoWriteExpressInfo();
                    return;
                }
                gotoPayment();
                break;
        }
    }

    private void gotoWriteExpressInfo() {
        Intent intent = new Intent(this, WriteExpressInfoActivity.class);
        intent.putExtra("backTitle", R.string.activity_get_card_by_express_title);
        // 收件信息提交到该快递订单
        intent.putExtra("OrderId", mExpressInfoItem == null ? null : mExpressInfoItem.ExpressId);
        // OrderId is null if no order has loaded yet, because the address row can be tapped before
        // getExpressInfo succeeds.
        startActivity(intent);
    }

    private void gotoPayment() {
        // Requires mExpressInfoItem to be non-null; onClick is the only caller and checks this
        // first.
        ExpressInfoItem item = mExpressInfoItem;
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("backTitle", R.string.activity_get_card_by_express_title);
        // AppName：bsknuzad 黄疸检测+快递，bsk 仅快递
        intent.putExtra("AppName", item.AppName);
        // Values are copied over unconverted, so costs arrive in the same units the server sent;
        // the recipient's name, mobile and address travel under Express-prefixed keys.
        intent.putExtra("PayMsg", item.PayMsg);
        intent.putExtra("PayCost", item.Cost);
        intent.putExtra("InvitationMsg", item.InvitationMsg);
        intent.putExtra("RealCost", item.RealCost);
        intent.putExtra("WxappInfoId", item.WxappInfoId);
        intent.putExtra("PayMode", item.PayMode);
        intent.putExtra("CodeBindMode", item.CodeBindMode);
        intent.putExtra("InvitationId", item.InvitationId);
        intent.putExtra("JaundiceCost", item.JaundiceCost);
        intent.putExtra("ExpressCost", item.ExpressCost);
        intent.putExtra("ExpressName", item.Name);
        intent.putExtra("ExpressMobile", item.Mobile);
        intent.putExtra("ExpressAddress", item.Address);
        startActivity(intent);
    }

    // 获取快递订单与收件信息
    private void getExpressInfo() {
        RequestParams params = new RequestParams();
        // Identifies the user by Constants.strMyInfoId and the app's role type, and posts the
        // parameters in their string form.
        params.put("UserId", Constants.strMyInfoId);
        params.put("UserType", mApp.getRoleType());
        HttpPostRequest.post(this, "UserAddresss.GetExpressAllInfo", params.toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Every error path here shows a toast (null body, ResultType other than 1,
                        // request failure), except a JSON error, which is only logged.
                        if (responseBody == null) {
                            Toast.makeText(GetCardByExpressActivity.this, R.string.activity_login_error_data,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject jObj = new JSONObject(new String(responseBody));
                            if (Integer.valueOf(jObj.getString("ResultType")) != 1) {
                                Toast.makeText(GetCardByExpressActivity.this, R.string.activity_login_error_data,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            ExpressInfoItem item = (ExpressInfoItem) Json.JsonToObject(jObj.getString("ResultValue"),
                                    new TypeToken<ExpressInfoItem>() {
                                    }.getType());
                            // A null parse result leaves the old order and the display untouched;
                            // otherwise the new item replaces the old one before the views are
                            // refreshed from it.
                            if (item != null) {
                                mExpressInfoItem = item;
                                showExpressInfo();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String errorMsg = getString(R.string.activity_login_error_data);
                        if (responseBody != null) {
                            // When the server sends response text, it replaces the generic
                            // message.
                            errorMsg = new String(responseBody);
                        }
                        Toast.makeText(GetCardByExpressActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showExpressInfo() {
        ExpressInfoItem item = mExpressInfoItem;
        // The name and address are shown exactly as the server sent them, empty values included.
        mName.setText(item.Name);
        // 未填写手机号时显示登录手机号
        mPhone.setText(Util.isEmpty(item.Mobile) ? Constants.strMyMobile : item.Mobile);
        mAddress.setText(item.Address);

        // 金额单位为分
        String strCost = String.valueOf((float) item.RealCost / 100);
        // Casting to float before dividing keeps the fraction. RealCost 1250 gives 12.5, shown as
        // "12.5"; 1200 gives 12.0, whose string ends in ".0" and is trimmed to "12".
        if (strCost.endsWith(".0")) {
            strCost = strCost.substring(0, strCost.length() - 2);
        }
        mExpressCost.setText(String.format(getString(R.string.real_pay_money), strCost));

        // 状态: 0未支付 1已支付 10已发货 20已收货
        String strStatus;
        // Status 0 and any code not listed fall to the default and show as unpaid.
        switch (item.ExpressStatus) {
            case 1:
                strStatus = "已支付";
                break;
            case 10:
                strStatus = "已发货";
                break;
            case 20:
                strStatus = "已收货";
                break;
            default:
                strStatus = "未支付";
                break;
        }
        // The pay button below follows the separate IsPaid field rather than ExpressStatus; only
        // an IsPaid value of 1 hides it.
        mExpressStatus.setText(strStatus);
        // 已支付的订单不再显示支付按钮
        mBtnPay.setVisibility(item.IsPaid == 1 ? View.GONE : View.VISIBLE);
    }
}
