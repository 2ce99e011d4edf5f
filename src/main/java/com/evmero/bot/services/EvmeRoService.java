/*
 * Connects the bot to the configured exchange and holds the state shared around those calls.
 * initService builds a trading client and a public price client, and must run before any method
 * that uses them. Other methods fetch prices, candles, order books, volumes, balances, open orders
 * and trade history, keeping results in named repository caches and in-memory fallbacks. Those
 * fallbacks are returned while trading is blocked or after a failed call. openPosition and
 * closePosition round orders to exchange filters and send them to the exchange, or to
 * TestModeService in test mode. handleResultException sets the ban and cooldown timestamps that
 * isTradingBlocked reads.
 */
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
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.liquidation.LiqEngine;
import com.evmero.bot.utils.BitmexUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.constants.BlacklistState;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.OrderHistoryType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.generic.CallCounterData;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CoinInformation;
import com.evmero.data.dto.generic.DepositAddress;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTBanException;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.generic.exceptions.PTUseCacheException;
import com.google.gson.JsonArray;
import com.google.gson.stream.MalformedJsonException;
import java.io.IOException;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import si.mazi.rescu.HttpStatusIOException;

/**
 * Spring singleton, but most of its state is static, so exchange clients, caches, bans and
 * trackers are shared by every caller and by the static helpers. Instance fields hold only
 * per-bean values such as the last ticker map, the last balances and the uptime.
 */
@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);

    /**
     * Set true after a live balance fetch is accepted, or to whatever TestModeService reports in
     * test mode; exposed through getBalancesProcessed and setBalancesProcessed.
     */
    private static boolean balancesProcessed = false;
    private InetAddress inetAddress;
    /**
     * Passed to the PublicAPIClient built in initService; the same instance is reused across
     * re-initialisations.
     */
    private final ChartDataAction chartDataAction = new ChartDataAction();

    /**
     * Only handed out through getLastDisplayedDate; nothing in this class writes to it.
     */
    private static Map<String, LocalDateTime> lastDisplayedDate = new ConcurrentHashMap<>();

    /**
     * Last successful open-orders result per currencyPair argument, which may be "ALL".
     * getOpenOrdersScheduled returns it while trading is blocked or when the exchange call fails.
     */
    private Map<String, Map<String, List<OpenOrder>>> lastOpenOrders = new ConcurrentHashMap<>();

    /**
     * Minimum order amount per pair, read from the "Min amount each order" error in
     * normalClosePosition. hideDust marks a balance below this amount as dust.
     */
    private Map<String, Double> kucoinMinAmount = new ConcurrentHashMap<>();

    /**
     * Creation time of the bean. Ticker volume corrections start 5 minutes after it, and heartbeat
     * checks start after 1 minute and 10 minutes.
     */
    private LocalDateTime upTime = Util.getDateTime();

    /**
     * Newest entry first, at most 20 entries; rebuilt by addNotification on every add.
     */
    private static List<JsonObject> notifications = new CopyOnWriteArrayList<>();

    /**
     * Oldest entry first; addHeartBeat keeps only the last 12.
     */
    private static List<JsonObject> heartBeats = new CopyOnWriteArrayList<>();

    /**
     * Heartbeat key to the time it was last reported. heartBeatDetector treats a key as alive when
     * it was seen within the last 10 minutes.
     */
    public static final Map<String, LocalDateTime> lastHeartBeatMap = new ConcurrentHashMap<>();

    /**
     * Newest trade history entry per pair, captured just before each buy or non-pending sell. It
     * holds a zero-amount entry when the pair had no history.
     */
    private Map<String, CachedTradeHistoryEntity> lastTradeTradeHistoryMap = new ConcurrentHashMap<>();

    /**
     * First computed shorting value, latched. A later change in configuration is reported, but the
     * latched value keeps being returned until restart.
     */
    private static volatile Boolean lastShorting = null;
    /**
     * Updated by isTestMode on every call; not read anywhere else in this class.
     */
    private static volatile Boolean lastTestMode = null;
    /**
     * Loaded from properties in initService. isTestMode forces it to true for a PAPER license, and
     * it then stays true.
     */
    private static boolean testMode = false;

    /**
     * Filled once by the static block below; the reversed array holds the same names in the
     * opposite order.
     */
    public static String[] strategyLetters = new String[0];
    public static String[] strategyLettersReversed = new String[0];

    static {
        // Collects the names StaticUtil.toExcelHeaderName gives for 1 to 104, skipping BH, BT and
        // SH (case-insensitive). Each kept name is also inserted at index 0 of the second list,
        // which builds the reverse order in the same pass.
        List<String> letters = new ArrayList<>();
        List<String> lettersReversed = new ArrayList<>();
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

    /**
     * Flags keyed by pair plus type; set, tested and removed through the three
     * ClearTrailingDataCache accessors.
     */
    private static Set<String> clearTrailingDataCache = new HashSet<>();

    /**
     * Per-pair take-profit and stop-loss trackers for strategy code. cancelOrder clears all four
     * maps for a pair when called with clearData.
     */
    private static Map<String, TakeProfitData> takeProfitWaiting = new ConcurrentHashMap<>();

    private static Map<String, TakeProfitSafetyData> takeProfitSafetyDataMap = new ConcurrentHashMap<>();

    private static Map<String, TrailingStoplossData> trailingStoplossDataMap = new ConcurrentHashMap<>();

    private static Map<String, StoplossData> stoplossDataMap = new ConcurrentHashMap<>();

    /**
     * Static flags set from outside through setRunningTests and setResetData. resetData also makes
     * isTradingBlocked true.
     */
    private static boolean runningTests = false;
    private static boolean resetData = false;

    /**
     * While true, isTradingBlocked reports trading as blocked.
     */
    private static boolean stoppingBot = false;

    /**
     * Time trading may start. initService moves it forward by the configured start delay when
     * resetDelay is set, and getWaitForDelay counts down to it.
     */
    private static LocalDateTime startTradingTime = Util.getDateTime();

    /**
     * Epoch second until which exchange calls count as banned. It starts at the load time, so
     * nothing is banned at first. handleResultException and cooldown move it forward; isBanned and
     * cooldown compare it with the current second.
     */
    private static long weGotTimeBanned = Instant.now().getEpochSecond();

    /**
     * Used only by isBanned to detect a BITTREX initialisation that lasts too long and force a
     * reconnect.
     */
    private static LocalDateTime bittrexFirstInitialized;
    private static LocalDateTime bittrexLastInitialized = Util.getDateTime();

    /**
     * Both clients are created in initService. They are static so static helpers such as
     * usesNativePairSymbols and resolveCurrencyPair can reach the public client.
     */
    private static TradingDataAPIClient defaultAPIClient;
    private static PriceDataAPIClient publicClient;

    /**
     * Checksum of the last full ticker map. A different checksum counts as a ticker change and
     * moves lastTickerUpdate.
     */
    private double lastTickerTotal = 0;
    /**
     * Last full ticker map. It is returned when a fetch fails or comes back partial; partial
     * results are merged into it.
     */
    private Map<String, Ticker> lastTickerResult = Collections.emptyMap();
    /**
     * Starts one minute in the future, so an initService in the first minute after creation skips
     * the reconnect. staleCache compares it with the current time to detect frozen tickers.
     */
    private LocalDateTime lastTickerUpdate = Util.getDateTime().plusMinutes(1);

    /**
     * Last accepted balance map. It is cleared and refilled on each accepted fetch, and returned
     * while blocked, after a failure, or when a suspicious all-zero response is rejected.
     */
    private final Map<String, CompleteBalance> lastCompleteBalanceMap = new ConcurrentHashMap<>();

    /**
     * Cooldown tuning for POLONIEX. From the second consecutive transient failure, calls pause for
     * 15, then 30, then 60 seconds, capped at 60.
     */
    private static final int POLONIEX_FAILURES_BEFORE_COOLDOWN = 2;
    private static final int POLONIEX_MAX_COOLDOWN_SECONDS = 60;
    private static final AtomicInteger poloniexTransientFailureCount = new AtomicInteger(0);
    private static volatile long poloniexTransientFailureCooldownUntil = 0;

    /**
     * Buy-on-first-signal state per trading file, pair, strategy, strategy name and entry values.
     */
    private static Map<String, StrategyResult> buyOnFirstSignalMap = new ConcurrentHashMap<>();

    /**
     * Exchange filters keyed by pair plus filter type, such as LOT_SIZE, PRICE_FILTER,
     * MIN_NOTIONAL or NOTIONAL. Filled only when updateAllExchangeInfo has to fetch exchange info.
     */
    private static Map<String, ExchangeInfo> exchangeInfoMap = new ConcurrentHashMap<>();

    /**
     * Loaded once from the public client while empty; clearCurrencyPairs empties it so the next
     * read reloads it.
     */
    private static Map<String, String> availableMarkets = new HashMap<>();

    /**
     * Rebuilt together with availableMarkets. It maps other spellings of each pair symbol to its
     * market.
     */
    private static Map<String, String> signalAvailableMarkets = new HashMap<>();

    /**
     * Pairs with manual trades waiting to be imported; an entry is dropped when its balance
     * changes and auto import is on.
     */
    private static Map<String, Long> manualTradesToProcess = new ConcurrentHashMap<>();

    /**
     * Set after the first live open-orders read on BINANCE, BYBIT or BYBITFUTURES, so the one-time
     * cache setup in getOpenOrders runs only once.
     */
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

    /**
     * Starts a day in the past and is set 10 minutes ahead after each accepted balance fetch.
     * While it lies in the future, a fetch showing no positive balances after one that showed some
     * is rejected. clearCacheBuyOrSell pushes it back a day so the next fetch is accepted.
     */
    private LocalDateTime balanceCacheExpireTime = Util.getDateTime().minusDays(1);

    /**
     * Reloaded from the repository at the end of every initService; resetData clears it.
     */
    private static Map<String, TradeSignalEntity> tradeSignals = new ConcurrentHashMap<>();

    /**
     * Counts "Timeout waiting for connection from pool" errors. After more than 10 of them,
     * handleResultException re-runs initService and resets the count.
     */
    private static int connectionErrorCounter = 0;

    /**
     * Null means not yet known. getUserQualifies fills it lazily, and resetUserQualifies clears
     * it.
     */
    private Boolean userQualifies = null;

    /**
     * Set when test mode failed to authenticate the configured keys. It stops
     * refreshLeverageBracket from retrying until initService resets it.
     */
    private volatile boolean testModePrivateApiCredentialsInvalid = false;

    /**
     * Random identifier created on the first getUID call.
     */
    private String currentUID = null;

    /**
     * Fee from properties, loaded in initService and changeable through setCustomExchangeFee.
     */
    private static double exchangeFee;

    /**
     * Epoch second of the last service-unavailable style failure; getServiceUnavailableTimeout
     * counts the protection window from it.
     */
    private long lastServiceUnavailable;

    /**
     * Rebuilds all exchange access. It resolves the bind address, reads credentials, clears ticker
     * and chart caches, resets HTTP clients and repository caches, creates both clients, and loads
     * account or leverage bracket data. Any failure goes to handleResultException, and the process
     * exits if no public client exists yet. It runs at start-up and again from
     * handleResultException, heartBeatDetector and staleCache.
     */
    public void initService(boolean resetDelay) {
        try {
            // The previous public client is closed before the new one replaces it below.
            if (publicClient != null) {
                publicClient.close();
            }

            if (!StringUtils.isBlank(appPropertiesUtil.getServerAddress())
                    && !StringUtils.equalsIgnoreCase(appPropertiesUtil.getServerAddress(), "0.0.0.0")) {
                inetAddress = InetAddress.getByName(appPropertiesUtil.getServerAddress());
            }

            String apiKey = appPropertiesUtil.getApiKey();
            String apiSecret = appPropertiesUtil.getApiSecret();
            // A blank configured passphrase is replaced with the fixed string "EvmeRo"; the same
            // default is used in availableFuturesSpotBalances and getUserQualifies.
            String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
            String account = appPropertiesUtil.getAccount();
            boolean marginTrading = appPropertiesUtil.isMarginTrading();
            boolean useTestNet = appPropertiesUtil.isTestNet();
            boolean shorting = isShorting();
            testMode = appPropertiesUtil.isTestMode();
            exchangeFee = appPropertiesUtil.getExchangeFee();
            boolean hasPrivateApiCredentials = hasPrivateApiCredentials();
            // Live mode always uses the configured key and secret. Test mode uses them only when
            // both are set; otherwise the literal "test-mode" is passed as both, so the clients
            // are built without real credentials.
            boolean usePrivateApiCredentials = !testMode || hasPrivateApiCredentials;
            String clientApiKey = usePrivateApiCredentials ? apiKey : "test-mode";
            String clientApiSecret = usePrivateApiCredentials ? apiSecret : "test-mode";

            // The shared ticker map and chart cache are emptied so no data from the previous
            // client or exchange survives the rebuild.
            PublicAPIClient.tickers.clear();
            PublicAPIClient.getChartDataAction().clearChartDataMap();

            HTTPClientManager.resetClients(90, inetAddress);

            // Drops every cached and in-memory entry kept by the repository, so all later reads go
            // back to the exchange.
            repositoryService.removeAllCachedAndMemoryData();

            defaultAPIClient = new TradingAPIClient(StaticUtil.exchange, clientApiKey, clientApiSecret, passphrase,
                    account, marginTrading, useTestNet, false);
            publicClient = new PublicAPIClient(StaticUtil.exchange, clientApiKey, clientApiSecret, passphrase, account,
                    inetAddress, chartDataAction, useTestNet, marginTrading, shorting);

            // Account statics are reset first, so values from an earlier account remain cleared
            // when account information is null or test mode skips the lookup.
            StaticUtil.accountId = "";
            StaticUtil.accountMarket = "";
            StaticUtil.accountLeverage = BigDecimal.ZERO;
            // Live mode asks the exchange for qualification, leverage brackets and account-wide
            // market and leverage. Test mode never qualifies and loads brackets only when both key
            // and secret are configured.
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

            // A delayed start is applied only when requested. A live run whose version string
            // equals "0.0.0" also switches global trading off and saves that setting.
            if (resetDelay) {
                startTradingTime = Util.getDateTime().plusMinutes(appPropertiesUtil.getStartTradingDelay());
                if (Util.getVersion().equals("0.0.0") && !isTestMode()) {
                    appPropertiesUtil.setGlobalTradingEnabled(false);
                    appPropertiesUtil.saveAllData();
                }
            }

            // Reconnects the public client only when the last ticker change lies in the past.
            if (lastTickerUpdate.isBefore(Util.getDateTime())) {
                publicClient.reconnect();
            }

            // Runs only when the exchange computes prices, meaning a live leverage exchange other
            // than OANDA. Each round reads up to 100 calculated cached trade history rows and
            // ignores those marked LIQUIDATION or whose order number equals the pair. It stops
            // when none are left or after i passes 1000; otherwise it deletes up to 1000 cached
            // rows and reads again. That makes at most 1002 rounds.
            if (!isBotPriceCalculation()) {
                int i = 0;
                while(true) {
                    List<CachedTradeHistoryEntity> history = repositoryService.getCalculatedCachedTradeHistoryLimit100();
                    List<CachedTradeHistoryEntity> filteredHistory = history.stream()
                            .filter(e -> !e.getOrderNumber().contains("LIQUIDATION"))
                            .filter(e -> !e.getOrderNumber().equalsIgnoreCase(e.getCurrencyPair()))
                            .collect(Collectors.toList());
                    if (filteredHistory.size() == 0 ||  i > 1000) {
                        break;
                    }
                    // This test matches the filter above, so every round that does not break
                    // deletes a batch.
                    if (history.stream()
                            .filter(e -> !e.getOrderNumber().contains("LIQUIDATION"))
                            .anyMatch(e -> !e.getOrderNumber().equalsIgnoreCase(e.getCurrencyPair()))) {
                        repositoryService.deleteAllCachedTradehistoryLimit1000();
                    }
                    i++;
                }
            }

            // Anything placed in the shared ticker map during setup is dropped, so the first
            // ticker read after init comes from the new client.
            PublicAPIClient.tickers.clear();
        } catch (Exception e) {
            handleResultException("init", e);
            log.error("Error (re)connecting {}", e.getMessage());
            if (publicClient == null) {
                System.exit(0);
            }
        }

        // With the checksum at zero, the next ticker fetch counts as a change and records a
        // heartbeat.
        lastTickerResult.clear();
        lastTickerTotal = 0;

        // Recent trade signals replace the in-memory map, and TimeSeriesHelper is pointed at this
        // instance.
        tradeSignals = repositoryService.getRecentTradeSignalEntities();
        TimeSeriesHelper.setEvmeRoService(this);
    }

    /**
     * The cache key joins pair, period, candle count and cache code; for pair P, period 300, 100
     * candles and code C it is "P300100C". A null code skips the cache and never stores. A code
     * containing "ignoreWebsocket" makes the fetch skip the websocket feed. A cache hit returns
     * the cached list itself; a fresh fetch returns a copy.
     */
    public List<ChartData> getStaticChartData(String currencyPair, long period, long start, int totalCandles, String uniqueCacheCode) {
        String key = currencyPair + period + totalCandles + uniqueCacheCode;

        CopyOnWriteArrayList<ChartData> chartData = null;
        if (uniqueCacheCode != null) {
            chartData = (CopyOnWriteArrayList<ChartData>) repositoryService.getCacheByNameAndKey(uniqueCacheCode, key);
        }
        if (chartData != null) {
            return chartData;
        }

        chartData = getChartData(currencyPair, period, start, totalCandles, StringUtils.containsIgnoreCase(uniqueCacheCode, "ignoreWebsocket"));

        if (uniqueCacheCode != null && chartData != null) {
            // Stored under the cache code as cache name with expiry 60, so callers sharing a code
            // reuse one fetch.
            repositoryService.saveCacheByNameAndKeyExpires(uniqueCacheCode, key, chartData, 60L);
        }

        // When the chart data action reports it was cleared and reset, both pass counters go back
        // to zero.
        if (PublicAPIClient.getChartDataAction().isChartDataClearedAndReset()) {
            StaticUtil.totalPasses = 0L;
            StaticUtil.totalPositionPasses = 0L;
        }

        if (chartData != null) {
            return new CopyOnWriteArrayList<>(chartData);
        }
        return new CopyOnWriteArrayList<>();
    }

    /**
     * Asks for totalCandles candles of the given period, from start up to the current UTC epoch
     * second. It returns an empty list while trading is blocked or when the fetch fails. Failures
     * are reported under the method name "chartData-<pair>-<period>".
     */
    public CopyOnWriteArrayList<ChartData> getChartData(String currencyPair, long period, long start, int totalCandles, boolean ignoreWebsocket) {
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

    /**
     * Pair list cached under "currencyPairs"/"ALL" with expiry 300. A missing or empty cache is
     * rebuilt from the ticker keys.
     */
    public List<String> getAllCurrencyPairs() {
        List<String> currencyPairs = (List<String>) repositoryService.getCacheByNameAndKey("currencyPairs", "ALL");
        if (currencyPairs == null || currencyPairs.size() == 0) {
            currencyPairs = new CopyOnWriteArrayList<>(getTickers().keySet());
            repositoryService.saveCacheByNameAndKeyExpires("currencyPairs", "ALL", currencyPairs, 300L);
        }
        // Fills StaticUtil.pairPrecision while it has fewer entries than there are pairs. Ticker
        // price precision is used when some ticker carries one and the exchange is outside the
        // BINANCE family; otherwise the scale of the PRICE_FILTER tick size is used. Example: a
        // tick size of 0.001 has scale 3, giving precision 3; a tick size of 1 has scale 0 and
        // Math.max raises it to 1. Pairs without a tick size are skipped.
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

    /**
     * Forces the next getAllCurrencyPairs and getAvailableMarkets to reload, and clears Util's
     * currency maps.
     */
    public void clearCurrencyPairs() {
        repositoryService.removeCacheByNameAndKey("currencyPairs", "ALL");
        availableMarkets.clear();
        Util.clearCurrencyMaps();
    }

    /**
     * Uses the cached ticker map when present, except on BINANCE, which always fetches afresh
     * unless trading is blocked. While blocked it falls back to the stale cache or to the client's
     * shared ticker map.
     */
    public Map<String, Ticker> getTickers() {
        Object element = repositoryService.getCacheByNameAndKey("ticker", "ALL");
        if (element != null && !getActiveExchange().equals(Exchanges.BINANCE)) {
            return (Map<String, Ticker>) element;
        }
        if (isTradingBlocked()) {
            if (element != null) {
                return (Map<String, Ticker>) element;
            }
            return PublicAPIClient.tickers;
        }
        return getTickerScheduled();
    }

    /**
     * Fetches all tickers, refreshes exchange filters and, when shorting, swaps bid and ask.
     * Partial responses are merged into the last full map. A changed checksum records a heartbeat,
     * and after 5 minutes of uptime per-pair volume values are corrected. On failure the last full
     * map is cached again and returned.
     */
    public Map<String, Ticker> getTickerScheduled() {
        try {
            Map<String, Ticker> result = publicClient.returnTicker();
            updateAllExchangeInfo(result);

            // Each ticker is deep-cloned before its bid and ask are swapped, so the client's own
            // objects stay unchanged. For a short, the opening sell fills at the bid and the
            // closing buy at the ask. After the swap, lowestAsk is the entry price and highestBid
            // the exit price for both longs and shorts.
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

            // A non-empty response smaller than the last full map is treated as partial. Example:
            // last map 300 pairs, response 20 pairs; the 20 are overwritten in place and all 300
            // are returned. The checksum, cache and heartbeat are not touched.
            if (result.size() != 0 && result.size() < lastTickerResult.size()) {
                lastTickerResult.putAll(result);
                resetPoloniexTransientFailures("public ticker");
                return lastTickerResult;
            }
            if (log.isTraceEnabled()) {
                log.trace("ticker: {}", GsonHolder.gson().toJson(result));
            }

            // Checksum is the rounded sum of percent change plus last price over all pairs; BYBIT
            // and KUCOINFUTURES sum bid plus ask instead. Only a change in this sum counts as
            // fresh data, except on BITPANDA, where every fetch counts.
            double resultTotal = Util.roundCurrency(result.values().stream().mapToDouble(e -> e.getPercentChange().doubleValue() + e.getLast().doubleValue()).sum());

            if (getActiveExchange().equals(Exchanges.BYBIT)) {
                resultTotal = Util.roundCurrency(result.values().stream().mapToDouble(e -> e.getHighestBid().doubleValue() + e.getLowestAsk().doubleValue()).sum());
            }

            if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
                resultTotal = Util.roundCurrency(result.values().stream().mapToDouble(e -> e.getHighestBid().doubleValue() + e.getLowestAsk().doubleValue()).sum());
            }

            if (resultTotal != lastTickerTotal || (getActiveExchange().equals(Exchanges.BITPANDA))) {
                lastTickerTotal = resultTotal;
                lastTickerUpdate = Util.getDateTime();
                if (!StaticUtil.isInitialSetup() && !StaticUtil.doSystemChange) {
                    heartBeatDetector("Cache Heartbeat", "Cache Heartbeat");
                }
            }
            // Loads the market maps on first use.
            getAvailableMarkets();
            if (upTime.plusMinutes(5).isBefore(Util.getDateTime())) {
                for (String currencyPair : result.keySet()) {
                    runnerHelper.fixPercAndVolume(currencyPair, result.get(currencyPair));
                }
            }

            // Cached with expiry 1 under "ticker"/"ALL", and copied into a concurrent map as the
            // new fallback.
            repositoryService.saveCacheByNameAndKeyExpires("ticker", "ALL", result, 1L);
            lastTickerResult = new ConcurrentHashMap<>(result);
            resetPoloniexTransientFailures("public ticker");
            return result;
        } catch (Exception e) {
            // Failure keeps the bot on the last full ticker map and refreshes its cache entry, so
            // callers do not hit the exchange again at once.
            handleResultException("ticker", e);
            repositoryService.saveCacheByNameAndKeyExpires("ticker", "ALL", lastTickerResult, 1L);
            return lastTickerResult;
        }
    }

    /**
     * Live mode only. Errors from the private connection refresh are swallowed without logging.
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


    /**
     * The book side follows the bot's direction: a long reads buy orders, a short reads sell
     * orders, matching the swapped tickers. The side list is cached for 5 under "RLTorderbook"
     * with key pair plus side. An empty list, including one produced by a failed fetch, is cached
     * too.
     */
    public List<OrderBookItem> getRealTimeOrderBookBuyOrders(String currencyPair) {
        String type = "buy";
        if (isShorting()) {
            type = "sell";
        }

        List<OrderBookItem> items =(List<OrderBookItem>) repositoryService.getCacheByNameAndKey("RLTorderbook", currencyPair + type);
        if (items != null) {
            return items;
        }

        List<OrderBookItem> orderBookItems = getOrderBookScheduled(currencyPair).getOrDefault(type, Collections.emptyList());
        repositoryService.saveCacheByNameAndKeyExpires("RLTorderbook", currencyPair + type, orderBookItems, 5L);
        return orderBookItems;
    }

    /**
     * Mirror of the buy-side method: a long reads sell orders, a short reads buy orders, with the
     * same 5-expiry cache.
     */
    public List<OrderBookItem> getRealTimeOrderBookSellOrders(String currencyPair) {
        String type = "sell";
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

	/**
	 * Keeps only pairs of the active market and sorts them by base volume, ascending or
	 * descending. The LinkedHashMap keeps that order for the caller. Keys are unique, so the merge
	 * function never picks between values.
	 */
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

		return stream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
	}

	/**
	 * Spread in percent is (ask / bid − 1) × 100, divided to 6 significant digits. Example: bid
	 * 100 and ask 100.5 give 1.005, then 0.005 × 100 = 0.500. Tickers with a missing or
	 * non-positive bid or ask are skipped.
	 */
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

	/**
	 * Cached under "24hVolume"/"ALL" with expiry 0. The scheduled fetch also saves the same result
	 * under the same key.
	 */
	public Map<String, Volume> get24hVolume() {
		String key = "ALL";
		Object element = repositoryService.getCacheByNameAndKey("24hVolume", key);
		if (element != null) {
			return (Map<String, Volume>) element;
		}

		Map<String, Volume> volume = get24hVolumeScheduled(key);

		repositoryService.saveCacheByNameAndKeyExpires("24hVolume", key, volume, 0L);
		return volume;
	}

	/**
	 * On failure an empty map is cached and returned, so callers see no volumes instead of an
	 * error.
	 */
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
	 * Splits the book into "buy" and "sell" lists; an empty map on failure makes both side lookups
	 * fall back to an empty list.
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

		// Key is trading file name + pair + strategy name + entity name + ":" + entry value + "-"
		// + entry limit. The default FALSE_SM is stored back, so the key exists for later prefix
		// removal.
		String key = tradingFile.name() + currencyPair + tradeStrategy.name() + strategyDataEntity.getName() + ":" + strategyDataEntity.getEntryValue() + "-" + strategyDataEntity.getEntryValueLimit();
		StrategyResult strategyResult = buyOnFirstSignalMap.getOrDefault(key, StrategyResult.FALSE_SM);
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
		// The prefix ends at the ":", so every earlier record for this strategy entity goes,
		// whatever entry values it was stored with, before the new one is put.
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
		// Prefix of trading file name plus pair, covering every strategy and entry value stored
		// for that pair.
		String key = tradingFile.name() + currencyPair;
		buyOnFirstSignalMap.entrySet().removeIf(e -> e.getKey().startsWith(key));
	}

	/**
	 * Returns the repository's last cached list when there is one. Otherwise it loads the
	 * test-mode list, recalculating liquidation prices, or the stored live list, and caches the
	 * result for the next call.
	 */
	public List<CachedTradeHistoryEntity> getTradeHistory(String currencyPair) {
		List<CachedTradeHistoryEntity> tradeHistory = repositoryService.getLastTradeHistory(currencyPair);
		if (tradeHistory != null) {
			return tradeHistory;
		}

		if (isTestMode()) {
			tradeHistory = repositoryService.getTestModeTradeHistoryList(currencyPair);
			LiqEngine.calculateLiquidationPrice(currencyPair, repositoryService, this, tradeHistory);
		} else {
			tradeHistory = repositoryService.getTradeHistoryList(currencyPair);
		}

		repositoryService.putLastTradeHistory(currencyPair, tradeHistory);
		return tradeHistory;
	}

	/**
	 * Empty map when the exchange call fails; the failure is reported under "LIQ".
	 */
	public Map<String, List<TradeHistory>> getLiquidations(String currencyPair) {
		try {
			return defaultAPIClient.returnLiquidations(currencyPair);
		} catch (Exception e) {
			handleResultException("LIQ", e);
		}
		return Collections.emptyMap();
	}

	/**
	 * Both time arguments are 0; an empty list is returned when the call fails.
	 */
	public List<IncomeInfo> getFundingFees() {
		try {
			return defaultAPIClient.getIncome(0L, 0L, IncomeType.FUNDING_FEE);
		} catch (Exception e) {
			handleResultException("FUNDING", e);
		}
		return Collections.emptyList();
	}

	/**
	 * While blocked, it returns the cached list unless force is set. Test mode reads repository
	 * data and recalculates liquidation prices. Live mode fetches up to 500 trades on BITMEX and
	 * 10000 elsewhere, and saves them. Pairs with new data get their cache cleared with
	 * resetCounter. Failures return the last cached list or its default.
	 */
	public List<CachedTradeHistoryEntity> getTradeHistoryScheduled(String currencyPair, boolean force, boolean resetCounter) {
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
				Map<String, List<TradeHistory>> tempResult = defaultAPIClient.returnTradeHistory(currencyPair, 500);
				for (Map.Entry<String, List<TradeHistory>> entry : tempResult.entrySet()) {
					List<CachedTradeHistoryEntity> historyEntities = new ArrayList<>();
					for (TradeHistory tradeHistory : entry.getValue()) {
						historyEntities.add(new CachedTradeHistoryEntity(entry.getKey(), tradeHistory));
					}

					result.put(entry.getKey(), historyEntities);
				}
			} else {
				// Outside BITMEX, cached rows whose order number equals one of the fetched trade
				// ids are deleted first. The fresh trades are then merged per order number, so one
				// order is stored as a single row.
				Map<String, List<TradeHistory>> tempResult = defaultAPIClient.returnTradeHistory(currencyPair, 10000);
				for (Map.Entry<String, List<TradeHistory>> entry : tempResult.entrySet()) {
					List<String> tradeIds = entry.getValue().stream().map(TradeHistory::getTradeId).collect(Collectors.toList());
					List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = repositoryService.getTradeHistoryList(entry.getKey());
					for (CachedTradeHistoryEntity cachedTradeHistoryEntity : cachedTradeHistoryEntities) {
						if (tradeIds.contains(cachedTradeHistoryEntity.getOrderNumber())) {
							repositoryService.deleteCachedTradeHistory(cachedTradeHistoryEntity, isTestMode());
						}
					}
					List<CachedTradeHistoryEntity> historyEntities = mergeTradeHistory(entry.getKey(), entry.getValue());
					result.put(entry.getKey(), historyEntities);
				}
			}

			// An empty response still clears the requested pair's cache, so the next read goes
			// back to storage.
			if (result.isEmpty()) {
				repositoryService.clearTradeHistoryCache(currencyPair, resetCounter);
			}

			for (Map.Entry<String, List<CachedTradeHistoryEntity>> entry : result.entrySet()) {
				repositoryService.saveAllCachedTradeHistory(entry.getValue(), isTestMode());
				repositoryService.clearTradeHistoryCache(entry.getKey(), resetCounter);
			}

			resetPoloniexTransientFailures("trade history");

			return result.getOrDefault(currencyPair, Collections.emptyList());
		} catch (Exception e) {
			handleResultException("TH", e);

			return repositoryService.getLastTradeHistoryOrDefault(currencyPair);
		}
	}

	/**
	 * Fills sharing an order number (case-insensitive) become one entity carrying amount-weighted
	 * rate and fee, kept in first-seen order. Example: 2 @ 10 with fee 0.1, then 3 @ 20 with fee
	 * 0.2. Weighted value 80, amount 5, rate 16, total 80, fee (0.2 + 0.6) / 5 = 0.16. A zero or
	 * negative weighted fee sets the fee to 0. Fills whose amounts sum to zero make the division
	 * throw.
	 */
	public List<CachedTradeHistoryEntity> mergeTradeHistory(String currencyPair, List<TradeHistory> tradeHistoryList) {
		List<CachedTradeHistoryEntity> historyEntities = new ArrayList<>();

		for (TradeHistory tradeHistory : tradeHistoryList) {
			Optional<CachedTradeHistoryEntity> optionalCTHE = historyEntities.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(tradeHistory.getOrderNumber())).findFirst();
			if (optionalCTHE.isPresent()) {
				CachedTradeHistoryEntity cthe = optionalCTHE.get();

				BigDecimal weightedAvg = cthe.getAmount().multiply(cthe.getRate()).add(tradeHistory.getAmount().multiply(tradeHistory.getRate()));
				BigDecimal totalAmount = cthe.getAmount().add(tradeHistory.getAmount());
				BigDecimal avgPrice = weightedAvg.divide(totalAmount, Util.getMc());

				BigDecimal weightedFee = cthe.getFee().multiply(cthe.getAmount()).add(tradeHistory.getFee().multiply(tradeHistory.getAmount()));
				BigDecimal fee = BigDecimal.ZERO;
				if (weightedFee.compareTo(BigDecimal.ZERO) > 0) {
					fee = weightedFee.divide(totalAmount, Util.getMc());
				}

				cthe.setRate(avgPrice.doubleValue());
				cthe.setAmount(totalAmount.doubleValue());
				cthe.setTotal(avgPrice.multiply(totalAmount).doubleValue());
				cthe.setFee(fee.doubleValue());
			} else {
				historyEntities.add(new CachedTradeHistoryEntity(currencyPair, tradeHistory));
			}
		}

		return historyEntities;
	}

	/**
	 * Live mode only, skipped while blocked. Position data for each active-market pair is copied
	 * onto the first cached history entry of that pair: margin mode, liquidation price, leverage
	 * and mark price, plus amount and rate only when positive. Several position records for one
	 * pair all write to that same entry, so the last one wins. The pair's cache is cleared without
	 * a counter reset.
	 */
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
					tradeHistoryEntities.stream().findFirst().ifPresent(e -> {
						e.setCrossMargin(tradeHistory.isCrossMargin());
						e.setLiqPrice(tradeHistory.getLiqPrice().doubleValue());
						e.setLeverage(tradeHistory.getLeverage().doubleValue());
						e.setMarkPrice(tradeHistory.getMarkPrice().doubleValue());

						if (tradeHistory.getAmount().doubleValue() > 0) {
							e.setAmount(tradeHistory.getAmount().doubleValue());
						}

						if (tradeHistory.getRate().doubleValue() > 0) {
							e.setRate(tradeHistory.getRate().doubleValue());
						}
					});

					// Debug output, at most once per 10 for each pair, and only when the strategy
					// reader enables EQ average debugging.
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

	/**
	 * Read-only view of the cached balances for the active market; it never calls the exchange and
	 * returns an empty map on a miss.
	 */
	public Map<String, CompleteBalance> getCompleteBalances() {
		Object element = repositoryService.getCacheByNameAndKey("completeBalances", getActiveMarket());
		if (element != null) {
			return (Map<String, CompleteBalance>) element;
		}

		return Collections.emptyMap();
	}

	public Map<String, CompleteBalance> getCompleteBalancesScheduled(String market) {
		return getCompleteBalancesScheduled(market, false, false);
	}

    /**
     * While blocked it returns the last map, unless force is set; test mode delegates to
     * TestModeService with the last map and processed flag. Live mode fetches balances and runs
     * fixBalances, then rejects a sudden all-zero response. A changed coin balance refreshes that
     * pair's trade history. Accepted data replaces the last map. On failure the last map is
     * returned and, for non-transient errors with balance protection on, global trading is paused.
     */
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

            // A response with no positive balances after one with some is ignored while
            // balanceCacheExpireTime is in the future. Example: 5 coins before and 0 now within 10
            // minutes of the last accepted fetch means the old map is returned. A drop of more
            // than 2 coins is logged on non-leverage exchanges.
            if (lastTotalCoinsWithBalances > 0 && totalCoinsWithBalances == 0 && balanceCacheExpireTime.isAfter(
                Util.getDateTime())) {
                if (lastTotalCoinsWithBalances - totalCoinsWithBalances > 2 && !isLeverageExchange()) {
                    log.info("{} coins difference received from exchange",
                        lastTotalCoinsWithBalances - totalCoinsWithBalances);
                }
                return lastCompleteBalanceMap;
            }

            if (!lastCompleteBalanceMap.isEmpty()) {
                // Only keys present in the new response are compared. A key missing from the last
                // map is compared with a zero balance, so a newly held coin counts as changed.
                // KRAKENFUTURES and KRAKENFUTURESCOIN clear caches but do not refetch trade
                // history.
                boolean refreshTradeHistoryOnBalanceChange = !getActiveExchange().equals(Exchanges.KRAKENFUTURES) &&
                    !getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN);
                for (Map.Entry<String, CompleteBalance> currentEntry : result.entrySet()) {
                    CompleteBalance lastBalance = lastCompleteBalanceMap.getOrDefault(currentEntry.getKey(),
                        new CompleteBalance("",
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            null));

                    if (currentEntry.getValue().getAvailable().doubleValue() != lastBalance.getAvailable()
                        .doubleValue()) {
                        // With native pair symbols, balance keys are pair symbols, so the pairs
                        // are found by matching the market map's values against the key. Otherwise
                        // the pair is built from the active market and the coin, and history is
                        // refetched only when a ticker exists for it.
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

            lastCompleteBalanceMap.clear();
            lastCompleteBalanceMap.putAll(result);
            // Cached with expiry 0 under the market name. The next accepted-fetch window is 10
            // minutes.
            repositoryService.saveCacheByNameAndKeyExpires("completeBalances", market, result, 0);
            balanceCacheExpireTime = Util.getDateTime().plusMinutes(10);
            balancesProcessed = true;

            // A balance-error pause ends on the first accepted fetch once the protection value,
            // added to the second the pause began, lies before now. Example: paused at 1000 with
            // value 5 means cleared by a fetch at second 1006 or later.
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
            // POLONIEX transient failures never trigger the balance pause. The notification is
            // added only when the cached log accepts the message, within the protection value's
            // window.
            if (!isPoloniexTransientFailure(e) && appPropertiesUtil.getProtectionBalanceError() > 0) {
                StaticUtil.tradingDisabledDueToBalance = true;
                StaticUtil.lastTradingDisabledDueToBalance = Util.getDateTimeSeconds();

                String message = String.format(
                    "Global Trading Disabled for %s minute due to balance error, handle your positions manually if it persists",
                    appPropertiesUtil.getProtectionBalanceError());
                if (LogUtil.cachedLog("BalanceProtection",
                    message,
                    appPropertiesUtil.getProtectionBalanceError(), log)) {
                    addNotification(message);
                }
            }

            handleResultException("CB", e);
        }
        return lastCompleteBalanceMap;
    }

    /**
     * Reshapes raw exchange balances in place so they are keyed by coin, with contract counts
     * turned into amounts where needed. Each coin of the given market is then rebuilt through
     * hideDust with its reserved amount subtracted.
     */
    void fixBalances(String market, Map<String, Ticker> tickers, Map<String, CompleteBalance> completeBalanceMap) {
        // Native-symbol exchanges key balances by pair and return early. Every balance gets a
        // known dust state. Each pair of the market, or every pair when market is blank, is
        // guaranteed a futures balance: an existing one is marked non-dust, a missing one is added
        // as zero on the bot's current side.
        if (usesNativePairSymbols()) {
            completeBalanceMap.values().forEach(balance -> {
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

            return;
        }

        // These exchanges report pair-keyed balances. Each pair of the active market is also
        // stored under its coin, so coin lookups find it.
        if (getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN) ||
            getActiveExchange().equals(Exchanges.BLOFINFUTURES) ||
            getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)) {
            for (String currencyPair : completeBalanceMap.keySet()) {
                if (Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket())) {
                    completeBalanceMap.put(Util.getCurrency(currencyPair), completeBalanceMap.get(currencyPair));
                }
            }
        }

        // Live BYBITFUTURES keeps only pairs of the active market, re-keyed by coin; every other
        // key is dropped. Test-mode balances are left untouched.
        if (getActiveExchange().equals(Exchanges.BYBITFUTURES)) {
            Map<String, CompleteBalance> backupBalances = new HashMap<>(completeBalanceMap);
            Set<String> keySet = new HashSet<>(completeBalanceMap.keySet());
            if (!isTestMode()) {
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

        // Live KUCOINFUTURES drops keys that do not contain the active market and stores each
        // active-market pair under its coin. USDTM pairs report contracts: available is multiplied
        // by the ticker's amount multiple and the pair key removed. Example: 30 contracts × 0.01 =
        // 0.3. The same object already sits under the coin key, so that entry sees the scaled
        // amount too.
        if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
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
                    if (currencyPair.contains("USDTM")) {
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

        // Same reshaping as for KUCOINFUTURES, with pairs containing "USDT" scaled by the ticker's
        // amount multiple.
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

        // Runs for every ticker whose market exactly equals the given market, so coins without a
        // ticker keep the raw balance. The amount reserved in the RESERVED monitoring position is
        // subtracted inside hideDust.
        for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
            // Skip any markets which are not the given market
            if (!Util.getBaseCurrency(entry.getKey()).equals(market)) {
                continue;
            }

            Ticker ticker = entry.getValue();
            String currency = Util.getCurrency(entry.getKey());
            // On BINANCE, a BNB balance for a pair with trading disabled skips lot-size rounding
            // in hideDust.
            boolean skipBinanceRouding =
                getActiveExchange().equals(Exchanges.BINANCE) && !runnerHelper.getStrategyReader().tradingEnabled(
                    entry.getKey()) && currency.equals("BNB");

            BigDecimal reserveAmount = BigDecimal.ZERO;

            PositionEntity positionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.RESERVED,
                entry.getKey());
            if (positionEntity.getTotalAmount() > 0) {
                reserveAmount = BigDecimal.valueOf(positionEntity.getTotalAmount());
            } else if (reserveAmount.doubleValue() > 0) {
                actionService.doReserveAmount(entry.getKey(), reserveAmount.doubleValue(), Util.getDateTime());
            }

            // The RESERVED position is flagged in-memory and persisted the first time it is seen,
            // so later passes skip the save.
            if (!positionEntity.isInMemory()) {
                positionEntity.setInMemory(true);
                repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.RESERVED, positionEntity);
            }

            // The coin's balance is replaced with the hideDust result, which is a fresh object, or
            // the same balance when available is zero.
            completeBalanceMap.put(currency,
                hideDust(entry.getKey(), ticker, completeBalanceMap.get(currency), reserveAmount, skipBinanceRouding));
        }
    }

    /**
     * While any block is active, it returns the value cached by the last successful call.
     * Otherwise it reads the active market's available balance, falling back to the cached map
     * when none has been fetched yet. Under futures credits it reads the "BNFCR" entry instead.
     * Account leverage is copied only from fetched data. A negative amount becomes 0, so −3 is
     * returned and cached as 0.
     */
    public double getBalanceForActiveMarket() {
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
            activeMarket = "BNFCR";
        }

        CompleteBalance completeBalance = completeBalanceMap.getOrDefault(activeMarket, new CompleteBalance());
        double balance = completeBalance.getAvailable().doubleValue();

        if (!isTestMode() && completeBalance.getPortfolio() != null && completeBalance.getPortfolio().doubleValue() >
            0) {
            // portfolio value beyond the available balance
            StaticUtil.totalCurrentValueEx = completeBalance.getPortfolio().doubleValue() - balance;
        }

        if (lastCompleteBalanceMap.size() > 0) {
            StaticUtil.accountLeverage = completeBalance.getAccountLeverage();
        }

        StaticUtil.balanceCache = Math.max(0, balance);
        return StaticUtil.balanceCache;
    }

    /**
     * Margin reported for the active market, or 0 in test mode, when absent, or when not positive.
     */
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

    /**
     * Same lookup as getMarginUsed, for available margin; 0 in test mode, when absent, or when not
     * positive.
     */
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

    /**
     * Live BINANCE, BYBIT and BYBITFUTURES cache open orders per pair; everything else, including
     * test mode, uses one "ALL" entry per market. Example: market "USDT" on another exchange reads
     * key "ALLUSDT". It only reads the cache and returns an empty map on a miss.
     */
    public Map<String, List<OpenOrder>> getCachedOpenOrders(String currencyPair, String market) {
        String key = currencyPair + market;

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
        // Live BINANCE fetches all open orders once and splits them into per-pair cache entries,
        // including empty lists for pairs with none. Per-pair reads then hit the cache until an
        // entry is removed.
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

        // Live BYBIT and BYBITFUTURES instead drop every cached open-orders entry once, so
        // per-pair reads start empty and fetch.
        if (!isTestMode() && !openOrdersInitialized &&
            (getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.BYBITFUTURES))) {
            repositoryService.removeAllCacheByName("openOrders", false);
            openOrdersInitialized = true;
        }

        String key = currencyPair + market;

        // BITHUMB joins the per-pair list here, unlike in getCachedOpenOrders. A cache miss
        // fetches and caches with expiry 0.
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

    /**
     * While blocked, or after a failed call, it returns the last result for the same argument.
     * Test mode reads the repository's simulated orders. Success stores the result in memory and
     * in the cache under argument plus market.
     */
    public Map<String, List<OpenOrder>> getOpenOrdersScheduled(String currencyPair, String market) {
        if (isTradingBlocked()) {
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
            repositoryService.saveCacheByNameAndKeyExpires("openOrders", currencyPair + market, result, 0);

            resetPoloniexTransientFailures("orders");

            return result;
        } catch (Exception e) {
            handleResultException("OO", e);
        }

        return lastOpenOrders.getOrDefault(currencyPair, Collections.emptyMap());
    }

  /**
   * Blocks the pair's TCV key for 20 seconds, then cancels through TestModeService or the live
   * client. In test mode it returns straight away, so clearData is not applied. On live success it
   * refreshes balances, open orders and trade history caches, and blocks the pair for 20 seconds
   * when autoBlockCoin is set.
   */
  public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, boolean autoBlockCoin, GenericOrderType orderType, boolean clearData, boolean logResult) {
    StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", TimeUnit.SECONDS.toSeconds(20)));
    if (isTestMode()) {
      return testModeService.cancelOrder(currencyPair, orderNumber, logResult);
    }

    CancelOrderResult result = null;

    try {
      result = defaultAPIClient.cancelOrder(currencyPair, orderNumber, orderType);
      if (logResult) {
        log.info("Cancelling {} order {}, data {}", currencyPair, orderNumber, GsonHolder.gson().toJson(result));
      }

      clearCacheBuyOrSell(currencyPair, true);
      repositoryService.clearTradeHistoryCache(currencyPair);

      if (autoBlockCoin) {
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, TimeUnit.SECONDS.toSeconds(20)));
      }
    } catch (Exception e) {
      // Error text decides the result code. "Order is in not cancelable state" gives 1. Messages
      // containing "-2011" or "110001" trigger an order lookup: trades found give 2, none give 1.
      // Anything else is reported and gives 0.
      if (StringUtils.containsIgnoreCase(e.getMessage(), "Order is in not cancelable state")) {
        result = new CancelOrderResult(1);
      } else if (StringUtils.containsIgnoreCase(e.getMessage(), "-2011")
              || StringUtils.containsIgnoreCase(e.getMessage(), "110001")) {
        // Looked up as BID, logging straight away, as first try.
        OrderResult result1 = getOrder(currencyPair, orderNumber, GenericOrderType.BID, true, false, 0);
        if (result1.getResultingTrades().size() > 0) {
          log.info("{} - The order was filled", currencyPair);
          result = new CancelOrderResult(2);
        } else {
          log.info("{} - The order was not filled it seems", currencyPair);
          result = new CancelOrderResult(1);
        }
      } else {
        handleResultException("CO", e);
        result = new CancelOrderResult(0);
      }
    }

    // Trailing, stop-loss and take-profit trackers are dropped after live cancels that succeed or
    // fail.
    if (clearData) {
      clearTrailingStoplossData(currencyPair);
      clearStoplossData(currencyPair);
      clearTakeProfitWaiting(currencyPair);
      clearTakeProfitSafetyData(currencyPair);
    }
    return result;
  }

  /**
   * Uses the order type or time configured for buys.
   */
  public synchronized OrderResult openPosition(ILogBuyPosition entity, String currencyPair, BigDecimal newRate, BigDecimal quantity, int indexInTradesCycle) {
    return openPosition(entity, currencyPair, newRate, quantity, indexInTradesCycle, appPropertiesUtil.getBuyOrderTypeOrTime());
  }

  /**
   * Opens a position: it refuses while the pair is blocked, while DCA state is unknown, or inside
   * the double-buy protection window. The price gets slippage, and quantity and price are rounded
   * to exchange filters and ticker precision. The order is simulated in test mode or sent live,
   * after setting leverage and margin on leverage exchanges. Success blocks the pair and records
   * the order and position as processing.
   */
  public synchronized OrderResult openPosition(ILogBuyPosition entity, String currencyPair, BigDecimal newRate, BigDecimal quantity, int indexInTradesCycle, PTOrderTypeOrTime orderTypeOrTime) {
    // A blocked pair gets an error result without touching the exchange; the message is logged
    // through a 5-window cached log.
    if (runnerHelper.isBlocked(currencyPair)) {
      String errorMessage = String.format(Locale.US, "Another action in progress for %s", currencyPair);
      LogUtil.cachedLog(currencyPair + "-blocked", errorMessage, 5, log);
      return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, errorMessage, true);
    }

    StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", TimeUnit.SECONDS.toSeconds(20)));

    boolean shouldSimulate = isTestMode();

    BooleanState dcaEnabled = runnerHelper.getDCAEnabled(currencyPair);

    // Unknown DCA state returns an empty result; no order is attempted.
    if (dcaEnabled.equals(BooleanState.UNKNOWN)) {
      return new OrderResult();
    }

    // Any double-buy cache entry returns an empty result instead of placing a second order.
    OrderResult cachedBuyCache = getDoubleBuyCache(currencyPair);
    if (cachedBuyCache != null) {
      return cachedBuyCache;
    }

    TradingFile fileToCheck = dcaEnabled.equals(BooleanState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;

    storeTradeHistoryBeforeBuyOrSell(currencyPair);

    try {
      OrderResult orderResult;
      // Slippage moves the price against us: down when shorting, up otherwise
      BigDecimal multiplier = BigDecimal.ONE;
      // Example: a rate of 100 with 0.5 slippage becomes 100.5 for a long and 99.5 for a short;
      // zero slippage leaves the rate unchanged.
      double slippage = runnerHelper.getStrategyReader()
            .buySlippage(fileToCheck, currencyPair, indexInTradesCycle, appPropertiesUtil);
      if (slippage > 0 && isShorting()) {
        multiplier = BigDecimal.valueOf(1 - slippage / 100);
      } else if (slippage > 0) {
        multiplier = BigDecimal.valueOf(1 + slippage / 100);
      }
      newRate = newRate.multiply(multiplier);

      // The buy side uses the normalised lot size, where a step of exactly 1 is reset to zero.
      ExchangeInfo exchangeInfo = getExchangeInfoLotSizeNormal(currencyPair);
      ExchangeInfo exchangeInfoTickSize = getExchangeInfoTickSize(currencyPair);

      if (exchangeInfo != null) {
        // Quantity is rounded to the lot step and scaled to its decimal places. Example: step
        // 0.001 gives a quantity with 3 decimals.
        quantity = Util.roundQuantityBuy(quantity, exchangeInfo.getSize());
        quantity = quantity.setScale(exchangeInfo.getSize().scale(), RoundingMode.HALF_DOWN);
      }

      if (exchangeInfoTickSize != null) {
        newRate = Util.roundQuantityBuy(newRate, exchangeInfoTickSize.getSize());
        newRate = newRate.setScale(exchangeInfoTickSize.getSize().scale(), RoundingMode.HALF_DOWN);
      }

      // When a ticker exists, roundAmount applies its amount precision and multiples. Price falls
      // back to ticker precision only when no tick size is known but some ticker carries a
      // precision. Example: 101.37 at precision 1 is cut to 101.3. With a multiple of 0.5, 101.3 /
      // 0.5 = 202.6 rounds to 203, giving 101.5.
      Ticker ticker = getTickers().get(currencyPair);
      if (ticker != null) {
        quantity = roundAmount(quantity, ticker, exchangeInfo, false);
        long count = getTickers().values().stream().filter(e -> e.getPricePrecision() > 0).count();
        if (count > 0 && exchangeInfoTickSize == null) {
          newRate = newRate.setScale(ticker.getPricePrecision(), RoundingMode.DOWN);
          if (ticker.getPriceMultiples().doubleValue() > 0) {
            double multiples = ticker.getPriceMultiples().doubleValue();
            newRate = BigDecimal.valueOf(Math.round(newRate.doubleValue() / multiples) * multiples).setScale(ticker.getPricePrecision(), RoundingMode.DOWN);
          }
        }
      }

      BigDecimal finalQuantity = quantity;
      // A quantity rounded to zero returns a dust error instead of an order.
      if (quantity.doubleValue() == 0) {
        String errorMessage = String.format(Locale.US, "%s - Trying to buy dust", currencyPair);
        LogUtil.cachedLog(currencyPair + "-dust", errorMessage, 5, log);
        return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, errorMessage, true);
      }

      // Test mode costs the order without leverage, so the full notional is used. Leverage and
      // margin mode come from the strategy file, unless the entity is a REVERSAL or carries its
      // own positive leverage. Own leverage also brings its margin mode.
      if (shouldSimulate) {
        BigDecimal costPrice = calculateCostPrice(currencyPair, finalQuantity, newRate, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        boolean isCrossMargin = runnerHelper.getStrategyReader().getBuyMarginType(fileToCheck, currencyPair, indexInTradesCycle).equals(LeverageMarginType.CROSSED);
        BigDecimal calculatedLeverage = runnerHelper.getStrategyReader().getBuyLeverage(fileToCheck, currencyPair, indexInTradesCycle);
        if (StringUtils.equalsIgnoreCase(entity.getType(), "REVERSAL")) {
          calculatedLeverage = entity.getLeverage();
        }
        if (entity.getLeverage().doubleValue() > 0) {
          calculatedLeverage = entity.getLeverage();
          isCrossMargin = entity.isCrossMargin();
        }

        String infoMessage = String.format(Locale.US, "Test mode: %s (L%s) - bought %.8f price: %.8f, cost: %.8f of type %s", currencyPair, calculatedLeverage.intValue(), quantity, newRate, costPrice, fileToCheck);
        log.info(infoMessage);
        orderResult = testModeService.buyOrder(currencyPair, newRate, quantity, costPrice, isCrossMargin, calculatedLeverage);
      } else {
        // On leverage exchanges, leverage and margin mode are set on the exchange before the
        // order. If that fails, no order is sent and an error result is returned. The leverage
        // used is written onto the entity.
        BigDecimal calculatedLeverage = BigDecimal.ZERO;
        LeverageMarginType calculatedMarginType = LeverageMarginType.UNKNOWN;
        if (isLeverageExchange()) {
          calculatedLeverage = runnerHelper.getStrategyReader().getBuyLeverage(fileToCheck, currencyPair, indexInTradesCycle);
          if (StringUtils.equalsIgnoreCase(entity.getType(), "REVERSAL")) {
            calculatedLeverage = entity.getLeverage();
          }
          calculatedMarginType = runnerHelper.getStrategyReader().getBuyMarginType(fileToCheck, currencyPair, indexInTradesCycle);
          boolean result = defaultAPIClient.updateLeverage(currencyPair, calculatedMarginType, calculatedLeverage);
          if (!result) {
            log.error("{} -- Leverage could not be updated", currencyPair);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, "Leverage could not be updated", true);
          }
          entity.setLeverage(calculatedLeverage.doubleValue());
        }

        // KUCOINFUTURES USDTM orders are sized in contracts. Example: 0.3 divided by an amount
        // multiple of 0.01 gives 30.
        if (getActiveExchange().equals(Exchanges.KUCOINFUTURES) && getActiveMarket().equalsIgnoreCase("USDTM")) {
          if (ticker != null) {
            finalQuantity = finalQuantity.divide(ticker.getAmountMultiples(), Util.getMc());
          }
        }

        // Opening a long is a buy, opening a short a sell. A BYBITSPOT market buy passes the quote
        // amount: 2 units at an ask of 50 becomes 100.
        if (!isShorting()) {
          if (orderTypeOrTime.equals(PTOrderTypeOrTime.MARKET) && getActiveExchange().equals(Exchanges.BYBITSPOT) && ticker != null) {
            finalQuantity = ticker.getLowestAsk().multiply(finalQuantity);
          }
          orderResult = defaultAPIClient.buy(currencyPair, newRate, finalQuantity, false, orderTypeOrTime);
        } else {
          orderResult = defaultAPIClient.sell(currencyPair, newRate, finalQuantity, false, orderTypeOrTime);
        }

        // The log label reads "CROSSED, sizing L<n>" for crossed KRAKENFUTURES orders, "ISOLATED
        // L<n>" for other KRAKENFUTURES orders and "L<n>" elsewhere.
        boolean extraInfo = getActiveExchange().equals(Exchanges.KRAKENFUTURES)
                || getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN);

        String extra = extraInfo
                && calculatedMarginType.equals(LeverageMarginType.CROSSED)
                ? String.format(Locale.US, "CROSSED, sizing L%s", calculatedLeverage.intValue())
                : String.format(Locale.US, "%sL%s", extraInfo ? "ISOLATED " : "", calculatedLeverage.intValue());

        log.info(String.format(Locale.US, "Buy order for %s (%s) buy amount %.8f for price %.8f of type %s -- %s", currencyPair, extra, finalQuantity, newRate, fileToCheck.name(), GsonHolder.gson().toJson(orderResult)));

        // For live isolated-margin orders with a positive margin percentage, it waits one second
        // and costs the order at the strategy leverage. It then adds that percentage of the cost
        // as extra margin. Example: cost 200 at 10 percent sends 20. Failures here are only
        // logged; the order already placed stands.
        if (isLeverageExchange()) {
          try {
            BigDecimal marginPercentage = runnerHelper.getStrategyReader().getBuyIsolatedMargin(fileToCheck, currencyPair);
            if (!isTestMode() && calculatedMarginType.equals(LeverageMarginType.ISOLATED) && marginPercentage.doubleValue() > 0) {
              Thread.sleep(1000);
              BigDecimal costPrice = calculateCostPrice(currencyPair, quantity, newRate, BigDecimal.ZERO, runnerHelper.getStrategyReader().getBuyLeverage(fileToCheck, currencyPair, indexInTradesCycle), ticker.getPositiveUnitConversionFactor());

              BigDecimal margin = costPrice.multiply(marginPercentage.divide(BigDecimal.valueOf(100), Util.getMc()));
              UpdateMarginType marginType = marginPercentage.doubleValue() >= 0 ? UpdateMarginType.ADD : UpdateMarginType.REDUCE;
              log.info("Extra margin info {} -- {} - {}", costPrice, margin, marginType);
              defaultAPIClient.updateMarginAmount(currencyPair, margin.abs(), marginType);
            }
          } catch (Exception ex) {
            log.error("Could not update isolated margin");
            log.error(ex);
          }
        }
      }

      // Blocked for Integer.MAX_VALUE seconds, so no other action runs on this pair until that
      // block is lifted.
      StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, Integer.MAX_VALUE));

      // Only the order number is kept. The order is saved to history as BUYPROCESSING, flagged
      // when the DCA file was used.
      orderResult = new OrderResult(orderResult.getOrderNumber(), Collections.emptyList(), BigDecimal.ZERO, "", false);
      repositoryService.saveOrderHistory(orderResult, OrderHistoryType.BUYPROCESSING, currencyPair, fileToCheck.equals(TradingFile.DCA), orderTypeOrTime);

      // The "-PROCESSING" suffix marks the stored record as in flight. A new possible position is
      // saved as such; an existing position goes to both the BUYPROCESSING table and memory.
      entity.setCurrencyPair(entity.getCurrencyPair() + "-PROCESSING");

      if (entity instanceof NewPossiblePositionEntity) {
        repositoryService.savePossiblePosition((NewPossiblePositionEntity) entity);
      } else {
        repositoryService.saveOrDelete(PositionLogType.BUYPROCESSING, currencyPair, (PositionEntity) entity);
        repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.BUYPROCESSING, (PositionEntity) entity);
      }

      // Writes the entity as JSON to the unaccounted log under the order number. A write failure
      // is logged and does not undo the order.
      try {
        String prefix = entity instanceof NewPossiblePositionEntity ? "PROCESSING-INITIAL-" : "PROCESSING-";
        Util.logUnaccounted(prefix + orderResult.getOrderNumber(), GsonHolder.gson().toJson(entity));
      } catch (Exception e) {
        log.error("{} - Unable to log the buy data to file {}", currencyPair, e.getMessage());
      }

      return orderResult;

    } catch (Exception e) {
      if (StringUtils.contains(e.getMessage(), "MARKET_OFFLINE")) {
        String message = String.format(Locale.US, "%s market is offline, blocking for 1 hour", currencyPair);
        if (LogUtil.cachedLog("marketoffline", message, 5, log)) {
          addNotification(message);
        }
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, TimeUnit.HOURS.toSeconds(1)));
      }
      handleResultException("buy-" + currencyPair, e);
      String errorMessage = e.getMessage();
      return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, errorMessage, true);
    }
  }

  /**
   * False until initService has built the public client.
   */
  public boolean hasMarketOrderSupport() {
    return publicClient != null && publicClient.hasMarketOrderSupport();
  }

  /**
   * True for the futures-style constants and for BITMEX, BYBIT and OANDA; false for the others and
   * for any constant not listed. It drives leverage setting, dust rules, cost profit and the
   * shorting switch.
   */
  public static boolean isLeverageExchange() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
        return false;
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case BYBITFUTURES:
      case OANDA:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return true;
    }
    return false;
  }

  /**
   * Returns false for every listed exchange and for any other value.
   */
  public static boolean isApiSecretPassphrase() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case BYBITFUTURES:
      case OANDA:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
    }
    return false;
  }

  /**
   * True for the spot-style constants plus BITMEX, BYBIT and OANDA; false for KRAKENSPOT, the
   * futures-style constants and anything unlisted.
   */
  public static boolean isOpenOrderFreezesBalance() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BITMEX:
      case BYBIT:
      case OANDA:
        return true;
      case KRAKENSPOT:
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BYBITFUTURES:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
    }
    return false;
  }

  /**
   * False only for the two KRAKENFUTURES constants.
   */
  public static boolean supportsSpotWalletOperations() {
    return !getActiveExchange().equals(Exchanges.KRAKENFUTURES) &&
            !getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN);
  }

  /**
   * True only for OANDA. calculateAmount then skips leverage, and calculateCostPrice does not add
   * profit.
   */
  public static boolean isForexExchange() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case BYBITFUTURES:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
      case OANDA:
        return true;
    }
    return false;
  }

  /**
   * True for BINANCEFUTURESCOIN, BITMEX, BYBIT and HUOBIFUTURESCOIN, and for KUCOINFUTURES unless
   * the active market is USDTM. roundAmount skips amount-multiple snapping on these.
   */
  public static boolean isContractsExchange() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BINANCEFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BYBITFUTURES:
      case OANDA:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
      case BINANCEFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case HUOBIFUTURESCOIN:
        return true;
      case KUCOINFUTURES:
        return !getActiveMarket().equalsIgnoreCase("USDTM");
    }
    return false;
  }

    /**
     * True for every listed exchange except BITHUMB, OANDA and EMPTY; anything unlisted falls to
     * the default false.
     */
    public static boolean isWebsocketExchange() {
        switch (getActiveExchange()) {
            case BINANCE:
            case BINANCEUS:
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case POLONIEX:
            case BITPANDA:
            case KUCOIN:
            case KUCOINFUTURES:
                return true;
            case BITMEX:
                return true;
            case BYBIT:
            case BYBITSPOT:
            case BYBITFUTURES:
                return true;
            case HUOBI:
            case HUOBIUS:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case HUOBIFUTURESISOLATED:
                return true;
            case BITTREX:
            case BITTREXUS:
            case COINBASEPRO:
                return true;
            case KRAKENSPOT:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
                return true;
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
            case BLOFINSPOTCOPY:
                return true;
            case BITHUMB:
            case OANDA:
                return false;
            case EMPTY:
            default:
                // fall back to NOT support websocket feed
                return false;
        }
    }
    
    /**
     * Only OANDA returns true.
     */
    public static boolean hasTestNet(Exchanges exchange) {
        switch (exchange) {
            case OANDA:
                return true;
            case BINANCE:
            case BINANCEUS:
            case POLONIEX:
            case BITPANDA:
            case KUCOIN:
            case BITMEX:
            case BYBIT:
            case BYBITSPOT:
            case BYBITFUTURES:
            case HUOBI:
            case HUOBIUS:
            case COINBASEPRO:
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case KUCOINFUTURES:
            case KRAKENSPOT:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case HUOBIFUTURESISOLATED:
            case BITTREX:
            case BITTREXUS:
            case BITHUMB:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
            case BLOFINSPOTCOPY:
            case EMPTY:
            default:
                // fall back to NOT support testnet urls
                return false;
        }
    }

    /**
     * True for every listed constant except OANDA; unlisted values get false.
     */
    public static boolean hasTestMode(Exchanges exchange) {
        switch (exchange) {
            case BINANCE:
            case BINANCEUS:
            case POLONIEX:
            case BITPANDA:
            case KUCOIN:
            case BITMEX:
            case BYBIT:
            case BYBITSPOT:
            case BYBITFUTURES:
            case HUOBI:
            case HUOBIUS:
            case COINBASEPRO:
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case KUCOINFUTURES:
            case KRAKENSPOT:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case HUOBIFUTURESISOLATED:
            case BITTREX:
            case BITTREXUS:
            case BITHUMB:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
            case BLOFINSPOTCOPY:
            case EMPTY:
                return true;
            case OANDA:
                return false;
            default:
                // fall back to NOT support testmode
                return false;
        }
    }

    /**
     * True only for the six listed constants that take a passphrase.
     */
    public static boolean hasPassphrase(Exchanges exchange) {
        switch (exchange) {
            case KUCOIN:
            case COINBASEPRO:
            case BLOFINSPOTCOPY:
            case KUCOINFUTURES:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
                return true;
            case BINANCE:
            case BINANCEUS:
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case POLONIEX:
            case BITPANDA:
            case BITMEX:
            case OANDA:
            case KRAKENSPOT:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case BYBIT:
            case BYBITSPOT:
            case BYBITFUTURES:
            case HUOBI:
            case HUOBIUS:
            case BITTREX:
            case BITTREXUS:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case HUOBIFUTURESISOLATED:
            case BITHUMB:
            case EMPTY:
                return false;
            default:
                // fall back to NOT support passphrase
                return false;
        }
    }

    /**
     * True only for the two BINANCEFUTURES constants, HUOBIFUTURES, HUOBIFUTURESCOIN and both
     * BLOFINFUTURES constants.
     */
    public static boolean hasTestModeCrossedSupport() {
        switch (getActiveExchange()) {
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
                return true;
            case POLONIEX:
            case BITPANDA:
            case KUCOIN:
            case KUCOINFUTURES:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case BITMEX:
            case OANDA:
            case BYBIT:
            case BYBITSPOT:
            case BYBITFUTURES:
            case HUOBI:
            case HUOBIUS:
            case COINBASEPRO:
            case KRAKENSPOT:
            case BITTREX:
            case BITTREXUS:
            case BITHUMB:
            case BINANCE:
            case BINANCEUS:
            case HUOBIFUTURESISOLATED:
            case BLOFINSPOTCOPY:
            case EMPTY:
                return false;
            default:
                return false;
        }
    }
    
    /**
     * True only for the eight listed futures constants; BITMEX and all the rest return false.
     */
    public static boolean isLeverageBracketExchange() {
        switch (getActiveExchange()) {
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case KUCOINFUTURES:
            case BYBIT:
            case BYBITFUTURES:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case HUOBIFUTURESISOLATED:
                return true;
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case OANDA:
            case POLONIEX:
            case BITPANDA:
            case COINBASEPRO:
            case BINANCE:
            case BINANCEUS:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
            case KUCOIN:
            case KRAKENSPOT:
            case HUOBI:
            case HUOBIUS:
            case BITTREX:
            case BITTREXUS:
            case BITHUMB:
            case BYBITSPOT:
            case BLOFINSPOTCOPY:
            case EMPTY:
            case BITMEX:
            default:
                return false;
        }
    }

    /**
     * True only for the six listed futures constants.
     */
    public static boolean isExchangeOrdersSupported() {
        switch (getActiveExchange()) {
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case KUCOINFUTURES:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case BYBITFUTURES:
                return true;
            case POLONIEX:
            case BITPANDA:
            case KUCOIN:
            case BITMEX:
            case BYBIT:
            case BYBITSPOT:
            case OANDA:
            case HUOBI:
            case HUOBIUS:
            case HUOBIFUTURES:
            case HUOBIFUTURESCOIN:
            case HUOBIFUTURESISOLATED:
            case COINBASEPRO:
            case KRAKENSPOT:
            case BITTREX:
            case BITTREXUS:
            case BINANCE:
            case BINANCEUS:
            case BITHUMB:
            case BLOFINSPOTCOPY:
            case EMPTY:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
                return false;
            default:
                return false;
        }
    }

    /**
     * Stores the newest history entry for the pair. Without history it stores an entry timed now,
     * with zero amounts, a blank order number and type "unknown", so the map always holds a value
     * for the pair.
     */
    private void storeTradeHistoryBeforeBuyOrSell(String currencyPair) {
        List<CachedTradeHistoryEntity> tradeHistoryList = new CopyOnWriteArrayList<>(getTradeHistory(currencyPair));
        CachedTradeHistoryEntity emptyHistory = new CachedTradeHistoryEntity(currencyPair,
                Util.getDateTimeSeconds().longValue(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "", "unknown");
        lastTradeTradeHistoryMap.put(currencyPair, emptyHistory);
        if (tradeHistoryList.size() > 0) {
            lastTradeTradeHistoryMap.put(currencyPair, tradeHistoryList.get(0));
        }
    }

    /**
     * Test mode delegates to TestModeService. A blank order number or "0" returns the default
     * result without a call. With showLog, delayed logging starts from the third try and goes
     * through a cached log, while immediate logging happens only on try 0.
     */
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType,
        boolean showLog, boolean delayedLog, int currentTry) {
        if (isTestMode()) {
            return testModeService.getOrder(currencyPair, orderNumber);
        }

        OrderResult result = new OrderResult("", Collections.emptyList(), BigDecimal.ZERO, "", true);
        
        if (orderNumber.equals("0") || StringUtils.isBlank(orderNumber)) {
            return result;
        }
        try {
            result = defaultAPIClient.getOrder(currencyPair, orderNumber, orderType);
            if (showLog) {
                if (delayedLog) {
                    if (currentTry > 1) {
                        LogUtil.cachedLog(orderNumber + "info", String.format(Locale.US, "Get order information -- %s", GsonHolder.gson().toJson(result)), 1, log);
                    }
                } else {
                    if (currentTry == 0) {
                        log.info(String.format(Locale.US, "Get order information -- %s", GsonHolder.gson().toJson(result)));
                    }
                }
            }
        } catch (Exception e) {
            // POLONIEX "ORDER NOT FOUND" and COINBASEPRO "NotFound" messages are blanked, so a
            // missing order yields an empty message. Other COINBASEPRO errors also log a debug
            // stack trace. The result carries the message and a false flag.
            String message = e.getMessage();
            if(getActiveExchange().equals(Exchanges.POLONIEX)
                && StringUtils.containsIgnoreCase(message, "ORDER NOT FOUND")) {
                    message = "";
            }
            if(getActiveExchange().equals(Exchanges.COINBASEPRO)
                && StringUtils.containsIgnoreCase(message, "NotFound")) {
                    message = "";
            }
            else if (getActiveExchange().equals(Exchanges.COINBASEPRO)) {
                log.debug("Error getting order information {}", ExceptionUtils.getStackTrace(e));
            }
            if (delayedLog) {
                if (currentTry > 1) {
                    LogUtil.cachedLog(orderNumber + "error", message, 1, log);
                }
            } else {
                LogUtil.cachedLog(orderNumber + "error", message, 1, log);
            }
            result = new OrderResult("", Collections.emptyList(), BigDecimal.ZERO, message, false);
        }
        return result;
    }

    /**
     * Always asks the live client; a failure is reported under "trades" and yields an empty list.
     */
    public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) {
        if (isTestMode()) {
            // test mode has no separate trade lookup
        }
        try {
            return defaultAPIClient.getTrades(currencyPair, orderType);
        } catch (Exception e) {
            handleResultException("trades", e);
            return Collections.emptyList();
        }
    }

    public void clearCacheBuyOrSell(String currencyPair, boolean resetPosition) {
        // The client balance update is forced before the scheduled balance fetch so that the fetch
        // sees the current balances. The refresh makes test mode fix them again, as a reserve or
        // release leaves the totals unchanged.
        defaultAPIClient.forceBalanceUpdate();
        // With currencyPair null, only the balance refresh and the optional pass reset run.
        getCompleteBalancesScheduled(getActiveMarket(), true, true);
        if (currencyPair != null) {
            // The open-orders key is the pair on live BINANCE and "ALL" elsewhere, followed by the
            // pair's base currency. Example: base "BTC" on another exchange gives "ALLBTC". That
            // entry is removed only on non-leverage exchanges.
            String ooKey = currencyPair;
            if (isTestMode() || !getActiveExchange().equals(Exchanges.BINANCE)) {
                ooKey = "ALL";
            }
            ooKey += Util.getBaseCurrency(currencyPair);
            if (!isLeverageExchange()) {
                repositoryService.removeCacheByNameAndKey("openOrders", ooKey);
            }
            // Every sticky rebuy timeout entry for the pair is cleared, so the next buy or sell
            // decision is not held back by the previous one.
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastBuy" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastSell" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastSold" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastPending" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastNegativeSell" + currencyPair);
            // Pushing the balance expiry a day back lets the next fetch be accepted even if it
            // shows no positive balances.
            balanceCacheExpireTime = Util.getDateTime().minusDays(1);
            if (isTestMode()) {
                repositoryService.clearTradeHistoryCache(currencyPair, true);
            }
        }
        // Resetting position passes makes closePosition refuse sells until at least 5 passes have
        // run again.
        if (resetPosition) {
            StaticUtil.totalPositionPasses = 0;
            if (currencyPair != null) {
                StaticUtil.totalPositionPassesMap.remove(currencyPair);
            }
        }
    }

    /**
     * When exchange info is cached, it only applies underlying types and, on leverage exchanges at
     * most every 30, refreshes ticker precision and expiry. It returns without touching
     * exchangeInfoMap. Otherwise it fetches, caches for 24 × 60 × 60 = 86400, and fills the filter
     * map. A failed fetch uses an empty list and caches nothing, so the next call fetches again.
     */
    public void updateAllExchangeInfo(Map<String, Ticker> tickers) {
        Object element = repositoryService.getCacheByNameAndKey("exchangeInfo", "ALL");
        if (element != null) {
            List<ExchangeInfoFilter> exchangeInfoFilterList = (List<ExchangeInfoFilter>) repositoryService.getCacheByNameAndKey("exchangeInfo", "ALL");
            populateTickerUnderlyingTypes(tickers, exchangeInfoFilterList);
            populateTickerUnderlyingTypes(lastTickerResult, exchangeInfoFilterList);
            if (isLeverageExchange() && LogUtil.delayedAction("exchangeinforefresh", 30)) {
                for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoFilterList) {
                    String curPair = exchangeInfoFilter.getCurrencyPair();
                    for (ExchangeInfo exchangeInfo : exchangeInfoFilter.getExchangeInfoList()) {
                        if (exchangeInfo.getType().equalsIgnoreCase("LOT_SIZE")) {
                            Ticker ticker = tickers.get(curPair);
                            // Tickers with a missing or non-positive bid or ask are skipped, so
                            // they keep their earlier precision.
                            if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                                continue;
                            }
                            ticker.setAmountPrecision(exchangeInfoFilter.getQuantityPrecision());
                            ticker.setPricePrecision(exchangeInfoFilter.getPricePrecision());
                            ticker.setExpirationDate(exchangeInfoFilter.getDeliveryDate());
                        }
                    }
                }
            }
            // cache is filled already
            return;
        }
        List<ExchangeInfoFilter> exchangeInfoFilterList;
        try {
            ExchangeInfoHolder exchangeInfoHolder = publicClient.getExchangeInfo();
            repositoryService.saveCacheByNameAndKeyExpires("exchangeInfo", "ALL", exchangeInfoHolder.getExchangeInfoList(), 24 * 60 * 60);
            exchangeInfoFilterList = exchangeInfoHolder.getExchangeInfoList();
        } catch (Exception e) {
            exchangeInfoFilterList = Collections.emptyList();
        }
        populateTickerUnderlyingTypes(tickers, exchangeInfoFilterList);
        populateTickerUnderlyingTypes(lastTickerResult, exchangeInfoFilterList);
        for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoFilterList) {
            String curPair = exchangeInfoFilter.getCurrencyPair();
            for (ExchangeInfo exchangeInfo : exchangeInfoFilter.getExchangeInfoList()) {
                // Each filter is stored under pair plus filter type, the key format the
                // getExchangeInfo lookups expect.
                exchangeInfoMap.put(curPair + exchangeInfo.getType(), exchangeInfo);
                if (isLeverageExchange()) {
                    if (exchangeInfo.getType().equalsIgnoreCase("LOT_SIZE")) {
                        Ticker ticker = tickers.get(curPair);
                        if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                            continue;
                        }
                        ticker.setAmountPrecision(exchangeInfoFilter.getQuantityPrecision());
                        ticker.setPricePrecision(exchangeInfoFilter.getPricePrecision());
                        ticker.setExpirationDate(exchangeInfoFilter.getDeliveryDate());
                        // Leverage exchanges derive a MIN_NOTIONAL filter as lot step × current
                        // bid. Example: step 0.001 at bid 30000 gives 30. It replaces any
                        // MIN_NOTIONAL read just before for the same pair.
                        BigDecimal value = exchangeInfo.getSize().multiply(tickers.get(curPair).getHighestBid());
                        ExchangeInfo exchangeInfoNotional = new ExchangeInfo("MIN_NOTIONAL", value, BigDecimal.ZERO, BigDecimal.ZERO);
                        exchangeInfoMap.put(curPair + "MIN_NOTIONAL", exchangeInfoNotional);
                    }
                }
            }
        }
    }

    /**
     * The first filter listed for a pair supplies its underlying type. Blank types and null
     * tickers are skipped, so an earlier type is never cleared.
     */
    private void populateTickerUnderlyingTypes(Map<String, Ticker> tickers, List<ExchangeInfoFilter> exchangeInfoFilterList) {
        if (tickers == null || tickers.isEmpty()) {
            return;
        }
        Map<String, String> underlyingTypesByPair = new HashMap<>();
        for (ExchangeInfoFilter exchangeInfoFilter : Optional.ofNullable(exchangeInfoFilterList).orElse(Collections.emptyList())) {
            underlyingTypesByPair.putIfAbsent(exchangeInfoFilter.getCurrencyPair(), exchangeInfoFilter.getUnderlyingType());
        }
        tickers.forEach((currencyPair, ticker) -> {
            if (ticker == null) {
                return;
            }
            String underlyingType = underlyingTypesByPair.get(currencyPair);
            if (StringUtils.isNotBlank(underlyingType)) {
                ticker.setUnderlyingType(underlyingType);
            }
        });
    }

    //TickSize
    public ExchangeInfo getExchangeInfoTickSize(String currencyPair) {
        // Price tick filter, used to round order prices.
        return getExchangeInfo(currencyPair, "PRICE_FILTER");
    }

    //LOT_SIZE
    public ExchangeInfo getExchangeInfoLotSizeCalculator(String currencyPair) {
        // Raw lot size filter, returned unchanged.
        return getExchangeInfo(currencyPair, "LOT_SIZE");
    }

    //LOT_SIZE copy, with a step size of 1 reset to zero
    public ExchangeInfo getExchangeInfoLotSizeNormal(String currencyPair) {
        // Works on a copy, so the stored filter keeps its step of 1 while buy, sell and dust
        // rounding see zero instead.
        ExchangeInfo lotSize = getExchangeInfo(currencyPair, "LOT_SIZE");
        if (lotSize != null) {
            ExchangeInfo copyLotSize = new ExchangeInfo(lotSize.getType(), lotSize.getMin(), lotSize.getMax(), lotSize.getSize());
            if (copyLotSize.getSize().doubleValue() == 1) {
                copyLotSize.setSize(BigDecimal.ZERO);
            }
            return copyLotSize;
        }
        return null;
    }

    //NOTIONAL
    public ExchangeInfo getExchangeInfoNotional(String currencyPair) {
        // Prefers MIN_NOTIONAL, including the value derived from the lot step, and falls back to
        // NOTIONAL.
        ExchangeInfo exchangeInfo = getExchangeInfo(currencyPair, "MIN_NOTIONAL");
        if (exchangeInfo == null) {
            exchangeInfo = getExchangeInfo(currencyPair, "NOTIONAL");
        }
        return exchangeInfo;
    }

    private ExchangeInfo getExchangeInfo(String currencyPair, String type) {
        return exchangeInfoMap.get(currencyPair + type);
    }

    /**
     * Closes a position. It refuses when the DCA state is unknown or fewer than 5 position passes
     * have run, and when another action holds the pair. Price and amount are rounded to the
     * filters, and dust or zero-price sells are rejected. NORMAL and PANIC sells go out as normal
     * sells, PENDING as a GTC limit order. Stored positions are recorded as processing; other
     * callers only get caches refreshed.
     */
    public synchronized OrderResult closePosition(final ILogSellPosition positionEntity,
                                                  final BigDecimal boughtPrice,
                                                  final BigDecimal sellPrice,
                                                  final BigDecimal amount,
                                                  final boolean crossMargin,
                                                  final BigDecimal leverage,
                                                  final SellType sellType,
                                                  PTOrderTypeOrTime orderTypeOrTime,
                                                  String uuid) {

        OrderResult orderResult = new OrderResult();
        String currencyPair = positionEntity.getCurrencyPair();

        boolean tradingEnabled = runnerHelper.getStrategyReader().tradingEnabled(currencyPair);
        BooleanState state = runnerHelper.getDCAEnabled(currencyPair);

        // Fewer than 5 passes refuses any sell, even with trading disabled; unknown DCA state
        // refuses only while trading is enabled.
        if ((tradingEnabled && state.equals(BooleanState.UNKNOWN)) || StaticUtil.totalPositionPasses < 5) {
            log.info("Trying to sell {} but current passes is {} -- {}", currencyPair, StaticUtil.totalPositionPasses, state);
            return new OrderResult();
        }

        TradingFile tradingFile = state.equals(BooleanState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;

        // Skip when another action holds a block on this currencyPair.
        if (runnerHelper.isBlockedExceptForSelf(currencyPair, uuid)) {
            String error = String.format(Locale.US, "Another action in progress for %s", currencyPair);
            LogUtil.cachedLog(currencyPair + "-blocked", error, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, error, true);
        }

        // Temporarily block TCV for this pair.
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", 20L));

        // Pending sells skip the trade history snapshot.
        if (!sellType.equals(SellType.PENDING)) {
            storeTradeHistoryBeforeBuyOrSell(currencyPair);
        }

        ExchangeInfo exchangeInfoLotSize = getExchangeInfoLotSizeNormal(currencyPair);
        ExchangeInfo exchangeInfoTickSize = getExchangeInfoTickSize(currencyPair);

        BigDecimal roundedPrice = sellPrice;

        // The sell price uses sell-side rounding to the tick, then the tick's decimal places.
        if (exchangeInfoTickSize != null) {
            roundedPrice = Util.roundQuantitySell(sellPrice, exchangeInfoTickSize.getSize());
            roundedPrice = roundedPrice.setScale(exchangeInfoTickSize.getSize().scale(), RoundingMode.HALF_DOWN);
        }

        Ticker ticker = getTickers().get(currencyPair);
        // The amount uses sell-side lot rounding, then ticker precision and multiples.
        BigDecimal roundedAmount = roundAmount(amount, ticker, exchangeInfoLotSize, true);

        long totalPrecision = getTickers().values().stream()
                .filter(e -> e.getPricePrecision() > 0)
                .count();

        // Without a tick size, fall back to the ticker's price precision.
        if (ticker != null && totalPrecision > 0 && exchangeInfoTickSize == null) {
            // Same fallback as for buys: cut to ticker precision, then snapped to the nearest
            // price multiple.
            roundedPrice = roundedPrice.setScale(ticker.getPricePrecision(), RoundingMode.DOWN);

            // Snap the price to the ticker's price multiple, if any.
            if (ticker.getPriceMultiples().doubleValue() > 0) {
                double multipleValue = Math.round(roundedPrice.doubleValue() / ticker.getPriceMultiples().doubleValue()) * ticker.getPriceMultiples().doubleValue();
                roundedPrice = BigDecimal.valueOf(multipleValue).setScale(ticker.getPricePrecision(), RoundingMode.DOWN);
            }
        }

        // On non-leverage exchanges, a value below the dust threshold is refused. Example: 10
        // units at 0.5 is worth 5, which a threshold of 10 refuses. A zero amount is refused on
        // every exchange.
        BigDecimal sellValue = roundedPrice.multiply(roundedAmount);
        double dustValue = getDustValue(currencyPair, getTickers().get(currencyPair), getExchangeInfoNotional(currencyPair));

        if ((!isLeverageExchange() && sellValue.doubleValue() < dustValue) || roundedAmount.doubleValue() == 0) {
            String error = String.format(Locale.US, "Cannot sell %s. You are trying to sell DUST, value should be at least %.8f!", currencyPair, dustValue);
            LogUtil.cachedLog(currencyPair + "-dustSell", error, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, error, true);
        }

        // A zero price is refused separately, after the dust check.
        if (sellPrice.doubleValue() == 0) {
            String error = String.format(Locale.US, "Cannot sell %s. Price cannot be 0, must be a mistake", currencyPair);
            LogUtil.cachedLog(currencyPair + "-dustSell", error, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, error, true);
        }

        // On KuCoin Futures USDTM (live only), convert the amount using the ticker's amount multiples.
        if (getActiveExchange().equals(Exchanges.KUCOINFUTURES) && !isTestMode() && getActiveMarket().equalsIgnoreCase("USDTM") && ticker != null) {
            // Live KUCOINFUTURES USDTM sells are sent in contracts, as amount divided by the
            // ticker's amount multiple.
            roundedAmount = roundedAmount.divide(ticker.getAmountMultiples(), Util.getMc());
        }

        // A PENDING sell records GTC as its order type in history. Sell types other than the three
        // listed leave an empty result.
        switch (sellType) {
            case NORMAL:
            case PANIC:
                orderResult = normalClosePosition(currencyPair, boughtPrice, roundedPrice, roundedAmount, leverage, ticker.getNegativeUnitConversionFactor(), orderTypeOrTime, positionEntity.getEqOrder());
                break;
            case PENDING:
                orderResult = pendingClosePosition(currencyPair, boughtPrice, roundedPrice, roundedAmount, crossMargin, leverage, ticker.getNegativeUnitConversionFactor());
                orderTypeOrTime = PTOrderTypeOrTime.GTC;
                break;
        }

        // Drop fill data from the sell response.
        orderResult = new OrderResult(orderResult.getOrderNumber(), Collections.emptyList(),
                orderResult.getAmountUnfilled(), "", false);

        // Persist the processing state for stored positions.
        if (positionEntity instanceof PositionEntity) {

            // Block this currencyPair indefinitely.
            StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, (long) Integer.MAX_VALUE));

            // Store the sell order as a history
            repositoryService.saveOrderHistory(orderResult, OrderHistoryType.SELLPROCESSING, currencyPair,
                    tradingFile.equals(TradingFile.DCA), orderTypeOrTime);

            // Mark the position as processing.
            positionEntity.setCurrencyPair(positionEntity.getCurrencyPair() + "-PROCESSING");

            // Saved both to the SELLPROCESSING table and to memory, marked with the "-PROCESSING"
            // suffix added above.
            repositoryService.saveOrDelete(PositionLogType.SELLPROCESSING, currencyPair, (PositionEntity) positionEntity);

            repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.SELLPROCESSING, (PositionEntity) positionEntity);

            try {
                // Writes the position as JSON under the order number; a write failure is only
                // logged.
                Util.logUnaccounted("PROCESSING-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(positionEntity));
            } catch (Exception e) {
                log.error("{} - Unable to log the sell data to file {}", currencyPair, e.getMessage());
            }
        } else {
            // Other sells refresh balances and caches without resetting position passes.
            clearCacheBuyOrSell(currencyPair, false);

            // Pending sells also clear the trade history cache
            if (sellType.equals(SellType.PENDING)) {
                repositoryService.clearTradeHistoryCache(currencyPair);
            }
        }
        return orderResult;
    }

    // Sells the position on the exchange in NORMAL mode.
    private synchronized OrderResult normalClosePosition(String currencyPair, BigDecimal boughtPrice, BigDecimal sellPrice, BigDecimal amount, BigDecimal leverage, BigDecimal negativeConversionFactor, PTOrderTypeOrTime orderTypeOrTime, String eqOrder) {

        // Test mode lets TestModeService fill the sell and returns its result.
        boolean testMode = isTestMode();

        // For test purposes, we can produce an order response to simulate the bot operation.
        if (testMode) {
            OrderResult orderResult = testModeService.normalSellOrder(currencyPair, boughtPrice, sellPrice, amount, leverage, negativeConversionFactor, eqOrder);
            log.info("Test mode: sold {} - order: {}", currencyPair, orderResult.getOrderNumber());
            return orderResult;
        }

        OrderResult result = new OrderResult();

        // Errors are caught and logged here; an empty result is returned on failure.
        try {

            // Stop-market orders are sent without the pre-order log lines.
            if (!orderTypeOrTime.equals(PTOrderTypeOrTime.STOP_MARKET)) {
                log.info(String.format(Locale.US, "Going to sell %s sold amount %.8f for price %.8f (%s) -- %s", currencyPair, amount, sellPrice, StaticUtil.totalPositionPasses, GsonHolder.gson().toJson(result)));
                log.info("DEBUG: Global Trading State: {}", appPropertiesUtil.isGlobalTradingEnabled());
            }

            // When shorting, closing the position is a buy.
            if (!isShorting()) {
                // Closing a long is a sell, closing a short a buy.
                result = defaultAPIClient.sell(currencyPair, sellPrice, amount, true, orderTypeOrTime);
            } else {
                result = defaultAPIClient.buy(currencyPair, sellPrice, amount, true, orderTypeOrTime);
            }

        } catch (Exception e) {
            // A "Min amount each order" error stores the exchange's minimum for the pair. The
            // message is upper-cased, "ERROR:" removed, and the text after the first ":" parsed.
            // Example: "Min amount each order:10" stores 10.0. Unparsable text stores 0.
            if (StringUtils.contains(e.getMessage(), "Min amount each order")) {
                String message = e.getMessage().toUpperCase(Locale.ROOT);
                message = message.replace("ERROR:", "");
                kucoinMinAmount.put(currencyPair, NumberUtils.toDouble(message.split(":")[1]));
            }
            // Stop-market orders and known errors are not logged.
            else if (!orderTypeOrTime.equals(PTOrderTypeOrTime.STOP_MARKET) && StaticUtil.knownErrors.stream().noneMatch(error -> StringUtils.contains(e.getMessage(), error))) {
                // Failures outside stop-market orders and the known error list are logged with a
                // stack trace. The returned result stays the empty one created above.
                log.error("ClosePosition {} -- {}", currencyPair, e.getMessage());
                if (e.getMessage() == null || "null".equalsIgnoreCase(e.getMessage())) {
                    LogUtil.debugLog(log, "Occured in {}, handled result exception {}", "ClosePosition", ExceptionUtils.getStackTrace(e));
                }
                log.info("Close position extra debug {}", ExceptionUtils.getStackTrace(e));
            }
        }

        return result;
    }

    // Places a GTC limit order at the sell price to close the position in PENDING mode.
    private synchronized OrderResult pendingClosePosition(String currencyPair, BigDecimal boughtPrice, BigDecimal sellPrice, BigDecimal amount, boolean crossMargin, BigDecimal leverage, BigDecimal negativeConversionFactor) {

        boolean testMode = isTestMode();

        // For test purposes, we can produce an order response to simulate the bot operation.
        if (testMode) {
            log.info("Test mode: Pending order {}", currencyPair);
            // Test mode records a simulated pending order instead of placing one.
            return testModeService.pendingSellOrder(currencyPair, boughtPrice, sellPrice, amount, crossMargin, leverage, negativeConversionFactor);
        }

        try {

            OrderResult result;

            // When shorting, closing the position is a buy.
            if (!isShorting()) {
                result = defaultAPIClient.sell(currencyPair, sellPrice, amount, true, PTOrderTypeOrTime.GTC);
            } else {
                result = defaultAPIClient.buy(currencyPair, sellPrice, amount, true, PTOrderTypeOrTime.GTC);
            }

            log.info(String.format(Locale.US, "Pending order for %s -- %s", currencyPair, GsonHolder.gson().toJson(result)));

            return result;

        } catch (Exception e) {
            // In case of failure print error and return unfilled order result.
            log.error("PendingSell {}", e.getMessage());
            // Failure returns an error result with order number "0" and the exception message.
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, e.getMessage(), true);
        }
    }

    /**
     * Only POLONIEX failures can be transient. The whole cause chain is checked, against exception
     * types and lower-cased message markers. The IOException test alone covers the other three
     * types, which are all IOException subclasses. Because of operator precedence, "poloniex" must
     * appear together with "failed after", while every other marker matches on its own.
     */
    private static boolean isPoloniexTransientFailure(Throwable e) {
        if (!getActiveExchange().equals(Exchanges.POLONIEX) || e == null)
            return false;

        Throwable current = e;
        while (current != null) {
            if (current instanceof SocketTimeoutException
                    || current instanceof UnknownHostException
                    || current instanceof MalformedJsonException
                    || current instanceof IOException)
                return true;

            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("poloniex") && normalized.contains("failed after")
                        || normalized.contains("stream was reset")
                        || normalized.contains("socket closed")
                        || normalized.contains("connection reset")
                        || normalized.contains("premature end of chunk")
                        || normalized.contains("closing chunk expected")
                        || normalized.contains("unexpected end of stream")
                        || normalized.contains("network io exception")
                        || normalized.contains("broken pipe")
                        || normalized.contains("timeout")
                        || normalized.contains("timed out")
                        || normalized.contains("503 service unavailable")
                        || normalized.contains("response error status: 503")
                        || normalized.contains("error:500")) {
                    return true;
                }
            }

            current = current.getCause();
        }

        return false;
    }

    private void handlePoloniexTransientFailure(String method, Throwable e) {
        String message = formatPoloniexFailureMessage(method, e);
        // Each transient failure increments the shared counter; a successful POLONIEX call resets
        // it.
        int failures = poloniexTransientFailureCount.incrementAndGet();

        if (failures >= POLONIEX_FAILURES_BEFORE_COOLDOWN) {
            // Cooldown is 15 × 2^min(2, failures − 2), capped at 60. Failures 2, 3 and 4 or more
            // give 15, 30 and 60 seconds. Math.max keeps a longer cooldown already running.
            int cooldownSeconds = Math.min(POLONIEX_MAX_COOLDOWN_SECONDS, 15 * (1 << Math.min(2, failures - POLONIEX_FAILURES_BEFORE_COOLDOWN)));
            poloniexTransientFailureCooldownUntil = Math.max(poloniexTransientFailureCooldownUntil, Util.getDateTimeSeconds() + cooldownSeconds);
            // The warning goes out only when the cached log accepts the message for this method;
            // failures before the threshold are always warned.
            if (LogUtil.cachedLog("poloniex-transient-" + method, message + ". Cooling down Poloniex calls for " + cooldownSeconds + " seconds", 1, log)) {
                log.warn("{} ({} consecutive transient failures)", message, failures);
            }
        } else {
            log.warn(message);
        }

        LogUtil.debugLog(log, "Poloniex transient failure diagnostic: method={} endpoint={} failures={} message={} stack={}",
                method, poloniexEndpointDescription(method), failures, getReadableExceptionMessage(e), e);

        // A transient failure also starts the service-unavailable protection window.
        lastServiceUnavailable = Util.getDateTimeSeconds();
    }

    /**
     * Nothing happens unless the exchange is POLONIEX and failures were counted. Then both the
     * counter and the cooldown are cleared.
     */
    private static void resetPoloniexTransientFailures(String operation) {
        if (!getActiveExchange().equals(Exchanges.POLONIEX) || poloniexTransientFailureCount.get() == 0)
            return;

        int failures = poloniexTransientFailureCount.getAndSet(0);
        LogUtil.debugLog(log, "Poloniex {} recovered after {} transient failures", operation, failures);
        poloniexTransientFailureCooldownUntil = 0L;
    }

    /**
     * Messages already starting with "Poloniex " are kept. For OO, CB and TH, a message that
     * mentions "after 4 attempts" but not the HTTP/2 note gets the note appended. Other messages
     * are wrapped with the endpoint text. Example: method "ticker" and "Read timed out" give
     * "Poloniex public ticker (/markets, /markets/ticker24h) failed: Read timed out".
     */
    private static String formatPoloniexFailureMessage(String method, Throwable e) {
        String rawMessage = getReadableExceptionMessage(e);
        String endpoint = poloniexEndpointDescription(method);

        if (rawMessage.regionMatches(true, 0, "Poloniex ", 0, "Poloniex ".length())) {
            if (isPoloniexSignedGetEndpoint(method) && org.apache.commons.lang3.StringUtils.containsIgnoreCase(rawMessage, "after 4 attempts")
                    && !org.apache.commons.lang3.StringUtils.containsIgnoreCase(rawMessage, "HTTP/2-capable attempts")) {
                return rawMessage + " (2 HTTP/2-capable attempts, then 2 HTTP/1.1 attempts)";
            }
            return rawMessage;
        }

        if (isPoloniexSignedGetEndpoint(method)) {
            return "Poloniex " + endpoint + " failed after 4 attempts: " + rawMessage
                    + " (2 HTTP/2-capable attempts, then 2 HTTP/1.1 attempts)";
        }

        return "Poloniex " + endpoint + " failed: " + rawMessage;
    }

    private static boolean isPoloniexSignedGetEndpoint(String method) {
        // OO, CB and TH are the method codes treated as signed GET calls.
        return org.apache.commons.lang3.StringUtils.equalsAny(method, "OO", "CB", "TH");
    }

    /**
     * Maps method codes to readable endpoint text; unknown codes are returned as given.
     */
    private static String poloniexEndpointDescription(String method) {
        if (org.apache.commons.lang3.StringUtils.equals(method, "OO"))
            return "GET /orders";
        if (org.apache.commons.lang3.StringUtils.equals(method, "CB"))
            return "GET /accounts/balances";
        if (org.apache.commons.lang3.StringUtils.equals(method, "TH"))
            return "GET /trades";
        if (org.apache.commons.lang3.StringUtils.equals(method, "RLP"))
            return "open positions";
        if (org.apache.commons.lang3.StringUtils.equals(method, "ticker"))
            return "public ticker (/markets, /markets/ticker24h)";
        if (org.apache.commons.lang3.StringUtils.equals(method, "volume"))
            return "24h volume";
        return method;
    }

    /**
     * Uses the deepest cause's message, or its class name when blank. It removes two client
     * markers (case-sensitive), turns html, body and h1 tags into spaces and collapses whitespace.
     * Example: "<html><body><h1>503 Service Unavailable</h1></body></html>" becomes "503 Service
     * Unavailable". Results longer than 240 characters are cut to 240.
     */
    private static String getReadableExceptionMessage(Throwable e) {
        Throwable current = e;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }

        String message = current == null ? null : current.getMessage();
        if (StringUtils.isBlank(message)) {
            message = current == null ? "unknown error" : current.getClass().getSimpleName();
        }

        message = message
                .replace("[EXECUTE] NETWORK IO EXCEPTION", "")
                .replace("[RESPONSE] RESPONSE ERROR STATUS:", "HTTP")
                .replaceAll("(?i)<\\s*/?\\s*(html|body|h1)\\s*>", " ")
                .replaceAll("\\s+", " ")
                .trim();

        if (message.length() > 240)
            return message.substring(0, 240);

        return message;
    }

    //handles a failed exchange call, backing off where needed
    private void handleResultException(final String method, final Throwable e) {
        // The first matching branch handles the error. Ban exceptions set the ban end and fall
        // back to 5 minutes when it is 0. POLONIEX transient failures are checked before every
        // message test, so on POLONIEX a "Timeout waiting for connection from pool" message counts
        // as transient. Socket timeouts and use-cache exceptions are only logged at debug level.
        if (e instanceof PTBanException) {
            weGotTimeBanned = ((PTBanException) e).getBanUntil().toEpochSecond(ZoneOffset.UTC);
            if (weGotTimeBanned == 0) weGotTimeBanned = Util.getDateTime().plusMinutes(5).toEpochSecond(ZoneOffset.UTC);
        } else if(isPoloniexTransientFailure(e)) {
            handlePoloniexTransientFailure(method, e);
        } else if (e instanceof SocketTimeoutException || e instanceof PTUseCacheException) {
            //if we have timeouts, only show them in debug mode
            log.debug(method + ": {}", e);
        } else if(e instanceof UnknownHostException) {
            //internet connection dropped
            LogUtil.cachedLog("hiccup", "Your internet connection dropped. Banning calls for 2 minutes", 3, log);
            // A lost connection blocks everything for 60 seconds, disables API trading for 120
            // seconds, resets position passes and bans calls for 2 minutes.
            StrategyRunnerHelper.block(new BlockedCurrency("HICCUP", 60L));
            StaticUtil.lastTradingDisabledDueToApi = Util.getDateTimeSeconds() + 120;
            StaticUtil.totalPositionPasses = 0L;
            weGotTimeBanned = Util.getDateTime().plusMinutes(2).toEpochSecond(ZoneOffset.UTC);
        } else if (e instanceof HttpStatusIOException) {
            // HTTP 429 sets the shared slow-down flag, which cooldown turns into a 60-second ban.
            if (((HttpStatusIOException) (e)).getHttpStatusCode() == 429) {
                PublicAPIClient.slowDown = true;
            }
        } else if (e instanceof PTHandledException) {
            // Handled errors containing IGNORE, THROTTLED, READ TIMED OUT or HTTP 404/502 return
            // at once, so they also skip the service-unavailable check at the end. Other handled
            // errors are logged. Exchange-trouble messages start the protection window and notify
            // every platform at most once per cached-log window. "No value was returned" and
            // "Certificate for" act like a lost connection and also clear every pass counter.
            if (org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()).contains("IGNORE")) {
                return;
            } else if (org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()).contains("THROTTLED")) {
                return;
            } else if (org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()).contains("READ TIMED OUT")) {
                return;
            } else if (org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()).contains("HTTP STATUS CODE WAS NOT OK: 404") ||
                    org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()).contains("HTTP STATUS CODE WAS NOT OK: 502")) {
                return;
            } else {
                log.error(method + ":" + e.getMessage());
                LogUtil.debugLog(log, e);
                if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "SERVICE UNAVAILABLE") ||
                        org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "Please retry request") ||
                        org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "please try again later") ||
                        org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "An unexpected error occurred") ||
                        org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "CloudFlare") ||
                        org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "Please try it later")
                ) {
                    String message = "Exchange is having some issues. Anything could go wrong, monitor your bot";
                    lastServiceUnavailable = Util.getDateTimeSeconds();
                    if (LogUtil.cachedLog("exchangeissues5min", message, 1, log)) {
                        log.error("Exchange service error: " + e.getMessage());
                        messagingService.sendMessage(MessagingPlatform.ALL, message, true);
                    }
                }
                if(org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "No value was returned") || org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "Certificate for")) {
                    LogUtil.cachedLog("hiccup", "Your internet connection is not stable. Banning calls for 2 minutes", 3, log);
                    StrategyRunnerHelper.block(new BlockedCurrency("HICCUP", 60L));
                    StaticUtil.lastTradingDisabledDueToApi = Util.getDateTimeSeconds() + 120;
                    StaticUtil.totalPositionPasses = 0L;
                    StaticUtil.totalPasses = 0L;
                    StaticUtil.totalPositionPassesMap.clear();
                    weGotTimeBanned = Util.getDateTime().plusMinutes(2).toEpochSecond(ZoneOffset.UTC);
                    lastServiceUnavailable = Util.getDateTimeSeconds();
                }



            }
        } else if (e instanceof java.lang.NullPointerException) {
            // Null pointer errors are logged, with the full stack when the message is missing, and
            // start the protection window.
            log.error("Something is really wrong {}", e.getMessage());
            LogUtil.debugLog(log, e, "Something is really wrong");
            LogUtil.debugLog(log, "Occured in {}, handled result exception {}", method, e.getStackTrace());
            if (e.getMessage() == null || e.getMessage().equalsIgnoreCase("null")) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
            lastServiceUnavailable = Util.getDateTimeSeconds();
        } else if (e instanceof MalformedJsonException) {
            // Malformed JSON is only logged; no ban or block is set here.
            log.error("Seems like the exchange is spitting out invalid data. Let's wait 5 minutes and see {}", e.getMessage());
            LogUtil.debugLog(log, "Incorrect JSON {}", e);
        } else if (org.apache.commons.lang3.StringUtils.contains(e.getMessage(), "String index out of range")) {
            // "String index out of range" is logged at debug level only.
            LogUtil.debugLog(log, e);
        } else if (org.apache.commons.lang3.StringUtils.contains(e.getMessage(), "does not support this period")) {
            // An unsupported candle period adds a notification whenever the cached error log
            // accepts the message.
            if (com.evmero.data.utils.LogUtil.cachedErrorLog("unsupportedperiod", e.getMessage(), 1, log)) {
                addNotification("Indicator Config Error: " + e.getMessage());
            }
        } else if (StringUtils.contains(e.getMessage(), "Timeout waiting for connection from pool")) {
            // The 11th pool timeout in a row rebuilds every client through initService and resets
            // the counter.
            connectionErrorCounter++;
            if (connectionErrorCounter > 10) {
                initService(false);
                connectionErrorCounter = 0;
                log.info("Too many connection errors, reinitializing");
            }
            log.debug(log, e);
        } else if (e instanceof PTNoConnectionException) {
            // No-connection errors are logged at info level only.
            log.info(e.getMessage());
        } else {
            // For any other error, 404 and 502 texts return early. "Connection pool shut down"
            // notifies every platform. "403 Forbidden" sends a notification at most once per 5 ×
            // 60 window and bans calls for 5 minutes. Everything else reaching here is logged.
            if (org.apache.commons.lang3.StringUtils.contains(org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()), "HTTP STATUS CODE WAS NOT OK: 404") ||
                    org.apache.commons.lang3.StringUtils.contains(org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()), "HTTP STATUS CODE WAS NOT OK: 502")) {
                return;
            } else if (StringUtils.containsIgnoreCase(e.getMessage(), "Connection pool shut down")) {
                messagingService.sendMessage(MessagingPlatform.ALL, "Something is wrong with your Bot, please restart it", true);
            }
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
            if (StringUtils.containsIgnoreCase(e.getMessage(), "403 Forbidden")) {
                if (LogUtil.cachedNotification("Forbidden", "Something might be wrong with your Bot", 5 * 60)) {
                    messagingService.sendMessage(MessagingPlatform.ALL, "Something is wrong with your Bot or the Exchange API", true);
                }
                weGotTimeBanned = Util.getDateTime().plusMinutes(5).toEpochSecond(ZoneOffset.UTC);
            }
            log.error("Occured in {}, handled result exception {}", method, e.getMessage());
            LogUtil.debugLog(log, "Occured in {}, handled result exception {}", method, e);
            LogUtil.debugLog(log, "Occured in {}, handled result exception {}", method, e.getStackTrace());
        }

        // Runs for every branch that did not return early, so any exception text naming a service
        // outage starts the protection window.
        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "SERVICE UNAVAILABLE") ||
                org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "Please retry request") ||
                org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "please try again later") ||
                org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "An unexpected error occurred") ||
                org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "CloudFlare") ||
                org.apache.commons.lang3.StringUtils.containsIgnoreCase(e.getMessage(), "Please try it later")
        ) {
            lastServiceUnavailable = Util.getDateTimeSeconds();
        }

    }

    //marks a balance as dust when it is too small to trade
    private CompleteBalance hideDust(final String currencyPair,
                                     final Ticker ticker,
                                     final CompleteBalance balance,
                                     final BigDecimal reservedBalance,
                                     //skips rounding the amount to the lot size
                                     boolean skipBinanceRounding) {
        // Without a balance or ticker, an empty non-dust balance is returned.
        if (balance == null || ticker == null) {
            CompleteBalance completeBalance = new CompleteBalance();
            completeBalance.setDust(DustState.FALSE);
            return completeBalance;
        }


        // The original amount is kept so a dust balance can be reported unrounded later.
        BigDecimal available = balance.getAvailable();
        BigDecimal originalAvailable = balance.getAvailable();
        BigDecimal onOrders = balance.getOnOrders();
        BigDecimal portfolio = balance.getPortfolio();
        BigDecimal notionalValue = balance.getMaxNotional();
        BigDecimal marginUsed = balance.getMarginUsed();

        ExchangeInfo exchangeInfoLotSize = getExchangeInfoLotSizeNormal(currencyPair);
        ExchangeInfo exchangeInfoNotional = getExchangeInfoNotional(currencyPair);

        //an empty balance can not be dust
        if (available.doubleValue() == 0D) {
            // The same balance object is returned, marked non-dust.
            balance.setDust(DustState.FALSE);
            return balance;
        } else if (balance.getPTPositionSide().equals(PositionSide.UNKNOWN)) {
            // An unknown side is taken from the sign: positive means LONG, negative SHORT.
            PositionSide side = balance.getAvailable().doubleValue() > 0D ? PositionSide.LONG : PositionSide.SHORT;
            balance.setPTPositionSide(side);
        }

        //a balance on the side opposite to the bot is never dust
        PositionSide botPositionSide = isShorting() ? PositionSide.SHORT : PositionSide.LONG;
        // A balance on the opposite side comes back as an empty non-dust balance that keeps only
        // its side.
        if (!balance.getPTPositionSide().equals(PositionSide.UNKNOWN) && !botPositionSide.equals(balance.getPTPositionSide())) {
            CompleteBalance completeBalance = new CompleteBalance();
            completeBalance.setDust(DustState.FALSE);
            //keep the position side of the balance
            completeBalance.setPTPositionSide(balance.getPTPositionSide());
            return completeBalance;
        }

        //short balances are negative amounts
        if (isShorting()) available = balance.getAvailable().abs();

        //remove sell reserve before dust pass
        available = available.subtract(reservedBalance);
        //do not go below zero when the reserve exceeds a positive balance
        if (available.doubleValue() < 0D && available.add(reservedBalance).doubleValue() > 0D) {
            // The clamp applies only when the original amount was positive. Example: available 5
            // and reserve 8 give −3, clamped to 0; a balance that was already negative keeps its
            // negative result.
            available = available.max(BigDecimal.ZERO);
        }

        boolean minTradeSizeDust = false;

        //round the amount to the lot size
        if (exchangeInfoLotSize != null && !skipBinanceRounding) available = Util.roundQuantitySell(available, exchangeInfoLotSize.getSize());

        //round the amount based on amountPrecision
        if (ticker.getAmountPrecision() > 0 || getActiveExchange().equals(Exchanges.HUOBI)) {
            // Amount precision cuts downward; HUOBI applies it even when the precision is 0, which
            // leaves whole units.
            available = available.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
        }

        //a value below the exchange's minimum notional is dust
        if (exchangeInfoNotional != null) {
            // Example: bid 0.5 × 10 units = 5, below a minimum notional of 10, so the balance is
            // dust. Later checks can only set the flag, never clear it.
            minTradeSizeDust = ticker.getHighestBid().multiply(available).doubleValue() < exchangeInfoNotional.getMin().doubleValue();
        }

        if (ticker.getMinTradeSize().doubleValue() > 0D) {
            // An amount below the ticker's minimum trade size is dust.
            if (available.doubleValue() < ticker.getMinTradeSize().doubleValue()) {
                //this balance is smaller than the min trade size, so mark as dust
                minTradeSizeDust = true;
            }
        }
        //check for minimum trade size in the base currency
        if (ticker.getMinTradeSizeBase() != null && ticker.getMinTradeSizeBase().doubleValue() > 0D) {
            // A value at bid below the ticker's minimum in the market currency is dust.
            if (available.multiply(ticker.getHighestBid()).doubleValue() < ticker.getMinTradeSizeBase().doubleValue()) {
                //this balance is smaller than the min trade size, so mark as dust
                minTradeSizeDust = true;
            }
        }
        //KuCoin minimum amount per symbol
        if (kucoinMinAmount.get(currencyPair) != null && available.doubleValue() < kucoinMinAmount.get(currencyPair)) {
            // Uses the minimum learned from the exchange's earlier error.
            minTradeSizeDust = true;
        }

        //prefer the highest bid, fall back to the last price
        BigDecimal priceToUse = ticker.getHighestBid().doubleValue() > 0D ? ticker.getHighestBid() : ticker.getLast();
        // Value uses the bid, or the last price when the bid is not positive. Example: 0.3 × 20 =
        // 6.
        double availableValue = available.multiply(priceToUse).doubleValue();

        DustState isDust = DustState.FALSE;
        //leverage exchanges never mark a balance as dust
        if (!isLeverageExchange()) {
            // On non-leverage exchanges, dust is decided by any size flag or a value below
            // getDustValue.
            if (minTradeSizeDust || availableValue < getDustValue(currencyPair, ticker, exchangeInfoNotional)) {
                // Dust is reported as the unrounded original minus the reserve, so a dust of
                // 0.0123 is not shown as a rounded 0.01.
                available = originalAvailable.subtract(reservedBalance);
                isDust = DustState.TRUE;
            }
        }

        //we're going to re-create the new balance
        CompleteBalance completeBalance = new CompleteBalance(currencyPair,
                available,
                onOrders,
                BigDecimal.valueOf(availableValue),
                isDust,
                portfolio,
                notionalValue.toPlainString());
        // The rebuilt balance carries the side and margin used over from the input; its value
        // field holds the computed value.
        completeBalance.setPTPositionSide(balance.getPTPositionSide());
        completeBalance.setMarginUsed(marginUsed);

        return completeBalance;
    }


    /**
     * Returns the shared map itself, so callers see and change the same entries.
     */
    public static Map<String, LocalDateTime> getLastDisplayedDate() {
        return lastDisplayedDate;
    }

    /**
     * Default dust threshold by exchange and market. Several exchanges read a "<MARKET>_dust"
     * strategy property with a built-in default, while others return a fixed value. HUOBIUS reads
     * USDT_dust for both USD and USDT, with defaults 1 and 0.1. BITTREX and KUCOIN fall back to
     * BTC_dust for unlisted markets, and any exchange not matched reads BTC_dust with default
     * 0.00001.
     */
    private static double getDefaultDustValue(String market){
        switch (StaticUtil.exchange) {
            case EMPTY:
            case BYBITSPOT:
            case BINANCE:
            case BITPANDA:
            case COINBASEPRO:
            case KRAKENSPOT:
            case BLOFINSPOTCOPY:
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
            case BYBIT:
            case OANDA:
            case HUOBIFUTURES:
            case HUOBIFUTURESISOLATED:
            case HUOBIFUTURESCOIN:
                return 0D;
            case POLONIEX:
                switch (market) {
                    case "BTC":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.000105");
                    case "ETH":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "ETH_dust", "0.0001");
                    case "BNB":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BNB_dust", "0.06");
                    case "TRX":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "TRX_dust", "100");
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, market + "_dust", "1");
                }
            case BITTREX:
            case BITTREXUS:
                switch (market) {
                    case "USDT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "USDT_dust", "3.50");
                    case "ETH":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "ETH_dust", "0.0007");
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.00105");
                }
            case BINANCEUS:
                return 10D;
            case KUCOIN:
                switch (market) {
                    case "USDT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "USDT_dust", "0.01");
                    case "ETH":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "ETH_dust", "0.00001");
                    case "NEO":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "NEO_dust", "0.00001");
                    case "KCS":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "KCS_dust", "0.00001");
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.000001");
                }
            case HUOBI:
                switch (market) {
                    case "USDT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "USDT_dust", "0.1");
                    case "ETH":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "ETH_dust", "0.001");
                    case "HT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "HT_dust", "0.01");
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.0001");
                }
            case HUOBIUS:
                switch (market) {
                    case "USD":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "USDT_dust", "1");
                    case "USDT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "USDT_dust", "0.1");
                    case "ETH":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "ETH_dust", "0.001");
                    case "HT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "HT_dust", "0.01");
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.0001");
                }
            case BITHUMB:
                switch (market) {
                    case "KRW":
                        return 5000D;
                    case "BTC":
                        return 0.0001D;
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.00001");
                }
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case KUCOINFUTURES:
            case BYBITFUTURES:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
                return 1D;
            case BITMEX:
                switch (market) {
                    case "XBT":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "XBT_dust", "0.000002");
                    case "USD":
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "USD_dust", "1");
                    default:
                        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.00001");
                }
        }

        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.00001");
    }

    /**
     * Starts from the default threshold. A positive minimum trade size sets it to last price ×
     * minimum, with special formulas for BITMEX USD pairs, BYBIT and HUOBIFUTURESCOIN, and the
     * default as a floor. A larger minimum in the market currency raises it. An exchange notional
     * filter replaces the result, even when it is lower.
     */
    public static double getDustValue(String currencyPair, Ticker ticker, ExchangeInfo exchangeInfo){
        double dustValue;
        //Get default dust value
        double defaultDustValue = getDefaultDustValue(getActiveMarket());

        //ensure default dust
        dustValue = defaultDustValue;

        //check for minimum trade size
        if (ticker != null && ticker.getMinTradeSize().doubleValue() > 0D) {
            // Example: last 0.002 × minimum 1 = 0.002; with a default of 0.0001 that stays 0.002.
            dustValue = ticker.getLast().multiply(ticker.getMinTradeSize()).doubleValue();

            //if this is bitmex USD pair
            if (BitmexUtil.isBitmexUSDPair(currencyPair)) {
                // BITMEX USD pairs value contracts in XBT: fixed multipliers on the ask for BCH,
                // ETH and XRP, 100 / ask for XBTJPY, and 1 / ask for the rest. Example: 1 / 50000
                // = 0.00002.
                switch(currencyPair) {
                    case "BCHUSD/XBT":
                    case "ETHUSD/XBT":
                        dustValue = ticker.getLowestAsk().multiply(BigDecimal.valueOf(0.000001)).doubleValue();
                        break;
                    case "XRPUSD/XBT":
                        dustValue = ticker.getLowestAsk().multiply(BigDecimal.valueOf(0.0002)).doubleValue();
                        break;
                    case "XBTJPY/XBT":
                        dustValue = BigDecimal.valueOf(100L).divide(ticker.getLowestAsk(), Util.getMc()).doubleValue();
                        break;
                    default:
                        dustValue = BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()).doubleValue();
                        break;
                }
            } else if (getActiveExchange().equals(Exchanges.BYBIT)) {
                // BYBIT values one contract as 1 / ask.
                dustValue = BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()).doubleValue();
            } else if (getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)) {
                //scale by the contract's amount multiple
                dustValue = BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()).multiply(ticker.getAmountMultiples()).doubleValue();
            }

            //if default dust is higher, use the default one
            if (dustValue < defaultDustValue) {
                // The default acts as a floor only inside the minimum-trade-size branch.
                dustValue = defaultDustValue;
            }
        }

        //notional value check
        if (ticker != null && ticker.getMinTradeSizeBase().doubleValue() > 0D) {
            //if current dust value is smaller than the trade value, replace it
            if (dustValue < ticker.getMinTradeSizeBase().doubleValue()) {
                // Example: a threshold of 0.002 and a market-currency minimum of 0.005 give 0.005.
                dustValue = ticker.getMinTradeSizeBase().doubleValue();
            }
        }

        //dynamic min notional value check
        if (exchangeInfo != null) {
            // Example: after the steps above give 0.005, an exchange minimum of 0.0005 still
            // replaces it with 0.0005.
            dustValue = exchangeInfo.getMin().doubleValue();
        }

        return dustValue;
    }



    /**
     * Remaining stop-loss timeout in whole minutes, rounded up: 1 to 59 seconds gives 1, 125
     * seconds gives 125 / 60 + 1 = 3. An expired or missing entry gives 0.
     */
    public long stopLossTimeOutCacheActive(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("slTimeout", currencyPair);
        if (element != null) {
            long seconds = ChronoUnit.SECONDS.between(Util.getDateTime(), (LocalDateTime) element);
            if (seconds > 0 && seconds < 60) {
                return 1;
            } else if (seconds > 0) {
                return seconds / 60 + 1;
            }
        }
        return 0;
    }

    public void setStopLossTimeOutCache(TradingFile strategy, String currencyPair, int boughtTimes) {

        // The strategy file gives the timeout in minutes. The end time is cached with the same
        // length in seconds, so the entry expires when the timeout ends.
        int time = runnerHelper.getStrategyReader().stopLossTimeout(strategy, currencyPair, boughtTimes);
        int timeInSeconds = time * 60;

        repositoryService.saveCacheByNameAndKeyExpires("slTimeout", currencyPair, Util.getDateTime().plusMinutes(time), timeInSeconds);
    }

    /**
     * Same minute countdown as the stop-loss timeout, for the "rebuyTimeout" cache entry.
     */
    public long rebuyTimeOutCacheActive(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("rebuyTimeout", currencyPair);
        if (element != null) {
            long seconds = ChronoUnit.SECONDS.between(Util.getDateTime(), (LocalDateTime) element);
            if (seconds > 0 && seconds < 60) {
                return 1;
            } else if (seconds > 0) {
                return seconds / 60 + 1;
            }
        }
        return 0;
    }

    /**
     * Presence of an entry is all that counts; a fresh empty OrderResult is returned, not the
     * stored one, and null means no protection is active.
     */
    public OrderResult getDoubleBuyCache(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("doubleBuyProtection", currencyPair);
        if (element != null) {
            return new OrderResult();
        }
        return null;
    }

    /**
     * openPosition refuses buys for the pair until this entry expires.
     */
    public void setDoubleBuyCache(String currencyPair, OrderResult orderResult, int seconds) {
        repositoryService.saveCacheByNameAndKeyExpires("doubleBuyProtection", currencyPair, orderResult, seconds);
    }



    public static Exchanges getActiveExchange() {
        // Reads the process-wide exchange setting; every static switch here depends on it.
        return StaticUtil.exchange;
    }

    public static boolean usesNativePairSymbols() {
        // False until initService has built the public client.
        return publicClient != null && publicClient.usesNativePairSymbols();
    }

    /**
     * Empty string when the exchange does not use native symbols, the currency is blank, or the
     * lookup fails; a null from the client also becomes "".
     */
    public static String resolveCurrencyPair(String currency, String market) {
        if (!usesNativePairSymbols() || StringUtils.isBlank(currency)) {
            return "";
        }

        try {
            return StringUtils.defaultString(publicClient.resolveCurrencyPair(currency, market));
        } catch (Exception e) {
            log.warn("Unable to resolve native pair for {} / {}: {}", currency, market, e.getMessage());
            return "";
        }
    }

    public static String getNativeCurrency(String currencyPair) {
        // Reads the client's shared ticker map, which is never swapped for shorts; "" when the
        // pair or its currency is unknown.
        Ticker ticker = (Ticker) PublicAPIClient.tickers.get(currencyPair);
        return ticker != null && StringUtils.isNotBlank(ticker.getCurrency()) ? ticker.getCurrency() : "";
    }

    public static String getBalanceCurrency(String currencyPair) {
        // Native-symbol balances are keyed by pair, all others by coin.
        return usesNativePairSymbols() ? currencyPair : Util.getCurrency(currencyPair);
    }

    public static String getCollateralCurrency(String currencyPair) {
        return Util.getBaseCurrency(currencyPair);
    }

    public static boolean matchesActiveMarket(String currencyPair) {
        // A blank active market matches every pair.
        return StringUtils.isBlank(getActiveMarket()) || Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket());
    }

    /**
     * Loads the market map only while it is empty and the client exists, so an empty answer is
     * retried on each call. It also rebuilds the signal map, which maps other symbol spellings to
     * the market. Example: a pair with market "USDT" and coin "ETH" maps "ETHUSDT" to "USDT" on
     * most exchanges; BYBIT uses market then coin. Errors are logged and the current map is
     * returned.
     */
    public static Map<String, String> getAvailableMarkets() {
        try {
            if (availableMarkets.size() == 0 && publicClient != null) {
                signalAvailableMarkets.clear();
                availableMarkets = publicClient.getAvailableMarkets();
                for (String currencyPair : availableMarkets.keySet()) {
                    if (usesNativePairSymbols()) {
                        signalAvailableMarkets.put(currencyPair, availableMarkets.get(currencyPair));
                    } else {

                        String base = Util.getBaseCurrency(currencyPair);
                        String currency = Util.getCurrency(currencyPair);
                        if (getActiveExchange().equals(Exchanges.BYBIT)) {
                            signalAvailableMarkets.put(base + currency, base);
                        } else if (getActiveExchange().equals(Exchanges.BITMEX) && !currencyPair.endsWith("XBT")) {
                            signalAvailableMarkets.put(currency, base);
                        } else if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
                            signalAvailableMarkets.put(base + "USD" + currency, base);
                        } else if (getActiveExchange().equals(Exchanges.OANDA)) {
                            // OANDA keys drop the underscore and map to the part after it; names
                            // without one are skipped.
                            if (currency.contains("_")) {
                                signalAvailableMarkets.put(currency.replace("_", ""), currency.split("_")[1]);
                            }
                        } else {
                            signalAvailableMarkets.put(currency+base, base);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error getting available markets {}", e.getMessage());
        }
        return availableMarkets;
    }

    public static Map<String, String> getSignalAvailableMarkets() {
        return signalAvailableMarkets;
    }

    /**
     * Passes straight to the trading client; exceptions are not caught here.
     */
    public DepositAddress getDepositAddress(String coin, String netowrk) {
        return defaultAPIClient.getDepositAddress(coin, netowrk);
    }

    public boolean transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType) {
        return defaultAPIClient.transferToFromFutures(symbol, amount, transferType);
    }

    public List<CoinInformation> getCoinInformation() {
        return defaultAPIClient.getCoinInformation();
    }

    public boolean toggleHedging(boolean toggle) {
        return defaultAPIClient.updatePositionSideDual(toggle);
    }

    public boolean getHedgingInfo() {
        return defaultAPIClient.getPositionSideDual();
    }

    /**
     * Only for the two BINANCEFUTURES constants. It builds an extra BINANCE client to read spot
     * balances beside futures balances. Then it lists, for the futures balance of the active
     * market, the coin with "FEE" removed and both available amounts. Fetch errors propagate to
     * the caller; errors while building the list return their message with an empty array.
     */
    public Pair<String, JsonArray> availableFuturesSpotBalances() throws Exception {
        if (getActiveExchange().equals(Exchanges.BINANCEFUTURES) || getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
            String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
            TradingDataAPIClient spotAPIClient = new TradingAPIClient(Exchanges.BINANCE, appPropertiesUtil.getApiKey(), appPropertiesUtil.getApiSecret(), passphrase, appPropertiesUtil.getAccount(), false, false, true);

            Map<String, CompleteBalance> futuresBalances = defaultAPIClient.returnCompleteBalances();
            Map<String, CompleteBalance> spotBalances = spotAPIClient.returnCompleteBalances();

            JsonArray availableSpotFuturesBalance = new JsonArray();

            try {
                for (Map.Entry<String, CompleteBalance> entry : futuresBalances.entrySet()) {
                    if (entry.getValue().isFuturesBalance() && entry.getKey().equalsIgnoreCase(getActiveMarket())) {
                        if (entry.getKey().equalsIgnoreCase(getActiveMarket())) {
                            String coin = entry.getKey().replace("FEE", "");
                            JsonObject object = new JsonObject();
                            object.addProperty("coin", coin);
                            object.addProperty("futures", entry.getValue().getAvailable());
                            object.addProperty("spot", spotBalances.getOrDefault(coin, new CompleteBalance()).getAvailable());
                            availableSpotFuturesBalance.add(object);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Futures balance {}", GsonHolder.gson().toJson(futuresBalances));
                log.error("Spot balance {}", GsonHolder.gson().toJson(spotBalances));
                return new ImmutablePair<>(e.getMessage(), new JsonArray());
            }

            return new ImmutablePair<>("", availableSpotFuturesBalance);
        }
        return new ImmutablePair<>("", new JsonArray());
    }

    /**
     * Account-wide market data, when present, wins and is copied into the active market. Otherwise
     * the stored market is used, and when it is blank or "INVALID" it is re-read from the PAIRS
     * MARKET property, upper-cased. An invalid value outside initial setup adds a notification. It
     * is stored anyway, so the property is read again on the next call.
     */
    public static String getActiveMarket() {
        if (StringUtils.isNotBlank(StaticUtil.accountMarket)) {
            StaticUtil.activeMarket = StaticUtil.accountMarket;
            return StaticUtil.accountMarket;
        }

        String market = StaticUtil.activeMarket;

        if (StringUtils.isBlank(market)
                || StringUtils.equalsAnyIgnoreCase(market, "INVALID")) {

            String value = Util.getStrategyProperty(
                    TradingFile.PAIRS,
                    "MARKET",
                    "INVALID"
            ).toUpperCase(Locale.ROOT);

            if (value.equalsIgnoreCase("INVALID") && !StaticUtil.isInitialSetup()) {
                addNotification("Invalid market!");
                LogUtil.cachedLog("MARKET", "Invalid market!", 5, log);
            }
            StaticUtil.activeMarket = value;
            market = value;
        }

        return market;
    }

    /**
     * Shorting needs both the SHORTING setting and a leverage exchange. The first value is
     * latched, so a later change only raises a restart notification (at most once per 60) and the
     * latched value is returned. Example: start with false, switch the setting to true, and false
     * is still returned.
     */
    public static boolean isShorting() {

        boolean shorting = Boolean.parseBoolean(ConfigProperty.SHORTING.convert(TradingFile.PAIRS)) && isLeverageExchange();

        if (lastShorting == null) {
            lastShorting = shorting;
        }

        if (lastShorting != shorting) {
            String message = "You have switched from long to short or v.v. You need to restart your bot for the change to take effect.";
            if(com.evmero.data.utils.LogUtil.cachedInfoLog("shortingswitch", message, 60, log)) {
                addNotification(message);
            }
            return lastShorting;
        } else {
            lastShorting = shorting;
            return lastShorting;
        }
    }

    public static boolean isAutoLeverageCalculation() {
        // Only on leverage exchanges.
        return Boolean.parseBoolean(ConfigProperty.AUTO_LEVERAGE_CALCULATION.convert(TradingFile.PAIRS)) && isLeverageExchange();
    }

    public static boolean isAutoImportExchangeTrades() {
        return Boolean.parseBoolean(ConfigProperty.AUTO_IMPORT_EXCHANGE_TRADES.convert(TradingFile.PAIRS));
    }

    public static boolean isUseBinanceFuturesCredits() {
        return Boolean.parseBoolean(ConfigProperty.USE_BINANCE_FUTURES_CREDITS.convert(TradingFile.PAIRS));
    }

    public static boolean isBotPriceCalculation() {
        // The bot calculates prices itself on non-leverage exchanges, in test mode and on OANDA.
        return !isLeverageExchange() || isTestMode() || getActiveExchange().equals(Exchanges.OANDA);
    }

    public List<JsonObject> getNotifications() {
        // Empty while the notification bell is disabled; otherwise the live list.
        if (!appPropertiesUtil.isNotificationBell()) {
            return Collections.emptyList();
        }
        return notifications;
    }

    /**
     * Synchronized so concurrent adds do not lose entries. The new item goes first, and the list
     * is rebuilt with the first 20, so the oldest fall off.
     */
    public synchronized static void addNotification(String notification) {
        JsonObject notificationObject = new JsonObject();
        notificationObject.addProperty("date", Util.getDateTime().toString());
        notificationObject.addProperty("dateSeconds", Util.getDateTimeSeconds());
        notificationObject.addProperty("notification", notification);

        notifications.add(0, notificationObject);

        notifications = notifications.stream()
                .limit(20)
                .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
    }

    public static List<JsonObject> getHeartbeats() {
        return heartBeats;
    }

    public static void addHeartBeat(String heartbeat) {
        JsonObject heartbeatObject = new JsonObject();
        heartbeatObject.addProperty("date", Util.getDateTime().toString());
        heartbeatObject.addProperty("dateSeconds", Util.getDateTimeSeconds());
        heartbeatObject.addProperty("heartbeat", heartbeat);

        heartBeats.add(heartbeatObject);

        // After the 13th entry, the list is rebuilt with the last 12.
        if(heartBeats.size() > 12) {
            heartBeats = new CopyOnWriteArrayList<>(heartBeats.subList(heartBeats.size() - 12, heartBeats.size()));
        }
    }

    /**
     * Records the key's time. After the first minute, it logs the keys seen within 10 minutes at
     * most once per 10. When that log goes out, it records a heartbeat and, after 10 minutes of
     * uptime, re-runs initService if no "cache" key was seen. OANDA returns before that check and
     * skips the restart call. The ticker path passes "Cache Heartbeat", so its own calls never
     * trigger the rebuild.
     */
    public void heartBeatDetector(String key, String title) {
        lastHeartBeatMap.put(key, Util.getDateTime());

        if (upTime.plusMinutes(1).isBefore(Util.getDateTime())) {
            StringBuilder heartbeatString = new StringBuilder("Heartbeats: ");
            boolean cachePresent = false;

            for (Map.Entry<String, LocalDateTime> entry : EvmeRoService.lastHeartBeatMap.entrySet()) {
                if(!entry.getValue().plusMinutes(10).isBefore(Util.getDateTime())) {
                    heartbeatString.append(entry.getKey()).append(", ");
                }
            }

            cachePresent = StringUtils.containsIgnoreCase(heartbeatString, "cache");

            if (LogUtil.cachedLog("heartbeats", Util.replaceLast(heartbeatString.toString(), ",", ""), 10, log)) {

                addHeartBeat(key);

                if (getActiveExchange().equals(Exchanges.OANDA)) {
                    return;
                }

                // BITTREX and BITTREXUS never trigger this rebuild; pass counters are cleared
                // before initService runs.
                if (upTime.plusMinutes(10).isBefore(Util.getDateTime()) && !cachePresent && !getActiveExchange().equals(Exchanges.BITTREXUS) && !getActiveExchange().equals(Exchanges.BITTREX)) {
                    messagingService.sendMessage(MessagingPlatform.ALL, "Something is wrong, restarting the service. Check your bot", true);
                    log.info("Something is wrong, restarting the service");
                    StaticUtil.totalPasses = 0;
                    StaticUtil.totalPositionPasses = 0;
                    StaticUtil.totalPositionPassesMap.clear();
                    initService(false);
                }
            }
        } else {
            if (LogUtil.cachedLog("startup", "Startup Complete", 10, log)) {
                addHeartBeat(key);
            }
        }

        // Every call except the OANDA early return ends here.
        util.restartApplication();
    }

    /**
     * BITTREX only, and only while a ticker cache entry exists. It rebuilds the clients when the
     * last ticker change is over a minute old, or lies in the future but less than a day minus 5
     * minutes ahead. It notifies when the change is over 10 minutes old, then sleeps 2 minutes
     * after rebuilding.
     */
    public void staleCache() {

        if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
            Object object = repositoryService.getCacheByNameAndKey("ticker", "ALL");

            if (object != null) {

                LocalDateTime oneMinsAgo = Util.getDateTime().minusMinutes(1);
                LocalDateTime fiveMinsAgo = Util.getDateTime().minusMinutes(5);
                LocalDateTime tenMinsAgo = Util.getDateTime().minusMinutes(10);
                LocalDateTime dayAheadMinusFiveMins = Util.getDateTime().plusDays(1).minusMinutes(5);

                if ((lastTickerUpdate.isAfter(Util.getDateTime()) && lastTickerUpdate.isBefore(dayAheadMinusFiveMins))
                        || lastTickerUpdate.isBefore(oneMinsAgo) || lastTickerUpdate.isBefore(fiveMinsAgo) || lastTickerUpdate.isBefore(tenMinsAgo)) {

                    String message = "It's been a while since the tickers updated, try restarting your bot";
                    if(lastTickerUpdate.isBefore(tenMinsAgo) && LogUtil.cachedLog("tickerfreeze", message, 10, log)) {
                        addNotification(message);
                        messagingService.sendMessage(MessagingPlatform.ALL, message, false);
                    }

                    initService(false);

                    if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
                        try {
                            TimeUnit.MINUTES.sleep(2);
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
    }

    /**
     * Turns the slow-down flag into a 60-second ban. BITTREX bans itself for 30 seconds after more
     * than 45 calls in 60 seconds, KUCOIN for 10 seconds after more than 80 calls in 10 seconds.
     * While banned, the calling thread sleeps until the ban ends. Example: 85 KUCOIN calls in the
     * last 10 seconds set a ban 10 seconds ahead and sleep 10 seconds.
     */
    public void cooldown(Logger logger) {

        if (PublicAPIClient.slowDown) {
            weGotTimeBanned = Util.getDateTimeSeconds() + 60;
        }

        boolean preemptive = false;
        int throttleCalls = 0;
        int throttleSeconds = 0;

        if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
            preemptive = true;
            throttleCalls = 45;
            throttleSeconds = 30;
        }

        int lastSeconds = 60;

        if (getActiveExchange().equals(Exchanges.KUCOIN)) {
            throttleCalls = 80;
            throttleSeconds = 10;
            preemptive = true;
            lastSeconds = 10;
        }

        if (weGotTimeBanned < Util.getDateTimeSeconds() && throttleCalls > 0) {
            if (totalCallsInLastSeconds(lastSeconds) > throttleCalls) {
                weGotTimeBanned = Util.getDateTimeSeconds() + throttleSeconds;
            }
        }

        if (weGotTimeBanned > Util.getDateTimeSeconds()) {

            int timezoneOffset = util.getTimeZoneOffset();
            OffsetDateTime time = LocalDateTime.ofEpochSecond(weGotTimeBanned, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC)
                    .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timezoneOffset));

            time.format(Util.getDateFormatter());

            // Self-imposed throttling and slow-down pauses are not logged as bans.
            if (!preemptive && !PublicAPIClient.slowDown) {
                LogUtil.cachedLog("COOLDOWN-B", "We got temp banned. Waiting until " + time.format(Util.getDateFormatter()), 1, logger);
            }

            try {
                long seconds = Math.abs(Util.getDateTimeSeconds() - weGotTimeBanned);

                TimeUnit.SECONDS.sleep(seconds);

                // The slow-down flag is cleared only after the sleep finishes; an interrupted
                // sleep leaves it set.
                if (PublicAPIClient.slowDown) {
                    PublicAPIClient.slowDown = false;
                }

            } catch (InterruptedException e) { }
        }
    }

    /**
     * The property holds a day count, and 0 disables the check. It reads up to 365 daily candles
     * and compares the first candle's date with now minus that many days. Example: 30 days and a
     * first candle 10 days ago gives BLACKLISTED for the minimum-age rule and GOOD for the
     * maximum-age rule. Answers are cached for 300; no candles, or an error, give UNKNOWN without
     * caching.
     */
    public BlacklistState isBlacklistedCurrencyPairs(String currencyPair, ConfigProperty configProperty) {
        int coinAge = NumberUtils.toInt(configProperty.convert(TradingFile.PAIRS));
        if (coinAge == 0) {
            return BlacklistState.GOOD;
        }

        try {
            Object element = repositoryService.getCacheByNameAndKey("coinAgeCache", configProperty.name() + coinAge + currencyPair);
            if (element != null) {
                return (BlacklistState) element;
            }

            List<ChartData> chartData = getChartData(currencyPair, TimeUnit.DAYS.toSeconds(1), Util.getDateTime().minusDays(365).toEpochSecond(ZoneOffset.UTC), 365, false);
            BlacklistState state = BlacklistState.UNKNOWN;
            if (chartData.size() > 0) {
                long desiredListedDate = Util.getDateTime().minusDays(coinAge).toEpochSecond(ZoneOffset.UTC);
                long firstCandleDate = chartData.get(0).getDate();

                // Candle dates in milliseconds are converted to seconds
                if (firstCandleDate > 100000000000L) {
                    // A date above 100000000000 is taken as milliseconds and divided by 1000.
                    firstCandleDate = firstCandleDate / 1000;
                }

                if (configProperty.equals(ConfigProperty.PAIR_MIN_LISTED_DAYS)) {
                    state = firstCandleDate < desiredListedDate ? BlacklistState.GOOD : BlacklistState.BLACKLISTED;
                } else if (configProperty.equals(ConfigProperty.PAIR_MAX_LISTED_DAYS)) {
                    state = firstCandleDate > desiredListedDate ? BlacklistState.GOOD : BlacklistState.BLACKLISTED;
                }
                repositoryService.saveCacheByNameAndKeyExpires("coinAgeCache", configProperty.name() + coinAge + currencyPair, state, 300);
            }

            return state;
        } catch (Exception e) {
            return BlacklistState.UNKNOWN;
        }
    }

    /**
     * Plain per-pair accessors over the static tracker maps. A missing pair returns null.
     */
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

    /**
     * Flag key is pair plus type; reset reports whether the flag was set.
     */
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

    public static boolean isTradingBlocked() {
        // Any of these conditions blocks exchange calls. isBanned and the POLONIEX cooldown check
        // also write cached log lines. A public client that is not ready blocks only in live mode.
        return  (StaticUtil.isInitialSetup() || StaticUtil.invalidApiCredentials || StaticUtil.doSystemChange || stoppingBot || StaticUtil.doConfigSetup
                || isBanned() || isPoloniexTransientCooldownActive() || resetData || (publicClient != null && !isTestMode() && !publicClient.isReadyToGo()));
    }

    private static boolean isPoloniexTransientCooldownActive() {
        // Logs the remaining seconds at most once per cached-log window.
        if (getActiveExchange().equals(Exchanges.POLONIEX) && poloniexTransientFailureCooldownUntil > Util.getDateTimeSeconds()) {
            long seconds = poloniexTransientFailureCooldownUntil - Util.getDateTimeSeconds();
            LogUtil.cachedLog("POLONIEX-TRANSIENT-COOLDOWN", "Poloniex exchange calls cooling down for " + seconds + " seconds after repeated transient failures", 1, log);
            return true;
        }

        return false;
    }

    /**
     * True while the ban end is in the future. On BITTREX a ban counts as data initialising:
     * continuous initialising for more than 20 minutes triggers a reconnect. A gap over 5 minutes
     * between calls starts the timing over. Example: calls every minute from 10:00 reconnect on
     * the call at 10:22, whose previous call was 10:21.
     */
    public static boolean isBanned() {
        boolean banned = false;

        if (weGotTimeBanned > Util.getDateTimeSeconds()) {
            // At least 1; it is passed on as the log cache duration.
            long secondsLeft = Math.max(1, Math.abs(Util.getDateTimeSeconds() - weGotTimeBanned));

            if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
                LogUtil.cachedLog("COOLDOWN", "Bittrex data is initializing", (int) secondsLeft, log);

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
                    bittrexFirstInitialized = null;
                }

                bittrexLastInitialized = Util.getDateTime();
            } else {
                LogUtil.cachedLog("COOLDOWN", "Cooling down", (int) secondsLeft, log);
            }
            banned = true;
        }

        return banned;
    }

    /**
     * Remaining start delay in whole minutes, rounded up the same way as the timeouts; 0 once the
     * start time has passed. The start-time notification goes out at most once per
     * remaining-minutes window.
     */
    public long getWaitForDelay() {
        appPropertiesUtil.getStartTradingDelay();

        OffsetDateTime timeWithOffset = startTradingTime.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
        String message = String.format(Locale.US, "The bot will start trading at %s", timeWithOffset.format(Util.getDateFormatter()));
        boolean waitForDelay = Util.getDateTime().isBefore(startTradingTime);
        if (waitForDelay && LogUtil.cachedLog("trading-delay", message, (int)ChronoUnit.MINUTES.between(Util.getDateTime(), startTradingTime) + 1, log)) {
            addNotification(message);
        }

        long seconds = ChronoUnit.SECONDS.between(Util.getDateTime(), startTradingTime);
        if (seconds > 0 && seconds < 60) {
            return 1;
        }
        if (seconds > 0) {
            return seconds / 60 + 1;
        }
        return 0;
    }

    /**
     * Protection length comes from the property in minutes, else the strategy file, else 60
     * seconds. The remaining time is given in whole minutes rounded up. Example: a 300-second
     * window with the last outage 100 seconds ago leaves 200 seconds, giving 200 / 60 + 1 = 4.
     * Elapsed time past the window, including the initial zero timestamp, gives 0.
     */
    public long getServiceUnavailableTimeout() {
        int timeout = appPropertiesUtil.getProtectionServiceUnavailable() * 60;
        if (timeout == 0) {
            timeout = runnerHelper.getStrategyReader().serviceUnavailableTimeout() * 60;
        }
        if (timeout == 0) {
            timeout = 60;
        }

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

    /**
     * Reports whether a data reset is in progress.
     */
    public static boolean IsResettingData() {
        return resetData;
    }

    public static boolean isTestMode() {
        // A PAPER license forces test mode on, and it stays on for the process. The other fields
        // are only bookkeeping.
        if (ConfigApi.getLicenseType().equals(LicenseType.PAPER)) {
            testMode = true;
        }

        if (lastTestMode == null) {
            lastTestMode = testMode;
        }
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
        // A counter is summed in full if its last call falls inside the window, even when earlier
        // calls in it do not.
        LocalDateTime cutoff = Util.getDateTime().minusSeconds(seconds);
        for (CallCounterData callCounterData : HTTPClientManager.getCallsCounter().values()) {
            // Example: a counter with 30 calls whose last call was 5 seconds ago adds 30 to a
            // 10-second window.
            if (callCounterData.getLastCallTime().isAfter(cutoff)) {
                totalCalls += callCounterData.getTotalCalls();
            }
        }

        return totalCalls;
    }

    public Ticker getPriceTicker(String baseCurrency, String currency) {
        // Null when no ticker exists for the combined pair.
        return getTickers().get(Util.createCurrencyPair(baseCurrency, currency));
    }

    /**
     * Picks the ticker that converts the market currency into a dollar price: market against USDT
     * on most exchanges, against USD on COINBASEPRO, and per-exchange symbols for the inverse
     * futures. Null where there is none. BITHUMB inverts its market/USDT ticker, so a last price
     * of 0.0008 becomes 1250, with the other five values set to zero.
     */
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
                return getTickers().get(Util.createCurrencyPair("USDT", market));
            case BITPANDA:
                return getTickers().get(StaticUtil.defaultFiatCurrency);
            case COINBASEPRO:
                return getTickers().get(Util.createCurrencyPair("USD", market));
            case BITHUMB:
                // Invert the market/USDT ticker
                Ticker ticker = getTickers().get(Util.createCurrencyPair(market, "USDT"));
                if (ticker == null) return null;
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
                if (market.equalsIgnoreCase("USDTM")) return null;
                return getTickers().get(market + "USDM");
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
     * Zero when the ticker is null.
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
     * Checks properties in order and stops at the first blank one, named as label + property in
     * the INDICATORS file. Only the showing variant adds a notification, once per cached-log
     * window.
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
     * Static so it can run with services passed in. It clears signals, positions, histories,
     * test-mode data, stats and caches. It then asks for an index rebuild and sets the idle timer
     * two days ahead.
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

	/**
	 * Turns a cost into an order amount in the exchange's units. Default: cost / ask, so 100 at 50
	 * gives 2. Inverse exchanges multiply by price: BYBIT 0.01 × 50000 = 500. BINANCEFUTURESCOIN
	 * multiplies by ask / 100 for BTC and ask / 10 otherwise: 0.01 × 500 = 5. Leverage multiplies
	 * the amount except on forex, and roundAmount then applies ticker precision and multiples.
	 */
	public static BigDecimal calculateAmount(String currencyPair, double initialCost, BigDecimal askPrice, BigDecimal leverage, Ticker ticker) {

		BigDecimal amount;
		// BitMEX USD pairs
		if (BitmexUtil.isBitmexUSDPair(currencyPair)) {
			// BITMEX USD pairs divide the cost by one contract's XBT value, using the same
			// multipliers as getDustValue.
			switch (currencyPair) {
				case "XBTJPY/XBT":
					BigDecimal jpyxbtValue = BigDecimal.valueOf(100).divide(askPrice, Util.getMc());
					amount = BigDecimal.valueOf(initialCost / jpyxbtValue.doubleValue());
					break;
				case "XRPUSD/XBT":
					BigDecimal xrpXbtValue = askPrice.multiply(BigDecimal.valueOf(0.0002));
					amount = BigDecimal.valueOf(initialCost / xrpXbtValue.doubleValue());
					break;
				case "ETHUSD/XBT":
				case "BCHUSD/XBT":
					BigDecimal ethXbtValue = askPrice.multiply(BigDecimal.valueOf(0.000001));
					amount = BigDecimal.valueOf(initialCost / ethXbtValue.doubleValue());
					break;
				default:
					BigDecimal xbtValue = BigDecimal.ONE.divide(askPrice, Util.getMc());
					amount = BigDecimal.valueOf(initialCost / xbtValue.doubleValue());
					break;
			}
		}
		else if (getActiveExchange().equals(Exchanges.BYBIT)) { // inverse
			BigDecimal xbtValue = BigDecimal.ONE.divide(askPrice, Util.getMc());
			amount = BigDecimal.valueOf(initialCost / xbtValue.doubleValue());
		}
		else if (getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)) {
			// HUOBIFUTURESCOIN needs the ticker's amount multiple and gives 0 without a ticker.
			BigDecimal multiplier;
			amount = BigDecimal.ZERO;
			if (ticker != null) {
				multiplier = ticker.getAmountMultiples();
				BigDecimal xbtValue = BigDecimal.ONE.divide(askPrice, Util.getMc()).multiply(multiplier);
				amount = BigDecimal.valueOf(initialCost / xbtValue.doubleValue());
			}
		}
		else if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) { // inverse
			BigDecimal multiplier;
			if ("BTC".equals(Util.getBaseCurrency(currencyPair))) {
				multiplier = askPrice.divide(BigDecimal.valueOf(100), Util.getMc());
			}
			else {
				multiplier = askPrice.divide(BigDecimal.valueOf(10), Util.getMc());
			}
			amount = BigDecimal.valueOf(initialCost * multiplier.doubleValue());
		}
		else if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
			// USDTM is priced linearly as cost / ask; the other KUCOINFUTURES markets multiply the
			// cost by the ask.
			if (getActiveMarket().equalsIgnoreCase("USDTM")) { //USDTM
				amount = BigDecimal.valueOf(initialCost / askPrice.doubleValue());
			}
			else {
				BigDecimal multiplier = askPrice.divide(BigDecimal.valueOf(1), Util.getMc());
				amount = BigDecimal.valueOf(initialCost * multiplier.doubleValue());
			}
		}
		else if (getActiveExchange().equals(Exchanges.OANDA)) {
			// OANDA divides the cost by ask × conversion factor × minimum trade size. Rounding is
			// HALF_UP at the cost's scale, then the decimal point is moved left by the amount
			// precision.
			BigDecimal factorValue = askPrice.multiply(ticker.getPositiveUnitConversionFactor()).multiply(ticker.getMinTradeSize());
			amount = BigDecimal.valueOf(initialCost).divide(factorValue, RoundingMode.HALF_UP);
			amount = amount.movePointLeft(ticker.getAmountPrecision());
		}
		else {
			amount = BigDecimal.valueOf(initialCost / askPrice.doubleValue());
		}
		if (leverage != null && leverage.doubleValue() > 0 && !isForexExchange()) {
			amount = amount.multiply(leverage, Util.getMc());
			// Inverse coin contracts are whole numbers, so 15.7 becomes 15.
			if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
				amount = amount.setScale(0, RoundingMode.DOWN);
			}
		}
		amount = roundAmount(amount, ticker, null, false);
		return amount;
	}

	public static BigDecimal calculateCostPrice(String currencyPair, BigDecimal amount, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal leverage, BigDecimal conversionFactor) {
		// Takes the bot's current direction and includes profit.
		return calculateCostPrice(currencyPair, amount, entryPrice, exitPrice, leverage, isShorting(), conversionFactor);
	}

	public static BigDecimal calculateCostPrice(String currencyPair, BigDecimal amount, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal leverage, boolean shorting, BigDecimal conversionFactor) {
		return calculateCostPrice(currencyPair, amount, entryPrice, exitPrice, leverage, shorting, true, conversionFactor);
	}

	/**
	 * Returns margin cost, with profit or loss on exit where the exchange needs it. Linear
	 * futures: 2 units entering at 100 and leaving at 110 long give value 200 and profit 20.
	 * Leverage 10 cuts the value to 20, and adding profit gives 40; the same trade short gives 0.
	 * Spot values amount × exit price, or × entry price when there is no exit.
	 */
	public static BigDecimal calculateCostPrice(String currencyPair, BigDecimal amount, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal leverage, boolean shorting, boolean addProfit, BigDecimal conversionFactor) {
		BigDecimal value = BigDecimal.ZERO;
		BigDecimal multiplier = BigDecimal.ONE;

		BigDecimal profit = BigDecimal.ZERO;

		// BitMEX USD pairs
		if (BitmexUtil.isBitmexUSDPair(currencyPair)) {
			// XBTUSD sets the multiplier to 1 and falls through into the default inverse formula.
			// Example: 1000 contracts at 50000 cost 0.02 XBT.
			switch (currencyPair) {
				case "XBTJPY/XBT":
					BigDecimal price = entryPrice;
					if (exitPrice.doubleValue() > 0) { // exit
						price = exitPrice;
					}
					value = BigDecimal.valueOf(100).divide(price, Util.getMc()).multiply(amount);
					break;
				case "XRPUSD/XBT":
					multiplier = BigDecimal.valueOf(0.0002);
					price = entryPrice;
					if (exitPrice.doubleValue() > 0) { // exit
						price = exitPrice;
					}
					value = amount.multiply(price).multiply(multiplier);
					break;
				case "ETHUSD/XBT":
				case "BCHUSD/XBT":
					multiplier = BigDecimal.valueOf(0.000001);
					price = entryPrice;
					if (exitPrice.doubleValue() > 0) { // exit
						price = exitPrice;
					}
					value = amount.multiply(price).multiply(multiplier);
					break;
				case "XBTUSD/XBT":
					multiplier = BigDecimal.ONE;
				default:
					// Margin = No. Of Contracts * Contract Size / Exchange Rate
					if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
						value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
						if (exitPrice.doubleValue() > 0) { // exit
							BigDecimal entryMath = BigDecimal.ONE.divide(entryPrice, Util.getMc());
							BigDecimal exitMath = BigDecimal.ONE.divide(exitPrice, Util.getMc());
							profit = amount.multiply(multiplier).multiply(entryMath.subtract(exitMath));
						}
					}
					break;
			}
		}
		else if (getActiveExchange().equals(Exchanges.BINANCEFUTURES)
				|| getActiveExchange().equals(Exchanges.HUOBIFUTURES)
				|| getActiveExchange().equals(Exchanges.BLOFINFUTURES)
				|| getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)
				|| getActiveExchange().equals(Exchanges.HUOBIFUTURESISOLATED)
				|| getActiveExchange().equals(Exchanges.BYBITFUTURES)) {
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				value = amount.multiply(entryPrice);
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal exitValue = amount.multiply(exitPrice);
					profit = exitValue.subtract(value);
					if (shorting) {
						profit = value.subtract(exitValue);
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.OANDA)) {
			// OANDA folds profit into the value before applying the conversion factor. Example:
			// 1000 units from 1.1 to 1.2 long give 1200 × factor. Profit is not added again later
			// because OANDA counts as forex.
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				value = amount.multiply(entryPrice);
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal exitValue = amount.multiply(exitPrice);
					profit = exitValue.subtract(value);
					if (shorting) {
						profit = value.subtract(exitValue);
					}
					value = value.add(profit);
				}
				value = value.multiply(conversionFactor);
			}
		}
		else if (getActiveExchange().equals(Exchanges.BYBIT)) { // inverse
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal entryMath = BigDecimal.ONE.divide(entryPrice, Util.getMc());
					BigDecimal exitMath = BigDecimal.ONE.divide(exitPrice, Util.getMc());
					profit = amount.multiply(entryMath.subtract(exitMath));
					if (shorting) {
						profit = profit.multiply(BigDecimal.valueOf(-1));
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) { // inverse
			// One contract is worth 100 for BTC and 10 otherwise. Example: 5 BTC contracts at
			// 50000 cost 500 / 50000 = 0.01.
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				if ("BTC".equals(Util.getBaseCurrency(currencyPair))) {
					multiplier = BigDecimal.valueOf(100);
					value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
				}
				else {
					multiplier = BigDecimal.valueOf(10);
					value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
				}
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal entryMath = multiplier.divide(entryPrice, Util.getMc());
					BigDecimal exitMath = multiplier.divide(exitPrice, Util.getMc());
					profit = amount.multiply(entryMath.subtract(exitMath));
					if (shorting) {
						profit = profit.multiply(BigDecimal.valueOf(-1));
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
			if (getActiveMarket().equalsIgnoreCase("USDTM")) { //USDTM
				if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
					value = amount.multiply(entryPrice);
					if (exitPrice.doubleValue() > 0) { // exit
						BigDecimal exitValue = amount.multiply(exitPrice);
						profit = exitValue.subtract(value);
						if (shorting) {
							profit = value.subtract(exitValue);
						}
					}
				}
			}
			else {
				if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
					multiplier = BigDecimal.valueOf(1);
					value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
					if (exitPrice.doubleValue() > 0) { // exit
						BigDecimal entryMath = multiplier.divide(entryPrice, Util.getMc());
						BigDecimal exitMath = multiplier.divide(exitPrice, Util.getMc());
						profit = amount.multiply(entryMath.subtract(exitMath));
						if (shorting) {
							profit = profit.multiply(BigDecimal.valueOf(-1));
						}
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)) { // inverse
			// Uses the client's shared ticker for the amount multiple, falling back to 1.
			Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				multiplier = BigDecimal.ONE;
				if (ticker != null) {
					multiplier = ticker.getAmountMultiples();
				}
				value = amount.multiply(BigDecimal.ONE.divide(entryPrice, Util.getMc())).multiply(multiplier);

				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal entryMath = BigDecimal.ONE.divide(entryPrice, Util.getMc()).multiply(multiplier);
					BigDecimal exitMath = BigDecimal.ONE.divide(exitPrice, Util.getMc()).multiply(multiplier);
					profit = amount.multiply(entryMath.subtract(exitMath));
					if (shorting) {
						profit = profit.multiply(BigDecimal.valueOf(-1));
					}
				}
			}
		}
		else {
			BigDecimal price = entryPrice;
			if (exitPrice.doubleValue() > 0) { // exit
				price = exitPrice;
			}
			value = amount.multiply(price);
		}

		// Leverage divides only the value; profit is added afterwards at full size.
		if (leverage != null && leverage.doubleValue() > 0) {
			value = value.divide(leverage, Util.getMc());
		}

		// Profit is added only on non-forex leverage exchanges and when requested.
		if (isLeverageExchange() && !isForexExchange() && addProfit) {
			value = value.add(profit);
		}

		return value;
	}

	public void resetUserQualifies() {
		// Forces the next getUserQualifies to ask the exchange again.
		userQualifies = null;
	}

	/**
	 * Skipped without a client, and in test mode without usable credentials. Otherwise brackets
	 * are refreshed at most every 30. Test mode loads through the error-catching loader, while
	 * live errors propagate to the caller.
	 */
	public void refreshLeverageBracket() {
		if (defaultAPIClient == null || (isTestMode() && (!hasPrivateApiCredentials() || testModePrivateApiCredentialsInvalid))) {
			return;
		}
		if (LogUtil.delayedAction("refreshBrackets", 30)) {
			if (isTestMode()) {
				loadTestModeLeverageBrackets();
			}
			else {
				StaticUtil.bracketsMap = defaultAPIClient.getLeverageBracket();
			}
		}
	}

	/**
	 * Any failure leaves an empty bracket map. A credential rejection also sets the invalid flag
	 * and adds a notification, which stops further test-mode refreshes until initService clears
	 * the flag.
	 */
	private void loadTestModeLeverageBrackets() {
		try {
			StaticUtil.bracketsMap = defaultAPIClient.getLeverageBracket();
			log.info("Test mode is using configured API credentials to load leverage bracket data.");
		}
		catch (Exception e) {
			StaticUtil.bracketsMap = new ConcurrentHashMap<>();
			if (isPrivateApiCredentialError(e)) {
				testModePrivateApiCredentialsInvalid = true;
				String message = "Test mode could not authenticate the configured exchange API credentials. Continuing without private exchange data; MAXLEV is unavailable until the credentials are corrected.";
				log.warn(message);
				addNotification(message);
			}
			else {
				log.warn("Test mode could not load private exchange leverage bracket data: {}", e.getMessage());
			}
		}
	}

	// Walks the cause chain looking for messages that point at rejected API credentials
	private boolean isPrivateApiCredentialError(Exception e) {
		Throwable cause = e;
		while (cause != null) {
			// Matching is case-insensitive; a null message counts as empty.
			String message = StringUtils.defaultString(cause.getMessage()).toLowerCase(Locale.ROOT);
			if (message.contains("p05")
					|| message.contains("api key")
					|| message.contains("api-key")
					|| message.contains("api secret")
					|| message.contains("unauthorized")
					|| message.contains("forbidden")
					|| message.contains("permission")) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	public boolean hasPrivateApiCredentials() {
		// Both key and secret must be non-blank; the passphrase is not checked.
		return StringUtils.isNotBlank(appPropertiesUtil.getApiKey())
				&& StringUtils.isNotBlank(appPropertiesUtil.getApiSecret());
	}

	public boolean hasInvalidTestModePrivateApiCredentials() {
		return isTestMode() && testModePrivateApiCredentialsInvalid;
	}

	/**
	 * Always false in test mode, whether forced at runtime or set in properties. Otherwise the
	 * answer is fetched once through a separate client for the configured exchange and cached.
	 * With no API key it stays unknown and returns false, and the next call tries again.
	 */
	public boolean getUserQualifies() {
		if (isTestMode() || appPropertiesUtil.isTestMode()) {
			return false;
		}

		if (userQualifies == null && StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {
			String apiKey = appPropertiesUtil.getApiKey();
			String apiSecret = appPropertiesUtil.getApiSecret();
			String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
			String account = appPropertiesUtil.getAccount();
			boolean marginTrading = appPropertiesUtil.isMarginTrading();
			boolean testNet = appPropertiesUtil.isTestNet();
			TradingAPIClient tradingAPIClient = new TradingAPIClient(Exchanges.getEnum(appPropertiesUtil.getExchange()), apiKey, apiSecret, passphrase, account, marginTrading, testNet, true);
			userQualifies = tradingAPIClient.getUserQualifies();
		}

		return userQualifies != null && userQualifies;
	}

	public void subscribeTicker(String currencyPair) {
		publicClient.subscribe(currencyPair, "ticker");
	}

	public String getUID() {
		// 50 random alphanumeric characters, created once and kept for the life of this bean.
		if (currentUID == null) {
			currentUID = RandomStringUtils.randomAlphanumeric(50);
		}
		return currentUID;
	}

	/**
	 * Buys round the amount to the lot step with buy rounding, sells with sell rounding, and both
	 * keep the step's decimal places. Ticker precision then cuts downward; on the listed exchanges
	 * this applies even at precision 0. On non-contract exchanges the amount is floored to a whole
	 * number of multiples. Example: 12.7 with a multiple of 5 gives 12.7 / 5 = 2.54, floored to 2,
	 * so 10. With a null ticker only the lot-step rounding applies.
	 */
	public static BigDecimal roundAmount(BigDecimal amount, Ticker ticker, ExchangeInfo exchangeInfo, boolean sell) {
		if (exchangeInfo != null && !sell) {
			amount = Util.roundQuantityBuy(amount, exchangeInfo.getSize());
			amount = amount.setScale(exchangeInfo.getSize().scale(), RoundingMode.HALF_DOWN);
		}
		if (exchangeInfo != null && sell) {
			amount = Util.roundQuantitySell(amount, exchangeInfo.getSize());
			amount = amount.setScale(exchangeInfo.getSize().scale(), RoundingMode.HALF_DOWN);
		}
        if (ticker != null) {
			double amountPrecision = ticker.getAmountPrecision();
			if (amountPrecision > 0 || getActiveExchange().equals(Exchanges.HUOBI) || getActiveExchange().equals(Exchanges.HUOBIUS) || getActiveExchange().equals(Exchanges.HUOBIFUTURES) || getActiveExchange().equals(Exchanges.HUOBIFUTURESISOLATED) || getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)
					|| getActiveExchange().equals(Exchanges.BITMEX) || getActiveExchange().equals(Exchanges.BYBITSPOT) || getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.COINBASEPRO)
					|| getActiveExchange().equals(Exchanges.KUCOINFUTURES) || getActiveExchange().equals(Exchanges.BYBITFUTURES) || getActiveExchange().equals(Exchanges.BLOFINFUTURES) || getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)
					|| getActiveExchange().equals(Exchanges.KRAKENSPOT) || getActiveExchange().equals(Exchanges.KRAKENFUTURES) || getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN)
					|| getActiveExchange().equals(Exchanges.OANDA)) {
				amount = amount.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
            }
            BigDecimal amountMultiples = ticker.getAmountMultiples();
            if (amountMultiples.doubleValue() > 0 && !isContractsExchange()) {
                amount = amount.divide(amountMultiples, 0, RoundingMode.DOWN).multiply(amountMultiples).setScale(amount.scale(), RoundingMode.DOWN);
            }
        }
        return amount;
    }

	public LocalDateTime getUpTime() {
		return upTime;
	}

	public Map<String, CachedTradeHistoryEntity> getLastTradeTradeHistoryMap() {
		// Returns the live map of snapshots taken before each buy or sell.
		return lastTradeTradeHistoryMap;
	}

	/**
	 * Returns the live map; balance changes remove entries from it when auto import is on.
	 */
	public static Map<String, Long> getManualTradesToProcess() {
		return manualTradesToProcess;
	}

	public static boolean isOpenOrdersInitialized() {
		return openOrdersInitialized;
	}

	public static void setOpenOrdersInitialized(boolean openOrdersInitialized) {
		EvmeRoService.openOrdersInitialized = openOrdersInitialized;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	/**
	 * Returns the live static map, which initService replaces and resetData clears.
	 */
	public static Map<String, TradeSignalEntity> getTradeSignals() {
		return tradeSignals;
	}
}
