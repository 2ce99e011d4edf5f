/*
 * Parses text into a candle kind, falling back to OHLC on any invalid or null input.
 */
package com.evmero.bot.utils.constants;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum CandleType {
    OHLC,
    HEIKIN_ASHI;

    private static final Logger log = LogManager.getLogger(CandleType.class);

    public static CandleType getEnum(String value) {
        try {
            // Locale.ROOT upper-casing makes matching case-insensitive, so "heikin_ashi" yields
            // HEIKIN_ASHI.
            return CandleType.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (Exception ignore) {
            String message = String.format(Locale.US, "Candly Type %s is not valid, using OHLC instead", value);
            // The notification is added only when cachedLog returns true.
            if (LogUtil.cachedLog("INVALIDENUM", message, 5, log))
                EvmeRoService.addNotification(message);
        }
        return OHLC;
    }
}
