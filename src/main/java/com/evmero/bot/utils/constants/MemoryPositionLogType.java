/*
 * Nine position log categories, from PAIRS and DCA through PENDING_DUMMY.
 */
package com.evmero.bot.utils.constants;

public enum MemoryPositionLogType {

    PAIRS,

    DCA,

    WATCH_MODE,

    DUST,

    RESERVED,

    REVERSAL,

    BUYPROCESSING,

    SELLPROCESSING,

    PENDING_DUMMY;

}
