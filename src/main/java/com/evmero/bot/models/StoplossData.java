/*
 * Serializable, mutable stoploss state: the last access time, taken from Util.getDateTime() when
 * the object is created, a dynamic trigger level, the formula text behind it and a validity flag.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.Util;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@SuppressWarnings({"MismatchedReadAndWriteOfArray"})
public class StoplossData implements Serializable {

    private LocalDateTime lastStoplossAccess = Util.getDateTime();
    private double dynamicStoplossTrigger = 0.0;
    private String stoplossTriggerFormula = "";
    private boolean validStrategy;

}
