/*
 * Holds six message templates as public static strings: buy and sell texts plus a periodic
 * statistics text, each in a Discord and a Telegram form. Tokens in braces, such as {market}, are
 * left for other code to fill, because nothing here substitutes them.
 */
package com.evmero.bot.models;

public class PtnMessageFormats {

	/**
	 * Discord forms use ** for bold and wrap the body in a ```ml code block; {dcaCount} occurs
	 * twice in each trade form.
	 */
	public static String discordBuyMessageFormat = "**Bought {market} ** ({dcaCount})\n" +
			"```ml\nInstance:   {instanceName}\nStrategies: {strategies}\nQuantity:   {quantity}\n" +
			"Rate:       {rate}\nAvg_price:  {avgCost}\nTotal:      {total} ({dcaCount})\n" +
			"Profit:     {percentage}```";
	public static String discordSellMessageFormat = "**Sold {market} ** ({dcaCount})\n"+
			"```ml\nInstance:   {instanceName}\nStrategies: {strategies}\nQuantity:   {quantity}\n" +
			"Rate:       {rate}\nAvg_price:  {avgCost}\nTotal:      {total} ({dcaCount})\nProfit:     {profit}" +
			" ({dollar})\nBought_on:  {boughtDate}\nPercentage: {percentage}```";

	/**
	 * Telegram forms use an HTML <b> tag in place of the Discord markup and drop the
	 * column-aligning spaces.
	 */
	public static String telegramBuyMessageFormat = "<b>Bought {market} </b> ({dcaCount})\n" +
			"Instance: {instanceName}\nStrategies: {strategies}\nQuantity: {quantity}\n" +
			"Rate: {rate}\nAvg_price: {avgCost}\nTotal: {total} ({dcaCount})\n" +
			"Profit: {percentage}";

	public static String telegramSellMessageFormat = "<b>Sold {market} </b> ({dcaCount})\n" +
			"Instance: {instanceName}\nStrategies: {strategies}\nQuantity: {quantity}\n" +
			"Rate: {rate}\nAvg_price: {avgCost}\nTotal: {total} ({dcaCount})\n" +
			"Profit: {profit} ({dollar})\nBought_on: {boughtDate}\nPercentage: {percentage}";

	/**
	 * Unlike the trade forms, the statistics items are separated by commas rather than newlines.
	 */
	public static String discordUpdateMessageFormat = "**{instanceName} - {period} statistics **,"+
			"```ml\nBalance:    {balance},TCV:        {tcv},Profit:     {profit_base},Profit:     "+
			"{profit_valuta},Percentage: {percentage},SOM:        {som},Sales:      {sales_count} ```";

	 public static String telegramUpdateMessageFormat = "<b>{instanceName} - {period} statistics </b>," +
			 "Balance: {balance},TCV: {tcv},Profit: {profit_base},Profit: {profit_valuta},Percentage: {percentage}," +
			 "SOM: {som},Sales: {sales_count}";

}
