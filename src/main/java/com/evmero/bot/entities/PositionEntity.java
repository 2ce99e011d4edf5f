/*
 * Maps one market position to a JPA entity in the evmero schema, holding its averaged buy figures,
 * sale results, two sets of trailing state and strategy-level state that lives only in memory.
 * setCurrencyPair fills currency and base from the pair. setAverageCalculator copies the aggregate
 * figures of the averaged buys and decides the first bought date, taking it from repository
 * history when the equalize strategy is enabled. getCurrentValue and getProfitBTC price the
 * position through EvmeRoService.calculateCostPrice, using leverage and a conversion factor picked
 * by the sign of the stored profit. clearStrategyLevelData resets the transient level fields
 * between strategy runs.
 */
package com.evmero.bot.entities;

import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.interfaces.ILogStrategies;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionLogType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows at most one row per log type and currency pair, so the database
 * rejects saving a second position of the same log type for a market.
 */
@Entity
@Table(
        uniqueConstraints=
        @UniqueConstraint(name = "logtype_market", columnNames={"log_type", "currencyPair"}), schema = "evmero"
)
public class PositionEntity implements ILogBuyPosition, ILogSellPosition, ILogStrategies, Serializable {
    // The database assigns the id on insert, so a new entity holds 0 until it is saved; because
    // equals and hashCode include the id, an object compares differently before and after its
    // first save.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private long lastUpdated;
    // The enum is stored by constant name, so renaming a PositionLogType constant leaves existing
    // rows that can no longer be read back.
    @Column(name = "log_type")
    @Enumerated(EnumType.STRING)
    private PositionLogType logType;
    // Not persisted, so the value is lost whenever the position is reloaded from the database.
    @Transient
    private MemoryPositionLogType memoryPositionLogType;
    private String currencyPair;
    private String currency;
    private String base;
    private String lastBuyOrderNumber;
    private boolean closed;
    private String type;
    private double profit;
    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;
    // Both strategy lists are not persisted and are copy-on-write lists, so iterating them while
    // another thread replaces elements does not throw ConcurrentModificationException; the setters
    // swap in a new list rather than changing the old one.
    @Transient
    private List<StrategyDataEntity> buyStrategies = new CopyOnWriteArrayList<>();
    @Transient
    private List<StrategyDataEntity> sellStrategies = new CopyOnWriteArrayList<>();
    private double currentPrice;
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;
    private int scaleoutTimes;
    private double originalAmount;
    private int slScaleoutTimes;
    private double slOriginalAmount;
    @Column
    private Boolean lastSignal;  // Last recorded price direction (true = climbing, false = falling)
    @Column
    private Integer reboundCounter;   // Rebound checks counter
    @Column
    private Double originalValue; // Original first handled value
    @Column
    private LocalDateTime firstTrailTime; // First time price was flagged for trailing
    @Column
    private LocalDateTime lastTrailTime; // Last time trailing price was adjusted
    // Unlike the other trailing fields, which are columns, this value is transient and comes back
    // as 0.0 after a reload while lastSignal, reboundCounter and the trail times survive.
    @Transient
    private double trailingValue;  // Trailing Value
    // The tb fields repeat the trailing set above as a second, independent track, with the same
    // split: all persisted except tbTrailingValue.
    @Column
    private Boolean tbLastSignal;  // Last recorded price direction (true = climbing, false = falling)
    @Column
    private Integer tbReboundCounter;   // Rebound checks counter
    @Column
    private Double tbOriginalValue; // Original first handled value
    @Column
    private LocalDateTime tbFirstTrailTime; // First time price was flagged for trailing
    @Column
    private LocalDateTime tbLastTrailTime; // Last time trailing price was adjusted
    @Transient
    private double tbTrailingValue;  // Trailing Value
    // A primitive double already defaults to 0.0 in Java, so these NOT NULL columns get a value
    // even when nothing has been set.
    @Column(nullable = false)
    private double fee;
    @Column(nullable = false)
    private double avgPrice;
    @Column(nullable = false)
    private double totalCost;
    @Column(nullable = false)
    private double marginUsed;
    @Column(nullable = false)
    private double totalAmount;
    // The column definition gives leverage a database default of 0; a zero leverage is passed
    // unchanged to calculateCostPrice by getCurrentValue.
    @Column(nullable = false, columnDefinition = "double default 0")
    private double leverage;
    private int pricePrecision;
    // Declared non-nullable; setAverageCalculator fills it when it is missing or when boughtTimes
    // is 0.
    @Column(nullable = false)
    private LocalDateTime firstBoughtDate;
    @Column(nullable = false)
    private LocalDateTime lastBoughtDate;
    private String soldOrderNumber;
    private String eqOrder;
    private boolean eqRecalculated;
    // eqLevel is not persisted, while eqOrder and eqRecalculated are.
    @Transient
    private int eqLevel;
    private double TCV;
    private double oldBalance;
    private double soldAmount;
    private LocalDateTime soldDate;
    private boolean crossMargin;
    private double liqPrice;
    private double markPrice;
    private double positiveConversionFactor;
    private double negativeConversionFactor;
    private boolean tpsArmed;
    private double tpsArmValue;

    // Not persisted; it reads false on every entity loaded from the database.
    @Transient
    private boolean inMemory;

    // The level, valid-until and triggered-at fields for both sides are not persisted and are
    // reset to 0 by clearStrategyLevelData.
    @Transient
    private int buyStrategyLevel;
    @Transient
    private long buyStrategyLevelValidUntil;
    @Transient
    private long buyStrategyLevelTriggeredAt;
    // The map is both JPA-transient and Java-transient, so Java deserialization leaves it null:
    // the field initializer does not run. That is why the getters and clearStrategyLevelData check
    // it for null.
    @Transient
    private transient Map<Integer,StrategyLevelData> buyStrategyLevelPriceMap = new HashMap<>();
    @Transient
    private int sellStrategyLevel;
    @Transient
    private long sellStrategyLevelValidUntil;
    @Transient
    private long sellStrategyLevelTriggeredAt;
    @Transient
    private transient Map<Integer,StrategyLevelData> sellStrategyLevelPriceMap = new HashMap<>();

    @Override
    public String getCurrencyPair() {
        return currencyPair;
    }

    // Because the @Id annotation sits on a field, JPA uses field access and loads currency and
    // base from their own columns without calling this setter. A null pair leaves the currency and
    // base already stored untouched.
    @Override
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;

        if(currencyPair != null) {
            this.currency = Util.getCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    // Returns the value rounded by Util.roundPercentage, while getConversionFactor and equals read
    // the raw field, so the number callers see can differ from the one those methods use.
    @Override
    public double getProfit() {
        return Util.roundPercentage(profit);
    }

    @Override
    public double getCurrentPrice() {
        return Util.roundCurrency(currentPrice);
    }

    // Math.round yields a long that is widened back to double, so 12.5 becomes 13.0 and 12.4
    // becomes 12.0.
    @Override
    public double getVolume() {
        return Math.round(volume);
    }

    // Returns 0 when no average price or no sold amount is known. Otherwise it takes the current
    // value, removes the fee as a percentage and subtracts the cost of the sold amount. Example:
    // current value 100 with fee 0.1 gives 100 × 0.999 = 99.9; avgPrice 2 and soldAmount 45 give a
    // cost of 90; the result is 9.9.
    @Override
    public double getProfitBTC() {
        if (this.avgPrice == 0) {
            return 0d;
        }
        if (this.soldAmount == 0) {
            return 0d;
        }

        double currentValue = this.getCurrentValue();
        double amountAfterSale = currentValue * (1 - fee / 100);
        double initialCost = avgPrice * soldAmount;
        return amountAfterSale - initialCost;
    }

    // All inputs go to calculateCostPrice as BigDecimal and the result is narrowed back to double.
    // The factor passed in changes with the sign of profit, so calling setProfit can change this
    // value even when the price stays the same.
    @Override
    public double getCurrentValue(){
        return EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(avgPrice), BigDecimal.valueOf(currentPrice), BigDecimal.valueOf(leverage), getConversionFactor()).doubleValue();
    }

    // Passes exactly the same arguments as getCurrentValue, so both methods return the same
    // number.
    public double getCurrentValueTCV(){
        return EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(avgPrice), BigDecimal.valueOf(currentPrice), BigDecimal.valueOf(leverage), getConversionFactor()).doubleValue();
    }

    // A null calculator leaves the entity unchanged. Otherwise every BigDecimal getter used here
    // must return non-null, since doubleValue is called on each result directly.
    public void setAverageCalculator(AverageCalculator averageCalculator, StrategyReader strategyReader, RepositoryService repositoryService){

        if(averageCalculator == null){
            return;
        }

        this.avgPrice = averageCalculator.getAvgPrice().doubleValue();
        this.totalAmount = averageCalculator.getTotalAmount().doubleValue();
        this.totalCost = averageCalculator.getTotalCost().doubleValue();
        this.marginUsed = averageCalculator.getMarginUsed().doubleValue();
        this.fee = averageCalculator.getFee().doubleValue();
        // The first bought date is only worked out again when none is set or no buys are counted;
        // after that it stays fixed across later averaging calls. strategyReader is used only
        // inside this branch, so it may be null only when the branch is skipped.
        if (firstBoughtDate == null || boughtTimes == 0) {
            // Clearing the field when the calculator has its own date lets the fallback below use
            // that date. When the calculator has no date, an existing date is kept, unless the
            // equalize lookup replaces it.
            if (averageCalculator.getFirstBoughtDate() != null)
                this.firstBoughtDate = null;
            // With equalize enabled, the first bought date of the latest initial history entry
            // takes priority; an empty history gives null and falls through to the fallback.
            boolean eqEnabled = strategyReader.equalizeStrategyEnabled(currencyPair);
            if (eqEnabled) {
                this.firstBoughtDate = useInitialBuyDate(repositoryService);
            }
            // Example: boughtTimes is 0, the calculator date is C and equalize is off, so the
            // field is cleared and then set to C. If C is also missing, the current time from
            // Util.getDateTime is used.
            if (firstBoughtDate == null) {
                this.firstBoughtDate = averageCalculator.getFirstBoughtDate() == null ? Util.getDateTime() : averageCalculator.getFirstBoughtDate();
            }
        }
        // Unlike the first date, the last bought date is refreshed on every call, and falls back
        // to the current time when the calculator has none.
        this.lastBoughtDate = averageCalculator.getLastBoughtDate() == null ? Util.getDateTime() : averageCalculator.getLastBoughtDate();
        this.pricePrecision = averageCalculator.getPricePrecision();
        this.leverage = averageCalculator.getLeverage().doubleValue();
        this.crossMargin = averageCalculator.isCrossMargin();
        this.liqPrice = averageCalculator.getLiqPrice().doubleValue();
        this.markPrice = averageCalculator.getMarkPrice().doubleValue();
    }

    // The price maps are cleared in place rather than replaced, so any caller still holding a map
    // reference sees it emptied too.
    @Override
    public void clearStrategyLevelData(){
        buyStrategyLevel = 0;
        buyStrategyLevelValidUntil = 0;
        buyStrategyLevelTriggeredAt = 0;
        sellStrategyLevel = 0;
        sellStrategyLevelValidUntil = 0;
        sellStrategyLevelTriggeredAt = 0;
        if(buyStrategyLevelPriceMap != null)
            buyStrategyLevelPriceMap.clear();
        if(sellStrategyLevelPriceMap != null)
            sellStrategyLevelPriceMap.clear();
    }

    // When the field is null, as after deserialization, a new empty map is returned each time;
    // anything put into it is not kept by the entity.
    @Override
    public Map<Integer, StrategyLevelData> getBuyStrategyLevelPriceMap() {
        return buyStrategyLevelPriceMap == null ? new HashMap<>() : buyStrategyLevelPriceMap;
    }

    @Override
    public Map<Integer, StrategyLevelData> getSellStrategyLevelPriceMap() {
        return sellStrategyLevelPriceMap == null ? new HashMap<>() : sellStrategyLevelPriceMap;
    }

    // Each element becomes a new StrategyDataEntity built by the copy constructor, so the position
    // holds its own element objects, not the caller's. A null list throws NullPointerException in
    // the loop.
    public void setSellStrategies(List<StrategyDataEntity> sellStrategies) {
        List<StrategyDataEntity> strategyDataEntities = new CopyOnWriteArrayList<>();
        for (StrategyDataEntity strategyDataEntity : sellStrategies) {
            StrategyDataEntity copyStrategyData = new StrategyDataEntity(strategyDataEntity);
            strategyDataEntities.add(copyStrategyData);
        }
        this.sellStrategies = strategyDataEntities;
    }

    // Same copying as setSellStrategies, but for the buy list.
    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {
        List<StrategyDataEntity> strategyDataEntities = new CopyOnWriteArrayList<>();
        for (StrategyDataEntity strategyDataEntity : buyStrategies) {
            StrategyDataEntity copyStrategyData = new StrategyDataEntity(strategyDataEntity);
            strategyDataEntities.add(copyStrategyData);
        }
        this.buyStrategies = strategyDataEntities;
    }

    // Among the initial-position history entries for this pair, picks the one with the latest
    // lastBoughtDate and returns its first bought date; an empty result gives null. A null
    // lastBoughtDate in any entry makes the comparator throw NullPointerException.
    private LocalDateTime useInitialBuyDate(RepositoryService repositoryService){
        PositionHistoryEntity lastInitialBuy = repositoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
        return lastInitialBuy != null ? lastInitialBuy.getFirstBoughtDate() : null;
    }

    // BigDecimal.valueOf goes through the double's string form, so 0.1 becomes exactly 0.1 rather
    // than its long binary expansion.
    @Override
    public BigDecimal getLeverage(){
        return BigDecimal.valueOf(leverage);
    }

    // A raw profit above zero selects the positive factor; zero or below selects the negative one.
    // A factor of 0 counts as unset and becomes 1. Example: profit 3.2 with
    // positiveConversionFactor 0 gives 1; profit -1 with negativeConversionFactor 0.85 gives 0.85.
    public BigDecimal getConversionFactor(){
        if(profit > 0 )
            return BigDecimal.valueOf(positiveConversionFactor  == 0 ? 1 : positiveConversionFactor);
        else
            return BigDecimal.valueOf(negativeConversionFactor  == 0 ? 1 : negativeConversionFactor);
    }

    // Compares id and most stored fields, including the transient strategy lists, but not
    // leverage, marginUsed, the trailing fields, the eq fields or the level state. Double.compare
    // treats NaN as equal to NaN and 0.0 as different from -0.0. Since mutable fields take part,
    // changing a position held in a HashSet or used as a map key makes it impossible to find.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionEntity that = (PositionEntity) o;
        return  id == that.id
                && lastUpdated == that.lastUpdated
                && closed == that.closed
                && Double.compare(that.profit, profit) == 0
                && Double.compare(that.orderbookProfit, orderbookProfit) == 0
                && Double.compare(that.buyProfit, buyProfit) == 0
                && Double.compare(that.combinedProfit, combinedProfit) == 0
                && Double.compare(that.currentPrice, currentPrice) == 0
                && Double.compare(that.volume, volume) == 0
                && Double.compare(that.percChange, percChange) == 0
                && boughtTimes == that.boughtTimes
                && becameDust == that.becameDust
                && Double.compare(that.fee, fee) == 0
                && Double.compare(that.avgPrice, avgPrice) == 0
                && Double.compare(that.totalCost, totalCost) == 0
                && Double.compare(that.totalAmount, totalAmount) == 0
                && pricePrecision == that.pricePrecision
                && Double.compare(that.TCV, TCV) == 0
                && Double.compare(that.oldBalance, oldBalance) == 0
                && Double.compare(that.soldAmount, soldAmount) == 0
                && logType == that.logType
                && Objects.equals(currencyPair, that.currencyPair)
                && Objects.equals(currency, that.currency)
                && Objects.equals(base, that.base)
                && Objects.equals(lastBuyOrderNumber, that.lastBuyOrderNumber)
                && Objects.equals(type, that.type)
                && Objects.equals(buyStrategies, that.buyStrategies)
                && Objects.equals(sellStrategies, that.sellStrategies)
                && Objects.equals(firstBoughtDate, that.firstBoughtDate)
                && Objects.equals(lastBoughtDate, that.lastBoughtDate)
                && Objects.equals(soldOrderNumber, that.soldOrderNumber)
                && Objects.equals(soldDate, that.soldDate);
    }

    // Hashes the same field set that equals compares, so equal positions always hash alike; any
    // field added to equals must be added here too.
    @Override
    public int hashCode() {
        return Objects.hash(id, lastUpdated, logType, currencyPair, currency, base, lastBuyOrderNumber, closed, type, profit, orderbookProfit, buyProfit, combinedProfit, buyStrategies, sellStrategies, currentPrice, volume, percChange, boughtTimes, becameDust, fee, avgPrice, totalCost, totalAmount, pricePrecision, firstBoughtDate, lastBoughtDate, soldOrderNumber, TCV, oldBalance, soldAmount, soldDate);
    }

    @Override
    public int getId() {
        return id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public PositionLogType getLogType() {
        return logType;
    }

    public MemoryPositionLogType getMemoryPositionLogType() {
        return memoryPositionLogType;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getBase() {
        return base;
    }

    @Override
    public String getLastBuyOrderNumber() {
        return lastBuyOrderNumber;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public double getOrderbookProfit() {
        return orderbookProfit;
    }

    @Override
    public double getBuyProfit() {
        return buyProfit;
    }

    @Override
    public double getCombinedProfit() {
        return combinedProfit;
    }

    @Override
    public List<StrategyDataEntity> getBuyStrategies() {
        return buyStrategies;
    }

    @Override
    public List<StrategyDataEntity> getSellStrategies() {
        return sellStrategies;
    }

    @Override
    public double getPercChange() {
        return percChange;
    }

    @Override
    public int getBoughtTimes() {
        return boughtTimes;
    }

    @Override
    public boolean isBecameDust() {
        return becameDust;
    }

    @Override
    public int getScaleoutTimes() {
        return scaleoutTimes;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    @Override
    public int getSlScaleoutTimes() {
        return slScaleoutTimes;
    }

    public double getSlOriginalAmount() {
        return slOriginalAmount;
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

    public Boolean getTbLastSignal() {
        return tbLastSignal;
    }

    public Integer getTbReboundCounter() {
        return tbReboundCounter;
    }

    public Double getTbOriginalValue() {
        return tbOriginalValue;
    }

    public LocalDateTime getTbFirstTrailTime() {
        return tbFirstTrailTime;
    }

    public LocalDateTime getTbLastTrailTime() {
        return tbLastTrailTime;
    }

    public double getTbTrailingValue() {
        return tbTrailingValue;
    }

    @Override
    public double getFee() {
        return fee;
    }

    @Override
    public double getAvgPrice() {
        return avgPrice;
    }

    @Override
    public double getTotalCost() {
        return totalCost;
    }

    @Override
    public double getMarginUsed() {
        return marginUsed;
    }

    @Override
    public double getTotalAmount() {
        return totalAmount;
    }

    @Override
    public int getPricePrecision() {
        return pricePrecision;
    }

    @Override
    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    @Override
    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
    }

    @Override
    public String getSoldOrderNumber() {
        return soldOrderNumber;
    }

    @Override
    public String getEqOrder() {
        return eqOrder;
    }

    @Override
    public boolean isEqRecalculated() {
        return eqRecalculated;
    }

    @Override
    public int getEqLevel() {
        return eqLevel;
    }

    @Override
    public double getTCV() {
        return TCV;
    }

    @Override
    public double getOldBalance() {
        return oldBalance;
    }

    @Override
    public double getSoldAmount() {
        return soldAmount;
    }

    @Override
    public LocalDateTime getSoldDate() {
        return soldDate;
    }

    @Override
    public boolean isCrossMargin() {
        return crossMargin;
    }

    @Override
    public double getLiqPrice() {
        return liqPrice;
    }

    public double getMarkPrice() {
        return markPrice;
    }

    @Override
    public double getPositiveConversionFactor() {
        return positiveConversionFactor;
    }

    @Override
    public double getNegativeConversionFactor() {
        return negativeConversionFactor;
    }

    public boolean isTpsArmed() {
        return tpsArmed;
    }

    public double getTpsArmValue() {
        return tpsArmValue;
    }

    public boolean isInMemory() {
        return inMemory;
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

    @Override
    public int getSellStrategyLevel() {
        return sellStrategyLevel;
    }

    public long getSellStrategyLevelValidUntil() {
        return sellStrategyLevelValidUntil;
    }

    public long getSellStrategyLevelTriggeredAt() {
        return sellStrategyLevelTriggeredAt;
    }

    // Changing the id changes the results of equals and hashCode.
    public void setId(int id) {
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLogType(PositionLogType logType) {
        this.logType = logType;
    }

    public void setMemoryPositionLogType(MemoryPositionLogType memoryPositionLogType) {
        this.memoryPositionLogType = memoryPositionLogType;
    }

    // A later setCurrencyPair with a non-null pair overwrites this value, and setBase's, with the
    // ones derived from the pair.
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public void setLastBuyOrderNumber(String lastBuyOrderNumber) {
        this.lastBuyOrderNumber = lastBuyOrderNumber;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    // The sign of this value picks the conversion factor, so it changes the results of
    // getCurrentValue and getProfitBTC.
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

    // Stores the raw price; getCurrentPrice rounds it only when read, and calculations use the raw
    // value.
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

    // Setting 0 makes the next setAverageCalculator call work out firstBoughtDate again.
    @Override
    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setBecameDust(boolean becameDust) {
        this.becameDust = becameDust;
    }

    public void setScaleoutTimes(int scaleoutTimes) {
        this.scaleoutTimes = scaleoutTimes;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public void setSlScaleoutTimes(int slScaleoutTimes) {
        this.slScaleoutTimes = slScaleoutTimes;
    }

    public void setSlOriginalAmount(double slOriginalAmount) {
        this.slOriginalAmount = slOriginalAmount;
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

    // Held only in memory; it is not written with the other trailing fields.
    public void setTrailingValue(double trailingValue) {
        this.trailingValue = trailingValue;
    }

    public void setTbLastSignal(Boolean tbLastSignal) {
        this.tbLastSignal = tbLastSignal;
    }

    public void setTbReboundCounter(Integer tbReboundCounter) {
        this.tbReboundCounter = tbReboundCounter;
    }

    public void setTbOriginalValue(Double tbOriginalValue) {
        this.tbOriginalValue = tbOriginalValue;
    }

    public void setTbFirstTrailTime(LocalDateTime tbFirstTrailTime) {
        this.tbFirstTrailTime = tbFirstTrailTime;
    }

    public void setTbLastTrailTime(LocalDateTime tbLastTrailTime) {
        this.tbLastTrailTime = tbLastTrailTime;
    }

    public void setTbTrailingValue(double tbTrailingValue) {
        this.tbTrailingValue = tbTrailingValue;
    }

    // Setting null makes the next setAverageCalculator call fill it; the column itself is declared
    // non-nullable.
    public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    public void setSoldOrderNumber(String soldOrderNumber) {
        this.soldOrderNumber = soldOrderNumber;
    }

    @Override
    public void setEqOrder(String eqOrder) {
        this.eqOrder = eqOrder;
    }

    @Override
    public void setEqRecalculated(boolean eqRecalculated) {
        this.eqRecalculated = eqRecalculated;
    }

    // Not persisted, unlike eqOrder and eqRecalculated.
    @Override
    public void setEqLevel(int eqLevel) {
        this.eqLevel = eqLevel;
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

    @Override
    public void setCrossMargin(boolean crossMargin) {
        this.crossMargin = crossMargin;
    }

    public void setLiqPrice(double liqPrice) {
        this.liqPrice = liqPrice;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    // A value of 0 counts as unset: getConversionFactor uses 1 in its place, and the same holds
    // for the negative factor.
    public void setPositiveConversionFactor(double positiveConversionFactor) {
        this.positiveConversionFactor = positiveConversionFactor;
    }

    public void setNegativeConversionFactor(double negativeConversionFactor) {
        this.negativeConversionFactor = negativeConversionFactor;
    }

    public void setTpsArmed(boolean tpsArmed) {
        this.tpsArmed = tpsArmed;
    }

    public void setTpsArmValue(double tpsArmValue) {
        this.tpsArmValue = tpsArmValue;
    }

    // Transient flag that is reset to false when the entity is reloaded.
    public void setInMemory(boolean inMemory) {
        this.inMemory = inMemory;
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

    // Keeps the given map itself, not a copy, so clearStrategyLevelData clears the caller's map
    // too; null is allowed, since the getter and clearStrategyLevelData handle it.
    public void setBuyStrategyLevelPriceMap(Map<Integer, StrategyLevelData> buyStrategyLevelPriceMap) {
        this.buyStrategyLevelPriceMap = buyStrategyLevelPriceMap;
    }

    public void setSellStrategyLevel(int sellStrategyLevel) {
        this.sellStrategyLevel = sellStrategyLevel;
    }

    public void setSellStrategyLevelValidUntil(long sellStrategyLevelValidUntil) {
        this.sellStrategyLevelValidUntil = sellStrategyLevelValidUntil;
    }

    public void setSellStrategyLevelTriggeredAt(long sellStrategyLevelTriggeredAt) {
        this.sellStrategyLevelTriggeredAt = sellStrategyLevelTriggeredAt;
    }

    // Same as the buy-side setter: stores the reference, and null is handled by the getter.
    public void setSellStrategyLevelPriceMap(Map<Integer, StrategyLevelData> sellStrategyLevelPriceMap) {
        this.sellStrategyLevelPriceMap = sellStrategyLevelPriceMap;
    }
}
