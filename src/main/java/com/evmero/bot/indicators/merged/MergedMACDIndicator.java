/*
 * Returns, for each bar, the MACD line, the signal line or the difference between them, as chosen
 * by a mode string fixed at construction.
 */
package com.evmero.bot.indicators.merged;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

public class MergedMACDIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> macdIndicator;
    private final Indicator<Num> signalIndicator;
    /**
     * Compared without regard to case on each calculate; any mode other than MACDLINE or
     * SIGNALLINE gives the difference, and a null mode throws a NullPointerException.
     */
    private final String returnValue;

    public MergedMACDIndicator(Indicator<Num> macdIndicator, Indicator<Num> signalIndicator, String returnValue) {
        // Both indicators are read at the same index, so they must cover the same bars as this
        // series.
        super(macdIndicator.getTimeSeries());
        this.macdIndicator = macdIndicator;
        this.signalIndicator = signalIndicator;
        this.returnValue = returnValue;
    }

    @Override
    protected Num calculate(int index) {
        if (returnValue.equalsIgnoreCase("MACDLINE")) {
            return macdIndicator.getValue(index);
        } else if (returnValue.equalsIgnoreCase("SIGNALLINE")) {
            return signalIndicator.getValue(index);
        } else {
            // Example: MACD 1.2 and signal 0.8 give 0.4.
            return macdIndicator.getValue(index).minus(signalIndicator.getValue(index));
        }
    }
}
