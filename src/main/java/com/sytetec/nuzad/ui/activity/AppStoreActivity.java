/*
 * Shows a web page inside a WebView, under a custom action bar whose left control closes the
 * screen. onCreate reads the address from the intent extras and builds the action bar, then init
 * configures the WebView and loads the page. Links the page follows are shown in a toast and
 * loaded in the same WebView. The Back key closes the activity rather than stepping back through
 * page history.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.view.ActionBarView;

/**
 * 获取APP跳转应用商店的界面
 */
public class AppStoreActivity extends Activity {
    /**
     * Set only when the intent carries extras. The built-in default applies when the bundle exists
     * but has no "URL" key, and the field stays null when there is no bundle.
     */
    private String strUrl; // 要显示的网页地址
    private WebView mWebView;
    private ActionBarView mActionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_store);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            strUrl = bundle.getString("URL",
                    "http://a.app.qq.com/o/simple.jsp?pkgname=com.sytetec.nuzad&g_f=991653");
        }
        initActionBar();
        init();
    }

    /**
     * Removes three named JavaScript interfaces from the WebView, only on API levels from
     * Honeycomb up to but not including KitKat; on other versions it does nothing.
     */
    private void banScript() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (mWebView != null) {
                mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                mWebView.removeJavascriptInterface("accessibility");
                mWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }
    }

    private void init() {
        mWebView = (WebView) findViewById(R.id.App_Store);
        // Called right after the view lookup, before the settings are applied and the page is
        // loaded.
        banScript();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        mWebView.loadUrl(strUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Toast.makeText(AppStoreActivity.this, url, Toast.LENGTH_LONG).show();
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.title_activity_app_store);
            actionBar.setDisplayHomeAsUpEnabled(false); // 设置返回箭头是否显示
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false); // 设置返回是否显示标题
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false); // 设置是否使用logo
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.title_activity_app_store);
            // The caller's "backTitle" extra is a string resource id; -1 is passed when the extra
            // is missing.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppStoreActivity.this.finish();
                }
            });

            actionBar.setCustomView(mActionBarView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole screen instead of going back in WebView history; other keys get
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
