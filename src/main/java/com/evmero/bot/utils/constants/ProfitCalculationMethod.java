/*
 * Two profit calculation methods, parsed from text by getEnum; invalid input falls back to TCV and
 * may raise a notification.
 */
package com.evmero.bot.utils.constants;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ProfitCalculationMethod {

    MARKUP,

    TCV;

    private static final Logger log = LogManager.getLogger(ProfitCalculationMethod.class);

    public static ProfitCalculationMethod getEnum(String value) {
        try {
            // Upper-casing with Locale.ROOT lets "markup" match MARKUP; a null value throws inside
            // toUpperCase and is handled like any other invalid name.
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (Exception ignore) {
            String message = String.format(Locale.US, "profit calculation method %s is not valid, using TCV instead", value);
            // The notification is added only when LogUtil.cachedLog returns true for the
            // INVALIDPCMENUM key.
            if(LogUtil.cachedLog("INVALIDPCMENUM", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return TCV;
        }
    }

}
