/*
 * Holds fixed texts and CoinGecko endpoint URLs behind static getters; only the dust message
 * depends on runtime state, through the active exchange.
 */
package com.evmero.bot.utils;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.data.core.Exchanges;

public class Strings {
    private static final String coinGeckoSupportedUrl = "https://api.coingecko.com/api/v3/simple/supported_vs_currencies";
    /**
     * Ends in a question mark so callers can append query parameters directly.
     */
    private static final String coinGeckoPriceUrl = "https://api.coingecko.com/api/v3/simple/price?";

    public static final String UTC = "UTC";
    public static final String INVALID_STRATEGY_SIGNAL_LICENSE = "Signal license can only use SIGNAL, PROFITPERCENTAGE and GAIN strategy";
    private static final String BUY_VALUE_BELOW_DUST = "BUY VALUE BELOW DUST";
    private static final String BUY_VALUE_BELOW_CONTRACT = "BUY VALUE NOT ENOUGH FOR 1 CONTRACT";
    private static final String MAX_DCA_PAIRS = "MAX DCA PAIRS";
    private static final String LEVELX_MAX_DCA_PAIRS = "LEVELX MAX DCA PAIRS";
    private static final String DEFAULT = "DEFAULT_";
    /**
     * Includes the space after the dash, so text can be appended directly.
     */
    private static final String formulaString = "FORMULA - ";

    public static String getBuyValueBelowDust() {
        // BITMEX, BYBIT and BINANCEFUTURESCOIN get the contract-size message and every other
        // exchange gets the dust message; each comparison reads the active exchange again.
        return (!EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX) &&
                !EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT) &&
                !EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) ? BUY_VALUE_BELOW_DUST : BUY_VALUE_BELOW_CONTRACT;
    }

    public static String getMaxDcaPairs() {
        return MAX_DCA_PAIRS;
    }

    public static String getLevelxMaxDcaPairs() {
        return LEVELX_MAX_DCA_PAIRS;
    }

    public static String getUTC() {
        return UTC;
    }

    public static String getInvalidStrategySignalLicense() {
        return INVALID_STRATEGY_SIGNAL_LICENSE;
    }

    public static String getDEFAULT() {
        return DEFAULT;
    }

    public static String getCoinGeckoSupportedUrl() {
        return coinGeckoSupportedUrl;
    }

    public static String getCoinGeckoPriceUrl() {
        return coinGeckoPriceUrl;
    }

    public static String getFormulaString() {
        return formulaString;
    }
}
