/*
 * Shows a colour card image downloaded over HTTP and lets the user save it to local storage from
 * the action bar. onCreate inflates the layout, binds the views, starts the download and registers
 * for the finish-all UI event, which onDestroy unregisters. The download callback fills mBitmap
 * and reveals the image; the save button reads both, checks the SD card, then goes through
 * applyPermission and onRequestPermissionsResult before saveImage writes the file and asks the
 * media scanner to index it.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Implements UIEventListener so the Controller can close this screen when it dispatches the
 * finish-all event.
 */
public class DownloadBisekaActivity extends Activity implements UIEventListener {

    // 自定义ActionBar视图
    private ActionBarView mActionBarView;
    // 全局变量
    private MobileApplication mApp;
    // 消息控制对象
    private Controller mController;

    // 比色卡
    private ImageView mBiseka;

    /**
     * Set only in the download success callback, so it stays null until an image arrives or when
     * the bytes fail to decode; the save path refuses to run while it is null.
     */
    private Bitmap mBitmap;

    // 进度条
    private ProgressListBar mProgressListBar;

    // 添加一个需要申请的权限
    private String[] mPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设定显示按钮
        Util.setOverflowShowingAlways(DownloadBisekaActivity.this);

        // The layout must be set before initControl, because findViewById only finds views once
        // the content view exists.
        setContentView(R.layout.activity_download_biseka_layout);

        // 初始化全局变量
        mApp = (MobileApplication) getApplication();
        // Kept in a field so that onDestroy can unregister the same listener that onCreate
        // registers.
        mController = mApp.getController();

        // 设置对应的StatusBar
        Util.setToolbar(DownloadBisekaActivity.this,
                getResources().getColor(R.color.blue_bg));

        // 设置ActionBar
        initActionBar();

        // 初始化Control
        initControl();

        // 下载比色卡图片
        downloadColorCard();

        // 添加对应的UI事件监听
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);

    }

    // 下载比色卡
    private void downloadColorCard() {
        // 显示进度条
        mProgressListBar.setVisibility(View.VISIBLE);
        // The card stays GONE until a download succeeds, and the save button treats GONE as
        // "nothing to save".
        mBiseka.setVisibility(View.GONE);
        String strRequestURL = "https://api.colorcard-host.example/API/Nuzad/DownloadCard/"
                + Constants.strMyMobile;

        HttpPostRequest.get(DownloadBisekaActivity.this, strRequestURL,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // 关闭进度条
                        DialogUtil.dismiss(mProgressListBar);
                        // An empty body leaves the card hidden, so a later save tap shows the
                        // download error toast.
                        if (responseBody == null) {
                            return;
                        }

                            // BitmapFactory returns null for bytes it cannot decode; the card then
                            // becomes visible but empty, and saving is still refused because
                            // mBitmap is null.
                            mBitmap = BitmapFactory
                                    .decodeStream(new ByteArrayInputStream(
                                            responseBody));
                            mBiseka.setVisibility(View.VISIBLE);
                            mBiseka.setImageBitmap(mBitmap);

                    }

                    // Failures dismiss the progress bar, keep the card hidden and tell the user.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // The card is left GONE here, so the save button keeps reporting the
                        // download error.
                        DialogUtil.dismiss(mProgressListBar);
                        Toast.makeText(DownloadBisekaActivity.this,
                                R.string.activity_dowload_biseka_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    // 设置Header
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_dowload_biseka_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            // 设置自定义的Aciton Bar View
            actionBar.setDisplayShowCustomEnabled(true);

            // 获取ActionBar的布局
            mActionBarView = new ActionBarView(this);

            // 设置Action Bar
            mActionBarView.setTitle(R.string.activity_dowload_biseka_title);
            // When the caller passes no "backTitle" extra, -1 is handed to the action bar view.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));

            mActionBarView.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The left button only closes this screen; it does not cancel the running
                    // request.
                    finish();
                }
            });
            mActionBarView
                    .setRightText(R.string.activity_dowload_biseka_menu_save);
            // 设置事件监听
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Both checks are needed: for example, after a null response the card is GONE,
                    // and after an undecodable one mBitmap is null.
                    if (mBiseka.getVisibility() != View.GONE && mBitmap != null) {
                        // The SD card is checked before asking for permission, so the user is not
                        // prompted when there is nowhere to save.
                        if (!Util.hasSDCard()) {
                            Toast.makeText(
                                    DownloadBisekaActivity.this,
                                    R.string.activity_dowload_biseka_save_error01,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 检查权限后保存
                        applyPermission();
                    } else {
                        Toast.makeText(DownloadBisekaActivity.this,
                                R.string.activity_dowload_biseka_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // 设置自定义的Action Bar
            actionBar.setCustomView(mActionBarView);
        }
    }

    private void saveImage() {
        // 图片保存至本地中
        if (Util.saveImage(mBitmap)) {

            // The media scanner is pointed at this fixed file name under LOCAL_PARAM_IMAGE_DIR.
            final String bitmapToNmedia =Constants.LOCAL_PARAM_IMAGE_DIR+"/ColorCard.jpg";

            Toast.makeText(DownloadBisekaActivity.this,
                    getString(R.string.activity_dowload_biseka_save_completed),
                    Toast.LENGTH_LONG).show();
            // 通知媒体库扫描新图片
            MediaScannerConnection.scanFile(DownloadBisekaActivity.this, new String[] { bitmapToNmedia}, null, new MediaScannerConnection.OnScanCompletedListener() {
                // Nothing is done once the scan completes; the success toast has already been
                // shown.
                @Override
                public void onScanCompleted(String path, Uri nm) {

                }
            });
        } else {
            Toast.makeText(DownloadBisekaActivity.this,
                    R.string.activity_dowload_biseka_save_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run before downloadColorCard, which changes the visibility of both views.
     */
    private void initControl() {
        // 比色卡
        mBiseka = (ImageView) findViewById(R.id.ic_biseka);

        mProgressListBar = (ProgressListBar) findViewById(R.id.progressbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes any open soft keyboard whenever the screen loses focus.
        super.onPause();

        // 隐藏键盘
        Util.closeInputKeyboard(DownloadBisekaActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the Controller does not
        // keep sending events to a destroyed activity.
        super.onDestroy();

        // 删除事件监听
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    /* 界面事件处理 */
    @Override
    public void handleUIEvent(Message message) {
        // Only the finish-all event is handled; any other message is ignored.
        switch (message.what) {

            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY: {
                // 关闭当前页面
                finish();
            }
            break;

        }
    }
    // 检查权限
    public void applyPermission()
    {
        // Runtime permissions exist only from Android M onward; on earlier versions the permission
        // is granted at install time, so saving proceeds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int i = 0;
            List<String> mPermissionList = new ArrayList<>();
            // Collects every permission in mPermissions that is not yet granted, so only those are
            // requested.
            while (i < mPermissions.length)
            {
                if (ContextCompat.checkSelfPermission(DownloadBisekaActivity.this, mPermissions[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    mPermissionList.add(mPermissions[i]);
                }
                i++;
            }
            if (!mPermissionList.isEmpty())
            {//存在未授予的权限，需要申请
                for (i = 0; i < mPermissionList.size(); i++)
                {
                    // This loop only logs when the storage permission is among those requested.
                    if(mPermissionList.get(i).equals(mPermissions[0]))
                        Log.e("permission","动态申请存储卡读写权限");
                }
                // The request runs asynchronously and its result comes to
                // onRequestPermissionsResult, which matches the request code 123, so saveImage is
                // not called on this path.
                ActivityCompat.requestPermissions(DownloadBisekaActivity.this, mPermissionList.toArray(new String[mPermissionList.size()]), 123);
            } else
            {//请求的权限组都已经被授权了
                Log.e("permission","存储卡读写权限已授权");
                saveImage();
            }
        }
        else
        {// 低版本系统安装时已授权
            saveImage();
        }
    }
    // 用户权限 申请 的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode==123){
            int i=0;
            int Flag=0;
            //申请权限队列 遍历
            for(i=0;i<grantResults.length;i++) {
                //拒绝授予权限
                if (grantResults[i] != 0) {
                    //找到对应的那个权限
                    if(permissions[i].equals(mPermissions[0])){                                     //存储卡读写权限被拒绝授权
                        Log.e("permission","存储卡读写授权被拒绝");
                                            /*
                                            **用户拒绝授予权限后，并点击  不再提示权限
                                            shouldShowRequestPermissionRationale为false时，
                                            当用户点击拒绝授权但未点击不再提示权限时为true，
                                            授予权限时返回false
                                             */
                        if(ActivityCompat.shouldShowRequestPermissionRationale(DownloadBisekaActivity.this,permissions[i])){
                            Log.e("permission","未勾选不再提醒");
                            Toast.makeText(DownloadBisekaActivity.this, "拒绝该权限则无法完成黄疸拍照", Toast.LENGTH_LONG).show();            //再次提醒
                            Flag++;
                        }
                    }
                }
            }
            // If, for example, the storage permission was denied once with the rationale still
            // allowed, Flag is 1 and applyPermission checks again and shows the request dialog
            // again.
            if(Flag>0){
                applyPermission();//递归处理权限的申请
            }
            else{//同意授权
                // Flag stays 0 both when every result is granted and when a denied permission
                // returns false from the rationale check; both cases reach this branch.
                Log.e("permission","同意授权");
                // Both image folders are created before saving, so that saveImage has a directory
                // to write into.
                Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
                Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
                saveImage();
            }
        }
    }
}
