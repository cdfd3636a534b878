package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;

/**
 * 用户协议 / 隐私政策：显示assets中的网页。
 * Extras: title（标题），backTitle（返回文字的字符串id），name（网页文件名，如 protocolmother.htm）。
 */
public class ProtocolActivity extends Activity {

	private ActionBarView mActionBarView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_protocol);
		Util.setToolbar(ProtocolActivity.this, this.getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(getIntent().getStringExtra("title"));
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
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
		mWebView = (WebView) findViewById(R.id.webview);
		// 链接在本页面内打开
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("name"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
