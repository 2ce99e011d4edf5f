/*
 * Checks a BigDecimal against inclusive bounds, where a null or zero bound means no limit on that
 * side; a null value is never in range.
 */
package com.evmero.bot.utils;

import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;

public abstract class CalculatorUtils {
	
	public static boolean isInRange(BigDecimal value, BigDecimal min, BigDecimal max) {
		
		// E.g. 5 with min 0 and max 10 is in range, while min 6 rejects it.
		return value != null &&
				(min == null || BigDecimalUtil.equalBigDecimal(min, BigDecimal.ZERO) || min.compareTo(value) <= 0) &&
				(max == null || BigDecimalUtil.equalBigDecimal(max, BigDecimal.ZERO) || max.compareTo(value) >= 0);
	}
}
