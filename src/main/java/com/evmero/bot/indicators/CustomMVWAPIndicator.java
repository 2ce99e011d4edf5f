package com.evmero.bot.indicators;

import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.num.Num;

/**
 * Moving VWAP: the SMA of the VWAP over barCount bars, as ta4j's MVWAPIndicator does for its own
 * VWAP.
 */
public class CustomMVWAPIndicator extends CachedIndicator<Num> {

    private final SMAIndicator sma;

    public CustomMVWAPIndicator(CustomVWAPIndicator vwap, int barCount) {
        super(vwap);
        // Before barCount bars exist, the SMA averages just the VWAP values so far.
        this.sma = new SMAIndicator(vwap, barCount);
    }

    @Override
    protected Num calculate(int index) {
        return sma.getValue(index);
    }
}
