// Stand-in for the absent com.evmero.data library: side of a position.
package com.evmero.data.core;

public enum PositionSide {
	LONG, SHORT, UNKNOWN
}
