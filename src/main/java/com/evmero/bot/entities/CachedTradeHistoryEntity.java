/*
 * Holds one cached trade, keyed by its order number, for storage as a database row. Amounts and
 * prices are kept as primitive doubles, and the getters turn them back into BigDecimal, returning
 * an exact zero as BigDecimal.ZERO. The trade time is kept twice, as a LocalDateTime and as epoch
 * seconds read in UTC; each constructor sets both, and fixDate recomputes the seconds from the
 * LocalDateTime. Instances are built from raw doubles, from BigDecimal values that may be null, or
 * from a TradeHistory.
 */
package com.evmero.bot.entities;

import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.commons.lang3.StringUtils;

@Entity
public class CachedTradeHistoryEntity implements Serializable {

    private String currencyPair;
    private LocalDateTime date;
    /**
     * Epoch seconds for date in UTC. setDateEpoch does not touch date, so the two stay in step
     * only through the constructors and fixDate.
     */
    private long dateEpoch;
    private long firstBoughtDate;
    private long lastBoughtDate;
    private double rate;
    private double amount;
    private double total;
    private double fee;
    /**
     * Primary key. The BigDecimal constructor turns every blank order number into "NEW", so all
     * such trades share that one key value.
     */
    @Id
    private String orderNumber;
    private String type;
    /**
     * Boxed so that it stays null when the source has no leverage; getLeverage then yields zero.
     */
    @Column
    private Double leverage;
    private boolean pendingSell;
    private boolean crossMargin;
    private double liqPrice;
    private double markPrice;

    public CachedTradeHistoryEntity() {
    }

    /**
     * The date is epoch seconds read as UTC, so 0 becomes 1970-01-01T00:00. Leverage stays null
     * and both flags stay false.
     */
    public CachedTradeHistoryEntity(String currencyPair, long date, double rate, double amount, double total, double fee, String orderNumber, String type) {
        this.currencyPair = currencyPair;
        this.dateEpoch = date;
        this.date = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC);
        this.rate = rate;
        this.amount = amount;
        this.total = total;
        this.fee = fee;
        this.orderNumber = orderNumber;
        this.type = type;
    }

    public CachedTradeHistoryEntity(String currencyPair, long date, BigDecimal rate, BigDecimal amount, BigDecimal total, BigDecimal fee, String orderNumber, String type) {
        this.currencyPair = currencyPair;
        this.dateEpoch = date;
        this.date = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC);
        // A null value is stored as 0, which the matching getter later returns as BigDecimal.ZERO.
        this.rate = rate == null ? 0 : rate.doubleValue();
        this.amount = amount == null ? 0 : amount.doubleValue();
        this.total = total == null ? 0 : total.doubleValue();
        this.fee = fee == null ? 0 : fee.doubleValue();
        this.orderNumber = StringUtils.isBlank(orderNumber) ? "NEW" : orderNumber;
        this.type = type;
    }

    /**
     * Takes the pending-sell flag from tradeHistory.isPendingOrder() and passes it to the
     * three-argument constructor.
     */
    public CachedTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory) {
        this(currencyPair, tradeHistory, tradeHistory.isPendingOrder());
    }

    /**
     * Only leverage is checked for null. The date, rate, amount, total, fee, liqPrice and
     * markPrice must be non-null, or a NullPointerException follows; dateEpoch comes from the same
     * date, so the two agree.
     */
    public CachedTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory, boolean pendingSell) {
        this.currencyPair = currencyPair;
        this.dateEpoch = tradeHistory.getDate().toEpochSecond(ZoneOffset.UTC);
        this.date = tradeHistory.getDate();
        this.rate = tradeHistory.getRate().doubleValue();
        this.amount = tradeHistory.getAmount().doubleValue();
        this.total = tradeHistory.getTotal().doubleValue();
        this.fee = tradeHistory.getFee().doubleValue();
        this.orderNumber = tradeHistory.getOrderNumber();
        this.type = tradeHistory.getType();
        if (tradeHistory.getLeverage() != null)
            this.leverage = tradeHistory.getLeverage().doubleValue();
        this.crossMargin = tradeHistory.isCrossMargin();
        this.pendingSell = pendingSell;
        this.liqPrice = tradeHistory.getLiqPrice().doubleValue();
        this.markPrice = tradeHistory.getMarkPrice().doubleValue();
    }

    /**
     * An exact zero, including -0.0, skips the conversion and returns BigDecimal.ZERO. Any other
     * value, such as 0.05, is passed to BigDecimalUtil.createBigDecimal.
     */
    public BigDecimal getRate() {
        return rate == 0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(rate);
    }

    public BigDecimal getAmount() {
        return amount == 0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(amount);
    }

    public BigDecimal getTotal() {
        return total == 0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(total);
    }

    public BigDecimal getFee() {
        return fee == 0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(fee);
    }

    public BigDecimal getLiqPrice() {
        return liqPrice == 0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(liqPrice);
    }

    public BigDecimal getMarkPrice() {
        return markPrice == 0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(markPrice);
    }

    public BigDecimal getLeverage() {
        return leverage == null ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(leverage);
    }

    public long getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public void setFirstBoughtDate(long firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public long getLastBoughtDate() {
        return lastBoughtDate;
    }

    public void setLastBoughtDate(long lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    /**
     * Call this after date changes so that dateEpoch matches it. Date is null after the
     * no-argument constructor, so calling this first throws a NullPointerException.
     */
    public void fixDate() {
        this.dateEpoch = date.toEpochSecond(ZoneOffset.UTC);
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public long getDateEpoch() {
        return dateEpoch;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType() {
        return type;
    }

    public boolean isPendingSell() {
        return pendingSell;
    }

    public boolean isCrossMargin() {
        return crossMargin;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setDateEpoch(long dateEpoch) {
        this.dateEpoch = dateEpoch;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLeverage(Double leverage) {
        this.leverage = leverage;
    }

    public void setPendingSell(boolean pendingSell) {
        this.pendingSell = pendingSell;
    }

    public void setCrossMargin(boolean crossMargin) {
        this.crossMargin = crossMargin;
    }

    public void setLiqPrice(double liqPrice) {
        this.liqPrice = liqPrice;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    /**
     * Private, so outside code reads the trade time only as dateEpoch.
     */
    private LocalDateTime getDate() {
        return date;
    }

    private void setDate(LocalDateTime date) {
        this.date = date;
    }

}
