/*
 * Lists the cities of one province, whose id arrives in the "ID" intent extra, by posting
 * "Citys.CityListForHospital" and showing the result in a single-line list. Tapping a city does
 * one of three things, chosen by the "type" extra: it sends an area update for the current baby
 * profile, sends one for the current doctor profile, or returns the city to the caller with result
 * code 109. A successful update rewrites the local profile record, asks the server for user
 * settings, stores the new area name in preferences and closes the screen. The activity registers
 * with the shared controller for two UI events in onCreate and removes them in onDestroy. A retry
 * event reruns the list load.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.CityItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a UIEventListener so the controller's dispatcher can close it or make it reload through
 * handleUIEvent.
 */
public class CityActivity extends ListActivity implements UIEventListener{

    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;
    private Dialog m_Dialog;

    private ActionBarView mActionBarView;
    private ItemAdapter mAdapter;
    private ProgressListBar mProgress;

    /**
     * Stays null until the first successful list response; ItemAdapter reads this field directly,
     * so the adapter is only created after it holds a list.
     */
    private List<CityItem> mDataSource = null;
    private String mID;
    /**
     * Set on each list click and read later by the update success handler, so they always describe
     * the last city tapped.
     */
    private String mAreaID;
    private String mAreaName;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_city_layout);
        mApp = (MobileApplication)getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();

        Util.setToolbar(CityActivity.this, getResources().getColor(R.color.blue_bg));


        // Without a province id there is nothing to ask the server for, so the activity asks to
        // close.
        mID = getIntent().getStringExtra("ID");
        if(Util.isEmpty(mID)){
            finish();
        }

        // The action bar is set up before the load starts, and the load is started before the
        // listeners are registered.
        initActionBar();
        initControl();
        initializ();

        // Both registrations are matched by removals in onDestroy so the controller does not keep
        // calling a destroyed activity.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    /**
     * Runs from onCreate and again on each UI_EVENT_PROGRESS_LIST_RETRY; an earlier list is
     * emptied first, so during a retry the screen shows no stale cities while the new request is
     * in flight.
     */
    private void initializ(){

        if( mDataSource != null){
            mDataSource.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        RequestParams params = new RequestParams();
        // The province id is the only request field; the parameters travel to the post helper as
        // their string form.
        params.put("ProvinceId", mID);

        mProgress = (ProgressListBar) findViewById(R.id.progressbar);
        // The progress bar stays visible until mAsyncHttpResponseHandlerGetCity closes it on
        // success or failure.
        mProgress.show();
        HttpPostRequest.post(this, "Citys.CityListForHospital", params.toString(), mAsyncHttpResponseHandlerGetCity);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){

        // A missing "type" extra gives -1, which falls through to the branch that returns the city
        // to the caller.
        int type = getIntent().getIntExtra("type", -1);
        mAreaID = mDataSource.get(position).CityID;
        // Built from two extras, for example province "North" and city "Lake" give "North Lake";
        // with no "ProvinceName" extra, Java string concatenation gives "null Lake".
        mAreaName = getIntent().getStringExtra("ProvinceName")+" "+mDataSource.get(position).Name;

        // Type 100 updates the baby profile's area; the hospital id goes back to "0" and the
        // custom hospital name to empty with each area change.
        if(type == 100){
            RequestParams params = new RequestParams();
            params.put("BabyId", mApp.getBabyInfo().BabyInfoId);
            params.put("AreaId", mAreaID);
            params.put("BornHospitalId", "0");
            params.put("CustomHospitalName", "");
            // The progress dialog is kept in m_Dialog so mAsyncHttpResponseHandler can dismiss it
            // on both success and failure.
            m_Dialog = DialogUtil.showIndeterminateProgressDialog(this,
                    R.string.submitting);

            HttpPostRequest.post(this, "BabyInfos.Update".toString(),
                    params.toString(), mAsyncHttpResponseHandler);

        }else if(type == 200){
            // Type 200 does the same for the doctor profile, with HospitalId in place of
            // BornHospitalId.
            RequestParams params = new RequestParams();
            params.put("DoctorId", mApp.getDoctorInfo().DoctorInfoId);
            params.put("AreaId", mAreaID);
            params.put("HospitalId", "0");
            params.put("CustomHospitalName", "");
            m_Dialog = DialogUtil.showIndeterminateProgressDialog(this,
                    R.string.submitting);

            HttpPostRequest.post(this, "DoctorInfos.Update".toString(),
                    params.toString(), mAsyncHttpResponseHandler);
        }else{
            // Any other type hands the city id, name and province id back to the calling activity
            // under result code 109 and closes without contacting the server.
            Intent i = new Intent();
            i.putExtra("ID", mDataSource.get(position).CityID);
            i.putExtra("NAME", mDataSource.get(position).Name);
            i.putExtra("PID", mDataSource.get(position).ProvinceID);
            setResult(109, i);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen like the custom back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads mDataSource on each call instead of keeping its own copy, so after the field is
     * replaced by a new list a notifyDataSetChanged call shows the new contents.
     */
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
            // Rows have no stable ids of their own, so the position serves as id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder in its tag, so the title view is
            // looked up only once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(CityActivity.this).inflate(
                        R.layout.list_item_singe_selecter, parent, false);
                holder.title = (TextView) convertView
                        .findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CityItem type = mDataSource.get(position);
            holder.title.setText(type.Name);

            return convertView;
        }

        private class ViewHolder {
            TextView title;
        }
    }

    /**
     * Receives the city list requested by initializ.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetCity = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            if (mRequestHandle != null) {
                DialogUtil.dismiss(mRequestHandle.getTag());
            }
            // The progress bar is closed before the body is checked, so it disappears on error
            // responses too.
            mProgress.close(true);

            if (responseBody == null) {
                Toast.makeText(CityActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(new String(
                            responseBody));
                    int status = Integer.valueOf(jsonObj.getString("ResultType"));
                    // Only ResultType 1 fills the list; any other value leaves the list as
                    // initializ left it, with no message shown.
                    if (status == 1) {
                        Type listType = new TypeToken<List<CityItem>>() {
                        }.getType();

                        // A null parse result becomes an empty list so getCount never reads a null
                        // field.
                        List<CityItem> parsed = (List<CityItem>) Json.JsonToObject(jsonObj.getString("ResultValue"), listType);
                        mDataSource = parsed != null ? parsed : new ArrayList<CityItem>();
                        // Three cases: an adapter already set (as on a retry) is told to refresh;
                        // on a first load with cities a new adapter is attached; on a first load
                        // with zero cities no adapter is attached at all.
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        } else if (mDataSource.size() > 0) {
                            mAdapter = new ItemAdapter();
                            getListView().setAdapter(mAdapter);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CityActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
            if (mRequestHandle != null) {
                DialogUtil.dismiss(mRequestHandle.getTag(), false);
            }
            mProgress.close(true);
            Toast.makeText(CityActivity.this, R.string.error_data,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Shared by the baby and doctor updates started from onListItemClick.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {

            if (mRequestHandle != null) {
                DialogUtil.dismiss(mRequestHandle.getTag());
            }
            // Dismissed before the body is checked so the submitting dialog never stays up after a
            // reply.
            if (m_Dialog != null) {
                m_Dialog.dismiss();
            }

            if (responseBody == null) {
                Toast.makeText(CityActivity.this,
                        R.string.activity_login_error_data, Toast.LENGTH_SHORT)
                        .show();
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(new String(
                            responseBody));
                    int status = Integer.valueOf(jsonObj.getString("ResultType"));
                    if (status == 1) {
                        Toast.makeText(CityActivity.this,
                                R.string.submit_succeed, Toast.LENGTH_SHORT)
                                .show();
                        // The local record to rewrite is chosen by the app's role type, not by the
                        // "type" extra that chose the request; the fields set here mirror the
                        // values sent, area from mAreaID and the hospital reset.
                        if(mApp.getRoleType() ==Constants.USER_TYPE_MOTHER){
                            BabyInfoItem baby = mApp.getBabyInfo();
                            baby.AreaId = mAreaID;
                            baby.BornHospitalId = "0";
                            baby.CustomHospitalName = "";
                            mController.getDBController().insertBabyInfo(baby);
                        }else if(mApp.getRoleType() ==Constants.USER_TYPE_DOCTOR){
                            DoctorInfoItem doctor = mApp.getDoctorInfo();
                            doctor.AreaId = mAreaID;
                            doctor.HospitalId = "0";
                            doctor.CustomHospitalName = "";
                            mController.getDBController().insertDoctorInfo(doctor);
                        }

                        // Starts a separate settings request whose callback runs after this
                        // activity has already called finish below.
                        getUserSet();

                        // The area name goes to the APP_SET preferences and the hospital name is
                        // cleared there, matching the hospital reset sent to the server.
                        SharedPreferences mSharedPreferences = CityActivity.this.getSharedPreferences(Constants.APP_SET, MODE_PRIVATE);
                        mSharedPreferences.edit().putString(Constants.AreaName, mAreaName).commit();
                        mSharedPreferences.edit().putString(Constants.HospitalName, "").commit();

                        finish();
                    } else {
                        Toast.makeText(CityActivity.this,
                                R.string.activity_login_error_data,
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CityActivity.this,
                            R.string.activity_login_error_data,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        // On failure the screen stays open and nothing local is changed.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            Toast.makeText(CityActivity.this,
                    R.string.activity_login_error_data, Toast.LENGTH_SHORT)
                    .show();
            if (mRequestHandle != null) {
                DialogUtil.dismiss(mRequestHandle.getTag());
            }
            if (m_Dialog != null) {
                m_Dialog.dismiss();
            }
        }
    };

    /**
     * Hides the platform title, home icon and logo and shows an ActionBarView instead, whose left
     * button closes the activity.
     */
    private void initActionBar(){

        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.activit_province_city_title);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);

            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activit_province_city_title);
            // A missing "backTitle" extra passes -1 to setBackTitle.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBar.setCustomView(mActionBarView);
        }
    }

    private void initControl(){

    }

    /**
     * Fetches the mother's payment state for the app names in the request and caches it in the
     * strMyMobile preferences; other roles, or no logged-in user, return at once.
     */
    private void getMotherNuzadPayState(){

        //获取黄疸产品的开通状态
        if(mApp.getRoleType() !=Constants.USER_TYPE_MOTHER || mApp.getUserInfo() == null){
            return;
        }

        RequestParams params = new RequestParams();
        params.put("userid", mApp.getUserInfo().UserInfoId);
        params.put("usertype", 0);
        params.put("appname", "NUZAD_BSKNUZAD_BSK");

        // Failures are ignored and the cached values are left unchanged.
        HttpPostRequest.post(this, "Payments.GetWxappInfo", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (responseBody == null) {
                    return;
                } else {

                    try {
                        JSONObject jsonObj = new JSONObject(new String(responseBody));

                        int status = Integer.valueOf(jsonObj.getString("ResultType"));

                        if (status == 1) { //1表示成功
                            Type objType = new TypeToken<WxappInfoItem>() {}.getType();
                            WxappInfoItem wxappInfoItem = (WxappInfoItem) Json.JsonToObject(jsonObj.getString("ResultValue"), objType);
                            if (wxappInfoItem == null) {
                                return;
                            }

                            SharedPreferences mSharedPreferences = CityActivity.this.getSharedPreferences(Constants.strMyMobile, MODE_PRIVATE);

                            //支付状态：0无需支付，1未支付，2已开通，3已到期
                            int payState = 0;
                            // Mapping per the comment above: no payment needed gives 0; paid and
                            // not expired gives 2 and also stores remaining days and app name;
                            // unpaid gives 1; expired gives 3 whether paid or not, for example
                            // IsPaid true with IsExpired true goes to the else branch, takes 0,
                            // then becomes 3.
                            if(wxappInfoItem.IsNeedPay){
                                if(wxappInfoItem.IsPaid && !wxappInfoItem.IsExpired){
                                    payState = 2;

                                    mSharedPreferences.edit().putString(Constants.NuzadPayRemainingDays, wxappInfoItem.PaidInfo.UsageDays).commit();
                                    mSharedPreferences.edit().putString(Constants.NuzadPayAppName, wxappInfoItem.PaidInfo.AppName).commit();

                                }else{
                                    if(!wxappInfoItem.IsPaid){
                                        payState = 1;
                                    }else{
                                        payState = 0;
                                    }

                                    if(wxappInfoItem.IsExpired){//到期
                                        payState = 3;
                                    }
                                }
                            }
                            mSharedPreferences.edit().putInt(Constants.NuzadPayState, payState).commit();

                            //全部没有开通
                            mSharedPreferences.edit().putString(Constants.NuzadPayWxappInfoId, "").commit();
                            mSharedPreferences.edit().putString(Constants.BSKNuzadPayWxappInfoId, "").commit();
                            mSharedPreferences.edit().putString(Constants.BSKPayWxappInfoId, "").commit();

                            // Names are upper-cased before an exact match, so "bsknuzad" fills
                            // only the BSKNUZAD keys and never the NUZAD ones.
                            for(WxappInfoItem.NotPaidOrExpired notPaidOrExpired : wxappInfoItem.NotPaidInfos){

                                if(notPaidOrExpired.AppName.toUpperCase().equals("NUZAD")){
                                    mSharedPreferences.edit().putString(Constants.NuzadPayWxappInfoId, notPaidOrExpired.WxappInfoId).commit();
                                    mSharedPreferences.edit().putInt(Constants.NuzadPayMoney, notPaidOrExpired.Cost).commit();
                                    mSharedPreferences.edit().putInt(Constants.NuzadDiscounts, notPaidOrExpired.Discounts).commit();
                                    mSharedPreferences.edit().putInt(Constants.NuzadRealPayMoney, notPaidOrExpired.RealCost).commit();
                                    mSharedPreferences.edit().putString(Constants.NuzadPayValidity, notPaidOrExpired.Validity).commit();
                                    mSharedPreferences.edit().putString(Constants.NuzadPayTips, notPaidOrExpired.Tips).commit();
                                    // Only the NUZAD entry carries a trial count, stored under
                                    // JaundiceTryCount.
                                    mSharedPreferences.edit().putInt(Constants.JaundiceTryCount, notPaidOrExpired.TryCount).commit();
                                }

                                if(notPaidOrExpired.AppName.toUpperCase().equals("BSKNUZAD")){
                                    mSharedPreferences.edit().putString(Constants.BSKNuzadPayWxappInfoId, notPaidOrExpired.WxappInfoId).commit();
                                    mSharedPreferences.edit().putInt(Constants.BSKNuzadPayMoney, notPaidOrExpired.Cost).commit();
                                    mSharedPreferences.edit().putInt(Constants.BSKNuzadDiscounts, notPaidOrExpired.Discounts).commit();
                                    mSharedPreferences.edit().putInt(Constants.BSKNuzadRealPayMoney, notPaidOrExpired.RealCost).commit();
                                    mSharedPreferences.edit().putString(Constants.BSKNuzadPayValidity, notPaidOrExpired.Validity).commit();
                                    mSharedPreferences.edit().putString(Constants.BSKNuzadPayTips, notPaidOrExpired.Tips).commit();
                                }

                                if(notPaidOrExpired.AppName.toUpperCase().equals("BSK")){
                                    mSharedPreferences.edit().putString(Constants.BSKPayWxappInfoId, notPaidOrExpired.WxappInfoId).commit();
                                    mSharedPreferences.edit().putInt(Constants.BSKPayMoney, notPaidOrExpired.Cost).commit();
                                }
                            }

                            // Each option's texts are stored for whichever product id it matches;
                            // both ids were written just above, so the "1" defaults are not
                            // reached and a cleared id of "" matches only an option whose id is
                            // also empty.
                            if(wxappInfoItem.SelectPayOptions != null){

                                for(WxappInfoItem.SelectPayInfos selectPayInfos : wxappInfoItem.SelectPayOptions){

                                    if(selectPayInfos.WxappInfoId.equals(mSharedPreferences.getString(Constants.NuzadPayWxappInfoId, "1"))){
                                        mSharedPreferences.edit().putString(Constants.NuzadPayContent, selectPayInfos.MainText).commit();
                                        mSharedPreferences.edit().putString(Constants.NuzadPaySelect, selectPayInfos.SelectText).commit();
                                    }

                                    if(selectPayInfos.WxappInfoId.equals(mSharedPreferences.getString(Constants.BSKNuzadPayWxappInfoId, "1"))){
                                        mSharedPreferences.edit().putString(Constants.BSKNuzadPayContent, selectPayInfos.MainText).commit();
                                        mSharedPreferences.edit().putString(Constants.BSKNuzadPaySelect, selectPayInfos.SelectText).commit();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    /**
     * Runs for mother and doctor roles only and copies four integer settings and the user source
     * from the server into the strMyMobile preferences.
     */
    private void getUserSet(){

        //获取黄疸设置
        if(mApp.getRoleType() ==Constants.USER_TYPE_MOTHER ||mApp.getRoleType() ==Constants.USER_TYPE_DOCTOR ){

            RequestParams params = new RequestParams();
            // The user id comes from the static Constants.strMyInfoId, not from the application
            // object.
            params.put("userid", Constants.strMyInfoId);
            params.put("usertype", mApp.getRoleType());

            HttpPostRequest.post(this, "UserSet.GetUserSet", params.toString(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (responseBody == null) {
                        return;
                    } else {

                        try {
                            JSONObject jsonObj = new JSONObject(new String(responseBody));

                            int status = Integer.valueOf(jsonObj.getString("ResultType"));

                            if (status == 1) { //1表示成功

                                JSONObject objectSet = new JSONObject(jsonObj.getString("ResultValue"));

                                SharedPreferences mSharedPreferences = CityActivity.this.getSharedPreferences(Constants.strMyMobile, MODE_PRIVATE);
                                // Each getInt throws JSONException if its key is absent, which
                                // jumps to the catch and leaves the later keys unwritten.
                                mSharedPreferences.edit().putInt("JaundiceResultPage", objectSet.getInt("JaundiceResultPage")).commit();
                                mSharedPreferences.edit().putInt("JaundiceRecordShowType", objectSet.getInt("JaundiceRecordShowType")).commit();
                                mSharedPreferences.edit().putInt("DownloadColorCard", objectSet.getInt("DownloadColorCard")).commit();
                                mSharedPreferences.edit().putInt("ExpressColorCard", objectSet.getInt("ExpressColorCard")).commit();
                                String userSource = "";
                                // A missing-or-empty UserSource is stored as an empty string.
                                if(!Util.isEmpty(objectSet.getString("UserSource"))){
                                    userSource = objectSet.getString("UserSource");
                                }
                                //上一次的
                                mSharedPreferences.edit().putString("PreUserSource", mSharedPreferences.getString("UserSource", "")).commit();

                                mSharedPreferences.edit().putString("UserSource", userSource).commit();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any soft keyboard when the screen leaves the foreground.
        Util.closeInputKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the same two registrations made in onCreate.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:{
                finish();
                break;
            }
            case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:{
                initializ();
                break;
            }
        }
    }

}
