/*
 * Builds a serializable snapshot of one position history record from a PositionHistoryEntity and
 * an optional Ticker. On forex exchanges the constructor may first write a conversion factor back
 * into the entity, and only after that step does it read the entity's conversion factor. It then
 * copies fields and derives totalCost and soldValue through EvmeRoService.calculateCostPrice.
 * Timestamps become UTC epoch seconds, with 0 standing for a missing date. getBase falls back to
 * deriving the base from the currency pair when none is stored.
 */
package com.evmero.bot.models.stats;

import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.data.dto.generic.Ticker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.util.Objects;

public class PositionHistoryData implements Serializable {
    private int id;
    private String historyType;
    private String currencyPair;
    private String base;
    private String type;
    private double profit;
    private double profitCurrency;
    private double avgPrice;
    private double totalCost;
    private double totalAmount;
    private double tcv;
    private long lastBoughtDate;
    private double soldAmount;
    private long soldDate;
    private double soldValue;
    private boolean shorting;
    private boolean autoLeverage;
    private BigDecimal leverage;
    private BigDecimal conversionFactor;
    private String soldOrderNumber;
    private String eqOrderNumber;

    /**
     * Needs a non-null entity with a non-null history type, since name() is called on it; ticker
     * may be null, which only skips the factor fill.
     */
    public PositionHistoryData(PositionHistoryEntity positionHistoryEntity, Ticker ticker) {
        // A stored factor of 0 or 1 is treated as unset, and only then, with a ticker at hand, is
        // it filled from the ticker.
        if(EvmeRoService.isForexExchange()) {
            if (    (positionHistoryEntity.getConversionFactor().doubleValue() == 0 ||
                     positionHistoryEntity.getConversionFactor().doubleValue() == 1) &&
                    ticker != null) {
                // The sign of profit picks the ticker factor: profit 0 or 12 uses the positive
                // unit factor, profit -5 the negative one. This mutates the caller's entity.
                if (positionHistoryEntity.getProfit() >= 0) {
                    positionHistoryEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
                } else {
                    positionHistoryEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
                }
            }
        }
        this.id = positionHistoryEntity.getId();
        this.historyType = positionHistoryEntity.getHistoryType().name();
        this.currencyPair = positionHistoryEntity.getCurrencyPair();
        this.base = positionHistoryEntity.getBase();
        this.type = positionHistoryEntity.getType();
        this.profit = positionHistoryEntity.getProfit();
        this.profitCurrency = positionHistoryEntity.getProfitBTC();
        this.avgPrice = positionHistoryEntity.getAvgPrice();
        // Cost is computed from the sold amount, not totalAmount, at the average price, with the
        // current-price argument set to zero.
        this.totalCost = EvmeRoService.calculateCostPrice(
                positionHistoryEntity.getCurrencyPair(),
                BigDecimal.valueOf(positionHistoryEntity.getSoldAmount()),
                BigDecimal.valueOf(positionHistoryEntity.getAvgPrice()),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                positionHistoryEntity.getShorting(),
                positionHistoryEntity.getConversionFactor()).doubleValue();
        // totalAmount is copied as stored and plays no part in totalCost.
        this.totalAmount = positionHistoryEntity.getTotalAmount();
        this.leverage = positionHistoryEntity.getLeverage();
        this.tcv = positionHistoryEntity.getTCV();
        this.conversionFactor = positionHistoryEntity.getConversionFactor();
        this.soldAmount = positionHistoryEntity.getSoldAmount();
        // Same call as totalCost but with the entity's current price in the fourth slot, so the
        // two values differ only by that price. It reads this.conversionFactor, so it must stay
        // after the assignment above.
        this.soldValue = EvmeRoService.calculateCostPrice(
                positionHistoryEntity.getCurrencyPair(),
                BigDecimal.valueOf(positionHistoryEntity.getSoldAmount()),
                BigDecimal.valueOf(positionHistoryEntity.getAvgPrice()),
                BigDecimal.valueOf(positionHistoryEntity.getCurrentPrice()),
                BigDecimal.ZERO,
                positionHistoryEntity.getShorting(),
                this.conversionFactor).doubleValue();
        this.shorting = positionHistoryEntity.getShorting();
        this.autoLeverage = positionHistoryEntity.getAutoLeverage();
        // A null date keeps lastBoughtDate at 0; soldDate below works the same way.
        if (positionHistoryEntity.getLastBoughtDate() != null) {
            this.lastBoughtDate = positionHistoryEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }
        if (positionHistoryEntity.getSoldDate() != null) {
            this.soldDate = positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC);
        }
        // The two order numbers, like base, are left out of equals and hashCode.
        this.soldOrderNumber = positionHistoryEntity.getSoldOrderNumber();
        this.eqOrderNumber = positionHistoryEntity.getEqOrder();
    }

    /**
     * A null or whitespace-only base, such as "  ", is replaced by
     * Util.getBaseCurrency(currencyPair); any other stored base is returned as is, untrimmed.
     */
    public String getBase() {
        if ((base == null) || (base.trim().isEmpty())) {
            return Util.getBaseCurrency(currencyPair);
        } else {
            return base;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionHistoryData that = (PositionHistoryData) o;
        // leverage and conversionFactor are compared with BigDecimal.equals, which is
        // scale-sensitive: 2.0 and 2.00 make two snapshots unequal.
        return id == that.id &&
                       Double.compare(that.profit, profit) == 0 &&
                       Double.compare(that.profitCurrency, profitCurrency) == 0 &&
                       Double.compare(that.avgPrice, avgPrice) == 0 &&
                       Double.compare(that.totalCost, totalCost) == 0 &&
                       Double.compare(that.totalAmount, totalAmount) == 0 &&
                       Double.compare(that.tcv, tcv) == 0 &&
                       lastBoughtDate == that.lastBoughtDate &&
                       Double.compare(that.soldAmount, soldAmount) == 0 &&
                       soldDate == that.soldDate &&
                       Double.compare(that.soldValue, soldValue) == 0 &&
                       shorting == that.shorting &&
                       autoLeverage == that.autoLeverage &&
                       Objects.equals(historyType, that.historyType) &&
                       Objects.equals(currencyPair, that.currencyPair) &&
                       Objects.equals(type, that.type) &&
                       Objects.equals(leverage, that.leverage) &&
                       Objects.equals(conversionFactor, that.conversionFactor);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal snapshots share a hash.
        return Objects.hash(id, historyType, currencyPair, type, profit, profitCurrency, avgPrice, totalCost, totalAmount, tcv, lastBoughtDate, soldAmount, soldDate, soldValue, shorting, autoLeverage, leverage, conversionFactor);
    }

    public int getId() {
        return id;
    }

    public String getHistoryType() {
        return historyType;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public String getType() {
        return type;
    }

    public double getProfit() {
        return profit;
    }

    public double getProfitCurrency() {
        return profitCurrency;
    }

    public double getAvgPrice() {
        return avgPrice;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getTcv() {
        return tcv;
    }

    public long getLastBoughtDate() {
        return lastBoughtDate;
    }

    public double getSoldAmount() {
        return soldAmount;
    }

    public long getSoldDate() {
        return soldDate;
    }

    public double getSoldValue() {
        return soldValue;
    }

    public boolean isShorting() {
        return shorting;
    }

    public boolean isAutoLeverage() {
        return autoLeverage;
    }

    public BigDecimal getLeverage() {
        return leverage;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public String getSoldOrderNumber() {
        return soldOrderNumber;
    }

    public String getEqOrderNumber() {
        return eqOrderNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHistoryType(String historyType) {
        this.historyType = historyType;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setProfitCurrency(double profitCurrency) {
        this.profitCurrency = profitCurrency;
    }

    public void setAvgPrice(double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTcv(double tcv) {
        this.tcv = tcv;
    }

    public void setLastBoughtDate(long lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(long soldDate) {
        this.soldDate = soldDate;
    }

    public void setSoldValue(double soldValue) {
        this.soldValue = soldValue;
    }

    public void setShorting(boolean shorting) {
        this.shorting = shorting;
    }

    public void setAutoLeverage(boolean autoLeverage) {
        this.autoLeverage = autoLeverage;
    }

    public void setLeverage(BigDecimal leverage) {
        this.leverage = leverage;
    }

    public void setConversionFactor(BigDecimal conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    public void setSoldOrderNumber(String soldOrderNumber) {
        this.soldOrderNumber = soldOrderNumber;
    }

    public void setEqOrderNumber(String eqOrderNumber) {
        this.eqOrderNumber = eqOrderNumber;
    }

}
