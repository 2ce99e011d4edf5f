/*
 * Serializable holder for one order's EQ settings: an order id, its buy price, an enabled flag and
 * two profit figures, set through the constructor or setters. Equality and hashing use only
 * orderId and buyPrice, so two instances that differ only in the flag or the profit values count
 * as equal, and a HashSet keeps just the first.
 */
package com.evmero.bot.models.stats;

import java.io.Serializable;
import java.util.Objects;

public class EQData implements Serializable {
    private String orderId;
    private double buyPrice;
    private boolean eqEnabled;
    private double eqProfit;
    private double eqProfitCurrency;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EQData eqData = (EQData) o;
        // Double.compare treats two NaN prices as equal and 0.0 as different from -0.0, unlike ==;
        // hashCode boxes the same two fields, so the two methods agree.
        return Double.compare(eqData.buyPrice, buyPrice) == 0 &&
                       Objects.equals(orderId, eqData.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, buyPrice);
    }

    public String getOrderId() {
        return orderId;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public boolean isEqEnabled() {
        return eqEnabled;
    }

    public double getEqProfit() {
        return eqProfit;
    }

    public double getEqProfitCurrency() {
        return eqProfitCurrency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setEqEnabled(boolean eqEnabled) {
        this.eqEnabled = eqEnabled;
    }

    public void setEqProfit(double eqProfit) {
        this.eqProfit = eqProfit;
    }

    public void setEqProfitCurrency(double eqProfitCurrency) {
        this.eqProfitCurrency = eqProfitCurrency;
    }

    public EQData(String orderId, double buyPrice, boolean eqEnabled, double eqProfit, double eqProfitCurrency) {
        this.orderId = orderId;
        this.buyPrice = buyPrice;
        this.eqEnabled = eqEnabled;
        this.eqProfit = eqProfit;
        this.eqProfitCurrency = eqProfitCurrency;
    }

    /**
     * Leaves every field at its default: null order id, zero prices and profits, flag false.
     */
    public EQData() {
    }
}
