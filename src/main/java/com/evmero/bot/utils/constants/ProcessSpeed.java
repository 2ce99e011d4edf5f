/*
 * Three speed levels; getEnum needs an exact, case-sensitive name, and on any failure, null
 * included, it returns NORMAL.
 */
package com.evmero.bot.utils.constants;

public enum ProcessSpeed {

    SLOW,

    NORMAL,

    FAST;

    public static ProcessSpeed getEnum(String value) {
        try {
            return valueOf(value);
        } catch (Exception ignore) {
            return NORMAL;
        }
    }

}
