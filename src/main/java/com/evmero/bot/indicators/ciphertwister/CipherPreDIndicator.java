/*
 * Gives, for each bar, the absolute difference between ap and esa with every digit past the eighth
 * decimal dropped.
 */
package com.evmero.bot.indicators.ciphertwister;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

public class CipherPreDIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> ap;
    private final Indicator<Num> esa;

    public CipherPreDIndicator(Indicator<Num> ap, Indicator<Num> esa) {
        super(ap);
        this.ap = ap;
        this.esa = esa;
    }

    @Override
    protected Num calculate(int index) {
        // absolute difference truncated to 8 decimal places
        long value = ap.getValue(index).minus(esa.getValue(index)).multipliedBy(numOf(100000000)).abs().longValue();
        // Example: a difference of -0.123456789 is scaled to -12345678.9, made positive, cut by
        // longValue to 12345678, and divided back to 0.12345678.
        return numOf(value).dividedBy(numOf(100000000));
    }
}
