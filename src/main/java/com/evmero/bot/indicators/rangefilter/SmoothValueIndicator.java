package com.evmero.bot.indicators.rangefilter;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

/**
 * Absolute change of the source from the bar before (0 on the first bar), the input the smooth
 * range averages.
 */
public class SmoothValueIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> indicator;

    public SmoothValueIndicator(Indicator<Num> indicator) {
        super(indicator);
        this.indicator = indicator;
    }

    @Override
    protected Num calculate(int index) {
        // Index 0 has no earlier bar, so it yields 0 instead of reading index -1.
        if (index == 0) {
            return numOf(0);
        }
        return indicator.getValue(index).minus(indicator.getValue(index - 1)).abs();
    }
}
