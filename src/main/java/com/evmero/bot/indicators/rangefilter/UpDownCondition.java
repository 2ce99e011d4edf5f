/*
 * Counts how many steps in a row the range filter has moved in one direction: upward when
 * shortCondition is false, downward when it is true. A move in the counted direction adds one to
 * the previous count, a move the other way resets it to zero, and an unchanged filter keeps the
 * count; index 0 yields zero.
 */
package com.evmero.bot.indicators.rangefilter;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.num.Num;

public class UpDownCondition extends RecursiveCachedIndicator<Num> {

    private final Indicator<Num> rangeFilterIndicator;
    private final boolean shortCondition;

    public UpDownCondition(Indicator<Num> rangeFilterIndicator, boolean shortCondition) {
        super(rangeFilterIndicator);
        this.rangeFilterIndicator = rangeFilterIndicator;
        this.shortCondition = shortCondition;
    }

    @Override
    protected Num calculate(int index) {
        if(index == 0){
            return numOf(0);
        }
        if(!shortCondition){
            if(this.rangeFilterIndicator.getValue(index).isGreaterThan(rangeFilterIndicator.getValue(index-1))){
                // E.g. when counting upward, filter values 100, 101, 101, 102, 99 give counts 0,
                // 1, 1, 2, 0.
                return getValue(index-1).plus(numOf(1));
            }else if(this.rangeFilterIndicator.getValue(index).isLessThan(rangeFilterIndicator.getValue(index-1))){
                return numOf(0);
            }else{
                return getValue(index-1);
            }
        }else{
            if(this.rangeFilterIndicator.getValue(index).isLessThan(rangeFilterIndicator.getValue(index-1))){
                return getValue(index-1).plus(numOf(1));
            }else if(this.rangeFilterIndicator.getValue(index).isGreaterThan(rangeFilterIndicator.getValue(index-1))){
                return numOf(0);
            }else{
                return getValue(index-1);
            }
        }
    }
}
