/*
 * Records a sale through /action/logSell and follows it into the total volume in the stats, the
 * sales search and the downloaded SELL_HISTORY spreadsheet; an empty BUY_HISTORY report checks a
 * sheet with only its header row. Setup sets the exchange, licenses the bot, clears activeMarket
 * and adds a PAIRS entry with MARKET USDT only if none is cached. tearDown removes that entry only
 * when setup added it.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.Exchanges;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A recorded sale shows in the stats, the sales log and the spreadsheet report. */
class StatsReportTest extends BotTest {

    private static HttpClient admin;
    /**
     * True only when setUp added PAIRS itself, so tearDown leaves an entry that was already there
     * alone.
     */
    private static boolean marketAdded;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        StaticUtil.exchange = Exchanges.BINANCE; // as the settings load at startup leaves it
        licensed();
        // the MARKET of a chosen config (configs come only from the config server, unreachable here)
        CaseLessProperties pairs = new CaseLessProperties();
        pairs.put("MARKET", "USDT");
        // putIfAbsent returns null only when no PAIRS entry was present.
        marketAdded = ConfigApi.getCachedProperties().putIfAbsent(TradingFile.PAIRS, pairs) == null;
        StaticUtil.activeMarket = null;
        admin = admin();
    }

    @AfterAll
    static void tearDown() {
        if (marketAdded) {
            ConfigApi.getCachedProperties().remove(TradingFile.PAIRS);
            StaticUtil.activeMarket = null;
        }
    }

    private static Sheet report(String type, String query) throws Exception {
        // Downloads the report as raw bytes, since the body is a spreadsheet.
        HttpResponse<byte[]> r = admin.send(HttpRequest.newBuilder(URI.create(base + "/api/v2/report/download?type=" + type + "&query=" + query)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        // Takes the filename from the quotes in Content-Disposition; a missing header gives "",
        // which then fails the name check.
        String name = r.headers().firstValue("Content-Disposition").orElse("").replaceAll(".*filename=\"(.*)\"", "$1");
        // For SELL_HISTORY the name must look like sellhistory-report-<digits>.xls, and a file of
        // that name must exist under data/unaccounted.
        assertTrue(name.matches(type.replace("_", "").toLowerCase() + "-report-\\d+\\.xls"), name);
        assertTrue(new File("data/unaccounted/" + name).isFile());
        return WorkbookFactory.create(new ByteArrayInputStream(r.body())).getSheet(type);
    }

    private static double totalVolume() throws Exception {
        return JsonParser.parseString(get(admin, "/api/v2/data/stats").body()).getAsJsonObject().getAsJsonObject("basic").get("totalVolume").getAsDouble();
    }

    @Test
    void saleShowsInStatsAndReport() throws Exception {
        double before = totalVolume();
        // Sells 2 BNB bought at 200 for 220 each; the reply is 204 when the sale is logged.
        assertEquals(204, post(admin, "/action/logSell", Map.of("currencyPair", "BNBUSDT", "boughtPrice", "200", "soldPrice", "220", "soldAmount", "2")).statusCode());
        double after = before;
        // Polls once a second for up to 60 seconds. 400 is amount 2 times bought price 200; the
        // sold value, 2 × 220 = 440, also passes.
        for (int i = 0; i < 60 && after < before + 400; i++) {
            Thread.sleep(1000);
            after = totalVolume();
        }
        assertTrue(after >= before + 400, before + " -> " + after);
        assertTrue(get(admin, "/api/v2.5/data/sales?searchTerm=BNB").body().contains("\"market\":\"BNBUSDT\""));

        Sheet sales = report("SELL_HISTORY", "BNB");
        // Column 2 holds the coin: every data row must be BNBUSDT, and at least one must show
        // 220.0 in column 6.
        assertEquals("Coin", sales.getRow(0).getCell(2).getStringCellValue());
        boolean found = false;
        for (Row row : sales) {
            assertTrue(row.getRowNum() == 0 || row.getCell(2).getStringCellValue().equals("BNBUSDT"));
            found |= row.getRowNum() > 0 && row.getCell(6).getStringCellValue().equals("220.0");
        }
        assertTrue(found);
        Sheet buys = report("BUY_HISTORY", "NoSuchCoin");
        assertEquals("Last Bought Date", buys.getRow(0).getCell(0).getStringCellValue());
        // A last row number of 0 means only the header row exists.
        assertEquals(0, buys.getLastRowNum());
    }
}
