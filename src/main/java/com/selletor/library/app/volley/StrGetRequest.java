package com.selletor.library.app.volley;

import com.android.volley.Response;

import java.util.Map;

/**
 * 基于已经封装过的请求对象StrRequest创建的Get请求对象
 */
public class StrGetRequest extends StrRequest {

	/**
	 * define method get
	 * 
	 * @param url
	 *            spel the url
	 * @param response
	 *            the response listener
	 * @param params
	 *            params[key/value]
	 */
	public StrGetRequest(String url, BaseResponse response,
			Map<String, String> params) {
		// The query string is built and appended to the URL here. A null params map adds nothing.
		this(url + RequestUtil.transGetParams(params), response);
	}

	public StrGetRequest(String url, BaseResponse response) {
		super(Method.GET, url, response);
	}

	public StrGetRequest(String url, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, listener, errorListener);
	}

	/**
	 * Appends the params to the url as a query string.
	 */
	public StrGetRequest(String urls, Response.Listener listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		this(urls + RequestUtil.transGetParams(params), listener,
				errorListener);
	}

	/**
	 * GET parameters travel in the URL, so setting body parameters afterwards always throws.
	 */
	@Override
	public void setParams(Map<String, String> params) {
		throw new RuntimeException("get request not this method");
	}

}
