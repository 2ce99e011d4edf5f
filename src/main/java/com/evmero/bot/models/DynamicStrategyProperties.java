/*
 * Gathers named strategy results and values together with the buy and sell positions, so they can
 * be handed around as one object.
 */
package com.evmero.bot.models;

import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class DynamicStrategyProperties {
    private Map<String, Boolean> strategyResults;
    private Map<String, Double> strategyValues;
    private ILogBuyPosition buyPosition;
    private ILogSellPosition sellPosition;
}
