/*
 * Shows a knowledge text fetched from the server for the Name extra, with the action bar titled
 * from the title extra. onCreate binds the text view, then initializ shows the progress bar and
 * posts a DataDictionarys.DataDictionarybyName request. Its shared handler closes the progress bar
 * and, for ResultType 1, fills the text view. A retry event from the controller runs initializ
 * again, a finish-all event closes the screen, and both registrations are removed in onDestroy.
 */
package com.sytetec.nuzad.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JaundiceIntroductionAty extends Activity implements UIEventListener{
	
	private ActionBarView mActionBarView;
	private HttpController mHttpController;
	private MobileApplication mApp;
	private Controller mController;
	private ProgressListBar mProgress;
	private RequestHandle mRequestHandle;
	private TextView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this); // 让每个Activity有Menu按钮
		this.setContentView(R.layout.activity_jaundice_introduction_layout);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController=mController.getHttpController();
		String strManufacturer = Build.MODEL;
		String strRelease = Build.VERSION.RELEASE;
		initActionBar();
		initControl();
		// Must follow initControl, since the response handler writes to mContent.
		initializ();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	/**
	 * Each call, whether from onCreate or a retry event, shows the progress bar and posts a new
	 * request with the same Name.
	 */
	private void initializ() {
		RequestParams params = new RequestParams();
		params.put("Name",getIntent().getStringExtra("Name"));
		mProgress = (ProgressListBar) findViewById(R.id.progressbar);
		mProgress.show();
		HttpPostRequest.post(this,
				"DataDictionarys.DataDictionarybyName",
				params.toString(), mAsyncHttpResponseHandler);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();

		if (null != actionBar) {
			actionBar.setTitle(R.string.result_knowledge);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle",
					-1));
			mActionBarView.setTitle(getIntent().getStringExtra("title"));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					JaundiceIntroductionAty.this.finish();
				}
			});

			actionBar.setCustomView(mActionBarView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			mProgress.close(true);
			// A missing body leaves the text view unchanged; the progress bar has already been
			// closed.
			if(responseBody == null){
				return;
			}
			JSONObject jRet;
			String strRet;
			try {
				strRet = new String(responseBody);
				jRet = new JSONObject(strRet);
				// ResultType arrives as a string and is parsed to an int; any value other than 1
				// leaves the text as it was.
				int resultType = Integer.valueOf(jRet.getString("ResultType"));
				if(resultType == 1){
					// ResultValue is itself JSON text, so it is parsed a second time before
					// Content is read.
					JSONObject jsonObject = new JSONObject(jRet.getString("ResultValue"));
					// Turns escaped two-character sequences into real line breaks: the characters
					// a, backslash, n, b become a newline between a and b.
					String strcascontent = jsonObject.getString("Content").replace("\\n", "\n").replace("\\r", "\r");
					mContent.setText(strcascontent);
				}
			} catch (JSONException e) {
				// Malformed JSON is only logged, and the text stays as it was.
				e.printStackTrace();
			}
			
		}
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			mProgress.close(true);
		}
	};
	
	private void initControl() {
		mContent = (TextView) findViewById(R.id.content);
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides any open soft keyboard when the screen is paused.
		Util.closeInputKeyboard(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
			// Retry re-sends the same request with a fresh progress bar.
			initializ();
			break;
		}
	}
}
