/*
 * Pairs a Trend with a string of supporting values.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.constants.Trend;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class TrendData {

    private Trend trend;
    private String values;

    /**
     * Uses an empty string rather than null for values.
     */
    public TrendData(Trend trend) {
        this(trend, "");
    }
}
