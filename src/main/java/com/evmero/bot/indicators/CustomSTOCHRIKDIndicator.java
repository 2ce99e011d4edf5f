package com.evmero.bot.indicators;

import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.num.Num;

/**
 * Stochastic RSI K or D line on the 0 to 100 scale: ta4j's StochasticRSIIndicator gives 0 to 1,
 * so the smoothed line is multiplied by 100.
 */
public class CustomSTOCHRIKDIndicator extends CachedIndicator<Num> {

    private final SMAIndicator smaIndicator;

    /**
     * The SMA must smooth a 0 to 1 stochastic RSI. A line already in percent would come out 100
     * times too large.
     */
    public CustomSTOCHRIKDIndicator(SMAIndicator smaIndicator) {
        super(smaIndicator);
        this.smaIndicator = smaIndicator;
    }

    @Override
    protected Num calculate(int index) {
        return smaIndicator.getValue(index).multipliedBy(numOf(100));
    }
}
