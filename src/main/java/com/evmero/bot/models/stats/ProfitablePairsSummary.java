/*
 * Serializable per-pair summary holding a pair name, a profit total and a count of sales, set
 * through the constructor or setters; it computes nothing itself.
 */
package com.evmero.bot.models.stats;

import java.io.Serializable;

public class ProfitablePairsSummary implements Serializable {
    /**
     * Package-private rather than private, so classes in this package can read and write it
     * directly.
     */
    String currencyPair;
    private double profitCurrency;
    private int soldTimes;

    public ProfitablePairsSummary(String currencyPair, double profitCurrency, int soldTimes) {
        this.currencyPair = currencyPair;
        this.profitCurrency = profitCurrency;
        this.soldTimes = soldTimes;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public double getProfitCurrency() {
        return profitCurrency;
    }

    public int getSoldTimes() {
        return soldTimes;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setProfitCurrency(double profitCurrency) {
        this.profitCurrency = profitCurrency;
    }

    public void setSoldTimes(int soldTimes) {
        this.soldTimes = soldTimes;
    }

}
