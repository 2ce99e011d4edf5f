/*
 * Tracks the last date found and when the next attempt is allowed.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.Util;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FixedDateData {
    /**
     * Starts one minute before Util.getDateTime(), so the first attempt is already due.
     */
    private LocalDateTime nextAttempt = Util.getDateTime().minusMinutes(1);
    private LocalDateTime lastFoundDate;

    public FixedDateData(LocalDateTime lastFoundDate) {
        this.lastFoundDate = lastFoundDate;
    }
}
