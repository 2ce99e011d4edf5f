/*
 * Builds Gson JSON payloads from balances, ticker prices, account settings and stored position
 * history, and exposes log files and a history spreadsheet as Spring Resources. getMiscData and
 * getStats are the main JSON entry points. getStats filters the volume-stats history to the active
 * market and hands the same sell and buy lists to setDailyStats (through setProStats) and to
 * setMonthlyStats, which each regroup them by date in the account's time-zone offset. Most values
 * are read at call time from injected services and from static fields on StaticUtil, EvmeRoService
 * and ConfigApi. The log and report methods write zip or xls files under relative logs and data
 * folders and return a Resource that points at the written file.
 */
package com.evmero.bot.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.SignalProvider;
import com.evmero.bot.models.StatsHolder;
import com.evmero.bot.models.VolumeStats;
import com.evmero.bot.models.stats.EQData;
import com.evmero.bot.models.stats.PositionHistoryData;
import com.evmero.bot.models.stats.ProfitablePairsData;
import com.evmero.bot.models.stats.ProfitablePairsSummary;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionSortDirection;
import com.evmero.bot.utils.constants.PositionSortType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class DataService {
    private static final Logger log = LogManager.getLogger(DataService.class);
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private DataLogService dataLogService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private ResourceLoader resourceLoader;
    @Autowired
    private Util util;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private StrategyCalculations strategyCalculations;
    @Autowired
    private PermissionsUtil permissionsUtil;
    @Autowired
    private ConfigApi configApi;

    /**
     * Read once when the class loads and reused unchanged in every getMiscData response.
     */
    private static final String version = Util.getVersion();

    /**
     * Returns one flat JsonObject that mixes work balances, reserved reversal funds, per-category
     * current values, the grand total, and display metadata such as version, market, exchange link
     * template, price data and time-zone offset. Each numeric value is computed afresh on every
     * call; nothing is cached between calls.
     */
    public JsonObject getMiscData() {
        String activeMarket = EvmeRoService.getActiveMarket();
        String sitename = appPropertiesUtil.getSitename();
        double startBalance = appPropertiesUtil.getStartBalance();
        double realBalance = evmeRoService.getBalanceForActiveMarket();

        double pairsBalance = runnerHelper.getWorkBalance(TradingFile.PAIRS);
        double DCABalance = runnerHelper.getWorkBalance(TradingFile.DCA);
        // Sums only NORMAL reversal positions, dividing each sold value by its leverage with a
        // floor of 1. For example, soldValue 200 at leverage 4 adds 50, while leverage 0.5 is
        // raised to 1 by max and adds the full 200.
        double reversalReservedBalance = repositoryService.getAllReversalPositions()
                .stream()
                .filter(e -> e.getType().equals(ReversalPositionType.NORMAL))
                .mapToDouble(e->e.getSoldValue() / e.getLeverage().max(BigDecimal.ONE).doubleValue())
                .sum();
        double totalPairsCurrentValue = util.getTotalPairsAndWatchmodeCurrentValue(true);
        double totalDCACurrentValue = util.getTotalDCACurrentValue(true);
        double totalPendingCurrentValue = util.getTotalPendingCurrentValue();
        double totalDustCurrentValue = util.getTotalDustCurrentValue();
        double totalExchangeCurrentValue = 0.0;
        // Outside test mode, a non-zero exchange-reported total replaces the per-category
        // breakdown. The four category values are zeroed and totalExchangeCurrentValue carries the
        // exchange figure, so the response holds either the breakdown or the exchange total, never
        // both.
        if (!EvmeRoService.isTestMode() && StaticUtil.totalCurrentValueEx != 0) {
            totalPairsCurrentValue = 0.0;
            totalDCACurrentValue = 0.0;
            totalPendingCurrentValue = 0.0;
            totalDustCurrentValue = 0.0;
            totalExchangeCurrentValue = StaticUtil.totalCurrentValueEx;
        }

        // A second balance read feeds the grand total, separately from realBalance above. The
        // blocked-for-TCV flag is passed on, so that total can differ from the one getStats
        // computes without the flag.
        double balance = evmeRoService.getBalanceForActiveMarket();
        double tcv = balance + util.getTotalCurrentValueExBalance(runnerHelper.isAnyBlockedForTCV());

        JsonObject misc = new JsonObject();
        misc.addProperty("pairsBalance", pairsBalance);
        misc.addProperty("DCABalance", DCABalance);
        misc.addProperty("reversalReservedBalance", reversalReservedBalance);
        misc.addProperty("realBalance", realBalance);
        misc.addProperty("startBalance", startBalance);
        misc.addProperty("totalPairsCurrentValue", totalPairsCurrentValue);
        misc.addProperty("totalDCACurrentValue", totalDCACurrentValue);
        misc.addProperty("totalPendingCurrentValue", totalPendingCurrentValue);
        misc.addProperty("totalDustCurrentValue", totalDustCurrentValue);
        misc.addProperty("totalExchangeCurrentValue", totalExchangeCurrentValue);
        misc.addProperty("totalCurrentValue", tcv);
        misc.addProperty("version", version);
        misc.addProperty("market", activeMarket);
        misc.addProperty("sitename", sitename);
        misc.addProperty("accountId", StaticUtil.accountId);
        misc.addProperty("exchangeUrl", getExchangeUrl());
        misc.addProperty("exchange", EvmeRoService.getActiveExchange().toString());
        // Adds the conversion-rate keys. It may return before adding the pair and percentage keys
        // when the pair has no ticker.
        addPriceData(misc);
        // The account offset arrives in seconds and is sent as a signed hh:mm string built by
        // convertOffset.
        misc.addProperty("timeZoneOffset", convertOffset(util.getTimeZoneOffset()));
        misc.addProperty("serverTime", Util.getDateTimeSeconds());

        return misc;
    }

    /**
     * Writes price-related properties into the given object in place. Both conversion-rate keys
     * are always present. The pair, price and percentage keys appear only when the tickers map
     * holds the pair chosen by the strategy. The custom percentage key appears only under the
     * extra conditions checked at the end.
     */
    private void addPriceData(JsonObject misc) {

        // Sets the default of 1 first so the key exists even without a conversion ticker. A later
        // addProperty with the same key replaces this value in the Gson object.
        misc.addProperty("priceDataUSDConversionRate", 1);
        Ticker priceConversionTicker = evmeRoService.getConversionMarket(EvmeRoService.getActiveMarket());
        if (priceConversionTicker != null) {
            misc.addProperty("priceDataUSDConversionRate", getTickerDisplayPrice(priceConversionTicker));
        }
        misc.addProperty("priceDataFiatConversionRate", StaticUtil.fiatExchangeRate);

        String currencyPair = strategyCalculations.getSomCurrencyPair(runnerHelper.getStrategyReader());
        // A pair missing from the tickers map ends the method here, before any subscription, so
        // none of the priceData pair keys are sent.
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        if (ticker == null) {
            return;
        }

        evmeRoService.subscribeTicker(currencyPair);
        // Starts from the ticker's own percentage change. For the one exchange tested next, it is
        // replaced by a trigger value computed over the given windows and divided by 100, the same
        // scaling applied to priceDataCustomPercChange below.
        double defaultPercentage = evmeRoService.getPercChange(ticker).doubleValue();
        if (EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            defaultPercentage = strategyCalculations.getSOMTriggerValue(currencyPair, 300, 288) / 100;
        }
        misc.addProperty("priceDataPair", currencyPair);
        misc.addProperty("priceDataPrice", getTickerDisplayPrice(ticker).doubleValue());
        misc.addProperty("priceDataPercChange", defaultPercentage);

        // An extra percentage is sent only when SOM_trigger_length is not the default 288 and the
        // computed value is finite and non-zero. For example, length 144 with a value of 2.5 adds
        // 0.025. Length 288 adds nothing, whatever the value.
        double percentChange = strategyCalculations.getSOMTriggerValue(runnerHelper.getStrategyReader());
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, "SOM_trigger_length", "288");
        if (length != 288 && !Double.isInfinite(percentChange) && !Double.isNaN(percentChange) && percentChange != 0) {
            misc.addProperty("priceDataCustomPercChange", percentChange / 100);
        }
    }

    /**
     * Picks the first strictly positive price in the order last, highest bid, lowest ask, and
     * falls back to zero. For example, a null last price and a bid of 0.5 return 0.5, while
     * all-null or all-zero prices return BigDecimal.ZERO.
     */
    private BigDecimal getTickerDisplayPrice(Ticker ticker) {
        if (isPositive(ticker.getLast())) {
            return ticker.getLast();
        } else if (isPositive(ticker.getHighestBid())) {
            return ticker.getHighestBid();
        } else if (isPositive(ticker.getLowestAsk())) {
            return ticker.getLowestAsk();
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Null-safe, and false for zero and negative values, so missing or empty ticker fields fall
     * through to the next candidate.
     */
    private boolean isPositive(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Produces three sections: basic from the static volume snapshots, extra from the filtered
     * history, and currentPositions from the log service. Both history lists are filtered to the
     * active market only, and each is sorted newest first before it is grouped.
     */
    public JsonObject getStats() {
        int timezoneOffset = util.getTimeZoneOffset();
        // Takes the current UTC instant and shifts it into the account offset, so the local date
        // used for grouping can differ from the UTC date. For example, with an offset of 3600,
        // 23:30 UTC falls on the next calendar day.
        LocalDateTime currentTimeOffset = LocalDateTime.ofInstant(Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .toInstant(), ZoneId.of("UTC"));
        OffsetDateTime time = currentTimeOffset.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timezoneOffset));

        // Keeps sell-history records whose type name matches case-insensitively and whose base
        // equals the active market. distinct relies on the equals of PositionHistoryData. The
        // result is ordered newest sold date first.
        List<PositionHistoryData> filteredSellMonitoringData = appPropertiesUtil.getVolumeStatsArray()
                .stream()
                .filter(e -> e.getHistoryType().equalsIgnoreCase(PositionHistoryType.SELL_HISTORY.name()))
                .filter(e -> e.getBase().equals(EvmeRoService.getActiveMarket()))
                .distinct()
                .sorted(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // Same filter for buy history, ordered by last bought date, newest first. These records
        // feed only the totalBuys counts.
        List<PositionHistoryData> filteredBuyMonitoringData = appPropertiesUtil.getVolumeStatsArray()
                .stream()
                .filter(e -> e.getHistoryType().equalsIgnoreCase(PositionHistoryType.BUY_HISTORY.name()))
                .filter(e -> e.getBase().equals(EvmeRoService.getActiveMarket()))
                .distinct()
                .sorted(Comparator.comparing(PositionHistoryData::getLastBoughtDate, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        double startBalance = appPropertiesUtil.getStartBalance();

        JsonObject object = new JsonObject();
        object.add("basic", setStats());

        // The full version shows 30 days and every month. Otherwise 7 days are shown and the
        // monthly list is cut to this month and last month.
        int totalDaysAgo = 30;
        boolean onlyThisMonth = false;
        if (!ConfigApi.isFullVersion()) {
            totalDaysAgo = 7;
            onlyThisMonth = true;
        }
        // Recomputed here without the blocked-for-TCV flag that getMiscData passes. setDailyStats
        // writes this value onto the newest TCV row.
        double tcv = evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance();
        object.add("extra", setProStats(time,
                startBalance,
                tcv,
                totalDaysAgo,
                onlyThisMonth,
                filteredSellMonitoringData,
                filteredBuyMonitoringData));
        object.add("currentPositions", setCurrentPositions());
        return object;
    }

    /**
     * Thin public entry point. All work happens in setSettings.
     */
    public JsonObject getProperties(HttpServletRequest request, SessionType sessionType) {
        return setSettings(request, sessionType);
    }

    /**
     * Formats whole hours and leftover minutes of the absolute value and prefixes a minus for
     * negative input. For example, -19800 seconds gives 5 hours and 330 - 300 = 30 minutes, so
     * "-05:30"; 0 gives "00:00". Seconds below a minute are dropped. Locale.US keeps the digits
     * ASCII.
     */
    private String convertOffset(int seconds) {
        String offset = String.format(
                Locale.US,
                "%02d:%02d",
                TimeUnit.SECONDS.toHours(Math.abs(seconds)),
                TimeUnit.SECONDS.toMinutes(Math.abs(seconds)) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(Math.abs(seconds)))
        );
        if (seconds < 0) {
            return "-" + offset;
        }
        return offset;
    }

    /**
     * Returns a link template in which %c and %b are left unreplaced. A configured custom template
     * wins when it holds at least one placeholder; otherwise the active exchange picks a built-in
     * template.
     */
    private String getExchangeUrl() {
        String customUrl = appPropertiesUtil.getExchangeUrl();
        // A non-blank custom value that holds neither placeholder is logged through
        // LogUtil.cachedLog under the exchangeUrl key, and the built-in template for the exchange
        // is used instead.
        if (StringUtils.isNotBlank(customUrl)) {
            if (customUrl.contains("%c") || customUrl.contains("%b")) {
                return customUrl;
            }
            LogUtil.cachedLog("exchangeUrl", "exchangeUrl must contain %c and %b", 15, log);
        }

        Exchanges exchange = EvmeRoService.getActiveExchange();
        // Several branches vary on the testnet setting or on the SIGNAL license type, returning a
        // charting link in the SIGNAL case. The listed unsupported constants, EMPTY and any
        // unknown exchange return an empty string.
        switch (exchange) {
            case BITTREX:
            case BITTREXUS:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bittrex.com/Market/Index?MarketName=%b-%c";
                } else if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BITTREX:%c%b";
                }
                return "https://bittrex.com/Market/Index?MarketName=%b-%c";
            case POLONIEX:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=POLONIEX:%c%b";
                }
                return "https://www.poloniex.com/exchange#%b_%c";
            case BINANCE:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BINANCE:%c%b";
                }
                return "https://www.binance.com/en/trade/pro/%c_%b";
            case KRAKENSPOT:
                return "https://www.tradingview.com/chart/?symbol=BINANCE:%c%b";
            case KRAKENFUTURES:
            case KRAKENFUTURESCOIN:
                return "https://futures.kraken.com/trade/%c%b";
            case BINANCEUS:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BINANCE:%c%b";
                }
                return "https://www.binance.us/en/trade/pro/%c_%b";
            case BINANCEFUTURES:
                return "https://www.binance.com/en/futures/%c%b";
            case BINANCEFUTURESCOIN:
                // This branch has no placeholders. The lower-cased active market is formatted into
                // the path, so a market of ABC gives a path ending in abcusd_perpetual.
                return String.format(Locale.US, "https://www.binance.com/en/delivery/%susd_perpetual", EvmeRoService.getActiveMarket().toLowerCase(Locale.ROOT));
            case KUCOIN:
                return "https://trade.kucoin.com/%c-%b";
            case KUCOINFUTURES:
                // The literal %c is passed as a format argument rather than as part of the
                // pattern, so String.format leaves it as text. Only the coin placeholder remains.
                // For example, market XYZ yields a path ending in %cXYZ.
                return String.format(Locale.US, "https://futures.kucoin.com/trade/%s", "%c" + EvmeRoService.getActiveMarket());
            case HUOBI:
                return "https://www.hbg.com/en-us/exchange/%c_%b/";
            case HUOBIUS:
                return "https://www.huobi.com/markets/?symbols=%c_%b";
            case HUOBIFUTURES:
                return "https://futures.huobi.com/en-us/linear_swap/exchange/#contract_code=%c-%b&contract_type=swap&type=cross";
            case HUOBIFUTURESISOLATED:
                return "https://futures.huobi.com/en-us/linear_swap/exchange/#contract_code=%c-%b&contract_type=swap&type=isolated";
            case HUOBIFUTURESCOIN:
                return "https://futures.huobi.com/en-us/swap/exchange/#symbol=%b";
            case BITMEX:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BITMEX:%c%b";
                }
                return "https://www.bitmex.com/app/trade/%b%c";
            case BITPANDA:
                return "https://exchange.bitpanda.com/%c_%b";
            case BYBITSPOT:
                return "https://www.bybit.com/trade/spot/%c/%b";
            case BYBIT:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bybit.com/app/exchange/%b%c";
                }
                return "https://bybit.com/app/exchange/%b%c";
            case BYBITFUTURES:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bybit.com/trade/usdt/%c%b";
                }
                return "https://bybit.com/trade/usdt/%c%b";
            case COINBASEPRO:
                return "https://pro.coinbase.com/trade/%c-%b";
            case OANDA:
                return "https://www.oanda.com/us-en/trading/instruments/%c/";
            case BITHUMB:
                return "https://www.bithumb.com/react/trade/order/%c-%b";
            // These constants, EMPTY and any value not listed share the empty result.
            case BLOFINSPOTCOPY:
            case BLOFINFUTURES:
            case BLOFINFUTURESCOPY:
            case EMPTY:
            default:
                return "";
        }
    }

    /**
     * Builds the settings object for the caller's session: mode flags, role and permissions,
     * appearance, config lists, license and limits, exchange capabilities, margin figures, and
     * optional base URL and trend data.
     */
    private JsonObject setSettings(HttpServletRequest request, SessionType sessionType) {
        JsonObject settingsObject = new JsonObject();
        // Read only for the passwordSet flag below.
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        settingsObject.addProperty("sellOnlyMode", appPropertiesUtil.isGlobalSOM());
        settingsObject.addProperty("globalTradingEnabled", appPropertiesUtil.isGlobalTradingEnabled());
        // Checked in the order admin, monitor, support, so a session matching several roles gets
        // the first letter that matches. "-" means none matched.
        String role = "-";
        if (permissionsUtil.isAdmin(sessionType)) {
            role = "A";
        } else if (permissionsUtil.isMonitor(sessionType)) {
            role = "M";
        } else if (permissionsUtil.isSupport(sessionType)) {
            role = "S";
        }
        // Config and shutdown controls are enabled only for the A and S roles. Monitor sessions
        // get both flags false.
        boolean enableConfig = role.equals("A") || role.equals("S");
        boolean enableShutdown = role.equals("A") || role.equals("S");
        settingsObject.addProperty("role", role);
        settingsObject.addProperty("enableConfig", enableConfig);
        settingsObject.addProperty("enableShutdown", enableShutdown);
        settingsObject.addProperty("passwordSet", permissionsUtil.isPasswordSet(generalDataEntity));
        settingsObject.addProperty("language", appPropertiesUtil.getLanguage());
        settingsObject.addProperty("currency", appPropertiesUtil.getCurrency());
        settingsObject.addProperty("skin", appPropertiesUtil.getSkin());
        settingsObject.addProperty("testMode", EvmeRoService.isTestMode());
        settingsObject.addProperty("invalidApiCredentials", StaticUtil.invalidApiCredentials);
        settingsObject.addProperty("testModePrivateApiCredentialsInvalid", evmeRoService.hasInvalidTestModePrivateApiCredentials());
        settingsObject.addProperty("shorting", EvmeRoService.isShorting());
        settingsObject.addProperty("margin", appPropertiesUtil.isMarginTrading());
        settingsObject.addProperty("testnet", appPropertiesUtil.isTestNet());
        settingsObject.addProperty("activeConfig", ConfigApi.getSelectedConfig());

        // The config names are serialized to a JSON string and stored as a string property, so
        // clients must parse the value a second time. They are sorted case-insensitively using
        // Locale.ROOT.
        settingsObject.addProperty("availableConfigs", GsonHolder.gson().toJson(ConfigApi.getAvailableConfigs().stream()
                .sorted(Comparator.comparing(e -> e.toLowerCase(Locale.ROOT))).collect(Collectors.toList())));
        // Provider names use natural String order, which is case-sensitive, unlike the config list
        // above.
        settingsObject.addProperty("availableSignalProviders", GsonHolder.gson().toJson(configApi.getMySignalProviders()
                .stream()
                .map(SignalProvider::getName)
                .sorted()
                .collect(Collectors.toList())));
        // These three lists are double-encoded the same way, as JSON strings inside the object.
        settingsObject.addProperty("publicConfigs", GsonHolder.gson().toJson(ConfigApi.getPublicConfigs()));
        settingsObject.addProperty("myPublicConfigs", GsonHolder.gson().toJson(ConfigApi.getMyPublicConfigs()));
        settingsObject.addProperty("myProducts", GsonHolder.gson().toJson(ConfigApi.getMyProducts()));

        settingsObject.addProperty("isAllowedToPublish", ConfigApi.isAllowedToPublish());
        settingsObject.addProperty("maxConfigsAllowed", ConfigApi.getMaxConfigsAllowed());

        settingsObject.addProperty("licenseType", ConfigApi.getLicenseType().name());
        settingsObject.addProperty("upTime", evmeRoService.getUpTime().toString());
        settingsObject.addProperty("port", appPropertiesUtil.getPort());
        settingsObject.addProperty("sslEnabled", appPropertiesUtil.isSslEnabled());
        settingsObject.addProperty("displayAdvancedStats", appPropertiesUtil.isDisplayAdvancedStats());
        settingsObject.addProperty("displayFullVersion", ConfigApi.isFullVersion());
        settingsObject.addProperty("displayButtons", appPropertiesUtil.isDisplayButtons());

        settingsObject.addProperty("tickerDiagnosticsEnabled", appPropertiesUtil.isTickerDiagnosticsEnabled());

        settingsObject.addProperty("isMarketOrderSupported", evmeRoService.hasMarketOrderSupport());
        settingsObject.addProperty("isLeverageExchange", EvmeRoService.isLeverageExchange());
        settingsObject.addProperty("hasTestNet", EvmeRoService.hasTestNet(EvmeRoService.getActiveExchange()));
        settingsObject.addProperty("hasTestMode", EvmeRoService.hasTestMode(EvmeRoService.getActiveExchange()));
        // True whenever a feeder location is configured. The directory itself is not checked here.
        settingsObject.addProperty("isPTFeederEnabled", StringUtils.isNotBlank(appPropertiesUtil.getPTFeederLocation()));
        settingsObject.addProperty("isForexExchange", EvmeRoService.isForexExchange());
        settingsObject.addProperty("accountLeverage", StaticUtil.accountLeverage);
        settingsObject.addProperty("marginUsed", evmeRoService.getMarginUsed());
        settingsObject.addProperty("marginAvailable", evmeRoService.getMarginAvailable());
        settingsObject.addProperty("totalPasses", StaticUtil.totalPasses);

        settingsObject.addProperty("pairSeparator", StaticUtil.separator);
        // Any exception while deriving the base URL is swallowed, and the baseUrl key is simply
        // left out of the response.
        try {
            settingsObject.addProperty("baseUrl", util.getBaseUrl(request));
        } catch (Exception e) {
        }

        // Both trend keys are added only when trend data has been set.
        if (StaticUtil.currentTrendData != null) {
            settingsObject.addProperty("currentTrend", StaticUtil.currentTrendData.getTrend().name());
            settingsObject.addProperty("currentTrendValues", StaticUtil.currentTrendData.getValues());
        }
        return settingsObject;
    }

    /**
     * Bundles daily, cumulative PnL, TCV, monthly, sale distribution, profitable pairs, DCA count,
     * average duration and DD data into one object.
     */
    private JsonObject setProStats(OffsetDateTime time, double startBalance, double tcv, int totalDaysToShow, boolean limitedMonths, List<PositionHistoryData> filteredSellMonitoringData, List<PositionHistoryData> filteredBuyMonitoringData) {
        JsonObject jsonObject = new JsonObject();
        // setDailyStats returns three arrays at once through StatsHolder, because all three are
        // derived in the same pass over the sell list.
        StatsHolder statsHolder = setDailyStats(time, startBalance, tcv, totalDaysToShow, filteredSellMonitoringData, filteredBuyMonitoringData);
        jsonObject.add("dailyStats", statsHolder.getDailyStats());
        jsonObject.add("dailyPNLStats", statsHolder.getDailyPnLStats());
        jsonObject.add("dailyTCVStats", statsHolder.getDailyTCVStats());
        // The DD map is converted directly to a JSON tree, so its shape matches whatever the map
        // holds.
        jsonObject.add("DDStats", GsonHolder.gson().toJsonTree(appPropertiesUtil.getTCVDataMap()));
        // Receives the same sell list, which setDailyStats has already sorted in place.
        // setMonthlyStats sorts it again.
        jsonObject.add("monthlyStats", setMonthlyStats(time, limitedMonths, filteredSellMonitoringData, filteredBuyMonitoringData));

        JsonArray saleDistributionArray = new JsonArray();
        // Strategy keys that are missing from StaticUtil.allowedStrategies are folded into a
        // single OTHER entry. Each value is the size of that key's list. For example, keys a with
        // 3 items and b with 2, where only a is allowed, give a's display name with 3 and OTHER
        // with 2.
        int othersCount = 0;
        for (Map.Entry<String, List<Integer>> entry : appPropertiesUtil.getSalesDistributionMap().entrySet()) {
            JsonObject sbObject = new JsonObject();
            if (StaticUtil.allowedStrategies.get(entry.getKey()) == null) {
                othersCount = othersCount + entry.getValue().size();
                continue;
            }
            sbObject.addProperty("name", StaticUtil.allowedStrategies.get(entry.getKey()));
            sbObject.addProperty("value", entry.getValue().size());
            saleDistributionArray.add(sbObject);
        }
        if (othersCount > 0) {
            JsonObject sbObject = new JsonObject();
            sbObject.addProperty("name", "OTHER");
            sbObject.addProperty("value", othersCount);
            saleDistributionArray.add(sbObject);
        }
        jsonObject.add("saleDistribution", saleDistributionArray);

        // These counters run across every pair, so averageTradeDuration below is a mean over all
        // sales rather than a mean of per-pair means.
        int totalDurationCounter = 0;
        long totalDuration = 0;
        List<ProfitablePairsSummary> profitablePairsSummaryList = new ArrayList<>();
        // A TreeMap, so the DCA counts come out ordered by ascending bought-times.
        Map<Integer, Integer> dcaCountMap = new TreeMap<>();
        for (Map.Entry<String, Set<ProfitablePairsData>> entry : appPropertiesUtil.getProfitablePairsDataMap().entrySet()) {
            double totalProfit = 0;
            for (ProfitablePairsData profitablePairsData : entry.getValue()) {
                totalProfit = totalProfit + profitablePairsData.getProfitCurrency();
                // Counts sales per bought-times value. Three sales bought 1, 1 and 3 times give
                // the entries 1 with 2 and 3 with 1.
                int totalDCA = dcaCountMap.getOrDefault(profitablePairsData.getBoughtTimes(), 0) + 1;
                dcaCountMap.put(profitablePairsData.getBoughtTimes(), totalDCA);
                totalDuration = totalDuration + profitablePairsData.getTradeDuration();
                totalDurationCounter = totalDurationCounter + 1;
            }
            // soldTimes is the size of the pair's set, so sales that compare equal in that set
            // count once.
            profitablePairsSummaryList.add(new ProfitablePairsSummary(entry.getKey(), totalProfit, entry.getValue().size()));
        }
        JsonObject profitablePairsObject = new JsonObject();
        // Sorted by total profit, highest first. The Gson object keeps insertion order, so the
        // pair keys below keep this ranking.
        profitablePairsSummaryList.sort(Comparator.comparing(ProfitablePairsSummary::getProfitCurrency, Comparator.reverseOrder()));
        for (ProfitablePairsSummary summary : profitablePairsSummaryList) {
            JsonObject sbObject = new JsonObject();
            sbObject.addProperty("coin", summary.getCurrencyPair());
            sbObject.addProperty("profitCurrency", summary.getProfitCurrency());
            sbObject.addProperty("soldTimes", summary.getSoldTimes());
            // Average profit per sale. For example, a total of 9 over 3 sales gives 3 before
            // fixDoubleValue is applied.
            sbObject.addProperty("avg", DoubleUtil.fixDoubleValue((summary.getProfitCurrency() / summary.getSoldTimes())));
            profitablePairsObject.add(summary.getCurrencyPair(), sbObject);
        }
        jsonObject.add("profitablePairs", profitablePairsObject);

        JsonArray dcaCountArray = new JsonArray();
        for (Map.Entry<Integer, Integer> entry : dcaCountMap.entrySet()) {
            JsonObject sbObject = new JsonObject();
            sbObject.addProperty("name", entry.getKey());
            sbObject.addProperty("value", entry.getValue());
            dcaCountArray.add(sbObject);
        }
        jsonObject.add("dcaCount", dcaCountArray);

        // Each DD entry is wrapped as a single-member object, producing an array of one-key
        // objects rather than one object.
        JsonArray statsDDArray = new JsonArray();
        appPropertiesUtil.getStatsDDMap().forEach((key, value) -> {
            JsonObject pairObject = new JsonObject();
            pairObject.add(key, value);
            statsDDArray.add(pairObject);
        });
        // Stays 0 when no sales exist. Durations of 100, 200 and 600 average to 300.
        double averageDuration = 0;
        if (totalDurationCounter > 0) {
            averageDuration = (double) totalDuration / (double) totalDurationCounter;
        }
        jsonObject.addProperty("averageTradeDuration", averageDuration);
        jsonObject.add("statsDDData", statsDDArray);

        return jsonObject;
    }

    /**
     * Groups sales into per-day rows in the account offset, newest first. It then derives
     * cumulative PnL oldest first and a TCV series whose empty days carry forward the last known
     * value. The caller's sell list is sorted in place here.
     */
    private StatsHolder setDailyStats(OffsetDateTime time, double startBalance, double tcv, int totalDaysToShow, List<PositionHistoryData> filteredSellMonitoringData, List<PositionHistoryData> filteredBuyMonitoringData) {
        // Insertion-ordered, newest date first. Re-putting an existing date replaces the value but
        // keeps its original position.
        Map<LocalDate, JsonObject> dailyData = new LinkedHashMap<>();
        // Date-ordered ascending, which the carry-forward fill at the end depends on.
        Map<LocalDate, JsonObject> dailyTCVData = new TreeMap<>();

        LocalDate currentDate = time.toLocalDate();

        // The scan below requires newest-first order, because it closes a bucket whenever the date
        // changes.
        filteredSellMonitoringData.sort(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()));
        if (filteredSellMonitoringData.size() > 0) {
            // After the sort, the last element is the oldest sale, and it marks how far back the
            // zero rows reach.
            PositionHistoryData data = filteredSellMonitoringData.get(filteredSellMonitoringData.size() - 1);
            LocalDate lastDate = Util.getDateWithOffset(time.getOffset(), data.getSoldDate()).toLocalDate();
            // Pre-fills a zero row for every date from today back to, but not including, the
            // oldest sale date. Days without sales therefore still appear. The oldest date itself
            // is written by the final put after the scan.
            for (LocalDate tempDate = LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth()); tempDate.isAfter(lastDate); tempDate = tempDate.minusDays(1)) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("date", tempDate.getDayOfMonth() + "-" + tempDate.getMonthValue() + "-" + tempDate.getYear());
                jsonObject.addProperty("dateEpoch", tempDate.toEpochDay());
                jsonObject.addProperty("totalSales", 0);
                jsonObject.addProperty("totalBuys", 0);
                jsonObject.addProperty("totalBoughtCost", 0.0);
                jsonObject.addProperty("totalSoldValue", 0.0);
                jsonObject.addProperty("totalProfitCurrency", 0.0);
                jsonObject.addProperty("totalEQProfitCurrency", 0.0);
                jsonObject.addProperty("avgProfit", 0.0);
                jsonObject.addProperty("avgGrowth", 0.0);
                dailyData.put(tempDate, jsonObject);

                JsonObject tcvJsonObject = new JsonObject();
                tcvJsonObject.addProperty("date", tempDate.getDayOfMonth() + "-" + tempDate.getMonthValue() + "-" + tempDate.getYear());
                tcvJsonObject.addProperty("dateEpoch", tempDate.toEpochDay());
                tcvJsonObject.addProperty("minTCV", 0);
                tcvJsonObject.addProperty("TCV", 0);
                dailyTCVData.put(tempDate, tcvJsonObject);
            }
        }

        int totalSales = 0;
        double totalBoughtCost = 0;
        double totalSoldValue = 0;
        double totalProfitBtc = 0;
        double minTCV = 0;
        double lastTCV = 0;
        double totalProfitEQ = 0;

        // Walks sales newest first and accumulates totals while each sale falls on currentDate. On
        // a date change, it writes the finished bucket and starts a new one with the current sale.
        for (PositionHistoryData sellMonitoringData : filteredSellMonitoringData) {
            EQData eqData = null;
            // EQ data is looked up by concatenating the sold and EQ order numbers, and only when
            // an EQ order number is present. A missing entry contributes nothing.
            if (StringUtils.isNotBlank(sellMonitoringData.getEqOrderNumber())) {
                Map<String, EQData> eqDataMap = appPropertiesUtil.getEqDataMap();
                eqData = eqDataMap.get(sellMonitoringData.getSoldOrderNumber() + sellMonitoringData.getEqOrderNumber());
            }

            // For the two exchanges tested next, the cost is recomputed from sold amount, average
            // price, side and conversion factor instead of using the stored total. Only the daily
            // stats use this figure; the monthly stats use getTotalCost.
            double calculatedBoughtCost = sellMonitoringData.getTotalCost();
            if (EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT)) {
                calculatedBoughtCost = EvmeRoService.calculateCostPrice(sellMonitoringData.getCurrencyPair(),
                        BigDecimal.valueOf(sellMonitoringData.getSoldAmount()),
                        BigDecimal.valueOf(sellMonitoringData.getAvgPrice()),
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        sellMonitoringData.isShorting(),
                        sellMonitoringData.getConversionFactor()).doubleValue();

            }

            // currentDate starts as today, so sales on today's date accumulate first.
            if (Util.getDateWithOffset(time.getOffset(), sellMonitoringData.getSoldDate()).toLocalDate().isEqual(currentDate)) {
                totalSales++;
                totalBoughtCost = totalBoughtCost + calculatedBoughtCost;
                totalSoldValue = totalSoldValue + sellMonitoringData.getSoldValue();
                totalProfitBtc = totalProfitBtc + sellMonitoringData.getProfitCurrency();
                if (eqData != null) {
                    totalProfitEQ += eqData.getEqProfitCurrency();
                }

                // The first sale in a bucket sets minTCV even when its tcv is 0. After that, only
                // a smaller positive tcv replaces it. For example, tcv 1000 and then 900 leave
                // 900.
                minTCV = (minTCV == 0 || (sellMonitoringData.getTcv() > 0 && sellMonitoringData.getTcv() < minTCV))
                        ? sellMonitoringData.getTcv() : minTCV;
                // Scanning newest first, this ends holding the positive tcv of the earliest sale
                // that day. avgGrowth divides by it: profits 5 and 4 on 900 give 1.0 percent.
                lastTCV = (sellMonitoringData.getTcv() > 0) ? sellMonitoringData.getTcv() : lastTCV;
            } else {
                // Closes the bucket for currentDate. When the newest sale is not from today, this
                // first write produces a zero-sales row for today.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
                jsonObject.addProperty("dateEpoch", currentDate.toEpochDay());
                jsonObject.addProperty("totalSales", totalSales);
                jsonObject.addProperty("totalBuys", 0);
                jsonObject.addProperty("totalBoughtCost", totalBoughtCost);
                jsonObject.addProperty("totalSoldValue", totalSoldValue);
                jsonObject.addProperty("totalProfitCurrency", totalProfitBtc);
                jsonObject.addProperty("totalEQProfitCurrency", totalProfitEQ);

                // Profit as a percentage of bought cost. For example, 9 profit on 300 cost gives
                // 3.0.
                double profit = (totalProfitBtc / totalBoughtCost) * 100;
                jsonObject.addProperty("avgProfit", DoubleUtil.fixDoubleValue(profit));
                jsonObject.addProperty("avgGrowth", DoubleUtil.fixDoubleValue((totalProfitBtc / lastTCV) * 100));
                dailyData.put(LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth()), jsonObject);

                JsonObject tcvJsonObject = new JsonObject();
                tcvJsonObject.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
                tcvJsonObject.addProperty("dateEpoch", currentDate.toEpochDay());
                tcvJsonObject.addProperty("minTCV", minTCV);
                tcvJsonObject.addProperty("TCV", minTCV);
                // The TCV row for a closed day uses the day's smallest tcv for both fields.
                dailyTCVData.put(currentDate, tcvJsonObject);

                // Jumps to the new sale's date. Any dates in between keep their pre-filled zero
                // rows.
                currentDate = Util.getDateWithOffset(time.getOffset(), sellMonitoringData.getSoldDate()).toLocalDate();

                // Restarts the totals with the current sale rather than zero, because that sale
                // belongs to the new bucket.
                totalSales = 1;
                totalBoughtCost = calculatedBoughtCost;
                totalSoldValue = sellMonitoringData.getSoldValue();
                totalProfitBtc = sellMonitoringData.getProfitCurrency();
                totalProfitEQ = eqData != null ? eqData.getEqProfitCurrency() : 0;
                minTCV = sellMonitoringData.getTcv();
                lastTCV = minTCV;
            }
        }
        // Writes the last open bucket, which is the oldest sale date, or today with zero totals
        // when the list is empty.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
        jsonObject.addProperty("dateEpoch", currentDate.toEpochDay());
        jsonObject.addProperty("totalSales", totalSales);
        jsonObject.addProperty("totalBuys", 0);
        jsonObject.addProperty("totalBoughtCost", totalBoughtCost);
        jsonObject.addProperty("totalSoldValue", totalSoldValue);
        jsonObject.addProperty("totalProfitCurrency", totalProfitBtc);
        jsonObject.addProperty("totalEQProfitCurrency", totalProfitEQ);
        double profit = (totalProfitBtc / totalBoughtCost) * 100;
        jsonObject.addProperty("avgProfit", DoubleUtil.fixDoubleValue(profit));
        jsonObject.addProperty("avgGrowth", DoubleUtil.fixDoubleValue((totalProfitBtc / lastTCV) * 100));
        dailyData.put(LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth()), jsonObject);
        // Inserting each row at index 0 reverses the newest-first map, so cumulative sums run
        // oldest to newest. For example, daily profits 2, -1 and 3 give 2, 1 and 4.
        List<JsonObject> dailyDataTmpList = new ArrayList<>();
        dailyData.forEach((key, value) -> dailyDataTmpList.add(0, value));
        StatsHolder statsHolder = new StatsHolder();
        JsonArray cumulativePnLArray = new JsonArray();
        double cumulativeProfitBtc = 0;
        double cumulativeProfitEQ = 0;
        int cumulativeProfitOrder = 0;
        // Runs over every date in the map, not only the trimmed window, so cumulative values
        // include profit from before the displayed range.
        for (JsonObject object : dailyDataTmpList) {
            cumulativeProfitBtc = cumulativeProfitBtc + object.get("totalProfitCurrency").getAsDouble();
            cumulativeProfitEQ = cumulativeProfitEQ + object.get("totalEQProfitCurrency").getAsDouble();

            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("date", object.get("date").getAsString());
            jsonObject1.addProperty("dateEpoch", object.get("dateEpoch").getAsString());
            jsonObject1.addProperty("cumulativeProfitCurrency", cumulativeProfitBtc);
            jsonObject1.addProperty("cumulativeEQProfitCurrency", cumulativeProfitEQ);
            cumulativeProfitOrder += 1;
            jsonObject1.addProperty("order", cumulativeProfitOrder);
            cumulativePnLArray.add(jsonObject1);
        }
        statsHolder.setDailyPnLStats(cumulativePnLArray);

        // Adds an empty TCV row for the oldest bucket date. It is later filled from startBalance,
        // from a carried-forward value, or left at 0.
        JsonObject tcvJsonObject = new JsonObject();
        tcvJsonObject.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
        tcvJsonObject.addProperty("dateEpoch", currentDate.toEpochDay());
        tcvJsonObject.addProperty("minTCV", 0);
        tcvJsonObject.addProperty("TCV", 0);
        dailyTCVData.put(currentDate, tcvJsonObject);

        // Counts buys per local date in the same offset as the sales.
        Map<LocalDate, Integer> dailyBuyData = new LinkedHashMap<>();
        for (PositionHistoryData buyMonitoringData : filteredBuyMonitoringData) {
            LocalDate date = Util.getDateWithOffset(time.getOffset(), buyMonitoringData.getLastBoughtDate()).toLocalDate();
            int total = dailyBuyData.getOrDefault(date, 0) + 1;
            dailyBuyData.put(date, total);
        }

        JsonArray jsonArray = new JsonArray();
        // Rows dated before this day are dropped and rows on it are kept, so up to totalDaysToShow
        // + 1 rows are returned. For example, with 30 days shown and today the 31st, rows from the
        // 1st are kept.
        LocalDate xDaysAgo = Util.getDateTime().minusDays(totalDaysToShow).toLocalDate();
        int sortOrder = 0;
        for (Map.Entry<LocalDate, JsonObject> entry : dailyData.entrySet()) {
            if (entry.getKey().isBefore(xDaysAgo)) {
                continue;
            }
            // Only rows that survive the trim receive buy counts. Buys on dates with no row are
            // not added.
            if (dailyBuyData.containsKey(entry.getKey())) {
                entry.getValue().addProperty("totalBuys", dailyBuyData.get(entry.getKey()));
            }
            // order starts at 1 for the newest row, following the map's newest-first insertion.
            entry.getValue().addProperty("order", ++sortOrder);
            jsonArray.add(entry.getValue());
        }
        statsHolder.setDailyStats(jsonArray);

        // With a start balance configured, the oldest TCV date is overwritten so the series begins
        // at that balance.
        if (startBalance > 0) {
            LocalDate lowest = dailyTCVData.keySet().stream().min(LocalDate::compareTo).orElse(Util.getDateTime().toLocalDate());
            tcvJsonObject = new JsonObject();
            tcvJsonObject.addProperty("date", lowest.getDayOfMonth() + "-" + lowest.getMonthValue() + "-" + lowest.getYear());
            tcvJsonObject.addProperty("dateEpoch", lowest.toEpochDay());
            tcvJsonObject.addProperty("minTCV", startBalance);
            tcvJsonObject.addProperty("TCV", startBalance);
            dailyTCVData.put(lowest, tcvJsonObject);
        }

        // The newest TCV date is always overwritten with the current total passed in. When the map
        // is empty, this falls back to today.
        LocalDate highest = dailyTCVData.keySet().stream().max(LocalDate::compareTo).orElse(Util.getDateTime().toLocalDate());
        JsonObject tcvObject = new JsonObject();
        tcvObject.addProperty("date", highest.getDayOfMonth() + "-" + highest.getMonthValue() + "-" + highest.getYear());
        tcvObject.addProperty("dateEpoch", highest.toEpochDay());
        tcvObject.addProperty("minTCV", tcv);
        tcvObject.addProperty("TCV", tcv);
        dailyTCVData.put(highest, tcvObject);

        JsonArray tcvJsonArray = new JsonArray();
        int sortOrderTcv = 0;
        double lastMinTCV = 0;
        double lastStoredTCV = 0;
        // Walks TCV rows oldest first. A row whose TCV is 0 takes the last non-zero minTCV and TCV
        // seen. For example, 500, 0 and 520 become 500, 500 and 520. A leading zero row stays 0.
        for (Map.Entry<LocalDate, JsonObject> entry : dailyTCVData.entrySet()) {
            if (entry.getValue().get("TCV").getAsDouble() == 0) {
                entry.getValue().addProperty("minTCV", lastMinTCV);
                entry.getValue().addProperty("TCV", lastStoredTCV);
            } else {
                lastMinTCV = entry.getValue().get("minTCV").getAsDouble();
                lastStoredTCV = entry.getValue().get("TCV").getAsDouble();
            }
            entry.getValue().addProperty("order", ++sortOrderTcv);
            tcvJsonArray.add(entry.getValue());
        }
        statsHolder.setDailyTCVStats(tcvJsonArray);
        return statsHolder;
    }

    /**
     * Same bucketing as the daily stats but keyed by YearMonth, with no TCV series. In limited
     * mode, only this month and last month are returned.
     */
    private JsonArray setMonthlyStats(OffsetDateTime time, boolean limitedMonths, List<PositionHistoryData> filteredSellMonitoringData, List<PositionHistoryData> filteredBuyMonitoringData) {
        Map<YearMonth, JsonObject> monthlyData = new LinkedHashMap<>();

        LocalDate currentDate = time.toLocalDate();

        filteredSellMonitoringData.sort(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()));
        if (filteredSellMonitoringData.size() > 0) {
            PositionHistoryData data = filteredSellMonitoringData.get(filteredSellMonitoringData.size() - 1);
            LocalDate lastDate = Util.getDateWithOffset(time.getOffset(), data.getSoldDate()).toLocalDate();
            // Pre-fills zero rows by stepping back one month at a time from today's date while it
            // is still after the oldest sale date.
            for (LocalDate tempDate = LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth()); tempDate.isAfter(lastDate); tempDate = tempDate.minusMonths(1)) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("month", tempDate.getMonthValue() + "-" + tempDate.getYear());
                jsonObject.addProperty("totalSales", 0);
                jsonObject.addProperty("totalBuys", 0);
                jsonObject.addProperty("totalBoughtCost", 0.0);
                jsonObject.addProperty("totalSoldValue", 0.0);
                jsonObject.addProperty("totalProfitCurrency", 0.0);
                monthlyData.put(YearMonth.from(tempDate), jsonObject);
            }
        }

        int totalSales = 0;
        double totalBoughtCost = 0;
        double totalSoldValue = 0;
        double totalProfitBtc = 0;
        // Holds the most recent positive tcv seen during the current month's scan, and is reset to
        // 0 when a new month opens. Growth is reported as 0 while it stays 0.
        double startTCV = 0;

        for (PositionHistoryData sellMonitoringData : filteredSellMonitoringData) {
            LocalDate soldDate = Util.getDateWithOffset(time.getOffset(), sellMonitoringData.getSoldDate()).toLocalDate();
            // Compares year and month only, so sales on any day of the same month share a bucket.
            if (YearMonth.from(soldDate).equals(YearMonth.from(currentDate))) {
                totalSales++;
                totalBoughtCost = totalBoughtCost + sellMonitoringData.getTotalCost();
                totalSoldValue = totalSoldValue + sellMonitoringData.getSoldValue();
                totalProfitBtc = totalProfitBtc + sellMonitoringData.getProfitCurrency();
                startTCV = (sellMonitoringData.getTcv() > 0) ? sellMonitoringData.getTcv() : startTCV;
            } else {
                // Writes the finished month. A put on an already pre-filled YearMonth keeps that
                // entry's original position.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("month", currentDate.getMonthValue() + "-" + currentDate.getYear());
                jsonObject.addProperty("totalSales", totalSales);
                jsonObject.addProperty("totalBuys", 0);
                jsonObject.addProperty("totalBoughtCost", totalBoughtCost);
                jsonObject.addProperty("totalSoldValue", totalSoldValue);
                jsonObject.addProperty("totalProfitCurrency", totalProfitBtc);
                double profit = (totalProfitBtc / totalBoughtCost) * 100;
                // A bought cost of 0 produces NaN or Infinity here, which is reported as 0 profit.
                if (Double.isNaN(profit) || Double.isInfinite(profit)) {
                    profit = 0;
                }
                jsonObject.addProperty("avgProfit", profit);
                jsonObject.addProperty("avgGrowth", DoubleUtil.fixDoubleValue(startTCV > 0 ? (totalProfitBtc / startTCV) * 100 : 0));
                monthlyData.put(YearMonth.from(currentDate), jsonObject);

                // Moves to the new sale's date, so the next bucket is that sale's month.
                currentDate = soldDate;

                totalSales = 1;
                totalBoughtCost = sellMonitoringData.getTotalCost();
                totalSoldValue = sellMonitoringData.getSoldValue();
                totalProfitBtc = sellMonitoringData.getProfitCurrency();
                startTCV = 0;
            }
        }
        // Writes the last open month: the oldest sale's month, or the current month with zero
        // totals when there are no sales.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("month", currentDate.getMonthValue() + "-" + currentDate.getYear());
        jsonObject.addProperty("totalSales", totalSales);
        jsonObject.addProperty("totalBuys", 0);
        jsonObject.addProperty("totalBoughtCost", totalBoughtCost);
        jsonObject.addProperty("totalSoldValue", totalSoldValue);
        jsonObject.addProperty("totalProfitCurrency", totalProfitBtc);
        double profit = (totalProfitBtc / totalBoughtCost) * 100;
        if (Double.isNaN(profit) || Double.isInfinite(profit)) {
            profit = 0;
        }
        jsonObject.addProperty("avgProfit", profit);
        jsonObject.addProperty("avgGrowth", DoubleUtil.fixDoubleValue(startTCV > 0 ? (totalProfitBtc / startTCV) * 100 : 0));
        monthlyData.put(YearMonth.from(currentDate), jsonObject);

        // Counts buys per YearMonth in the account offset, for the totalBuys field.
        Map<YearMonth, Integer> monthlyBuyData = new LinkedHashMap<>();
        for (PositionHistoryData buyMonitoringData : filteredBuyMonitoringData) {
            LocalDate date = Util.getDateWithOffset(time.getOffset(), buyMonitoringData.getLastBoughtDate()).toLocalDate();
            YearMonth month = YearMonth.from(date);
            int total = monthlyBuyData.getOrDefault(month, 0) + 1;
            monthlyBuyData.put(month, total);
        }

        JsonArray jsonArray = new JsonArray();
        int sortOrder = 0;
        // In limited mode, rows are kept only when they match the month of Util.getDateTime or the
        // month before it. For example, a March date keeps the March and February rows.
        YearMonth thisMonth = YearMonth.from(Util.getDateTime());
        YearMonth lastMonth = thisMonth.minusMonths(1);
        for (Map.Entry<YearMonth, JsonObject> entry : monthlyData.entrySet()) {
            if (limitedMonths && !entry.getKey().equals(thisMonth) && !entry.getKey().equals(lastMonth)) {
                continue;
            }
            if (monthlyBuyData.containsKey(entry.getKey())) {
                entry.getValue().addProperty("totalBuys", monthlyBuyData.get(entry.getKey()));
            }
            entry.getValue().addProperty("order", ++sortOrder);
            jsonArray.add(entry.getValue());
        }
        return jsonArray;
    }

    /**
     * Copies the six volume snapshots from StaticUtil (total, today, yesterday, week, this month,
     * last month) into flat keys for volume, profit, EQ profit, percentage and record count, plus
     * funding and combined values.
     */
    private JsonObject setStats() {
        VolumeStats volumeStatsTotal = StaticUtil.volumeStatsTotal;
        VolumeStats volumeStatsToday = StaticUtil.volumeStatsToday;
        VolumeStats volumeStatsYesterday = StaticUtil.volumeStatsYesterday;
        VolumeStats volumeStatsWeek = StaticUtil.volumeStatsWeek;
        VolumeStats volumeStatsThisMonth = StaticUtil.volumeStatsThisMonth;
        VolumeStats volumeStatsLastMonth = StaticUtil.volumeStatsLastMonth;

        JsonObject statsObject = new JsonObject();
        statsObject.addProperty("totalVolume", volumeStatsTotal.getVolume());
        statsObject.addProperty("totalVolumeYesterday", volumeStatsYesterday.getVolume());
        statsObject.addProperty("totalVolumeToday", volumeStatsToday.getVolume());
        statsObject.addProperty("totalVolumeWeek", volumeStatsWeek.getVolume());
        statsObject.addProperty("totalVolumeThisMonth", volumeStatsThisMonth.getVolume());
        statsObject.addProperty("totalVolumeLastMonth", volumeStatsLastMonth.getVolume());
        statsObject.addProperty("totalProfit", volumeStatsTotal.getProfitMarket());
        statsObject.addProperty("totalProfitYesterday", volumeStatsYesterday.getProfitMarket());
        statsObject.addProperty("totalProfitToday", volumeStatsToday.getProfitMarket());
        statsObject.addProperty("totalProfitWeek", volumeStatsWeek.getProfitMarket());
        statsObject.addProperty("totalProfitThisMonth", volumeStatsThisMonth.getProfitMarket());
        statsObject.addProperty("totalProfitLastMonth", volumeStatsLastMonth.getProfitMarket());
        statsObject.addProperty("totalEQProfit", volumeStatsTotal.getEqProfitMarket());
        statsObject.addProperty("totalEQProfitYesterday", volumeStatsYesterday.getEqProfitMarket());
        statsObject.addProperty("totalEQProfitToday", volumeStatsToday.getEqProfitMarket());
        statsObject.addProperty("totalEQProfitWeek", volumeStatsWeek.getEqProfitMarket());
        statsObject.addProperty("totalEQProfitThisMonth", volumeStatsThisMonth.getEqProfitMarket());
        statsObject.addProperty("totalEQProfitLastMonth", volumeStatsLastMonth.getEqProfitMarket());
        statsObject.addProperty("totalProfitPerc", volumeStatsTotal.getProfitPercentage());
        statsObject.addProperty("totalProfitPercYesterday", volumeStatsYesterday.getProfitPercentage());
        statsObject.addProperty("totalProfitPercToday", volumeStatsToday.getProfitPercentage());
        statsObject.addProperty("totalProfitPercWeek", volumeStatsWeek.getProfitPercentage());
        statsObject.addProperty("totalProfitPercThisMonth", volumeStatsThisMonth.getProfitPercentage());
        statsObject.addProperty("totalProfitPercLastMonth", volumeStatsLastMonth.getProfitPercentage());
        statsObject.addProperty("totalSales", volumeStatsTotal.getTotalRecords());
        statsObject.addProperty("totalSalesYesterday", volumeStatsYesterday.getTotalRecords());
        statsObject.addProperty("totalSalesToday", volumeStatsToday.getTotalRecords());
        statsObject.addProperty("totalSalesWeek", volumeStatsWeek.getTotalRecords());
        statsObject.addProperty("totalSalesThisMonth", volumeStatsThisMonth.getTotalRecords());
        statsObject.addProperty("totalSalesLastMonth", volumeStatsLastMonth.getTotalRecords());

        statsObject.addProperty("totalFunding", StaticUtil.fundingVolumeStatsTotal.getProfitMarket());
        statsObject.addProperty("totalFundingYesterday", StaticUtil.fundingVolumeStatsYesterday.getProfitMarket());
        statsObject.addProperty("totalFundingToday", StaticUtil.fundingVolumeStatsToday.getProfitMarket());
        statsObject.addProperty("totalFundingWeek", StaticUtil.fundingVolumeStatsWeek.getProfitMarket());
        statsObject.addProperty("totalFundingThisMonth", StaticUtil.fundingVolumeStatsThisMonth.getProfitMarket());
        statsObject.addProperty("totalFundingLastMonth", StaticUtil.fundingVolumeStatsLastMonth.getProfitMarket());

        // Funding percentages are emitted only for the total, yesterday, week and today windows,
        // under the key names as written.
        statsObject.addProperty("totalFundingPerc", StaticUtil.fundingVolumeStatsTotal.getProfitPercentage());
        statsObject.addProperty("totalFundingPercYesterday", StaticUtil.fundingVolumeStatsYesterday.getProfitPercentage());
        statsObject.addProperty("totalFundingPercWeekPerc", StaticUtil.fundingVolumeStatsWeek.getProfitPercentage());
        statsObject.addProperty("totalFundingPercTodayPerc", StaticUtil.fundingVolumeStatsToday.getProfitPercentage());

        // Combined values add funding profit to trading profit for each of the six windows.
        statsObject.addProperty("totalCombined", StaticUtil.fundingVolumeStatsTotal.getProfitMarket() + StaticUtil.volumeStatsTotal.getProfitMarket());
        statsObject.addProperty("totalCombinedYesterday", StaticUtil.fundingVolumeStatsYesterday.getProfitMarket() + StaticUtil.volumeStatsYesterday.getProfitMarket());
        statsObject.addProperty("totalCombinedToday", StaticUtil.fundingVolumeStatsToday.getProfitMarket() + StaticUtil.volumeStatsToday.getProfitMarket());
        statsObject.addProperty("totalCombinedWeek", StaticUtil.fundingVolumeStatsWeek.getProfitMarket() + StaticUtil.volumeStatsWeek.getProfitMarket());
        statsObject.addProperty("totalCombinedThisMonth", StaticUtil.fundingVolumeStatsThisMonth.getProfitMarket() + StaticUtil.volumeStatsThisMonth.getProfitMarket());
        statsObject.addProperty("totalCombinedLastMonth", StaticUtil.fundingVolumeStatsLastMonth.getProfitMarket() + StaticUtil.volumeStatsLastMonth.getProfitMarket());

        // Combined percentages are plain sums of the two percentages and, like funding, cover only
        // four windows.
        statsObject.addProperty("totalCombinedPerc", StaticUtil.fundingVolumeStatsTotal.getProfitPercentage() + StaticUtil.volumeStatsTotal.getProfitPercentage());
        statsObject.addProperty("totalCombinedPercYesterday", StaticUtil.fundingVolumeStatsYesterday.getProfitPercentage() + StaticUtil.volumeStatsYesterday.getProfitPercentage());
        statsObject.addProperty("totalCombinedPercWeek", StaticUtil.fundingVolumeStatsWeek.getProfitPercentage() + StaticUtil.volumeStatsWeek.getProfitPercentage());
        statsObject.addProperty("totalCombinedPercToday", StaticUtil.fundingVolumeStatsToday.getProfitPercentage() + StaticUtil.volumeStatsToday.getProfitPercentage());

        return statsObject;
    }

    /**
     * One entry per position category, each fetched from the data log service. Pending positions
     * use their own getter.
     */
    private JsonObject setCurrentPositions() {
        JsonObject currentPositions = new JsonObject();
        currentPositions.add("PAIRS", dataLogService.getPosition(MemoryPositionLogType.PAIRS));
        currentPositions.add("WATCHMODE", dataLogService.getPosition(MemoryPositionLogType.WATCH_MODE));
        currentPositions.add("DCA", dataLogService.getPosition(MemoryPositionLogType.DCA));
        currentPositions.add("RESERVED", dataLogService.getPosition(MemoryPositionLogType.RESERVED));
        currentPositions.add("REVERSAL", dataLogService.getPosition(MemoryPositionLogType.REVERSAL));
        currentPositions.add("PENDING", dataLogService.getPendingPosition());
        currentPositions.add("DUST", dataLogService.getPosition(MemoryPositionLogType.DUST));

        return currentPositions;
    }

    /**
     * Returns the last 500 lines of the main log as a JSON array string, with each line cut to
     * 1000 characters. A missing file gives "[]". The file: path is resolved relative to the
     * working directory.
     */
    public String getErrorLog() throws IOException {
        Resource resource = resourceLoader.getResource("file:logs/EvmeRo.log");
        if (resource.exists()) {
            List<String> dataLines = new ArrayList<>();
            try (LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                while (it.hasNext()) {
                    String line = it.nextLine();
                    // Lines are cut at 1000 characters so very long entries do not bloat the
                    // response.
                    if (line.length() > 1000) {
                        line = line.substring(0, 1000);
                    }
                    dataLines.add(line);

                    // Keeps a sliding window: when the 501st line is added, the oldest is removed,
                    // so the list never holds more than 500 lines.
                    if (dataLines.size() > 500) {
                        dataLines.remove(0);
                    }
                }
            }
            return GsonHolder.gson().toJson(dataLines);
        }
        return "[]";
    }

    /**
     * Writes the main log into a single-entry zip beside it and returns that zip. Each call
     * overwrites the same zip file, and a missing log gives null.
     */
    public Resource getErrorLogZipped() throws IOException {
        Resource resource = resourceLoader.getResource("file:logs/EvmeRo.log");
        if (resource.exists()) {
            byte[] buffer = new byte[1024];
            try (FileOutputStream fos = new FileOutputStream("logs/EvmeRoLog.zip");
                 ZipOutputStream zos = new ZipOutputStream(fos)) {
                FileInputStream fis = new FileInputStream(resource.getFile());
                zos.putNextEntry(new ZipEntry(resource.getFile().getName()));
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                fis.close();
            }
            return resourceLoader.getResource("file:logs/EvmeRoLog.zip");
        }
        return null;
    }

    /**
     * Tails the newest feeder log the same way as getErrorLog. A blank feeder location returns an
     * empty string, unlike the "[]" returned when no log file is found.
     */
    public String getFeederErrorLog() throws IOException {
        String location = appPropertiesUtil.getPTFeederLocation();
        if (StringUtils.isBlank(location)) {
            return "";
        }

        Path errorLogDirectory = Paths.get(location + "/logs");
        Optional<Path> lastFilePath;
        // Picks the most recently modified regular file in the logs folder whose name starts with
        // PTFEEDER, ignoring case. A missing folder makes Files.list throw an IOException, which
        // reaches the caller.
        try (Stream<Path> files = Files.list(errorLogDirectory)) {
            lastFilePath = files
                    .filter(f -> !Files.isDirectory(f))
                    .filter(f -> StringUtils.startsWithIgnoreCase(f.getFileName().toString(), "PTFEEDER"))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
        }

        if (lastFilePath.isPresent()) {
            Resource resource = resourceLoader.getResource("file:" + lastFilePath.get().toAbsolutePath());
            if (resource.exists()) {
                List<String> dataLines = new ArrayList<>();
                try (LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                    while (it.hasNext()) {
                        String line = it.nextLine();
                        if (line.length() > 1000) {
                            line = line.substring(0, 1000);
                        }
                        dataLines.add(line);

                        if (dataLines.size() > 500) {
                            dataLines.remove(0);
                        }
                    }
                }
                return GsonHolder.gson().toJson(dataLines);
            }
        }

        return "[]";
    }

    /**
     * Zips the newest feeder log into a fixed file under the local logs folder, which is
     * overwritten on each call. Returns null when the location is blank or no matching file
     * exists.
     */
    public Resource getFeederErrorLogZipped() throws IOException {
        String location = appPropertiesUtil.getPTFeederLocation();
        if (StringUtils.isBlank(location)) {
            return null;
        }

        Path errorLogDirectory = Paths.get(location + "/logs");
        Optional<Path> lastFilePath;
        try (Stream<Path> files = Files.list(errorLogDirectory)) {
            lastFilePath = files
                    .filter(f -> !Files.isDirectory(f))
                    .filter(f -> StringUtils.startsWithIgnoreCase(f.getFileName().toString(), "PTFEEDER"))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
        }

        if (lastFilePath.isPresent()) {
            Resource resource = resourceLoader.getResource("file:" + lastFilePath.get().toAbsolutePath());
            if (resource.exists()) {
                byte[] buffer = new byte[1024];
                try (FileOutputStream fos = new FileOutputStream("logs/PTFeederLog.zip");
                     ZipOutputStream zos = new ZipOutputStream(fos)) {
                    FileInputStream fis = new FileInputStream(resource.getFile());
                    zos.putNextEntry(new ZipEntry(resource.getFile().getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                    fis.close();
                }
                return resourceLoader.getResource("file:logs/PTFeederLog.zip");
            }
        }
        return null;
    }

    /**
     * Exports buy or sell history matching the query to a new xls sheet and returns a Resource for
     * it. The file name carries a seconds timestamp, so each call creates a new file.
     */
    public Resource getReport(PositionHistoryType type, String query) throws IOException {
        // Pages of 100 are fetched until a short page arrives or the row count passes 10000.
        int limit = 100;
        int totalRecords = 0;
        int page = 1;

        Set<PositionHistoryEntity> historyEntities;
        // Holds only the StatsAS records from the last 30 days, keyed by position id. Older
        // history rows get a null stats entity.
        Map<Integer, StatsASEntity> statsASEntitiesMap = new ConcurrentHashMap<>();
        LocalDateTime thirtyDaysAgo = Util.getDateTime().minusDays(30);
        repositoryService.getAllStatsASAfterDate(thirtyDaysAgo.toEpochSecond(ZoneOffset.UTC)).forEach(e -> {
            statsASEntitiesMap.put(e.getPositionId(), e);
        });

        // The type name loses its underscores and is lower-cased. For example, BUY_HISTORY becomes
        // a name starting with buyhistory-report- and ending in .xls.
        String name = "data/unaccounted/" + type.name().replace("_", "").toLowerCase() + "-report-" + Util.getDateTimeSeconds() + ".xls";
        File csvfile = new File(name);
        // The folder may not exist yet on a new install.
        csvfile.getParentFile().mkdirs();
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet(type.name());
        Row header = sheet.createRow(0);
        CellStyle headerStyle = workbook.createCellStyle();
        HSSFFont font = workbook.createFont();
        font.setBold(true);
        headerStyle.setFont(font);
        // Header cells go into row 0, so data rows start at index 1.
        PositionHistoryEntity.getCSVHeaders(type, header, headerStyle);

        // Loop example: 250 matching records arrive as pages of 100, 100 and 50, and the short
        // third page ends the loop. At the cap, a page that brings the count to exactly 10000
        // still allows one more page, so up to 10100 rows can be written.
        do {
            if (type.equals(PositionHistoryType.BUY_HISTORY)) {
                historyEntities = dataLogService.getBuyLog(page, limit, query, PositionSortType.NONE, PositionSortDirection.DESCENDING);
            } else {
                historyEntities = dataLogService.getSellLog(page, limit, query, PositionSortType.NONE, PositionSortDirection.DESCENDING);
            }

            // One wrapping style is created per page and shared by all rows on that page.
            CellStyle style = workbook.createCellStyle();
            style.setWrapText(true);
            for (PositionHistoryEntity historyEntity : historyEntities) {
                try {
                    StatsASEntity statsASEntity = statsASEntitiesMap.get(historyEntity.getId());
                    // Rows are indexed by the count of successful rows, so a row that fails does
                    // not advance the index.
                    Row row = sheet.createRow(totalRecords + 1);
                    historyEntity.getCSVString(type, statsASEntity, row, style);
                    totalRecords++;
                } catch (Exception e) {
                    // A row that fails is logged and skipped, so the export continues with the
                    // remaining rows.
                    log.error(e.getMessage());
                }
            }
            page++;
        }
        while (historyEntities.size() >= limit && totalRecords <= 10000);

        // Column sizing runs once, after all rows exist, and covers only the first 30 columns.
        for (int i = 0; i < 30; i++) {
            sheet.autoSizeColumn(i);
        }

        try (FileOutputStream outputStream = new FileOutputStream(csvfile)) {
            workbook.write(outputStream);
        }
        // The workbook is closed after its bytes are written, and the returned Resource points at
        // the saved file.
        workbook.close();
        return resourceLoader.getResource("file:" + csvfile.getAbsolutePath());
    }
}
