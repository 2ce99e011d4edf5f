package com.evmero.bot.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.ATRIndicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.DoubleEMAIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.HMAIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.helpers.TRIndicator;
import org.ta4j.core.num.Num;

/**
 * Average true range whose smoothing is chosen by xmaType, with the same names as the Keltner
 * middle line: EMA, SMA, HMA or DEMA of the true range; any other type gives ta4j's ATR (MMA).
 */
public class CustomATRIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> averageTrueRangeIndicator;

    public CustomATRIndicator(String xmaType, TimeSeries series, int barCount) {
        super(series);
        TRIndicator tr = new TRIndicator(series);
        switch (xmaType) {
            case "EMA":
                this.averageTrueRangeIndicator = new EMAIndicator(tr, barCount);
                break;
            case "SMA":
                this.averageTrueRangeIndicator = new SMAIndicator(tr, barCount);
                break;
            case "HMA":
                this.averageTrueRangeIndicator = new HMAIndicator(tr, barCount);
                break;
            case "DEMA":
                this.averageTrueRangeIndicator = new DoubleEMAIndicator(tr, barCount);
                break;
            default:
                this.averageTrueRangeIndicator = new ATRIndicator(series, barCount);
                break;
        }
    }

    @Override
    protected Num calculate(int index) {
        return averageTrueRangeIndicator.getValue(index);
    }
}
