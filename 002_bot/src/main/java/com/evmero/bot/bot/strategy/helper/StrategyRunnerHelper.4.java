package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class StrategyRunnerHelper {

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    /**
     * Decides whether the trailing stoploss says sell now. It returns false whenever the TSL is
     * disabled, invalid, only armed or just moved. It also keeps the per-pair TrailingStoplossData
     * and the optional exchange stop order in step with the trigger.
     */
    public boolean isTrailingStoploss(String currencyPair, double profit, double profitWithReversal, TradingFile tradingFile, int boughtTimes, PositionEntity positionEntity, boolean waitingToComplete){

        // TSL is evaluated only after the pair has been seen in at least 3 position passes. Before
        // that it never sells and never touches TSL state or exchange orders.
        if(StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) < 3 ){
            return false;
        }

        boolean sellNow = false;
        boolean validStrategy = false;

        String stoplossTriggerFormula = strategyReader.trailingStopLossTrigger(tradingFile, currencyPair, boughtTimes);
        // The trigger is always made negative, so "3" and "-3" both give -3. A formula or "false"
        // does not parse and gives 0 here, which the formula branch below may replace.
        double dynamicStopLossTrigger = Math.abs(NumberUtils.toDouble(stoplossTriggerFormula)) * -1;
        boolean exchangeOrder = strategyReader.trailingStopLossExchangeOrder(tradingFile, currencyPair);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "TSL");
        // With a TSL order already on the exchange, the local profit check further down is
        // skipped. That order is then left to do the selling.
        boolean failsafeExchangeOrder = exchangeOrder && pendingOrderHistoryEntity != null;

        double calculatedValue = NumberUtils.DOUBLE_ZERO.NaN;

        // The formula branch runs only for text that is neither a plain number nor "false". A
        // numeric trigger skips it, and so does a disabled one.
        if(StringUtils.isNotBlank(stoplossTriggerFormula) && !NumberUtils.isParsable(stoplossTriggerFormula) && !"false".equalsIgnoreCase(stoplossTriggerFormula)){
            ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, "SELL", stoplossTriggerFormula);

            if(result.getType().equals(ExpressionResultType.DOUBLE) && Math.abs(((Number) result.getResult()).doubleValue()) > 0){
                calculatedValue = Math.abs(((Number) result.getResult()).doubleValue()) * -1;
            }
            if(result.getType().equals(ExpressionResultType.BOOLEAN)){
                if(LogUtil.cachedLog("TSLBOOLERROR", "TSL expects a double value and not a boolean value", 1, log)) {
                    EvmeRoService.addNotification("TSL expects a double value and not a boolean value");
                }
            }
            // A formula that yields a boolean, NaN or 0 ends the check with no sell. Unlike a
            // numeric 0 trigger, this path leaves the pending TSL data in place.
            if (Double.isNaN(calculatedValue) || calculatedValue == 0){
                return false;
            }else {
                dynamicStopLossTrigger = calculatedValue;
                validStrategy = true;
            }
        }

        //A trigger of 0 disables the TSL, so the pending data is cleared
        if(Math.abs(dynamicStopLossTrigger) == 0){
            clearTSLTPSPendingData(currencyPair, "TSL", true);
        }else {

            //if one of the DCA purchases is still pending but the tsl kicks in, we want to wait for the dca to complete
            if(waitingToComplete){
                StrategyDataEntity strategyDataComplete = new StrategyDataEntity();
                strategyDataComplete.setName("STATS-TSL-DCA-NOT-COMPLETE");
                positionEntity.getSellStrategies().add(strategyDataComplete);
                return false;
            }

            TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(currencyPair);

            double stoplossArm = strategyReader.trailingStopLossTriggerArm(tradingFile, currencyPair, boughtTimes);

            if(Double.isInfinite(stoplossArm) || Double.isNaN(stoplossArm)){
                return false;
            }


            if(trailingStoplossData != null) {
                //first we check if there was an equity reset that happened. If so, we want to reset everything and start fresh.
                if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                    // While an equity reset entry exists for the pair, TSL data is cleared on
                    // every pass. The log line is written only when the counter is 0.
                    int counter = StaticUtil.eqResetData.get(currencyPair).intValue();
                    if(counter == 0) {
                        log.info("{} - Resetting TSL data after EQSell.", positionEntity.getCurrencyPair());
                    }
                    clearTSLTPSPendingData(currencyPair, "TSL", true);
                    EvmeRoService.clearTrailingStoplossData(currencyPair);
                    return false;
                }
                else {
                    // When the configured trigger changes, it is re-based on the highest profit
                    // seen. For example, a new trigger of -3 with highest profit 2 gives a current
                    // trigger of -1.
                    if (trailingStoplossData.getOriginalStoplossTrigger() != dynamicStopLossTrigger) {
                        trailingStoplossData.setOriginalStoplossTrigger(dynamicStopLossTrigger);
                        trailingStoplossData.setStoplossTrigger(dynamicStopLossTrigger + trailingStoplossData.getHighestProfit());
                    }

                    //if armTrigger was 0 and is now set, delete old data
                    if (trailingStoplossData.getOriginalArmTrigger() == 0 && stoplossArm != 0) {
                        trailingStoplossData = null;
                    }
                }
            }

            // Line 168 sets the last access to now plus 5 minutes on every pass. Data not
            // refreshed within that window is treated as stale and rebuilt from the current
            // profit.
            if(trailingStoplossData != null && trailingStoplossData.getLastTrailingStoplossAccess().isBefore(Util.getDateTime())){
                trailingStoplossData = null;
            }

            //it is null so we need to create it.
            if(trailingStoplossData == null) {
                //only if we haven't set an arm trigger OR the profit percentage is bigger than the arm trigger - create the data. Useful to move stoploss only after
                //an arm percentage have passed and "then" the tsl. If we just wait for the trigger of let's say -3 and we reach -3 before the 1% arm trigger, then it will sell.
                if (stoplossArm == 0 || profitWithReversal > stoplossArm) {
                    trailingStoplossData = new TrailingStoplossData();
                    trailingStoplossData.setStoplossTriggerFormula(stoplossTriggerFormula);
                    trailingStoplossData.setOriginalStoplossTrigger(dynamicStopLossTrigger);
                    //we do not trigger immediately if the profitWithReversal is already crossing it. Instead we wait for the next profit move.
                    //if we set profitWithReversal, we are going to immediately move stop loss. But not immediately trigger it.
                    if(profitWithReversal > 0){
                        trailingStoplossData.setStoplossTrigger(dynamicStopLossTrigger + profitWithReversal);
                    }else{
                        trailingStoplossData.setStoplossTrigger(dynamicStopLossTrigger);
                    }
                    trailingStoplossData.setHighestProfit(profitWithReversal);
                    trailingStoplossData.setOriginalArmTrigger(stoplossArm);
                }
            }
            //already existing, so we check if profit is > original trigger value, and if so, create a new stoploss.
            else {
                //we ignore something under the stoploss trigger if we have a failsafe order
                if(!failsafeExchangeOrder && profit < trailingStoplossData.getStoplossTrigger()){
                    sellNow = true;
                }
                else if(profitWithReversal > 0 && profitWithReversal > trailingStoplossData.getHighestProfit()){
                    trailingStoplossData.setHighestProfit(profit);
                    //stoplossTrigger should be originalStopLoss trigger + new profit.
                    trailingStoplossData.setStoplossTrigger(trailingStoplossData.getOriginalStoplossTrigger() + profit);
                }
            }

            if(trailingStoplossData != null) {
                trailingStoplossData.setLastTrailingStoplossAccess(Util.getDateTime().plusMinutes(5));
                EvmeRoService.setTrailingStoplossData(currencyPair, trailingStoplossData);

                //we create / check the exchange order if a cache expired for this.
                boolean isCacheExpiredForExchangeOrder = LogUtil.cachedAction("TSLPENDING" + currencyPair, 2);

                if(isCacheExpiredForExchangeOrder){
                    // The order is replaced when the position amount changed, for example after a
                    // DCA buy. It is also replaced when its stored profit differs from the rounded
                    // trigger by more than 0.04.
                    boolean amountDiff = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                    boolean percDiff = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundPercentage(trailingStoplossData.getStoplossTrigger()).doubleValue()) > 0.04;

                    if(pendingOrderHistoryEntity == null || amountDiff || percDiff) {
                        boolean debugOrders = strategyReader.debugOrders();

                        if(debugOrders){
                            double tslprofit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                            String orderNumber = pendingOrderHistoryEntity == null ? "" : pendingOrderHistoryEntity.getOrderNumber();
                            log.info("setExchangeOrder {} ({}) -- POHE: {} -- POHE%: {} -- TSL%: {}", currencyPair, orderNumber, pendingOrderHistoryEntity == null, tslprofit, Util.roundPercentage(trailingStoplossData.getStoplossTrigger()));
                        }

                        setExchangeOrder("TSL", pendingOrderHistoryEntity, exchangeOrder, currencyPair, positionEntity, "TRAILING STOPLOSS", trailingStoplossData.getStoplossTrigger());
                    }
                }
            }

            if(appPropertiesUtil.isDisplayAdvancedStats()){
                if(trailingStoplossData != null){
                    //Display TSL data
                    double oslTrigger = trailingStoplossData.getOriginalStoplossTrigger();
                    double slTrigger = trailingStoplossData.getStoplossTrigger();
                    double highestProfit = trailingStoplossData.getHighestProfit();
                    double arm = trailingStoplossData.getOriginalArmTrigger();

                    // Stored TSL values are deleveraged under auto leverage calculation, so they
                    // are scaled by leverage only for display.
                    if(EvmeRoService.isAutoLeverageCalculation()){
                        //need to multiply with leverage for all these items.
                        oslTrigger *= positionEntity.getLeverage().doubleValue();
                        slTrigger *= positionEntity.getLeverage().doubleValue();
                        highestProfit *= positionEntity.getLeverage().doubleValue();
                        arm *= positionEntity.getLeverage().doubleValue();
                    }

                    String originalValue = String.format(Locale.US, "OA:%.2f -- OT:%.2f -- CT: %.2f -- HP: %.2f", arm, oslTrigger, slTrigger, highestProfit);
                    if(pendingOrderHistoryEntity != null){
                        originalValue += " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                    }
                    StrategyDataEntity strategyDataTSL = new StrategyDataEntity();
                    strategyDataTSL.setName("STATS-TSL");
                    strategyDataTSL.setExtraInfo(originalValue);
                    positionEntity.getSellStrategies().add(strategyDataTSL);
                }
                else if(validStrategy){
                    double slTrigger = dynamicStopLossTrigger;
                    double arm = stoplossArm;

                    if(EvmeRoService.isAutoLeverageCalculation()){
                        //need to multiply with leverage for all these items.
                        slTrigger *= positionEntity.getLeverage().doubleValue();
                        arm *= positionEntity.getLeverage().doubleValue();
                    }

                    //Display TSL data
                    String originalValue = String.format(Locale.US, "OT: %.2f -- ARM: %.2f", slTrigger, arm);

                    StrategyDataEntity strategyDataTSL = new StrategyDataEntity();
                    strategyDataTSL.setName("STATS-TSL-STRAT");
                    strategyDataTSL.setExtraInfo(originalValue);
                    positionEntity.getSellStrategies().add(strategyDataTSL);
                }
            }
        }

        return sellNow;
    }

    /**
     * Places or moves the exchange stop order for a pending sell at sellProfit percent. It does
     * nothing when exchange orders are off. An existing order is cancelled first. If the cancel
     * fails, no new order is placed, so two stop orders never exist at once.
     */
    private void setExchangeOrder(String type, PendingOrderHistoryEntity pendingOrderHistoryEntity, boolean exchangeOrder, String currencyPair, PositionEntity positionEntity, String tradeStrategy, double sellProfit){
        if(exchangeOrder) {
            //If we have an existing TSL order, now we move it to move the profit. (we are basically moving it up every time another part of the TSL is accessed.)
            if(pendingOrderHistoryEntity != null) {
                GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;

                boolean debugOrders = strategyReader.debugOrders();

                CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), false, orderType, false,
                        debugOrders);
                //if canceling failed, we don't want to create another order.
                if(result.getSuccess() == 1){
                    //Delete DB data
                    repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                }else{
                    return;
                }
            }

            PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
            positionHistoryEntity.setHistoryType(PositionHistoryType.PENDING_HISTORY);
            positionHistoryEntity.setCurrencyPair(currencyPair);
            positionHistoryEntity.setProfit(sellProfit);
            positionHistoryEntity.copyCalculatedData(positionEntity);

            List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, tradeStrategy);
            strategyDataEntity.setMainStrategy(true);
            strategyDataEntityList.add(strategyDataEntity);

            StrategyDataEntity strategyDataEntity2 = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.PENDING.name());
            strategyDataEntity2.setMainStrategy(true);
            strategyDataEntityList.add(strategyDataEntity2);

            positionHistoryEntity.setSellStrategies(strategyDataEntityList);

            //deleveraged values are used to get the order price.
            double deleveragedPendingGainValue = sellProfit;
            double deleveragedFee = (positionEntity.getFee() / 100D);
            double pendingTargetMultiplier = 0;

            // Without auto leverage calculation, sellProfit is leveraged and is divided back to a
            // price move. For example, -3 at 5x becomes -0.6.
            if(positionEntity.getLeverage().doubleValue() > 1 && !EvmeRoService.isAutoLeverageCalculation()){
                deleveragedPendingGainValue /= positionEntity.getLeverage().doubleValue();
            }

            // The fee is added to the price target for long positions. For example, fee 0.1 and
            // profit -3 give 1 + 0.001 - 0.03 = 0.971, so avg price 100 becomes a stop at 97.1.
            pendingTargetMultiplier = 1 + deleveragedFee;
            pendingTargetMultiplier += (deleveragedPendingGainValue / 100D);
            // When shorting, the multiplier is rebuilt from 1 with both terms negated. For
            // example, fee 0.1 and profit -3 give 1 - 0.001 + 0.03 = 1.029.
            if(EvmeRoService.isShorting()){
                pendingTargetMultiplier = 1 - deleveragedFee;
                pendingTargetMultiplier -= (deleveragedPendingGainValue / 100D);
            }

            double pendingPrice = positionEntity.getAvgPrice() * pendingTargetMultiplier;

            // The stop price is rounded to the pair's price precision before it is stored and
            // sent, so the history row holds the exact order price.
            BigDecimal roundedPendingValue = roundPriceUp(currencyPair, BigDecimal.valueOf(pendingPrice));
            positionHistoryEntity.setCurrentPrice(roundedPendingValue.doubleValue());

            OrderResult orderResult = evmeRoService.closePosition(positionHistoryEntity, BigDecimal.ZERO, roundedPendingValue, BigDecimal.valueOf(positionEntity.getTotalAmount()),
                    positionEntity.isCrossMargin(), positionEntity.getLeverage(), SellType.NORMAL, PTOrderTypeOrTime.STOP_MARKET, "");

            boolean debugOrders = strategyReader.debugOrders();
            if(debugOrders){
                log.info("setExchangeOrder {} -- order result {} ", currencyPair, GsonHolder.gson().toJson(orderResult));
            }

            // A blank order number or "0" means no order was created, so nothing is saved. A save
            // failure is only logged, which leaves the order on the exchange without a DB record.
            if(StringUtils.isNotBlank(orderResult.getOrderNumber()) && !orderResult.getOrderNumber().equals("0")){
                try {
                    //Store order to DB
                    repositoryService.savePendingHistory("setExchangeOrder", orderResult, positionHistoryEntity, type, currencyPair);
                } catch (Exception exception) {
                    log.error("Error creating TSL Order");
                }
            }
        }
    }

    /**
     * Returns true when a reversal start trigger is set and profit is at or below it. Without
     * dynamic rebuy, it returns false if profit is already under a set rebuy drop trigger, because
     * reversal could then never complete.
     */
    public boolean isReversalStartTriggered(String currencyPair, double profit, TradingFile tradingFile, int boughtTimes){
        double reversalStartTrigger = strategyReader.getReversalStartTrigger(tradingFile, currencyPair, boughtTimes);
        double reversalRebuyDropTrigger = strategyReader.getReversalRebuyDropTrigger(currencyPair, "REVERSAL");
        // The dynamic rebuy flag is always read from PAIRS, whatever tradingFile is passed in.
        boolean dynamicRebuy = strategyReader.isReversalRebuyDropTriggerDynamic(TradingFile.PAIRS, currencyPair);

        //only a set start trigger that the profit has not passed counts as triggered
        if(reversalStartTrigger != 0 && !(profit > reversalStartTrigger)){
            if(!dynamicRebuy){
                //if we are already lower than 20% for example but the reversal rebuy is 21%, reversal will never start, so we return false
                if(reversalRebuyDropTrigger != 0 && profit < reversalRebuyDropTrigger) {
                    if(LogUtil.cachedLog(currencyPair + "reversalrebuydrop", currencyPair + " Profit is already lower than reversal drop rebuy. Reversal won't start.", 5, log)) {
                        log.info("{} -- RS: {} -- RR:{}", currencyPair, reversalStartTrigger, reversalRebuyDropTrigger);
                        EvmeRoService.addNotification(currencyPair + " Profit is already lower than reversal drop rebuy. Reversal won't start.");
                    }
                    return false;
                }

                //notify when the rebuy drop trigger is above the start trigger
                if((reversalStartTrigger < reversalRebuyDropTrigger)) {
                    if(LogUtil.cachedLog("reversalrebuy", "reversal rebuy drop trigger cannot be bigger than reversal start trigger", 1, log)) {
                        EvmeRoService.addNotification("reversal rebuy drop trigger cannot be bigger than reversal start trigger");
                    }
                }
            }

            return true;
        }
        return false;
    }
}
