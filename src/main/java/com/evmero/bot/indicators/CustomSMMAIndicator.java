package com.evmero.bot.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.num.Num;

/**
 * Smoothed moving average (RMA): seeded with the SMA of the first barCount values, then
 * (previous * (n - 1) + value) / n. ta4j's MMAIndicator has the same update but is seeded with
 * the first value instead of an SMA.
 */
public class CustomSMMAIndicator extends RecursiveCachedIndicator<Num> {

    private final Indicator<Num> indicator;
    private final SMAIndicator sma;
    private final int barCount;

    public CustomSMMAIndicator(Indicator<Num> indicator, int barCount) {
        // Recursive caching fills earlier bars step by step, so getValue(index - 1) does not
        // recurse through the whole series at large indices.
        super(indicator);
        this.indicator = indicator;
        this.sma = new SMAIndicator(indicator, barCount);
        this.barCount = barCount;
    }

    @Override
    protected Num calculate(int index) {
        // Before and at the seed the SMA of the bars available so far is used.
        if (index < barCount) {
            return sma.getValue(index);
        }
        // For example, barCount 3 with previous 10 and value 13 gives (10 * 2 + 13) / 3 = 11.
        return getValue(index - 1).multipliedBy(numOf(barCount - 1)).plus(indicator.getValue(index)).dividedBy(numOf(barCount));
    }
}
