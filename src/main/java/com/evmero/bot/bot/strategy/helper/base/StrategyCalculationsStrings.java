/*
 * String constants, each an underscore followed by a lower-case key, grouped by the indicator
 * family named in the comment above each group. Two of them, K and D, keep an upper-case letter.
 */
package com.evmero.bot.bot.strategy.helper.base;

public class StrategyCalculationsStrings {

    //main
    public static final String CURRENCY_PAIR = "_currency_pair";
    public static final String CANDLE_PERIOD = "_candle_period";

    //moving averages
    public static final String FAST_LENGTH = "_fast_length";
    public static final String SLOW_LENGTH = "_slow_length";
    public static final String SLOW_INDICATOR_LABEL = "_slow_indicator_label";
    public static final String SLOW_INDICATOR = "_slow_indicator";
    public static final String FAST_INDICATOR_LABEL = "_fast_indicator_label";
    public static final String FAST_INDICATOR = "_fast_indicator";
    public static final String CROSS_CANDLES = "_cross_candles";

    //closed candles only
    public static final String ONLY_ClOSED_CANDLES = "_only_closed_candles";
    public static final String ONLY_ClOSED_CANDLES_PERIOD = "_only_closed_candles_period";
    public static final String CANDLE_TYPE = "_candle_type";

    //bollinger bands
    public static final String LENGTH = "_length";
    public static final String STD = "_std";

    //stochastic oscillator
    public static final String K = "_K";
    public static final String SMOOTH = "_smooth";
    public static final String D = "_D";

    //directional movement
    public static final String TYPE = "_type";

    //parabolic sar
    public static final String K_FACTOR = "_k_factor";
    public static final String D_FACTOR = "_d_factor";

    //directional index
    public static final String DI_LENGTH = "_di_length";

    //relative strength index
    public static final String RSI_LENGTH = "_rsi_length";

    //atr
    public static final String ATR_LENGTH = "_atr_length";

    //stochastic
    public static final String STOCH_LENGTH = "_stoch_length";

    //donchian
    public static final String CHANNEL_LENGTH = "_channel_length";

    //average length
    public static final String AVERAGE_LENGTH = "_average_length";

    //signal
    public static final String SIGNAL = "_signal";

    /**
     * SOURCE and CALCULATION_SOURCE are separate keys with different values, even though one value
     * contains the other's word.
     */
    public static final String SOURCE = "_source";

    public static final String CALCULATION_SOURCE = "_calculation_source";

    public static final String INDICATOR = "_indicator";

    //super trend
    public static final String MULTIPLIER = "_multiplier";

    //takes results from another index instead of the current
    public static final String OFFSET = "_offset";

    //index of an array
    public static final String INDEX = "_index";

    /**
     * TOPX has no group comment of its own; its value is "_topx".
     */
    public static final String TOPX = "_topx";

    //range calculator
    public static final String RANGE = "_range";
    public static final String RANGE_VALUE = "_range_value";
    public static final String RANGE_LENGTH = "_range_length";
    public static final String RETURN_VALUE = "_return_value";
    public static final String START = "_start";
    public static final String INCREMENT = "_increment";
    public static final String MAX = "_max";

    /**
     * USE_EMA and the two smoothing keys come after the range calculator group but have no group
     * comment of their own.
     */
    public static final String USE_EMA = "_use_ema";

    public static final String SMOOTH_INDICATOR = "_smooth_indicator";

    public static final String SMOOTH_INDICATOR_LENGTH = "_smooth_indicator_length";

    //vargen
    public static final String TIME_LEVEL = "_time_level";

    public static final String PIVOT_LEVEL = "_pivot_level";

    public static final String FIBONACCI_FACTOR = "_fibonacci_factor";

    public static final String FIBONACCI_REVERSAL_TYPE = "_fibonacci_reversal_type";

    //DONCHIAN CHANNEL
    public static final String DC_LENGTH = "_dc_length";
    public static final String DC_TYPE = "_dc_type";
    public static final String DC_STRENGTH = "_dc_strength";
    public static final String DC_SLOPE = "_dc_slope";
}
