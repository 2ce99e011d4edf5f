package com.evmero.bot.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.TransferType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CoinInformation;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.DepositAddress;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);



    private LocalDateTime upTime = Util.getDateTime();

    private static List<JsonObject> notifications = new CopyOnWriteArrayList<>();
    private static List<JsonObject> heartBeats = new CopyOnWriteArrayList<>();

    public static final Map<String, LocalDateTime> lastHeartBeatMap = new ConcurrentHashMap<>();

    private static volatile Boolean lastShorting;
    private static long weGotTimeBanned = Instant.now().getEpochSecond();

    private static TradingDataAPIClient defaultAPIClient;
    private static PriceDataAPIClient publicClient;

    private LocalDateTime lastTickerUpdate = Util.getDateTime().plusMinutes(1);



    private static Map<String, String> availableMarkets = new HashMap<>();
    private static Map<String, String> signalAvailableMarkets = new HashMap<>();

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



    public long stopLossTimeOutCacheActive(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("slTimeout", currencyPair);
        if (element != null) {
            // Remaining time is rounded up to whole minutes: 30 seconds left gives 1, 61 seconds
            // gives 2, 120 seconds gives 3; an expired or missing entry gives 0.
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

        int time = runnerHelper.getStrategyReader().stopLossTimeout(strategy, currencyPair, boughtTimes);
        // The cache entry expires at the same moment as the stored end time, so a present entry
        // normally still has time left.
        int timeInSeconds = time * 60;

        repositoryService.saveCacheByNameAndKeyExpires("slTimeout", currencyPair, Util.getDateTime().plusMinutes(time), timeInSeconds);
    }

    public long rebuyTimeOutCacheActive(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("rebuyTimeout", currencyPair);
        if (element != null) {
            // Same rounding as the stop-loss timeout: any positive remainder counts as at least
            // one minute.
            long seconds = ChronoUnit.SECONDS.between(Util.getDateTime(), (LocalDateTime) element);
            if (seconds > 0 && seconds < 60) {
                return 1;
            } else if (seconds > 0) {
                return seconds / 60 + 1;
            }
        }
        return 0;
    }

    public OrderResult getDoubleBuyCache(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("doubleBuyProtection", currencyPair);
        if (element != null) {
            // Only the presence of the entry matters; callers get an empty result, not the stored
            // order, and null means no protection is active.
            return new OrderResult();
        }
        return null;
    }

    public void setDoubleBuyCache(String currencyPair, OrderResult orderResult, int seconds) {
        repositoryService.saveCacheByNameAndKeyExpires("doubleBuyProtection", currencyPair, orderResult, seconds);
    }



    public static Exchanges getActiveExchange() {
        return StaticUtil.exchange;
    }

    public static boolean usesNativePairSymbols() {
        return publicClient != null && publicClient.usesNativePairSymbols();
    }

    public static String resolveCurrencyPair(String currency, String market) {
        // Returns an empty string rather than null when native symbols are not used, the currency
        // is blank, or resolution fails.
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
        Ticker ticker = (Ticker) PublicAPIClient.tickers.get(currencyPair);
        return ticker != null && StringUtils.isNotBlank(ticker.getCurrency()) ? ticker.getCurrency() : "";
    }

    public static String getBalanceCurrency(String currencyPair) {
        return usesNativePairSymbols() ? currencyPair : Util.getCurrency(currencyPair);
    }

    public static String getCollateralCurrency(String currencyPair) {
        return Util.getBaseCurrency(currencyPair);
    }

    public static boolean matchesActiveMarket(String currencyPair) {
        return StringUtils.isBlank(getActiveMarket()) || Util.getBaseCurrency(currencyPair).equalsIgnoreCase(getActiveMarket());
    }

    public static Map<String, String> getAvailableMarkets() {
        try {
            // The map is built only once, while it is empty and a public client exists; an empty
            // answer from the exchange means it is fetched again on the next call.
            if (availableMarkets.size() == 0 && publicClient != null) {
                // The signal map is rebuilt from scratch alongside the market map so the two stay
                // in step.
                signalAvailableMarkets.clear();
                availableMarkets = publicClient.getAvailableMarkets();
                for (String currencyPair : availableMarkets.keySet()) {
                    if (usesNativePairSymbols()) {
                        signalAvailableMarkets.put(currencyPair, availableMarkets.get(currencyPair));
                    } else {

                        String base = Util.getBaseCurrency(currencyPair);
                        String currency = Util.getCurrency(currencyPair);
                        if (getActiveExchange().equals(Exchanges.BYBIT)) {
                            // Signal keys are built per exchange from the base and the currency
                            // part of the pair; on OANDA only currencies containing an underscore
                            // are mapped, keyed without it and valued with the part after it.
                            signalAvailableMarkets.put(base + currency, base);
                        } else if (getActiveExchange().equals(Exchanges.BITMEX) && !currencyPair.endsWith("XBT")) {
                            signalAvailableMarkets.put(currency, base);
                        } else if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
                            signalAvailableMarkets.put(base + "USD" + currency, base);
                        } else if (getActiveExchange().equals(Exchanges.OANDA)) {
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

    public Pair<String, JsonArray> availableFuturesSpotBalances() throws Exception {
        if (getActiveExchange().equals(Exchanges.BINANCEFUTURES) || getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
            // A blank passphrase falls back to a fixed default so the spot client can still be
            // built.
            String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
            // Futures exchanges need a separate Binance spot client, using the same credentials,
            // to read the spot side of each balance.
            TradingDataAPIClient spotAPIClient = new TradingAPIClient(Exchanges.BINANCE, appPropertiesUtil.getApiKey(), appPropertiesUtil.getApiSecret(), passphrase, appPropertiesUtil.getAccount(), false, false, true);

            Map<String, CompleteBalance> futuresBalances = defaultAPIClient.returnCompleteBalances();
            Map<String, CompleteBalance> spotBalances = spotAPIClient.returnCompleteBalances();

            JsonArray availableSpotFuturesBalance = new JsonArray();

            try {
                for (Map.Entry<String, CompleteBalance> entry : futuresBalances.entrySet()) {
                    if (entry.getValue().isFuturesBalance() && entry.getKey().equalsIgnoreCase(getActiveMarket())) {
                        if (entry.getKey().equalsIgnoreCase(getActiveMarket())) {
                            // The FEE suffix is removed so the futures entry can be matched to the
                            // spot balance of the same coin; a missing spot coin counts as an
                            // empty balance.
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
                // On failure both balance maps are logged and the error message is returned
                // together with an empty array instead of being thrown.
                return new ImmutablePair<>(e.getMessage(), new JsonArray());
            }

            return new ImmutablePair<>("", availableSpotFuturesBalance);
        }
        return new ImmutablePair<>("", new JsonArray());
    }

    public static String getActiveMarket() {
        // An account-level market always wins and is written back as the active market.
        if (StringUtils.isNotBlank(StaticUtil.accountMarket)) {
            StaticUtil.activeMarket = StaticUtil.accountMarket;
            return StaticUtil.accountMarket;
        }

        String market = StaticUtil.activeMarket;

        // The strategy file is reread only when no valid market is cached; INVALID is stored too,
        // so the check repeats on every call until the config is fixed.
        if (StringUtils.isBlank(market)
                || StringUtils.equalsAnyIgnoreCase(market, "INVALID")) {

            String value = Util.getStrategyProperty(
                    TradingFile.PAIRS,
                    "MARKET",
                    "INVALID"
            ).toUpperCase(Locale.ROOT);

            // During initial setup an invalid market is expected, so no notification is raised.
            if (value.equalsIgnoreCase("INVALID") && !StaticUtil.isInitialSetup()) {
                addNotification("Invalid market!");
                LogUtil.cachedLog("MARKET", "Invalid market!", 5, log);
            }
            StaticUtil.activeMarket = value;
            market = value;
        }

        return market;
    }

    public static boolean isShorting() {

        boolean shorting = Boolean.parseBoolean(ConfigProperty.SHORTING.convert(TradingFile.PAIRS)) && isLeverageExchange();

        // The first value read is latched; a later config change is reported but not applied, so
        // the shorting direction stays fixed until restart.
        if (lastShorting == null) {
            lastShorting = shorting;
        }

        if (lastShorting != shorting) {
            String message = "You have switched from long to short or v.v. You need to restart your bot for the change to take effect.";
            // The notification is added only when the cached log actually fires, at most once per
            // 60 seconds, so the bell list is not flooded on every call.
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
        return Boolean.parseBoolean(ConfigProperty.AUTO_LEVERAGE_CALCULATION.convert(TradingFile.PAIRS)) && isLeverageExchange();
    }

    public static boolean isAutoImportExchangeTrades() {
        return Boolean.parseBoolean(ConfigProperty.AUTO_IMPORT_EXCHANGE_TRADES.convert(TradingFile.PAIRS));
    }

    public static boolean isUseBinanceFuturesCredits() {
        return Boolean.parseBoolean(ConfigProperty.USE_BINANCE_FUTURES_CREDITS.convert(TradingFile.PAIRS));
    }

    public static boolean isBotPriceCalculation() {
        return !isLeverageExchange() || isTestMode() || getActiveExchange().equals(Exchanges.OANDA);
    }

    public List<JsonObject> getNotifications() {
        if (!appPropertiesUtil.isNotificationBell()) {
            return Collections.emptyList();
        }
        return notifications;
    }

    /**
     * Synchronized so concurrent inserts and the trim cannot drop each other's entries when the
     * list reference is swapped.
     */
    public synchronized static void addNotification(String notification) {
        JsonObject notificationObject = new JsonObject();
        notificationObject.addProperty("date", Util.getDateTime().toString());
        notificationObject.addProperty("dateSeconds", Util.getDateTimeSeconds());
        notificationObject.addProperty("notification", notification);

        // Newest first; the list is then cut to the 20 most recent entries.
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

        // Keeps only the 12 most recent heartbeats, oldest first.
        if(heartBeats.size() > 12) {
            heartBeats = new CopyOnWriteArrayList<>(heartBeats.subList(heartBeats.size() - 12, heartBeats.size()));
        }
    }

    public void heartBeatDetector(String key, String title) {
        lastHeartBeatMap.put(key, Util.getDateTime());

        // For the first minute of uptime only a startup heartbeat is logged; missing heartbeats
        // are not judged yet.
        if (upTime.plusMinutes(1).isBefore(Util.getDateTime())) {
            StringBuilder heartBearString = new StringBuilder("Heartbeats: ");
            boolean cachePresent = false;

            for (Map.Entry<String, LocalDateTime> entry : EvmeRoService.lastHeartBeatMap.entrySet()) {
                // A source counts as alive if it reported within the last 10 minutes.
                if(!entry.getValue().plusMinutes(10).isBefore(Util.getDateTime())) {
                    heartBearString.append(entry.getKey()).append(", ");
                }
            }

            // The cache heartbeat is the liveness signal; when it is missing for more than 10
            // minutes after startup, the service restarts with pass counters reset.
            cachePresent = StringUtils.containsIgnoreCase(heartBearString, "cache");

            if (LogUtil.cachedLog("heartbeats", Util.replaceLast(heartBearString.toString(), ",", ""), 10, log)) {

                addHeartBeat(key);

                if (getActiveExchange().equals(Exchanges.OANDA)) {
                    return;
                }

                // Bittrex and Bittrex US are excluded here because their stalls are handled by the
                // ticker staleness check.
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

        util.restartApplication();
    }

    public void staleCache() {

        if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
            Object object = repositoryService.getCacheByNameAndKey("ticker", "ALL");

            if (object != null) {

                LocalDateTime oneMinsAgo = Util.getDateTime().minusMinutes(1);
                LocalDateTime fiveMinsAgo = Util.getDateTime().minusMinutes(5);
                LocalDateTime tenMinsAgo = Util.getDateTime().minusMinutes(10);
                LocalDateTime dayAndfiveMinsAgo = Util.getDateTime().plusDays(1).minusMinutes(5);

                // A ticker time more than a day ahead is also treated as stale, in addition to the
                // age checks.
                if ((lastTickerUpdate.isAfter(Util.getDateTime()) && lastTickerUpdate.isBefore(dayAndfiveMinsAgo))
                        || lastTickerUpdate.isBefore(oneMinsAgo) || lastTickerUpdate.isBefore(fiveMinsAgo) || lastTickerUpdate.isBefore(tenMinsAgo)) {

                    String message = "It's been a while since the tickers updated, try restarting your bot";
                    // Users are told only when tickers are over 10 minutes old, at most once per
                    // 10 minutes, but the service reinitializes for any staleness.
                    if(lastTickerUpdate.isBefore(tenMinsAgo) && LogUtil.cachedLog("tickerfreeze", message, 10, log)) {
                        addNotification(message);
                        messagingService.sendMessage(MessagingPlatform.ALL, message, false);
                    }

                    initService(false);

                    if (getActiveExchange().equals(Exchanges.BITTREX) || getActiveExchange().equals(Exchanges.BITTREXUS)) {
                        try {
                            // Waits two minutes after reinitializing so the next check does not
                            // trigger again before the tickers can refresh.
                            TimeUnit.MINUTES.sleep(2);
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
    }

    public void cooldown(Logger logger) {

        // A rate-limit signal from the public client always imposes a 60 second pause from now,
        // overriding any shorter ban already set.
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

        // Preemptive throttling only applies when no ban is running and the exchange has a call
        // budget; e.g. KuCoin allows 80 calls per 10 seconds, Bittrex 45 calls per 60 seconds,
        // then pauses 10 or 30 seconds.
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

            if (!preemptive && !PublicAPIClient.slowDown) {
                LogUtil.cachedLog("COOLDOWN-B", "We got temp banned. Waiting until " + time.format(Util.getDateFormatter()), 1, logger);
            }

            try {
                // The sleep lasts until the ban expires; the check above guarantees the ban lies
                // in the future, so the difference is positive.
                long seconds = Math.abs(Util.getDateTimeSeconds() - weGotTimeBanned);

                TimeUnit.SECONDS.sleep(seconds);

                // The slow-down flag is cleared only after the full wait, so an interrupted sleep
                // leaves it set and the next call re-arms a fresh 60 second ban.
                if (PublicAPIClient.slowDown) {
                    PublicAPIClient.slowDown = false;
                }

            } catch (InterruptedException e) { }
        }
    }

}
