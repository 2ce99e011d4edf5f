/*
 * Serializable, mutable trailing stoploss state: the last access time, taken from
 * Util.getDateTime() when created, the trigger formula, the original and current trigger levels,
 * the highest profit seen and the original arm trigger.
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
public class TrailingStoplossData implements Serializable {

    private LocalDateTime lastTrailingStoplossAccess = Util.getDateTime();
    private String stoplossTriggerFormula = "";
    private double originalStoplossTrigger = 0.0;
    private double stoplossTrigger = 0.0;
    private double highestProfit;
    private double originalArmTrigger;

}
