/*
 * Stores one open order for test mode in the evmero schema, keyed by its order number. The main
 * constructor copies an OpenOrder into flat fields, turning its rate, amount and total into
 * doubles and adding the leverage and cross-margin choice supplied by the caller. Setters let each
 * field be changed afterwards.
 */
package com.evmero.bot.entities;

import com.google.gson.Gson;
import com.evmero.data.dto.generic.OpenOrder;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class TestModeOpenOrderEntity implements Serializable
{
	@Id
	private String orderNumber;
	private String currencyPair;
	private String type;
	private double rate;
	private double amount;
	private double total;
	private double leverage;
	private boolean crossMargin;

	public TestModeOpenOrderEntity()
	{
		// default constructor
	}

	/**
	 * The order's rate, amount and total must be non-null since each is converted with
	 * doubleValue(); the currency pair comes from the argument, not from the order.
	 */
	public TestModeOpenOrderEntity(String currencyPair, OpenOrder openOrder, double leverage, boolean crossMargin)
	{
		this.currencyPair = currencyPair;
		orderNumber = openOrder.getOrderNumber();
		type = openOrder.getType();
		rate = openOrder.getRate().doubleValue();
		amount = openOrder.getAmount().doubleValue();
		total = openOrder.getTotal().doubleValue();
		this.leverage = leverage;
		this.crossMargin = crossMargin;
	}

	/**
	 * Builds a new Gson on each call and serialises the fields to JSON, so the text follows any
	 * field added to the class.
	 */
	@Override
	public String toString()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String getOrderNumber()
	{
		return orderNumber;
	}

	public String getCurrencyPair()
	{
		return currencyPair;
	}

	public String getType()
	{
		return type;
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

	public double getLeverage()
	{
		return leverage;
	}

	public boolean isCrossMargin()
	{
		return crossMargin;
	}

	public void setOrderNumber(String orderNumber)
	{
		this.orderNumber = orderNumber;
	}

	public void setCurrencyPair(String currencyPair)
	{
		this.currencyPair = currencyPair;
	}

	public void setType(String type)
	{
		this.type = type;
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

	public void setLeverage(double leverage)
	{
		this.leverage = leverage;
	}

	public void setCrossMargin(boolean crossMargin)
	{
		this.crossMargin = crossMargin;
	}
}
