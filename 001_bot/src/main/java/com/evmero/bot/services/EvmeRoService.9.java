package com.evmero.bot.services;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.StoplossData;
import com.evmero.bot.models.TakeProfitData;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BlacklistState;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.dto.generic.CallCounterData;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.HTTPClientManager;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);
    private static boolean balancesProcessed = false;
    private static volatile Boolean lastTestMode;
    private static boolean testMode = false;
    /**
     * A plain HashSet that is shared through static methods, unlike the concurrent maps below.
     * Keys are the pair joined directly to the type.
     */
    private static Set<String> clearTrailingDataCache = new HashSet<>();
    private static Map<String, TakeProfitData> takeProfitWaiting = new ConcurrentHashMap<>();
    private static Map<String, TakeProfitSafetyData> takeProfitSafetyDataMap = new ConcurrentHashMap<>();
    private static Map<String, TrailingStoplossData> trailingStoplossDataMap = new ConcurrentHashMap<>();
    private static Map<String, StoplossData> stoplossDataMap = new ConcurrentHashMap<>();

    private static boolean runningTests = false;
    private static boolean resetData = false;
    private static boolean stoppingBot = false;
    private static LocalDateTime startTradingTime = Util.getDateTime();
    // Epoch second until which the exchange cooldown is active
    private static long weGotTimeBanned = Instant.now().getEpochSecond();
    private static LocalDateTime bittrexFirstInitialized = null;
    private static LocalDateTime bittrexLastInitialized = Util.getDateTime();
    private static PriceDataAPIClient publicClient;
    private static volatile long poloniexTransientFailureCooldownUntil = 0L;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private Util util;
    private static double exchangeFee;
    private long lastServiceUnavailable;

    public BlacklistState isBlacklistedCurrencyPairs(String currencyPair, ConfigProperty configProperty) {
        int coinAge = NumberUtils.toInt(configProperty.convert(TradingFile.PAIRS));
        // A value of zero, or one that does not parse as an int, turns the age filter off.
        if (coinAge == 0) {
            return BlacklistState.GOOD;
        }

        try {
            Object element = repositoryService.getCacheByNameAndKey("coinAgeCache", configProperty.name() + coinAge + currencyPair);
            if (element != null) {
                return (BlacklistState) element;
            }

            // Fetches one year of daily candles, so the first candle is the earliest listing date
            // this check can see; a pair listed more than 365 days ago still looks 365 days old.
            List<ChartData> chartData = getChartData(currencyPair, TimeUnit.DAYS.toSeconds(1), Util.getDateTime().minusDays(365).toEpochSecond(ZoneOffset.UTC), 365, false);
            BlacklistState state = BlacklistState.UNKNOWN;
            if (chartData.size() > 0) {
                long desiredListedDate = Util.getDateTime().minusDays(coinAge).toEpochSecond(ZoneOffset.UTC);
                long firstCandleDate = chartData.get(0).getDate();

                // Candle dates in milliseconds are converted to seconds
                if (firstCandleDate > 100000000000L) {
                    firstCandleDate = firstCandleDate / 1000;
                }

                // MIN_LISTED_DAYS keeps a pair only if its first candle is older than the cutoff;
                // MAX_LISTED_DAYS keeps it only if the first candle is newer. Any other property
                // leaves the state UNKNOWN, and UNKNOWN is still cached.
                if (configProperty.equals(ConfigProperty.PAIR_MIN_LISTED_DAYS)) {
                    state = firstCandleDate < desiredListedDate ? BlacklistState.GOOD : BlacklistState.BLACKLISTED;
                } else if (configProperty.equals(ConfigProperty.PAIR_MAX_LISTED_DAYS)) {
                    state = firstCandleDate > desiredListedDate ? BlacklistState.GOOD : BlacklistState.BLACKLISTED;
                }
                // The result is cached for 300 under a key made of property name, day count and
                // pair, so changing the configured day count misses the old entry. An empty candle
                // list is not cached, so it is fetched again on the next call.
                repositoryService.saveCacheByNameAndKeyExpires("coinAgeCache", configProperty.name() + coinAge + currencyPair, state, 300);
            }

            return state;
        } catch (Exception e) {
            return BlacklistState.UNKNOWN;
        }
    }

    public static TakeProfitData getTakeProfitWaiting(String currencyPair) {
        return takeProfitWaiting.get(currencyPair);
    }

    public static void setTakeProfitWaiting(String currencyPair, TakeProfitData takeProfitData) {
        takeProfitWaiting.put(currencyPair, takeProfitData);
    }

    public static void clearTakeProfitWaiting(String currencyPair) {
        takeProfitWaiting.remove(currencyPair);
    }

    public static TakeProfitSafetyData getTakeProfitSafetyData(String currencyPair) {
        return takeProfitSafetyDataMap.get(currencyPair);
    }

    public static void setTakeProfitSafetyData(String currencyPair, TakeProfitSafetyData takeProfitSafetyData) {
        takeProfitSafetyDataMap.put(currencyPair, takeProfitSafetyData);
    }

    public static void clearTakeProfitSafetyData(String currencyPair) {
        takeProfitSafetyDataMap.remove(currencyPair);
    }

    public static TrailingStoplossData getTrailingStoplossData(String currencyPair) {
        return trailingStoplossDataMap.get(currencyPair);
    }

    public static void setClearTrailingDataCache(String currencyPair, String type) {
        clearTrailingDataCache.add(currencyPair + type);
    }

    public static boolean getClearTrailingDataCache(String currencyPair, String type) {
        return clearTrailingDataCache.contains(currencyPair + type);
    }

    public static boolean resetClearTrailingDataCache(String currencyPair, String type) {
        return clearTrailingDataCache.remove(currencyPair + type);
    }

    public static void setTrailingStoplossData(String currencyPair, TrailingStoplossData trailingStoplossData) {
        trailingStoplossDataMap.put(currencyPair, trailingStoplossData);
    }

    public static void clearTrailingStoplossData(String currencyPair) {
        trailingStoplossDataMap.remove(currencyPair);
    }

    public static StoplossData getStoplossData(String currencyPair) {
        return stoplossDataMap.get(currencyPair);
    }

    public static void setStoplossData(String currencyPair, StoplossData stoplossData) {
        stoplossDataMap.put(currencyPair, stoplossData);
    }

    public static void clearStoplossData(String currencyPair) {
        stoplossDataMap.remove(currencyPair);
    }

    public static boolean isStoppingBot() {
        return stoppingBot;
    }

    public static void setStoppingBot(boolean stoppingBot) {
        EvmeRoService.stoppingBot = stoppingBot;
    }

    /**
     * Trading stays blocked while any of these is true. The public client counts only outside test
     * mode, so paper trading can go on before market data is ready.
     */
    public static boolean isTradingBlocked() {
        return  (StaticUtil.isInitialSetup() || StaticUtil.invalidApiCredentials || StaticUtil.doSystemChange || stoppingBot || StaticUtil.doConfigSetup
                || isBanned() || isPoloniexTransientCooldownActive() || resetData || (publicClient != null && !isTestMode() && !publicClient.isReadyToGo()));
    }

    private static boolean isPoloniexTransientCooldownActive() {
        if (getActiveExchange().equals(Exchanges.POLONIEX) && poloniexTransientFailureCooldownUntil > Util.getDateTimeSeconds()) {
            long seconds = poloniexTransientFailureCooldownUntil - Util.getDateTimeSeconds();
            LogUtil.cachedLog("POLONIEX-TRANSIENT-COOLDOWN", "Poloniex exchange calls cooling down for " + seconds + " seconds after repeated transient failures", 1, log);
            return true;
        }

        return false;
    }

    public static boolean isBanned() {
        boolean banned = false;

        if (weGotTimeBanned > Util.getDateTimeSeconds()) {
            // This value is seconds until the cooldown ends, not minutes, and it is at least 1. It
            // is passed on as the log cache duration.
            long minutes = Math.max(1, Math.abs(Util.getDateTimeSeconds() - weGotTimeBanned));

            if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
                LogUtil.cachedLog("COOLDOWN", "Bittrex data is initializing", (int) minutes, log);

                // Tracks how long Bittrex has kept initializing. A gap of more than 5 minutes
                // between checks starts a new run; a run older than 20 minutes triggers a
                // reconnect.
                if (bittrexFirstInitialized == null) bittrexFirstInitialized =  Util.getDateTime();
                if (bittrexLastInitialized.isBefore(Util.getDateTime().minusMinutes(5))) {
                    bittrexLastInitialized =  Util.getDateTime();
                    bittrexFirstInitialized =  Util.getDateTime();
                }
                // Reconnect when initialization keeps going for more than 20 minutes
                if (bittrexFirstInitialized.isBefore(bittrexLastInitialized.minusMinutes(20))) {
                    try {
                        log.info("Reconnecting Bittrex");
                        publicClient.reconnect();
                    } catch (Exception ignored) {}
                    // Clearing the start time lets the next banned check begin a new 20 minute
                    // window after the reconnect attempt.
                    bittrexFirstInitialized = null;
                }

                bittrexLastInitialized = Util.getDateTime();
            } else {
                LogUtil.cachedLog("COOLDOWN", "Cooling down", (int) minutes, log);
            }
            banned = true;
        }

        return banned;
    }

    public long getWaitForDelay() {
        appPropertiesUtil.getStartTradingDelay();

        OffsetDateTime timeWithOffset = startTradingTime.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
        String message = String.format(Locale.US, "The bot will start trading at %s", timeWithOffset.format(Util.getDateFormatter()));
        boolean waitForDelay = Util.getDateTime().isBefore(startTradingTime);
        // The notification is sent only when cachedLog reports a fresh entry, so it appears at
        // most once per cache window. That window is the minutes left plus one.
        if (waitForDelay && LogUtil.cachedLog("trading-delay", message, (int)ChronoUnit.MINUTES.between(Util.getDateTime(), startTradingTime) + 1, log)) {
            addNotification(message);
        }

        // The delay is returned in whole minutes, rounded up. For example 30 seconds gives 1, 150
        // seconds gives 3, and zero or a past start time gives 0.
        long seconds = ChronoUnit.SECONDS.between(Util.getDateTime(), startTradingTime);
        if (seconds > 0 && seconds < 60) {
            return 1;
        }
        if (seconds > 0) {
            return seconds / 60 + 1;
        }
        return 0;
    }

    public long getServiceUnavailableTimeout() {
        // The app property wins over the strategy value, and 60 seconds is used when both are
        // zero.
        int timeout = appPropertiesUtil.getProtectionServiceUnavailable() * 60;
        if (timeout == 0) {
            timeout = runnerHelper.getStrategyReader().serviceUnavailableTimeout() * 60;
        }
        if (timeout == 0) {
            timeout = 60;
        }

        // This is the time left since the last unavailable event, rounded up to minutes. With a
        // 300 second timeout and 100 seconds elapsed, 200 seconds remain, which gives 4. Once the
        // timeout has passed the result is negative and 0 is returned.
        long seconds = timeout - (Util.getDateTimeSeconds() - lastServiceUnavailable);
        if (seconds >= 0 && seconds <= timeout) {
            if (seconds < 60) {
                return 1;
            }
            return seconds / 60 + 1;
        }
        return 0;
    }

    public static boolean isRunningTests() {
        return runningTests;
    }

    public static void setRunningTests(boolean runningTests) {
        EvmeRoService.runningTests = runningTests;
    }

    public static void setResetData(boolean resetData) {
        EvmeRoService.resetData = resetData;
    }

    public static boolean IsResettingData() {
        return resetData;
    }

    public static boolean isTestMode() {
        // A paper license forces test mode on for good. setTestMode(false) is overridden on the
        // next call.
        if (ConfigApi.getLicenseType().equals(LicenseType.PAPER)) {
            testMode = true;
        }

        if (lastTestMode == null) {
            lastTestMode = testMode;
        }
        // lastTestMode always ends up equal to testMode, whatever it held before.
        lastTestMode = testMode;

        return testMode;
    }

    public static double getCustomExchangeFee() {
        return exchangeFee;
    }

    public static void setCustomExchangeFee(double fee) {
        exchangeFee = fee;
    }

    public static void setTestMode(boolean testMode) {
        EvmeRoService.testMode = testMode;
    }

    public static int totalCallsInLastSeconds(int seconds) {
        int totalCalls = 0;
        // The cutoff is the given number of seconds back, not a fixed 10. A counter is summed in
        // full if its last call falls inside the window, even when earlier calls in it do not.
        LocalDateTime last10Seconds = Util.getDateTime().minusSeconds(seconds);
        for (CallCounterData callCounterData : HTTPClientManager.getCallsCounter().values()) {
            if (callCounterData.getLastCallTime().isAfter(last10Seconds)) {
                totalCalls += callCounterData.getTotalCalls();
            }
        }

        return totalCalls;
    }

    public Ticker getPriceTicker(String baseCurrency, String currency) {
        return getTickers().get(Util.createCurrencyPair(baseCurrency, currency));
    }

    public Ticker getConversionMarket(String market) {
        switch (getActiveExchange()) {
            case EMPTY:
            case POLONIEX:
            case BITTREXUS:
            case BITTREX:
            case BYBITSPOT:
            case BINANCE:
            case BINANCEUS:
            case KUCOIN:
            case HUOBI:
            case HUOBIUS:
            case KRAKENSPOT:
            case BLOFINSPOTCOPY:
            case BINANCEFUTURES:
            case BYBITFUTURES:
            case HUOBIFUTURES:
            case HUOBIFUTURESISOLATED:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
                // These exchanges price the market against USDT.
                return getTickers().get(Util.createCurrencyPair("USDT", market));
            case BITPANDA:
                return getTickers().get(StaticUtil.defaultFiatCurrency);
            case COINBASEPRO:
                return getTickers().get(Util.createCurrencyPair("USD", market));
            // Only a market/USDT pair is listed here, so every price is inverted to give USDT per
            // unit. For example a last price of 0.5 becomes 2. Volume and change fields are set to
            // zero.
            case BITHUMB:
                // Invert the market/USDT ticker
                Ticker ticker = getTickers().get(Util.createCurrencyPair(market, "USDT"));
                if (ticker == null) return null;
                // Ask and bid swap places when inverted: 1/ask becomes the new last-bid slot order
                // as passed to the constructor, and a zero price makes the divide throw.
                return new Ticker(ticker.getCurrencyPair(),
                        BigDecimal.ONE.divide(ticker.getLast(), Util.getMc()),
                        BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()),
                        BigDecimal.ONE.divide(ticker.getHighestBid(), Util.getMc()),
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO);
            case BINANCEFUTURESCOIN:
                return getTickers().get(market + "USD_PERP");
            case KUCOINFUTURES:
                // The USDT margin market has no conversion ticker of its own.
                if (market.equalsIgnoreCase("USDTM")) return null;
                return getTickers().get(market + "USDM");
            // These exchanges have no conversion ticker, so callers must handle null.
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case OANDA:
                return null;
            case BITMEX:
                return getTickers().get(market + "USD/XBT");
            case BYBIT:
                return getTickers().get(market + "USD");
            case HUOBIFUTURESCOIN:
                return getTickers().get(Util.createCurrencyPair(market, "USD"));
            default:
                return null;
        }
    }

    /**
     * A missing ticker counts as zero change instead of null.
     */
    public BigDecimal getPercChange(Ticker ticker) {
        BigDecimal percChange = BigDecimal.ZERO;

        if (ticker != null) {
            percChange = ticker.getPercentChange();
        }

        return percChange;
    }

    public static boolean getBalancesProcessed() {
        return balancesProcessed;
    }

    public static void setBalancesProcessed(boolean processed) {
        EvmeRoService.balancesProcessed = processed;
    }

    public boolean isIndicatorsPropertiesValid(String label, String... properties) {
        return validateIndicatorProperties(label, true, properties);
    }

    public boolean isIndicatorsPropertiesValidhideError(String label, String... properties) {
        return validateIndicatorProperties(label, false, properties);
    }

    /**
     * Stops at the first blank property. With showError set, the same message is logged and
     * notified at most once per 5 cache units per property key.
     */
    private boolean validateIndicatorProperties(String label, boolean showError, String... properties) {
        for (String property : properties) {
            String indicatorsProperty = Util.getStrategyProperty(TradingFile.INDICATORS, label + property);
            if (StringUtils.isBlank(indicatorsProperty)) {
                if (showError) {
                    String message = label + property + " is empty";
                    if (LogUtil.cachedLog(label + property, message, 5, log)) {
                        addNotification(message);
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Clears in-memory, database and test-mode state for positions, history, orders, signals and
     * stats. It then asks for an index rebuild and pushes the idle timer two days ahead.
     */
    public static void resetData(RepositoryService repositoryService, AppPropertiesUtil appPropertiesUtil) {
        repositoryService.getProcessedSignals().clear();
        getTradeSignals().clear();
        repositoryService.clearPBLTable();
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.WATCH_MODE);
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.PAIRS);
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.DCA);
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.DUST);
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.RESERVED);
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.SELLPROCESSING);
        repositoryService.clearMemoryPositionTable(MemoryPositionLogType.BUYPROCESSING);
        repositoryService.clearPositionTable(PositionLogType.DCABACKUP);
        repositoryService.clearPositionTable(PositionLogType.PAIRSBACKUP);
        repositoryService.clearPositionHistoryTable(PositionHistoryType.SELL_HISTORY);
        repositoryService.clearPositionHistoryTable(PositionHistoryType.BUY_HISTORY);
        repositoryService.clearPositionHistoryTable(PositionHistoryType.PENDING_HISTORY);
        repositoryService.clearPositionHistoryTable(PositionHistoryType.FUNDING_FEE);
        repositoryService.clearPositionTable(PositionLogType.RESERVED);
        repositoryService.clearPositionTable(PositionLogType.SELLPROCESSING);
        repositoryService.clearPositionTable(PositionLogType.BUYPROCESSING);
        repositoryService.clearPendingPositionTable();
        repositoryService.clearPendingHistory();
        repositoryService.clearOrderHistory();
        repositoryService.clearPositionHistorySearch();
        repositoryService.clearTestModeBalances();
        repositoryService.clearTestModeTradeHistories();
        repositoryService.clearTestModeOpenOrders();
        repositoryService.clearStatsAfterSale();
        repositoryService.clearStatsDrawDown();
        repositoryService.clearReversalPositionTable();
        repositoryService.removeAllCachedAndMemoryData();
        repositoryService.deleteAllCachedTradehistory();
        repositoryService.clearTradeSignalEntityTable();
        appPropertiesUtil.clearStatsData();
        appPropertiesUtil.clearSOMData();
        StaticUtil.rebuildIndex = true;
        StaticUtil.idleTimer = Util.getDateTime().plusDays(2);
    }
}
