// Stand-in for the absent com.evmero.data library: whether a balance is dust. Stored by ordinal: keep the constant order.
package com.evmero.data.core;

public enum DustState {
	UNKNOWN, FALSE, TRUE
}
