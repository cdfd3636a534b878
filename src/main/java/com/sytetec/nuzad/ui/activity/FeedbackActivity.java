/*
 * Lets the user type feedback text, submit it to the server, and shows a contact value fetched
 * from the server on a button. onCreate builds the custom action bar, looks up the text field and
 * button, sends the about-info request whose handler fills the button, then registers for the
 * app-wide finish event. Two routes submit: the action-bar right button and the submit menu item.
 * Each one checks that the text is not empty, packs it with a timestamp, the user's id and role
 * into a FeedbackItem sent as JSON, shows a progress dialog and posts it. The shared handler
 * closes the dialog and reports the outcome.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.AboutItem;
import com.sytetec.nuzad.http.item.FeedbackItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements UIEventListener {

    private Controller      mController;
    private MobileApplication mApp;
    private ActionBarView   mActionBarView;
    private EditText        mEdtContent;
    /**
     * Progress dialog for a feedback post. It is assigned just before each post, and the submit
     * handler dismisses it without a null check, so it must be set before any submit request goes
     * out.
     */
    private Dialog          mDialog;
    private Button          mTelPhone;
    /**
     * Handles the reply to the about-info request sent from initializ. Only a reply with
     * ResultType 1 changes the screen: it puts the CompanyEmail field of the decoded ResultValue
     * on mTelPhone. A null body, any other result type, or a network failure leaves the button
     * unchanged without telling the user.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerAbout = new AsyncHttpResponseHandler() {
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
            if (null == responseBody) { return; }
            try {
                JSONObject json = new JSONObject(new String(responseBody));
                // ResultType arrives as a string and is parsed before it is compared with the
                // success code 1.
                if (Integer.valueOf(json.getString("ResultType")) == 1) {
                    // The TypeToken supplies the runtime Type that Json.JsonToObject needs to
                    // decode ResultValue into an AboutItem.
                    Type type = new TypeToken<AboutItem>() {
                    }.getType();
                    AboutItem item = (AboutItem) Json.JsonToObject(json.getString("ResultValue"), type);
                    mTelPhone.setText(item.CompanyEmail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody,
                              Throwable error) {}
    };

    /**
     * Shared by both submit routes. The dialog is dismissed first, so it closes whatever the
     * outcome. Only ResultType 1 toasts success and finishes the screen; any other value shows the
     * generic error and keeps the typed text so the user can send it again.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
            mDialog.dismiss();

            // A success callback with no body counts as bad data; the screen stays open.
            if (null == responseBody) {
                Toast.makeText(FeedbackActivity.this, R.string.activity_login_error_data,
                    Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(responseBody));
                if (Integer.valueOf(json.getString("ResultType")) == 1) {
                    Toast.makeText(FeedbackActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed reply shows the generic failure message. The dialog is already closed
                // and the screen stays open with the typed text intact.
                e.printStackTrace();
                Toast.makeText(FeedbackActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
            }
        };

        // On failure, the server's response body is shown verbatim when there is one; otherwise
        // the generic submit-error text is shown.
        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody,
                              Throwable error) {
            mDialog.dismiss();
            String errorResponse = FeedbackActivity.this.getString(R.string.submit_error_data);
            if (null != responseBody) {
                errorResponse = new String(responseBody);
            }
            Toast.makeText(FeedbackActivity.this, errorResponse, Toast.LENGTH_SHORT).show();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_feedback_layout);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        // setContentView has already run, so the layout exists before initActionBar and
        // initControl look things up in it.
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        initControl();
        // Must follow initControl: the about handler writes to mTelPhone, so the button has to be
        // looked up before the request is sent.
        initializ();
        // Lets another part of the app close this screen through the finish-all event; onDestroy
        // removes the listener again.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initializ(){
        // Posts the about-info request with an empty body; mAsyncHttpResponseHandlerAbout handles
        // the reply asynchronously.
        HttpPostRequest.post(this, "AboutMes.AboutMeFirst","",mAsyncHttpResponseHandlerAbout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This path repeats the action-bar right-button path in initActionBar; change both
        // together so they send the same request.
        if (item.getItemId() == R.id.menu_action_submit) {
            // Empty content gets a toast and no request is sent, but the event is still reported
            // as handled.
            if (Util.isEmpty(mEdtContent.getText())) {
                Toast.makeText(FeedbackActivity.this, R.string.activity_feed_back_error, Toast.LENGTH_SHORT).show();
                return true;
            }

            FeedbackItem feedback = new FeedbackItem();
            // CreateTime is the device's local clock at the moment of submitting, formatted by
            // Android's DateFormat.
            feedback.CreateTime = (String) DateFormat.format("yyy-MM-dd HH:mm:ss", Calendar.getInstance());
            // The id is picked by role: the mother role sends the user-info id, and any other role
            // sends the doctor-info id, so the app must hold the info object that matches the
            // current role.
            feedback.UserInfoId = mApp.getRoleType() == Constants.USER_TYPE_MOTHER ? mApp.getUserInfo().UserInfoId
                : mApp.getDoctorInfo().DoctorInfoId;
                feedback.UserType = String.valueOf(mApp.getRoleType());
                feedback.Content = mEdtContent.getText().toString().trim();
                RequestParams params = new RequestParams();
                // The whole FeedbackItem travels as one JSON string under the Feedback key.
                // params.toString() then becomes the body string passed to HttpPostRequest.post.
                params.put("Feedback", Json.ObjectToJson(feedback));
                // Assigned before the post so that mAsyncHttpResponseHandler can dismiss it.
                mDialog = DialogUtil.showIndeterminateProgressDialog(FeedbackActivity.this, R.string.submitting);
                HttpPostRequest.post(this, "Feedbacks.FeedbackInsert", params.toString(), mAsyncHttpResponseHandler);

                return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        ActionBar bar = getActionBar();
        if (null != bar) {
            bar.setTitle(R.string.activity_feed_back_title);
            // The standard title, home and logo are turned off so that only the custom
            // ActionBarView is shown.
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowCustomEnabled(true);

            // 设置自定义ActionBar
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_feed_back_title);
            // The caller's backTitle extra labels the back control; -1 is passed when the extra is
            // missing.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBarView.setRightText(R.string.activity_feed_back_menu_title);
            // Same validation and request as the submit menu item in onOptionsItemSelected.
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.isEmpty(mEdtContent.getText())) {
                        Toast.makeText(FeedbackActivity.this, R.string.activity_feed_back_error, Toast.LENGTH_SHORT)
                            .show();
                        return;
                    }

                    FeedbackItem feedback = new FeedbackItem();
                    feedback.CreateTime = (String) DateFormat.format("yyy-MM-dd HH:mm:ss", Calendar.getInstance());
                    feedback.UserInfoId = mApp.getRoleType() == Constants.USER_TYPE_MOTHER ? mApp.getUserInfo().UserInfoId
                        : mApp.getDoctorInfo().DoctorInfoId;
                        feedback.Content = mEdtContent.getText().toString().trim();
                        feedback.UserType = String.valueOf(mApp.getRoleType());
                        RequestParams params = new RequestParams();
                        params.put("Feedback", Json.ObjectToJson(feedback));
                        mDialog = DialogUtil.showIndeterminateProgressDialog(FeedbackActivity.this, R.string.submitting);
                        HttpPostRequest.post(FeedbackActivity.this, "Feedbacks.FeedbackInsert", params.toString(),
                            mAsyncHttpResponseHandler);
                }
            });
            bar.setCustomView(mActionBarView);
        }
    }

    private void initControl() {
        mEdtContent = (EditText) findViewById(R.id.edt_content);
        // This button later shows the contact value from the about reply.
        mTelPhone = (Button) findViewById(R.id.btn_feedback_phone);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        Util.closeInputKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed activity no longer receives
        // finish events.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the finish-all event is acted on; any other message is ignored.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }
}
