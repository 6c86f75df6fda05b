/*
 * JsonRequest with the method fixed to POST; the params string becomes the JSON request body, and
 * one BaseResponse handles both outcomes.
 */
package com.selletor.library.app.volley;

import org.json.JSONObject;

/**
 * 获取Json对象的Post形式请求对象，Post方式请求，另外这里Response<JSONObject>的形式,如果需要其他形式则需要自己在实现
 */
public class JsonPostRequest extends JsonRequest {

	public JsonPostRequest(String url, String params,
			BaseResponse<JSONObject> response) {
		super(Method.POST, url, params, response);
	}

}
