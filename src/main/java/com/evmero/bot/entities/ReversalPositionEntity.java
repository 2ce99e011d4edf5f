/*
 * Stores one position record: the sale figures, the averaged buy data and, in @Transient fields,
 * live figures that are never written to the database. Buy-side fields are filled in one of two
 * ways: setAverageCalculator replaces them from an AverageCalculator, and copyCalculatedData adds
 * another position's amount, cost and margin onto the current ones. getCurrentValue passes the
 * amount, average price, live price, leverage and a type-dependent conversion factor to
 * EvmeRoService.calculateCostPrice, so setType and setCurrentPrice must be called before it.
 * Setting the currency pair also fills currency and base through Util.
 */
package com.evmero.bot.entities;

import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ReversalPositionType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

@Entity
public class ReversalPositionEntity implements Serializable {

	/**
	 * The database assigns the id from an identity column, so a new instance holds 0 until it has
	 * been persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	@Enumerated(EnumType.STRING)
	private ReversalPositionType type;
	private String currencyPair;
	private String currency;
	private String base;
	private double soldProfit;
	private double soldPrice;
	private double soldValue;
	private String soldOrderNumber;
	private double reversalGainProfit;

	@Transient
	private double currentProfit;

	@Transient
	private double deltaProfit;

	@Transient
	private double targetProfit;

	@Transient
	private double currentPrice;
	@Transient
	private double targetPrice;
	@Transient
	private double percChange;

	private int boughtTimes;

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
	 * The column definition gives a database default of 0, so a row inserted without leverage
	 * reads back as 0, and getCurrentValue passes that 0 on unchanged.
	 */
	@Column(nullable = false, columnDefinition = "double default 0")
	private double leverage;

	private boolean crossMargin;
	private int pricePrecision;

	@Column(nullable = false)
	private LocalDateTime firstBoughtDate;
	@Column(nullable = false)
	private LocalDateTime lastBoughtDate;

	private double soldAmount;

	private double totalLoss;

	@Deprecated
	private LocalDateTime soldDate;

	/**
	 * Sale time in epoch seconds. The value 0 means unset, and getSoldDateEpoch then converts the
	 * deprecated soldDate as UTC instead.
	 */
	private long soldDateEpoch;

	/**
	 * getConversionFactor uses the positive factor for the REBUY type and the negative factor for
	 * every other type, and treats 0 as unset, meaning 1.
	 */
	private double positiveConversionFactor;
	private double negativeConversionFactor;


	public String getCurrencyPair() {
		return currencyPair;
	}

	/**
	 * A non-null pair also overwrites currency and base with the parts Util extracts from it. A
	 * null pair leaves both as they were.
	 */
	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
		if(currencyPair != null) {
			this.currency = Util.getCurrency(currencyPair);
			this.base = Util.getBaseCurrency(currencyPair);
		}
	}

	/**
	 * This getter and the next two keep the stored value at full precision and round it only when
	 * read, through Util.roundPercentage.
	 */
	public double getDeltaProfit() {
		return Util.roundPercentage(deltaProfit);
	}

	public double getCurrentProfit() {
		return Util.roundPercentage(currentProfit);
	}

	public double getSoldProfit() {
		return Util.roundPercentage(soldProfit);
	}

	public double getCurrentPrice() {
		return Util.roundCurrency(currentPrice);
	}

	/**
	 * currentPrice is transient, so unless setCurrentPrice ran after loading, 0 is passed as the
	 * live price. The factor comes from getConversionFactor, which reads type.
	 */
	public double getCurrentValue() {
		return EvmeRoService.calculateCostPrice(
				currencyPair,
				BigDecimal.valueOf(totalAmount),
				BigDecimal.valueOf(avgPrice),
				BigDecimal.valueOf(currentPrice),
				BigDecimal.valueOf(leverage),
				getConversionFactor()).doubleValue();
	}

	/**
	 * A null calculator changes nothing. Otherwise the amount, cost, margin, fee, precision,
	 * leverage and average price are all replaced with the calculator's values, not added to them.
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
		// Only a call made while firstBoughtDate is still null sets it, so later calls keep the
		// first date seen. lastBoughtDate, by contrast, moves on every call, and both fall back to
		// Util.getDateTime() when the calculator has no date.
		if (firstBoughtDate == null) {
			firstBoughtDate = averageCalculator.getFirstBoughtDate() == null
					? Util.getDateTime() : averageCalculator.getFirstBoughtDate();
		}
		lastBoughtDate = averageCalculator.getLastBoughtDate() == null
				? Util.getDateTime() : averageCalculator.getLastBoughtDate();
		pricePrecision = averageCalculator.getPricePrecision();

		this.leverage = averageCalculator.getLeverage().doubleValue();
	}

	/**
	 * BigDecimal.valueOf uses the double's canonical string form, so a stored 2.0 comes back as
	 * 2.0 with scale 1.
	 */
	public BigDecimal getLeverage() {
		return BigDecimal.valueOf(leverage);
	}

	/**
	 * Falls back to the deprecated soldDate, read as UTC, whenever soldDateEpoch is 0.
	 */
	public long getSoldDateEpoch() {
		if(soldDateEpoch == 0) {
			return soldDate.toEpochSecond(ZoneOffset.UTC);
		}
		return this.soldDateEpoch;
	}

	/**
	 * Mixes two rules. totalAmount, totalCost and marginUsed are added to the current values,
	 * while avgPrice, fee, dates, precision, leverage and crossMargin are replaced. For example,
	 * an amount of 2 plus another position's 3 gives 5, and avgPrice becomes the other position's
	 * value, not a blend of the two.
	 */
	public void copyCalculatedData(ILogSellPosition positionEntity) {
		this.avgPrice = positionEntity.getAvgPrice();
		this.totalAmount += positionEntity.getTotalAmount();
		this.totalCost += positionEntity.getTotalCost();
		this.marginUsed += positionEntity.getMarginUsed();
		this.fee = positionEntity.getFee();
		this.firstBoughtDate = positionEntity.getFirstBoughtDate();
		this.lastBoughtDate = positionEntity.getLastBoughtDate();
		this.pricePrecision = positionEntity.getPricePrecision();
		this.leverage = positionEntity.getLeverage().doubleValue();
		this.crossMargin = positionEntity.isCrossMargin();
	}

	/**
	 * Overwrites totalCost directly, so calling it after copyCalculatedData discards the sum that
	 * method built up.
	 */
	public void setOriginalTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	/**
	 * For example, type REBUY with positiveConversionFactor 0 gives 1, and any other type with
	 * negativeConversionFactor 1.5 gives 1.5.
	 */
	public BigDecimal getConversionFactor() {
		if (type.equals(ReversalPositionType.REBUY)) {
			return BigDecimal.valueOf(positiveConversionFactor == 0 ? 1 : positiveConversionFactor);
		} else {
			return BigDecimal.valueOf(negativeConversionFactor == 0 ? 1 : negativeConversionFactor);
		}
	}


	/**
	 * Doubles are compared with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ.
	 * Transient live figures such as currentPrice take part, so updating them changes both
	 * equality and the hash code. type, soldValue, marginUsed, crossMargin, totalLoss,
	 * soldDateEpoch and the conversion factors are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)return true;
		if (o == null || getClass() != o.getClass()) return false;
		ReversalPositionEntity that = (ReversalPositionEntity) o;
		return id == that.id && Double.compare(that.soldProfit, soldProfit) == 0 && Double.compare(that.soldPrice, soldPrice) == 0 && Double.compare(that.currentProfit, currentProfit) == 0 && Double.compare(that.deltaProfit, deltaProfit) == 0 && Double.compare(that.currentPrice, currentPrice) == 0 && Double.compare(that.targetPrice, targetPrice) == 0 && Double.compare(that.percChange, percChange) == 0 && boughtTimes == that.boughtTimes && Double.compare(that.fee, fee) == 0 && Double.compare(that.avgPrice, avgPrice) == 0 && Double.compare(that.totalCost, totalCost) == 0 && Double.compare(that.totalAmount, totalAmount) == 0 && Double.compare(that.leverage, leverage) == 0 && pricePrecision == that.pricePrecision && Double.compare(that.soldAmount, soldAmount) == 0 && Objects.equals(currencyPair, that.currencyPair) && Objects.equals(currency, that.currency) && Objects.equals(base, that.base) && Objects.equals(soldOrderNumber, that.soldOrderNumber) && Objects.equals(firstBoughtDate, that.firstBoughtDate) && Objects.equals(lastBoughtDate, that.lastBoughtDate) && Objects.equals(soldDate, that.soldDate);
	}

	/**
	 * Hashes the same 23 fields that equals compares, which keeps the two methods consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, currencyPair, currency, base, soldProfit, soldPrice, soldOrderNumber, currentProfit, deltaProfit, currentPrice, targetPrice, percChange, boughtTimes, fee, avgPrice, totalCost, totalAmount, leverage, pricePrecision, firstBoughtDate, lastBoughtDate, soldAmount, soldDate);
	}

	public int getId() {
		return id;
	}

	public ReversalPositionType getType() {
		return type;
	}

	public String getCurrency() {
		return currency;
	}

	public String getBase() {
		return base;
	}

	public double getSoldPrice() {
		return soldPrice;
	}

	public double getSoldValue() {
		return soldValue;
	}

	public String getSoldOrderNumber() {
		return soldOrderNumber;
	}

	public double getReversalGainProfit() {
		return reversalGainProfit;
	}

	public double getTargetProfit() {
		return targetProfit;
	}

	public double getTargetPrice() {
		return targetPrice;
	}

	public double getPercChange() {
		return percChange;
	}

	public int getBoughtTimes() {
		return boughtTimes;
	}

	public double getFee() {
		return fee;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public double getTotalCost() {
		return totalCost;
	}

	public double getMarginUsed() {
		return marginUsed;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public boolean isCrossMargin() {
		return crossMargin;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public LocalDateTime getFirstBoughtDate() {
		return firstBoughtDate;
	}

	public LocalDateTime getLastBoughtDate() {
		return lastBoughtDate;
	}

	public double getSoldAmount() {
		return soldAmount;
	}

	public double getTotalLoss() {
		return totalLoss;
	}

	public double getPositiveConversionFactor() {
		return positiveConversionFactor;
	}

	public double getNegativeConversionFactor() {
		return negativeConversionFactor;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(ReversalPositionType type) {
		this.type = type;
	}

	/**
	 * Overwrites the value setCurrencyPair derived, and a later setCurrencyPair call with a
	 * non-null pair overwrites it again. The same applies to setBase.
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public void setSoldProfit(double soldProfit) {
		this.soldProfit = soldProfit;
	}

	public void setSoldPrice(double soldPrice) {
		this.soldPrice = soldPrice;
	}

	public void setSoldValue(double soldValue) {
		this.soldValue = soldValue;
	}

	public void setSoldOrderNumber(String soldOrderNumber) {
		this.soldOrderNumber = soldOrderNumber;
	}

	public void setReversalGainProfit(double reversalGainProfit) {
		this.reversalGainProfit = reversalGainProfit;
	}

	public void setCurrentProfit(double currentProfit) {
		this.currentProfit = currentProfit;
	}

	public void setDeltaProfit(double deltaProfit) {
		this.deltaProfit = deltaProfit;
	}

	public void setTargetProfit(double targetProfit) {
		this.targetProfit = targetProfit;
	}

	public void setCurrentPrice(double currentPrice) {
		this.currentPrice = currentPrice;
	}

	public void setTargetPrice(double targetPrice) {
		this.targetPrice = targetPrice;
	}

	public void setPercChange(double percChange) {
		this.percChange = percChange;
	}

	/**
	 * Stored as given. Nothing in this class increments it.
	 */
	public void setBoughtTimes(int boughtTimes) {
		this.boughtTimes = boughtTimes;
	}

	public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
		this.firstBoughtDate = firstBoughtDate;
	}

	public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
		this.lastBoughtDate = lastBoughtDate;
	}

	public void setSoldAmount(double soldAmount) {
		this.soldAmount = soldAmount;
	}

	public void setTotalLoss(double totalLoss) {
		this.totalLoss = totalLoss;
	}

	/**
	 * Setting 0 makes getSoldDateEpoch fall back to soldDate.
	 */
	public void setSoldDateEpoch(long soldDateEpoch) {
		this.soldDateEpoch = soldDateEpoch;
	}
	/**
	 * Both conversion setters accept 0, which getConversionFactor reads as a factor of 1.
	 */
	public void setPositiveConversionFactor(double positiveConversionFactor) {
		this.positiveConversionFactor = positiveConversionFactor;
	}

	public void setNegativeConversionFactor(double negativeConversionFactor) {
		this.negativeConversionFactor = negativeConversionFactor;
	}
}
