/*
 * Smooths an input indicator with one of several ta4j moving averages, picked by a type string,
 * and returns that average for each index. The constructor that takes only a series uses the
 * typical price with an EMA.
 */
package com.evmero.bot.indicators.keltner;

import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.DoubleEMAIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.HMAIndicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.num.Num;

/**
 * Keltner Channel middle line indicator.
 * <p>
 * Formula:</br>
 * EMA, SMA, HMA, DEMA or MMA (n), chosen by xmaType
 */
public class CustomKeltnerChannelMiddleIndicator extends CachedIndicator<Num> {

    /**
     * Set once in the constructor; calculate only passes each index through to it.
     */
    private final Indicator<Num> xmaIndicator;

    public CustomKeltnerChannelMiddleIndicator(TimeSeries series, int barCountEMA) {
        this(new TypicalPriceIndicator(series), "EMA", barCountEMA);
    }

    public CustomKeltnerChannelMiddleIndicator(Indicator<Num> indicator, String xmaType, int barCountXMA) {
        super(indicator);
        // The match is exact and case-sensitive, and a null xmaType makes the switch throw a
        // NullPointerException.
        switch (xmaType) {
            case "EMA":
                this.xmaIndicator = new EMAIndicator(indicator, barCountXMA);
                break;
            case "SMA":
                this.xmaIndicator = new SMAIndicator(indicator, barCountXMA);
                break;
            case "HMA":
                this.xmaIndicator = new HMAIndicator(indicator, barCountXMA);
                break;
            case "DEMA":
                this.xmaIndicator = new DoubleEMAIndicator(indicator, barCountXMA);
                break;
            // Any string not listed above selects the modified moving average, including a
            // lowercase spelling such as "ema".
            default:
                this.xmaIndicator = new MMAIndicator(indicator, barCountXMA);
                break;
        }
    }

    @Override
    protected Num calculate(int index) {
        return xmaIndicator.getValue(index);
    }
}
