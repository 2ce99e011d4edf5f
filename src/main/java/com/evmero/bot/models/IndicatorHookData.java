/*
 * Bundles a ta4j Num value, the Indicator<Num> it goes with, and a continueProcess flag, so a hook
 * can return all three as one object.
 */
package com.evmero.bot.models;

import org.ta4j.core.Indicator;
import org.ta4j.core.num.Num;

public class IndicatorHookData {
    private Num value;
    private boolean continueProcess;
    private Indicator<Num> indicator;

    /**
     * Parameters come in the order value, indicator, continueProcess, which differs from the field
     * order.
     */
    public IndicatorHookData(Num value, Indicator<Num> indicator, boolean continueProcess) {
        this.value = value;
        this.indicator = indicator;
        this.continueProcess = continueProcess;
    }

    public Num getValue() {
        return value;
    }

    public boolean isContinueProcess() {
        return continueProcess;
    }

    public Indicator<Num> getIndicator() {
        return indicator;
    }

    public void setValue(Num value) {
        this.value = value;
    }

    public void setContinueProcess(boolean continueProcess) {
        this.continueProcess = continueProcess;
    }

    public void setIndicator(Indicator<Num> indicator) {
        this.indicator = indicator;
    }
}
