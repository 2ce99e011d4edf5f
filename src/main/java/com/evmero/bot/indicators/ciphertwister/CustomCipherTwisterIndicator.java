/*
 * Builds a chain of indicators over one time series. The typical price feeds an EMA of
 * channelLength (esa), then the smoothed absolute gap d between price and esa, then the CI ratio
 * of the two. An EMA of averageLength over CI gives the value this indicator returns.
 */
package com.evmero.bot.indicators.ciphertwister;

import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.num.Num;

public class CustomCipherTwisterIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> indicator;

    public CustomCipherTwisterIndicator(TimeSeries timeSeries, int channelLength, int averageLength) {
        super(timeSeries);
        Indicator<Num> ap = new TypicalPriceIndicator(timeSeries);
        Indicator<Num> esa = new EMAIndicator(ap, channelLength);
        // channelLength sets both the esa EMA and the smoothing of d, so both use the same window.
        Indicator<Num> d = new CipherDIndicator(ap, esa, channelLength);
        Indicator<Num> ci = new CipherCIIndicator(ap, esa, d);
        // Only the last EMA is kept as a field; the other indicators in the chain are reached
        // through it.
        indicator = new EMAIndicator(ci, averageLength);
    }

    @Override
    protected Num calculate(int index) {
        return indicator.getValue(index);
    }
}
