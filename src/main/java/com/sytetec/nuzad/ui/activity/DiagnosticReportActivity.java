/*
 * Shows one diagnostic report passed in through intent extras, together with the hospital that
 * made it and a list of earlier reports. onCreate reads the id, time, content and history JSON
 * from the intent. initControl looks up the views and hides the history section when there are
 * fewer than two entries. initialize then posts the id to fetch hospital details. Its success
 * handler fills in or hides the hospital block, writes the report time and content, and binds the
 * history adapter before sizing the list with setListViewHeight; the failure handler writes only
 * the time and content.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DoctorGMsVideoInfoItem;
import com.sytetec.nuzad.http.item.GMsHospitalInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticReportActivity extends Activity {
    private HttpController mHttpController;
    private ActionBarView mActionBarView;
    private MobileApplication mApp;
    private Controller mController;
    private RequestHandle mRequestHandle;

    // 医院信息布局
    private View mHospitalLayout;
    // 历史诊断信息布局
    private View mHistoryLayout;
    private TextView mName;
    private TextView mGrade;
    private TextView mProfile;
    // 本次诊断时间
    private TextView mTime;
    // 本次诊断报告内容
    private TextView mContent;
    /**
     * Deserialized in onCreate; initControl, initialize and ItemAdapter all call size() on it.
     */
    private List<DoctorGMsVideoInfoItem> mHistoryDiagnoseList = null;
    private PullToRefreshListView mListView;
    private ItemAdapter mItemAdapter;
    /**
     * Defaults to 0 when the intent has no DiagnosticId extra.
     */
    private int mDiagnosticId;
    private String mDiagnosticTime;
    private String mDiagnosticContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic_report);
        mApp = (MobileApplication) this.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        mDiagnosticId = getIntent().getIntExtra("DiagnosticId", 0);
        mDiagnosticContent = getIntent().getStringExtra("DiagnosticContent");
        mDiagnosticTime = getIntent().getStringExtra("DiagnosticTime");
        Type type = new TypeToken<List<DoctorGMsVideoInfoItem>>() {}.getType();
        // The TypeToken gives the JSON parser the List element type at runtime.
        mHistoryDiagnoseList = (List<DoctorGMsVideoInfoItem>) Json.JsonToObject(getIntent().getStringExtra("HistoryDiagnoseList"), type);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        initControl(); // 初始化组件
        // initialize must follow initControl, because its handlers write into the views that
        // initControl looks up.
        initialize();
    }

    private void initControl() {
        // 初始化本次诊断医院信息布局及控件
        mHospitalLayout = findViewById(R.id.diagnose_hospital_info_layout);
        mName = (TextView) findViewById(R.id.hospital_name);
        mGrade = (TextView) findViewById(R.id.hospital_level);
        mProfile = (TextView) findViewById(R.id.hospital_introduction);
        // 初始化本次诊断报告信息布局及控件
        mContent = (TextView) findViewById(R.id.diagnose_content);
        mTime = (TextView) findViewById(R.id.diagnose_time);
        // 初始化历史诊断信息布局及控件
        mHistoryLayout = findViewById(R.id.history_diagnose_layout);
        mListView = (PullToRefreshListView) findViewById(R.id.history_report_listview);
        // Pull-to-refresh is disabled, so the widget behaves as a plain list.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mItemAdapter = new ItemAdapter();
        // The history section needs at least two entries; with one entry it is hidden. The check
        // at the adapter binding uses the same limit (size > 1).
        if (mHistoryDiagnoseList.size() < 2) {
            mHistoryLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }

    }

    private void initialize() {
        RequestParams params = new RequestParams();
        params.put("diagnosticid", mDiagnosticId);
        HttpPostRequest.post(this, "Video.GetDiagHospital", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (null == response) {
                    // A null body becomes an empty array so new String never receives null; parse
                    // errors are caught below.
                    response = new byte[0];
                }
                try {
                    JSONObject obj = null;
                    obj = new JSONObject(new String(response));
                    // Only a ResultType of 1 fills the hospital fields; other values leave them as
                    // laid out.
                    if (Integer.valueOf(obj.getString("ResultType")) == 1) {
                        GMsHospitalInfoItem item = null;
                        Type type = new TypeToken<GMsHospitalInfoItem>() {}.getType();
                        item = (GMsHospitalInfoItem) Json.JsonToObject(obj.getString("ResultValue"), type);
                        // When ResultValue parses to null, the whole hospital block is hidden
                        // instead of showing empty fields.
                        if (null != item) {
                            mName.setText(item.Name);
                            mGrade.setText(item.Grade);
                            mProfile.setText(item.Profile);
                        } else {
                            mHospitalLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the report shows even when the JSON fails. It drops
                // the last three characters of the time: a 19-character string shows its first 16.
                mTime.setText(mDiagnosticTime.substring(0, mDiagnosticTime.length() - 3));
                mContent.setText(mDiagnosticContent);
                if (mHistoryDiagnoseList.size() > 1) {
                    mItemAdapter = new ItemAdapter();
                    // A fresh adapter is attached only here, after the response arrives.
                    mListView.setAdapter(mItemAdapter);
                    // Must follow setAdapter's adapter assignment, because it measures rows
                    // through mItemAdapter.
                    setListViewHeight();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // On failure the report text still shows, but the hospital fields stay empty and
                // the history list is never bound.
                mTime.setText(mDiagnosticTime.substring(0, mDiagnosticTime.length() - 3));
                mContent.setText(mDiagnosticContent);
            }

        });
    }

    /**
     * 标题性的动作栏处理
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.read_report_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            // The backTitle extra defaults to -1 when the caller omits it.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setTitle(R.string.read_report_title);
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }

    }

    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the activity's list on each call, so the count follows whatever that field
            // holds.
            return mHistoryDiagnoseList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistoryDiagnoseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            // Reuses a recycled row's holder from its tag, or inflates a row and stores a new
            // holder.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(DiagnosticReportActivity.this).inflate(R.layout.list_item_gms_history_report, parent, false);
                holder.reportTime = (TextView) view.findViewById(R.id.dialog_report_time);
                holder.reportQualify = (TextView) view.findViewById(R.id.dialog_report_qualify);
                holder.reportContent = (TextView) view.findViewById(R.id.dialog_report_content);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            DoctorGMsVideoInfoItem item = mHistoryDiagnoseList.get(position);
            holder.reportTime.setText(item.DiagnosticTime);
            holder.reportContent.setText(item.DiagnosticContent);
            //judge the result of report from doctor
            if (item.DiagResult == 1) {
                //if it is one then it is qualified
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_qualified));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.color_system));
            } else if (item.DiagResult == 2) {
                //if it is two then it is not be qualified.
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_not_qualified));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.camera_red));
            } else if (item.DiagResult == 3) {
                //if the value is three then it should continue to record
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_should_continue_record));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.high_result));
            }
            return view;
        }

        public class ViewHolder {
            TextView reportTime;
            TextView reportQualify;
            TextView reportContent;
        }

    }

    /**
     * Makes the list tall enough to show every row at once, so it does not scroll on its own; it
     * does nothing until an adapter exists.
     */
    public void setListViewHeight() {
        if (mItemAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < mItemAdapter.getCount(); i++) {
            // Passing null as convertView inflates a new, unattached row for each position, used
            // only for measuring.
            View listItem = mItemAdapter.getView(i, null, mListView);
            // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height without a
            // width limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight;
        // A fixed 300 pixels is added on top of the summed row heights.
        params.height += 300;
        // Setting the params again makes the list lay out with the new height.
        mListView.setLayoutParams(params);
    }
}
