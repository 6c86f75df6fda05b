/*
 * Volley JsonObjectRequest built from a JSON string the caller prepares; one BaseResponse is
 * passed as both the success and the error listener.
 */
package com.selletor.library.app.volley;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * 请求的时候传入的数据是以Json作为数据载体进行的传输（Post请求的时候使用，还有Get请求的）
 */
public class JsonRequest extends JsonObjectRequest {

	/**
	 * 传入请求方式，URL，请求参数的JSON串，还有请求响应对象
	 */
	public JsonRequest(int method, String url, String requestBody,
			BaseResponse<JSONObject> response) {
		super(method, url, requestBody, response, response);
	}

}
