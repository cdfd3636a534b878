/*
 * Shows a doctor's paged list of videos split across five tabs, each backed by its own list and
 * server interface name. Tab clicks and onResume set mVideoInterface and point mList at that tab's
 * list. getVideoList then posts a page request, and its reply reaches the shared
 * mAsyncHttpResponseHandler only if no newer list request has started since; the same call also
 * refreshes the to-be-diagnosed and diagnosing badge counts. ItemAdapter draws the rows of mList
 * and fetches user info, baby info and cover images on demand, caching covers on disk. The report
 * button loads the diagnosis history, records the current item and opens a write or read dialog; a
 * committed report removes that item and lowers the badges.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.badgeview.Badge;
import com.sytetec.nuzad.badgeview.QBadgeView;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorGMsVideoInfoItem;
import com.sytetec.nuzad.http.item.UserInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.TXVideoPlayerActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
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

public class GMsVideoFragment extends Fragment implements View.OnClickListener {

    private MobileApplication mApp;
    /**
     * Set in onAttach; every request, dialog and toast in this fragment uses it as its context.
     */
    private MainActivity mAttach = null;
    private ActionBar mActionBar = null;
    private HttpController mHttpController;
    private View mContainer = null;
    private PullToRefreshListView mListView = null;
    private ItemAdapter mAdapter = null;
    /**
     * One-based number of the next page to request. It goes up only after a page reply parses with
     * ResultType 1 and the page is within TotalPageCount.
     */
    private int mPageIndex = 1;
    /**
     * Not a list of its own: it always points at one of the five tab lists, so clearing or
     * appending through it changes that tab's list.
     */
    private List<DoctorGMsVideoInfoItem> mList = null;
    private List<DoctorGMsVideoInfoItem> mToBeDiagnoseList = null;
    private List<DoctorGMsVideoInfoItem> mNotQualifiedList = null;
    private List<DoctorGMsVideoInfoItem> mNeedReUploadList = null;
    private List<DoctorGMsVideoInfoItem> mReDiagnoseList = null;
    private List<DoctorGMsVideoInfoItem> mDiagnoseCompleteList = null;
    /**
     * Replaced by each report-button reply; DialogItemAdapter reads whatever list is here when the
     * history dialog draws.
     */
    private List<DoctorGMsVideoInfoItem> mHistoryDiagnoseList = null;
    /**
     * The five tab header views, in the same order as cursor indexes 0 to 4 used by onClick and
     * setTabCursorStatus.
     */
    private View mToBeDiagnose, mNotQualified, mNeedReUpload, mReDiagnose, mDiagnoseComplete;
    private ProgressListBar mProgress;
    private View mCursorView;
    private TextView mNoVideoNote;
    /**
     * Width of one tab in pixels, one fifth of the screen; it is both the cursor width and the
     * step between cursor positions.
     */
    private int mCursorOffset;
    /**
     * Selected tab, 0 to 4. Rows use it to decide whether to show the "new" marker and whether the
     * report button writes or reads a report.
     */
    private int mCursorIndex = 0;
    /**
     * True after each reset of paging, until the first successful page reply attaches the adapter
     * to the list view.
     */
    private boolean mIsInit = true;
    /**
     * Set when the video player is launched, so the next onResume only redraws rows instead of
     * reloading the first tab.
     */
    private boolean mIsSeeVideo = false;
    /**
     * The report dialog opened last; commit_report reads the edit fields from it and commitReport
     * dismisses it.
     */
    private Dialog dialog = null;
    private Badge mBadgeToBeDiagnose;
    private Badge mBadgeReDiagnose;
    /**
     * Badge owned by MainActivity; it shows the sum of the to-be-diagnosed and diagnosing counts.
     */
    private Badge mCurrentBadge;
    /**
     * These three are captured when a report-button history reply arrives, and commitReport works
     * on them later.
     */
    private int mCurrentDiagnoseId;
    private int mCurrentPosition;
    private DoctorGMsVideoInfoItem mCurrentItem;
    /**
     * Increased for every list request. A reply whose serial no longer matches belongs to an older
     * request and is dropped.
     */
    private int mListRequestSerial;
    /**
     * Rotation applied to portrait cover bitmaps, built once in onAttach.
     */
    private Matrix matrix;

    /**
     * Server interface name for the selected tab, sent by getVideoList.
     */
    private String mVideoInterface;
    private RequestHandle mRequestHandle;
    /**
     * Holds one boolean per DiagnosticFileId, set true once that video has been played, which
     * hides its "new" marker.
     */
    private SharedPreferences spUserSet;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mAttach = (MainActivity) activity;
        mApp = (MobileApplication) mAttach.getApplication();
        mHttpController = mApp.getController().getHttpController();
        spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        matrix = new Matrix();
        // A -90 degree rotation turns a taller-than-wide bitmap into a wider-than-tall one.
        matrix.setRotate(-90);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gms_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // initControl needs getView(), so it must run after onCreateView; the first data load
        // happens later, in onResume.
        initControl();
    }

    private void initControl() {
        // Kept so later replies can update the badge that MainActivity shows outside this
        // fragment.
        mCurrentBadge = mAttach.getBadge();
        mPageIndex = 1;
        mAdapter = new ItemAdapter();

        // The tab lists are created once and reused; a tab switch clears its list rather than
        // making a new one.
        mToBeDiagnoseList = new ArrayList<>();
        mNotQualifiedList = new ArrayList<>();
        mNeedReUploadList = new ArrayList<>();
        mReDiagnoseList = new ArrayList<>();
        mDiagnoseCompleteList = new ArrayList<>();

        mContainer = getView();
        mToBeDiagnose = mContainer.findViewById(R.id.layout_tobe_diagnose);
        mNotQualified = mContainer.findViewById(R.id.layout_not_qualified);
        mNeedReUpload = mContainer.findViewById(R.id.layout_need_re_upload);
        mReDiagnose = mContainer.findViewById(R.id.layout_re_diagnose);
        mDiagnoseComplete = mContainer.findViewById(R.id.layout_diagnose_complete);
        mToBeDiagnose.setOnClickListener(this);
        mNotQualified.setOnClickListener(this);
        mNeedReUpload.setOnClickListener(this);
        mReDiagnose.setOnClickListener(this);
        mDiagnoseComplete.setOnClickListener(this);
        mCursorView = mContainer.findViewById(R.id.ic_cursor);
        // For example, a 1080 pixel wide screen gives 216 pixels per tab.
        mCursorOffset = Constants.sScreenWidth / 5;
        // The cursor is one tab wide and 2 dp high.
        LinearLayout.LayoutParams cursor_params = new LinearLayout.LayoutParams(mCursorOffset, Util.dip2px(mAttach, 2));
        mCursorView.setLayoutParams(cursor_params);

        // Both badges start at 0 and are set from the count reply in getVideoList.
        mBadgeToBeDiagnose = new QBadgeView(mAttach).bindTarget(mToBeDiagnose)
                .setBadgeNumber(0)
                .setShowShadow(true)
                .setBadgeGravity(Gravity.END | Gravity.TOP);
        mBadgeReDiagnose = new QBadgeView(mAttach).bindTarget(mReDiagnose)
                .setBadgeNumber(0)
                .setShowShadow(true)
                .setBadgeGravity(Gravity.END | Gravity.TOP);

        mNoVideoNote = (TextView) mContainer.findViewById(R.id.no_video_text);
        mListView = (PullToRefreshListView) mContainer.findViewById(R.id.doctor_gms_video_list);
        // With PULL_FROM_END, pulling at the bottom of the list calls getVideoList, which requests
        // the page in mPageIndex and so appends the next page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> arg0) {
                getVideoList();
            }
        });
    }

    /**
     * Reloads the to-be-diagnosed tab into its own list from page 1 and re-attaches the adapter on
     * the first result. mCursorIndex and the cursor are reset to the first tab.
     */
    private void initialize() {
        mCursorIndex = 0;
        setTabCursorStatus(0);
        // Clearing mList empties whichever tab list it pointed at before the switch back to the
        // first tab.
        if (mList!=null){
            mList.clear();
        }
        mPageIndex = 1;
        mVideoInterface = "Video.PageToBeDiagnosedVideo";
        mList = mToBeDiagnoseList;
        mIsInit = true;
        getVideoList();
    }

    private void getVideoList() {
        RequestParams params = new RequestParams();
        params.put("doctorid", Constants.strMyInfoId);
        // Page goes as a string and Size as 3, so each reply adds at most three rows.
        params.put("Page", "" + mPageIndex);
        params.put("Size", 3);
        // The progress bar is looked up again on every call; the shared reply handler closes the
        // instance stored here.
        mProgress = (ProgressListBar) mContainer.findViewById(R.id.doctor_gms_video_progressbar);
        mProgress.show();
        // For example, request A takes serial 4, then a tab switch starts request B with serial 5;
        // when A's reply arrives, 4 does not equal 5 and it is ignored.
        final int requestSerial = ++mListRequestSerial;
        HttpPostRequest.post(mAttach, mVideoInterface, params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (requestSerial == mListRequestSerial) {
                    mAsyncHttpResponseHandler.onSuccess(statusCode, headers, bytes);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (requestSerial == mListRequestSerial) {
                    mAsyncHttpResponseHandler.onFailure(statusCode, headers, bytes, throwable);
                }
            }
        });
        // The count request runs on every list load and pull, without the serial check, so the
        // badges show whichever count reply arrives last.
        RequestParams params1 = new RequestParams();
        params1.put("doctorid", Constants.strMyInfoId);
        HttpPostRequest.post(mAttach, "Video.GetToBeDiagnosedCount", params1.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (bytes == null) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(new String(bytes));
                    int resultType = Integer.valueOf(result.getString("ResultType"));
                    if (resultType != 1) {
                        return;
                    }
                    // ResultValue holds a JSON object encoded as a string, so it is parsed a
                    // second time.
                    JSONObject resultValue = new JSONObject(result.getString("ResultValue"));
                    int toBeCount = resultValue.getInt("ToBeCount");
                    int diagnosingCount = resultValue.getInt("DiagnosingCount");
                    mBadgeToBeDiagnose.setBadgeNumber(toBeCount);
                    mBadgeReDiagnose.setBadgeNumber(diagnosingCount);
                    // The outer badge shows the sum, for example 4 waiting plus 2 diagnosing gives
                    // 6.
                    mCurrentBadge.setBadgeNumber(toBeCount + diagnosingCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    /**
     * Shared handler for list replies. getVideoList forwards to it only when the reply belongs to
     * the latest request, so it always fills the current mList.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // The progress bar and pull indicator are closed first, so they close even when the
            // body is missing or rejected.
            mProgress.close(true);
            mListView.onRefreshComplete();
            if (bytes == null) {
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                String result = new String(bytes);
                JSONObject jObject = new JSONObject(result);
                int resultType = Integer.valueOf(jObject.getString("ResultType"));
                // A reply with ResultType other than 1 leaves the list and mPageIndex unchanged.
                if (resultType != 1) {
                    return;
                }
                // TotalPageCount comes from a separate PageValue object encoded as a string.
                int current_totalCount = new JSONObject(jObject.getString("PageValue")).getInt("TotalPageCount");

                // With zero pages, the just-cleared list is redrawn as empty and the no-video note
                // is shown.
                if (current_totalCount == 0) {
                    mAdapter.notifyDataSetChanged();
                    mNoVideoNote.setVisibility(View.VISIBLE);
                } else {
                    mNoVideoNote.setVisibility(View.GONE);
                }

                // For example, with TotalPageCount 2, two loaded pages leave mPageIndex at 3; a
                // further pull returns here without adding rows or advancing.
                if (mPageIndex > current_totalCount) {
                    return;
                }
                // Advances before parsing the items, so a parse failure after this line still
                // moves on to the next page.
                mPageIndex++;
                Type type = new TypeToken<List<DoctorGMsVideoInfoItem>>() {
                }.getType();
                List<DoctorGMsVideoInfoItem> list = (List<DoctorGMsVideoInfoItem>) Json.JsonToObject(jObject.getString("ResultValue"), type);
                mList.addAll(list);
                // The adapter is attached once per reset, on the first page that actually has
                // items.
                if (mIsInit) {
                    mListView.setAdapter(mAdapter);
                    mIsInit = false;
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            mProgress.close(true);
            mListView.onRefreshComplete();
        }
    };

    /**
     * Reads mList on every call, so pointing mList at another tab's list changes what the rows
     * show after the next notify.
     */
    private class ItemAdapter extends BaseAdapter {

        public ItemAdapter() {
        }

        @Override
        public int getCount() {

            return (mList.size());
        }

        @Override
        public Object getItem(int i) {
            return (mList.get(i));
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mAttach).inflate(R.layout.list_item_gms_video_doctor, viewGroup,
                        false);
                holder.title = (TextView) view.findViewById(R.id.gms_video_title);
                holder.cover = (ImageView) view.findViewById(R.id.gms_video_cover);
                holder.btnPlay = (ImageView) view.findViewById(R.id.gms_video_play_btn);
                holder.btnLoading = (ImageView) view.findViewById(R.id.gms_video_loading);
                holder.loadinglayout = view.findViewById(R.id.gms_video_loading_layout);
                holder.tvNew = (TextView) view.findViewById(R.id.gms_video_new);
                holder.tvDuration = (TextView) view.findViewById(R.id.gms_video_duration);
                holder.babyInfoLayout = view.findViewById(R.id.gms_video_baby_layout);
                holder.reportLayout = view.findViewById(R.id.gms_video_report_layout);
                holder.reportImg = (ImageView) view.findViewById(R.id.gms_video_report_img);
                holder.reportTxt = (TextView) view.findViewById(R.id.gms_video_report_txt);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final DoctorGMsVideoInfoItem item = mList.get(position);
            // The tags record which item this recycled row now shows; the asynchronous callbacks
            // below compare against them before touching the row.
            holder.title.setTag(item);
            holder.cover.setTag(item);

            // A name without the GMS prefix is rebuilt from characters 2-3, 5-6, 8-9, 11-12 and
            // 14-15 of FileUploadTime, giving GMS_, six digits, an underscore, four digits and
            // _001. FileUploadTime therefore needs at least 16 characters. The new name is stored
            // on the item, so this happens once per item, and the cover cache path below uses it.
            if (!item.FileName.startsWith("GMS")){
                item.FileName = "GMS_" + item.FileUploadTime.substring(2, 4) + item.FileUploadTime.substring(5, 7)
                        + item.FileUploadTime.substring(8, 10) + "_" + item.FileUploadTime.substring(11, 13)
                        + item.FileUploadTime.substring(14, 16) + "_001";
            }

            // The marker shows only on tabs 0 and 3, and only until the play button has stored a
            // true flag for this DiagnosticFileId.
            if (!spUserSet.getBoolean(item.DiagnosticFileId, false) && (mCursorIndex == 0 || mCursorIndex == 3)) {
                holder.tvNew.setVisibility(View.VISIBLE);
            } else {
                holder.tvNew.setVisibility(View.GONE);
            }

            // User info is kept on the item after the first successful fetch; until then every
            // bind of this row sends another request.
            if (item.userInfoItem != null) {
                holder.title.setText(item.userInfoItem.Name + " " + item.userInfoItem.MobilePhone);
            } else {
                RequestParams params = new RequestParams();
                params.put("userInfoId", item.UserId);
                HttpPostRequest.post(mAttach, "https://api.videoservice.example/API/App/userinfos.userinfobyid", params.toString(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        if (bytes == null) {
                            Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject result = new JSONObject(new String(bytes));
                            if (Integer.valueOf(result.getString("ResultType")) != 1) {
                                return;
                            }
                            Type type = new TypeToken<UserInfoItem>() {
                            }.getType();
                            item.userInfoItem = (UserInfoItem) Json.JsonToObject(result.getString("ResultValue"), type);
                            // The row may now show a different item, so the title is only set
                            // while its tag is still this item.
                            if (holder.title.getTag() == item) {
                                holder.title.setText(item.userInfoItem.Name + " " + item.userInfoItem.MobilePhone);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        String message = getString(R.string.submit_error_data);
                        if (bytes != null) {
                            message = new String(bytes);
                        }
                        Toast.makeText(mAttach, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Example: 3725 seconds gives hour 1, minute 62 minus 60 = 2 and second 5, so
            // "01:02:05"; 95 seconds gives "01:35", with no hour part.
            int hour = item.Duration / 3600;
            int minute = item.Duration / 60;
            if (hour != 0) {
                minute -= hour * 60;
            }
            int second = item.Duration % 60;
            String duration = String.format("%02d", minute) + ":" + String.format("%02d", second);
            if (hour != 0) {
                duration = String.format("%02d", hour) + ":" + duration;
            }
            holder.tvDuration.setText(duration);

            // The listener is set on every bind so that it uses the item this row shows now.
            holder.babyInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Baby info is fetched once and kept on the item; later clicks open the dialog
                    // without a request.
                    if (item.babyInfoItem != null){
                        DialogUtil.showDialogBabyInfo(mAttach, item.babyInfoItem, item.FileUploadTime);
                    } else {
                        getBabyInfo(item);
                    }
                }
            });

            // Tabs 0 and 3 offer writing a report; the other tabs offer reading one.
            if (mCursorIndex == 0 || mCursorIndex == 3){
                holder.reportImg.setImageResource(R.drawable.ic_report_write);
                holder.reportTxt.setText(getString(R.string.gms_video_write_report));
            } else {
                holder.reportImg.setImageResource(R.drawable.ic_report_read);
                holder.reportTxt.setText(getString(R.string.gms_video_report));
            }

            holder.reportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RequestParams paramsDiagnose = new RequestParams();
                    // Asks for the first page of up to 100 history entries for this diagnosis.
                    paramsDiagnose.put("diagnosticid", item.DiagnosticId);
                    paramsDiagnose.put("doctorid", Constants.strMyInfoId);
                    paramsDiagnose.put("Page", "1");
                    paramsDiagnose.put("Size", "100");

                    HttpPostRequest.post(mAttach, "Video.PageDiagDetail", paramsDiagnose.toString(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            if (bytes == null) {
                                Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                JSONObject result = new JSONObject(new String(bytes));
                                if (Integer.valueOf(result.getString("ResultType")) != 1) {
                                    return;
                                }
                                Type type = new TypeToken<List<DoctorGMsVideoInfoItem>>() {
                                }.getType();
                                mHistoryDiagnoseList = (List<DoctorGMsVideoInfoItem>) Json.JsonToObject(result.getString("ResultValue"), type);
                                // These are captured only when the history loads successfully;
                                // commitReport later works on them.
                                mCurrentDiagnoseId = item.DiagnosticId;
                                mCurrentPosition = position;
                                mCurrentItem = item;

                                // Tabs 0 and 3 open the write dialog with commit_report; the
                                // others open the read dialog and pass whether there is more than
                                // one history entry. Both dialogs get show_history_report.
                                if (mCursorIndex == 0 || mCursorIndex == 3) {
                                    dialog = DialogUtil.showDialogWriteReport(mAttach, commit_report, mCursorIndex , show_history_report);
                                } else {
                                    dialog = DialogUtil.showDialogReadReport(mAttach, item, mHistoryDiagnoseList.size() > 1, show_history_report);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            String message = getString(R.string.submit_error_data);
                            if (bytes != null) {
                                message = new String(bytes);
                            }
                            Toast.makeText(mAttach, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            // An empty FileUrl shows the loading animation in place of the play button; the
            // loading image's drawable must be an AnimationDrawable, or the cast throws.
            if (Util.isEmpty(item.FileUrl)) {
                holder.loadinglayout.setVisibility(View.VISIBLE);
                holder.btnPlay.setVisibility(View.GONE);
                AnimationDrawable drawable = (AnimationDrawable) holder.btnLoading.getDrawable();
                if (!drawable.isRunning()) {
                    drawable.start();
                }
            } else {
                holder.loadinglayout.setVisibility(View.GONE);
                holder.btnPlay.setVisibility(View.VISIBLE);
                holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting mIsSeeVideo makes the next onResume only redraw rows instead of
                        // reloading, and commit writes the viewed flag at once so the "new" marker
                        // is gone on return.
                        mIsSeeVideo = true;
                        spUserSet.edit().putBoolean(item.DiagnosticFileId, true).commit();
                        Intent intent = new Intent(mAttach, TXVideoPlayerActivity.class);
                        if (item.userInfoItem != null) {
                            intent.putExtra("title", item.userInfoItem.Name + " " + item.userInfoItem.MobilePhone);
                        } else {
                            intent.putExtra("title", item.FileName);
                        }
                        intent.putExtra("url", item.FileUrl);
                        startActivity(intent);
                    }
                });
            }
            // Covers are cached per FileName, so items that share a name share one cover file.
            final String finalCoverPath = Constants.LOCAL_PARAM_CAMERA_DIR + "/" + item.FileName + "_cover.jpg";
            Log.e("Cover Img", "VideoCoverImg: " + finalCoverPath);
            // A cached cover is decoded on the calling thread; one taller than it is wide is
            // rotated by matrix first.
            if (new File(finalCoverPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(finalCoverPath);
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                holder.cover.setImageBitmap(bitmap);
            } else {
                // Without a cached file, the cover is downloaded, rotated if portrait, shown if
                // the row still holds this item, and then saved as JPEG at quality 90 so the next
                // bind reads the file.
                HttpPostRequest.get(mAttach, item.CoverUrl, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        if (bytes == null) {
                            return;
                        }
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                        if (bitmap == null) {
                            return;
                        }
                        if (bitmap.getWidth() < bitmap.getHeight()) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        if (holder.cover.getTag() == item) {
                            holder.cover.setImageBitmap(bitmap);
                        }

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(finalCoverPath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } catch (Exception e) {
                            Log.e("Sys", "Error:" + e.getMessage());
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    Log.e("Sys", "Error:" + e.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
            return (view);
        }

        /**
         * Fetches baby info, stores it on the item and shows the dialog; a reply with ResultType
         * other than 1 is ignored without a message.
         */
        private void getBabyInfo(final DoctorGMsVideoInfoItem item) {
            RequestParams params = new RequestParams();
            params.put("userInfoId", item.UserId);
            HttpPostRequest.post(mAttach,"BabyInfos.babyInfobyUserInfoId",params.toString(),new AsyncHttpResponseHandler(){

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    if (bytes == null) {
                        Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject result = new JSONObject(new String(bytes));
                        if (Integer.valueOf(result.getString("ResultType")) != 1) {
                            return;
                        }
                        Type type = new TypeToken<BabyInfoItem>() {
                        }.getType();
                        item.babyInfoItem = (BabyInfoItem) Json.JsonToObject(result.getString("ResultValue"), type);
                        DialogUtil.showDialogBabyInfo(mAttach, item.babyInfoItem, item.FileUploadTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    String message = getString(R.string.submit_error_data);
                    if (bytes != null) {
                        message = new String(bytes);
                    }
                    Toast.makeText(mAttach, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Caches the row's child views so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {

            TextView title;
            View babyInfoLayout, reportLayout, loadinglayout;
            ImageView reportImg, cover, btnLoading, btnPlay;
            TextView reportTxt, tvNew, tvDuration;
        }
    }

    /**
     * Maps each tab header to its cursor index; any other view returns without changing the tab.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.layout_tobe_diagnose:
                mCursorIndex = 0;
                break;
            case R.id.layout_not_qualified:
                mCursorIndex = 1;
                break;
            case R.id.layout_need_re_upload:
                mCursorIndex = 2;
                break;
            case R.id.layout_re_diagnose:
                mCursorIndex = 3;
                break;
            case R.id.layout_diagnose_complete:
                mCursorIndex = 4;
                break;
            default:
                return;
        }
        setTabCursorStatus(mCursorIndex);
        getVideoListByTabCursor(mCursorIndex);
    }

    /**
     * Switching tabs always restarts that tab at page 1, even if it was loaded before.
     */
    private void getVideoListByTabCursor(int cursor_index) {
        switch (cursor_index) {
            case 0:
                mVideoInterface = "Video.PageToBeDiagnosedVideo";
                mList = mToBeDiagnoseList;
                break;
            case 1:
                mVideoInterface = "Video.PageDiagNotQualified";
                mList = mNotQualifiedList;
                break;
            case 2:
                mVideoInterface = "Video.PageDiagNeedReUpload";
                mList = mNeedReUploadList;
                break;
            case 3:
                mVideoInterface = "Video.PageDoctorDiagnosing";
                mList = mReDiagnoseList;
                break;
            case 4:
                mVideoInterface = "Video.PageDiagCompleted";
                mList = mDiagnoseCompleteList;
                break;
            default:
                return;
        }
        // Clearing the target tab list drops its earlier pages so the new load does not append
        // after them.
        if (mList!=null){
            mList.clear();
        }
        mPageIndex = 1;
        mIsInit = true;
        getVideoList();
        // Notifies right away so the emptied list shows while the request is still pending.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the cursor to index times mCursorOffset, for example index 3 with 216 pixel tabs gives
     * x = 648, and colours it per tab. Indexes outside 0 to 4 leave it unchanged.
     */
    private void setTabCursorStatus(int cursor_index) {
        switch (cursor_index) {
            case 0:
                mCursorView.setX(0);
                mCursorView.setBackgroundColor(mAttach.getResources().getColor(R.color.blue_bg));
                break;
            case 1:
                mCursorView.setX(mCursorOffset);
                mCursorView.setBackgroundColor(mAttach.getResources().getColor(R.color.camera_red));
                break;
            case 2:
                mCursorView.setX(mCursorOffset * 2);
                mCursorView.setBackgroundColor(mAttach.getResources().getColor(R.color.high_result));
                break;
            case 3:
                mCursorView.setX(mCursorOffset * 3);
                mCursorView.setBackgroundColor(mAttach.getResources().getColor(R.color.blue_bg));
                break;
            case 4:
                mCursorView.setX(mCursorOffset * 4);
                mCursorView.setBackgroundColor(mAttach.getResources().getColor(R.color.color_gms));
                break;
        }
    }

    /**
     * Opens a dialog listing mHistoryDiagnoseList at 85 percent of the screen width. It cannot be
     * cancelled by the back key, so only its OK button closes it.
     */
    private View.OnClickListener show_history_report = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogItemAdapter dialogItemAdapter = new DialogItemAdapter();
            final Dialog history_dialog = new Dialog(mAttach, R.style.ProgressDialogStyle);
            history_dialog.setContentView(R.layout.dialog_history_report);
            PullToRefreshListView history_list = (PullToRefreshListView) history_dialog.findViewById(R.id.history_report_listview);
            history_list.setMode(PullToRefreshBase.Mode.DISABLED);
            history_list.setAdapter(dialogItemAdapter);
            Button cancelButton = (Button) history_dialog.findViewById(R.id.dialog_ok_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    history_dialog.dismiss();
                }
            });
            history_dialog.setCancelable(false);
            Window window = history_dialog.getWindow();
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            windowLayoutParams.width = (int) (Constants.sScreenWidth * 0.85);
            windowLayoutParams.alpha = 1.0f;
            window.setAttributes(windowLayoutParams);
            history_dialog.show();
        }
    };

    /**
     * Reads mHistoryDiagnoseList on every call, so it shows the history loaded by the latest
     * report-button click.
     */
    public class DialogItemAdapter extends BaseAdapter {
        public int getCount() {
            return mHistoryDiagnoseList.size();
        }

        public Object getItem(int position) {
            return mHistoryDiagnoseList.get(position);
        }

        public long getItemId(int id) {
            return id;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mAttach).inflate(R.layout.list_item_gms_history_report, parent, false);
                holder.reportTime = (TextView) convertView.findViewById(R.id.dialog_report_time);
                holder.reportQualify = (TextView) convertView.findViewById(R.id.dialog_report_qualify);
                holder.reportContent = (TextView) convertView.findViewById(R.id.dialog_report_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DoctorGMsVideoInfoItem item = mHistoryDiagnoseList.get(position);
            holder.reportTime.setText(item.DiagnosticTime);
            holder.reportContent.setText(item.DiagnosticContent);
            // DiagResult 1, 2 and 3 each set their own text and colour; any other value leaves the
            // qualify text as the recycled row had it.
            if (item.DiagResult == 1) {
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_qualified));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.color_system));
            } else if (item.DiagResult == 2) {
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_not_qualified));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.camera_red));
            } else if (item.DiagResult == 3){
                holder.reportQualify.setText(getResources().getString(R.string.gms_video_diagnostics_should_continue_record));
                holder.reportQualify.setTextColor(getResources().getColor(R.color.high_result));
            }
            return convertView;
        }

        public class ViewHolder {
            TextView reportTime;
            TextView reportQualify;
            TextView reportContent;
        }
    }

    /**
     * Reads the report text and the qualify text from the open report dialog; the qualify text is
     * parsed as an integer.
     */
    private View.OnClickListener commit_report = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String report = ((EditText) dialog.findViewById(R.id.write_report_edit_content)).getText().toString();
            String qualify = ((TextView) dialog.findViewById(R.id.write_report_qualify_txt)).getText().toString();
            // Empty or whitespace-only text is rejected with a toast, and no request is sent.
            if (Util.isEmpty(report) || Util.isEmpty(report.trim())) {
                Toast.makeText(mAttach, getString(R.string.diagnose_content_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            commitReport(Integer.valueOf(qualify), report);
        }
    };

    /**
     * Submits the report for mCurrentDiagnoseId, the diagnosis whose history was loaded when the
     * dialog opened.
     */
    private void commitReport(int qualify, String report) {
        RequestParams params = new RequestParams();
        params.put("diagnosticid", mCurrentDiagnoseId);
        params.put("doctorid", Constants.strMyInfoId);
        params.put("qualify", qualify);
        params.put("content", report);
        HttpPostRequest.post(mAttach, "Video.DoctorDiagnose", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes == null) {
                    Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject result = new JSONObject(new String(bytes));
                    int resultType = Integer.valueOf(result.getString("ResultType"));
                    if (resultType != 1) {
                        return;
                    }
                    Toast.makeText(mAttach, R.string.gms_video_report_commit_succeed, Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // mCurrentItem was captured when this report dialog was opened. It is removed
                    // from mList only if it is still there.
                    mList.remove(mCurrentItem);
                    mAdapter.notifyDataSetChanged();
                    // Each badge is lowered by one and never drops below 0; for example a badge at
                    // 0 stays at 0.
                    mCurrentBadge.setBadgeNumber(Math.max(mCurrentBadge.getBadgeNumber() - 1, 0));
                    // Only the tab the report was written from has its own badge lowered; the
                    // outer badge is lowered in every case.
                    if (mCursorIndex == 0){
                        mBadgeToBeDiagnose.setBadgeNumber(Math.max(mBadgeToBeDiagnose.getBadgeNumber() - 1, 0));
                    } else if (mCursorIndex == 3){
                        mBadgeReDiagnose.setBadgeNumber(Math.max(mBadgeReDiagnose.getBadgeNumber() - 1, 0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                String message = getString(R.string.submit_error_data);
                if (bytes != null) {
                    message = new String(bytes);
                }
                Toast.makeText(mAttach, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A normal resume reloads the first tab from page 1; a return from the player only redraws the
     * rows, keeping the current tab and loaded pages.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mIsSeeVideo == false) {
            initialize();
        } else {
            mAdapter.notifyDataSetChanged();
            mIsSeeVideo = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void initActionBar() {
        // Passes the gms string resource to MainActivity, which sets up its menu for this screen.
        mAttach.onCreateMenu(R.string.gms);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


}
