package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class StrategyRunnerHelper {
    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);
    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    public boolean isTakeProfitSafety(String currencyPair, double profit, TradingFile tradingFile, boolean isPositive, int boughtTimes, PositionEntity positionEntity) {
        boolean takeProfit = false;
        double safetyArm = strategyReader.getTakeProfitSafetyArm(tradingFile, currencyPair, boughtTimes);
        double safetyFire = strategyReader.getTakeProfitSafetyFire(tradingFile, currencyPair, boughtTimes);
        boolean exchangeOrder = strategyReader.takeProfitSafetyExchangeOrder(tradingFile, currencyPair);
        boolean alreadyArmed = false;

        // check positionentity for tpsarm data if sticky tpsarm is enabled
        if (strategyReader.takeProfitSafetyStick(tradingFile, currencyPair)) {
            alreadyArmed = positionEntity.isTpsArmed();
        }

        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "TPS");
        boolean failsafeExchangeOrder = exchangeOrder && pendingOrderHistoryEntity != null;

        // TPS does nothing until the pair has been through at least three passes.
        if (StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) < 3L)
            return false;

        // A zero arm or fire disables TPS for this pair. Any pending exchange order and cached
        // safety data are cleared so a stale armed state cannot fire later.
        if (safetyArm == 0 || safetyFire == 0) {
            clearTSLTPSPendingData(currencyPair, "TPS", true);
            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            return false;
        }

        // Fire must stay below arm. Otherwise the profit that arms TPS would already be below fire
        // and trigger a sell at once.
        if (safetyArm <= safetyFire) {
            if (LogUtil.cachedLog("tps2", currencyPair + " - Take profit safety arm should be bigger than safety fire (arm:" + safetyArm + " -- fire:" + safetyFire + ")", 5, log))
                EvmeRoService.addNotification(currencyPair + " - Take profit safety arm should be bigger than safety fire");
            return false;
        }

        TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(currencyPair);
        // Cached safety data is kept only while its access time is still in the future. Once it
        // has lapsed, the position's sticky arm state is also wiped so it cannot re-arm at line
        // 81.
        if (takeProfitSafetyData == null || takeProfitSafetyData.getLastTakeProfitAccess().isBefore(Util.getDateTime())) {
            //override data
            if (takeProfitSafetyData != null) {
                positionEntity.setTpsArmValue(0.0);
                positionEntity.setTpsArmed(false);
            }
            takeProfitSafetyData = new TakeProfitSafetyData();
        }
        // With sticky arming, a position armed on an earlier run restores its armed state and
        // value into fresh cache data.
        if (alreadyArmed && !takeProfitSafetyData.isSafetyArmed()) {
            takeProfitSafetyData.setSafetyArmed(alreadyArmed);
            takeProfitSafetyData.setSafetyArmedValue(positionEntity.getTpsArmValue());
        }

        // While an equalize reset is pending for this pair, TPS is cleared and never fires. Only
        // the first pass (counter 0) is logged.
        if (StaticUtil.eqResetData.containsKey(currencyPair)) {
            int counter = StaticUtil.eqResetData.get(currencyPair);
            if (counter == 0)
                log.info("{} - Resetting TPS data after EQSell.", positionEntity.getCurrencyPair());
            clearTSLTPSPendingData(currencyPair, "TPS", true);
            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            return false;
        }

        boolean justArmed = false;
        //safety not armed and profit > arm
        if (!isPositive && profit > safetyArm && !takeProfitSafetyData.isSafetyArmed()) {
            takeProfitSafetyData.setSafetyArmed(true);
            takeProfitSafetyData.setSafetyArmedValue(safetyArm);
            positionEntity.setTpsArmed(takeProfitSafetyData.isSafetyArmed());
            positionEntity.setTpsArmValue(takeProfitSafetyData.getSafetyArmedValue());
            justArmed = true;
        }
        //armed and profit dropped below fire
        else if (!isPositive && takeProfitSafetyData.isSafetyArmed() && profit < safetyFire) {
            takeProfit = true;
        }

        // Apart from the moment of arming, the pending exchange order is rechecked at most once
        // per 5-minute cache window for this pair.
        if (justArmed || LogUtil.cachedAction("TPSPENDING" + currencyPair, 5)) {
            // A pending order is replaced when the position amount has changed or its price no
            // longer matches fire by more than 0.04 percentage points.
            boolean amountDiff = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
            boolean percDiff = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundPercentage(safetyFire).doubleValue()) > 0.04;
            if (takeProfitSafetyData.isSafetyArmed() && (pendingOrderHistoryEntity == null || amountDiff || percDiff)) {
                boolean debugOrders = strategyReader.debugOrders();
                if (debugOrders) {
                    double tslprofit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                    String orderNumber = pendingOrderHistoryEntity == null ? "" : pendingOrderHistoryEntity.getOrderNumber();
                    log.info("setExchangeOrder {} ({}) -- justarmed:{} -- POHE: {} -- POHE%: {} -- TPS%: {}", currencyPair, orderNumber,
                            justArmed, (pendingOrderHistoryEntity == null), tslprofit, Util.roundPercentage(safetyFire));
                }
                setExchangeOrder("TPS", pendingOrderHistoryEntity, exchangeOrder, currencyPair, positionEntity, "TAKEPROFIT SAFETY", safetyFire);
            }


        }

        //show arm and fire in the advanced stats
        if (appPropertiesUtil.isDisplayAdvancedStats() && takeProfitSafetyData.isSafetyArmed()) {
            double disSafetyArm = takeProfitSafetyData.getSafetyArmedValue();
            double disSafetyFire = safetyFire;
            double disProfit = profit;
            // The displayed values are scaled by leverage. Example: fire 1.5 at leverage 10 is
            // shown as 15.00. The comparisons above use the unscaled values.
            if (EvmeRoService.isAutoLeverageCalculation()) {
                disSafetyArm = takeProfitSafetyData.getSafetyArmedValue() * positionEntity.getLeverage().doubleValue();
                disSafetyFire = safetyFire * positionEntity.getLeverage().doubleValue();
                disProfit = profit * positionEntity.getLeverage().doubleValue();
            }
            String originalValue = String.format(Locale.US, "ARM: %.2f -- FIRE: %.2f -- CP: %.2f",
                    disSafetyArm,
                    disSafetyFire,
                    disProfit
            );
            if (pendingOrderHistoryEntity != null) {
                originalValue += " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
            }
            StrategyDataEntity strategyDataTPS = new StrategyDataEntity();
            strategyDataTPS.setName("STATS-TPS");
            strategyDataTPS.setExtraInfo(originalValue);
            positionEntity.getSellStrategies().add(strategyDataTPS);
        }

        //keep the safety data valid for another 5 minutes
        takeProfitSafetyData.setLastTakeProfitAccess(Util.getDateTime().plusMinutes(5));

        EvmeRoService.setTakeProfitSafetyData(currencyPair, takeProfitSafetyData);

        // The equalize order and level are cleared only when TPS really triggers a sell here.
        boolean resetAveragePriceEnabled = getStrategyReader().equalizeStrategyResetAveragePrice(currencyPair);
        if (resetAveragePriceEnabled && !failsafeExchangeOrder && takeProfit) {
            positionEntity.setEqOrder("");
            positionEntity.setEqLevel(0);
        }
        // When an exchange order is enabled and one is already pending, the exchange handles the
        // sell, so this never reports a sell itself.
        return !failsafeExchangeOrder && takeProfit;
    }

    public boolean isGlobalSOM(ILogBuyPosition positionEntity) {
        //global SOM blocks buying
        if (appPropertiesUtil.isGlobalSOM()) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "GLOBAL SOM ENABLED");
            strategyDataEntity.setError(true);

            positionEntity.getBuyStrategies().add(strategyDataEntity);

            return true;
        }
        return false;
    }

    public boolean isMaxProfit(String currencyPair, double workingProfit, int boughtTimes, TradingFile tradingFile, PositionEntity positionEntity) {
        double maxProfit = strategyReader.maxProfit(tradingFile, currencyPair, boughtTimes);
        // A maxProfit of 0 disables the check. Any non-zero value, including a negative one, is a
        // threshold.
        boolean sellNow = Math.abs(maxProfit) > 0 && workingProfit >= maxProfit;
        if (sellNow) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "MAXPROFIT");
            strategyDataEntity.setMainStrategy(true);

            positionEntity.getSellStrategies().add(strategyDataEntity);

            return true;
        }
        return false;
    }

    public boolean isSetBoughtPrice(BigDecimal avgPrice, StrategyType strategyType, PositionEntity positionEntity) {
        // A zero or negative average price blocks the strategy and flags a SET BOUGHT PRICE error
        // on the matching buy or sell list.
        if (avgPrice.compareTo(BigDecimal.ZERO) <= 0) {
            List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
            if (strategyType.equals(StrategyType.BUY)) {
                strategyDataEntityList = positionEntity.getBuyStrategies();
            }
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, "SET BOUGHT PRICE");
            strategyDataEntity.setError(true);

            strategyDataEntityList.add(strategyDataEntity);

            return true;
        }
        return false;
    }

    public boolean isStartDelay(StrategyType strategyType, PositionEntity positionEntity) {
        // While the start delay is still running, the position is marked with the remaining
        // minutes and strategy evaluation stops.
        if (evmeRoService.getWaitForDelay() > 0) {
            List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
            if (strategyType.equals(StrategyType.BUY)) {
                strategyDataEntityList = positionEntity.getBuyStrategies();
            }
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, String.format(Locale.US, "START DELAY (%sm)", evmeRoService.getWaitForDelay()));
            strategyDataEntity.setError(true);

            strategyDataEntityList.add(strategyDataEntity);

            return true;
        }
        return false;
    }

    public boolean isBlockedfilter(String currencyPair, boolean displayCoin, StrategyType strategyType, PositionEntity positionEntity) {
        List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
        if (strategyType.equals(StrategyType.BUY)) {
            strategyDataEntityList = positionEntity.getBuyStrategies();
        }
        // A coin that is hidden from display is treated the same as a blocked one.
        if (isBlocked(currencyPair) || !displayCoin) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, "BLOCKED");
            strategyDataEntity.setError(true);

            strategyDataEntityList.add(strategyDataEntity);
            return true;
        }
        return false;
    }

    public Pair<Boolean, BigDecimal> isScaleOutTakeProfit(String currencyPair, double profit, TradingFile tradingFile, boolean isPositive, int boughtTimes, Ticker ticker, PositionEntity positionEntity) {
        // Targets are looked up for the next scale-out step, so the first scale-out uses index 1.
        int scaleoutTimes = positionEntity.getScaleoutTimes() + 1;
        String soTargetString = strategyReader.getScaleOutTakeProfitTarget(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        double soPortion = strategyReader.getScaleOutTakeProfitPortion(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        Boolean soTargetReached = null;
        String statsInfo = "";
        if (isPositive) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }
        // Text that is not a plain number is treated as a formula. "P%" is replaced with the
        // current profit before it is evaluated.
        if (!StringUtils.isBlank(soTargetString) && !NumberUtils.isParsable(soTargetString)) {
            String formula = soTargetString;

            if (StringUtils.isNotBlank(formula)) {
                formula = formula.replace("P%", "" + profit);

                ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, StrategyType.SELL.name(), formula);

                // A boolean formula decides directly. A numeric formula gives a profit target, and
                // a target of 0 disables the scale-out. Any other result type never triggers.
                if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                    soTargetReached = (Boolean) result.getResult();
                    statsInfo = String.format(Locale.US, "F: %s", soTargetString);

                } else if (result.getType().equals(ExpressionResultType.DOUBLE)) {
                    double target = Util.roundPercentage(((Number) result.getResult()).doubleValue());

                    if (target == 0) {
                        return new ImmutablePair<>(false, BigDecimal.ZERO);
                    }

                    soTargetReached = profit >= target;
                    // Leverage scaling here affects only the stats text. The reach test above uses
                    // the unscaled target.
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        target = target * positionEntity.getLeverage().doubleValue();
                    }
                    statsInfo = String.format(Locale.US, "T: %s -- F: %s", Util.roundPercentage(target), soTargetString);

                } else {
                    return new ImmutablePair<>(false, BigDecimal.ZERO);
                }
            }
        } else if (NumberUtils.toDouble(soTargetString) > 0) {
            soTargetReached = profit >= NumberUtils.toDouble(soTargetString);
            statsInfo = String.format(Locale.US, "T: %s", soTargetString);
        }

        // When neither target nor portion is set, this scale-out step is simply unused and nothing
        // is reported.
        if (soTargetReached == null && soPortion == 0) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        if (soTargetReached == null) {
            if (LogUtil.cachedLog("scaleouttarget", "SO Target is not set while portion is set. Value: " + soTargetString, 5, log))
                EvmeRoService.addNotification("SO Target is not set while portion is set. Value: " + soTargetString);
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        if (soPortion == 0) {
            if (LogUtil.cachedLog("scaleout", "SO Portion is not set while Target is set. Value: " + soPortion, 5, log))
                EvmeRoService.addNotification("SO Portion is not set while Target is set. Value: " + soPortion);
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        //add advanced stats
        StrategyDataEntity strategyDataSOX = new StrategyDataEntity();
        // The step number replaces the X, giving for example STATS-SO2TPFORMULA for the second
        // scale-out.
        strategyDataSOX.setName("STATS-SOXTPFORMULA".replace("X", "" + scaleoutTimes));
        strategyDataSOX.setExtraInfo(statsInfo);
        positionEntity.getSellStrategies().add(strategyDataSOX);

        // The stats are added even when the target is not reached, so the current target stays
        // visible.
        if (!soTargetReached) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        // Scale-out portions are measured against the amount held before the first scale-out. Line
        // 333 stores it so later portions keep the same base. Example: originalAmount 100, portion
        // 25 gives 25 each time, not 25% of what remains.
        double originalAmount = positionEntity.getOriginalAmount() == 0 ? positionEntity.getTotalAmount() : positionEntity.getOriginalAmount();
        // The portion is capped at what is still held. Example: originalAmount 100, portion 40,
        // totalAmount 30 gives 30.
        double amount = Math.min((originalAmount / 100 * soPortion), positionEntity.getTotalAmount());

        ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
        amount = Util.roundQuantityPartialSell(BigDecimal.valueOf(amount), exchangeInfo, ticker.getAmountPrecision()).doubleValue();

        //check if the rest amount is below dust, if it is sell everything
        double restAmount = positionEntity.getTotalAmount() - amount;
        if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(restAmount), ticker.getHighestBid(), ticker, boughtTimes)) {
            amount = positionEntity.getTotalAmount();
        }

        //check order value
        if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(amount), ticker.getHighestBid(), ticker, boughtTimes)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d TAKEPROFIT BELOW DUST", scaleoutTimes));
            strategyDataEntity.setError(true);

            positionEntity.getSellStrategies().add(strategyDataEntity);

            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d TAKEPROFIT", scaleoutTimes));
        strategyDataEntity.setMainStrategy(true);

        positionEntity.getSellStrategies().add(strategyDataEntity);

        // This keeps the base amount used for later portion calculations. Resetting the equalize
        // state stops a pending equalize order from acting on the reduced position.
        positionEntity.setOriginalAmount(originalAmount);
        positionEntity.setEqOrder("");
        positionEntity.setEqLevel(0);

        return new ImmutablePair<>(true, BigDecimalUtil.createBigDecimal(amount));
    }

}
