/*
 * Stores one executed trade for test mode, with a currency pair, a pending-sell flag and first and
 * last buy times. The trade time is held twice, as a LocalDateTime and as whole UTC epoch seconds
 * in dateEpoch; the constructors fill both, and fixDate recomputes dateEpoch from the
 * LocalDateTime. One constructor copies a TradeHistory and another rebuilds a row from a
 * CachedTradeHistoryEntity. equals and hashCode use dateEpoch rather than the LocalDateTime.
 */
package com.evmero.bot.entities;

import com.evmero.data.dto.generic.TradeHistory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class TestModeTradeHistoryEntity implements Serializable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private String currencyPair;
	private LocalDateTime date;
	/**
	 * Whole seconds since the epoch at UTC; sub-second parts of date are dropped.
	 */
	private long dateEpoch;
	private double rate;
	private double amount;
	private double total;
	private double fee;
	private String orderNumber;
	private String type;

	/**
	 * Nullable boxed column, so a trade without leverage is stored as null rather than 0.
	 */
	@Column
	private Double leverage;

	private boolean crossMargin;

	/**
	 * Declared as a non-null boolean column with a database default of false.
	 */
	@Column(nullable = false, columnDefinition = "boolean default false")
	private boolean pendingSell;

	/**
	 * Only the cache-based constructor and the setters fill these; the other constructors leave
	 * them at 0.
	 */
	private long firstBoughtDate;
	private long lastBoughtDate;

	public TestModeTradeHistoryEntity()
	{
		// default constructor
	}

	public TestModeTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory)
	{
		this(currencyPair, tradeHistory, false);
	}

	/**
	 * The trade's date is taken as the source and dateEpoch is derived from it at UTC; its rate,
	 * amount, total and fee must be non-null for doubleValue(). Leverage is copied only when
	 * present, leaving the field null otherwise.
	 */
	public TestModeTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory, boolean pendingSell)
	{
		this.currencyPair = currencyPair;
		dateEpoch = tradeHistory.getDate().toEpochSecond(ZoneOffset.UTC);
		date = tradeHistory.getDate();
		this.rate = tradeHistory.getRate().doubleValue();
		this.amount = tradeHistory.getAmount().doubleValue();
		this.total = tradeHistory.getTotal().doubleValue();
		this.fee = tradeHistory.getFee().doubleValue();
		this.orderNumber = tradeHistory.getOrderNumber();
		this.type = tradeHistory.getType();
		if (tradeHistory.getLeverage() != null)
		{
			this.leverage = tradeHistory.getLeverage().doubleValue();
		}
		this.crossMargin = tradeHistory.isCrossMargin();
		this.pendingSell = pendingSell;
	}

	/**
	 * Here the epoch value is the source and date is rebuilt from it at UTC with zero nanoseconds,
	 * so a round trip through the cache keeps only whole seconds. pendingSell is not copied and
	 * stays false.
	 */
	public TestModeTradeHistoryEntity(String currencyPair, CachedTradeHistoryEntity tradeHistory)
	{
		this.currencyPair = currencyPair;
		dateEpoch = tradeHistory.getDateEpoch();
		date = LocalDateTime.ofEpochSecond(dateEpoch, 0, ZoneOffset.UTC);
		rate = tradeHistory.getRate().doubleValue();
		amount = tradeHistory.getAmount().doubleValue();
		total = tradeHistory.getTotal().doubleValue();
		fee = tradeHistory.getFee().doubleValue();
		orderNumber = tradeHistory.getOrderNumber();
		type = tradeHistory.getType();
		if (tradeHistory.getLeverage() != null)
		{
			leverage = tradeHistory.getLeverage().doubleValue();
		}
		crossMargin = tradeHistory.isCrossMargin();
		firstBoughtDate = tradeHistory.getFirstBoughtDate();
		lastBoughtDate = tradeHistory.getLastBoughtDate();
	}

	/**
	 * Reports 0 for a missing leverage, but equals and hashCode read the raw field, so a null
	 * leverage and an explicit 0.0 are not equal.
	 */
	public Double getLeverage()
	{
		return leverage == null ? 0D : leverage;
	}

	public void setLeverage(Double leverage)
	{
		this.leverage = leverage;
	}

	public long getFirstBoughtDate()
	{
		return firstBoughtDate;
	}

	public void setFirstBoughtDate(long firstBoughtDate)
	{
		this.firstBoughtDate = firstBoughtDate;
	}

	public long getLastBoughtDate()
	{
		return lastBoughtDate;
	}

	public void setLastBoughtDate(long lastBoughtDate)
	{
		this.lastBoughtDate = lastBoughtDate;
	}

	/**
	 * Objects.equals boxes each double, so NaN equals NaN while 0.0 and -0.0 differ; crossMargin,
	 * pendingSell and the bought dates are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}
		TestModeTradeHistoryEntity that = (TestModeTradeHistoryEntity) o;
		return id == that.id && Objects.equals(currencyPair, that.currencyPair) && Objects.equals(dateEpoch, that.dateEpoch)
				&& Objects.equals(rate, that.rate) && Objects.equals(amount, that.amount) && Objects.equals(total, that.total) && Objects.equals(fee, that.fee)
				&& Objects.equals(orderNumber, that.orderNumber) && Objects.equals(type, that.type) && Objects.equals(leverage, that.leverage);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, currencyPair, dateEpoch, rate, amount, total, fee, orderNumber, type, leverage);
	}

	/**
	 * Call after date changes to keep dateEpoch in step; date must not be null.
	 */
	public void fixDate()
	{
		dateEpoch = date.toEpochSecond(ZoneOffset.UTC);
	}

	public int getId()
	{
		return id;
	}

	public String getCurrencyPair()
	{
		return currencyPair;
	}

	public long getDateEpoch()
	{
		return dateEpoch;
	}

	public double getRate()
	{
		return rate;
	}

	public double getAmount()
	{
		return amount;
	}

	public double getTotal()
	{
		return total;
	}

	public double getFee()
	{
		return fee;
	}

	public String getOrderNumber()
	{
		return orderNumber;
	}

	public String getType()
	{
		return type;
	}

	public boolean isCrossMargin()
	{
		return crossMargin;
	}

	public boolean isPendingSell()
	{
		return pendingSell;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setCurrencyPair(String currencyPair)
	{
		this.currencyPair = currencyPair;
	}

	public void setDateEpoch(long dateEpoch)
	{
		this.dateEpoch = dateEpoch;
	}

	public void setRate(double rate)
	{
		this.rate = rate;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setTotal(double total)
	{
		this.total = total;
	}

	public void setFee(double fee)
	{
		this.fee = fee;
	}

	public void setOrderNumber(String orderNumber)
	{
		this.orderNumber = orderNumber;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setCrossMargin(boolean crossMargin)
	{
		this.crossMargin = crossMargin;
	}

	public void setPendingSell(boolean pendingSell)
	{
		this.pendingSell = pendingSell;
	}

	/**
	 * Private accessors, so outside code reaches the trade time only through dateEpoch.
	 */
	private LocalDateTime getDate()
	{
		return date;
	}

	private void setDate(LocalDateTime date)
	{
		this.date = date;
	}
}
