package com.evmero.bot.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

/**
 * Position of the source between a lower and an upper band, in percent: 0 at the lower band,
 * 100 at the upper one (outside the bands it goes below 0 or above 100). The high side reports
 * 100 minus that, e.g. source 98 in a 97 to 103 band gives about 16.7 low and 83.3 high.
 */
public class CustomBandIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> sourceIndicator;
    private final Indicator<Num> lowerBandIndicator;
    private final Indicator<Num> upperBandIndicator;
    private final boolean highBand;

    public CustomBandIndicator(Indicator<Num> sourceIndicator, Indicator<Num> lowerBandIndicator, Indicator<Num> upperBandIndicator, boolean highBand) {
        // The source fixes the series and the number type that numOf uses.
        super(sourceIndicator);
        this.sourceIndicator = sourceIndicator;
        this.lowerBandIndicator = lowerBandIndicator;
        this.upperBandIndicator = upperBandIndicator;
        this.highBand = highBand;
    }

    @Override
    protected Num calculate(int index) {
        Num low = lowerBandIndicator.getValue(index);
        // Bands of no width divide by zero and give NaN, which the callers report as 0.
        Num percentage = sourceIndicator.getValue(index).minus(low)
                .dividedBy(upperBandIndicator.getValue(index).minus(low))
                .multipliedBy(numOf(100));
        // The high side is flipped only for a real number, so a NaN from a zero-width band passes
        // through untouched.
        return highBand && !percentage.isNaN() ? numOf(100).minus(percentage) : percentage;
    }
}
