// Stand-in for the absent com.evmero.data library: order type / time in force of an order (stored by name).
package com.evmero.data.constants;

public enum PTOrderTypeOrTime {
	MARKET, GTC, IOC, STOP_MARKET
}
