/*
 * Evaluates the configured trading strategies of one currency pair letter by letter and writes
 * each verdict into maps and lists that the caller owns. The buy and sell loops read each letter's
 * strategy, value, limit and direction through the strategy reader. They compute an indicator
 * value or a reference price through StrategyCalculations, repository history or shared StaticUtil
 * maps. They record a StrategyDataEntity, the current value, the trigger value and a boolean under
 * the letter. Every loop tags its calculations with a random cache code and clears that code once
 * the letters are done. The formula and variable loops gather formula text and evaluated variable
 * values into StaticUtil maps keyed by pair and trading file.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.GlobalStrategyBuyResult;
import com.evmero.bot.models.GlobalStrategySellResult;
import com.evmero.bot.models.StrategyCalculationData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.StrategyDirection;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.Num;

/**
 * A Spring bean whose only state is the five injected collaborators; per-pair data arrives through
 * the arguments and the shared StaticUtil and EvmeRoService statics.
 */
@Component
public class StrategiesLoopRunner {

    /**
     * Every warning here goes through LogUtil.cachedLog with a key and a count. Its boolean result
     * gates EvmeRoService.addNotification, so a notification is raised only when cachedLog reports
     * that it logged.
     */
    private static final Logger log = LogManager.getLogger(StrategiesLoopRunner.class);

    private EvmeRoService evmeRoService;
    private StrategyRunnerHelper runnerHelper;
    private StrategyCalculations strategyCalculations;
    private AppPropertiesUtil appPropertiesUtil;
    private Util util;

    /**
     * Constructor injection. The loops use all five collaborators: the reader and helpers for
     * strategy data, appPropertiesUtil for holding time and slippage, and util for the time zone
     * offset.
     */
    @Autowired
    public StrategiesLoopRunner(EvmeRoService evmeRoService,
                                StrategyRunnerHelper runnerHelper,
                                StrategyCalculations strategyCalculations,
                                AppPropertiesUtil appPropertiesUtil,
                                Util util) {
        this.evmeRoService = evmeRoService;
        this.runnerHelper = runnerHelper;
        this.strategyCalculations = strategyCalculations;
        this.appPropertiesUtil = appPropertiesUtil;
        this.util = util;
    }

    /**
     * Overload for callers that need neither priority handling nor a single-letter filter. It
     * forwards with priorityEnabled false and doOnlyLetter null, so every configured letter is
     * evaluated and the cache code never gets the websocket suffix.
     */
    public GlobalStrategyBuyResult buyStrategiesLoop(TradingFile tradingFile,
                                                     String letterPrefix,
                                                     String strategyLevelFormula,
                                                     int strategyLevel,
                                                     String currencyPair,
                                                     int boughtTimes,
                                                     Ticker ticker,
                                                     ILogBuyPosition positionEntity,
                                                     AverageCalculator averageCalculator,
                                                     Map<String, Boolean> buyNowMap,
                                                     Map<String, Double> strategyTriggers,
                                                     Map<String, Double> strategyValues,
                                                     Map<String, WaitUntilData> strategytLevelWaitUntilMap,
                                                     List<StrategyDataEntity> strategyDataEntityList,
                                                     RepositoryService repositoryService) {
        return buyStrategiesLoop(false, tradingFile, null, letterPrefix, strategyLevelFormula, strategyLevel, currencyPair, boughtTimes, ticker, positionEntity, averageCalculator, buyNowMap, strategyTriggers, strategyValues, strategytLevelWaitUntilMap, strategyDataEntityList, repositoryService);
    }

    /**
     * Evaluates every configured buy letter for one pair. It returns the collected signals and
     * whether any letter is DISABLED. buyNowMap gets the boolean per letter, strategyValues the
     * raw current value, strategyTriggers the entry value, and strategyDataEntityList one entity
     * per evaluated letter. Letters without configuration or with an unknown strategy pair are
     * skipped and write nothing. positionEntity and averageCalculator are read only by
     * position-based strategies. strategytLevelWaitUntilMap carries WAITXCANDLES state between
     * calls.
     */
    public GlobalStrategyBuyResult buyStrategiesLoop(boolean priorityEnabled,
                                                     TradingFile tradingFile,
                                                     String doOnlyLetter,
                                                     String letterPrefix,
                                                     String strategyLevelFormula,
                                                     int strategyLevel,
                                                     String currencyPair,
                                                     int boughtTimes,
                                                     Ticker ticker,
                                                     ILogBuyPosition positionEntity,
                                                     AverageCalculator averageCalculator,
                                                     Map<String, Boolean> buyNowMap,
                                                     Map<String, Double> strategyTriggers,
                                                     Map<String, Double> strategyValues,
                                                     Map<String, WaitUntilData> strategytLevelWaitUntilMap,
                                                     List<StrategyDataEntity> strategyDataEntityList,
                                                     RepositoryService repositoryService) {

        // Holds the signal entities of positive SIGNAL letters; it is handed back inside
        // GlobalStrategyBuyResult.
        final List<TradeSignalEntity> signals = new ArrayList<>();
        boolean usingDisabled = false;
        // One random 20-character tag for the whole call. Every calculation in this call receives
        // it, and removeAllCacheByName is called with it after the letter loop.
        String uniqueCacheCode = RandomStringUtils.randomAlphanumeric(20);
        // True during the first ten minutes after the recorded start time, because uptime plus 10
        // minutes still lies after now. Example: started at t and now t+7 minutes gives t+10 after
        // t+7, so true; at t+11 it is false.
        boolean justStarted = evmeRoService.getUpTime().plusMinutes(10).isAfter(Util.getDateTime());

        // Letters come from the shared EvmeRoService list, so entities are appended to
        // strategyDataEntityList in that list's order.
        for (String l : EvmeRoService.strategyLetters) {

            // The filter compares the bare letter, before the prefix is added, and ignores case. A
            // blank doOnlyLetter turns the filter off.
            if (StringUtils.isNotBlank(doOnlyLetter) && !l.equalsIgnoreCase(doOnlyLetter)) {
                continue;
            }

            //mark the cache code to ignore websocket data on the first pass right after startup
            if (priorityEnabled && StaticUtil.totalPasses < 1 && justStarted) {
                // The suffixed tag is what every later calculation in this call and the final
                // removeAllCacheByName receive, so both use the same altered key.
                uniqueCacheCode = uniqueCacheCode + "- ignoreWebsocket";
            }

            TradeStrategyHolder buyStrategyHolder;
            // The prefixed letter is the key for every configuration lookup below and for all four
            // output maps.
            String letter = letterPrefix + l;

            // With the GLOBAL_ prefix, the existence check and the holder come from the global
            // lookups. Direction, value, limit and buy-on-first-signal still go through the
            // per-file, per-pair lookups with the same prefixed letter.
            if (letterPrefix.equals("GLOBAL_")) {
                if (runnerHelper.getStrategyReader().getGlobalStrategyValue(letter) == null) {
                    continue;
                }
                buyStrategyHolder = runnerHelper.getStrategyReader().getGlobalStrategy(letter);
            } else {
                // A null configured value means this letter is not set for the file, pair and
                // bought count, so it is skipped with no entity and no map entries.
                if (runnerHelper.getStrategyReader().getBuyStrategyValue(tradingFile, currencyPair, letter, boughtTimes) == null) {
                    continue;
                }
                buyStrategyHolder = runnerHelper.getStrategyReader().getBuyStrategy(tradingFile, currencyPair, letter, boughtTimes);
            }

            // Direction, value and limit are read once here. Several cases overwrite the local
            // copies, for example turning -999.0 into 0, without changing the configuration.
            StrategyDirection buyStrategyDirection = runnerHelper.getStrategyReader().getBuyStrategyDirection(tradingFile, buyStrategyHolder.getStrategy(), currencyPair, letter, boughtTimes);
            double buyValue = runnerHelper.getStrategyReader().getBuyValue(tradingFile, currencyPair, letter, boughtTimes);
            double buyValueLimit = runnerHelper.getStrategyReader().getBuyValueLimit(tradingFile, currencyPair, letter, boughtTimes);
            // These flags and the offset are parsed from the label rather than from the strategy
            // enum, so two letters with the same strategy can differ in candle source and offset.
            boolean onlyClosedCandles = strategyCalculations.isOnlyClosedCandles(buyStrategyHolder.getStrategyLabel());
            boolean heikinAshiCandles = strategyCalculations.isHeikinAshi(buyStrategyHolder.getStrategyLabel());
            boolean actualValue = strategyCalculations.isActualValue(buyStrategyHolder.getStrategyLabel());
            int offset = strategyCalculations.getOffset(buyStrategyHolder.getStrategyLabel(), true);

            // The display name joins the letter and the strategy's display name; cases that reject
            // the strategy rename it later. Entry value and limit start as the configured numbers,
            // and price-based cases replace them with derived prices.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, letter + ": " + buyStrategyHolder.getStrategyDisplayName(), buyStrategyHolder.getStrategy());
            strategyDataEntity.setOnlyClosedCandles(onlyClosedCandles);
            strategyDataEntity.setHeikinAshiCandles(heikinAshiCandles);
            strategyDataEntity.setEntryValue(buyValue);
            strategyDataEntity.setEntryValueLimit(buyValueLimit);
            // The stored offset is the larger of the label offset and the holder offset. The
            // calculations below are called with the holder offset only.
            strategyDataEntity.setOffset(Math.max(offset, buyStrategyHolder.getOffset()));
            // getDecimals starts from the entity's current decimals. After the switch,
            // actual-value and LAST price strategies overwrite it with the pair precision.
            strategyDataEntity.setDecimals(strategyCalculations.getDecimals(strategyDataEntity.getDecimals(), buyStrategyHolder.getStrategy(), buyStrategyHolder.getStrategyLabel()));
            strategyDataEntity.setLetter(letter);

            // The indicator reads the traded pair by default. A strategy pair on the holder swaps
            // both the ticker and the pair name used for indicator data.
            Ticker indicatorTicker = ticker;
            String indicatorCurrencyPair = currencyPair;

            if (StringUtils.isNotBlank(buyStrategyHolder.getPair())) {
                indicatorCurrencyPair = buyStrategyHolder.getPair();
                // The other pair's ticker comes from the live ticker map. A missing entry leaves
                // the letter without data.
                indicatorTicker = evmeRoService.getTickers().get(indicatorCurrencyPair);
                if (indicatorTicker == null) {
                    // No warning is raised until more than three passes have run (totalPasses
                    // above 3). In every case the letter is skipped and writes nothing to the
                    // output maps.
                    if (StaticUtil.totalPasses > 3) {
                        String message = "Buy Strategy pair " + indicatorCurrencyPair + " does not exist";
                        if (LogUtil.cachedLog("BUYINVALIDINDICATORPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }
                    continue;
                }
            }

            StrategyResult strategyResult;
            // Each case sets strategyResult and may fill the entity's current value, entry value
            // and name. Any strategy not listed falls to the default and yields FALSE.
            switch (buyStrategyHolder.getStrategy()) {
                // A DISABLED letter always evaluates FALSE. It still sets usingDisabled, which
                // goes back to the caller, and it still produces an entity and map entries.
                case DISABLED: {
                    strategyResult = StrategyResult.FALSE;
                    usingDisabled = true;
                    break;
                }
                case PROFITPERCENTAGE: {
                    // A differing strategy pair is only reported, not rejected. The live path
                    // below prices with the indicator ticker's ask, while the closed-candle path
                    // reads the traded pair.
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // In the PAIRS file this strategy needs an average calculator. Without one the
                    // letter is renamed INCORRECT and evaluates FALSE.
                    if (tradingFile.equals(TradingFile.PAIRS) && averageCalculator == null) {
                        strategyResult = StrategyResult.FALSE;
                        buyStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + buyStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    // A zero threshold passes without computing any profit. Example: buy value 0
                    // gives TRUE at once whatever the position's profit.
                    if (buyValue == 0) {
                        strategyResult = StrategyResult.TRUE;
                        break;
                    }

                    // Live profit compares the average price with the indicator ticker's lowest
                    // ask, including fee and leverage, through the helper's instance method.
                    double lastProfit = runnerHelper.calculateProfitInstance(averageCalculator.getAvgPrice().doubleValue(), indicatorTicker.getLowestAsk().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());

                    // With closed candles only, the live profit is replaced by profit at the last
                    // closed candle's close price. The result stays FALSE unless that close is a
                    // number and the candle closed after the last buy. Example: last buy at 10:05
                    // and last close at 10:00 gives FALSE until a later candle closes.
                    if (onlyClosedCandles) {
                        Pair<Num, LocalDateTime> value = strategyCalculations.getProfitPercentageValue(buyStrategyHolder.getStrategyLabel(), currencyPair, buyStrategyHolder.getOffset(), uniqueCacheCode);

                        Num closePrice = value.getKey();
                        LocalDateTime closeDate = value.getValue();

                        strategyResult = StrategyResult.FALSE;
                        if (!closePrice.isNaN() && averageCalculator.getLastBoughtDate() != null && closeDate.isAfter(averageCalculator.getLastBoughtDate())) {
                            lastProfit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), closePrice.doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
                            strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(lastProfit), buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                        }

                    } else {
                        strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(lastProfit), buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    }
                    break;
                }
                case FIXEDPRICE: {
                    // The fixed price comes from the generic calculation with the holder offset
                    // and a zero extra value. The displayed current value is set from it after the
                    // check.
                    Num price = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                    strategyResult = strategyCalculations.isBuyPositive(price, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    strategyDataEntity.setCurrentValue(price.doubleValue());
                    break;
                }
                case LASTDCABUY: {
                    // In the PAIRS file this strategy is not evaluated: it is renamed INCORRECT
                    // and yields FALSE.
                    if (tradingFile.equals(TradingFile.PAIRS)) {
                        strategyResult = StrategyResult.FALSE;
                        buyStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + buyStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    // When this flag is true, the EQ price path below runs after the history
                    // lookup and can override its price. When false, only the DCA history is used.
                    boolean useEQPrice = strategyCalculations.isLastDCABuySkipEQ(buyStrategyHolder.getStrategyLabel());

                    // The average price is the starting reference. It stays in use when there is
                    // at most one buy, or when no DCA history row has a non-zero price.
                    double lastDCAPrice = averageCalculator.getAvgPrice().doubleValue();
                    double lastDCAPriceLimit = 0;

                    List<PositionHistoryEntity> historyDCABuys = Collections.emptyList();

                    // With more than one buy, the newest DCA row of the buy history, sorted by
                    // last bought date descending, supplies the reference; a zero price there is
                    // ignored. Example: DCA rows priced 95 (newer) and 98 give 95.
                    if (boughtTimes > 1) {
                        Stream<PositionHistoryEntity> buysStream = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY, currencyPair).stream().filter(e -> StringUtils.equalsIgnoreCase(e.getType(), "DCA"));
                        historyDCABuys = buysStream.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder())).collect(Collectors.toList());

                        if (historyDCABuys.size() > 0) {
                            double currentPrice = historyDCABuys.get(0).getCurrentPrice();
                            if (currentPrice != 0) {
                                lastDCAPrice = currentPrice;
                            }
                        }
                    }

                    if (useEQPrice) {
                        // getOrDefault does not insert the fresh holder into the shared map. When
                        // no holder exists for pair, file and SELL, the removal below has no
                        // lasting effect; when one exists, the shared holder is changed.
                        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + tradingFile.name() + StrategyType.SELL.name(), new FormulaDataHolder());

                        // A pair listed in eqResetData loses its stored EQPRICE here, so the
                        // unsold-buy fallback below decides the price.
                        if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                            formulaDataHolder.getExtraData().remove("EQPRICE");
                        }

                        double eqPrice = 0;

                        if (formulaDataHolder.getExtraData().containsKey("EQPRICE") && !formulaDataHolder.getExtraData().containsKey("REMOVEEQPRICE")) {
                            eqPrice = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQPRICE"));

                            if (eqPrice > 0) {
                                lastDCAPrice = eqPrice;
                            }
                        }

                        // Without a usable EQ price, the newest unsold buy since the position's
                        // first buy date, ordered by last bought date descending, gives the
                        // reference. If there is none, the earlier reference stays. positionEntity
                        // and its first bought date must be non-null on this path.
                        if (eqPrice == 0) {
                            long firstBoughtDate = positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
                            String order = "last_bought_date desc";
                            boolean partialSellAllowed = runnerHelper.getStrategyReader().equalizeStrategyAllowPartialSell(currencyPair);
                            Map<String, BigDecimal> soldOrders = StaticUtil.getSoldEqOrdersMap(currencyPair, firstBoughtDate, repositoryService);
                            PositionHistoryEntity positionHistoryEntity = StaticUtil.getUnsoldBuys(currencyPair, firstBoughtDate, order, partialSellAllowed, 0, true, soldOrders, evmeRoService).findFirst().orElse(null);

                            if (positionHistoryEntity != null) {
                                lastDCAPrice = positionHistoryEntity.getCurrentPrice();
                            }
                        }
                    }

                    // A configured value of exactly -999.0 becomes 0, so no percentage shift is
                    // applied to the reference price.
                    buyValue = buyValue == -999.0 ? 0 : buyValue;

                    // The limit is taken from the unshifted reference, before the value shifts it.
                    // Example: reference 100 with limit -5 and value -2 gives a limit of 95 and a
                    // trigger of 98.
                    if (buyValueLimit != 0) {
                        lastDCAPriceLimit = lastDCAPrice * (1 + buyValueLimit / 100);
                    }

                    if (buyValue != 0) {
                        lastDCAPrice *= 1 + buyValue / 100;
                    }

                    // The direction follows the trading side instead of the configuration: DOWN
                    // for long, UP when shorting.
                    StrategyDirection direction = StrategyDirection.DOWN;
                    if (EvmeRoService.isShorting()) {
                        direction = StrategyDirection.UP;
                    }
                    strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(indicatorTicker.getLowestAsk()), lastDCAPrice, lastDCAPriceLimit, strategyDataEntity, direction, buyStrategyHolder.isHighBand());
                    // Current and entry values are set after the check, so the display shows the
                    // ask and the adjusted trigger rather than the configured percentage.
                    strategyDataEntity.setCurrentValue(indicatorTicker.getLowestAsk().doubleValue());
                    strategyDataEntity.setEntryValue(lastDCAPrice);
                    break;
                }
                case LASTSELL: {
                    // The newest sell of this pair by sold date supplies the reference. An empty
                    // history or a zero price leaves it at 0, which keeps the letter FALSE below.
                    List<PositionHistoryEntity> historySells = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, currencyPair).stream().sorted(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder())).collect(Collectors.toList());

                    double lastSellPrice = 0;
                    double lastSellPriceLimit = 0;

                    if (historySells.size() > 0) {
                        double currentPrice = historySells.get(0).getCurrentPrice();
                        if (currentPrice != 0) {
                            lastSellPrice = currentPrice;
                        }
                    }

                    buyValue = buyValue == -999.0 ? 0 : buyValue;

                    // Same -999.0 handling and limit-before-shift order as LASTDCABUY, but with
                    // the configured direction. Example: last sell 50 with value -4 and limit -10
                    // gives trigger 48 and limit 45.
                    if (buyValueLimit != 0) {
                        lastSellPriceLimit = lastSellPrice * (1 + buyValueLimit / 100);
                    }

                    if (buyValue != 0) {
                        lastSellPrice *= 1 + buyValue / 100;
                    }

                    strategyResult = StrategyResult.FALSE;

                    // Without a last sell price nothing is compared and the result stays FALSE,
                    // while the entity still shows the ask and a zero entry.
                    if (lastSellPrice != 0) {
                        strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(indicatorTicker.getLowestAsk()), lastSellPrice, lastSellPriceLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    }
                    strategyDataEntity.setCurrentValue(indicatorTicker.getLowestAsk().doubleValue());
                    strategyDataEntity.setEntryValue(lastSellPrice);
                    break;
                }
                case LASTPENDING: {
                    // A final copy is needed because the lambda below cannot capture the
                    // reassigned local variable.
                    String finalIndicatorCurrencyPair2 = indicatorCurrencyPair;
                    // Pending history is filtered by the indicator pair, not the traded pair. The
                    // newest row by date gives the average price of its linked position history.
                    List<PendingOrderHistoryEntity> pendingHistory = repositoryService.getAllPendingHistoryData().stream().filter(e -> StringUtils.equalsIgnoreCase(e.getCurrencyPair(), finalIndicatorCurrencyPair2)).sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.reverseOrder())).collect(Collectors.toList());

                    double lastAvgPrice = 0;
                    double lastAvgPriceLimit = 0;

                    if (pendingHistory.size() > 0) {
                        double avgPrice = pendingHistory.get(0).getPositionHistoryEntity().getAvgPrice();
                        if (avgPrice != 0) {
                            lastAvgPrice = avgPrice;
                        }
                    }

                    buyValue = buyValue == -999.0 ? 0 : buyValue;

                    // Limit and shift follow the LASTSELL pattern: the limit comes from the
                    // unshifted average, the trigger is shifted by the value percent, and a zero
                    // average leaves FALSE.
                    if (buyValueLimit != 0) {
                        lastAvgPriceLimit = lastAvgPrice * (1 + buyValueLimit / 100);
                    }

                    if (buyValue != 0) {
                        lastAvgPrice *= 1 + buyValue / 100;
                    }

                    strategyResult = StrategyResult.FALSE;

                    if (lastAvgPrice != 0) {
                        strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(indicatorTicker.getLowestAsk()), lastAvgPrice, lastAvgPriceLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    }
                    strategyDataEntity.setCurrentValue(indicatorTicker.getLowestAsk().doubleValue());
                    strategyDataEntity.setEntryValue(lastAvgPrice);
                    break;
                }
                case SMAGAIN:
                case SMASPREAD:
                case EMAGAIN:
                case EMASPREAD:
                case DEMAGAIN:
                case DEMASPREAD:
                case HMAGAIN:
                case HMASPREAD:
                case TEMAGAIN:
                case TEMASPREAD:
                case WMAGAIN:
                case WMASPREAD:
                case VWMAGAIN:
                case VWMASPREAD:
                case SMMAGAIN:
                case SMMASPREAD: {
                    // All moving-average gain and spread variants share one calculation that
                    // receives the strategy enum to choose the average type and mode. The entity
                    // is passed in, so no current value is set here.
                    strategyResult = strategyCalculations.isXMABuyPositive(buyStrategyHolder.getStrategy(), buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand(), buyStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case SMACROSS:
                case EMACROSS:
                case DEMACROSS:
                case HMACROSS:
                case TEMACROSS:
                case WMACROSS:
                case VWMACROSS:
                case SMMACROSS: {
                    // Cross variants use a separate method that also receives the entity; this
                    // case writes only the result.
                    strategyResult = strategyCalculations.isXMACrossBuyPositive(buyStrategyHolder.getStrategy(), buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand(), buyStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case COMBIMAGAIN: {
                    // Gain and spread share one combined-average method, told apart by the
                    // boolean: false here for gain, true in the next case for spread.
                    strategyResult = strategyCalculations.isCombiMABuyPositive(buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, buyValue, buyValueLimit, false, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand(), buyStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case COMBIMASPREAD: {
                    strategyResult = strategyCalculations.isCombiMABuyPositive(buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, buyValue, buyValueLimit, true, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand(), buyStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case COMBIMACROSS: {
                    strategyResult = strategyCalculations.isCombiMACrossBuyPositive(buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand(), buyStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case STOCHRSICROSS: {
                    // The stochastic RSI cross has its own method; like the other cross cases it
                    // gets the configured value and limit unchanged.
                    strategyResult = strategyCalculations.isTVStochRSICROSSBuyPositive(buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand(), buyStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case MVWAPPERCENTAGE:
                case VWAPPERCENTAGE:
                case CHANGEPERCENTAGE:
                case LOWATRBAND:
                case HIGHATRBAND:
                case LOWKELTNERCHANNEL:
                case HIGHKELTNERCHANNEL:
                case FUNDINGRATE:
                case MACD:
                case MACDPERCENTAGE:
                case OBV:
                case PDHIGH:
                case PDCLOSE:
                case PDOPEN:
                case PDLOW:
                case CANDLE:
                case SMALINE:
                case EMALINE:
                case DEMALINE:
                case HMALINE:
                case TEMALINE:
                case WMALINE:
                case VWMALINE:
                case SMMALINE:
                case LOWBB:
                case HIGHBB:
                case ATRPERCENTAGE:
                case RSI:
                case MFI:
                case ADX:
                case PARABOLICSAR:
                case DEMARKREVERSAL:
                case PIVOTPOINT:
                case FIBONACCIREVERSAL:
                case LINEARREGRESSION:
                case STOCHRSIK:
                case STOCHRSID:
                case BBWIDTH:
                case STOCH:
                case BTCDOMINANCE:
                case CCI:
                case KDJ:
                case VOLUMEOSCILLATOR: {
                    // These indicators share one pattern: the generic calculation produces a
                    // single number, which is compared with value, limit, configured direction and
                    // band. The entity is handed to isBuyPositive instead of being filled here.
                    Num changeValue = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();
                    strategyResult = strategyCalculations.isBuyPositive(changeValue, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    break;
                }
                case RANGEFILTER : {
                    // RANGEFILTER passes only when its output exactly equals the configured value.
                    // Example: value 1 is TRUE when the filter returns 1.0 and FALSE for 0 or -1.
                    // A NaN output is displayed as 0 and never matches.
                    Num rangeValue = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();
                    strategyDataEntity.setEntryValue(buyValue);
                    strategyDataEntity.setCurrentValue(rangeValue.isNaN() ? 0.0 : rangeValue.doubleValue());
                    strategyResult = rangeValue.doubleValue() == buyValue ? StrategyResult.TRUE : StrategyResult.FALSE;
                    break;
                }
                case CIPHERTWISTER : {
                    // The label's return value picks the mode: SIGNAL compares exactly, like
                    // RANGEFILTER, and any other return value uses the threshold check.
                    String returnValue = strategyCalculations.getStrategyReturnValue(buyStrategyHolder.getStrategyLabel());
                    Num cipherValue = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                    if (returnValue.equalsIgnoreCase("SIGNAL")) {
                        strategyDataEntity.setEntryValue(buyValue);
                        strategyDataEntity.setCurrentValue(cipherValue.isNaN() ? 0.0 : cipherValue.doubleValue());
                        strategyResult = cipherValue.doubleValue() == buyValue ? StrategyResult.TRUE : StrategyResult.FALSE;
                    } else {
                        strategyResult = strategyCalculations.isBuyPositive(cipherValue, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    }
                    break;
                }
                case SIGNAL: {
                    // The signal is looked up for the indicator pair and checked against its
                    // ticker. When a signal exists and the result is not FALSE_LBLM, its client
                    // name is appended to the display name.
                    TradeSignalEntity signal = strategyCalculations.getBuySignal(buyStrategyHolder.getStrategyLabel(), indicatorCurrencyPair);
                    strategyResult = strategyCalculations.isBuySignalPositive(signal, indicatorTicker, strategyDataEntity, buyStrategyHolder);

                    if (signal != null && !strategyResult.equals(StrategyResult.FALSE_LBLM)) {
                        strategyDataEntity.setName(strategyDataEntity.getName() + "-" + signal.getClientName());
                    }
                    // Only positive signals are collected, and not when the label marks the signal
                    // as expire-only. The list goes back to the caller with the result.
                    if (strategyResult.getBoolean() && !strategyCalculations.isSignalOnlyExpires(buyStrategyHolder.getStrategyLabel())) {
                        signals.add(signal);
                    }
                    break;
                }
                case WAITXCANDLES: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // Wait state is keyed by traded pair plus label, so two letters with the same
                    // label on one pair share one entry.
                    WaitUntilData waitUntilData = strategytLevelWaitUntilMap.get(currencyPair + buyStrategyHolder.getStrategyLabel());

                    // The configured value is truncated to whole candles; 3.7 waits for 3.
                    Optional<WaitUntilData> waitValue = strategyCalculations.getWaitXCandlesValue(buyStrategyHolder.getStrategyLabel(), currencyPair, (long) buyValue, buyStrategyHolder.getOffset(), uniqueCacheCode);
                    strategyResult = StrategyResult.FALSE;

                    // Nothing passes unless a wait value is available and a strategy level formula
                    // is set. Otherwise the result is FALSE and the entity keeps the configured
                    // entry value.
                    if (waitValue.isPresent() && StringUtils.isNotBlank(strategyLevelFormula)) {
                        // A stored wait is replaced when none exists or when the configured count
                        // differs from the one it was made with. Changing the setting therefore
                        // restarts the wait.
                        if (waitUntilData == null || waitUntilData.getOriginalBuyValue() != buyValue) {
                            waitUntilData = waitValue.get();
                            strategytLevelWaitUntilMap.put(currencyPair + buyStrategyHolder.getStrategyLabel(), waitUntilData);
                        }

                        // The displayed value is the number of candles already waited: configured
                        // count minus candles still remaining. Example: wait-until 10000, current
                        // open 7000 and period 1000 leave 3 candles; with value 5 the display
                        // shows 2.
                        long currentValue = (waitUntilData.getWaitUntil() - waitValue.get().getCurrentOpen()) / waitValue.get().getPeriod();
                        currentValue = (long) buyValue - currentValue;

                        // TRUE once the current time passes the stored wait-until time; the candle
                        // count above only feeds the display.
                        strategyResult = waitValue.get().getCurrentTime() > waitUntilData.getWaitUntil() ? StrategyResult.TRUE : StrategyResult.FALSE;

                        strategyDataEntity.setCurrentValue(currentValue);
                        strategyDataEntity.setEntryValue(buyValue);
                    }
                    break;
                }
                case LIQPRICE: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // The liquidation price comes from the position entity here; the sell loop
                    // reads it from the average calculator. A price on the wrong side of the
                    // average is set to 0: above it for long, below it for short.
                    double liqPrice = positionEntity.getLiqPrice();

                    if (!EvmeRoService.isShorting() && liqPrice > averageCalculator.getAvgPrice().doubleValue()) {
                        liqPrice = 0;
                    } else if (EvmeRoService.isShorting() && liqPrice < averageCalculator.getAvgPrice().doubleValue()) {
                        liqPrice = 0;
                    }

                    double liqPriceLimit = 0;
                    // diff is the distance from the average to the liquidation price, so value and
                    // limit are percentages of that distance. Example: average 100 and liquidation
                    // 80 give diff 20; value 10 gives trigger 82 and limit 25 gives 85.
                    double diff = Math.abs(liqPrice - averageCalculator.getAvgPrice().doubleValue());

                    buyValue = buyValue == -999.0 ? 0 : buyValue;
                    strategyResult = StrategyResult.FALSE;

                    if (liqPrice != 0) {
                        if (buyValueLimit != 0) {
                            liqPriceLimit = liqPrice + (diff * (buyValueLimit / 100));
                        }

                        if (buyValue != 0) {
                            liqPrice = liqPrice + (diff * (buyValue / 100));
                        }

                        // The check runs with DOWN and is repeated with UP when shorting, so the
                        // side-specific result is the one kept. The configured direction is not
                        // used in this case.
                        strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(indicatorTicker.getLowestAsk()), liqPrice, liqPriceLimit, strategyDataEntity, StrategyDirection.DOWN, buyStrategyHolder.isHighBand());

                        if (EvmeRoService.isShorting()) {
                            strategyResult = strategyCalculations.isBuyPositive(PTDoubleNum.valueOf(indicatorTicker.getLowestAsk()), liqPrice, liqPriceLimit, strategyDataEntity, StrategyDirection.UP, buyStrategyHolder.isHighBand());
                        }

                        strategyDataEntity.setCurrentValue(indicatorTicker.getLowestAsk().doubleValue());
                        strategyDataEntity.setEntryValue(liqPrice);
                    }
                    break;
                }
                case CROSSOVER:
                case CROSSUNDER:
                {
                    // The configured value goes into the calculation itself, and the result is
                    // TRUE only when the calculated value equals 1.
                    StrategyCalculationData sc = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), buyValue, uniqueCacheCode);
                    strategyResult = sc.getCalculatedValue().equals(PTDoubleNum.valueOf(1)) ? StrategyResult.TRUE : StrategyResult.FALSE;
                    strategyDataEntity.setCurrentValue(0.0);
                    strategyDataEntity.setEntryValue(0.0);

                    String positive;
                    // When the third calculated value is non-zero, the info line lists both series
                    // and their previous values. Otherwise it shows one series, its previous value
                    // and the configured entry. Current and entry values are set to 0, so only the
                    // info line carries details.
                    if(!BigDecimal.ZERO.equals(sc.getValue3()))
                    {
                        positive = String.format(Locale.US, "Result: %s -- F: %s -- S: %s -- PF: %s -- PS: %s", strategyResult.getBoolean(), sc.getValue1(), sc.getValue2(), sc.getValue3(), sc.getValue4());
                    }else {
                        positive = String.format(Locale.US, "Result: %s -- F: %s -- PF: %s -- Entry: %s", strategyResult.getBoolean(), sc.getValue1(), sc.getValue2(), buyValue);
                    }
                    strategyDataEntity.setExtraInfo(positive);
                    break;
                }
                case HOLDINGTIME: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // In the PAIRS file holding time is not evaluated: the letter is renamed
                    // INCORRECT and yields FALSE.
                    if (tradingFile.equals(TradingFile.PAIRS)) {
                        strategyResult = StrategyResult.FALSE;
                        buyStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + buyStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    // The reference date is the last buy, or the first buy when the label's return
                    // value is FIRSTBOUGHTDATE and that date is set.
                    String holdingReturnValue = strategyCalculations.getStrategyReturnValue(buyStrategyHolder.getStrategyLabel());
                    LocalDateTime dateToUse = averageCalculator.getLastBoughtDate();

                    if (StringUtils.equalsIgnoreCase(holdingReturnValue, "FIRSTBOUGHTDATE") && positionEntity.getFirstBoughtDate() != null) {
                        dateToUse = positionEntity.getFirstBoughtDate();
                    }

                    // A reference date before the configured activation epoch never passes.
                    // Otherwise the result is TRUE once the date is older than the value in
                    // minutes, truncated to int. Example: value 90.5 and a buy 95 minutes ago
                    // gives TRUE. The display shows minutes held.
                    if (dateToUse != null && appPropertiesUtil.getHoldingtimeStrategyActivated() <= dateToUse.toEpochSecond(ZoneOffset.UTC)) {
                        LocalDateTime xMinutesAgo = Util.getDateTime().minusMinutes((int) buyValue);

                        strategyResult = dateToUse.isBefore(xMinutesAgo) ? StrategyResult.TRUE : StrategyResult.FALSE;
                        strategyDataEntity.setCurrentValue(StaticUtil.secondsToMinutes(ChronoUnit.SECONDS.between(dateToUse, Util.getDateTime())));
                    } else {
                        strategyResult = StrategyResult.FALSE;
                    }
                    break;
                }
                case TIMEOFDAY: {
                    // The raw strings are read because from and to times are converted by Util,
                    // not used as plain numbers; both must be present.
                    String rawValue = runnerHelper.getStrategyReader().getBuyValueRaw(tradingFile, currencyPair, letter, boughtTimes);
                    String rawValueLimit = runnerHelper.getStrategyReader().getBuyValueLimitRaw(tradingFile, currencyPair, letter, boughtTimes);

                    if (rawValue == null || rawValueLimit == null) {
                        String message = "BOTH value and value_limit need to be set for TIMEOFDAY strategy";
                        if (LogUtil.cachedLog("INVALITIMEOFDAY", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                        strategyResult = StrategyResult.FALSE;
                        break;
                    }

                    // ALL must appear at the start of both bounds or of neither. A mismatch is
                    // reported and the letter is FALSE.
                    if ((rawValue.startsWith("ALL") && !rawValueLimit.startsWith("ALL")) || (!rawValue.startsWith("ALL") && rawValueLimit.startsWith("ALL"))) {
                        String message = "BOTH value and value_limit need to start with ALL when using ALL";
                        if (LogUtil.cachedLog("INVALITIMEOFDAY", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                        strategyResult = StrategyResult.FALSE;
                        break;
                    }

                    // The current UTC time is moved to the configured offset, given in seconds,
                    // before conversion. The ALL flag from the raw value is also passed to the
                    // conversion of the current time.
                    OffsetDateTime timeWithOffset = Util.getDateTime().atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
                    int fromTime = Util.convertFromTimeOfDay(rawValue);
                    int toTime = Util.convertFromTimeOfDay(rawValueLimit);

                    int currentTime = Util.convertToTimeOfDayInt(timeWithOffset, rawValue.contains("ALL"));

                    // Current time, from and to are checked through isBuyPositive, with from as
                    // the value, to as the limit and the configured direction.
                    strategyResult = strategyCalculations.isBuyPositive(Double.valueOf(currentTime), Double.valueOf(fromTime), Double.valueOf(toTime), strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    break;
                }
                case PLVARIABLE: {
                    // In this case the result is FALSE on every path; it only fills the entity's
                    // current value from the position's buy level price map.
                    strategyResult = StrategyResult.FALSE;

                    // It needs a strategy level of at least 1, a position and a label starting
                    // with PL; otherwise it stops with no current value.
                    if (strategyLevel < 1 || positionEntity == null) {
                        break;
                    }

                    String label = buyStrategyHolder.getStrategyLabel();

                    if (!StringUtils.startsWith(label, "PL")) {
                        break;
                    }

                    Map<String, String> searchList = new LinkedHashMap<>();
                    // formatPLData fills searchList with replacement pairs, kept in insertion
                    // order by the LinkedHashMap, and reports a result type. Only GOOD continues.
                    ExpressionResult temp = strategyCalculations.formatPLData(strategyLevel, positionEntity.getBuyStrategyLevelPriceMap(), label, searchList);

                    if (!temp.getType().equals(ExpressionResultType.GOOD)) {
                        break;
                    }

                    // All keys of searchList are replaced in the label in one replaceEach call. A
                    // result of true or false is not displayed; any other text is parsed as a
                    // number, and unparseable text becomes 0.
                    String result = StringUtils.replaceEach(label, searchList.keySet().toArray(new String[0]), searchList.values().toArray(new String[0]));

                    if (!result.equalsIgnoreCase("true") && !result.equalsIgnoreCase("false")) {
                        strategyDataEntity.setCurrentValue(NumberUtils.toDouble(result));
                    }
                    break;
                }
                case SQUEEZEMOMENTUM: {
                    strategyResult = StrategyResult.FALSE;

                    // SQUEEZE compares exactly against the configured value, showing NaN as 0.
                    // HISTOGRAM uses the threshold check. Any other return value leaves FALSE and
                    // computes nothing.
                    String returnValue = strategyCalculations.getStrategyReturnValue(buyStrategyHolder.getStrategyLabel());
                    if ("SQUEEZE".equalsIgnoreCase(returnValue)) {
                        final Num squeezeValue = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                        strategyDataEntity.setEntryValue(buyValue);
                        strategyDataEntity.setCurrentValue(squeezeValue.isNaN() ? 0.0 : squeezeValue.doubleValue());
                        strategyResult = squeezeValue.doubleValue() == buyValue ? StrategyResult.TRUE : StrategyResult.FALSE;
                        break;
                    } else if ("HISTOGRAM".equalsIgnoreCase(returnValue)) {
                        final Num squeezeValue = strategyCalculations.getTradeStrategyValue(buyStrategyHolder, indicatorCurrencyPair, indicatorTicker, buyStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                        strategyResult = strategyCalculations.isBuyPositive(squeezeValue, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    }
                    break;
                }
                case LOWESTPERCENTAGE: {
                    // In the PAIRS file this strategy is renamed INCORRECT and yields FALSE.
                    if (tradingFile.equals(TradingFile.PAIRS)) {
                        strategyResult = StrategyResult.FALSE;
                        buyStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + buyStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    double lpValue = 0;
                    // Only DCA maps to the DCA log type; every other trading file reads the PAIRS
                    // in-memory positions.
                    MemoryPositionLogType memoryPositionLogType = tradingFile.equals(TradingFile.DCA) ? MemoryPositionLogType.DCA : MemoryPositionLogType.PAIRS;
                    // The loop looks for the lowest profit among in-memory positions of that type,
                    // starting from 0. With no positions the compared value is 0.
                    for (PositionEntity tmpPositionEntity : repositoryService.getAllMemoryPositionsByLogType(memoryPositionLogType)) {
                        if (lpValue == 0 || tmpPositionEntity.getProfit() < lpValue) {
                            lpValue = tmpPositionEntity.getProfit();
                        }
                    }
                    strategyResult = strategyCalculations.isBuyPositive(lpValue, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    break;
                }
                case HIGHESTPERCENTAGE: {
                    // Same PAIRS rejection as LOWESTPERCENTAGE.
                    if (tradingFile.equals(TradingFile.PAIRS)) {
                        strategyResult = StrategyResult.FALSE;
                        buyStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + buyStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    double hpValue = 0;
                    MemoryPositionLogType memoryPositionLogType = tradingFile.equals(TradingFile.DCA) ? MemoryPositionLogType.DCA : MemoryPositionLogType.PAIRS;
                    // Mirror of the previous case, looking for the highest profit; with no
                    // positions the compared value is 0.
                    for (PositionEntity tmpPositionEntity : repositoryService.getAllMemoryPositionsByLogType(memoryPositionLogType)) {
                        if (hpValue == 0 || tmpPositionEntity.getProfit() > hpValue) {
                            hpValue = tmpPositionEntity.getProfit();
                        }
                    }
                    strategyResult = strategyCalculations.isBuyPositive(hpValue, buyValue, buyValueLimit, strategyDataEntity, buyStrategyDirection, buyStrategyHolder.isHighBand());
                    break;
                }
                default: {
                    strategyResult = StrategyResult.FALSE; //defensive default
                    break;
                }
            }

            // Buy-on-first-signal is looked up with the indicator pair, not the traded pair. When
            // it is set, the helper's return value replaces the result.
            boolean buyOnFirstSignal = runnerHelper.getStrategyReader().getBuyOnFirstSignal(tradingFile, indicatorCurrencyPair, letter, boughtTimes);

            if (buyOnFirstSignal) {
                strategyResult = runnerHelper.checkBuyOnFirstSignal(tradingFile, indicatorCurrencyPair, strategyDataEntity, buyStrategyHolder.getStrategy(), strategyResult);
            }

            // Only the boolean of the final result is stored, on the entity and in buyNowMap.
            strategyDataEntity.setStrategyResult(strategyResult.getBoolean());

            // For actual-value labels and the three LAST price strategies, displayed decimals
            // follow the indicator pair's price precision, or 8 when it is unknown.
            if (actualValue || strategyDataEntity.getTradeStrategy().equals(TradeStrategy.LASTDCABUY) || strategyDataEntity.getTradeStrategy().equals(TradeStrategy.LASTPENDING) || strategyDataEntity.getTradeStrategy().equals(TradeStrategy.LASTSELL)) {
                strategyDataEntity.setDecimals(StaticUtil.pairPrecision.getOrDefault(indicatorCurrencyPair, 8));
            }

            // The caller's collections are extended and keyed by letter. A letter's earlier values
            // are overwritten, and skipped letters are neither added nor removed.
            strategyDataEntityList.add(strategyDataEntity);
            strategyValues.put(letter, strategyDataEntity.getRawCurrentValue());
            strategyTriggers.put(letter, strategyDataEntity.getEntryValue());

            buyNowMap.put(letter, strategyResult.getBoolean());
        }

        //fill the ticker percent change from the CHANGEPERCENTAGE value
        if (EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO) ||
                EvmeRoService.getActiveExchange().equals(Exchanges.KRAKENSPOT))
        {
            // Runs once after the loop for these two exchanges only, using the traded pair and
            // this call's tag, before the tag is cleared. The percentage goes through
            // fixDoubleValue and is then divided by 100, so 3.5 becomes 0.035.
            Num value = strategyCalculations.getChangePercentageValue(TradeStrategy.CHANGEPERCENTAGE.name(), currencyPair, 0, uniqueCacheCode);
            ticker.setPercentChange(BigDecimal.valueOf(DoubleUtil.fixDoubleValue(value.doubleValue()) / 100));
        }

        // Called once per loop with this call's tag; every tagged calculation must come before
        // this call.
        repositoryService.removeAllCacheByName(uniqueCacheCode, true);

        // Only the signals and the disabled flag are returned; everything else was written into
        // the caller's collections.
        return new GlobalStrategyBuyResult(signals, usingDisabled);
    }

    /**
     * Sell counterpart of the buy loop. It has no letter filter, no priority handling and no
     * GLOBAL_ branch, takes live profit from workingProfit, and can raise the GAIN threshold from
     * a REBUY reversal entry. Each letter's verdict is the boolean sellNow, written to sellNowMap.
     * strategyResult is only set by cases whose calculation returns a StrategyResult.
     */
    public GlobalStrategySellResult sellStrategiesLoop(TradingFile tradingFile,
                                                       String letterPrefix,
                                                       String strategyLevelFormula,
                                                       int strategyLevel,
                                                       String currencyPair,
                                                       double workingProfit,
                                                       double workingPrice,
                                                       int boughtTimes,
                                                       Ticker ticker,
                                                       PositionEntity positionEntity,
                                                       AverageCalculator averageCalculator,
                                                       Map<String, Boolean> sellNowMap,
                                                       Map<String, Double> strategyTriggers,
                                                       Map<String, Double> strategyValues,
                                                       Map<String, WaitUntilData> strategytLevelWaitUntilMap,
                                                       List<StrategyDataEntity> strategyDataEntityList,
                                                       Map<String, ReversalPositionEntity> reversalPairs,
                                                       RepositoryService repositoryService) {

        final List<TradeSignalEntity> signals = new ArrayList<>();
        // Same per-call cache tag as the buy loop, without the startup websocket suffix.
        String uniqueCacheCode = RandomStringUtils.randomAlphanumeric(20);
        boolean usingDisabled = false;

        for (String l : EvmeRoService.strategyLetters) {
            String letter = letterPrefix + l;

            // Letters without a configured sell value are skipped. The prefix only changes the
            // letter used for lookups; there is no separate global lookup here.
            if (runnerHelper.getStrategyReader().getSellStrategyValue(tradingFile, currencyPair, letter, boughtTimes) == null) {
                continue;
            }

            // Starts null and is assigned only by cases that return a StrategyResult; sellNow is
            // what gets stored.
            StrategyResult strategyResult = null;
            TradeStrategyHolder sellStrategyHolder = runnerHelper.getStrategyReader().getSellStrategy(tradingFile, currencyPair, letter, boughtTimes);
            StrategyDirection sellStrategyDirection = runnerHelper.getStrategyReader().getSellStrategyDirection(tradingFile, sellStrategyHolder.getStrategy(), currencyPair, letter, boughtTimes);
            double sellValue = runnerHelper.getStrategyReader().getSellValue(tradingFile, currencyPair, letter, boughtTimes);
            double sellValueLimit = runnerHelper.getStrategyReader().getSellValueLimit(tradingFile, currencyPair, letter, boughtTimes);
            boolean onlyClosedCandles = strategyCalculations.isOnlyClosedCandles(sellStrategyHolder.getStrategyLabel());
            boolean heikinAshiCandles = strategyCalculations.isHeikinAshi(sellStrategyHolder.getStrategyLabel());
            boolean actualValue = strategyCalculations.isActualValue(sellStrategyHolder.getStrategyLabel());
            int offset = strategyCalculations.getOffset(sellStrategyHolder.getStrategyLabel(), true);

            Ticker indicatorTicker = ticker;
            String indicatorCurrencyPair = currencyPair;

            // Same strategy-pair handling as the buy loop. A missing ticker skips the letter
            // before its entity is even created.
            if (StringUtils.isNotBlank(sellStrategyHolder.getPair())) {
                indicatorCurrencyPair = sellStrategyHolder.getPair();
                indicatorTicker = evmeRoService.getTickers().get(indicatorCurrencyPair);
                if (indicatorTicker == null) {
                    if (StaticUtil.totalPasses > 3) {
                        String message = "Sell Strategy pair " + indicatorCurrencyPair + " does not exist";
                        if (LogUtil.cachedLog("SELLINVALIDINDICATORPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }
                    continue;
                }
            }

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, letter + ": " + sellStrategyHolder.getStrategyDisplayName(), sellStrategyHolder.getStrategy());
            // Entry value and limit start as the configured numbers; several cases overwrite them
            // with derived prices or times.
            strategyDataEntity.setEntryValue(sellValue);
            strategyDataEntity.setEntryValueLimit(sellValueLimit);
            strategyDataEntity.setOnlyClosedCandles(onlyClosedCandles);
            strategyDataEntity.setHeikinAshiCandles(heikinAshiCandles);
            strategyDataEntity.setOffset(Math.max(offset, sellStrategyHolder.getOffset()));
            strategyDataEntity.setDecimals(strategyCalculations.getDecimals(strategyDataEntity.getDecimals(), sellStrategyHolder.getStrategy(), sellStrategyHolder.getStrategyLabel()));
            strategyDataEntity.setLetter(letter);

            boolean sellNow;
            switch (sellStrategyHolder.getStrategy()) {
                case DISABLED: {
                    // As in the buy loop: the result is false and usingDisabled goes back to the
                    // caller.
                    usingDisabled = true;
                    sellNow = false;
                    break;
                }
                case PROFITPERCENTAGE: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // The caller's workingProfit is the live profit. With closed candles only, it
                    // is replaced by profit at the last closed candle's close, and the result
                    // stays false unless that candle closed after the last buy. Offset 0 is passed
                    // here, not the holder offset. The display shows whichever profit was used.
                    double lastProfit = workingProfit;

                    if (onlyClosedCandles) {
                        Pair<Num, LocalDateTime> value = strategyCalculations.getProfitPercentageValue(sellStrategyHolder.getStrategyLabel(), currencyPair, 0, uniqueCacheCode);

                        Num closePrice = value.getKey();
                        LocalDateTime closeDate = value.getValue();

                        sellNow = false;
                        if (!closePrice.isNaN() && averageCalculator.getLastBoughtDate() != null && closeDate.isAfter(averageCalculator.getLastBoughtDate())) {
                            lastProfit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), closePrice.doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
                            sellNow = strategyCalculations.isSellPositive(PTDoubleNum.valueOf(lastProfit), sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                        }

                    } else {
                        sellNow = strategyCalculations.isSellPositive(PTDoubleNum.valueOf(lastProfit), sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                    }
                    strategyDataEntity.setCurrentValue(lastProfit);
                    break;
                }
                case FIXEDPRICE:
                case MVWAPPERCENTAGE:
                case VWAPPERCENTAGE:
                case CHANGEPERCENTAGE:
                case LOWATRBAND:
                case HIGHATRBAND:
                case LOWKELTNERCHANNEL:
                case HIGHKELTNERCHANNEL:
                case FUNDINGRATE:
                case MACD:
                case MACDPERCENTAGE:
                case OBV:
                case PDHIGH:
                case PDCLOSE:
                case PDOPEN:
                case PDLOW:
                case CANDLE:
                case SMALINE:
                case EMALINE:
                case DEMALINE:
                case HMALINE:
                case TEMALINE:
                case WMALINE:
                case VWMALINE:
                case SMMALINE:
                case LOWBB:
                case HIGHBB:
                case ATRPERCENTAGE:
                case RSI:
                case MFI:
                case ADX:
                case PARABOLICSAR:
                case DEMARKREVERSAL:
                case PIVOTPOINT:
                case FIBONACCIREVERSAL:
                case LINEARREGRESSION:
                case STOCHRSIK:
                case STOCHRSID:
                case BBWIDTH:
                case STOCH:
                case BTCDOMINANCE:
                case CCI:
                case KDJ:
                case VOLUMEOSCILLATOR: {
                    // Same generic value path as the buy loop, with FIXEDPRICE in the group. The
                    // current value is set here because isSellPositive does not receive the
                    // entity.
                    Num value = strategyCalculations.getTradeStrategyValue(sellStrategyHolder, indicatorCurrencyPair, indicatorTicker, sellStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();
                    sellNow = strategyCalculations.isSellPositive(value, sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                    strategyDataEntity.setCurrentValue(value.doubleValue());
                    break;
                }
                case LASTDCABUY: {
                    if (tradingFile.equals(TradingFile.PAIRS)) {
                        sellNow = false;
                        sellStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + sellStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    // Unlike the buy loop, history and EQ price are alternatives: this flag
                    // selects exactly one path, and each can leave the average price in place.
                    boolean useEQPrice = strategyCalculations.isLastDCABuySkipEQ(sellStrategyHolder.getStrategyLabel());

                    double lastDCAPrice = averageCalculator.getAvgPrice().doubleValue();
                    double lastDCAPriceLimit = 0;

                    List<PositionHistoryEntity> historyDCABuys = Collections.emptyList();

                    if(!useEQPrice)
                    {
                        // With more than one buy, the newest DCA row with a non-zero price
                        // replaces the average price.
                        if (boughtTimes > 1) {
                            Stream<PositionHistoryEntity> buysStream = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY, currencyPair).stream().filter(e -> StringUtils.equalsIgnoreCase(e.getType(), "DCA"));
                            historyDCABuys = buysStream.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder())).collect(Collectors.toList());

                            if (historyDCABuys.size() > 0) {
                                double currentPrice = historyDCABuys.get(0).getCurrentPrice();
                                if (currentPrice != 0) {
                                    lastDCAPrice = currentPrice;
                                }
                            }
                        }
                    }else
                    {
                        // Same shared-holder and reset handling as on the buy side. The fallback
                        // reads positionEntity's first bought date, so a position is required on
                        // this path.
                        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + tradingFile.name() + StrategyType.SELL.name(), new FormulaDataHolder());

                        if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                            formulaDataHolder.getExtraData().remove("EQPRICE");
                        }

                        double eqPrice = 0;

                        if (formulaDataHolder.getExtraData().containsKey("EQPRICE") && !formulaDataHolder.getExtraData().containsKey("REMOVEEQPRICE")) {
                            eqPrice = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQPRICE"));

                            if (eqPrice > 0) {
                                lastDCAPrice = eqPrice;
                            }
                        }

                        if (eqPrice == 0) {
                            long firstBoughtDate = positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
                            String order = "last_bought_date desc";
                            boolean partialSellAllowed = runnerHelper.getStrategyReader().equalizeStrategyAllowPartialSell(currencyPair);
                            Map<String, BigDecimal> soldOrders = StaticUtil.getSoldEqOrdersMap(currencyPair, firstBoughtDate, repositoryService);
                            PositionHistoryEntity positionHistoryEntity = StaticUtil.getUnsoldBuys(currencyPair, firstBoughtDate, order, partialSellAllowed, 0, true, soldOrders, evmeRoService).findFirst().orElse(null);

                            if (positionHistoryEntity != null) {
                                lastDCAPrice = positionHistoryEntity.getCurrentPrice();
                            }
                        }
                    }

                    // The sell sentinel is +999.0, while the buy side uses -999.0; it means no
                    // percentage shift. Example: reference 100 with value 3 and limit 6 gives
                    // trigger 103 and limit 106.
                    sellValue = sellValue == 999.0 ? 0 : sellValue;

                    if (sellValueLimit != 0) {
                        lastDCAPriceLimit = lastDCAPrice * (1 + sellValueLimit / 100);
                    }

                    if (sellValue != 0) {
                        lastDCAPrice *= 1 + sellValue / 100;
                    }

                    // The direction follows the side, mirrored from the buy loop: UP for long,
                    // DOWN when shorting. The compared price is still the lowest ask.
                    StrategyDirection direction = StrategyDirection.UP;
                    if (EvmeRoService.isShorting()) {
                        direction = StrategyDirection.DOWN;
                    }
                    sellNow = strategyCalculations.isSellPositive(PTDoubleNum.valueOf(indicatorTicker.getLowestAsk()), lastDCAPrice, lastDCAPriceLimit, sellStrategyHolder.getStrategy(), direction, sellStrategyHolder.isHighBand());
                    strategyDataEntity.setCurrentValue(indicatorTicker.getLowestAsk().doubleValue());
                    strategyDataEntity.setEntryValue(lastDCAPrice);
                    break;
                }
                case SMAGAIN:
                case SMASPREAD:
                case EMAGAIN:
                case EMASPREAD:
                case DEMAGAIN:
                case DEMASPREAD:
                case HMAGAIN:
                case HMASPREAD:
                case TEMAGAIN:
                case TEMASPREAD:
                case WMAGAIN:
                case WMASPREAD:
                case VWMAGAIN:
                case VWMASPREAD:
                case SMMAGAIN:
                case SMMASPREAD: {
                    // Gain and spread variants receive the whole holder and the entity; the method
                    // returns a boolean directly.
                    sellNow = strategyCalculations.isXMASellPositive(sellStrategyHolder, indicatorCurrencyPair, sellValue, sellValueLimit, strategyDataEntity, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand(), sellStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case SMACROSS:
                case EMACROSS:
                case DEMACROSS:
                case HMACROSS:
                case TEMACROSS:
                case WMACROSS:
                case VWMACROSS:
                case SMMACROSS: {
                    // Cross methods return a StrategyResult, whose boolean becomes sellNow.
                    strategyResult = strategyCalculations.isXMACrossSellPositive(sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand(), sellStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, sellValue, sellValueLimit, strategyDataEntity, sellStrategyHolder.getOffset(), uniqueCacheCode);
                    sellNow = strategyResult.getBoolean();
                    break;
                }
                case COMBIMAGAIN:
                case COMBIMASPREAD: {
                    // Unlike the buy loop, gain and spread share one call here; the strategy enum
                    // passed along tells them apart.
                    sellNow = strategyCalculations.isCombiMASellPositive(sellStrategyHolder, indicatorCurrencyPair, sellValue, sellValueLimit, strategyDataEntity, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand(), sellStrategyHolder.getOffset(), uniqueCacheCode);
                    break;
                }
                case COMBIMACROSS: {
                    strategyResult = strategyCalculations.isCombiMACrossSellPositive(sellStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, sellValue, sellValueLimit, strategyDataEntity, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand(), sellStrategyHolder.getOffset(), uniqueCacheCode);
                    sellNow = strategyResult.getBoolean();
                    break;
                }
                case STOCHRSICROSS: {
                    strategyResult = strategyCalculations.isTVStochRSICROSSSellPositive(sellStrategyHolder.getStrategyLabel(), indicatorCurrencyPair, sellValue, sellValueLimit, strategyDataEntity, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand(), sellStrategyHolder.getOffset(), uniqueCacheCode);
                    sellNow = strategyResult.getBoolean();
                    break;
                }
                case RANGEFILTER : {
                    Num rangeValue = strategyCalculations.getTradeStrategyValue(sellStrategyHolder, indicatorCurrencyPair, indicatorTicker, sellStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();
                    // Exact match only. The current value is passed on without the NaN-to-0
                    // mapping the buy side uses.
                    sellNow = rangeValue.doubleValue() == sellValue;
                    strategyDataEntity.setCurrentValue(rangeValue.doubleValue());
                    break;
                }
                case CIPHERTWISTER : {
                    // Same two modes as on the buy side; in both, the calculated value is
                    // displayed unchanged.
                    String returnValue = strategyCalculations.getStrategyReturnValue(sellStrategyHolder.getStrategyLabel());
                    Num cipherValue = strategyCalculations.getTradeStrategyValue(sellStrategyHolder, indicatorCurrencyPair, indicatorTicker, sellStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                    if (returnValue.equalsIgnoreCase("SIGNAL")) {
                        sellNow = cipherValue.doubleValue() == sellValue;
                        strategyDataEntity.setCurrentValue(cipherValue.doubleValue());
                    } else {
                        sellNow = strategyCalculations.isSellPositive(cipherValue, sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                        strategyDataEntity.setCurrentValue(cipherValue.doubleValue());
                    }
                    break;
                }
                case SIGNAL: {
                    // Sell signals are looked up for the indicator pair. Naming and collection
                    // follow the same rules as the buy loop.
                    TradeSignalEntity signal = strategyCalculations.getSellSignal(sellStrategyHolder.getStrategyLabel(), indicatorCurrencyPair);
                    strategyResult = strategyCalculations.isSellSignalPositive(signal, indicatorTicker, strategyDataEntity, sellStrategyHolder);

                    if (signal != null && !strategyResult.equals(StrategyResult.FALSE_LBLM)) {
                        strategyDataEntity.setName(strategyDataEntity.getName() + "-" + signal.getClientName());
                    }

                    sellNow = strategyResult.getBoolean();
                    if (sellNow && !strategyCalculations.isSignalOnlyExpires(sellStrategyHolder.getStrategyLabel())) {
                        signals.add(signal);
                    }
                    break;
                }
                case WAITXCANDLES: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    sellNow = false;

                    // Keys are pair plus label, as on the buy side. If the caller passes the same
                    // map to both loops, a buy and a sell letter with the same label use one wait
                    // entry.
                    WaitUntilData waitUntilData = strategytLevelWaitUntilMap.get(currencyPair + sellStrategyHolder.getStrategyLabel());

                    Optional<WaitUntilData> waitValue = strategyCalculations.getWaitXCandlesValue(sellStrategyHolder.getStrategyLabel(), currencyPair, (long) sellValue, sellStrategyHolder.getOffset(), uniqueCacheCode);

                    if (waitValue.isPresent() && StringUtils.isNotBlank(strategyLevelFormula)) {
                        if (waitUntilData == null || waitUntilData.getOriginalBuyValue() != sellValue) {
                            waitUntilData = waitValue.get();
                            strategytLevelWaitUntilMap.put(currencyPair + sellStrategyHolder.getStrategyLabel(), waitUntilData);
                        }

                        // Same arithmetic as the buy side: configured count minus remaining
                        // candles. Example: value 4 with 1 candle remaining shows 3.
                        long currentValue = (waitUntilData.getWaitUntil() - waitValue.get().getCurrentOpen()) / waitValue.get().getPeriod();
                        currentValue = (long) sellValue - currentValue;

                        strategyResult = waitValue.get().getCurrentTime() > waitUntilData.getWaitUntil() ? StrategyResult.TRUE : StrategyResult.FALSE;

                        strategyDataEntity.setCurrentValue(currentValue);
                        strategyDataEntity.setEntryValue(sellValue);

                        sellNow = strategyResult.getBoolean();
                    }
                    break;
                }
                case LIQPRICE: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    sellNow = false;

                    // Here the liquidation price comes from the average calculator. The same
                    // wrong-side zeroing applies, and a zero price leaves false with the
                    // configured entry.
                    double liqPrice = averageCalculator.getLiqPrice().doubleValue();

                    if (!EvmeRoService.isShorting() && liqPrice > averageCalculator.getAvgPrice().doubleValue()) {
                        liqPrice = 0;
                    } else if (EvmeRoService.isShorting() && liqPrice < averageCalculator.getAvgPrice().doubleValue()) {
                        liqPrice = 0;
                    }

                    double liqPriceLimit = 0;
                    double diff = Math.abs(liqPrice - averageCalculator.getAvgPrice().doubleValue());

                    sellValue = sellValue == 999.0 ? 0 : sellValue;

                    if (liqPrice != 0) {
                        if (sellValueLimit != 0) {
                            liqPriceLimit = liqPrice + (diff * (sellValueLimit / 100));
                        }

                        if (sellValue != 0) {
                            liqPrice = liqPrice + (diff * (sellValue / 100));
                        }

                        // The highest bid is compared against the shifted liquidation price, with
                        // DOWN for long and UP when shorting. Example: average 100, liquidation 90
                        // and value 20 give diff 10 and trigger 92.
                        StrategyDirection direction = StrategyDirection.DOWN;
                        if (EvmeRoService.isShorting()) {
                            direction = StrategyDirection.UP;
                        }
                        sellNow = strategyCalculations.isSellPositive(PTDoubleNum.valueOf(indicatorTicker.getHighestBid()), liqPrice, liqPriceLimit, sellStrategyHolder.getStrategy(), direction, sellStrategyHolder.isHighBand());
                        strategyDataEntity.setCurrentValue(indicatorTicker.getHighestBid().doubleValue());
                        strategyDataEntity.setEntryValue(liqPrice);
                    }
                    break;
                }
                case CROSSOVER:
                case CROSSUNDER:
                {
                    // The configured sell value goes into the calculation. The result is true only
                    // when the calculation returns exactly 1, and the info line uses the same two
                    // formats as the buy side.
                    StrategyCalculationData sc = strategyCalculations.getTradeStrategyValue(sellStrategyHolder, indicatorCurrencyPair, indicatorTicker, sellStrategyHolder.getOffset(), sellValue, uniqueCacheCode);
                    sellNow = sc.getCalculatedValue().equals(PTDoubleNum.valueOf(1));

                    String positive;
                    if(!BigDecimal.ZERO.equals(sc.getValue3())) {
                        positive = String.format(Locale.US, "Result: %s -- F: %s -- S: %s -- PF: %s -- PS: %s", sellNow, sc.getValue1(), sc.getValue2(), sc.getValue3(), sc.getValue4());
                    }else{
                        positive = String.format(Locale.US, "Result: %s -- F: %s -- PF: %s -- Entry: %s", sellNow, sc.getValue1(), sc.getValue2(), sellValue);
                    }
                    strategyDataEntity.setExtraInfo(positive);
                    strategyDataEntity.setCurrentValue(0.0);
                    strategyDataEntity.setEntryValue(0.0);
                    break;
                }
                case HOLDINGTIME: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    String holdingReturnValue = strategyCalculations.getStrategyReturnValue(sellStrategyHolder.getStrategyLabel());
                    // Same activation and minutes test as the buy side, but there is no PAIRS
                    // rejection. FIRSTBOUGHTDATE is taken even when the date is null, in which
                    // case the test is skipped and the result is false.
                    LocalDateTime dateToUse = averageCalculator.getLastBoughtDate();

                    if (StringUtils.equalsIgnoreCase(holdingReturnValue, "FIRSTBOUGHTDATE")) {
                        dateToUse = positionEntity.getFirstBoughtDate();
                    }

                    if (dateToUse != null && appPropertiesUtil.getHoldingtimeStrategyActivated() <= dateToUse.toEpochSecond(ZoneOffset.UTC)) {
                        LocalDateTime xMinutesAgo = Util.getDateTime().minusMinutes((int) sellValue);

                        sellNow = dateToUse.isBefore(xMinutesAgo);
                        strategyDataEntity.setCurrentValue(StaticUtil.secondsToMinutes(ChronoUnit.SECONDS.between(dateToUse, Util.getDateTime())));
                    } else {
                        sellNow = false;
                    }
                    break;
                }
                case TIMEOFDAY: {
                    // Same validation and time conversion as on the buy side. Here the entity
                    // receives from, to and current time explicitly, since isSellPositive does not
                    // get the entity.
                    String rawValue = runnerHelper.getStrategyReader().getSellValueRaw(tradingFile, currencyPair, letter, boughtTimes);
                    String rawValueLimit = runnerHelper.getStrategyReader().getSellValueLimitRaw(tradingFile, currencyPair, letter, boughtTimes);

                    if (rawValue == null || rawValueLimit == null) {
                        String message = "BOTH value and value_limit need to be set for TIMEOFDAY strategy";
                        if (LogUtil.cachedLog("INVALITIMEOFDAY", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                        sellNow = false;
                        break;
                    }

                    if ((rawValue.startsWith("ALL") && !rawValueLimit.startsWith("ALL")) || (!rawValue.startsWith("ALL") && rawValueLimit.startsWith("ALL"))) {
                        String message = "BOTH value and value_limit need to start with ALL when using ALL";
                        if (LogUtil.cachedLog("INVALITIMEOFDAY", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                        sellNow = false;
                        break;
                    }

                    OffsetDateTime timeWithOffset = Util.getDateTime().atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
                    int fromTime = Util.convertFromTimeOfDay(rawValue);
                    int toTime = Util.convertFromTimeOfDay(rawValueLimit);

                    int currentTime = Util.convertToTimeOfDayInt(timeWithOffset, rawValue.contains("ALL"));

                    sellNow = strategyCalculations.isSellPositive(Double.valueOf(currentTime), Double.valueOf(fromTime), Double.valueOf(toTime), sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());

                    strategyDataEntity.setEntryValue(fromTime);
                    strategyDataEntity.setEntryValueLimit(toTime);
                    strategyDataEntity.setCurrentValue((double) currentTime);

                    break;
                }
                case PLVARIABLE: {
                    // As on the buy side, sellNow stays false on every path and only the current
                    // value is filled, here from the sell level price map.
                    sellNow = false;

                    if (strategyLevel < 1 || positionEntity == null) {
                        break;
                    }

                    String label = sellStrategyHolder.getStrategyLabel();

                    if (!StringUtils.startsWith(label, "PL")) {
                        break;
                    }

                    Map<String, String> searchList = new LinkedHashMap<>();
                    ExpressionResult temp = strategyCalculations.formatPLData(strategyLevel, positionEntity.getSellStrategyLevelPriceMap(), label, searchList);

                    if (!temp.getType().equals(ExpressionResultType.GOOD)) {
                        break;
                    }

                    String result = StringUtils.replaceEach(label, searchList.keySet().toArray(new String[0]), searchList.values().toArray(new String[0]));

                    if (!result.equalsIgnoreCase("true") && !result.equalsIgnoreCase("false")) {
                        strategyDataEntity.setCurrentValue(NumberUtils.toDouble(result));
                    }
                    break;
                }
                case SQUEEZEMOMENTUM: {
                    // Same modes as on the buy side; an unknown return value leaves sellNow false
                    // and computes nothing.
                    sellNow = false;

                    String returnValue = strategyCalculations.getStrategyReturnValue(sellStrategyHolder.getStrategyLabel());
                    if ("SQUEEZE".equalsIgnoreCase(returnValue)) {
                        final Num squeezeValue = strategyCalculations.getTradeStrategyValue(sellStrategyHolder, indicatorCurrencyPair, indicatorTicker, sellStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                        sellNow = squeezeValue.doubleValue() == sellValue;
                        strategyDataEntity.setCurrentValue(squeezeValue.doubleValue());
                        break;
                    } else if ("HISTOGRAM".equalsIgnoreCase(returnValue)) {
                        final Num squeezeValue = strategyCalculations.getTradeStrategyValue(sellStrategyHolder, indicatorCurrencyPair, indicatorTicker, sellStrategyHolder.getOffset(), 0, uniqueCacheCode).getCalculatedValue();

                        sellNow = strategyCalculations.isSellPositive(squeezeValue, sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                        strategyDataEntity.setCurrentValue(squeezeValue.doubleValue());
                    }
                    break;
                }
                case LOWESTPERCENTAGE: {
                    // No PAIRS rejection on the sell side. The lowest in-memory profit, 0 when
                    // there are no positions, is compared and displayed.
                    double lpValue = 0;
                    MemoryPositionLogType memoryPositionLogType = tradingFile.equals(TradingFile.DCA) ? MemoryPositionLogType.DCA : MemoryPositionLogType.PAIRS;
                    for (PositionEntity tmpPositionEntity : repositoryService.getAllMemoryPositionsByLogType(memoryPositionLogType)) {
                        if (lpValue == 0 || tmpPositionEntity.getProfit() < lpValue) {
                            lpValue = tmpPositionEntity.getProfit();
                        }
                    }
                    sellNow = strategyCalculations.isSellPositive(lpValue, sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                    strategyDataEntity.setCurrentValue(lpValue);
                    break;
                }
                case HIGHESTPERCENTAGE: {
                    // Mirror of the previous case for the highest in-memory profit, 0 when there
                    // are no positions.
                    double hpValue = 0;
                    MemoryPositionLogType memoryPositionLogType = tradingFile.equals(TradingFile.DCA) ? MemoryPositionLogType.DCA : MemoryPositionLogType.PAIRS;
                    for (PositionEntity tmpPositionEntity : repositoryService.getAllMemoryPositionsByLogType(memoryPositionLogType)) {
                        if (hpValue == 0 || tmpPositionEntity.getProfit() > hpValue) {
                            hpValue = tmpPositionEntity.getProfit();
                        }
                    }
                    sellNow = strategyCalculations.isSellPositive(hpValue, sellValue, sellValueLimit, sellStrategyHolder.getStrategy(), sellStrategyDirection, sellStrategyHolder.isHighBand());
                    strategyDataEntity.setCurrentValue(hpValue);
                    break;
                }
                case GAIN: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // A REBUY reversal entry for this pair raises the threshold by its stored gain
                    // profit. Example: value 2 and reversal gain 1.5 need profit of at least 3.5.
                    if (reversalPairs.containsKey(ReversalPositionType.REBUY + "-" + currencyPair)) {
                        ReversalPositionEntity reversalPosition = reversalPairs.get(ReversalPositionType.REBUY + "-" + currencyPair);
                        sellValue += reversalPosition.getReversalGainProfit();
                    }

                    // Profit must reach the threshold, and a non-zero limit adds a strict upper
                    // bound. Example: threshold 3.5 and limit 6 give true for profit 4 and false
                    // for profit 6.
                    sellNow = workingProfit >= sellValue;
                    if (sellNow && sellValueLimit != 0) {
                        sellNow = workingProfit < sellValueLimit;
                    }
                    strategyDataEntity.setEntryValue(sellValue);
                    strategyDataEntity.setCurrentValue(workingProfit);
                    break;
                }
                case EQGAIN: {
                    if (!currencyPair.equalsIgnoreCase(indicatorCurrencyPair)) {
                        String message = "Indicator does not support strategy_pair";
                        if (LogUtil.cachedLog("INVALIDINDICATORFORDIFPAIR", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }

                    // In the PAIRS file EQ gain is renamed INCORRECT and yields false.
                    if (tradingFile.equals(TradingFile.PAIRS)) {
                        sellNow = false;
                        sellStrategyHolder = new TradeStrategyHolder(TradeStrategy.INCORRECT);
                        strategyDataEntity.setName(letter + ": " + sellStrategyHolder.getStrategyDisplayName());
                        break;
                    }

                    // Value and limit are made non-negative, so a configured -2 acts as 2.
                    sellValue = Math.abs(sellValue);
                    sellValueLimit = Math.abs(sellValueLimit);

                    double eqProfit = 0;
                    // Only a stored EQPRICE yields an EQ profit. Without one, or while
                    // REMOVEEQPRICE is set, eqProfit stays 0 and the else branch removes the
                    // REMOVEEQPRICE marker.
                    FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + tradingFile.name() + StrategyType.SELL.name(), new FormulaDataHolder());

                    if (formulaDataHolder != null) {
                        if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                            formulaDataHolder.getExtraData().remove("EQPRICE");
                        }

                        if (formulaDataHolder.getExtraData().containsKey("EQPRICE") && !formulaDataHolder.getExtraData().containsKey("REMOVEEQPRICE")) {
                            double eqPrice = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQPRICE"));
                            double eqLeverage = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQLEVERAGE"));

                            if (eqPrice > 0) {
                                // Profit at the EQ price uses the highest bid, the position fee,
                                // the stored EQLEVERAGE, the shorting and auto-leverage flags and
                                // the DCA sell slippage. The second element of the returned pair
                                // becomes eqProfit.
                                double sellSlippage = runnerHelper.getStrategyReader().sellSlippage(TradingFile.DCA, currencyPair, 0, appPropertiesUtil);
                                Pair<Double, Double> pair = StrategyRunnerHelper.calculateProfit(eqPrice, indicatorTicker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), eqLeverage, EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), sellSlippage);

                                eqProfit = pair.getValue();
                            }
                        } else {
                            formulaDataHolder.getExtraData().remove("REMOVEEQPRICE");
                        }
                    }

                    // Same threshold and optional upper limit as GAIN, applied to the EQ profit.
                    // Example: value 1, limit 3 and EQ profit 2.2 give true.
                    sellNow = eqProfit >= sellValue;
                    if (sellNow && sellValueLimit != 0) {
                        sellNow = eqProfit < sellValueLimit;
                    }
                    strategyDataEntity.setEntryValue(sellValue);
                    strategyDataEntity.setCurrentValue(eqProfit);
                    break;
                }
                default: {
                    sellNow = false;
                    break;
                }
            }

            // Stored on the entity and, below, in sellNowMap under the letter.
            strategyDataEntity.setStrategyResult(sellNow);

            if (actualValue || strategyDataEntity.getTradeStrategy().equals(TradeStrategy.LASTDCABUY) || strategyDataEntity.getTradeStrategy().equals(TradeStrategy.LASTPENDING) || strategyDataEntity.getTradeStrategy().equals(TradeStrategy.LASTSELL)) {
                strategyDataEntity.setDecimals(StaticUtil.pairPrecision.getOrDefault(indicatorCurrencyPair, 8));
            }

            strategyDataEntityList.add(strategyDataEntity);
            strategyValues.put(letter, strategyDataEntity.getRawCurrentValue());
            strategyTriggers.put(letter, strategyDataEntity.getEntryValue());

            sellNowMap.put(letter, sellNow);
        }

        //fill the ticker percent change from the CHANGEPERCENTAGE value
        if (EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            // Only COINBASEPRO here, and the value is divided by 100 without fixDoubleValue.
            // Example: 2.4 becomes 0.024.
            Num value = strategyCalculations.getChangePercentageValue(TradeStrategy.CHANGEPERCENTAGE.name(), currencyPair, 0, uniqueCacheCode);
            ticker.setPercentChange(BigDecimal.valueOf(value.doubleValue() / 100.0d));
        }

        // Clears this call's tag after the last tagged calculation, as in the buy loop.
        repositoryService.removeAllCacheByName(uniqueCacheCode, true);

        return new GlobalStrategySellResult(signals, usingDisabled);
    }

    /**
     * Builds the name-to-text map for one pair and trading file. Each letter with a formula is
     * stored under F plus the letter, and also under its upper-cased label when that label has at
     * least 3 characters. Every formula is wrapped in parentheses. The map replaces any earlier
     * one stored under pair plus file name.
     */
    public void formulasLoop(String currencyPair, TradingFile tradingFile) {
        // Ordering by length and then by text, reversed, makes iteration give longer keys first
        // and equal lengths in reverse alphabetical order. Example: FORMULA, FA and FB iterate as
        // FORMULA, FB, FA. Keys compare equal only when they are the same string.
        Map<String, String> formulaValues = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(e -> e).reversed());
        for (String letter : EvmeRoService.strategyLetters) {

            if (StringUtils.isBlank(runnerHelper.getStrategyReader().getFormulaStrategy(tradingFile, currencyPair, letter))) {
                continue;
            }

            String formulaLabel = runnerHelper.getStrategyReader().getFormulaStrategyLabel(tradingFile, currencyPair, letter);
            String formula = runnerHelper.getStrategyReader().getFormulaStrategy(tradingFile, currencyPair, letter);

            // The F key is stored whatever the label; a too-short label only raises a
            // notification, and the formula stays reachable by its F key.
            formulaValues.put("F" + letter, "(" + formula + ")");

            if (StringUtils.isNotBlank(formulaLabel)) {
                if (formulaLabel.length() < 3) {
                    String message = String.format(Locale.US, "Formula label name %s is too short, min 3 characters required", formulaLabel);
                    if (LogUtil.cachedLog("INVALIDFORMULALABEL", message, 5, log)) {
                        EvmeRoService.addNotification(message);
                    }
                } else {
                    formulaValues.put(formulaLabel.toUpperCase(Locale.ROOT), "(" + formula + ")");
                }
            }
        }

        StaticUtil.formulaStrategyValues.put(currencyPair + tradingFile.name(), formulaValues);
    }

    /**
     * Same map shape as formulasLoop, stored under the fixed key GLOBALFORMULAS. Only labels of at
     * least 3 characters are stored, so a global formula without a label, or with a short one, is
     * missing from the map.
     */
    public void globalFormulasLoop() {
        Map<String, String> formulaValues = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(e -> e).reversed());
        for (String letter : EvmeRoService.strategyLetters) {

            if (StringUtils.isBlank(runnerHelper.getStrategyReader().getGlobalFormulaStrategy(letter))) {
                continue;
            }

            String formulaLabel = runnerHelper.getStrategyReader().getGlobalFormulaStrategyLabel(letter);
            String formula = runnerHelper.getStrategyReader().getGlobalFormulaStrategy(letter);

            if (StringUtils.isNotBlank(formulaLabel)) {
                if (formulaLabel.length() < 3) {
                    String message = String.format(Locale.US, "Global Formula label name %s is too short, min 3 characters required", formulaLabel);
                    if (LogUtil.cachedLog("INVALIDFORMULALABEL", message, 5, log)) {
                        EvmeRoService.addNotification(message);
                    }
                } else {
                    formulaValues.put(formulaLabel.toUpperCase(Locale.ROOT), "(" + formula + ")");
                }
            }
        }

        StaticUtil.formulaStrategyValues.put("GLOBALFORMULAS", formulaValues);
    }

    /**
     * Computes variable values for one pair, trading file and side, and stores them under pair
     * plus file name. It seeds from stored values, checks label uniqueness across both files and
     * sides, gives each label a default of 0, then evaluates the formulas of the requested side
     * and file. A type other than BUY or SELL evaluates nothing but still stores the seeded map.
     */
    public void variablesLoop(String currencyPair, TradingFile tradingFile, String type) {
        Map<String, String> variableValues = new HashMap<>();

        // Seeding merges every stored map whose key contains the pair text, with names
        // upper-cased. When two maps share a name, the one visited later wins.
        for (Map.Entry<String, Map<String, String>> entry : StaticUtil.variableValues.entrySet()) {
            if (entry.getKey().contains(currencyPair)) {
                entry.getValue().forEach((key, value) -> variableValues.put(normalizeVariableName(key), value));
            }
        }

        // Uniqueness and defaults are checked over both PAIRS and DCA, whatever the tradingFile
        // argument is.
        List<TradingFile> tradingFiles = new ArrayList<>();
        tradingFiles.add(TradingFile.PAIRS);
        tradingFiles.add(TradingFile.DCA);

        Set<String> variableNames = new HashSet<>();
        Set<String> errorNames = new HashSet<>();

        // A letter counts in a file only if it has a buy or a sell variable formula there, and
        // then both its buy and sell labels are checked. A name already seen in any file or side,
        // ignoring case, goes into errorNames and is reported. Example: MyVar on buy A in PAIRS
        // and MYVAR on sell B in DCA make MYVAR an error name.
        for (String letter : EvmeRoService.strategyLetters) {

            for (TradingFile tmpTradingFile : tradingFiles) {
                if (StringUtils.isBlank(runnerHelper.getStrategyReader().getBuyVarFormula(tmpTradingFile, currencyPair, letter)) &&
                        StringUtils.isBlank(runnerHelper.getStrategyReader().getSellVarFormula(tmpTradingFile, currencyPair, letter))) {
                    continue;
                }

                String variableName = runnerHelper.getStrategyReader().getBuyVarFormulaLabel(tmpTradingFile, currencyPair, letter);

                if (StringUtils.isNotBlank(variableName)) {
                    String normalizedVariableName = normalizeVariableName(variableName);

                    if (!variableNames.contains(normalizedVariableName)) {
                        variableNames.add(normalizedVariableName);
                    } else {
                        errorNames.add(normalizedVariableName);
                        String message = String.format(Locale.US, "All variable names should be unique. You cannot use %s", variableName);
                        if (LogUtil.cachedLog("VARIABLENAMEINVALID", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }
                }

                variableName = runnerHelper.getStrategyReader().getSellVarFormulaLabel(tmpTradingFile, currencyPair, letter);
                if (StringUtils.isNotBlank(variableName)) {
                    String normalizedVariableName = normalizeVariableName(variableName);

                    if (!variableNames.contains(normalizedVariableName)) {
                        variableNames.add(normalizedVariableName);
                    } else {
                        errorNames.add(normalizedVariableName);
                        String message = String.format(Locale.US, "All variable names should be unique. You cannot use %s", variableName);
                        if (LogUtil.cachedLog("VARIABLENAMEINVALID", message, 1, log)) {
                            EvmeRoService.addNotification(message);
                        }
                    }
                }
            }
        }

        // Each such label gets 0 unless a seeded value exists, so every label has an entry in the
        // stored map even when its own formula is not evaluated in this call.
        for (String letter : EvmeRoService.strategyLetters) {
            String variableName = "";
            for (TradingFile tmpTradingFile : tradingFiles) {
                if (StringUtils.isBlank(runnerHelper.getStrategyReader().getBuyVarFormula(tmpTradingFile, currencyPair, letter)) &&
                        StringUtils.isBlank(runnerHelper.getStrategyReader().getSellVarFormula(tmpTradingFile, currencyPair, letter))) {
                    continue;
                }
                variableName = runnerHelper.getStrategyReader().getBuyVarFormulaLabel(tmpTradingFile, currencyPair, letter);
                if (StringUtils.isNotBlank(variableName) && !variableValues.containsKey(normalizeVariableName(variableName))) {
                    variableValues.put(normalizeVariableName(variableName), "0");
                }

                variableName = runnerHelper.getStrategyReader().getSellVarFormulaLabel(tmpTradingFile, currencyPair, letter);
                if (StringUtils.isNotBlank(variableName) && !variableValues.containsKey(normalizeVariableName(variableName))) {
                    variableValues.put(normalizeVariableName(variableName), "0");
                }
            }
        }

        for (String letter : EvmeRoService.strategyLetters) {
            String variableName = "";
            String variableFormula = "";

            // Only the requested side in the requested file is evaluated; the other side keeps its
            // seeded or default value.
            if (type.equals("BUY")) {
                if (StringUtils.isBlank(runnerHelper.getStrategyReader().getBuyVarFormula(tradingFile, currencyPair, letter))) {
                    continue;
                }
                variableName = runnerHelper.getStrategyReader().getBuyVarFormulaLabel(tradingFile, currencyPair, letter);
                variableFormula = runnerHelper.getStrategyReader().getBuyVarFormula(tradingFile, currencyPair, letter);
            } else if (type.equals("SELL")) {
                if (StringUtils.isBlank(runnerHelper.getStrategyReader().getSellVarFormula(tradingFile, currencyPair, letter))) {
                    continue;
                }
                variableName = runnerHelper.getStrategyReader().getSellVarFormulaLabel(tradingFile, currencyPair, letter);
                variableFormula = runnerHelper.getStrategyReader().getSellVarFormula(tradingFile, currencyPair, letter);
            }

            // A duplicate name is never evaluated and keeps its seeded or default value. Names
            // shorter than 3 characters are reported and skipped as well.
            if (StringUtils.isNotBlank(variableName) && errorNames.contains(normalizeVariableName(variableName))) {
                String message = String.format(Locale.US, "All variable names should be unique. You cannot use %s more than 1 time", variableName);
                if (LogUtil.cachedLog("VARIABLENAMEINVALID", message, 1, log)) {
                    EvmeRoService.addNotification(message);
                }
            } else if (StringUtils.isNotBlank(variableName) && StringUtils.isNotBlank(variableFormula)) {
                if (variableName.length() < 3) {
                    String message = String.format(Locale.US, "Formula label name %s is too short, min 3 characters required", variableName);
                    if (LogUtil.cachedLog("INVALIDFORMULALABEL", message, 5, log)) {
                        EvmeRoService.addNotification(message);
                    }
                } else {
                    // A numeric result is stored as text after fixDoublePrecision with 12, and a
                    // boolean as true or false. Any other result type leaves the earlier value in
                    // place.
                    ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, type, variableFormula);
                    if (result.getType().equals(ExpressionResultType.DOUBLE)) {
                        double calculatedValue = ((Number) result.getResult()).doubleValue();
                        variableValues.put(normalizeVariableName(variableName), DoubleUtil.fixDoublePrecision(calculatedValue, 12));
                    } else if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                        boolean calculatedValue = (boolean) result.getResult();
                        variableValues.put(normalizeVariableName(variableName), Boolean.toString(calculatedValue));
                    }
                }
            }
        }

        // The stored key contains the pair, so the seeding step of a later call for this pair
        // reads these values back.
        StaticUtil.variableValues.put(currencyPair + tradingFile.name(), variableValues);
    }

    /**
     * Every map key in variablesLoop goes through this helper, so names are compared and stored
     * upper-cased with the root locale, independent of the default locale.
     */
    private String normalizeVariableName(String variableName) {
        return variableName.toUpperCase(Locale.ROOT);
    }
}
