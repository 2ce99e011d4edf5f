// Stand-in for the absent com.evmero.data library: the supported exchanges (stored by name).
package com.evmero.data.core;

public enum Exchanges {
	EMPTY, BINANCE, BINANCEUS, BINANCEFUTURES, BINANCEFUTURESCOIN, BYBIT, BYBITSPOT, BYBITFUTURES,
	KUCOIN, KUCOINFUTURES, BITPANDA, BITMEX, KRAKENSPOT, KRAKENFUTURES, KRAKENFUTURESCOIN,
	HUOBI, HUOBIUS, HUOBIFUTURES, HUOBIFUTURESISOLATED, HUOBIFUTURESCOIN,
	BLOFINFUTURES, BLOFINFUTURESCOPY, BLOFINSPOTCOPY, BITHUMB, POLONIEX, COINBASEPRO, OANDA,
	BITTREX, BITTREXUS;

	/** Case-insensitive lookup by name; blank or unknown text gives EMPTY. */
	public static Exchanges getEnum(String value) {
		for (Exchanges exchange : values()) {
			if (exchange.name().equalsIgnoreCase(value)) return exchange;
		}
		return EMPTY;
	}
}
