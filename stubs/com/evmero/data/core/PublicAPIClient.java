// Stand-in for the absent com.evmero.data library: public market data, computed from the candle replay of the
// in-process StandInExchange (see there for the settings); the same for every Exchanges constant. Pairs are
// <COIN><QUOTE> symbols (separator "%c%b"); chart periods and times are in epoch seconds.
package com.evmero.data.core;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;

public class PublicAPIClient implements PriceDataAPIClient {
	public static Map<String, Ticker> tickers = new ConcurrentHashMap<>();
	public static boolean slowDown;
	private static ChartDataAction chartDataAction = new ChartDataAction();

	private StandInExchange exchange;

	public PublicAPIClient(Exchanges exchanges, String apiKey, String apiSecret, String passphrase, String account, InetAddress inetAddress,
			ChartDataAction chartDataAction, boolean useTestNet, boolean marginTrading, boolean shorting) {
		if (chartDataAction != null) {
			PublicAPIClient.chartDataAction = chartDataAction;
		}
		exchange = StandInExchange.get();
	}

	public static ChartDataAction getChartDataAction() {
		return chartDataAction;
	}

	@Override
	public void close() {
		// nothing to release: the exchange runs in this process
	}

	@Override
	public void reconnect() {
		exchange = StandInExchange.get();
	}

	@Override
	public boolean isReadyToGo() {
		return !exchange.markets.isEmpty();
	}

	@Override
	public void subscribe(String currencyPair, String channel) {
		// nothing to subscribe to: prices are computed on each request
	}

	/** Pair -> quote currency (the bot's "market"). */
	@Override
	public Map<String, String> getAvailableMarkets() {
		Map<String, String> result = new HashMap<>();
		exchange.markets.values().forEach(m -> result.put(m.name, m.quote));
		return result;
	}

	/** BTC against the first quote currency that has it, else the first pair. */
	@Override
	public String getDefaultFiatPair() {
		return exchange.markets.values().stream().filter(m -> m.coin.equals("BTC")).map(m -> m.name).findFirst()
				.orElse(exchange.markets.keySet().iterator().next());
	}

	@Override
	public String getPairSeparator() {
		return "%c%b";
	}

	@Override
	public boolean usesNativePairSymbols() {
		return false;
	}

	@Override
	public String resolveCurrencyPair(String currency, String market) {
		return exchange.markets.containsKey(currency + market) ? currency + market : null;
	}

	@Override
	public boolean hasMarketOrderSupport() {
		return true;
	}

	@Override
	public ExchangeInfoHolder getExchangeInfo() {
		return exchange.exchangeInfo();
	}

	/** Tickers of all pairs; also kept in the static tickers map. */
	@Override
	public Map<String, Ticker> returnTicker() {
		double now = StandInExchange.now();
		Map<String, Ticker> result = new HashMap<>();
		exchange.markets.values().forEach(m -> result.put(m.name, m.ticker(now)));
		tickers.putAll(result);
		return result;
	}

	/** 24h volume of one pair, or of all pairs for "ALL" (or any unknown pair). */
	@Override
	public Map<String, Volume> return24hVolume(String currencyPair) {
		double now = StandInExchange.now();
		Map<String, Volume> result = new HashMap<>();
		exchange.markets.values().stream().filter(m -> !exchange.markets.containsKey(currencyPair) || m.name.equals(currencyPair))
				.forEach(m -> {
					Ticker ticker = m.ticker(now);
					result.put(m.name, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
				});
		return result;
	}

	@Override
	public OrderBookItemHolder returnOrderBook(String currencyPair) {
		return exchange.market(currencyPair).orderBook(StandInExchange.now());
	}

	/**
	 * Candles of the given period (seconds) starting at multiples of it, from start to end (epoch seconds, never
	 * past now; the last one is still forming), at most totalCandles (the newest) when it is positive. Completed
	 * candles are kept in the ChartDataAction and reused unless ignoreWebsocket.
	 */
	@Override
	public List<ChartData> returnChartData(String currencyPair, long period, long start, long end, int totalCandles, boolean ignoreWebsocket) {
		StandInExchange.Market market = exchange.market(currencyPair);
		double now = StandInExchange.now();
		long last = Math.floorDiv(Math.min(end, (long) now), period) * period;
		long first = Math.floorDiv(start, period) * period;
		if (totalCandles > 0) {
			first = Math.max(first, last - (totalCandles - 1L) * period);
		}
		NavigableMap<Long, ChartData> done = chartDataAction.candles(currencyPair, period);
		List<ChartData> result = new ArrayList<>();
		for (long from = first; from <= last; from += period) {
			ChartData candle = ignoreWebsocket ? null : done.get(from);
			if (candle == null) {
				candle = market.candle(from, Math.min(from + period, now));
				if (from + period <= now) {
					done.put(from, candle);
				}
			}
			result.add(candle);
		}
		while (done.size() > 2000) {
			done.pollFirstEntry();
		}
		return result;
	}
}
