package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.StoplossData;
import com.evmero.bot.models.TakeProfitData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.NaN;

@Component
public class StrategyRunnerHelper {

    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    private static Map<String, BlockedCurrency> blockedCurrencyPairs = new ConcurrentHashMap<>();

    public boolean isBlocked(final String currencyPair, final int extraSecondsBlockTime) {
        // A pair with no block record gets a default already expired 60 seconds ago, so it is
        // blocked only if extraSecondsBlockTime exceeds about 60.
        BlockedCurrency bc = this.blockedCurrencyPairs.getOrDefault(currencyPair, new BlockedCurrency(currencyPair, Instant.now().getEpochSecond() - 60, ""));

        // The extra seconds only lengthen the check; the stored block is never changed here.
        BlockedCurrency updatedBC = new BlockedCurrency(currencyPair, bc.getBlockedUntil() + extraSecondsBlockTime, bc.getBlockedBy());

        return updatedBC.getBlockedUntil() > Instant.now().getEpochSecond();
    }

  public boolean isAnyBlocked() {
    // Until balances have been processed everything is reported as blocked.
    if (!EvmeRoService.getBalancesProcessed()) return true;

    // Suffixed entries for -LIQ, -REV and -TCV are separate block kinds and do not count as a
    // general block.
    return this.blockedCurrencyPairs.values().stream()
        .filter(blockedCurrency -> !blockedCurrency.getCurrencyPair().contains("-LIQ"))
        .filter(blockedCurrency -> !blockedCurrency.getCurrencyPair().contains("-REV"))
        .filter(blockedCurrency -> !blockedCurrency.getCurrencyPair().contains("-TCV"))
        .anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
  }

  public boolean isAnyGlobalBlocked() {
    if (!EvmeRoService.getBalancesProcessed()) return true;

    List<String> currencyPairs = this.evmeRoService.getAllCurrencyPairs();

    return this.blockedCurrencyPairs.values().stream()
        .filter(blockedCurrency -> isGlobalBlock(blockedCurrency, currencyPairs))
        .anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
  }

  private boolean isGlobalBlock(final BlockedCurrency blockedCurrency, final List<String> currencyPairs) {
    String currencyPair = blockedCurrency.getCurrencyPair();
    return !currencyPair.contains("-LIQ")
        && !currencyPair.contains("-REV")
        && !currencyPair.contains("-TCV")
        && !isPairScopedBlock(currencyPair, currencyPairs);
  }

  private boolean isPairScopedBlock(String currencyPair, final List<String> currencyPairs) {
    // Action-suffixed keys are reduced to the pair before matching, e.g. "ETHUSDT-buyaction"
    // matches pair "ETHUSDT", so it counts as a pair-level, not a global, block.
    if (StringUtils.endsWithIgnoreCase(currencyPair, "-buyaction") || StringUtils.endsWithIgnoreCase(currencyPair, "-sellaction")) {
      currencyPair = StringUtils.substringBeforeLast(currencyPair, "-");
    }
    return currencyPairs != null
        && currencyPairs.stream().anyMatch(currencyPair::equalsIgnoreCase);
  }

    public boolean isAnyBlockedForLiq() {
        return this.blockedCurrencyPairs.values().stream().filter(blockedCurrency -> blockedCurrency.getCurrencyPair().contains("-LIQ")).anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
    }

    public boolean isAnyBlockedForTCV() {
        return this.blockedCurrencyPairs.values().stream().filter(blockedCurrency -> blockedCurrency.getCurrencyPair().contains("-TCV")).anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
    }

    /**
     * A new block replaces any earlier one for the same key, even if the earlier one ended later.
     */
    public static void block(final BlockedCurrency bc) {
        blockedCurrencyPairs.put(bc.getCurrencyPair(), bc);
    }

    public static void clearBlockedPairs() {
        blockedCurrencyPairs.clear();
    }

    public StrategyResult checkBuyOnFirstSignal(final TradingFile tradingFile, final String currencyPair, final StrategyDataEntity strategyDataEntity, final TradeStrategy tradeStrategy, StrategyResult strategyResult) {
        final StrategyResult cachedBuyOnFirstSignal = this.evmeRoService.getBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity);

        // Order matters: the cached first-signal state is checked before the current result, so a
        // TRUE result is downgraded to FALSE unless the cache says FALSE, i.e. this is the first
        // TRUE after a false period.
        if (cachedBuyOnFirstSignal.equals(StrategyResult.FALSE_SM) && strategyResult.equals(StrategyResult.TRUE)) {
            // Invalid - Conditions were missed
            strategyResult = StrategyResult.FALSE;
            strategyDataEntity.setExtraInfo("false signal missed...");
        } else if (cachedBuyOnFirstSignal.equals(StrategyResult.FALSE) && strategyResult.equals(StrategyResult.TRUE)) {
            // Valid - Buy on first valid signal
            strategyDataEntity.setExtraInfo("true first signal!");
            this.evmeRoService.updateBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity, StrategyResult.TRUE);
        } else if (cachedBuyOnFirstSignal.equals(StrategyResult.TRUE) && strategyResult.equals(StrategyResult.TRUE)) {
            // Invalid - first signal already passed
            strategyResult = StrategyResult.FALSE;
            strategyDataEntity.setExtraInfo("false signal past...");
        } else if (cachedBuyOnFirstSignal.equals(StrategyResult.FALSE_LE) && strategyResult.equals(StrategyResult.TRUE)) {
            // Invalid - Limit exceeded
            strategyResult = StrategyResult.FALSE;
            strategyDataEntity.setExtraInfo("false limit exceeded...");
        } else if (strategyResult.equals(StrategyResult.FALSE_LE)) {
            // Invalid - Limit exceeded
            strategyDataEntity.setExtraInfo("false limit exceeded...");
            this.evmeRoService.updateBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity, StrategyResult.FALSE_LE);
        } else if (strategyResult.equals(StrategyResult.FALSE)) {
            this.evmeRoService.updateBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity, StrategyResult.FALSE);
        }

        return strategyResult;
    }

    public boolean isTakeProfit(final String currencyPair, final double profit, final TradingFile tradingFile, final boolean isPositive, final int boughtTimes) {
        boolean takeProfit = false;

        double tpp = this.strategyReader.getTakeProfitPercentage(tradingFile, currencyPair, boughtTimes);
        // The wait logic applies only to non-positive mode, with a non-zero wait time and
        // take-profit percentage, and profit above that percentage; any other case returns false
        // without touching the cache.
        if ((!isPositive && this.strategyReader.getTakeProfitWaitTime(tradingFile, currencyPair, boughtTimes) != 0) && tpp != 0 && profit > tpp) {
            TakeProfitData takeProfitData = EvmeRoService.getTakeProfitWaiting(currencyPair);
            double percentageDelta = this.strategyReader.getTakeProfitResetPercentageMove(tradingFile, currencyPair, boughtTimes);

            // A move counts only when profit rose; with no reset percentage any rise restarts the
            // wait, otherwise the rise must exceed it, e.g. last 2.0, now 2.6, delta 0.5 restarts
            // the timer.
            double move = takeProfitData != null ? profit - takeProfitData.getLastProfit() : 0;
            boolean resetBecauseOfMove = (move > 0) && (percentageDelta == 0 || Math.abs(move) > percentageDelta);

            // The waiting entry is restarted when absent, idle past its five-minute access window,
            // or after a qualifying rise, so a climbing profit keeps postponing the take-profit.
            if (takeProfitData == null || takeProfitData.getLastTakeProfitAccess().isBefore(Util.getDateTime()) || resetBecauseOfMove) {
                int waitingMinutes = this.strategyReader.getTakeProfitWaitTime(tradingFile, currencyPair, boughtTimes);

                takeProfitData = new TakeProfitData();
                takeProfitData.setTakeProfitTime(Util.getDateTime().plusMinutes(waitingMinutes));
                takeProfitData.setLastProfit(profit);
            } else {
                if (takeProfitData.getTakeProfitTime().isBefore(Util.getDateTime()) && (profit > this.strategyReader.getTakeProfitPercentage(tradingFile, currencyPair, boughtTimes))) {
                    takeProfit = true;
                }
            }

            // Each access extends the idle window by five minutes; an entry not seen for longer is
            // treated as stale.
            takeProfitData.setLastTakeProfitAccess(Util.getDateTime().plusMinutes(5));
            EvmeRoService.setTakeProfitWaiting(currencyPair, takeProfitData);
        }

        return takeProfit;
    }

    public boolean isStoploss(final String currencyPair, final double profit, final TradingFile tradingFile, final int boughtTimes, final PositionEntity positionEntity, final boolean waitingToComplete) {
        StoplossData stoplossData = EvmeRoService.getStoplossData(currencyPair);
        String stoplossTriggerFormula = this.strategyReader.stopLossTrigger(tradingFile, currencyPair, boughtTimes);
        // A numeric trigger is always forced negative, so "5" and "-5" both become -5.0; a blank,
        // "false" or formula text parses to 0 here and disables the threshold unless the formula
        // branch below replaces it.
        double dynamicStopLossTrigger = Math.abs(NumberUtils.toDouble(stoplossTriggerFormula)) * -1;

        boolean validStrategy = false;
        boolean sellNowFormula = false;
        boolean usingSellNowFormula = false;

        boolean exchangeOrder = this.strategyReader.stopLossExchangeOrder(tradingFile, currencyPair);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = this.repositoryService.getTSLTPPendingHistoryData(currencyPair, "SL");
        // When stoploss is placed as an exchange order and a pending SL record already exists, the
        // exchange is expected to execute it, so the final result stays false to avoid a second,
        // bot-side sell.
        boolean failsafeExchangeOrder = exchangeOrder && pendingOrderHistoryEntity != null;

        // Only non-numeric, non-"false" text is evaluated as a formula; plain numbers were already
        // handled by the parse above.
        if (StringUtils.isNotBlank(stoplossTriggerFormula) && !NumberUtils.isParsable(stoplossTriggerFormula) && !"false".equalsIgnoreCase(stoplossTriggerFormula)) {
            double calculatedValue = NaN.NaN.doubleValue();

            ExpressionResult result = this.strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, "SELL", stoplossTriggerFormula);
            // A numeric formula result of zero is ignored and leaves the trigger from the parse
            // above, which is 0 for formula text.
            if (result.getType().equals(ExpressionResultType.DOUBLE) && Math.abs(((Number) result.getResult()).doubleValue()) > 0) {
                calculatedValue = Math.abs(((Number) result.getResult()).doubleValue()) * -1;
                if (Double.isNaN(calculatedValue)) {
                    return false;
                }

                dynamicStopLossTrigger = calculatedValue;
            } else if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                sellNowFormula = (Boolean) result.getResult();
                usingSellNowFormula = true;
                // With a boolean formula the trigger is set to a positive placeholder so it is
                // non-zero: this keeps the zero-means-disabled branch below from firing, while the
                // profit comparison is skipped because usingSellNowFormula is set.
                dynamicStopLossTrigger = 1.00;
            }

            validStrategy = true;
        }

        boolean sellNow = false;

        // The cached stoploss state is rebuilt when absent, idle past its five-minute access
        // window, or when the trigger value changed; otherwise the stored formula, trigger and
        // validStrategy flag from the earlier pass are kept.
        if (stoplossData == null || stoplossData.getLastStoplossAccess().isBefore(Util.getDateTime()) || stoplossData.getDynamicStoplossTrigger() != dynamicStopLossTrigger) {
            stoplossData = new StoplossData();
            stoplossData.setStoplossTriggerFormula(stoplossTriggerFormula);
            stoplossData.setDynamicStoplossTrigger(dynamicStopLossTrigger);
            stoplossData.setValidStrategy(validStrategy);
        }

        stoplossData.setLastStoplossAccess(Util.getDateTime().plusMinutes(5));
        EvmeRoService.setStoplossData(currencyPair, stoplossData);

        if (!usingSellNowFormula) {
            sellNow = Math.abs(stoplossData.getDynamicStoplossTrigger()) > 0 && profit < stoplossData.getDynamicStoplossTrigger();
        }

        sellNow = sellNow || sellNowFormula;

        // A trigger of exactly zero means stoploss is off for this pass, so any pending
        // exchange-side SL record for the pair is cleared instead of placing or displaying one.
        if (Math.abs(stoplossData.getDynamicStoplossTrigger()) == 0) {
            this.clearTSLTPSPendingData(currencyPair, "SL", true);
        } else {
            // While the position is still waiting to complete, only a marker stat is attached and
            // no order is placed or sell signalled.
            if (waitingToComplete) {
                StrategyDataEntity strategyDataComplete = new StrategyDataEntity();
                strategyDataComplete.setName("STATS-SL-DCA-NOT-COMPLETE");
                positionEntity.getSellStrategies().add(strategyDataComplete);
                return false;
            }

            // Checking and resubmitting the exchange order is throttled per pair through the
            // cached action key, with 5 as the interval passed in.
            if (!usingSellNowFormula && LogUtil.cachedAction("SLPENDING" + currencyPair, 5)) {
                boolean amountDiff = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                // The pending order is refreshed when its stored profit differs from the rounded
                // trigger by more than 0.04, e.g. stored -5.00 against a trigger of -5.10.
                boolean percDiff = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundPercentage(stoplossData.getDynamicStoplossTrigger()).doubleValue()) > 0.04;
                if (!sellNow && (pendingOrderHistoryEntity == null || amountDiff || percDiff)) {
                    boolean debugOrders = this.strategyReader.debugOrders();
                    if (debugOrders) {
                        double slprofit = pendingOrderHistoryEntity == null ? 0.00 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                        String orderNumber = pendingOrderHistoryEntity == null ? "" : pendingOrderHistoryEntity.getOrderNumber();
                        log.info("setExchangeOrder {} ({}) -- POHE: {} -- POHE%: {} -- SL%: {}", currencyPair, orderNumber, pendingOrderHistoryEntity == null, slprofit, Util.roundPercentage(stoplossData.getDynamicStoplossTrigger()));
                    }
                    this.setExchangeOrder("SL", pendingOrderHistoryEntity, exchangeOrder, currencyPair, positionEntity, "STOPLOSS", stoplossData.getDynamicStoplossTrigger());
                }
            }

            if (appPropertiesUtil.isDisplayAdvancedStats()) {
                String originalValue = "";
                if (!usingSellNowFormula) {
                    double slTrigger = stoplossData.getDynamicStoplossTrigger();
                    // Displayed trigger only: with auto leverage the value is multiplied by
                    // leverage, e.g. -2.00 at 5x shows as T:-10.00; the stored trigger is
                    // unchanged.
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        slTrigger *= positionEntity.getLeverage().doubleValue();
                    }
                    originalValue = String.format(Locale.US, "T:%.2f", slTrigger);
                    if (stoplossData.isValidStrategy()) {
                        originalValue = String.format(Locale.US, "%s F:%s", originalValue, stoplossData.getStoplossTriggerFormula());
                    }
                    if (pendingOrderHistoryEntity != null) {
                        originalValue += " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                    }
                } else {
                    originalValue = String.format(Locale.US, "F:%s -- V:%s", stoplossTriggerFormula, sellNowFormula);
                }

                StrategyDataEntity strategyDataTSL = new StrategyDataEntity();
                strategyDataTSL.setName("STATS-SL");
                strategyDataTSL.setExtraInfo(originalValue);
                positionEntity.getSellStrategies().add(strategyDataTSL);
            }
        }

        return !failsafeExchangeOrder && sellNow;
    }

}
