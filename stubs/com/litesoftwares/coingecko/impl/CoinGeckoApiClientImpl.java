// Stand-in for the absent CoinGecko Java client: fetches GET https://api.coingecko.com/api/v3/global
// with OkHttp and parses it with Gson. Failures are thrown as unchecked exceptions.
package com.litesoftwares.coingecko.impl;

import com.google.gson.Gson;
import com.litesoftwares.coingecko.CoinGeckoApiClient;
import com.litesoftwares.coingecko.domain.Global;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CoinGeckoApiClientImpl implements CoinGeckoApiClient {
    private static final String URL = "https://api.coingecko.com/api/v3/global";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    @Override
    public Global getGlobal() {
        Request request = new Request.Builder().url(URL).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A failed status throws IllegalStateException here, where the real client throws
                // CoinGeckoApiException.
                throw new IllegalStateException("CoinGecko returned HTTP " + response.code());
            }
            return new Gson().fromJson(response.body().string(), Global.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
