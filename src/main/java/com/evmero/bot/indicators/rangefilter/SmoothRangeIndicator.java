/*
 * Produces the band width for the range filter: an EMA over length bars of SmoothValueIndicator's
 * values, smoothed again by an EMA over 2*length-1 bars, then multiplied by the integer
 * multiplier. For example, length 14 gives a second EMA of 27 bars.
 */
package com.evmero.bot.indicators.rangefilter;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.num.Num;

public class SmoothRangeIndicator extends CachedIndicator<Num> {


    private final Indicator<Num> avgRange;
    private final Indicator<Num> smoothedRange;
    private final int multiplier;

    public SmoothRangeIndicator(Indicator<Num> indicator, int length, int multiplier) {
        super(indicator);
        this.avgRange = new EMAIndicator(new SmoothValueIndicator(indicator), length);
        this.smoothedRange = new EMAIndicator(this.avgRange,length*2 -1);
        this.multiplier = multiplier;
    }

    @Override
    protected Num calculate(int index) {

        return this.smoothedRange.getValue(index).multipliedBy(numOf(multiplier));
    }
}
