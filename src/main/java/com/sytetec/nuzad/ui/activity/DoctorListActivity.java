/*
 * Shows the doctors bound to the signed-in doctor, loaded in pages from
 * "DoctorInfos.GetBindDoctors", with an 11-digit mobile-number search that uses the same request
 * and the same response handler. The flag bSearching, set before each request, tells the shared
 * handler whether to merge the reply into the full list or the search list. mResultValueList
 * points at whichever list is shown, and the adapter reads it on every call. Tapping a row opens a
 * chat if its new-message icon is showing, and otherwise opens the doctor's profile. Dispatcher
 * events registered in onCreate and removed in onDestroy update each row's NewsCount flag.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BindDoctorGroup;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorListActivity extends Activity implements UIEventListener {

	private ActionBarView mActionBarView;

	/**
	 * Pull-up list; pulling from the end requests page mPageIndex and appends it to the full list.
	 */
	private PullToRefreshListView mListView;
	private ItemAdapter mAdapter;
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;

	private ProgressListBar mProgress;

	/**
	 * Points at mResultValueListAll or mResultValueListSearch and owns no list of its own. It
	 * stays null until onResume or the first successful reply assigns it.
	 */
	private List<BindDoctorGroup> mResultValueList;
	/**
	 * Gathers every loaded page across requests; only initializ replaces it with a new empty list.
	 */
	private List<BindDoctorGroup> mResultValueListAll;
	/**
	 * Holds the results of the latest phone search; it is emptied before each new search.
	 */
	private List<BindDoctorGroup> mResultValueListSearch;

	private EditText editText;
	private ImageView ivDelete;
	private RequestHandle mRequestHandle;

	/**
	 * Next page to ask for. It starts at 1 and grows only when a non-search reply brings a full
	 * page of 30.
	 */
	private int mPageIndex = 1;

	/**
	 * Set before each request and read when the reply arrives, so the shared handler knows which
	 * list to fill.
	 */
	private boolean bSearching = false;

	@Override
	protected void onCreate(final  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setOverflowShowingAlways(DoctorListActivity.this);

		setContentView(R.layout.activity_doctor_list_layout);

		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController=mController.getHttpController();

		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

		initActionBar();
		// Must run before initializ: the reply handler calls mListView.onRefreshComplete, so the
		// list view has to exist before any response comes back.
		initControl();
		initializ();
		// Each listener added here has a matching removal in onDestroy.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}


	/**
	 * Starts loading from scratch. It resets the page to 1 and replaces both lists, so pages
	 * loaded earlier are dropped. It is also used when the progress bar's retry event fires.
	 */
	private void initializ(){
		mPageIndex = 1;
		mResultValueListAll=new ArrayList<BindDoctorGroup>();
		mResultValueListSearch=new ArrayList<BindDoctorGroup>();
		RequestParams params = new RequestParams();
		// Page size 30 must match the full-page check in the handler, or paging stops advancing.
		params.put("size", 30);
		params.put("page", mPageIndex);
		params.put("doctorid",mApp.getDoctorInfo().DoctorInfoId);
		params.put("bindtype", "all");

		bSearching = false;
		mProgress = (ProgressListBar) findViewById(R.id.progressbar);
		mProgress.show();
		HttpPostRequest.post(this,"DoctorInfos.GetBindDoctors", params.toString(), mAsyncHttpResponseHandler);
	}

	/**
	 * Shared by the first load, pull-up paging and search. Its effect depends on bSearching at the
	 * moment the reply arrives.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler= new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
			// Stops both loading indicators before any checks, so they end even for an empty body
			// or an error result.
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (responseBody == null) {
				Toast.makeText(DoctorListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String response = new String(responseBody);
				JSONObject obj = new JSONObject(response);
				// Any ResultType other than 1 is ignored with no message, and the lists stay as
				// they were.
				if (Integer.valueOf(obj.getString("ResultType")) == 1) {
					if(!bSearching){
						mResultValueList=mResultValueListAll;
					}else{
						mResultValueList=mResultValueListSearch;
					}
					Type resultType = new TypeToken<List<BindDoctorGroup>>() {
					}.getType();
					List<BindDoctorGroup> datas = (List<BindDoctorGroup>) Json.JsonToObject(obj.getString("ResultValue"), resultType);
					if(bSearching&&datas.size()==0){
						Toast.makeText(DoctorListActivity.this, R.string.activity_doctor_list_search_null, Toast.LENGTH_SHORT).show();
					}
					if(datas.size()>0){
						for (int i = 0; i < datas.size(); i++) {
							BindDoctorGroup itemData=datas.get(i);
							// Merges by DoctorInfoId. If the target list is empty, the whole batch
							// goes in at once; later rows of that batch then match and are
							// skipped. Example: empty list, reply [A,B]: i=0 adds A and B, i=1
							// finds B and adds nothing.
							if(mResultValueList.size()>0){
								boolean bIsInList = false;
								for (int j = 0; j < mResultValueList.size(); j++) {
									BindDoctorGroup temp = mResultValueList.get(j);
									if(itemData.DoctorInfoId.equals(temp.DoctorInfoId)){
										bIsInList=true;
										break;
									}
								}
								if(!bIsInList){
									mResultValueList.add(itemData);
								}
							}else{
								mResultValueList.addAll(datas);
							}
						}
					}
					// Example: page 1 returns 30 rows, so the next pull asks for page 2. If it
					// returns 12, the index stays at 1 and the next pull fetches page 1 again, and
					// the merge drops the repeated rows.
					if(!bSearching && datas.size() >= 30)
						mPageIndex++;
					// Created the first time there is data to show, if onResume has not already
					// done it.
					if (mAdapter == null) {
						mAdapter = new ItemAdapter();
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// On failure the lists and page index stay unchanged; only the indicators stop.
			mProgress.close(true);
			mListView.onRefreshComplete();
		}
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the stock title and home parts and shows a custom ActionBarView instead. Its back
	 * label comes from the "backTitle" extra, or -1 if that extra is missing, and tapping its left
	 * side closes the screen.
	 */
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_doctor_list_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_doctor_list_title);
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

		editText = (EditText)findViewById(R.id.edt_search_phone);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query; other actions return false so
				// they get their default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					String strPhoneNum = editText.getText().toString();
					// The text must be non-empty, exactly 11 characters long, and pass
					// Util.isMobileNum before any request is sent.
					if(Util.isEmpty(strPhoneNum) || strPhoneNum.length()!=11 || !Util.isMobileNum(strPhoneNum)){
						Toast.makeText(DoctorListActivity.this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
						return false;
					}

					// Cleared so rows from an earlier search don't stay, since the merge checks
					// new rows against this list.
					if(mResultValueListSearch!=null){
						mResultValueListSearch.clear();
					}else{
						mResultValueListSearch = new ArrayList<BindDoctorGroup>();
					}

					RequestParams params = new RequestParams();
					// A search always asks for the first 15 matches; search replies never advance
					// mPageIndex.
					params.put("size", 15);
					params.put("page", 1);
					params.put("doctorid", mApp.getDoctorInfo().DoctorInfoId);
					params.put("filter_mobile", strPhoneNum);
					params.put("bindtype", "all");
					// Must be set before the post so the reply fills the search list and not the
					// full list.
					bSearching = true;
					mProgress = (ProgressListBar) findViewById(R.id.progressbar);
					mProgress.show();
					HttpPostRequest.post(DoctorListActivity.this,"DoctorInfos.GetBindDoctors", params.toString(), mAsyncHttpResponseHandler);
					return true;
				}
				return false;
		    }
		});

		ivDelete = (ImageView)findViewById(R.id.iv_delete);
		// Returns to the full list without a new request; the rows already loaded are shown again.
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
				bSearching = false;
				mResultValueList=mResultValueListAll;
				mAdapter.notifyDataSetChanged();
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.list);
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				params.put("size", 30);
				params.put("page", mPageIndex);
				params.put("doctorid", mApp.getDoctorInfo().DoctorInfoId);
				params.put("bindtype", "all");
				// Paging always leaves search mode, so the new page is merged into the full list.
				bSearching = false;
				mProgress = (ProgressListBar) findViewById(R.id.progressbar);
				mProgress.show();
				HttpPostRequest.post(DoctorListActivity.this,"DoctorInfos.GetBindDoctors", params.toString(), mAsyncHttpResponseHandler);
			}
		});
		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageView newMsgIcon = (ImageView)view.findViewById(R.id.ic_new_msg);
				// Item positions count one row ahead of the data in the refreshable ListView, so
				// one is subtracted and the result is held at 0 or more. Example: position 1 gives
				// index 0; position 3 gives index 2.
				int i = position - 1;
				BindDoctorGroup item = mResultValueList.get(i > 0 ? i : 0);
				// The icon is only shown when NewsCount parses above zero, so its visibility
				// decides between chat and profile, and NewsCount is non-empty here.
				if (newMsgIcon.getVisibility()==View.VISIBLE) {
					// 进入 聊天页面
					newMsgIcon.setVisibility(View.GONE);
					if (!item.NewsCount.isEmpty()) {
						// Cleared on the row before the request; a failed request in
						// getMotherIMInfo sets it back to "1".
						item.NewsCount = "0";
					}
					getMotherIMInfo(item);
				}
				else {
					//打开 医生信息 页面
					Intent intent = new Intent(DoctorListActivity.this, DoctorInfoActivity.class);
					intent.putExtra("Item", item);
					intent.putExtra("backTitle", R.string.activity_doctor_list_title);
					startActivity(intent);
				}
			}
		});

	}

	//当bindgroup里的NewsCount=1时用此函数
	private void getMotherIMInfo(final BindDoctorGroup bindDoctorGroupItem){

		// Three steps run in order. Account.GetIM gives the doctor's ClientNumber; that number
		// then marks the news as read, is sent through the dispatcher as a read event, and opens
		// IMMessageActivity.
		RequestParams params = new RequestParams();
		params.put("UserID",bindDoctorGroupItem.DoctorInfoId);
		params.put("Type", "1");
		params.put("Create", "0");

		//获取医生的 mClientNumber 值
		HttpPostRequest.post(this, "Account.GetIM", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody == null) {
					return;
				}
				try {
					String response = new String(responseBody);
					JSONObject obj = new JSONObject(response);
					if (Integer.valueOf(obj.getString("ResultType")) == 1) {
						final Type resultType = new TypeToken<IMInfoItem>() {
						}.getType();
						final IMInfoItem mInfoItem2 = (IMInfoItem) Json.JsonToObject(
								obj.getString("ResultValue"), resultType);

						// If the lookup gives no item, nothing else happens: no chat opens and
						// NewsCount stays "0".
						if (mInfoItem2 != null) {
							RequestParams params = new RequestParams();
							params.put("ClientNumber", mInfoItem2.ClientNumber);
							params.put("DoctorClientNumber", Constants.strMyClientNum);
							Log.e("BabyList",
									"ClientNumber: " + mInfoItem2.ClientNumber + " , DoctorClientNumber: " + Constants.strMyClientNum);
							// The replies are not used; the chat opens whether or not this request
							// succeeds.
							HttpPostRequest.post(DoctorListActivity.this, "DoctorNewsGroups.HaveReadNews", params.toString(), new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

								}
							});

							// Posts the read event through the app dispatcher. This screen listens
							// for that event, and handleUIEvent clears NewsCount on the row whose
							// ClientNumber matches.
							new Thread(){
								public void run(){
									Intent intent = new Intent();
									intent.putExtra("fromuid", mInfoItem2.ClientNumber);
									mApp.getDispatcher().sendMessage(mApp.getDispatcher().obtainMessage(
											DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, intent));
								}
							}.start();

							// Opens the chat with the doctor's client number, phone, name and row
							// item, marked as a doctor-to-doctor chat with new messages.
							Intent intent = new Intent(DoctorListActivity.this, IMMessageActivity.class);
							intent.putExtra("toNumber", mInfoItem2.ClientNumber);
							intent.putExtra("toPhone", bindDoctorGroupItem.MobilePhone);
							intent.putExtra("backTitle", R.string.activity_doctor_info_title);
							intent.putExtra("HasNewMsg", "1");
							intent.putExtra("Item", bindDoctorGroupItem);
							intent.putExtra("IsDoctorList", "1");
							intent.putExtra("name",bindDoctorGroupItem.DoctorName);
							intent.putExtra("IsChatToDoctor", true);
							startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Sets the flag back so the new-message icon shows again after a failed lookup.
				bindDoctorGroupItem.NewsCount = "1";
				mAdapter.notifyDataSetChanged();
				Toast.makeText(DoctorListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen resumes it leaves search mode and shows the full list. The first
		// resume runs before any reply, so the adapter is usually created here.
		editText.setText("");
		bSearching=false;
		mResultValueList=mResultValueListAll;
		if (mAdapter == null) {
			mAdapter = new ItemAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard so it does not stay open over the next screen.
		Util.closeInputKeyboard(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the listeners added in onCreate so the controller no longer calls this finished
		// activity.
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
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
				// Reloads from page 1 and drops everything loaded before.
				initializ();
				break;
			case DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE:
			case DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE:
				IMMessage getMessage = (IMMessage)msg.obj;
				// Row flags are left as they are while IMMessageActivity.sHasMessage is true.
				if (!IMMessageActivity.sHasMessage) {
					if (getMessage != null) {
						if (mResultValueList != null) {
							for (BindDoctorGroup item : mResultValueList
									) {
								// Only the first row whose ClientNumber equals the message's
								// sender is marked; the loop stops there.
								if (item.ClientNumber.equals(getMessage.getFromuid())) {
									item.NewsCount = "1";
									mAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
				break;
			case DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE:
				Intent intentFinal = (Intent)msg.obj;
				if (!IMMessageActivity.sHasMessage) {
					if (intentFinal != null) {
						if (mResultValueList != null) {
							for (BindDoctorGroup item : mResultValueList
									) {
								// Matches on the "fromuid" extra set by getMotherIMInfo, and
								// clears only the first matching row.
								if (item.ClientNumber.equals(intentFinal.getStringExtra("fromuid"))) {
									item.NewsCount = "0";
									mAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Reads mResultValueList on every call, so pointing that field at another list and calling
	 * notifyDataSetChanged switches what is shown.
	 */
	private class ItemAdapter extends BaseAdapter {
		public ItemAdapter() {
		}

		@Override
		public int getCount() {
			return mResultValueList.size();
		}

		@Override
		public Object getItem(int position) {
			return mResultValueList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id; no stable id comes from the data.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View v;
			// Inflates a row only when there is no view to reuse. A reused view brings its
			// ViewHolder in the tag, so findViewById runs once per row view.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				v = LayoutInflater.from(DoctorListActivity.this).inflate(R.layout.list_item_doctor, parent, false);
				viewHolder.Name = (TextView) v.findViewById(R.id.tv_name);
				viewHolder.Hospital = (TextView) v.findViewById(R.id.tv_hospital);
				viewHolder.isNewMsg = (ImageView) v.findViewById(R.id.ic_new_msg);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			final BindDoctorGroup item = mResultValueList.get(position);

			viewHolder.Name.setText(Util.isEmpty(item.DoctorName) ? getString(R.string.info_null) : item.DoctorName);
			String strHospital="";
			// A custom hospital name, if set, is shown instead of HospitalName; if both are empty,
			// the info_null text is shown.
			if(Util.isEmpty(item.CustomHospitalName)){
				strHospital=item.HospitalName;
			}else{
				strHospital=item.CustomHospitalName;
			}
			viewHolder.Hospital.setText(Util.isEmpty(strHospital) ? getString(R.string.info_null) : strHospital);
			ImageView newMsgIcon = viewHolder.isNewMsg;
			// A null or empty NewsCount hides the icon. Otherwise it is parsed: "3" shows the icon
			// and "0" hides it. This is the visibility the item click reads.
			if (item.NewsCount == null || item.NewsCount.isEmpty()) {
				newMsgIcon.setVisibility(View.GONE);
			}
			else {
				int count = Integer.parseInt(item.NewsCount);
				if (count > 0) {
					newMsgIcon.setVisibility(View.VISIBLE);
				}
				else {
					newMsgIcon.setVisibility(View.GONE);
				}

			}
			return v;
		}

		/**
		 * Caches the row's three child views so they are looked up once per inflated view.
		 */
		private class ViewHolder {
			TextView Name;
			TextView Hospital;
			ImageView isNewMsg;

		}
	}
}
