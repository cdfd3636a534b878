/*
 * Shows a form where the user enters a delivery name, phone number and address for an order, and
 * sends them to the server. On creation it fills the form from a "UserAddresss.Get" request. Each
 * field row opens EditInfoActivity for a result, and onActivityResult writes the edited text back
 * into the matching TextView, so those TextViews hold the form's state. Submitting checks the
 * three values in order and posts them, with the "OrderId" extra from the launching intent, to
 * "UserAddresss.UserExpress". When the server reports ResultType 1, the button is disabled and the
 * screen closes 2 seconds later.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.ExpressInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all three field rows and the submit button, and tells them apart
 * by view id in onClick.
 */
public class WriteExpressInfoActivity extends Activity implements View.OnClickListener{

    private MobileApplication mApp;
    private Controller mController;
    private ActionBarView mActionBarView;

    private HttpController mHttpController;
    private RequestHandle mRequestHandle;

    /**
     * These TextViews are the only copy of the form values: loading, editing and submitting all
     * read or write their text.
     */
    private TextView mName;
    private View mEditNameLayout;
    private TextView mPhone;
    private View mEditPhoneLayout;

    private TextView mAddress;
    private View mEditAddress;

    /**
     * Greyed out and disabled after a successful submission, so the same data cannot be posted
     * twice from this screen.
     */
    private Button mBtnSubmit;

    /**
     * Made visible only in the success branch of updateAddressInfo.
     */
    private TextView mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initControl, because findViewById returns views only from
        // the inflated content.
        setContentView(R.layout.activity_write_express_info);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        initActionBar();
        // initControl must run before initialize, because the load callback writes into mName,
        // mPhone and mAddress.
        initControl();
        initialize();
    }

    /**
     * Hides the stock action bar title, home and logo elements and shows a custom ActionBarView
     * whose left button finishes the activity.
     */
    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.activity_get_card_by_express_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_get_card_by_express_title);
            // Passes -1 when the launching intent has no "backTitle" extra.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle",-1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * Binds the views and attaches this activity as their click listener; the phone field starts
     * with Constants.strMyMobile, and initialize may replace it later.
     */
    private void initControl() {
        mName = (TextView)findViewById(R.id.tv_name);
        mEditNameLayout = findViewById(R.id.layout_name);
        mEditNameLayout.setOnClickListener(this);
        mPhone = (TextView)findViewById(R.id.tv_phone);
        mPhone.setText(Constants.strMyMobile);
        mEditPhoneLayout = findViewById(R.id.layout_phone);
        mEditPhoneLayout.setOnClickListener(this);
        mAddress = (TextView)findViewById(R.id.tv_address);
        mEditAddress = findViewById(R.id.layout_address);
        mEditAddress.setOnClickListener(this);
        mBtnSubmit = (Button)findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);

        mState = (TextView) findViewById(R.id.state);

    }

    /**
     * For each field row, starts EditInfoActivity with the current text as "content", a "type" of
     * 1, 2 or 3, and its own request code, which onActivityResult uses to route the reply; only
     * the name row also passes "need" false.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.layout_name:
                intent = new Intent(this, EditInfoActivity.class);
                intent.putExtra("title", R.string.activit_edit_info_name_title);
                intent.putExtra("type", 1);
                intent.putExtra("need", false);
                intent.putExtra("content",mName.getText().toString());
                intent.putExtra("backTitle",R.string.activity_get_card_by_express_title);
                startActivityForResult(intent,10001);
                break;
            case R.id.layout_phone:
                intent = new Intent(this, EditInfoActivity.class);
                intent.putExtra("title", R.string.activit_edit_info_name_phone);
                intent.putExtra("type", 2);
                intent.putExtra("content",mPhone.getText().toString());
                intent.putExtra("backTitle",R.string.activity_get_card_by_express_title);
                startActivityForResult(intent,10002);
                break;
            case R.id.layout_address:
                intent = new Intent(this, EditInfoActivity.class);
                intent.putExtra("title", R.string.activit_edit_info_name_address);
                intent.putExtra("type", 3);
                intent.putExtra("content",mAddress.getText().toString());
                intent.putExtra("backTitle",R.string.activity_get_card_by_express_title);
                startActivityForResult(intent,10003);
                break;
            // The checks run in order and stop at the first failure. For example, an empty name
            // with a valid phone number shows only the name error, and no request is sent.
            case R.id.btn_submit:
                if(Util.isEmpty(mName.getText().toString().trim()))
                {
                    Toast.makeText(WriteExpressInfoActivity.this,R.string.input_name_error,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed phone text must be non-empty and accepted by Util.isMobileNum;
                // otherwise the login mobile-number error is shown.
                if(Util.isEmpty(mPhone.getText().toString().trim()) || !Util.isMobileNum(mPhone.getText().toString().trim()))
                {
                    Toast.makeText(WriteExpressInfoActivity.this,R.string.activity_login_error_mobile,Toast.LENGTH_SHORT).show();
                    return;
                }
                if(Util.isEmpty(mAddress.getText().toString().trim()))
                {
                    Toast.makeText(WriteExpressInfoActivity.this,R.string.hint_address,Toast.LENGTH_SHORT).show();
                    return;
                }
                updateAddressInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the trimmed form values, the user id from Constants and the launching intent's
     * "OrderId" extra. The RequestParams are passed as a string to HttpPostRequest.post under the
     * method name "UserAddresss.UserExpress".
     */
    private void updateAddressInfo()
    {
        RequestParams requestParams = new RequestParams();
        requestParams.put("UserId", Constants.strMyInfoId);
        requestParams.put("OrderId", getIntent().getStringExtra("OrderId"));
        requestParams.put("Name",mName.getText().toString().trim());
        requestParams.put("Mobile",mPhone.getText().toString().trim());
        requestParams.put("Address",mAddress.getText().toString().trim());
        HttpPostRequest.post(WriteExpressInfoActivity.this, "UserAddresss.UserExpress", requestParams.toString(),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dismisses the dialog keyed by the request handle's tag, but only when a handle
                // is held.
                if (mRequestHandle != null) {
                    DialogUtil.dismiss(mRequestHandle.getTag());
                }
                if(responseBody == null)
                {
                    Toast.makeText(WriteExpressInfoActivity.this,R.string.activity_login_error_data,Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Parses the whole body as a JSON object and converts its "ResultType" string
                    // to an integer; 1 means success, and any other value shows the submit error.
                    JSONObject jObj = new JSONObject(new String(responseBody));
                    Integer resultType = Integer.valueOf(jObj.getString("ResultType"));
                    if (resultType == 1) {
                        Toast.makeText(WriteExpressInfoActivity.this, R.string.submit_succeed2, Toast.LENGTH_SHORT).show();
                        // The button is relabelled, greyed and disabled, and the state text is
                        // shown, before the delayed finish.
                        mBtnSubmit.setText (R.string.activity_join_experiment_btn_submit_succeed);
                        mBtnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_grey));
                        mBtnSubmit.setEnabled(false);
                        mState.setVisibility(View.VISIBLE);
                        // The Handler uses the current thread's looper and calls finish() 2000 ms
                        // later, so the success state stays visible for two seconds before the
                        // screen closes.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        };
                        handler.postDelayed(runnable, 2000);

                    } else {
                        Toast.makeText(WriteExpressInfoActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(WriteExpressInfoActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (mRequestHandle != null) {
                    DialogUtil.dismiss(mRequestHandle.getTag());
                }
                // Shows the raw response body as the toast text when the server sent one;
                // otherwise shows the generic submit error.
                String errorMsg = getString(R.string.submit_error_data);
                if(responseBody != null){
                    errorMsg = new String(responseBody);
                }
                Toast.makeText(WriteExpressInfoActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null data intent, such as from an editor closed without a reply, leaves all fields
     * unchanged; resultCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data == null)
            return;
        // The request codes 10001, 10002 and 10003 match the name, phone and address rows launched
        // in onClick.
        if(requestCode == 10001)
        {
            mName.setText(data.getStringExtra("content"));
        }
        else if(requestCode == 10002)
        {
            mPhone.setText(data.getStringExtra("content"));
        }
        else if(requestCode == 10003)
        {
            mAddress.setText(data.getStringExtra("content"));
        }
    }

    /**
     * Loads the saved address for the current user id and role type. A null body, a non-1
     * ResultType, a JSON error or a request failure all leave the form as it was.
     */
    private void initialize() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("UserId", Constants.strMyInfoId);
        requestParams.put("UserType", mApp.getRoleType());
        HttpPostRequest.post(WriteExpressInfoActivity.this, "UserAddresss.Get", requestParams.toString(),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if(responseBody == null)
                {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(new String(responseBody));
                    Integer resultType = Integer.valueOf(jObj.getString("ResultType"));
                    if (resultType == 1) {
                        // The TypeToken gives Json.JsonToObject the target type ExpressInfoItem
                        // for the string stored under "ResultValue".
                        Type type = new TypeToken<ExpressInfoItem>() {
                        }.getType();
                        ExpressInfoItem mExpressInfoItem = (ExpressInfoItem) Json.JsonToObject(
                                jObj.getString("ResultValue"), type);
                        // Name and Address are always overwritten. Mobile is written only when
                        // non-empty, so the prefilled Constants.strMyMobile stays when the server
                        // has no phone number.
                        mName.setText(mExpressInfoItem.Name);
                        if(!Util.isEmpty(mExpressInfoItem.Mobile))
                            mPhone.setText(mExpressInfoItem.Mobile);
                        mAddress.setText(mExpressInfoItem.Address);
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

}
