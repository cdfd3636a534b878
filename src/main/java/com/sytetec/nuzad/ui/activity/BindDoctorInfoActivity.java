/*
 * Shows one doctor's details, fetched by an ID passed in the "result" intent extra, and either
 * draws a QR code for that ID or lets the user bind to the doctor. Any non-empty "hideButton"
 * extra selects QR mode, where the ID is used as received and the bind controls are hidden.
 * Without that extra, the scanned ID is decoded first. onCreate sets up the views and starts the
 * detail request through initializ, whose handler fills in the name, department and hospital. The
 * bind button takes one of two server calls, chosen by the logged-in role. On the mother path, a
 * successful bind leads to a relation-list request whose handler saves the result to the database
 * and shared preferences, then closes the screen.
 */
package com.sytetec.nuzad.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.HospitalItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.DoctorNum;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.zxing.encoding.EncodingHandler;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UIEventListener so the controller can deliver the finish-all and retry events it
 * subscribes to in onCreate.
 */
public class BindDoctorInfoActivity extends Activity implements
        UIEventListener {

    /**
     * All three are filled in onCreate from the application object and are used by the click
     * handlers and response callbacks afterwards.
     */
    private HttpController mHttpController;
    private Controller     mController;
    private MobileApplication mApp;

    /**
     * Shown at the start of every initializ call and closed by both callbacks of
     * mAsyncHttpResponseHandler.
     */
    private ProgressListBar mProgress;
    private ActionBarView mActionBarView;
    /**
     * Holds the raw extra in QR mode and the decoded value otherwise; the detail request and both
     * bind requests read it.
     */
    private String         mDorcorID;

    private TextView mDoctorName;
    private TextView mDoctorHosptial;
    private TextView mDoctorDivision;
    private Button   mBinder;

    /**
     * Checked for null before its tag is passed to DialogUtil when the detail response arrives.
     */
    private RequestHandle mRequestHandle;

    private String mHideButton;
    /**
     * Only becomes visible after a detail response with ResultType 1.
     */
    private View mBaseLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_bind_doctor_info_layout);
        // Called before anything else; the user's answer arrives later in
        // onRequestPermissionsResult and does not block the rest of onCreate.
        applyPermission();
        // The controllers must be obtained before initActionBar, the click handlers and initializ,
        // because all of them read mApp or mController.
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        mDorcorID = getIntent().getStringExtra("result");
        // A missing or empty ID ends the screen at once; the return is needed because finish()
        // does not stop the rest of onCreate from running.
        if (Util.isEmpty(mDorcorID)) {
            Toast.makeText(this, R.string.bind_error_01, Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        mHideButton = getIntent().getStringExtra("hideButton");
        if (!Util.isEmpty(mHideButton)) {  //展示二维码时，ID不需要解码
            findViewById(R.id.btn_bind).setVisibility(View.GONE);
            findViewById(R.id.tv_bind_note).setVisibility(View.GONE);
            findViewById(R.id.qr_code_layout).setVisibility(View.VISIBLE);
            ImageView mIcon = (ImageView) findViewById(R.id.ic_qr_code);
            // The QR view is a square 70% of the screen width, for example 1080 px gives 756 px,
            // and the bitmap is drawn 30 px smaller (726 px) inside it.
            int size = (int) (Constants.sScreenWidth * 0.7);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // 20 dp is converted to pixels and applied to the left, top and right only, with a
            // bottom margin of 0.
            int margin = Util.dip2px(this, 20);
            params.setMargins(margin, margin, margin, 0);
            mIcon.setLayoutParams(params);
            try {
                // Only the QR content goes through encryptDoctorID; mDorcorID itself is left as
                // received, so the detail request still uses that value.
                mIcon.setImageBitmap(EncodingHandler.createQRCode(DoctorNum.getInstance().encryptDoctorID(mDorcorID), size - 30));
            } catch (WriterException e) {
                // If encoding fails, the QR layout stays visible with no image, and the detail
                // load still goes ahead.
                e.printStackTrace();
            }
        }else  //扫码得到的ID需要解码
            mDorcorID =  DoctorNum.getInstance().decodeDoctorID(mDorcorID);
        initActionBar();
        mBaseLayout = findViewById(R.id.layout_base);
        mDoctorName = (TextView) findViewById(R.id.tv_name);
        mDoctorHosptial = (TextView) findViewById(R.id.tv_hospital);
        mDoctorDivision = (TextView) findViewById(R.id.tv_division);
        mBinder = (Button) findViewById(R.id.btn_bind);
        // For the doctor role, the same button and note are relabelled for a doctor-to-doctor
        // link. In QR mode both are already hidden.
        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
            mBinder.setText(R.string.confirm);
            ((TextView) findViewById(R.id.tv_bind_note)).setText(R.string.doctor_bind_promit);
        }
        mBinder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The doctor path sends the logged-in doctor as the active side and the shown
                // doctor as the passive side, and returns before the mother path.
                if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("activedoctorid", mApp.getDoctorInfo().DoctorInfoId);
                    requestParams.put("passivedoctorid", mDorcorID);
                    // The parameters travel as the string form of RequestParams, the same way as
                    // every other request in this class.
                    HttpPostRequest.post(BindDoctorInfoActivity.this, "DoctorInfos.BindDoctor",
                            requestParams.toString(),
                            new AsyncHttpResponseHandler(){
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    try{
                                        JSONObject object = new JSONObject(new String(bytes));
                                        int type = Integer.valueOf(object.getString("ResultType"));
                                        // Only ResultType 1 counts as success; any other value
                                        // leaves the screen open with a failure message.
                                        if (type != 1){
                                            Toast.makeText(BindDoctorInfoActivity.this, R.string.relation_failed, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The toast is still shown after finish(), because the
                                        // activity context stays valid until it is destroyed.
                                        BindDoctorInfoActivity.this.finish();
                                        Toast.makeText(BindDoctorInfoActivity.this, R.string.relation_succeed, Toast.LENGTH_SHORT).show();
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                        Toast.makeText(BindDoctorInfoActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                                    }

                                }
                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                    // The raw response body is shown to the user as the message if
                                    // there is one; otherwise the generic error string is used.
                                    String defaultValue = getString(R.string.submit_error_data);
                                    String temp = null;
                                    if (bytes != null) {
                                        temp = new String(bytes);
                                    } else {
                                        temp = defaultValue;
                                    }
                                    Toast.makeText(BindDoctorInfoActivity.this, temp,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    // Without this return, a doctor would also fall through to the mother-path
                    // bind below.
                    return;
                }
                // The mother path links the current user and baby to the shown doctor.
                RequestParams params = new RequestParams();
                params.put("UserInfoId", mApp.getUserInfo().UserInfoId);
                params.put("DoctorInfoId", mDorcorID);
                params.put("BabyInfoId", mApp.getBabyInfo().BabyInfoId);
                HttpPostRequest.post(BindDoctorInfoActivity.this,
                        "Users.UserRelationDoctorForSweep", params.toString(),
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // A bind response with a ResultType other than 1 is reported as a
                                // failure and the follow-up list request is not sent.
                                if (responseBody != null) {
                                    try {
                                        JSONObject object = new JSONObject(new String(responseBody));
                                        if (Integer.valueOf(object.getString("ResultType")) != 1) {
                                            Toast.makeText(BindDoctorInfoActivity.this, R.string.bind_failed,
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(BindDoctorInfoActivity.this, R.string.submit_error_data,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                // After the bind succeeds, or when its body is null, the user's
                                // full relation list is fetched.
                                // mAsyncHttpResponseHandlerGetRelationDoctor stores that list and
                                // closes the screen.
                                RequestParams param = new RequestParams();
                                param.put("UserInfoId", mApp.getUserInfo().UserInfoId);
                                HttpPostRequest.post(BindDoctorInfoActivity.this, "Users.GetUserRelationDoctorInfoList", param.toString(), mAsyncHttpResponseHandlerGetRelationDoctor);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Same failure pattern as the doctor path: the server body text if
                                // present, else the generic error string.
                                String temp = null;
                                if (responseBody != null) {
                                    temp = new String(responseBody);
                                } else {
                                    temp = getString(R.string.submit_error_data);
                                }
                                Toast.makeText(BindDoctorInfoActivity.this, temp,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        // Runs after all views are bound and mDorcorID holds its final value, because the response
        // handler writes into those views.
        initializ();
        // Both registrations are removed in onDestroy.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen, just like the custom back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        // With no action bar, the method returns early, so neither the title nor the custom view
        // is set.
        android.app.ActionBar actionBar = getActionBar();
        if (null == actionBar) {
            return;
        }
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            actionBar.setTitle(R.string.activit_bind_doctor_info_title);
        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            actionBar.setTitle(R.string.activit_bind_doctor_info_title2);
        }
        // The standard home, logo and title elements are turned off so that only the custom view
        // is drawn.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        mActionBarView = new ActionBarView(this);
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            mActionBarView.setTitle(R.string.activit_bind_doctor_info_title);
        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            mActionBarView.setTitle(R.string.activit_bind_doctor_info_title2);
        }
        // If the "backTitle" extra is absent, -1 is passed on unchanged to setBackTitle.
        int backTitle = getIntent().getIntExtra("backTitle", -1);
        mActionBarView.setBackTitle(backTitle);
        mActionBarView.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(mActionBarView);
    }

    /**
     * Handles the doctor detail response: it closes the progress bar, shows the content on
     * ResultType 1, and shows an error toast in every other case.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Closed before any branch, so the progress bar never stays open after a response
            // arrives.
            mProgress.close(true);
            // A null body leaves mBaseLayout hidden and shows only a toast.
            if (responseBody == null) {
                Toast.makeText(BindDoctorInfoActivity.this,
                        R.string.activity_login_error_data,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(responseBody));
                int resultType = Integer.valueOf(json
                        .getString("ResultType"));
                if (resultType == 1) {
                    if (mRequestHandle != null){
                        DialogUtil.dismiss(mRequestHandle.getTag());
                    }
                    mBaseLayout.setVisibility(View.VISIBLE);
                    // ResultValue holds a JSON object that is mapped onto DoctorInfoItem.
                    DoctorInfoItem item = (DoctorInfoItem) Json.JsonToObject(
                            json.getString("ResultValue"),
                            new TypeToken<DoctorInfoItem>() {
                            }.getType());
                    mDoctorName.setText(item.DoctorName);
                    // The department name comes from the local database. If no row matches
                    // DepartmentId, the division field keeps whatever the layout set.
                    if (mApp.getController().getDBController()
                            .getDepartmentById(item.DepartmentId) != null) {
                        mDoctorDivision.setText(mApp.getController()
                                .getDBController()
                                .getDepartmentById(item.DepartmentId).DepartmentName);
                    }
                    // The custom hospital name is shown first. A lookup by ID follows only when
                    // that name is empty.
                    mDoctorHosptial.setText(item.CustomHospitalName);
                    // The lookup needs a non-empty HospitalId that parses to a positive number:
                    // "12" sends the request, while "0" or "" do not.
                    if (Util.isEmpty(item.CustomHospitalName)
                            && !Util.isEmpty(item.HospitalId) && Integer.parseInt(item.HospitalId) > 0) {
                        RequestParams params = new RequestParams();
                        params.put("HospitalDictionaryid", item.HospitalId);
                        HttpPostRequest.post(
                                BindDoctorInfoActivity.this,
                                "HospitalDictionarys.HospitalDictionarybyid",
                                params.toString(),
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        // Every outcome other than ResultType 1 with a non-null
                                        // item is silent, and the hospital text keeps its earlier
                                        // value.
                                        if (responseBody == null) {
                                            return;
                                        }
                                        try {
                                            JSONObject json = new JSONObject(
                                                    new String(
                                                            responseBody));
                                            int resultType = Integer
                                                    .valueOf(json
                                                            .getString("ResultType"));
                                            if (resultType == 1) {
                                                HospitalItem item = (HospitalItem) Json
                                                        .JsonToObject(
                                                                json.getString("ResultValue"),
                                                                new TypeToken<HospitalItem>() {
                                                                }.getType());
                                                if (item != null) {
                                                    mDoctorHosptial
                                                            .setText(item.HospitalName);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    // A failed hospital lookup is ignored; the rest of the details
                                    // stay on screen.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                    }
                                });
                    }
                }else{
                    // A non-1 ResultType dismisses the dialog with a false flag and keeps the
                    // content hidden.
                    if (mRequestHandle != null){
                        DialogUtil.dismiss(mRequestHandle.getTag(), false);
                    }
                    Toast.makeText(BindDoctorInfoActivity.this,
                            R.string.activity_login_error_data,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Malformed JSON is reported with the same message as a null body or a rejected
                // request.
                e.printStackTrace();
                Toast.makeText(BindDoctorInfoActivity.this,
                        R.string.activity_login_error_data,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // No automatic retry happens here; a new attempt comes only through
            // UI_EVENT_PROGRESS_LIST_RETRY, which calls initializ again.
            mProgress.close(true);
            Toast.makeText(BindDoctorInfoActivity.this,
                    R.string.activity_login_error_data,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each call shows the progress bar and posts a fresh detail request for mDorcorID.
     * handleUIEvent reuses it to retry.
     */
    private void initializ() {
        RequestParams params = new RequestParams();
        params.put("DoctorInfoid", mDorcorID);
        mProgress = (ProgressListBar)findViewById(R.id.progressbar);
        mProgress.show();
        HttpPostRequest.post(this, "DoctorInfos.DoctorInfobyid",
                params.toString(), mAsyncHttpResponseHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // A finish-all event closes this screen; a retry event repeats the detail request.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
            case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
                initializ();
                break;
        }
    }

    /**
     * Handles the relation list that follows a mother-path bind. On success it refreshes the
     * stored doctor and service links, then closes the screen.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetRelationDoctor = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // A null body returns silently and leaves the screen open.
            if (responseBody == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(responseBody));
                int result = Integer.valueOf(json.getString("ResultType"));
                if (result != 1) {
                    Toast.makeText(BindDoctorInfoActivity.this, R.string.bind_failed,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the mother role stores the list. Any other role reaching this handler skips
                // storage but still gets the success toast and finish.
                if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                    String data = json.getString("ResultValue");
                    List<RelationDoctorGroup> items = (List<RelationDoctorGroup>) Json
                            .JsonToObject(
                                    data,
                                    new TypeToken<List<RelationDoctorGroup>>() {
                                    }.getType());
                    // Both insert methods are called with null once, before the per-item inserts
                    // in the loop.
                    mController.getDBController()
                            .insertMotherRelativeServiceInfo(
                                    null);
                    mController.getDBController()
                            .insertMotherRelativeDoctorInfo(
                                    null);
                    // Items with UserType "1" go to the service table and set strServiceClientNum;
                    // every other item goes to the doctor table and sets strDoctorClientNum. The
                    // last match of each kind wins: for the list [doctor A, service S, doctor B],
                    // the doctor number ends as B's and the service number as S's.
                    for (int i = 0; i < items.size(); i++) {
                        RelationDoctorGroup item = items
                                .get(i);
                        if (item.UserType != null
                                && item.UserType.equals("1")) {
                            if (item.UserType.equals("1")) {
                                mController
                                        .getDBController()
                                        .insertMotherRelativeServiceInfo(
                                                item);
                                Constants.strServiceClientNum = item.DoctorClientNumber;
                            }
                            continue;
                        }
                        mController
                                .getDBController()
                                .insertMotherRelativeDoctorInfo(
                                        item);
                        Constants.strDoctorClientNum = item.DoctorClientNumber;
                    }
                    // Mode 0 is MODE_PRIVATE. If the list had no item of one kind, the matching
                    // static field keeps its earlier value, and that value is what gets written.
                    SharedPreferences sp = getSharedPreferences(
                            Constants.APP_SET, 0);
                    sp.edit()
                            .putString(
                                    Constants.MotherRelateServiceClientNum,
                                    Constants.strServiceClientNum)
                            .commit();
                    // Each key is written with its own synchronous commit.
                    sp.edit()
                            .putString(
                                    Constants.MotherRelateDoctorClientNum,
                                    Constants.strDoctorClientNum)
                            .commit();
                }
                // Success is only reported after the list has been stored, or skipped for roles
                // other than mother.
                Toast.makeText(BindDoctorInfoActivity.this, R.string.bind_succeed,
                        Toast.LENGTH_SHORT).show();
                finish();
            } catch (JSONException e) {
                // On malformed JSON the screen stays open, and no partial success toast is shown.
                e.printStackTrace();
                Toast.makeText(
                        BindDoctorInfoActivity.this,
                        getResources()
                                .getString(R.string.submit_error_data),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            String defaultValue = getResources().getString(
                    R.string.submit_error_data);
            String temp = null;
            if (responseBody != null) {
                // Same fallback as the other failure handlers: the body text if present, otherwise
                // the generic error string.
                temp = new String(responseBody);
            } else {
                temp = defaultValue;
            }
            Toast.makeText(BindDoctorInfoActivity.this, temp,
                    Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Index 0 is the camera permission and index 1 is storage write. Both methods below pick log
     * messages by comparing against these entries.
     */
    private String[] mPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Only on API 23 and above, it collects the permissions not yet granted and requests them
     * together under code 123. On older versions, or when all are granted, no request is made.
     */
    public void applyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> neededRequestPermissions = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    neededRequestPermissions.add(permission);
                }
            }
            if (!neededRequestPermissions.isEmpty()) {
                // This loop only logs; the request itself is made once, with the whole list, after
                // the loop.
                for (int i = 0; i < neededRequestPermissions.size(); i++) {
                    if (neededRequestPermissions.get(i).equals(mPermissions[0])) {
                        Log.e("permission", "\u52a8\u6001\u7533\u8bf7\u76f8\u673a\u6743\u9650");
                    } else if (neededRequestPermissions.get(i).equals(mPermissions[1])) {
                        Log.e("permission", "\u52a8\u6001\u7533\u8bf7\u9ea6\u514b\u98ce\u6743\u9650");
                    } else if (neededRequestPermissions.get(i).equals(mPermissions[2])) {
                        Log.e("permission", "\u52a8\u6001\u7533\u8bf7\u5b58\u50a8\u5361\u8bfb\u5199\u6743\u9650");
                    }
                }
                String[] permissions = neededRequestPermissions.toArray(new String[neededRequestPermissions.size()]);
                // onRequestPermissionsResult handles only this request code, 123.
                ActivityCompat.requestPermissions(this, permissions, 123);
            } else {
                Log.e("permission", "\u76f8\u673a\u3001\u9ea6\u514b\u98ce\u548c\u5b58\u50a8\u5361\u8bfb\u5199\u6743\u9650\uff0c\u90fd\u5df2\u6388\u6743");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode == 123) {
            // A denial is counted only while shouldShowRequestPermissionRationale returns true.
            // After the user picks "don't ask again" it returns false, so that denial is neither
            // counted nor toasted.
            int rejectedCount = 0;
            String rejectionReason = ""; //被拒绝原因
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(mPermissions[0])) {
                        Log.e("permission", "\u76f8\u673a\u6388\u6743\u88ab\u62d2\u7edd");
                        // Only a rationale-eligible camera denial shows the long toast and adds to
                        // the reason text.
                        boolean prompt = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (prompt) {
                            Log.e("permission", "\u672a\u52fe\u9009\u4e0d\u518d\u63d0\u9192");
                            Toast.makeText(this, "\u62d2\u7edd\u8be5\u6743\u9650\u5219\u65e0\u6cd5\u5b8c\u6210\u9ec4\u75b8\u62cd\u7167", Toast.LENGTH_LONG).show();
                            rejectedCount++;
                            rejectionReason = "1.\u76f8\u673a\u6388\u6743\u88ab\u62d2\u7edd\uff1b";
                        }
                    } else if (permissions[i].equals(mPermissions[1])) {
                        Log.e("permission", "\u9ea6\u514b\u98ce\u6388\u6743\u88ab\u62d2\u7edd");
                        // The storage branch works like the camera branch; each counted denial
                        // appends its own numbered part to rejectionReason.
                        boolean prompt = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (prompt) {
                            Log.e("permission", "\u672a\u52fe\u9009\u4e0d\u518d\u63d0\u9192");
                            Toast.makeText(this, "\u62d2\u7edd\u8be5\u6743\u9650\u5219\u65e0\u6cd5\u5f55\u5236\u8111\u53d1\u80b2\u89c6\u9891", Toast.LENGTH_LONG).show();
                            rejectedCount++;
                            rejectionReason += "2.\u9ea6\u514b\u98ce\u6388\u6743\u88ab\u62d2\u7edd\uff1b";
                        }
                    } else if (permissions[i].equals(mPermissions[2])) {
                        Log.e("permission", "\u5b58\u50a8\u5361\u8bfb\u5199\u6388\u6743\u88ab\u62d2\u7edd");
                        boolean prompt = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (prompt) {
                            Log.e("permission", "\u672a\u52fe\u9009\u4e0d\u518d\u63d0\u9192");
                            Toast.makeText(this, "\u62d2\u7edd\u8be5\u6743\u9650\u5219\u65e0\u6cd5\u5b8c\u6210\u9ec4\u75b8\u62cd\u7167", Toast.LENGTH_LONG).show();
                            rejectedCount++;
                            rejectionReason += "3.\u9ea6\u514b\u98ce\u6388\u6743\u88ab\u62d2\u7edd\uff1b";
                        }
                    }
                }
            }
            // With any counted denial, the reason is logged to the server at level 4 and
            // applyPermission asks again for the permissions still missing. That can repeat until
            // they are granted or permanently denied. With none counted, including when every
            // denial was permanent, the else branch runs.
            if (rejectedCount > 0) {
                //add log
                Util.addLogToServer(this, 4, "Permission\u88ab\u62d2\u7edd", "\u6709\u6743\u9650\u88ab\u7528\u6237\u62d2\u7edd", rejectionReason);
                applyPermission();
            } else {
                Log.e("permission", "\u540c\u610f\u6388\u6743");
                //创建根目录文件
                Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
                Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
            }
        }
    }
}
