/*
 * Read-only view of a sold or closing position: profit figures, amounts, dates, order numbers,
 * strategies and margin details. The only writable members are the currency pair and the eq order,
 * flag and level. The strategy level, level price map and scale-out counts have defaults of 0 or
 * an empty map, so implementations without that data need not provide them.
 */
package com.evmero.bot.interfaces;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.StrategyLevelData;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface ILogSellPosition {
    String getCurrencyPair();
    void setCurrencyPair(String currencyPair);

    double getProfit();

    double getCurrentPrice();

    double getVolume();

    double getProfitBTC();

    int getId();

    String getCurrency();

    String getBase();

    String getLastBuyOrderNumber();

    boolean isClosed();

    String getType();

    double getOrderbookProfit();

    double getBuyProfit();

    double getCombinedProfit();

    List<StrategyDataEntity> getBuyStrategies();

    List<StrategyDataEntity> getSellStrategies();

    double getPercChange();

    int getBoughtTimes();

    boolean isBecameDust();

    double getFee();

    double getAvgPrice();

    double getTotalCost();

    double getMarginUsed();

    double getTotalAmount();

    int getPricePrecision();

    double getCurrentValue();

    LocalDateTime getFirstBoughtDate();

    LocalDateTime getLastBoughtDate();

    String getSoldOrderNumber();

    double getTCV();

    double getOldBalance();

    double getSoldAmount();

    LocalDateTime getSoldDate();

    BigDecimal getLeverage();

    boolean isCrossMargin();

    double getNegativeConversionFactor();

    double getPositiveConversionFactor();

    default int getSellStrategyLevel() {
        return 0;
    }

    default Map<Integer, StrategyLevelData> getSellStrategyLevelPriceMap() {
        return Collections.emptyMap();
    }

    /**
     * The eq order, recalculated flag and level are the only members besides the pair that have
     * setters. Code that works out an eq state can store it back on the position without knowing
     * the concrete class.
     */
    String getEqOrder();

    boolean isEqRecalculated();

    int getEqLevel();

    void setEqOrder(String eqOrder);

    void setEqRecalculated(boolean eqRecalculated);

    void setEqLevel(int eqLevel);

    /**
     * Both scale-out counters default to 0, which is the same value as a position that never
     * scaled out.
     */
    default int getScaleoutTimes() {
        return 0;
    }

    default int getSlScaleoutTimes() {
        return 0;
    }
}
