/*
 * Serializable, mutable take-profit state: when the take-profit happened, the last access time
 * (both taken from Util.getDateTime() when created), the last profit value and an armed flag.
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
public class TakeProfitData implements Serializable {

    private LocalDateTime takeProfitTime = Util.getDateTime();
    private LocalDateTime lastTakeProfitAccess = Util.getDateTime();
    private double lastProfit = 0.0;
    private boolean safetyArmed = false;

}
