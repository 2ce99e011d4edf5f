/*
 * Holds one history record of a trading position, stored as a JPA entity whose historyType marks
 * it as a buy record or a sell record. Position figures are filled in either from an
 * AverageCalculator or by copying another ILogSellPosition. Derived amounts (total cost, sold
 * value, absolute profit) are computed on each read through EvmeRoService.calculateCostPrice,
 * using a shorting flag and a conversion factor chosen for the row. getCSVHeaders and getCSVString
 * write matching header and data cells into a spreadsheet Row, so their column orders for each
 * history type must stay in step.
 */
package com.evmero.bot.entities;

import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.data.core.Exchanges;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * Implements both the buy and sell log interfaces, so one table and one type serve both kinds of
 * history row.
 */
@Entity
public class PositionHistoryEntity implements ILogBuyPosition, ILogSellPosition, Serializable {
    /**
     * The database assigns the id on insert (IDENTITY), so it stays 0 until the row is saved;
     * equals and hashCode rely on that 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    private long lastUpdated;
    /**
     * Stored as the enum constant's name, so renaming a PositionHistoryType constant leaves
     * existing rows unreadable as that value.
     */
    @Enumerated(EnumType.STRING)
    private PositionHistoryType historyType;
    /**
     * setCurrencyPair also derives currency and base from this value; setting those two directly
     * can make them disagree with the pair.
     */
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
    /**
     * Both strategy lists load eagerly and cascade every operation, so saving or deleting this row
     * also saves or deletes its strategy rows.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(cascade = CascadeType.ALL)
    private List<StrategyDataEntity> buyStrategies = new ArrayList<>();
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(cascade = CascadeType.ALL)
    private List<StrategyDataEntity> sellStrategies = new ArrayList<>();
    private double currentPrice;
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;
    /**
     * These non-null columns are filled together by setAverageCalculator or copyCalculatedData.
     */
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
    /**
     * The column definition gives the database a default of 0 for inserts that leave leverage out.
     */
    @Column(nullable = false, columnDefinition = "double default 0")
    private double leverage;
    private boolean crossMargin;
    private int pricePrecision;
    @Column(nullable = false)
    private LocalDateTime firstBoughtDate;
    @Column(nullable = false)
    private LocalDateTime lastBoughtDate;

    /**
     * Wrapper types let these columns be null, meaning not set yet; the tb-prefixed fields below
     * repeat the same five persisted fields plus one transient value.
     */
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
    /**
     * Transient: it is not persisted and reads as 0 on an entity loaded from the database.
     */
    @Transient
    private double trailingValue;
    @Column
    private Boolean tbLastSignal;
    @Column
    private Integer tbReboundCounter;
    @Column
    private Double tbOriginalValue;
    @Column
    private LocalDateTime tbFirstTrailTime;
    @Column
    private LocalDateTime tbLastTrailTime;
    @Transient
    private double tbTrailingValue;
    private String soldOrderNumber;
    private String eqOrder;
    private boolean eqRecalculated;
    /**
     * Unlike eqOrder and eqRecalculated, eqLevel is transient, so it is lost when the row is
     * reloaded.
     */
    @Transient
    private int eqLevel;
    private double TCV;
    private double oldBalance;
    private double soldAmount;
    private LocalDateTime soldDate;
    /**
     * When null, getShorting falls back to the global setting and getAutoLeverage returns false.
     */
    private Boolean shorting;
    private Boolean autoLeverage;
    /**
     * getConversionFactor picks one of these two by the sign of profit and treats 0 as 1.
     */
    private double positiveConversionFactor;
    private double negativeConversionFactor;

    /**
     * Lazily built cache of the strategy names joined with ";"; not persisted, so it is rebuilt
     * after each load.
     */
    @Transient
    private String flatBuyStrategies;
    @Transient
    private String flatSellStrategies;

    @Override
    public String getCurrencyPair() {
        return currencyPair;
    }

    /**
     * Setting null leaves currency and base at their previous values instead of clearing them.
     */
    @Override
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        if (currencyPair != null) {
            this.currency = Util.getCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    /**
     * Only the getter rounds; getConversionFactor and the equality checks read the unrounded
     * field.
     */
    @Override
    public double getProfit() {
        return Util.roundPercentage(profit);
    }

    @Override
    public double getCurrentPrice() {
        return Util.roundCurrency(currentPrice);
    }

    /**
     * Math.round returns a long that is widened back to double, so 12.6 reads as 13.0.
     */
    @Override
    public double getVolume() {
        return Math.round(volume);
    }

    /**
     * Uses totalAmount and the unrounded price, not soldAmount, so it values the held amount
     * rather than the sold part.
     */
    @Override
    public double getCurrentValue() {
        return currentPrice * totalAmount;
    }

    /**
     * A null stored flag follows EvmeRoService.isShorting() at the time of each read, so such rows
     * can change sign handling if the global setting changes.
     */
    public boolean getShorting() {
        return shorting == null ? EvmeRoService.isShorting() : shorting;
    }

    public boolean getAutoLeverage() {
        return autoLeverage == null ? false : autoLeverage;
    }

    /**
     * historyType must be set before this is called. Sell rows derive cost from the sold part,
     * e.g. avgPrice 2.5 and soldAmount 4 give 10; buy rows return the stored totalCost.
     */
    @Override
    public double getTotalCost() {
        if (historyType.equals(PositionHistoryType.SELL_HISTORY)) {
            return avgPrice * soldAmount;
        }
        return totalCost;
    }

    /**
     * Passes currentPrice in the third price position of calculateCostPrice, where the cost
     * computations in getProfitBTC and getCSVString pass zero.
     */
    public double getSoldValue() {
        return EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(soldAmount), BigDecimal.valueOf(avgPrice), BigDecimal.valueOf(currentPrice), BigDecimal.ZERO, getShorting(), getConversionFactor()).doubleValue();
    }

    /**
     * Checks run in order: a zero avgPrice with soldAmount exactly 1 and any sell strategy whose
     * name contains FUNDING (any case) returns totalCost as the profit; any other zero avgPrice,
     * or a zero soldAmount, returns 0.
     */
    @Override
    public double getProfitBTC() {
        if (avgPrice == 0 && soldAmount == 1 && sellStrategies.stream().anyMatch(f -> StringUtils.containsIgnoreCase(f.getName(), "FUNDING"))) {
            return totalCost;
        } else if (avgPrice == 0) {
            return 0;
        }
        if (soldAmount == 0) {
            return 0;
        }

        // fee is a percentage: fee 0.1 gives a factor of 0.999, so a sold value of 200 becomes
        // 199.8.
        double currentValue = getSoldValue() * (1 - (fee / 100));
        // For shorts on BITMEX the profit is cost minus the fee-reduced value, with shorting
        // forced to true in the cost call.
        if (getShorting() && EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX)) {
            return EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(soldAmount), BigDecimal.valueOf(avgPrice), BigDecimal.ZERO, BigDecimal.ZERO, true, getConversionFactor()).doubleValue() - currentValue;
        }
        // Otherwise the profit is the fee-reduced value minus the cost, e.g. 199.8 - 100 = 99.8.
        return currentValue - EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(soldAmount), BigDecimal.valueOf(avgPrice), BigDecimal.ZERO, BigDecimal.ZERO, getShorting(), getConversionFactor()).doubleValue();
    }

    /**
     * A null calculator leaves every field unchanged. Each date takes the calculator's value if
     * present, else keeps the existing one, else uses Util.getDateTime(), so neither date stays
     * null after a non-null call.
     */
    public void setAverageCalculator(AverageCalculator averageCalculator) {
        if (averageCalculator == null) {
            return;
        }

        this.avgPrice = averageCalculator.getAvgPrice().doubleValue();
        this.totalAmount = averageCalculator.getTotalAmount().doubleValue();
        this.totalCost = averageCalculator.getTotalCost().doubleValue();
        this.marginUsed = averageCalculator.getMarginUsed().doubleValue();
        this.fee = averageCalculator.getFee().doubleValue();
        this.firstBoughtDate = averageCalculator.getFirstBoughtDate() == null ?
                this.firstBoughtDate == null ? Util.getDateTime() : this.firstBoughtDate : averageCalculator.getFirstBoughtDate();
        this.lastBoughtDate = averageCalculator.getLastBoughtDate() == null ?
                this.lastBoughtDate == null ? Util.getDateTime() : this.lastBoughtDate : averageCalculator.getLastBoughtDate();
        this.pricePrecision = averageCalculator.getPricePrecision();
        this.leverage = averageCalculator.getLeverage().doubleValue();
        this.crossMargin = averageCalculator.isCrossMargin();
    }

    /**
     * Copies the same fields as setAverageCalculator, but the dates are copied as given, nulls
     * included; sold fields, prices and strategies are left untouched.
     */
    public void copyCalculatedData(ILogSellPosition positionEntity) {
        this.avgPrice = positionEntity.getAvgPrice();
        this.totalAmount = positionEntity.getTotalAmount();
        this.totalCost = positionEntity.getTotalCost();
        this.marginUsed = positionEntity.getMarginUsed();
        this.fee = positionEntity.getFee();
        this.firstBoughtDate = positionEntity.getFirstBoughtDate();
        this.lastBoughtDate = positionEntity.getLastBoughtDate();
        this.pricePrecision = positionEntity.getPricePrecision();
        this.leverage = positionEntity.getLeverage().doubleValue();
        this.crossMargin = positionEntity.isCrossMargin();
    }

    /**
     * Appends copies to the existing list instead of replacing it, so calling it twice doubles the
     * entries. Any cached flatBuyStrategies value computed earlier is kept as is.
     */
    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {
        for (StrategyDataEntity strategyDataEntity : buyStrategies) {
            StrategyDataEntity copyStrategyData = new StrategyDataEntity(strategyDataEntity);
            this.buyStrategies.add(copyStrategyData);
        }
    }

    /**
     * Works like setBuyStrategies: it appends copies and keeps the list instance that the cascade
     * mapping tracks.
     */
    public void setSellStrategies(List<StrategyDataEntity> sellStrategies) {
        for (StrategyDataEntity strategyDataEntity : sellStrategies) {
            StrategyDataEntity copyStrategyData = new StrategyDataEntity(strategyDataEntity);
            this.sellStrategies.add(copyStrategyData);
        }
    }

    @Override
    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    @Override
    public BigDecimal getLeverage() {
        return BigDecimal.valueOf(leverage);
    }

    /**
     * A profit of 0 counts as non-positive and selects the negative factor; e.g. profit -3 with a
     * negative factor of 0 yields 1.
     */
    public BigDecimal getConversionFactor() {
        if (profit > 0) {
            return BigDecimal.valueOf(positiveConversionFactor == 0 ? 1 : positiveConversionFactor);
        }
        return BigDecimal.valueOf(negativeConversionFactor == 0 ? 1 : negativeConversionFactor);
    }

    /**
     * An empty list joins to "", which is blank, so the join is redone on every call until a name
     * exists.
     */
    public String getFlatBuyStrategies() {
        if (StringUtils.isNotBlank(flatBuyStrategies)) {
            return flatBuyStrategies;
        }
        this.flatBuyStrategies = this.buyStrategies.stream()
                .map(StrategyDataEntity::getName)
                .collect(Collectors.joining(";"));
        return this.flatBuyStrategies;
    }

    public String getFlatSellStrategies() {
        if (StringUtils.isNotBlank(flatSellStrategies)) {
            return flatSellStrategies;
        }
        this.flatSellStrategies = this.sellStrategies.stream()
                .map(StrategyDataEntity::getName)
                .collect(Collectors.joining(";"));
        return this.flatSellStrategies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionHistoryEntity that = (PositionHistoryEntity) o;
        // Two persisted rows with the same non-zero id are equal whatever their other fields are.
        // Unsaved rows (id 0) fall through to a comparison of every field. hashCode likewise
        // hashes only the id for persisted rows, so changes to other fields keep the hash stable.
        if (id != 0 && id == that.id) return true;

        // Ignores the strategy lists, lastUpdated, marginUsed, leverage, crossMargin, the trailing
        // and eq fields, shorting, autoLeverage and both conversion factors. Double.compare treats
        // NaN as equal to NaN but 0.0 as unequal to -0.0.
        return id == that.id && closed == that.closed && Double.compare(that.profit, profit) == 0 && Double.compare(that.orderbookProfit, orderbookProfit) == 0 && Double.compare(that.buyProfit, buyProfit) == 0 && Double.compare(that.combinedProfit, combinedProfit) == 0 && Double.compare(that.currentPrice, currentPrice) == 0 && Double.compare(that.volume, volume) == 0 && Double.compare(that.percChange, percChange) == 0 && boughtTimes == that.boughtTimes && becameDust == that.becameDust && Double.compare(that.fee, fee) == 0 && Double.compare(that.avgPrice, avgPrice) == 0 && Double.compare(that.totalCost, totalCost) == 0 && Double.compare(that.totalAmount, totalAmount) == 0 && pricePrecision == that.pricePrecision && Double.compare(that.TCV, TCV) == 0 && Double.compare(that.oldBalance, oldBalance) == 0 && Double.compare(that.soldAmount, soldAmount) == 0 && historyType == that.historyType && Objects.equals(currencyPair, that.currencyPair) && Objects.equals(currency, that.currency) && Objects.equals(base, that.base) && Objects.equals(lastBuyOrderNumber, that.lastBuyOrderNumber) && Objects.equals(type, that.type) && Objects.equals(firstBoughtDate, that.firstBoughtDate) && Objects.equals(lastBoughtDate, that.lastBoughtDate) && Objects.equals(soldOrderNumber, that.soldOrderNumber) && Objects.equals(soldDate, that.soldDate);
    }

    @Override
    public int hashCode() {
        if (id != 0) return Objects.hash(id);
        // Hashes the same fields that the equals fallback compares; adding a field to one of the
        // two needs the same change in the other.
        return Objects.hash(id, historyType, currencyPair, currency, base, lastBuyOrderNumber, closed, type, profit, orderbookProfit, buyProfit, combinedProfit, currentPrice, volume, percChange, boughtTimes, becameDust, fee, avgPrice, totalCost, totalAmount, pricePrecision, firstBoughtDate, lastBoughtDate, soldOrderNumber, TCV, oldBalance, soldAmount, soldDate);
    }

    /**
     * BUY_HISTORY gets 10 columns (0 to 9) and every other type gets 20 (0 to 19), in the order
     * getCSVString writes its cells.
     */
    public static void getCSVHeaders(PositionHistoryType type, Row header, CellStyle headerStyle) {
        if (type.equals(PositionHistoryType.BUY_HISTORY)) {
            createCell(header, 0, "Last Bought Date", headerStyle);
            createCell(header, 1, "Coin", headerStyle);
            createCell(header, 2, "Buy Type", headerStyle);
            createCell(header, 3, "Order Number", headerStyle);
            createCell(header, 4, "Bought Price", headerStyle);
            createCell(header, 5, "Bought Amount", headerStyle);
            createCell(header, 6, "Bought Cost", headerStyle);
            createCell(header, 7, "Buy Times", headerStyle);
            createCell(header, 8, "STATS-TB1", headerStyle);
            createCell(header, 9, "STATS-TB2", headerStyle);
        } else {
            createCell(header, 0, "First Bought Date", headerStyle);
            createCell(header, 1, "Sold Date", headerStyle);
            createCell(header, 2, "Coin", headerStyle);
            createCell(header, 3, "Profit", headerStyle);
            createCell(header, 4, "Profit Currency", headerStyle);
            createCell(header, 5, "Bought Price", headerStyle);
            createCell(header, 6, "Sold Price", headerStyle);
            createCell(header, 7, "Sold Amount", headerStyle);
            createCell(header, 8, "Bought Cost", headerStyle);
            createCell(header, 9, "Sold Value", headerStyle);
            createCell(header, 10, "Sold Order Number", headerStyle);
            createCell(header, 11, "Buy Times", headerStyle);
            createCell(header, 12, "STATS-DD", headerStyle);
            createCell(header, 13, "STATS-AS", headerStyle);
            createCell(header, 14, "STATS-TSL", headerStyle);
            createCell(header, 15, "STATS-SL", headerStyle);
            createCell(header, 16, "STATS-TPS", headerStyle);
            createCell(header, 17, "STATS-TP1", headerStyle);
            createCell(header, 18, "STATS-TP2", headerStyle);
            createCell(header, 19, "EQ Order", headerStyle);
        }
    }

    /**
     * String.valueOf turns null into the text "null" and small doubles into exponent form, e.g.
     * 0.00001 becomes "1.0E-5".
     */
    private static void createCell(Row row, int index, Object name, CellStyle style) {
        Cell headerCell = row.createCell(index);
        headerCell.setCellValue(String.valueOf(name));
        headerCell.setCellStyle(style);
    }

    /**
     * The column layout follows the type argument, not this row's historyType field.
     */
    public void getCSVString(PositionHistoryType type, StatsASEntity statsASEntity, Row row, CellStyle style) {
        if (type.equals(PositionHistoryType.BUY_HISTORY)) {
            // Maps each STATS- strategy name to its extra info; a later entry with the same name
            // overwrites an earlier one, and a name that is absent gives an empty cell.
            Map<String, String> statsStrategyDataEntitiesMap = new HashMap<>();
            buyStrategies.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                    .filter(e -> e.getName().startsWith("STATS-")).forEach(e -> statsStrategyDataEntitiesMap.put(e.getName(), e.getExtraInfo()));
            int index = 0;
            createCell(row, index++, lastBoughtDate == null ? "" : lastBoughtDate.toString(), style);
            createCell(row, index++, currencyPair, style);
            createCell(row, index++, this.type, style);
            createCell(row, index++, lastBuyOrderNumber, style);
            // Buy rows report currentPrice in the Bought Price column.
            createCell(row, index++, currentPrice, style);
            createCell(row, index++, totalAmount, style);
            // The bought cost is recomputed from totalAmount and currentPrice rather than read
            // from the stored totalCost.
            createCell(row, index++, EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(currentPrice), BigDecimal.ZERO, BigDecimal.ZERO, getShorting(), getConversionFactor()).doubleValue(), style);
            createCell(row, index++, boughtTimes, style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-TB1", ""), style);
            createCell(row, index, statsStrategyDataEntitiesMap.getOrDefault("STATS-TB2", ""), style);
        } else {
            // This local shadows the field. With autoLeverage true the rounded profit is scaled by
            // leverage, e.g. 1.5 with leverage 10 gives 15.
            double profit = getProfit();
            if (autoLeverage != null && autoLeverage) {
                profit = DoubleUtil.fixDoubleValue(getProfit() * getLeverage().doubleValue());
            }
            int index = 0;
            Map<String, String> statsStrategyDataEntitiesMap = new HashMap<>();
            sellStrategies.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                    .filter(e -> e.getName().startsWith("STATS-")).forEach(e -> statsStrategyDataEntitiesMap.put(e.getName(), e.getExtraInfo()));
            createCell(row, index++, firstBoughtDate == null ? "" : firstBoughtDate.toString(), style);
            createCell(row, index++, soldDate == null ? "" : soldDate.toString(), style);
            createCell(row, index++, currencyPair, style);
            // Profit is rounded to 2 places and the absolute profit to 11; toPlainString keeps the
            // cell text out of exponent form.
            createCell(row, index++, Util.roundCurrency(BigDecimal.valueOf(profit), 2).toPlainString(), style);
            createCell(row, index++, Util.roundCurrency(BigDecimal.valueOf(getProfitBTC()), 11).toPlainString(), style);
            createCell(row, index++, avgPrice, style);
            createCell(row, index++, currentPrice, style);
            createCell(row, index++, soldAmount, style);
            // Uses the same cost arguments as the cost term in getProfitBTC, so Sold Value minus
            // this column matches that profit before fee.
            createCell(row, index++, EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(soldAmount), BigDecimal.valueOf(avgPrice), BigDecimal.ZERO, BigDecimal.ZERO, getShorting(), getConversionFactor()).doubleValue(), style);
            createCell(row, index++, getSoldValue(), style);
            createCell(row, index++, soldOrderNumber, style);
            createCell(row, index++, boughtTimes, style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-DD", ""), style);
            // The STATS-AS column comes from the statsASEntity argument, not from the sell
            // strategies.
            createCell(row, index++, StaticUtil.getFormattedStatsAs(statsASEntity), style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-TSL", ""), style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-SL", ""), style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-TPS", ""), style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-TP1", ""), style);
            createCell(row, index++, statsStrategyDataEntitiesMap.getOrDefault("STATS-TP2", ""), style);
            // The last cell uses index without incrementing it, ending the row at column 19.
            createCell(row, index, eqOrder, style);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public PositionHistoryType getHistoryType() {
        return historyType;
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

    /**
     * Returns the live persisted list, so entries added through it are saved with the row.
     */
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
    public double getFee() {
        return fee;
    }

    @Override
    public double getAvgPrice() {
        return avgPrice;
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
    public boolean isCrossMargin() {
        return crossMargin;
    }

    @Override
    public int getPricePrecision() {
        return pricePrecision;
    }

    @Override
    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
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

    /**
     * Always 0 after a load, since the field is transient.
     */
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

    /**
     * Transient like trailingValue, so it reads as 0 after a load.
     */
    public double getTbTrailingValue() {
        return tbTrailingValue;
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

    /**
     * Transient, so it reads as 0 on a reloaded row.
     */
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

    /**
     * Drives getTotalCost for sell rows, getSoldValue and getProfitBTC.
     */
    @Override
    public double getSoldAmount() {
        return soldAmount;
    }

    @Override
    public LocalDateTime getSoldDate() {
        return soldDate;
    }

    @Override
    public double getPositiveConversionFactor() {
        return positiveConversionFactor;
    }

    @Override
    public double getNegativeConversionFactor() {
        return negativeConversionFactor;
    }

    /**
     * A non-zero id switches equals and hashCode to the id alone, so changing it while the entity
     * sits in a hash-based collection leaves it in the wrong bucket.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Must be set before getTotalCost is called.
     */
    public void setHistoryType(PositionHistoryType historyType) {
        this.historyType = historyType;
    }

    /**
     * Does not update currencyPair or base; setCurrencyPair sets all three together.
     */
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

    /**
     * The sign of this value picks the conversion factor used in every cost and value calculation.
     */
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

    public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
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

    /**
     * Holds the value only in memory; it is not written to the database.
     */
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

    /**
     * A value of 0 makes getProfitBTC return 0 unless the avgPrice-0 checks return first.
     */
    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(LocalDateTime soldDate) {
        this.soldDate = soldDate;
    }

    /**
     * Passing null makes getShorting follow the global setting again.
     */
    public void setShorting(Boolean shorting) {
        this.shorting = shorting;
    }

    /**
     * Only an explicit true scales the CSV profit by leverage; null and false leave it unscaled.
     */
    public void setAutoLeverage(Boolean autoLeverage) {
        this.autoLeverage = autoLeverage;
    }

    /**
     * A value of 0 is read as a factor of 1 by getConversionFactor.
     */
    public void setPositiveConversionFactor(double positiveConversionFactor) {
        this.positiveConversionFactor = positiveConversionFactor;
    }

    public void setNegativeConversionFactor(double negativeConversionFactor) {
        this.negativeConversionFactor = negativeConversionFactor;
    }

    /**
     * A non-blank value set here is returned by getFlatBuyStrategies whatever the strategy list
     * holds.
     */
    public void setFlatBuyStrategies(String flatBuyStrategies) {
        this.flatBuyStrategies = flatBuyStrategies;
    }

    /**
     * A non-blank value set here overrides the names joined from sellStrategies until it is set
     * blank again.
     */
    public void setFlatSellStrategies(String flatSellStrategies) {
        this.flatSellStrategies = flatSellStrategies;
    }
}
