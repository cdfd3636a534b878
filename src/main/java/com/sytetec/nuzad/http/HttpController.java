/*
 * Sends an HttpRequest either asynchronously or synchronously, returning a handle.
 */
package com.sytetec.nuzad.http;

import com.loopj.android.http.RequestHandle;

public interface HttpController {
	public RequestHandle sendRequest(HttpRequest request);
	
	public RequestHandle sendSyncRequest(HttpRequest request);
}
