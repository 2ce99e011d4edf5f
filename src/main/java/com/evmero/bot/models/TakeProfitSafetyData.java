/*
 * Serializable, mutable take-profit safety state: the last access time, taken from
 * Util.getDateTime() when created, whether the safety is armed, and the value recorded for it.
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
public class TakeProfitSafetyData implements Serializable {

    private LocalDateTime lastTakeProfitAccess = Util.getDateTime();
    private boolean safetyArmed = false;
    private double safetyArmedValue = 0.0;

}
