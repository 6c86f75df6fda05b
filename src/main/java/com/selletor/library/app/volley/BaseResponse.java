package com.selletor.library.app.volley;

import com.android.volley.Response;

/**
 * 自定义基础的Response对象
 */
public abstract class BaseResponse<T> implements Response.Listener<T>,
		Response.ErrorListener {

}
