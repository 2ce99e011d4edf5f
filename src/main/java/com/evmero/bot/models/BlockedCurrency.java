/*
 * Records that a currency pair is blocked until a given time, stored as epoch seconds, and by
 * whom.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.Util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BlockedCurrency {
    private String currencyPair;
    private long blockedUntil;
    private String blockedBy;

    public BlockedCurrency(String currencyPair, long blockedUntil, String blockedBy) {
        this.currencyPair = currencyPair;
        this.blockedUntil = blockedUntil;
        this.blockedBy = blockedBy;
    }

    public BlockedCurrency(String currencyPair, LocalDateTime blockedUntil, String blockedBy) {
        this.currencyPair = currencyPair;
        // The LocalDateTime is read as UTC when converted, so a time in another zone shifts by
        // that zone's offset.
        this.blockedUntil = blockedUntil.toEpochSecond(ZoneOffset.UTC);
        this.blockedBy = blockedBy;
    }

    public BlockedCurrency(String currencyPair, long seconds) {
        this.currencyPair = currencyPair;
        // Relative form: the block ends the given number of seconds after
        // Util.getDateTimeSeconds(), e.g. 300 means five minutes from then.
        this.blockedUntil = Util.getDateTimeSeconds() + seconds;
        // Empty, not null, when no blocker is given.
        this.blockedBy = "";
    }
}
