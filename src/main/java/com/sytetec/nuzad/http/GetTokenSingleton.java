/*
 * Supplies an access token for API calls, refreshing it from a stored refresh token and forcing
 * the user back to the login screen when no usable token remains. getToken parses the token JSON
 * kept in SharedPreferences and checks its expiry times. When the token is close to expiry it
 * calls refreshTokenSync, which performs a blocking multipart POST. If that call throws,
 * refreshTokenAsync retries in the background, and while that retry is pending getToken answers at
 * once from memory. All state is static and shared: the context, preferences, method name and
 * reason message stored by getToken are later read by the refresh methods and by the gotoLogin
 * variants, so getToken has to run before any of them.
 */
package com.sytetec.nuzad.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.item.TokenItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.util.Util;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;

/**
 * Every member is static, so one token state serves all callers in the process. Only getToken is
 * synchronized; the async callbacks and the gotoLogin methods read and write the same fields
 * without holding that lock.
 */
public class GetTokenSingleton {
    /**
     * Context from the most recent getToken call. The refresh methods reuse it, and the gotoLogin
     * methods cast it to Activity, so it must be an Activity whose application is a
     * MobileApplication.
     */
    private static Context context;
    /**
     * Preferences file named by Constants.strMyMobile, opened again on each getToken call; the raw
     * token JSON is kept under the key Constants.Token.
     */
    private static SharedPreferences spUserSet;
    /**
     * Parsed from the stored JSON. accessExpires and refreshExpires are compared with the current
     * time in epoch seconds.
     */
    private static TokenItem uniqueToken; // 用户Token信息
    /**
     * Value returned by getToken. Null tells the caller that no usable token exists and the user
     * must log in again.
     */
    private static String accessToken;
    /**
     * Reason text built up during token checks and refreshes; the gotoLogin methods send it to the
     * server as the log content.
     */
    private static String gotoLoginReasonMsg = "";
    /**
     * Reflective type of TokenItem captured through a Gson TypeToken and passed to
     * Json.JsonToObject for every parse.
     */
    private static Type tokenType = new TypeToken<TokenItem>(){}.getType();
    private static final String REFRESH_TOKEN_URL = "https://api.service.example/API/Auth/RefreshToken";
    private static final String ADD_LOG_URL = "https://api.service.example/api/sys/applog";
    // multipart/form-data 分隔符
    private static final String PREFIX = "--";
    /**
     * Written after PREFIX, this gives the part separator "--******". The closing delimiter adds
     * another PREFIX, giving "--******--".
     */
    private static final String BOUNDARY = "******";
    /**
     * Operation name passed to getToken. It prefixes server log entries and is checked for
     * "AppSet.UpdateAppVersion" when the sync refresh throws.
     */
    private static String method;
    private static boolean bIsRefreshToken = false;
    /**
     * True from the moment an async refresh is started until one of its callbacks runs. While it
     * is true, getToken skips preferences and any refresh.
     */
    private static boolean bIsAsyncRefreshToken = false;
    /**
     * Set when the sync refresh that threw was made for AppSet.UpdateAppVersion, so that a
     * successful async refresh calls Util.updateAppVersion again.
     */
    private static boolean bUpdateAppVersion = false;

    public static synchronized String getToken(Context mContext, String mMethod) {
        // While an async refresh is pending, return the in-memory token without checking expiry,
        // or the literal "skip" when nothing has been parsed. Callers therefore need to tell
        // "skip" apart from a real token.
        if(bIsAsyncRefreshToken) {
            if(uniqueToken != null)
                return uniqueToken.accessToken;
            return "skip";
        }

        context = mContext;
        method = mMethod;
        spUserSet = context.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        String token = spUserSet.getString(Constants.Token, "");
        // The result is used only if the stored string is non-empty and also parsed to a non-null
        // TokenItem.
        uniqueToken = (TokenItem) Json.JsonToObject(token, tokenType);
        if(!token.isEmpty() && uniqueToken != null) {
            accessToken = uniqueToken.accessToken;
            // Seconds, to match the units of the expiry fields.
            long curTimeStamp = System.currentTimeMillis() / 1000;
            Log.e("TOKEN", "tttt：curTimeStamp=" + curTimeStamp + ";accessExpires=" + uniqueToken.accessExpires + ";refreshExpires=" + uniqueToken.refreshExpires);
            // Refresh when 300 seconds or less remain; a negative difference means the token has
            // already expired. For example, 200 seconds left gives 200 < 300, so a refresh runs,
            // while 400 left returns the stored token unchanged.
            if (uniqueToken.accessExpires - curTimeStamp < 5 * 60) { // AccessToken已经过期，或 距离AccessToken过期时间只有5分钟，重新刷新Token
                // A refresh token with less than an hour left is not used at all. For example,
                // 1800 seconds left gives 1800 < 3600, so the result is null and no network call
                // is made.
                if (uniqueToken.refreshExpires - curTimeStamp < 60 * 60) { // RefreshToken已经过期，或 距离RefreshToken过期时间只有1小时，重新登录
                    gotoLoginReasonMsg = "刷新Token失效";
                    Log.e("TOKEN", "tttt222222222：刷新Token失效，跳转到登录页面");
                    accessToken = null;
                } else {
                    gotoLoginReasonMsg = "访问Token失效，同步调用刷新token：开始。";
                    Log.e("TOKEN", "tttt：访问Token失效，同步调用刷新token开始");
                    // refreshTokenSync sets accessToken itself. If it falls back to the async
                    // retry, accessToken keeps the near-expiry value read from preferences above,
                    // and that value is what this call returns.
                    refreshTokenSync();
                }
            }
        } else {
            gotoLoginReasonMsg = "本地存储的Token为空";
            Log.e("TOKEN", "tttt1111111111：本地存储的Token为空，跳转到登录页面");
            accessToken = null;
        }
        // Null here always has a matching explanation in gotoLoginReasonMsg.
        return accessToken;
    }

    /**
     * Blocks the calling thread, for up to the 60-second connect timeout plus the 60-second read
     * timeout. A 200 response with a parseable body updates preferences, uniqueToken and
     * accessToken. Any other status, or an unparseable body, sets accessToken to null. An
     * exception starts the async retry.
     */
    private static void refreshTokenSync() {
        HttpsURLConnection httpUrlConnection = null;
        try {
            // Each step appends a marker, so if an exception occurs the message shows how far the
            // call got. For example, a failure in getOutputStream leaves "-1-2-3-4-" followed by
            // the exception text.
            gotoLoginReasonMsg = "-1-";

            // 定义请求参数
            Map<String, String> params = new HashMap<String, String>();

            // uniqueToken is non-null here, because getToken only calls this method after that
            // check.
            params.put("Token", uniqueToken.refreshToken);
            params.put("AppVersion", Util.getVersion(context));
            params.put("DeviceId", Util.getUniqueId(context));
            params.put("OpenAppCode", "nuzad_app");
            gotoLoginReasonMsg += "2-";

            // Each non-null entry becomes a separator line, a Content-Disposition header, a blank
            // line and the value. The parts follow HashMap iteration order, so their order is not
            // fixed.
            StringBuffer sBuf = new StringBuffer();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A null value, for example a null app version, leaves that field out of the body
                // entirely.
                if (value == null) {
                    continue;
                }
                sBuf.append(PREFIX).append(BOUNDARY).append("\r\n");
                sBuf.append("Content-Disposition:form-data;"
                        + "name=\"" + key + "\"\r\n\r\n");
                sBuf.append(value).append("\r\n");
            }
            sBuf.append(PREFIX).append(BOUNDARY).append(PREFIX)
                    .append("\r\n");

            gotoLoginReasonMsg += "3-";
            URL url = new URL(REFRESH_TOKEN_URL);
            httpUrlConnection = (HttpsURLConnection) url
                    .openConnection();

            httpUrlConnection.setDoInput(true); // 允许输入流
            httpUrlConnection.setDoOutput(true); // 允许输出流
            httpUrlConnection.setUseCaches(false); // 不允许使用缓存
            httpUrlConnection.setConnectTimeout(60 * 1000);
            httpUrlConnection.setReadTimeout(60 * 1000);
            httpUrlConnection.setRequestMethod("POST"); // 请求方式
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            httpUrlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + BOUNDARY);
            gotoLoginReasonMsg += "4-";
            OutputStream outputStream = httpUrlConnection.getOutputStream();
            gotoLoginReasonMsg += "4.1-";

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            outputStream.write(sBuf.toString().getBytes());

            outputStream.flush();
            outputStream.close();

            Log.e("TOKEN", "tttt：同步刷新token接口调用返回状态码:" + httpUrlConnection.getResponseCode());
            gotoLoginReasonMsg += "5-";
            StringBuffer buffer = new StringBuffer();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // clears the token.
            if (httpUrlConnection.getResponseCode() == 200) {
                gotoLoginReasonMsg += "6-";
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(
                                httpUrlConnection.getInputStream()));
                String str = "";
                // readLine drops line terminators, so a body that spans several lines is joined
                // without newlines before it is parsed.
                while ((str = bufferedReader.readLine()) != null) {
                    buffer.append(str);
                }
                bufferedReader.close();
                gotoLoginReasonMsg += "7-";
                String strToken = buffer.toString();
                // The body is written to preferences before it is parsed, so whatever the server
                // returned becomes the stored token that the next getToken call reads.
                spUserSet.edit().putString(Constants.Token, strToken).commit();
                uniqueToken = (TokenItem) Json.JsonToObject(strToken, tokenType);
                gotoLoginReasonMsg += "8-";
                if (!strToken.isEmpty() && uniqueToken != null) {
                    Log.e("TOKEN", "tttt：同步调用刷新token结束");
                    accessToken = uniqueToken.accessToken;
                    Util.addLogToServer(context, 2, "Token失效", "用户同步刷新获取的token", "RefreshToken Sync");
                } else {
                    gotoLoginReasonMsg = "访问Token失效，同步调用刷新token：接口调用成功，但返回值Token异常。";
                    Log.e("TOKEN", "tttt333333333：刷新token接口返回的token为空，跳转到登录页面");
                    accessToken = null;
                }
            } else {
                gotoLoginReasonMsg = "访问Token失效，同步调用刷新token：接口调用失败，返回状态码=" + httpUrlConnection.getResponseCode();
                Log.e("TOKEN", "tttt444444444：刷新token接口调用失败，跳转到登录页面");
                accessToken = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Appends to the step markers instead of replacing them, so the log shows both the
            // last step reached and the exception message.
            gotoLoginReasonMsg += "访问Token失效，同步调用刷新token：接口调用抛异常：" + ex.getMessage();
            // With an async refresh already pending, the token is dropped. Otherwise the server
            // log is written and one background retry is started.
            if(bIsAsyncRefreshToken) {
                Log.e("TOKEN", "tttt555555555：同步刷新token接口抛异常，跳转到登录页面");
                accessToken = null;
            } else {
                // method must be non-null here, since equals is called on it.
                if(method.equals("AppSet.UpdateAppVersion"))
                    bUpdateAppVersion = true;
                Util.addLogToServer(context, 4, "Token失效", "同步刷新Token，抛异常", method + "：" + gotoLoginReasonMsg);
                Log.e("TOKEN", "tttt555555555：同步刷新token接口抛异常，采用异步刷新的方式再试一次");
                // The flag is set before the request is issued, so any getToken call made while
                // the request is in flight returns early instead of refreshing again.
                bIsAsyncRefreshToken = true;
                refreshTokenAsync();
            }
        } finally {
            // Runs on every path, including after the async retry has been started.
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
    }

    /**
     * Sends the same four fields as a url-encoded form through OkHttp, with 30-second timeouts and
     * a blocking execute. Unlike refreshTokenSync it never falls back to the async path: a non-200
     * status, an unparseable body or an IOException all set accessToken to null.
     */
    private static void refreshTokenSyncByOkHttp() {
        try {
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("Token", uniqueToken.refreshToken)
                    .add("AppVersion", Util.getVersion(context))
                    .add("DeviceId", Util.getUniqueId(context))
                    .add("OpenAppCode", "nuzad_app")
                    .build();
            Log.e("TOKEN", "tttt---111=" + Util.getVersion(context) + ";" + Util.getUniqueId(context));

            Request request = new Request.Builder().url(REFRESH_TOKEN_URL)
                    .post(formBody).build();
            Log.e("TOKEN", "tttt---222=" + REFRESH_TOKEN_URL);

            Call call = mOkHttpClient.newCall(request);
            Log.e("TOKEN", "tttt---333");
            Response response = call.execute();
            Log.e("TOKEN", "tttt：刷新token接口调用返回状态码:" + response.code());
            if (response.code() == 200) {
                // Reads the whole response body into memory, then stores it before parsing, as the
                // HttpsURLConnection path does.
                String strToken = response.body().string();
                spUserSet.edit().putString(Constants.Token, strToken).commit();
                uniqueToken = (TokenItem) Json.JsonToObject(strToken, tokenType);
                if (!strToken.isEmpty() && uniqueToken != null) {
                    Log.e("TOKEN", "tttt同步调用刷新token成功结束");
                    accessToken = uniqueToken.accessToken;
                } else {
                    Log.e("TOKEN", "tttt333333333：刷新token接口返回的token为空，跳转到登录页面");
                    accessToken = null;
                }
            } else {
                Log.e("TOKEN", "tttt444444444：刷新token接口调用失败，跳转到登录页面");
                accessToken = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("TOKEN", "tttt444444444：刷新token接口调用失败，接口调用抛异常：" + ex.getMessage());
            accessToken = null;
        }
    }

    /**
     * Posts the same four fields through HttpPostRequest.post and returns immediately; the outcome
     * is applied later in the callbacks. Both callbacks clear bIsAsyncRefreshToken, so the next
     * getToken call reads preferences again.
     */
    private static void refreshTokenAsync() {
        // 定义请求参数
        RequestParams params = new RequestParams();
        params.put("Token", uniqueToken.refreshToken);
        params.put("AppVersion", Util.getVersion(context));
        params.put("DeviceId", Util.getUniqueId(context));
        params.put("OpenAppCode", "nuzad_app");

        HttpPostRequest.post(context, REFRESH_TOKEN_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        // A success callback with any status other than 200 still counts as a
                        // failed refresh.
                        if(statusCode == 200) {
                            if(binaryData != null) {
                                try {
                                    String strToken = new String(binaryData);
                                    // Stored before parsing, so an unparseable body still replaces
                                    // the saved token.
                                    spUserSet.edit().putString(Constants.Token, new String(binaryData)).commit();
                                    uniqueToken = (TokenItem) Json.JsonToObject(strToken, tokenType);
                                    Log.e("TOKEN", "tttt：异步刷新token成功获取新token");
                                    if (!strToken.isEmpty() && uniqueToken != null) {
                                        gotoLoginReasonMsg = "访问Token失效，异步调用刷新token：接口调用成功，Token刷新成功";
                                        accessToken = uniqueToken.accessToken;
                                        Util.addLogToServer(context, 2, "Token失效", "用户异步刷新获取的token", "RefreshToken Async");
                                        // Repeats the version update whose earlier token request
                                        // threw.
                                        if(bUpdateAppVersion)
                                            Util.updateAppVersion(context);
                                    } else {
                                        Log.e("TOKEN", "tttt4444444444");
                                        gotoLoginReasonMsg = "访问Token失效，异步调用刷新token：接口调用成功，返回Token格式有问题";
                                        accessToken = null;
                                    }
                                } catch (Exception ex) {
                                    Log.e("TOKEN", "tttt555555555");
                                    gotoLoginReasonMsg = "访问Token失效，异步调用刷新token：接口调用抛异常：" + ex.getMessage();
                                    accessToken = null;
                                    ex.printStackTrace();
                                }
                            } else {
                                Log.e("TOKEN", "tttt333333333");
                                gotoLoginReasonMsg = "访问Token失效，异步调用刷新token：接口调用成功，返回Token为空";
                                accessToken = null;
                            }
                        } else {
                            Log.e("TOKEN", "tttt6666666666");
                            gotoLoginReasonMsg = "访问Token失效，异步调用刷新token：接口调用成功，返回值=" + statusCode;
                            accessToken = null;
                        }

                        // Logged for every outcome reaching onSuccess, with the reason prefixed by
                        // the operation name.
                        Util.addLogToServer(context, 2, "Token失效", "异步刷新Token，返回成功", method + "：" + gotoLoginReasonMsg);
                        // Once this flag is cleared, the next getToken call re-reads preferences.
                        // A refreshed token therefore reaches callers through the stored JSON, not
                        // only through accessToken.
                        bIsAsyncRefreshToken = false;
                        bUpdateAppVersion = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        Log.e("TOKEN", "tttt777777777");
                        // The stored token is left as it was. After the flag clears, getToken
                        // re-reads the old token and, if it is still within five minutes of
                        // expiry, tries the sync refresh again.
                        gotoLoginReasonMsg = "访问Token失效，异步调用刷新token：接口调用失败，返回值=" + statusCode;
                        Util.addLogToServer(context, 2, "Token失效", "异步刷新Token，返回失败", method + "：" + gotoLoginReasonMsg);
                        bIsAsyncRefreshToken = false;
                        bUpdateAppVersion = false;
                        accessToken = null;
                    }
                });
    }

    /**
     * Sends the reason through Util.addLogToServer and then clears the session straight away,
     * without waiting for that upload to finish.
     */
    public static void gotoLogin0() {
        try {
            Util.addLogToServer(context, 4, "Token失效", "Token验证失败，强制退出登录", gotoLoginReasonMsg);
            Log.e("TOKEN", "tttttoken验证失败时，退出登录");
            // True when a mobile number was set, meaning a session existed. It is read before
            // strMyMobile is cleared below and passed to LoginActivity as the ShowLogoutReason
            // extra.
            Boolean bIsLoginSuccess = false;
            if (!Constants.strMyMobile.isEmpty())
                bIsLoginSuccess = true;

            // If context is not an Activity with a MobileApplication, the cast throws before
            // anything is cleared; the catch only prints the stack trace, so the session is left
            // intact.
            MobileApplication application = ((MobileApplication) ((Activity) context).getApplication());
            application.setRoleType(Constants.USER_TYPE_UNKNOW);
            application.setBabyInfo(null);
            application.setDoctorInfo(null);
            application.setUserInfo(null);
            Constants.strMyInfoId = "";
            Constants.strMyMobile = "";

            // Already on LoginActivity: only dismiss its dialog and show the error toast. Anywhere
            // else: finish the main activity, disconnect the IM engine, start LoginActivity and
            // finish the current activity.
            if (context instanceof LoginActivity) {
                ((LoginActivity) context).dismissDialog();
                Toast.makeText(context, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            } else {
                if(application.getMainActivity() != null)
                    application.getMainActivity().finish();
                application.setMainActivity(null);
                application.getIMEngine().disConnect();

                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("ShowLogoutReason", bIsLoginSuccess);
                // context is an Activity here, so no new-task flag is needed to start the
                // activity.
                context.startActivity(intent);
                ((Activity) (context)).finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the log first and clears the session once the upload completes, whether it succeeds
     * or fails.
     */
    public static void gotoLogin() {
        try {
            // Builds the log request directly instead of using Util.addLogToServer, so that the
            // logout can run from the upload's callback.
            String strCurVersion = Util.getOnlyVersion(context);
            long timestamp = System.currentTimeMillis() / 1000;
            RequestParams params = new RequestParams();
            params.put("Mobile", Constants.strMyMobile);
            params.put("AppVersion", strCurVersion);
            params.put("LogLevel", 4);
            params.put("LogType", "Token失效");
            params.put("LogName", "Token验证失败，强制退出登录");
            params.put("LogContent", gotoLoginReasonMsg);
            params.put("Timestamp", timestamp);
            // The signature covers the mobile number, version, log type, timestamp and ADD_LOG_URL
            // joined with no separators; LogName and LogContent are not part of it. The timestamp
            // must be the same value sent in the Timestamp field.
            String sign = Util.eccryptSHA1(Constants.strMyMobile + strCurVersion  + "Token失效" + timestamp + ADD_LOG_URL);
            params.put("Sign", sign);

            HttpPostRequest.postAddLog(context, params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Log.e("TOKEN", "tttttoken验证失败时，退出登录");
                    // Read when the callback runs, not when gotoLogin was called, so it reflects
                    // strMyMobile at that later moment.
                    Boolean bIsLoginSuccess = false;
                    if (!Constants.strMyMobile.isEmpty())
                        bIsLoginSuccess = true;

                    MobileApplication application = ((MobileApplication) ((Activity) context).getApplication());
                    application.setRoleType(Constants.USER_TYPE_UNKNOW);
                    application.setBabyInfo(null);
                    application.setDoctorInfo(null);
                    application.setUserInfo(null);
                    Constants.strMyInfoId = "";
                    Constants.strMyMobile = "";

                    if (context instanceof LoginActivity) {
                        ((LoginActivity) context).dismissDialog();
                        Toast.makeText(context, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                    } else {
                        if(application.getMainActivity() != null)
                            application.getMainActivity().finish();
                        application.setMainActivity(null);
                        application.getIMEngine().disConnect();

                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("ShowLogoutReason", bIsLoginSuccess);
                        context.startActivity(intent);
                        ((Activity) (context)).finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Delegating to onSuccess makes the logout happen whatever the upload result.
                    onSuccess(statusCode, headers, binaryData);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as gotoLogin0(), except that the logged reason is prefixed with the given operation and
     * a full-width colon.
     */
    public static void gotoLogin0(String operation) {
        try {
            Util.addLogToServer(context, 4, "Token失效", "Token验证失败，强制退出登录", operation + "：" + gotoLoginReasonMsg);
            Log.e("TOKEN", "tttttoken验证失败时，退出登录");
            Boolean bIsLoginSuccess = false;
            if (!Constants.strMyMobile.isEmpty())
                bIsLoginSuccess = true;

            MobileApplication application = ((MobileApplication) ((Activity) context).getApplication());
            application.setRoleType(Constants.USER_TYPE_UNKNOW);
            application.setBabyInfo(null);
            application.setDoctorInfo(null);
            application.setUserInfo(null);
            Constants.strMyInfoId = "";
            Constants.strMyMobile = "";

            if (context instanceof LoginActivity) {
                ((LoginActivity) context).dismissDialog();
                Toast.makeText(context, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            } else {
                if(application.getMainActivity() != null)
                    application.getMainActivity().finish();
                application.setMainActivity(null);
                application.getIMEngine().disConnect();

                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("ShowLogoutReason", bIsLoginSuccess);
                context.startActivity(intent);
                ((Activity) (context)).finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The parameter shadows the static method field, so the log prefix is the caller's value. The
     * session is cleared once the upload completes, as in gotoLogin().
     */
    public static void gotoLogin(String method) {
        try {
            String strCurVersion = Util.getOnlyVersion(context);
            long timestamp = System.currentTimeMillis() / 1000;
            RequestParams params = new RequestParams();
            params.put("Mobile", Constants.strMyMobile);
            params.put("AppVersion", strCurVersion);
            params.put("LogLevel", 4);
            params.put("LogType", "Token失效");
            params.put("LogName", "Token验证失败，强制退出登录");
            // With operation X, the content becomes "X：" followed by the reason. The prefix does
            // not change the signature, which does not include LogContent.
            params.put("LogContent", method + "：" + gotoLoginReasonMsg);
            params.put("Timestamp", timestamp);
            String sign = Util.eccryptSHA1(Constants.strMyMobile + strCurVersion  + "Token失效" + timestamp + ADD_LOG_URL);
            params.put("Sign", sign);

            HttpPostRequest.postAddLog(context, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            Log.e("TOKEN", "tttttoken验证失败时，退出登录");
                            Boolean bIsLoginSuccess = false;
                            if (!Constants.strMyMobile.isEmpty())
                                bIsLoginSuccess = true;

                            MobileApplication application = ((MobileApplication) ((Activity) context).getApplication());
                            application.setRoleType(Constants.USER_TYPE_UNKNOW);
                            application.setBabyInfo(null);
                            application.setDoctorInfo(null);
                            application.setUserInfo(null);
                            Constants.strMyInfoId = "";
                            Constants.strMyMobile = "";

                            if (context instanceof LoginActivity) {
                                ((LoginActivity) context).dismissDialog();
                                Toast.makeText(context, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                            } else {
                                if(application.getMainActivity() != null)
                                    application.getMainActivity().finish();
                                application.setMainActivity(null);
                                application.getIMEngine().disConnect();

                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("ShowLogoutReason", bIsLoginSuccess);
                                context.startActivity(intent);
                                ((Activity) (context)).finish();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            // Failure runs the same logout as success.
                            onSuccess(statusCode, headers, binaryData);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
