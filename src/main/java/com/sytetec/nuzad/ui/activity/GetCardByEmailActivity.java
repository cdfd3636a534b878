/*
 * Lets the user review the email address saved on the server and ask for a color card to be mailed
 * to it. Each onResume reloads the saved address into mEmail and mEmailInfoId. The address row
 * passes these values to the edit screen, and the submit button validates mEmail before calling
 * sendEmail. The submit request shows a progress dialog held in mDialog, which either callback or
 * onDestroy dismisses. From onCreate until onDestroy the activity also listens for the
 * controller's finish-all event.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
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
import com.sytetec.nuzad.http.HttpsPostConstants;
import com.sytetec.nuzad.http.item.EmailInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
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
 * 描述：通过电子邮件获取比色卡
 * 显示已保存的邮箱(EmailInfos.EmailInfobyUserInfoIdAndUserType)，点击进入 EditInfoActivity(type 0)修改并保存，
 * 提交后服务器(SendEmail)把比色卡高清图片发送到该邮箱。
 */
public class GetCardByEmailActivity extends Activity implements UIEventListener, View.OnClickListener {

    private MobileApplication mApp;
    private Controller mController;
    private ActionBarView mActionBarView;

    private TextView mEmailTxt;
    private Button mBtnSubmit;
    private TextView mState;
    /**
     * Progress dialog of the latest submit; it is null until the first submit.
     */
    private Dialog mDialog;

    /**
     * Both values start empty and change only after a successful load with a non-empty Email; a
     * failed or empty reload keeps the earlier values, so an address shown once stays on screen.
     */
    private String mEmail = "";
    private String mEmailInfoId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_get_card_by_email);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        initActionBar();
        initControl();
        // Registered here and removed in onDestroy, so handleUIEvent receives the finish-all event
        // for the activity's whole lifetime.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.activity_get_card_by_email_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            // The backTitle extra falls back to -1 when the caller did not set one.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setTitle(R.string.activity_get_card_by_email_title);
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
        mEmailTxt = (TextView) findViewById(R.id.tv_email);
        findViewById(R.id.layout_email).setOnClickListener(this);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);
        mState = (TextView) findViewById(R.id.state);
        // Hidden until a submit succeeds.
        mState.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so this call is the first load as well as the
        // refresh after returning from the edit screen.
        super.onResume();
        // 从邮箱编辑页返回时重新读取已保存的邮箱
        getEmailInfo();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-showing progress dialog before the activity goes away keeps its
        // window from leaking when the activity is destroyed mid-request.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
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
            // 填写/修改邮箱，由 EditInfoActivity 保存到服务器
            case R.id.layout_email:
                // Hands over the current address and its record id so the edit screen starts from
                // the saved value; both are empty strings if nothing has been loaded yet.
                Intent intent = new Intent(this, EditInfoActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("title", R.string.activit_edit_info_email_title);
                intent.putExtra("content", mEmail);
                intent.putExtra("EmailInfoId", mEmailInfoId);
                intent.putExtra("isSave", true);
                intent.putExtra("backTitle", R.string.activity_get_card_by_email_title);
                startActivity(intent);
                break;
            // 提交申请，发送比色卡到邮箱
            case R.id.btn_submit:
                // Submit checks mEmail, the value loaded by getEmailInfo; an empty or malformed
                // address stops here with a toast, and no request is sent.
                if (Util.isEmpty(mEmail) || !Util.isEmail(mEmail)) {
                    Toast.makeText(this, R.string.input_email_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                sendEmail();
                break;
        }
    }

    // 获取已保存的邮箱
    private void getEmailInfo() {
        RequestParams params = new RequestParams();
        // Identifies the user by the global Constants.strMyInfoId and the app's role type;
        // sendEmail sends the same pair, but under the key UserId.
        params.put("UserInfoId", Constants.strMyInfoId);
        params.put("UserType", mApp.getRoleType());
        // This call passes the parameters in their string form, whereas sendEmail passes the
        // RequestParams object itself.
        HttpPostRequest.post(this, "EmailInfos.EmailInfobyUserInfoIdAndUserType", params.toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Load errors are silent: a null body, a ResultType other than 1, a JSON
                        // error or a failed request all leave the screen and fields as they were.
                        if (responseBody == null) {
                            return;
                        }
                        try {
                            JSONObject jObj = new JSONObject(new String(responseBody));
                            // ResultType is read as a string and then parsed; only 1 counts as
                            // success, and ResultValue then holds the JSON of one EmailInfoItem.
                            if (Integer.valueOf(jObj.getString("ResultType")) != 1) {
                                return;
                            }
                            EmailInfoItem item = (EmailInfoItem) Json.JsonToObject(jObj.getString("ResultValue"),
                                    new TypeToken<EmailInfoItem>() {
                                    }.getType());
                            if (item != null && !Util.isEmpty(item.Email)) {
                                mEmail = item.Email;
                                // A missing record id is stored as an empty string, so the edit
                                // screen receives "" rather than the item's raw value.
                                mEmailInfoId = Util.isEmpty(item.EmailInfoId) ? "" : item.EmailInfoId;
                                mEmailTxt.setText(mEmail);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
    }

    // 请求服务器把比色卡发送到邮箱
    private void sendEmail() {
        RequestParams params = new RequestParams();
        params.put("UserId", Constants.strMyInfoId);
        params.put("UserType", mApp.getRoleType());
        params.put(Constants.KEY_EMAIL, mEmail);
        // Shown before posting and kept in mDialog so that both callbacks and onDestroy can
        // dismiss it.
        mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
        HttpPostRequest.post(this, HttpsPostConstants.SEND_EMAIL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dismissed first so the progress dialog closes on every outcome, including a null
                // body or bad JSON.
                mDialog.dismiss();
                if (responseBody == null) {
                    Toast.makeText(GetCardByEmailActivity.this, R.string.activity_login_error_data,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(new String(responseBody));
                    if (Integer.valueOf(jObj.getString("ResultType")) == 1) {
                        Toast.makeText(GetCardByEmailActivity.this, R.string.submit_succeed,
                                Toast.LENGTH_SHORT).show();
                        // 已提交：按钮置灰，显示提示
                        mBtnSubmit.setText(R.string.activity_join_experiment_btn_submit_succeed);
                        // Nothing resets this state: onResume reloads only the address, so the
                        // button stays disabled until the activity is created again.
                        mBtnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_grey));
                        mBtnSubmit.setEnabled(false);
                        mState.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(GetCardByEmailActivity.this, R.string.submit_error_data,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(GetCardByEmailActivity.this, R.string.submit_error_data,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mDialog.dismiss();
                String errorMsg = getString(R.string.submit_error_data);
                // When the server sends response text, it is shown as is instead of the generic
                // message.
                if (responseBody != null) {
                    errorMsg = new String(responseBody);
                }
                Toast.makeText(GetCardByEmailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
