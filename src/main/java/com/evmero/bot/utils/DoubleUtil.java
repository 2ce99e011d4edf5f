/*
 * Cleans doubles for output: NaN and infinities become 0.0, and values are formatted to a fixed
 * number of decimals.
 */
package com.evmero.bot.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtil {
	
	public static double fixDoubleValue(double value) {
		
		return Double.isNaN(value) || Double.isInfinite(value) ?
				0.0 : value;
	}
	
	public static String fixDoublePrecision(double value, Integer precision) {
		
		if (precision == null)
			precision = 8;
		
		// Precision defaults to 8; HALF_DOWN rounds ties toward zero, so 1.25 at precision 1 gives
		// "1.2", and toPlainString avoids exponent notation.
		return BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_DOWN).toPlainString();
	}
}
