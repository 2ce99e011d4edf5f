package com.evmero.bot.services;
import com.google.gson.stream.MalformedJsonException;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.BitmexUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTBanException;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.generic.exceptions.PTUseCacheException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import si.mazi.rescu.HttpStatusIOException;

@Component
public class EvmeRoService {
    private static final Logger log = LogManager.getLogger(EvmeRoService.class);

    /**
     * Static, so it is shared by all instances and survives reinitialization.
     */
    private static Map<String, LocalDateTime> lastDisplayedDate = new ConcurrentHashMap<>();

    private Map<String, Double> kucoinMinAmount = new ConcurrentHashMap<>();

    //epoch second until which exchange calls are held back
    private static long weGotTimeBanned = Instant.now().getEpochSecond();

    @Autowired
    private MessagingService messagingService;
    private static int connectionErrorCounter = 0;
    private long lastServiceUnavailable;

    //handles a failed exchange call, backing off where needed
    private void handleResultException(final String method, final Throwable e) {
        if (e instanceof PTBanException) {
            // The ban end is stored as UTC epoch seconds; a zero end time falls back to five
            // minutes from now.
            weGotTimeBanned = ((PTBanException) e).getBanUntil().toEpochSecond(ZoneOffset.UTC);
            // Zero means the exception gave no usable end time.
            if (weGotTimeBanned == 0) weGotTimeBanned = Util.getDateTime().plusMinutes(5).toEpochSecond(ZoneOffset.UTC);
        } else if(isPoloniexTransientFailure(e)) {
            handlePoloniexTransientFailure(method, e);
        } else if (e instanceof SocketTimeoutException || e instanceof PTUseCacheException) {
            //if we have timeouts, only show them in debug mode
            log.debug(method + ": {}", e);
        } else if(e instanceof UnknownHostException) {
            //internet connection dropped
            LogUtil.cachedLog("hiccup", "Your internet connection dropped. Banning calls for 2 minutes", 3, log);
            // The blocked entry, the trading pause and the call ban all cover the same outage; the
            // ban lasts two minutes from now.
            StrategyRunnerHelper.block(new BlockedCurrency("HICCUP", 60L));
            StaticUtil.lastTradingDisabledDueToApi = Util.getDateTimeSeconds() + 120;
            // Resetting the pass count makes the strategy count passes again once calls resume.
            StaticUtil.totalPositionPasses = 0L;
            weGotTimeBanned = Util.getDateTime().plusMinutes(2).toEpochSecond(ZoneOffset.UTC);
        } else if (e instanceof HttpStatusIOException) {
            if (((HttpStatusIOException) (e)).getHttpStatusCode() == 429) {
                // HTTP 429 means too many requests, so the public client is told to slow down
                // instead of banning.
                PublicAPIClient.slowDown = true;
            }
        } else if (e instanceof PTHandledException) {
            // upperCase returns null for a null message, so this chain assumes handled exceptions
            // always carry a message.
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
                // Reached only when none of the quiet messages above matched.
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
                    // The cached log returns true only the first time within its window, so users
                    // get one message instead of one per failed call.
                    if (LogUtil.cachedLog("exchangeissues5min", message, 1, log)) {
                        log.error("Exchange service error: " + e.getMessage());
                        messagingService.sendMessage(MessagingPlatform.ALL, message, true);
                    }
                }
                // These messages are treated like a dropped connection, and also clear every pass
                // counter so strategies start counting afresh.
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
            log.error("Something is really wrong {}", e.getMessage());
            LogUtil.debugLog(log, e, "Something is really wrong");
            LogUtil.debugLog(log, "Occured in {}, handled result exception {}", method, e.getStackTrace());
            // Some exceptions report the text "null"; the full trace is logged then since the
            // message says nothing.
            if (e.getMessage() == null || e.getMessage().equalsIgnoreCase("null")) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
            lastServiceUnavailable = Util.getDateTimeSeconds();
        } else if (e instanceof MalformedJsonException) {
            log.error("Seems like the exchange is spitting out invalid data. Let's wait 5 minutes and see {}", e.getMessage());
            LogUtil.debugLog(log, "Incorrect JSON {}", e);
        } else if (org.apache.commons.lang3.StringUtils.contains(e.getMessage(), "String index out of range")) {
            LogUtil.debugLog(log, e);
        } else if (org.apache.commons.lang3.StringUtils.contains(e.getMessage(), "does not support this period")) {
            if (com.evmero.data.utils.LogUtil.cachedErrorLog("unsupportedperiod", e.getMessage(), 1, log)) {
                addNotification("Indicator Config Error: " + e.getMessage());
            }
        } else if (StringUtils.contains(e.getMessage(), "Timeout waiting for connection from pool")) {
            // The counter is static and never reset by other errors, so eleven pool timeouts in
            // total, not in a row, rebuild the service.
            connectionErrorCounter++;
            if (connectionErrorCounter > 10) {
                initService(false);
                connectionErrorCounter = 0;
                log.info("Too many connection errors, reinitializing");
            }
            log.debug(log, e);
        } else if (e instanceof PTNoConnectionException) {
            log.info(e.getMessage());
        } else {
            // 404 and 502 from other exception types are ignored silently, like the handled ones
            // above.
            if (org.apache.commons.lang3.StringUtils.contains(org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()), "HTTP STATUS CODE WAS NOT OK: 404") ||
                    org.apache.commons.lang3.StringUtils.contains(org.apache.commons.lang3.StringUtils.upperCase(e.getMessage()), "HTTP STATUS CODE WAS NOT OK: 502")) {
                return;
            } else if (StringUtils.containsIgnoreCase(e.getMessage(), "Connection pool shut down")) {
                messagingService.sendMessage(MessagingPlatform.ALL, "Something is wrong with your Bot, please restart it", true);
            }
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
            // A 403 notification is sent at most once per five minutes, while the five minute call
            // ban is reset on every 403.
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

        // Runs for every exception type, so any branch that did not return records the service
        // unavailable time here too.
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
        // Missing input yields a fresh non-dust balance rather than null, so callers need no null
        // check.
        if (balance == null || ticker == null) {
            CompleteBalance completeBalance = new CompleteBalance();
            completeBalance.setDust(DustState.FALSE);
            return completeBalance;
        }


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
            balance.setDust(DustState.FALSE);
            return balance;
        } else if (balance.getPTPositionSide().equals(PositionSide.UNKNOWN)) {
            // An unknown side is taken from the sign of the amount: positive means long, otherwise
            // short.
            PositionSide side = balance.getAvailable().doubleValue() > 0D ? PositionSide.LONG : PositionSide.SHORT;
            balance.setPTPositionSide(side);
        }

        //a balance on the side opposite to the bot is never dust
        PositionSide botPositionSide = isShorting() ? PositionSide.SHORT : PositionSide.LONG;
        // The returned balance is empty apart from the dust state and side; amounts are not
        // copied.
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
            available = available.max(BigDecimal.ZERO);
        }

        boolean minTradeSizeDust = false;

        //round the amount to the lot size
        if (exchangeInfoLotSize != null && !skipBinanceRounding) available = Util.roundQuantitySell(available, exchangeInfoLotSize.getSize());

        //round the amount based on amountPrecision
        if (ticker.getAmountPrecision() > 0 || getActiveExchange().equals(Exchanges.HUOBI)) {
            available = available.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
        }

        //a value below the exchange's minimum notional is dust
        if (exchangeInfoNotional != null) {
            // This is set by assignment, so the size checks below can only turn dust on, never
            // back off.
            minTradeSizeDust = ticker.getHighestBid().multiply(available).doubleValue() < exchangeInfoNotional.getMin().doubleValue();
        }

        if (ticker.getMinTradeSize().doubleValue() > 0D) {
            if (available.doubleValue() < ticker.getMinTradeSize().doubleValue()) {
                //this balance is smaller than the min trade size, so mark as dust
                minTradeSizeDust = true;
            }
        }
        //check for minimum trade size in the base currency
        if (ticker.getMinTradeSizeBase() != null && ticker.getMinTradeSizeBase().doubleValue() > 0D) {
            if (available.multiply(ticker.getHighestBid()).doubleValue() < ticker.getMinTradeSizeBase().doubleValue()) {
                //this balance is smaller than the min trade size, so mark as dust
                minTradeSizeDust = true;
            }
        }
        //KuCoin minimum amount per symbol
        if (kucoinMinAmount.get(currencyPair) != null && available.doubleValue() < kucoinMinAmount.get(currencyPair)) {
            minTradeSizeDust = true;
        }

        //prefer the highest bid, fall back to the last price
        BigDecimal priceToUse = ticker.getHighestBid().doubleValue() > 0D ? ticker.getHighestBid() : ticker.getLast();
        double availableValue = available.multiply(priceToUse).doubleValue();

        DustState isDust = DustState.FALSE;
        //leverage exchanges never mark a balance as dust
        if (!isLeverageExchange()) {
            if (minTradeSizeDust || availableValue < getDustValue(currencyPair, ticker, exchangeInfoNotional)) {
                // A dust balance keeps the unrounded amount minus the reserve, so the rounding
                // above only decides the dust state and is dropped here.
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
        completeBalance.setPTPositionSide(balance.getPTPositionSide());
        completeBalance.setMarginUsed(marginUsed);

        return completeBalance;
    }


    public static Map<String, LocalDateTime> getLastDisplayedDate() {
        return lastDisplayedDate;
    }

    /**
     * Thresholds are in the quote market currency; configured PAIRS values override the built-in
     * defaults.
     */
    private static double getDefaultDustValue(String market){
        // Exchanges returning zero rely entirely on the ticker and exchange info checks in
        // getDustValue.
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
                        // Any market other than USDT and ETH reads the BTC setting, not one named
                        // after that market.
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
                        // USD reads the USDT setting with a different default, so configuring
                        // USDT_dust changes both.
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
                        // Bithumb KRW and BTC values are fixed and ignore the pairs file.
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

        // Reached for exchanges not listed in the switch.
        return Util.getStrategyPropertyDouble(TradingFile.PAIRS, "BTC_dust", "0.00001");
    }

    /**
     * Returns the value below which a balance counts as dust, in quote currency.
     */
    public static double getDustValue(String currencyPair, Ticker ticker, ExchangeInfo exchangeInfo){
        double dustValue;
        //Get default dust value
        double defaultDustValue = getDefaultDustValue(getActiveMarket());

        //ensure default dust
        dustValue = defaultDustValue;

        //check for minimum trade size
        if (ticker != null && ticker.getMinTradeSize().doubleValue() > 0D) {
            // Dust threshold becomes the value of one minimum trade at the last price, e.g. last
            // 2.5 times min size 4 gives 10.
            dustValue = ticker.getLast().multiply(ticker.getMinTradeSize()).doubleValue();

            //if this is bitmex USD pair
            if (BitmexUtil.isBitmexUSDPair(currencyPair)) {
                switch(currencyPair) {
                    case "BCHUSD/XBT":
                    case "ETHUSD/XBT":
                        // Bitmex USD pairs are sized in contracts, so the threshold is derived
                        // from the ask instead of the last price.
                        dustValue = ticker.getLowestAsk().multiply(BigDecimal.valueOf(0.000001)).doubleValue();
                        break;
                    case "XRPUSD/XBT":
                        dustValue = ticker.getLowestAsk().multiply(BigDecimal.valueOf(0.0002)).doubleValue();
                        break;
                    case "XBTJPY/XBT":
                        // The value of 100 contracts, e.g. an ask of 50000 gives 0.002.
                        dustValue = BigDecimal.valueOf(100L).divide(ticker.getLowestAsk(), Util.getMc()).doubleValue();
                        break;
                    default:
                        dustValue = BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()).doubleValue();
                        break;
                }
            } else if (getActiveExchange().equals(Exchanges.BYBIT)) {
                // One contract priced at the ask, e.g. an ask of 20000 gives 0.00005.
                dustValue = BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()).doubleValue();
            } else if (getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)) {
                //scale by the contract's amount multiple
                dustValue = BigDecimal.ONE.divide(ticker.getLowestAsk(), Util.getMc()).multiply(ticker.getAmountMultiples()).doubleValue();
            }

            //if default dust is higher, use the default one
            if (dustValue < defaultDustValue) {
                dustValue = defaultDustValue;
            }
        }

        //notional value check
        if (ticker != null && ticker.getMinTradeSizeBase().doubleValue() > 0D) {
            //if current dust value is smaller than the trade value, replace it
            if (dustValue < ticker.getMinTradeSizeBase().doubleValue()) {
                dustValue = ticker.getMinTradeSizeBase().doubleValue();
            }
        }

        //dynamic min notional value check
        if (exchangeInfo != null) {
            // When exchange info exists its minimum replaces every value computed above, including
            // the default and the base minimum, even if smaller.
            dustValue = exchangeInfo.getMin().doubleValue();
        }

        return dustValue;
    }

}
