/*
 * Takes a flat copy of one cached trade history record and turns its numbers into strings, so the
 * trade can be passed on as plain text fields.
 */
package com.evmero.bot.models;

import com.evmero.bot.entities.CachedTradeHistoryEntity;

public class MissedTrade {
    private String type;
    /**
     * Copied unchanged from getDateEpoch of the source record.
     */
    private long date;
    private String orderNumber;
    private String rate;
    private String amount;
    private String total;

    /**
     * toPlainString writes numbers without exponent notation, so a rate of 1E-8 becomes
     * 0.00000001. The rate, amount and total must all be non-null, or the call throws a
     * NullPointerException.
     */
    public MissedTrade(CachedTradeHistoryEntity tradeHistory) {
        this.date = tradeHistory.getDateEpoch();
        this.orderNumber = tradeHistory.getOrderNumber();
        this.rate = tradeHistory.getRate().toPlainString();
        this.amount = tradeHistory.getAmount().toPlainString();
        this.total = tradeHistory.getTotal().toPlainString();
        this.type = tradeHistory.getType();
    }

    public String getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getRate() {
        return rate;
    }

    public String getAmount() {
        return amount;
    }

    public String getTotal() {
        return total;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
