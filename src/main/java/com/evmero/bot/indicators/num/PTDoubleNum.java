/*
 * Wraps a primitive double as a ta4j Num so indicators compute with plain floating-point
 * arithmetic. Each arithmetic method returns a new instance, and most methods taking another Num
 * first check for the library NaN and then cast the operand to this type; with a NaN operand,
 * division, remainder, min and max return NaN and comparisons return false. equals accepts
 * differences below EPS, and doubleValue hands out a value rounded by roundCurrency while
 * getDelegate keeps it raw.
 */
package com.evmero.bot.indicators.num;

import java.util.function.Function;

import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

public class PTDoubleNum implements Num {

    private static final long serialVersionUID = -2611177221813615070L;

    /**
     * Supplies the factory that turns a plain Number into this type via valueOf(Number), taking
     * the Number's double value.
     */
    public Function<Number, Num> function() {
        return PTDoubleNum::valueOf;
    }

    private final double delegate;

    /**
     * Tolerance used only by equals: 1.000001 and 1.000009 differ by 0.000008, below EPS, so
     * equals treats them as equal while isEqual does not.
     */
    private static final double EPS = 0.00001d;

    private PTDoubleNum(final double val) {
        this.delegate = val;
    }

    @Override
    public Double getDelegate() {
        return delegate;
    }

    public String getName() {
        return "PTDoubleNum";
    }

    @Override
    public Num plus(final Num augend) {
        // The operand must be this type or the library NaN; any other Num implementation fails the
        // cast.
        return augend.isNaN() ? new PTDoubleNum(0.0d) : new PTDoubleNum(delegate + ((PTDoubleNum) augend).delegate);
    }

    @Override
    public Num minus(final Num subtrahend) {
        return subtrahend.isNaN() ? new PTDoubleNum(0.0d) : new PTDoubleNum(delegate - ((PTDoubleNum) subtrahend).delegate);
    }

    @Override
    public Num multipliedBy(final Num multiplicand) {
        return multiplicand.isNaN() ? new PTDoubleNum(0.0d) : new PTDoubleNum(delegate * ((PTDoubleNum) multiplicand).delegate);
    }

    @Override
    public Num dividedBy(final Num divisor) {
        // A zero or NaN divisor gives the library NaN instead of a double infinity.
        if (divisor.isNaN() || divisor.isZero()) {
            return NaN.NaN;
        } else {
            final PTDoubleNum divisorD = (PTDoubleNum) divisor;
            return new PTDoubleNum(delegate / divisorD.delegate);
        }
    }

    public Num remainder(final Num divisor) {
        // Uses Java's % on doubles, so the result takes the sign of this value: -7 % 3 gives -1.
        return divisor.isNaN() ? NaN.NaN : new PTDoubleNum(delegate % ((PTDoubleNum) divisor).delegate);
    }

    public Num pow(final int n) {
        return new PTDoubleNum(Math.pow(delegate, (double) n));
    }

    public Num pow(final Num n) {
        // The exponent is read through doubleValue, which for this type is rounded by
        // roundCurrency.
        return new PTDoubleNum(Math.pow(delegate, n.doubleValue()));
    }

    public Num sqrt() {
        if (delegate < 0d) {
            return NaN.NaN;
        }
        return new PTDoubleNum(Math.sqrt(delegate));
    }

    public Num sqrt(final int precision) {
        return sqrt();
    }

    @Override
    public Num abs() {
        return new PTDoubleNum(Math.abs(delegate));
    }

    @Override
    public boolean isZero() {
        return delegate == 0d;
    }

    @Override
    public boolean isPositive() {
        return delegate > 0d;
    }

    public boolean isPositiveOrZero() {
        return delegate >= 0d;
    }

    @Override
    public boolean isNegative() {
        return delegate < 0d;
    }

    public boolean isNegativeOrZero() {
        return delegate <= 0d;
    }

    public boolean isEqual(final Num other) {
        // Exact comparison of the raw values, unlike equals, which accepts any difference below
        // EPS.
        return !other.isNaN() && delegate == ((PTDoubleNum) other).delegate;
    }

    @Override
    public boolean isGreaterThan(final Num other) {
        return !other.isNaN() && compareTo(other) > 0;
    }

    @Override
    public boolean isGreaterThanOrEqual(final Num other) {
        return !other.isNaN() && compareTo(other) > -1;
    }

    @Override
    public boolean isLessThan(final Num other) {
        return !other.isNaN() && compareTo(other) < 0;
    }

    @Override
    public boolean isLessThanOrEqual(final Num other) {
        return !other.isNaN() && compareTo(other) < 1;
    }

    @Override
    public Num min(final Num other) {
        return other.isNaN() ? NaN.NaN : new PTDoubleNum(Math.min(delegate, ((PTDoubleNum) other).delegate));
    }

    @Override
    public Num max(final Num other) {
        return other.isNaN() ? NaN.NaN : new PTDoubleNum(Math.max(delegate, ((PTDoubleNum) other).delegate));
    }

    @Override
    public int hashCode() {
        return Double.valueOf(delegate).hashCode();
    }

    @Override
    public String toString() {
        return Double.toString(delegate);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Num)) {
            return false;
        }
        if (obj == NaN.NaN) {
            return false;
        }
        final PTDoubleNum doubleNumObj = (PTDoubleNum) obj;
        // Two values count as equal here when their raw difference is below EPS, e.g. 2.0 and
        // 2.000005.
        return Math.abs(this.delegate - doubleNumObj.delegate) < EPS;
    }

    @Override
    public int compareTo(final Num o) {
        if (this == NaN.NaN || o == NaN.NaN) {
            return 0;
        }
        final PTDoubleNum doubleNumO = (PTDoubleNum) o;
        return Double.compare(this.delegate, doubleNumO.delegate);
    }

    public static Num valueOf(final int i) {
        return new PTDoubleNum(i);
    }

    public static Num valueOf(final long i) {
        return new PTDoubleNum(i);
    }

    public static Num valueOf(final short i) {
        return new PTDoubleNum(i);
    }

    public static Num valueOf(final float i) {
        return new PTDoubleNum(i);
    }

    public static Num valueOf(final String i) {
        return new PTDoubleNum(Double.parseDouble(i));
    }

    public static Num valueOf(final Number i) {
        return new PTDoubleNum(i.doubleValue());
    }

    @Override
    public double doubleValue() {
        // Rounded through roundCurrency, so a raw 0.1 + 0.2 of 0.30000000000000004 comes back as
        // 0.3.
        return roundCurrency(getDelegate());
    }

    /**
     * Rounds to 13 decimals when price times 1e13 fits in a long, else to 5 decimals when price
     * times 1e5 fits, else returns it unchanged; negatives are bounded by Long.MIN_VALUE alike,
     * and zero takes the 13-decimal path.
     */
    private double roundCurrency(final Double price) {
        // The bound takes the sign of price so that maximum / price is positive for both signs and
        // tells how large a scale factor still fits in a long.
        final long maximum = price > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        // E.g. price 2.5: Long.MAX_VALUE / 2.5 is about 3.7e18, above 1e13, so 13 decimals are
        // kept; price 1e7 gives about 9.2e11, below 1e13 but above 1e5, so 5 decimals are kept.
        if (price != 0 && 10000000000000.0 > maximum / price) {
            if (100000.0 > maximum / price) {
                return price;
            } else {
                return (double) Math.round(price * 100000.0) / 100000.0;
            }
        } else {
            return (double) Math.round(price * 10000000000000.0) / 10000000000000.0;
        }
    }


}
