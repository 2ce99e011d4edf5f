/*
 * A strategy check outcome: TRUE, or one of six FALSE variants, all of which getBoolean maps to
 * false.
 */
package com.evmero.bot.utils.constants;

public enum StrategyResult {

    TRUE,

    FALSE,

    FALSE_SPREAD,

    FALSE_CROSS,

    FALSE_LE,

    FALSE_SM,

    FALSE_LBLM;

    public boolean getBoolean() {
        switch(this) {
            case TRUE:
                return true;
            default:
                return false;
        }
    }

}
