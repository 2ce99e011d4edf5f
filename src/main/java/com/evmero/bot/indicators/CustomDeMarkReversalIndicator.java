package com.evmero.bot.indicators;

import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.pivotpoints.DeMarkPivotPointIndicator;
import org.ta4j.core.indicators.pivotpoints.DeMarkReversalIndicator;
import org.ta4j.core.num.Num;

/**
 * ta4j's DeMark reversal (resistance or support) for a pivot level named by this class's own
 * enum, so the level can be read from the settings with valueOf.
 */
public class CustomDeMarkReversalIndicator extends CachedIndicator<Num> {

    /**
     * valueOf matches by name, so these constants must keep the spelling of ta4j's enum, or the
     * constructor throws IllegalArgumentException.
     */
    public enum DeMarkPivotLevel {
        RESISTANCE,
        SUPPORT
    }

    private final DeMarkReversalIndicator deMarkReversalIndicator;

    public CustomDeMarkReversalIndicator(DeMarkPivotPointIndicator pivotPointIndicator, DeMarkPivotLevel level) {
        super(pivotPointIndicator);
        // The ta4j level is looked up once here, not per bar.
        this.deMarkReversalIndicator = new DeMarkReversalIndicator(pivotPointIndicator, DeMarkReversalIndicator.DeMarkPivotLevel.valueOf(level.name()));
    }

    @Override
    protected Num calculate(int index) {
        return deMarkReversalIndicator.getValue(index);
    }
}
