package com.squareup.picasso;

/**
 * Empties Picasso's memory cache, so that pictures downloaded again are read from disk anew.
 * It lives in Picasso's package because the cache is package-private there.
 */
public class Clear {

	public static void ClearCache(Picasso picasso) {
		picasso.cache.clear();
	}

	private Clear() {
	}
}
