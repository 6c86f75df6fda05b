/*
 * Each constructor fixes the method to Volley's Method.POST and passes its other arguments
 * unchanged to the matching StrRequest constructor. The overloads differ in two ways: whether they
 * take a single BaseResponse or a separate success and error listener, and whether they take a
 * params map.
 */
package com.selletor.library.app.volley;

import com.android.volley.Response;

import java.util.Map;

/**
 * 基于已经封装过的请求对象StrRequest创建的Post请求对象
 */
public class StrPostRequest extends StrRequest {

	public StrPostRequest(String url, BaseResponse response) {
		super(Method.POST, url, response);
	}

	/**
	 * Post请求可以使用这个请求方式
	 * 
	 * @param url
	 *            str url eg: http://www.douban.com/
	 * @param response
	 *            response listener
	 * @param params
	 *            Map<String,String> params, your args
	 * 
	 */
	public StrPostRequest(String url, BaseResponse response,
			Map<String, String> params) {
		super(Method.POST, url, response, params);
	}

	public StrPostRequest(String url, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
	}

	public StrPostRequest(String url, Response.Listener listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(Method.POST, url, listener, errorListener, params);
	}

}
