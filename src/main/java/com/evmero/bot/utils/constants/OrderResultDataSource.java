/*
 * The four sources an order result can be attributed to.
 */
package com.evmero.bot.utils.constants;

public enum OrderResultDataSource {

    PAIRS,

    DCA,

    PENDING,

    REVERSALREBUY;

}
