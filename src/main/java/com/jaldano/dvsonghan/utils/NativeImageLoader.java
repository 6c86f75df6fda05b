package com.jaldano.dvsonghan.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * The app's memory cache of decoded local images, an eighth of the heap at most.
 */
public class NativeImageLoader {

	private static final NativeImageLoader instance = new NativeImageLoader();
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static NativeImageLoader getInstance() {
		return instance;
	}

	public void evictAll() {
		cache.evictAll();
	}
}
