/*
 * Compares a fast and a slow exponential average of bar volume and gives their difference as a
 * percentage of the slow one. Both EMAs read one shared VolumeIndicator over the series.
 */
package com.evmero.bot.indicators;

import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.helpers.VolumeIndicator;
import org.ta4j.core.num.Num;

/**
 * Volume oscillator in percent: 100 * (EMA(volume, fast) - EMA(volume, slow)) / EMA(volume, slow),
 * e.g. fast 120 and slow 100 give 20.
 */
public class CustomVolumeOscillatorIndicator extends CachedIndicator<Num> {

    private final EMAIndicator fastEma;
    private final EMAIndicator slowEma;

    public CustomVolumeOscillatorIndicator(TimeSeries series, int fastLength, int slowLength) {
        super(series);
        VolumeIndicator volume = new VolumeIndicator(series);
        this.fastEma = new EMAIndicator(volume, fastLength);
        this.slowEma = new EMAIndicator(volume, slowLength);
    }

    @Override
    protected Num calculate(int index) {
        Num slow = slowEma.getValue(index);
        // A positive result means recent volume runs above the longer average, and a negative one
        // means below it. For example, fast 90 and slow 100 give -10.
        return fastEma.getValue(index).minus(slow).dividedBy(slow).multipliedBy(numOf(100));
    }
}
