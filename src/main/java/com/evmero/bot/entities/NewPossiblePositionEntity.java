/*
 * Carries the live state of one currency pair being watched as a possible position: price, volume,
 * several profit figures, the buy strategies that apply, strategy-level tracking, trailing values
 * and sale data. Setting the pair also fills in its currency and base via Util. Several getters
 * round or convert the stored values instead of returning them as set. Fields marked @Transient
 * hold strategy-level and margin state that is kept out of persistence. Equality and hashing use
 * the same subset of fields, leaving out the boxed trailing fields, the transient state and the
 * conversion factors.
 */
package com.evmero.bot.entities;

import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogStrategies;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.utils.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Transient;

@SuppressWarnings({"WeakerAccess", "unused"})
public class NewPossiblePositionEntity implements ILogBuyPosition, ILogStrategies, Serializable {

    // Compared in equals, so two snapshots of the same pair differ when only lastUpdated differs.
    private long lastUpdated;
    // Identifier field. Set it through setCurrencyPair so that currency and base are derived with
    // it; setCurrency and setBase can later overwrite those two independently.
    @Id
    private String currencyPair;
    private String currency;
    private String base;
    private String orderNumber;
    private String type;
    private double profit;
    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;
    // Starts as an empty list, but setBuyStrategies can replace it with null or a shared list, and
    // getBuyStrategies returns it as is.
    private List<StrategyDataEntity> buyStrategies = new ArrayList<>();
    private double currentPrice;
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;
    // The boxed fields stay null until set, which callers can tell apart from false, 0 or 0.0.
    @Column
    private Boolean lastSignal;
    @Column
    private Integer reboundCounter;
    @Column
    private Double originalValue;
    @Column
    private LocalDateTime firstTrailTime;
    @Column
    private LocalDateTime lastTrailTime;
    // JPA does not map the @Transient fields to columns, so they hold only in-memory state.
    @Transient
    private double trailingValue;
    @Transient
    private double leverage;
    @Transient
    private boolean crossMargin;
    @Transient
    private int buyStrategyLevel;
    @Transient
    private long buyStrategyLevelValidUntil;
    @Transient
    private long buyStrategyLevelTriggeredAt;
    // Also marked with the Java transient keyword, so Java serialization skips it too. A
    // deserialized instance has null here rather than an empty map, because field initializers do
    // not run on deserialization.
    @Transient
    private transient Map<Integer, StrategyLevelData> buyStrategyLevelPriceMap = new HashMap<>();
    private double TCV;
    private double oldBalance;
    private double soldAmount;
    private LocalDateTime soldDate;
    // A value of 0 for either factor means unset, and getConversionFactor then returns 1.
    private double positiveConversionFactor;
    private double negativeConversionFactor;

    @Override
    public String getCurrencyPair() {
        return currencyPair;
    }

    // A null pair leaves currency and base at their old values instead of clearing them.
    @Override
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        if (currencyPair != null) {
            this.currency = Util.getCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    // Returns Util.roundPercentage of the raw value, while getConversionFactor and equals use the
    // raw, unrounded profit.
    public double getProfit() {
        return Util.roundPercentage(this.profit);
    }

    @Override
    public double getCurrentPrice() {
        return Util.roundCurrency(currentPrice);
    }

    // Math.round gives a long that widens back to double, so 12.5 becomes 13.0 and 12.4 becomes
    // 12.0.
    @Override
    public double getVolume() {
        return Math.round(volume);
    }

    // Resets the level, its expiry and its trigger time to 0, but leaves buyStrategyLevelPriceMap
    // as it is.
    @Override
    public void clearStrategyLevelData() {
        this.buyStrategyLevel = 0;
        this.buyStrategyLevelValidUntil = 0;
        this.buyStrategyLevelTriggeredAt = 0;
    }

    // BigDecimal.valueOf goes through Double.toString, so the default leverage of 0 yields 0.0
    // with scale 1. compareTo finds that equal to BigDecimal.ZERO, but equals does not.
    @Override
    public BigDecimal getLeverage() {
        return BigDecimal.valueOf(leverage);
    }

    @Override
    public double getTotalCost() {
        return 0;
    }

    @Override
    public double getTotalAmount() {
        return 0;
    }

    // Picks the factor by the sign of the raw profit. For example, profit 2.5 with
    // positiveConversionFactor 0 gives 1.0, while a profit of 0 or below with
    // negativeConversionFactor 0.8 gives 0.8.
    public BigDecimal getConversionFactor() {
        if (profit > 0)
            return BigDecimal.valueOf(positiveConversionFactor == 0 ? 1d : positiveConversionFactor);
        else
            return BigDecimal.valueOf(negativeConversionFactor == 0 ? 1d : negativeConversionFactor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewPossiblePositionEntity that = (NewPossiblePositionEntity) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // Leverage, crossMargin, the trailing and strategy-level state, the conversion factors and
        // the boxed fields are not compared.
        return lastUpdated == that.lastUpdated &&
                Double.compare(that.profit, profit) == 0 &&
                Double.compare(that.orderbookProfit, orderbookProfit) == 0 &&
                Double.compare(that.buyProfit, buyProfit) == 0 &&
                Double.compare(that.combinedProfit, combinedProfit) == 0 &&
                Double.compare(that.currentPrice, currentPrice) == 0 &&
                Double.compare(that.volume, volume) == 0 &&
                Double.compare(that.percChange, percChange) == 0 &&
                boughtTimes == that.boughtTimes &&
                becameDust == that.becameDust &&
                Double.compare(that.TCV, TCV) == 0 &&
                Double.compare(that.oldBalance, oldBalance) == 0 &&
                Double.compare(that.soldAmount, soldAmount) == 0 &&
                Objects.equals(currencyPair, that.currencyPair) &&
                Objects.equals(currency, that.currency) &&
                Objects.equals(base, that.base) &&
                Objects.equals(orderNumber, that.orderNumber) &&
                Objects.equals(type, that.type) &&
                Objects.equals(buyStrategies, that.buyStrategies) &&
                Objects.equals(soldDate, that.soldDate);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, which keeps equal objects at equal hashes;
        // add any new field to both methods or to neither.
        return Objects.hash(lastUpdated, currencyPair, currency, base, orderNumber, type, profit, orderbookProfit, buyProfit, combinedProfit, buyStrategies, currentPrice, volume, percChange, boughtTimes, becameDust, TCV, oldBalance, soldAmount, soldDate);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBase() {
        return base;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    @Override
    public String getType() {
        return type;
    }

    public double getOrderbookProfit() {
        return orderbookProfit;
    }

    public double getBuyProfit() {
        return buyProfit;
    }

    public double getCombinedProfit() {
        return combinedProfit;
    }

    // Returns the live list, so changes the caller makes also change this object and its equality.
    @Override
    public List<StrategyDataEntity> getBuyStrategies() {
        return buyStrategies;
    }

    public double getPercChange() {
        return percChange;
    }

    @Override
    public int getBoughtTimes() {
        return boughtTimes;
    }

    public boolean isBecameDust() {
        return becameDust;
    }

    public Boolean getLastSignal() {
        return lastSignal;
    }

    public Integer getReboundCounter() {
        return reboundCounter;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public LocalDateTime getFirstTrailTime() {
        return firstTrailTime;
    }

    public LocalDateTime getLastTrailTime() {
        return lastTrailTime;
    }

    public double getTrailingValue() {
        return trailingValue;
    }

    @Override
    public boolean isCrossMargin() {
        return crossMargin;
    }

    @Override
    public int getBuyStrategyLevel() {
        return buyStrategyLevel;
    }

    public long getBuyStrategyLevelValidUntil() {
        return buyStrategyLevelValidUntil;
    }

    public long getBuyStrategyLevelTriggeredAt() {
        return buyStrategyLevelTriggeredAt;
    }

    // Returns the live map, which may be null after Java deserialization.
    @Override
    public Map<Integer, StrategyLevelData> getBuyStrategyLevelPriceMap() {
        return buyStrategyLevelPriceMap;
    }

    public double getTCV() {
        return TCV;
    }

    public double getOldBalance() {
        return oldBalance;
    }

    public double getSoldAmount() {
        return soldAmount;
    }

    public LocalDateTime getSoldDate() {
        return soldDate;
    }

    public double getPositiveConversionFactor() {
        return positiveConversionFactor;
    }

    public double getNegativeConversionFactor() {
        return negativeConversionFactor;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setOrderbookProfit(double orderbookProfit) {
        this.orderbookProfit = orderbookProfit;
    }

    public void setBuyProfit(double buyProfit) {
        this.buyProfit = buyProfit;
    }

    public void setCombinedProfit(double combinedProfit) {
        this.combinedProfit = combinedProfit;
    }

    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {
        this.buyStrategies = buyStrategies;
    }

    @Override
    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
    }

    @Override
    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setPercChange(double percChange) {
        this.percChange = percChange;
    }

    @Override
    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setBecameDust(boolean becameDust) {
        this.becameDust = becameDust;
    }

    public void setLastSignal(Boolean lastSignal) {
        this.lastSignal = lastSignal;
    }

    public void setReboundCounter(Integer reboundCounter) {
        this.reboundCounter = reboundCounter;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public void setFirstTrailTime(LocalDateTime firstTrailTime) {
        this.firstTrailTime = firstTrailTime;
    }

    public void setLastTrailTime(LocalDateTime lastTrailTime) {
        this.lastTrailTime = lastTrailTime;
    }

    public void setTrailingValue(double trailingValue) {
        this.trailingValue = trailingValue;
    }

    @Override
    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    @Override
    public void setCrossMargin(boolean crossMargin) {
        this.crossMargin = crossMargin;
    }

    public void setBuyStrategyLevel(int buyStrategyLevel) {
        this.buyStrategyLevel = buyStrategyLevel;
    }

    public void setBuyStrategyLevelValidUntil(long buyStrategyLevelValidUntil) {
        this.buyStrategyLevelValidUntil = buyStrategyLevelValidUntil;
    }

    public void setBuyStrategyLevelTriggeredAt(long buyStrategyLevelTriggeredAt) {
        this.buyStrategyLevelTriggeredAt = buyStrategyLevelTriggeredAt;
    }

    public void setBuyStrategyLevelPriceMap(Map<Integer, StrategyLevelData> buyStrategyLevelPriceMap) {
        this.buyStrategyLevelPriceMap = buyStrategyLevelPriceMap;
    }

    public void setTCV(double TCV) {
        this.TCV = TCV;
    }

    public void setOldBalance(double oldBalance) {
        this.oldBalance = oldBalance;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(LocalDateTime soldDate) {
        this.soldDate = soldDate;
    }

    public void setPositiveConversionFactor(double positiveConversionFactor) {
        this.positiveConversionFactor = positiveConversionFactor;
    }

    public void setNegativeConversionFactor(double negativeConversionFactor) {
        this.negativeConversionFactor = negativeConversionFactor;
    }
}
