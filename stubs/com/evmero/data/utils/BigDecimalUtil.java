// Stand-in for the absent com.evmero.data library: BigDecimal creation and comparison helpers.
package com.evmero.data.utils;

import java.math.BigDecimal;
import org.apache.commons.lang3.StringUtils;

public class BigDecimalUtil {

	/** NaN and infinite values become zero. */
	public static BigDecimal createBigDecimal(double value) {
		return Double.isFinite(value) ? BigDecimal.valueOf(value) : BigDecimal.ZERO;
	}

	/** null becomes zero. */
	public static BigDecimal createBigDecimal(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Blank text becomes zero. */
	public static BigDecimal createBigDecimal(String value) {
		return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
	}

	/** Equal by value, ignoring scale (1.0 equals 1.00). */
	public static boolean equalBigDecimal(BigDecimal a, BigDecimal b) {
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}
}
