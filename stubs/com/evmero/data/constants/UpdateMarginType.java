// Stand-in for the absent com.evmero.data library: whether margin is added to or removed from a position.
package com.evmero.data.constants;

public enum UpdateMarginType {
	ADD, REDUCE
}
