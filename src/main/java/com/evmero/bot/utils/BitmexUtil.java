/*
 * Tells whether a pair counts as a USD pair: true only when BITMEX is the active exchange and the
 * pair contains "USD" or its Util.getCurrency value starts with "XBT".
 */
package com.evmero.bot.utils;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.data.core.Exchanges;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class BitmexUtil {
	
	private static final Logger log = LogManager.getLogger(BitmexUtil.class );
	
	public static boolean isBitmexUSDPair(String currencyPair) {
		return EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX)
				&& (currencyPair.contains("USD") || Util.getCurrency(currencyPair).startsWith("XBT"));
	}
}
