/*
 * Wraps one strategy value with the moment it was made, read from Util.getDateTimeSeconds at
 * construction. setValue does not refresh lastUpdated, so callers must set both.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.Util;

public class GlobalStrategyValue {
    Double value;
    long lastUpdated;

    public GlobalStrategyValue(double value) {
        this.value = value;
        this.lastUpdated = Util.getDateTimeSeconds();
    }

    public Double getValue() {
        return value;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
