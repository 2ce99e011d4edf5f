/*
 * Mutable holder of five long values, apparently covering the current open and current time, a
 * wait-until point, a period and an original buy value, all set together by the constructor.
 */
package com.evmero.bot.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WaitUntilData {

    private long currentOpen;
    private long currentTime;
    private long waitUntil;
    private long period;
    private long originalBuyValue;


    public WaitUntilData(long currentOpen, long currentTime, long waitUntil, long period, long originalBuyValue) {
        this.currentOpen = currentOpen;
        this.currentTime = currentTime;
        this.waitUntil = waitUntil;
        this.period = period;
        this.originalBuyValue = originalBuyValue;
    }
}
