/*
 * A Volley request whose reply body is decoded to a String and delivered to a listener. Optional
 * parameters are sent as the form body that Volley builds from getParams.
 */
package com.selletor.library.app.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 字符串请求对象：参数作为表单内容发送，应答按其字符集转成字符串
 */
public class StrRequest extends Request<String> {

	private final Response.Listener<String> listener;
	private Map<String, String> params;

	public StrRequest(int method, String url, BaseResponse<String> response) {
		// The response object serves as both the success listener and the error listener.
		this(method, url, response, response);
	}

	public StrRequest(int method, String url, BaseResponse<String> response, Map<String, String> params) {
		this(method, url, response, response, params);
	}

	public StrRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		this(method, url, listener, errorListener, null);
	}

	public StrRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
			Map<String, String> params) {
		super(method, url, errorListener);
		this.listener = listener;
		this.params = params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		// May return null, in which case Volley sends no form body.
		return params;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The charset comes from the Content-Type header. Volley's parseCharset falls back to
			// ISO-8859-1 when the header names none.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// Reached only when the named charset is unknown; the platform default charset is used
			// instead.
			parsed = new String(response.data);
		}
		// Cache headers from the reply decide how long Volley's cache keeps this result.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
