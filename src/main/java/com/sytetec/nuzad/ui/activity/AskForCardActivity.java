/*
 * Guide screen listing the ways to obtain a color card: by email, by download or by express
 * delivery, each row opening its own activity. Which rows show depends on the role from
 * MobileApplication. For a mother, the stored "DownloadColorCard" and "ExpressColorCard"
 * preferences hide rows at once, and getUserSet then fetches the server's express setting, saves
 * it and updates the express row. For a doctor, the prompt about getting a card from a doctor is
 * hidden. The activity registers for the finish-all UI event in onCreate and unregisters in
 * onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：发色卡向导页面
 */
public class AskForCardActivity extends Activity implements UIEventListener,
        View.OnClickListener {
    private Controller mController;
    private MobileApplication mApp;
    private ActionBarView mActionBarView;
    /**
     * Preferences file named by Constants.strMyMobile; it holds the per-user card settings cached
     * from the server.
     */
    private SharedPreferences spUserSet;
    private View mDownloadLayout = null;
    private View mEmailLayout = null;
    private View mExpressLayout = null;
    private View mSuggestLayout = null;
    private TextView mAskForDoctorTextView; // 发送给医生

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);// 显示overflow
        setContentView(R.layout.activity_ask_for_card_layout);
        mApp = ((MobileApplication) getApplication());
        mController = mApp.getController();
        spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        // initControl must run before getUserSet, because the server callback changes the
        // visibility of mExpressLayout, which is found there.
        initControl();
        getUserSet();
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.activity_ask_for_card_title);
            actionBar.setDisplayHomeAsUpEnabled(false); // 设置返回箭头是否显示
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false); // 设置返回是否显示标题
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false); // 设置是否使用logo
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setTitle(R.string.activity_ask_for_card_title);
            // The left control of the custom action bar closes this screen.
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }
    }

    // 根据身份显示相关布局
    private void initControl() {
        mEmailLayout = findViewById(R.id.layout_email);
        mEmailLayout.setOnClickListener(this); // 邮箱点击监听
        mDownloadLayout = findViewById(R.id.layout_download);
        mDownloadLayout.setOnClickListener(this); // 下载点击监听
        mExpressLayout = findViewById(R.id.layout_address);
        mExpressLayout.setOnClickListener(this); // 快递信息点击监听
        mSuggestLayout = findViewById(R.id.layout_color_card_suggest);
        mAskForDoctorTextView = (TextView) findViewById(R.id.tv_get_color_card_from_doctor);
        // Missing preference keys default to 1, meaning shown; only a stored 0 hides a row.
        // Example: DownloadColorCard 0 and ExpressColorCard 1 hide the download, email and
        // suggestion rows and keep the express row.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) { // 角色为母亲时
            if (spUserSet.getInt("DownloadColorCard", 1) == 0) {
                mDownloadLayout.setVisibility(View.GONE);
                mEmailLayout.setVisibility(View.GONE);
                mSuggestLayout.setVisibility(View.GONE);
            }
            if (spUserSet.getInt("ExpressColorCard", 1) == 0) {
                mExpressLayout.setVisibility(View.GONE);
            } else {
                mExpressLayout.setVisibility(View.VISIBLE);
            }
        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) { // 角色为医生时
            mAskForDoctorTextView.setVisibility(View.GONE); // 医生界面不显示从医生处获取色卡的提示
        }
    }

    // 获取用户设置
    private void getUserSet() {
        // Only mothers fetch settings; for other roles nothing is requested and the layout set by
        // initControl stays as it is.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) { // 角色为母亲时
            RequestParams rp = new RequestParams();
            rp.put("userid", Constants.strMyInfoId);
            rp.put("usertype", mApp.getRoleType());
            // The form parameters are sent in their string form to the UserSet.GetUserSet method;
            // the reply is JSON with ResultType and ResultValue.
            HttpPostRequest.post(this, "UserSet.GetUserSet", rp.toString(),
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // An empty body is ignored, and the rows keep their current
                            // visibility.
                            if (responseBody == null) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                // ResultType arrives as a string and is converted to an int before
                                // the check.
                                int result = Integer.valueOf(jsonObject.getString("ResultType")).intValue();
                                // Any ResultType other than 1 is ignored, leaving the rows as set
                                // from the cached preferences.
                                if (result != 1) {
                                    return;
                                }
                                // ResultValue holds a JSON object encoded as a string, so it is
                                // parsed a second time.
                                JSONObject retValue = new JSONObject(jsonObject.getString("ResultValue"));
                                SharedPreferences spUserSet = getSharedPreferences(Constants.strMyMobile,
                                        Context.MODE_PRIVATE);
                                // Caches the server value so initControl can apply it immediately
                                // on the next visit, before the request returns; commit writes
                                // synchronously.
                                spUserSet.edit().putInt("ExpressColorCard", retValue.getInt("ExpressColorCard"))
                                        .commit();
                                // 获取配置，ExpressColorCard == 0 快递色卡图标消失，
                                if (retValue.getInt("ExpressColorCard") == 0) {
                                    mExpressLayout.setVisibility(View.GONE);
                                } else {
                                    mExpressLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // On failure nothing changes, so the visibility taken from the cached
                        // preferences stands.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                              Throwable error) {
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate, so the controller no longer calls back into
        // a destroyed activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the finish-all event is acted on; it closes this screen.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each row passes this screen's title resource as "backTitle", so the next screen's action
        // bar can label its back control with it. The suggestion row has no click listener and is
        // not handled here.
        switch (v.getId()) {
            // 填写邮箱
            case R.id.layout_email:
                Intent intent_email = new Intent(this, GetCardByEmailActivity.class);
                intent_email.putExtra("backTitle", R.string.activity_ask_for_card_title);
                startActivity(intent_email);
                break;
            // 下载色卡
            case R.id.layout_download:
                Intent intent_download = new Intent(this, DownloadBisekaActivity.class);
                intent_download.putExtra("backTitle", R.string.activity_ask_for_card_title);
                startActivity(intent_download);
                break;
            // 寄送快递
            case R.id.layout_address:
                Intent intent_address = new Intent(this, GetCardByExpressActivity.class);
                intent_address.putExtra("backTitle", R.string.activity_ask_for_card_title);
                startActivity(intent_address);
                break;
        }
    }
}
