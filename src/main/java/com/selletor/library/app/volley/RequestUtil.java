package com.selletor.library.app.volley;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestUtil {

	/**
	 * 将对象的属性解析成Key-Value的map对象
	 */
	public static Map<String, String> parseToMap(Object obj) throws Exception {
		// Only public fields, inherited ones included, are read, and fields holding null are left
		// out of the map.
		Map<String, String> map = new HashMap<String, String>();
		// get class
		Class<?> cls = Class.forName(obj.getClass().getName());

		// get field
		Field[] field = cls.getFields();

		// divide field
		for (Field f : field) {
			// 获取属性方法为PUBLIC
			f.setAccessible(true);
			// each attribute
			String name = f.getName();
			Object valObj = f.get(obj);
			if (valObj != null) {
				String value = valObj.toString();
				map.put(name, value);
			}
		}
		return map;
	}

	/**
	 * 将Params参数以Key=Value的形式拼接成Get请求的参数
	 */
	public static String transGetParams(Map<String, String> params) {
		// A null map gives an empty string, so an appended URL stays unchanged. An empty map gives
		// just "?".
		String transParams = null;
		if (params == null)
			transParams = "";
		else {
			StringBuilder builder = new StringBuilder();
			// Example: {a=1, b=2} gives "?a=1&b=2". Pairs follow the map's iteration order, and
			// keys and values are URL-encoded: {q="a b&c"} gives "?q=a+b%26c".
			builder.append("?");
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				try {
					builder.append(URLEncoder.encode(key, "UTF-8")).append("=")
							.append(URLEncoder.encode(params.get(key), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e); // every platform has UTF-8
				}
				if (it.hasNext())
					builder.append("&");
			}
			transParams = builder.toString();

		}
		return transParams;
	}

	private RequestUtil() {
	}

}
