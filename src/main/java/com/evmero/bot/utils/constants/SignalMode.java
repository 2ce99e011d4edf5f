/*
 * Signal modes; UNKNOWN is listed first, so its ordinal is 0.
 */
package com.evmero.bot.utils.constants;

public enum SignalMode {

    UNKNOWN,

    DIRECT,

    STRATEGY;

}
