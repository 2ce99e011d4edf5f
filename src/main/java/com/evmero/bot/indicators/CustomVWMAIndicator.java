/*
 * Averages any source indicator over a trailing window of barCount bars, weighting each bar by its
 * volume. Each index sums its window afresh rather than updating a running total, and the base
 * class caches the result per index.
 */
package com.evmero.bot.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.helpers.VolumeIndicator;
import org.ta4j.core.num.Num;

/**
 * Volume weighted moving average over barCount bars: SMA(source * volume) / SMA(volume).
 */
public class CustomVWMAIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> indicator;
    private final VolumeIndicator volume;
    private final int barCount;

    public CustomVWMAIndicator(Indicator<Num> indicator, int barCount) {
        super(indicator);
        this.indicator = indicator;
        // Volume comes from the source's own series, so the weights line up bar for bar with the
        // source values.
        this.volume = new VolumeIndicator(indicator.getTimeSeries());
        this.barCount = barCount;
    }

    @Override
    protected Num calculate(int index) {
        Num weightedSum = numOf(0);
        Num volumeSum = numOf(0);
        // The window starts at max(0, index - barCount + 1), so early bars use fewer values. With
        // barCount 3, index 1 sums only bars 0 and 1.
        for (int i = Math.max(0, index - barCount + 1); i <= index; i++) {
            weightedSum = weightedSum.plus(indicator.getValue(i).multipliedBy(volume.getValue(i)));
            volumeSum = volumeSum.plus(volume.getValue(i));
        }
        // No volume at all gives NaN.
        return weightedSum.dividedBy(volumeSum);
    }
}
