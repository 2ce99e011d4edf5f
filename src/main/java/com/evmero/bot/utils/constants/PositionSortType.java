/*
 * Sort keys for positions; NONE stands alongside six named keys.
 */
package com.evmero.bot.utils.constants;

public enum PositionSortType {

    NONE,

    SOLDDATE,

    BOUGHTDATE,

    COIN,

    PROFIT,

    PROFITCURRENCY,

    BUYTYPE;

}
