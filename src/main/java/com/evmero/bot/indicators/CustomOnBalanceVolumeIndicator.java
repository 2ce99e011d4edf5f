package com.evmero.bot.indicators;

import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.volume.OnBalanceVolumeIndicator;

/**
 * ta4j's on-balance volume: starts at 0 on the first bar of the series and adds the bar volume on
 * a higher close, subtracts it on a lower close.
 */
public class CustomOnBalanceVolumeIndicator extends OnBalanceVolumeIndicator {

    /**
     * Adds no behaviour. An unchanged close leaves the running total as it was.
     */
    public CustomOnBalanceVolumeIndicator(TimeSeries series) {
        super(series);
    }
}
