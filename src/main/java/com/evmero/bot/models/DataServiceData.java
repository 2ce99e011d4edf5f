/*
 * Carries balance, value, market and site settings as one object with getters and setters, made by
 * Lombok.
 */
package com.evmero.bot.models;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DataServiceData {
    private Double pairsBalance;
    private Double dCABalance;
    private Double realBalance;
    private Integer startBalance;
    private Integer totalPairsCurrentValue;
    private Double totalDCACurrentValue;
    private Integer totalPendingCurrentValue;
    private Integer totalDustCurrentValue;
    private String version;
    private String market;
    private String sitename;
    private String exchangeUrl;
    private String exchange;
    private Double bTCUSDTPrice;
    private Double bTCUSDTPercChange;
    private String timeZoneOffset;
    private SettingsData settings;
    /**
     * Created as an empty HashMap so extra keys can be added without a null check.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();
}
