/*
 * Two reversal position kinds: NORMAL and REBUY.
 */
package com.evmero.bot.utils.constants;

public enum ReversalPositionType {

    NORMAL,

    REBUY;

}
