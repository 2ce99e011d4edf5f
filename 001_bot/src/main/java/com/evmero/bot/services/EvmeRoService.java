package com.evmero.bot.services;

import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.bot.strategy.helper.TimeSeriesHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.models.StoplossData;
import com.evmero.bot.models.TakeProfitData;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.data.core.ChartDataAction;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.AccountInformation;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.utils.GsonHolder;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);

    private static boolean balancesProcessed = false;
    private InetAddress inetAddress;
    private final ChartDataAction chartDataAction = new ChartDataAction();

    private static Map<String, LocalDateTime> lastDisplayedDate = new ConcurrentHashMap<>();

    private Map<String, Map<String, List<OpenOrder>>> lastOpenOrders = new ConcurrentHashMap<>();

    private Map<String, Double> kucoinMinAmount = new ConcurrentHashMap<>();

    private LocalDateTime upTime = Util.getDateTime();

    private static List<JsonObject> notifications = new CopyOnWriteArrayList<>();

    private static List<JsonObject> heartBeats = new CopyOnWriteArrayList<>();

    public static final Map<String, LocalDateTime> lastHeartBeatMap = new ConcurrentHashMap<>();

    private Map<String, CachedTradeHistoryEntity> lastTradeTradeHistoryMap = new ConcurrentHashMap<>();

    private static volatile Boolean lastShorting = null;
    private static volatile Boolean lastTestMode = null;
    private static boolean testMode = false;

    public static String[] strategyLetters = new String[0];
    public static String[] strategyLettersReversed = new String[0];

    static {
        List<String> letters = new ArrayList<>();
        List<String> lettersReversed = new ArrayList<>();
        // Columns 1 to 104 in spreadsheet style (A..Z, AA..CZ) become strategy letters, except BH,
        // BT and SH, which are skipped. 101 letters remain, and the reversed array holds the same
        // letters in descending order.
        for (int i = 1; i <= 104; i++) {
            String letter = StaticUtil.toExcelHeaderName(i);
            if (!letter.equalsIgnoreCase("BH") && !letter.equalsIgnoreCase("BT") && !letter.equalsIgnoreCase("SH")) {
                letters.add(letter);
                lettersReversed.add(0, letter);
            }
        }
        strategyLetters = letters.toArray(new String[0]);
        strategyLettersReversed = lettersReversed.toArray(new String[0]);
    }

    private static Set<String> clearTrailingDataCache = new HashSet<>();

    private static Map<String, TakeProfitData> takeProfitWaiting = new ConcurrentHashMap<>();

    private static Map<String, TakeProfitSafetyData> takeProfitSafetyDataMap = new ConcurrentHashMap<>();

    private static Map<String, TrailingStoplossData> trailingStoplossDataMap = new ConcurrentHashMap<>();

    private static Map<String, StoplossData> stoplossDataMap = new ConcurrentHashMap<>();

    private static boolean runningTests = false;
    private static boolean resetData = false;

    private static boolean stoppingBot = false;

    private static LocalDateTime startTradingTime = Util.getDateTime();

    private static long weGotTimeBanned = Instant.now().getEpochSecond();

    private static LocalDateTime bittrexFirstInitialized;
    private static LocalDateTime bittrexLastInitialized = Util.getDateTime();

    private static TradingDataAPIClient defaultAPIClient;
    private static PriceDataAPIClient publicClient;

    private double lastTickerTotal = 0;
    private Map<String, Ticker> lastTickerResult = Collections.emptyMap();
    private LocalDateTime lastTickerUpdate = Util.getDateTime().plusMinutes(1);

    private final Map<String, CompleteBalance> lastCompleteBalanceMap = new ConcurrentHashMap<>();

    private static final int POLONIEX_FAILURES_BEFORE_COOLDOWN = 2;
    private static final int POLONIEX_MAX_COOLDOWN_SECONDS = 60;
    private static final AtomicInteger poloniexTransientFailureCount = new AtomicInteger(0);
    private static volatile long poloniexTransientFailureCooldownUntil = 0;

    private static Map<String, StrategyResult> buyOnFirstSignalMap = new ConcurrentHashMap<>();

    private static Map<String, ExchangeInfo> exchangeInfoMap = new ConcurrentHashMap<>();

    private static Map<String, String> availableMarkets = new HashMap<>();

    private static Map<String, String> signalAvailableMarkets = new HashMap<>();

    private static Map<String, Long> manualTradesToProcess = new ConcurrentHashMap<>();

    private static boolean openOrdersInitialized = false;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private MessagingService messagingService;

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

    private static Map<String, TradeSignalEntity> tradeSignals = new ConcurrentHashMap<>();

    private static int connectionErrorCounter = 0;

    private Boolean userQualifies = null;

    private volatile boolean testModePrivateApiCredentialsInvalid = false;

    private String currentUID = null;

    private static double exchangeFee;

    private long lastServiceUnavailable;

    /**
     * Rebuilds both exchange clients from the current properties and clears the ticker, chart and
     * repository caches. If the first connection fails, no public client exists and the process
     * exits. On a later failure the bot keeps running with the old client closed.
     */
    public void initService(boolean resetDelay) {
        try {
            if (publicClient != null) {
                publicClient.close();
            }

            if (!StringUtils.isBlank(appPropertiesUtil.getServerAddress())
                    && !StringUtils.equalsIgnoreCase(appPropertiesUtil.getServerAddress(), "0.0.0.0")) {
                inetAddress = InetAddress.getByName(appPropertiesUtil.getServerAddress());
            }

            String apiKey = appPropertiesUtil.getApiKey();
            String apiSecret = appPropertiesUtil.getApiSecret();
            // A blank passphrase is replaced by a fixed default so the client constructors always
            // receive a non-blank value.
            String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
            String account = appPropertiesUtil.getAccount();
            boolean marginTrading = appPropertiesUtil.isMarginTrading();
            boolean useTestNet = appPropertiesUtil.isTestNet();
            boolean shorting = isShorting();
            testMode = appPropertiesUtil.isTestMode();
            exchangeFee = appPropertiesUtil.getExchangeFee();
            boolean hasPrivateApiCredentials = hasPrivateApiCredentials();
            // In test mode without private credentials, placeholder strings are passed in place of
            // the key and secret, so only public endpoints are usable.
            boolean usePrivateApiCredentials = !testMode || hasPrivateApiCredentials;
            String clientApiKey = usePrivateApiCredentials ? apiKey : "test-mode";
            String clientApiSecret = usePrivateApiCredentials ? apiSecret : "test-mode";

            PublicAPIClient.tickers.clear();
            PublicAPIClient.getChartDataAction().clearChartDataMap();

            // The HTTP clients are reset before new API clients are built, so the new clients bind
            // to the address chosen above.
            HTTPClientManager.resetClients(90, inetAddress);

            repositoryService.removeAllCachedAndMemoryData();

            defaultAPIClient = new TradingAPIClient(StaticUtil.exchange, clientApiKey, clientApiSecret, passphrase,
                    account, marginTrading, useTestNet, false);
            publicClient = new PublicAPIClient(StaticUtil.exchange, clientApiKey, clientApiSecret, passphrase, account,
                    inetAddress, chartDataAction, useTestNet, marginTrading, shorting);

            // Account fields are reset before loading, so a failed or null account lookup leaves
            // empty values rather than those of the previous account.
            StaticUtil.accountId = "";
            StaticUtil.accountMarket = "";
            StaticUtil.accountLeverage = BigDecimal.ZERO;
            if (!testMode) {
                userQualifies = defaultAPIClient.getUserQualifies();
                StaticUtil.bracketsMap = defaultAPIClient.getLeverageBracket();
                AccountInformation accountInformation = defaultAPIClient.getAccountInformation();
                if (accountInformation != null) {
                    StaticUtil.accountId = accountInformation.getAccountId();
                    StaticUtil.accountMarket = accountInformation.getGlobalMarket();
                    StaticUtil.accountLeverage = accountInformation.getGlobalLeverage();
                }
            } else {
                userQualifies = false;
                testModePrivateApiCredentialsInvalid = false;
                if (hasPrivateApiCredentials) {
                    loadTestModeLeverageBrackets();
                } else {
                    StaticUtil.bracketsMap = new ConcurrentHashMap<>();
                    log.warn("Test mode is running without API credentials; private exchange data, including MAXLEV, is unavailable.");
                }
            }

            StaticUtil.separator = publicClient.getPairSeparator();
            StaticUtil.defaultFiatCurrency = publicClient.getDefaultFiatPair();

            // The start delay and the disabling of global trading for the 0.0.0 version apply only
            // when the caller asks for a delay reset.
            if (resetDelay) {
                startTradingTime = Util.getDateTime().plusMinutes(appPropertiesUtil.getStartTradingDelay());
                if (Util.getVersion().equals("0.0.0") && !isTestMode()) {
                    appPropertiesUtil.setGlobalTradingEnabled(false);
                    appPropertiesUtil.saveAllData();
                }
            }

            // lastTickerUpdate starts one minute in the future, so the first init within a minute
            // of construction skips the reconnect. After that it reconnects whenever tickers have
            // not changed since the last update.
            if (lastTickerUpdate.isBefore(Util.getDateTime())) {
                publicClient.reconnect();
            }

            if (!isBotPriceCalculation()) {
                int i = 0;
                while(true) {
                    // The query returns at most 100 rows; the loop repeats until none of them is a
                    // real order (not a liquidation, order number not equal to the pair), or 1000
                    // passes have run, so a delete that clears nothing cannot hang initialisation.
                    List<CachedTradeHistoryEntity> history = repositoryService.getCalculatedCachedTradeHistoryLimit100();
                    List<CachedTradeHistoryEntity> filteredHistory = history.stream()
                            .filter(e -> !e.getOrderNumber().contains("LIQUIDATION"))
                            .filter(e -> !e.getOrderNumber().equalsIgnoreCase(e.getCurrencyPair()))
                            .collect(Collectors.toList());
                    if (filteredHistory.size() == 0 ||  i > 1000) {
                        break;
                    }
                    // Same test as the filter above: any real order among the 100 rows triggers a
                    // bulk delete, so stale calculated history is cleared before the bot computes
                    // prices itself.
                    if (history.stream()
                            .filter(e -> !e.getOrderNumber().contains("LIQUIDATION"))
                            .anyMatch(e -> !e.getOrderNumber().equalsIgnoreCase(e.getCurrencyPair()))) {
                        repositoryService.deleteAllCachedTradehistoryLimit1000();
                    }
                    i++;
                }
            }

            // Tickers are cleared again so nothing fetched during setup is served under the new
            // settings.
            PublicAPIClient.tickers.clear();
        } catch (Exception e) {
            handleResultException("init", e);
            log.error("Error (re)connecting {}", e.getMessage());
            if (publicClient == null) {
                System.exit(0);
            }
        }

        // Also runs after a handled failure, so the next poll is never compared against totals
        // from before the reconnect.
        lastTickerResult.clear();
        lastTickerTotal = 0;

        tradeSignals = repositoryService.getRecentTradeSignalEntities();
        TimeSeriesHelper.setEvmeRoService(this);
    }

    public List<ChartData> getStaticChartData(String currencyPair, long period, long start, int totalCandles, String uniqueCacheCode) {
        // The cache key joins the fields with no separator, and a null code appends the text
        // "null". The cache itself is used only when a code is given.
        String key = currencyPair + period + totalCandles + uniqueCacheCode;

        CopyOnWriteArrayList<ChartData> chartData = null;
        if (uniqueCacheCode != null) {
            chartData = (CopyOnWriteArrayList<ChartData>) repositoryService.getCacheByNameAndKey(uniqueCacheCode, key);
        }
        if (chartData != null) {
            return chartData;
        }

        // A code containing "ignoreWebsocket" in any case makes the fetch bypass the websocket
        // data.
        chartData = getChartData(currencyPair, period, start, totalCandles, StringUtils.containsIgnoreCase(uniqueCacheCode, "ignoreWebsocket"));

        if (uniqueCacheCode != null && chartData != null) {
            repositoryService.saveCacheByNameAndKeyExpires(uniqueCacheCode, key, chartData, 60L);
        }

        // After the chart data action reports a clear-and-reset, the pass counters restart at
        // zero.
        if (PublicAPIClient.getChartDataAction().isChartDataClearedAndReset()) {
            StaticUtil.totalPasses = 0L;
            StaticUtil.totalPositionPasses = 0L;
        }

        // Callers get a copy, so changes to the returned list do not alter a freshly cached list.
        // A list returned from the cache early above is not copied.
        if (chartData != null) {
            return new CopyOnWriteArrayList<>(chartData);
        }
        return new CopyOnWriteArrayList<>();
    }

    public CopyOnWriteArrayList<ChartData> getChartData(String currencyPair, long period, long start, int totalCandles, boolean ignoreWebsocket) {
        // While trading is blocked, no request is made and an empty list is returned.
        if (isTradingBlocked()) {
            return new CopyOnWriteArrayList<>();
        }
        try {
            return new CopyOnWriteArrayList<>(publicClient.returnChartData(currencyPair, period, start, Util.getDateTime().toEpochSecond(ZoneOffset.UTC), totalCandles, ignoreWebsocket));
        } catch (Exception e) {
            LogUtil.debugLog(log, "Error in chartData for {}:{}, {}", currencyPair, String.valueOf(period), ExceptionUtils.getStackTrace(e));
            handleResultException(String.format(Locale.US,"chartData-%s-%s",currencyPair,period), e);
            return new CopyOnWriteArrayList<>();
        }
    }

    public List<String> getAllCurrencyPairs() {
        List<String> currencyPairs = (List<String>) repositoryService.getCacheByNameAndKey("currencyPairs", "ALL");
        if (currencyPairs == null || currencyPairs.size() == 0) {
            currencyPairs = new CopyOnWriteArrayList<>(getTickers().keySet());
            repositoryService.saveCacheByNameAndKeyExpires("currencyPairs", "ALL", currencyPairs, 300L);
        }
        // Precisions are computed again only while fewer pairs have one than there are pairs. On
        // the listed Binance exchanges, or when no ticker carries a price precision, the scale of
        // the tick size is used. Pairs without a tick size are skipped. For example, a tick size
        // of 0.0010 has scale 4. Every stored value is at least 1.
        if (StaticUtil.pairPrecision.size() < currencyPairs.size()) {
            boolean usePricePrecision = getTickers().values().stream().anyMatch(e -> e.getPricePrecision() > 0)
                    && !getActiveExchange().equals(Exchanges.BINANCE)
                    && !getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)
                    && !getActiveExchange().equals(Exchanges.BINANCEFUTURES)
                    && !getActiveExchange().equals(Exchanges.BINANCEUS);
            getTickers().forEach((e, y) -> {
                int pricePrecision = y.getPricePrecision();
                if (!usePricePrecision) {
                    ExchangeInfo tickSize = getExchangeInfoTickSize(e);
                    if (tickSize == null) return;
                    pricePrecision = tickSize.getSize().scale();
                }
                StaticUtil.pairPrecision.put(e, Math.max(1, pricePrecision));
            });
        }
        return new CopyOnWriteArrayList<>(currencyPairs);
    }

    public void clearCurrencyPairs() {
        repositoryService.removeCacheByNameAndKey("currencyPairs", "ALL");
        availableMarkets.clear();
        Util.clearCurrencyMaps();
    }

    public Map<String, Ticker> getTickers() {
        Object element = repositoryService.getCacheByNameAndKey("ticker", "ALL");
        // On Binance the cached ticker is bypassed and the exchange is polled directly, unless
        // trading is blocked.
        if (element != null && !getActiveExchange().equals(Exchanges.BINANCE)) {
            return (Map<String, Ticker>) element;
        }
        if (isTradingBlocked()) {
            if (element != null) {
                return (Map<String, Ticker>) element;
            }
            // If trading is blocked and nothing is cached, the shared static ticker map of the
            // client is returned.
            return PublicAPIClient.tickers;
        }
        return getTickerScheduled();
    }

    public Map<String, Ticker> getTickerScheduled() {
        try {
            Map<String, Ticker> result = publicClient.returnTicker();
            updateAllExchangeInfo(result);

            // In shorting mode each ticker is cloned with bid and ask swapped, so the buy logic
            // reads the ask as its exit price and the sell logic reads the bid. Cloning leaves the
            // client's own ticker objects unchanged.
            if (isShorting()) {
                Map<String, Ticker> shortResult = new HashMap<>();
                for (Map.Entry<String, Ticker> entry : result.entrySet()) {
                    Ticker ticker2 = SerializationUtils.clone(entry.getValue());
                    ticker2.setHighestBid(entry.getValue().getLowestAsk());
                    ticker2.setLowestAsk(entry.getValue().getHighestBid());
                    shortResult.put(entry.getKey(), ticker2);
                }
                result = shortResult;
            }

            // A smaller non-empty ticker map is treated as a partial response: it is merged into
            // the last full result, which is returned instead, so pairs missing from one poll do
            // not vanish. The cache and the heartbeat are not updated on this path.
            if (result.size() != 0 && result.size() < lastTickerResult.size()) {
                lastTickerResult.putAll(result);
                resetPoloniexTransientFailures("public ticker");
                return lastTickerResult;
            }
            if (log.isTraceEnabled()) {
                log.trace("ticker: {}", GsonHolder.gson().toJson(result));
            }

            // A cheap change fingerprint rather than a real value: for each ticker the percent
            // change is added to the last price, and the sum is rounded. For example, 1.5 + 100
            // and -0.5 + 20 give 121.0. If it differs from the previous poll, the data counts as
            // fresh.
            double resultTotal = Util.roundCurrency(result.values().stream().mapToDouble(e -> e.getPercentChange().doubleValue() + e.getLast().doubleValue()).sum());

            // Last price and percent change are not used as the fingerprint here; best bid plus
            // best ask is summed instead.
            if (getActiveExchange().equals(Exchanges.BYBIT)) {
                resultTotal = Util.roundCurrency(result.values().stream().mapToDouble(e -> e.getHighestBid().doubleValue() + e.getLowestAsk().doubleValue()).sum());
            }

            if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
                resultTotal = Util.roundCurrency(result.values().stream().mapToDouble(e -> e.getHighestBid().doubleValue() + e.getLowestAsk().doubleValue()).sum());
            }

            // On Bitpanda every poll counts as an update, so the heartbeat fires whether or not
            // the total moved.
            if (resultTotal != lastTickerTotal || (getActiveExchange().equals(Exchanges.BITPANDA))) {
                lastTickerTotal = resultTotal;
                lastTickerUpdate = Util.getDateTime();
                if (!StaticUtil.isInitialSetup() && !StaticUtil.doSystemChange) {
                    heartBeatDetector("Cache Heartbeat", "Cache Heartbeat");
                }
            }
            getAvailableMarkets();
            // Percent and volume fixes start only five minutes after this instance was created.
            if (upTime.plusMinutes(5).isBefore(Util.getDateTime())) {
                for (String currencyPair : result.keySet()) {
                    runnerHelper.fixPercAndVolume(currencyPair, result.get(currencyPair));
                }
            }

            // The ticker cache lives for one second, so getTickers for a non-Binance exchange
            // rarely calls the exchange more than once per second.
            repositoryService.saveCacheByNameAndKeyExpires("ticker", "ALL", result, 1L);
            lastTickerResult = new ConcurrentHashMap<>(result);
            resetPoloniexTransientFailures("public ticker");
            return result;
        } catch (Exception e) {
            handleResultException("ticker", e);
            // On failure the previous result is cached and returned again, so callers get the last
            // known prices rather than an error. Before any success this is the empty map from
            // construction.
            repositoryService.saveCacheByNameAndKeyExpires("ticker", "ALL", lastTickerResult, 1L);
            return lastTickerResult;
        }
    }

    /**
     * In test mode this does nothing. Exceptions from the refresh are swallowed.
     */
    public void getPrivateDataScheduled() {
        try {
            if (isTestMode()) {
                return;
            }
            defaultAPIClient.refreshPrivateConnection();
        } catch (Exception e) {
        }
    }

    public String changeAccountTypeToNonUnified() throws Exception {
        return defaultAPIClient.changeAccountTypeToNonUnified();
    }


    public List<OrderBookItem> getRealTimeOrderBookBuyOrders(String currencyPair) {
        String type = "buy";
        // In shorting mode the sides are swapped, so the buy-side book is the exchange's sell
        // side. The cache key includes the side actually read.
        if (isShorting()) {
            type = "sell";
        }

        List<OrderBookItem> items =(List<OrderBookItem>) repositoryService.getCacheByNameAndKey("RLTorderbook", currencyPair + type);
        if (items != null) {
            return items;
        }

        List<OrderBookItem> orderBookItems = getOrderBookScheduled(currencyPair).getOrDefault(type, Collections.emptyList());
        // The order book is cached for 5 seconds. An empty side is cached too, so it is not
        // requested again until that time has passed.
        repositoryService.saveCacheByNameAndKeyExpires("RLTorderbook", currencyPair + type, orderBookItems, 5L);
        return orderBookItems;
    }

    public List<OrderBookItem> getRealTimeOrderBookSellOrders(String currencyPair) {
        String type = "sell";
        // Mirror of the buy-side swap: when shorting, the sell-side book is the exchange's buy
        // side.
        if (isShorting()) {
            type = "buy";
        }

        List<OrderBookItem> items =(List<OrderBookItem>) repositoryService.getCacheByNameAndKey("RLTorderbook", currencyPair + type);
        if (items != null) {
            return items;
        }

        List<OrderBookItem> orderBookItems = getOrderBookScheduled(currencyPair).getOrDefault(type, Collections.emptyList());
        repositoryService.saveCacheByNameAndKeyExpires("RLTorderbook", currencyPair + type, orderBookItems, 5L);
        return orderBookItems;
    }

}
