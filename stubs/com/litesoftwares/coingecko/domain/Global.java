// Stand-in for the absent CoinGecko Java client: the response of GET /global, read by Gson.
package com.litesoftwares.coingecko.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Global {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Only this field is mapped, unlike the real Data class.
         */
        @SerializedName("market_cap_percentage")
        private Map<String, Double> marketCapPercentage;

        public Map<String, Double> getMarketCapPercentage() {
            return marketCapPercentage;
        }
    }
}
