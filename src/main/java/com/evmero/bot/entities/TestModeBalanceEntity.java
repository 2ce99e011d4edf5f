/*
 * Stores one currency's balance for test mode in the evmero schema, keyed by the currency code.
 * Amounts are kept as doubles and handed back as BigDecimal through
 * BigDecimalUtil.createBigDecimal, so they carry no more precision than a double.
 */
package com.evmero.bot.entities;

import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class TestModeBalanceEntity implements Serializable
{
	@Id
	private String currency;
	private String currencyPair;
	private double available;
	private double onOrders;
	private double btcValue;
	private double reserveBalance;
	private DustState dust = DustState.UNKNOWN;

	/**
	 * Fills every field with empty or zero values so a fresh row has no nulls; dust keeps UNKNOWN.
	 */
	public TestModeBalanceEntity()
	{
		currency = "";
		currencyPair = "";
		available = 0.0;
		onOrders = 0.0;
		btcValue = 0.0;
		reserveBalance = 0.0;
	}

	/**
	 * Converts each amount with doubleValue(), so the balance's getters must not return null;
	 * reserveBalance is not taken from the balance and stays 0.0, and dust is replaced by the
	 * balance's own state.
	 */
	public TestModeBalanceEntity(String currency, CompleteBalance completeBalance)
	{
		this.currency = currency;
		this.currencyPair = completeBalance.getCurrencyPair();
		this.available = completeBalance.getAvailable().doubleValue();
		this.onOrders = completeBalance.getOnOrders().doubleValue();
		this.btcValue = completeBalance.getBtcValue().doubleValue();
		this.dust = completeBalance.getDust();
	}

	public BigDecimal getAvailable()
	{
		return BigDecimalUtil.createBigDecimal(available);
	}

	public BigDecimal getOnOrders()
	{
		return BigDecimalUtil.createBigDecimal(onOrders);
	}

	public BigDecimal getBtcValue()
	{
		return BigDecimalUtil.createBigDecimal(btcValue);
	}

	public BigDecimal getReserveBalance()
	{
		return BigDecimalUtil.createBigDecimal(reserveBalance);
	}

	public String getCurrency()
	{
		return currency;
	}

	public String getCurrencyPair()
	{
		return currencyPair;
	}

	public DustState getDust()
	{
		return dust;
	}

	public void setCurrencyPair(String currencyPair)
	{
		this.currencyPair = currencyPair;
	}
}
