package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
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
 * 描述：注销账号
 */
public class AbresignActivity extends Activity implements UIEventListener {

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
     * "V " plus the package versionName, or null if the lookup fails.
     */
    private String strVersion;
    private ProgressListBar mProgress;

    /**
     * 异步post响应
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        // Closes the progress bar before any parsing so it is dismissed even when the body is null
        // or not valid JSON; the fields are filled only when ResultType parses to 1.
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {

            mProgress.close(true);
            if (responseBody == null) return;
            JSONObject obj;
            try {
                obj = new JSONObject(new String(responseBody));
                int iResultType = Integer.valueOf(obj.getString("ResultType"));
                if (iResultType == 1) {
                    mScrollView.setVisibility(View.VISIBLE);
                    Type type = new TypeToken<AboutItem>() {
                    }.getType();
                    String strValue = obj.getString("ResultValue");
                    AboutItem AboutRsult = (AboutItem) Json.JsonToObject(strValue, type);
                    mTitle.setText(AboutRsult.ProductName);
                    mCopyright.setText(AboutRsult.Copyright);
                    // The version shown comes from the installed package.
                    mVersion.setText(strVersion);
                    // The body text is the local account-deletion description, so the Introduction
                    // field in the reply is ignored here.
                    mContent.setText(R.string.resign_introduce);
                    mTelPhone.setText(AboutRsult.CustomerServiceCall);
                    mEmail.setText(AboutRsult.CompanyEmail);
                    mUrl.setText(AboutRsult.WebAddress);

                }

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // Failure only dismisses the progress bar; a retry event runs initializ again.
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
        // Must come before initControl and initializ, which look up views in this layout.
        setContentView(R.layout.activity_abresign);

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
        // Views are bound before the request is sent, so the handler finds them assigned.
        initControl();
        initializ();
        // Paired with the removals in onDestroy.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    /**
     * 加载服务器数据
     */
    private void initializ() {
        // Sends type=yunqi only for a mother-role user whose loaded user info has PregnancyStatus
        // 2; otherwise the parameters are empty.
        RequestParams par = new RequestParams();
        // 居民角色且处于孕期
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null
                && mApp.getUserInfo().PregnancyStatus == 2) {
            par.put("type", "yunqi");
        }


        // Looked up on every call, so a retry shows the bar again before posting.
        mProgress = (ProgressListBar) this.findViewById(R.id.progressbar);
        mProgress.show();
        // The reply is handled by mAsyncHttpResponseHandler above.
        HttpPostRequest.post(this,
                "AboutMes.AboutMeFirst", par.toString(), mAsyncHttpResponseHandler);
    }


    private void initActionBar() {
        // The standard title, home and logo are hidden, and the custom ActionBarView carries the
        // title, so the about title set on the action bar itself is not shown.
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
            // -1 is used when the launching intent has no backTitle extra.
            mActionBarView.setBackTitle(this.getIntent().getIntExtra(
                    "backTitle", -1));
            // The title is a fixed string here, not a resource.
            mActionBarView.setTitle("注销账号");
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
        // The system home item closes the screen; anything else goes to the default handling.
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
        // Binds the views the response handler fills; unlike the about screen, there are no
        // agreement links.
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mCopyright = (TextView) findViewById(R.id.tv_subtitle);
        mVersion = (TextView) findViewById(R.id.tv_version);
        mContent = (TextView) findViewById(R.id.tv_content);
        mTelPhone = (Button) findViewById(R.id.btn_telphone);
        mEmail = (Button) findViewById(R.id.btn_company_email);
        mUrl = (Button) findViewById(R.id.btn_url);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard when the screen leaves the foreground.
        Util.closeInputKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate.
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
                // Sends the request again and shows the progress bar once more.
                initializ();
                break;
            default:
                break;
        }
    }
}
