/*
 * Screen where a doctor reviews and edits profile fields (name, region, hospital, department) and
 * submits a camera photo for verification. Each field row opens another activity, and onResume
 * re-reads the shared application state and preferences so edits made there show on return. The
 * verification status is a shared integer in Constants, cached in the APP_SET preferences, fetched
 * from the server by getIdentifyState and drawn by setIdentifyState, which also decides whether
 * the complete button, notes and an exit-to-login action appear. The camera flow runs
 * goto_identify_by_camera, then onActivityResult, then UploadIdentifyImg, which marks the status
 * pending on success. Permissions are requested at creation, and a dispatcher finish-all event
 * closes the screen.
 */
package com.sytetec.nuzad.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDoctorInfoActivity extends Activity implements UIEventListener {
    /**
     * True when launched with the fromHome extra: the back button is hidden, the completion
     * controls show, back needs a double press to exit, and setIdentifyState may close the screen
     * once status 2 is reached with complete info. setIdentifyState also turns it on when the
     * profile is incomplete.
     */
    private boolean bFromHome = false;
    private MobileApplication mApp;
    private Controller mController;
    private ActionBarView mActionBarView;

    private TextView mName;
    private View mNameLayout = null;
    private TextView mArea;
    private View mAreaLayout = null;
    private TextView mHospital;
    private View mHospitalLayout = null;
    private TextView mDepartment;
    private View mDepartmentLayout = null;
    private TextView mIdentifyState;
    private View mIdentifyLayout = null;
    private ImageView mIdentifyArrow;
    private Button btnComplete;
    private TextView tvNote;
    private TextView tvIdentifyNote;
    private SharedPreferences spAppSet;
    private SharedPreferences spUserSet;
    /**
     * Target file for the camera capture; it is also persisted under IdentifyImagePath in
     * spUserSet so onActivityResult can recover it.
     */
    private String strIdentifyImgPath;
    /**
     * Set after a successful capture so the next onResume skips its status refresh;
     * onActivityResult runs before onResume, and the upload callback redraws the status itself.
     */
    private Boolean bCameraReturned = false;
    /**
     * Server-supplied reason text shown for states 3 and 4 in place of the default strings when it
     * is not empty.
     */
    private String refuseContent = "";
    /**
     * Choice dialog opened from the identify row, dismissed when the camera action is taken.
     */
    private Dialog dialog = null;
    /**
     * Progress dialog shown during the upload and dismissed on both success and failure.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_edit_doctor_info_layout);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();

        spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        // Per-user preferences file named by the current mobile number, holding the pending image
        // path.
        spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        // The cached status is loaded first so setIdentifyState in onResume can draw something
        // before the server replies; 0 when nothing has been stored.
        Constants.iIdentificationState = spAppSet.getInt(Constants.DoctorIdentificationState, 0);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        //android6.0 添加权限申请部分
        applyPermission();

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // bFromHome must be read before initActionBar and initControl, since both branch on it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bFromHome = extras.getBoolean("fromHome", false);
        }

        // The action bar view must exist before setIdentifyState runs in onResume, because every
        // status except the default writes to mActionBarView.
        initActionBar();
        initControl();

        // Registered here and removed in onDestroy; the event is answered by handleUIEvent.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    /**
     * Replaces the standard action bar content with a custom ActionBarView whose title and left
     * button depend on how the screen was opened.
     */
    private void initActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(R.string.activity_edit_doctor_title);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            if (!bFromHome) {
                mActionBarView.setTitle(R.string.activity_edit_doctor_title);
                // The caller passes the string resource for the back label; -1 is passed when the
                // extra is absent.
                mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
                mActionBarView.setLeftClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                // Opened as a mandatory step: a different title and -1 as the left icon, with no
                // finish listener installed, unlike the other branch.
                mActionBarView.setTitle(R.string.activity_input_user_info_title);
                mActionBarView.setLeftIcon(-1);
            }
            bar.setCustomView(mActionBarView);
        }
    }

    private void initControl() {
        tvNote = (TextView) findViewById(R.id.tv_doctor_info_edit_note);
        tvIdentifyNote = (TextView) findViewById(R.id.tv_doctor_identify_note);
        btnComplete = (Button) findViewById(R.id.btn_doctor_info_complete);
        // Completion note and button are hidden by the layout unless opened from home;
        // setIdentifyState can also reveal them later.
        if (bFromHome) {
            tvNote.setVisibility(View.VISIBLE);
            btnComplete.setVisibility(View.VISIBLE);
        }
        btnComplete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckDoctorInfo returns 0 when the profile is complete; any other value is
                // passed straight to the toast as a string resource id. With a complete profile, a
                // warning appears unless the cached status is 1 or 2.
                int resultCode = mApp.CheckDoctorInfo();
                if (resultCode != 0) {
                    Toast.makeText(EditDoctorInfoActivity.this, resultCode, Toast.LENGTH_SHORT).show();
                } else if (Constants.iIdentificationState != 1 && Constants.iIdentificationState != 2) {
                    Toast.makeText(EditDoctorInfoActivity.this, R.string.activity_edit_doctor_info_error_identify, Toast.LENGTH_SHORT).show();
                }
                // Runs whatever the checks found, so the server status is re-fetched and
                // setIdentifyState can close the screen when status is 2, the profile is complete
                // and bFromHome is set.
                getIdentifyState();
            }
        });

        mName = (TextView) findViewById(R.id.tv_name);
        mName.setText(mApp.getDoctorInfo().DoctorName);
        mNameLayout = findViewById(R.id.layout_name);
        mNameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name editor receives type 1 and the current text so it can prefill; the
                // result comes back through the application state read in onResume.
                Intent intent = new Intent(EditDoctorInfoActivity.this, EditInfoActivity.class);
                intent.putExtra("title", R.string.activit_brithday_name);
                intent.putExtra("type", 1);
                intent.putExtra("content", mName.getText().toString());
                intent.putExtra("backTitle", R.string.activity_edit_doctor_title);
                startActivity(intent);
            }
        });

        mArea = (TextView) findViewById(R.id.tv_region);
        mArea.setText(spAppSet.getString(Constants.AreaName, ""));
        mAreaLayout = findViewById(R.id.layout_region);
        mAreaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Region picker, launched with type 200; the same value is sent to the hospital
                // picker.
                Intent intent = new Intent(EditDoctorInfoActivity.this, ProvinceActivity.class);
                intent.putExtra("backTitle", R.string.activity_edit_doctor_title);
                intent.putExtra("type", 200);
                startActivity(intent);
            }
        });

        mHospital = (TextView) findViewById(R.id.tv_hospital);
        mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
        mHospitalLayout = findViewById(R.id.layout_hospital);
        mHospitalLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hospital can only be chosen after a region: an empty AreaId or the text "0"
                // counts as none, and the AreaId is sent as CityID.
                if (Util.isEmpty(mApp.getDoctorInfo().AreaId) || mApp.getDoctorInfo().AreaId.equals("0")) {
                    Toast.makeText(EditDoctorInfoActivity.this, R.string.select_area_first, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(EditDoctorInfoActivity.this, HospitalActivity.class);
                    intent.putExtra("CityID", mApp.getDoctorInfo().AreaId);
                    Log.e("Hospital Issue", "<<<Hosp>>>:Send City ID = " + mApp.getDoctorInfo().AreaId);
                    intent.putExtra("type", 200);
                    startActivity(intent);
                }
            }
        });

        mDepartment = (TextView) findViewById(R.id.tv_doct);
        mDepartmentLayout = findViewById(R.id.layout_doct);
        // Department name is looked up in the local database by id; if no row matches, the text
        // keeps its layout value.
        DepartmentItem deptmItem = mApp.getController().getDBController().getDepartmentById(mApp.getDoctorInfo().DepartmentId);
        if (deptmItem != null) {
            mDepartment.setText(deptmItem.DepartmentName);
        }
        mDepartmentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditDoctorInfoActivity.this, DepartmentActivity.class);
                intent.putExtra("backTitle", R.string.activity_edit_doctor_title);
                startActivity(intent);

            }
        });

        mIdentifyState = (TextView) findViewById(R.id.tv_identify_state);
        mIdentifyLayout = findViewById(R.id.layout_identify);
        mIdentifyArrow = (ImageView) findViewById(R.id.iv_identify_arrow);
        // setIdentifyState disables this row in states 1 and 2, so the dialog only opens in states
        // 0, 3, 4 or unknown values.
        mIdentifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开相机界面，拍摄医生证件照片，并提交到服务器等待验证
                dialog = DialogUtil.showDialogDoctorIdentificationByCamera(EditDoctorInfoActivity.this, goto_identify_by_camera);
            }
        });
    }

    /**
     * Draws Constants.iIdentificationState: 0 and values outside 0 to 4 invite verification, 1
     * uses the pending strings, 2 the verified strings, 3 the reject strings and 4 the re-identify
     * strings. CheckDoctorInfo is evaluated once up front and steers the button and notes for
     * states 1 and 2.
     */
    private void setIdentifyState() {
        int resultCode = mApp.CheckDoctorInfo();
        switch (Constants.iIdentificationState) {
            case 0:
                mActionBarView.setRightIcon(-1);
                mIdentifyState.setText(R.string.doctor_goto_identification);
                mIdentifyArrow.setVisibility(View.VISIBLE);
                mIdentifyLayout.setEnabled(true);

                break;
            case 1:
                mActionBarView.setRightIcon(-1);
                mIdentifyState.setText(R.string.me_doctor_identification_ing);
                mIdentifyArrow.setVisibility(View.INVISIBLE);
                mIdentifyLayout.setEnabled(false);
                // Pending with an incomplete profile: keep the complete button and note visible
                // and set bFromHome, so back needs a double press and a later state 2 with
                // complete info finishes the screen.
                if (resultCode != 0) {
                    btnComplete.setVisibility(View.VISIBLE);
                    tvNote.setVisibility(View.VISIBLE);
                    tvIdentifyNote.setVisibility(View.GONE);
                    bFromHome = true;
                } else {
                    btnComplete.setVisibility(View.GONE);
                    tvNote.setVisibility(View.GONE);
                    tvIdentifyNote.setVisibility(View.VISIBLE);
                    tvIdentifyNote.setTextColor(getResources().getColor(R.color.blue_bg));
                    tvIdentifyNote.setText(R.string.activity_edit_doctor_identify_note);
                }
                break;
            case 2:
                mActionBarView.setRightIcon(-1);
                mIdentifyState.setText(R.string.me_doctor_identification_yes);
                mIdentifyArrow.setVisibility(View.INVISIBLE);
                mIdentifyLayout.setEnabled(false);
                if (resultCode != 0) {
                    btnComplete.setVisibility(View.VISIBLE);
                    tvNote.setVisibility(View.VISIBLE);
                    tvIdentifyNote.setVisibility(View.GONE);
                    bFromHome = true;
                } else if (bFromHome) {
                    finish();
                }
                break;
            case 3:
                mIdentifyState.setText(R.string.me_doctor_identification_reject);
                mIdentifyArrow.setVisibility(View.VISIBLE);
                mIdentifyLayout.setEnabled(true);
                btnComplete.setVisibility(View.VISIBLE);
                tvNote.setVisibility(View.VISIBLE);
                tvIdentifyNote.setVisibility(View.VISIBLE);
                tvIdentifyNote.setTextColor(getResources().getColor(R.color.camera_red));
                if (Util.isEmpty(refuseContent)) {
                    tvIdentifyNote.setText(R.string.doctor_identify_refused);
                } else {
                    tvIdentifyNote.setText(refuseContent);
                }

                // Rejected: the right action bar slot becomes an exit button that logs out after a
                // two-button confirmation.
                mActionBarView.setRightText(R.string.activity_edit_doctor_exit);
                mActionBarView.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.showDialogTwoBtn(EditDoctorInfoActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logout clears the role and all cached profiles, closes and
                                // forgets the main screen, disconnects the IM engine and blanks
                                // the stored user id and mobile before opening the login screen
                                // and finishing this one.
                                mApp.setRoleType(Constants.USER_TYPE_UNKNOW);
                                mApp.setBabyInfo(null);
                                mApp.setDoctorInfo(null);
                                mApp.setUserInfo(null);
                                if (mApp.getMainActivity() != null) {
                                    mApp.getMainActivity().finish();
                                }

                                mApp.setMainActivity(null);

                                mApp.getIMEngine().disConnect();

                                Constants.strMyInfoId = "";
                                Constants.strMyMobile = "";

                                Intent intent = new Intent(EditDoctorInfoActivity.this, LoginActivity.class);
                                startActivity(intent);

                                finish();
                            }
                        });
                    }
                });
                break;
            case 4:
                // Same handling as state 3 with the re-identify default text; its exit handler
                // repeats the same logout steps.
                mIdentifyState.setText(R.string.me_doctor_identification_re_identify);
                mIdentifyArrow.setVisibility(View.VISIBLE);
                mIdentifyLayout.setEnabled(true);
                btnComplete.setVisibility(View.VISIBLE);
                tvNote.setVisibility(View.VISIBLE);
                tvIdentifyNote.setVisibility(View.VISIBLE);
                tvIdentifyNote.setTextColor(getResources().getColor(R.color.camera_red));
                if (Util.isEmpty(refuseContent)) {
                    tvIdentifyNote.setText(R.string.doctor_identify_re_identify);
                } else {
                    tvIdentifyNote.setText(refuseContent);
                }

                mActionBarView.setRightText(R.string.activity_edit_doctor_exit);
                mActionBarView.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.showDialogTwoBtn(EditDoctorInfoActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mApp.setRoleType(Constants.USER_TYPE_UNKNOW);
                                mApp.setBabyInfo(null);
                                mApp.setDoctorInfo(null);
                                mApp.setUserInfo(null);

                                if (mApp.getMainActivity() != null) {
                                    mApp.getMainActivity().finish();
                                }
                                mApp.setMainActivity(null);

                                mApp.getIMEngine().disConnect();

                                Constants.strMyInfoId = "";
                                Constants.strMyMobile = "";

                                Intent intent = new Intent(EditDoctorInfoActivity.this, LoginActivity.class);
                                startActivity(intent);

                                finish();
                            }
                        });
                    }
                });
                break;
            // Only the identify row is reset here; button, notes and action bar keep whatever an
            // earlier call set.
            default:
                mIdentifyState.setText(R.string.doctor_goto_identification);
                mIdentifyArrow.setVisibility(View.VISIBLE);
                mIdentifyLayout.setEnabled(true);
                break;
        }
    }

    /**
     * Asks the server for this doctor's verification status, sending the parameters rendered as a
     * string. Only ResultType 1 updates the status; any other type resets the row to the invite
     * text without changing the cached value.
     */
    private void getIdentifyState() {
        RequestParams params = new RequestParams();
        params.put("DoctorInfoId", mApp.getDoctorInfo().DoctorInfoId);
        HttpPostRequest.post(this, "DoctorInfos.GetDoctorAuthenticationStatus", params.toString(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    int resultType = Integer.valueOf(object.getString("ResultType"));
                    if (resultType == 1) {
                        JSONObject data = new JSONObject(object.getString("ResultData"));
                        refuseContent = data.getString("content");
                        // The literal text "null" counts as verified: status "null" gives 2,
                        // status "3" gives 3. The value is cached so the next start can draw it at
                        // once.
                        Constants.iIdentificationState = data.getString("status").equals("null") ? 2 : Integer.valueOf(data.getString("status"));
                        spAppSet.edit().putInt(Constants.DoctorIdentificationState, Constants.iIdentificationState).commit();

                        // setIdentifyState may call finish from here, after the response arrives.
                        setIdentifyState();
                    } else {
                        mIdentifyState.setText(R.string.doctor_goto_identification);
                        mIdentifyArrow.setVisibility(View.VISIBLE);
                        mIdentifyLayout.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged; a ResultData without content or status also
                    // ends here, because getString throws before the status changes.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Shared by the identify dialog's camera action; it dismisses that dialog, then starts a
     * full-size capture into a new file.
     */
    private OnClickListener goto_identify_by_camera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // only handled for role type 1
            if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Capture only proceeds with external storage mounted; otherwise a toast asks for
                // the card and nothing else happens.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
                    // File name is "ia" plus the current timestamp, so captures at different times
                    // write to different files.
                    strIdentifyImgPath = Constants.LOCAL_PARAM_CAMERA_DIR + "/ia" + Util.getCurrentTimeStamp() + ".jpg";
                    // commit writes synchronously, so the path is on disk before the camera app
                    // takes over.
                    spUserSet.edit().putString(Constants.IdentifyImagePath, strIdentifyImgPath).commit();
                    Intent iCmrCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // From API 24 a file Uri cannot be handed to another app, so a FileProvider
                    // content Uri is used and write access is granted to the camera app.
                    if (Build.VERSION.SDK_INT >= 24) {
                        iCmrCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), "com.sytetec.nuzad.provider",
                                new File(strIdentifyImgPath)));
                        iCmrCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        iCmrCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strIdentifyImgPath)));
                    }
                    startActivityForResult(iCmrCapture, DOCTOR_IDENTIFY_BY_CAMERA);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.im_be_sure_insert_sdcard, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Used both as the camera request code and as the permission request code; the two come back
     * through different callbacks.
     */
    static final int DOCTOR_IDENTIFY_BY_CAMERA = 123;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DOCTOR_IDENTIFY_BY_CAMERA:
                // Only RESULT_OK continues; on cancel bCameraReturned stays false, so onResume
                // refreshes the status as usual.
                if (resultCode == RESULT_OK)//判断返回的状态是不是修改成功
                {
                    bCameraReturned = true;
                    Toast.makeText(this, R.string.submitting, Toast.LENGTH_SHORT).show();
                    Log.e("DoctorIdentify", "Return Image Path = " + (Util.isEmpty(strIdentifyImgPath) ? "NULL" : strIdentifyImgPath));
                    // The field is replaced by the preference copy written before the capture,
                    // which still holds the path if the field was lost while the camera app was in
                    // front.
                    strIdentifyImgPath = spUserSet.getString(Constants.IdentifyImagePath, "");
                    Log.e("DoctorIdentify", "Local Image Path = " + (Util.isEmpty(strIdentifyImgPath) ? "NULL" : strIdentifyImgPath));
                    // The capture is scaled to fit 1280 by 1280 and written back over the same
                    // file before it is uploaded.
                    Util.saveImage(Util.compressImgFromFile(strIdentifyImgPath, 1280, 1280), strIdentifyImgPath, true);
                    UploadIdentifyImg();
                }
                break;
        }
    }

    /**
     * Sends the doctor id and the image as a file field behind a progress dialog. ResultType 1
     * sets status 1, caches it and redraws, which disables the identify row; other types, a null
     * body or bad JSON show an error toast. RequestParams.put with a File throws
     * FileNotFoundException for a missing file, caught below before any dialog appears.
     */
    private void UploadIdentifyImg() {
        try {
            File file = new File(strIdentifyImgPath);
            RequestParams params = new RequestParams();
            params.put("doctorId", mApp.getDoctorInfo().DoctorInfoId);
            params.put("qualificationFile", file);
            mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);

            HttpPostRequest.post(EditDoctorInfoActivity.this, "https://api.service.example/API/Nuzad/UploadDoctorQualification", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (responseBody == null) {
                        Toast.makeText(EditDoctorInfoActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(new String(responseBody));
                        int resultType = Integer.valueOf(object.getString("ResultType"));
                        if (resultType == 1) {
                            Constants.iIdentificationState = 1;
                            spAppSet.edit().putInt(Constants.DoctorIdentificationState, Constants.iIdentificationState).commit();
                            setIdentifyState();
                            Toast.makeText(EditDoctorInfoActivity.this, R.string.upload_img_succeed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(EditDoctorInfoActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(EditDoctorInfoActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(EditDoctorInfoActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(EditDoctorInfoActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //没有从相机返回时，尝试重新绘制状态
        if (!bCameraReturned) {
            setIdentifyState();
            getIdentifyState();
        } else {
            bCameraReturned = false;
        }

        // Re-reads fields that child activities may have changed; the department id comes from the
        // database copy of the doctor info.
        if (mApp.getDoctorInfo() != null) {
            mName.setText(mApp.getDoctorInfo().DoctorName);
            mArea.setText(spAppSet.getString(Constants.AreaName, ""));
            mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
            String id = mController.getDBController().getDoctorInfo().DepartmentId;
            DepartmentItem deptmItem = mApp.getController().getDBController().getDepartmentById(id);
            if (deptmItem != null) {
                mDepartment.setText(deptmItem.DepartmentName);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show it.
     */
    private long mLastTimeMillis = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Double back to exit when opened from home: a press at 10000 ms shows the hint, a second
        // at 11500 ms is within 2000 ms and exits, while one at 13000 ms only shows the hint
        // again.
        if (bFromHome && keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mLastTimeMillis) > 2000) {
                mLastTimeMillis = System.currentTimeMillis();
                Toast.makeText(this, R.string.activity_main_exit_confirm, Toast.LENGTH_SHORT).show();
            } else {
                exitApp();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Broadcasts finish-all, which also reaches this screen through handleUIEvent, then after 300
     * ms closes the database and kills the process, leaving time for the screens to finish first.
     */
    public void exitApp() {
        mApp.getDispatcher().sendMessage(mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY));

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mController.getDBController().closeDB();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.gc();
            }
        }, 300);
    }

    /**
     * Only the finish-all event is handled; any other message is ignored.
     */
    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }

    //android 6.0运行时权限申请
    private String[] mPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * On API 23 and later, collects the entries of mPermissions not yet granted and requests them
     * together with request code 123; below 23 nothing happens. The loop over the missing list
     * only logs which ones were absent.
     */
    public void applyPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            //PackageManager.PERMISSION_GRANTED 值表示已授权；  PackageManager.PERMISSION_GRANTED 值为0， PackageManager.PERMISSION_DENIED 值为-1
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }
            if (!mPermissionList.isEmpty()) {
                for (int i = 0; i < mPermissionList.size(); i++) {
                    if (mPermissionList.get(i).equals(mPermissions[0])) {
                        Log.e("permission", "\u52a8\u6001\u7533\u8bf7\u76f8\u673a\u6743\u9650");
                    } else if (mPermissionList.get(i).equals(mPermissions[1])) {
                        Log.e("permission", "\u52a8\u6001\u7533\u8bf7\u9ea6\u514b\u98ce\u6743\u9650");
                    } else if (mPermissionList.get(i).equals(mPermissions[2])) {
                        Log.e("permission", "\u52a8\u6001\u7533\u8bf7\u5b58\u50a8\u5361\u8bfb\u5199\u6743\u9650");
                    }
                }
                ActivityCompat.requestPermissions(this,
                        mPermissionList.toArray(new String[mPermissionList.size()]), DOCTOR_IDENTIFY_BY_CAMERA);
            } else {//申请的权限全部允许
                Log.e("permission", "\u76f8\u673a\u3001\u9ea6\u514b\u98ce\u548c\u5b58\u50a8\u5361\u8bfb\u5199\u6743\u9650\uff0c\u90fd\u5df2\u6388\u6743");
            }
        }
    }

    //判断是否所有的权限都已经授予了
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // lose counts denials for which shouldShowRequestPermissionRationale is still true,
        // meaning the user can be asked again; any such denial triggers applyPermission, which
        // requests only what is still missing. Example: camera denied with rationale true and
        // storage granted gives lose 1 and a new request for camera alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == DOCTOR_IDENTIFY_BY_CAMERA) {
            int lose = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(mPermissions[0])) {
                        Log.e("permission", "\u76f8\u673a\u6388\u6743\u88ab\u62d2\u7edd");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            Log.e("permission", "\u672a\u52fe\u9009\u4e0d\u518d\u63d0\u9192");
                            Toast.makeText(this, "\u62d2\u7edd\u8be5\u6743\u9650\u5219\u65e0\u6cd5\u5b8c\u6210\u8ba4\u8bc1", Toast.LENGTH_LONG).show();
                            lose++;
                        }
                    } else if (permissions[i].equals(mPermissions[1])) {
                        Log.e("permission", "\u9ea6\u514b\u98ce\u6388\u6743\u88ab\u62d2\u7edd");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            Log.e("permission", "\u672a\u52fe\u9009\u4e0d\u518d\u63d0\u9192");
                            Toast.makeText(this, "\u62d2\u7edd\u8be5\u6743\u9650\u5219\u65e0\u6cd5\u5f55\u5236\u8111\u53d1\u80b2\u89c6\u9891", Toast.LENGTH_LONG).show();
                            lose++;
                        }
                    } else if (permissions[i].equals(mPermissions[2])) {
                        Log.e("permission", "\u5b58\u50a8\u5361\u8bfb\u5199\u6388\u6743\u88ab\u62d2\u7edd");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            Log.e("permission", "\u672a\u52fe\u9009\u4e0d\u518d\u63d0\u9192");
                            Toast.makeText(this, "\u62d2\u7edd\u8be5\u6743\u9650\u5219\u65e0\u6cd5\u5b8c\u6210\u9ec4\u75b8\u62cd\u7167", Toast.LENGTH_LONG).show();
                            lose++;
                        }
                    }
                }
            }
            // lose is also 0 when every denial no longer offers a rationale or when grantResults
            // is empty, as on a cancelled request, so the folders are created in those cases too.
            if (lose > 0) {//如果有没有被允许的
                applyPermission();//弹框让用户同意
            } else {
                Log.e("permission", "\u540c\u610f\u6388\u6743");
                Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
                Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
            }
        }
    }
}
