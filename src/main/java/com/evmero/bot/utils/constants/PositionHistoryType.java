/*
 * Four kinds of position history record, with FUNDING_FEE beside buy, sell and pending.
 */
package com.evmero.bot.utils.constants;

public enum PositionHistoryType {

    SELL_HISTORY,

    BUY_HISTORY,

    PENDING_HISTORY,

    FUNDING_FEE;

}
