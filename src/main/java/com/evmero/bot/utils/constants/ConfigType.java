package com.evmero.bot.utils.constants;

/**
 * Tells which kind of config a setting or operation applies to.
 */
public enum ConfigType {

    /**
     * Used for dcaGui configs.
     */
    DCA,

    /**
     * Used for normal configs.
     */
    PAIRS,

    /**
     * Universal for both types of configs.
     */
    BOTH;

}
