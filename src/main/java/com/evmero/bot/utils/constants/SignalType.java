/*
 * Signal kinds, with UNKNOWN beside buy, normal sell, open and close.
 */
package com.evmero.bot.utils.constants;

public enum SignalType {

    UNKNOWN,

    BUY,

    NORMALSELL,

    OPEN,

    CLOSE;

}
