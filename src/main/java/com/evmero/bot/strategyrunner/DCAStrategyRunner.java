/*
 * Runs one DCA pass. checkDCAStrategy refreshes shared per-pass state (level counts, SOM trigger,
 * volume rankings, reversal positions, safe pair count) and gives checkAndBuy two callbacks: one
 * run per pair, one run on completion. For each non-dust pair with a balance, the per-pair
 * callback rebuilds the average and profit, applies hot-config overrides, runs DCASell and then
 * DCABuy on the same position, and saves the position unless an order result is pending. Both
 * methods evaluate formulas and strategy levels and record blocking reasons on the position. When
 * positive, they place an order and file its OrderResultData by pair. processBuyResult later folds
 * a filled buy into the stored position.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.bot.strategy.helper.TrailingHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.QuickSaveEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.FormattedFormulas;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.GlobalStrategyBuyResult;
import com.evmero.bot.models.GlobalStrategySellResult;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.models.configs.CostConfig;
import com.evmero.bot.models.configs.VolumeFilter;
import com.evmero.bot.models.liquidation.LiqEngine;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Strings;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.MessagingPlatform;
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

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DCAStrategyRunner extends AbstractBuyStrategyRunner {

    private static final Logger log = LogManager.getLogger(DCAStrategyRunner.class);

    /**
     * Static, so every instance shares it. It is set true only by the completion callback, after
     * dcaIsStarted shows at least one pair was processed, and setDcaInitialized can reset it.
     * While it is false, isActiveDCAPair in DCASell is false, and DCABuy skips its whole buy block
     * and shows only the max DCA pairs message.
     */
    private static boolean dcaInitialized = false;
    /**
     * Set true the first time the per-pair callback reaches its end. The completion callback
     * promotes dcaInitialized only after this is true, so a pass that processed no pair does not
     * initialize DCA.
     */
    private static boolean dcaIsStarted = false;

    /**
     * Supplies the formula, variables, global, buy and sell strategy loops. They fill the per-pair
     * maps and strategy lists that the formula checks in DCASell and DCABuy read.
     */
    private final StrategiesLoopRunner strategiesLoopRunner;
    private final StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;
    private final Util util;
    /**
     * Refreshed at the start of every pass from get24hBaseVolumeSorted(true). It is read only by
     * the min buy volume check in DCABuy.
     */
    private Map<String, BigDecimal> sortedByVolumeReversed = new HashMap<>();
    /**
     * Refreshed at the start of every pass from get24hBaseVolumeSorted(false). It is read only by
     * the max buy volume check in DCABuy.
     */
    private Map<String, BigDecimal> sortedByVolume = new HashMap<>();
    /**
     * SOM trigger value, computed once per pass and shared by all pairs. Zero, NaN or infinity
     * switches off the price rise, price drop and consecutive checks in the callback, DCASell and
     * DCABuy.
     */
    private double percentChange;
    /**
     * Count from dcaCountSafePairs for this pass. It is passed to handleMaxDcaPairs and to every
     * maxDcaPairs check that decides whether a pair counts as active.
     */
    private int safePairs;
    /**
     * Pair whose price movement feeds the rise and drop SOM checks. It is read once per pass.
     */
    private String priceTriggerPair;
    /**
     * Keyed by the reversal type name, a dash, then the currency pair. For example, a REBUY
     * position is found under "REBUY-" followed by the pair. The map is cleared and refilled each
     * pass, so deleted reversal positions do not survive into the next pass.
     */
    private Map<String, ReversalPositionEntity> reversalPairs = new HashMap<>();

    /**
     * Kept across passes and handed to isTakeActionWithinTimePeriodFailed for buy decisions,
     * together with the trailing-buy time of the position.
     */
    Map<String, LocalDateTime> buyWithinPeriodPairs = new HashMap<>();
    /**
     * Sell counterpart of buyWithinPeriodPairs, paired with the last trail time of the position.
     */
    Map<String, LocalDateTime> sellWithinPeriodPairs = new HashMap<>();

    /**
     * Concurrent map passed into the buy strategy loop. The entry for a pair is removed whenever
     * its buy level expires, resets or advances, or a buy order is placed, so waits restart from a
     * clean state.
     */
    Map<String, WaitUntilData> buyStrategyLevelWaitUntilMap = new ConcurrentHashMap<>();
    /**
     * Sell counterpart of buyStrategyLevelWaitUntilMap. It is cleared per pair on level expiry,
     * reset or advance, and after a sell order is placed.
     */
    Map<String, WaitUntilData> sellStrategyLevelWaitUntilMap = new ConcurrentHashMap<>();

    /**
     * Passes evmeRoService, runnerHelper and trailingHelper to the base class, which is where this
     * class reads them as inherited fields. The other collaborators are kept here.
     */
    @Autowired
    public DCAStrategyRunner(StrategiesLoopRunner strategiesLoopRunner,
                             EvmeRoService evmeRoService,
                             RepositoryService repositoryService,
                             StrategyRunnerHelper runnerHelper,
                             TrailingHelper trailingHelper,
                             StrategyCalculations strategyCalculations,
                             Util util,
                             AppPropertiesUtil appPropertiesUtil) {
        super(evmeRoService, runnerHelper, trailingHelper);
        this.strategiesLoopRunner = strategiesLoopRunner;
        this.repositoryService = repositoryService;
        this.strategyCalculations = strategyCalculations;
        this.util = util;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    /**
     * Entry point for a full DCA pass. It builds the per-pass inputs first, because every pair's
     * callback reads them, then scans the pairs through checkAndBuy.
     */
    public void checkDCAStrategy() {
        // Captured before any pair is touched. The completion callback deletes DCA memory
        // positions whose last update is older than this second, so positions the pass did not
        // refresh drop out of memory.
        long startUpdating = Util.getDateTimeSeconds();

        // Returns before any shared field is refreshed, so the previous pass's values stay in
        // place while trading is blocked.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        // Maps a buy-count level to the maximum number of pairs allowed at that level. DCABuy
        // treats a missing level as unlimited.
        Map<Integer, Integer> levelXMaxDCAPairsMap = runnerHelper.getStrategyReader().levelXMaxTradingPairs();
        // Groups held positions by their current buy count. For example, two positions each bought
        // twice give {2: [A, B]}. DCABuy reads this to count the pairs already sitting at the
        // level the next buy would reach.
        Map<Integer, List<String>> currentLevelsMap = new ConcurrentHashMap<>();

        // group the memory positions by their bought times level
        for (PositionEntity positionEntity : repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA)) {
            // The default list is not stored by getOrDefault, so the put on the next line is
            // required; without it a new level's list would be lost.
            List<String> totalForLevel = currentLevelsMap.getOrDefault(positionEntity.getBoughtTimes(), new ArrayList<>());
            totalForLevel.add(positionEntity.getCurrencyPair());
            currentLevelsMap.put(positionEntity.getBoughtTimes(), totalForLevel);
        }

        // The SOM pair and trigger value are computed once here and used by every pair in this
        // pass, so all pairs see the same trigger state.
        priceTriggerPair = strategyCalculations.getSomCurrencyPair(runnerHelper.getStrategyReader());
        percentChange = strategyCalculations.getSOMTriggerValue(runnerHelper.getStrategyReader());
        sortedByVolumeReversed = evmeRoService.get24hBaseVolumeSorted(true);
        sortedByVolume = evmeRoService.get24hBaseVolumeSorted(false);

        // Cleared before refilling so that a reversal position deleted since the last pass is no
        // longer matched by the sell or buy logic.
        reversalPairs.clear();
        repositoryService.getAllReversalPositions().forEach(e -> {
            ReversalPositionEntity entity = reversalPairs.put(e.getType().name() + "-" + e.getCurrencyPair(), e);
        });

        // Pairs excluded from the max trading pairs count for DCA. The list is passed to both
        // DCASell and DCABuy.
        List<String> ignorePairs = runnerHelper.getStrategyReader().maxTradingPairsIgnore(TradingFile.DCA);
        long startTime = System.currentTimeMillis();

        // Counts the pairs that the armed and profit ignore settings let skip the DCA pair limit.
        // The result is stored in safePairs for every maxDcaPairs call in this pass.
        safePairs = runnerHelper.dcaCountSafePairs(
                runnerHelper.getStrategyReader().maxTradingPairsIgnoreArmed(),
                runnerHelper.getStrategyReader().maxTradingPairsIgnoreProfit());

        // Receives dcaInitialized as it stood before this pass; the flag is updated only at
        // completion.
        runnerHelper.handleMaxDcaPairs(dcaInitialized, safePairs);

        // The first lambda runs for each pair with its ticker and balance. The second lambda runs
        // after the pairs have been handled and performs cleanup and initialization.
        checkAndBuy(
                (currencyPair, ticker, balance) -> {

                    // Only balances whose dust state is exactly FALSE continue. Any other dust
                    // state skips the pair without saving anything.
                    if (!balance.getDust().equals(DustState.FALSE)) {
                        return;
                    }
                    // A zero or negative available balance means nothing is held, so the pair gets
                    // no DCA processing this pass.
                    if (balance.getAvailable().doubleValue() > 0) {

                        boolean skipSave = false;

                        // An order result already filed for this pair means an order is still
                        // being settled. The final save is then skipped so this pass does not
                        // overwrite the stored position.
                        if (StaticUtil.orderResultDataMap.containsKey(currencyPair)) {
                            skipSave = true;
                        }

                        // The position is used without a null check from here on, so it must come
                        // back non-null for any pair that reaches this point.
                        PositionEntity positionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.DCA, currencyPair);
                        List<CachedTradeHistoryEntity> tradeHistoryList = evmeRoService.getTradeHistory(currencyPair);

                        // Combines the stored position, cached trade history, live balance, ticker
                        // and exchange lot and notional rules into average price, amount, fee and
                        // leverage. Everything below reads its figures from this calculator.
                        AverageCalculator averageCalculator = AverageCalculator.calculate(
                                currencyPair,
                                positionEntity,
                                repositoryService,
                                tradeHistoryList,
                                balance,
                                ticker,
                                evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                                evmeRoService.getExchangeInfoNotional(currencyPair),
                                runnerHelper.getStrategyReader(),
                                appPropertiesUtil);

                        // Profit is measured against the highest bid, the price a sell would fill
                        // at. DCABuy measures its buy profit against the lowest ask instead.
                        double profit = StrategyRunnerHelper.calculateProfit(
                                averageCalculator.getAvgPrice().doubleValue(),
                                ticker.getHighestBid().doubleValue(),
                                averageCalculator.getFee().doubleValue(),
                                averageCalculator.getLeverage().doubleValue());

                        // Any state other than ENABLED stops the pair here, before pending orders,
                        // formulas or the sell and buy checks run.
                        if (!runnerHelper.getDCAEnabled(currencyPair, profit).equals(BooleanState.ENABLED)) {
                            return;
                        }

                        // A true result means a pending order was created or is still handled. The
                        // rest of the pair's processing is then skipped for this pass.
                        if (runnerHelper.createPendingOrder(TradingFile.DCA, currencyPair, ticker, positionEntity.getBoughtTimes(), Optional.empty(), Optional.empty())) {
                            return;
                        }

                        // Both calls run before DCASell and DCABuy in this pass.
                        runnerHelper.checkEqRecalculate(currencyPair);
                        strategiesLoopRunner.formulasLoop(currencyPair, TradingFile.DCA);

                        // Refreshes the position from the live ticker and calculator each pass, so
                        // the sell and buy checks see current price, change, profit and conversion
                        // factors.
                        runnerHelper.checkToFixDate(averageCalculator, positionEntity, repositoryService);
                        positionEntity.setCurrencyPair(currencyPair);
                        positionEntity.setCurrentPrice(ticker.getHighestBid().doubleValue());
                        positionEntity.setPercChange(evmeRoService.getPercChange(ticker).doubleValue());
                        positionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
                        positionEntity.setProfit(profit);
                        positionEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
                        positionEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());

                        // Runs after the calculator and profit are set on the position, so manual
                        // trades are handled against current figures.
                        runnerHelper.processManualTrades(currencyPair, positionEntity);

                        double volume = runnerHelper.getVolume(currencyPair);
                        positionEntity.setVolume(volume);

                        // check for hc buy times
                        String buyTimesHC = Util.getStrategyProperty(TradingFile.HOTCONFIG, String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCurrency(currencyPair)));
                        // Read together with the buy-times override. An initiator of EQUALIZER
                        // hides the info logs further down unless EQ reset debugging is on.
                        String buyTimesInitiator = Util.getStrategyProperty(TradingFile.HOTCONFIG, String.format(Locale.US, "%s_DCA_set_buy_times_initiator", Util.getCurrency(currencyPair)));

                        // When hot config gives no buy-times override, the EQSETBUYTIMES entry in
                        // the pair's DCA SELL formula holder is used instead, and the initiator is
                        // marked EQUALIZER.
                        if (buyTimesHC == null) {
                            FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + TradingFile.DCA.name() + "SELL", new FormulaDataHolder());
                            if (formulaDataHolder.getExtraData().containsKey("EQSETBUYTIMES")) {
                                buyTimesHC = formulaDataHolder.getExtraData().get("EQSETBUYTIMES");
                                buyTimesInitiator = "EQUALIZER";
                                if (runnerHelper.getStrategyReader().debugEQResetBuyTimes() && NumberUtils.toInt(buyTimesHC) != positionEntity.getBoughtTimes()) {
                                    log.info("{} - Checking DCA buy times using formula data holder. {} -- {}", currencyPair, buyTimesHC, positionEntity.getBoughtTimes());
                                }
                                // The key is removed once read, so an equalizer buy-times value is
                                // applied on one pass only.
                                formulaDataHolder.getExtraData().remove("EQSETBUYTIMES");
                            }

                        }

                        // NumberUtils.toInt turns an unparsable string into 0, so such a value
                        // resets the buy count to 0; negative values are ignored. For example, "3"
                        // sets boughtTimes to 3 and stores "3" under DCATIMES plus the pair.
                        if (buyTimesHC != null && NumberUtils.toInt(buyTimesHC) >= 0) {
                            positionEntity.setBoughtTimes(NumberUtils.toInt(buyTimesHC));
                            if (runnerHelper.getStrategyReader().debugEQResetBuyTimes() || !"EQUALIZER".equalsIgnoreCase(buyTimesInitiator)) {
                                log.info("{} - Setting DCA buy times to {}", currencyPair, buyTimesHC);
                                log.info("{} - Storing new DCA times Data - bought times {}", currencyPair, buyTimesHC);
                            }
                            // Persists the overridden buy count in quick-save data under DCATIMES
                            // plus the pair.
                            QuickSaveEntity newData = new QuickSaveEntity();
                            newData.setDkey("DCATIMES" + positionEntity.getCurrencyPair());
                            newData.setValue("" + buyTimesHC);
                            repositoryService.saveQuickSaveData(newData);
                        }

                        // NumberUtils.toLong gives 0 for a missing or unparsable value, so only a
                        // positive hot-config number takes effect. It is read as epoch seconds in
                        // UTC.
                        long fbd = NumberUtils.toLong(Util.getStrategyProperty(TradingFile.HOTCONFIG, String.format(Locale.US, "%s_DCA_set_fbd", Util.getCurrency(currencyPair))));

                        // is the fbd hc command valid?
                        if (fbd > 0) {
                            log.info("{} - Setting FBD to {}", currencyPair, fbd);
                            positionEntity.setFirstBoughtDate(LocalDateTime.ofEpochSecond(fbd, 0, ZoneOffset.UTC));
                            // Saved to both the backup and memory stores at once, independent of
                            // the skipSave check at the end of the callback.
                            repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, positionEntity);
                            repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.DCA, positionEntity);
                        }

                        // Each check defaults to a false pair with an empty trigger. While
                        // percentChange is unusable, DCABuy therefore sees no rise, drop or
                        // consecutive trigger.
                        Pair<Boolean, SOMTrigger> res1 = new ImmutablePair<>(false, new SOMTrigger());
                        Pair<Boolean, SOMTrigger> res2 = new ImmutablePair<>(false, new SOMTrigger());
                        Pair<Boolean, SOMTrigger> res3 = new ImmutablePair<>(false, new SOMTrigger());
                        Pair<Boolean, SOMTrigger> res4 = new ImmutablePair<>(false, new SOMTrigger());
                        Pair<Boolean, SOMTrigger> res5 = new ImmutablePair<>(false, new SOMTrigger());

                        // When manual sell-only mode is on for the pair, DCABuy refuses to buy
                        // with a CONFIG SOM ENABLED entry.
                        boolean manual = runnerHelper.getStrategyReader().manualSellOnlyModeEnabled(TradingFile.DCA, currencyPair);

                        // The five trigger checks run only for a finite, non-zero SOM value.
                        if (!Double.isInfinite(percentChange) && !Double.isNaN(percentChange) && percentChange != 0) {
                            res1 = runnerHelper.priceRiseTriggerCheck(TradingFile.DCA, currencyPair, priceTriggerPair, percentChange);
                            res2 = runnerHelper.priceDropTriggerCheck(TradingFile.DCA, currencyPair, priceTriggerPair, percentChange);
                            res3 = runnerHelper.consecutiveTriggerCheck(TradingFile.DCA, currencyPair);
                            res4 = runnerHelper.consecutiveStopsTriggerCheck(TradingFile.DCA);
                            res5 = runnerHelper.somFormulaTriggered(TradingFile.DCA, currencyPair);
                        }

                        // Max cost is looked up for the next buy level (current count plus one)
                        // against the work balance. DCASell uses it to judge completion; DCABuy
                        // uses it to block buys.
                        double btcBalance = runnerHelper.getWorkBalance(TradingFile.DCA);
                        double maxCost = runnerHelper.getStrategyReader().getMaxCost(currencyPair, positionEntity.getBoughtTimes() + 1, btcBalance);

                        // run the global buy strategies
                        Map<String, Double> globalValues = new ConcurrentHashMap<>();
                        // Runs the global strategies with a GLOBAL_ prefix, no position and
                        // throwaway maps. Only globalValues is kept afterwards.
                        strategiesLoopRunner.buyStrategiesLoop(TradingFile.DCA, "GLOBAL_", null, 0, currencyPair, 0, ticker, null, averageCalculator, new HashMap<>(), new HashMap<>(), globalValues, new HashMap<>(), new ArrayList<>(), repositoryService);
                        // Stored under the pair, "DCA" and "GLOBAL" joined into one key.
                        StaticUtil.globalStrategyValues.put(currencyPair + TradingFile.DCA.name() + "GLOBAL", StaticUtil.convertToGlobalValue(globalValues));

                        // Sell is evaluated before buy on the same position object. A return
                        // inside DCASell does not stop DCABuy from running.
                        DCASell(maxCost, currencyPair, ticker, balance, averageCalculator, positionEntity, ignorePairs);
                        DCABuy(maxCost, currencyPair, ticker, balance, averageCalculator, positionEntity, res1, res2, res3, res4, res5, ignorePairs, levelXMaxDCAPairsMap, currentLevelsMap, manual);

                        // Writes both the backup and the memory copy, so the memory timestamp
                        // stays newer than startUpdating and the completion cleanup keeps the
                        // position.
                        if (!skipSave) {
                            repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, positionEntity);
                            repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.DCA, positionEntity);
                        }

                        // Marks that at least one pair completed a full pass. The completion
                        // callback needs this before initializing.
                        if (!dcaIsStarted) {
                            dcaIsStarted = true;
                        }

                        // Counts passes after an equalizer reset and drops the entry on the fifth
                        // increment. For example, a stored 3 becomes 4 and is kept; the next pass
                        // reaches 5 and the entry is removed.
                        if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                            int counter = StaticUtil.eqResetData.get(currencyPair) + 1;
                            if (counter >= 5) {
                                StaticUtil.eqResetData.remove(currencyPair);
                            } else {
                                StaticUtil.eqResetData.put(currencyPair, counter);
                            }
                        }

                        // Per-pair pass counter. It starts at 1 for a pair with no entry.
                        long count = StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) + 1;
                        StaticUtil.totalPositionPassesMap.put(currencyPair, count);
                    }
                },
                () -> {
                    // Drops DCA memory positions not refreshed since this pass began.
                    repositoryService.deleteMemoryPositionByLastUpdatedBefore(MemoryPositionLogType.DCA, startUpdating);
                    // DCA becomes initialized only after a pass in which some pair was fully
                    // processed, and only once.
                    if (dcaIsStarted && !dcaInitialized) {
                        dcaInitialized = true;
                    }
                }
        );
    }

    @Override
    protected TradingFile getTradingFile() {
        return TradingFile.DCA;
    }

    /**
     * Decides whether to close all or part of the position. It works out a slippage-aware price
     * and profit, evaluates the sell strategies, the formula and the strategy levels, and walks a
     * chain of checks that may block the sell. It then adds forced sell reasons such as
     * liquidation, stoploss and SOM, picks the amount and places a close order. An early return
     * leaves the position's sell strategy list as the only record of why no sell happened.
     */
    private void DCASell(double maxCost, String currencyPair, Ticker ticker, CompleteBalance balance, AverageCalculator averageCalculator, PositionEntity positionEntity, List<String> ignorePairs) {

        // Returns before any sell strategy is evaluated or recorded while trading is disabled
        // because of the API.
        if (runnerHelper.isTradingDisabledDueToApi()) {
            return;
        }

        List<TradeSignalEntity> signals = new ArrayList<>();
        BigDecimal ask = ticker.getLowestAsk();
        double workingPrice = ticker.getHighestBid().doubleValue();
        // The next buy's size and cost are worked out only to decide whether the position is
        // complete (max cost or insufficient balance). For example, holding 10 with a 50% buy
        // percentage prices a next buy of 5 at the ask.
        double buyPercentage = runnerHelper.getStrategyReader().getBuyPercentage(currencyPair, positionEntity.getBoughtTimes() + 1);
        double totalAmount = averageCalculator.getTotalAmount().doubleValue() * buyPercentage / 100;
        double btcBalance = runnerHelper.getWorkBalance(TradingFile.DCA);
        double currentCost = EvmeRoService.calculateCostPrice(currencyPair, averageCalculator.getTotalAmount(), averageCalculator.getAvgPrice(), BigDecimal.ZERO, averageCalculator.getLeverage(), positionEntity.getConversionFactor()).doubleValue();
        // Priced at the current lowest ask, the price a further buy would pay.
        double toBuyTotalCost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), ask, BigDecimal.ZERO, averageCalculator.getLeverage(), positionEntity.getConversionFactor()).doubleValue();
        double valueAfterDCA = currentCost + toBuyTotalCost;
        double workingProfit = positionEntity.getProfit();
        double sellSlippage = runnerHelper.getStrategyReader().sellSlippage(TradingFile.DCA, currencyPair, 0, appPropertiesUtil);

        // With profit above -0.5 and a sell slippage set, price and profit are recomputed with
        // slippage, and the lower profit is kept.
        if (workingProfit > -0.5 && sellSlippage > 0) {
            Pair<Double, Double> pair = StrategyRunnerHelper.calculateProfit(
                    averageCalculator.getAvgPrice().doubleValue(),
                    ticker.getHighestBid().doubleValue(),
                    averageCalculator.getFee().doubleValue(),
                    averageCalculator.getLeverage().doubleValue(),
                    EvmeRoService.isShorting(),
                    EvmeRoService.isAutoLeverageCalculation(),
                    sellSlippage);

            workingPrice = pair.getKey();
            // For example, a profit of 1.2 with a slippage result of 0.9 keeps 0.9, while a result
            // of 1.5 keeps 1.2. The working price always takes the recomputed value.
            workingProfit = pair.getValue() > workingProfit ? workingProfit : pair.getValue();
            positionEntity.setOrderbookProfit(workingProfit);
            positionEntity.setCurrentPrice(workingPrice);
        }

        Map<String, Boolean> sellNowMap = new HashMap<>();
        Map<String, Double> strategyValues = new ConcurrentHashMap<>();
        Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
        List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();

        String originalFormula = runnerHelper.getStrategyReader().getSellStrategyFormula(TradingFile.DCA, currencyPair, positionEntity.getBoughtTimes());
        // The stored level is the last level triggered, so this pass evaluates the next one. A
        // stored 0 evaluates the level 1 formula and looks ahead to level 2.
        int strategyLevel = positionEntity.getSellStrategyLevel() + 1;
        long strategyLevelValidUntil = positionEntity.getSellStrategyLevelValidUntil();
        long strategyLevelTriggeredAt = positionEntity.getSellStrategyLevelTriggeredAt();
        String originalLevelFormula = runnerHelper.getStrategyReader().getSellStrategyLevelFormula(TradingFile.DCA, currencyPair, strategyLevel, positionEntity.getBoughtTimes());
        int originalLevelTimeout = runnerHelper.getStrategyReader().getSellStrategyLevelTimeout(TradingFile.DCA, currencyPair, strategyLevel, positionEntity.getBoughtTimes());
        String originalLevelResetFormula = runnerHelper.getStrategyReader().getSellStrategyLevelResetFormula(TradingFile.DCA, currencyPair, strategyLevel, positionEntity.getBoughtTimes());
        // Whether a next-level formula exists decides if a positive level result advances the
        // level instead of selling.
        String nextLevelFormula = runnerHelper.getStrategyReader().getSellStrategyLevelFormula(TradingFile.DCA, currencyPair, strategyLevel + 1, positionEntity.getBoughtTimes());
        int nextLevelTimeout = runnerHelper.getStrategyReader().getSellStrategyLevelTimeout(TradingFile.DCA, currencyPair, strategyLevel + 1, positionEntity.getBoughtTimes());

        // Fills sellNowMap, the trigger and value maps and the strategy data list as side effects,
        // and returns the signals later attached to the order result.
        GlobalStrategySellResult globalStrategySellResult = strategiesLoopRunner.sellStrategiesLoop(TradingFile.DCA, "", originalLevelFormula, strategyLevel, currencyPair, workingProfit, workingPrice, positionEntity.getBoughtTimes(), ticker, positionEntity, averageCalculator, sellNowMap, strategyTriggers, strategyValues, sellStrategyLevelWaitUntilMap, strategyDataEntityList, reversalPairs, repositoryService);
        signals = globalStrategySellResult.getSignals();

        strategiesLoopRunner.variablesLoop(currencyPair, TradingFile.DCA, "SELL");

        // Profit with any reversal gain already subtracted. Max profit, take profit, scale-out and
        // trailing stoploss all test this value.
        double workingProfitWithReversal = workingProfit;
        // A rebuy reversal position adds an RR strategy that votes to sell once profit reaches the
        // reversal gain. For example, a profit of 3 against a reversal gain of 2 sets RR true and
        // leaves 1 as the reversal-adjusted profit.
        if (reversalPairs.containsKey(ReversalPositionType.REBUY + "-" + currencyPair)) {
            ReversalPositionEntity reversalPosition = reversalPairs.get(ReversalPositionType.REBUY + "-" + currencyPair);
            boolean sellNow = workingProfit >= reversalPosition.getReversalGainProfit();
            TradeStrategyHolder reversalStrategyHolder = new TradeStrategyHolder(TradeStrategy.REVERSALGAIN);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "RR: " + reversalStrategyHolder.getStrategyDisplayName(), reversalStrategyHolder.getStrategy());
            strategyDataEntity.setEntryValue(reversalPosition.getReversalGainProfit());
            strategyDataEntity.setCurrentValue(workingProfit);

            strategyDataEntityList.add(strategyDataEntity);

            sellNowMap.put("RR", sellNow);

            workingProfitWithReversal = workingProfit - reversalPosition.getReversalGainProfit();
        }

        // Null when no rebuy reversal exists for the pair; setFormulaData receives it either way.
        ReversalPositionEntity reversalPosition = reversalPairs.get(ReversalPositionType.REBUY + "-" + currencyPair);

        // Publishes this pass's SELL maps for the pair before any formula below is evaluated.
        StaticUtil.setFormulaData(
                currencyPair,
                TradingFile.DCA,
                "SELL",
                strategyTriggers,
                strategyValues,
                sellNowMap,
                null,
                positionEntity,
                reversalPosition,
                evmeRoService,
                appPropertiesUtil, runnerHelper.getStrategyReader());

        // Replaces the position's sell list with this pass's entries. Later labels are appended to
        // the same list.
        positionEntity.setSellStrategies(strategyDataEntityList);

        // Without a formula, selling needs a non-empty map with every strategy true. An empty map
        // never counts as positive.
        boolean isPositive = !sellNowMap.isEmpty() && !sellNowMap.containsValue(false);
        String copyOriginalFormula = originalFormula;
        String formulaString = "FORMULA - ";
        String formulaStringTriggered = "FORMULA - ";

        if (StringUtils.isNotBlank(originalLevelFormula)) {

            // Expiry needs both a configured timeout and a stored deadline. An expired level
            // resets to 0, clears its waits and returns without selling on this pass.
            boolean timeOut = (originalLevelTimeout > 0 && strategyLevelValidUntil > 0) && Util.getDateTimeSeconds() > strategyLevelValidUntil;
            if (timeOut) {
                positionEntity.setSellStrategyLevel(0);
                positionEntity.setSellStrategyLevelValidUntil(0L);
                positionEntity.setSellStrategyLevelTriggeredAt(0L);
                positionEntity.getSellStrategyLevelPriceMap().clear();

                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "STRATEGY LEVEL EXPIRED");
                strategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);

                Util.removeValueFromWautUntilMap(currencyPair, sellStrategyLevelWaitUntilMap);
                return;
            }

            // From here on, copyOriginalFormula holds the level formula, and the labels carry the
            // minutes left and the time since the previous level triggered.
            copyOriginalFormula = originalLevelFormula;
            formulaString = "LEVEL" + strategyLevel + " FORMULA - ";
            if (strategyLevelValidUntil > 0) {
                formulaString = "LEVEL" + strategyLevel + " FORMULA (" + StaticUtil.minutesLeft(Util.getDateTimeSeconds(), strategyLevelValidUntil) + "m) - ";
            }
            if (strategyLevelTriggeredAt > 0) {
                formulaStringTriggered = "LEVEL" + (strategyLevel - 1) + " TRIGGERED (" + StaticUtil.minutesLeft(strategyLevelTriggeredAt, Util.getDateTimeSeconds()) + "m ago)";
            }
        }

        // With no formulas at level 1 or below and more than one strategy, the strategy names are
        // joined with &&. For example, keys A and B give "A && B".
        if (strategyLevel <= 1 && StringUtils.isBlank(originalLevelFormula) && StringUtils.isBlank(originalFormula) && sellNowMap.size() > 1 && !globalStrategySellResult.isUsingDisabled()) {
            originalFormula = String.join(" && ", sellNowMap.keySet());
        }

        boolean skipLevels = false;
        // FormattedFormulas only builds the display text. The sell decision comes from
        // evaluateFormula and replaces the plain all-true vote.
        if (StringUtils.isNotBlank(originalFormula)) {

            FormattedFormulas formattedFormulas = new FormattedFormulas(originalFormula, originalFormula);
            for (final String s : sellNowMap.keySet()) {
                StaticUtil.formatFormula(s, sellNowMap, formattedFormulas);
            }

            // format formula with indicator values
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, originalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + TradingFile.DCA.name(), Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, originalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);

            isPositive = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", originalFormula);
            // rebuild formula to mark those that play a part

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, Strings.getFormulaString() + formattedFormulas.getOriginalformula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            positionEntity.getSellStrategies().add(strategyDataEntity);

            // A positive main formula blocks any level advance on this pass.
            skipLevels = isPositive;
        }

        boolean levelsPositive = false;
        if (StringUtils.isNotBlank(originalLevelFormula)) {

            // Without a main formula, only the level formula can make the sell positive.
            if (StringUtils.isBlank(originalFormula)) {
                isPositive = false;
            }

            FormattedFormulas formattedFormulas = new FormattedFormulas(copyOriginalFormula, copyOriginalFormula);
            for (final String s : sellNowMap.keySet()) {
                StaticUtil.formatFormula(s, sellNowMap, formattedFormulas);
            }

            // format formula with indicator values
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, copyOriginalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + TradingFile.DCA.name(), Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, copyOriginalFormula, "SELL", StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);

            levelsPositive = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", copyOriginalFormula);
            // rebuild formula to mark those that play a part

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, formulaString + formattedFormulas.getOriginalformula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            positionEntity.getSellStrategies().add(strategyDataEntity);

            if (strategyLevelTriggeredAt > 0) {
                strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, formulaStringTriggered);
                strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
                positionEntity.getSellStrategies().add(strategyDataEntity);
            }

            // A positive level with a next level configured advances instead of selling. The
            // stored level, deadline, trigger time and bid snapshot are updated, and
            // levelsPositive is cleared. For example, a stored 0 with a positive level 1 becomes
            // 1, and level 2 is evaluated on the next pass.
            if (!skipLevels && levelsPositive && StringUtils.isNotBlank(nextLevelFormula)) {

                if (runnerHelper.isTradingDisabledDueToApi()) {
                    return;
                }

                // Stores the level just passed, so the next pass's strategyLevel points at the
                // next formula.
                positionEntity.setSellStrategyLevel(strategyLevel);
                if (nextLevelTimeout > 0) {
                    positionEntity.setSellStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextLevelTimeout);
                }
                positionEntity.setSellStrategyLevelTriggeredAt(Util.getDateTimeSeconds());

                levelsPositive = false;
                Util.removeValueFromWautUntilMap(currencyPair, sellStrategyLevelWaitUntilMap);

                // Snapshots the bid and the strategy maps at the moment the level triggered, keyed
                // by that level.
                positionEntity.getSellStrategyLevelPriceMap().put(strategyLevel, new StrategyLevelData(ticker.getHighestBid().doubleValue(), sellNowMap, strategyTriggers, strategyValues));
            }
        }

        // Either the main formula or a non-advancing positive level is enough to sell.
        isPositive = isPositive || levelsPositive;

        // The reset formula belongs to the current level. It clears all level state and returns
        // only when nothing voted to sell.
        if (StringUtils.isNotBlank(originalLevelFormula)) {
            boolean resetLevel = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", originalLevelResetFormula);
            if (!isPositive && resetLevel) {
                positionEntity.setSellStrategyLevel(0);
                positionEntity.setSellStrategyLevelValidUntil(0L);
                positionEntity.setSellStrategyLevelTriggeredAt(0L);
                positionEntity.getSellStrategyLevelPriceMap().clear();

                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "STRATEGY LEVEL RESET");
                strategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);

                Util.removeValueFromWautUntilMap(currencyPair, sellStrategyLevelWaitUntilMap);
                return;
            }
        }

        // check to see if notifications are enabled
        runnerHelper.sendSellNotification(currencyPair, TradingFile.DCA, positionEntity.getBoughtTimes());

        // Trailing can change the sell signal, for example by holding it while the price still
        // rises. The next-level formula is passed in as well.
        isPositive = trailingHelper.trailingProfit(TradingFile.DCA, currencyPair, workingPrice, positionEntity, isPositive, nextLevelFormula, positionEntity.getBoughtTimes());
        // Any global block hides the coin from the blocked-filter check.
        boolean displayCoin = averageCalculator.isDisplayCoin() && !runnerHelper.isAnyGlobalBlocked();

        // is this currency being blocked for any reason
        if (runnerHelper.isBlockedfilter(currencyPair, displayCoin, StrategyType.SELL, positionEntity)) {
            return;
        }

        if (runnerHelper.isAnyBlocked()) {
            return;
        }

        // A pair is active only after DCA has initialized and while the max DCA pairs check does
        // not hold it back. Inactive pairs skip reversal, stoploss and scale-out stoploss unless
        // stopInactivePairs is set, and always skip the SOM sells.
        boolean isActiveDCAPair = dcaInitialized && !(runnerHelper.maxDcaPairs(currencyPair, ignorePairs, safePairs));

        // is StartDelay check
        if (runnerHelper.isStartDelay(StrategyType.SELL, positionEntity)) {
            return;
        }

        // check sell within
        int sellWithinSeconds = runnerHelper.getStrategyReader().sellWithinTimePeriod(TradingFile.DCA, currencyPair);
        // Gives the buy-within-time rule's sell counterpart a chance to veto. The decision uses
        // this pass's signal and the last trail time.
        if (runnerHelper.isTakeActionWithinTimePeriodFailed(currencyPair, sellWithinSeconds, isPositive, StrategyType.SELL, positionEntity.getSellStrategies(), positionEntity.getLastTrailTime(), sellWithinPeriodPairs)) {
            return;
        }

        // has a lower price than bought for
        if (runnerHelper.isSetBoughtPrice(averageCalculator.getAvgPrice(), StrategyType.SELL, positionEntity)) {
            return;
        }

        // A positive sell timeout holds further sells until the configured minutes have passed
        // since the latest recorded sell.
        int sellTimeOut = runnerHelper.getStrategyReader().sellTimeout(TradingFile.DCA, currencyPair, positionEntity.getBoughtTimes());
        if (sellTimeOut > 0) {

            // During the first three global passes the method returns here, before any further
            // sell check, when a timeout is configured.
            if (StaticUtil.totalPositionPasses <= 3) {
                return;
            }

            // The cached expiry is kept under the lastSold key in the stickyrebuytimeout cache, so
            // repeated passes do not query history.
            Long expireTime = (Long) repositoryService.getCacheByNameAndKey("stickyrebuytimeout", "lastSold" + currencyPair);
            // Now plus the timeout plus 30 seconds. If this is earlier than the cached expiry, the
            // setting was shortened. For example, a cached expiry 20 minutes away against a
            // 10-minute timeout forces a recompute.
            long newExpireTime = Util.getDateTime().plusMinutes(sellTimeOut).plusSeconds(30).toEpochSecond(ZoneOffset.UTC);

            // nothing cached or the configured timeout is shorter: recalculate from the history
            if (expireTime == null || newExpireTime < expireTime) {
                // Recomputes from the latest sold date in sell history. The cache entry lives for
                // the remaining minutes converted to seconds.
                PositionHistoryEntity lastSell = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, currencyPair).stream()
                        .max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null);
                if (lastSell != null) {
                    expireTime = lastSell.getSoldDate().plusMinutes(sellTimeOut).toEpochSecond(ZoneOffset.UTC);
                    double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                    repositoryService.saveCacheByNameAndKeyExpires("stickyrebuytimeout", "lastSold" + currencyPair, expireTime, (long) (totalTime * 60));
                }
            }

            // Without any sell history the expiry stays null and no timeout applies.
            if (expireTime != null) {

                double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                if (minutesLeft > 0) {
                    String timeout = String.format(Locale.US, "SELL TIMEOUT (%sm)", (long) minutesLeft);
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, timeout);
                    strategyDataEntity.setError(true);
                    positionEntity.getSellStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "SELL");
                    return;
                }
            }
        }

        // sell out max profit reached
        if (!isPositive) {
            // Max profit is consulted only when nothing has triggered yet, and it uses the
            // reversal-adjusted profit.
            isPositive = runnerHelper.isMaxProfit(currencyPair, workingProfitWithReversal, positionEntity.getBoughtTimes(), TradingFile.DCA, positionEntity);
        }

        boolean startReversal = false;

        // The position counts as still filling while stopBeforeComplete is off and none of max buy
        // times, max cost or insufficient balance holds.
        boolean stopBeforeComplete = runnerHelper.getStrategyReader().stopBeforeComplete();
        boolean stopInactivePairs = runnerHelper.getStrategyReader().stopInactivePairs();
        // Uses the non-dynamic overload.
        boolean maxCostReached = maxCostReached(maxCost, valueAfterDCA);
        boolean minBuyBalanceReached = minBuyBalanceReached(btcBalance, toBuyTotalCost);

        boolean liquidated = false;
        // Liquidation forces a sell of the whole available balance (see the amount selection
        // below) and clears the equalizer order and level.
        if (LiqEngine.isLiquidated(ticker, positionEntity, runnerHelper)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "LIQUIDATION");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
            liquidated = true;

            positionEntity.setEqOrder("");
            positionEntity.setEqRecalculated(false);
            positionEntity.setEqLevel(0);
        }

        // The reversal start is ignored while the position is still filling. Otherwise it adds
        // REVERSAL START only if nothing else triggered, though startReversal stays true either
        // way and later selects a market order.
        if (isActiveDCAPair || stopInactivePairs) {

            startReversal = runnerHelper.isReversalStartTriggered(currencyPair, positionEntity.getProfit(), TradingFile.DCA, positionEntity.getBoughtTimes());

            // do we need to start the reversal, but waiting for buy times to be done?
            if (!stopBeforeComplete && !maxBuyTimesReached(currencyPair, positionEntity) && !maxCostReached && !minBuyBalanceReached) {
                startReversal = false;
            } else if (!isPositive && startReversal) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "REVERSAL START");
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }
        }

        // The same filling test as above, passed to both stoploss checks.
        boolean waitingToComplete = !stopBeforeComplete && !maxBuyTimesReached(currencyPair, positionEntity) && !maxCostReached && !minBuyBalanceReached;

        if (isActiveDCAPair || stopInactivePairs) {

            // stoploss
            boolean sellNow = runnerHelper.isStoploss(currencyPair, positionEntity.getProfit(), TradingFile.DCA, positionEntity.getBoughtTimes(), positionEntity, waitingToComplete);
            // Stoploss only labels the sell when no earlier reason has already made it positive.
            if (!isPositive && sellNow) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "STOPLOSS");
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }
        }

        // Trailing stoploss reads both the raw profit and the reversal-adjusted profit.
        if (isActiveDCAPair || stopInactivePairs) {

            // trailing stoploss
            boolean sellNow = runnerHelper.isTrailingStoploss(
                    currencyPair,
                    positionEntity.getProfit(),
                    workingProfitWithReversal,
                    TradingFile.DCA,
                    positionEntity.getBoughtTimes(),
                    positionEntity,
                    waitingToComplete);

            if (!isPositive && sellNow) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "TRAILING STOPLOSS");
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }
        }

        boolean tpsSell = false;
        boolean sellingEverything = false;
        String eqFormula = runnerHelper.getStrategyReader().equalizeStrategySellFormula(currencyPair);

        // A non-zero configured amount sells part of the position, unless the position is
        // liquidated. An equalize sell formula still marks the sell as selling everything. A zero
        // amount or liquidation sells the whole available balance.
        BigDecimal sellAmount = runnerHelper.getStrategyReader().getSellStrategyAmount(TradingFile.DCA, currencyPair, positionEntity.getBoughtTimes());
        BigDecimal prevBalance = balance.getAvailable();

        if ((sellAmount.doubleValue() != 0) && !liquidated) {
            if (StringUtils.isNotBlank(eqFormula)) {
                sellingEverything = true;
            }
        } else {
            sellingEverything = true;
            sellAmount = balance.getAvailable();
        }

        // Caps the amount at the balance. For example, 8 available with 10 configured sells 8.
        if (sellAmount.doubleValue() > balance.getAvailable().doubleValue()) {
            sellAmount = balance.getAvailable();
        }

        // Because of the final !isPositive, this runs only when nothing has triggered, the pair is
        // active (or inactive pairs are allowed) and the position is complete or
        // stopBeforeComplete is on.
        Pair<Boolean, BigDecimal> soSlResult = new ImmutablePair<>(false, BigDecimal.ZERO);
        if ((isActiveDCAPair || stopInactivePairs)
                && (isPositive || stopBeforeComplete || maxBuyTimesReached(currencyPair, positionEntity) || maxCostReached || minBuyBalanceReached)
                && !isPositive) {

            // A hit replaces the sell amount with the scale-out stoploss size.
            soSlResult = runnerHelper.isScaleOutStopLoss(
                    currencyPair,
                    workingProfitWithReversal,
                    TradingFile.DCA,
                    isPositive,
                    positionEntity.getBoughtTimes(),
                    ticker,
                    positionEntity);

            if (soSlResult.getKey()) {
                sellAmount = soSlResult.getValue();
                isPositive = true;
            }
        }

        // The SOM checks run again here instead of reusing the callback's results. A trigger whose
        // action is SOM is skipped in this method, and any other action forces a sell.
        if (isActiveDCAPair && !Double.isInfinite(percentChange) && !Double.isNaN(percentChange) && percentChange != 0) {
            Pair<Boolean, SOMTrigger> res = runnerHelper.priceRiseTriggerCheck(TradingFile.DCA, currencyPair, priceTriggerPair, percentChange);
            if (res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "PRICE RISE");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f CP: %.2f A:%s", value.getEntry(), value.getExit(), percentChange, value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }

            res = runnerHelper.priceDropTriggerCheck(TradingFile.DCA, currencyPair, priceTriggerPair, percentChange);
            if (res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "PRICE DROP");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f CP: %.2f A:%s", value.getEntry(), value.getExit(), percentChange, value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }

            res = runnerHelper.consecutiveTriggerCheck(TradingFile.DCA, currencyPair);
            if (res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "CONSECUTIVE BUYS");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) value.getEntry(), (int) value.getExit(), value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }

            res = runnerHelper.consecutiveStopsTriggerCheck(TradingFile.DCA);
            if (res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                SOMTrigger value = res.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "CONSECUTIVE STOPS");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) value.getEntry(), (int) value.getExit(), value.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }
        }

        // The formula SOM needs only an active pair, not a valid percentChange.
        if (isActiveDCAPair) {
            Pair<Boolean, SOMTrigger> res = runnerHelper.somFormulaTriggered(TradingFile.DCA, currencyPair);
            if (res.getKey() && !res.getValue().getAction().equals(SOMTriggerAction.SOM)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "SOM FORMULA");
                strategyDataEntity.setMainStrategy(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                isPositive = true;
            }
        }

        // take profit
        if (runnerHelper.isTakeProfit(currencyPair, workingProfitWithReversal, TradingFile.DCA, isPositive, positionEntity.getBoughtTimes())) {
            // Take profit receives the current signal. A true return adds its label and keeps the
            // sell positive.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "TAKEPROFIT");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
        }

        // A take profit safety hit also sets tpsSell, which is copied into the order result.
        if (runnerHelper.isTakeProfitSafety(currencyPair, workingProfitWithReversal, TradingFile.DCA, isPositive, positionEntity.getBoughtTimes(), positionEntity)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "TAKEPROFIT SAFETY");
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);
            isPositive = true;
            tpsSell = true;
        }

        // Runs even when a sell is already decided. A hit replaces the amount chosen so far,
        // including a scale-out stoploss amount.
        Pair<Boolean, BigDecimal> soResult = runnerHelper.isScaleOutTakeProfit(
                currencyPair,
                workingProfitWithReversal,
                TradingFile.DCA,
                isPositive,
                positionEntity.getBoughtTimes(),
                ticker,
                positionEntity);

        if (soResult.getKey()) {
            sellAmount = soResult.getValue();
            isPositive = true;
        }

        boolean eqSell = false;
        // Checked last, so an equalizer amount replaces any scale-out amount. eqSell keeps the
        // equalizer order from being cleared below.
        Pair<Boolean, BigDecimal> eqResult = runnerHelper.isEqualizeStrategy(currencyPair, isPositive, ticker, sellSlippage, positionEntity, sellNowMap, strategyValues, strategyTriggers);
        if (eqResult.getKey()) {
            sellAmount = eqResult.getValue();
            isPositive = true;
            eqSell = true;
        }

        // Sell stats are recorded before the trading-disabled check, so a disabled pair still
        // reports them.
        runnerHelper.addSellLogStatsData(TradingFile.DCA, positionEntity);

        if (runnerHelper.isTradingDisabled(StrategyType.SELL, positionEntity)) {
            return;
        }

        if (isPositive) {

            // Uses the working price, which the slippage recomputation may have lowered below the
            // raw bid.
            BigDecimal bid = BigDecimal.valueOf(workingPrice);
            PTOrderTypeOrTime orderTypeOrTime = appPropertiesUtil.getSellOrderTypeOrTime();

            // A reversal start sells at market when the exchange supports market orders; otherwise
            // the configured type is used.
            if (startReversal && evmeRoService.hasMarketOrderSupport()) {
                orderTypeOrTime = PTOrderTypeOrTime.MARKET;
            }

            // Scale-out and equalizer amounts skip the earlier cap, so an oversized amount is
            // logged and the sell abandoned here.
            if (sellAmount.doubleValue() > balance.getAvailable().doubleValue()) {
                log.error("{} -- You cannot sell more than you own. Own: {} -- Selling: {}", currencyPair, balance.getAvailable().doubleValue(), sellAmount.doubleValue());
                return;
            }

            // A full sell that did not come from the equalizer clears the equalizer order before
            // closing.
            if (sellingEverything && !eqSell) {
                positionEntity.setEqOrder("");
            }

            // Balance and total current value are captured before the close, so the order result
            // can be compared with the state before the sell.
            double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
            double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();
            OrderResult orderResult = evmeRoService.closePosition(positionEntity, averageCalculator.getAvgPrice(), bid, sellAmount, averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellType.NORMAL, orderTypeOrTime, "");
            // An order counts as placed only with a non-blank number other than "0". Filing the
            // result makes later passes skip saving this pair until it is handled.
            if (StringUtils.isNotBlank(orderResult.getOrderNumber()) && !StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {

                OrderResultData orderResultData = new OrderResultData(OrderResultDataSource.DCA);
                orderResultData.setStartReversal(startReversal);

                signals.forEach(orderResultData::addSignal);

                orderResultData.setSoResult(soResult);
                orderResultData.setSoSlResult(soSlResult);

                orderResultData.setSoldAmount(sellAmount.doubleValue());
                orderResultData.setPrevBalance(prevBalance.doubleValue());
                orderResultData.setTcv(tcvBeforeSell);
                orderResultData.setBalanceActiveMarket(balanceBeforeSell);
                orderResultData.setSellPositionEntity(positionEntity);
                orderResultData.setEqOrder(positionEntity.getEqOrder());
                orderResultData.setEqRecalculated(positionEntity.isEqRecalculated());
                orderResultData.setSellingEverything(sellingEverything);
                orderResultData.setEqSell(eqSell);
                orderResultData.setTpsSell(tpsSell);

                // At most one pending result per pair; a newer order replaces the entry.
                StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);

                Util.removeValueFromWautUntilMap(currencyPair, sellStrategyLevelWaitUntilMap);

                // Logs the filed result as JSON under the order number.
                Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
            }
        }
    }

    /**
     * Decides whether to add to the position. It runs the buy strategies, recalculates reversal
     * gain after a buy, and evaluates the formula and levels like DCASell. It then passes a long
     * series of blocking checks, each recording its reason and returning, before trailing buy and
     * the open order. Checks beyond the level handling apply only to an initialized pair within
     * the max DCA pairs limit.
     */
    private void DCABuy(Double maxCost, String currencyPair, Ticker ticker, CompleteBalance balance, AverageCalculator averageCalculator, PositionEntity positionEntity, Pair<Boolean, SOMTrigger> rise, Pair<Boolean, SOMTrigger> drop, Pair<Boolean, SOMTrigger> consecutive, Pair<Boolean, SOMTrigger> consecutiveStops, Pair<Boolean, SOMTrigger> formulaSOM, List<String> ignorePairs, Map<Integer, Integer> levelXMaxDCAPairsMap, Map<Integer, List<String>> currentLevelsMap, boolean manual) {

        if (runnerHelper.isTradingDisabledDueToApi()) {
            return;
        }

        Map<String, Boolean> buyNowMap = new HashMap<>();
        Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
        Map<String, Double> strategyValues = new ConcurrentHashMap<>();
        List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();

        // The buy being evaluated is the next one. A position bought twice evaluates buy 3
        // formulas, costs and level limits.
        int boughtTimes = positionEntity.getBoughtTimes() + 1;
        int strategyLevel = positionEntity.getBuyStrategyLevel() + 1;
        long strategyLevelValidUntil = positionEntity.getBuyStrategyLevelValidUntil();
        long strategyLevelTriggeredAt = positionEntity.getBuyStrategyLevelTriggeredAt();
        // Priced at the lowest ask, the price a buy would pay.
        double buyProfit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(),
                ticker.getLowestAsk().doubleValue(),
                averageCalculator.getFee().doubleValue(),
                averageCalculator.getLeverage().doubleValue());

        String originalFormula = runnerHelper.getStrategyReader().getBuyStrategyFormula(TradingFile.DCA, currencyPair, boughtTimes);
        String originalLevelFormula = runnerHelper.getStrategyReader().getBuyStrategyLevelFormula(TradingFile.DCA, currencyPair, strategyLevel, boughtTimes);
        int originalLevelTimeout = runnerHelper.getStrategyReader().getBuyStrategyLevelTimeout(TradingFile.DCA, currencyPair, strategyLevel, boughtTimes);
        String originalLevelResetFormula = runnerHelper.getStrategyReader().getBuyStrategyLevelResetFormula(TradingFile.DCA, currencyPair, strategyLevel, boughtTimes);
        String nextLevelFormula = runnerHelper.getStrategyReader().getBuyStrategyLevelFormula(TradingFile.DCA, currencyPair, strategyLevel + 1, boughtTimes);
        int nextLevelTimeout = runnerHelper.getStrategyReader().getBuyStrategyLevelTimeout(TradingFile.DCA, currencyPair, strategyLevel + 1, boughtTimes);

        // Fills buyNowMap, the trigger and value maps and the strategy list, and returns signals
        // that are attached to the order result.
        GlobalStrategyBuyResult globalStrategyBuyResult = strategiesLoopRunner.buyStrategiesLoop(TradingFile.DCA, "", originalLevelFormula, strategyLevel, currencyPair, boughtTimes, ticker, positionEntity, averageCalculator, buyNowMap, strategyTriggers, strategyValues, buyStrategyLevelWaitUntilMap, strategyDataEntityList, repositoryService);
        strategiesLoopRunner.variablesLoop(currencyPair, TradingFile.DCA, "BUY");
        List<TradeSignalEntity> signals = globalStrategyBuyResult.getSignals();

        positionEntity.setBuyProfit(buyProfit);
        positionEntity.setBuyStrategies(strategyDataEntityList);
        CostConfig costConfig = null;

        // Only the last signal's cost survives the loop. With no signals costConfig stays null
        // when passed to getBuyCost.
        for (final TradeSignalEntity signal : signals) {
            if (signal.getLeverage() > 0) {
            }
            costConfig = signal.getCost();
        }

        // is this currency being blocked for any reason
        if (!averageCalculator.isDisplayCoin()) {
            return;
        }

        // The same lookup as in DCASell. The reversal gain is recalculated only when the buy count
        // has changed since it was last stored.
        ReversalPositionEntity reversalPosition = reversalPairs.get(ReversalPositionType.REBUY + "-" + currencyPair);
        StaticUtil.setFormulaData(
                currencyPair,
                TradingFile.DCA,
                "BUY",
                strategyTriggers,
                strategyValues,
                buyNowMap,
                positionEntity,
                null,
                reversalPosition,
                evmeRoService,
                appPropertiesUtil, runnerHelper.getStrategyReader());

        if (reversalPosition != null) {
            if (reversalPosition.getBoughtTimes() != positionEntity.getBoughtTimes()) {
                double totalAmount = averageCalculator.getTotalAmount().doubleValue();
                double weightedAverage = averageCalculator.getAvgPrice().doubleValue();

                // The net loss from the reversal is expressed as a percentage of the current
                // position value. For example, a cost of 120, a sold value of 100, 2 units and an
                // average of 50 give 20.
                double reversalGainProfit = ((reversalPosition.getTotalCost() - reversalPosition.getSoldValue())
                        / (totalAmount * weightedAverage)) * 100;

                // A recorded total loss takes precedence over the cost minus sold value.
                if (reversalPosition.getTotalLoss() != 0) {
                    reversalGainProfit = (reversalPosition.getTotalLoss() / (totalAmount * weightedAverage)) * 100;
                }

                boolean usednewrgp = false;
                // The fee is added to the absolute gain, then the result is scaled by leverage
                // when leverage is set. For example, 20 plus a 0.2 fee gives 20.2, and leverage 2
                // gives 40.4.
                reversalGainProfit = Math.abs(reversalGainProfit) + reversalPosition.getFee();
                if (reversalPosition.getLeverage().doubleValue() > 0) {
                    reversalGainProfit *= reversalPosition.getLeverage().doubleValue();
                    usednewrgp = true;
                }

                reversalPosition.setReversalGainProfit(Math.abs(reversalGainProfit));
                // Syncing the buy count makes this recalculation run once per new buy.
                reversalPosition.setBoughtTimes(positionEntity.getBoughtTimes());
                repositoryService.saveReversalPosition(reversalPosition);
                log.info("{} - RGAIN Recalculation - TA: {} - TL: {} - RGP: {} - cost: {} - sval: {} - lost {} - fee {} - usednewrgp {}", currencyPair, totalAmount, reversalPosition.getTotalLoss(), reversalGainProfit, reversalPosition.getTotalCost(), reversalPosition.getSoldValue(), reversalPosition.getTotalCost() - reversalPosition.getSoldValue(), reversalPosition.getFee(), usednewrgp);
            }
        }

        // Same start as DCASell: every buy strategy must be true and the map must not be empty.
        boolean isPositive = !buyNowMap.isEmpty() && !buyNowMap.containsValue(false);
        String copyOriginalFormula = originalFormula;
        String formulaString = "FORMULA - ";
        String formulaStringTriggered = "FORMULA - ";

        // Level handling mirrors DCASell. An expired level resets to 0 and returns without buying.
        if (StringUtils.isNotBlank(originalLevelFormula)) {

            boolean timeOut = (originalLevelTimeout > 0 && strategyLevelValidUntil > 0) && Util.getDateTimeSeconds() > strategyLevelValidUntil;
            if (timeOut) {
                positionEntity.setBuyStrategyLevel(0);
                positionEntity.setBuyStrategyLevelValidUntil(0L);
                positionEntity.setBuyStrategyLevelTriggeredAt(0L);
                positionEntity.getBuyStrategyLevelPriceMap().clear();

                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "STRATEGY LEVEL EXPIRED");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);

                Util.removeValueFromWautUntilMap(currencyPair, buyStrategyLevelWaitUntilMap);
                return;
            }

            copyOriginalFormula = originalLevelFormula;
            formulaString = "LEVEL" + strategyLevel + " FORMULA - ";
            if (strategyLevelValidUntil > 0) {
                formulaString = "LEVEL" + strategyLevel + " FORMULA (" + StaticUtil.minutesLeft(Util.getDateTimeSeconds(), strategyLevelValidUntil) + "m) - ";
            }
            if (strategyLevelTriggeredAt > 0) {
                formulaStringTriggered = "LEVEL" + (strategyLevel - 1) + " TRIGGERED" + " (" + StaticUtil.minutesLeft(strategyLevelTriggeredAt, Util.getDateTimeSeconds()) + "m ago)";
            }
        }

        // As in DCASell, several strategies with no formula at level 1 or below are joined with
        // &&.
        if (strategyLevel <= 1 && StringUtils.isBlank(originalLevelFormula) && StringUtils.isBlank(originalFormula) && buyNowMap.size() > 1 && !globalStrategyBuyResult.isUsingDisabled()) {
            originalFormula = String.join(" && ", buyNowMap.keySet());
        }

        boolean skipLevels = false;
        if (StringUtils.isNotBlank(originalFormula)) {

            FormattedFormulas formattedFormulas = new FormattedFormulas(originalFormula, originalFormula);
            for (final String s : buyNowMap.keySet()) {
                StaticUtil.formatFormula(s, buyNowMap, formattedFormulas);
            }

            // format formula with indicator values
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, originalFormula, "BUY", StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + TradingFile.DCA.name(), Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, originalFormula, "BUY", StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);

            isPositive = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "BUY", originalFormula);
            // rebuild formula to mark those that play a part

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, formulaString + formattedFormulas.getOriginalformula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            positionEntity.getBuyStrategies().add(strategyDataEntity);

            skipLevels = isPositive;
        }

        boolean levelsPositive = false;
        if (StringUtils.isNotBlank(originalLevelFormula)) {

            if (StringUtils.isBlank(originalFormula)) {
                isPositive = false;
            }

            FormattedFormulas formattedFormulas = new FormattedFormulas(copyOriginalFormula, copyOriginalFormula);
            for (final String s : buyNowMap.keySet()) {
                StaticUtil.formatFormula(s, buyNowMap, formattedFormulas);
            }

            // format formula with indicator values
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, copyOriginalFormula, "BUY", StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + TradingFile.DCA.name(), Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);
            StaticUtil.formatLabelFormulas(TradingFile.DCA, currencyPair, copyOriginalFormula, "BUY", StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap()).keySet(), formattedFormulas, strategyCalculations);

            levelsPositive = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "BUY", copyOriginalFormula);
            // rebuild formula to mark those that play a part

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY,
                    formulaString + formattedFormulas.getOriginalformula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            positionEntity.getBuyStrategies().add(strategyDataEntity);

            if (strategyLevelTriggeredAt > 0) {
                strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, formulaStringTriggered);
                strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
                positionEntity.getBuyStrategies().add(strategyDataEntity);
            }

            // Advancing stores the level, deadline and trigger time, snapshots the ask, and clears
            // levelsPositive so no buy happens on the advancing pass.
            if (!skipLevels && levelsPositive && StringUtils.isNotBlank(nextLevelFormula)) {

                if (runnerHelper.isTradingDisabledDueToApi()) {
                    return;
                }

                positionEntity.setBuyStrategyLevel(strategyLevel);
                if (nextLevelTimeout > 0) {
                    positionEntity.setBuyStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextLevelTimeout);
                }
                positionEntity.setBuyStrategyLevelTriggeredAt(Util.getDateTimeSeconds());

                levelsPositive = false;
                Util.removeValueFromWautUntilMap(currencyPair, buyStrategyLevelWaitUntilMap);
                positionEntity.getBuyStrategyLevelPriceMap().put(strategyLevel, new StrategyLevelData(ticker.getLowestAsk().doubleValue(), buyNowMap, strategyTriggers, strategyValues));
            }
        }

        isPositive = isPositive || levelsPositive;

        // The reset formula clears buy level state and returns only while nothing votes to buy.
        if (StringUtils.isNotBlank(originalLevelFormula)) {
            boolean resetLevel = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "BUY", originalLevelResetFormula);
            if (!isPositive && resetLevel) {
                positionEntity.setBuyStrategyLevel(0);
                positionEntity.setBuyStrategyLevelValidUntil(0L);
                positionEntity.setBuyStrategyLevelTriggeredAt(0L);
                positionEntity.getBuyStrategyLevelPriceMap().clear();

                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "STRATEGY LEVEL RESET");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);

                Util.removeValueFromWautUntilMap(currencyPair, buyStrategyLevelWaitUntilMap);
                return;
            }
        }

        // check to see if notifications are enabled
        runnerHelper.sendBuyNotification(currencyPair, TradingFile.DCA, boughtTimes);

        // is StartDelay check
        if (runnerHelper.isStartDelay(StrategyType.BUY, positionEntity)) {
            return;
        }

        // Trading disabled still records buy stats before returning.
        if (runnerHelper.isTradingDisabled(StrategyType.BUY, positionEntity)) {
            runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
            return;
        }

        // Any active service-unavailable delay blocks buying and shows the minutes left.
        if (evmeRoService.getServiceUnavailableTimeout() > 0) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, String.format(Locale.US, "SERVICE UNAVAILABLE DELAY (%sm)", evmeRoService.getServiceUnavailableTimeout()));
            strategyDataEntity.setError(true);
            positionEntity.getBuyStrategies().add(strategyDataEntity);
            runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
            return;
        }

        int buyWithinSeconds = runnerHelper.getStrategyReader().buyWithinTimePeriod(TradingFile.DCA, currencyPair);
        // The trailing-buy time of the position feeds the buy-within-time rule.
        if (runnerHelper.isTakeActionWithinTimePeriodFailed(currencyPair, buyWithinSeconds, isPositive, StrategyType.BUY, positionEntity.getBuyStrategies(), positionEntity.getTbLastTrailTime(), buyWithinPeriodPairs)) {
            return;
        }

        // has a lower price than bought for
        if (runnerHelper.isSetBoughtPrice(averageCalculator.getAvgPrice(), StrategyType.BUY, positionEntity)) {
            runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
            return;
        }

        // Everything up to the return below applies only to an initialized pair within the max DCA
        // pairs limit. Other pairs fall through to the max DCA pairs message.
        if (dcaInitialized && !(runnerHelper.maxDcaPairs(currencyPair, ignorePairs, safePairs))) {

            // check if we are at the max pairs for this level
            int maxAtLevel = levelXMaxDCAPairsMap.getOrDefault(boughtTimes, 9999);

            // 9999 is the default for a level with no limit configured, so the level check is
            // skipped for it.
            if (maxAtLevel != 9999) {

                int currentAtLevel = currentLevelsMap.getOrDefault(boughtTimes, new ArrayList<>()).size();

                // A level is full once it holds at least its maximum number of pairs and this pair
                // is not among them. For example, with a maximum of 2 and pairs A and B already at
                // level 3, pair C is blocked from a third buy. The get cannot return null here,
                // because a positive count means the key exists.
                if (maxAtLevel > 0 && currentAtLevel >= maxAtLevel &&
                        !currentLevelsMap.get(boughtTimes).contains(currencyPair)) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, Strings.getLevelxMaxDcaPairs().replaceFirst("X", "" + boughtTimes));
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }
            }

            // is buying turned off, because of a config setting??
            if (runnerHelper.isGlobalSOM(positionEntity)) {
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // is SOM on?
            if (manual) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "CONFIG SOM ENABLED");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // These results come from the callback. Unlike DCASell, any triggered check blocks
            // buying whatever its action.
            if (!Double.isInfinite(percentChange) && !Double.isNaN(percentChange) && percentChange != 0) {

                // is SOM on?
                if (rise.getKey()) {
                    SOMTrigger value = rise.getValue();
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "PRICE RISE");
                    strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", value.getEntry(), value.getExit(), percentChange, value.getAction().name()));
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }

                // is SOM on?
                if (drop.getKey()) {
                    SOMTrigger value = drop.getValue();
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "PRICE DROP");
                    strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", value.getEntry(), value.getExit(), percentChange, value.getAction().name()));
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }

                // is SOM on?
                if (consecutive.getKey()) {
                    SOMTrigger value = consecutive.getValue();
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "CONSECUTIVE BUYS");
                    strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int)value.getEntry(), (int)value.getExit(), value.getAction().name()));
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }

                // is SOM on?
                if (consecutiveStops.getKey()) {
                    SOMTrigger value = consecutiveStops.getValue();
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "CONSECUTIVE STOPS");
                    strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int)value.getEntry(), (int)value.getExit(), value.getAction().name()));
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }
            }

            // A triggered SOM formula blocks buying even when percentChange is unusable.
            if (formulaSOM.getKey()) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "FORMULA SOM");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // max buy times reached
            if (maxBuyTimesReached(currencyPair, positionEntity)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MAX BUY TIMES");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // Adds a NO BUY STRATEGY entry when nothing was recorded, then carries on.
            if (positionEntity.getBuyStrategies().isEmpty()) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "NO BUY STRATEGY");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
            }

            // Panic sell blocks buying without recording stats.
            if (runnerHelper.getStrategyReader().panicSellEnabled(TradingFile.DCA, currencyPair)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "PANIC SELL ENABLED");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                return;
            }

            // Any active stop loss timeout blocks rebuying and shows the minutes reported.
            if (evmeRoService.stopLossTimeOutCacheActive(currencyPair) > 0) {
                String timeout = String.format(Locale.US, "STOP LOSS TIMEOUT (%sm)", evmeRoService.stopLossTimeOutCacheActive(currencyPair));
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            if (evmeRoService.rebuyTimeOutCacheActive(currencyPair) > 0) {
                String timeout = String.format(Locale.US, "REBUY TIMEOUT (%sm)", evmeRoService.rebuyTimeOutCacheActive(currencyPair));
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // A buy timeout holds the next buy until the set minutes after the latest recorded
            // buy. The cache logic matches the sell timeout in DCASell, under the lastBuy key.
            int buyTimeout = runnerHelper.getStrategyReader().buyTimeout(TradingFile.DCA, currencyPair, boughtTimes);
            if (buyTimeout > 0) {

                // During the first three global passes the method returns here when a buy timeout
                // is configured.
                if (StaticUtil.totalPositionPasses <= 3) {
                    return;
                }

                // Recomputed from the latest last-bought date in buy history when there is no
                // cache or the timeout was shortened.
                Long expireTime = (Long) repositoryService.getCacheByNameAndKey("stickyrebuytimeout", "lastBuy" + currencyPair);
                long newExpireTime = Util.getDateTime().plusMinutes(buyTimeout).plusSeconds(30).toEpochSecond(ZoneOffset.UTC);

                // nothing cached or the configured timeout is shorter: recalculate from the history
                if (expireTime == null || newExpireTime < expireTime) {
                    PositionHistoryEntity lastBuy = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY, currencyPair).stream()
                            .max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
                    if (lastBuy != null) {
                        expireTime = lastBuy.getLastBoughtDate().plusMinutes(buyTimeout).toEpochSecond(ZoneOffset.UTC);
                        double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                        repositoryService.saveCacheByNameAndKeyExpires("stickyrebuytimeout", "lastBuy" + currencyPair, expireTime, (long) (totalTime * 60));
                    }
                }

                if (expireTime != null) {
                    double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                    if (minutesLeft > 0) {
                        String timeout = String.format(Locale.US, "BUY TIMEOUT (%sm)", (long) minutesLeft);
                        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
                        strategyDataEntity.setError(true);
                        positionEntity.getBuyStrategies().add(strategyDataEntity);
                        runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                        return;
                    }
                }
            }

            // Buy timeout after a sell uses its own dcalastSell key, so it never shares a cache
            // entry with DCASell's lastSold timeout. It has no three-pass guard.
            int sellTimeOut = runnerHelper.getStrategyReader().buyTimeoutAfterSell(TradingFile.DCA, currencyPair, 0);
            if (sellTimeOut > 0) {
                // The expiry is the latest sold date plus the timeout, cached for the remaining
                // minutes.
                Long expireTime = (Long) repositoryService.getCacheByNameAndKey("stickyrebuytimeout", "dcalastSell" + currencyPair);
                long newExpireTime = Util.getDateTime().plusMinutes(sellTimeOut).plusSeconds(30).toEpochSecond(ZoneOffset.UTC);

                // nothing cached or the configured timeout is shorter: recalculate from the history
                if (expireTime == null || newExpireTime < expireTime) {
                    PositionHistoryEntity lastSell = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, currencyPair).stream()
                            .max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null);
                    if (lastSell != null) {
                        expireTime = lastSell.getSoldDate().plusMinutes(sellTimeOut).toEpochSecond(ZoneOffset.UTC);
                        double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                        repositoryService.saveCacheByNameAndKeyExpires("stickyrebuytimeout", "dcalastSell" + currencyPair, expireTime, (long) (totalTime * 60));
                    }
                }

                if (expireTime != null) {
                    double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
                    if (minutesLeft > 0) {
                        String timeout = String.format(Locale.US, "BUY TIMEOUT AS (%sm)", (long) minutesLeft);
                        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
                        strategyDataEntity.setError(true);
                        positionEntity.getBuyStrategies().add(strategyDataEntity);
                        runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                        return;
                    }
                }
            }

            // is there enough volume on this coin
            VolumeFilter minBuyVolumeFilter = runnerHelper.getStrategyReader().getMinBuyVolume(TradingFile.DCA, currencyPair, boughtTimes);
            // The min check reads the reversed volume ranking; the max check below reads the
            // ascending one.
            if (!StaticUtil.hasEnoughVolume(currencyPair, positionEntity.getVolume(), minBuyVolumeFilter, sortedByVolumeReversed)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MIN BUY VOLUME");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            VolumeFilter maxBuyVolumeFilter = runnerHelper.getStrategyReader().getMaxBuyVolume(TradingFile.DCA, currencyPair, boughtTimes);
            if (!StaticUtil.hasMaxVolume(currencyPair, positionEntity.getVolume(), maxBuyVolumeFilter, sortedByVolume)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MAX BUY VOLUME");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // Without a configured buy cost, the buy size defaults to the current holding scaled
            // by the buy percentage. For example, holding 4 at 100% buys 4 more.
            BigDecimal ask = ticker.getLowestAsk();
            double btcBalance = runnerHelper.getWorkBalance(TradingFile.DCA);
            double buyPercentage = runnerHelper.getStrategyReader().getBuyPercentage(currencyPair, boughtTimes);
            CostConfig buyCostRaw = runnerHelper.getStrategyReader().getBuyCost(currencyPair, boughtTimes);
            double buyCost = runnerHelper.getStrategyReader().getBuyCost(currencyPair, boughtTimes, btcBalance, costConfig);
            double amount = averageCalculator.getTotalAmount().doubleValue();

            // A computed cost or a positive raw cost setting switches the size to an amount bought
            // for that cost at the ask.
            if (buyCost != 0 || (buyCostRaw != null && buyCostRaw.getValue() > 0)) {
                amount = EvmeRoService.calculateAmount(currencyPair, buyCost, ticker.getLowestAsk(), averageCalculator.getLeverage(), ticker).doubleValue();
            }

            // The buy percentage applies to whichever base amount was chosen.
            double totalAmount = amount * buyPercentage / 100;
            double currentTotalCost = EvmeRoService.calculateCostPrice(currencyPair, averageCalculator.getTotalAmount(), averageCalculator.getAvgPrice(), BigDecimal.ZERO, averageCalculator.getLeverage(), positionEntity.getConversionFactor()).doubleValue();
            double toBuyTotalCost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), ask, BigDecimal.ZERO, averageCalculator.getLeverage(), positionEntity.getConversionFactor()).doubleValue();
            double valueAfterDCA = currentTotalCost + toBuyTotalCost;
            boolean dynamicMaxCost = runnerHelper.getStrategyReader().isDynamicMaxCost(currencyPair, boughtTimes);

            // The buy is blocked when the balance, or the forex margin, is below its cost.
            if (minBuyBalanceReached(btcBalance, toBuyTotalCost)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "INSUFFICIENT BALANCE");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            double minBuySpread = runnerHelper.getStrategyReader().getMinBuySpread(TradingFile.DCA, currencyPair, boughtTimes);
            // Each spread bound is checked only when it is set above 0.
            if (minBuySpread > 0) {
                BigDecimal bid = ticker.getHighestBid();
                BigDecimal spread = StaticUtil.calculateSpread(ask, bid);
                if (spread.doubleValue() < minBuySpread) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MIN SPREAD");
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }
            }

            double maxBuySpread = runnerHelper.getStrategyReader().getMaxBuySpread(TradingFile.DCA, currencyPair, boughtTimes);
            if (maxBuySpread > 0) {
                BigDecimal bid = ticker.getHighestBid();
                BigDecimal spread = StaticUtil.calculateSpread(ask, bid);
                if (spread.doubleValue() > maxBuySpread) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MAX SPREAD");
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                    return;
                }
            }

            // Rejects the buy when the price change falls outside the configured min and max
            // percentage for this buy.
            if (!runnerHelper.getStrategyReader().checkPriceIncrease(getTradingFile(), currencyPair, ticker, boughtTimes)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MIN/MAX CHANGE PERC");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // Here the dynamic flag counts a max cost of 0 as reached. Without it, 0 means no
            // limit.
            if (maxCostReached(maxCost, valueAfterDCA, dynamicMaxCost)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MAX COST REACHED");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // Blocks a buy whose value at the ask would be below dust.
            if (runnerHelper.isBuyValueBelowDust(TradingFile.DCA, currencyPair, BigDecimal.valueOf(totalAmount), ask, ticker, boughtTimes)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, Strings.getBuyValueBelowDust());
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // The reason text shows the leverage value returned by the check.
            Pair<Boolean, Double> aboveMaxLeverage = runnerHelper.isAboveMaxLeverage(TradingFile.DCA, currencyPair, boughtTimes);
            if (aboveMaxLeverage.getKey()) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MAX LEVERAGE EXCEEDED (" + aboveMaxLeverage.getValue() + ")");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            if (runnerHelper.isBuyValueTooBig(TradingFile.DCA, currencyPair, valueAfterDCA, boughtTimes)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "BUY VALUE TOO BIG FOR LEVERAGE");
                strategyDataEntity.setError(true);
                positionEntity.getBuyStrategies().add(strategyDataEntity);
                runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
                return;
            }

            // Stats are recorded once every blocking check has passed, before trailing and
            // filters.
            runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");

            // perform trailingbuy
            if (runnerHelper.isBlockedfilter(currencyPair, true, StrategyType.BUY, positionEntity)) {
                return;
            }

            // Trailing may delay or confirm the buy; the next-level formula and the leverage are
            // passed in.
            isPositive = trailingHelper.trailingBuy(TradingFile.DCA, currencyPair, ticker, positionEntity, averageCalculator.getLeverage().doubleValue(), isPositive, nextLevelFormula);
            boolean displayCoin = averageCalculator.isDisplayCoin() && !runnerHelper.isAnyGlobalBlocked();

            if (runnerHelper.isBlockedfilter(currencyPair, displayCoin, StrategyType.BUY, positionEntity)) {
                return;
            }

            // is a filter blocking us?
            if (runnerHelper.isAnyBlocked()) {
                return;
            }

            if (isPositive) {

                // A detected sell wall blocks the buy even after every other check passed.
                if (runnerHelper.getStrategyReader().bigSaleInOrderBook(TradingFile.DCA, currencyPair, boughtTimes)) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "SELL WALL DETECTED");
                    strategyDataEntity.setError(true);
                    positionEntity.getBuyStrategies().add(strategyDataEntity);
                    return;
                }

                // SerializationUtils.clone deep-copies through serialization, so openPosition
                // works on a copy while the original goes into the order result.
                PositionEntity forBuying = SerializationUtils.clone(positionEntity);
                OrderResult orderResult = evmeRoService.openPosition(forBuying, currencyPair, ask, BigDecimal.valueOf(totalAmount), boughtTimes);

                // Any order number other than "0" counts as placed and is filed for later
                // processing.
                if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
                    OrderResultData orderResultData = new OrderResultData(OrderResultDataSource.DCA);

                    signals.forEach(orderResultData::addSignal);
                    String message = "%s (%s), mc %s, ctc %s, newtotalcost %s, bb %s";

                    // Records the pair, buy number, max cost, current cost, value after the buy
                    // and the work balance for later inspection.
                    orderResultData.getLongInfos().put("DCAcost", String.format(Locale.US, message, currencyPair, boughtTimes, maxCost, currentTotalCost, valueAfterDCA, btcBalance));
                    orderResultData.setBuyPositionEntity(positionEntity);
                    orderResultData.setPrevBalance(balance.getAvailable().doubleValue());
                    orderResultData.setBuyReversalPair(reversalPairs.containsKey(ReversalPositionType.REBUY + "-" + currencyPair));
                    orderResultData.setBoughtTimes(boughtTimes);

                    StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);

                    Util.removeValueFromWautUntilMap(currencyPair, buyStrategyLevelWaitUntilMap);

                    Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
                }
            }
            // Returns so the max DCA pairs message below is added only when the gate above failed.
            return;
        }

        // Reached when DCA is not yet initialized or the pair limit holds this pair back.
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, Strings.getMaxDcaPairs());
        strategyDataEntity.setError(true);
        positionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.DCA, positionEntity, "BUY");
    }

    /**
     * Applies a filled buy to the stored DCA position. It prefers the memory copy over the backup
     * and does nothing when neither exists. It raises the buy count, resets scale-out counters and
     * level data as configured, computes a new average, posts and logs the buy, clears stop and
     * take-profit state, then saves both copies.
     */
    public static void processBuyResult(
            String currencyPair,
            BigDecimal boughtPrice,
            OrderResult result,
            RepositoryService repositoryService,
            StrategyRunnerHelper runnerHelper,
            ActionService actionService,
            MessagingService messagingService) {

        PositionEntity storedPosition = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
        PositionEntity memoryPosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.DCA, currencyPair);

        // The memory copy carries the latest pass data, so it wins over the backup.
        PositionEntity dcaPositionEntity = memoryPosition != null ? memoryPosition : storedPosition;

        if (dcaPositionEntity == null) {
            log.info("No position info was found in the DB. WE are skipping");
            return;
        }

        // The new count drives the scale-out reset checks below.
        dcaPositionEntity.setBoughtTimes(dcaPositionEntity.getBoughtTimes() + 1);
        dcaPositionEntity.setLastBuyOrderNumber(result.getOrderNumber());

        // Scale-out resets are read for the new buy count; when enabled, scale-out tracking starts
        // again from this buy.
        if (runnerHelper.getStrategyReader().getScaleOutTakeProfitResetAfterBuy(TradingFile.DCA, currencyPair, dcaPositionEntity.getBoughtTimes())) {
            dcaPositionEntity.setOriginalAmount(0.0);
            dcaPositionEntity.setScaleoutTimes(0);
        }

        if (runnerHelper.getStrategyReader().getScaleOutStopLossResetAfterBuy(TradingFile.DCA, currencyPair, dcaPositionEntity.getBoughtTimes())) {
            dcaPositionEntity.setSlOriginalAmount(0.0);
            dcaPositionEntity.setSlScaleoutTimes(0);
        }

        // Level progress from earlier buys is discarded after a fill.
        dcaPositionEntity.clearStrategyLevelData();

        // The filled amount is the sum of all resulting trades, so a buy filled in several trades
        // counts in full.
        double totalAmount = result.getResultingTrades().stream().mapToDouble(resultingTrades -> resultingTrades.getAmount().doubleValue()).sum();
        double cost = Util.roundCurrency(EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), boughtPrice, BigDecimal.ZERO, BigDecimal.ZERO, dcaPositionEntity.getConversionFactor()).doubleValue());
        // Weights both prices by amount. For example, holding 2 at 50 and buying 2 at 40 gives (80
        // + 100) / 4 = 45.
        double weightedAvgPrice = (boughtPrice.doubleValue() * totalAmount) + (dcaPositionEntity.getAvgPrice() * dcaPositionEntity.getTotalAmount());
        double newAvrPrice = weightedAvgPrice / (totalAmount + dcaPositionEntity.getTotalAmount());

        // The calculator carries the new average price, but only this fill's amount and cost.
        AverageCalculator newBuyAverageCalculator = AverageCalculator.generate(newAvrPrice, totalAmount, cost, dcaPositionEntity.isCrossMargin(), dcaPositionEntity.getLeverage());
        log.info("{} -- New Average Price {} -- NP: {}/{} -- OP: {}/{}", currencyPair, newAvrPrice, boughtPrice, totalAmount, dcaPositionEntity.getAvgPrice(), dcaPositionEntity.getTotalAmount());

        PositionHistoryEntity boughtPosition = new PositionHistoryEntity();
        boughtPosition.setHistoryType(PositionHistoryType.BUY_HISTORY);
        boughtPosition.setCurrencyPair(dcaPositionEntity.getCurrencyPair());
        // Order-book profit is reported when above zero; otherwise plain profit is used.
        boughtPosition.setProfit(dcaPositionEntity.getOrderbookProfit() > 0.0 ? dcaPositionEntity.getOrderbookProfit() : dcaPositionEntity.getProfit());
        boughtPosition.setOrderbookProfit(dcaPositionEntity.getOrderbookProfit());
        boughtPosition.setBuyStrategies(dcaPositionEntity.getBuyStrategies());
        boughtPosition.setCurrentPrice(boughtPrice.doubleValue());
        boughtPosition.setAverageCalculator(newBuyAverageCalculator);
        boughtPosition.setBoughtTimes(dcaPositionEntity.getBoughtTimes());
        boughtPosition.setLastBuyOrderNumber(dcaPositionEntity.getLastBuyOrderNumber());
        boughtPosition.setVolume(dcaPositionEntity.getVolume());
        boughtPosition.setNegativeConversionFactor(dcaPositionEntity.getNegativeConversionFactor());
        boughtPosition.setPositiveConversionFactor(dcaPositionEntity.getPositiveConversionFactor());

        messagingService.postBuyOrder(MessagingPlatform.ALL, boughtPosition);
        // Reads the date of the first resulting trade, so the result needs at least one trade.
        runnerHelper.logBuy("DCA", boughtPosition, result.getResultingTrades().get(0).getDate());

        // Updates the reversal with this buy's cost, then clears stoploss, trailing and
        // take-profit state so they start over from the new average.
        actionService.doReversalUpdateRebuy(currencyPair, cost);
        EvmeRoService.clearTrailingStoplossData(currencyPair);
        EvmeRoService.clearStoplossData(currencyPair);
        EvmeRoService.clearTakeProfitWaiting(currencyPair);
        EvmeRoService.clearTakeProfitSafetyData(currencyPair);
        runnerHelper.clearTSLTPSPendingData(currencyPair, "TSL", true);
        runnerHelper.clearTSLTPSPendingData(currencyPair, "SL", true);
        runnerHelper.clearTSLTPSPendingData(currencyPair, "TPS", true);

        // Saves both the memory and the backup copy.
        repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.DCA, dcaPositionEntity);
        repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, dcaPositionEntity);
    }

    /**
     * Returns true when the balance is below the cost, or on a forex exchange when the margin is.
     * Equal amounts pass: a balance of 100 against a cost of 100 returns false.
     */
    private boolean minBuyBalanceReached(double btcBalance, double doubleDownCost) {
        // is there enough balance to buy???
        if (btcBalance < doubleDownCost) {
            return true;
        } else if (EvmeRoService.isForexExchange() && evmeRoService.getMarginAvailable() < doubleDownCost) {
            return true;
        }
        return false;
    }

    /**
     * A max of 0 or less means unlimited. For example, a max of 5 with 5 buys returns true.
     */
    private boolean maxBuyTimesReached(String currencyPair, PositionEntity dcaPositionEntity) {
        int boughTimes = dcaPositionEntity.getBoughtTimes();
        int maxTimes = runnerHelper.getStrategyReader().getMaxBuyTimes(currencyPair);
        return maxTimes > 0 && boughTimes >= maxTimes;
    }

    /**
     * Non-dynamic form: a max cost of 0 means no limit.
     */
    private boolean maxCostReached(double maxCost, double valueAfterDCA) {
        return maxCostReached(maxCost, valueAfterDCA, false);
    }

    /**
     * A non-finite or negative max cost counts as reached, and so does 0 when dynamic. Otherwise a
     * positive max is reached once the value after the buy meets it. For example, a max of 100
     * with 100 after the buy returns true, and 99.9 returns false.
     */
    private boolean maxCostReached(double maxCost, double valueAfterDCA, boolean dynamicMaxCost) {
        if (!Double.isFinite(maxCost) || maxCost < 0 || (dynamicMaxCost && maxCost == 0)) {
            return true;
        }
        return maxCost > 0 && valueAfterDCA >= maxCost;
    }

    /**
     * Static setter, so the change applies to every instance and the next pass's gating.
     */
    public static void setDcaInitialized(boolean dcaInitialized) {
        DCAStrategyRunner.dcaInitialized = dcaInitialized;
    }

    public static void setDcaIsStarted(boolean dcaIsStarted) {
        DCAStrategyRunner.dcaIsStarted = dcaIsStarted;
    }
}
