// Stand-in for the absent com.evmero.data library: margin mode of a leveraged position.
package com.evmero.data.constants;

public enum LeverageMarginType {
	CROSSED, ISOLATED, UNKNOWN;

	/** Case-insensitive lookup by name; anything else gives UNKNOWN. */
	public static LeverageMarginType getEnum(String value) {
		for (LeverageMarginType type : values()) {
			if (type.name().equalsIgnoreCase(value)) return type;
		}
		return UNKNOWN;
	}
}
