/*
 * Holds the persisted state of a trading position: the pair and its split currencies, averaged
 * entry figures, leverage, profit readings, market data and the sell strategies attached to it.
 * setAverageCalculator copies a batch of entry figures from an AverageCalculator in one call,
 * while the other setters update single fields. Several getters derive their result instead of
 * returning the field. Profit and current price are rounded through Util, and volume is rounded to
 * a whole number. Current value is computed by EvmeRoService from the stored amount, prices and
 * leverage, plus a conversion factor chosen by the sign of profit. The target price and profit
 * fields live only in memory.
 */
package com.evmero.bot.entities;

import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

@Entity
public class PendingPositionEntity implements Serializable{

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private long lastUpdated;
	private String currencyPair;
	private String currency;
	private String base;
	private String orderNumber;
	private boolean closed;
	private double profit;
	private double orderbookProfit;
	private double buyProfit;
	private double combinedProfit;
	/**
	 * LazyCollectionOption.FALSE loads the strategies together with the position, and the cascade
	 * saves and deletes them with it; the list starts empty rather than null.
	 */
	@LazyCollection(LazyCollectionOption.FALSE)
	@OneToMany(cascade= CascadeType.ALL)
	private List<StrategyDataEntity> sellStrategies = new ArrayList<>();

	private double currentPrice;
	private double volume;
	private double percChange;
	private int boughtTimes;
	private boolean becameDust;
	@Column(nullable = false)
	private double fee;
	@Column(nullable = false)
	private double avgPrice;
	@Column(nullable = false)
	private double totalCost;
	@Column(nullable = false)
	private double totalAmount;
	/**
	 * The column default lets rows inserted without a leverage value read back as 0.
	 */
	@Column(nullable = false, columnDefinition = "double default 0")
	private double leverage;

	private int pricePrecision;

	@Column(nullable = false)
	private LocalDateTime date;

	/**
	 * A stored 0 is treated as 1 by getConversionFactor.
	 */
	private double positiveConversionFactor;
	private double negativeConversionFactor;

	/**
	 * Not persisted, so target price and profit are lost on reload and read 0 until set again.
	 */
	@Transient
	private double targetPrice;
	@Transient
	private double targetProfit;

	public PendingPositionEntity() {
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	/**
	 * Also derives currency and base from the pair via Util; a null pair sets only currencyPair
	 * and leaves the previous currency and base as they were.
	 */
	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
		if (currencyPair != null) {
			this.currency = Util.getCurrency(currencyPair);
			this.base = Util.getBaseCurrency(currencyPair);
		}
	}

	public double getProfit() {
		return Util.roundPercentage(profit);
	}

	public double getCurrentPrice() {
		return Util.roundCurrency(currentPrice);
	}

	/**
	 * Math.round yields a long that is widened back to double, so 12.6 becomes 13.0 and 12.4
	 * becomes 12.0.
	 */
	public double getVolume() {
		return Math.round(volume);
	}

	/**
	 * Wraps each stored double in a BigDecimal before the calculation; profit should be set first,
	 * since its sign picks the conversion factor.
	 */
	public double getCurrentValue() {
		return EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(avgPrice), BigDecimal.valueOf(currentPrice), BigDecimal.valueOf(leverage), getConversionFactor()).doubleValue();
	}

	/**
	 * Overwrites average price, amount, cost, fee, price precision, leverage and date together;
	 * when the calculator has no first bought date, the current time from Util is used instead.
	 */
	public void setAverageCalculator(AverageCalculator averageCalculator) {
		this.avgPrice = averageCalculator.getAvgPrice().doubleValue();
		this.totalAmount = averageCalculator.getTotalAmount().doubleValue();
		this.totalCost = averageCalculator.getTotalCost().doubleValue();
		this.fee = averageCalculator.getFee().doubleValue();
		this.date = averageCalculator.getFirstBoughtDate() == null ? Util.getDateTime() : averageCalculator.getFirstBoughtDate();
		this.pricePrecision = averageCalculator.getPricePrecision();
		this.leverage = averageCalculator.getLeverage().doubleValue();
	}

	public BigDecimal getLeverage() {
		return BigDecimal.valueOf(leverage);
	}

	/**
	 * Profit above zero picks the positive factor, and zero or below picks the negative one; a
	 * factor of 0 becomes 1. For example, profit 2.5 with positiveConversionFactor 0 gives 1,
	 * while profit 0 with negativeConversionFactor 0.98 gives 0.98.
	 */
	public BigDecimal getConversionFactor() {
		if (profit > 0) {
			return BigDecimal.valueOf(positiveConversionFactor == 0 ? 1 : positiveConversionFactor);
		} else {
			return BigDecimal.valueOf(negativeConversionFactor == 0 ? 1 : negativeConversionFactor);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PendingPositionEntity that = (PendingPositionEntity) o;
		// Compares doubles with Double.compare, so NaN matches NaN and 0.0 differs from -0.0;
		// leverage, the conversion factors and the transient targets take no part here or in
		// hashCode.
		return id == that.id &&
				lastUpdated == that.lastUpdated &&
				closed == that.closed &&
				Double.compare(that.profit, profit) == 0 &&
				Double.compare(that.orderbookProfit, orderbookProfit) == 0 &&
				Double.compare(that.buyProfit, buyProfit) == 0 &&
				Double.compare(that.combinedProfit, combinedProfit) == 0 &&
				Double.compare(that.currentPrice, currentPrice) == 0 &&
				Double.compare(that.volume, volume) == 0 &&
				Double.compare(that.percChange, percChange) == 0 &&
				boughtTimes == that.boughtTimes &&
				becameDust == that.becameDust &&
				Double.compare(that.fee, fee) == 0 &&
				Double.compare(that.avgPrice, avgPrice) == 0 &&
				Double.compare(that.totalCost, totalCost) == 0 &&
				Double.compare(that.totalAmount, totalAmount) == 0 &&
				pricePrecision == that.pricePrecision &&
				Objects.equals(currencyPair, that.currencyPair) &&
				Objects.equals(currency, that.currency) &&
				Objects.equals(base, that.base) &&
				Objects.equals(orderNumber, that.orderNumber) &&
				Objects.equals(sellStrategies, that.sellStrategies) &&
				Objects.equals(date, that.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, lastUpdated, currencyPair, currency, base, orderNumber, closed, profit, orderbookProfit, buyProfit, combinedProfit, sellStrategies, currentPrice, volume, percChange, boughtTimes, becameDust, fee, avgPrice, totalCost, totalAmount, pricePrecision, date);
	}

	public int getId() {
		return id;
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

	public boolean isClosed() {
		return closed;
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

	public List<StrategyDataEntity> getSellStrategies() {
		return sellStrategies;
	}

	public double getPercChange() {
		return percChange;
	}

	public int getBoughtTimes() {
		return boughtTimes;
	}

	public boolean isBecameDust() {
		return becameDust;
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

	public double getTotalAmount() {
		return totalAmount;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public LocalDateTime getDate() {
		return date;
	}

	public double getPositiveConversionFactor() {
		return positiveConversionFactor;
	}

	public double getNegativeConversionFactor() {
		return negativeConversionFactor;
	}

	public double getTargetPrice() {
		return targetPrice;
	}

	public double getTargetProfit() {
		return targetProfit;
	}

	public void setId(int id) {
		this.id = id;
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

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Also decides which conversion factor getConversionFactor and getCurrentValue use.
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

	/**
	 * Stores the given reference, so later changes to that list show up in this position.
	 */
	public void setSellStrategies(List<StrategyDataEntity> sellStrategies) {
		this.sellStrategies = sellStrategies;
	}

	public void setCurrentPrice(double currentPrice) {
		this.currentPrice = currentPrice;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public void setPercChange(double percChange) {
		this.percChange = percChange;
	}

	public void setBoughtTimes(int boughtTimes) {
		this.boughtTimes = boughtTimes;
	}

	public void setBecameDust(boolean becameDust) {
		this.becameDust = becameDust;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public void setPositiveConversionFactor(double positiveConversionFactor) {
		this.positiveConversionFactor = positiveConversionFactor;
	}

	public void setNegativeConversionFactor(double negativeConversionFactor) {
		this.negativeConversionFactor = negativeConversionFactor;
	}

	public void setTargetPrice(double targetPrice) {
		this.targetPrice = targetPrice;
	}

	public void setTargetProfit(double targetProfit) {
		this.targetProfit = targetProfit;
	}
}
