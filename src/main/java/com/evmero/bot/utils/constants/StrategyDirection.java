/*
 * Buy strategy direction, parsed case-insensitively by getEnum; blank or unknown text falls back
 * to DEFAULT and may trigger a notification gated by LogUtil.cachedLog.
 */
package com.evmero.bot.utils.constants;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum StrategyDirection {

    DEFAULT,

    UP,

    DOWN;

    private static final Logger log = LogManager.getLogger(StrategyDirection.class);

    public static StrategyDirection getEnum(String value) {
        try {
            // A null value throws inside toUpperCase and is caught like any other invalid name.
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (Exception ignore) {
            // Rewrites value into the message phrase: null or whitespace gives "cannot be blank",
            // while "left" gives "left is not valid".
            value = StringUtils.isBlank(value) ? "cannot be blank" : value + " is not valid";
            String message = String.format(Locale.US, "buy strategy direction %s, using DEFAULT instead", value);
            if(LogUtil.cachedLog("INVALIBUYDIRECTION", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return DEFAULT;
        }
    }

}
