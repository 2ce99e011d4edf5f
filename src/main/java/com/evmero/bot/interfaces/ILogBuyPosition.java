/*
 * Describes an open (bought) position: its pair, volume, prices, buy count, leverage, margin mode
 * and strategy data. Many members are default methods that return 0, an empty collection or do
 * nothing. An implementation only has to supply the abstract accessors, so callers may see a
 * default value instead of real data.
 */
package com.evmero.bot.interfaces;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.utils.Util;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface ILogBuyPosition {
    String getCurrencyPair();
    void setCurrencyPair(String currencyPair);

    double getVolume();

    void setVolume(double volume);

    default double getAvgPrice() {
        return 0D;
    }

    double getCurrentPrice();

    void setCurrentPrice(double currentPrice);

    int getBoughtTimes();

    void setBoughtTimes(int boughtTimes);

    default List<StrategyDataEntity> getBuyStrategies() {
        return Collections.emptyList();
    }

    BigDecimal getLeverage();

    boolean isCrossMargin();

    default void setCrossMargin(boolean crossMargin) {
    }

    void setType(String type);

    String getType();

    /**
     * Does nothing by default, while getLeverage has no default, so a setter call has no effect
     * unless the implementation overrides both.
     */
    default void setLeverage(double leverage) {
    }

    default int getBuyStrategyLevel() {
        return 0;
    }

    default Map<Integer, StrategyLevelData> getBuyStrategyLevelPriceMap() {
        return Collections.emptyMap();
    }

    double getTotalCost();

    double getTotalAmount();

    default void clearStrategyLevelData() {
    }

    /**
     * Calls Util.getDateTime() each time instead of returning a stored date, so the result changes
     * from call to call.
     */
    default LocalDateTime getFirstBoughtDate() {
        return Util.getDateTime();
    }

    default double getLiqPrice() {
        return 0D;
    }
}
