/*
 * Computes the squeeze momentum source for each bar: close price minus the average of two midlines
 * over kcLength bars. One midline is halfway between the highest max price and the lowest min
 * price, the other is the simple moving average of close. Only the time series of the given
 * indicator is used, never its own values.
 */
package com.evmero.bot.indicators.squeeze;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.HighestValueIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.num.Num;

public class CustomSqueezeMomentumHistogramIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> highestHighIndicator;
    private final Indicator<Num> lowestLowIndicator;
    private final Indicator<Num> closeSMAIndicator;
    private final Indicator<Num> closePriceIndicator;

    public CustomSqueezeMomentumHistogramIndicator(Indicator<Num> sourceIndicator, int kcLength) {
        super(sourceIndicator.getTimeSeries());
        this.highestHighIndicator = new HighestValueIndicator(new MaxPriceIndicator(sourceIndicator.getTimeSeries()),kcLength);
        this.lowestLowIndicator = new LowestValueIndicator(new MinPriceIndicator(sourceIndicator.getTimeSeries()),kcLength);
        closePriceIndicator = new ClosePriceIndicator(sourceIndicator.getTimeSeries());
        this.closeSMAIndicator = new SMAIndicator(this.closePriceIndicator,kcLength);
    }

    @Override
    protected Num calculate(int index) {
        //donchian = (highest high + lowest low over kcLength) / 2
        Num donchian = highestHighIndicator.getValue(index)
                .plus(lowestLowIndicator.getValue(index))
                .dividedBy(numOf(2));

        // E.g. highest 110 and lowest 90 give a midpoint of 100; with an SMA of 104 the baseline
        // is 102, so a close of 105 yields 3.
        return closePriceIndicator.getValue(index)
                .minus(donchian
                        .plus(closeSMAIndicator.getValue(index))
                        .dividedBy(numOf(2))
                );

    }

}
