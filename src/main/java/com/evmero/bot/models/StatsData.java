/*
 * Mutable holder for trading statistics: all-time volume and profit, then volume, profit, profit
 * percentage and sales count for yesterday, today and the week, plus a map for further properties.
 * Values use wrapper types, so any figure can be null until it is set, and the map starts empty.
 * Accessors are plain getters and setters and calculate nothing.
 */
package com.evmero.bot.models;

import java.util.HashMap;
import java.util.Map;

public class StatsData {
	/**
	 * The all-time volume and profit are Integer while their per-period counterparts are Double,
	 * so only these two are limited to whole numbers.
	 */
	private Integer totalVolume;
	
	private Double totalVolumeYesterday;
	
	private Double totalVolumeToday;
	
	private Double totalVolumeWeek;
	
	private Integer totalProfit;
	
	private Double totalProfitYesterday;
	
	private Double totalProfitToday;
	
	private Double totalProfitWeek;
	
	/**
	 * Percentages are stored as given; no field here is derived from another.
	 */
	private Double totalProfitPercYesterday;
	
	private Double totalProfitPercToday;
	
	private Double totalProfitPercWeek;
	
	/**
	 * Sales counts are Integer and hold whole numbers only.
	 */
	private Integer totalSalesYesterday;
	
	private Integer totalSalesToday;
	
	private Integer totalSalesWeek;	
	
	/**
	 * Starts as an empty HashMap, so its getter returns a map rather than null until the setter
	 * replaces it.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * Getters return wrappers, so unboxing a null one into int or double throws
	 * NullPointerException.
	 */
	public Integer getTotalVolume() {
		return totalVolume;
	}

	public Double getTotalVolumeYesterday() {
		return totalVolumeYesterday;
	}

	public Double getTotalVolumeToday() {
		return totalVolumeToday;
	}

	public Double getTotalVolumeWeek() {
		return totalVolumeWeek;
	}

	public Integer getTotalProfit() {
		return totalProfit;
	}

	public Double getTotalProfitYesterday() {
		return totalProfitYesterday;
	}

	public Double getTotalProfitToday() {
		return totalProfitToday;
	}

	public Double getTotalProfitWeek() {
		return totalProfitWeek;
	}

	public Double getTotalProfitPercYesterday() {
		return totalProfitPercYesterday;
	}

	public Double getTotalProfitPercToday() {
		return totalProfitPercToday;
	}

	public Double getTotalProfitPercWeek() {
		return totalProfitPercWeek;
	}

	public Integer getTotalSalesYesterday() {
		return totalSalesYesterday;
	}

	public Integer getTotalSalesToday() {
		return totalSalesToday;
	}

	public Integer getTotalSalesWeek() {
		return totalSalesWeek;
	}

	/**
	 * Returns the live map, so entries a caller adds end up in this object.
	 */
	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}	
	
	public void setTotalVolume(Integer totalVolume) {
		this.totalVolume = totalVolume;
	}

	public void setTotalVolumeYesterday(Double totalVolumeYesterday) {
		this.totalVolumeYesterday = totalVolumeYesterday;
	}

	public void setTotalVolumeToday(Double totalVolumeToday) {
		this.totalVolumeToday = totalVolumeToday;
	}

	public void setTotalVolumeWeek(Double totalVolumeWeek) {
		this.totalVolumeWeek = totalVolumeWeek;
	}

	public void setTotalProfit(Integer totalProfit) {
		this.totalProfit = totalProfit;
	}

	public void setTotalProfitYesterday(Double totalProfitYesterday) {
		this.totalProfitYesterday = totalProfitYesterday;
	}

	public void setTotalProfitToday(Double totalProfitToday) {
		this.totalProfitToday = totalProfitToday;
	}

	public void setTotalProfitWeek(Double totalProfitWeek) {
		this.totalProfitWeek = totalProfitWeek;
	}

	public void setTotalProfitPercYesterday(Double totalProfitPercYesterday) {
		this.totalProfitPercYesterday = totalProfitPercYesterday;
	}

	public void setTotalProfitPercToday(Double totalProfitPercToday) {
		this.totalProfitPercToday = totalProfitPercToday;
	}

	public void setTotalProfitPercWeek(Double totalProfitPercWeek) {
		this.totalProfitPercWeek = totalProfitPercWeek;
	}

	public void setTotalSalesYesterday(Integer totalSalesYesterday) {
		this.totalSalesYesterday = totalSalesYesterday;
	}

	public void setTotalSalesToday(Integer totalSalesToday) {
		this.totalSalesToday = totalSalesToday;
	}

	public void setTotalSalesWeek(Integer totalSalesWeek) {
		this.totalSalesWeek = totalSalesWeek;
	}

	/**
	 * Replaces the map reference; null is accepted and the getter then returns it.
	 */
	public void setAdditionalProperties(Map<String, Object> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}	
	
}
