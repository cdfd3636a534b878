/*
 * Shows a list of hospitals for the city ID passed in the launching intent, fetched with a posted
 * HospitalDictionarys.HospitalListbyCityId request, and acts on the user's pick according to the
 * intent's "type" extra. With type 100 or 200 it posts a BabyInfos.Update or DoctorInfos.Update
 * request, and a successful reply updates the application's cached baby or doctor record, saves it
 * to the database, refreshes user settings through getUserSet, stores the hospital name in
 * preferences and finishes. Any other type hands the chosen ID and name back to the caller with
 * result code 119. The list reloads when the controller dispatches a retry event, and the activity
 * finishes on the finish-all event; both listeners are registered in onCreate and removed in
 * onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.HospitalItem;
import com.sytetec.nuzad.http.item.WxappInfoItem;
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

public class HospitalActivity extends ListActivity implements UIEventListener {

	/**
	 * Hospitals from the last successful list reply, null until one arrives; initializ clears it
	 * before a reload and each reply replaces it, and the adapter reads this field directly on
	 * every call instead of keeping its own copy.
	 */
	private List<HospitalItem> mDataSource = null;
	private ItemAdapter mAdapter;
	private HttpController mHttpController;
	private ProgressListBar mProgress;
	/**
	 * City whose hospitals are listed, read once in onCreate from the "CityID" extra and posted
	 * again on every reload.
	 */
	private String mCityID;
	private ActionBarView mActionBarView;
	private MobileApplication mApp;
	private Controller mController;
	/**
	 * Set together with mHospitalName on each list click and read later by the update reply
	 * handler, which writes them into the cached record and preferences, so both must be set
	 * before the update request is posted.
	 */
	private String mHospitalID;
	private String mHospitalName;
	private RequestHandle mRequestHandle;
	/**
	 * Progress dialog shown while an update request is pending; both branches of the shared reply
	 * handler dismiss it.
	 */
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_hospital_layout);
		mApp = (MobileApplication) this.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		// Must be read before initializ runs, because initializ posts it as the CityId parameter.
		mCityID = this.getIntent().getStringExtra("CityID");
		Log.e("Hospital Issue", "<<<Hosp>>>:Send City ID = " + mCityID);
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		initializ();
		// Registered after the first load has started; a later retry event re-runs initializ, and
		// onDestroy undoes both registrations.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY,
				HospitalActivity.this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	private void initControl() {

	}

	/**
	 * Loads or reloads the hospital list. It empties the current list so stale rows vanish, shows
	 * the progress bar and posts the city ID, and the reply either creates the adapter on the
	 * first non-empty result or notifies the existing one.
	 */
	private void initializ() {
		// Clearing first means a retry shows an empty list, not the old rows, while the new
		// request is pending.
		if (mDataSource != null) {
			mDataSource.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		RequestParams params = new RequestParams();
		params.put("CityId", mCityID);

		mProgress = (ProgressListBar) findViewById(R.id.progressbar);
		mProgress.show();

		HttpPostRequest.post(this, "HospitalDictionarys.HospitalListbyCityId",
				params.toString(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Closed before the body is checked, so the bar disappears on every reply,
						// including empty or malformed ones.
						mProgress.close(true);
						if (responseBody == null) {
							Toast.makeText(HospitalActivity.this,
									R.string.error_data, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						try {
							JSONObject json = new JSONObject(new String(
									responseBody));
							// Only ResultType 1 counts as success; any other value leaves the list
							// as it is, which is empty after a reload, and shows no message.
							// Example: {"ResultType":"1","ResultValue":"[...]"} has its
							// ResultValue parsed into the list.
							if (Integer.valueOf(json.getString("ResultType")) == 1) {
								Type type = new TypeToken<List<HospitalItem>>() {
								}.getType();
								mDataSource = (List<HospitalItem>) Json.JsonToObject(
										json.getString("ResultValue"), type);

								// The adapter is created lazily on the first non-empty result, so
								// an empty or null result before that leaves the ListView with no
								// adapter; once it exists, later replies only notify it because it
								// reads mDataSource itself.
								if (mAdapter == null) {
									if (mDataSource != null
											&& mDataSource.size() > 0) {
										mAdapter = new ItemAdapter();
										getListView().setAdapter(mAdapter);
									}
								} else
									mAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(HospitalActivity.this,
									R.string.error_data, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						mProgress.close(true);
						Toast.makeText(HospitalActivity.this,
								R.string.error_data, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Binds the rows of mDataSource to single-line items that show the hospital name; it holds no
	 * data of its own.
	 */
	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// No reply yet means a null list and therefore 0 rows.
			return mDataSource == null ? 0 : mDataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the ID, matching how the click handler indexes
			// mDataSource by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A row is inflated only when no recycled view is offered, and its title view is
			// cached in the tag so recycled rows skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(HospitalActivity.this)
						.inflate(R.layout.list_item_singe_selecter, parent,
								false);

				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HospitalItem item = mDataSource.get(position);
			viewHolder.title.setText(item.HospitalName);
			return convertView;
		}

		private class ViewHolder {
			TextView title;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The "type" extra picks the action: 100 posts a baby update, 200 posts a doctor update,
		// and any other value, including the default -1, returns the pick to the caller.
		int type = this.getIntent().getIntExtra("type", -1);
		// Kept in fields because the shared reply handler needs them after this method has
		// returned.
		mHospitalID = mDataSource.get(position).HospitalDictionaryId;
		mHospitalName = mDataSource.get(position).HospitalName;
		if (type == 100) {
			RequestParams params = new RequestParams();
			params.put("BabyId", mApp.getBabyInfo().BabyInfoId);
			params.put("BornHospitalId", mHospitalID);
			// CustomHospitalName is sent empty alongside the chosen hospital ID, and on success
			// the reply handler also empties it in the cached record.
			params.put("CustomHospitalName", "");

			mDialog = DialogUtil.showIndeterminateProgressDialog(
					HospitalActivity.this, R.string.submitting);
			HttpPostRequest.post(HospitalActivity.this,
					"BabyInfos.Update", params.toString(),
					mAsyncHttpResponseHandler);
		} else if (type == 200) {
			RequestParams params = new RequestParams();
			params.put("DoctorId", mApp.getDoctorInfo().DoctorInfoId);
			params.put("HospitalId", mHospitalID);
			params.put("CustomHospitalName", "");

			mDialog = DialogUtil.showIndeterminateProgressDialog(
					HospitalActivity.this, R.string.submitting);
			HttpPostRequest.post(HospitalActivity.this,
					"DoctorInfos.Update", params.toString(),
					mAsyncHttpResponseHandler);
		} else {
			Intent intent = new Intent();
			intent.putExtra("ID", mDataSource.get(position).HospitalDictionaryId);
			intent.putExtra("NAME", mDataSource.get(position).HospitalName);
			// Result code 119 with the ID and NAME extras is what the caller receives when no
			// update is posted from here.
			this.setResult(119, intent);
			finish();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		int id = menu.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menu);
	}

	/**
	 * Replaces the platform action bar content with a custom ActionBarView: the left control
	 * finishes this activity, and the right control opens EditInfoActivity for typing a hospital
	 * name.
	 */
	private void initActionBar() {
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setTitle(R.string.activit_province_hospital_title);
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setHomeButtonEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activit_province_hospital_title);
			// backTitle is a string resource ID supplied by the caller, -1 when the extra is
			// absent, and it is passed on unchanged.
			mActionBarView.setBackTitle(this.getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			

			mActionBarView.setRightText(R.string.activity_hospital_input_right);
			mActionBarView.setRightClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int type = HospitalActivity.this.getIntent().getIntExtra(
							"type", -1);
					// Prefills the editor with the custom name from the baby or doctor record that
					// matches the type extra; any other type starts with an empty string.
					String CustomHospitalName = "";

					if (type == 100) {
						CustomHospitalName = HospitalActivity.this.mApp
								.getBabyInfo().CustomHospitalName;
					} else if (type == 200) {
						CustomHospitalName = HospitalActivity.this.mApp
								.getDoctorInfo().CustomHospitalName;

					}
					Intent intent = new Intent(HospitalActivity.this,
							EditInfoActivity.class);
					intent.putExtra("title",
							R.string.activity_hospital_input_title);
					intent.putExtra("type",
							7);
					intent.putExtra("content", CustomHospitalName);
					intent.putExtra("backTitle", R.string.activit_province_hospital_title);
					// Request code 71200 is the one matched in onActivityResult.
					HospitalActivity.this.startActivityForResult(intent,
							71200);
				}
			});

			ab.setCustomView(mActionBarView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from manual hospital input closes this list as well
		if (requestCode == 71200) {
			// The result code and data are ignored, so a cancelled edit also closes the list.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard whenever the activity leaves the foreground.
		Util.closeInputKeyboard(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors the two registrations in onCreate so the controller stops dispatching to a
		// destroyed activity.
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY,
				HospitalActivity.this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY,
				HospitalActivity.this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
			// A retry re-runs the full load, which clears the list and shows the progress bar
			// again.
			initializ();
			break;
		default:
			break;
		}

	}
	

	/**
	 * Shared reply handler for both update requests posted from onListItemClick. On ResultType 1
	 * it updates the cached record chosen by the user's role type rather than by the type extra,
	 * saves it through the database controller, requests user settings, stores the hospital name
	 * under Constants.HospitalName and finishes. Every other outcome shows an error toast and
	 * leaves the list open for another pick.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			if(mRequestHandle != null){
				DialogUtil.dismiss(mRequestHandle.getTag());
			}

			// Dismissed before the body is inspected, so the dialog closes whatever the outcome.
			if(mDialog != null){
				mDialog.dismiss();
			}
			
			if (responseBody == null) {
				Toast.makeText(HospitalActivity.this,
						R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(responseBody));
				if (Integer.valueOf(json.getString("ResultType")) !=1 ){
					Toast.makeText(HospitalActivity.this,
							R.string.activity_login_error_data,
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(HospitalActivity.this,
							R.string.submit_succeed,
							Toast.LENGTH_SHORT).show();
					
					// The role type decides which cached record is changed and saved; a role that
					// is neither mother nor doctor skips the database write but still stores the
					// name and finishes.
					if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER){
						BabyInfoItem item = mApp.getBabyInfo();
						item.BornHospitalId = mHospitalID;
						item.CustomHospitalName = "";
					   mController.getDBController().insertBabyInfo(item);
					}else if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
						DoctorInfoItem item = mApp.getDoctorInfo();
						item.HospitalId = mHospitalID;
						item.CustomHospitalName = "";
						 mController.getDBController().insertDoctorInfo(item);
					}
					
					// getUserSet only posts a request, so the finish call below does not wait for
					// its reply.
					getUserSet();
					
					SharedPreferences settings =  getSharedPreferences(Constants.APP_SET,
			                 Context.MODE_PRIVATE);
					// commit writes synchronously, so the name is stored before the activity
					// finishes.
					settings.edit().putString(Constants.HospitalName,mHospitalName).commit();
					HospitalActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(HospitalActivity.this,
						R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if(mRequestHandle != null){
				DialogUtil.dismiss(mRequestHandle.getTag());
			}

			if(mDialog != null){
				mDialog.dismiss();
			}
			
			Toast.makeText(HospitalActivity.this,
					R.string.activity_login_error_data,
					Toast.LENGTH_SHORT).show();
		}
	};
	
	
	private void getMotherNuzadPayState(){
		if(!(mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null))
			return;
		RequestParams params = new RequestParams();
	    params.put("userid", mApp.getUserInfo().UserInfoId);
	    params.put("usertype", 0);
	    params.put("appname", "NUZAD_BSKNUZAD_BSK");
	    
	    HttpPostRequest.post(this, "Payments.GetWxappInfo", params.toString(), 
	    			new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (responseBody == null)
							 return;
						try {
							JSONObject json = new JSONObject(new String(responseBody));
							if (Integer.valueOf(json.getString("ResultType")) == 1){
								Type type = new TypeToken<WxappInfoItem>() {
		    					}.getType();
		    					   
		    					WxappInfoItem  wxappInfoItem = (WxappInfoItem) Json.JsonToObject(json.getString("ResultValue"), type);
		    					if(wxappInfoItem == null)
		    						return;
		    
		    					SharedPreferences wxappSettings =  getSharedPreferences(Constants.strMyMobile,
		   				                 Context.MODE_PRIVATE);
		    					// 0: no payment needed, 1: unpaid, 2: paid, 3: expired
		    					int NuzadState = 0;
		    					if(wxappInfoItem.IsNeedPay){
		    						if(wxappInfoItem.IsPaid && !wxappInfoItem.IsExpired){
		    							NuzadState = 2;
		    							wxappSettings.edit().putString(Constants.NuzadPayRemainingDays, wxappInfoItem.PaidInfo.UsageDays).commit();
		    							wxappSettings.edit().putString(Constants.NuzadPayAppName, wxappInfoItem.PaidInfo.AppName).commit();
		    						}
		    						else{
		    							NuzadState = wxappInfoItem.IsPaid? 0 : 1 ;
		    							NuzadState = wxappInfoItem.IsExpired? 3 :NuzadState ;
		    						}
		    					}
		   				    wxappSettings.edit().putInt(Constants.NuzadPayState,NuzadState).commit();
		   				    wxappSettings.edit().putString(Constants.NuzadPayWxappInfoId, "").commit();
		   				    wxappSettings.edit().putString(Constants.BSKNuzadPayWxappInfoId, "").commit();
		   				    wxappSettings.edit().putString(Constants.BSKPayWxappInfoId, "").commit();
		   				  
		    					
		    					
		   				    for(WxappInfoItem.NotPaidOrExpired info : wxappInfoItem.NotPaidInfos){
		    			    	
		    			    	if(info.AppName.toUpperCase().equals("NUZAD")){
		    				    	
		    				    	wxappSettings.edit().putString(Constants.NuzadPayWxappInfoId, info.WxappInfoId).commit();
		    				    	wxappSettings.edit().putInt(Constants.NuzadPayMoney, info.Cost).commit();
		    				    	wxappSettings.edit().putInt(Constants.NuzadDiscounts, info.Discounts).commit();
		    				    	wxappSettings.edit().putInt(Constants.NuzadRealPayMoney, info.RealCost).commit();
		    				    	wxappSettings.edit().putString(Constants.NuzadPayValidity, info.Validity).commit();
		    				    	wxappSettings.edit().putString(Constants.NuzadPayTips, info.Tips).commit();
		    				    	wxappSettings.edit().putInt(Constants.JaundiceTryCount, info.TryCount).commit(); //离试用次数		    				    	
		    			    	}
		    			    	
		    			    	if(info.AppName.toUpperCase().equals("BSKNUZAD")){
		    				    	
		    				    	wxappSettings.edit().putString(Constants.BSKNuzadPayWxappInfoId, info.WxappInfoId).commit();
		    				    	wxappSettings.edit().putInt(Constants.BSKNuzadPayMoney, info.Cost).commit();
		    				    	wxappSettings.edit().putInt(Constants.BSKNuzadDiscounts, info.Discounts).commit();
		    				    	wxappSettings.edit().putInt(Constants.BSKNuzadRealPayMoney, info.RealCost).commit();
		    				    	wxappSettings.edit().putString(Constants.BSKNuzadPayValidity, info.Validity).commit();
		    				    	wxappSettings.edit().putString(Constants.BSKNuzadPayTips, info.Tips).commit();
		    				    	
		    			    	}
		    			    	
		    			    	if(info.AppName.toUpperCase().equals("BSK")){
		    				    	
		    				    	wxappSettings.edit().putString(Constants.BSKPayWxappInfoId, info.WxappInfoId).commit();
		    				    	wxappSettings.edit().putInt(Constants.BSKPayMoney, info.Cost).commit();		    				    	
		    				    	
		    			    	}
		    				}
		   				    
		    				if(wxappInfoItem.SelectPayOptions != null){
		    					for(WxappInfoItem.SelectPayInfos  info : wxappInfoItem.SelectPayOptions){ 
		    				    	if(info.WxappInfoId.equals(wxappSettings.getString(Constants.NuzadPayWxappInfoId, "1"))){
		    				    		wxappSettings.edit().putString(Constants.NuzadPayContent, info.MainText).commit();
		    			    			wxappSettings.edit().putString(Constants.NuzadPaySelect, info.SelectText).commit();
		    				    	}
		    				    	if(info.WxappInfoId.equals(wxappSettings.getString(Constants.BSKNuzadPayWxappInfoId, "1"))){
		    				    		wxappSettings.edit().putString(Constants.BSKNuzadPayContent, info.MainText).commit();
		    			    			wxappSettings.edit().putString(Constants.BSKNuzadPaySelect, info.SelectText).commit();
		    				    	}
		    					}
		    				}
							}
						     
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
		                
					}
	    		
	    	});
	}
	
	
	/**
	 * Fetches per-user display settings and stores them in the Constants.strMyMobile preferences
	 * file. It runs only for the mother and doctor roles, and it does nothing on a failure, an
	 * empty body or a ResultType other than 1.
	 */
	private void getUserSet() {

		if (!(mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR))
			return;

		RequestParams params = new RequestParams();
		// The user ID comes from Constants.strMyInfoId, not from the application's user record.
		params.put("userid", Constants.strMyInfoId);
		params.put("usertype", mApp.getRoleType());
		HttpPostRequest.post(this, "UserSet.GetUserSet",
				params.toString(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (responseBody == null)
							return;

						try {
							JSONObject json = new JSONObject(new String(
									responseBody));
							if (Integer.valueOf(json.getString("ResultType")) == 1) {
								JSONObject jsonObject = new JSONObject(
										json.getString("ResultValue"));
								
								SharedPreferences myInfoSettings = getSharedPreferences(
										Constants.strMyMobile,
										Context.MODE_PRIVATE);
								
								// getInt throws JSONException when a key is missing, which skips
								// the remaining writes; keys written earlier stay saved because
								// each write is committed separately.
								myInfoSettings
								.edit()
								.putInt("JaundiceResultPage",
										jsonObject.getInt("JaundiceResultPage"))
								.commit();
								
								myInfoSettings
								.edit()
								.putInt("JaundiceRecordShowType",
										jsonObject.getInt("JaundiceRecordShowType"))
								.commit();
								
								myInfoSettings
								.edit()
								.putInt("DownloadColorCard",
										jsonObject.getInt("DownloadColorCard"))
								.commit();
								
								myInfoSettings
								.edit()
								.putInt("ExpressColorCard",
										jsonObject.getInt("ExpressColorCard"))
								.commit();
								
								String userSource = Util.isEmpty(jsonObject.getString("UserSource")) ? ""
										: jsonObject.getString("UserSource");
								// The old UserSource is copied to PreUserSource before it is
								// overwritten, so the order of these two writes matters. Example:
								// a stored "A" and a reply of "B" leave PreUserSource "A" and
								// UserSource "B".
								myInfoSettings
										.edit()
										.putString("PreUserSource",
												myInfoSettings.getString(
														"UserSource", ""))
										.commit();
								
								myInfoSettings
								.edit()
								.putString("UserSource",
										userSource)
								.commit();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}

				});
	}
}
