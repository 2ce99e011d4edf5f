/*
 * Settles exchange orders that the trading runners left in a buy-processing or sell-processing
 * state, one order-history record at a time. For each record it rebuilds the pending position and
 * its OrderResultData from memory, repositories or file backups, asks the exchange for the order,
 * and either waits for a later call, records the fill, or gives up. A filled buy becomes a DCA or
 * new position, or a reversal rebuy. A filled sell is logged, and equalizer averaging and
 * bought-times counts are reconciled. Every finished record is deleted with all its "-PROCESSING"
 * copies, and the pair is briefly blocked. State is shared through StaticUtil maps keyed by
 * currency pair, mainly orderResultDataMap, which also holds the per-order retry count.
 */
package com.evmero.bot.services;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.bot.strategy.helper.TrailingHelper;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.OrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.QuickSaveEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.AvgCalcExpectedData;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.schedules.TradingScheduledTasks;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.strategyrunner.DCAStrategyRunner;
import com.evmero.bot.strategyrunner.NormalStrategyRunner;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.OrderHistoryType;
import com.evmero.bot.utils.constants.OrderResultDataSource;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Spring component whose processBuyAndSell is run on the "taskScheduler" executor. Buy records are
 * always handled before sell records in one call, and each side catches its own exceptions, so a
 * failure in buying does not stop selling. Records left in place (exchange error or pending retry)
 * are picked up again on the next call.
 */
@Component
public class TradingProcessorService {
    private static final Logger log = LogManager.getLogger(TradingProcessorService.class);
    /**
     * Number of extra exchange lookups allowed for an order that shows no fills and is not
     * cancelled, before it is treated as unfilled. init replaces it per active exchange.
     */
    private int totalRetries = 10;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private TrailingHelper trailingHelper;

    @Autowired
    private ActionService actionService;

    @Autowired
    private MessagingService messagingService;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Sets the retry budget from the active exchange: 10, 20, 15 (for any of the three listed
     * variants) or 10. Any other exchange keeps the field's initial 10. It runs once after
     * injection, so the exchange must already be known to EvmeRoService at that point.
     */
    @PostConstruct
    public void init() {
        if (EvmeRoService.getActiveExchange().equals(Exchanges.BINANCE)) {
            totalRetries = 10;
        }
        if (EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            totalRetries = 20;
        }
        if (EvmeRoService.getActiveExchange().equals(Exchanges.BYBITFUTURES) || EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT) || EvmeRoService.getActiveExchange().equals(Exchanges.BYBITSPOT)) {
            totalRetries = 15;
        }
        if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
            totalRetries = 10;
        }
    }

    /**
     * Returns a future that is already completed with true before any work starts, so its value
     * never reflects the outcome. When trading is blocked, nothing is processed. Otherwise buys
     * are settled before sells, in the calling task's thread.
     */
    @Async("taskScheduler")
    public Future<Boolean> processBuyAndSell() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        future.complete(true);

        if (EvmeRoService.isTradingBlocked()) {
            return future;
        }

        processBuy();

        processSell();

        return future;
    }

    /**
     * Walks every order-history record in the "BUYPROCESSING" state. For each one it finds the
     * pending buy position and its OrderResultData and queries the exchange for the order. Then it
     * either leaves the record for a retry, or settles the fill into DCA, new-position or reversal
     * data, and finally deletes the record and its processing copies. Any exception thrown inside
     * the loop ends the whole pass, so later records wait for the next call.
     */
    public void processBuy() {
        // Tracks the record being worked on so the catch block below can remove exactly that
        // record when saving fails with a data integrity error.
        OrderHistoryEntity lastOrderHistoryEntity = null;
        try {
            List<OrderHistoryEntity> orderHistoryEntities = repositoryService.getAllOrderHistoryProcessing("BUYPROCESSING");

            for (OrderHistoryEntity orderHistoryEntity : orderHistoryEntities) {
                lastOrderHistoryEntity = orderHistoryEntity;
                String currencyPair = orderHistoryEntity.getCurrencyPair();
                // Sources are tried in order: the in-memory processing store, then the stored
                // possible positions, then the "PROCESSING-INITIAL-" file backup read as a
                // NewPossiblePositionEntity, then the "PROCESSING-" file backup read as a
                // PositionEntity. If all of these are empty, both files are read once more after a
                // 3 second pause, this time with the flag set to true.
                ILogBuyPosition positionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.BUYPROCESSING, currencyPair + "-PROCESSING");
                if (positionEntity == null) {
                    // Possible positions are keyed by the pair plus "-PROCESSING" while a buy is
                    // in flight, so the suffix must match the key used by the writer.
                    positionEntity = repositoryService.getAllPossiblePositions().stream().filter(p -> p.getCurrencyPair().equals(currencyPair + "-PROCESSING")).findFirst().orElse(null);
                    if (positionEntity == null) {
                        log.info("buy {} - {} - Using file backup", currencyPair, orderHistoryEntity.getOrderNumber());
                        positionEntity = Util.readBackupBuyPosition("PROCESSING-INITIAL-" + orderHistoryEntity.getOrderNumber(), NewPossiblePositionEntity.class, false);

                        if (positionEntity == null) {
                            positionEntity = Util.readBackupBuyPosition("PROCESSING-" + orderHistoryEntity.getOrderNumber(), PositionEntity.class, false);

                            if (positionEntity == null) {
                                log.error("Buy Backup file not found will try 1 last time {}", orderHistoryEntity.getOrderNumber());
                                Thread.sleep(3000);
                                log.info("buy {} - {} - Using file backup retry", currencyPair, orderHistoryEntity.getOrderNumber());
                                positionEntity = Util.readBackupBuyPosition("PROCESSING-INITIAL-" + orderHistoryEntity.getOrderNumber(), NewPossiblePositionEntity.class, true);

                                if (positionEntity == null) {
                                    positionEntity = Util.readBackupBuyPosition("PROCESSING-" + orderHistoryEntity.getOrderNumber(), PositionEntity.class, true);

                                    if (positionEntity == null) {
                                        log.error("Buy Backup file not found retry {}", orderHistoryEntity.getOrderNumber());
                                    }
                                }
                            }
                        }
                    }
                }

                String message = String.format(Locale.US, "Process buy order %s - Position found %s", orderHistoryEntity.getOrderNumber(), positionEntity != null);
                LogUtil.cachedLog("recordinfo" + orderHistoryEntity.getOrderNumber(), message, 120, log);
                // Last fallback: the buy position stored inside OrderResultData for this pair. It
                // is dumped to the unaccounted log first so the data used is kept on record.
                if (positionEntity == null) {
                    OrderResultData orderResultData = StaticUtil.orderResultDataMap.get(currencyPair);
                    if (orderResultData != null) {
                        Util.logUnaccounted("ORDERRESULTDATA-" + orderHistoryEntity.getOrderNumber() + "-PROCESSOR", GsonHolder.gson().toJson(orderResultData));
                        LogUtil.cachedLog("recordinfobakup" + orderHistoryEntity.getOrderNumber(), "Using backup position", 120, log);
                        positionEntity = orderResultData.getBuyPositionEntity();
                        if (positionEntity != null) {
                            LogUtil.cachedLog("recordinfobakupData" + orderHistoryEntity.getOrderNumber(), GsonHolder.gson().toJson(positionEntity), 120, log);
                        }
                    }
                }
                // With no position from any source the record cannot be settled, so it and all
                // processing copies are removed instead of being retried forever.
                if (positionEntity == null) {
                    removeStaleProcessingOrder(orderHistoryEntity, "buy");
                    continue;
                }
                boolean goingToRetry = false;
                boolean deleteRecord = false;
                // A blank order number, or the literal "0", skips the exchange lookup entirely and
                // falls through to deleting the record.
                if (positionEntity != null &&
                        StringUtils.isNotBlank(orderHistoryEntity.getOrderNumber()) &&
                        !StringUtils.equalsIgnoreCase("0", orderHistoryEntity.getOrderNumber())) {
                    // The record's DCA flag chooses which trading file governs the order. This
                    // decides the keys of the trailing caches and the formula holder, and which
                    // settle path is taken.
                    TradingFile tradingFile = orderHistoryEntity.isDca() ? TradingFile.DCA : TradingFile.PAIRS;

                    // Drops any stored "EQPRICE" from the pair's SELL formula data for this file.
                    // When no holder exists, getOrDefault yields a fresh one that is not put into
                    // the map, so the removal then has no effect.
                    FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + tradingFile.name() + "SELL", new FormulaDataHolder());
                    if (formulaDataHolder != null) {
                        formulaDataHolder.getExtraData().remove("EQPRICE");
                    }

                    PTOrderTypeOrTime orderTypeOrTime = orderHistoryEntity.getOrderTypeOrTime();
                    OrderResultData orderResultData = StaticUtil.orderResultDataMap.get(currencyPair);
                    if (orderResultData == null) {
                        log.info("OrderResultData not found, getting backup");
                        // The OrderResultData is restored from its file backup, with one more try
                        // after 5 seconds. A restored copy is put back into the shared map so that
                        // the retry counter set later survives to the next call.
                        orderResultData = Util.readBackupData("ORDERRESULTDATA-" + orderHistoryEntity.getOrderNumber(), OrderResultData.class, true);

                        if (orderResultData == null) {
                            try {
                                Thread.sleep(5000);
                                log.error("OrderResultData not found let's try 1 last time {}", orderHistoryEntity.getOrderNumber());
                                orderResultData = Util.readBackupData("ORDERRESULTDATA-" + orderHistoryEntity.getOrderNumber(), OrderResultData.class, true);
                            } catch (InterruptedException e) {
                                //do nothing
                            }
                        }

                        if (orderResultData != null) {
                            StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
                        }
                    }
                    // Without OrderResultData the retry count, previous balance and reversal data
                    // are all unknown, so the record is removed as stale.
                    if (orderResultData == null) {
                        removeStaleProcessingOrder(orderHistoryEntity, "buy");
                        continue;
                    }
                    if (orderResultData != null) {
                        Util.logUnaccounted("ORDERRESULTDATAWORK-" + orderHistoryEntity.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
                    }
                    // A reversal rebuy skips both the DCA and the new-position settle paths below
                    // and is handled only in the reversal block.
                    boolean reversalRebuy = orderResultData != null && orderResultData.getSource().equals(OrderResultDataSource.REVERSALREBUY);
                    // The stored retry count is passed to getOrder as the current try. prevBalance
                    // is the balance held before this buy, used to work out the expected balance
                    // and to wait for the exchange to show the new funds.
                    int currentTry = orderResultData != null ? orderResultData.getRetries() : 0;
                    double prevBalance = orderResultData != null ? orderResultData.getPrevBalance() : 0d;

                    OrderResult orderResult = evmeRoService.getOrder(currencyPair, orderHistoryEntity.getOrderNumber(), GenericOrderType.BID, true, true, currentTry);

                    // An exchange error leaves the record and the retry count untouched, so the
                    // same order is queried again on the next call.
                    if (StringUtils.isNotBlank(orderResult.getError())) {
                        continue;
                    }

                    // No fills on a non-GTC order means the order did not execute (yet). A GTC
                    // order with no fills goes to the settle branch instead.
                    if (orderResult.getResultingTrades().size() <= 0 && !orderTypeOrTime.equals(PTOrderTypeOrTime.GTC)) {
                        // A cancelled order with no fills skips the retry and goes straight to
                        // deletion through the check further down.
                        if (!"CANCELLED".equalsIgnoreCase(orderResult.getState())) {
                            // Re-reads the shared map so the increment lands on the instance that
                            // the next pass will read. For example, with totalRetries 10, stored
                            // counts 0 through 9 each earn one more pass, 1 second apart. At 10
                            // the order is reported as not filled and its record is deleted.
                            orderResultData = StaticUtil.orderResultDataMap.getOrDefault(currencyPair, new OrderResultData(tradingFile.equals(TradingFile.PAIRS) ? OrderResultDataSource.PAIRS : OrderResultDataSource.DCA));
                            if (orderResultData != null && orderResultData.getRetries() < totalRetries) {
                                orderResultData.setRetries(orderResultData.getRetries() + 1);
                                StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
                                goingToRetry = true;
                                Thread.sleep(1000);
                            }
                            if (!goingToRetry) {
                                log.info(String.format(Locale.US, "Get order information -- %s", GsonHolder.gson().toJson(orderResult)));
                                // Only buys started by a strategy named "Manual" produce a user
                                // notification that the order was not filled.
                                if (positionEntity.getBuyStrategies().stream().anyMatch(s -> s.getName().equalsIgnoreCase("Manual"))) {
                                    EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Order was not filled", currencyPair));
                                    log.info(String.format(Locale.US, "Manual buy/open %s - Order was not filled", currencyPair));
                                }
                            }
                        }
                    } else {
                        log.info(String.format(Locale.US, "Get order information -- %s", GsonHolder.gson().toJson(orderResult)));
                        // Expected balance after the buy is the filled amount plus the balance
                        // held before. For example, fills of 0.4 and 0.1 on a previous balance of
                        // 1.5 give 2.0.
                        double totalNewAmount = orderResult.getResultingTrades().stream().mapToDouble(t -> t.getAmount().doubleValue()).sum() + prevBalance;
                        StaticUtil.avgCalcExpectedBalance.put(currencyPair, new AvgCalcExpectedData(totalNewAmount));
                        if (EvmeRoService.isTestMode()) {
                            StaticUtil.avgCalcExpectedOrder.put(currencyPair, new AvgCalcExpectedData(orderResult.getOrderNumber()));
                        }
                        Util.logSettings(orderResult.getOrderNumber());
                        // Saves the filled order as BUY history, keeping the record's DCA flag and
                        // order type.
                        repositoryService.saveOrderHistory(orderResult, OrderHistoryType.BUY, currencyPair, tradingFile.equals(TradingFile.DCA), orderHistoryEntity.getOrderTypeOrTime());

                        evmeRoService.clearCacheBuyOrSell(currencyPair, true);

                        // Profit and buy trailing data, both the live and the original per-file
                        // copies, and the position's strategy-level data are cleared so that later
                        // evaluations for this pair do not reuse state from before the fill.
                        trailingHelper.clearTrailingProfitCache(currencyPair);
                        trailingHelper.clearOriginalTrailingDataCache(tradingFile, "profit", currencyPair);
                        positionEntity.clearStrategyLevelData();
                        trailingHelper.clearTrailingBuyCache(currencyPair);
                        trailingHelper.clearOriginalTrailingDataCache(tradingFile, "buy", currencyPair);

                        evmeRoService.clearBuyOnFirstSignal(tradingFile, currencyPair);

                        if (orderResult.getResultingTrades().size() > 0 || orderTypeOrTime.equals(PTOrderTypeOrTime.GTC)) {
                            // This branch runs only when there are fills or the order is GTC, so
                            // this guard is set for every settled buy.
                            evmeRoService.setDoubleBuyCache(currencyPair, orderResult, 15);
                        }
                        // Average fill price from the order result. A zero average, for example
                        // when fills carry no rate, falls back to the position's current price.
                        double boughtPrice = StaticUtil.calculateAveragePrice(orderResult).doubleValue();
                        if (boughtPrice == 0d) {
                            boughtPrice = positionEntity.getCurrentPrice();
                        }
                        positionEntity.setCurrencyPair(currencyPair);
                        // The DCA path applies to non-reversal DCA orders whose position's runtime
                        // class is not NewPossiblePositionEntity or one of its supertypes, in
                        // other words an existing position being added to. A new position from
                        // either file takes the next branch.
                        if (!reversalRebuy && tradingFile.equals(TradingFile.DCA) && !positionEntity.getClass().isAssignableFrom(NewPossiblePositionEntity.class)) {
                            DCAStrategyRunner.processBuyResult(currencyPair, BigDecimal.valueOf(boughtPrice), orderResult, repositoryService, runnerHelper, actionService, messagingService);
                            Util.logUnaccounted("BUYLOG" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(positionEntity));
                            PositionEntity storedPosition = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
                            PositionEntity memoryPosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.DCA, currencyPair);

                            int ordBT = orderResultData != null ? orderResultData.getBoughtTimes() : 0;

                            if (memoryPosition != null && storedPosition != null) {
                                log.info("{} -- BT: {} - MBT: {} - SBT: {} -- ORDBT: {}", currencyPair, positionEntity.getBoughtTimes(),
                                        memoryPosition.getBoughtTimes(), storedPosition.getBoughtTimes(), ordBT);

                                // The highest of the stored backup, the position and the order's
                                // bought-times wins, so a lagging copy cannot lower the count. For
                                // example, stored 3, position 2, order 4 saves 4 under "DCATIMES"
                                // plus the pair. Nothing is saved unless both memory and stored
                                // positions exist.
                                int boughtTimes = Math.max(storedPosition.getBoughtTimes(), Math.max(positionEntity.getBoughtTimes(), ordBT));

                                log.info("{} - Storing new DCA times Data Process - bought times {}", positionEntity.getCurrencyPair(), boughtTimes);

                                QuickSaveEntity newData = new QuickSaveEntity();
                                newData.setDkey("DCATIMES" + positionEntity.getCurrencyPair());
                                newData.setValue("" + boughtTimes);
                                repositoryService.saveQuickSaveData(newData);
                            }
                        } else if (!reversalRebuy && positionEntity.getClass().isAssignableFrom(NewPossiblePositionEntity.class)) {
                            // Counts the newly opened pair toward the pairs file limit. Once the
                            // count reaches a positive maximum, a timeout 30 seconds ahead is set
                            // on the runner. A maximum of 0 or less never sets it.
                            NormalStrategyRunner.totalTradingPairs++;

                            int pairMaxTradingPairs = runnerHelper.getStrategyReader().maxTradingPairs(TradingFile.PAIRS);
                            if (pairMaxTradingPairs > 0) {
                                if (NormalStrategyRunner.totalTradingPairs >= pairMaxTradingPairs) {
                                    NormalStrategyRunner.setTotalTradingPairsTimeOut(Util.getDateTime().plusSeconds(30));
                                }
                            }

                            Util.logUnaccounted("BUYLOG" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(positionEntity));
                            Util.logUnaccounted("BALANCES" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(evmeRoService.getCompleteBalancesScheduled(EvmeRoService.getActiveMarket())));
                            // The local possible position is cast here. The branch condition only
                            // admits NewPossiblePositionEntity or its supertypes. After
                            // processing, the plain-pair possible position is deleted.
                            NormalStrategyRunner.processBuyResult(currencyPair, BigDecimal.valueOf(boughtPrice), (NewPossiblePositionEntity) positionEntity, orderResult, runnerHelper, messagingService);
                            repositoryService.deletePossiblePosition(currencyPair);
                        }

                        // Pending signals and reversal handling run only when a positive amount
                        // was actually filled. A GTC order with no fills skips them.
                        if (orderResultData != null && orderResult.getResultingTrades().stream().mapToDouble(t -> t.getAmount().doubleValue()).sum() > 0d) {
                            orderResultData.getSignals().forEach(signal -> runnerHelper.processSignal(signal));

                            ReversalPositionEntity reversalPosition = orderResultData.getReversalPositionEntity();
                            if (orderResultData.getLongInfos().containsKey("DCAcost")) {
                                log.info(orderResultData.getLongInfos().get("DCAcost"));
                            }
                            if (orderResultData.getLongInfos().containsKey("Pairscost")) {
                                log.info(orderResultData.getLongInfos().get("Pairscost"));
                            }
                            // A reversal position marks this buy as a reversal rebuy. It is
                            // settled as a new position at the stored ask price, and then the
                            // reversal's gain target is computed from this fill.
                            if (orderResultData.getReversalPositionEntity() != null) {
                                NormalStrategyRunner.processBuyResult(currencyPair, orderResultData.getAsk(), (NewPossiblePositionEntity) orderResultData.getBuyPositionEntity(), orderResult, runnerHelper, messagingService);
                                double totalAmount = orderResult.getResultingTrades().stream().mapToDouble(t -> t.getAmount().doubleValue()).sum();
                                double finalBoughtPrice = boughtPrice;
                                // Volume-weighted fill price: each trade's rate, or the bought
                                // price when the rate is not positive, times its amount, summed
                                // and divided by the total amount. The total is above zero here,
                                // because of the outer check. For example, 2 units at 50 give 50.
                                double weightedAverage = orderResult.getResultingTrades().stream().mapToDouble(t -> {
                                    BigDecimal rate = BigDecimal.valueOf(finalBoughtPrice);
                                    if (t.getRate().doubleValue() > 0) {
                                        rate = t.getRate();
                                    }
                                    return rate.multiply(t.getAmount()).doubleValue();
                                }).sum();
                                weightedAverage = weightedAverage / totalAmount;
                                boolean usednewrgp = false;
                                // Gain target as a percentage of the new position's value, from
                                // cost minus sold value. For example, cost 105, sold 100, 2 units
                                // at 50 gives 5 / 100 * 100 = 5.
                                double reversalGainProfit = ((reversalPosition.getTotalCost() - reversalPosition.getSoldValue()) / (totalAmount * weightedAverage)) * 100d;

                                // A non-zero recorded total loss replaces the cost-based figure as
                                // the amount to recover.
                                if (reversalPosition.getTotalLoss() != 0d) {
                                    reversalGainProfit = (reversalPosition.getTotalLoss() / (totalAmount * weightedAverage)) * 100d;
                                    usednewrgp = true;
                                }
                                // The absolute value plus the fee is scaled by leverage only when
                                // leverage is positive and automatic leverage calculation is off.
                                // Continuing the example, 5 plus a fee of 0.2 at leverage 3 gives
                                // 15.6.
                                reversalGainProfit = Math.abs(reversalGainProfit) + reversalPosition.getFee();
                                if (reversalPosition.getLeverage().doubleValue() > 0d && !EvmeRoService.isAutoLeverageCalculation()) {
                                    reversalGainProfit *= reversalPosition.getLeverage().doubleValue();
                                }

                                reversalPosition.setType(ReversalPositionType.REBUY);
                                reversalPosition.setReversalGainProfit(Math.abs(reversalGainProfit));
                                // Blocks the pair's "-REV" key with 50 while the reversal is
                                // switched to REBUY and saved. The plain-pair possible position is
                                // removed.
                                StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-REV", 50L));
                                repositoryService.deletePossiblePosition(currencyPair);
                                repositoryService.saveReversalPosition(reversalPosition);
                                log.info("{} - TA: {} - CP:{} - TL: {} - RGP: {} - BID: {}, ASK: {}, spread: {}, cost: {}, sval: {}, lost {} fee {}, usednewrgp {}", orderResultData.getMessage(), totalAmount,
                                        orderResultData.getProfitPercentage(), reversalPosition.getTotalLoss(), reversalGainProfit,
                                        orderResultData.getBid(), orderResultData.getAsk(), orderResultData.getSpread(),
                                        reversalPosition.getTotalCost(), reversalPosition.getSoldValue(), (reversalPosition.getTotalCost() - reversalPosition.getSoldValue()),
                                        reversalPosition.getFee(), usednewrgp);

                                if (tradingFile.equals(TradingFile.DCA)) {
                                    // For DCA, pushes the reversal's bought-times into the hot
                                    // config as the pair currency's set_buy_times, so the DCA
                                    // counter continues from the reversal.
                                    ApiUtil.setHotConfig(String.format(Locale.US, "%s_DCA_set_buy_times=%s", Util.getCurrency(currencyPair), reversalPosition.getBoughtTimes()));
                                }
                            }
                        }
                        deleteRecord = true;
                    }
                    if (!goingToRetry) {
                        // Any outcome other than a pending retry ends this record: filled,
                        // cancelled, or out of retries.
                        deleteRecord = true;
                    }
                } else {
                    deleteRecord = true;
                }

                if (deleteRecord) {
                    // Cleanup is attempted up to 20 times, 1 second apart. It deletes the history
                    // record, every processing copy under the BUYPROCESSING, DCA and PAIRS keys,
                    // and the processing possible position, then clears the buy/sell cache. After
                    // the 20th failure the error is logged and the loop gives up.
                    int retry = 0;
                    do {
                        retry++;
                        try {
                            repositoryService.deleteOrderHistory(orderHistoryEntity.getId());
                            repositoryService.saveOrDelete(PositionLogType.BUYPROCESSING, currencyPair + "-PROCESSING", null);
                            repositoryService.deleteMemoryPosition(MemoryPositionLogType.BUYPROCESSING, currencyPair + "-PROCESSING");
                            repositoryService.deletePossiblePosition(currencyPair + "-PROCESSING");
                            repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair + "-PROCESSING", null);
                            repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, currencyPair + "-PROCESSING", null);
                            repositoryService.deleteMemoryPosition(MemoryPositionLogType.DCA, currencyPair + "-PROCESSING");
                            repositoryService.deleteMemoryPosition(MemoryPositionLogType.PAIRS, currencyPair + "-PROCESSING");
                            evmeRoService.clearCacheBuyOrSell(currencyPair, false);

                            // Waits up to three times, 500 ms each, while the available balance is
                            // still no higher than the pre-buy balance. This gives the exchange
                            // time to show the bought funds before the pair is unblocked. A
                            // missing balance or OrderResultData stops the wait at once.
                            for (int i = 0; i < 3; i++) {
                                CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(EvmeRoService.getBalanceCurrency(currencyPair));
                                OrderResultData orderResultData = StaticUtil.orderResultDataMap.get(currencyPair);

                                if (orderResultData != null && (completeBalance != null && completeBalance.getAvailable().doubleValue() <= orderResultData.getPrevBalance())) {
                                    Thread.sleep(500);
                                } else {
                                    break;
                                }
                            }

                            // A fixed settle pause of 2 seconds, or 5 seconds on the four
                            // exchanges listed, before the cache is cleared a second time.
                            if (!EvmeRoService.getActiveExchange().equals(Exchanges.BITTREX) && !EvmeRoService.getActiveExchange().equals(Exchanges.BITTREXUS) && !EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI) && !EvmeRoService.getActiveExchange().equals(Exchanges.HUOBIUS)) {
                                Thread.sleep(2000);
                            } else {
                                Thread.sleep(5000);
                            }

                            evmeRoService.clearCacheBuyOrSell(currencyPair, false);
                            // Dropping the pair's OrderResultData also drops its retry counter, so
                            // a later order on the same pair starts from zero. The pair is then
                            // blocked with 5.
                            StaticUtil.orderResultDataMap.remove(currencyPair);
                            TradingScheduledTasks.resetTradeHistoryRetrieved(currencyPair);
                            StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 5L));
                            break;
                        } catch (Exception e) {
                            if (retry >= 20) {
                                log.error("Error deleting records", e);
                                break;
                            }
                            Thread.sleep(1000);
                        }
                    } while (true);
                }
            }
        } catch (Exception e) {
            // A data integrity error deletes the record that was in progress, tells every
            // messaging platform, and performs the same cache, map, trade-history and block reset
            // as a normal cleanup. Every exception, of any type, is then logged with its stack
            // trace.
            if (e instanceof DataIntegrityViolationException) {
                ExceptionUtils.getStackTrace(e);
                log.error(NestedExceptionUtils.getMostSpecificCause(e));
                log.error("Aborting saving of this order record");

                if (lastOrderHistoryEntity != null) {
                    repositoryService.deleteOrderHistory(lastOrderHistoryEntity.getId());

                    messagingService.sendMessage(MessagingPlatform.ALL, "Your last buy record could not be saved. Check your bot and logs", false);

                    evmeRoService.clearCacheBuyOrSell(lastOrderHistoryEntity.getCurrencyPair(), false);
                    StaticUtil.orderResultDataMap.remove(lastOrderHistoryEntity.getCurrencyPair());
                    TradingScheduledTasks.resetTradeHistoryRetrieved(lastOrderHistoryEntity.getCurrencyPair());
                    StrategyRunnerHelper.block(new BlockedCurrency(lastOrderHistoryEntity.getCurrencyPair(), 5L));
                }
            }
            log.error("Error processing buy trade {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Walks every order-history record in the "SELLPROCESSING" state and mirrors processBuy. It
     * finds the pending sell position and its OrderResultData and queries the exchange. It then
     * retries, or logs the sell, handles equalizer averaging, updates the stored position from
     * OrderResultData, and reconciles DCA bought-times before deleting the record. An exception
     * inside the loop ends the pass for all remaining records.
     */
    public void processSell() {
        OrderHistoryEntity lastOrderHistoryEntity = null;
        try {
            List<OrderHistoryEntity> orderHistoryEntities = repositoryService.getAllOrderHistoryProcessing("SELLPROCESSING");

            for (OrderHistoryEntity orderHistoryEntity : orderHistoryEntities) {
                lastOrderHistoryEntity = orderHistoryEntity;
                String currencyPair = orderHistoryEntity.getCurrencyPair();
                // The sell side has one fewer source than buy: the in-memory processing store,
                // then the "PROCESSING-" file backup, read again after 3 seconds with the flag
                // true, then the sell position kept in OrderResultData.
                PositionEntity positionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.SELLPROCESSING, currencyPair + "-PROCESSING");

                if (positionEntity == null) {
                    log.info("sell {} - {} - Using file backup", currencyPair, orderHistoryEntity.getOrderNumber());
                    positionEntity = Util.readBackupSellPosition("PROCESSING-" + orderHistoryEntity.getOrderNumber(), false);
                    if (positionEntity == null) {
                        log.error("Sell Backup file not found will retry 1 last time {}", orderHistoryEntity.getOrderNumber());
                        Thread.sleep(3000);
                        log.info("sell {} - {} - Using file backup retry", currencyPair, orderHistoryEntity.getOrderNumber());
                        positionEntity = Util.readBackupSellPosition("PROCESSING-" + orderHistoryEntity.getOrderNumber(), true);
                        if (positionEntity == null) {
                            log.error("Sell Backup file not found retry {}", orderHistoryEntity.getOrderNumber());
                        }
                    }
                }

                String message = String.format(Locale.US, "Process sell order %s - Position found %s", orderHistoryEntity.getOrderNumber(), positionEntity != null);
                LogUtil.cachedLog("recordinfo" + orderHistoryEntity.getOrderNumber(), message, 120, log);
                if (positionEntity == null) {
                    OrderResultData orderResultData = StaticUtil.orderResultDataMap.get(currencyPair);
                    if (orderResultData != null) {
                        LogUtil.cachedLog("recordinfobakup" + orderHistoryEntity.getOrderNumber(), "Using backup position", 120, log);
                        positionEntity = orderResultData.getSellPositionEntity();
                        if (positionEntity != null) {
                            LogUtil.cachedLog("recordinfobakupData" + orderHistoryEntity.getOrderNumber(), GsonHolder.gson().toJson(positionEntity), 120, log);
                        }
                    }
                }
                if (positionEntity == null) {
                    removeStaleProcessingOrder(orderHistoryEntity, "sell");
                    continue;
                }
                boolean goingToRetry = false;
                boolean deleteRecord = false;
                if (positionEntity != null &&
                        StringUtils.isNotBlank(orderHistoryEntity.getOrderNumber()) &&
                        !StringUtils.equalsIgnoreCase("0", orderHistoryEntity.getOrderNumber())) {
                    // Same restore as on the buy side: shared map first, then the file backup
                    // twice, 5 seconds apart, with a restored copy put back in the map so its
                    // retry count persists.
                    OrderResultData orderResultData = StaticUtil.orderResultDataMap.get(currencyPair);
                    if (orderResultData == null) {
                        log.info("OrderResultData not found, getting backup");
                        orderResultData = Util.readBackupData("ORDERRESULTDATA-" + orderHistoryEntity.getOrderNumber(), OrderResultData.class, true);

                        if (orderResultData == null) {
                            try {
                                Thread.sleep(5000);
                                log.error("OrderResultData not found let's try 1 last time {}", orderHistoryEntity.getOrderNumber());
                                orderResultData = Util.readBackupData("ORDERRESULTDATA-" + orderHistoryEntity.getOrderNumber(), OrderResultData.class, true);
                            } catch (InterruptedException e) {
                                //do nothing
                            }
                        }

                        if (orderResultData != null) {
                            StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
                        }
                    }
                    if (orderResultData == null) {
                        removeStaleProcessingOrder(orderHistoryEntity, "sell");
                        continue;
                    }
                    int currentTry = orderResultData != null ? orderResultData.getRetries() : 0;

                    if (orderResultData != null) {
                        Util.logUnaccounted("ORDERRESULTDATAWORK-" + orderHistoryEntity.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
                    }
                    // The count of retries already made is passed as the current try. The trading
                    // file is fixed only after the lookup, because only the filled branch and the
                    // retry default need it.
                    OrderResult orderResult = evmeRoService.getOrder(currencyPair, orderHistoryEntity.getOrderNumber(), GenericOrderType.BID, true, true, currentTry);
                    TradingFile tradingFile = orderHistoryEntity.isDca() ? TradingFile.DCA : TradingFile.PAIRS;

                    if (StringUtils.isNotBlank(orderResult.getError())) {
                        continue;
                    }

                    // A sell counts as filled only when there is at least one trade and the traded
                    // amounts add up to more than zero. Anything else goes to the retry-or-give-up
                    // branch.
                    if (orderResult.getResultingTrades().size() > 0 && orderResult.getResultingTrades().stream().mapToDouble(r -> r.getAmount().doubleValue()).sum() > 0d) {
                        evmeRoService.clearCacheBuyOrSell(currencyPair, true);
                        log.info(String.format(Locale.US, "Get order information -- %s", GsonHolder.gson().toJson(orderResult)));
                        positionEntity.setCurrencyPair(currencyPair);

                        // Besides dropping the stored equalizer price, the "REMOVEEQPRICE" flag is
                        // set on the pair's SELL formula data. As on the buy side, a freshly
                        // defaulted holder is not stored.
                        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + tradingFile.name() + "SELL", new FormulaDataHolder());
                        if (formulaDataHolder != null) {
                            formulaDataHolder.getExtraData().remove("EQPRICE");
                            formulaDataHolder.getExtraData().put("REMOVEEQPRICE", "true");
                        }

                        // Position values serve as defaults, but OrderResultData is never null at
                        // this point, so the value, balance and sell-kind flags always come from
                        // it.
                        double tcv = positionEntity.getTCV();
                        double balanceBeforeSell = positionEntity.getOldBalance();
                        boolean sellingEverything = true;
                        boolean eqSell = false;
                        boolean tpsSell = false;
                        if (orderResultData != null) {
                            tcv = orderResultData.getTcv();
                            balanceBeforeSell = orderResultData.getBalanceActiveMarket();
                            sellingEverything = orderResultData.isSellingEverything();
                            eqSell = orderResultData.isEqSell();
                            tpsSell = orderResultData.isTpsSell();
                        }

                        // A full sell that is not an equalizer sell breaks the link to any
                        // equalizer buy order.
                        if (sellingEverything && !eqSell) {
                            positionEntity.setEqOrder("");
                        }

                        // A partial sell adopts the equalizer order and its recalculated flag from
                        // OrderResultData, but only when the position has no equalizer order of
                        // its own.
                        if (orderResultData != null && StringUtils.isNotBlank(orderResultData.getEqOrder())) {
                            if (StringUtils.isBlank(positionEntity.getEqOrder()) && !sellingEverything) {
                                positionEntity.setEqOrder(orderResultData.getEqOrder());
                                positionEntity.setEqRecalculated(orderResultData.isEqRecalculated());
                            }
                        }

                        // Runs for equalizer sells, or for any sell still linked to an equalizer
                        // order, unless tpsSell is set. Trailing, stop-loss, trailing stop-loss
                        // and take-profit state for the pair is cleared first.
                        if (!tpsSell && (StringUtils.isNotBlank(positionEntity.getEqOrder()) || eqSell)) {
                            if (eqSell) {
                                log.info("{} - This is an actual EQ Sell", currencyPair);
                                StaticUtil.eqResetData.put(currencyPair, 0);
                            }

                            trailingHelper.clearTrailingProfitCache(currencyPair);
                            trailingHelper.clearTrailingBuyCache(currencyPair);
                            EvmeRoService.clearTrailingStoplossData(currencyPair);
                            EvmeRoService.clearStoplossData(currencyPair);
                            EvmeRoService.clearTakeProfitWaiting(currencyPair);
                            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
                            runnerHelper.clearTSLTPSPendingData(currencyPair, "TSL", true);
                            runnerHelper.clearTSLTPSPendingData(currencyPair, "SL", true);
                            runnerHelper.clearTSLTPSPendingData(currencyPair, "TPS", true);
                            EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingprofit");

                            try {
                                // Averaging resets only when the strategy enables it and the
                                // position's first bought date, in UTC epoch seconds, is later
                                // than the configured activation value. A failure here, such as a
                                // null date, is caught and logged below, and the sell goes on
                                // without averaging.
                                boolean resetAverageAllowed = runnerHelper.getStrategyReader().equalizeStrategyResetAveragePrice(currencyPair) &&
                                        positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) > appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, runnerHelper.getStrategyReader());

                                if (eqSell) {
                                    log.info("{} - This is an actual EQ Sell, RA: {}, FBD: {}, SD: {}", currencyPair,
                                            resetAverageAllowed, positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC),
                                            appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, runnerHelper.getStrategyReader()));
                                    StaticUtil.eqResetData.put(currencyPair, 0);
                                }

                                if (resetAverageAllowed) {
                                    repositoryService.removeStatsDDByCurrencyPair(currencyPair);
                                    // Drawdown stats are removed whenever a reset is allowed. The
                                    // buy lookup by equalizer order number happens only for
                                    // partial sells or equalizer sells.
                                    if (!sellingEverything || eqSell) {
                                        PositionHistoryEntity buyPosition = repositoryService.getPositionByBuyOrderNumber(positionEntity.getEqOrder());
                                        int retries = 0;

                                        if (buyPosition == null && eqSell) {
                                            log.info("{} - We did not find EQ buy position. We will retry a few 5 times", currencyPair);
                                            // For an equalizer sell whose buy is not yet stored,
                                            // the lookup is repeated up to six more times, 2
                                            // seconds apart, and stops as soon as the buy is
                                            // found.
                                            do {
                                                retries++;
                                                try {
                                                    Thread.sleep(2000);
                                                } catch (Exception e) {
                                                    //do nothing
                                                }
                                                buyPosition = repositoryService.getPositionByBuyOrderNumber(positionEntity.getEqOrder());
                                                if (buyPosition != null) {
                                                    log.info("{} - We found it on try number {}", currencyPair, retries);
                                                    break;
                                                }
                                            } while (retries <= 5);

                                            if (buyPosition == null) {
                                                log.info("{} -Hmm the EQ buy was not found", currencyPair);
                                            }
                                        }

                                        double totalSoldAmount = orderResult.getResultingTrades().stream().mapToDouble(t -> t.getAmount().doubleValue()).sum();
                                        double buytotalAmount = buyPosition != null ? buyPosition.getTotalAmount() : -999d;

                                        // Building from Double.toString gives each amount the
                                        // scale of its shortest decimal form. A missing buy gets
                                        // -999, which the check below never uses, because it also
                                        // requires the buy.
                                        BigDecimal bdTS = new BigDecimal(Double.toString(totalSoldAmount));
                                        BigDecimal bdBS = new BigDecimal(Double.toString(buytotalAmount));

                                        int bsScale = bdBS.scale();
                                        int tsScale = bdTS.scale();
                                        int tickerScale = 999;
                                        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
                                        // Both amounts are rounded to the smallest of the buy
                                        // scale, the sold scale and the ticker's price precision.
                                        // The precision is 999 and so ignored when no ticker or
                                        // precision is known. For example, sold 1.2345, bought
                                        // 1.23, precision 8: both compare at scale 2 as 1.23
                                        // against 1.23.
                                        bdTS = bdTS.setScale(bdBS.scale(), RoundingMode.HALF_UP);

                                        if (ticker != null && ticker.getPricePrecision() > 0) {
                                            tickerScale = ticker.getPricePrecision();
                                        }

                                        int scaleToUse = Math.min(tickerScale, Math.min(bsScale, tsScale));
                                        bdTS = bdTS.setScale(scaleToUse, RoundingMode.HALF_UP);
                                        bdBS = bdBS.setScale(scaleToUse, RoundingMode.HALF_UP);

                                        if (eqSell) {
                                            log.info("{} - EQ Sell Extra (1.{}, 2.{} 3.{}), EQO: {}, EQS: {}, EQBP: {}, EQBA: {}", currencyPair, bsScale, tsScale, tickerScale, positionEntity.getEqOrder(), bdTS.toPlainString(), buyPosition == null, bdBS.toPlainString());
                                        }

                                        // When the sold amount does not exceed the equalizer buy's
                                        // amount, the position's average is rebuilt from that
                                        // buy's price, amount, cost, margin mode, leverage and
                                        // fee. An equalizer sell is also tagged with a main
                                        // "EQUALIZER" sell strategy before it is logged.
                                        if (buyPosition != null && bdTS.compareTo(bdBS) <= 0) {
                                            AverageCalculator averageCalculator = AverageCalculator.generate(buyPosition.getCurrentPrice(), buyPosition.getTotalAmount(), buyPosition.getTotalCost(), false, buyPosition.isCrossMargin(), buyPosition.getLeverage());
                                            averageCalculator.setFee(BigDecimal.valueOf(buyPosition.getFee()));
                                            positionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
                                            if (eqSell) {
                                                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "EQUALIZER");
                                                strategyDataEntity.setMainStrategy(true);
                                                positionEntity.getSellStrategies().add(strategyDataEntity);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                log.error("Something went wrong {}", ExceptionUtils.getStackTrace(e));
                            }
                        }

                        // When the strategy recalculates the average after a sell, profit trailing
                        // data is cleared. Original buy trailing data is always cleared.
                        if (runnerHelper.getStrategyReader().recalculateAvgPriceAfterSell(currencyPair)) {
                            trailingHelper.clearTrailingProfitCache(currencyPair);
                            trailingHelper.clearOriginalTrailingDataCache(tradingFile, "profit", currencyPair);
                        }
                        trailingHelper.clearOriginalTrailingDataCache(tradingFile, "buy", currencyPair);
                        // Logs the sell against the pre-sell balance and value. The returned
                        // history entry is what starts a reversal below.
                        PositionHistoryEntity positionHistoryEntity = runnerHelper.logSell(positionEntity, tradingFile, orderResult, balanceBeforeSell, tcv, eqSell);

                        if (orderResultData != null) {
                            // Scale-out and stop-loss scale-out counters on the stored sell
                            // position go up by one only when their result's key is true.
                            if (orderResultData.getSoResult() != null && orderResultData.getSoResult().getKey()) {
                                orderResultData.getSellPositionEntity().setScaleoutTimes(orderResultData.getSellPositionEntity().getScaleoutTimes() + 1);
                            }

                            if (orderResultData.getSoSlResult() != null && orderResultData.getSoSlResult().getKey()) {
                                orderResultData.getSellPositionEntity().setSlScaleoutTimes(orderResultData.getSellPositionEntity().getSlScaleoutTimes() + 1);
                            }

                            if (orderResultData.isStartReversal()) {
                                actionService.doReversalStart(positionHistoryEntity);
                            }

                            // Pending signals are processed only when nothing is left unfilled.
                            if (orderResult.getAmountUnfilled().compareTo(BigDecimal.ZERO) == 0) {
                                orderResultData.getSignals().forEach(signal -> runnerHelper.processSignal(signal));
                            }
                            Thread.sleep(1000);
                            // The sell position in OrderResultData is written back to the backup
                            // and memory stores of its source file, PAIRS or DCA. Any other source
                            // saves nothing here.
                            orderResultData.getSellPositionEntity().setCurrencyPair(currencyPair);
                            orderResultData.getSellPositionEntity().setTCV(orderResultData.getTcv());
                            orderResultData.getSellPositionEntity().setOldBalance(orderResultData.getBalanceActiveMarket());

                            if (orderResultData.getSource().equals(OrderResultDataSource.PAIRS)) {
                                orderResultData.getSellPositionEntity().setLogType(PositionLogType.PAIRSBACKUP);
                                orderResultData.getSellPositionEntity().setMemoryPositionLogType(MemoryPositionLogType.PAIRS);
                                repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, currencyPair, orderResultData.getSellPositionEntity());
                                repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.PAIRS, orderResultData.getSellPositionEntity());
                            } else if (orderResultData.getSource().equals(OrderResultDataSource.DCA)) {
                                orderResultData.getSellPositionEntity().setLogType(PositionLogType.DCABACKUP);
                                orderResultData.getSellPositionEntity().setMemoryPositionLogType(MemoryPositionLogType.DCA);
                                repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, orderResultData.getSellPositionEntity());
                                repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.DCA, orderResultData.getSellPositionEntity());
                            }
                        }

                        try {
                            // Reconciles DCA bought-times after the sell. This is done only when
                            // both the stored backup and the memory position exist. An exception
                            // is logged and does not stop the record's cleanup.
                            PositionEntity storedPosition = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
                            PositionEntity memoryPosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.DCA, currencyPair);
                            int ordBT = orderResultData != null ? orderResultData.getBoughtTimes() : 0;

                            if (memoryPosition != null && storedPosition != null) {
                                log.info("{} -- BT: {} - MBT: {} - SBT: {} -- ORDBT: {}", currencyPair, positionEntity.getBoughtTimes(),
                                        memoryPosition.getBoughtTimes(), storedPosition.getBoughtTimes(), ordBT);

                                // Repeats until memory agrees with the position and, when the
                                // order recorded a positive count, the stored backup is not below
                                // it. Each pass sets all three copies to the highest count and
                                // pushes that count to the hot config.
                                while (memoryPosition.getBoughtTimes() != positionEntity.getBoughtTimes() || (
                                        ordBT > 0 && ordBT > storedPosition.getBoughtTimes())
                                ) {
                                    // The three copies are raised to the same maximum. For
                                    // example, stored 3, position 4, memory 3, order 5 gives 5 for
                                    // all three.
                                    int boughtTimes = Math.max(storedPosition.getBoughtTimes(), Math.max(positionEntity.getBoughtTimes(), ordBT));
                                    boughtTimes = Math.max(boughtTimes, memoryPosition.getBoughtTimes());
                                    storedPosition.setBoughtTimes(boughtTimes);
                                    positionEntity.setBoughtTimes(boughtTimes);
                                    memoryPosition.setBoughtTimes(boughtTimes);
                                    log.info("Bought times was lost. Let's set it again to {}", boughtTimes);
                                    CaseLessProperties caseLessProperties = new CaseLessProperties();
                                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCurrency(currencyPair)), String.valueOf(boughtTimes));
                                    ApiUtil.setHotConfig(caseLessProperties);

                                    repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, positionEntity);
                                    // Reloaded so the next loop check compares against what the
                                    // repository now holds rather than against the local copy set
                                    // above.
                                    storedPosition = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
                                }
                            }
                        } catch (Exception e) {
                            log.error(ExceptionUtils.getStackTrace(e));
                        }

                        // Manual sells additionally feed the sell log stats for their trading
                        // file.
                        if (positionEntity.getSellStrategies().stream().anyMatch(s -> s.getName().equalsIgnoreCase("Manual"))) {
                            runnerHelper.addSellLogStatsData(tradingFile, positionEntity);
                        }
                    } else if (!"CANCELLED".equalsIgnoreCase(orderResult.getState())) {
                        // Same retry budget as buys. The increment is stored on the map instance
                        // so the next pass reads it, and a cancelled order skips this and is
                        // deleted.
                        orderResultData = StaticUtil.orderResultDataMap.getOrDefault(currencyPair, new OrderResultData(tradingFile.equals(TradingFile.PAIRS) ? OrderResultDataSource.PAIRS : OrderResultDataSource.DCA));
                        if (orderResultData != null && orderResultData.getRetries() < totalRetries) {
                            orderResultData.setRetries(orderResultData.getRetries() + 1);
                            StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
                            goingToRetry = true;
                            Thread.sleep(1000);
                        }
                        if (!goingToRetry) {
                            log.info(String.format(Locale.US, "Get order information done -- %s", GsonHolder.gson().toJson(orderResult)));
                            if (positionEntity.getSellStrategies().stream().anyMatch(s -> s.getName().equalsIgnoreCase("Manual"))) {
                                EvmeRoService.addNotification(String.format(Locale.US, "Manual sell/close %s - Order was not filled", currencyPair));
                                log.info(String.format(Locale.US, "Manual sell/close %s - Order was not filled", currencyPair));
                            }
                        }
                    }
                    if (!goingToRetry) {
                        deleteRecord = true;
                    }
                } else {
                    deleteRecord = true;
                }

                // Same bounded cleanup as for buys: up to 20 attempts, 1 second apart, removing
                // the SELLPROCESSING, DCA and PAIRS processing copies. There is no balance wait,
                // and the pause is 2 or 5 seconds depending on the exchange.
                if (deleteRecord) {
                    int retry = 0;
                    do {
                        retry++;
                        try {
                            repositoryService.deleteOrderHistory(orderHistoryEntity.getId());
                            repositoryService.saveOrDelete(PositionLogType.SELLPROCESSING, currencyPair + "-PROCESSING", null);
                            repositoryService.deleteMemoryPosition(MemoryPositionLogType.SELLPROCESSING, currencyPair + "-PROCESSING");
                            repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair + "-PROCESSING", null);
                            repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, currencyPair + "-PROCESSING", null);
                            repositoryService.deleteMemoryPosition(MemoryPositionLogType.DCA, currencyPair + "-PROCESSING");
                            repositoryService.deleteMemoryPosition(MemoryPositionLogType.PAIRS, currencyPair + "-PROCESSING");
                            evmeRoService.clearCacheBuyOrSell(currencyPair, false);

                            if (!EvmeRoService.getActiveExchange().equals(Exchanges.BITTREX) && !EvmeRoService.getActiveExchange().equals(Exchanges.BITTREXUS) && !EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI) && !EvmeRoService.getActiveExchange().equals(Exchanges.HUOBIUS)) {
                                Thread.sleep(2000);
                            } else {
                                Thread.sleep(5000);
                            }

                            evmeRoService.clearCacheBuyOrSell(currencyPair, false);
                            StaticUtil.orderResultDataMap.remove(currencyPair);
                            TradingScheduledTasks.resetTradeHistoryRetrieved(currencyPair);

                            // The pair is blocked with 10 when the average is recalculated after a
                            // sell, and with 5 otherwise.
                            if (runnerHelper.getStrategyReader().recalculateAvgPriceAfterSell(currencyPair)) {
                                StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 10L));
                            } else {
                                StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 5L));
                            }
                            break;
                        } catch (Exception e) {
                            if (retry >= 20) {
                                log.error("Error deleting records", e);
                                break;
                            } else {
                                Thread.sleep(1000);
                            }
                        }
                    } while (true);
                }
            }
        } catch (Exception e) {
            // As on the buy side, a data integrity error removes the record in progress, sends a
            // message to every platform and resets the pair's caches and block. Any exception is
            // then logged.
            if (e instanceof DataIntegrityViolationException) {
                ExceptionUtils.getStackTrace(e);
                log.error(NestedExceptionUtils.getMostSpecificCause(e));
                log.error("Aborting saving of this order record");

                if (lastOrderHistoryEntity != null) {
                    repositoryService.deleteOrderHistory(lastOrderHistoryEntity.getId());

                    messagingService.sendMessage(MessagingPlatform.ALL, "Your last sell record could not be saved. Check your bot and logs", false);

                    evmeRoService.clearCacheBuyOrSell(lastOrderHistoryEntity.getCurrencyPair(), false);
                    StaticUtil.orderResultDataMap.remove(lastOrderHistoryEntity.getCurrencyPair());
                    TradingScheduledTasks.resetTradeHistoryRetrieved(lastOrderHistoryEntity.getCurrencyPair());
                    StrategyRunnerHelper.block(new BlockedCurrency(lastOrderHistoryEntity.getCurrencyPair(), 5L));
                }
            }
            log.error("Error processing sell trade {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Discards a processing record that cannot be settled because its position or OrderResultData
     * is missing. It deletes the history record and the side's processing copies: for buys, these
     * include the processing possible position. It also deletes the DCA and PAIRS backup and
     * memory copies under the "-PROCESSING" key. A side other than "buy" or "sell" only gets the
     * shared removals. Finally, the pair's cache, OrderResultData and trade-history flag are reset
     * and the pair is blocked with 5.
     */
    private void removeStaleProcessingOrder(OrderHistoryEntity orderHistoryEntity, String side) {
        String currencyPair = orderHistoryEntity.getCurrencyPair();
        String processingPair = currencyPair + "-PROCESSING";
        log.error("{} {} - {} - Processing data is incomplete. Removing stale processing record.", side, currencyPair,
                orderHistoryEntity.getOrderNumber());
        repositoryService.deleteOrderHistory(orderHistoryEntity.getId());

        if ("buy".equalsIgnoreCase(side)) {
            repositoryService.saveOrDelete(PositionLogType.BUYPROCESSING, processingPair, null);
            repositoryService.deleteMemoryPosition(MemoryPositionLogType.BUYPROCESSING, processingPair);
            repositoryService.deletePossiblePosition(processingPair);
        } else if ("sell".equalsIgnoreCase(side)) {
            repositoryService.saveOrDelete(PositionLogType.SELLPROCESSING, processingPair, null);
            repositoryService.deleteMemoryPosition(MemoryPositionLogType.SELLPROCESSING, processingPair);
        }

        repositoryService.saveOrDelete(PositionLogType.DCABACKUP, processingPair, null);
        repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, processingPair, null);
        repositoryService.deleteMemoryPosition(MemoryPositionLogType.DCA, processingPair);
        repositoryService.deleteMemoryPosition(MemoryPositionLogType.PAIRS, processingPair);

        evmeRoService.clearCacheBuyOrSell(currencyPair, false);
        StaticUtil.orderResultDataMap.remove(currencyPair);
        TradingScheduledTasks.resetTradeHistoryRetrieved(currencyPair);
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 5L));
    }
}
