package com.evmero.bot.indicators;

import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.indicators.helpers.VolumeIndicator;
import org.ta4j.core.num.Num;

/**
 * Money Flow Index over barCount bars: money flow is typical price * volume, counted as positive
 * when the typical price rose from the bar before and negative when it fell;
 * MFI = 100 - 100 / (1 + positive / negative), 100 when nothing fell.
 */
public class CustomMoneyFlowIndexIndicator extends CachedIndicator<Num> {

    private final TypicalPriceIndicator typicalPrice;
    private final VolumeIndicator volume;
    private final int barCount;

    public CustomMoneyFlowIndexIndicator(TimeSeries series, int barCount) {
        super(series);
        this.typicalPrice = new TypicalPriceIndicator(series);
        this.volume = new VolumeIndicator(series);
        this.barCount = barCount;
    }

    @Override
    protected Num calculate(int index) {
        Num positive = numOf(0);
        Num negative = numOf(0);
        // The loop starts at 1 because each bar is compared with the one before. At index 0 it
        // does not run.
        for (int i = Math.max(1, index - barCount + 1); i <= index; i++) {
            Num price = typicalPrice.getValue(i);
            Num flow = price.multipliedBy(volume.getValue(i));
            // A typical price equal to the previous one adds to neither side.
            if (price.isGreaterThan(typicalPrice.getValue(i - 1))) {
                positive = positive.plus(flow);
            } else if (price.isLessThan(typicalPrice.getValue(i - 1))) {
                negative = negative.plus(flow);
            }
        }
        if (negative.isZero()) {
            // With no flow at all (first bar, flat prices) the index sits in the middle.
            return positive.isZero() ? numOf(50) : numOf(100);
        }
        // For example, positive 300 and negative 100 give 100 - 100 / 4 = 75.
        return numOf(100).minus(numOf(100).dividedBy(numOf(1).plus(positive.dividedBy(negative))));
    }
}
