package com.evmero.bot.services;
import com.google.gson.stream.MalformedJsonException;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.OrderHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(EvmeRoService.class);

    // Minimum order amounts reported by the exchange, per currency pair.
    private Map<String, Double> kucoinMinAmount = new ConcurrentHashMap<>();

    private static TradingDataAPIClient defaultAPIClient;

    private static final AtomicInteger poloniexTransientFailureCount = new AtomicInteger(0);
    private static volatile long poloniexTransientFailureCooldownUntil = 0L;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private TestModeService testModeService;

    private long lastServiceUnavailable;

    /**
     * Closes a position through a sell, or a buy when shorting; it returns an empty or error
     * result without placing an order when the pair is not ready, is blocked by another action, or
     * the amount is dust.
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

        // A sell is refused until at least 5 position passes have run, or while DCA state is still
        // unknown for a tradable pair, because the trading file cannot be chosen yet.
        if ((tradingEnabled && state.equals(BooleanState.UNKNOWN)) || StaticUtil.totalPositionPasses < 5) {
            log.info("Trying to sell {} but current passes is {} -- {}", currencyPair, StaticUtil.totalPositionPasses, state);
            return new OrderResult();
        }

        // UNKNOWN can only reach here when trading is disabled, and it then counts as PAIRS.
        TradingFile tradingFile = state.equals(BooleanState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;

        // Skip when another action holds a block on this currencyPair.
        if (runnerHelper.isBlockedExceptForSelf(currencyPair, uuid)) {
            String error = String.format(Locale.US, "Another action in progress for %s", currencyPair);
            LogUtil.cachedLog(currencyPair + "-blocked", error, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, error, true);
        }

        // Temporarily block TCV for this pair.
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", 20L));

        if (!sellType.equals(SellType.PENDING)) {
            // Pending sells skip the trade history snapshot; it is stored only for orders placed
            // now.
            storeTradeHistoryBeforeBuyOrSell(currencyPair);
        }

        ExchangeInfo exchangeInfoLotSize = getExchangeInfoLotSizeNormal(currencyPair);
        ExchangeInfo exchangeInfoTickSize = getExchangeInfoTickSize(currencyPair);

        BigDecimal roundedPrice = sellPrice;

        if (exchangeInfoTickSize != null) {
            roundedPrice = Util.roundQuantitySell(sellPrice, exchangeInfoTickSize.getSize());
            // The tick-size rounding is followed by a rescale to the tick's scale, e.g. a tick of
            // 0.001 gives three decimals.
            roundedPrice = roundedPrice.setScale(exchangeInfoTickSize.getSize().scale(), RoundingMode.HALF_DOWN);
        }

        Ticker ticker = getTickers().get(currencyPair);
        BigDecimal roundedAmount = roundAmount(amount, ticker, exchangeInfoLotSize, true);

        // Counts tickers with a positive price precision; the fallback below is used only when the
        // exchange reports such precision at all.
        long totalPrecision = getTickers().values().stream()
                .filter(e -> e.getPricePrecision() > 0)
                .count();

        // Without a tick size, fall back to the ticker's price precision.
        if (ticker != null && totalPrecision > 0 && exchangeInfoTickSize == null) {
            roundedPrice = roundedPrice.setScale(ticker.getPricePrecision(), RoundingMode.DOWN);

            // Snap the price to the ticker's price multiple, if any.
            if (ticker.getPriceMultiples().doubleValue() > 0) {
                // Rounds to the nearest multiple in double arithmetic, e.g. a price of 1.237 with
                // multiple 0.005 gives 247.4, rounded to 247, times 0.005 = 1.235.
                double multipleValue = Math.round(roundedPrice.doubleValue() / ticker.getPriceMultiples().doubleValue()) * ticker.getPriceMultiples().doubleValue();
                roundedPrice = BigDecimal.valueOf(multipleValue).setScale(ticker.getPricePrecision(), RoundingMode.DOWN);
            }
        }

        BigDecimal sellValue = roundedPrice.multiply(roundedAmount);
        double dustValue = getDustValue(currencyPair, getTickers().get(currencyPair), getExchangeInfoNotional(currencyPair));

        // Leverage exchanges skip the dust value check, but a zero amount after rounding is always
        // refused.
        if ((!isLeverageExchange() && sellValue.doubleValue() < dustValue) || roundedAmount.doubleValue() == 0) {
            String error = String.format(Locale.US, "Cannot sell %s. You are trying to sell DUST, value should be at least %.8f!", currencyPair, dustValue);
            LogUtil.cachedLog(currencyPair + "-dustSell", error, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, error, true);
        }

        // Checks the unrounded input price, so a price that rounds down to zero is not caught
        // here.
        if (sellPrice.doubleValue() == 0) {
            String error = String.format(Locale.US, "Cannot sell %s. Price cannot be 0, must be a mistake", currencyPair);
            LogUtil.cachedLog(currencyPair + "-dustSell", error, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, error, true);
        }

        // On KuCoin Futures USDTM (live only), convert the amount using the ticker's amount multiples.
        if (getActiveExchange().equals(Exchanges.KUCOINFUTURES) && !isTestMode() && getActiveMarket().equalsIgnoreCase("USDTM") && ticker != null) {
            // On this market, amounts are sent in contract units, so the coin amount is divided by
            // the ticker's amount multiple.
            roundedAmount = roundedAmount.divide(ticker.getAmountMultiples(), Util.getMc());
        }

        switch (sellType) {
            case NORMAL:
            case PANIC:
                // The ticker is dereferenced here without a null check, unlike the branches above.
                orderResult = normalClosePosition(currencyPair, boughtPrice, roundedPrice, roundedAmount, leverage, ticker.getNegativeUnitConversionFactor(), orderTypeOrTime, positionEntity.getEqOrder());
                break;
            case PENDING:
                orderResult = pendingClosePosition(currencyPair, boughtPrice, roundedPrice, roundedAmount, crossMargin, leverage, ticker.getNegativeUnitConversionFactor());
                // Records the pending order as GTC in history, whatever type the caller passed.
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

            repositoryService.saveOrDelete(PositionLogType.SELLPROCESSING, currencyPair, (PositionEntity) positionEntity);

            repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.SELLPROCESSING, (PositionEntity) positionEntity);

            try {
                // A failure to write this log file is only logged, so it never undoes the saved
                // processing state.
                Util.logUnaccounted("PROCESSING-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(positionEntity));
            } catch (Exception e) {
                log.error("{} - Unable to log the sell data to file {}", currencyPair, e.getMessage());
            }
        } else {
            // Only non-stored positions clear the buy or sell cache here.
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

            if (!orderTypeOrTime.equals(PTOrderTypeOrTime.STOP_MARKET)) {
                log.info(String.format(Locale.US, "Going to sell %s sold amount %.8f for price %.8f (%s) -- %s", currencyPair, amount, sellPrice, StaticUtil.totalPositionPasses, GsonHolder.gson().toJson(result)));
                log.info("DEBUG: Global Trading State: {}", appPropertiesUtil.isGlobalTradingEnabled());
            }

            // When shorting, closing the position is a buy.
            if (!isShorting()) {
                // The boolean argument is the same true value on both paths; only the direction
                // changes with shorting.
                result = defaultAPIClient.sell(currencyPair, sellPrice, amount, true, orderTypeOrTime);
            } else {
                result = defaultAPIClient.buy(currencyPair, sellPrice, amount, true, orderTypeOrTime);
            }

        } catch (Exception e) {
            if (StringUtils.contains(e.getMessage(), "Min amount each order")) {
                String message = e.getMessage().toUpperCase(Locale.ROOT);
                message = message.replace("ERROR:", "");
                kucoinMinAmount.put(currencyPair, NumberUtils.toDouble(message.split(":")[1]));
            }
            // Stop-market orders and known errors are not logged.
            else if (!orderTypeOrTime.equals(PTOrderTypeOrTime.STOP_MARKET) && StaticUtil.knownErrors.stream().noneMatch(error -> StringUtils.contains(e.getMessage(), error))) {
                log.error("ClosePosition {} -- {}", currencyPair, e.getMessage());
                if (e.getMessage() == null || "null".equalsIgnoreCase(e.getMessage())) {
                    LogUtil.debugLog(log, "Occured in {}, handled result exception {}", "ClosePosition", ExceptionUtils.getStackTrace(e));
                }
                log.info("Close position extra debug {}", ExceptionUtils.getStackTrace(e));
            }
        }

        // On failure this is the empty OrderResult created above, not an error result.
        return result;
    }

    // Places a GTC limit order at the sell price to close the position in PENDING mode.
    private synchronized OrderResult pendingClosePosition(String currencyPair, BigDecimal boughtPrice, BigDecimal sellPrice, BigDecimal amount, boolean crossMargin, BigDecimal leverage, BigDecimal negativeConversionFactor) {

        boolean testMode = isTestMode();

        // For test purposes, we can produce an order response to simulate the bot operation.
        if (testMode) {
            log.info("Test mode: Pending order {}", currencyPair);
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
            // Unlike the normal close, a failed pending order returns an error result with order
            // number "0" and the exception message.
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, e.getMessage(), true);
        }
    }

    private static boolean isPoloniexTransientFailure(Throwable e) {
        if (!getActiveExchange().equals(Exchanges.POLONIEX) || e == null)
            return false;

        // Walks the whole cause chain, so a transient error wrapped in another exception still
        // counts.
        Throwable current = e;
        while (current != null) {
            // IOException already covers SocketTimeoutException and UnknownHostException, and in
            // Gson MalformedJsonException is also an IOException, so any I/O failure anywhere in
            // the chain is treated as transient.
            if (current instanceof SocketTimeoutException
                    || current instanceof UnknownHostException
                    || current instanceof MalformedJsonException
                    || current instanceof IOException)
                return true;

            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                // The "poloniex" and "failed after" pair must both match, while every other phrase
                // matches on its own; && binds tighter than ||.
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
        int failures = poloniexTransientFailureCount.incrementAndGet();

        if (failures >= 2) {
            // Cooldown doubles per further failure and is capped at 60 seconds: the second
            // consecutive failure gives 15, the third 30, and the fourth and later give 60.
            int cooldownSeconds = Math.min(60, 15 * (1 << Math.min(2, failures - 2)));
            // Takes the later of the existing and new deadline, so a shorter cooldown never cuts
            // short one already running.
            poloniexTransientFailureCooldownUntil = Math.max(poloniexTransientFailureCooldownUntil, Util.getDateTimeSeconds() + cooldownSeconds);
            // The cached log limits the cooldown message per method, and the detailed warning with
            // the failure count is only written when that cached log reports it was emitted.
            if (LogUtil.cachedLog("poloniex-transient-" + method, message + ". Cooling down Poloniex calls for " + cooldownSeconds + " seconds", 1, log)) {
                log.warn("{} ({} consecutive transient failures)", message, failures);
            }
        } else {
            log.warn(message);
        }

        LogUtil.debugLog(log, "Poloniex transient failure diagnostic: method={} endpoint={} failures={} message={} stack={}",
                method, poloniexEndpointDescription(method), failures, getReadableExceptionMessage(e), e);

        // Recorded on every transient failure, not only once the cooldown starts.
        lastServiceUnavailable = Util.getDateTimeSeconds();
    }

    private static void resetPoloniexTransientFailures(String operation) {
        if (!getActiveExchange().equals(Exchanges.POLONIEX) || poloniexTransientFailureCount.get() == 0)
            return;

        // getAndSet reads and clears in one step, so a failure counted by another thread between
        // the check above and here is reported in the recovery log rather than lost silently.
        int failures = poloniexTransientFailureCount.getAndSet(0);
        LogUtil.debugLog(log, "Poloniex {} recovered after {} transient failures", operation, failures);
        // Clearing the deadline lets calls resume at once after a success instead of waiting out
        // the cooldown.
        poloniexTransientFailureCooldownUntil = 0L;
    }

    private static String formatPoloniexFailureMessage(String method, Throwable e) {
        String rawMessage = getReadableExceptionMessage(e);
        String endpoint = poloniexEndpointDescription(method);

        // Messages already prefixed with "Poloniex " are kept as they are, so a failure is not
        // wrapped twice.
        if (rawMessage.regionMatches(true, 0, "Poloniex ", 0, "Poloniex ".length())) {
            // The attempt breakdown is appended only once; a message that already names the
            // HTTP/2-capable attempts is returned unchanged.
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
        // Only these method codes stand for signed GET endpoints, which get the four-attempt
        // wording.
        return org.apache.commons.lang3.StringUtils.equalsAny(method, "OO", "CB", "TH");
    }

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
        // Unknown method codes are shown as they are.
        return method;
    }

    /**
     * Reports the deepest cause, since that usually carries the concrete network or HTTP error.
     */
    private static String getReadableExceptionMessage(Throwable e) {
        Throwable current = e;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }

        String message = current == null ? null : current.getMessage();
        // A blank message falls back to the exception's simple class name, or "unknown error" when
        // there is no throwable.
        if (StringUtils.isBlank(message)) {
            message = current == null ? "unknown error" : current.getClass().getSimpleName();
        }

        // Strips transport prefixes and HTML tags from error pages and collapses whitespace, so a
        // raw 503 page becomes one short line.
        message = message
                .replace("[EXECUTE] NETWORK IO EXCEPTION", "")
                .replace("[RESPONSE] RESPONSE ERROR STATUS:", "HTTP")
                .replaceAll("(?i)<\\s*/?\\s*(html|body|h1)\\s*>", " ")
                .replaceAll("\\s+", " ")
                .trim();

        // Capped at 240 characters to keep log lines bounded.
        if (message.length() > 240)
            return message.substring(0, 240);

        return message;
    }

}
