/*
 * Holds what HttpControllerImpl needs to send one call: POST or GET, URL, parameters, response
 * handler and a tag. The controller reads each field through its getter and passes it straight to
 * the loopj client, and copies the tag onto the returned handle.
 */
package com.sytetec.nuzad.http;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class HttpRequest {
	private Object      mTag    = null;
	private RequestParams mRequestParams = null;
	private ResponseHandlerInterface mResponseHandlerInterface = null;
	private boolean mIsPostMethod = false;
	/**
	 * Not set by any constructor, so setUrl must be called before sending, as the controller
	 * passes this value unchecked.
	 */
	private String mUrl;

	public HttpRequest(boolean isPostMethod, RequestParams par, ResponseHandlerInterface responseHandlerInteface) {
		this.mIsPostMethod = isPostMethod;
		this.mRequestParams = par;
		this.mResponseHandlerInterface = responseHandlerInteface;
	}

	/**
	 * Defaults to POST.
	 */
	public HttpRequest(RequestParams par, ResponseHandlerInterface responseHandlerInteface) {
		this(true, par, responseHandlerInteface);
	}

	public RequestParams getRequestParams() {
		return this.mRequestParams;
	}

	public void setRequestParams(RequestParams requestParams) {
		this.mRequestParams = requestParams;
	}

	public ResponseHandlerInterface getResponseHandlerInterface() {
		return this.mResponseHandlerInterface;
	}

	public void setResponseHandlerInterface(ResponseHandlerInterface responseHandlerInteface) {
		this.mResponseHandlerInterface = responseHandlerInteface;
	}

	public boolean isPostMethod() {
		return this.mIsPostMethod;
	}

	public void setPostMethod(boolean isPostMethod) {
		this.mIsPostMethod = isPostMethod;
	}

	public String getUrl() {
		return this.mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}
}
