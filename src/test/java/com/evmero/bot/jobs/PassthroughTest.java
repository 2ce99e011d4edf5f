/*
 * Checks the /private route that passes exchange market data to tools. Setup starts and licenses
 * the bot, then stores a token through the admin settings API. call() sends a command with that
 * token as a query parameter, requires status 200 and parses the JSON reply. One test checks the
 * shape and ranges of ticker, candle, volume and market data; the other checks the replies to a
 * missing token, a wrong one and a Bearer header.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A tool reads the exchange through /private with the API token; here the stand-in replays BTC/ETH/BNB/XRP. */
class PassthroughTest extends BotTest {

    /**
     * Saved as the TOKEN setting in setUp; call() and the Bearer-header case send it back.
     */
    static final String TOKEN = "tool-token";

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        // The token must be stored before any /private call; 204 means the settings were saved
        // with no body.
        assertEquals(204, postJson(admin(), "/api/v2/account/settings", "{\"TOKEN\":\"" + TOKEN + "\"}").statusCode());
    }

    static JsonElement call(String query) throws Exception {
        // The query is appended unencoded, so extra parameters can follow the command after '&',
        // as the candle request does.
        HttpResponse<String> r = get(browser(), "/private?token=" + TOKEN + "&command=" + query);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body());
    }

    @Test
    void toolsReadTickersCandlesVolumesAndMarkets() throws Exception {
        JsonObject btc = call("returnTicker").getAsJsonObject().getAsJsonObject("BTCUSDT");
        assertEquals("USDT", btc.get("base").getAsString());
        assertEquals("BTC", btc.get("currency").getAsString());
        double last = btc.get("last").getAsDouble();
        // The price range matches the replayed BTC data; an ask above the bid checks the spread's
        // sign.
        assertTrue(last > 41000 && last < 43000 && btc.get("lowestAsk").getAsDouble() > btc.get("highestBid").getAsDouble(), btc.toString());

        // One hour back from now, in epoch seconds.
        long start = System.currentTimeMillis() / 1000 - 3600;
        JsonArray candles = call("returnChartData&currencyPair=ETHUSDT&period=300&totalCandles=12&start=" + start).getAsJsonArray();
        // Asks for 12 five-minute candles; each neighbouring pair must be exactly 300 seconds
        // apart, with close between low and high.
        assertTrue(candles.size() >= 12, candles.toString());
        for (int i = 1; i < candles.size(); i++) {
            JsonObject c = candles.get(i).getAsJsonObject();
            assertEquals(300, c.get("date").getAsLong() - candles.get(i - 1).getAsJsonObject().get("date").getAsLong());
            assertTrue(c.get("low").getAsDouble() <= c.get("close").getAsDouble() && c.get("close").getAsDouble() <= c.get("high").getAsDouble());
        }

        assertTrue(call("return24hVolume").getAsJsonObject().getAsJsonObject("XRPUSDT").get("quoteVolume").getAsDouble() > 0);
        assertEquals("USDT", call("returnAvailableMarkets").getAsJsonObject().get("BNBUSDT").getAsString());
    }

    @Test
    void privateCallsNeedTheToken() throws Exception {
        HttpClient tool = browser();
        // No token gives 503, a wrong token 401, and the right token also works as a Bearer
        // Authorization header.
        assertEquals(503, get(tool, "/private?command=returnTicker").statusCode());
        assertEquals(401, get(tool, "/private?command=returnTicker&token=wrong").statusCode());
        assertEquals(200, get(tool, "/private?command=returnTicker", "Authorization", "Bearer " + TOKEN).statusCode());
    }
}
