package com.evmero.bot.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.helpers.AmountIndicator;
import org.ta4j.core.num.Num;

/**
 * VWAP over the last barCount bars like ta4j's VWAPIndicator, but of any source (the callers use
 * HLC3 by default) and weighted by the traded amount: sum(source * amount) / sum(amount).
 */
public class CustomVWAPIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> sourceIndicator;
    private final AmountIndicator amountIndicator;
    private final int barCount;

    /**
     * Amount, not volume, is the weight. With barCount 1 the result is the source itself wherever
     * the amount is not zero.
     */
    public CustomVWAPIndicator(Indicator<Num> sourceIndicator, AmountIndicator amountIndicator, int barCount) {
        super(sourceIndicator);
        this.sourceIndicator = sourceIndicator;
        this.amountIndicator = amountIndicator;
        this.barCount = barCount;
    }

    @Override
    protected Num calculate(int index) {
        Num weightedSum = numOf(0);
        Num amountSum = numOf(0);
        // The window is clipped at the first bar, so early values use fewer bars. For example,
        // source 10 with amount 2 and 13 with amount 1 give 33 / 3 = 11.
        for (int i = Math.max(0, index - barCount + 1); i <= index; i++) {
            Num amount = amountIndicator.getValue(i);
            weightedSum = weightedSum.plus(sourceIndicator.getValue(i).multipliedBy(amount));
            amountSum = amountSum.plus(amount);
        }
        // No amount at all gives NaN.
        return weightedSum.dividedBy(amountSum);
    }
}
