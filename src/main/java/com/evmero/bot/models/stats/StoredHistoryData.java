/*
 * Holds a timestamp with a low and a high value for one stored history point.
 */
package com.evmero.bot.models.stats;

import java.io.Serializable;

public class StoredHistoryData implements Serializable {
    private long dateTime;
    private double through;
    private double peak;

    /**
     * through keeps the smallest value seen, with 0 meaning unset: 5, 3, 4 leaves it at 3. peak is
     * set only while still 0, so 5 then 8 leaves peak at 5.
     */
    public void setData(double data) {
        if (this.through == 0 || data < this.through)
            this.through = data;

        if (this.peak == 0)
            this.peak = data;
    }

    public long getDateTime() {
        return dateTime;
    }

    public double getThrough() {
        return through;
    }

    public double getPeak() {
        return peak;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public void setThrough(double through) {
        this.through = through;
    }

    public void setPeak(double peak) {
        this.peak = peak;
    }

}
