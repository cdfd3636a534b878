/*
 * Shows a paged list of hospitals loaded from the server and lets a USER_TYPE_MOTHER user pick one
 * and pay for it through WeChat pay, tied to the video id passed in the intent. onCreate reads the
 * extras, registers the WeChat API, builds the action bar and list, then initialize requests page
 * one. Each pull from the bottom asks for the next page, and the response handler appends the rows
 * and advances mPageIndex. Tapping a row stores its hospital id and opens a dialog whose pay
 * button checks WeChat and the network, then fetches signed pay parameters from the server and
 * hands them to WeChat. onResume reads a result flag in Constants and shows a result dialog whose
 * button opens MainActivity.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.GMsHospitalInfoItem;
import com.sytetec.nuzad.http.item.PaymentInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorExpertListActivity extends Activity {
	/**
	 * App id registered with WeChat in onCreate and registered again just before each pay request
	 * is sent.
	 */
	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	private ActionBarView mActionBarView;
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private Dialog mDialog;

	/**
	 * Read from the "VideoId" extra, defaulting to empty, and sent as "fileid" when asking the
	 * server for pay parameters.
	 */
	private String mVideoId;

	private PullToRefreshListView mListView ;
    private ItemAdapter mAdapter = null;

    private boolean mIsFromUpload = false;
	/**
	 * Next page number to request; starts at 1 and rises only after a successful page that lies
	 * within TotalPageCount.
	 */
	private int mPageIndex = 1;
	private int mTotalPageCount = 1;
	
	/**
	 * Stays null until the first successful page arrives; later pages are appended, and both the
	 * adapter and the row click handler read it directly.
	 */
	private List<GMsHospitalInfoItem> mResultValueList = null;
    private ProgressListBar mProgress;
    private RequestHandle mRequestHandle;
    
    /**
     * Set when a row is tapped and sent as "hospId" in the pay parameter request.
     */
    private int mSelectedHospitalId;
    /**
     * Cost of the tapped hospital in yuan as text, e.g. a Cost of 1050 becomes "10.5"; holds "10"
     * until a row is tapped.
     */
    private String strCost="10";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_expert_list);
		
		mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mVideoId = bundle.getString("VideoId", "");
			Log.e("VideoFileID",mVideoId);
			mIsFromUpload = bundle.getBoolean("IsFromUpload",false);
		}
		
		// The API is created without an app id and registered on the next line with WX_APP_ID.
		msgApi = WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp(WX_APP_ID);
		// payReq exists only for this role; the pay button checks the same role before calling
		// sendPayReq, so it is not reached for other roles.
		if(mApp.getRoleType()==Constants.USER_TYPE_MOTHER){
			payReq = new PayReq();
		}
		Util.setToolbar(this, this.getResources().getColor(R.color.blue_bg));
		// initControl must run before initialize, because the list response handler calls
		// mListView and sets its adapter.
		initActionBar();
		initControl();
		initialize();
	}


	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_activity_doctor_expert_list);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.title_activity_doctor_expert_list);
			Intent intent = getIntent();
			// Falls back to -1 when the caller passed no "backTitle" extra.
			int backTitle = intent.getIntExtra("backTitle", -1);
			mActionBarView.setBackTitle(backTitle);
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}
	
    private void initControl(){
    	// Resetting the page index and adapter makes the first response page start at page one and
    	// create a new adapter.
    	mPageIndex = 1;
    	mAdapter = null;
    	mListView = (PullToRefreshListView)findViewById(R.id.doctor_expert_list);
    	// Only pulling at the bottom of the list triggers a refresh, which loads the next page
    	// rather than reloading.
    	mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    	mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getGMsHospitalList(false);
			}
		});
    	mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int position, long id) {
				// The pull-to-refresh list puts a header row at position 0, so data rows are
				// positions 1 to size; tapping position 1 selects item 0 after the subtraction
				// below.
				if (position < 1 || position > mResultValueList.size())
					return;
				position -= 1;
				int i = 0;
				// Clears every other item's flag so only the tapped row shows its selected image
				// after the redraw.
				while (i < mResultValueList.size()) {
					final GMsHospitalInfoItem item = mResultValueList.get(i);
					if (i == position) {
						item.IsSelected = true;
						mSelectedHospitalId= item.HospId;
						strCost=String.valueOf(item.Cost/100.0f);
					} else {
						item.IsSelected = false;
					}
					++i;
				}
				mAdapter.notifyDataSetChanged();
				
				// The dialog is kept in mDialog so the pay listener can dismiss it before starting
				// payment.
				mDialog =  DialogUtil.showDialogGMSHospitalInfoAndPay(DoctorExpertListActivity.this, mResultValueList.get(position),expert_goto_msgpay);
			}
		});
    }
    

	/**
	 * 清空已有列表后从服务器获取名医列表
	 */
    private void initialize(){
    	// Empties rows left from an earlier load so page one starts with an empty list.
    	if(mResultValueList!=null)
    		mResultValueList.clear();
    	
    	getGMsHospitalList(true);
    }
    /**
     * 从服务器端获取名医列表 
     */
    private void getGMsHospitalList(boolean isNeedProgressBar){
    	// Requests page mPageIndex with five items per page; the params are sent as their string
    	// form.
    	RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("Page", mPageIndex+"");
        params.put("Size", 5);
        // The progress bar is shown for every request and closed by both success and failure of
        // the response handler.
        mProgress = (ProgressListBar) findViewById(R.id.doctor_expert_progressbar);
        mProgress.show();
        HttpPostRequest.post(this, "Video.PageDiagHosp", params.toString(), mAsyncHttpResponseHandlerHospital);
    }
    
    
    private View.OnClickListener expert_goto_msgpay = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mApp.getRoleType()==Constants.USER_TYPE_MOTHER){
				if(mDialog!=null)
					mDialog.dismiss();
				sendPayReq();
							
			}
		}
	};
	
	
	/**
	 * Button handler for the pay result dialog: leaves this screen for MainActivity.
	 */
	private View.OnClickListener expert_goto_home = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mApp.getRoleType()==Constants.USER_TYPE_MOTHER){
				if(mDialog!=null)
					mDialog.dismiss();
				Intent intent = new Intent(DoctorExpertListActivity.this, MainActivity.class);
				DoctorExpertListActivity.this.startActivity(intent);
				finish();
			}
			
			
		}
	};
    
	
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerHospital = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // Progress and refresh indicators are stopped first so they end even when the body is
            // empty or fails to parse.
            mProgress.close(true);
            mListView.onRefreshComplete();
            if (null == bytes) {
                Toast.makeText(DoctorExpertListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String strJson = new String(bytes);
                    JSONObject jsonObject = new JSONObject(strJson);
                    int resultType = Integer.valueOf(jsonObject.getString("ResultType"));
                    if (resultType == 1) {
                    	JSONObject result = new JSONObject(jsonObject.getString("PageValue"));
                    	mTotalPageCount = result.getInt("TotalPageCount");
                    	// A page past the total adds nothing and leaves mPageIndex as is, e.g.
                    	// with 3 pages, after page 3 the index is 4 and each further pull returns
                    	// here.
                    	if (mPageIndex > mTotalPageCount)
                    		return;
                    	++mPageIndex;
                    	
                        // A TypeToken is needed so Gson keeps the generic element type of the
                        // list.
                        Type listType = new TypeToken<List<GMsHospitalInfoItem>>() {}.getType();
                        List<GMsHospitalInfoItem> list = (List<GMsHospitalInfoItem>)Json.JsonToObject(jsonObject.getString("ResultValue"), listType);
                        
                        // Server rows start unselected so no row shows the selected image until it
                        // is tapped.
                        for (GMsHospitalInfoItem item : list) {
                        	item.IsSelected = false;
                        }

                        if(mResultValueList==null)
                        	mResultValueList = new ArrayList<GMsHospitalInfoItem>();
                        mResultValueList.addAll(list);
                        
                        // The adapter is created with the first non-empty page; later pages only
                        // notify it of the change.
                        if (mResultValueList.size() > 0) {
                            if (null == mAdapter) {
                                mAdapter = new ItemAdapter();
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DoctorExpertListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
             // A failed page only stops the indicators; mPageIndex is unchanged, so the next pull
             // asks for the same page.
             mProgress.close(true);
             mListView.onRefreshComplete();
        }
    };

    /**
     * Binds each hospital in mResultValueList to a row showing name, grade, cost, profile and
     * selection mark.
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
        public long getItemId(int i) {
            // The row id is simply its position in mResultValueList.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            View v;
            // A new row is inflated only when no recycled view is given; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (null == convertView) {
                holder = new ViewHolder();
                v = LayoutInflater.from(DoctorExpertListActivity.this).inflate(R.layout.list_item_hospital, viewGroup, false);
                holder.hospital = (TextView) v.findViewById(R.id.hospital_name);
                holder.level = (TextView) v.findViewById(R.id.hospital_level);
                holder.cost = (TextView) v.findViewById(R.id.diagnostic_cost);
                holder.speciality = (TextView) v.findViewById(R.id.hospital_introduction);
                holder.select = (ImageView) v.findViewById(R.id.hospital_selected_img);
                v.setTag(holder);
            }else{
            	 holder = (ViewHolder) convertView.getTag();
            	 v = convertView;
            }
            GMsHospitalInfoItem item = mResultValueList.get(position);
            if(item!=null){
            	holder.hospital.setText(item.Name);
            	holder.level.setText(item.Grade);
            	// Cost is divided by 100 for display with a yuan sign.
            	holder.cost.setText("¥"+String.valueOf(item.Cost/100));
            	holder.speciality.setText(item.Profile);
            	// Recycled views keep their old visibility, so it must be set for both states
            	// here.
            	if (item.IsSelected)
            		holder.select.setVisibility(View.VISIBLE);
            	else
            		holder.select.setVisibility(View.INVISIBLE);
            	
            }
            return v;
        }

        /**
         * Holds a row's child views, stored as the view tag so findViewById runs once per inflated
         * row.
         */
        private class ViewHolder {
            ImageView head;
            TextView department;
            TextView name;
            TextView position;
            TextView experience;
            TextView speciality;
			TextView hospital;
			TextView level;
			TextView cost;
			ImageView select;
        }
    }
	
    //**************微信支付相关******************************//
 	private IWXAPI msgApi;
 	private PayReq payReq;
 	/**
 	 * Checks in order that WeChat is installed, supports the pay API and that a network is
 	 * available; the first failing check shows a toast and stops.
 	 */
 	private void sendPayReq() {
 		if(!msgApi.isWXAppInstalled())
 		{
 			Toast.makeText(this, R.string.WXNotInstall, Toast.LENGTH_SHORT).show();
 			return ;
 		}
 		if(!msgApi.isWXAppSupportAPI())
 		{
 			Toast.makeText(this, R.string.WXNotSupport, Toast.LENGTH_SHORT).show();
 			return ;
 		}
 		if(!Util.isNetworkAvailable(this))
 		{
 			Toast.makeText(this,R.string.home_text_no_network, Toast.LENGTH_SHORT).show();
 			return;
 		}
 		msgPayByServer();
 	}
 	
 	
 	/**
 	 * Asks the server for the signed pay parameters for the selected hospital and the current
 	 * video.
 	 */
 	private void msgPayByServer(){
 		//--从服务器获取支付参数
 		RequestParams params = new RequestParams();
 		params.put("userid", Constants.strMyInfoId);
 		params.put("hospId", mSelectedHospitalId);
 		params.put("fileid", mVideoId);
 		HttpPostRequest.post(this, "Payments.GetDiagnosticPaymentInfo", params.toString(), mAsyncHttpResponseHandlerGetGMsPayParam);
 	}
 	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetGMsPayParam = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            if (null == bytes) {
                Toast.makeText(DoctorExpertListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String strJson = new String(bytes);
                    JSONObject jsonObject = new JSONObject(strJson);
                    int resultType = Integer.valueOf(jsonObject.getString("ResultType"));
                    if (resultType == 1) {
                    	Type listType = new TypeToken<PaymentInfoItem>() {}.getType();
                    	// Each parameter from the server is copied into payReq unchanged; WeChat
                    	// then takes over, and the outcome is read later in processPayComplete.
                    	PaymentInfoItem itemPay = (PaymentInfoItem)Json.JsonToObject(jsonObject.getString("ResultValue"), listType);
                		payReq.appId = itemPay.appid;
                		payReq.partnerId = itemPay.partnerId;
                		payReq.prepayId = itemPay.prepayId;
                		payReq.packageValue = itemPay.packages;
                		payReq.nonceStr = itemPay.nonceStr;
                		payReq.timeStamp = itemPay.timeStamp;
                		payReq.sign = itemPay.sign;
                		msgApi.registerApp(WX_APP_ID);
                		msgApi.sendReq(payReq);
                    } else {
                    	Toast.makeText(DoctorExpertListActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DoctorExpertListActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        	// Shows the raw response body when one came back, otherwise a generic error text.
        	String message = getString(R.string.submit_error_data);
        	if (null != bytes) {
        		String bodyMessage = new String(bytes);
        		message = bodyMessage;
        	}
            Toast.makeText(DoctorExpertListActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };
    //**************微信支付相关***end***************************//
    private void processPayComplete(){
    	// The flag is cleared at once so the same pay result dialog is shown only one time.
    	if(Constants.bMsgPayReturnFirst){
			Constants.bMsgPayReturnFirst=false;
			//支付结果提示
			mDialog = DialogUtil.showDialogMsgPayReturn(DoctorExpertListActivity.this, Constants.iMsgPayReturnCode,expert_goto_home);        			
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including when WeChat hands control back after
		// payment.
		processPayComplete();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
