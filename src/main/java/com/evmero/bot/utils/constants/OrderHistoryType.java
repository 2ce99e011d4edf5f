/*
 * Four order history tags: BUY, SELL and their processing counterparts.
 */
package com.evmero.bot.utils.constants;

public enum OrderHistoryType {

    BUY,

    SELL,

    BUYPROCESSING,

    SELLPROCESSING;

}
