/*
 * Shows one baby's photo records in a grid. onCreate reads the IsMgdL unit preference and the
 * BabyInfoId extra and sets up a custom action bar. InData then shows a progress bar and posts a
 * DoctorInfos.GetPhotoRecords request. The success handler turns each record into an ImageInfo for
 * GridViewAdapter, or shows a no-image note when the list is empty. Once records exist, a right
 * action bar button flips and saves the unit flag and refreshes the grid, sharing the data list
 * and adapter with the network callback.
 */
package com.sytetec.nuzad.gallery;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.PhotoRecordItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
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

public class GridViewActivity extends BaseActivity {
    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;

    private SharedPreferences spUserSet;
    /**
     * Mirrors the IsMgdL preference and is true when it is unset; the right action bar button
     * flips it.
     */
    private boolean bIsMgdL = true;

    private ActionBarView mActionBarView;
    /**
     * Value of the BabyInfoId extra, sent as the BabyId request parameter.
     */
    private String mBabyInfoId;
    /**
     * Stays null until a response with ResultType 1 is parsed.
     */
    private List<PhotoRecordItem> mPhotoList;
    private ProgressListBar mProgress;

    public GridView gridView;
    /**
     * Grid items built from mPhotoList in response order; each response appends to this list.
     */
    private ArrayList<ImageInfo> data = new ArrayList<ImageInfo>();
    private TextView mNoImageNote;

    /**
     * Set after parsing, or by the unit toggle if it is still null at that point.
     */
    private GridViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_view);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();

        spUserSet = getSharedPreferences(Constants.strMyMobile,
                MODE_PRIVATE);
        bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);

        mBabyInfoId = getIntent().getStringExtra("BabyInfoId");

        // Must run before any response arrives, because the success handler sets the right text
        // and click listener on mActionBarView.
        initActionBar();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        // Finds the grid and note views that the response handler later fills or shows.
        findID();
        InData();
    }

    protected void findID() {
        super.findID();
        gridView = (GridView) findViewById(R.id.gridview);
        mNoImageNote = (TextView) findViewById(R.id.no_image_note);
    }

    public void InData() {
        // The request carries only BabyId, posted as the string form of these params.
        RequestParams params = new RequestParams();
        params.put("BabyId", mBabyInfoId);

        // Looked up here, so setContentView must already have run; both onSuccess and onFailure
        // close it.
        mProgress = (ProgressListBar) findViewById(R.id.progressbar);
        mProgress.show();

        // The handler is a field initializer, so it already exists when onCreate calls this
        // method.
        HttpPostRequest.post(this, "DoctorInfos.GetPhotoRecords",
                params.toString(), mAsyncHttpResponseHandler);
    }

    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            // Closed first, so the bar goes away even when the body is empty or parsing fails.
            mProgress.close(true);

            if (responseBody == null) {
                return;
            }

            try {
                // Reads ResultType as text and parses it; only ResultType 1 goes on to read the
                // ResultValue list.
                JSONObject jo = new JSONObject(new String(responseBody));
                int iResultType = Integer
                        .valueOf(jo.getString("ResultType"));

                if (iResultType == 1) {
                    // The anonymous TypeToken subclass keeps the generic element type, so
                    // Json.JsonToObject can build PhotoRecordItem objects.
                    Type type = new TypeToken<List<PhotoRecordItem>>() {
                    }.getType();
                    mPhotoList = (List<PhotoRecordItem>) Json.JsonToObject(
                            jo.getString("ResultValue"), type);
                    if (mPhotoList.size() > 0) {
                        mActionBarView.setRightText(R.string.activity_jaundice_statist_unit);
                        mActionBarView
                                .setRightClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Checked again at click time, so the toggle does nothing
                                        // unless records exist.
                                        if (mPhotoList != null && mPhotoList.size() > 0) {
                                            bIsMgdL = !bIsMgdL;
                                            // commit writes the flipped flag synchronously, before
                                            // the grid is refreshed.
                                            spUserSet
                                                    .edit()
                                                    .putBoolean(Constants.IsMgdL,
                                                            bIsMgdL).commit();
                                            // Normally the success path has already set the
                                            // adapter; this branch builds one from the current
                                            // data otherwise.
                                            if (adapter == null) {
                                                adapter = new GridViewAdapter(
                                                        GridViewActivity.this,
                                                        GridViewActivity.this.data);
                                                gridView.setAdapter(adapter);
                                            } else {
                                                // Redraws the existing items after the flag change.
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });

                        for (PhotoRecordItem item : mPhotoList) {
                            ImageInfo info = new ImageInfo();
                            info.url = item.PhotoUrl;
                            // Every item gets a fixed 600 by 600 size rather than a size from the
                            // response.
                            info.width = 600;
                            info.height = 600;
                            // An empty risk level defaults to "L".
                            info.jaundiceRisk = Util.isEmpty(item.Risk)
                                    ? "L"
                                    : item.Risk;
                            // Drops the last three characters of CreateTime, so a time "10:30:45"
                            // becomes "10:30".
                            info.jaundiceTime = item.CreateTime.substring(0,
                                    item.CreateTime.length() - 3);
                            // An empty value is kept as it is; otherwise its last character is
                            // dropped, so a 5-character value keeps its first 4.
                            info.jaundiceValue = Util.isEmpty(item.JaundiceValue)
                                    ? item.JaundiceValue
                                    : item.JaundiceValue.substring(
                                    0, item.JaundiceValue.length() - 1);
                            data.add(info);
                        }
                        // One adapter over the whole data list is set after the loop.
                        adapter = new GridViewAdapter(GridViewActivity.this,
                                GridViewActivity.this.data);
                        gridView.setAdapter(adapter);
                    } else {
                        // An empty list shows only the note and adds no unit button.
                        mNoImageNote.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // On failure only the progress bar closes; the grid and the note stay as they were.
            mProgress.close(true);
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity, and the call still passes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void initActionBar() {
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.activity_grid_view_title);
            // Built-in home, title and logo are turned off so only the custom ActionBarView shows.
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar
                    .setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_grid_view_title);
            // The backTitle extra is read as an int and is -1 when absent.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            // The left button finishes the activity, as the home item does.
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBar.setCustomView(mActionBarView);
        }
    }
}
