/*
 * Mutable holder for a cost setting: a numeric value, a flag saying whether that value is a
 * percentage, and a formula string.
 */
package com.evmero.bot.models.configs;

public class CostConfig {

    private boolean percentage;
    private double value;
    private String formula;

    /**
     * Takes value before percentage, the reverse of the field order.
     */
    public CostConfig(double value, boolean percentage, String formula) {
        this.percentage = percentage;
        this.value = value;
        this.formula = formula;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public double getValue() {
        return value;
    }

    public String getFormula() {
        return formula;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

}
