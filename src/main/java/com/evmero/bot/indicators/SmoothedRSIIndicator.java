/*
 * Builds an RSI from two helper indicators that smooth the source's gains and losses separately
 * over barCount bars. Each index reads both averages and turns their ratio into a value between 0
 * and 100.
 */
package com.evmero.bot.indicators;

import com.evmero.bot.indicators.helpers.SmoothedAverageGainIndicator;
import com.evmero.bot.indicators.helpers.SmoothedAverageLossIndicator;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

/**
 * RSI on Wilder-smoothed average gains and losses: 100 - 100 / (1 + gain / loss); 100 when there
 * were no losses, 50 when the source did not move.
 */
public class SmoothedRSIIndicator extends CachedIndicator<Num> {

    private final SmoothedAverageGainIndicator averageGain;
    private final SmoothedAverageLossIndicator averageLoss;

    public SmoothedRSIIndicator(Indicator<Num> indicator, int barCount) {
        super(indicator);
        this.averageGain = new SmoothedAverageGainIndicator(indicator, barCount);
        this.averageLoss = new SmoothedAverageLossIndicator(indicator, barCount);
    }

    @Override
    protected Num calculate(int index) {
        Num gain = averageGain.getValue(index);
        Num loss = averageLoss.getValue(index);
        // A zero loss would make gain / loss divide by zero, so this branch returns a fixed value
        // before the ratio is formed.
        if (loss.isZero()) {
            return gain.isZero() ? numOf(50) : numOf(100);
        }
        // For example, gain 2 and loss 1 give 100 - 100 / 3, about 66.7.
        return numOf(100).minus(numOf(100).dividedBy(numOf(1).plus(gain.dividedBy(loss))));
    }
}
