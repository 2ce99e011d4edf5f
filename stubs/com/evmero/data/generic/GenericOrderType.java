// Stand-in for the absent com.evmero.data library: side/kind of an order.
package com.evmero.data.generic;

public enum GenericOrderType {
	BID, ASK, BID_CONDITIONAL
}
