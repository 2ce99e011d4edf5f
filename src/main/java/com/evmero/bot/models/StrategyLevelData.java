/*
 * Serializable snapshot of one price level together with per-key buy flags, trigger values and
 * strategy values. The constructor copies each map it is given into a TreeMap sorted by KEY_ORDER,
 * so every stored map iterates in the same key order whatever order the caller's maps used.
 */
package com.evmero.bot.models;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StrategyLevelData implements Serializable {
    private Double price;
    private Map<String, Boolean> buyNowMap;
    private Map<String, Double> strategyTriggers;
    private Map<String, Double> strategyValues;

    /**
     * Longer keys sort first, and keys of equal length sort in reverse alphabetical order; for
     * example "EMALINE", "SMA", "EMA", "BB". The intersection cast makes the lambda serializable,
     * so the TreeMaps stay serializable along with the class. A null key would fail on length().
     */
    private static final Comparator<String> KEY_ORDER = (Comparator<String> & Serializable) (a, b) ->
            a.length() != b.length() ? Integer.compare(b.length(), a.length()) : b.compareTo(a);

    /**
     * The incoming maps must not be null, because putAll reads each one.
     */
    public StrategyLevelData(Double price, Map<String, Boolean> buyNowMap, Map<String, Double> strategyTriggers, Map<String, Double> strategyValues) {
        this.price = price;

        this.buyNowMap = new TreeMap<>(KEY_ORDER);
        this.buyNowMap.putAll(buyNowMap);

        this.strategyTriggers = new TreeMap<>(KEY_ORDER);
        this.strategyTriggers.putAll(strategyTriggers);

        this.strategyValues = new TreeMap<>(KEY_ORDER);

        this.strategyValues.putAll(strategyValues);

    }
}
