/*
 * Computes a filter line that moves with the source only when the source gets further than the
 * smoothed range from the previous filter value. Each value reads the cached value at index-1, so
 * the recursion reaches back to index 0, which is seeded as source plus range.
 */
package com.evmero.bot.indicators.rangefilter;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.num.Num;

public class RangeFilterIndicator extends RecursiveCachedIndicator<Num> {

    private final Indicator<Num> indicator;
    private final Indicator<Num> smoothRangeIndicator;

    public RangeFilterIndicator(Indicator<Num> indicator, Indicator<Num> smoothRangeIndicator) {
        super(indicator.getTimeSeries());
        this.indicator = indicator;
        this.smoothRangeIndicator = smoothRangeIndicator;
    }

    @Override
    protected Num calculate(int index) {
        if(index == 0){
            return indicator.getValue(0).plus(smoothRangeIndicator.getValue(0));
        }

        // E.g. previous 100, range 5, source 103: 103 - 5 = 98 is below 100, so the filter stays
        // at 100; with source 108 it moves to 103.
        if(indicator.getValue(index).isGreaterThan(getValue(index-1))){
            if(indicator.getValue(index).minus(smoothRangeIndicator.getValue(index)).isLessThan(getValue(index-1))){
                return getValue(index-1);
            }else{
                return indicator.getValue(index).minus(smoothRangeIndicator.getValue(index));
            }
        }else{
            if(indicator.getValue(index).plus(smoothRangeIndicator.getValue(index)).isGreaterThan(getValue(index-1))){
                return getValue(index-1);
            }else{
                return indicator.getValue(index).plus(smoothRangeIndicator.getValue(index));
            }
        }
    }
}
