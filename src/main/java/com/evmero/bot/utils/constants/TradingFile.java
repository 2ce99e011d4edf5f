/*
 * Six trading file kinds as plain constants with no fields or methods.
 */
package com.evmero.bot.utils.constants;

public enum TradingFile {
	APPLICATION,
	DCA,
	INDICATORS,
	PAIRS,
	HOTCONFIG,
	PTFEEDER
}
