package com.evmero.bot.services;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);
    /**
     * Static and shared by all instances; it is filled by updateAllExchangeInfo and read through
     * getExchangeInfo.
     */
    private static Map<String, ExchangeInfo> exchangeInfoMap = new ConcurrentHashMap<>();

    @Autowired
    private RepositoryService repositoryService;
    
    @Autowired
    private TestModeService testModeService;

    /**
     * Starts a day in the past so the first balance check treats the cache as expired.
     */
    private LocalDateTime balanceCacheExpireTime = Util.getDateTime().minusDays(1);

    private Map<String, CachedTradeHistoryEntity> lastTradeTradeHistoryMap = new ConcurrentHashMap<>();

    private Map<String, Ticker> lastTickerResult = Collections.emptyMap();

    private static TradingDataAPIClient defaultAPIClient;
    
    private static PriceDataAPIClient publicClient;

    /**
     * Exchanges not listed here, and EMPTY, are treated as not having a websocket feed.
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
     * Only OANDA has testnet URLs; every other exchange falls through to false.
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
     * EMPTY reports test mode support, while OANDA and unlisted exchanges do not.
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
     * Returns true only for the listed futures exchanges; everything else, including unlisted
     * values, returns false.
     */
    public static boolean hastTestModeCrossedSupport() {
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
     * BITMEX and unlisted exchanges share the default branch and return false.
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

    private void storeTradeHistoryBeforeBuyOrSell(String currencyPair) {
        // The trade history is copied into a new list so that the first element is read from a
        // stable snapshot.
        List<CachedTradeHistoryEntity> tradeHistoryList = new CopyOnWriteArrayList<>(getTradeHistory(currencyPair));
        CachedTradeHistoryEntity emptyHistory = new CachedTradeHistoryEntity(currencyPair,
                Util.getDateTimeSeconds().longValue(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "", "unknown");
        // A zeroed placeholder is stored first, so a pair with no trade history still has an
        // entry. It is replaced when at least one trade exists.
        lastTradeTradeHistoryMap.put(currencyPair, emptyHistory);
        if (tradeHistoryList.size() > 0) {
            lastTradeTradeHistoryMap.put(currencyPair, tradeHistoryList.get(0));
        }
    }

    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType,
        boolean showLog, boolean delayedLog, int currentTry) {
        if (isTestMode()) {
            return testModeService.getOrder(currencyPair, orderNumber);
        }

        // Default result for order numbers "0" or blank: an empty order with the final flag set to
        // true, whereas failures below set it to false.
        OrderResult result = new OrderResult("", Collections.emptyList(), BigDecimal.ZERO, "", true);
        
        // The order number is compared with "0" before the blank check, so a null order number
        // throws here instead of returning the empty result.
        if (orderNumber.equals("0") || StringUtils.isBlank(orderNumber)) {
            return result;
        }
        try {
            result = defaultAPIClient.getOrder(currencyPair, orderNumber, orderType);
            if (showLog) {
                if (delayedLog) {
                    // With delayed logging, order details are logged only after the first retry.
                    // Without it, they are logged only on try zero.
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
            String message = e.getMessage();
            // A not-found reply from these exchanges is logged and returned as an empty message,
            // so callers see a failed result with no error text.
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
            // With delayed logging, errors are only logged from the second retry onward; otherwise
            // every error goes through the one-entry cached log keyed by order number.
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

    public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) {
        // This check has no effect; the client is queried in test mode as well.
        if (isTestMode()) {
            // test mode has no separate trade lookup
        }
        try {
            return defaultAPIClient.getTrades(currencyPair, orderType);
        } catch (Exception e) {
            handleResultException("trades", e);
            // On failure the error goes to handleResultException and callers get an empty list
            // instead of an exception.
            return Collections.emptyList();
        }
    }

    public void clearCacheBuyOrSell(String currencyPair, boolean resetPosition) {
        // The client balance update is forced before the scheduled balance fetch so that the fetch
        // sees the current balances.
        defaultAPIClient.forceBalanceUpdate();
        getCompleteBalancesScheduled(getActiveMarket(), false, true);
        if (currencyPair != null) {
            String ooKey = currencyPair;
            // The open-orders cache is keyed per pair only for live BINANCE; in every other case
            // the key is "ALL" plus the pair's base currency.
            if (isTestMode() || !getActiveExchange().equals(Exchanges.BINANCE)) {
                ooKey = "ALL";
            }
            ooKey += Util.getBaseCurrency(currencyPair);
            // The open-orders cache entry is only removed on non-leverage exchanges.
            if (!isLeverageExchange()) {
                repositoryService.removeCacheByNameAndKey("openOrders", ooKey);
            }
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastBuy" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastSell" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastSold" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastPending" + currencyPair);
            repositoryService.removeCacheByNameAndKey("stickyrebuytimeout", "lastNegativeSell" + currencyPair);
            // Setting the expiry a day in the past forces the next balance read to refresh.
            balanceCacheExpireTime = Util.getDateTime().minusDays(1);
            if (isTestMode()) {
                repositoryService.clearTradeHistoryCache(currencyPair, true);
            }
        }
        // The global pass counter is reset even when the pair is null; the per-pair entry is
        // removed only for a known pair.
        if (resetPosition) {
            StaticUtil.totalPositionPasses = 0;
            if (currencyPair != null) {
                StaticUtil.totalPositionPassesMap.remove(currencyPair);
            }
        }
    }

    public void updateAllExchangeInfo(Map<String, Ticker> tickers) {
        Object element = repositoryService.getCacheByNameAndKey("exchangeInfo", "ALL");
        // When the "exchangeInfo" cache entry exists, exchangeInfoMap is not refilled here; it
        // keeps whatever the last full load put in it. Only ticker precision and underlying type
        // are refreshed on this path.
        if (element != null) {
            List<ExchangeInfoFilter> exchangeInfoFilterList = (List<ExchangeInfoFilter>) repositoryService.getCacheByNameAndKey("exchangeInfo", "ALL");
            populateTickerUnderlyingTypes(tickers, exchangeInfoFilterList);
            // The previous ticker snapshot is updated as well, so both maps carry the same
            // underlying types.
            populateTickerUnderlyingTypes(lastTickerResult, exchangeInfoFilterList);
            // The refresh of precision and expiry on leverage exchanges is throttled through
            // LogUtil.delayedAction with the key "exchangeinforefresh". Unlike the full load
            // below, this path never recomputes MIN_NOTIONAL.
            if (isLeverageExchange() && LogUtil.delayedAction("exchangeinforefresh", 30)) {
                for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoFilterList) {
                    String curPair = exchangeInfoFilter.getCurrencyPair();
                    for (ExchangeInfo exchangeInfo : exchangeInfoFilter.getExchangeInfoList()) {
                        if (exchangeInfo.getType().equalsIgnoreCase("LOT_SIZE")) {
                            Ticker ticker = tickers.get(curPair);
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
            // The exchange info is cached for 24 hours, so the full load below runs at most about
            // once a day while the cache holds.
            repositoryService.saveCacheByNameAndKeyExpires("exchangeInfo", "ALL", exchangeInfoHolder.getExchangeInfoList(), 24 * 60 * 60);
            exchangeInfoFilterList = exchangeInfoHolder.getExchangeInfoList();
        } catch (Exception e) {
            // If fetching fails, the list is empty: tickers get no underlying types and
            // exchangeInfoMap gets no new entries, but its existing entries are kept. Nothing is
            // cached, so the next call tries again.
            exchangeInfoFilterList = Collections.emptyList();
        }
        populateTickerUnderlyingTypes(tickers, exchangeInfoFilterList);
        populateTickerUnderlyingTypes(lastTickerResult, exchangeInfoFilterList);
        for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoFilterList) {
            String curPair = exchangeInfoFilter.getCurrencyPair();
            for (ExchangeInfo exchangeInfo : exchangeInfoFilter.getExchangeInfoList()) {
                // Entries are keyed by pair name joined directly to the filter type, and
                // getExchangeInfo builds the same key; both sides must keep this exact
                // concatenation.
                exchangeInfoMap.put(curPair + exchangeInfo.getType(), exchangeInfo);
                if (isLeverageExchange()) {
                    if (exchangeInfo.getType().equalsIgnoreCase("LOT_SIZE")) {
                        Ticker ticker = tickers.get(curPair);
                        // Tickers without a positive bid and ask are skipped, so no precision is
                        // set and no derived notional is stored for that pair until a later
                        // refresh sees a usable price.
                        if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                            continue;
                        }
                        ticker.setAmountPrecision(exchangeInfoFilter.getQuantityPrecision());
                        ticker.setPricePrecision(exchangeInfoFilter.getPricePrecision());
                        ticker.setExpirationDate(exchangeInfoFilter.getDeliveryDate());
                        // On leverage exchanges the minimum notional is derived from the lot step
                        // times the current best bid, e.g. a step of 0.001 and a bid of 30000
                        // gives a MIN_NOTIONAL of 30. It is stored under the MIN_NOTIONAL key and
                        // so overrides any MIN_NOTIONAL entry the exchange itself reported for the
                        // pair earlier in this loop.
                        BigDecimal value = exchangeInfo.getSize().multiply(tickers.get(curPair).getHighestBid());
                        ExchangeInfo exchangeInfoNotional = new ExchangeInfo("MIN_NOTIONAL", value, BigDecimal.ZERO, BigDecimal.ZERO);
                        exchangeInfoMap.put(curPair + "MIN_NOTIONAL", exchangeInfoNotional);
                    }
                }
            }
        }
    }

    private void populateTickerUnderlyingTypes(Map<String, Ticker> tickers, List<ExchangeInfoFilter> exchangeInfoFilterList) {
        if (tickers == null || tickers.isEmpty()) {
            return;
        }
        Map<String, String> underlyingTypesByPair = new HashMap<>();
        for (ExchangeInfoFilter exchangeInfoFilter : Optional.ofNullable(exchangeInfoFilterList).orElse(Collections.emptyList())) {
            // Only the first filter seen for a pair sets its underlying type; later duplicates for
            // the same pair are ignored.
            underlyingTypesByPair.putIfAbsent(exchangeInfoFilter.getCurrencyPair(), exchangeInfoFilter.getUnderlyingType());
        }
        tickers.forEach((currencyPair, ticker) -> {
            if (ticker == null) {
                return;
            }
            String underlyingType = underlyingTypesByPair.get(currencyPair);
            // A blank or absent underlying type leaves the ticker's current value in place instead
            // of clearing it.
            if (StringUtils.isNotBlank(underlyingType)) {
                ticker.setUnderlyingType(underlyingType);
            }
        });
    }

    //TickSize
    public ExchangeInfo getExchangeInfoTickSize(String currencyPair) {
        return getExchangeInfo(currencyPair, "PRICE_FILTER");
    }

    //LOT_SIZE
    public ExchangeInfo getExchangeInfoLotSizeCalculator(String currencyPair) {
        return getExchangeInfo(currencyPair, "LOT_SIZE");
    }

    //LOT_SIZE copy, with a step size of 1 reset to zero
    public ExchangeInfo getExchangeInfoLotSizeNormal(String currencyPair) {
        ExchangeInfo lotSize = getExchangeInfo(currencyPair, "LOT_SIZE");
        if (lotSize != null) {
            ExchangeInfo copyLotSize = new ExchangeInfo(lotSize.getType(), lotSize.getMin(), lotSize.getMax(), lotSize.getSize());
            // A step size of exactly 1 becomes zero in the copy, so callers of this variant treat
            // whole-unit lots as having no step; the cached LOT_SIZE entry itself stays unchanged
            // because only the copy is modified.
            if (copyLotSize.getSize().doubleValue() == 1) {
                copyLotSize.setSize(BigDecimal.ZERO);
            }
            return copyLotSize;
        }
        return null;
    }

    //NOTIONAL
    public ExchangeInfo getExchangeInfoNotional(String currencyPair) {
        // The exchange's MIN_NOTIONAL, or the one derived from the lot size, takes precedence;
        // NOTIONAL is only the fallback when no MIN_NOTIONAL is stored.
        ExchangeInfo exchangeInfo = getExchangeInfo(currencyPair, "MIN_NOTIONAL");
        if (exchangeInfo == null) {
            exchangeInfo = getExchangeInfo(currencyPair, "NOTIONAL");
        }
        return exchangeInfo;
    }

    private ExchangeInfo getExchangeInfo(String currencyPair, String type) {
        // Returns null when the pair and type have not been loaded.
        return exchangeInfoMap.get(currencyPair + type);
    }
}
