/*
 * Volley JSON request with the method fixed to GET; the params string goes to JsonRequest as its
 * request body.
 */
package com.selletor.library.app.volley;

import org.json.JSONObject;

/**
 * 获取Json的Get形式请求对象，这个可以看做Get请求,注意这里的请求报文体中传入的是Json对象
 */
public class JsonGetRequest extends JsonRequest {

	/**
	 * define method get
	 */
	public JsonGetRequest(String url, String params,	BaseResponse<JSONObject> response) {
		super(Method.GET, url, params,
				response);
	}
}
