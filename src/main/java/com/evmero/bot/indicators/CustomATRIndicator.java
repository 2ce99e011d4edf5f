package com.evmero.bot.indicators;

import com.evmero.bot.indicators.keltner.CustomKeltnerChannelMiddleIndicator;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.helpers.TRIndicator;
import org.ta4j.core.num.Num;

/**
 * Average true range whose smoothing is chosen by xmaType, with the same names as the Keltner
 * middle line (it is that line over the true range): EMA, SMA, HMA or DEMA; any other type gives
 * the MMA, which is ta4j's ATR.
 */
public class CustomATRIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> averageTrueRangeIndicator;

    /**
     * barCount is the smoothing length of the middle line. The series feeds the true range, so
     * both work on the same bars.
     */
    public CustomATRIndicator(String xmaType, TimeSeries series, int barCount) {
        super(series);
        this.averageTrueRangeIndicator = new CustomKeltnerChannelMiddleIndicator(new TRIndicator(series), xmaType, barCount);
    }

    @Override
    protected Num calculate(int index) {
        // Only delegates. Both this indicator and the wrapped line cache their values.
        return averageTrueRangeIndicator.getValue(index);
    }
}
