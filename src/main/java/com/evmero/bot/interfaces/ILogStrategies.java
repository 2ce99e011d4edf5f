/*
 * Gives the pair, the buy count and the buy and sell strategy lists, where both lists default to
 * empty lists.
 */
package com.evmero.bot.interfaces;

import com.evmero.bot.entities.StrategyDataEntity;

import java.util.Collections;
import java.util.List;

public interface ILogStrategies {
    String getCurrencyPair();

    int getBoughtTimes();

    default List<StrategyDataEntity> getBuyStrategies() {
        return Collections.emptyList();
    }

    default List<StrategyDataEntity> getSellStrategies() {
        return Collections.emptyList();
    }
}
