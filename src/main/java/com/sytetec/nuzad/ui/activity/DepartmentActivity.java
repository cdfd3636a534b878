/*
 * Shows a list of departments and lets the signed-in doctor choose one. initializ reads
 * departments from the local database and, when there are none, asks the server; the response
 * handler parses the JSON, saves the list to the database and binds ItemAdapter. Both paths write
 * mDataSource, which the adapter reads on every call. Tapping a row posts the doctor id with the
 * chosen department id; a successful reply copies that id into the cached doctor info, saves it
 * and closes the screen. A retry event reruns initializ, and the two listeners registered in
 * onCreate are removed in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentActivity extends ListActivity implements
		UIEventListener {

	private HttpController mHttpController;
	private RequestHandle mRequestHandle;
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	private ItemAdapter mAdapter;
	/**
	 * Shared list that ItemAdapter reads directly; it is replaced whole by the database or server
	 * result, and cleared in place before a reload.
	 */
	private List<DepartmentItem> mDataSource = null;
	/**
	 * Set only when a row is tapped; both response handlers dismiss it when it is set.
	 */
	private Dialog mDialog;
	private ProgressListBar mProgress;
	/**
	 * Holds the tapped row's id between sending the update and handling the reply, so the success
	 * handler stores the same id it sent.
	 */
	private String mDepartmentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 强制显示OverFlow按钮
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_department_layout);
		// Cast requires the application class to be MobileApplication, since the controller and
		// doctor info come from it.
		mApp = (MobileApplication) this.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		// Runs after setContentView because it looks up the progress bar and list view from the
		// layout.
		initializ();// 初始化数据
		// 注册监听器
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);

	}

	private void initializ() {
		// 先从数据库读取科室列表，为空时从服务器获取
		if (null != mDataSource) {
			// Clearing the same list object the adapter reads, then notifying, empties the visible
			// rows before the reload starts.
			mDataSource.clear();
			if (null != mAdapter) {
				mAdapter.notifyDataSetChanged();
			}
		}
		List<DepartmentItem> departments = mController.getDBController().getDepartment();
		// A null result and an empty result both count as no cache, so either one triggers the
		// server request.
		if (null == departments || departments.size() == 0) {
			mProgress = (ProgressListBar) findViewById(R.id.progressbar);
			mProgress.show();
			// The request body is empty, and the reply goes to mAsyncHttpResponseHandler.
			HttpPostRequest.post(this,
					"DepartmentDictionarys.DepartmentDictionaryList", "",
					mAsyncHttpResponseHandler);
		} else {
			mDataSource = departments;
			DialogUtil.dismiss(this.findViewById(R.id.progressbar));
			// The adapter is created and attached once; later loads only notify it, because it
			// reads mDataSource on each call.
			if (null == mAdapter) {
				mAdapter = new ItemAdapter();
				getListView().setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {

			// Closing indicators before any check hides them on every outcome, including an empty
			// body or bad JSON.
			mProgress.close(true);
			if (null != mDialog) {
				mDialog.dismiss();
			}
			if (null == response) {
				Toast.makeText(DepartmentActivity.this, R.string.error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject obj = null;
			try {
				obj = new JSONObject(new String(response));
				// Only a ResultType of 1 is handled; any other value leaves the list unchanged and
				// shows no message.
				if (Integer.valueOf(obj
						.getString("ResultType")) == 1) {
					// The TypeToken carries the List element type at runtime so the JSON can be
					// turned into DepartmentItem objects.
					Type type = new TypeToken<List<DepartmentItem>>() {
					}.getType();
					mDataSource = (List<DepartmentItem>) Json.JsonToObject(obj
							.getString("ResultValue"), type);
					// Only a non-empty result is saved, so the next initializ finds it in the
					// database and skips the server.
					if (null != mDataSource && mDataSource.size() > 0) {
						// 将从服务器获取数据插入数据库
						mController.getDBController().insertDepartment(
								mDataSource);
						if (null == mAdapter) {
							mAdapter = new ItemAdapter();
							getListView().setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error is only logged; the user sees the progress bar close with no rows.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response,
				Throwable throwable) {
			// A network failure just hides the indicators; no message is shown.
			mProgress.close(true);
			if (null != mDialog) {
				mDialog.dismiss();
			}

		}

	};

	private void initControl() {

	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id equals the position, so onListItemClick's last argument matches its
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			// Rows are reused: a new view gets a holder stored as its tag, and a recycled view
			// takes its holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(DepartmentActivity.this).inflate(
						R.layout.list_item_singe_selecter, parent, false);
				holder.title = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			DepartmentItem item = mDataSource.get(position);
			holder.title.setText(item.DepartmentName);
			return view;

		}

		private class ViewHolder {
			TextView title;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long position2) {
		// The position indexes mDataSource, the same list the adapter drew the row from.
		mDepartmentId = mDataSource.get(position).DepartmentDictionaryId;
		RequestParams params = new RequestParams();
		params.put("DoctorId", mApp.getDoctorInfo().DoctorInfoId);
		params.put("DepartmentId", mDepartmentId);
		// The dialog is kept in mDialog so the update handler can dismiss it.
		mDialog = DialogUtil.showIndeterminateProgressDialog(this,
				R.string.submitting);
		mRequestHandle = HttpPostRequest.post(this,
				"DoctorInfos.Update", params.toString(),
				mAsyncHttpResponseHandlerGetDoctor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activit_province_hospital_title);
			// The built-in home and title are turned off and replaced by ActionBarView, whose left
			// button finishes the activity.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activit_province_hospital_title);
			// The backTitle extra defaults to -1 when the caller does not pass it.
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle",
					-1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}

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
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);

	}

	@Override
	public void handleUIEvent(Message event) {
		switch (event.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY: {
			finish();
			break;
		}
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY: {
			// A retry reruns the whole load: it clears the list, checks the database again, and
			// falls back to the server.
			initializ();
			break;
		}
		}
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetDoctor = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			if (null != mRequestHandle) {
				// Dismisses whatever the request handle's tag refers to, as well as mDialog.
				DialogUtil.dismiss(mRequestHandle.getTag());
			}
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (null == response) {
				Toast.makeText(DepartmentActivity.this,
						R.string.activity_login_error_data, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			JSONObject obj = null;
			try {
				obj = new JSONObject(new String(response));
				if (Integer.valueOf(obj
						.getString("ResultType")) == 1) {
					Toast.makeText(DepartmentActivity.this,
							R.string.submit_succeed, Toast.LENGTH_SHORT).show();
					// Updates the in-memory doctor info held by the application and then saves it,
					// so memory and database agree.
					DoctorInfoItem item = mApp.getDoctorInfo();
					item.DepartmentId = mDepartmentId;
					mController.getDBController().insertDoctorInfo(item);
					// Finishing only on success keeps the screen open after any error, so the user
					// can tap again.
					finish();

				} else {
					Toast.makeText(DepartmentActivity.this,
							R.string.activity_login_error_data,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON shows the same error toast as a rejected update.
				Toast.makeText(DepartmentActivity.this,
						R.string.activity_login_error_data, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response,
				Throwable throwable) {
			if (null != mRequestHandle) {
				DialogUtil.dismiss(mRequestHandle.getTag());
			}
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Toast.makeText(DepartmentActivity.this,
					R.string.activity_login_error_data, Toast.LENGTH_SHORT)
					.show();
		}
	};
}
