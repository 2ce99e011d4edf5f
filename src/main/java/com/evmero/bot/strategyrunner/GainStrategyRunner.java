/*
 * Runs one sell pass over every currency pair in the active market and decides, for each held
 * position, whether to close it. checkSellStrategy filters pairs by base market, ticker, trading
 * flags and balance, and sends disabled or dust pairs to watchOnlyMode. For tradable pairs with a
 * positive non-dust balance it computes the average price and profit, runs the global buy-strategy
 * loop, and calls gainSell. gainSell merges the individual strategy votes, an optional sell
 * formula and multi-level formulas with a chain of exits (stop loss, liquidation, take profit and
 * others) into one flag, then places a close order and records it in
 * StaticUtil.orderResultDataMap. reversalPairs is rebuilt at the start of each pass, and
 * percentChange and priceTriggerPair are set per pair just before gainSell reads them. Memory
 * positions not refreshed during the pass are purged by timestamp at its end.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.bot.strategy.helper.TrailingHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.FormattedFormulas;
import com.evmero.bot.models.GlobalStrategySellResult;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.models.liquidation.LiqEngine;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ExceptionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Strings;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.OrderResultDataSource;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.SOMTriggerAction;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component with the default singleton scope, a single instance is shared, so the maps
 * held in fields below keep their contents from one pass to the next.
 */
@Component
public class GainStrategyRunner {

    private static final Logger log = LogManager.getLogger(GainStrategyRunner.class);

    // Reversal positions keyed by "<type>-<currencyPair>"
    private Map<String, ReversalPositionEntity> reversalPairs = new HashMap<>();

    private final EvmeRoService evmeRoService;
    private final StrategyRunnerHelper runnerHelper;
    private final StrategyCalculations strategyCalculations;
    private final TrailingHelper trailingHelper;
    private final RepositoryService repositoryService;
    private final StrategiesLoopRunner strategiesLoopRunner;
    private final AppPropertiesUtil appPropertiesUtil;
    private final Util util;

    /**
     * Passed on every sell check to runnerHelper.isTakeActionWithinTimePeriodFailed, which works
     * on it. This class never reads or writes it itself, so whatever that helper stores survives
     * across passes.
     */
    Map<String, LocalDateTime> sellWithinPeriodPairs = new HashMap<>();
    /**
     * Concurrent map handed to sellStrategiesLoop. gainSell removes the pair's value through
     * Util.removeValueFromWautUntilMap when a level expires, resets or advances, and after a sell
     * order is placed.
     */
    Map<String, WaitUntilData> strategyLevelWaitUntilMap = new ConcurrentHashMap<>();
    /**
     * Written per pair in checkSellStrategy just before gainSell runs. gainSell skips the price
     * and consecutive triggers when this is zero, NaN or infinite.
     */
    private double percentChange;
    /**
     * Written per pair together with percentChange and passed to the price rise and price drop
     * trigger checks in gainSell.
     */
    private String priceTriggerPair;

    /**
     * Constructor injection makes every collaborator a final field; the field-initialised maps
     * above are not injected.
     */
    @Autowired
    public GainStrategyRunner(
            EvmeRoService evmeRoService, RepositoryService repositoryService,
            StrategiesLoopRunner strategiesLoopRunner, StrategyRunnerHelper runnerHelper,
            TrailingHelper trailingHelper, StrategyCalculations strategyCalculations, Util util,
            AppPropertiesUtil appPropertiesUtil
    ) {
        this.evmeRoService   = evmeRoService;
        this.repositoryService      = repositoryService;
        this.strategiesLoopRunner   = strategiesLoopRunner;
        this.runnerHelper           = runnerHelper;
        this.trailingHelper         = trailingHelper;
        this.strategyCalculations   = strategyCalculations;
        this.appPropertiesUtil      = appPropertiesUtil;
        this.util                   = util;
    }

    /**
     * Taken before any work so that records not refreshed in this pass (their last update earlier
     * than this second) can be deleted at the end.
     */
    public void checkSellStrategy() {
        long startUpdating = Util.getDateTimeSeconds();

        // Checked before tickers are read, so a blocked pass does no work and also skips the
        // end-of-pass cleanup.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        // Tickers are read once per pass, but balances are re-read for every pair further down.
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        String activeMarket = EvmeRoService.getActiveMarket();

        try {
            // Inside the try so that a failing block check is handled by the global exception
            // handler like any other error.
            if (runnerHelper.isAnyBlocked()) {
                return;
            }

            //get all reversalpairs and add to list
            reversalPairs.clear();
            // Rebuilt from storage on every pass so that removed reversal positions vanish. The
            // key is the type name, a dash and the pair, the same form gainSell builds with
            // ReversalPositionType.REBUY.
            repositoryService.getAllReversalPositions()
                             .forEach(e -> reversalPairs.put(e.getType().name() + "-" + e.getCurrencyPair(), e));

            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                // Called for every pair before any filtering, including pairs that are skipped
                // right after.
                evmeRoService.cooldown(log);

                String baseMarket = Util.getBaseCurrency(currencyPair);
                String currency = Util.getCurrency(currencyPair);

                // Keeps only pairs whose base currency is the active market, and drops the pair
                // whose traded currency is the active market itself.
                if (!baseMarket.equalsIgnoreCase(activeMarket) || currency.equalsIgnoreCase(activeMarket)) {
                    continue;
                }

                // The subscription happens before the ticker check, so a pair with no usable
                // ticker yet is still subscribed.
                evmeRoService.subscribeTicker(currencyPair);

                Ticker ticker = tickers.get(currencyPair);

                // Both sides must be present and strictly positive. The highest bid is the price
                // used for profit and for selling, and a zero would break the profit maths.
                if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk()
                        .doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    continue;
                }

                // Balances are looked up under the balance currency derived from the pair, not
                // under the pair itself.
                Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
                CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));

                // Because && binds tighter than ||, this reads (trading disabled and pair not
                // hidden) or (balance exists and is dust). A hidden pair with trading disabled and
                // no dust balance is not sent to watch mode; it falls through to the hidden check
                // and is skipped.
                if (!runnerHelper.getStrategyReader().tradingEnabled(currencyPair) && !runnerHelper.getStrategyReader()
                        .pairHidden(currencyPair) || balance != null && balance.getDust().equals(DustState.TRUE)) {
                    watchOnlyMode(currencyPair, balance, ticker);
                    continue;
                }

                // A hidden pair gets no record at all in this pass, so the cleanup at the end
                // treats any stored record for it as stale.
                if (runnerHelper.getStrategyReader().pairHidden(currencyPair)) {
                    continue;
                }

                // The pair formulas run before the SOM pair and trigger value are read. Both reads
                // happen even when the balance check below then skips the pair.
                strategiesLoopRunner.formulasLoop(currencyPair, TradingFile.PAIRS);
                priceTriggerPair = strategyCalculations.getSomCurrencyPair(runnerHelper.getStrategyReader());
                percentChange = strategyCalculations.getSOMTriggerValue(runnerHelper.getStrategyReader());

                // Only a balance whose dust state is exactly FALSE with a positive available
                // amount goes on. TRUE dust was already routed to watch mode, and any other dust
                // state is skipped.
                if (balance == null || !balance.getDust().equals(DustState.FALSE) || !(balance.getAvailable()
                        .doubleValue() > 0)) {
                    continue;
                }

                List<CachedTradeHistoryEntity> cachedTradeHistoryEntity = evmeRoService.getTradeHistory(currencyPair);

                // The average entry price, fee and leverage come from the cached trade history
                // together with the balance, ticker, exchange lot-size and notional data.
                AverageCalculator averageCalculator = AverageCalculator.calculate(
                        currencyPair,
                        null,
                        repositoryService,
                        cachedTradeHistoryEntity,
                        balance,
                        ticker,
                        evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                        evmeRoService.getExchangeInfoNotional(currencyPair),
                        runnerHelper.getStrategyReader(),
                        appPropertiesUtil
                );

                // This four-argument overload returns a single profit value from the average
                // price, the highest bid, the fee and the leverage. gainSell may later replace it
                // with a slippage-adjusted figure.
                double profit = StrategyRunnerHelper.calculateProfit(
                        averageCalculator.getAvgPrice().doubleValue(),
                        ticker.getHighestBid().doubleValue(),
                        averageCalculator.getFee().doubleValue(),
                        averageCalculator.getLeverage().doubleValue()
                );

                // Short-circuit order matters: createPendingOrder is only attempted when DCA is
                // DISABLED for the current profit. In either skip case the pair gets no save and
                // no sell check in this pass.
                if (!runnerHelper.getDCAEnabled(currencyPair, profit).equals(BooleanState.DISABLED) || runnerHelper.createPendingOrder(TradingFile.PAIRS, currencyPair, ticker, 0, Optional.empty(), Optional.empty())) {
                    continue;
                }

                boolean skipSave = false;
                // A pending order result means a sell from an earlier pass is still being
                // processed, so the position is not overwritten. The flag is fixed before
                // gainSell, so the pass that places an order still saves.
                if (StaticUtil.orderResultDataMap.containsKey(currencyPair)) {
                    skipSave = true;
                }

                // The stored entity carries the sell-level fields (level, valid-until,
                // triggered-at, price map) that gainSell reads and updates, which is how level
                // progress survives between passes.
                PositionEntity positionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.PAIRS, currencyPair);
                positionEntity.setProfit(profit);
                positionEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
                positionEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());

                // Runs after profit is set and before the strategy loops, so they see the
                // corrected position data.
                runnerHelper.checkToFixDate(averageCalculator, positionEntity, repositoryService);

                //get global value map, check global values
                Map<String, Double> globalValues = new ConcurrentHashMap<>();
                // The buy-strategy loop runs with the GLOBAL_ prefix only to collect global values
                // into globalValues. The other maps and the list passed in are fresh and discarded
                // afterwards.
                strategiesLoopRunner.buyStrategiesLoop(
                        TradingFile.PAIRS,
                        "GLOBAL_",
                        null,
                        0,
                        currencyPair,
                        0,
                        ticker,
                        null,
                        averageCalculator,
                        new HashMap<>(),
                        new HashMap<>(),
                        globalValues,
                        new HashMap<>(),
                        new ArrayList<>(),
                        repositoryService
                );

                // Stored under the pair plus PAIRS plus GLOBAL, so it does not clash with other
                // trading files for the same pair.
                StaticUtil.globalStrategyValues.put(currencyPair + TradingFile.PAIRS.name() + "GLOBAL", StaticUtil.convertToGlobalValue(globalValues));

                //do sell strategies
                gainSell(currencyPair, ticker, balance, averageCalculator, positionEntity);

                // Once the pair is an active position, any earlier watch-mode or dust record for
                // it is removed so it appears in one list only.
                if (!skipSave) {
                    repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, currencyPair, positionEntity);
                    repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.PAIRS, positionEntity);

                    repositoryService.deleteMemoryPosition(MemoryPositionLogType.WATCH_MODE, currencyPair);
                    repositoryService.deleteMemoryPosition(MemoryPositionLogType.DUST, currencyPair);
                }

                // Counts passes only for pairs already present in eqResetData. A stored 3 becomes
                // 4; a stored 4 reaches 5 and the entry is removed instead of being stored.
                if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                    int counter = StaticUtil.eqResetData.get(currencyPair) + 1;
                    if (counter >= 5) {
                        StaticUtil.eqResetData.remove(currencyPair);
                    } else {
                        StaticUtil.eqResetData.put(currencyPair, counter);
                    }
                }

                // Per-pair count of full passes, starting at 1 on the first pass. Pairs skipped
                // earlier in the loop are not counted.
                long count = StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) + 1L;
                StaticUtil.totalPositionPassesMap.put(currencyPair, count);
            }

            //delete positions that have not been updated in this pass
            repositoryService.deleteMemoryPositionByLastUpdatedBefore(MemoryPositionLogType.PAIRS, startUpdating);
            // Same timestamp cleanup for dust and watch-mode records, so pairs that dropped out of
            // those lists during this pass lose their stale entries.
            repositoryService.deleteMemoryPositionByLastUpdatedBefore(MemoryPositionLogType.DUST, startUpdating);
            repositoryService.deleteMemoryPositionByLastUpdatedBefore(MemoryPositionLogType.WATCH_MODE, startUpdating);

        } catch (Exception e) {
            // Any exception ends the whole pass, including the remaining pairs and the cleanup
            // deletes above.
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }

    /**
     * Decides whether to close one position and places the order. Each early return leaves the
     * position unsold for this pass while keeping the strategy entries gathered so far for
     * display. Most fallback exits only fire while isPositive is still false; take profit, take
     * profit safety and both scale-out checks receive the flag and are called either way.
     */
    private void gainSell(
            String currencyPair, Ticker ticker, CompleteBalance balance,
            AverageCalculator averageCalculator,
            PositionEntity positionEntity
    ) {
        // Check if we've got an API error
        if (runnerHelper.isTradingDisabledDueToApi()) {
            return;
        }

        List<TradeSignalEntity> signals = new ArrayList<>();

        // Set base variables needed for strategy loop
        Map<String, Boolean> sellNowMap                     = new HashMap<>();
        List<StrategyDataEntity> strategyDataEntityList     = new ArrayList<>();
        Map<String, Double> strategyTriggers                = new ConcurrentHashMap<>();
        Map<String, Double> strategyValues                  = new ConcurrentHashMap<>();
        // Volume is attached to the position for display only and plays no part in the decision.
        double volume = runnerHelper.getVolume(currencyPair);
        // The highest bid is the default sell price, and the profit the caller computed from it is
        // the default profit. Sell slippage may replace both below.
        double workingPrice = ticker.getHighestBid().doubleValue();
        double workingProfit = positionEntity.getProfit();

        // With slippage configured and a known average price, the order-book profit is capped at
        // the plain profit. For example, plain 2.0 with adjusted 1.4 gives 1.4, and adjusted 2.5
        // still gives 2.0. The slippage-adjusted price becomes the working price.
        double sellSlippage = runnerHelper.getStrategyReader().sellSlippage(TradingFile.PAIRS, currencyPair, 0, appPropertiesUtil);
        if (averageCalculator.getAvgPrice().doubleValue() > 0 && sellSlippage > 0) {
            Pair<Double, Double> pair = StrategyRunnerHelper.calculateProfit(
                    averageCalculator.getAvgPrice().doubleValue(),
                    ticker.getHighestBid().doubleValue(),
                    averageCalculator.getFee().doubleValue(),
                    averageCalculator.getLeverage().doubleValue(),
                    EvmeRoService.isShorting(),
                    EvmeRoService.isAutoLeverageCalculation(),
                    sellSlippage
            );
            positionEntity.setOrderbookProfit((pair.getValue() > workingProfit ? workingProfit : pair.getValue()));
            workingProfit = positionEntity.getOrderbookProfit();
            workingPrice = pair.getKey();
        }

        // The position gets the same list object that sellStrategiesLoop fills, so strategy
        // entries added later show up on it.
        positionEntity.setCurrencyPair(currencyPair);
        positionEntity.setCurrentPrice(workingPrice);
        positionEntity.setPercChange(evmeRoService.getPercChange(ticker).doubleValue());
        positionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
        positionEntity.setSellStrategies(strategyDataEntityList);
        positionEntity.setVolume(volume);

        // Manual trades are applied before the level fields are read below, so their effect on the
        // position is seen in this pass.
        runnerHelper.processManualTrades(currencyPair, positionEntity);

        String originalFormula = runnerHelper.getStrategyReader().getSellStrategyFormula(TradingFile.PAIRS, currencyPair, 0);
        // The stored level is the last one completed, so the level under evaluation is one higher.
        // Stored 0 evaluates the level 1 formula, and nextLevelFormula is level 2.
        int strategyLevel = positionEntity.getSellStrategyLevel() + 1;
        long strategyLevelValidUntil = positionEntity.getSellStrategyLevelValidUntil();
        long strategyLevelTriggeredAt = positionEntity.getSellStrategyLevelTriggeredAt();
        String originalLevelFormula = runnerHelper.getStrategyReader().getSellStrategyLevelFormula(TradingFile.PAIRS, currencyPair, strategyLevel, 0);
        int originalLevelTimeout = runnerHelper.getStrategyReader().getSellStrategyLevelTimeout(TradingFile.PAIRS, currencyPair, strategyLevel, 0);
        String originalLevelResetFormula = runnerHelper.getStrategyReader().getSellStrategyLevelResetFormula(TradingFile.PAIRS, currencyPair, strategyLevel, 0);
        String nextLevelFormula = runnerHelper.getStrategyReader().getSellStrategyLevelFormula(TradingFile.PAIRS, currencyPair, strategyLevel+1, 0);
        int nextLevelTimeout = runnerHelper.getStrategyReader().getSellStrategyLevelTimeout(TradingFile.PAIRS, currencyPair, strategyLevel+1, 0);

        // The maps and the list passed here are where per-strategy results come back. sellNowMap
        // is read afterwards for the all-true check and for formula formatting.
        GlobalStrategySellResult globalStrategySellResult = strategiesLoopRunner.sellStrategiesLoop(
                TradingFile.PAIRS,
                "",
                originalLevelFormula,
                strategyLevel,
                currencyPair,
                workingProfit,
                workingPrice,
                positionEntity.getBoughtTimes(),
                ticker,
                positionEntity,
                averageCalculator,
                sellNowMap,
                strategyTriggers,
                strategyValues,
                strategyLevelWaitUntilMap,
                strategyDataEntityList,
                reversalPairs,
                repositoryService
        );

        // Kept so the signals can be attached to the order record if a sell happens.
        signals = globalStrategySellResult.getSignals();

        //do variable loop
        strategiesLoopRunner.variablesLoop(currencyPair, TradingFile.PAIRS, "SELL");

        // With a REBUY reversal position, an extra RR vote is true once profit reaches the
        // reversal gain. The profit used by max profit, trailing stoploss and take profit is
        // reduced by that gain: profit 3.0 with gain 1.2 gives RR true and 1.8.
        double workingProfitWithReversal = workingProfit;
        if (reversalPairs.containsKey(ReversalPositionType.REBUY + "-" + currencyPair)) {
            ReversalPositionEntity reversalPosition = reversalPairs.get(ReversalPositionType.REBUY + "-" + currencyPair);

            // Check if we've reached the reversal profit gain value yet
            boolean sellNow = workingProfit >= reversalPosition.getReversalGainProfit();
            TradeStrategyHolder reversalStrategyHolder = new TradeStrategyHolder(TradeStrategy.REVERSALGAIN);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "RR: " + reversalStrategyHolder.getStrategyDisplayName(), reversalStrategyHolder.getStrategy());
            strategyDataEntity.setEntryValue(reversalPosition.getReversalGainProfit());
            strategyDataEntity.setCurrentValue(workingProfit);
            strategyDataEntityList.add(strategyDataEntity);

            // RR joins sellNowMap, so it counts in the all-true check and can be used as a term in
            // formulas.
            sellNowMap.put("RR", sellNow);

            workingProfitWithReversal = workingProfit - reversalPosition.getReversalGainProfit();
        }
        // Set again after the RR entry is added; it is the same list object assigned earlier.
        positionEntity.setSellStrategies(strategyDataEntityList);
        ReversalPositionEntity reversalPosition = reversalPairs.get(ReversalPositionType.REBUY + "-" + currencyPair);
        // The reversal lookup may return null when there is no REBUY entry, and that null is
        // passed on.
        StaticUtil.setFormulaData(currencyPair, TradingFile.PAIRS, "SELL", strategyTriggers, strategyValues, sellNowMap, null, positionEntity, reversalPosition, evmeRoService, appPropertiesUtil, runnerHelper.getStrategyReader());

        //special logic - let's check every strategy return is sell now, in order to make decisions for a formula later
        boolean isPositive = !sellNowMap.isEmpty() && !sellNowMap.containsValue(false);
        String copyOriginalFormula = originalFormula;
        String formulaString = "FORMULA - ";
        String formulaStringTriggered = "FORMULA - ";

        // A level formula exists for the level under evaluation. It expires only when a timeout is
        // configured and a valid-until time was set; expiry drops back to level 0 and ends this
        // pass with no sell.
        if (StringUtils.isNotBlank(originalLevelFormula)) {
            boolean timeOut = originalLevelTimeout > 0 && strategyLevelValidUntil > 0 && Util.getDateTimeSeconds() > strategyLevelValidUntil;
            if (timeOut) {
                positionEntity.setSellStrategyLevel(0);
                positionEntity.setSellStrategyLevelValidUntil(0);
                positionEntity.setSellStrategyLevelTriggeredAt(0);
                positionEntity.getSellStrategyLevelPriceMap().clear();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "STRATEGY LEVEL EXPIRED");
                strategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
                return;
            }
            // From here the level formula is the one formatted and evaluated in the level block.
            // The label becomes for example "LEVEL2 FORMULA - ", with the minutes left added when
            // a valid-until time is set.
            copyOriginalFormula = originalLevelFormula;
            formulaString = "LEVEL" + strategyLevel + " FORMULA - ";
            if (strategyLevelValidUntil > 0) {
                formulaString = "LEVEL" + strategyLevel + " FORMULA (" + StaticUtil.minutesLeft(Util.getDateTimeSeconds(), strategyLevelValidUntil) + "m) - ";
            }
            // The triggered label names the previous level, the one whose formula passed to reach
            // the current level.
            if (strategyLevelTriggeredAt > 0) {
                formulaStringTriggered = "LEVEL" + (strategyLevel-1) + " TRIGGERED (" + StaticUtil.minutesLeft(strategyLevelTriggeredAt, Util.getDateTimeSeconds()) + "m ago)";
            }
        }

        // With no formula at all at level 0 or 1, more than one strategy and no disabled
        // strategies reported, a formula is built by joining every key with " && ". Keys A and B
        // give "A && B", which means the same as the all-true check.
        if (strategyLevel <= 1 && StringUtils.isBlank(originalLevelFormula) && StringUtils.isBlank(originalFormula) && sellNowMap.size() > 1 && !globalStrategySellResult.isUsingDisabled()) {
            originalFormula = String.join(" && ", sellNowMap.keySet());
        }

        boolean skipLevels = false;
        // When a plain formula exists, its result replaces the all-true check. A true result also
        // blocks level advancement in this pass, since the position sells anyway.
        if (StringUtils.isNotBlank(originalFormula)) {
            FormattedFormulas formattedFormulas = new FormattedFormulas(originalFormula, originalFormula);
            for (String s : sellNowMap.keySet()) {
                StaticUtil.formatFormula(String.valueOf(s), sellNowMap, formattedFormulas);
            }
            StaticUtil.formatLabelFormulas(TradingFile.PAIRS, currencyPair, originalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + TradingFile.PAIRS.name(), Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            StaticUtil.formatLabelFormulas(TradingFile.PAIRS, currencyPair, originalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            // The raw formula text is what gets evaluated; formattedFormulas only feeds the
            // readable entry added to the sell strategies.
            isPositive = strategyCalculations.evaluateFormula(currencyPair, TradingFile.PAIRS, "SELL", originalFormula);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, Strings.getFormulaString() + formattedFormulas.getOriginalformula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            positionEntity.getSellStrategies().add(strategyDataEntity);
            skipLevels = isPositive;
        }

        boolean levelsPositive = false;
        if (StringUtils.isNotBlank(originalLevelFormula)) {
            // With levels in use and no plain formula, the all-true check is discarded, so only
            // the level formula decides.
            if (StringUtils.isBlank(originalFormula)) {
                isPositive = false;
            }
            FormattedFormulas formattedFormulas = new FormattedFormulas(copyOriginalFormula, copyOriginalFormula);
            for (String s : sellNowMap.keySet()) {
                StaticUtil.formatFormula(String.valueOf(s), sellNowMap, formattedFormulas);
            }
            StaticUtil.formatLabelFormulas(TradingFile.PAIRS, currencyPair, copyOriginalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + TradingFile.PAIRS.name(), Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            StaticUtil.formatLabelFormulas(TradingFile.PAIRS, currencyPair, copyOriginalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            levelsPositive = strategyCalculations.evaluateFormula(currencyPair, TradingFile.PAIRS, "SELL", copyOriginalFormula);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, formulaString + formattedFormulas.getOriginalformula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            positionEntity.getSellStrategies().add(strategyDataEntity);

            if (strategyLevelTriggeredAt > 0) {
                strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, formulaStringTriggered);
                strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
                positionEntity.getSellStrategies().add(strategyDataEntity);
            }

            // A passed level with a next level defined advances instead of selling. The stored
            // level becomes this level, triggered-at is stamped, valid-until is set only when the
            // next level has a timeout, and levelsPositive is cleared. Only the last level, which
            // has no next formula, can sell through levelsPositive.
            if (!skipLevels && levelsPositive && StringUtils.isNotBlank(nextLevelFormula)) {
                // Double check that we are still allowed to trade due to API stuff
                if (runnerHelper.isTradingDisabledDueToApi()) {
                    return;
                }
                positionEntity.setSellStrategyLevel(strategyLevel);
                if (nextLevelTimeout > 0) {
                    positionEntity.setSellStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextLevelTimeout);
                }
                positionEntity.setSellStrategyLevelTriggeredAt(Util.getDateTimeSeconds());
                levelsPositive = false;
                Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
                // Keeps the bid and the strategy maps at the moment this level passed, keyed by
                // the level number.
                positionEntity.getSellStrategyLevelPriceMap().put(strategyLevel, new StrategyLevelData(ticker.getHighestBid().doubleValue(), sellNowMap, strategyTriggers, strategyValues));
            }
        }

        // Either the plain formula (or the all-true check) or a final level passing is enough to
        // sell.
        isPositive = isPositive || levelsPositive;

        if (StringUtils.isNotBlank(originalLevelFormula)) {
            // The reset formula is evaluated only when levels are in use, and a reset only happens
            // when no sell is pending. It sends the position back to level 0 and ends this pass.
            boolean resetLevel = strategyCalculations.evaluateFormula(currencyPair, TradingFile.PAIRS, "SELL", originalLevelResetFormula);
            if (!isPositive && resetLevel) {
                positionEntity.setSellStrategyLevel(0);
                positionEntity.setSellStrategyLevelValidUntil(0);
                positionEntity.setSellStrategyLevelTriggeredAt(0);
                positionEntity.getSellStrategyLevelPriceMap().clear();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "STRATEGY LEVEL RESET");
                strategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
                return;
            }
        }

        // Send any necessary alerts
        runnerHelper.sendSellNotification(currencyPair, TradingFile.PAIRS, 0);

        //now time to check if we have positive
        isPositive = trailingHelper.trailingProfit(TradingFile.PAIRS, currencyPair, workingPrice, positionEntity, isPositive, nextLevelFormula, 0);

        // These guards run after the notification and trailing-profit step, so those take effect
        // even when the pass stops here without selling.
        if (runnerHelper.isBlockedfilter(currencyPair, averageCalculator.isDisplayCoin(), StrategyType.SELL, positionEntity)) {
            return;
        }

        if (runnerHelper.isStartDelay(StrategyType.SELL, positionEntity)) {
            return;
        }

        if (runnerHelper.isTradingDisabled(StrategyType.SELL, positionEntity)) {
            return;
        }

        int sellWithinSeconds = runnerHelper.getStrategyReader().sellWithinTimePeriod(TradingFile.PAIRS, currencyPair);
        // Passes the trailing time and the shared period map; a true result stops this pass
        // without selling.
        if (runnerHelper.isTakeActionWithinTimePeriodFailed(currencyPair,sellWithinSeconds,isPositive, StrategyType.SELL, positionEntity.getSellStrategies(), positionEntity.getLastTrailTime(), sellWithinPeriodPairs)) {
            return;
        }

        // Runs with the average price; a true result stops this pass without selling.
        if (runnerHelper.isSetBoughtPrice(averageCalculator.getAvgPrice(), StrategyType.SELL, positionEntity)) {
            return;
        }

        // A configured sell timeout blocks all selling while the global pass counter is 3 or less,
        // and blocks it afterwards until the timeout from the last sell runs out.
        int sellTimeOut = runnerHelper.getStrategyReader().sellTimeout(TradingFile.PAIRS, currencyPair, 0);
        if (sellTimeOut > 0) {
            if (StaticUtil.totalPositionPasses <= 3) {
                return;
            }
            // The expiry is cached under stickyrebuytimeout with the key lastSold plus the pair.
            Long expireTime = (Long) repositoryService.getCacheByNameAndKey("stickyrebuytimeout", "lastSold" + currencyPair);
            long newExpireTime = Util.getDateTime().plusMinutes(sellTimeOut).plusSeconds(30).toEpochSecond(ZoneOffset.UTC);
            // The expiry is rebuilt from sell history when nothing is cached, or when the cached
            // expiry lies further ahead than now plus the timeout plus 30 seconds, which happens
            // after the timeout is lowered.
            if (expireTime == null || newExpireTime < expireTime) {
                PositionHistoryEntity lastSell = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null);
                if (lastSell != null) {
                    // The newest sell by sold date plus the timeout gives the expiry. The cache
                    // lifetime in seconds is the minutes left times 60, so the entry lapses around
                    // the expiry. With no sell history and no cache, no timeout applies.
                    expireTime = lastSell.getSoldDate().plusMinutes(sellTimeOut).toEpochSecond(ZoneOffset.UTC);
                    double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                    repositoryService.saveCacheByNameAndKeyExpires("stickyrebuytimeout", "lastSold" + currencyPair, expireTime, (long)(totalTime * 60));
                }
            }
            if (expireTime != null) {
                double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                if (minutesLeft > 0) {
                    // The cast drops the fraction, so the label shows whole minutes, rounded down.
                    String timeout = String.format(Locale.US, "SELL TIMEOUT (%sm)", (long)minutesLeft);
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, timeout);
                    strategyDataEntity.setError(true);
                    positionEntity.getSellStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.PAIRS, positionEntity, "SELL");
                    return;
                }
            }
        }

        // Max profit is checked against the reversal-adjusted profit and only when nothing has
        // triggered yet.
        if (!isPositive) {
            //runnerhelper - check if max profit
            isPositive = runnerHelper.isMaxProfit(currencyPair, workingProfitWithReversal, 0, TradingFile.PAIRS, positionEntity);
        }

        boolean startReversal = false;
        // Reversal start uses the raw profit. It marks startReversal, which later switches the
        // order to a market order when the exchange supports it.
        if (!isPositive && runnerHelper.isReversalStartTriggered(currencyPair, positionEntity.getProfit(), TradingFile.PAIRS, 0)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "REVERSAL START");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
            startReversal = true;
        }

        boolean liquidated = false;
        // Liquidation is checked whatever isPositive is. It sets the sell price to the liquidation
        // price and, further down, forces the whole available balance to be sold.
        if (LiqEngine.isLiquidated(ticker, positionEntity, runnerHelper)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "LIQUIDATION");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            workingPrice = positionEntity.getLiqPrice();
            isPositive = true;
            liquidated = true;
        }

        // Stop loss uses the raw profit, and trailing stoploss below receives both the raw and the
        // reversal-adjusted profit; each only fires when nothing has triggered yet.
        if (!isPositive && runnerHelper.isStoploss(currencyPair, positionEntity.getProfit(), TradingFile.PAIRS, 0, positionEntity, false)) {
            //runnerhelper - check if stoploss
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "STOPLOSS");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
        }

        if (!isPositive && runnerHelper.isTrailingStoploss(
                currencyPair,
                positionEntity.getProfit(),
                workingProfitWithReversal,
                TradingFile.PAIRS,
                0,
                positionEntity,
                false)
        ) {
            //runnerhelper - check if trailing stoploss
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "TRAILING STOPLOSS");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
        }

        //if amount !=0 then get amount and attempt to get it from available balance
        BigDecimal sellAmount = runnerHelper.getStrategyReader().getSellStrategyAmount(TradingFile.PAIRS, currencyPair, 0);
        // The available balance is captured before any sell and stored on the order record.
        BigDecimal prevBalance = balance.getAvailable();

        // A configured amount of 0 or a liquidation sells everything available. Otherwise the
        // amount is capped at the available balance: configured 5 with 3 available sells 3.
        if (sellAmount.doubleValue() == 0 || liquidated) {
            sellAmount = balance.getAvailable();
        } else {
            if (sellAmount.doubleValue() > balance.getAvailable().doubleValue()) {
                sellAmount = balance.getAvailable();
            }
        }

        // Scale-out stop loss is called whatever isPositive is; when it fires, its amount replaces
        // the one chosen above and a sell is forced.
        Pair<Boolean, BigDecimal> soSlResult = runnerHelper.isScaleOutStopLoss(currencyPair, positionEntity.getProfit(), TradingFile.PAIRS, isPositive, 0, ticker, positionEntity);
        if (soSlResult.getKey()) {
            sellAmount = soSlResult.getValue();
            isPositive = true;
        }

        // These triggers run only when the per-pair SOM value is a finite non-zero number. Each
        // one only sets the flag if nothing has fired yet and its action is not SOM.
        if (!Double.isInfinite(percentChange) && !Double.isNaN(percentChange) && percentChange != 0) {

            // Check if price rose trigger
            Pair<Boolean, SOMTrigger> res = runnerHelper.priceRiseTriggerCheck(TradingFile.PAIRS, currencyPair, priceTriggerPair, percentChange);
            if (!isPositive && res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "PRICE RISE");
                // Locale.US keeps the decimal point in the extra info no matter the system locale.
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", value.getEntry(), value.getExit(), percentChange, value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }

            // Check if price drop trigger
            res = runnerHelper.priceDropTriggerCheck(TradingFile.PAIRS, currencyPair, priceTriggerPair, percentChange);
            if (!isPositive && res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "PRICE DROP");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", value.getEntry(), value.getExit(), percentChange, value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }

            // Check for consecutive buys trigger
            res = runnerHelper.consecutiveTriggerCheck(TradingFile.PAIRS, currencyPair);
            // The consecutive buys check uses only the trading file and pair, not percentChange,
            // although it sits inside the same gate.
            if (!isPositive && res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "CONSECUTIVE BUYS");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) value.getEntry(), (int) value.getExit(), value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }

            // Check for consecutive stops trigger
            res = runnerHelper.consecutiveStopsTriggerCheck(TradingFile.PAIRS);
            // The consecutive stops check takes only the trading file, so its result is the same
            // for every pair in a pass.
            if (!isPositive && res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "CONSECUTIVE STOPS");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) value.getEntry(), (int) value.getExit(), value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }
        }

        // The SOM formula check sits outside the percentChange gate, so it runs even when the SOM
        // value is zero or not a number.
        Pair<Boolean, SOMTrigger> res = runnerHelper.somFormulaTriggered(TradingFile.PAIRS, currencyPair);
        if (!isPositive && res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "SOM FORMULA");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
        }

        // Take profit receives the current flag and the reversal-adjusted profit. Whenever it
        // returns true a TAKEPROFIT entry is added, even if a sell was already decided.
        if (runnerHelper.isTakeProfit(currencyPair, workingProfitWithReversal, TradingFile.PAIRS, isPositive, 0)) {
            // Runnerhelper - check if takeprofit
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "TAKEPROFIT");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
        }

        // Also receives the position and the current flag, and adds its own entry whenever it
        // returns true.
        if (runnerHelper.isTakeProfitSafety(currencyPair, workingProfitWithReversal, TradingFile.PAIRS, isPositive, 0, positionEntity)) {
            // Runnerhelper - check if Safety takeprofit
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "TAKEPROFIT SAFETY");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
        }

        // Scale-out take profit is evaluated last, so when it fires its amount overrides both the
        // configured amount and a scale-out stop loss amount.
        Pair<Boolean, BigDecimal> soResult = runnerHelper.isScaleOutTakeProfit(currencyPair, workingProfitWithReversal, TradingFile.PAIRS, isPositive, 0, ticker, positionEntity);
        if (soResult.getKey()) {
            sellAmount = soResult.getValue();
            isPositive = true;
        }

        // Sell stats are recorded on every pass that gets this far, whether or not a sell follows.
        runnerHelper.addSellLogStatsData(TradingFile.PAIRS, positionEntity);

        //finally, sell
        if (isPositive) {
            //start reversal on market order if available instead of default options
            PTOrderTypeOrTime orderTypeOrTime = appPropertiesUtil.getSellOrderTypeOrTime();
            // Reversal start uses a market order only when the exchange supports one; otherwise
            // the configured sell order type is kept.
            if (startReversal && evmeRoService.hasMarketOrderSupport()) {
                orderTypeOrTime = PTOrderTypeOrTime.MARKET;
            }

            // The active-market balance and the total current value are taken before the order so
            // the record can compare them against the state after the sell.
            double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
            double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();

            // The order goes out at the working price, which may be the slippage-adjusted bid or
            // the liquidation price.
            OrderResult orderResult = evmeRoService.closePosition(
                    positionEntity,
                    averageCalculator.getAvgPrice(),
                    BigDecimal.valueOf(workingPrice),
                    sellAmount,
                    averageCalculator.isCrossMargin(),
                    averageCalculator.getLeverage(),
                    SellType.NORMAL,
                    orderTypeOrTime,
                    ""
            );

            // A blank or "0" order number counts as no order: nothing is recorded, and the
            // wait-until entry stays in place.
            if (StringUtils.isBlank(orderResult.getOrderNumber()) || StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
                return;
            }

            // Recorded under the pair; while it stays in orderResultDataMap, checkSellStrategy
            // skips saving this pair.
            OrderResultData orderResultData = new OrderResultData(OrderResultDataSource.PAIRS);
            orderResultData.setStartReversal(startReversal);
            signals.forEach(orderResultData::addSignal);
            orderResultData.setSoResult(soResult);
            orderResultData.setSoSlResult(soSlResult);
            orderResultData.setSoldAmount(sellAmount.doubleValue());
            orderResultData.setPrevBalance(prevBalance.doubleValue());
            orderResultData.setSellPositionEntity(positionEntity);
            orderResultData.setTcv(tcvBeforeSell);
            orderResultData.setBalanceActiveMarket(balanceBeforeSell);
            StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);

            // Cleared once an order is placed, so a later position on the pair starts without
            // leftover level waits.
            Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);

            // Save OrderResult to unaccounted log
            Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
        }
    }

    // add actions based on ticker received and calculate avg price
    // watch-only mode
    private void watchOnlyMode(
            String currencyPair, CompleteBalance balance, Ticker ticker
    ) {
        // Builds a display-only record for a pair in watch mode or with a dust balance. A new
        // entity is used, so no stored level or strategy state is read or kept.
        try {
            // A null or empty balance saves nothing, so any stored watch or dust record for the
            // pair is removed by the end-of-pass cleanup.
            if (balance == null || !(balance.getAvailable().doubleValue() > 0)) {
                return;
            }
            PositionEntity positionEntity = new PositionEntity();

            List<CachedTradeHistoryEntity> tradeHistoryList = evmeRoService.getTradeHistory(currencyPair);

            AverageCalculator averageCalculator = AverageCalculator.calculate(
                    currencyPair,
                    null,
                    repositoryService,
                    tradeHistoryList,
                    balance,
                    ticker,
                    evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                    evmeRoService.getExchangeInfoNotional(currencyPair),
                    runnerHelper.getStrategyReader(),
                    appPropertiesUtil
            );
            // Profit here uses the plain highest bid, with no slippage adjustment and no strategy
            // evaluation.
            double bid = ticker.getHighestBid().doubleValue();
            double currentProfit = StrategyRunnerHelper.calculateProfit(
                    averageCalculator.getAvgPrice().doubleValue(),
                    bid,
                    averageCalculator.getFee().doubleValue(),
                    averageCalculator.getLeverage().doubleValue()
            );
            double volume = runnerHelper.getVolume(currencyPair);

            positionEntity.setCurrencyPair(currencyPair);
            positionEntity.setCurrentPrice(bid);
            positionEntity.setPercChange(evmeRoService.getPercChange(ticker).doubleValue());
            positionEntity.setProfit(currentProfit);
            positionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
            positionEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
            positionEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());

            // The single entry shows WATCHMODE, and it is renamed DUST below for dust balances.
            List<StrategyDataEntity> StrategyDataEntityList = new ArrayList<>();
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "WATCHMODE");
            strategyDataEntity.setEntryValue(0);
            StrategyDataEntityList.add(strategyDataEntity);
            positionEntity.setSellStrategies(StrategyDataEntityList);

            positionEntity.setVolume(volume);

            // Dust and watch-mode positions are kept in separate memory lists, chosen by the
            // balance's dust state.
            if (balance.getDust().equals(DustState.TRUE)) {
                positionEntity.getSellStrategies().get(0).setName("DUST");
                repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.DUST, positionEntity);
            } else {
                repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.WATCH_MODE, positionEntity);
            }

            // Removes the pair from the active list so it appears only as watch-mode or dust.
            repositoryService.deleteMemoryPosition(MemoryPositionLogType.PAIRS, currencyPair);
        } catch (Exception e) {
            // Errors are contained here, so one failing pair does not end the sell pass for the
            // others.
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }
}
