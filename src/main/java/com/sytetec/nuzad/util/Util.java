/*
 * Collects static helpers used across the app: input checks, date and version text, device id,
 * network and file operations, bitmap loading and saving, window and screen measurements, and two
 * server calls whose results the caller never sees. addLogToServer and updateAppVersion read the
 * current user from Constants.strMyMobile, and updateAppVersion also reads strMyInfoId, so both
 * must be set before either call. updateAppVersion writes its result into the preferences file
 * named by that mobile number. The file helpers share createNewFolder, copyStream and closeQuietly
 * to create parent directories, copy in 8 KB chunks and close streams, only printing close errors.
 */
package com.sytetec.nuzad.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.HttpsPostConstants;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 通用工具类：字符串/日期/版本/设备号/网络/文件/图片/界面等静态方法
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * 日志签名里用的地址，与GetTokenSingleton.gotoLogin签名用的地址相同，
     * 这样服务端对所有日志用同一种方法验签。
     */
    private static final String ADD_LOG_URL = "https://api.service.example/api/sys/applog";

    // 11位手机号：1开头，第二位3-9
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Milliseconds in 24 hours, the divisor dateDiff uses to turn a time difference into whole
     * days.
     */
    private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * null或长度为0时返回true。
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 沉浸状态栏：把状态栏设为给定颜色（ARGB）。
     */
    public static void setToolbar(Activity activity, int color) {
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // The translucent-status flag must be cleared and the system-bar-background flag set
            // for the window to paint the color passed to setStatusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * 有实体菜单键的手机也在Action Bar上显示溢出菜单按钮。
     */
    public static void setOverflowShowingAlways(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // Uses reflection on the private static field sHasPermanentMenuKey; setting it to
            // false makes the framework act as if there were no hardware menu key. Any failure,
            // such as the field not existing, is only printed and the default behavior remains.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭软键盘。
     */
    public static void closeInputKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // When no view has focus, the decor view's window token is used so the keyboard can still
        // be hidden.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * dp转px。
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 10 dp
        // at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 给定日期("yyyy-MM-dd"，后面多余的字符不看)到今天相差的天数：今天0，昨天1，前天2……
     * 日期解析不了时返回Integer.MAX_VALUE，调用方就不显示“N天前”。
     */
    public static int dateDiff(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            Date date = sdf.parse(strDate);
            // Formatting and re-parsing the current time drops the time of day, so both dates are
            // midnights. The rounded difference is positive for past dates and negative for future
            // ones, e.g. a 71-hour gap across a clock change is 2.96 days and rounds to 3.
            Date today = sdf.parse(sdf.format(new Date()));
            // 按天四舍五入，夏令时前后相差的一小时不影响结果
            return (int) Math.round((today.getTime() - date.getTime()) / (double) ONE_DAY_MS);
        } catch (ParseException e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 新建目录（含上级目录），已存在时什么也不做。
     */
    public static void createNewFolder(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 当前是否有可用网络。
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and having no active network both count as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 写应用日志到服务器（api/sys/applog），结果不处理。
     * 参数与GetTokenSingleton.gotoLogin相同：Mobile、AppVersion、LogLevel、LogType、LogName、
     * LogContent、Timestamp(秒)，Sign = SHA1(手机号 + 版本 + 日志类型 + 时间戳 + 日志地址)。
     *
     * @param logLevel 日志级别，如2一般信息、4错误
     * @param logType  日志类型，如Constants.LogType_Token
     * @param logName  日志标题
     * @param content  日志内容
     */
    public static void addLogToServer(Context context, int logLevel, String logType, String logName, String content) {
        // Only versionName is sent and signed here, unlike getVersion, which also appends
        // versionCode.
        String strCurVersion = getOnlyVersion(context);
        // Seconds since the epoch. The same value goes into Timestamp and into the signed string,
        // so the server can rebuild Sign from the parameters.
        long timestamp = System.currentTimeMillis() / 1000;
        RequestParams params = new RequestParams();
        params.put("Mobile", Constants.strMyMobile);
        params.put("AppVersion", strCurVersion);
        params.put("LogLevel", logLevel);
        params.put("LogType", logType);
        params.put("LogName", logName);
        params.put("LogContent", content);
        params.put("Timestamp", timestamp);
        // The signed text joins mobile, version, log type, timestamp and the log address with no
        // separators. Changing any part or their order changes the signature the server checks.
        String sign = eccryptSHA1(Constants.strMyMobile + strCurVersion + logType + timestamp + ADD_LOG_URL);
        params.put("Sign", sign);

        HttpPostRequest.postAddLog(context, params);
    }

    /**
     * 上报给服务器的应用版本：versionName加上括号里的versionCode，如"1.0(1)"。
     * 只要versionName时用getOnlyVersion。
     */
    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure the empty string is still sent as appversion by updateAppVersion.
            return "";
        }
    }

    /**
     * 只有versionName，如"1.0"。
     */
    public static String getOnlyVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 设备号：有MSA的OAID（MobileApplication存在APP_SET里）时用OAID，否则用ANDROID_ID。
     */
    public static String getUniqueId(Context context) {
        SharedPreferences spAppSet = context.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        // A stored empty value falls back to ANDROID_ID in the same way as a missing key.
        String oaid = spAppSet.getString(Constants.MSA_OAID, "");
        if (!isEmpty(oaid)) {
            return oaid;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 是否为11位手机号。
     */
    public static boolean isMobileNum(String mobile) {
        // Null, spaces, a country prefix or any length other than 11 digits all fail; a number
        // starting with 12 fails on its second digit.
        return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
    }

    /**
     * 是否为电子邮箱地址。
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 外部存储卡是否已挂载。
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 把图片按JPEG写到指定路径（覆盖原文件）。
     *
     * @param bRecycle 写完后是否回收bitmap
     * @return 写成功返回true
     */
    public static boolean saveImage(Bitmap bitmap, String path, boolean bRecycle) {
        if (bitmap == null) {
            return false;
        }
        boolean bOk = false;
        FileOutputStream out = null;
        try {
            File file = new File(path);
            // A bare file name has no parent, so folder creation is skipped instead of failing.
            if (file.getParentFile() != null) {
                createNewFolder(file.getParentFile().getPath());
            }
            out = new FileOutputStream(file);
            // Writes JPEG at quality 90. The return value of compress becomes the result, so an
            // encoding failure reports false without throwing an exception.
            bOk = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            bOk = false;
        } finally {
            closeQuietly(out);
        }
        // Recycling happens after the stream is closed and even when writing failed. With bRecycle
        // true, the caller must not use the bitmap afterwards.
        if (bRecycle) {
            bitmap.recycle();
        }
        return bOk;
    }

    /**
     * 把比色卡图片保存到相册目录：Constants.LOCAL_PARAM_IMAGE_DIR/ColorCard.jpg。
     */
    public static boolean saveImage(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
        FileOutputStream out = null;
        try {
            // The file name is always the same, so each call replaces the previous color card
            // image; quality is 100 here, unlike 90 in the other overload.
            out = new FileOutputStream(new File(Constants.LOCAL_PARAM_IMAGE_DIR, "ColorCard.jpg"));
            boolean bOk = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return bOk;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 当前时间，格式"yyyy-MM-dd HH:mm:ss"。
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * 当前时间戳（毫秒），用来生成不重复的文件名。
     */
    public static String getCurrentTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 刘海屏顶部凹口的高度(px)，没有凹口或窗口还没显示时为0。
     */
    public static int getNotchHeight(Activity activity) {
        // The display cutout APIs exist only from API 28, so older versions report 0.
        if (Build.VERSION.SDK_INT >= 28) {
            // getRootWindowInsets returns null until the view is attached to a window, which is
            // why the result is 0 before the window is shown.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null && insets.getDisplayCutout() != null) {
                return insets.getDisplayCutout().getSafeInsetTop();
            }
        }
        return 0;
    }

    /**
     * 屏幕上虚拟导航栏的高度(px)，没有导航栏时为0。
     */
    public static int getNavigationBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        // getRealMetrics covers the whole panel, while getMetrics leaves out system decorations
        // such as a navigation bar, so the two heights differ only when such a bar takes space.
        display.getRealMetrics(realMetrics);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // 实际屏幕比应用可用区域高，说明有导航栏
        if (realMetrics.heightPixels <= metrics.heightPixels) {
            return 0;
        }
        // The system dimension is used when it exists; a positive id means the resource was found.
        // Otherwise the height difference is used, e.g. 2340 - 2214 = 126 px.
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return realMetrics.heightPixels - metrics.heightPixels;
    }

    /**
     * 从相册选中的视频/图片的content Uri得到文件路径，取不到时返回null。
     */
    public static String getPathFromUrl(Context context, Uri uri) {
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            // 系统文件选择器返回的媒体文档，如 "video:123"
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // The document id has the form type:row id. split[0] selects the media table, and
                // split[1] is the _ID matched by the query.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                Uri contentUri;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Any type other than video or audio is looked up in the images table.
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Only the primary volume is mapped, to the external storage root plus the part
                // after the colon. An id without a colon gives the root with a trailing slash, and
                // other volumes give null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String id = DocumentsContract.getDocumentId(uri);
                // An id with the raw: prefix holds the file path directly after the four-character
                // prefix.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                try {
                    // A numeric id is appended to the public downloads Uri. A non-numeric id makes
                    // Long.valueOf throw, and the method returns null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        // Plain content Uris, and document Uris from providers not handled above, are queried for
        // the data column directly.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Queries only the DATA column, with an optional selection, and returns the first row's value.
     * It returns null when the cursor is null, empty or lacks the column, and closes any cursor it
     * received.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index > -1) {
                    return cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 字符串(UTF-8)的SHA1摘要，40位小写十六进制。
     */
    public static String eccryptSHA1(String info) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(info.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking and zero-padding give two digits per byte, e.g. byte 0x05 becomes "05".
                // There are no separators and no upper-casing, unlike the fingerprints in
                // SignCheck.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On failure an empty string is returned, and callers such as addLogToServer send it as
        // Sign without raising an error.
        return "";
    }

    /**
     * base64编码的图片解码成Bitmap，解不出时返回null。
     */
    public static Bitmap base64toBitmap(String base64Data) {
        if (isEmpty(base64Data)) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null for bytes that are not an image, so both cases end in
            // null.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 上报当前版本并取升级信息（AppSet.UpdateAppVersion），与SplashActivity启动时的调用相同：
     * 结果存到以手机号命名的用户设置里（NuzadUpdateState 0不升级/1可选升级/2强制升级、
     * NuzadUpdateURL、NuzadUpdateTips）。未登录（角色不是0或1）时不调用。
     */
    public static void updateAppVersion(Context context) {
        // The application context must be a MobileApplication for this cast to succeed.
        MobileApplication app = (MobileApplication) context.getApplicationContext();
        if (app.getRoleType() != Constants.USER_TYPE_MOTHER
                && app.getRoleType() != Constants.USER_TYPE_DOCTOR) {
            return;
        }
        // User settings live in a preferences file named after the mobile number, so each account
        // keeps its own update state.
        final SharedPreferences spUserSet = context.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("usertype", app.getRoleType());
        params.put("ostype", "1");
        params.put("appversion", getVersion(context));
        params.put("DeviceId", getUniqueId(context));
        params.put("OpenAppCode", "nuzad_app");

        HttpPostRequest.post(context, "AppSet.UpdateAppVersion", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] result) {
                if (result == null) {
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(new String(result));

                    // Only ResultType 1 is processed; other values leave the stored update state
                    // unchanged.
                    if (Integer.valueOf(jo.getString("ResultType")) != 1) {
                        return;
                    }

                    // ResultValue is itself a JSON string, so it is parsed a second time.
                    JSONObject json = new JSONObject(jo.getString("ResultValue"));
                    int state = 0;
                    Boolean isUpgrade = json.getBoolean("IsUpgrade");
                    Boolean isForceUpgrade = json.getBoolean("IsForceUpgrade");
                    // IsForceUpgrade matters only when IsUpgrade is true: true and true give 2,
                    // true and false give 1, and IsUpgrade false gives 0 whatever IsForceUpgrade
                    // is.
                    if (isUpgrade) {
                        if (isForceUpgrade) {
                            state = 2;    //强制升级
                        } else {
                            state = 1;    //可选升级
                        }
                    }
                    // The three values are committed one by one. A JSONException on Url or
                    // UpgradeTips therefore keeps the new state already saved, while the later
                    // keys keep their old values.
                    spUserSet.edit().putInt(Constants.NuzadUpdateState, state).commit();
                    spUserSet.edit().putString(Constants.NuzadUpdateURL, json.getString("Url")).commit();
                    spUserSet.edit().putString(Constants.NuzadUpdateTips, json.getString("UpgradeTips")).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so the update state stored earlier stays in effect.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
            }
        });
    }

    /**
     * 下载网络图片（阻塞，不能在主线程调用），失败返回null。
     */
    public static Bitmap getHttpBitmap(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HttpsPostConstants.TIMEOUT);
            conn.setReadTimeout(HttpsPostConstants.TIMEOUT);
            conn.setDoInput(true);
            conn.connect();
            // Any status other than 200 returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            // decodeStream returns null when the body is not a decodable image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed before disconnecting, and both steps run on every exit,
            // including the early null return.
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 把assets里的文字识别训练数据（如num.traineddata）复制到destPath（如 <存储卡>/tessdata/num.traineddata），
     * 已经有这个文件时不再复制。
     */
    public static void copyNumTrainedData2SDCard(Context context, String destPath, String assetName) {
        File dest = new File(destPath);
        // An existing but empty file counts as missing and is written again.
        if (dest.exists() && dest.length() > 0) {
            return;
        }
        if (dest.getParentFile() != null) {
            createNewFolder(dest.getParentFile().getPath());
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dest);
            copyStream(in, out);
        } catch (IOException e) {
            Log.e(TAG, "复制" + assetName + "失败: " + e.getMessage());
            // After a failed copy, the output is closed first so the partial file can be deleted;
            // otherwise a half-written file would pass the length check next time and never be
            // copied again. out is set to null so the finally block skips it.
            closeQuietly(out);
            out = null;
            dest.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 复制文件，成功返回新文件路径，失败返回null。
     */
    public static String copyFile(String srcPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File dest = new File(destPath);
            if (dest.getParentFile() != null) {
                createNewFolder(dest.getParentFile().getPath());
            }
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dest);
            copyStream(in, out);
            // On success destPath is returned unchanged; an existing destination file is
            // overwritten.
            return destPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 按比例缩小读入图片，结果不超过 width x height，解码失败返回null。
     */
    public static Bitmap compressImgFromFile(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        if (w <= 0 || h <= 0) {
            return null;
        }

        // Ceiling ratios make the sample factor large enough for both sides, e.g. a 4000x3000
        // image with limits 1080x1920 gives max(4, 2) = 4, which decodes to 1000x750 and needs no
        // further scaling.
        int be = (int) Math.max(Math.ceil((double) w / width), Math.ceil((double) h / height));
        if (be < 1) {
            be = 1;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = be;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }

        // inSampleSize只按2的幂缩小，结果可能仍然偏大，再按比例缩一次
        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            // Taking the smaller ratio keeps the aspect ratio and fits both limits, e.g. a
            // 1500x1000 bitmap with limits 1000x1000 gives scale 0.667 and a 1000x667 result.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            // Math.max(1, ...) keeps a very thin image from rounding down to zero pixels, which
            // createScaledBitmap does not accept.
            int dstW = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int dstH = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstW, dstH, true);
            // createScaledBitmap can return the same object when no change is needed, so the
            // source is recycled only when a new bitmap was created.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1, writing only the bytes actually read.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /**
     * Ignores null and only prints an IOException from close, so closing in a finally block does
     * not replace the method's result.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
