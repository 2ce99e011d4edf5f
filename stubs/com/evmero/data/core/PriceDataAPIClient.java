// Stand-in for the absent com.evmero.data library: public market data of an exchange (see PublicAPIClient).
package com.evmero.data.core;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;

import java.util.List;
import java.util.Map;

public interface PriceDataAPIClient {

	void close();

	Map<String, String> getAvailableMarkets();

	String getDefaultFiatPair();

	ExchangeInfoHolder getExchangeInfo();

	String getPairSeparator();

	boolean hasMarketOrderSupport();

	boolean isReadyToGo();

	void reconnect();

	String resolveCurrencyPair(String currency, String market);

	Map<String, Volume> return24hVolume(String currencyPair);

	List<ChartData> returnChartData(String currencyPair, long period, long start, long end, int totalCandles, boolean ignoreWebsocket);

	OrderBookItemHolder returnOrderBook(String currencyPair);

	Map<String, Ticker> returnTicker();

	void subscribe(String currencyPair, String channel);

	boolean usesNativePairSymbols();
}
