/*
 * Implements HttpController over one asynchronous and one synchronous loopj client, both with
 * 30-second timeouts. Each send picks POST or GET from the request, passes its URL, parameters and
 * handler straight through, and tags the returned handle with the request's tag.
 */
package com.sytetec.nuzad.http;

import com.sytetec.nuzad.MobileApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.SyncHttpClient;

public class HttpControllerImpl implements HttpController {
	private static HttpControllerImpl sInstance = null;
	private AsyncHttpClient mAsyncHttpClient = null;
	private SyncHttpClient mSyncHttpClient = null;


	/**
	 * The MobileApplication argument is not used; timeouts are in milliseconds.
	 */
	public HttpControllerImpl(MobileApplication mobile) {
		mAsyncHttpClient = new AsyncHttpClient();
		mAsyncHttpClient.setTimeout(30000);
		mAsyncHttpClient.setConnectTimeout(30000);
		mSyncHttpClient = new SyncHttpClient();
		mSyncHttpClient.setTimeout(30000);
		mSyncHttpClient.setConnectTimeout(30000);
	}

	/**
	 * Lazily creates the first instance; later calls return it and ignore their argument.
	 */
	public static HttpControllerImpl getInstance(MobileApplication mobile) {
		if (sInstance == null) {
			sInstance = new HttpControllerImpl(mobile);
		}

		return sInstance;
	}

	@Override
	public RequestHandle sendRequest(HttpRequest request) {
		RequestHandle handle = null;
		if(request.isPostMethod()) {
			handle = mAsyncHttpClient.post(request.getUrl(), request.getRequestParams(), request.getResponseHandlerInterface());
		} else {
			handle = mAsyncHttpClient.get(request.getUrl(), request.getRequestParams(), request.getResponseHandlerInterface());
		}
		// Copies the request's tag onto the handle so it can be matched by that tag later.
		handle.setTag(request.getTag());
		return handle;
	}

	@Override
	public RequestHandle sendSyncRequest(HttpRequest request) {
		RequestHandle handle = null;
		if(request.isPostMethod()) {
			handle = mSyncHttpClient.post(request.getUrl(), request.getRequestParams(), request.getResponseHandlerInterface());
		} else {
			handle = mSyncHttpClient.get(request.getUrl(), request.getRequestParams(), request.getResponseHandlerInterface());
		}
		handle.setTag(request.getTag());
		return handle;
	}

}
