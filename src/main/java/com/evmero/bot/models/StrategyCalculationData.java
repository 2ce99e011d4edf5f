package com.evmero.bot.models;

import java.math.BigDecimal;

import org.ta4j.core.num.Num;

import lombok.Getter;
import lombok.Setter;

/**
 * A strategy's calculated value; value1 to value4 carry compared numbers for display and stay zero
 * when not set.
 */
@Getter
public class StrategyCalculationData {
    /**
     * Set only by the constructor; null is not rejected.
     */
    private final Num calculatedValue;
    /**
     * Readers get ZERO, not null, unless a setter passes null.
     */
    @Setter
    private BigDecimal value1 = BigDecimal.ZERO;
    @Setter
    private BigDecimal value2 = BigDecimal.ZERO;
    @Setter
    private BigDecimal value3 = BigDecimal.ZERO;
    @Setter
    private BigDecimal value4 = BigDecimal.ZERO;

    public StrategyCalculationData(Num calculatedValue) {
        this.calculatedValue = calculatedValue;
    }
}
