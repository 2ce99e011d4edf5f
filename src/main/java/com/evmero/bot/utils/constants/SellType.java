/*
 * Three sell kinds: NORMAL, PANIC and PENDING.
 */
package com.evmero.bot.utils.constants;

public enum SellType {

    NORMAL,

    PANIC,

    PENDING;

}
