package com.evmero.bot.models;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum LicenseType {
    UNKNOWN,
    BASIC,
    PRO,
    SIGNAL,
    ADVANCED,
    PAPER,
    PTEXCHANGE;

    private static final Logger log = LogManager.getLogger(LicenseType.class);

    /**
     * Maps a name through valueOf, which needs the exact case-sensitive constant name; any
     * failure, including a null value, is logged and yields UNKNOWN instead of throwing.
     */
    public static LicenseType getEnum(String value) {
        try {
            return LicenseType.valueOf(value);
        } catch (Exception e) {
            log.error("Invalid license type {}", value);
            return UNKNOWN;
        }
    }
}
