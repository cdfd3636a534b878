package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.AboutItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：关于我们
 */
public class AboutMeActivity extends Activity implements UIEventListener {

    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;
    private ActionBarView mActionBarView;
    private TextView mTitle;
    private TextView mCopyright;
    private TextView mVersion;
    private Button mTelPhone;
    private Button mEmail;
    private Button mUrl;
    private TextView mContent;
    private ScrollView mScrollView;
    /**
     * Built in onCreate as "V " plus the package versionName; stays null if the package lookup
     * throws.
     */
    private String strVersion;
    private ProgressListBar mProgress;
    private TextView tvYs; // 隐私政策
    private TextView tvYh; // 用户协议
    Activity mAttach;

    /**
     * 异步post响应
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        // Closes the progress bar first so it is dismissed even when the body is null or not valid
        // JSON; the views are filled only when the ResultType string parses to 1, and ResultValue
        // is then read as an AboutItem.
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {

            mProgress.close(true);
            if (responseBody == null) return;
            JSONObject obj;
            try {
                obj = new JSONObject(new String(responseBody));
                // ResultType is read with getString and converted; any value other than 1 leaves
                // the views untouched.
                int iResultType = Integer.valueOf(obj.getString("ResultType"));
                if (iResultType == 1) {
                    mScrollView.setVisibility(View.VISIBLE);
                    Type type = new TypeToken<AboutItem>() {
                    }.getType();
                    String strValue = obj.getString("ResultValue");
                    AboutItem AboutRsult = (AboutItem) Json.JsonToObject(strValue, type);
                    mTitle.setText(AboutRsult.ProductName);
                    mCopyright.setText(AboutRsult.Copyright);
                    // The version shown comes from the installed package, not from the server
                    // reply.
                    mVersion.setText(strVersion);
                    mContent.setText(AboutRsult.Introduction);
                    mTelPhone.setText(AboutRsult.CustomerServiceCall);
                    mEmail.setText(AboutRsult.CompanyEmail);
                    mUrl.setText(AboutRsult.WebAddress);

                }

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // Failure only dismisses the progress bar; the views keep their earlier text, and a retry
        // event can send the request again.
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {

            mProgress.close(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // overflow 按钮始终显示
        Util.setOverflowShowingAlways(this);
        // The layout must be set before initControl and initializ look up views by id.
        setContentView(R.layout.activity_about_layout);

        mApp = (MobileApplication) this.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        try {
            strVersion = "V " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        // initControl runs before initializ, so the view fields the response handler writes are
        // assigned before the request goes out.
        initControl();
        initializ();
        // Must stay paired with the removals in onDestroy.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    /**
     * 加载服务器数据
     */
    private void initializ() {
        // Parameters start empty and get type=yunqi only for a mother-role user whose loaded user
        // info has PregnancyStatus 2; all other users send no parameters.
        RequestParams par = new RequestParams();
        // 居民角色且处于孕期
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null
                && mApp.getUserInfo().PregnancyStatus == 2) {
            par.put("type", "yunqi");
        }


        // The bar is looked up on every call, so each retry shows it again before posting.
        mProgress = (ProgressListBar) this.findViewById(R.id.progressbar);
        mProgress.show();
        // Posts to the AboutMes.AboutMeFirst method with the parameters in string form; the reply
        // goes to mAsyncHttpResponseHandler.
        HttpPostRequest.post(this,
                "AboutMes.AboutMeFirst", par.toString(), mAsyncHttpResponseHandler);
    }


    private void initActionBar() {
        // Hides the standard title, home and logo and shows a custom ActionBarView in their place;
        // none of this is set up when the activity has no action bar.
        ActionBar ac = this.getActionBar();
        if (ac != null) {
            ac.setTitle(R.string.activity_about_title);
            ac.setDisplayHomeAsUpEnabled(false);
            ac.setHomeButtonEnabled(false);
            ac.setDisplayShowTitleEnabled(false);
            ac.setDisplayShowHomeEnabled(false);
            ac.setDisplayUseLogoEnabled(false);
            ac.setDisplayShowCustomEnabled(true);

            // 生成自定义标题
            mActionBarView = new ActionBarView(this);
            // -1 is passed when the launching intent has no backTitle extra.
            mActionBarView.setBackTitle(this.getIntent().getIntExtra(
                    "backTitle", -1));
            mActionBarView.setTitle(R.string.activity_about_title);
            mActionBarView.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ac.setCustomView(mActionBarView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The system home item closes the screen; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mCopyright = (TextView) findViewById(R.id.tv_subtitle);
        mVersion = (TextView) findViewById(R.id.tv_version);
        mContent = (TextView) findViewById(R.id.tv_content);
        mTelPhone = (Button) findViewById(R.id.btn_telphone);
        mEmail = (Button) findViewById(R.id.btn_company_email);
        mUrl = (Button) findViewById(R.id.btn_url);
        tvYs = (TextView) findViewById(R.id.tv_ys);
        tvYh = (TextView) findViewById(R.id.tv_yh);
        mAttach = this;
        // Re-reads the same application object already stored in onCreate.
        mApp = (MobileApplication) getApplication();
        tvYh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(AboutMeActivity.this,
                        ProtocolActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("backTitle", R.string.activity_mobile_verify_title);
                // Role 0 opens protocolmother.htm, role 1 opens protocoldoctor.htm, and any other
                // role falls back to PrivacyPolicy.htm.
                int RoleTypeId = mApp.getRoleType();
                if (RoleTypeId == 0) {
                    intent.putExtra("name", "protocolmother.htm");
                } else if (RoleTypeId == 1) {
                    intent.putExtra("name", "protocoldoctor.htm");
                } else {
                    intent.putExtra("name", "PrivacyPolicy.htm");
                }
                AboutMeActivity.this.startActivity(intent);
            }
        });
        tvYs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(AboutMeActivity.this,
                        ProtocolActivity.class);
                intent.putExtra("title", "隐私政策");
                // The privacy link opens PrivacyPolicy.htm whatever the role.
                intent.putExtra("name", "PrivacyPolicy.htm");
                intent.putExtra("backTitle", R.string.activity_setting_title);
                AboutMeActivity.this.startActivity(intent);
            }
        });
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
        // Undoes the registrations from onCreate so no further events reach this finished
        // activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);

    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
            case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY://刷新AboutMes.AboutMeFirst
                // Sends the about request again and shows the progress bar once more.
                initializ();
                break;
            default:
                break;
        }
    }
}
