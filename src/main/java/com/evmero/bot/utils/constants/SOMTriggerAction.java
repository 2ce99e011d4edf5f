/*
 * Trigger actions SOM, STOPLOSS or BOTH; every Java enum is already Serializable.
 */
package com.evmero.bot.utils.constants;

import java.io.Serializable;

public enum SOMTriggerAction implements Serializable {

    SOM,

    STOPLOSS,

    BOTH;

}
