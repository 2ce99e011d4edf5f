package com.evmero.bot.services;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);
    private static boolean balancesProcessed = false;
    private Map<String, Map<String, List<OpenOrder>>> lastOpenOrders = new ConcurrentHashMap<>();
    private static TradingDataAPIClient defaultAPIClient;
    private final Map<String, CompleteBalance> lastCompleteBalanceMap = new ConcurrentHashMap<>();

    private static Map<String, Long> manualTradesToProcess = new ConcurrentHashMap<>();

    private static boolean openOrdersInitialized = false;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private Util util;

    @Autowired
    private ActionService actionService;

    @Autowired
    private TestModeService testModeService;

    private LocalDateTime balanceCacheExpireTime = Util.getDateTime().minusDays(1);

    public Map<String, CompleteBalance> getCompleteBalancesScheduled(String market, boolean refresh, boolean force) {
        if (isTradingBlocked() && !force) {
            return lastCompleteBalanceMap;
        }

        boolean testMode = isTestMode();
        if (testMode) {
            Pair<Boolean, Map<String, CompleteBalance>> data = testModeService.getCompleteBalanceMap(market,
                refresh,
                lastCompleteBalanceMap,
                balancesProcessed);
            balancesProcessed = data.getKey();
            return data.getValue();
        }

        try {
            Map<String, CompleteBalance> result = defaultAPIClient.returnCompleteBalances();

            Map<String, Ticker> tickers = getTickers();
            fixBalances(market, tickers, result);

            long lastTotalCoinsWithBalances = lastCompleteBalanceMap.values()
                .stream()
                .filter(b -> b.getAvailable().compareTo(BigDecimal.ZERO) > 0)
                .count();

            long totalCoinsWithBalances = result.values()
                .stream()
                .filter(b -> b.getAvailable().compareTo(BigDecimal.ZERO) > 0)
                .count();

            // A read in which every coin drops to zero available while the previous map had some
            // is treated as a bad read for up to ten minutes after the last accepted update, and
            // the previous map is returned unchanged; after that window an all-zero result is
            // accepted as real.
            if (lastTotalCoinsWithBalances > 0 && totalCoinsWithBalances == 0 && balanceCacheExpireTime.isAfter(
                Util.getDateTime())) {
                // The subtraction equals lastTotalCoinsWithBalances here because
                // totalCoinsWithBalances is zero, so the log line only fires when more than two
                // coins vanished at once.
                if (lastTotalCoinsWithBalances - totalCoinsWithBalances > 2 && !isLeverageExchange()) {
                    log.info("{} coins difference received from exchange",
                        lastTotalCoinsWithBalances - totalCoinsWithBalances);
                }
                return lastCompleteBalanceMap;
            }

            if (!lastCompleteBalanceMap.isEmpty()) {
                // On the two Kraken futures exchanges a balance change still clears the trade
                // history cache, but no fresh trade history fetch is triggered.
                boolean refreshTradeHistoryOnBalanceChange = !getActiveExchange().equals(Exchanges.KRAKENFUTURES) &&
                    !getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN);
                for (Map.Entry<String, CompleteBalance> currentEntry : result.entrySet()) {
                    // A currency absent from the previous map is compared against a zero balance,
                    // so any newly appearing non-zero balance counts as a change.
                    CompleteBalance lastBalance = lastCompleteBalanceMap.getOrDefault(currentEntry.getKey(),
                        new CompleteBalance("",
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            null));

                    // Comparing as double makes 1.0 and 1.00 equal, which BigDecimal.equals would
                    // not; any real change in available amount triggers a trade history refresh
                    // for the matching pair.
                    if (currentEntry.getValue().getAvailable().doubleValue() != lastBalance.getAvailable()
                        .doubleValue()) {
                        // With native pair symbols the balance key is compared against the values
                        // of getAvailableMarkets(), and every pair whose value matches is
                        // refreshed, so one balance may touch several pairs.
                        if (usesNativePairSymbols()) {
                            getAvailableMarkets().entrySet()
                                .stream()
                                .filter(pair -> pair.getValue().equalsIgnoreCase(currentEntry.getKey()))
                                .map(Map.Entry::getKey)
                                .forEach(currencyPair -> {
                                    if (refreshTradeHistoryOnBalanceChange) {
                                        getTradeHistoryScheduled(currencyPair, false, true);
                                    }

                                    repositoryService.clearTradeHistoryCache(currencyPair);

                                    if (isAutoImportExchangeTrades()) {
                                        // A pair is removed from manualTradesToProcess whenever
                                        // its balance changes, so it is not left waiting in that
                                        // map.
                                        manualTradesToProcess.remove(currencyPair);
                                    }
                                });
                        } else {
                            String currencyPair = Util.createCurrencyPair(getActiveMarket(), currentEntry.getKey());

                            if (tickers.containsKey(currencyPair) && refreshTradeHistoryOnBalanceChange) {
                                getTradeHistoryScheduled(
                                    Util.createCurrencyPair(getActiveMarket(), currentEntry.getKey()),
                                    false,
                                    true);
                            }

                            repositoryService.clearTradeHistoryCache(currencyPair);

                            if (isAutoImportExchangeTrades()) {
                                manualTradesToProcess.remove(currencyPair);
                            }
                        }
                    }
                }
            }

            // Clear followed by putAll keeps the same map instance, so callers already holding
            // lastCompleteBalanceMap see the new contents.
            lastCompleteBalanceMap.clear();
            lastCompleteBalanceMap.putAll(result);
            repositoryService.saveCacheByNameAndKeyExpires("completeBalances", market, result, 0);
            // Opens the ten minute window in which a sudden all-zero read is rejected as a bad
            // read.
            balanceCacheExpireTime = Util.getDateTime().plusMinutes(10);
            balancesProcessed = true;

            // The balance protection flag is lifted only on a successful read that comes more than
            // getProtectionBalanceError() seconds, as counted by Util.getDateTimeSeconds(), after
            // it was set.
            if (StaticUtil.tradingDisabledDueToBalance && StaticUtil.lastTradingDisabledDueToBalance +
                appPropertiesUtil.getProtectionBalanceError() <
                Util.getDateTimeSeconds()) {
                StaticUtil.tradingDisabledDueToBalance = false;
            }

            if (log.isTraceEnabled()) {
                log.trace("{}-complete balances: {}", market, GsonHolder.gson().toJson(result));
            }

            resetPoloniexTransientFailures("balances");

        } catch (Exception e) {
            // Poloniex transient failures never disable trading, and a protection value of zero or
            // less turns the balance protection off entirely.
            if (!isPoloniexTransientFailure(e) && appPropertiesUtil.getProtectionBalanceError() > 0) {
                StaticUtil.tradingDisabledDueToBalance = true;
                StaticUtil.lastTradingDisabledDueToBalance = Util.getDateTimeSeconds();

                String message = String.format(
                    "Global Trading Disabled for %s minute due to balance error, handle your positions manually if it persists",
                    appPropertiesUtil.getProtectionBalanceError());
                // LogUtil.cachedLog throttles the message by key, so the notification goes out at
                // most once per throttle window and not on every failed read.
                if (LogUtil.cachedLog("BalanceProtection",
                    message,
                    appPropertiesUtil.getProtectionBalanceError(), log)) {
                    addNotification(message);
                }
            }

            handleResultException("CB", e);
        }
        // On failure or blocked trading, callers get the last good balances and never an empty
        // result caused by the error.
        return lastCompleteBalanceMap;
    }

    /**
     * Mutates completeBalanceMap in place. Native-symbol exchanges get one entry per pair; the
     * other exchanges get balances re-keyed from pair to plain currency, after which dust and
     * reserve handling runs per ticker.
     */
    void fixBalances(String market, Map<String, Ticker> tickers, Map<String, CompleteBalance> completeBalanceMap) {
        if (usesNativePairSymbols()) {
            completeBalanceMap.values().forEach(balance -> {
                // A null or UNKNOWN dust state is set to FALSE, so every balance leaves this
                // method with a known dust value.
                if (balance.getDust() == null || balance.getDust() == DustState.UNKNOWN) {
                    balance.setDust(DustState.FALSE);
                }
            });

            for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
                String currencyPair = entry.getKey();
                if (StringUtils.isNotBlank(market) && !Util.getBaseCurrency(currencyPair).equalsIgnoreCase(market)) {
                    continue;
                }

                CompleteBalance exchangePosition = completeBalanceMap.get(currencyPair);
                if (exchangePosition != null) {
                    exchangePosition.setDust(DustState.FALSE);
                    exchangePosition.setFuturesBalance(true);
                } else {
                    CompleteBalance pairBalance = new CompleteBalance(currencyPair,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        DustState.FALSE,
                        BigDecimal.ZERO,
                        null);
                    pairBalance.setFuturesBalance(true);
                    pairBalance.setPTPositionSide(isShorting() ? PositionSide.SHORT : PositionSide.LONG);
                    completeBalanceMap.put(currencyPair, pairBalance);
                }
            }

            // The dust and reserve pass below does not run for native-symbol exchanges.
            return;
        }

        if (getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN) ||
            getActiveExchange().equals(Exchanges.BLOFINFUTURES) ||
            getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)) {
            for (String currencyPair : completeBalanceMap.keySet()) {
                if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                    // Pair-keyed entries of the active market are also copied under the bare
                    // currency key, so both keys point to the same CompleteBalance object; the
                    // pair key is kept.
                    completeBalanceMap.put(Util.getCurrency(currencyPair), completeBalanceMap.get(currencyPair));
                }
            }
        }

        if (getActiveExchange().equals(Exchanges.BYBITFUTURES)) {
            // The backup copy is needed because completeBalanceMap is cleared before the copied
            // keys are looked up again.
            Map<String, CompleteBalance> backupBalances = new HashMap<>(completeBalanceMap);
            Set<String> keySet = new HashSet<>(completeBalanceMap.keySet());
            if (!isTestMode()) {
                // Outside test mode only keys containing the active market survive, and those are
                // stored only under their bare currency, so pair keys are dropped.
                keySet.removeIf(e -> !e.contains(getActiveMarket()));
                completeBalanceMap.clear();

                for (String currencyPair : keySet) {
                    if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                        if (backupBalances.get(currencyPair) != null) {
                            completeBalanceMap.put(Util.getCurrency(currencyPair), backupBalances.get(currencyPair));
                        }
                    }
                }
            }

        }

        if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
            for (String currencyPair : completeBalanceMap.keySet()) {
                if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                    completeBalanceMap.put(Util.getCurrency(currencyPair), completeBalanceMap.get(currencyPair));
                }
            }
        }

        if (getActiveExchange().equals(Exchanges.BINANCEFUTURES)) {
            for (String currencyPair : completeBalanceMap.keySet()) {
                if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                    completeBalanceMap.put(Util.getCurrency(currencyPair), completeBalanceMap.get(currencyPair));
                }
            }
        }

        if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
            Set<String> keySet = new HashSet<>(completeBalanceMap.keySet());
            // In test mode nothing is filtered; otherwise keys not containing the active market
            // are removed from the map before re-keying.
            keySet.removeIf(e -> !isTestMode() && !e.contains(getActiveMarket()));
            for (String key : new ArrayList<>(completeBalanceMap.keySet())) {
                if (!keySet.contains(key)) {
                    completeBalanceMap.remove(key);
                }
            }

            for (String currencyPair : keySet) {
                if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                    completeBalanceMap.put(Util.getCurrency(currencyPair), completeBalanceMap.get(currencyPair));
                    if (currencyPair.contains("USDTM")) {
                        Ticker ticker = tickers.get(currencyPair);
                        if (ticker != null) {
                            CompleteBalance bal = completeBalanceMap.get(currencyPair);
                            // Amounts of USDTM pairs are scaled by the ticker's amount multiple,
                            // which mutates the shared object already stored under the currency
                            // key; the pair key is then removed. With no ticker the pair key is
                            // left and no scaling happens.
                            bal.setAvailable(bal.getAvailable().multiply(ticker.getAmountMultiples()));
                            completeBalanceMap.put(Util.getCurrency(currencyPair),
                                completeBalanceMap.get(currencyPair));
                            completeBalanceMap.remove(currencyPair);
                        }
                    }
                }
            }
        }

        if (getActiveExchange().equals(Exchanges.HUOBIFUTURES) ||
            getActiveExchange().equals(Exchanges.HUOBIFUTURESISOLATED)) {
            Set<String> keySet = new HashSet<>(completeBalanceMap.keySet());
            keySet.removeIf(e -> !isTestMode() && !e.contains(getActiveMarket()));
            for (String key : new ArrayList<>(completeBalanceMap.keySet())) {
                if (!keySet.contains(key)) {
                    completeBalanceMap.remove(key);
                }
            }

            for (String currencyPair : keySet) {
                if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                    completeBalanceMap.put(Util.getCurrency(currencyPair), completeBalanceMap.get(currencyPair));
                    // Same as the KuCoin case, but this branch matches any pair containing USDT.
                    if (currencyPair.contains("USDT")) {
                        Ticker ticker = tickers.get(currencyPair);
                        if (ticker != null) {
                            CompleteBalance bal = completeBalanceMap.get(currencyPair);
                            bal.setAvailable(bal.getAvailable().multiply(ticker.getAmountMultiples()));
                            completeBalanceMap.put(Util.getCurrency(currencyPair),
                                completeBalanceMap.get(currencyPair));
                            completeBalanceMap.remove(currencyPair);
                        }
                    }
                }
            }
        }

        for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
            // Skip any markets which are not the given market
            if (!Util.getBaseCurrency(entry.getKey()).equals(market)) {
                continue;
            }

            Ticker ticker = entry.getValue();
            String currency = Util.getCurrency(entry.getKey());
            // On Binance, BNB is not rounded as dust when trading of its pair is disabled.
            boolean skipBinanceRouding =
                getActiveExchange().equals(Exchanges.BINANCE) && !runnerHelper.getStrategyReader().tradingEnabled(
                    entry.getKey()) && currency.equals("BNB");

            BigDecimal reserveAmount = BigDecimal.ZERO;

            PositionEntity positionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.RESERVED,
                entry.getKey());
            // The reserved amount is taken from the stored RESERVED monitoring position;
            // reserveAmount is still zero when the else-if is reached, so doReserveAmount is never
            // called there.
            if (positionEntity.getTotalAmount() > 0) {
                reserveAmount = BigDecimal.valueOf(positionEntity.getTotalAmount());
            } else if (reserveAmount.doubleValue() > 0) {
                actionService.doReserveAmount(entry.getKey(), reserveAmount.doubleValue(), Util.getDateTime());
            }

            // The RESERVED position is saved once with the in-memory flag set, so later calls skip
            // the save.
            if (!positionEntity.isInMemory()) {
                positionEntity.setInMemory(true);
                repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.RESERVED, positionEntity);
            }

            // The dust-adjusted balance replaces the entry under the bare currency key; the
            // current entry may be null when the exchange reported nothing for that currency.
            completeBalanceMap.put(currency,
                hideDust(entry.getKey(), ticker, completeBalanceMap.get(currency), reserveAmount, skipBinanceRouding));
        }
    }

    public double getBalanceForActiveMarket() {
        // While anything is blocked the last computed balance is returned without reading the map.
        if (runnerHelper.isAnyBlocked()) {
            return StaticUtil.balanceCache;
        }

        String activeMarket = getActiveMarket();
        Map<String, CompleteBalance> completeBalanceMap = lastCompleteBalanceMap;
        if (lastCompleteBalanceMap.size() == 0) {
            completeBalanceMap = getCompleteBalances();
        }

        // Binance futures credits
        if (isUseBinanceFuturesCredits()) {
            // When Binance futures credits are used, the balance is read from the BNFCR entry in
            // place of the active market.
            activeMarket = "BNFCR";
        }

        CompleteBalance completeBalance = completeBalanceMap.getOrDefault(activeMarket, new CompleteBalance());
        double balance = completeBalance.getAvailable().doubleValue();

        // For example, a portfolio of 1500 with 1000 available sets totalCurrentValueEx to 500.
        if (!isTestMode() && completeBalance.getPortfolio() != null && completeBalance.getPortfolio().doubleValue() >
            0) {
            // portfolio value beyond the available balance
            StaticUtil.totalCurrentValueEx = completeBalance.getPortfolio().doubleValue() - balance;
        }

        // Account leverage is only taken from a cached map, not from a freshly fetched one.
        if (lastCompleteBalanceMap.size() > 0) {
            StaticUtil.accountLeverage = completeBalance.getAccountLeverage();
        }

        // Clamped so a negative available amount never reaches callers or the cache.
        StaticUtil.balanceCache = Math.max(0, balance);
        return StaticUtil.balanceCache;
    }

    public double getMarginUsed() {
        String activeMarket = getActiveMarket();
        Map<String, CompleteBalance> completeBalanceMap = lastCompleteBalanceMap;
        if (lastCompleteBalanceMap.size() == 0) {
            completeBalanceMap = getCompleteBalances();
        }

        CompleteBalance completeBalance = completeBalanceMap.getOrDefault(activeMarket, new CompleteBalance());

        if (!isTestMode() && completeBalance.getMarginUsed() != null && completeBalance.getMarginUsed()
            .doubleValue() > 0) {
            return completeBalance.getMarginUsed().doubleValue();
        }

        return 0D;
    }

    public double getMarginAvailable() {
        String activeMarket = getActiveMarket();
        Map<String, CompleteBalance> completeBalanceMap = lastCompleteBalanceMap;
        if (lastCompleteBalanceMap.size() == 0) {
            completeBalanceMap = getCompleteBalances();
        }

        CompleteBalance completeBalance = completeBalanceMap.getOrDefault(activeMarket, new CompleteBalance());

        if (!isTestMode() && completeBalance.getAvailableMargin() != null && completeBalance.getAvailableMargin()
            .doubleValue() > 0) {
            return completeBalance.getAvailableMargin().doubleValue();
        }

        return 0D;
    }

    // Balance of the active market plus the total cost reported by Util, never negative
    public double getBalanceForActiveMarketLiquidationEngine() {
        double balance = getBalanceForActiveMarket() + util.getTotalCost();
        return Math.max(0, balance);
    }

    public Map<String, List<OpenOrder>> getCachedOpenOrders(String currencyPair, String market) {
        String key = currencyPair + market;

        // Only Binance and the two Bybit exchanges keep open orders per pair; all others, and test
        // mode, share one "ALL" entry per market.
        boolean exclude = getActiveExchange().equals(Exchanges.BINANCE) || getActiveExchange().equals(Exchanges.BYBIT)
            || getActiveExchange().equals(Exchanges.BYBITFUTURES);
        if (isTestMode() || !exclude) {
            currencyPair = "ALL";
            key = currencyPair + market;
        }

        Object element = repositoryService.getCacheByNameAndKey("openOrders", key);
        if (element != null) {
            return (Map<String, List<OpenOrder>>) element;
        }
        return Collections.emptyMap();
    }

    public Map<String, List<OpenOrder>> getOpenOrders(String currencyPair, String market) {
        // On the first call for live Binance, one fetch of all open orders seeds an entry for
        // every pair, including pairs with an empty list, so later per-pair lookups hit the cache.
        if (!isTestMode() && !openOrdersInitialized && getActiveExchange().equals(Exchanges.BINANCE)) {
            // fill the per-pair cache from a single fetch of all open orders
            Map<String, List<OpenOrder>> ordersMap = getOpenOrdersScheduled("ALL", market);
            for (String cPair : getAllCurrencyPairs()) {
                String key = cPair + market;
                Map<String, List<OpenOrder>> cOrdersMap = new HashMap<>();
                cOrdersMap.put(cPair, ordersMap.getOrDefault(cPair, new ArrayList<>()));
                repositoryService.saveCacheByNameAndKeyExpires("openOrders", key, cOrdersMap, 0);
            }
            openOrdersInitialized = true;
        }

        if (!isTestMode() && !openOrdersInitialized &&
            (getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.BYBITFUTURES))) {
            // For live Bybit, old open order entries are dropped once so that they are fetched
            // again.
            repositoryService.removeAllCacheByName("openOrders", false);
            openOrdersInitialized = true;
        }

        String key = currencyPair + market;

        // Bithumb is per-pair here but not in getCachedOpenOrders, so for Bithumb the two methods
        // read different cache keys.
        boolean exclude = getActiveExchange().equals(Exchanges.BINANCE) || getActiveExchange().equals(Exchanges.BYBIT)
            || getActiveExchange().equals(Exchanges.BITHUMB) || getActiveExchange().equals(Exchanges.BYBITFUTURES);
        if (isTestMode() || !exclude) {
            currencyPair = "ALL";
            key = currencyPair + market;
        }

        Object element = repositoryService.getCacheByNameAndKey("openOrders", key);
        if (element != null) {
            return (Map<String, List<OpenOrder>>) element;
        } else {
            Map<String, List<OpenOrder>> orders = getOpenOrdersScheduled(currencyPair, market);
            repositoryService.saveCacheByNameAndKeyExpires("openOrders", key, orders, 0);
            return orders;
        }
    }

    public Map<String, List<OpenOrder>> getOpenOrdersScheduled(String currencyPair, String market) {
        if (isTradingBlocked()) {
            // When trading is blocked no API call is made and the last fetched result for that
            // pair key is returned.
            return lastOpenOrders.getOrDefault(currencyPair, Collections.emptyMap());
        }

        if (isTestMode()) {
            return repositoryService.getOpenOrdersMap();
        }

        try {
            Map<String, List<OpenOrder>> result = defaultAPIClient.returnOpenOrders(currencyPair);

            if (log.isTraceEnabled()) {
                log.trace("{}-open orders: {}", market, GsonHolder.gson().toJson(result));
            }

            lastOpenOrders.put(currencyPair, result);
            // The cache key is the pair plus the market, matching the keys read by getOpenOrders.
            repositoryService.saveCacheByNameAndKeyExpires("openOrders", currencyPair + market, result, 0);

            resetPoloniexTransientFailures("orders");

            return result;
        } catch (Exception e) {
            handleResultException("OO", e);
        }

        // A failed fetch falls back to the last good result, or to an empty map when there is
        // none.
        return lastOpenOrders.getOrDefault(currencyPair, Collections.emptyMap());
    }

}
