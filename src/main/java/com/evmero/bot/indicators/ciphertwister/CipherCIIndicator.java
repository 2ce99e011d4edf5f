/*
 * Divides the gap between the ap and esa values at a bar by 0.015 times the d value at that bar,
 * and the CachedIndicator base keeps each result.
 */
package com.evmero.bot.indicators.ciphertwister;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

public class CipherCIIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> ap;
    private final Indicator<Num> esa;
    private final Indicator<Num> d;

    public CipherCIIndicator(Indicator<Num> ap, Indicator<Num> esa, Indicator<Num> d) {
        super(ap);
        this.ap = ap;
        this.esa = esa;
        this.d = d;
    }

    @Override
    protected Num calculate(int index) {
        // Example: ap 105, esa 100 and d 2 give 5 / 0.03 ≈ 166.67.
        return ap.getValue(index).minus(esa.getValue(index)).dividedBy(d.getValue(index).multipliedBy(numOf(0.015)));
    }
}
