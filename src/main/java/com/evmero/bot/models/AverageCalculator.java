/*
 * Works out the average entry price, cost, amount and first and last bought dates of a currency
 * pair's holding. It walks the cached trade history from index 0, which the code treats as the
 * newest record, until the buys minus the sells match the available balance. Around that walk,
 * `calculate` applies a hot-config or pending bought price as a synthetic buy and reconciles a
 * stored "calculated" record with the balance by adding dust buy or sell records. Afterwards it
 * saves a fresh "calculated" record, flags unaccounted balances and can re-derive the price from
 * position history for strategy settings. It reads and writes shared static state in `StaticUtil`,
 * `TradingScheduledTasks` and two per-pair maps here. `calculatePending` builds results from open
 * orders, and `generate` builds them from given values.
 */
package com.evmero.bot.models;

import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.schedules.TradingScheduledTasks;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.GsonHolder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.evmero.bot.services.EvmeRoService.getCustomExchangeFee;
import static com.evmero.bot.services.EvmeRoService.isContractsExchange;
import static com.evmero.bot.services.EvmeRoService.isLeverageExchange;
import static com.evmero.bot.services.EvmeRoService.isTestMode;
import static com.evmero.bot.utils.LogUtil.delayedAction;
import static com.evmero.bot.utils.StaticUtil.avgCalcExpectedBalance;
import static com.evmero.bot.utils.StaticUtil.avgCalcExpectedOrder;
import static com.evmero.bot.utils.Util.getCurrency;
import static com.evmero.bot.utils.Util.getDateFormatterNoSpaceSeconds;
import static com.evmero.bot.utils.Util.getDateTime;
import static com.evmero.bot.utils.Util.getMc;
import static com.evmero.bot.utils.Util.getStrategyProperty;
import static com.evmero.bot.utils.Util.logUnaccounted;
import static com.evmero.bot.utils.Util.roundCurrency;

/**
 * Holds one result: amounts, cost, weighted price, dates, fee and leverage data. The static
 * factory methods write the private fields directly, so an instance is only meaningful after one
 * of them has filled it.
 */
public class AverageCalculator implements Serializable {
    private static final Logger log = LogManager.getLogger(AverageCalculator.class);
    /**
     * Starts as the sum of the matched buy totals. `calculate` then prorates it to the current
     * balance and, on leverage exchanges, divides it by the leverage.
     */
    private BigDecimal totalCost = Util.roundCurrency(BigDecimal.ZERO);
    private BigDecimal marginUsed = Util.roundCurrency(BigDecimal.ZERO);
    /**
     * The walk sets this to the gross bought amount minus the sold amount. `calculate` then
     * replaces it with the available balance once an average exists.
     */
    private BigDecimal totalAmount = Util.roundCurrency(BigDecimal.ZERO);
    /**
     * Gross bought amount before sells are subtracted. `calculate` divides the total cost by it to
     * scale that cost down to the remaining balance.
     */
    private BigDecimal totalAmountWithSold = Util.roundCurrency(BigDecimal.ZERO);
    private BigDecimal avgPrice = Util.roundCurrency(BigDecimal.ZERO);
    private LocalDateTime firstBoughtDate;
    /**
     * Stays null when the walk matches no buy, and `calculate` uses that to zero all totals.
     */
    private LocalDateTime lastBoughtDate;
    /**
     * Sum of rate times amount over the matched buys, minus rate times amount for the sells that
     * are charged against them.
     */
    private BigDecimal totalWeightedPrice = Util.roundCurrency(BigDecimal.ZERO);
    private String orderNumber;
    /**
     * Set by the constructor from the active exchange. The /XBT branch of `calculate` replaces it
     * with the head record's fee times 100, so it is kept on a scale 100 times the per-trade fee
     * fraction.
     */
    private BigDecimal fee = Util.roundCurrency(BigDecimal.ZERO);
    /**
     * Records used by the most recent history walk. Both lists are cleared at the start of each
     * walk, and their sizes decide whether an amount of -1 may be resolved.
     */
    private List<CachedTradeHistoryEntity> usedBuyHistory = new ArrayList<>();
    private List<CachedTradeHistoryEntity> usedSellHistory = new ArrayList<>();
    /**
     * Number of decimal places `getAvgPrice` rounds to. It stays 16 unless the ticker reports a
     * positive price precision.
     */
    private int pricePrecision = 16;
    private BigDecimal leverage = Util.roundCurrency(BigDecimal.ZERO);
    private boolean crossMargin = false;
    /**
     * Set to false while a pair with no matched amount has been retrieved fewer than four times.
     * It also gates the recalculation after sells.
     */
    private boolean displayCoin = true;
    /**
     * The leverage-related prices stay null unless a leveraged history record supplies them, and
     * their getters then return zero.
     */
    private BigDecimal liqPrice;
    private BigDecimal markPrice;

    /**
     * Per pair, the time after which the trade-history cache may be cleared again. The map is
     * static, so every calculation in the process shares it.
     */
    private static Map<String, LocalDateTime> lastCrossCacheReset = new HashMap<>();
    private static Map<String, LocalDateTime> lastEQEnabled = new HashMap<>();

    /**
     * Picks the fee for the active exchange only when `addFee` is set; otherwise the fee stays
     * zero. Exchanges not listed in a switch also keep zero.
     */
    public AverageCalculator(boolean addFee) {
        Exchanges exchange = EvmeRoService.getActiveExchange();
        boolean testMode = isTestMode();

        // Test-mode table. It differs from the live table below for a few constants, such as
        // `BITMEX` (0 here, 0.15 live) and `BINANCEFUTURESCOIN` (0.08 here, 0.10 live).
        if (addFee && testMode) {
            switch (exchange) {
                case POLONIEX:
                    fee = BigDecimal.valueOf(0.155);
                    break;
                case BITTREX:
                case BITTREXUS:
                    fee = BigDecimal.valueOf(0.5);
                    break;
                case BYBITSPOT:
                case BINANCE:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case BINANCEUS:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case BINANCEFUTURES:
                case BINANCEFUTURESCOIN:
                case HUOBIFUTURES:
                case HUOBIFUTURESISOLATED:
                case HUOBIFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.08);
                    break;
                case KUCOIN:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case KUCOINFUTURES:
                case BYBIT:
                case BYBITFUTURES:
                    fee = BigDecimal.valueOf(0.12);
                    break;
                case HUOBI:
                    fee = BigDecimal.valueOf(0.4);
                    break;
                case HUOBIUS:
                    // For this exchange the rate depends on whether the active market is USD.
                    if (EvmeRoService.getActiveMarket().equalsIgnoreCase("USD")) {
                        fee = BigDecimal.valueOf(0.4);
                    } else {
                        fee = BigDecimal.valueOf(0.2);
                    }
                    break;
                case BITMEX:
                    fee = BigDecimal.valueOf(0);
                    break;
                case BITPANDA:
                    fee = BigDecimal.valueOf(0.100);
                    break;
                case COINBASEPRO:
                    fee = BigDecimal.valueOf(1.0);
                    break;
                case KRAKENSPOT:
                    fee = BigDecimal.valueOf(0.52);
                    break;
                case KRAKENFUTURES:
                case KRAKENFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.05);
                    break;
                case BLOFINSPOTCOPY:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case BLOFINFUTURES:
                case BLOFINFUTURESCOPY:
                    fee = BigDecimal.valueOf(0.12);
                    break;
                case OANDA:
                    fee = BigDecimal.ZERO;
                    break;
                case BITHUMB:
                    fee = BigDecimal.valueOf(0.5);
                    break;
            }
        } else if (addFee) {
            switch (exchange) {
                case POLONIEX:
                    fee = BigDecimal.valueOf(0.155);
                    break;
                case BITTREX:
                case BITTREXUS:
                case BITHUMB:
                    fee = BigDecimal.valueOf(0.5);
                    break;
                case BYBITSPOT:
                case BINANCE:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case BINANCEUS:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case BINANCEFUTURES:
                case HUOBIFUTURES:
                case HUOBIFUTURESISOLATED:
                case HUOBIFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.08);
                    break;
                case BINANCEFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.10);
                    break;
                case KUCOIN:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case KUCOINFUTURES:
                case BYBIT:
                case BYBITFUTURES:
                    fee = BigDecimal.valueOf(0.12);
                    break;
                case HUOBI:
                    fee = BigDecimal.valueOf(0.4);
                    break;
                case HUOBIUS:
                    if (EvmeRoService.getActiveMarket().equalsIgnoreCase("USD")) {
                        fee = BigDecimal.valueOf(0.4);
                    } else {
                        fee = BigDecimal.valueOf(0.2);
                    }
                    break;
                case BITMEX:
                    fee = BigDecimal.valueOf(0.15);
                    break;
                case BITPANDA:
                    fee = BigDecimal.valueOf(0.100);
                    break;
                case COINBASEPRO:
                    fee = BigDecimal.valueOf(1.0);
                    break;
                case KRAKENSPOT:
                    fee = BigDecimal.valueOf(0.52);
                    break;
                case KRAKENFUTURES:
                case KRAKENFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.05);
                    break;
                case BLOFINSPOTCOPY:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case BLOFINFUTURES:
                case BLOFINFUTURESCOPY:
                    fee = BigDecimal.valueOf(0.12);
                    break;
                case OANDA:
                    fee = BigDecimal.ZERO;
                    break;
            }
        }

        // A positive custom exchange fee replaces whatever either table chose, but only when fees
        // are wanted at all.
        if (addFee && getCustomExchangeFee() > 0) {
            fee = BigDecimal.valueOf(getCustomExchangeFee());
        }
    }

    /**
     * Normalises each record's date in place via `fixDate`, which also changes the caller's
     * entities. It then runs the full calculation without a position, strategy reader or
     * properties, so the strategy-based recalculation is skipped.
     */
    public static AverageCalculator calculateTest(String currencyPair, RepositoryService repositoryService, List<CachedTradeHistoryEntity> historyList, CompleteBalance balance,
                                                  Ticker ticker, ExchangeInfo exchangeInfoLotSize, ExchangeInfo exchangeInfoNotional) {
        historyList.forEach(CachedTradeHistoryEntity::fixDate);
        return calculate(currencyPair, null, repositoryService, historyList, balance, ticker, exchangeInfoLotSize, exchangeInfoNotional, null, null);
    }

    /**
     * Like the other test entry, but without date fixing or lot-size and notional info. The
     * lot-size rounding paths are therefore not taken.
     */
    public static AverageCalculator calculateTest(String currencyPair, RepositoryService repositoryService, List<CachedTradeHistoryEntity> historyList, CompleteBalance balance,
                                                  Ticker ticker) {
        return calculate(currencyPair, null, repositoryService, historyList, balance, ticker, null, null, null, null);
    }

    /**
     * Runs the steps in a fixed order. It applies a bought-price override, reconciles dust, walks
     * the history and derives averages and cost. It then persists the calculated record, handles
     * an unaccounted balance, optionally recalculates from position history and finally re-dates
     * records. Later steps depend on `historyList` and `calculatedTradeHistoryEntity` as left by
     * earlier ones.
     */
    public static AverageCalculator calculate(String currencyPair, PositionEntity positionEntity, RepositoryService repositoryService, List<CachedTradeHistoryEntity> tradeHistoryList,
                                              CompleteBalance balance, Ticker ticker, ExchangeInfo exchangeInfoLotSize, ExchangeInfo exchangeInfoNotional,
                                              StrategyReader strategyReader, AppPropertiesUtil appPropertiesUtil) {
        // Works on a copy, so inserting synthetic records and removing stale ones does not change
        // the caller's list. The original list is still read later for rate lookups and re-dating.
        List<CachedTradeHistoryEntity> historyList = new ArrayList<>(tradeHistoryList);

        MutablePair<String, LocalDateTime> orderIdAndDate;
        CachedTradeHistoryEntity calculatedTradeHistoryEntity;
        BigDecimal boughtPrice = Util.roundCurrency(BigDecimal.ZERO);
        boolean settingPendingPrice = false;

        // Reads a manually set price from the hot config under the key `<currency>_bought_price`.
        String boughtPriceHC = getStrategyProperty(TradingFile.HOTCONFIG, String.format("%s_bought_price", getCurrency(currencyPair)));
        if (boughtPriceHC != null) {
            boughtPrice = BigDecimalUtil.createBigDecimal(boughtPriceHC);
        }

        // A pending order result applies only once the available balance has fallen below the
        // balance recorded before the order. The entry is then removed so it is used a single
        // time.
        OrderResultData pendingOrderResultData = StaticUtil.pendingOrderResultDataMap.get(currencyPair);
        if (pendingOrderResultData != null) {
            if (balance.getAvailable().doubleValue() < pendingOrderResultData.getPrevBalance()) {
                boughtPrice = pendingOrderResultData.getPendingAvgPrice();
                settingPendingPrice = true;
                StaticUtil.pendingOrderResultDataMap.remove(currencyPair);
            }
        }

        // Default reference id and date for when the history is empty: "NEW" plus the pair plus
        // the current timestamp.
        orderIdAndDate = new MutablePair<>("NEW" + currencyPair + getDateFormatterNoSpaceSeconds().format(getDateTime()), getDateTime());
        calculatedTradeHistoryEntity = null;

        // The head record supplies the reference id and date. A head whose order number starts
        // with "calculated" is the stored result of an earlier run, and the dust reconciliation
        // and the walk treat it specially.
        if (!historyList.isEmpty()) {
            orderIdAndDate.setLeft(historyList.get(0).getOrderNumber());
            orderIdAndDate.setRight(LocalDateTime.ofEpochSecond(historyList.get(0).getDateEpoch(), 0, ZoneOffset.UTC));
            if (historyList.get(0).getOrderNumber().startsWith("calculated")) {
                calculatedTradeHistoryEntity = historyList.get(0);
            }
        }

        if (EvmeRoService.isBotPriceCalculation()) {
            AvgCalcExpectedData expectedBalance = avgCalcExpectedBalance.getOrDefault(currencyPair, new AvgCalcExpectedData());
            // While the expected balance has not arrived yet and no calculated record exists, the
            // history is emptied. The walk then matches nothing and this run reports no average
            // instead of a partial one.
            if (calculatedTradeHistoryEntity == null && expectedBalance.getExpire().isAfter(getDateTime()) && balance.getAvailable().doubleValue() < expectedBalance.getBalance()) {
                LogUtil.cachedLog("BalanceIncomplete", currencyPair + "-- Balance is less than expected, waiting", 1, log);
                historyList.clear();
            }
        }

        if (isTestMode()) {
            AvgCalcExpectedData expectedOrder = avgCalcExpectedOrder.getOrDefault(currencyPair, new AvgCalcExpectedData());
            // In test mode the head order number must contain the expected order number until that
            // expectation expires; otherwise the history is emptied for this run.
            if (calculatedTradeHistoryEntity == null && expectedOrder.getExpire().isAfter(getDateTime()) && !StringUtils.containsIgnoreCase(orderIdAndDate.getLeft(), expectedOrder.getOrderNumber())) {
                LogUtil.cachedLog("OrderIncomplete", String.format("%s -- Order is not as expected, waiting, Found: %s Expected: %s", currencyPair, orderIdAndDate.getLeft(), expectedOrder.getOrderNumber()), 1, log);
                historyList.clear();
            }
        }

        // A manual or pending price turns into a synthetic buy of the whole available balance at
        // that price. It is dated now, or two seconds after the head record if that is later, so
        // that it becomes the newest record.
        if (boughtPrice.compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0 && EvmeRoService.isBotPriceCalculation()) {
            LocalDateTime setBoughtPriceDate = getDateTime();
            if (orderIdAndDate.getValue().isAfter(setBoughtPriceDate)) {
                setBoughtPriceDate = orderIdAndDate.getValue().plusSeconds(2L);
            }
            String text = "SETBOUGHTPRICE";
            if (settingPendingPrice) {
                text += "PENDING";
            }
            // The order number is 10 random alphanumerics, the marker (with "PENDING" appended for
            // pending prices) and a timestamp. This keeps it unique per application.
            orderIdAndDate.setLeft(RandomStringUtils.randomAlphanumeric(10) + "-" + text + "-" + getDateFormatterNoSpaceSeconds().format(setBoughtPriceDate));
            orderIdAndDate.setRight(setBoughtPriceDate);

            CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(
                    currencyPair,
                    orderIdAndDate.getValue().toEpochSecond(ZoneOffset.UTC),
                    boughtPrice,
                    balance.getAvailable(),
                    boughtPrice.multiply(balance.getAvailable()),
                    BigDecimal.ZERO,
                    orderIdAndDate.getKey(),
                    "buy");

            // Carries over the earlier calculated record's first bought date, so the position
            // keeps its original start.
            if (calculatedTradeHistoryEntity != null) {
                cachedTradeHistoryEntity.setFirstBoughtDate(calculatedTradeHistoryEntity.getFirstBoughtDate());
            }

            // Persisted and the cache cleared, then placed at the head. The walk meets this buy
            // first: its amount equals the balance, the difference is zero and the walk stops
            // there.
            repositoryService.saveAllCachedTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), isTestMode());
            repositoryService.clearTradeHistoryCache(currencyPair);
            historyList.add(0, cachedTradeHistoryEntity);
            if (!settingPendingPrice) {
                log.info("{} using bought price {} for total amount {}", getCurrency(cachedTradeHistoryEntity.getCurrencyPair()), cachedTradeHistoryEntity.getRate(), cachedTradeHistoryEntity.getAmount());
            }
            // Clearing the reference skips the dust reconciliation below. The stop-loss,
            // take-profit and trailing data are reset because the entry price changed.
            calculatedTradeHistoryEntity = null;
            EvmeRoService.clearTrailingStoplossData(currencyPair);
            EvmeRoService.clearStoplossData(currencyPair);
            EvmeRoService.clearTakeProfitWaiting(currencyPair);

            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingbuy");
            EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingprofit");
        }

        BigDecimal dustValue = BigDecimalUtil.createBigDecimal(EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional));
        AverageCalculator averageCalculator = new AverageCalculator(true);
        boolean fixingDust = false;
        // reconcile the balance with the calculated record by adding dust buy or sell records
        if (calculatedTradeHistoryEntity != null) {
            // Difference between the balance and the calculated record, valued at the highest bid.
            // Example: balance 10.5, recorded 10, bid 2 gives an extra amount of 0.5 worth 1.0.
            BigDecimal extraAmount = BigDecimalUtil.createBigDecimal(balance.getAvailable().subtract(BigDecimalUtil.createBigDecimal(calculatedTradeHistoryEntity.getAmount())));
            BigDecimal extraAmountValue = BigDecimalUtil.createBigDecimal(extraAmount.multiply(ticker.getHighestBid()));
            // Until the pair's history has been retrieved five times, any difference is ignored
            // and treated as zero.
            if (TradingScheduledTasks.getTradeHistoryRetrievedAlready(currencyPair) < 5) {
                extraAmount = BigDecimal.ZERO;
                extraAmountValue = BigDecimal.ZERO;
            }
            boolean tooMuchDifference = false;
            // A difference counts as too large when its value exceeds half the dust value.
            // Example: dust 1.5 gives a limit of 0.75, so the value 1.0 above is too large.
            if (extraAmountValue.abs().compareTo(BigDecimal.ZERO) > 0
                    && extraAmountValue.abs().compareTo(dustValue.divide(BigDecimal.valueOf(2), getMc())) > 0) {
                tooMuchDifference = true;
            }

            if (tooMuchDifference) {
                // If the calculated record is still at the head and the balance shrank, that
                // record is cut down to the balance. The amount is rounded down to the lot size or
                // amount precision when more than one coin is held.
                if (historyList.size() > 0
                        && historyList.get(0).getOrderNumber().equalsIgnoreCase(calculatedTradeHistoryEntity.getOrderNumber())
                        && extraAmountValue.compareTo(BigDecimal.ZERO) < 0) {
                    double coins = balance.getAvailable().doubleValue();

                    if (coins > 1) {
                        if (exchangeInfoLotSize != null) {
                            coins = Util.roundQuantitySell(balance.getAvailable(), exchangeInfoLotSize.getSize()).doubleValue();
                        } else if (ticker.getAmountPrecision() > 0) {
                            coins = BigDecimal.valueOf(coins).setScale(ticker.getAmountPrecision(), RoundingMode.DOWN).doubleValue();
                        }
                    }

                    historyList.get(0).setAmount(coins);
                    historyList.get(0).setTotal(balance.getAvailable().multiply(historyList.get(0).getRate()).doubleValue());
                    calculatedTradeHistoryEntity = null;
                } else {
                    String data = GsonHolder.gson().toJson(calculatedTradeHistoryEntity);
                    String code = calculatedTradeHistoryEntity.getOrderNumber() + "-Removed";

                    if (logUnaccounted(code, data)) {
                        repositoryService.deleteCachedTradeHistory(calculatedTradeHistoryEntity, isTestMode());
                        repositoryService.clearTradeHistoryCache(calculatedTradeHistoryEntity.getCurrencyPair());
                        log.info("Removed calculated data to recalculate");
                        historyList.remove(0);
                    }
                }
            } else if (extraAmount.compareTo(BigDecimal.ZERO) > 0) {
                orderIdAndDate.setLeft("UNKNOWNDUST-" + getDateFormatterNoSpaceSeconds().format(getDateTime()));
                orderIdAndDate.setRight(getDateTime());

                CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair,
                        orderIdAndDate.getValue().toEpochSecond(ZoneOffset.UTC),
                        historyList.get(0).getRate(),
                        extraAmount.abs(),
                        historyList.get(0).getRate().multiply(extraAmount.abs()),
                        BigDecimal.ZERO,
                        orderIdAndDate.getKey(),
                        "buy"
                );

                repositoryService.saveAllCachedTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), isTestMode());
                repositoryService.clearTradeHistoryCache(currencyPair);
                historyList.add(0, cachedTradeHistoryEntity);
                fixingDust = true;
                calculatedTradeHistoryEntity = null;

                log.info("{} found new dust {}. Adding buy record with current avg price {}", getCurrency(cachedTradeHistoryEntity.getCurrencyPair()), extraAmount.abs().toPlainString(), cachedTradeHistoryEntity.getRate());
            } else if (extraAmount.compareTo(BigDecimal.ZERO) < 0) {
                orderIdAndDate.setLeft("MISSINGDUST-" + getDateFormatterNoSpaceSeconds().format(getDateTime()));
                orderIdAndDate.setRight(getDateTime());

                CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair,
                        orderIdAndDate.getValue().toEpochSecond(ZoneOffset.UTC),
                        historyList.get(0).getRate(),
                        extraAmount.abs(),
                        historyList.get(0).getRate().multiply(extraAmount.abs()),
                        BigDecimal.ZERO,
                        orderIdAndDate.getKey(),
                        "sell"
                );

                historyList.add(0, cachedTradeHistoryEntity);
                repositoryService.saveAllCachedTradeHistory(Collections.singletonList(historyList.get(0)), isTestMode());
                repositoryService.clearTradeHistoryCache(currencyPair);
                fixingDust = true;
                calculatedTradeHistoryEntity = null;

                log.info("{} missing dust {}. Adding sell record with current avg price {}", getCurrency(cachedTradeHistoryEntity.getCurrencyPair()), extraAmount.abs().toPlainString(), cachedTradeHistoryEntity.getRate());
            }
        }

        multiBuysExactHistoryCalculation(currencyPair, historyList, balance, ticker, exchangeInfoLotSize, dustValue, repositoryService, averageCalculator, calculatedTradeHistoryEntity, fixingDust);
        // No buy matched the balance, so any partial sums are zeroed and the checks below treat
        // the pair as having no known price.
        if (averageCalculator.getLastBoughtDate() == null) {
            averageCalculator.totalAmount = Util.roundCurrency(BigDecimal.ZERO);
            averageCalculator.totalAmountWithSold = Util.roundCurrency(BigDecimal.ZERO);
            averageCalculator.totalWeightedPrice = Util.roundCurrency(BigDecimal.ZERO);
            averageCalculator.totalCost = Util.roundCurrency(BigDecimal.ZERO);
        }

        // Average = weighted price / (bought minus sold). Example: buys of 2 at 10 and 3 at 20
        // with no sells give 80 / 5 = 16. Only after this is the amount replaced by the balance.
        if (averageCalculator.totalAmountWithSold.compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0 && averageCalculator.totalAmount.compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmount, 16, RoundingMode.HALF_UP);
            averageCalculator.totalAmount = balance.getAvailable();

            // With no recorded cost the service derives one. Otherwise cost is prorated: 80 paid
            // for 5 bought with 4 left gives 80 / 5 * 4 = 64.
            if (averageCalculator.totalCost.doubleValue() == 0) {
                averageCalculator.totalCost = EvmeRoService.calculateCostPrice(currencyPair, averageCalculator.totalAmount, averageCalculator.avgPrice, BigDecimal.ZERO, averageCalculator.leverage, ticker.getPositiveUnitConversionFactor());
            } else {
                averageCalculator.totalCost = averageCalculator.totalCost.divide(averageCalculator.totalAmountWithSold, getMc()).multiply(averageCalculator.totalAmount);
            }

            if (balance.getMarginUsed().doubleValue() > 0) {
                averageCalculator.marginUsed = balance.getMarginUsed();
            }

            // Leverage comes from the newest history record with a positive leverage, and the cost
            // is divided by it. Without such a record the account-wide leverage is used if
            // positive.
            if (isLeverageExchange()) {
                if (!historyList.isEmpty()) {
                    CachedTradeHistoryEntity leveragedTrade = historyList.stream().filter(e -> e.getLeverage() != null && e.getLeverage().doubleValue() > 0).findFirst().orElse(null);
                    if (leveragedTrade != null && leveragedTrade.getLeverage().compareTo(BigDecimal.ZERO) > 0) {
                        averageCalculator.leverage = BigDecimalUtil.createBigDecimal(leveragedTrade.getLeverage());
                        averageCalculator.crossMargin = leveragedTrade.isCrossMargin();
                        if (averageCalculator.totalCost.doubleValue() > 0) {
                            averageCalculator.totalCost = averageCalculator.totalCost.divide(averageCalculator.leverage, getMc());
                        }
                        averageCalculator.liqPrice = leveragedTrade.getLiqPrice();
                        averageCalculator.markPrice = leveragedTrade.getMarkPrice();
                    } else if (StaticUtil.accountLeverage.doubleValue() > 0) {
                        averageCalculator.leverage = StaticUtil.accountLeverage;
                    }
                }
            }

            // /XBT pairs skip the per-buy fee in the walk, so the fee reported here comes from the
            // head record instead.
            if (!historyList.isEmpty() && currencyPair.endsWith("/XBT")) {
                averageCalculator.fee = historyList.get(0).getFee().multiply(BigDecimal.valueOf(100));
            }

            // we make up our own data if it wasnt present until it is being set properly
            if (calculatedTradeHistoryEntity == null && !StaticUtil.orderResultDataMap.containsKey(currencyPair) && EvmeRoService.isBotPriceCalculation()) {
                // Stores the result as a "calculated" buy one second after the reference date. Any
                // existing "calculated" prefix is stripped first so prefixes do not pile up.
                // `getAvgPrice` still rounds to 16 places here, because the ticker precision is
                // applied further down.
                CachedTradeHistoryEntity cthe = new CachedTradeHistoryEntity(
                        currencyPair,
                        orderIdAndDate.getValue().plusSeconds(1).toEpochSecond(ZoneOffset.UTC),
                        averageCalculator.getAvgPrice().doubleValue(),
                        averageCalculator.getTotalAmount().doubleValue(),
                        averageCalculator.getTotalCost().doubleValue(),
                        0.0,
                        "calculated" + orderIdAndDate.getKey().replace("calculated", ""),
                        "buy");

                cthe.setFirstBoughtDate(averageCalculator.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
                cthe.setLastBoughtDate(averageCalculator.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
                saveCalculatedData(repositoryService, cthe);
            }

            // A successful match resets the pair's retrieval counter.
            TradingScheduledTasks.resetTradeHistoryRetrieved(currencyPair);

        }

        // With no positive amount, the average and cost are zeroed and the amount shows the raw
        // balance. The pair is queued for another history retrieval unless it is dust or tests are
        // running.
        if (averageCalculator.totalAmount.compareTo(Util.roundCurrency(BigDecimal.ZERO)) <= 0) {

            if (TradingScheduledTasks.getTradeHistoryRetrievedAlready(currencyPair) < 7 && !EvmeRoService.isRunningTests() && !balance.getDust().equals(DustState.TRUE)) {
                TradingScheduledTasks.getTradeHistoryToRetrieve().add(currencyPair);

                if (TradingScheduledTasks.getTradeHistoryRetrievedAlready(currencyPair) < 4 ) {
                    averageCalculator.displayCoin = false;
                }
            }

            averageCalculator.avgPrice = Util.roundCurrency(BigDecimal.ZERO);
            averageCalculator.totalCost = Util.roundCurrency(BigDecimal.ZERO);
            averageCalculator.totalAmount = balance.getAvailable();

            // Carries the calculated record, which may be null, into the notification queued
            // below.
            PriceLostObject priceLostObject = new PriceLostObject(calculatedTradeHistoryEntity);

            TradingScheduledTasks.getTradeHistoryToRetrieve().add(currencyPair);
            // An unaccounted balance is reported only after more than five retrievals, or more
            // than 14 for the exchange checked next.
            boolean record = TradingScheduledTasks.getTradeHistoryRetrievedAlready(currencyPair) > 5;
            if (EvmeRoService.getActiveExchange().equals(Exchanges.KUCOIN)) {
                // KuCoin waits for more retrievals before recording
                record = TradingScheduledTasks.getTradeHistoryRetrievedAlready(currencyPair) > 14;
            }

            // For this exchange, after more than three retrievals, calculated records ahead of the
            // first "dummy" record are deleted so they cannot mask the mismatch.
            if (TradingScheduledTasks.getTradeHistoryRetrievedAlready(currencyPair) > 3 && EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
                for (CachedTradeHistoryEntity cachedTradeHistoryEntity : historyList) {
                    if (cachedTradeHistoryEntity.getOrderNumber().contains("dummy")) {
                        break;
                    }
                    if (cachedTradeHistoryEntity.getOrderNumber().startsWith("calculated")) {
                        repositoryService.deleteCachedTradeHistory(cachedTradeHistoryEntity, isTestMode());
                    }
                }
            }

            // Reports the balance only when no order result is pending for the pair, and on
            // leverage exchanges only with bot price calculation.
            if (record && !StaticUtil.orderResultDataMap.containsKey(currencyPair) && (!isLeverageExchange() || EvmeRoService.isBotPriceCalculation())) {
                CompleteBalance theBalance = new CompleteBalance(balance.getCurrencyPair(), balance.getAvailable(), balance.getOnOrders(),
                        BigDecimal.ZERO, balance.getDust(), balance.getPortfolio(), balance.getMaxNotional().toPlainString());

                // Zeroing the mark price keeps the serialized data, and so the hash code built
                // from it, unchanged when only the mark price moves.
                historyList.forEach(e -> e.setMarkPrice(0.0));

                String data = "BALANCE:" + GsonHolder.gson().toJson(theBalance) + " -- " + GsonHolder.gson().toJson(historyList.stream().filter(e -> !e.getOrderNumber().contains("Reserved")).collect(Collectors.toList()));
                // The code joins the data's hash with the hash of all order numbers, so the same
                // balance and history produce the same code on every run.
                String code = "" + data.hashCode() + historyList.stream().map(CachedTradeHistoryEntity::getOrderNumber).collect(Collectors.joining()).hashCode();
                String message = String.format("Please set %s_bought_price (%s)", getCurrency(currencyPair), code);

                // Non-dust balances log a request for a manual bought price and mark the
                // notification to be sent. Dust uses a fixed "DUST-" code per pair instead.
                if (!balance.getDust().equals(DustState.TRUE)) {
                    LogUtil.cachedLog("unaccounted_" + currencyPair, message, 10, log);
                    priceLostObject.setSendMessage(true);
                } else {
                    code = String.format(Locale.US, "DUST-%s", Util.cleanValue(currencyPair));
                }

                // The notification is queued only when `logUnaccounted` accepts the code.
                if (logUnaccounted(code, data)) {
                    priceLostObject.setMessage(message);
                    StaticUtil.priceLostQueue.put(currencyPair, priceLostObject);
                }
            }
        }

        if (ticker.getPricePrecision() > 0) {
            averageCalculator.pricePrecision = ticker.getPricePrecision();
        }

        // Apart from the two constants excluded here, leverage exchanges without bot price
        // calculation clear the pair's history cache at most once per 15 seconds. The default of
        // one minute ago lets the first call clear it.
        if (isLeverageExchange() && !(EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES)
                || EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) && !EvmeRoService.isBotPriceCalculation()) {
            if (lastCrossCacheReset.getOrDefault(currencyPair, getDateTime().minusMinutes(1)).isBefore(getDateTime())) {
                repositoryService.clearTradeHistoryCache(currencyPair);
                lastCrossCacheReset.put(currencyPair, getDateTime().plusSeconds(15));
            }
        }

        // The strategy-based recalculation needs a reader and a matched first bought date. The DCA
        // memory position is loaded when none was passed in.
        if (strategyReader != null && averageCalculator.firstBoughtDate != null) {
            boolean eqEnabled = strategyReader.equalizeStrategyEnabled(currencyPair);
            boolean recalculatePrice = strategyReader.recalculateAvgPriceAfterSell(currencyPair);

            if (positionEntity == null) {
                positionEntity = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.DCA, currencyPair);
            }

            // The position's first bought date takes precedence. Leverage exchanges without one
            // use 0, which also keeps the sell recalculation below from running.
            long firstBoughtDate = averageCalculator.firstBoughtDate.toEpochSecond(ZoneOffset.UTC);
            if (positionEntity != null && positionEntity.getFirstBoughtDate() != null) {
                firstBoughtDate = positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
            } else if (isLeverageExchange()) {
                // leverage positions without a DCA position use no first bought date
                firstBoughtDate = 0;
            }

            // An equalize reset is allowed only when the strategy enables it and the first bought
            // date is later than the configured activation value.
            boolean resetAverageAllowed = strategyReader.equalizeStrategyResetAveragePrice(currencyPair) && firstBoughtDate > appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, strategyReader);
            if (strategyReader.debugEQAverageCalculator() && delayedAction(currencyPair + "Check avg data1", 10)) {
                log.info("{} -- FBD we are going to use: {}, exchangerate: {}, resetAllowed: {}", currencyPair, firstBoughtDate, averageCalculator.avgPrice, resetAverageAllowed);
            }

            // lets redo the average data when EQ is enabled
            if (eqEnabled) {
                if (averageCalculator.avgPrice.doubleValue() > 0 && resetAverageAllowed) {
                    if (strategyReader.debugEQAverageCalculator() && delayedAction(currencyPair + "Check avg data2", 10)) {
                        log.info("{} --going to use EQ reset data", currencyPair);
                    }
                    // Loads the buy and sell position history since the first bought date for the
                    // equalize recalculation.
                    Set<PositionHistoryEntity> myBuyData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.BUY_HISTORY, currencyPair, firstBoughtDate, null);
                    Set<PositionHistoryEntity> mySellData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.SELL_HISTORY, currencyPair, firstBoughtDate, null);

                    Map<String, Double> soldDataMap = new HashMap<>();
                    // Sold amounts are keyed by equalize order; a later sell with the same key
                    // replaces the earlier amount.
                    mySellData.forEach(e -> soldDataMap.put(e.getEqOrder(), e.getSoldAmount()));

                    Set<String> boughtDataSet = new HashSet<>();
                    myBuyData.forEach(e -> boughtDataSet.add(e.getLastBuyOrderNumber()));

                    Map<String, BigDecimal> tradeHistoryDataMap = new HashMap<>();
                    // Actual trade rates from the caller's list, keyed by order number, take
                    // priority over the stored current price of a buy.
                    tradeHistoryList.forEach(e -> tradeHistoryDataMap.put(e.getOrderNumber(), e.getRate()));

                    BigDecimal totalBoughtAmount = BigDecimal.ZERO;
                    BigDecimal totalBoughtWeighted = BigDecimal.ZERO;

                    // Each buy counts its amount minus what was sold against it. Example: 10
                    // bought at 2 with 4 sold adds 6 to the amount and 12 to the weighted sum.
                    for (PositionHistoryEntity historyEntity : myBuyData) {
                        BigDecimal soldAmount = BigDecimal.valueOf(soldDataMap.getOrDefault(historyEntity.getLastBuyOrderNumber(), 0.0));
                        BigDecimal buyPrice = BigDecimal.valueOf(historyEntity.getCurrentPrice());
                        if (tradeHistoryDataMap.containsKey(historyEntity.getLastBuyOrderNumber())) {
                            buyPrice = tradeHistoryDataMap.get(historyEntity.getLastBuyOrderNumber());
                        }

                        BigDecimal amount = BigDecimal.valueOf(historyEntity.getTotalAmount()).subtract(soldAmount);
                        totalBoughtWeighted = totalBoughtWeighted.add(buyPrice.multiply(amount));
                        totalBoughtAmount = totalBoughtAmount.add(amount);
                    }

                    BigDecimal totalSoldAmount = BigDecimal.ZERO;
                    BigDecimal totalSoldWeighted = BigDecimal.ZERO;

                    // Sells tied to a buy in this set were already subtracted above, and sells
                    // without a price add nothing, so both are skipped.
                    for (PositionHistoryEntity historyEntity : mySellData) {
                        if (boughtDataSet.contains(historyEntity.getEqOrder()) || historyEntity.getAvgPrice() == 0) {
                            continue;
                        }

                        double soldPrice = historyEntity.getAvgPrice();
                        double amount = historyEntity.getSoldAmount();

                        totalSoldWeighted = totalSoldWeighted.add(BigDecimal.valueOf(soldPrice).multiply(BigDecimal.valueOf(amount)));
                        totalSoldAmount = totalSoldAmount.add(BigDecimal.valueOf(amount));
                    }

                    // The remaining sells are subtracted only if some amount would be left;
                    // otherwise the buy totals stand alone.
                    if (totalBoughtAmount.subtract(totalSoldAmount).doubleValue() > 0.0) {
                        totalBoughtWeighted = totalBoughtWeighted.subtract(totalSoldWeighted);
                        totalBoughtAmount = totalBoughtAmount.subtract(totalSoldAmount);
                    }

                    if (totalBoughtAmount.doubleValue() > 0) {
                        // The result keeps the scale of the weighted sum because this overload of
                        // `divide` takes no scale.
                        averageCalculator.avgPrice = totalBoughtWeighted.divide(totalBoughtAmount, RoundingMode.HALF_UP);
                    }

                    if (strategyReader.debugEQAverageCalculator() && delayedAction(currencyPair + "Check avg data3", 10)) {
                        log.info("{} -- totalboughtWeighted: {}, totalboughtAmount: {} ({}, {})", currencyPair, totalBoughtWeighted, totalBoughtAmount, myBuyData.size(), mySellData.size());
                    }
                } else if (resetAverageAllowed) {
                    if (strategyReader.debugEQAverageCalculator() && delayedAction(currencyPair + "Check avg data4", 10)) {
                        log.info("{} -- EQ no data found", currencyPair);
                    }
                    averageCalculator.avgPrice = Util.roundCurrency(BigDecimal.ZERO);
                }
            } else if (recalculatePrice && averageCalculator.displayCoin && averageCalculator.avgPrice.doubleValue() > 0 && firstBoughtDate > 0) {
                // recalculate the average price from the buy and sell history after partial sells
                if (strategyReader.debugEQAverageCalculator() && delayedAction(currencyPair + "Check avg data5", 10)) {
                    log.info("{} -- EQ is not enabled for this coin anymore? {}", currencyPair, averageCalculator.avgPrice.toPlainString());
                }

                // Loads the buy and sell position history since the first bought date for the
                // recalculation after sells.
                Set<PositionHistoryEntity> myBuyData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.BUY_HISTORY, currencyPair, firstBoughtDate, null);
                Set<PositionHistoryEntity> mySellData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.SELL_HISTORY, currencyPair, firstBoughtDate, null);

                BigDecimal totalBoughtAmount = BigDecimal.ZERO;
                BigDecimal totalBoughtWeighted = BigDecimal.ZERO;

                // Weights every buy by its stored current price and full amount.
                for (PositionHistoryEntity historyEntity : myBuyData) {
                    BigDecimal buyPrice = BigDecimal.valueOf(historyEntity.getCurrentPrice());
                    BigDecimal amount = BigDecimal.valueOf(historyEntity.getTotalAmount());
                    totalBoughtWeighted = totalBoughtWeighted.add(buyPrice.multiply(amount));
                    totalBoughtAmount = totalBoughtAmount.add(amount);
                }

                BigDecimal totalSoldAmount = BigDecimal.ZERO;
                BigDecimal totalSoldWeighted = BigDecimal.ZERO;

                for (PositionHistoryEntity historyEntity : mySellData) {
                    double soldPrice = historyEntity.getCurrentPrice();
                    double amount = historyEntity.getSoldAmount();
                    totalSoldWeighted = totalSoldWeighted.add(BigDecimal.valueOf(soldPrice).multiply(BigDecimal.valueOf(amount)));
                    totalSoldAmount = totalSoldAmount.add(BigDecimal.valueOf(amount));
                }

                // Average = (bought value - sold value) / current amount, and only if something
                // was sold. Example: 10 bought at 2 (20) and 4 sold at 3 (12) gives 8 / 6 ≈ 1.33.
                if (totalSoldAmount.doubleValue() > 0) {
                    averageCalculator.avgPrice = totalBoughtWeighted.subtract(totalSoldWeighted).divide(averageCalculator.totalAmount, RoundingMode.HALF_UP);
                }
            }
        }

        // Walks the caller's original list from the head. A record whose order number contains the
        // previous one, such as "calculatedABC" after "ABC", is re-dated one second later and
        // saved. The walk stops at the first "calculated" record.
        if (tradeHistoryList.size() > 1 && calculatedTradeHistoryEntity == null) {
            CachedTradeHistoryEntity lastSeen = tradeHistoryList.get(0);
            for (CachedTradeHistoryEntity tradeHistory : tradeHistoryList) {
                if (tradeHistory.getOrderNumber().equalsIgnoreCase(lastSeen.getOrderNumber())) {
                    continue;
                }
                if (tradeHistory.getOrderNumber().contains(lastSeen.getOrderNumber())) {
                    tradeHistory.setDateEpoch(lastSeen.getDateEpoch() + 1);
                    saveCalculatedData(repositoryService, tradeHistory);
                    break;
                }
                if (tradeHistory.getOrderNumber().startsWith("calculated")) {
                    break;
                }
                lastSeen = tradeHistory;
            }
        }

        return averageCalculator;
    }

    /**
     * Adds up history records from the head, stopping at a pending sell's neighbour rules, a
     * "dummy" record or just after a "calculated" one. After each buy, and after a sell when it is
     * the last record, it compares the balance with the counted amount. At the first acceptable
     * match it copies the totals into `averageCalculator`; if none matches, nothing is written.
     */
    private static void multiBuysExactHistoryCalculation(String currencyPair, List<CachedTradeHistoryEntity> historyList, CompleteBalance balance,
                                                         Ticker ticker, ExchangeInfo exchangeInfoLotSize, BigDecimal dustValue,
                                                         RepositoryService repositoryService, AverageCalculator averageCalculator,
                                                         CachedTradeHistoryEntity calculatedPosition, boolean fixingDust) {
        BigDecimal amountSold = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal lastAmountSold = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal totalWeightedPrice = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal totalSoldWeightedPrice = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal totalCost = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal totalAmount = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal totalRoundedAmount = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal totalAmountIncludingFee = Util.roundCurrency(BigDecimal.ZERO);
        BigDecimal available = balance.getAvailable();
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal totalFee = BigDecimal.ZERO;
        int index = 0;
        boolean calculatedFound = false;
        long firstBoughtDate = 0;
        long lastBoughtDate = 0;
        String market = EvmeRoService.getActiveMarket();

        averageCalculator.usedBuyHistory.clear();
        averageCalculator.usedSellHistory.clear();

        // On leverage exchanges, the amount on open orders counts as held.
        if (isLeverageExchange()) {
            available = available.add(balance.getOnOrders());
        }

        // A zero balance leaves the result empty.
        if (available.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // A calculated record that falls short of the balance by more than a third of the dust
        // value leaves the result empty.
        if (calculatedPosition != null) {
            BigDecimal extraAmountValue = available.subtract(calculatedPosition.getAmount()).multiply(ticker.getHighestBid());
            if (extraAmountValue.compareTo(BigDecimal.ZERO) > 0 && extraAmountValue.compareTo(dustValue.divide(BigDecimal.valueOf(3), getMc())) > 0) {
                return;
            }
        }

        for (CachedTradeHistoryEntity tradeHistory : historyList) {
            // Pending sells are skipped and do not count toward the index.
            if (tradeHistory.isPendingSell()) {
                continue;
            }
            // A calculated record is the last record used, since it already summarises everything
            // older.
            if (calculatedFound) {
                break;
            }

            if (tradeHistory.getOrderNumber().contains("dummy")) {
                LogUtil.cachedLog(currencyPair + "dummyprint", currencyPair + "-dummy reached", 60, log);
                break;
            }

            if (tradeHistory.getOrderNumber().startsWith("calculated")) {
                calculatedFound = true;
            }
            index++;

            if (tradeHistory.getType().equals("buy")) {
                // The fee is converted to coin units (amount times fee fraction) for every pair
                // except /XBT, which keeps it at zero. The value carries over into the sell
                // iterations that follow.
                if (!currencyPair.endsWith("/XBT")) {
                    fee = Util.roundCurrency(tradeHistory.getAmount().multiply(tradeHistory.getFee()));
                }

                BigDecimal amount = Util.roundCurrency(tradeHistory.getAmount());
                BigDecimal rate = tradeHistory.getRate();
                BigDecimal total = tradeHistory.getTotal();

                boolean buyAndSellHappened = averageCalculator.usedBuyHistory.size() > 0 && averageCalculator.usedSellHistory.size() > 0;
                boolean multipleBuys = averageCalculator.usedBuyHistory.size() > 1;

                // an amount of -1 on a single first buy stands for the remaining available balance
                if (!buyAndSellHappened && !multipleBuys && amount.compareTo(BigDecimal.valueOf(-1)) == 0) {
                    // Example: a balance of 5 with nothing counted yet turns -1 into 5, priced at
                    // this record's rate.
                    amount = available.subtract(totalAmount);
                    total = rate.multiply(amount);
                }

                totalWeightedPrice = totalWeightedPrice.add(rate.multiply(amount));
                // Sells seen since the previous buy are charged at this buy's rate. Example: a
                // sell of 1 followed by a buy at 10 adds 10 to the sold weighted sum.
                totalSoldWeightedPrice = totalSoldWeightedPrice.add(rate.multiply(lastAmountSold));
                totalCost = totalCost.add(total);
                totalAmount = totalAmount.add(amount.subtract(fee));
                totalFee = totalFee.add(fee);
                totalAmountIncludingFee = totalAmountIncludingFee.add(amount);

                // With lot-size info the compared amount is gross of fees; without it, the amount
                // net of fees is compared.
                if (exchangeInfoLotSize != null) {
                    totalRoundedAmount = totalRoundedAmount.add(amount);
                } else {
                    totalRoundedAmount = totalAmount;
                }

                // The newest buy sets the last bought date, preferring its own stored value. Each
                // further buy overwrites the first bought date, which ends up as the oldest one
                // counted.
                if (lastBoughtDate == 0 && tradeHistory.getLastBoughtDate() > 0) {
                    lastBoughtDate = tradeHistory.getLastBoughtDate();
                }

                if (lastBoughtDate == 0) {
                    lastBoughtDate = tradeHistory.getDateEpoch();
                }

                if (tradeHistory.getFirstBoughtDate() > 0) {
                    firstBoughtDate = tradeHistory.getFirstBoughtDate();
                } else {
                    firstBoughtDate = tradeHistory.getDateEpoch();
                }
                averageCalculator.usedBuyHistory.add(tradeHistory);
                lastAmountSold = BigDecimal.ZERO;
            } else if (tradeHistory.getType().equals("sell")) {
                amountSold = amountSold.add(tradeHistory.getAmount());
                lastAmountSold = lastAmountSold.add(tradeHistory.getAmount());
                averageCalculator.usedSellHistory.add(tradeHistory);

                // A sell only adds to the totals; the balance check runs only if the sell is the
                // last record.
                if (index < historyList.size()) {
                    continue;
                }
            }

            // Difference between the balance and the counted amount at eight places. With lot-size
            // info it is recomputed against the lot-rounded net amount plus sells, and a
            // difference of at most one lot counts as zero except on leverage exchanges.
            BigDecimal diffNormal = Util.roundCurrency(available.subtract(totalRoundedAmount)).setScale(8, RoundingMode.HALF_UP);
            if (exchangeInfoLotSize != null && diffNormal.abs().compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0) {
                BigDecimal roundedTotalAmount = Util.roundQuantitySell(totalAmount, exchangeInfoLotSize.getSize());
                diffNormal = available.subtract(roundedTotalAmount).setScale(8, RoundingMode.HALF_UP).add(amountSold);
                if (diffNormal.abs().compareTo(exchangeInfoLotSize.getSize()) <= 0 && !isLeverageExchange()) {
                    diffNormal = Util.roundCurrency(BigDecimal.ZERO);
                }
            }
            BigDecimal diffWithSold = Util.roundCurrency(available.add(amountSold).subtract(totalRoundedAmount));

            // Differences are truncated to the ticker's amount precision so rounding leftovers
            // below it do not count.
            if ((ticker.getAmountPrecision() > 0 || EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI)) && diffNormal.abs().compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0) {
                diffNormal = diffNormal.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
                diffWithSold = diffWithSold.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
            }

            boolean keepTrying = false;

            // Decides whether a remaining difference is large enough to keep walking. With a fee,
            // the test is a surplus over a third of the fee. A calculated record that matches
            // exactly but leaves surplus over a third of the dust value is forced into a mismatch.
            // On a contracts exchange, any surplus counts.
            if (fee.doubleValue() > 0 && diffWithSold.doubleValue() > 0) {
                keepTrying = diffWithSold.compareTo(fee.divide(BigDecimal.valueOf(3), getMc())) > 0;
                Util.roundCurrency(available.subtract(totalAmountIncludingFee)).setScale(8, RoundingMode.HALF_UP);
            } else if (tradeHistory.getOrderNumber().contains("calculated") && diffNormal.doubleValue() == 0 && diffWithSold.doubleValue() > 0) {
                keepTrying = diffWithSold.compareTo(dustValue.divide(BigDecimal.valueOf(3), getMc())) > 0;
                if (keepTrying) {
                    diffNormal = BigDecimal.ONE;
                }
            } else if (isContractsExchange() && diffWithSold.doubleValue() > 0) {
                keepTrying = true;
            } else if (EvmeRoService.getActiveExchange().equals(Exchanges.POLONIEX)) {
                BigDecimal extraAmountValue = diffWithSold.add(totalFee).abs().multiply(ticker.getHighestBid());
                if (extraAmountValue.compareTo(BigDecimal.ZERO) > 0 && extraAmountValue.compareTo(dustValue.divide(BigDecimal.valueOf(3), getMc())) > 0) {
                    keepTrying = true;
                }
            } else {
                // Default rule: the value must exceed a small threshold, which is smaller for the
                // BTC market, and the value with fees must exceed a third of the dust value.
                BigDecimal diffWithSoldValue = diffWithSold.multiply(ticker.getHighestBid());
                BigDecimal diffValue = market.equals("BTC") ? BigDecimal.valueOf(0.000001) : BigDecimal.valueOf(0.0001);

                keepTrying = diffWithSoldValue.abs().compareTo(diffValue) > 0;

                if (keepTrying) {
                    BigDecimal extraAmountValue = diffWithSold.add(totalFee).abs().multiply(ticker.getHighestBid());
                    keepTrying = extraAmountValue.compareTo(BigDecimal.ZERO) > 0 && extraAmountValue.compareTo(dustValue.divide(BigDecimal.valueOf(3), getMc())) > 0;
                }
            }

            if (keepTrying && !isLeverageExchange() && getCurrency(currencyPair).equalsIgnoreCase("BNB")) {
                // for BNB a difference below a third of the dust value is accepted
                BigDecimal extraAmountValue = diffWithSold.add(totalFee).abs().multiply(ticker.getHighestBid());
                if (extraAmountValue.compareTo(BigDecimal.ZERO) > 0 && extraAmountValue.compareTo(dustValue.divide(BigDecimal.valueOf(3), getMc())) < 0) {
                    keepTrying = false;
                }
            }

            // Walks on only while a difference remains and either dust is being fixed or it is
            // worth pursuing. Example: balance 5 with buys of 2 and then 3 leaves a difference of
            // 3 after the first buy, so the walk continues, and a difference of 0 after the
            // second, so it stops.
            if (diffNormal.compareTo(Util.roundCurrency(BigDecimal.ZERO)) != 0 && (fixingDust || keepTrying)) {
                continue;
            }

            averageCalculator.orderNumber = tradeHistory.getOrderNumber();
            // The net weighted price subtracts the sold weighted sum, so its divisor in
            // `calculate` is the bought amount minus the sold amount.
            averageCalculator.totalWeightedPrice = totalWeightedPrice.subtract(totalSoldWeightedPrice);
            averageCalculator.totalCost = totalCost;

            if (isTestMode()) {
                averageCalculator.totalAmount = totalAmountIncludingFee.subtract(amountSold);
                averageCalculator.totalAmountWithSold = totalAmountIncludingFee;
            } else {
                averageCalculator.totalAmount = totalAmountIncludingFee.subtract(amountSold);
                averageCalculator.totalAmountWithSold = totalAmountIncludingFee;
            }

            // Epoch seconds are read as UTC, matching how the dates were written.
            if (firstBoughtDate > 0) {
                averageCalculator.firstBoughtDate = LocalDateTime.ofInstant(Instant.ofEpochSecond(firstBoughtDate), ZoneId.of("UTC"));
            }

            if (lastBoughtDate > 0) {
                averageCalculator.lastBoughtDate = LocalDateTime.ofInstant(Instant.ofEpochSecond(lastBoughtDate), ZoneId.of("UTC"));
            }

            break;
        }
    }

    /**
     * Builds a result for one open order, with no fee. The weighted sum uses the order's rate, but
     * the reported average is the given price. Cost is the order total when positive, otherwise
     * amount times that price.
     */
    public static AverageCalculator calculatePending(OpenOrder openOrder, BigDecimal avgPrice) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        BigDecimal amount = openOrder.getAmount();

        averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(openOrder.getRate().multiply(amount));
        averageCalculator.totalCost = amount.multiply(avgPrice);
        if (openOrder.getTotal().doubleValue() > 0) {
            averageCalculator.totalCost = openOrder.getTotal();
        }

        averageCalculator.totalAmount = averageCalculator.totalAmount.add(amount);
        // pending orders get a far-future last bought date
        averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
        averageCalculator.setOrderNumber(openOrder.getOrderNumber());

        // A positive amount gets the given average; zero or negative leaves the average at zero.
        if (averageCalculator.totalAmount.compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = avgPrice;
        }

        if (averageCalculator.totalAmount.compareTo(Util.roundCurrency(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundCurrency(BigDecimal.ZERO);
        }
        // Leverage is copied from the order, so it may be null, which `getLeverage` turns into
        // zero.
        averageCalculator.leverage = openOrder.getLeverage();

        return averageCalculator;
    }

    /**
     * Merges several open orders, weighting each by its own given price. Example: 2 at 10 and 3 at
     * 20 give an average of 16. The order number ends as that of the last entry iterated.
     */
    public static AverageCalculator calculatePending(Map<OpenOrder, BigDecimal> openOrderDoubleMap) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        for (Map.Entry<OpenOrder, BigDecimal> entry : openOrderDoubleMap.entrySet()) {
            OpenOrder openOrder = entry.getKey();
            BigDecimal amount = entry.getKey().getAmount();
            BigDecimal avgPrice = entry.getValue();

            averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(avgPrice.multiply(amount));

            if (openOrder.getTotal().doubleValue() > 0) {
                averageCalculator.totalCost = averageCalculator.totalCost.add(openOrder.getTotal());
            } else {
                averageCalculator.totalCost = averageCalculator.totalCost.add(avgPrice.multiply(amount));
            }


            averageCalculator.totalAmount = averageCalculator.totalAmount.add(amount);
            // pending orders get a far-future last bought date
            averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
            averageCalculator.setOrderNumber(openOrder.getOrderNumber());
        }

        if (averageCalculator.totalAmount.compareTo(Util.roundCurrency(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmount, getMc());
        }

        if (averageCalculator.totalAmount.compareTo(Util.roundCurrency(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundCurrency(BigDecimal.ZERO);
        }

        return averageCalculator;
    }

    /**
     * Builds a result from ready values, with fees applied.
     */
    public static AverageCalculator generate(double currentPrice, double totalAmount, double cost, boolean crossMargin, BigDecimal leverage) {
        return generate(currentPrice, totalAmount, cost, true, crossMargin, leverage);
    }

    /**
     * Builds a result from ready values, with fees applied, isolated margin and zero leverage.
     */
    public static AverageCalculator generate(double currentPrice, double totalAmount, double cost) {
        return generate(currentPrice, totalAmount, cost, true, false, BigDecimal.ZERO);
    }

    /**
     * Copies the given values straight into a new result; no history is read.
     */
    public static AverageCalculator generate(double currentPrice, double totalAmount, double cost, boolean addFee, boolean crossMargin, BigDecimal leverage) {
        AverageCalculator averageCalculator = new AverageCalculator(addFee);
        averageCalculator.totalAmount = BigDecimal.valueOf(totalAmount);
        averageCalculator.totalCost = BigDecimal.valueOf(cost);
        averageCalculator.avgPrice = BigDecimal.valueOf(currentPrice);
        averageCalculator.crossMargin = crossMargin;
        averageCalculator.leverage = leverage;

        return averageCalculator;
    }

    public BigDecimal getTotalCost() {
        return this.totalCost;
    }

    public BigDecimal getMarginUsed() {
        return this.marginUsed;
    }

    public BigDecimal getTotalAmount() {
        return this.totalAmount;
    }

    /**
     * A precision of 0 is reset to 16 in the field before rounding, so the value is always rounded
     * to a positive number of places.
     */
    public BigDecimal getAvgPrice() {
        if (pricePrecision == 0) {
            pricePrecision = 16;
        }
        return roundCurrency(this.avgPrice, pricePrecision);
    }

    public void setAvgPrice(BigDecimal avgPrice) {
        this.avgPrice = avgPrice;
    }

    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
    }

    public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    public BigDecimal getTotalWeightedPrice() {
        return totalWeightedPrice;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    /**
     * Never returns null, so callers can compare without checks.
     */
    public BigDecimal getLeverage() {
        return leverage == null ? BigDecimal.ZERO : this.leverage;
    }

    public boolean isCrossMargin() {
        return crossMargin;
    }

    public BigDecimal getLiqPrice() {
        return liqPrice == null ? BigDecimal.ZERO : liqPrice;
    }

    public BigDecimal getMarkPrice() {
        return markPrice == null ? BigDecimal.ZERO : markPrice;
    }

    public boolean isDisplayCoin() {
        return displayCoin;
    }

    /**
     * Saves a single record and clears the pair's cache. After a failure it pauses 100 ms and
     * tries again, counting each paused retry and stopping once the count passes ten.
     */
    private static void saveCalculatedData(RepositoryService repositoryService, CachedTradeHistoryEntity cachedTradeHistoryEntity) {
        boolean saved = false;
        int retrys = 0;
        while (!saved && retrys <= 10) {
            try {
                repositoryService.saveAllCachedTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), isTestMode());
                repositoryService.clearTradeHistoryCache(cachedTradeHistoryEntity.getCurrencyPair());
                saved = true;
            } catch (Exception e) {
                log.info("Saving problem");
                try {
                    Thread.sleep(100L);
                    retrys++;
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Shows only cost, weighted price, amount, rounded average, first bought date and fee.
     */
    @Override
    public String toString() {
        return "AverageCalculator{" +
                ", totalCost=" + getTotalCost() +
                ", totalWeightedPrice=" + getTotalWeightedPrice() +
                ", totalAmount=" + getTotalAmount() +
                ", avgPrice=" + getAvgPrice() +
                ", firstBoughtDate=" + getFirstBoughtDate() +
                ", fee=" + getFee() +
                '}';
    }
}
