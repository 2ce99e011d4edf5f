/*
 * Stores one executed trade taken from a TradeHistory under a generated id: time, rate, amount,
 * total, fee, order number, type and an optional leverage. Unlike the test-mode trade record it
 * keeps no currency pair and stores the time only as a LocalDateTime, which equals and hashCode
 * compare directly.
 */
package com.evmero.bot.entities;

import com.evmero.data.dto.generic.TradeHistory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class TradeHistoryEntity implements Serializable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private LocalDateTime date;
	private double rate;
	private double amount;
	private double total;
	private double fee;
	private String orderNumber;
	private String type;

	/**
	 * Nullable so a trade without leverage stays null in storage; getLeverage reports it as 0.
	 */
	@Column
	private Double leverage;

	public TradeHistoryEntity()
	{
		// default constructor
	}

	/**
	 * Rate, amount, total and fee must be non-null since each is converted with doubleValue();
	 * leverage is copied only when the trade has one.
	 */
	public TradeHistoryEntity(TradeHistory tradeHistory)
	{
		date = tradeHistory.getDate();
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
	}

	/**
	 * The 0 substitute applies to reads only; equals still tells a null leverage from 0.0.
	 */
	public Double getLeverage()
	{
		return leverage == null ? 0D : leverage;
	}

	/**
	 * The generated id takes part, so two unsaved copies of one trade (both id 0) compare equal
	 * while a saved and an unsaved copy do not; doubles are compared boxed, so NaN matches NaN.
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
		TradeHistoryEntity that = (TradeHistoryEntity) o;
		return id == that.id && Objects.equals(date, that.date) && Objects.equals(rate, that.rate)
				&& Objects.equals(amount, that.amount) && Objects.equals(total, that.total) && Objects.equals(fee, that.fee) && Objects.equals(orderNumber, that.orderNumber)
				&& Objects.equals(type, that.type) && Objects.equals(leverage, that.leverage);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, date, rate, amount, total, fee, orderNumber, type, leverage);
	}

	public int getId()
	{
		return id;
	}

	public LocalDateTime getDate()
	{
		return date;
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

	public void setId(int id)
	{
		this.id = id;
	}

	public void setDate(LocalDateTime date)
	{
		this.date = date;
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

	public void setLeverage(Double leverage)
	{
		this.leverage = leverage;
	}
}
