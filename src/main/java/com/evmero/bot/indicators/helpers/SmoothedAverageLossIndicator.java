/*
 * Averages the size of an input indicator's drops from bar to bar. Through index timeFrame it
 * returns ta4j's MMA of LossIndicator. Past that point it updates its own previous value with the
 * newest loss, and losses enter as positive amounts.
 */
package com.evmero.bot.indicators.helpers;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.LossIndicator;
import org.ta4j.core.num.Num;

public class SmoothedAverageLossIndicator extends RecursiveCachedIndicator<Num> {

    private final MMAIndicator averageLosses;
    private final Indicator<Num> indicator;
    private final int timeFrame;

    public SmoothedAverageLossIndicator(Indicator<Num> indicator, int timeFrame) {
        super(indicator);
        this.indicator = indicator;
        averageLosses = new MMAIndicator(new LossIndicator(indicator), timeFrame);
        this.timeFrame = timeFrame;
    }

    @Override
    protected Num calculate(int index) {
        // Example with timeFrame 10: a previous average of 2 and a drop of 3 give (2*9 + 3)/10 =
        // 2.1.
        if (index > this.timeFrame) {
            return getValue(index - 1).multipliedBy(numOf(this.timeFrame - 1)).plus(calculateLoss(index)).dividedBy(numOf(this.timeFrame));
        }
        return averageLosses.getValue(index);
    }

    private Num calculateLoss(int index) {
        Num loss = indicator.getValue(index).minus(indicator.getValue(index-1));
        // A change of -3 comes back as 3; a rise or a flat bar adds zero.
        return loss.isNegative() ? loss.abs() : numOf(0);
    }
}
