/*
 * Persists a snapshot of StoredAverage data for one currency pair under a key the caller chooses.
 * BigDecimal values are converted to doubles on the way in and rebuilt through
 * BigDecimalUtil.createBigDecimal on the way out. A new instance starts with both bought dates at
 * Util.getDateTime(), empty order ids and validUntil one minute ahead. The getters for validUntil
 * and lastBoughtDate substitute computed values when a field is null.
 */
package com.evmero.bot.entities;

import com.evmero.bot.models.StoredAverage;
import com.evmero.bot.utils.Util;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Stored average-price state for a currency pair, keyed by a separate string key, in the
 * evmero schema.
 */
@Entity
@Table(schema = "evmero")
public class StoredAverageEntity implements Serializable {
	@Id
	private String key;

	private String currencyPair;

	/**
	 * These initializers run on every construction, including the no-argument one used when
	 * loading, and the values read from a row then replace them.
	 */
	private LocalDateTime lastBoughtDate = Util.getDateTime();

	private LocalDateTime firstBoughtDate = Util.getDateTime();

	private String lastOrderId = "";

	private double lastAveragePrice;

	private double boughtPrice;

	private String boughtPriceOrderId = "";

	private double lastTotalAmount;

	private double lastRealTotalAmount;

	private double pendingAmount;

	private double pendingAvgPrice;

	private double pendingLastAvailableBalance;

	/**
	 * Defaults to one minute after construction.
	 */
	private LocalDateTime validUntil = Util.getDateTime().plusMinutes(1);

	private boolean overridden = false;

	/**
	 * No-argument constructor for the persistence provider. It leaves key and currencyPair null.
	 */
	StoredAverageEntity() {
	}
	public StoredAverageEntity(String key, String currencyPair) {
		this.key = key;
		this.currencyPair = currencyPair;
	}
	/**
	 * Copies every field from storedAverage. Each of its BigDecimal getters must return non-null
	 * because doubleValue is called on it, while dates and order ids are copied as they are, nulls
	 * included.
	 */
	public StoredAverageEntity(String key, StoredAverage storedAverage) {
		this.key = key;
		this.currencyPair = storedAverage.getCurrencyPair();
		this.lastBoughtDate = storedAverage.getLastBoughtDate();
		this.firstBoughtDate = storedAverage.getFirstBoughtDate();
		this.lastOrderId = storedAverage.getLastOrderId();
		this.lastAveragePrice = storedAverage.getLastAveragePrice().doubleValue();
		this.boughtPrice = storedAverage.getBoughtPrice().doubleValue();
		this.boughtPriceOrderId = storedAverage.getBoughtPriceOrderId();
		this.lastTotalAmount = storedAverage.getLastTotalAmount().doubleValue();
		this.lastRealTotalAmount = storedAverage.getLastRealTotalAmount().doubleValue();
		this.pendingAmount = storedAverage.getPendingAmount().doubleValue();
		this.pendingAvgPrice = storedAverage.getPendingAvgPrice().doubleValue();
		this.pendingLastAvailableBalance = storedAverage.getPendingLastAvailableBalance().doubleValue();
		this.validUntil = storedAverage.getValidUntil();
		this.overridden = storedAverage.isOverridden();
	}

	/**
	 * A null field yields now plus one minute, computed on each call and not stored, so two calls
	 * can return different times.
	 */
	public LocalDateTime getValidUntil() {
		return validUntil == null ? Util.getDateTime().plusMinutes(1) : validUntil;
	}

	/**
	 * A null field yields one day before now, computed on each call and not stored.
	 */
	public LocalDateTime getLastBoughtDate() {
		return lastBoughtDate == null ? Util.getDateTime().minusDays(1) : lastBoughtDate;
	}

	/**
	 * Unlike the two getters above, this one has no fallback and returns null when the field is
	 * null.
	 */
	public LocalDateTime getFirstBoughtDate() {
		return firstBoughtDate;
	}

	/**
	 * This getter and the five below turn the stored double back into a BigDecimal through
	 * BigDecimalUtil.createBigDecimal.
	 */
	public BigDecimal getLastAveragePrice() {
		return BigDecimalUtil.createBigDecimal(lastAveragePrice);
	}

	public BigDecimal getBoughtPrice() {
		return BigDecimalUtil.createBigDecimal(boughtPrice);
	}

	public BigDecimal getLastTotalAmount() {
		return BigDecimalUtil.createBigDecimal(lastTotalAmount);
	}

	public BigDecimal getLastRealTotalAmount() {
		return BigDecimalUtil.createBigDecimal(lastRealTotalAmount);
	}

	public BigDecimal getPendingAmount() {
		return BigDecimalUtil.createBigDecimal(pendingAmount);
	}

	public BigDecimal getPendingAvgPrice() {
		return BigDecimalUtil.createBigDecimal(pendingAvgPrice);
	}
	public BigDecimal getPendingLastAvailableBalance() {
		return BigDecimalUtil.createBigDecimal(pendingLastAvailableBalance);
	}
	/**
	 * Labels itself StoredAverage and prints only some fields: the key, firstBoughtDate, the
	 * pending values, validUntil and boughtPriceOrderId are left out.
	 */
	@Override
	public String toString() {
		return "StoredAverage{" +
				"currencyPair='" + currencyPair + '\'' +
				", lastBoughtDate=" + lastBoughtDate +
				", lastOrderId='" + lastOrderId + '\'' +
				", lastAveragePrice=" + lastAveragePrice +
				", boughtPrice=" + boughtPrice +
				", lastTotalAmount=" + lastTotalAmount +
				", overridden=" + overridden +
				'}';
	}

	public String getKey() {
		return key;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public String getLastOrderId() {
		return lastOrderId;
	}

	public String getBoughtPriceOrderId() {
		return boughtPriceOrderId;
	}

	public boolean isOverridden() {
		return overridden;
	}

	/**
	 * Changing the key changes the primary key, so a save with a new key addresses a different
	 * row.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
		this.lastBoughtDate = lastBoughtDate;
	}

	public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
		this.firstBoughtDate = firstBoughtDate;
	}

	public void setLastOrderId(String lastOrderId) {
		this.lastOrderId = lastOrderId;
	}

	public void setLastAveragePrice(double lastAveragePrice) {
		this.lastAveragePrice = lastAveragePrice;
	}

	public void setBoughtPrice(double boughtPrice) {
		this.boughtPrice = boughtPrice;
	}

	public void setBoughtPriceOrderId(String boughtPriceOrderId) {
		this.boughtPriceOrderId = boughtPriceOrderId;
	}

	public void setLastTotalAmount(double lastTotalAmount) {
		this.lastTotalAmount = lastTotalAmount;
	}

	public void setLastRealTotalAmount(double lastRealTotalAmount) {
		this.lastRealTotalAmount = lastRealTotalAmount;
	}

	public void setPendingAmount(double pendingAmount) {
		this.pendingAmount = pendingAmount;
	}

	public void setPendingAvgPrice(double pendingAvgPrice) {
		this.pendingAvgPrice = pendingAvgPrice;
	}

	public void setPendingLastAvailableBalance(double pendingLastAvailableBalance) {
		this.pendingLastAvailableBalance = pendingLastAvailableBalance;
	}

	public void setValidUntil(LocalDateTime validUntil) {
		this.validUntil = validUntil;
	}

	public void setOverridden(boolean overridden) {
		this.overridden = overridden;
	}
}
