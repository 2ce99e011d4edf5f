/*
 * Enabled/disabled flag widened to three states by an UNKNOWN value.
 */
package com.evmero.bot.utils.constants;

public enum BooleanState {
    ENABLED,
    DISABLED,
    UNKNOWN
}
