/*
 * Shows the latest diagnostics report for the current user in a WebView. onAttach caches the
 * MainActivity and reaches the HTTP controller through the application's Controller.
 * onActivityCreated sets the menu title and configures the WebView, and every onResume posts a
 * FollowUp.GetLast request. The shared response handler then either loads the report URL from the
 * returned item or reveals the no-report text view. The view lookups in initControl must finish
 * before a response arrives, because the handler uses mWebView and mTvNoDiagnosticsReport.
 */
package com.sytetec.nuzad.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.JaundiceDiagnosticsItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsReportFragment extends Fragment {

	/**
	 * Set in onAttach; the cast there requires the host activity to be a MainActivity, otherwise a
	 * ClassCastException is thrown.
	 */
	private MainActivity mAttach = null;
	private View mContainer = null;

	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;

	private WebView mWebView;
	private WebSettings mWebSettings;
	private TextView mTvNoDiagnosticsReport;

	private RequestHandle mRequestHandle;

	public DiagnosticsReportFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = (MainActivity) activity;
		mApp = (MobileApplication) mAttach.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_diagnostics_report, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null by now because onCreateView returned the inflated layout, which
		// initControl depends on.
		initActionBar();
		initControl();
	}

	private void initActionBar() {
		mAttach.onCreateMenu(R.string.evaluate_report);
	}

	private void banScript() {
		// removeJavascriptInterface only exists from Honeycomb on, so the named interfaces are
		// removed on API levels 11 through 18. On any other level nothing is removed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			if (mWebView != null) {
				mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
				mWebView.removeJavascriptInterface("accessibility");
				mWebView.removeJavascriptInterface("accessibilityTraversal");
			}
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initControl() {
		mContainer = getView();
		mWebView = (WebView) mContainer
				.findViewById(R.id.webview_diagnostics_report);
		// Runs right after the lookup so mWebView is already set when the interfaces are removed.
		banScript();
		mTvNoDiagnosticsReport = (TextView) mContainer
				.findViewById(R.id.tv_no_diagnostics_report);
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebSettings.setDisplayZoomControls(false);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setSupportZoom(true);
		// Returning true after loading the URL itself keeps every followed link inside this
		// WebView instead of handing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requesting here rather than once at creation reloads the report each time the fragment
		// returns to the foreground.
		getLastDiagnosticsJaundiceData();
	}

	private void getLastDiagnosticsJaundiceData() {
		RequestParams params = new RequestParams();
		params.put("userId", Constants.strMyInfoId);
		params.put("diagCompleted", 1);
		// The params are sent as their string form rather than as a RequestParams object.
		HttpPostRequest.post(mAttach, "FollowUp.GetLast", params.toString(), mAsyncHttpResponseHandler);
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			// A missing body is treated the same as having no report.
			if (binaryData == null) {
				mTvNoDiagnosticsReport.setVisibility(View.VISIBLE);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(new String(binaryData));
					// ResultType arrives as a string and is parsed. For example, "1" leads to
					// loading the report, while "0" or any other number only shows the no-report
					// text.
					int iResultType = Integer.valueOf(jsonObject.getString("ResultType"));
					if (iResultType == 1) { // 成功
						Type type = new TypeToken<JaundiceDiagnosticsItem>() {}.getType();
						// ResultValue is itself a JSON string that Json.JsonToObject turns into
						// the item via the Gson TypeToken type.
						JaundiceDiagnosticsItem item = (JaundiceDiagnosticsItem) Json.JsonToObject(jsonObject.getString("ResultValue"), type);
						if (item != null) {
							mWebView.loadUrl(item.DictReportSrc);
							// The no-report text is hidden only once a report URL has been handed
							// to the WebView.
							mTvNoDiagnosticsReport.setVisibility(View.GONE);
						} else {
							mTvNoDiagnosticsReport.setVisibility(View.VISIBLE);
						}
					} else { // 失败或其他错误
						mTvNoDiagnosticsReport.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mTvNoDiagnosticsReport.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			// Whether or not a body came back, a failure ends the same way, with the no-report
			// text shown.
			String errorResponse = getString(R.string.submit_error_data);
			if (binaryData != null) {
				errorResponse = new String(binaryData);
			}
			mTvNoDiagnosticsReport.setVisibility(View.VISIBLE);
		}

	};

}
