/*
 * Accumulates trade volume and profit totals. The data can start empty or from three values, and
 * other instances are added into it with sumData.
 */
package com.evmero.bot.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VolumeStats {

    private long highestProcessedId;
    private int totalRecords;
    private double volume;
    private double profitMarket;
    private double eqProfitMarket;
    private double profitPercentage;

    public VolumeStats() {
    }

    /**
     * The record count, highest processed id and equivalent market profit stay at 0.
     */
    public VolumeStats(double volume, double profitMarket, double profitPercentage) {
        this.volume = volume;
        this.profitMarket = profitMarket;
        this.profitPercentage = profitPercentage;
    }

    /**
     * Adds each counter and total from the argument into this instance. highestProcessedId is not
     * touched, and profitPercentage is summed rather than averaged. The argument must not be null.
     */
    public void sumData(VolumeStats volumeStats) {
        this.totalRecords += volumeStats.getTotalRecords();
        this.volume += volumeStats.getVolume();
        this.profitMarket += volumeStats.getProfitMarket();
        this.eqProfitMarket += volumeStats.getEqProfitMarket();
        this.profitPercentage += volumeStats.getProfitPercentage();
    }
}
