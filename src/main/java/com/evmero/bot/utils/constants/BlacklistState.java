/*
 * Tri-state blacklist status; UNKNOWN sits beside the two definite values.
 */
package com.evmero.bot.utils.constants;

public enum BlacklistState {
    BLACKLISTED,
    GOOD,
    UNKNOWN
}
