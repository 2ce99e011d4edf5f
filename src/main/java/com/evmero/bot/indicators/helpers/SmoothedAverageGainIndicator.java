/*
 * Averages the rises of an input indicator from bar to bar. Through index timeFrame it returns
 * ta4j's MMA of GainIndicator. After that it updates its own previous value with the newest gain,
 * using the RecursiveCachedIndicator base.
 */
package com.evmero.bot.indicators.helpers;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.GainIndicator;
import org.ta4j.core.num.Num;

public class SmoothedAverageGainIndicator extends RecursiveCachedIndicator<Num> {

    private final MMAIndicator averageGains;
    private final Indicator<Num> indicator;
    private final int timeFrame;

    public SmoothedAverageGainIndicator(Indicator<Num> indicator, int timeFrame) {
        super(indicator);
        this.indicator = indicator;
        averageGains = new MMAIndicator(new GainIndicator(indicator), timeFrame);
        this.timeFrame = timeFrame;
    }

    @Override
    protected Num calculate(int index) {
        // Example with timeFrame 14: at index 15, a previous average of 0.5 and a gain of 1.2 give
        // (0.5*13 + 1.2)/14 = 0.55.
        if (index > this.timeFrame) {
            return getValue(index - 1).multipliedBy(numOf(this.timeFrame - 1)).plus(calculateGain(index)).dividedBy(numOf(this.timeFrame));
        }
        return averageGains.getValue(index);
    }

    private Num calculateGain(int index) {
        // This is only called when index is above timeFrame, so index-1 always exists; a fall or a
        // flat bar counts as zero gain.
        Num gain = indicator.getValue(index).minus(indicator.getValue(index-1));
        return gain.isPositive() ? gain : numOf(0);
    }
}
