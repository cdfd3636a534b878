/*
 * Screen that asks whether the user already owns a color card, then either moves on to user-info
 * entry or scans the card's code. The two choice buttons set mBtnStatus, and setPageShow turns
 * that value into button styles and the visible note panel, both on click and on every resume. The
 * confirm button passes through a runtime permission check before opening the scanner with request
 * 19116. That result is forwarded to the result screen with request 19117, and returning from
 * there opens EditUserInfoActivity and finishes this screen. The Controller listener registered in
 * onCreate must be removed in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.camera.ColorCardCodeDetectActivity;
import com.sytetec.nuzad.camera.ColorCardCodeResultActivity;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The same instance serves as click listener for all four buttons and as the Controller's UI event
 * listener.
 */
public class HaveColorCardActivity extends Activity implements UIEventListener, View.OnClickListener {

    private MobileApplication mApp;
    /**
     * Taken from the application in onCreate and needed there to register the finish-all listener,
     * and again in onDestroy to remove it.
     */
    private Controller mController;
    /**
     * Built only when getActionBar() returns non-null, so it can stay null.
     */
    private ActionBarView mActionBarView;

    /**
     * All four buttons share onClick, which tells them apart by view id.
     */
    private Button mBtnNotHaveCard, mBtnHaveCard, mBtnNext, mConfirmCard;
    private View mLayoutNotHaveCard;
    private View mLayoutHaveCard;

    private TextView mTvPrintColorCardNote, mTvDownloadColorCardNote, mTvEmailColorCardNote;

    /**
     * 0 means nothing chosen yet, 1 is the "no card" button and 2 is the "have card" button. Any
     * other value falls into the default branch of setPageShow. It is not kept in saved state, so
     * a recreated activity starts again at 0.
     */
    private int mBtnStatus = 0;

    // 动态申请所需权限
    private String[] mPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置3个小圆点在Toolbar之后一直显示
        Util.setOverflowShowingAlways(this);
        // The layout must be set before initController, because findViewById returns null without
        // it.
        setContentView(R.layout.activity_have_color_card);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();

        // 修改状态栏颜色
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        // initActionBar reads the optional "title" int extra from the intent that started this
        // activity.
        initActionBar();// 初始化ActionBar
        initController();

        // 注册UI事件监听
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    /**
     * 功能：初始化视图组件
     */
    private void initController() {

        // The casts assume these ids are Buttons in the layout. A missing id gives null and fails
        // at setOnClickListener below.
        mBtnNotHaveCard = (Button) findViewById(R.id.btn_not_have_color_card);
        mBtnHaveCard = (Button) findViewById(R.id.btn_have_color_card);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mConfirmCard = (Button) findViewById(R.id.btn_confirm_code);

        mLayoutNotHaveCard = findViewById(R.id.layout_not_have_color_card_note);
        mLayoutHaveCard = findViewById(R.id.layout_have_color_card_note);

        mTvDownloadColorCardNote = (TextView) findViewById(R.id.tv_download_color_card_note);
        mTvEmailColorCardNote = (TextView) findViewById(R.id.tv_email_color_card_note);
        mTvPrintColorCardNote = (TextView) findViewById(R.id.tv_print_color_card_note);

        // Html.fromHtml turns the <b> prefix of each note into a bold label.
        mTvDownloadColorCardNote.setText(Html.fromHtml("<b>下载打印</b>：将包含比色卡的高清图片下载并保存至手机相册，将图片文件按原尺寸彩色打印；（如果是彩色喷墨打印机推荐搭配A4相纸，如果是彩色激光打印机推荐搭配A4铜板纸）。"));
        mTvEmailColorCardNote.setText(Html.fromHtml("<b>电子邮件</b>：填写电子邮箱并提交，将会收到一封附件为比色卡高清图片的邮件（若长时间未收到邮件，请查看垃圾邮件）。"));
        mTvPrintColorCardNote.setText(Html.fromHtml("<b>注意</b>：若使用QQ或微信传送图片进行打印时，请一定要选择发送原图。"));

        mBtnNotHaveCard.setOnClickListener(this);
        mBtnHaveCard.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mConfirmCard.setOnClickListener(this);

    }

    /**
     * The chosen button gets the filled background with white text, and the other gets the hollow
     * style with blue text. For example, status 2 fills "have card" and shows only the have-card
     * note panel, while status 0 leaves both buttons hollow and both panels hidden.
     */
    private void setPageShow() {

        switch (mBtnStatus) {

            case 1:
                mBtnNotHaveCard.setBackgroundResource(R.drawable.btn_color_system_circle);
                mBtnNotHaveCard.setTextColor(getResources().getColor(R.color.btn_white));

                mBtnHaveCard.setBackgroundResource(R.drawable.btn_color_system_hollow2_circle);
                mBtnHaveCard.setTextColor(getResources().getColor(R.color.blue_bg));

                mLayoutNotHaveCard.setVisibility(View.VISIBLE);
                mLayoutHaveCard.setVisibility(View.GONE);

                break;
            case 2:

                mBtnNotHaveCard.setBackgroundResource(R.drawable.btn_color_system_hollow2_circle);
                mBtnNotHaveCard.setTextColor(getResources().getColor(R.color.blue_bg));

                mBtnHaveCard.setBackgroundResource(R.drawable.btn_color_system_circle);
                mBtnHaveCard.setTextColor(getResources().getColor(R.color.btn_white));

                mLayoutNotHaveCard.setVisibility(View.GONE);
                mLayoutHaveCard.setVisibility(View.VISIBLE);

                break;
            default:

                mBtnNotHaveCard.setBackgroundResource(R.drawable.btn_color_system_hollow2_circle);
                mBtnNotHaveCard.setTextColor(getResources().getColor(R.color.blue_bg));

                mBtnHaveCard.setBackgroundResource(R.drawable.btn_color_system_hollow2_circle);
                mBtnHaveCard.setTextColor(getResources().getColor(R.color.blue_bg));

                mLayoutNotHaveCard.setVisibility(View.GONE);
                mLayoutHaveCard.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks from views whose ids match no case are ignored.
        switch (view.getId()) {
            case R.id.btn_not_have_color_card:
                mBtnStatus = 1;
                setPageShow();
                break;
            case R.id.btn_have_color_card:
                mBtnStatus = 2;
                setPageShow();
                break;
            case R.id.btn_next:

                // 跳转用户信息填写页
                Intent phone = new Intent(this, EditUserInfoActivity.class);
                // finish() after starting the next screen removes this one from the back stack, so
                // back from user info does not return here.
                phone.putExtra("fromHome", true);
                startActivity(phone);
                finish();
                break;

            case R.id.btn_confirm_code:
                // The scanner is never started directly from here; applyPermission decides between
                // requesting permissions and launching it.
                applyPermission();
                break;
        }
    }

    /**
     * 获取扫一扫的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The platform delivers null data when the started activity sets no result intent, for
        // example when the user backs out of the scanner. resultCode is never checked, so any
        // non-null data is acted on.
        if (data == null) {
            return;
        }

        if (requestCode == 19116) {// 扫描比色卡二维码的结果

            Intent in = new Intent(this, ColorCardCodeResultActivity.class);
            in.putExtra("code", data.getStringExtra("code"));
            // Only an "input" extra of 1 adds a title resource for the result screen; any other
            // value sends no title extra.
            int fromeWhere = data.getIntExtra("input", 0);
            if (fromeWhere == 1) {
                in.putExtra("title", R.string.fragment_home_jaundice_take_photo2);
            }
            // Because of the null check above, the 19117 branch runs only if the result screen
            // returns a data intent. Otherwise this screen stays open.
            startActivityForResult(in, 19117);
        } else if (requestCode == 19117) {// 比色卡结果页返回后跳转用户信息填写页并退出
            Intent nextIntent = new Intent(this, EditUserInfoActivity.class);
            nextIntent.putExtra("fromHome", true);
            startActivity(nextIntent);
            finish();
        }
    }

    /**
     * Result code 19115 is a custom value, not RESULT_OK, so the caller must check for it
     * explicitly. goBack is only reached from the back key.
     */
    private void goBack(String beforeCode) {
        Intent data = new Intent();
        data.putExtra("code", beforeCode);
        setResult(19115, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplying the state on each resume restores the button styles after returning from
        // another screen.
        setPageShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消注册UI事件监听
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key, so the default finish never runs and goBack always
        // supplies the result. Status 1 sends the fixed literal as "code"; statuses 0 and 2 send
        // an empty string.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String beforeCode = mBtnStatus == 1 ? "否" : "";
            goBack(beforeCode);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleUIEvent(Message message) {
        // Only the finish-all event is handled; every other event is ignored.
        switch (message.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:

                finish();

                break;
            default:
                break;
        }
    }

    /**
     * 功能：初始化ActionBar，改变样式，达到自己的需求
     */
    private void initActionBar() {
        // getActionBar() returns null when the theme has no action bar, and then no custom title
        // view is installed.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            int bg = getIntent().getIntExtra("title", R.string.title_activity_have_color_card);
            actionBar.setTitle(bg);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            // The built-in title is hidden, so the title visible to the user comes from
            // mActionBarView below, with the same default resource.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(getIntent().getIntExtra("title", R.string.title_activity_have_color_card));
            mActionBarView.setLeftIcon(-1);
            actionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * 动态申请权限
     */
    public void applyPermission() {

        // Android 6.0以上版本动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only permissions not yet granted are collected. With camera granted and storage not,
            // just storage is requested.
            List<String> mPermissionList = new ArrayList<>();

            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }

            if (!mPermissionList.isEmpty()) {// 有未授予的权限

                // This loop only logs; index 0 of mPermissions is camera and index 1 is storage,
                // so reordering that array changes what these checks match.
                for (int i = 0; i < mPermissionList.size(); i++) {
                    if (mPermissionList.get(i).equals(mPermissions[0])) {
                        Log.e("permission", "动态申请相机权限");
                    } else if (mPermissionList.get(i).equals(mPermissions[1])) {
                        Log.e("permission", "动态申请存储卡读写权限");
                    }
                }

                // 请求权限方法
                String[] permissionArrays = mPermissionList.toArray(new String[mPermissionList.size()]);// 将List转为数组
                // Request code 123 must match the check in onRequestPermissionsResult, or the
                // answer is never handled.
                ActivityCompat.requestPermissions(this, permissionArrays, 123);
            } else {
                // 说明权限都已经通过，可以做你想做的事情去
                Log.e("permission", "相机权限已授权");
                Intent intent = new Intent(this, ColorCardCodeDetectActivity.class);
                // 扫描比色卡二维码
                startActivityForResult(intent, 19116);
            }
        } else {
            // Below Android 6.0 permissions are granted at install, so the scanner opens without a
            // runtime check.
            Intent intent = new Intent(this, ColorCardCodeDetectActivity.class);
            // 扫描比色卡二维码
            startActivityForResult(intent, 19116);
        }
    }

    // 权限申请的回调结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] gantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, gantResults);

        // If the permission dialog is interrupted, gantResults is empty, the count stays 0, and
        // the flow goes straight to the camera check below.
        if (requestCode == 123) {

            int hasDonePermission = 0;// 被拒绝但仍可再次申请的权限个数
            for (int i = 0; i < gantResults.length; i++) {
                if (gantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    if (permissions[i].equals(mPermissions[0])) {
                        Log.e("permission", "相机授权被拒绝");

                        // shouldShowRequestPermissionRationale returns false once the user has
                        // picked "don't ask again", so that denial adds nothing to the count.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {// 如果返回true，用于用户没勾选“不再提醒”的情况
                            Log.e("permission", "未勾选不再提醒");
                            Toast.makeText(this, "拒绝该权限则无法拍照识别比色卡", Toast.LENGTH_LONG).show();
                            hasDonePermission++;
                        }

                    } else if (permissions[i].equals(mPermissions[1])) {
                        Log.e("permission", "存储卡读写授权被拒绝");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {// 如果返回true，用于用户没勾选“不再提醒”的情况
                            Log.e("permission", "未勾选不再提醒");
                            Toast.makeText(this, "拒绝该权限则无法拍照识别比色卡", Toast.LENGTH_LONG).show();
                            hasDonePermission++;
                        }
                    }

                }

            }

            // Only denials for which the system still allows asking again are counted, so
            // permissions denied with "don't ask again" never trigger another request. When the
            // count is zero, the scanner opens only if camera permission has been granted.
            if (hasDonePermission > 0) {

                // applyPermission requests again whatever is still missing, so the dialog repeats
                // until each permission is granted or permanently denied.
                applyPermission();// 有授权申请被拒绝，则还要继续申请！

            } else if (ContextCompat.checkSelfPermission(this, mPermissions[0]) == PackageManager.PERMISSION_GRANTED) {

                // 用户同意授权
                Log.e("permission", "同意授权");
                // 新建图片及拍照文件夹
                Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
                // Only the camera grant is checked here. With camera granted and storage
                // permanently denied, the count is 0 and the scanner still opens.
                Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);

                Intent intent = new Intent(this, ColorCardCodeDetectActivity.class);
                // 扫描比色卡二维码
                startActivityForResult(intent, 19116);
            }

        }
    }
}
