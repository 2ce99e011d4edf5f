package com.evmero.bot.services;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.liquidation.LiqEngine;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.GsonHolder;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

	private static final Logger log = LogManager.getLogger(EvmeRoService.class);

	private static TradingDataAPIClient defaultAPIClient;
	private static PriceDataAPIClient publicClient;

	private static Map<String, StrategyResult> buyOnFirstSignalMap = new ConcurrentHashMap<>();

	@Autowired
	private StrategyRunnerHelper runnerHelper;

	@Autowired
	private RepositoryService repositoryService;

	public Map<String, BigDecimal> get24hBaseVolumeSorted(boolean reverseOrder) {
		Map<String, Volume> volumeMap = get24hVolume();
		Map<String, BigDecimal> volumeMapBaseVolume = new HashMap<>();
		volumeMap.forEach((e, y) -> volumeMapBaseVolume.put(e, y.getBaseVolume()));

		Stream<Map.Entry<String, BigDecimal>> stream = volumeMapBaseVolume.entrySet()
				.stream()
				.filter(e -> matchesActiveMarket(e.getKey()));

		if (reverseOrder) {
			stream = stream.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()));
		} else {
			stream = stream.sorted(Map.Entry.comparingByValue());
		}

		// A LinkedHashMap keeps the sorted order. The merge function never runs, because the keys
		// come from a map and are already unique.
		return stream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
	}

	public Map<String, BigDecimal> getSpreadSorted(boolean reverseOrder) {
		Map<String, Ticker> tickers = getTickers();
		Map<String, BigDecimal> spreadMap = new HashMap<>();

		for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
			Ticker ticker = entry.getValue();
			if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null
					|| ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
				continue;
			}

			BigDecimal bid = ticker.getHighestBid();
			MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
			// The spread is ask divided by bid, minus 1, times 100, rounded to 6 significant
			// digits. For example, ask 101 and bid 100 give 1.00. Tickers with a missing or
			// non-positive side are skipped to avoid dividing by zero.
			BigDecimal spread = ticker.getLowestAsk().divide(bid, mc).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
			spreadMap.put(entry.getKey(), spread);
		}

		Stream<Map.Entry<String, BigDecimal>> stream = spreadMap.entrySet()
				.stream()
				.filter(e -> matchesActiveMarket(e.getKey()));

		if (reverseOrder) {
			stream = stream.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()));
		} else {
			stream = stream.sorted(Map.Entry.comparingByValue());
		}

		return stream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
	}

	public Map<String, Volume> get24hVolume() {
		String key = "ALL";
		// All pairs are cached under the single key "ALL". A failed fetch caches an empty map, and
		// callers then get that empty map as a normal result.
		Object element = repositoryService.getCacheByNameAndKey("24hVolume", key);
		if (element != null) {
			// The cached object is cast without a check, so a wrong type stored under this name
			// fails only when an entry is used.
			return (Map<String, Volume>) element;
		}

		Map<String, Volume> volume = get24hVolumeScheduled(key);

		repositoryService.saveCacheByNameAndKeyExpires("24hVolume", key, volume, 0L);
		return volume;
	}

	public Map<String, Volume> get24hVolumeScheduled(String currencyPair) {
		try {
			Map<String, Volume> result = publicClient.return24hVolume(currencyPair);
			if (log.isTraceEnabled()) {
				log.trace("24hVolume: {}", GsonHolder.gson().toJson(result));
			}
			repositoryService.saveCacheByNameAndKeyExpires("24hVolume", currencyPair, result, 0L);
			return result;
		} catch (Exception e) {
			handleResultException("volume", e);
			repositoryService.saveCacheByNameAndKeyExpires("24hVolume", currencyPair, Collections.emptyMap(), 0L);
			return Collections.emptyMap();
		}
	}

	/**
	 * The "buy" and "sell" lists are taken from the holder as-is. Any failure returns an empty
	 * map, so callers must treat missing keys as having no book.
	 */
	private Map<String, List<OrderBookItem>> getOrderBookScheduled(String currencyPair) {
		try {
			OrderBookItemHolder result = publicClient.returnOrderBook(currencyPair);

			Map<String, List<OrderBookItem>> orderbookMap = new HashMap<>();

			orderbookMap.put("buy", result.getBuys());
			orderbookMap.put("sell", result.getSells());

			if (log.isTraceEnabled()) {
				log.trace("OrderBook: {}", result);
			}

			return orderbookMap;
		} catch (Exception e) {
			handleResultException("OB", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Returns the stored buy on first signal result for this strategy and its entry values,
	 * defaulting to FALSE_SM when none is stored yet.
	 *
	 * @param tradingFile
	 * @param currencyPair
	 * @param tradeStrategy
	 * @param strategyDataEntity
	 * @return
	 */
	public StrategyResult getBuyOnFirstSignal(TradingFile tradingFile, String currencyPair, TradeStrategy tradeStrategy, StrategyDataEntity strategyDataEntity) {

		// The key ends with the entry value and limit, so changing either one gives a fresh key
		// and the lookup falls back to FALSE_SM. Keys are plain concatenations with no separator
		// before ":", so names that run into each other could produce the same key.
		String key = tradingFile.name() + currencyPair + tradeStrategy.name() + strategyDataEntity.getName() + ":" + strategyDataEntity.getEntryValue() + "-" + strategyDataEntity.getEntryValueLimit();
		StrategyResult strategyResult = buyOnFirstSignalMap.getOrDefault(key, StrategyResult.FALSE_SM);
		// The default is written back so the key exists from the first lookup onward; the prefix
		// removal in updateBuyOnFirstSignal and clearBuyOnFirstSignal then finds it.
		buyOnFirstSignalMap.put(key, strategyResult);

		return strategyResult;
	}

	/**
	 * this will update the Map which watches the buy on first signal value
	 *
	 * @param tradingFile
	 * @param currencyPair
	 * @param tradeStrategy
	 * @param strategyDataEntity
	 * @param strategyResult
	 */
	public StrategyResult updateBuyOnFirstSignal(TradingFile tradingFile, String currencyPair, TradeStrategy tradeStrategy, StrategyDataEntity strategyDataEntity, StrategyResult strategyResult) {

		// first remove any previous record of this strategy from the Map
		String keyToDelete = tradingFile.name() + currencyPair + tradeStrategy.name() + strategyDataEntity.getName() + ":";
		// Only the part of the key up to ":" is matched, so every stored entry for this strategy
		// is dropped whatever entry value and limit it was saved under. Otherwise a changed entry
		// value or limit would leave the old result behind under its previous key.
		buyOnFirstSignalMap.entrySet().removeIf(e -> e.getKey().startsWith(keyToDelete));

		String key = tradingFile.name() + currencyPair + tradeStrategy.name() + strategyDataEntity.getName() + ":" + strategyDataEntity.getEntryValue() + "-" + strategyDataEntity.getEntryValueLimit();
		buyOnFirstSignalMap.put(key, strategyResult);

		return strategyResult;
	}

	/**
	 * Used to clear out all records
	 */
	public static void resetBuyOnFirstSignalData() {
		buyOnFirstSignalMap.clear();
	}

	/**
	 * This is used to clear the buy on first signal data of one trading file and pair
	 *
	 * @param tradingFile
	 * @param currencyPair
	 */
	public void clearBuyOnFirstSignal(TradingFile tradingFile, String currencyPair) {
		// The prefix is only the file name plus the pair, so any pair whose name begins with this
		// pair's name is cleared as well.
		String key = tradingFile.name() + currencyPair;
		buyOnFirstSignalMap.entrySet().removeIf(e -> e.getKey().startsWith(key));
	}

	/**
	 * A cached list, if present, is returned first. Otherwise the list is loaded from test-mode or
	 * live storage and cached. In test mode, liquidation prices are also computed for the freshly
	 * loaded list.
	 */
	public List<CachedTradeHistoryEntity> getTradeHistory(String currencyPair) {
		List<CachedTradeHistoryEntity> tradeHistoryMap = repositoryService.getLastTradeHistory(currencyPair);
		if (tradeHistoryMap != null) {
			return tradeHistoryMap;
		}

		if (isTestMode()) {
			tradeHistoryMap = repositoryService.getTestModeTradeHistoryList(currencyPair);
			LiqEngine.calculateLiquidationPrice(currencyPair, repositoryService, this, tradeHistoryMap);
		} else {
			tradeHistoryMap = repositoryService.getTradeHistoryList(currencyPair);
		}

		repositoryService.putLastTradeHistory(currencyPair, tradeHistoryMap);
		return tradeHistoryMap;
	}

	public Map<String, List<TradeHistory>> getLiquidations(String currencyPair) {
		try {
			return defaultAPIClient.returnLiquidations(currencyPair);
		} catch (Exception e) {
			handleResultException("LIQ", e);
		}
		return Collections.emptyMap();
	}

	public List<IncomeInfo> getFundingFees() {
		try {
			// Passing 0 for both time bounds is handed straight to the client; any failure yields
			// an empty list.
			return defaultAPIClient.getIncome(0L, 0L, IncomeType.FUNDING_FEE);
		} catch (Exception e) {
			handleResultException("FUNDING", e);
		}
		return Collections.emptyList();
	}

	public List<CachedTradeHistoryEntity> getTradeHistoryScheduled(String currencyPair, boolean force, boolean resetCounter) {
		// While trading is blocked, only the cached history is returned, unless the call is
		// forced.
		if (isTradingBlocked() && !force) {
			return repositoryService.getLastTradeHistory(currencyPair);
		}

		if (isTestMode()) {
			List<CachedTradeHistoryEntity> testModeTradeHistoryList = repositoryService.getTestModeTradeHistoryList(currencyPair);
			repositoryService.putLastTradeHistory(currencyPair, testModeTradeHistoryList);
			LiqEngine.calculateLiquidationPrice(currencyPair, repositoryService, this, testModeTradeHistoryList);

			return testModeTradeHistoryList;
		}

		try {
			Map<String, List<CachedTradeHistoryEntity>> result = new HashMap<>();

			if (getActiveExchange().equals(Exchanges.BITMEX)) {
				// On BITMEX, each fill is cached as its own entity with no merging, and only 500
				// records are requested. Other exchanges request 10000 records and merge fills by
				// order number.
				Map<String, List<TradeHistory>> tempResult = defaultAPIClient.returnTradeHistory(currencyPair, 500);
				for (Map.Entry<String, List<TradeHistory>> entry : tempResult.entrySet()) {
					List<CachedTradeHistoryEntity> historyEntities = new ArrayList<>();
					for (TradeHistory tradeHistory : entry.getValue()) {
						historyEntities.add(new CachedTradeHistoryEntity(entry.getKey(), tradeHistory));
					}

					result.put(entry.getKey(), historyEntities);
				}
			} else {
				Map<String, List<TradeHistory>> tempResult = defaultAPIClient.returnTradeHistory(currencyPair, 10000);
				for (Map.Entry<String, List<TradeHistory>> entry : tempResult.entrySet()) {
					List<String> tradeIds = entry.getValue().stream().map(TradeHistory::getTradeId).collect(Collectors.toList());
					List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = repositoryService.getTradeHistoryList(entry.getKey());
					// Cached rows whose order number matches a trade id from this response are
					// deleted first, so the merged rows saved below replace them instead of
					// duplicating them.
					for (CachedTradeHistoryEntity cachedTradeHistoryEntity : cachedTradeHistoryEntities) {
						if (tradeIds.contains(cachedTradeHistoryEntity.getOrderNumber())) {
							repositoryService.deleteCachedTradeHistory(cachedTradeHistoryEntity, isTestMode());
						}
					}
					List<CachedTradeHistoryEntity> historyEntities = mergeTradeHistory(entry.getKey(), entry.getValue());
					result.put(entry.getKey(), historyEntities);
				}
			}

			// An empty response still clears the cache for the requested pair, so the next read
			// goes back to the repository.
			if (result.isEmpty()) {
				repositoryService.clearTradeHistoryCache(currencyPair, resetCounter);
			}

			for (Map.Entry<String, List<CachedTradeHistoryEntity>> entry : result.entrySet()) {
				repositoryService.saveAllCachedTradeHistory(entry.getValue(), isTestMode());
				repositoryService.clearTradeHistoryCache(entry.getKey(), resetCounter);
			}

			resetPoloniexTransientFailures("trade history");

			// The result is keyed by the pair names the exchange returns, so a response that lacks
			// the requested pair gives an empty list.
			return result.getOrDefault(currencyPair, Collections.emptyList());
		} catch (Exception e) {
			handleResultException("TH", e);

			// On failure, the last known history or a default is returned, so callers never
			// receive null from this path.
			return repositoryService.getLastTradeHistoryOrDefault(currencyPair);
		}
	}

	public List<CachedTradeHistoryEntity> mergeTradeHistory(String currencyPair, List<TradeHistory> tradeHistoryList) {
		List<CachedTradeHistoryEntity> historyEntities = new ArrayList<>();

		for (TradeHistory tradeHistory : tradeHistoryList) {
			// Fills that share an order number, compared case-insensitively, are folded into a
			// single entity, so one order with several partial fills becomes one record. The
			// search is linear, so the work grows with the square of the list size.
			Optional<CachedTradeHistoryEntity> optionalCTHE = historyEntities.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(tradeHistory.getOrderNumber())).findFirst();
			if (optionalCTHE.isPresent()) {
				CachedTradeHistoryEntity cthe = optionalCTHE.get();

				// This is the amount-weighted average price. For example, fills of 2 at 10 and 3
				// at 20 give (20 + 60) / 5 = 16. A total amount of zero would make the division
				// throw.
				BigDecimal weightedAvg = cthe.getAmount().multiply(cthe.getRate()).add(tradeHistory.getAmount().multiply(tradeHistory.getRate()));
				BigDecimal totalAmount = cthe.getAmount().add(tradeHistory.getAmount());
				BigDecimal avgPrice = weightedAvg.divide(totalAmount, Util.getMc());

				// The fee is averaged with the same amount weights. It is divided only when the
				// weighted sum is positive, so a zero or negative sum leaves the fee at zero.
				BigDecimal weightedFee = cthe.getFee().multiply(cthe.getAmount()).add(tradeHistory.getFee().multiply(tradeHistory.getAmount()));
				BigDecimal fee = BigDecimal.ZERO;
				if (weightedFee.compareTo(BigDecimal.ZERO) > 0) {
					fee = weightedFee.divide(totalAmount, Util.getMc());
				}

				cthe.setRate(avgPrice.doubleValue());
				cthe.setAmount(totalAmount.doubleValue());
				// The total is recomputed from the averaged price and the summed amount, so it
				// stays consistent with the rate and amount stored above.
				cthe.setTotal(avgPrice.multiply(totalAmount).doubleValue());
				cthe.setFee(fee.doubleValue());
			} else {
				historyEntities.add(new CachedTradeHistoryEntity(currencyPair, tradeHistory));
			}
		}

		return historyEntities;
	}

	public void refreshLeveragePositions() {
		if (isTradingBlocked()) {
			return;
		}

		if (isTestMode()) {
			return;
		}

		try {
			Map<String, List<TradeHistory>> tempResult = defaultAPIClient.refreshLeveragePosition();
			for (Map.Entry<String, List<TradeHistory>> entry : tempResult.entrySet()) {
				if (!matchesActiveMarket(entry.getKey())) {
					continue;
				}
				List<CachedTradeHistoryEntity> tradeHistoryEntities = getTradeHistory(entry.getKey());
				for (TradeHistory tradeHistory : entry.getValue()) {
					// Only the first cached entity is updated, and it is updated once for each
					// position entry, so the last position in the list wins. When there is no
					// cached history, nothing is changed.
					tradeHistoryEntities.stream().findFirst().ifPresent(e -> {
						e.setCrossMargin(tradeHistory.isCrossMargin());
						e.setLiqPrice(tradeHistory.getLiqPrice().doubleValue());
						e.setLeverage(tradeHistory.getLeverage().doubleValue());
						e.setMarkPrice(tradeHistory.getMarkPrice().doubleValue());

						// A zero or negative amount or rate from the position refresh is ignored,
						// which keeps the cached value.
						if (tradeHistory.getAmount().doubleValue() > 0) {
							e.setAmount(tradeHistory.getAmount().doubleValue());
						}

						if (tradeHistory.getRate().doubleValue() > 0) {
							e.setRate(tradeHistory.getRate().doubleValue());
						}
					});

					// Debug output is throttled per pair through LogUtil.delayedAction, with 10
					// passed as the delay.
					if (runnerHelper.getStrategyReader().debugEQAverageCalculator() && LogUtil.delayedAction(entry.getKey() + "Refresh leverage", 10)) {
						log.info("{} -- Refreshing data with this new data -- {}", entry.getKey(), GsonHolder.gson().toJson(tradeHistory));
					}
				}
				repositoryService.saveAllCachedTradeHistory(tradeHistoryEntities, isTestMode());
				repositoryService.clearTradeHistoryCache(entry.getKey(), false);
			}

			resetPoloniexTransientFailures("open positions");
		} catch (Exception e) {
			handleResultException("RLP", e);
		}
	}

	public Map<String, CompleteBalance> getCompleteBalances() {
		// Balances are only read from the cache for the active market, and an empty map is
		// returned when nothing is cached yet.
		Object element = repositoryService.getCacheByNameAndKey("completeBalances", getActiveMarket());
		if (element != null) {
			return (Map<String, CompleteBalance>) element;
		}

		return Collections.emptyMap();
	}

	public Map<String, CompleteBalance> getCompleteBalancesScheduled(String market) {
		return getCompleteBalancesScheduled(market, false, false);
	}

}
