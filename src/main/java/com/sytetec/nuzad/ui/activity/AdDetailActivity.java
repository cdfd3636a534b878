/*
 * Shows one web page in a WebView under a custom action bar, taking the address from the launching
 * intent's "URL" extra. The action bar's left button and the back key both go through
 * finishActivity. finishActivity reads the "fromHome" extra to decide whether to open MainActivity
 * before this page finishes.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;

/**
 * 广告详情：显示广告的网页（URL）。AdvertisementActivity打开本页后已结束，
 * 所以返回时进入主界面；从主界面打开的（fromHome）只关闭本页。
 */
public class AdDetailActivity extends Activity {

	private ActionBarView mActionBarView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_ad_detail);
		Util.setToolbar(AdDetailActivity.this, this.getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_ad_detail_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_ad_detail_title);
			mActionBarView.setBackTitle(-1);
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishActivity();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript is on, and wide viewport together with overview mode scales the page so its
		// full width fits the screen on first load.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 链接在本页面内打开
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("URL"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key here means it always closes the page through finishActivity; it
		// does not step back through the WebView's page history. Other keys fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 结束当前界面
	private void finishActivity() {
		// When the extra is absent, the default false applies, so MainActivity is started with a
		// fade transition before this page finishes.
		if (!getIntent().getBooleanExtra("fromHome", false)) {
			startActivity(new Intent(AdDetailActivity.this, MainActivity.class));
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		finish();
	}
}
