/*
 * Runs on a fixed schedule to manage open positions and orders for each currency pair of the
 * active market. Each pass first simulates fills of pending sells in test mode. It then loops over
 * the pairs: it may panic-sell the balance, records each open order as a pending position and may
 * cancel one pending sell, and logs stored pending orders that vanished from the exchange as
 * sells. After the loop it evaluates reversal records for a rebuy and prunes stale
 * pending-position records. Results are handed on through StaticUtil maps keyed by pair, and
 * orderLastSeen keeps grace-period timestamps between passes.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TestModeBalanceEntity;
import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ExceptionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.OrderResultDataSource;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring singleton bean. The scheduled method uses a fixed delay, so Spring starts the next run
 * only after the previous one has finished, and the same pass never runs twice at once.
 */
@Component
public class GenericStrategyRunner {

    private static final Logger log = LogManager.getLogger(GenericStrategyRunner.class);

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private Util util;
    @Autowired
    private StrategiesLoopRunner strategiesLoopRunner;

    /**
     * Maps an order number to the epoch second when it was last seen open on the exchange, or
     * first seen as a stored pending record. logSoldPendingOrders uses it for a 180-second grace
     * period and removes an entry when it deletes that order's stored record.
     */
    private Map<String, Long> orderLastSeen = new ConcurrentHashMap<>();

    /**
     * First run comes 15.6 seconds after startup, and each later run 5 seconds after the previous
     * one completes. Any exception reaches the global handler, which ends the current pass but
     * leaves the schedule running.
     */
    @Scheduled(initialDelay = 15600, fixedDelay = 5000)
    public void genericStrategyRunner() {
        // A global or any per-pair block skips the whole pass, including the test-mode fills and
        // the reversal checks.
        if (EvmeRoService.isTradingBlocked()) return;
        if (runnerHelper.isAnyBlocked()) return;

        // Taken before any pair is processed, so the cleanup after the loop compares record times
        // against the start of this pass.
        long startUpdating = Util.getDateTimeSeconds();

        try {
            Map<String, Ticker> tickers = evmeRoService.getTickers();
            String activeMarket = EvmeRoService.getActiveMarket();
            // Read once per pass and reused for every pair. checkPendingOrders asks again for each
            // order, so a change during the pass is seen there.
            boolean globalTradingDisabled = runnerHelper.isTradingDisabled(StrategyType.BUY, null);

            // Does nothing outside test mode. In test mode it runs before the pair loop, so fills
            // it simulates are already in the stored balances when the pairs are processed.
            sellTestModePendingOrders();

            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                if (runnerHelper.isBlocked(currencyPair)) continue;
                // A data reset stops the loop with break, not continue. The reversal check and the
                // pending-position cleanup after the loop still run.
                if (EvmeRoService.IsResettingData()) break;

                String baseMarket = Util.getBaseCurrency(currencyPair);
                Util.getCurrency(currencyPair);

                // Called for every pair before the market filter, so it also runs for pairs that
                // the next check skips.
                evmeRoService.cooldown(log);

                if (!baseMarket.equalsIgnoreCase(activeMarket)) continue;

                // Chooses which configuration the panic-sell and cancel settings are read from:
                // DCA when the pair's DCA state is ENABLED, PAIRS otherwise.
                TradingFile tradingFile = runnerHelper.getDCAEnabled(currencyPair).equals(BooleanState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;
                if (runnerHelper.getStrategyReader().pairHidden(currencyPair)) continue;

                Ticker ticker = tickers.get(currencyPair);
                // Later steps divide by the bid and compute profits from bid and ask. A missing
                // ticker, or a zero or negative price, skips the pair.
                if (ticker == null
                        || ticker.getHighestBid() == null || ticker.getLowestAsk() == null
                        || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    continue;
                }

                // Balances are fetched again for each pair. The entry is looked up by the pair's
                // balance currency, not by the pair string.
                Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
                CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
                if (balance == null) continue;

                evmeRoService.subscribeTicker(currencyPair);
                // Panic selling needs three things: buying not globally disabled, trading enabled
                // for the pair, and a non-dust balance. The pending-order checks below run even
                // when these fail.
                if (!globalTradingDisabled
                        && runnerHelper.getStrategyReader().tradingEnabled(currencyPair)
                        && balance.getDust().equals(DustState.FALSE)) {
                    panicSellStrategy(tradingFile, currencyPair, balance, ticker);
                }
                // Must come before logSoldPendingOrders. A pending sell cancelled here deletes its
                // stored history, so the sold-order check does not later treat it as filled.
                checkPendingOrders(tradingFile, currencyPair, balance, ticker);
                logSoldPendingOrders(currencyPair);
            }

            checkReversalPositions();
            repositoryService.deletePendingPositionByLastUpdatedBefore(startUpdating);
            StaticUtil.pendingComplete = true;
        } catch (Exception e) {
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }

    /**
     * Closes the pair's whole available balance at the current bid when panic selling is enabled
     * in the chosen configuration. The sell context goes into StaticUtil.orderResultDataMap only
     * when the exchange returns a usable order number.
     */
    private void panicSellStrategy(TradingFile tradingFile, String currencyPair, CompleteBalance balance, Ticker ticker) {
        if (!runnerHelper.getStrategyReader().panicSellEnabled(tradingFile, currencyPair)) return;

        try {
            // Checked again here because the method does not depend on the caller's dust check.
            // Without an available amount there is nothing to close.
            if (balance == null
                    || !balance.getDust().equals(DustState.FALSE)
                    || balance.getAvailable().doubleValue() <= 0) {
                return;
            }

            PositionEntity positionEntity = new PositionEntity();

            List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService.getTradeHistory(currencyPair);
            AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, cachedTradeHistoryEntities, balance, ticker,
                    evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                    evmeRoService.getExchangeInfoNotional(currencyPair), runnerHelper.getStrategyReader(), appPropertiesUtil);
            // Profit of selling now: the average entry price from the trade history, compared with
            // the highest bid, adjusted for fee and leverage.
            double profit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
            double volume = runnerHelper.getVolume(currencyPair);
            BigDecimal bid = ticker.getHighestBid();

            positionEntity.setCurrencyPair(currencyPair);
            positionEntity.setCurrentPrice(bid.doubleValue());
            positionEntity.setProfit(profit);
            positionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
            List<StrategyDataEntity> strategyDataEntities = new ArrayList<>();
            // A single PANICSELL entry with entry value 0 marks the strategy that triggered this
            // sell.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.PANICSELL.name());
            strategyDataEntity.setEntryValue(0d);
            strategyDataEntities.add(strategyDataEntity);
            positionEntity.setSellStrategies(strategyDataEntities);
            positionEntity.setVolume(volume);

            // DCA positions carry over their bought count from the stored monitoring data, so the
            // sell is logged with the right number of buys.
            if (tradingFile.equals(TradingFile.DCA)) {
                PositionEntity dcaPositionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.DCA, currencyPair);
                positionEntity.setBoughtTimes(dcaPositionEntity.getBoughtTimes());
            }

            // Balance and total current value are captured before the order, so the stored result
            // shows the state before the sell.
            double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
            double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();
            positionEntity.setTCV(tcvBeforeSell);
            positionEntity.setOldBalance(balanceBeforeSell);

            // Uses a market order where the exchange supports one. Otherwise it uses
            // immediate-or-cancel, which fills what it can at once.
            PTOrderTypeOrTime ptOrderTypeOrTime = PTOrderTypeOrTime.MARKET;
            if (!evmeRoService.hasMarketOrderSupport()) {
                ptOrderTypeOrTime = PTOrderTypeOrTime.IOC;
            }

            // Sells the full available amount, passing the average price, bid, margin mode and
            // leverage from the same calculator that produced the profit.
            OrderResult orderResult = evmeRoService.closePosition(positionEntity, averageCalculator.getAvgPrice(), bid, balance.getAvailable(), averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellType.PANIC, ptOrderTypeOrTime, "");
            // An order counts as placed only when its number is neither blank nor "0". Failed
            // attempts leave the result map unchanged.
            if (!StringUtils.isBlank(orderResult.getOrderNumber()) && !StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {

                OrderResultData orderResultData = new OrderResultData(tradingFile.equals(TradingFile.DCA) ? OrderResultDataSource.DCA : OrderResultDataSource.PAIRS);
                orderResultData.setSellPositionEntity(positionEntity);
                orderResultData.setTcv(tcvBeforeSell);
                orderResultData.setBalanceActiveMarket(balanceBeforeSell);
                orderResultData.setBoughtTimes(positionEntity.getBoughtTimes());
                // Keyed by pair, so a newer result for the same pair replaces any entry still
                // stored.
                StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);

                // The same data is also written as JSON under a key that includes the order
                // number.
                Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
            }
        } catch (Exception e) {
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }

    /**
     * Saves a PendingPositionEntity with profits and targets for each open order of the pair, stop
     * and take-profit orders excepted. It then may cancel one pending sell whose profit passes a
     * configured trigger. The method returns after its first cancellation attempt, so each pass
     * cancels at most one order per pair.
     */
    private void checkPendingOrders(TradingFile tradingFile, String currencyPair, CompleteBalance balance, Ticker ticker) {
        try {
            Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
            // The list is copied so that the sort below does not reorder the list held in the
            // returned map.
            List<OpenOrder> openOrders = openOrdersMap.get(currencyPair);
            if (openOrders != null) {
                openOrders = new ArrayList<>(openOrdersMap.get(currencyPair));
            }

            if (balance == null || CollectionUtils.isEmpty(openOrders)) return;

            //sort by pending average price
            openOrders.sort(Comparator.comparing(e -> runnerHelper.getPendingAvgPrice(currencyPair, e).doubleValue()));

            for (OpenOrder openOrder : openOrders) {
                //ignore stop and take profit orders
                if (StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "STOP_MARKET")
                        || StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "STOP")
                        || StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "TAKE_PROFIT")
                        || StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "TAKE_PROFIT_MARKET")) {
                    continue;
                }

                PendingPositionEntity pendingPosition = new PendingPositionEntity();

                double pendingAveragePrice = runnerHelper.getPendingAvgPrice(currencyPair, openOrder).doubleValue();
                AverageCalculator averagePendingCalculator = AverageCalculator.calculatePending(openOrder, BigDecimalUtil.createBigDecimal(pendingAveragePrice));
                BigDecimal leverage = BigDecimal.ZERO;

                // When the exchange does not freeze balance for open orders, the order-based
                // calculator is replaced with a new one that holds only the pending average price.
                if (!EvmeRoService.isOpenOrderFreezesBalance()) {
                    averagePendingCalculator = new AverageCalculator(false);
                    averagePendingCalculator.setAvgPrice(BigDecimal.valueOf(pendingAveragePrice));
                }

                // Leverage stays zero unless a leverage exchange has a stored pending_sell history
                // record for the pair. In that case it uses that record's position leverage.
                if (EvmeRoService.isLeverageExchange()) {
                    PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "pending_sell");
                    if (pendingOrderHistoryEntity != null) {
                        leverage = pendingOrderHistoryEntity.getPositionHistoryEntity().getLeverage();
                    }
                }

                // Stays 0 unless the pair holds a non-dust available balance and this is a sell
                // order. A zero value also keeps cancelCombined false.
                double combinedProfit = 0;
                String orderType = openOrder.getType();
                if (balance.getAvailable().doubleValue() > 0
                        && balance.getDust().equals(DustState.FALSE)) {

                    List<CachedTradeHistoryEntity> cachedTradeHistoryEntity = evmeRoService.getTradeHistory(currencyPair);
                    AverageCalculator currentAverageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, cachedTradeHistoryEntity, balance, ticker, evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                            evmeRoService.getExchangeInfoNotional(currencyPair), runnerHelper.getStrategyReader(), appPropertiesUtil);

                    // Despite its name, this is a cost total (average price × amount), not an
                    // average. Example: held 2 at 10 gives 20; pending 1 at 13 gives 13; combined
                    // average = 33 / 3 = 11.
                    double currentAverage = currentAverageCalculator.getAvgPrice().doubleValue() * currentAverageCalculator.getTotalAmount().doubleValue();
                    double pendingAverage = pendingAveragePrice * averagePendingCalculator.getTotalAmount().doubleValue();

                    double combinedTotal = currentAverageCalculator.getTotalAmount().doubleValue() + averagePendingCalculator.getTotalAmount().doubleValue();
                    double combinedAverage = (currentAverage + pendingAverage) / combinedTotal;

                    // Both totals must be positive before the combined average is used. This also
                    // keeps a zero combined amount from feeding a NaN into the profit.
                    if (currentAverage > 0 && pendingAverage > 0 && orderType.equalsIgnoreCase("sell")) {
                        combinedProfit = StrategyRunnerHelper.calculateProfit(combinedAverage, ticker.getHighestBid().doubleValue(), currentAverageCalculator.getFee().doubleValue(), currentAverageCalculator.getLeverage().doubleValue());
                    }
                }

                // A zero pending average falls back to the bid. For a sell, profit compares the
                // pending average with the bid, and target profit compares it with the order rate.
                double averagePrice = pendingAveragePrice == 0 ? ticker.getHighestBid().doubleValue() : pendingAveragePrice;
                double currentPrice = ticker.getHighestBid().doubleValue();

                double targetAvgPrice = pendingAveragePrice == 0 ? currentPrice : pendingAveragePrice;
                double targetPrice = openOrder.getRate().doubleValue();

                // For a buy order the roles swap. Profit compares the ask with the pending
                // average, and target profit compares the order rate with it. Example: rate 9,
                // pending average 10, ask 10.5 gives profit from 10.5 to 10 and target from 9 to
                // 10.
                if (orderType.equalsIgnoreCase("buy")) {
                    averagePrice = ticker.getLowestAsk().doubleValue();
                    currentPrice = pendingAveragePrice == 0 ? averagePrice : pendingAveragePrice;
                    targetAvgPrice = targetPrice;
                    targetPrice = pendingAveragePrice == 0 ? averagePrice : pendingAveragePrice;
                }

                double profit = StrategyRunnerHelper.calculateProfit(averagePrice, currentPrice, averagePendingCalculator.getFee().doubleValue(), leverage.doubleValue(), false);
                double targetProfit = StrategyRunnerHelper.calculateProfit(targetAvgPrice, targetPrice, averagePendingCalculator.getFee().doubleValue(), leverage.doubleValue(), false);
                BigDecimal bid = ticker.getHighestBid();

                pendingPosition.setCurrencyPair(currencyPair);
                pendingPosition.setOrderNumber(openOrder.getOrderNumber());
                pendingPosition.setCurrentPrice(bid.doubleValue());
                pendingPosition.setTargetPrice(openOrder.getRate().doubleValue());
                pendingPosition.setTargetProfit(targetProfit);
                pendingPosition.setPercChange(evmeRoService.getPercChange(ticker).doubleValue());
                pendingPosition.setProfit(profit);
                pendingPosition.setCombinedProfit(combinedProfit);
                pendingPosition.setAverageCalculator(averagePendingCalculator);
                List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.PENDING.name());

                // Buy orders get a separate PENDING-BUY label so they can be told apart from
                // pending sells in the stored record.
                if (orderType.equalsIgnoreCase("buy")) {
                    strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.PENDING.name() + "-BUY");
                }


                strategyDataEntity.setCurrentValue(0d);
                strategyDataEntityList.add(strategyDataEntity);

                boolean preventBalanceMerge = runnerHelper.getStrategyReader().cancelPendingPreventBalanceMerge(tradingFile, currencyPair);
                // Cancelling is allowed unless the prevent-merge setting is on and the pair still
                // holds an available, non-dust balance.
                boolean allowCancellation = preventBalanceMerge == false || balance.getAvailable().doubleValue() == 0 || balance.getDust().equals(DustState.TRUE);

                // A trigger of 0 turns each check off. Example: cancel-pending trigger 2 and
                // profit 2.5 set cancelPending. The combined check also needs a nonzero combined
                // profit above its own trigger.
                boolean cancelCombined = runnerHelper.getStrategyReader().cancelCombinedPendingTrigger(tradingFile, currencyPair) != 0
                        && combinedProfit != 0
                        && combinedProfit > runnerHelper.getStrategyReader().cancelCombinedPendingTrigger(tradingFile, currencyPair);
                boolean cancelPending = runnerHelper.getStrategyReader().cancelPendingTrigger(tradingFile, currencyPair) != 0
                        && profit > runnerHelper.getStrategyReader().cancelPendingTrigger(tradingFile, currencyPair);
                boolean cancelCoin = (cancelCombined || cancelPending)
                        && allowCancellation;

                // When a trigger fires but cancelling is not allowed, an error entry named PREVENT
                // MERGE is saved with the position.
                if (!allowCancellation && ((cancelCombined || cancelPending))) {
                    strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "PREVENT MERGE");
                    strategyDataEntity.setError(true);
                    strategyDataEntityList.add(strategyDataEntity);
                }

                pendingPosition.setSellStrategies(strategyDataEntityList);
                // Saved before the cancel decision, so every non-stop order gets a record this
                // pass. The cleanup at the end of the pass looks at these records.
                repositoryService.savePendingPosition(pendingPosition);

                // Only sell orders can be cancelled, and only while trading is enabled both
                // globally and for the pair. Buy orders are recorded and never cancelled here.
                if (runnerHelper.isTradingDisabled(StrategyType.BUY, null) || !runnerHelper.getStrategyReader().tradingEnabled(currencyPair)
                        || !cancelCoin || !orderType.equalsIgnoreCase("sell")) continue;

                // The pair is blocked, and its trailing, stop-loss and take-profit state and
                // stored data are cleared, before the cancel. This way no other step acts on the
                // pair while the order is being removed.
                StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 10));
                EvmeRoService.clearTrailingStoplossData(currencyPair);
                EvmeRoService.clearStoplossData(currencyPair);
                EvmeRoService.clearTakeProfitWaiting(currencyPair);
                EvmeRoService.clearTakeProfitSafetyData(currencyPair);
                EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingbuy");
                EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingprofit");
                runnerHelper.removeStoredData(currencyPair, false);

                CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, openOrder.getOrderNumber(), true, GenericOrderType.ASK, true, true);
                // Only a success value of 1 counts. The hot config is updated, and the matching
                // pending history record, found by case-insensitive order number, is deleted.
                if (result.getSuccess() == 1) {
                    runnerHelper.setCancelledPendingHotConfig(currencyPair, openOrder);
                    PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getAllPendingHistoryData().stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber())).findFirst().orElse(null);
                    if (pendingOrderHistoryEntity != null) {

                        log.info("1. Deleting pending stored data {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount());
                        repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());

                        return;
                    }
                }
                // Also reached after a failed cancel, so no later order of this pair is considered
                // in this pass.
                return;
            }
        } catch (Exception e) {
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }

    @SuppressWarnings("Duplicates")
    private void sellTestModePendingOrders() {
        if (!EvmeRoService.isTestMode()) return;

        List<PendingOrderHistoryEntity> storedPendingHistory = repositoryService.getAllPendingHistoryData();
        Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getOpenOrders("", EvmeRoService.getActiveMarket());
        // Captured once before any simulated fill, so every sell logged in this pass reports the
        // same pre-sell balance and total value.
        double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
        double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();

        for (String key : openOrdersMap.keySet()) {
            // A copy is iterated, so changes made to the map's lists during the loop do not affect
            // it.
            List<OpenOrder> openOrders = new CopyOnWriteArrayList<>(openOrdersMap.getOrDefault(key, new CopyOnWriteArrayList<>()));

            for (OpenOrder openOrder : openOrders) {
                // A missing ticker ends the loop for this pair's orders, not just the current
                // order.
                if (evmeRoService.getTickers().get(key) == null) break;

                PendingOrderHistoryEntity pendingOrderHistoryEntity = storedPendingHistory.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber())).findFirst().orElse(null);
                // Only open orders that have a stored pending record are simulated. Others stay
                // open.
                if (pendingOrderHistoryEntity == null) continue;

                Ticker ticker = evmeRoService.getTickers().get(key);
                BigDecimal avgPrice = BigDecimal.valueOf(pendingOrderHistoryEntity.getPositionHistoryEntity().getAvgPrice());
                BigDecimal bidPrice = ticker.getHighestBid();
                // Strict comparison: for a rate of 100, a bid of 100.5 fills a long pending sell,
                // and a bid of exactly 100 does not. When shorting, the bid must fall below the
                // rate instead.
                boolean readyToSell = (bidPrice.compareTo(openOrder.getRate()) > 0);

                if (EvmeRoService.isShorting()) {
                    readyToSell = (bidPrice.compareTo(openOrder.getRate()) < 0);
                }

                if (readyToSell) {
                    //update the pair balance
                    TestModeBalanceEntity pairBalance = repositoryService.getTestModeBalanceEntity(Util.getCurrency(key));
                    // On-order amount is reduced by the order amount and floored at zero. Example:
                    // 3 on order, selling 5, gives 0.
                    CompleteBalance newPairBalance = new CompleteBalance(key, pairBalance.getAvailable(), pairBalance.getOnOrders().subtract(openOrder.getAmount()).max(BigDecimal.ZERO), BigDecimal.ZERO, null);
                    repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCurrency(key), newPairBalance));
                    repositoryService.deleteTestModeOpenOrderByOrderNumber(openOrder.getOrderNumber());

                    BigDecimal sellPrice = openOrder.getRate();
                    BigDecimal amount = openOrder.getAmount();
                    // Converts the fee percentage to a fraction, e.g. 0.1 becomes 0.001. With a
                    // sell value of 200 the credited value is 200 × 0.999 = 199.8.
                    BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
                    BigDecimal sellValue = EvmeRoService.calculateCostPrice(key, amount, avgPrice, openOrder.getRate(), openOrder.getLeverage(), ticker.getPositiveUnitConversionFactor());
                    BigDecimal sellValueMinusFee = sellValue.multiply(BigDecimal.valueOf(1).subtract(fee));

                    // The trade gets a random six-digit identifier because there is no real
                    // exchange trade.
                    TradeHistory th = new TradeHistory(
                            Util.getDateTime(),
                            sellPrice,
                            amount,
                            sellValue,
                            fee,
                            RandomStringUtils.randomNumeric(6),
                            "sell"
                    );

                    List<TestModeTradeHistoryEntity> tradeHistoryList = repositoryService.getAllTestModeTradeHistoryByCurrencyPair(key);
                    TestModeTradeHistoryEntity testModeTradeHistoryEntity = new TestModeTradeHistoryEntity(key, th);
                    testModeTradeHistoryEntity.setPendingSell(true);
                    // Inserted at the front so the newest trade is first, then the whole list is
                    // saved back.
                    tradeHistoryList.add(0, testModeTradeHistoryEntity);
                    repositoryService.saveAllTestModeTradeHistory(tradeHistoryList);

                    //update the market balance
                    TestModeBalanceEntity mb = repositoryService.getTestModeBalanceEntity(Util.getBaseCurrency(key));
                    // Adds the net sale value to the market currency's available balance and sets
                    // its on-order amount to zero.
                    CompleteBalance newMarketBalance = new CompleteBalance("", mb.getAvailable().add(sellValueMinusFee), BigDecimal.ZERO, BigDecimal.ZERO, null);
                    repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getBaseCurrency(key), newMarketBalance));

                    List<TradeHistory> testTradeHistory = new CopyOnWriteArrayList<>();
                    testTradeHistory.add(th);
                    OrderResult orderResult = new OrderResult("test-" + RandomStringUtils.randomNumeric(6), testTradeHistory, BigDecimal.ONE, "", true);

                    if (orderResult.getResultingTrades().size() > 0) {
                        LocalDateTime soldDate = orderResult.getResultingTrades().get(0).getDate();
                        runnerHelper.logSell(pendingOrderHistoryEntity.getPositionHistoryEntity(), TradingFile.PAIRS, orderResult, balanceBeforeSell, tcvBeforeSell, soldDate, false);

                        log.info("2. Deleting pending stored data - {} - {} - {}", pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount());
                        repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                    }
                    evmeRoService.clearCacheBuyOrSell(key, false);
                }
            }
        }
    }

    /**
     * Finds stored pending orders of this pair that are no longer open on the exchange. It asks
     * the exchange for each one's fills and logs any fills as a sell, then deletes the stored
     * record. Skipped in test mode, where sellTestModePendingOrders handles fills.
     */
    private void logSoldPendingOrders(String currencyPair) {
        if (EvmeRoService.isTestMode() || runnerHelper.isAnyBlocked()) return;

        Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getCachedOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
        List<String> orderNumbers = openOrdersMap.getOrDefault(currencyPair, Collections.emptyList()).stream()
                .map(OpenOrder::getOrderNumber)
                .collect(Collectors.toList());

        // Every order still open refreshes its last-seen time, which keeps it out of the missing
        // list.
        orderNumbers.forEach(e -> orderLastSeen.put(e, Util.getDateTimeSeconds()));

        // The last-seen filter runs before the pair filter, so it stamps pending records of other
        // pairs too. A record first seen now gets the current time and must go unseen for more
        // than 180 seconds before it counts as missing here.
        List<PendingOrderHistoryEntity> missingStoredPending = repositoryService.getAllPendingHistoryData().stream()
                .filter(e -> e.getExchange() == null || e.getExchange().equals(EvmeRoService.getActiveExchange()))
                .filter(e -> {
                    Long lastSeen = orderLastSeen.get(e.getOrderNumber());
                    if (lastSeen == null) {
                        lastSeen = Util.getDateTimeSeconds();
                        orderLastSeen.put(e.getOrderNumber(), lastSeen);
                    }
                    return (Util.getDateTimeSeconds() - lastSeen) > 180;
                })
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair) && !orderNumbers.contains(e.getOrderNumber()))
                .collect(Collectors.toList());

        // Missing records still inside the grace period are added only if the exchange already
        // reports trades for them. Records already in the list are not checked again.
        List<PendingOrderHistoryEntity> checkMissingStoredPending = repositoryService.getAllPendingHistoryData().stream()
                .filter(e -> e.getExchange() == null || e.getExchange().equals(EvmeRoService.getActiveExchange()))
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair) && !orderNumbers.contains(e.getOrderNumber()))
                .filter(e -> missingStoredPending.stream().noneMatch(m -> m.getOrderNumber().equalsIgnoreCase(e.getOrderNumber())))
                .collect(Collectors.toList());

        for (PendingOrderHistoryEntity checkPending : checkMissingStoredPending) {
            // One order lookup for each unconfirmed record. Any returned trade means it was filled
            // and is handled now, without waiting for the grace period.
            OrderResult result = evmeRoService.getOrder(checkPending.getCurrencyPair(), checkPending.getOrderNumber(), GenericOrderType.BID, false, false, 0);
            if (result.getResultingTrades().size() > 0) {
                missingStoredPending.add(checkPending);
            }
        }

        if (missingStoredPending.size() <= 0) return;

        double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
        double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();

        for (PendingOrderHistoryEntity pendingOrderHistoryEntity : missingStoredPending) {

            PositionHistoryEntity positionHistoryEntity = pendingOrderHistoryEntity.getPositionHistoryEntity();
            // pending_buy records are looked up as ASK orders and all others as BID. SL, TSL and
            // TPS records become BID_CONDITIONAL at the next step.
            GenericOrderType orderType = pendingOrderHistoryEntity.getType().equalsIgnoreCase("pending_buy") ? GenericOrderType.ASK : GenericOrderType.BID;

            if (pendingOrderHistoryEntity.getType().equalsIgnoreCase("SL")
                    || pendingOrderHistoryEntity.getType().equalsIgnoreCase("TSL")
                    || pendingOrderHistoryEntity.getType().equalsIgnoreCase("TPS")) {

                orderType = GenericOrderType.BID_CONDITIONAL;
            }

            OrderResult orderResult = evmeRoService.getOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), orderType, false, false, 0);

            if (orderType.equals(GenericOrderType.BID_CONDITIONAL) && runnerHelper.getStrategyReader().debugOrders()) {
                log.info("DEBUG --  OrderResult -- {}", GsonHolder.gson().toJson(orderResult));
            }

            // When the error contains this marker, the first sighting stores the current epoch
            // second under a MISSINGORDER key and skips. Later passes skip until 4 hours (14400
            // seconds) have passed since that stamp, then fall through to deletion.
            if (StringUtils.containsIgnoreCase(orderResult.getError(), "P12")) {
                String data = Util.readUnaccounted("MISSINGORDER-" + pendingOrderHistoryEntity.getOrderNumber());
                if (data == null) {
                    Util.logUnaccounted("MISSINGORDER-" + pendingOrderHistoryEntity.getOrderNumber(), String.valueOf(Util.getDateTimeSeconds()));
                    continue;
                }

                if (StringUtils.isNotBlank(data)) {
                    long date = Long.parseLong(Util.cleanValue(data));
                    if ((Util.getDateTimeSeconds() - date) < TimeUnit.HOURS.toSeconds(4)) continue;
                }
            }

            // Without resulting trades nothing is logged, but the stored record is still deleted
            // below unless the order lookup returned an error.
            if (orderResult.getResultingTrades().size() > 0) {
                LocalDateTime soldDate = orderResult.getResultingTrades().get(0).getDate();

                double totalSoldAmount = 0;
                double weightedPrice = 0;

                // Volume-weighted sell price. Example: 1 at 10 and 3 at 12 give 46 / 4 = 11.5,
                // rounded up to the pair's price precision.
                for (TradeHistory history : orderResult.getResultingTrades()) {
                    totalSoldAmount += history.getAmount().doubleValue();
                    weightedPrice += history.getAmount().multiply(history.getRate()).doubleValue();
                }

                if (weightedPrice > 0 && totalSoldAmount > 0) {
                    BigDecimal avgPrice = BigDecimal.valueOf(weightedPrice / totalSoldAmount);
                    positionHistoryEntity.setCurrentPrice(runnerHelper.roundPriceUp(currencyPair, avgPrice).doubleValue());
                }

                List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = new CopyOnWriteArrayList<>();
                // Trades without an order number get the fill's order number plus three random
                // digits, so each cached trade has its own number.
                orderResult.getResultingTrades().forEach(e -> {
                    if (StringUtils.isBlank(e.getOrderNumber())) {
                        e.setOrderNumber(orderResult.getOrderNumber() + RandomStringUtils.randomNumeric(3));
                    }
                });
                orderResult.getResultingTrades().forEach(e -> cachedTradeHistoryEntities.add(new CachedTradeHistoryEntity(currencyPair, e, true)));
                repositoryService.saveAllCachedTradeHistory(cachedTradeHistoryEntities, EvmeRoService.isTestMode());

                // Profit uses the stored entry average and the new current price. The calculator
                // is rebuilt from the amount actually sold, not the stored total.
                double totalAmount = orderResult.getResultingTrades().stream().mapToDouble(e -> e.getAmount().doubleValue()).sum();
                double avgPrice = positionHistoryEntity.getAvgPrice();
                BigDecimal leverage = positionHistoryEntity.getLeverage();

                AverageCalculator averageCalculator = AverageCalculator.generate(avgPrice, totalAmount, EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(avgPrice), BigDecimal.ZERO, leverage, positionHistoryEntity.getConversionFactor()).doubleValue(), positionHistoryEntity.isCrossMargin(), positionHistoryEntity.getLeverage());
                double profit = StrategyRunnerHelper.calculateProfit(positionHistoryEntity.getAvgPrice(), positionHistoryEntity.getCurrentPrice(), positionHistoryEntity.getFee(), positionHistoryEntity.getLeverage().doubleValue(), positionHistoryEntity.getShorting(), EvmeRoService.isAutoLeverageCalculation(), 0.0).getValue();

                positionHistoryEntity.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());
                positionHistoryEntity.setAverageCalculator(averageCalculator);
                positionHistoryEntity.setProfit(profit);

                // A record with no sell strategy gets a PENDING entry, so the logged sell always
                // has a trigger name.
                if (positionHistoryEntity.getSellStrategies().size() == 0) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "PENDING");
                    positionHistoryEntity.getSellStrategies().clear();
                    positionHistoryEntity.getSellStrategies().add(strategyDataEntity);
                }

                String data = Util.readUnaccounted("PENDINGUPDATE-" + pendingOrderHistoryEntity.getCurrencyPair());
                PositionEntity positionEntity = null;

                // Restores bought count and extra sell strategies from the JSON stored for the
                // pair. A parse error is logged and ignored, and the sell is still logged with the
                // data it has.
                if (StringUtils.isNotBlank(data)) {
                    try {
                        positionEntity = GsonHolder.gson().fromJson(data, PositionEntity.class);
                    } catch (Exception e) {
                        log.error("Error converting stored data:" + e.getMessage());
                    }
                    if (positionEntity != null) {
                        positionHistoryEntity.setBoughtTimes(positionEntity.getBoughtTimes());
                        for (StrategyDataEntity strategyDataEntity : positionEntity.getSellStrategies()) {
                            positionHistoryEntity.getSellStrategies().add(new StrategyDataEntity(strategyDataEntity));
                        }
                    }
                }

                runnerHelper.logSell(positionHistoryEntity, TradingFile.PAIRS, orderResult, balanceBeforeSell, tcvBeforeSell, soldDate, false);
            }
            // An "error" result whose number differs from the stored order skips deletion, so the
            // record is checked again next pass.
            if (orderResult.getOrderNumber().equalsIgnoreCase("error") && !orderResult.getOrderNumber().equalsIgnoreCase(pendingOrderHistoryEntity.getOrderNumber()))
                continue;

            if (!orderType.equals(GenericOrderType.BID_CONDITIONAL)) {
                log.info("3. Deleting pending stored data {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), positionHistoryEntity.getTotalAmount());
            }

            if (runnerHelper.getStrategyReader().debugOrders()) {
                log.info("DEBUG --  Deleting pending stored data 2 -- {}", GsonHolder.gson().toJson(orderNumbers));
                log.info("DEBUG --  Deleting pending stored data 3 -- {} - {} - {} - {}", pendingOrderHistoryEntity.getType(), pendingOrderHistoryEntity.getDate(), pendingOrderHistoryEntity.getCurrencyPair(), GsonHolder.gson().toJson(pendingOrderHistoryEntity.getPositionHistoryEntity()));
            }
            // The cache is cleared and the stored record deleted. Its last-seen entry is dropped
            // so a reused number starts a fresh grace period.
            evmeRoService.clearCacheBuyOrSell(currencyPair, false);
            repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
            orderLastSeen.remove(pendingOrderHistoryEntity.getOrderNumber());

        }
    }

    /**
     * Goes through NORMAL reversal records for pairs with a valid ticker. It refreshes their
     * formula and strategy data and applies the expiration and timeout rules. It then updates the
     * in-memory targets and opens a rebuy position when a drop or rise trigger is met.
     */
    private void checkReversalPositions() {
        try {
            boolean globalTradingDisabled = runnerHelper.isTradingDisabled(StrategyType.BUY, null);
            List<ReversalPositionEntity> reversalPositions = repositoryService.getAllReversalPositions();
            for (ReversalPositionEntity reversalPosition : reversalPositions) {
                if (!reversalPosition.getType().equals(ReversalPositionType.NORMAL)) continue;

                String currencyPair = reversalPosition.getCurrencyPair();
                Ticker ticker = evmeRoService.getTickers().get(currencyPair);
                if (ticker == null
                        || ticker.getHighestBid() == null || ticker.getLowestAsk() == null
                        || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    continue;
                }

                // The formula and strategy loops run before the expiration and timeout checks, so
                // data is refreshed even for records deleted or skipped below.
                strategiesLoopRunner.formulasLoop(currencyPair, TradingFile.PAIRS);

                Map<String, Boolean> booleanMap = new HashMap<>();
                Map<String, Double> strategyValues = new ConcurrentHashMap<>();
                Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
                strategiesLoopRunner.buyStrategiesLoop(TradingFile.PAIRS, "", null, 0, currencyPair, 0, ticker, null, null, booleanMap, strategyTriggers, strategyValues, new HashMap<>(), new ArrayList<>(), repositoryService);
                StaticUtil.setFormulaData(currencyPair, TradingFile.PAIRS, "REVERSAL", strategyTriggers, strategyValues, booleanMap, null, null, reversalPosition, evmeRoService, appPropertiesUtil, runnerHelper.getStrategyReader());

                Map<String, Double> globalValues = new ConcurrentHashMap<>();
                // A second pass with the GLOBAL_ prefix fills globalValues, stored under the pair,
                // PAIRS and GLOBAL joined as one key.
                strategiesLoopRunner.buyStrategiesLoop(TradingFile.PAIRS, "GLOBAL_", null, 0, currencyPair, 0, ticker, null, null, new HashMap<>(), new HashMap<>(), globalValues, new HashMap<>(), new ArrayList<>(), repositoryService);
                StaticUtil.globalStrategyValues.put(currencyPair + TradingFile.PAIRS.name() + "GLOBAL", StaticUtil.convertToGlobalValue(globalValues));

                BigDecimal ask = ticker.getLowestAsk();

                // Removes leverage from the sold value, with leverage floored at 1. Example: 500
                // sold at 5x gives 100 to rebuy with.
                double soldValueWithoutLeverage = reversalPosition.getSoldValue() / reversalPosition.getLeverage().max(BigDecimal.ONE).doubleValue();
                BigDecimal amount = EvmeRoService.calculateAmount(currencyPair, soldValueWithoutLeverage, ask, reversalPosition.getLeverage(), ticker);
                BigDecimal buyValue = ask.multiply(amount);
                double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, evmeRoService.getExchangeInfoNotional(currencyPair));

                // On spot exchanges, or in test mode, a buy worth less than the dust value sets
                // the amount to zero, which blocks the rebuy below.
                if ((!EvmeRoService.isLeverageExchange() || EvmeRoService.isTestMode()) && buyValue.doubleValue() < dustValue) {
                    amount = BigDecimal.ZERO;
                }

                double currentProfit = StrategyRunnerHelper.calculateProfit(reversalPosition.getAvgPrice(), ticker.getLowestAsk().doubleValue(), reversalPosition.getFee(), reversalPosition.getLeverage().doubleValue());
                double soldProfit = StrategyRunnerHelper.calculateProfit(reversalPosition.getAvgPrice(), reversalPosition.getSoldPrice(), reversalPosition.getFee(), reversalPosition.getLeverage().doubleValue());

                BigDecimal bid = ticker.getHighestBid();
                MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
                // Spread in percent, to 6 significant digits: ask 101 and bid 100 give (1.01 − 1)
                // × 100 = 1.00000.
                BigDecimal spread = ask.divide(bid, mc).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));

                double rebuyDropTrigger = runnerHelper.getStrategyReader().getReversalRebuyDropTrigger(currencyPair, "REVERSAL");
                double rebuyRiseTrigger = runnerHelper.getStrategyReader().getReversalRebuyRiseTrigger(currencyPair);
                double rebuyExpiration = runnerHelper.getStrategyReader().getReversalRebuyExpiration(currencyPair);

                // Expiration is in minutes, e.g. 30 means 1800 seconds after the sale. The record
                // is deleted only while buying is not globally disabled.
                if (rebuyExpiration > 0 && !globalTradingDisabled) {
                    long seconds = Util.getDateTimeSeconds() - reversalPosition.getSoldDateEpoch();
                    if (seconds > (rebuyExpiration * 60)) {
                        repositoryService.deleteReversalPositionById(reversalPosition.getId());
                        log.info("Reversal expiration({}) reached, deleting reversal record {} - {}", rebuyExpiration, reversalPosition.getCurrencyPair(), reversalPosition.getId());
                        continue;
                    }
                }

                double rebuyTimeout = runnerHelper.getStrategyReader().getReversalRebuyTimeout(currencyPair);
                // Before the timeout has passed, the record is skipped entirely, including the
                // in-memory update below.
                if (rebuyTimeout > 0 && !globalTradingDisabled) {
                    long seconds = Util.getDateTimeSeconds() - reversalPosition.getSoldDateEpoch();
                    if (seconds < (rebuyTimeout * 60)) continue;
                }

                // Example: drop trigger −3 and spread 1 give a target profit of −4. With an
                // average of 50 and leverage 2, target price = 50 × (1 − 4 / 2 / 100) = 49. When
                // shorting the sign flips, giving 51.
                double targetProfit = rebuyDropTrigger - spread.doubleValue();
                double targetPrice = reversalPosition.getAvgPrice() * (1 - (Math.abs(targetProfit) / reversalPosition.getLeverage().max(BigDecimal.ONE).doubleValue() / 100));

                if (EvmeRoService.isShorting()) {
                    targetPrice = reversalPosition.getAvgPrice() * (1 + (Math.abs(targetProfit) / reversalPosition.getLeverage().max(BigDecimal.ONE).doubleValue() / 100));
                }

                reversalPosition.setCurrentProfit(currentProfit);
                reversalPosition.setDeltaProfit(soldProfit - currentProfit);
                reversalPosition.setCurrentPrice(ticker.getLowestAsk().doubleValue());
                reversalPosition.setTargetPrice(targetPrice);
                reversalPosition.setTargetProfit(targetProfit);
                repositoryService.updateReversalPositionInMemory(reversalPosition);

                // Both triggers must be negative to be active. Drop rebuy fires when
                // spread-adjusted profit falls below the drop trigger. Rise rebuy fires when it is
                // above the rise trigger, e.g. profit −0.5 with spread 0.2 gives −0.7, above −1.
                boolean reversalDropRebuy = rebuyDropTrigger < 0 && currentProfit - spread.doubleValue() < rebuyDropTrigger;
                boolean reversalRiseRebuy = rebuyRiseTrigger < 0 && currentProfit - spread.doubleValue() > rebuyRiseTrigger;

                if (!globalTradingDisabled && amount.doubleValue() > 0 && (reversalDropRebuy || reversalRiseRebuy)) {

                    NewPossiblePositionEntity positionEntity = new NewPossiblePositionEntity();
                    positionEntity.setCurrencyPair(currencyPair);
                    // This is the lowest ask, set on the reversal record a few steps earlier.
                    positionEntity.setCurrentPrice(reversalPosition.getCurrentPrice());
                    positionEntity.setLeverage(reversalPosition.getLeverage().doubleValue());
                    positionEntity.setCrossMargin(reversalPosition.isCrossMargin());
                    positionEntity.setType("REVERSAL");

                    String message = reversalDropRebuy ? "REVERSAL DROP REBUY" : "REVERSAL RISE REBUY";
                    positionEntity.getBuyStrategies().add(new StrategyDataEntity(StrategyType.BUY, message));

                    runnerHelper.addDynamicStatsData(TradingFile.PAIRS, positionEntity, "BUY");
                    runnerHelper.addDynamicStatsData(TradingFile.PAIRS, positionEntity, "REVERSAL");

                    PTOrderTypeOrTime orderType = evmeRoService.hasMarketOrderSupport() ? PTOrderTypeOrTime.MARKET : PTOrderTypeOrTime.IOC;
                    OrderResult orderResult = evmeRoService.openPosition(positionEntity, currencyPair, ask, amount, 0, orderType);

                    // Any order number other than "0" counts as placed. The rebuy context is then
                    // stored under the pair, replacing any earlier entry.
                    if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
                        OrderResultData orderResultData = new OrderResultData(OrderResultDataSource.REVERSALREBUY);
                        orderResultData.setNewBuyPositionEntity(positionEntity);
                        orderResultData.setReversalPositionEntity(reversalPosition);
                        orderResultData.setBid(ticker.getHighestBid());
                        orderResultData.setAsk(ask);
                        orderResultData.setSpread(spread);
                        orderResultData.setProfitPercentage(BigDecimal.valueOf(currentProfit));
                        orderResultData.setMessage(message);
                        StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }
}
