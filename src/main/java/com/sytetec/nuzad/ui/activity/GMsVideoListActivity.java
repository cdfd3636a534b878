/*
 * Shows the current user's uploaded GMS videos as a paged list that loads more when pulled up at
 * the end, fetched from the "Video.UserUploadPage" service three at a time, and lets the user
 * play, delete, pay for or follow up each video's diagnosis. Each accepted page response is
 * appended to mResultValueList, which ItemAdapter renders, and mPageIndex advances only when a
 * page is accepted. A long-press stores the row's position, file id and pay state in fields that
 * the delete confirmation listener and deleteRecord read later, so a delete acts on the last
 * long-pressed row. Opening a completed diagnosis first loads its history into
 * mHistoryDiagnoseList, which the history dialog and DialogItemAdapter then read. Covers come from
 * a file in the camera directory when one exists; otherwise they are downloaded, rotated to
 * landscape if portrait, and saved to that file.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.camera.VideoRecordActivity;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DoctorGMsVideoInfoItem;
import com.sytetec.nuzad.http.item.GMsHospitalInfoItem;
import com.sytetec.nuzad.http.item.VideoItem;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GMsVideoListActivity extends Activity {
    private ActionBarView mActionBarView;
    private PullToRefreshListView mListView;
    private ItemAdapter mAdapter = null;
    private ProgressListBar mProgress;

    /**
     * Next page to request, starting at 1. onSuccess increments it only after it accepts a page,
     * so a failed or rejected request leaves it unchanged and the next pull asks for the same page
     * again.
     */
    private int mPageIndex = 1;
    /**
     * Page count from the last accepted response. Responses for a page index above it are dropped.
     */
    private int mTotalPageCount = 1;
    /**
     * Holds the videos from every loaded page in order. It stays null until the first successful
     * response, and ItemAdapter is only created after it exists.
     */
    private List<VideoItem> mResultValueList = null;
    /**
     * Captured on long-press and read only after the user confirms, by delete_record (pay state)
     * and deleteRecord (position and file id). Each new long-press overwrites all three.
     */
    private int mDeletePosition;
    private String mDeleteVideoId;
    private int mDeleteVideoPayState;
    /**
     * Shared rotation of -90 degrees. Both the local-file and the download paths in getView use it
     * to turn portrait cover bitmaps into landscape ones.
     */
    private Matrix matrix;

    /**
     * The dialog shown most recently. Confirm listeners dismiss it before acting, and it is
     * reassigned whenever a new dialog is shown.
     */
    private Dialog mDialog;

    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;

    private MobileApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gms_video_list);
        // The application object supplies the controller and the role type that every list request
        // sends.
        this.mApp = (MobileApplication) getApplication();
        this.mController = this.mApp.getController();
        this.mHttpController = this.mController.getHttpController();
        // 设置状态栏颜色
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        matrix = new Matrix();
        matrix.setRotate(-90); // 旋转竖向的封面图

        // Order matters here: matrix must exist before any row is bound, and initControl must look
        // up mListView before initialize starts the first request, because the response handler
        // calls into mListView.
        initActionBar();
        initControl();
        initialize();
    }

    /**
     * Replaces the platform title and home controls with an ActionBarView. Its back label comes
     * from the "backTitle" extra, or -1 when the caller passed none. Tapping its left side
     * finishes this activity.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.gms);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.gms);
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
        mPageIndex = 1;
        mAdapter = null;
        mListView = (PullToRefreshListView) findViewById(R.id.gms_video_list);
        // PULL_FROM_END means a refresh fires only when the list is pulled up at its bottom. Each
        // refresh requests the next page and does not reload from the start.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getVideoList(false);
            }
        });
        mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List view positions are offset by one from mResultValueList indices, so position
                // 1 selects the first video. Positions past the end of the list open no dialog.
                int p = position - 1;
                if (p < mResultValueList.size()) {
                    mDeletePosition = p;
                    mDeleteVideoId = mResultValueList.get(p).FileId;
                    mDeleteVideoPayState = mResultValueList.get(p).IsPaid;
                    // Only the delete button gets a listener of its own. The captured fields stay
                    // set until the next long-press overwrites them.
                    mDialog = DialogUtil.showDialogTwoButtonNoTitle(GMsVideoListActivity.this,
                            getString(R.string.delete_video_confirm_txt),
                            getString(R.string.btn_delete_txt),
                            getString(R.string.cancel),
                            delete_record,
                            null,
                            R.drawable.btn_color_weight);
                }
                // Returning true consumes the long-press, so no normal item click follows it.
                return true;
            }
        });
    }

    private void initialize() {
        // Empties earlier results before the first request. mPageIndex is not touched here; it
        // relies on initControl having set it to 1.
        if (mResultValueList != null) mResultValueList.clear();
        getVideoList(true);
    }

    /**
     * Posts a request for page mPageIndex, three videos per page, for the logged-in user id and
     * role. mAsyncHttpResponseHandler receives the result and closes the progress bar that this
     * method shows.
     */
    private void getVideoList(boolean showload) {
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("usertype", this.mApp.getRoleType());
        params.put("Page", mPageIndex + "");
        params.put("Size", 3);
        // The progress bar is looked up on every call, so mProgress is set before any response
        // handler uses it.
        mProgress = (ProgressListBar) findViewById(R.id.gms_video_progressbar);
        mProgress.show();
        HttpPostRequest.post(this, "Video.UserUploadPage", params.toString(), mAsyncHttpResponseHandler);
    }

    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Both outcomes close the progress bar and end the pull animation first, so the list
            // can be pulled again after an error. A failure shows no message.
            mProgress.close(true);
            mListView.onRefreshComplete();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] data) {
            mProgress.close(true);
            mListView.onRefreshComplete();
            if (data == null) {
                Toast.makeText(GMsVideoListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                String temp = new String(data);
                JSONObject object = new JSONObject(temp);
                // ResultType arrives as a string and is parsed to an int. Any value other than 1
                // leaves the list and the page index unchanged, with no message.
                int ResultType = Integer.valueOf(object.getString("ResultType"));
                if (ResultType == 1) {
                    if (mResultValueList == null) mResultValueList = new ArrayList<VideoItem>();
                    JSONObject PageValue = new JSONObject(object.getString("PageValue"));
                    mTotalPageCount = PageValue.getInt("TotalPageCount");
                    // Example with TotalPageCount 2: page 1 is accepted and the index becomes 2,
                    // then page 2 is accepted and it becomes 3. The next pull asks for page 3,
                    // which is dropped here without touching the list.
                    if (mPageIndex > mTotalPageCount) {
                        return;
                    } else {
                        mPageIndex++;
                    }
                    // The TypeToken carries the List<VideoItem> element type into
                    // Json.JsonToObject, which a plain class literal cannot express.
                    Type type = new TypeToken<List<VideoItem>>(){}.getType();
                    List<VideoItem> videoItemList = (List<VideoItem>) Json.JsonToObject(object.getString("ResultValue"),
                            type);
                    mResultValueList.addAll(videoItemList);
                    // The adapter is created and attached on the first non-empty result. Later
                    // pages reuse it and only call notifyData. While the list stays empty, no
                    // adapter is attached.
                    if (mResultValueList.size() > 0) {
                        if (mAdapter == null) {
                            mAdapter = new ItemAdapter();
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyData();
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON only prints a stack trace. The progress bar was already closed
                // above.
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener delete_record = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null) mDialog.dismiss();
            // A paid video (IsPaid 1) is refused with a toast, and no delete request is sent. Any
            // other pay state goes on to deleteRecord.
            if (mDeleteVideoPayState == 1) {
                Toast.makeText(GMsVideoListActivity.this, R.string.user_delete_gms_video_error, Toast.LENGTH_SHORT).show();
            } else {
                deleteRecord();
            }
        }
    };

    /**
     * Sends the captured file id to Video.UserDeleteUploadFile. The local list changes only after
     * the server answers with ResultType 1.
     */
    private void deleteRecord() {
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("fileid", mDeleteVideoId);
        HttpPostRequest.post(this, "Video.UserDeleteUploadFile", params.toString(), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                Toast.makeText(GMsVideoListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                if (data == null) {
                    Toast.makeText(GMsVideoListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    String temp = new String(data);
                    JSONObject object = new JSONObject(temp);
                    int ResultType = Integer.valueOf(object.getString("ResultType"));
                    if (ResultType != 1) {
                        // Any other result shows the server's ErrMsg text as the toast.
                        Toast.makeText(GMsVideoListActivity.this, object.getString("ErrMsg"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Removes by the position stored at long-press time. This relies on
                        // mResultValueList not having changed between the long-press and the
                        // server's answer.
                        mResultValueList.remove(mDeletePosition);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(GMsVideoListActivity.this, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(GMsVideoListActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads mResultValueList directly, not a copy. Appends and removals on that list appear after
     * the next notify call.
     */
    private class ItemAdapter extends BaseAdapter {

        public ItemAdapter() {
        }

        public void notifyData() {
            notifyDataSetChanged();
        }

        public int getCount() {
            return mResultValueList.size();
        }

        public Object getItem(int position) {
            return mResultValueList.get(position);
        }

        public long getItemId(int id) {
            // Row ids are simply the positions.
            return id;
        }

        /**
         * Holds the row's child views in the row's tag, so findViewById runs only when a row is
         * first inflated and not on each rebind.
         */
        private class ViewHolder {
            TextView title;
            ImageView cover;
            ImageView btnPlay;
            ImageView btnLoading;
            View loadinglayout;
            TextView tvDuration;
            View doctorLayout;
            ImageView ivDoctor;
            TextView tvDoctor;
            ImageView ivTime;
            TextView tvTime;
            View reportLayout;
            ImageView ivReport;
            TextView tvReport;
            ImageView ivReport2;
            TextView tvReport2;
        }

        /**
         * Every call rebinds a possibly recycled row: title, duration, diagnosis state, the click
         * listeners and the cover. The listeners are created again each time, so they capture the
         * item for this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(GMsVideoListActivity.this).inflate(R.layout.list_item_gms_video, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.gms_video_title);
                holder.cover = (ImageView) convertView.findViewById(R.id.gms_video_cover);
                holder.btnPlay = (ImageView) convertView.findViewById(R.id.gms_video_play_btn);
                holder.btnLoading = (ImageView) convertView.findViewById(R.id.gms_video_loading);
                holder.loadinglayout = convertView.findViewById(R.id.gms_video_loading_layout);
                holder.tvDuration = (TextView) convertView.findViewById(R.id.gms_video_duration);
                // 专家诊断信息
                holder.doctorLayout = convertView.findViewById(R.id.gms_video_doctor_layout);
                holder.ivDoctor = (ImageView) convertView.findViewById(R.id.gms_video_doctor_img);
                holder.tvDoctor = (TextView) convertView.findViewById(R.id.gms_video_doctor_info_txt);
                holder.ivTime = (ImageView) convertView.findViewById(R.id.gms_video_update_time_img);
                holder.tvTime = (TextView) convertView.findViewById(R.id.gms_video_update_time_txt);
                holder.reportLayout = convertView.findViewById(R.id.gms_video_report_layout);
                holder.ivReport = (ImageView) convertView.findViewById(R.id.gms_video_report_img);
                holder.tvReport = (TextView) convertView.findViewById(R.id.gms_video_report_txt);
                holder.ivReport2 = (ImageView) convertView.findViewById(R.id.gms_video_report_img2);
                holder.tvReport2 = (TextView) convertView.findViewById(R.id.gms_video_report_txt2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final VideoItem item = mResultValueList.get(position);
            // A name not starting with "GMS" is replaced in the item itself. The new name is
            // "GMS_", then the year, month and day characters from fixed positions in CreateTime,
            // an underscore, the hour and minute, and "_001". For a "yyyy-MM-dd HH:mm:ss" value
            // this gives GMS_yyMMdd_HHmm_001. Because the item is changed, later binds skip this
            // step, and the cover path below uses the new name.
            if (!item.Name.startsWith("GMS")) {
                item.Name = "GMS_"
                        + item.CreateTime.substring(2, 4) + item.CreateTime.substring(5, 7)
                        + item.CreateTime.substring(8, 10) + "_"
                        + item.CreateTime.substring(11, 13) + item.CreateTime.substring(14, 16) + "_001";
            }
            holder.title.setText(item.Name);

            //底部时长
            int hour = (item.Duration / 3600);
            // Duration is in whole seconds. For 3725: hour is 1, minute 62 drops by 60 to 2,
            // second is 5, shown as "01:02:05". For 125: hour is 0, so only "02:05" is shown.
            int minute = item.Duration / 60;
            if (hour != 0) minute = minute - hour * 60;
            int second = item.Duration % 60;
            String videoDuration = String.format("%02d", minute) + ":" + String.format("%02d", second);
            if (hour != 0) {
                videoDuration = String.format("%02d", hour) + ":" + videoDuration;
            }
            holder.tvDuration.setText(videoDuration);

            // Paid videos show the doctor info and hide the upload time. IsCompleted 0 shows the
            // gray awaiting-diagnosis label. Otherwise DiagResult picks the label: 1 for the
            // report, 2 for re-record, 3 for continue-record.
            if (item.IsPaid == 1) {
                holder.ivDoctor.setVisibility(View.VISIBLE);
                holder.tvDoctor.setVisibility(View.VISIBLE);
                holder.ivTime.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.GONE);
                holder.doctorLayout.setEnabled(true);

                if (item.IsCompleted == 0) {
                    holder.ivReport.setImageResource(R.drawable.ic_qrcode_division);
                    holder.tvReport.setText(getString(R.string.gms_video_diagnostics));
                    holder.tvReport.setTextColor(getResources().getColor(R.color.gray_text));
                    holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_gray);
                } else {
                    if (item.DiagResult == 1) {
                        holder.ivReport.setImageResource(R.drawable.ic_report_read);
                        holder.tvReport.setText(getString(R.string.gms_video_report));
                        holder.tvReport.setTextColor(getResources().getColor(R.color.color_gms));
                        holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_gms);
                    } else if (item.DiagResult == 2) {
                        // IsReUpload 0 shows the red re-record prompt with the video icon. Any
                        // other value shows the gray "complete" wording with the warning icon.
                        if (item.IsReUpload == 0) {
                            holder.ivReport.setImageResource(R.drawable.ic_video);
                            holder.tvReport.setText(getString(R.string.gms_video_diagnostics_re_record));
                            holder.tvReport.setTextColor(getResources().getColor(R.color.camera_red));
                            holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_red);
                        } else {
                            holder.ivReport.setImageResource(R.drawable.ic_warning);
                            holder.tvReport.setText(getString(R.string.gms_video_diagnostics_re_record_complete));
                            holder.tvReport.setTextColor(getResources().getColor(R.color.gray_text));
                            holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_gray);
                        }
                    } else if (item.DiagResult == 3) {
                        if (item.IsReUpload == 0) {
                            holder.ivReport.setImageResource(R.drawable.ic_video);
                            holder.tvReport.setText(getString(R.string.gms_video_diagnostics_continue_record));
                            holder.tvReport.setTextColor(getResources().getColor(R.color.camera_red));
                            holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_red);
                        } else {
                            holder.ivReport.setImageResource(R.drawable.ic_warning);
                            holder.tvReport.setText(getString(R.string.gms_video_diagnostics_continue_record_complete));
                            holder.tvReport.setTextColor(getResources().getColor(R.color.gray_text));
                            holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_gray);
                        }
                    }
                }
            } else {
                // Unpaid videos show CreateTime without its last three characters, which is the
                // ":ss" part of a "yyyy-MM-dd HH:mm:ss" value. They also get a red pay-now button,
                // and the doctor area is disabled.
                holder.ivDoctor.setVisibility(View.GONE);
                holder.tvDoctor.setVisibility(View.GONE);
                holder.ivTime.setVisibility(View.VISIBLE);
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(item.CreateTime.substring(0, item.CreateTime.length() - 3));

                holder.doctorLayout.setEnabled(false);
                holder.ivReport.setImageResource(R.drawable.ic_money2);
                holder.tvReport.setText(getString(R.string.im_pay_now));
                holder.tvReport.setTextColor(getResources().getColor(R.color.camera_red));
                holder.tvReport.setBackgroundResource(R.drawable.btn_color_corner_red);
            }

            // 查询医院地址信息
            holder.doctorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.IsPaid == 1) {
                        if (item.hospitalInfo != null) {
                            DialogUtil.showDialogGMSHospitalInfo(GMsVideoListActivity.this, item.hospitalInfo);
                        } else {
                            RequestParams params = new RequestParams();
                            params.put("diagnosticid", item.DiagnosticId);
                            HttpPostRequest.post(GMsVideoListActivity.this, "Video.GetDiagHospital", params.toString(), new AsyncHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                                    if (data == null) {
                                        return;
                                    }
                                    try {
                                        String temp = new String(data);
                                        JSONObject object = new JSONObject(temp);
                                        int ResultType = Integer.valueOf(object.getString("ResultType"));
                                        if (ResultType == 1) {
                                            Type type = new TypeToken<GMsHospitalInfoItem>() {
                                            }.getType();
                                            item.hospitalInfo = (GMsHospitalInfoItem) Json.JsonToObject(object.getString("ResultValue"), type);
                                            if (item.hospitalInfo != null) {
                                                DialogUtil.showDialogGMSHospitalInfo(GMsVideoListActivity.this, item.hospitalInfo);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            });


            // Created per row, so it captures this row's item. It is passed to the not-qualified
            // dialog below. It starts VideoRecordActivity with the diagnosis id and the previous
            // file id, and only when the role is USER_TYPE_MOTHER.
            final View.OnClickListener goto_video_record = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                        if (mDialog != null) mDialog.dismiss();
                        Intent intent = new Intent(GMsVideoListActivity.this, VideoRecordActivity.class);
                        intent.putExtra("DiagnosticId", item.DiagnosticId);
                        intent.putExtra("PreFileId", item.FileId);
                        startActivity(intent);
                    }
                }
            };

            // Taps follow the same states as the labels above. Unpaid opens
            // DoctorExpertListActivity for this file. Paid but not completed shows a waiting
            // notice. Completed first fetches up to 100 history entries from
            // Video.PageUserDiagDetail.
            holder.reportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.IsPaid == 0) {
                        Intent intent = new Intent(GMsVideoListActivity.this, DoctorExpertListActivity.class);
                        intent.putExtra("backTitle", R.string.gms);
                        intent.putExtra("VideoId", item.FileId);
                        startActivity(intent);
                    } else {
                        if (item.IsCompleted == 0) {
                            mDialog = DialogUtil.showDialogOneButtonNoTitle(GMsVideoListActivity.this,
                                    getString(R.string.wait_for_diagnose_report),
                                    getString(R.string.confirm),
                                    null);
                        } else {
                            RequestParams params = new RequestParams();
                            params.put("diagnosticid", item.DiagnosticId);
                            params.put("userid", Constants.strMyInfoId);
                            params.put("Page", "1");
                            params.put("Size", "100");
                            HttpPostRequest.post(GMsVideoListActivity.this, "Video.PageUserDiagDetail", params.toString(), new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                                    if (data == null) {
                                        Toast.makeText(GMsVideoListActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    try {
                                        String temp = new String(data);
                                        JSONObject object = new JSONObject(temp);
                                        int ResultType = Integer.valueOf(object.getString("ResultType"));
                                        if (ResultType == 1) {
                                            Type type = new TypeToken<List<DoctorGMsVideoInfoItem>>() {
                                            }.getType();
                                            // Stored in the activity-wide field because
                                            // show_history_report and DialogItemAdapter read it
                                            // later. Each fetch replaces the previous list.
                                            mHistoryDiagnoseList = (List<DoctorGMsVideoInfoItem>) Json.JsonToObject(object.getString("ResultValue"), type);
                                            if (item.DiagResult == 1) {
                                                Intent intent = new Intent(GMsVideoListActivity.this, DiagnosticReportActivity.class);
                                                intent.putExtra("backTitle", R.string.gms);
                                                intent.putExtra("DiagnosticId", item.DiagnosticId);
                                                intent.putExtra("DiagnosticContent", item.DiagnosticContent);
                                                intent.putExtra("DiagnosticTime", item.DiagnosticTime);
                                                // The report screen receives the raw ResultValue
                                                // JSON string rather than the parsed list.
                                                intent.putExtra("HistoryDiagnoseList", object.getString("ResultValue"));
                                                startActivity(intent);
                                            } else if ((item.DiagResult == 2) || (item.DiagResult == 3)) {
                                                // The history button is offered only when the
                                                // fetched list holds two or more entries. The
                                                // re-record action is the goto_video_record listener
                                                // built above for this item.
                                                mDialog = DialogUtil.showDialogNotQualify(GMsVideoListActivity.this,
                                                        item,
                                                        mHistoryDiagnoseList.size() > 1,
                                                        show_history_report,
                                                        goto_video_record);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(GMsVideoListActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                                    // On failure the response body, when present, becomes the
                                    // toast text in place of the generic error string.
                                    String errorString = getString(R.string.submit_error_data);
                                    if (data != null) {
                                        errorString = new String(data);
                                    }
                                    Toast.makeText(GMsVideoListActivity.this, errorString, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });

            // An empty Url means the video is not playable yet, so the animated loading layout
            // replaces the play button. The cast requires the loading image's drawable to be an
            // AnimationDrawable. It is started only if not already running, so rebinding the same
            // row does not restart it.
            if (Util.isEmpty(item.Url)) {
                holder.loadinglayout.setVisibility(View.VISIBLE);
                holder.btnPlay.setVisibility(View.GONE);
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.btnLoading.getDrawable();
                if (!animationDrawable.isRunning()) animationDrawable.start();
            } else {
                holder.loadinglayout.setVisibility(View.GONE);
                holder.btnPlay.setVisibility(View.VISIBLE);
                holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playback passes the item's name as the title, and its Url, to
                        // TXVideoPlayerActivity.
                        Intent intent = new Intent(GMsVideoListActivity.this,
                                TXVideoPlayerActivity.class);
                        intent.putExtra("title", item.Name);
                        intent.putExtra("url", item.Url);
                        startActivity(intent);
                    }
                });
            }

            // The local cover path is built from item.Name, which may have been rewritten above.
            // isInCameraDir checks whether the resolved path lies inside the camera directory. The
            // local file is read, or the download saved, only when it does.
            String VideoCoverImg = Constants.LOCAL_PARAM_CAMERA_DIR + "/" + item.Name + "_cover.jpg";
            Log.e("Cover Img", "VideoCoverImg: " + VideoCoverImg);
            final boolean coverInCameraDir = isInCameraDir(VideoCoverImg);
            // The tag records which item this ImageView currently shows. A download that finishes
            // after the row has been recycled for another item does not replace that item's cover.
            holder.cover.setTag(item);
            if (coverInCameraDir && new File(VideoCoverImg).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(VideoCoverImg);
                // 如果bitmap是竖向的，旋转处理
                if (bitmap.getWidth() < bitmap.getHeight())
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // 创建新的bitmap
                holder.cover.setImageBitmap(bitmap);
            } else {
                final String finalCoverPath = VideoCoverImg;
                HttpPostRequest.get(GMsVideoListActivity.this, item.CoverUrl, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                        if (data == null) return;
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                        // Bytes that BitmapFactory cannot decode yield null, and the row keeps
                        // whatever cover it had.
                        if (bitmap == null) return;
                        if (bitmap.getWidth() < bitmap.getHeight())
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // 创建新的bitmap
                        if (holder.cover.getTag() == item) holder.cover.setImageBitmap(bitmap);
                        // A downloaded cover inside the camera directory is written back as a JPEG
                        // at quality 90. The next bind of this item then reads the local file
                        // instead of downloading again.
                        if (!coverInCameraDir) return;
                        try {
                            FileOutputStream fos = new FileOutputStream(finalCoverPath);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } catch (Exception e) {
                            Log.e("Sys", "Error:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Builds a dialog listing mHistoryDiagnoseList at 85% of Constants.sScreenWidth. It is
     * reachable only from the not-qualified dialog, which appears after that list is loaded. It
     * cannot be cancelled, so only the OK button closes it.
     */
    private View.OnClickListener show_history_report = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final DialogItemAdapter adapter = new DialogItemAdapter();
            final Dialog historyDialog = new Dialog(GMsVideoListActivity.this, R.style.ProgressDialogStyle);
            historyDialog.setContentView(R.layout.dialog_history_report);
            PullToRefreshListView listView = (PullToRefreshListView) historyDialog.findViewById(R.id.history_report_listview);
            // Pulling is disabled, so the refreshable list acts as a plain list.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            listView.setAdapter(adapter);
            Button okBtn = (Button) historyDialog.findViewById(R.id.dialog_ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    historyDialog.dismiss();
                }
            });
            historyDialog.setCancelable(false);
            Window window = historyDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (Constants.sScreenWidth * 0.85);
            params.alpha = 1;
            window.setAttributes(params);
            historyDialog.show();
        }
    };

    /**
     * Reads mHistoryDiagnoseList on every call, so it shows whatever the most recent history fetch
     * stored.
     */
    public class DialogItemAdapter extends BaseAdapter {
        public DialogItemAdapter() {
        }

        public int getCount() {
            return mHistoryDiagnoseList.size();
        }

        public Object getItem(int position) {
            return mHistoryDiagnoseList.get(position);
        }

        public long getItemId(int id) {
            return id;
        }

        public class ViewHolder {
            TextView reportTime;
            TextView reportQualify;
            TextView reportContent;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(GMsVideoListActivity.this).inflate(R.layout.list_item_gms_history_report, parent, false);
                holder.reportTime = (TextView) convertView.findViewById(R.id.dialog_report_time);
                holder.reportQualify = (TextView) convertView.findViewById(R.id.dialog_report_qualify);
                holder.reportContent = (TextView) convertView.findViewById(R.id.dialog_report_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DoctorGMsVideoInfoItem item = mHistoryDiagnoseList.get(position);
            holder.reportTime.setText(item.DiagnosticTime);
            holder.reportContent.setText(item.DiagnosticContent);
            // DiagResult 1, 2 and 3 map to the qualified, not-qualified and continue-recording
            // labels, each with its own colour.
            if (item.DiagResult == 1) {
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_qualified));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.color_system));
            } else if (item.DiagResult == 2) {
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_not_qualified));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.camera_red));
            } else if (item.DiagResult == 3) {
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_should_continue_record));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.high_result));
            }
            return convertView;
        }
    }

    private List<DoctorGMsVideoInfoItem> mHistoryDiagnoseList = null;

    /**
     * Canonicalises the camera directory and the given path, which resolves ".." segments and
     * symbolic links, then tests a string prefix. A path whose name climbs out of the directory
     * therefore returns false. An IOException during resolution also counts as outside.
     */
    private boolean isInCameraDir(String path) {
        try {
            String base = new File(Constants.LOCAL_PARAM_CAMERA_DIR + "/").getCanonicalPath();
            // The trailing separator keeps a sibling path such as ".../dir2/x" from matching a
            // base of ".../dir". The directory itself, without a file name, does not match either.
            if (!base.endsWith(File.separator)) base += File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
