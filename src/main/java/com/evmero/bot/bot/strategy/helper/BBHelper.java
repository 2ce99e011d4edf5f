/*
 * Turns a band value into a trigger by moving it a signed percentage of the band width; zero
 * returns it unchanged.
 */
package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.indicators.num.PTDoubleNum;

import org.ta4j.core.num.Num;

public class BBHelper {
    public static Num calculateBBLowTrigger(Num bbValue, Num bbWidth, double value) {
        Num diff = PTDoubleNum.valueOf(0);
        if(value != 0) {
            diff = bbWidth.multipliedBy(PTDoubleNum.valueOf(Math.abs(value) / 100));
        }

        if(value > 0) {
            return bbValue.plus(diff);
        }
        return bbValue.minus(diff);
    }

    /**
     * Mirrors the low trigger: bbValue 100, width 10 and value 20 give a diff of 2, so this
     * returns 98 and the low trigger returns 102.
     */
    public static Num calculateBBHighTrigger(Num bbValue, Num bbWidth, double value) {
        Num diff = PTDoubleNum.valueOf(0);
        if(value != 0) {
            diff = bbWidth.multipliedBy(PTDoubleNum.valueOf(Math.abs(value) / 100));
        }

        if(value > 0) {
            return bbValue.minus(diff);
        }
        return bbValue.plus(diff);
    }
}
