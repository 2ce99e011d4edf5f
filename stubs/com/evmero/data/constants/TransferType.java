// Stand-in for the absent com.evmero.data library: direction of a spot/futures wallet transfer (bound by name from request text).
package com.evmero.data.constants;

public enum TransferType {
	SPOT_TO_FUTURES, FUTURES_TO_SPOT
}
