// Stand-in for the absent com.evmero.data library: the one in-process exchange that TradingAPIClient and
// PublicAPIClient work on, whatever Exchanges constant is chosen (the real exchanges can't be reached).
// Market data: candle files replayed with wall-clock time. One CSV per pair, named <COIN><QUOTE>.csv (QUOTE one of
// QUOTES), lines "time,open,high,low,close,volume" (time in epoch seconds, volume in coin units; a header is skipped)
// in the folder -Devmero.candles=DIR, default the candles/*.csv resources on the classpath. Row i is shown during
// [T0 + i*N, T0 + (i+1)*N) and the rows repeat (before T0 too, which gives history), T0 being the load time rounded
// down to N, N the gap between the file's first two times or -Devmero.candleSeconds. Inside a candle the price runs
// open -> low -> high -> close (open -> high -> low -> close for a falling candle).
// Account (memory only): -Devmero.balance (default 10000) of each quote currency at load, fee 0.1% of the traded
// value paid in the quote currency, limit and stop orders fill when the price path reaches them.
// A changed setting makes the next client built (or reconnect) load a fresh exchange.
package com.evmero.data.core;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

final class StandInExchange {
	private static final Logger log = LogManager.getLogger(StandInExchange.class);
	static final BigDecimal FEE = new BigDecimal("0.001");
	static final BigDecimal MIN_NOTIONAL = new BigDecimal("5");
	private static final String[] QUOTES = {"USDT", "USDC", "BUSD", "USD", "EUR", "BTC", "ETH", "BNB"};
	private static final long DAY = 86400;
	private static StandInExchange current;

	private final String settings;
	final Map<String, Market> markets = new TreeMap<>();
	private final Map<String, BigDecimal[]> balances = new TreeMap<>(); // currency -> {available, on orders}
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final Map<String, BigDecimal> leverage = new HashMap<>();
	boolean positionSideDual;
	private long lastId = System.currentTimeMillis();

	/** The exchange for the current settings; a new one (fresh replay and account) when they changed. */
	static synchronized StandInExchange get() {
		String settings = System.getProperty("evmero.candles", "") + "|" + System.getProperty("evmero.candleSeconds", "")
				+ "|" + System.getProperty("evmero.balance", "10000");
		if (current == null || !current.settings.equals(settings)) {
			current = new StandInExchange(settings);
			PublicAPIClient.getChartDataAction().clearChartDataMap();
		}
		return current;
	}

	static double now() {
		return System.currentTimeMillis() / 1000d;
	}

	private StandInExchange(String settings) {
		this.settings = settings;
		String dir = System.getProperty("evmero.candles");
		BigDecimal startBalance = new BigDecimal(System.getProperty("evmero.balance", "10000"));
		try {
			Resource[] files = new PathMatchingResourcePatternResolver()
					.getResources(StringUtils.isBlank(dir) ? "classpath*:candles/*.csv" : "file:" + dir + "/*.csv");
			for (Resource file : files) {
				String name = StringUtils.removeEndIgnoreCase(file.getFilename(), ".csv").toUpperCase(Locale.ROOT);
				String quote = Arrays.stream(QUOTES).filter(q -> name.length() > q.length() && name.endsWith(q)).findFirst().orElse(null);
				if (quote == null) {
					log.warn("Candle file {} skipped: the name is not <COIN><QUOTE>.csv", file.getFilename());
					continue;
				}
				Market market = new Market(name, name.substring(0, name.length() - quote.length()), quote, file);
				markets.put(name, market);
				balances.putIfAbsent(market.coin, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
				balances.put(quote, new BigDecimal[]{startBalance, BigDecimal.ZERO});
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read candle files: " + e.getMessage(), e);
		}
		if (markets.isEmpty()) {
			throw new IllegalStateException("No candle files <COIN><QUOTE>.csv found in " + (StringUtils.isBlank(dir) ? "classpath:candles" : dir));
		}
		log.info("Stand-in exchange: replaying {} from {}", markets.keySet(), StringUtils.isBlank(dir) ? "classpath:candles" : dir);
	}

	Market market(String currencyPair) {
		Market market = markets.get(currencyPair);
		if (market == null) {
			throw new IllegalArgumentException("Unknown pair " + currencyPair);
		}
		return market;
	}

	/** One pair replayed from its candle file; prices are computed for any time from the rows. */
	static final class Market {
		final String name, coin, quote;
		final double[][] rows; // time, open, high, low, close, volume
		final long step, k0;
		final int priceScale;
		final BigDecimal tick, lot;

		Market(String name, String coin, String quote, Resource file) throws IOException {
			this.name = name;
			this.coin = coin;
			this.quote = quote;
			List<double[]> list = new ArrayList<>();
			int scale = 0;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					String[] f = line.trim().split("\\s*,\\s*");
					if (f.length < 6 || !NumberUtils.isCreatable(f[0])) {
						continue;
					}
					double[] row = new double[6];
					for (int i = 0; i < 6; i++) {
						row[i] = Double.parseDouble(f[i]);
					}
					for (int i = 1; i <= 4; i++) {
						scale = Math.max(scale, new BigDecimal(f[i]).scale());
					}
					list.add(row);
				}
			}
			if (list.isEmpty()) {
				throw new IllegalStateException("No candles in " + file.getFilename());
			}
			rows = list.toArray(new double[0][]);
			long seconds = Long.getLong("evmero.candleSeconds", 0L);
			step = seconds > 0 ? seconds : rows.length > 1 ? Math.max(1, (long) (rows[1][0] - rows[0][0])) : 60;
			k0 = (long) Math.floor(now() / step);
			priceScale = scale;
			tick = BigDecimal.ONE.movePointLeft(scale);
			// about one quote unit per lot step: 0.00001 at 42000, 0.001 at 310, 1 below 1
			lot = BigDecimal.ONE.movePointLeft(Math.max(0, (int) Math.ceil(Math.log10(rows[0][4]))));
		}

		/** Price points of candle k (k = epoch seconds / step): open, first extreme, second extreme, close. */
		double[] path(long k) {
			double[] r = row(k);
			return r[4] >= r[1] ? new double[]{r[1], r[3], r[2], r[4]} : new double[]{r[1], r[2], r[3], r[4]};
		}

		double[] row(long k) {
			return rows[(int) Math.floorMod(k - k0, (long) rows.length)];
		}

		static double at(double[] path, double f) {
			int s = Math.min(2, (int) (f * 3));
			return path[s] + (path[s + 1] - path[s]) * (f * 3 - s);
		}

		double price(double t) {
			long k = (long) Math.floor(t / step);
			return at(path(k), t / step - k);
		}

		/** Over [t1, t2] (a t2 on a candle start ends at the close before it): {low, high, coin volume, quote volume, open, close}. */
		double[] range(double t1, double t2) {
			long k1 = (long) Math.floor(t1 / step), k2 = Math.max(k1, (long) Math.ceil(t2 / step) - 1);
			double[] out = {Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0, 0, 0};
			for (long k = k1; k <= k2; k++) {
				double[] p = path(k);
				double f1 = k == k1 ? t1 / step - k : 0, f2 = k == k2 ? t2 / step - k : 1;
				double a = at(p, f1), b = at(p, f2);
				out[4] = k == k1 ? a : out[4];
				out[5] = b;
				out[0] = Math.min(out[0], Math.min(a, b));
				out[1] = Math.max(out[1], Math.max(a, b));
				for (int i = 1; i <= 2; i++) {
					if (f1 < i / 3d && i / 3d < f2) {
						out[0] = Math.min(out[0], p[i]);
						out[1] = Math.max(out[1], p[i]);
					}
				}
				double volume = row(k)[5] * (f2 - f1);
				out[2] += volume;
				out[3] += volume * (a + b) / 2;
			}
			return out;
		}

		double round(double price) {
			return BigDecimal.valueOf(price).setScale(priceScale, RoundingMode.HALF_UP).doubleValue();
		}

		ChartData candle(long from, double to) {
			double[] r = range(from, to);
			return new ChartData(from, round(r[4]), round(r[1]), round(r[0]), round(r[5]), decimal(r[2]), decimal(r[3]));
		}

		/** last, bid, ask: the bid and ask sit 0.02% (at least one tick) around the replayed price. */
		BigDecimal[] quote(double t) {
			double price = price(t);
			BigDecimal last = BigDecimal.valueOf(price).setScale(priceScale, RoundingMode.HALF_UP);
			BigDecimal half = BigDecimal.valueOf(price * 0.0002).setScale(priceScale, RoundingMode.HALF_UP).max(tick);
			return new BigDecimal[]{last, last.subtract(half), last.add(half)};
		}

		/** Base volume is the 24h value in the quote currency, quote volume the 24h coin amount. */
		Ticker ticker(double t) {
			BigDecimal[] q = quote(t);
			double[] day = range(t - DAY, t);
			Ticker ticker = new Ticker(name, q[0], q[2], q[1], decimal((day[5] - day[4]) / day[4]),
					decimal(day[3]), decimal(day[2]), lot, BigDecimal.ZERO);
			ticker.setBase(quote);
			ticker.setCurrency(coin);
			ticker.setMinTradeSizeBase(MIN_NOTIONAL);
			ticker.setMarkPrice(q[0]);
			ticker.setPricePrecision(priceScale);
			ticker.setAmountPrecision(lot.scale());
			ticker.setAmountMultiples(lot);
			return ticker;
		}

		/** 20 levels a side, spaced 0.05% (at least one tick), sized from the current candle's volume. */
		OrderBookItemHolder orderBook(double t) {
			BigDecimal[] q = quote(t);
			BigDecimal gap = q[0].multiply(new BigDecimal("0.0005")).setScale(priceScale, RoundingMode.HALF_UP).max(tick);
			double size = row((long) Math.floor(t / step))[5] / 20;
			OrderBookItemHolder book = new OrderBookItemHolder();
			for (int i = 0; i < 20; i++) {
				BigDecimal quantity = BigDecimal.valueOf(size * (1 + i / 5d)).setScale(lot.scale(), RoundingMode.DOWN).max(lot);
				BigDecimal offset = gap.multiply(BigDecimal.valueOf(i));
				if (q[1].compareTo(offset) > 0) {
					book.getBuys().add(new OrderBookItem(q[1].subtract(offset), quantity));
				}
				book.getSells().add(new OrderBookItem(q[2].add(offset), quantity));
			}
			return book;
		}

		ExchangeInfoFilter exchangeInfo() {
			ExchangeInfoFilter filter = new ExchangeInfoFilter();
			filter.setCurrencyPair(name);
			filter.setPricePrecision(priceScale);
			filter.setQuantityPrecision(lot.scale());
			filter.getExchangeInfoList().add(new ExchangeInfo("PRICE_FILTER", tick, BigDecimal.ZERO, tick));
			filter.getExchangeInfoList().add(new ExchangeInfo("LOT_SIZE", lot, BigDecimal.ZERO, lot));
			filter.getExchangeInfoList().add(new ExchangeInfo("MIN_NOTIONAL", MIN_NOTIONAL, BigDecimal.ZERO, BigDecimal.ZERO));
			return filter;
		}
	}

	static BigDecimal decimal(double value) {
		return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP);
	}

	ExchangeInfoHolder exchangeInfo() {
		ExchangeInfoHolder holder = new ExchangeInfoHolder();
		markets.values().forEach(m -> holder.getExchangeInfoList().add(m.exchangeInfo()));
		return holder;
	}

	// ---- account ----

	private static final class Order {
		final String id;
		final Market market;
		final boolean buy, stop;
		final BigDecimal rate, amount, lock;
		final List<TradeHistory> trades = new ArrayList<>();
		String state = "NEW";
		double checkedAt;

		Order(String id, Market market, boolean buy, boolean stop, BigDecimal rate, BigDecimal amount, BigDecimal lock, double now) {
			this.id = id;
			this.market = market;
			this.buy = buy;
			this.stop = stop;
			this.rate = rate;
			this.amount = amount;
			this.lock = lock;
			this.checkedAt = now;
		}

		/** Limit buys and stop sells wait for the price to come down to the rate, the others for it to go up. */
		boolean fillsBelow() {
			return buy != stop;
		}

		String lockCurrency() {
			return buy ? market.quote : market.coin;
		}
	}

	private BigDecimal[] balance(String currency) {
		return balances.computeIfAbsent(currency, c -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
	}

	/** Fills the resting orders the price path has reached since they were last checked. */
	synchronized void match() {
		double now = now();
		for (Order o : orders.values()) {
			if (!o.state.equals("NEW")) {
				continue;
			}
			double[] r = o.market.range(o.checkedAt, now);
			o.checkedAt = now;
			if (o.fillsBelow() ? r[0] <= o.rate.doubleValue() : r[1] >= o.rate.doubleValue()) {
				fill(o, o.rate);
			}
		}
	}

	/**
	 * MARKET fills at the ask (buy) or bid (sell); GTC and IOC fill at once at the ask/bid when that is at or better
	 * than the rate, else GTC rests and IOC is cancelled; STOP_MARKET rests until the price reaches the rate (at
	 * once if it already has). The amount is rounded down to the lot step; the value must reach MIN_NOTIONAL.
	 */
	synchronized OrderResult place(String currencyPair, boolean buy, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime type) {
		match();
		Market m = market(currencyPair);
		BigDecimal[] q = m.quote(now());
		BigDecimal market = buy ? q[2] : q[1];
		BigDecimal price = type == PTOrderTypeOrTime.MARKET ? market : rate.setScale(m.priceScale, RoundingMode.HALF_UP);
		amount = amount.setScale(m.lot.scale(), RoundingMode.DOWN);
		if (amount.signum() <= 0 || price.signum() <= 0) {
			throw new IllegalArgumentException("Invalid amount " + amount.toPlainString() + " or price " + price.toPlainString());
		}
		if (amount.multiply(price).compareTo(MIN_NOTIONAL) < 0) {
			throw new IllegalArgumentException(String.format(Locale.US, "Order value %s is below the minimum of %s %s",
					amount.multiply(price).toPlainString(), MIN_NOTIONAL, m.quote));
		}
		boolean stop = type == PTOrderTypeOrTime.STOP_MARKET;
		BigDecimal lock = buy ? amount.multiply(price.max(market)).multiply(BigDecimal.ONE.add(FEE)) : amount;
		Order o = new Order(String.valueOf(++lastId), m, buy, stop, price, amount, lock, now());
		BigDecimal[] b = balance(o.lockCurrency());
		if (b[0].compareTo(lock) < 0) {
			throw new IllegalStateException(String.format(Locale.US, "Insufficient balance: %s %s available, %s needed",
					b[0].toPlainString(), o.lockCurrency(), lock.toPlainString()));
		}
		b[0] = b[0].subtract(lock);
		b[1] = b[1].add(lock);
		orders.put(o.id, o);
		boolean reached = o.fillsBelow() ? market.compareTo(price) <= 0 : market.compareTo(price) >= 0;
		if (type == PTOrderTypeOrTime.MARKET || reached) {
			fill(o, market);
		} else if (type == PTOrderTypeOrTime.IOC) {
			cancel(o);
		}
		return result(o);
	}

	private void fill(Order o, BigDecimal price) {
		BigDecimal total = price.multiply(o.amount);
		BigDecimal fee = total.multiply(FEE);
		BigDecimal[] locked = balance(o.lockCurrency());
		locked[1] = locked[1].subtract(o.lock);
		if (o.buy) {
			locked[0] = locked[0].add(o.lock).subtract(total).subtract(fee);
			BigDecimal[] coin = balance(o.market.coin);
			coin[0] = coin[0].add(o.amount);
		} else {
			BigDecimal[] quote = balance(o.market.quote);
			quote[0] = quote[0].add(total).subtract(fee);
		}
		TradeHistory trade = new TradeHistory(Util.getDateTime(), price, o.amount, total, FEE, o.id, o.buy ? "buy" : "sell");
		trade.setTradeId(o.id + "-1");
		trade.setLeverage(leverage.getOrDefault(o.market.name, BigDecimal.ONE));
		o.trades.add(trade);
		o.state = "FILLED";
	}

	private void cancel(Order o) {
		BigDecimal[] locked = balance(o.lockCurrency());
		locked[1] = locked[1].subtract(o.lock);
		locked[0] = locked[0].add(o.lock);
		o.state = "CANCELLED";
	}

	private OrderResult result(Order o) {
		OrderResult result = new OrderResult(o.id, new ArrayList<>(o.trades), o.state.equals("FILLED") ? BigDecimal.ZERO : o.amount,
				"", !o.state.equals("NEW"));
		result.setState(o.state);
		return result;
	}

	/** 1 = cancelled, 2 = had already filled, 0 = unknown or already cancelled. */
	synchronized int cancel(String orderNumber) {
		match();
		Order o = orders.get(orderNumber);
		if (o == null || o.state.equals("CANCELLED")) {
			return 0;
		}
		if (o.state.equals("FILLED")) {
			return 2;
		}
		cancel(o);
		return 1;
	}

	synchronized OrderResult order(String orderNumber) {
		match();
		Order o = orders.get(orderNumber);
		if (o == null) {
			throw new IllegalArgumentException("Order " + orderNumber + " not found");
		}
		return result(o);
	}

	/** Open orders by pair, for one pair or "ALL". */
	synchronized Map<String, List<OpenOrder>> openOrders(String currencyPair) {
		match();
		Map<String, List<OpenOrder>> result = new HashMap<>();
		for (Order o : orders.values()) {
			if (o.state.equals("NEW") && (o.market.name.equals(currencyPair) || "ALL".equalsIgnoreCase(currencyPair))) {
				OpenOrder open = new OpenOrder(o.id, o.buy ? "buy" : "sell", o.rate, o.amount, o.rate.multiply(o.amount));
				open.setExchangeType(o.stop ? "STOP_MARKET" : "LIMIT");
				open.setLeverage(leverage.getOrDefault(o.market.name, BigDecimal.ONE));
				result.computeIfAbsent(o.market.name, k -> new ArrayList<>()).add(open);
			}
		}
		return result;
	}

	/** Trades by pair, newest first, at most limit per pair, for one pair or "ALL". */
	synchronized Map<String, List<TradeHistory>> trades(String currencyPair, int limit) {
		match();
		Map<String, List<TradeHistory>> result = new HashMap<>();
		for (Order o : orders.values()) {
			if (o.market.name.equals(currencyPair) || "ALL".equalsIgnoreCase(currencyPair)) {
				result.computeIfAbsent(o.market.name, k -> new ArrayList<>()).addAll(o.trades);
			}
		}
		result.replaceAll((k, v) -> v.stream().sorted(Comparator.comparing(TradeHistory::getDate).reversed()).limit(limit).collect(Collectors.toList()));
		return result;
	}

	/** Balance per currency; a coin's entry names its pair. */
	synchronized Map<String, CompleteBalance> balances() {
		match();
		Map<String, CompleteBalance> result = new HashMap<>();
		balances.forEach((currency, b) -> {
			String pair = markets.values().stream().filter(m -> m.coin.equals(currency)).map(m -> m.name).findFirst().orElse("");
			result.put(currency, new CompleteBalance(pair, b[0], b[1], BigDecimal.ZERO, (String) null));
		});
		return result;
	}

	synchronized List<String> currencies() {
		return new ArrayList<>(balances.keySet());
	}

	synchronized void setLeverage(String currencyPair, BigDecimal value) {
		leverage.put(market(currencyPair).name, value);
	}
}
