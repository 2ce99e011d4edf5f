/*
 * Smooths the absolute gap between ap and esa with an EMA of the given length, so each value is a
 * running average of how far ap strays from esa.
 */
package com.evmero.bot.indicators.ciphertwister;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.num.Num;

public class CipherDIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> indicator;
    private final Indicator<Num> cipherPreD;

    public CipherDIndicator(Indicator<Num> ap, Indicator<Num> esa, int length) {
        super(ap);
        // The EMA reads its input through cipherPreD, so each gap is cut to eight decimals before
        // it is smoothed.
        cipherPreD = new CipherPreDIndicator(ap, esa);
        indicator = new EMAIndicator(cipherPreD, length);
    }

    @Override
    protected Num calculate(int index) {
        return indicator.getValue(index);
    }
}
