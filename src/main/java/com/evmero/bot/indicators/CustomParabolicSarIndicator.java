package com.evmero.bot.indicators;

import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.ParabolicSarIndicator;
import org.ta4j.core.num.Num;

/**
 * ta4j's parabolic SAR with the acceleration start, maximum and increment from the settings.
 */
public class CustomParabolicSarIndicator extends ParabolicSarIndicator {

    /**
     * The values go straight to ta4j in the order start, maximum, increment.
     */
    public CustomParabolicSarIndicator(TimeSeries series, Num start, Num max, Num increment) {
        super(series, start, max, increment);
    }
}
