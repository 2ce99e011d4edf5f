// Stand-in for the absent com.evmero.data library: current UTC time and the MathContext for divisions.
package com.evmero.data.utils;

import java.math.MathContext;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class Util {

	public static LocalDateTime getDateTime() {
		return LocalDateTime.now(ZoneOffset.UTC);
	}

	public static MathContext getMc() {
		return MathContext.DECIMAL64;
	}
}
