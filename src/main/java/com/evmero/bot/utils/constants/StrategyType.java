/*
 * Whether a strategy is a buy or a sell strategy.
 */
package com.evmero.bot.utils.constants;

public enum StrategyType {

    BUY,

    SELL;

}
