/*
 * Groups four Gson JsonArray series (daily, daily TCV, daily PnL and monthly), each null until its
 * setter is called, because the empty constructor sets nothing.
 */
package com.evmero.bot.models;

import com.google.gson.JsonArray;

public class StatsHolder {
	
	private JsonArray dailyStats;
	private JsonArray dailyTCVStats;
	private JsonArray dailyPnLStats;
	private JsonArray monthlyStats;
	
	public StatsHolder() {

	}

	/**
	 * Getters return the stored arrays themselves, so changes made through them show up here.
	 */
	public JsonArray getDailyStats() {
		return dailyStats;
	}
	
	public JsonArray getDailyTCVStats() {
		return dailyTCVStats;
	}
	
	public JsonArray getDailyPnLStats() {
		return dailyPnLStats;
	}

	public JsonArray getMonthlyStats() {
		return monthlyStats;
	}

	public void setDailyStats(JsonArray dailyStats) {
		this.dailyStats = dailyStats;
	}

	public void setDailyTCVStats(JsonArray dailyTCVStats) {
		this.dailyTCVStats = dailyTCVStats;
	}
	
	public void setDailyPnLStats(JsonArray dailyPnLStats) {
		this.dailyPnLStats = dailyPnLStats;
	}
	
	public void setMonthlyStats(JsonArray monthlyStats) {
		this.monthlyStats = monthlyStats;
	}
	
}
