package com.evmero.bot.models;

import lombok.Getter;
import lombok.Setter;

/**
 * Number of database calls made from one place during one minute (epoch seconds, UTC).
 */
@Getter
public class DBCallCounterData {
    @Setter
    private String url;
    @Setter
    private long lastCallTime;
    /**
     * Has no setter; addCall is the only way to change it.
     */
    private int totalCalls;

    public void addCall() {
        totalCalls++;
    }
}
