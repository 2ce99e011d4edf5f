// Stand-in for the absent com.evmero.data library: holds the completed candles already built per pair and period
// (the real library fills this from its websocket), so PublicAPIClient.returnChartData reuses them.
package com.evmero.data.core;

import com.evmero.data.dto.generic.ChartData;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChartDataAction {
	private final Map<String, NavigableMap<Long, ChartData>> chartDataMap = new ConcurrentHashMap<>();
	private final AtomicBoolean cleared = new AtomicBoolean();

	public void clearChartDataMap() {
		chartDataMap.clear();
		cleared.set(true);
	}

	/** True once after each clearChartDataMap (reading it resets the flag). */
	public boolean isChartDataClearedAndReset() {
		return cleared.getAndSet(false);
	}

	/** Completed candles of a pair and period, keyed by candle start (epoch seconds). */
	NavigableMap<Long, ChartData> candles(String currencyPair, long period) {
		return chartDataMap.computeIfAbsent(currencyPair + ":" + period, k -> new ConcurrentSkipListMap<>());
	}
}
