package com.evmero.bot.utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper; each call re-splits allowedTypes, so a long list costs a parse on every pair
 * checked.
 */
public class UnderlyingTypeFilter {

    /**
     * allowedTypes is a comma separated list (case ignored); blank allows every type. When the
     * exchange has no underlying types (exchangeFiltered false) every pair is allowed; otherwise a
     * pair of unknown type is not.
     */
    public static boolean isAllowedForExchange(String underlyingType, String allowedTypes, boolean exchangeFiltered) {
        if (!exchangeFiltered || StringUtils.isBlank(allowedTypes))
            return true;
        if (StringUtils.isBlank(underlyingType))
            return false;
        // Both sides are trimmed and compared ignoring case, so " spot, perp" allows "SPOT"; an
        // empty entry from ",," matches no non-blank type.
        return Arrays.stream(allowedTypes.split(",")).map(String::trim).anyMatch(underlyingType.trim()::equalsIgnoreCase);
    }
}
