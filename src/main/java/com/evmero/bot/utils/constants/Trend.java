/*
 * Six trend labels as plain constants with no attached data or methods.
 */
package com.evmero.bot.utils.constants;

public enum Trend {
	BULL,
	SUPERBULL,
	BEAR,
	SUPERBEAR,
	NORMAL,
	UNKNOWN
}
