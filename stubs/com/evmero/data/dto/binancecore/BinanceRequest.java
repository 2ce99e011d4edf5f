// Stand-in for the absent com.evmero.data library: cache of Binance responses keyed by request URL.
package com.evmero.data.dto.binancecore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinanceRequest {
	private static final Map<String, Object> responseCache = new ConcurrentHashMap<>();

	public static Map<String, Object> getResponseCacheMap() {
		return responseCache;
	}

	public static void removeResponseCache(String url) {
		responseCache.remove(url);
	}
}
