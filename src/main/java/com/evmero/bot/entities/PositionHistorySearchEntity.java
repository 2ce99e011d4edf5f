/*
 * Flattens a PositionHistoryEntity into a single searchable row: strategy lists become delimited
 * strings, dates become epoch seconds, and the remaining values are copied as they are. The id is
 * assigned, not generated, and the constructor takes it from the source entry, so each row shares
 * its history entry's id. The no-argument constructor and setters let a row be filled field by
 * field instead.
 */
package com.evmero.bot.entities;

import com.evmero.bot.utils.constants.PositionHistoryType;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

@Entity
public class PositionHistorySearchEntity implements Serializable {
	/**
	 * No generation strategy here, so the id must be set by the constructor or setId before
	 * saving.
	 */
	@Id
	private int id;

	@Enumerated(EnumType.STRING)
	private PositionHistoryType historyType;

	private String currencyPair;
	private String base;

	private String buyStrategies;
	private String sellStrategies;

	private double profit;
	private double profitCurrency;

	private long boughtDate;
	private long soldDate;

	private String buyType;

	public PositionHistorySearchEntity() {
	}

	public PositionHistorySearchEntity(PositionHistoryEntity phe) {
		this.id = phe.getId();
		this.historyType = phe.getHistoryType();
		this.currencyPair = phe.getCurrencyPair();
		this.base = phe.getBase();
		// Each strategy becomes name;tradeStrategyName and the entries are joined with the same
		// separator, so strategies A/x and B/y give A;x;B;y.
		this.buyStrategies = phe.getBuyStrategies().stream().map(e -> e.getName() + ";" + e.getTradeStrategyName()).collect(Collectors.joining(";"));
		this.sellStrategies = phe.getSellStrategies().stream().map(e -> e.getName() + ";" + e.getTradeStrategyName()).collect(Collectors.joining(";"));
		this.profit = phe.getProfit();
		// profitCurrency is filled from getProfitBTC.
		this.profitCurrency = phe.getProfitBTC();
		// Dates are read as UTC wall time and turned into epoch seconds, and a missing date is
		// stored as 0.
		this.boughtDate = phe.getLastBoughtDate() != null ? phe.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC) : 0;
		this.soldDate = phe.getSoldDate() != null ? phe.getSoldDate().toEpochSecond(ZoneOffset.UTC) : 0;
		this.buyType = phe.getType();
	}

	public int getId() {
		return id;
	}

	public PositionHistoryType getHistoryType() {
		return historyType;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	public String getBase() {
		return base;
	}

	public String getBuyStrategies() {
		return buyStrategies;
	}

	public String getSellStrategies() {
		return sellStrategies;
	}

	public double getProfit() {
		return profit;
	}

	public double getProfitCurrency() {
		return profitCurrency;
	}

	public long getBoughtDate() {
		return boughtDate;
	}

	public long getSoldDate() {
		return soldDate;
	}

	public String getBuyType() {
		return buyType;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setHistoryType(PositionHistoryType historyType) {
		this.historyType = historyType;
	}

	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public void setBuyStrategies(String buyStrategies) {
		this.buyStrategies = buyStrategies;
	}

	public void setSellStrategies(String sellStrategies) {
		this.sellStrategies = sellStrategies;
	}

	public void setProfit(double profit) {
		this.profit = profit;
	}

	public void setProfitCurrency(double profitCurrency) {
		this.profitCurrency = profitCurrency;
	}

	public void setBoughtDate(long boughtDate) {
		this.boughtDate = boughtDate;
	}

	public void setSoldDate(long soldDate) {
		this.soldDate = soldDate;
	}

	public void setBuyType(String buyType) {
		this.buyType = buyType;
	}
}
