/*
 * Shows a paged list of users bound to the doctor id passed in the launching intent, fetched with
 * the "DoctorInfos.GetBindUsers420" request and appended page by page into mResultValueList, which
 * ItemAdapter renders. Quick search (by phone or by mother name, picked with the spinner) and
 * advanced filters returned from BabyAdvancedSearchActivity all write into shared filter fields,
 * clear the list, reset mPageIndex to 1 and call getBindUsers again. Swipe actions on a row star
 * or unstar it, or unbind it after a confirm dialog. Tapping a row either opens the chat, once the
 * server accepts the read request, or opens the baby details. Controller UI events registered in
 * onCreate can close the screen, retry loading or light a row's new-message dot.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.SwipeMenu;
import com.handmark.pulltorefresh.library.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.SwipeMenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyListActivity extends Activity implements UIEventListener {
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;

	private PullToRefreshSwipeMenuListView mListView;
	private ItemAdapter mAdapter;
	/**
	 * 1-based number of the next page to request; it is incremented only after a page has been
	 * appended, and reset to 1 whenever the search changes.
	 */
	private int mPageIndex = 1;
	private String mDoctorId = null;
	private ProgressListBar mProgress;
	/**
	 * Backing list for ItemAdapter that accumulates every loaded page; it is created in
	 * initControl before the first request is sent.
	 */
	private List<BindBabyGroup> mResultValueList;
	/**
	 * Set when the unbind swipe item is tapped and read later by ocl_doctor_unbind_user, so it
	 * must still point at the same row when the dialog is confirmed.
	 */
	private int mDeletePosition;
	private Dialog mDialog;
	private Spinner spinner;
	private EditText editPhoneNumber;
	private EditText editMotherName;
	private ImageView ivDelete;
	private TextView mNoSearchedBabyNote;
	/**
	 * Confirm handler of the unbind dialog: it sends the unbind request, then removes the row and
	 * shows the toast straight away without waiting for the server reply.
	 */
	private View.OnClickListener ocl_doctor_unbind_user = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null)
				mDialog.dismiss();
			doctorUnbindUser(mResultValueList.get(mDeletePosition).UserInfoId);
			mResultValueList.remove(mDeletePosition);
			mAdapter.notifyDataSetChanged();
			Toast.makeText(BabyListActivity.this, "解绑成功", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * 0 selects the phone search box and any other spinner position selects the name box; it is
	 * compared with the spinner position so that reselecting the current type does not wipe the
	 * box.
	 */
	private int mSearchType = 0;
	//params
	private int mPhotoStatus = 0;
	private int mPayStatus = 0;  //是否支付
	private int mMarkStatus = 0;  //星标
	private int mDateStatus = 0;
	private String mStartDay = "";
	private String mEndDay = "";

	private String mPhoneNumber = "";
	private String mMotherName = "";
	/**
	 * Shared handler for every list page load; on success it appends the page and advances
	 * mPageIndex.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler(){

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			// On failure the list and mPageIndex are left as they are, so a retry or load-more
			// asks for the same page again.
			mProgress.close(true);

		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			mProgress.close(true);
			if(arg2 == null){
				Toast.makeText(BabyListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}

			try{
				JSONObject jsonObj = new JSONObject(new String(arg2));
				// ResultType arrives as a string; only the value 1 is processed, and any other
				// value leaves the list unchanged.
				int resultType = Integer.valueOf(jsonObj.getString("ResultType"));

				if(resultType == 1){
					JSONObject pageValue = new JSONObject(jsonObj.getString("PageValue"));
					int totalPageCount = pageValue.getInt("TotalPageCount");

					// Past the last page nothing is appended; e.g. with TotalPageCount 3, after
					// pages 1 to 3 mPageIndex is 4, so a further load-more returns here.
					if(mPageIndex > totalPageCount){
						// Zero pages means the search matched nothing: the list is emptied and the
						// "no result" note and toast are shown.
						if(totalPageCount == 0) {
							if(mAdapter == null){
								mAdapter = new ItemAdapter();
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChanged();
							}
							mResultValueList.clear();
							mNoSearchedBabyNote.setVisibility(View.VISIBLE);
							Toast.makeText(BabyListActivity.this, R.string.activity_baby_list_search_null, Toast.LENGTH_SHORT).show();
						}
						return;
					}

					// Advanced before decoding, so the next getBindUsers call asks for the
					// following page.
					mPageIndex++;

					Type listType = new TypeToken<List<BindBabyGroup>>(){}.getType();

					List<BindBabyGroup> decodeList = (List<BindBabyGroup>) Json.JsonToObject(jsonObj.getString("ResultValue"), listType);
					mResultValueList.addAll(decodeList);

					// The adapter is created on the first successful load; later loads only notify
					// it.
					if(mAdapter == null){
						mAdapter = new ItemAdapter();
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}

				}
			} catch (JSONException e) {
				// A malformed response is only logged; the progress bar has already been closed
				// above.
				e.printStackTrace();
			}


		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_baby_list_layout);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mDoctorId =  this.getIntent().getStringExtra("doctorId");
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		initActionBar();
		// initControl must run before getBindUsers, because getBindUsers touches
		// mNoSearchedBabyNote and the response handler uses mResultValueList and mListView.
		initControl();
		getBindUsers();

		// The same five events are removed again in onDestroy.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	/**
	 * Sends one page request (30 rows, page mPageIndex) with the current filter fields; the result
	 * arrives in mAsyncHttpResponseHandler.
	 */
	private void getBindUsers(){
		mNoSearchedBabyNote.setVisibility(View.GONE);
		RequestParams params = new RequestParams();
		params.put("size", 30);
		params.put("page", mPageIndex);
		params.put("doctorid", mDoctorId);
		params.put("filter_photouser", mPhotoStatus);
		params.put("filter_mobile", mPhoneNumber);
		params.put("filter_name", mMotherName);
		params.put("filter_pay", mPayStatus);
		params.put("filter_star", mMarkStatus);
		params.put("filter_date", mDateStatus);
		params.put("filter_begindate", mStartDay);
		params.put("filter_enddate", mEndDay);
		// The progress bar is shown here and closed by both callbacks of
		// mAsyncHttpResponseHandler.
		mProgress = (ProgressListBar) this.findViewById(R.id.progressbar);
		mProgress.show();
		HttpPostRequest.post(this, "DoctorInfos.GetBindUsers420", params.toString(), mAsyncHttpResponseHandler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		} else return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the stock action bar title and home icon and installs a custom ActionBarView: its left
	 * button closes the screen and its right button opens the advanced search.
	 */
	private void initActionBar(){
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.activity_baby_list_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);

			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_baby_list_title);
			// -1 is passed when the launching intent carries no "backTitle".
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();

				}
			});
			mActionBarView.setRightText(R.string.title_activity_baby_advanced_search);
			mActionBarView.setRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BabyListActivity.this, BabyAdvancedSearchActivity.class);
					intent.putExtra("backTitle", R.string.activity_baby_list_title);
					// The request code 19815 is matched again in onActivityResult.
					startActivityForResult(intent, 19815);
				}
			});

			actionBar.setCustomView(mActionBarView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without an intent leaves every filter and the list untouched.
		if(data == null) return;
		if (requestCode == 19815) {
			// The advanced result replaces any quick search, so both text boxes are cleared first.
			editPhoneNumber.setText("");
			editMotherName.setText("");
			mPhoneNumber = "";
			mMotherName = "";
			mSearchType = data.getIntExtra("SearchType", 0);
			mPhoneNumber = data.getStringExtra("PhoneNumber");
			mMotherName = data.getStringExtra("MotherName");
			mPhotoStatus = data.getIntExtra("PhotoStatus", 0);
			mPayStatus = data.getIntExtra("PayStatus", 0);  //是否支付
			mMarkStatus = data.getIntExtra("MarkStatus", 0);  //星标
			mDateStatus = data.getIntExtra("DateStatus", 0);
			mStartDay = data.getStringExtra("StartDay");
			mEndDay = data.getStringExtra("EndDay");
			// The list is cleared and paging restarts at 1 before reloading with the new filters.
			if ( mResultValueList != null){
				mResultValueList.clear();
			}

			mPageIndex = 1;
			getBindUsers();
		}
	}

	private void initControl(){
		mResultValueList = new ArrayList<BindBabyGroup>();

		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// On a real change it shows only the matching search box and clears its text and
				// stored value.
				if (mSearchType != position) {
					mSearchType = position;
					if (position == 0) {
						editPhoneNumber.setVisibility(View.VISIBLE);
						editMotherName.setVisibility(View.INVISIBLE);
						editPhoneNumber.setText("");
						mPhoneNumber = "";
					} else {
						editPhoneNumber.setVisibility(View.INVISIBLE);
						editMotherName.setVisibility(View.VISIBLE);
						editMotherName.setText("");
						mMotherName = "";
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		editPhoneNumber = (EditText) findViewById(R.id.edt_search_phone);
		editPhoneNumber.setText("");
		editPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					String phone = editPhoneNumber.getText().toString();
					// Only an 11-character value that passes Util.isMobileNum starts a search;
					// otherwise a toast is shown and false is returned.
					if(!Util.isEmpty(phone) && phone.length() == 11 && Util.isMobileNum(phone)){
						mSearchType = 0;
						mPhoneNumber = phone;
						mMotherName = "";
						// Resets the advanced filters and performs the reload with the phone value
						// set above.
						clearAdvanceSearchParam();
						return true;
					} else {
						Toast.makeText(BabyListActivity.this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
                return false;
			}
		});
		editMotherName = (EditText) findViewById(R.id.edt_search_mother_name);
		editMotherName.setText("");
		editMotherName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					// Any text, including empty text, is accepted as the name filter.
					mSearchType = 1;
					mMotherName = editMotherName.getText().toString();
					mPhoneNumber = "";
					clearAdvanceSearchParam();
					return true;
				}
				return false;
			}
		});
		ivDelete = (ImageView) findViewById(R.id.iv_delete);
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both quick searches and the advanced filters, then reloads the full list.
				editPhoneNumber.setText("");
				editMotherName.setText("");
				mSearchType = 0;
				mPhoneNumber = "";
				mMotherName = "";
				clearAdvanceSearchParam();
			}
		});
		
		mListView = (PullToRefreshSwipeMenuListView) this.findViewById(R.id.list);
		// Pull-to-refresh is enabled but its listener below is empty; only load-more fetches data.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);

        // The order in which items are added fixes their index in onMenuItemClick: the first
        // (mark) is 0 and the second (unbind) is 1.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem markMenuItem = new SwipeMenuItem(getApplicationContext());
				markMenuItem.setBackground(new ColorDrawable(Color.rgb(0x5F, 0xCF, 0x8C)));
				// Each menu button is 80 dp wide, converted to pixels for the current screen.
				markMenuItem.setWidth(Util.dip2px(BabyListActivity.this, 80));
				markMenuItem.setIcon(R.drawable.ic_list_mark);
				menu.addMenuItem(markMenuItem);

				SwipeMenuItem delMenuItem = new SwipeMenuItem(getApplicationContext());
				delMenuItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				delMenuItem.setWidth(Util.dip2px(BabyListActivity.this, 80));
				delMenuItem.setIcon(R.drawable.ic_list_delete);
				menu.addMenuItem(delMenuItem);

			}
		};
		mListView.setMenuCreator(creator);

		mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
					case 0:
						// The position is bounds-checked against the list before the row is read.
						if(position < mResultValueList.size()){
							BindBabyGroup selectedInfo = mResultValueList.get(position);
							// The star state is toggled locally first (above 0 becomes 0,
							// otherwise 1), and the new value then selects the Star or UnStar
							// request.
							if(selectedInfo.IsStar > 0){
								selectedInfo.IsStar = 0;
								Toast.makeText(BabyListActivity.this, "取消标记", Toast.LENGTH_SHORT).show();
							} else {
								selectedInfo.IsStar = 1;
								Toast.makeText(BabyListActivity.this, "标记成功", Toast.LENGTH_SHORT).show();
							}
							doctorMarkUser(selectedInfo.UserInfoId, selectedInfo.IsStar);
							mAdapter.notifyDataSetChanged();
						}
						break;
					case 1:
						if(position < mResultValueList.size()){
							BindBabyGroup selectedInfo = mResultValueList.get(position);
							// Remembered for ocl_doctor_unbind_user, which runs only if the dialog
							// is confirmed; the cancel button has no listener.
							mDeletePosition = position;
							mDialog = DialogUtil.showDialogTwoButtonNoTitle(BabyListActivity.this,"是否解绑家长：" + selectedInfo.Name, getString(R.string.cancel), "解绑",
									null, ocl_doctor_unbind_user, 0);
						}

						break;
				}
			}
		});

		mListView.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {

			}
		});
		
		mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// Loads page mPageIndex, i.e. the page after the last one appended.
				getBindUsers();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A visible red dot decides the action: the tap marks the messages read and opens
				// the chat; otherwise it opens the baby details.
				ImageView ivReddot = (ImageView) view.findViewById(R.id.ic_new_msg);
				final BindBabyGroup doctorBabyGroupItem = mResultValueList.get(position);
				if(ivReddot.getVisibility() == View.VISIBLE){
					ivReddot.setVisibility(View.GONE);
					if (doctorBabyGroupItem.NewsCount > 0)
						doctorBabyGroupItem.NewsCount = 0;
					// The chat is opened only from the success callback of this request.
					setDoctorReadNewMsg(doctorBabyGroupItem);
				} else {
					Intent intent = new Intent(BabyListActivity.this, BabyInfoActivity.class);
					intent.putExtra("backTitle", R.string.activity_baby_list_title);
					intent.putExtra("doctorId",  mDoctorId);
					// The doctor name is forwarded from this activity's own launching intent.
					intent.putExtra("doctorName", getIntent().getStringExtra("doctorName"));

					intent.putExtra("UserInfoId", doctorBabyGroupItem.UserInfoId);
					intent.putExtra("BabyInfoId", doctorBabyGroupItem.BabyInfoId);

					startActivity(intent);
				}
			}
		});
		mNoSearchedBabyNote = (TextView) this.findViewById(R.id.no_searched_baby_note);
		// Hidden until a search returns zero pages.
		mNoSearchedBabyNote.setVisibility(View.GONE);
	}

	/**
	 * Resets only the advanced filters, leaving the phone and name set by the caller, then clears
	 * the list, restarts at page 1 and reloads.
	 */
	private void clearAdvanceSearchParam(){
		mPhotoStatus = 0;
		mPayStatus = 0;
		mMarkStatus = 0;
		mDateStatus = 0;
		mStartDay = "";
		mEndDay = "";

		if ( mResultValueList != null){
			mResultValueList.clear();
		}

		mPageIndex = 1;
		getBindUsers();
	}
	
	/**
	 * Tells the server that this user's messages were read; on success it opens IMMessageActivity
	 * for that user, and on failure nothing happens beyond the dot already hidden.
	 */
	private void setDoctorReadNewMsg(final BindBabyGroup doctorBabyGroupItem){
		RequestParams requestParams = new RequestParams();
		requestParams.put("ClientNumber", doctorBabyGroupItem.ClientNumber); // 用户账号
		requestParams.put("DoctorClientNumber", Constants.strMyClientNum);// 医生账号
		HttpPostRequest.post(BabyListActivity.this, "DoctorNewsGroups.HaveReadNews", requestParams.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				//开始聊天
				Intent intent = new Intent(BabyListActivity.this, IMMessageActivity.class);
				intent.putExtra("backTitle", R.string.activity_baby_info_title);
				intent.putExtra("toNumber", doctorBabyGroupItem.ClientNumber);
				intent.putExtra("toPhone", doctorBabyGroupItem.MobilePhone); //家长Phone，非IM
				intent.putExtra("BabyInfoId", doctorBabyGroupItem.BabyInfoId);
				intent.putExtra("name", doctorBabyGroupItem.Name); //家长姓名
				intent.putExtra("HasNewMsg", "1");
				intent.putExtra("doctorId",  mDoctorId);
				intent.putExtra("doctorName", getIntent().getStringExtra("doctorName"));
				intent.putExtra("UserInfoId", doctorBabyGroupItem.UserInfoId);

				BabyListActivity.this.startActivity(intent);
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
		// Hides the soft keyboard that the search boxes may have opened.
		Util.closeInputKeyboard(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes exactly the listeners added in onCreate.
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	@Override
	public void handleUIEvent(Message msg){
		switch (msg.what){
			case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
				finish();
				break;
			case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
				// Retry reloads page mPageIndex with the current filters.
				getBindUsers();
				break;
			case DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE: case DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE:
				IMMessage message = (IMMessage)msg.obj;
				// No dot is shown while the chat screen reports an open conversation, or when the
				// event carries no message.
				if(IMMessageActivity.sHasMessage || message == null ) return; //如果当前已经在聊天activity了，就不显示红点

				if(mResultValueList != null){
					for (BindBabyGroup item : mResultValueList) {
						// The sender is matched against each row's ClientNumber; only the first
						// matching row is flagged and redrawn.
						if(item.ClientNumber.equals(message.getFromuid())){
							item.NewsCount = 1; //0:无消息 1：有消息
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
			// The read event is received but needs no change here.
			case DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE:
				break;
		}
	}

	/**
	 * Reads mResultValueList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class ItemAdapter extends BaseAdapter{

		public ItemAdapter(){super();}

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
			// The row position doubles as the item id.
			return position;
		}

		/**
		 * Caches the row's child views in the row tag so recycled rows skip findViewById.
		 */
		private class ViewHolder{
			TextView Name; 
			TextView Mobile;
			ImageView isNewMsg; //0:无消息 1：有消息
			ImageView isBabyHasPhoto;
			ImageView isPaid;
			View layoutItemBaby;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View rowView = convertView;
			if(rowView == null){
				viewHolder = new ViewHolder();
				rowView = LayoutInflater.from(BabyListActivity.this).inflate(R.layout.list_item_baby, parent, false);
				viewHolder.Name = (TextView) rowView.findViewById(R.id.tv_name);
				viewHolder.Mobile = (TextView) rowView.findViewById(R.id.tv_mobile);
				viewHolder.isNewMsg = (ImageView) rowView.findViewById(R.id.ic_new_msg);
				viewHolder.isBabyHasPhoto = (ImageView) rowView.findViewById(R.id.ic_has_photo);
				viewHolder.isPaid = (ImageView) rowView.findViewById(R.id.iv_paid);
				viewHolder.layoutItemBaby = rowView.findViewById(R.id.layout_list_item_baby);
				rowView.setTag(viewHolder);
			} else{
				viewHolder = (ViewHolder) rowView.getTag();
			}

			BindBabyGroup userItem = mResultValueList.get(position);

			// Copied into finals so the photo click listener captures this row's values.
			final String fBabyInfoId = userItem.BabyInfoId;
			final String fName = userItem.Name;
			final String fMobilePhone = userItem.MobilePhone;
			final String fBirthday = userItem.Birthday;

			viewHolder.Mobile.setText(userItem.MobilePhone);
			// An empty name is shown as the info_null string.
			viewHolder.Name.setText(Util.isEmpty(userItem.Name)? BabyListActivity.this.getString(R.string.info_null) : userItem.Name);
			
			if (userItem.NewsCount > 0) { //0:无消息 1：有消息
				viewHolder.isNewMsg.setVisibility(View.VISIBLE);
			} else {
				viewHolder.isNewMsg.setVisibility(View.GONE);
			}

			// The photo icon is clickable only for rows with at least one photo and opens the
			// statistics screen with this row's baby and mother data.
			if (userItem.PhotoCount > 0){
				viewHolder.isBabyHasPhoto.setVisibility(View.VISIBLE);
				viewHolder.isBabyHasPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						Intent intent = new Intent(BabyListActivity.this, JaundiceStatisticsActivity.class);
						intent.putExtra("backTitle", R.string.activity_baby_list_title);
						intent.putExtra("doctorId",  mDoctorId);
						intent.putExtra("DoctorSeeMother", true);
						intent.putExtra("BabyInfoId", fBabyInfoId);
						intent.putExtra("BabyBirthday", fBirthday);
						intent.putExtra("MotherName", fName);
						intent.putExtra("MotherPhone", fMobilePhone);
						BabyListActivity.this.startActivity(intent);
					}
				});
			}
			else
				viewHolder.isBabyHasPhoto.setVisibility(View.GONE);

			if (userItem.IsPaid > 0){
				viewHolder.isPaid.setVisibility(View.VISIBLE);
			}
			else
				viewHolder.isPaid.setVisibility(View.GONE);

			//是否已标记
			if(userItem.IsStar > 0){
				viewHolder.layoutItemBaby.setBackgroundResource(R.drawable.btn_color_pink_light);
			} else {
				viewHolder.layoutItemBaby.setBackgroundResource(R.drawable.btn_color_white);
			}


			return rowView;
		}
	}

	/**
	 * Posts the unbind with Constants.strMyInfoId as the doctor id; both callbacks are empty,
	 * since the row was already removed by the caller.
	 */
	private void doctorUnbindUser(String userInfoId) {
		RequestParams params = new RequestParams();
		params.put("doctorId", Constants.strMyInfoId);
		params.put("userId", userInfoId);
		HttpPostRequest.post(this, "UserDoctorGroups.Unbind", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}

	/**
	 * Picks the endpoint from the new state, e.g. markState 1 posts "UserDoctorGroups.Star" and 0
	 * posts "UserDoctorGroups.UnStar"; the reply is ignored.
	 */
	private void doctorMarkUser(String userId, int markState){
		String markUrl = "UserDoctorGroups.UnStar";
		if(markState > 0){
			markUrl = "UserDoctorGroups.Star";
		}
		RequestParams params = new RequestParams();
		params.put("doctorId", Constants.strMyInfoId);
		params.put("userId", userId);
		HttpPostRequest.post(this, markUrl, params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}

}
