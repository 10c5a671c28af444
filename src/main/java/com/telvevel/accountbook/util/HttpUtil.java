/*
 * Sends POST requests through one static AsyncHttpClient shared by every caller; results arrive
 * later in the given handler.
 */
package com.telvevel.accountbook.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * All requests go through one shared client.
 */
public class HttpUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(url, params, responseHandler);
	}
}
