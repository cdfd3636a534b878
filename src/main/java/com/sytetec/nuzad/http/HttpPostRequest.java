/*
 * Static helpers that send requests through one shared loopj AsyncHttpClient. Most first fetch a
 * bearer token from GetTokenSingleton, keyed by the method name. If it is empty, they call
 * gotoLogin and return null without sending, so callers must handle a null handle. Otherwise they
 * set the Authorization header on the shared client and post to the fixed RestServer or Upload
 * endpoint, or to a URL passed in.
 */
package com.sytetec.nuzad.http;

import android.content.Context;
import android.util.Log;

import com.sytetec.nuzad.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class HttpPostRequest {
	/**
	 * Shared by every method, so an Authorization header set by one call stays on the client and
	 * goes with later requests, including postNoToken and the log posts.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static GetTokenSingleton singleton = new GetTokenSingleton();
	private static Lock lock = new ReentrantLock(); //锁定对象

	public static RequestHandle postJson(Context context, JSONObject paramObj, AsyncHttpResponseHandler responseHandler) {
		ByteArrayEntity entity = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			entity = new ByteArrayEntity(paramObj.toString().getBytes("UTF-8"));
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return client.post(context, "https://api.host.example/API/Nuzad/RestServer", entity, "application/json", responseHandler);
	}

	public static RequestHandle post(Context context, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return client.post(context, "https://api.host.example/API/Nuzad/RestServer", params, responseHandler);
	}

	/**
	 * Here method is the full URL to fetch, not a RestServer method name.
	 */
	public static RequestHandle get(Context context, String method, AsyncHttpResponseHandler handler) {
		Log.e("TOKEN", "tttt Get请求：下载图片");
		String token = GetTokenSingleton.getToken(context, method);
		if (Util.isEmpty(token)) {
			GetTokenSingleton.gotoLogin();
			return null;
		}
		client.addHeader("Authorization", "bearer " + token);
		return client.get(context, method, handler);
	}

	/**
	 * Only this variant passes the method name to gotoLogin; the method name and args go as form
	 * fields to the fixed RestServer endpoint.
	 */
	public static RequestHandle post(Context context, String method, String args, AsyncHttpResponseHandler responseHandler) {
		Log.e("TOKEN", "tttt Post请求：" + method);
		String token = GetTokenSingleton.getToken(context, method);
		if (Util.isEmpty(token)) {
			GetTokenSingleton.gotoLogin(method);
			return null;
		}
		client.addHeader("Authorization", "bearer " + token);
		RequestParams requestParams = new RequestParams();
		requestParams.put("method", method);
		requestParams.put("args", args);
		return client.post(context, "https://api.host.example/API/Nuzad/RestServer", requestParams, responseHandler);
	}

	/**
	 * Here method is used both as the token key and as the URL to post to.
	 */
	public static RequestHandle post(Context context, String method, RequestParams params, AsyncHttpResponseHandler handler) {
		Log.e("TOKEN", "tttt Post请求：" + method);
		String token = GetTokenSingleton.getToken(context, method);
		if (Util.isEmpty(token)) {
			GetTokenSingleton.gotoLogin();
			return null;
		}
		client.addHeader("Authorization", "bearer " + token);
		return client.post(context, method, params, handler);
	}

	//上传记录接口
	public static RequestHandle upfile(Context context, RequestParams params, AsyncHttpResponseHandler handler) {
		Log.e("TOKEN", "tttt Post请求：黄疸或大便上传检测接口");
		// The upload token is always looked up under the name DetectJaundice.
		String token = GetTokenSingleton.getToken(context, "DetectJaundice");
		if (Util.isEmpty(token)) {
			GetTokenSingleton.gotoLogin();
			return null;
		}
		client.addHeader("Authorization", "bearer " + token);
		return client.post(context, "https://api.host.example/API/Nuzad/Upload", params, handler);
	}

	//无需使用token的post请求
	public static RequestHandle postNoToken(Context context, String method, RequestParams params, AsyncHttpResponseHandler handler) {
		Log.e("TOKEN", "tttt Post请求：" + method);
		return client.post(context, method, params, handler);
	}

	public static void postAddLog(Context context, RequestParams params) {
		Log.e("TOKEN", "tttt Post请求-写日志：" + params.toString());
		// Fire-and-forget: the handler ignores both success and failure, and no handle is
		// returned.
		client.post(context, "https://api.host.example/api/sys/applog", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}
		});
	}

	public static RequestHandle postAddLog(Context context, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		Log.e("TOKEN", "tttt Post请求-写日志：" + params.toString());
		return client.post(context, "https://api.host.example/api/sys/applog", params, responseHandler);
	}

	public static void confirmTokenValid(Context context) {
		// Calls getToken only for its side effects, with a null method name; the token is
		// discarded.
		GetTokenSingleton.getToken(context, null);
	}

}
