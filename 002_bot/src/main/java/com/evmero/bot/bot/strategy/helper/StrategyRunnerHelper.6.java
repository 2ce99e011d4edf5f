package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.interfaces.ILogStrategies;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class StrategyRunnerHelper {

    private final static Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    public Pair<Boolean, BigDecimal> isScaleOutStopLoss(String currencyPair, double profit, TradingFile tradingFile, boolean isPositive, int boughtTimes, Ticker ticker, PositionEntity positionEntity) {
        int scaleoutTimes = positionEntity.getSlScaleoutTimes() + 1;
        String soTargetString = strategyReader.getScaleOutStopLossTrigger(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        double soPortion = strategyReader.getScaleOutStopLossPortion(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        Boolean soTargetReached = null;
        String statsInfo = "";

        if (isPositive) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        // A blank or numeric trigger is a fixed loss percentage: blank parses to 0, which leaves
        // the result null. Any other text is treated as a formula.
        if (StringUtils.isBlank(soTargetString) || NumberUtils.isParsable(soTargetString)) {
            if (Math.abs(NumberUtils.toDouble(soTargetString)) > 0) {
                // The trigger's sign is ignored and always read as a loss, e.g. "5" or "-5" both
                // fire once profit drops below -5.
                soTargetReached = profit < Math.abs(NumberUtils.toDouble(soTargetString)) * -1;
                statsInfo = String.format(Locale.US, "T: %s", Math.abs(NumberUtils.toDouble(soTargetString)) * -1);
            }
        } else {
            String formula = soTargetString;
            if (StringUtils.isNotBlank(formula)) {
                // "P%" is replaced by the current profit before evaluation, so a formula can
                // compare against it directly.
                formula = formula.replace("P%", "" + profit);
                ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, "SELL", formula);
                if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                    soTargetReached = (Boolean) result.getResult();
                    statsInfo = String.format(Locale.US, "F: %s", soTargetString);
                } else if (result.getType().equals(ExpressionResultType.DOUBLE)) {
                    double target = Math.abs(Util.roundPercentage(((Number) result.getResult()).doubleValue()).doubleValue());
                    // A formula that yields zero disables the scale-out instead of firing at
                    // break-even.
                    if (target == 0.0d)
                        return new ImmutablePair<>(false, BigDecimal.ZERO);
                    target *= -1;
                    soTargetReached = profit < target;
                    // Leverage scales only the target shown in stats; the comparison above has
                    // already used the unscaled target.
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        target *= positionEntity.getLeverage().doubleValue();
                    }
                    statsInfo = String.format(Locale.US, "T: %s -- F: %s", Util.roundPercentage(target), soTargetString);
                }
            }
        }

        // Trigger and portion must both be set. With neither set the check stays silent; with only
        // one set, a throttled warning and notification are raised in the final branch.
        if (soTargetReached == null && soPortion == 0.0) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        } else if (soTargetReached != null && soPortion != 0.0) {
            StrategyDataEntity strategyDataSOX = new StrategyDataEntity();
            // The stats name carries the scale-out number, e.g. scale-out 2 gives
            // "STATS-SO2SLFORMULA".
            strategyDataSOX.setName("STATS-" + "SOXSLFORMULA".replace("X", "" + scaleoutTimes));
            strategyDataSOX.setExtraInfo(statsInfo);
            positionEntity.getSellStrategies().add(strategyDataSOX);

            // Stats are recorded even when the trigger is not reached, so the target stays
            // visible.
            if (!soTargetReached)
                return new ImmutablePair<>(false, BigDecimal.ZERO);

            // The portion is taken from the amount held before the first stop-loss scale-out, not
            // from what is left. For example, 100 units at 25% sells 25 each time, capped at the
            // current total.
            double originalAmount = positionEntity.getSlOriginalAmount() == 0 ? positionEntity.getTotalAmount() : positionEntity.getSlOriginalAmount();
            double amount = Math.min((originalAmount / 100) * soPortion, positionEntity.getTotalAmount());
            ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
            // Rounding to lot size happens before the dust checks, so they see the quantity that
            // would really be sold.
            amount = Util.roundQuantityPartialSell(BigDecimal.valueOf(amount), exchangeInfo, ticker.getAmountPrecision()).doubleValue(); //precalculates actual amount

            double restAmount = positionEntity.getTotalAmount() - amount;
            // If the remainder would be dust, the whole position is sold instead of leaving an
            // unsellable rest.
            if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(restAmount), ticker.getHighestBid(), ticker, boughtTimes)) {
                amount = positionEntity.getTotalAmount();
            }

            // This check runs after the amount may have been widened to the full total, so it only
            // blocks when even the final sell amount is dust.
            if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(amount), ticker.getHighestBid(), ticker, boughtTimes)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d STOPLOSS BELOW DUST", scaleoutTimes));
                strategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                return new ImmutablePair<>(false, BigDecimal.ZERO);
            }

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d STOPLOSS", scaleoutTimes));
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);

            // The base amount is saved so later scale-outs use the same reference. Any pending
            // equalize selection is cleared.
            positionEntity.setSlOriginalAmount(originalAmount);
            positionEntity.setEqOrder("");
            positionEntity.setEqLevel(0);

            return new ImmutablePair<>(true, BigDecimalUtil.createBigDecimal(amount));
        } else {
            if(LogUtil.cachedLog("slscaleout", "Both SO stop loss trigger and portion must be set", 5, log)){
                EvmeRoService.addNotification("Both SO stop loss trigger and portion must be set");
            }
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }
    }

    /**
     * Decides whether the equalize sell fires and how much to sell. It works only on a losing
     * position with equalize enabled and a stored equalize price. When check-all-levels is on, the
     * sell maps passed in are changed in place.
     */
    public Pair<Boolean, BigDecimal> isEqualizeStrategy(String currencyPair, boolean isPositive, Ticker ticker, double sellSlippage, PositionEntity positionEntity, Map<String, Boolean> sellNowMap, Map<String, Double> strategyValues, Map<String, Double> strategyTriggers) {
        String eqFormula = strategyReader.equalizeStrategySellFormula(currencyPair);
        double eqPortion = strategyReader.equalizeStrategySellPortion(currencyPair);
        boolean triggered = false;
        double eqPrice = 0.0;
        double eqAmount = 0.0;
        int eqLevel = 0;
        double eqLeverage = 0.0;

        // Equalize state (price, amount, level, leverage) is read from the formula data cached for
        // the pair's DCA sell side. Missing keys leave the defaults at zero.
        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + TradingFile.DCA.name() + "SELL", new FormulaDataHolder());
        if (formulaDataHolder != null) {
            if (formulaDataHolder.getExtraData().containsKey("EQPRICE"))
                eqPrice = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQPRICE"));
            if (formulaDataHolder.getExtraData().containsKey("EQAMOUNT"))
                eqAmount = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQAMOUNT"));
            if (formulaDataHolder.getExtraData().containsKey("EQLEVEL"))
                eqLevel = NumberUtils.toInt(formulaDataHolder.getExtraData().get("EQLEVEL"));
            if (formulaDataHolder.getExtraData().containsKey("EQLEVERAGE"))
                eqLeverage = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQLEVERAGE"));
        }

        // A portion of 0 means sell the whole equalize amount.
        if (eqPortion == 0) {
            eqPortion = 100.0;
        }

        if (!isPositive && strategyReader.equalizeStrategyEnabled(currencyPair)) {
            if (eqPrice != 0.0) {
                if (StringUtils.isBlank(eqFormula))
                    return new ImmutablePair<>(false, BigDecimal.ZERO);

                // Each unsold buy is tried in turn as the equalize order. Gain strategies are
                // re-scored against that buy's price, and the first buy for which the formula is
                // true is picked.
                if (strategyReader.equalizeStrategyCheckAllLevels(currencyPair)) {
                    // Snapshots are taken before the loop so the real values can be restored if no
                    // buy satisfies the formula.
                    Map<String, StrategyDataEntity> backupStrategyData = new HashMap<>();
                    Map<String, Boolean> backupSellNowMap = new HashMap<>(sellNowMap);
                    Map<String, Double> backupStrategyValues = new HashMap<>(strategyValues);
                    Map<String, Double> backupStrategyTriggers = new HashMap<>(strategyTriggers);

                    boolean foundTrueFormula = false;

                    for (StrategyDataEntity strategyDataEntity : getEQGainStrategies(positionEntity)) {
                        backupStrategyData.put(strategyDataEntity.getName(), new StrategyDataEntity(strategyDataEntity));
                    }

                    for (PositionHistoryEntity unsoldBuy : formulaDataHolder.getUnsoldEQOrders()) {
                        double tmpEqPrice = unsoldBuy.getCurrentPrice();
                        for (StrategyDataEntity strategyDataEntity : getEQGainStrategies(positionEntity)) {
                            double eqProfit = StaticUtil.calculateEQGainProfit(tmpEqPrice, eqLeverage, ticker, positionEntity, sellSlippage);
                            boolean sellNow = eqProfit >= strategyDataEntity.getEntryValue();
                            // A non-zero limit makes the condition a band: the profit must be at
                            // least the entry value and below the limit.
                            if (sellNow && strategyDataEntity.getEntryValueLimit() != 0) {
                                sellNow = eqProfit < strategyDataEntity.getEntryValueLimit();
                            }
                            strategyDataEntity.setCurrentValue(eqProfit);
                            sellNowMap.put(strategyDataEntity.getLetter(), sellNow);
                            strategyDataEntity.setStrategyResult(sellNow);
                            strategyValues.put(strategyDataEntity.getLetter(), eqProfit);
                        }
                        // The value maps are pushed into the formula data before evaluation, so
                        // the formula sees this candidate's values.
                        StaticUtil.setValueMaps(strategyTriggers, strategyValues, sellNowMap, formulaDataHolder);
                        triggered = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", eqFormula);
                        if (triggered) {
                            foundTrueFormula = true;

                            BigDecimal soldAmount = formulaDataHolder.getSoldEQOrders().getOrDefault(unsoldBuy.getLastBuyOrderNumber(), BigDecimal.ZERO);
                            // The amount still to equalize is the buy's amount minus what was
                            // already sold against that buy's order number.
                            BigDecimal result = BigDecimal.valueOf(unsoldBuy.getTotalAmount()).subtract(soldAmount);

                            eqPrice = tmpEqPrice;
                            eqAmount = result.doubleValue();
                            eqLevel = unsoldBuy.getBoughtTimes();

                            positionEntity.setEqOrder(unsoldBuy.getLastBuyOrderNumber());
                            positionEntity.setEqLevel(unsoldBuy.getBoughtTimes());

                            // The chosen buy is written back to the cached extra data so the next
                            // run starts from it.
                            formulaDataHolder.getExtraData().put("EQAMOUNT", result.abs().toPlainString());
                            formulaDataHolder.getExtraData().put("EQPRICE", StaticUtil.decimalFormatter.format(unsoldBuy.getCurrentPrice()));
                            formulaDataHolder.getExtraData().put("EQLEVEL", StaticUtil.decimalFormatter.format(unsoldBuy.getBoughtTimes()));
                            formulaDataHolder.getExtraData().put("EQLEVERAGE", StaticUtil.decimalFormatter.format(unsoldBuy.getLeverage().doubleValue()));

                            // Only the first matching buy is used, in the order the unsold orders
                            // are listed.
                            break;
                        }
                    }
                    if (!foundTrueFormula) {
                        // No buy satisfied the formula, so the displayed strategy values and the
                        // formula maps are reset to their state before the loop.
                        for (StrategyDataEntity strategyDataEntity : getEQGainStrategies(positionEntity)) {
                            strategyDataEntity.setCurrentValue(backupStrategyData.get(strategyDataEntity.getName()).getCurrentValue());
                            strategyDataEntity.setStrategyResult(backupStrategyData.get(strategyDataEntity.getName()).isStrategyResult());
                            StaticUtil.setValueMaps(backupStrategyTriggers, backupStrategyValues, backupSellNowMap, formulaDataHolder);
                        }
                    }
                } else {
                    triggered = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", eqFormula);
                }
            } else {
                return new ImmutablePair<>(false, BigDecimal.ZERO);
            }
        } else {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        String statsInfo1 = String.format(Locale.US, "F: %s -- V: %s -- P: %s", eqFormula, triggered, eqPortion);
        String statsInfo2 = String.format(Locale.US, "P: %s -- A: %s -- L: %s", eqPrice, eqAmount, eqLevel);

        StrategyDataEntity eqStatsData1 = new StrategyDataEntity();
        eqStatsData1.setName("STATS-EQ1");
        eqStatsData1.setExtraInfo(statsInfo1);
        positionEntity.getSellStrategies().add(eqStatsData1);

        StrategyDataEntity eqStatsData2 = new StrategyDataEntity();
        eqStatsData2.setName("STATS-EQ2");
        eqStatsData2.setExtraInfo(statsInfo2);
        positionEntity.getSellStrategies().add(eqStatsData2);

        // Sell amount is the equalize amount scaled by the portion, e.g. 40 units at 50% gives 20.
        // This amount is returned even when not triggered.
        return new ImmutablePair<>(triggered, BigDecimalUtil.createBigDecimal((eqAmount * eqPortion / 100)));
    }

    /**
     * Only equalize gain strategies with a positive entry value take part in the per-buy
     * re-scoring.
     */
    private List<StrategyDataEntity> getEQGainStrategies(ILogSellPosition positionEntity) {
        return positionEntity.getSellStrategies().stream()
                .filter(e -> TradeStrategy.EQGAIN.equals(e.getTradeStrategy()))
                .filter(e -> e.getEntryValue() > 0)
                .collect(Collectors.toList());
    }

    /**
     * Adds drawdown, note and dynamic stats to a sell position. It does nothing unless advanced
     * stats are on.
     */
    public void addSellLogStatsData(TradingFile tradingFile, PositionEntity positionEntity) {
        if (!appPropertiesUtil.isDisplayAdvancedStats()) return;

        // If the update returns nothing, the stored drawdown record is used instead.
        StatsDDEntity statsDDEntity = repositoryService.updateStatsDD(evmeRoService.getTickers().get(positionEntity.getCurrencyPair()), positionEntity, true);
        if (statsDDEntity == null)
            statsDDEntity = repositoryService.getStatsDDByCurrencyPair(positionEntity.getCurrencyPair());

        // Drawdown stats are shown only when they belong to the current position, matched on
        // last-bought time in UTC epoch seconds. Leverage exchanges skip this match.
        boolean correctStats = EvmeRoService.isLeverageExchange() || statsDDEntity != null && statsDDEntity.getLastBoughtDate() == positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        if (correctStats && statsDDEntity != null) {
            // Drawdown is the relative drop from peak to bottom, capped at 0. For example, peak 10
            // and bottom 4 give -0.6.
            double DDt = Math.min(0, (statsDDEntity.getLowestPerc() - statsDDEntity.getHighestPerc()) / statsDDEntity.getHighestPerc());

            String originalValue = String.format(Locale.US, "PEAK: %.2f -- BOTTOM: %.2f -- DD: %.2f", statsDDEntity.getHighestPerc(), statsDDEntity.getLowestPerc(), DoubleUtil.fixDoubleValue(DDt));

            StrategyDataEntity strategyDataDD = new StrategyDataEntity();
            strategyDataDD.setName("STATS-DD");
            strategyDataDD.setExtraInfo(originalValue);
            positionEntity.getSellStrategies().add(strategyDataDD);
        }

        strategyReader.getSellNotes(tradingFile, positionEntity.getCurrencyPair(), positionEntity.getBoughtTimes());
        addDynamicStatsData(tradingFile, positionEntity, "SELL");

        storePendingData(positionEntity);
    }

    private void storePendingData(PositionEntity positionEntity) {
        // Throttled per pair. When an SL, TSL or TPS pending order exists, the position is logged
        // as JSON.
        if(LogUtil.cachedAction("PENDINGUPDATE-"+positionEntity.getCurrencyPair(), 1)) {
            PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(positionEntity.getCurrencyPair(), "SL");
            PendingOrderHistoryEntity pendingOrderHistoryEntityTSL = repositoryService.getTSLTPPendingHistoryData(positionEntity.getCurrencyPair(), "TSL");
            PendingOrderHistoryEntity pendingOrderHistoryEntityTPS = repositoryService.getTSLTPPendingHistoryData(positionEntity.getCurrencyPair(), "TPS");
            if(pendingOrderHistoryEntity != null || pendingOrderHistoryEntityTSL != null || pendingOrderHistoryEntityTPS != null) {
                Util.logUnaccounted("PENDINGUPDATE-"+positionEntity.getCurrencyPair(), GsonHolder.gson().toJson(positionEntity), true);
            }
        }
    }

    /**
     * Copies dynamic values for this pair, file and side, plus the file's global ones, into the
     * position. Each entry replaces any existing entry with the same name, ignoring case.
     */
    public void addDynamicStatsData(TradingFile tradingFile, ILogStrategies positionEntity, String type) {
        if (!appPropertiesUtil.isDisplayAdvancedStats()) return;

        strategyReader.getBuyNotes(tradingFile, positionEntity.getCurrencyPair(), positionEntity.getBoughtTimes());

        // The loop works on a copy so concurrent updates to the shared map do not affect it.
        Map<String, StrategyDataEntity> dataMap = new ConcurrentHashMap<>(StaticUtil.dynamicValuesDataMap);
        for (String key : dataMap.keySet()) {
            try {
                // REVERSAL writes into the buy strategies, the same as BUY.
                if (key.startsWith(positionEntity.getCurrencyPair() + tradingFile + type) || key.contains(tradingFile.name() + "GLOBAL" + type)) {
                    switch (type) {
                        case "BUY":
                        case "REVERSAL":
                            positionEntity.getBuyStrategies().removeIf(e -> e.getName().equalsIgnoreCase(dataMap.get(key).getName()));
                            positionEntity.getBuyStrategies().add(dataMap.get(key));
                            break;
                        case "SELL":
                            positionEntity.getSellStrategies().removeIf(e -> e.getName().equalsIgnoreCase(dataMap.get(key).getName()));
                            positionEntity.getSellStrategies().add(dataMap.get(key));
                            break;
                    }
                }
            } catch (Exception e) {
                log.error("Error adding dynamic data {} -- {}", e.getMessage(), ExceptionUtils.getStackTrace(e));
                log.error("Error adding dynamic data key: {} value: {}", key, GsonHolder.gson().toJson(dataMap));
            }
        }
    }

    public boolean isBuyValueBelowDust(TradingFile tradingFile, String currencyPair, BigDecimal amount, BigDecimal ask, Ticker ticker, int boughtTimes) {
        ExchangeInfo exchangeInfoNotional = evmeRoService.getExchangeInfoNotional(currencyPair);
        // On contract exchanges, dust means less than one contract.
        if (EvmeRoService.isContractsExchange()) {
            return amount.compareTo(BigDecimal.ONE) < 0;
        }
        ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
        amount = EvmeRoService.roundAmount(amount, ticker, exchangeInfo, false);
        BigDecimal buyValue = EvmeRoService.calculateCostPrice(currencyPair, amount, ask, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional);

        double leverage = strategyReader.getBuyLeverage(tradingFile, currencyPair, boughtTimes).doubleValue();
        // The minimum is divided by the buy leverage, so at 5x a 10 minimum needs only 2 of cost.
        if (leverage > 0) {
            dustValue = dustValue / leverage;
        }

        return buyValue.doubleValue() < dustValue;
    }

    public boolean isValueDust(String currencyPair, BigDecimal amount, BigDecimal price, Ticker ticker) {
        ExchangeInfo exchangeInfoNotional = evmeRoService.getExchangeInfoNotional(currencyPair);
        if (EvmeRoService.isContractsExchange()) {
            return amount.compareTo(BigDecimal.ONE) < 0;
        }
        BigDecimal value = EvmeRoService.calculateCostPrice(currencyPair, amount, price, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional);
        return value.doubleValue() < dustValue;
    }

}
