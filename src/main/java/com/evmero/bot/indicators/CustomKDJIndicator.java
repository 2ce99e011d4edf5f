package com.evmero.bot.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.num.Num;

/**
 * J line of the KDJ: kFactor * K - dFactor * D, e.g. factors 3 and 2 with K 60 and D 50 give 80.
 * The source indicator only supplies the series.
 */
public class CustomKDJIndicator extends CachedIndicator<Num> {

    private final Num kFactor;
    private final Num dFactor;
    private final Indicator<Num> smoothedK;
    private final Indicator<Num> smoothedD;

    /**
     * Only smoothedK and smoothedD enter the result. The factors are converted with the number
     * type of the source's series.
     */
    public CustomKDJIndicator(Indicator<Num> sourceIndicator, int kFactor, int dFactor, SMAIndicator smoothedK, Indicator<Num> smoothedD) {
        super(sourceIndicator);
        this.kFactor = numOf(kFactor);
        this.dFactor = numOf(dFactor);
        this.smoothedK = smoothedK;
        this.smoothedD = smoothedD;
    }

    @Override
    protected Num calculate(int index) {
        // The result is not clamped to 0 to 100: K 90 and D 50 with factors 3 and 2 give 170.
        return kFactor.multipliedBy(smoothedK.getValue(index)).minus(dFactor.multipliedBy(smoothedD.getValue(index)));
    }
}
