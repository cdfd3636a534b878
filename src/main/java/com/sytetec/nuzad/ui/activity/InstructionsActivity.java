/*
 * Shows an HTML page in a WebView under a custom action bar. onCreate colours the toolbar from the
 * optional "barColor" extra. initActionBar builds the bar's title and back text from the extras.
 * initControl optionally shows a pregnancy status line read from preferences, then loads the
 * remote report URL or an asset page. ProtocolActivity reuses all of this unchanged.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;

/**
 * 帮助说明页：显示assets中的网页（name），或远程的报告网页（ReportUrl）。
 * Extras: title，backTitle（字符串id），name（如 FHR.htm），barColor（颜色资源id，可选），
 * showPregnantStatus（在网页上方显示孕期状态和距下次产检天数），ReportUrl（评估报告地址）。
 */
public class InstructionsActivity extends Activity {

	private ActionBarView mActionBarView;
	private WebView mWebView;
	private TextView mPregnantStatusText;
	/**
	 * Holds a colour resource id, not a colour value, so each use resolves it through getColor; -1
	 * means the extra was absent.
	 */
	private int mBarColor = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_instructions);
		mBarColor = getIntent().getIntExtra("barColor", -1);
		// 胎心、宫缩等页面用各自的标题栏颜色，其余用默认蓝色
		if (mBarColor != -1) {
			Util.setToolbar(InstructionsActivity.this, this.getResources().getColor(mBarColor));
		} else {
			Util.setToolbar(InstructionsActivity.this, this.getResources().getColor(R.color.blue_bg));
		}
		initActionBar();
		initControl();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// The built-in title, home and logo are all turned off and only the custom view is
			// shown, so ActionBarView is the whole bar.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(getIntent().getStringExtra("title"));
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			if (mBarColor != -1) {
				// The bar background is set only when a colour was passed; otherwise ActionBarView
				// keeps its own background while the toolbar uses blue_bg.
				mActionBarView.setBackgroundColor(getResources().getColor(mBarColor));
			}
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
		mPregnantStatusText = (TextView) findViewById(R.id.tv_pregnant_status);
		if (getIntent().getBooleanExtra("showPregnantStatus", false)) {
			// The preferences file is named after the current mobile number, the same file
			// LoginActivity stores the token in. Missing keys read as empty strings, so the line
			// can show just a space.
			SharedPreferences spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
			mPregnantStatusText.setText(spUserSet.getString(Constants.PregnantStatusString, "") + " "
					+ spUserSet.getString(Constants.AntenatalCareLeftDaysString, ""));
			mPregnantStatusText.setVisibility(View.VISIBLE);
		} else {
			mPregnantStatusText.setVisibility(View.GONE);
		}

		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Wide viewport together with overview mode makes pages zoom out to fit the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 链接在本页面内打开
		mWebView.setWebViewClient(new WebViewClient());
		String strReportUrl = getIntent().getStringExtra("ReportUrl");
		if (!Util.isEmpty(strReportUrl)) {
			mWebView.loadUrl(strReportUrl);
		} else {
			mWebView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("name"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The system home item closes the page the same way as the custom back button.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
