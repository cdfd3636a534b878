/*
 * Shows a payment summary and starts a WeChat payment for one of three kinds of order, chosen by
 * the "AppName" extra. onCreate reads the order data from intent extras, and initialize fills the
 * views from it. initialize then posts a request to the server, whose response handler fills the
 * pay request and marks it ready. Only after that does the pay button send the request to WeChat.
 * The outcome comes back through static fields in Constants, which onResume reads to show a result
 * dialog once.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.PaymentInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-screen payment state in fields because the click listeners and the async response
 * handler run after onCreate returns.
 */
public class PaymentActivity extends Activity {

    private MobileApplication mApp;
    private HttpController mHttpController;
    private Controller mController;
    private ActionBarView mActionBarView;
    private SharedPreferences spAppSet;
    private SharedPreferences spUserSet;

    // 由 AppName 决定:1 nuzad,2 bsknuzad,3 bsk
    private int mPayType = 0;
    /**
     * Filled once from intent extras in onCreate. Amounts are integers in hundredths and are
     * divided by 100 for display.
     */
    private String mPayMsg;
    private int mPayCost;
    private int mExpressCost;
    private String mInvitationMsg;
    private int mRealCost;
    private String mWxappInfoId;
    private String mPayCode;
    private String mPayMode;
    private String mPaySetId;
    private String mCodeBindMode;
    private int mInvitationId;
    private int mPhotoRecordId;
    private String mPayName;
    private int mJaundiceCost;
    private String mExpressName;
    private String mExpressMobile;
    private String mExpressAddress;

    private View mLayoutValidity;
    private View mValidityBottomLine;
    private View mLayoutInvite;
    private View mInviteBottomLine;
    private View mLayoutExpressCost;
    private TextView mName;
    private TextView mPhone;
    private TextView mAddress;
    private TextView mTvJaundiceCostTitle;
    private TextView mTvJaundiceCost;
    private TextView mTvJaundiceValidity;
    private TextView mTvInvitation;
    private TextView mTvExpressCost;
    private TextView mAddressAgain;
    private TextView mTvFinalCost;

    /**
     * Created only for the USER_TYPE_MOTHER role and otherwise stays null, so every use must check
     * it first.
     */
    private PayReq payReq;
    private IWXAPI msgApi;
    /**
     * Becomes true only after a successful GetPaymentInfo response has filled payReq. sendPayReq
     * does nothing while it is false.
     */
    private boolean bIsGetPaymentInfoComplete = false;

    private Dialog mDialog;
    private RequestHandle mRequestHandle;

    /**
     * Order matters: the extras must be read before initialize, which formats them and starts the
     * server request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        // Preferences file named after the value in Constants.strMyMobile, so each mobile number
        // gets its own settings; go_back writes to it.
        spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);

        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPayMsg = bundle.getString("PayMsg");
            mPayCost = bundle.getInt("PayCost");
            mInvitationMsg = bundle.getString("InvitationMsg");
            mRealCost = bundle.getInt("RealCost");
            mWxappInfoId = bundle.getString("WxappInfoId");
            mPayCode = bundle.getString("PayCode");
            mPayMode = bundle.getString("PayMode");
            mPaySetId = bundle.getString("PaySetId");
            mCodeBindMode = bundle.getString("CodeBindMode");
            mInvitationId = bundle.getInt("InvitationId");
            mPhotoRecordId = bundle.getInt("PhotoRecordId");
            // Defaults to "" so the equals checks below cannot hit a null name.
            mPayName = bundle.getString("AppName", "");
            mJaundiceCost = bundle.getInt("JaundiceCost");
            mExpressCost = bundle.getInt("ExpressCost");
            mExpressName = bundle.getString("ExpressName");
            mExpressMobile = bundle.getString("ExpressMobile");
            mExpressAddress = bundle.getString("ExpressAddress");
            // Any other name gets finish(), which only schedules closing. The rest of onCreate
            // still runs with mPayType left at 0.
            if (mPayName.equals("nuzad")) {
                mPayType = 1;
            } else if (mPayName.equals("bsknuzad")) {
                mPayType = 2;
            } else if (mPayName.equals("bsk")) {
                mPayType = 3;
            } else {
                finish();
            }
        } else {
            finish();
        }

        // Registers this app with the WeChat SDK so later isWXAppInstalled and sendReq calls can
        // reach the WeChat client.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");           // 设置当前应用id

        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            payReq = new PayReq();
        }

        initActionBar();
        initControl();
        initialize();

    }

    /**
     * Replaces the stock action bar content with an ActionBarView. Returns early on themes that
     * have no action bar.
     */
    private void initActionBar() {

        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(R.string.title_activity_payment);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        mActionBarView = new ActionBarView(this);
        mActionBarView.setTitle(R.string.title_activity_payment);
        mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
        mActionBarView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets -100 as the shared return code so other screens can tell that the user left
                // without paying.
                Constants.iMsgPayReturnCode = -100;
                finish();
            }
        });

        actionBar.setCustomView(mActionBarView);
    }

    private void initControl() {

        mLayoutValidity = findViewById(R.id.layout_jaundice_pay_validity);
        mValidityBottomLine = findViewById(R.id.bottom_line_jaundice_pay_validity);
        mLayoutInvite = findViewById(R.id.layout_jaundice_pay_invite);
        mInviteBottomLine = findViewById(R.id.bottom_line_jaundice_pay_invite);
        mLayoutExpressCost = findViewById(R.id.layout_color_card_express_cost);

        mName = (TextView) findViewById(R.id.tv_name);
        mPhone = (TextView) findViewById(R.id.tv_phone);
        mAddress = (TextView) findViewById(R.id.tv_address);
        mTvJaundiceCostTitle = (TextView) findViewById(R.id.tv_jaundice_cost_title);
        mTvJaundiceCost = (TextView) findViewById(R.id.tv_jaundice_pay_cost);
        mTvJaundiceValidity = (TextView) findViewById(R.id.tv_jaundice_pay_validity);
        mTvInvitation = (TextView) findViewById(R.id.tv_jaundice_pay_invite);
        mTvExpressCost = (TextView) findViewById(R.id.tv_express_pay_cost);
        mAddressAgain = (TextView) findViewById(R.id.tv_address_again);
        mTvFinalCost = (TextView) findViewById(R.id.tv_jaundice_pay_real_cost);

        // The pay button only calls sendPayReq, which checks the device and the readiness flag
        // before sending anything.
        findViewById(R.id.tv_pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPayReq();
            }
        });
    }

    /**
     * Type 1 shows the account holder and area/hospital; types 2 and 3 show the delivery contact
     * and address. Each amount is divided by 100 and loses a trailing ".0". For example, 2500
     * becomes "25.0" and then "25", while 1990 stays "19.9".
     */
    private void initialize() {

        if (mPayType == 1) {
            mName.setText(mApp.getUserInfo().Name);
            mPhone.setText(Constants.strMyMobile);
            mAddress.setText(spAppSet.getString(Constants.AreaName, "") + " " +
                    spAppSet.getString(Constants.HospitalName, ""));
            mAddressAgain.setText(mPayMsg);
            mLayoutExpressCost.setVisibility(View.GONE);
            mInviteBottomLine.setVisibility(View.GONE);
        } else {
            // Types 2 and 3 (and type 0) take this branch and show the delivery data passed in the
            // extras.
            mName.setText(mExpressName);
            mPhone.setText(mExpressMobile);
            mAddress.setText(mExpressAddress);
            mAddressAgain.setText(mExpressAddress);
            String strExpressCost = String.valueOf((float) mExpressCost / 100);
            if (strExpressCost.substring(strExpressCost.length() - 2).equals(".0")) {
                strExpressCost = strExpressCost.substring(0, strExpressCost.length() - 2);
            }
            mTvExpressCost.setText("¥" + strExpressCost);

            // Type 3 hides the invitation and delivery-cost rows and renames the main cost row,
            // since its main cost is the delivery charge itself.
            if (mPayType == 3) {
                mValidityBottomLine.setVisibility(View.GONE);
                mLayoutInvite.setVisibility(View.GONE);
                mLayoutExpressCost.setVisibility(View.GONE);
                mTvJaundiceCostTitle.setText(getResources().getString(R.string.express_pay_name));
            }
        }

        String strJaundiceCost = String.valueOf((float) mPayCost / 100);
        // Type 2 shows JaundiceCost as the item price instead of PayCost; the other types use
        // PayCost.
        if (mPayType == 2) {
            strJaundiceCost = String.valueOf((float) mJaundiceCost / 100);
        }
        if (strJaundiceCost.substring(strJaundiceCost.length() - 2).equals(".0")) {
            strJaundiceCost = strJaundiceCost.substring(0, strJaundiceCost.length() - 2);
        }
        mTvJaundiceCost.setText(strJaundiceCost);

        // The invitation text is only shown, and highlighted, for types 1 and 2 with a positive
        // invitation id.
        if ((mPayType == 1 || mPayType == 2) && (mInvitationId > 0)) {
            mTvInvitation.setText(mInvitationMsg);
            mTvInvitation.setTextColor(getResources().getColor(R.color.color_system));
        }

        String strFinalCost = String.valueOf((float) mRealCost / 100);
        if (strFinalCost.substring(strFinalCost.length() - 2).equals(".0")) {
            strFinalCost = strFinalCost.substring(0, strFinalCost.length() - 2);
        }
        mTvFinalCost.setText(strFinalCost);

        // Must come last, because the response handler writes into the views bound by initControl.
        getPaymentInfo();
    }

    /**
     * Sends the order identifiers from the extras, plus the user id and role, so the server can
     * prepare the pay data. The reply goes to mAsyncHttpResponseHandlerGetMsgPayParam.
     */
    private void getPaymentInfo() {
        RequestParams params = new RequestParams();
        params.put("UserId", Constants.strMyInfoId);
        params.put("UserType", mApp.getRoleType());
        params.put("WxappInfoId", mWxappInfoId);
        params.put("PayCode", mPayCode);
        params.put("PayMode", mPayMode);
        params.put("PaySetId", mPaySetId);
        params.put("CodeBindMode", mCodeBindMode);
        params.put("InvitationId", mInvitationId);
        params.put("OpenAppCode", "nuzad_app");
        params.put("PhotoRecordId", mPhotoRecordId);
        HttpPostRequest.post(this, "Payments.GetPaymentInfo",
                params.toString(), mAsyncHttpResponseHandlerGetMsgPayParam);
    }

    /**
     * Passed to the result dialog. It only acts for the USER_TYPE_MOTHER role: it clears the
     * stored PaySucceed flag, closes mDialog if one is set, and leaves with return code -100.
     */
    private View.OnClickListener go_back = new View.OnClickListener() {
        public void onClick(View v) {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                // commit() writes synchronously, so the reset is on disk before finish() runs.
                spUserSet.edit().putInt("PaySucceed", 0).commit();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                Constants.iMsgPayReturnCode = -100;
                finish();
            }
        }
    };

    /**
     * Handles the GetPaymentInfo reply. A ResultType of 1 carries the pay data in ResultValue; any
     * other value, or bad JSON, only shows an error toast and leaves the button inactive.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetMsgPayParam = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

            if (bytes == null) {
                Toast.makeText(PaymentActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(new String(bytes));

                // ResultType arrives as a string and is parsed to int before the comparison.
                int iResultType = Integer.valueOf(jsonObject.getString("ResultType"));

                if (iResultType == 1) {

                    String json = jsonObject.getString("ResultValue");

                    Type type = new TypeToken<PaymentInfoItem>() {
                    }.getType();
                    PaymentInfoItem mPaymentInfoItem = (PaymentInfoItem) Json.JsonToObject(json,
                            type);

                    // Type 3 always shows a fixed 28-day validity; the others use the validity
                    // days sent by the server.
                    if (mPayType == 3) {
                        mTvJaundiceValidity.setText("28天");
                    } else {
                        mTvJaundiceValidity.setText(mPaymentInfoItem.validity + "天");
                    }

                    // Only role type 0 has a PayReq to fill, so the pay button stays inactive otherwise.
                    if (payReq == null) {
                        return;
                    }

                    // Copies each server-signed field unchanged into the WeChat request, since the
                    // client checks them against the signature.
                    payReq.appId = mPaymentInfoItem.appid;
                    payReq.partnerId = mPaymentInfoItem.partnerId;
                    payReq.prepayId = mPaymentInfoItem.prepayId;
                    payReq.packageValue = mPaymentInfoItem.packages;
                    payReq.nonceStr = mPaymentInfoItem.nonceStr;
                    payReq.timeStamp = mPaymentInfoItem.timeStamp;
                    payReq.sign = mPaymentInfoItem.sign;

                    // Set last, so the flag is only true once every payReq field has been filled.
                    bIsGetPaymentInfoComplete = true;
                } else {
                    Toast.makeText(PaymentActivity.this,
                            R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(PaymentActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
            }

        }

        // Shows the raw response body when the server sent one, and the generic error text
        // otherwise.
        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            String errMsg = getString(R.string.submit_error_data);

            if (bytes == null) {
                errMsg = getString(R.string.submit_error_data);
            } else {
                errMsg = new String(bytes);
            }
            Toast.makeText(PaymentActivity.this, errMsg, Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Runs each time the screen returns to the front, including when coming back from the WeChat
     * client after paying.
     */
    @Override
    protected void onResume() {

        super.onResume();
        processPayComplete();

    }

    private void processPayComplete() {
        // The flag is cleared before the dialog is shown, so each payment result is shown only
        // once even if onResume runs again.
        if (Constants.bMsgPayReturnFirst) {
            Constants.bMsgPayReturnFirst = false;
            DialogUtil.showDialogMsgPayReturn(this, Constants.iMsgPayReturnCode, go_back);
        }
    }

    /**
     * The three checks run in order and each stops with its own toast: WeChat is installed, WeChat
     * supports the API, and a network is available.
     */
    private void sendPayReq() {

        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(this, R.string.WXNotInstall, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!msgApi.isWXAppSupportAPI()) {
            Toast.makeText(this, R.string.WXNotSupport, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Util.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.home_text_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // While the server reply is pending, has failed, or payReq is null, a tap does nothing and
        // shows no message.
        if (bIsGetPaymentInfoComplete) {
            // Registers the app id again right before sending.
            msgApi.registerApp("YOUR_WECHAT_APP_ID");
            msgApi.sendReq(payReq);
        }
    }
}
