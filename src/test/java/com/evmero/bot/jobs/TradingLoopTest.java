/*
 * Drives the bot's scheduled trading against the in-process exchange. setUp writes a 23-row candle
 * CSV, points the evmero.candles and evmero.candleSeconds properties at it and rebuilds the
 * clients, so the next exchange loaded replays that file. Each test then polls shared state until
 * the background jobs act, with a bounded number of sleeps. selectConfig keeps the previous
 * selected config and cached files in static fields, and restoreConfig, run from tearDown, puts
 * them back.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.schedules.TradingScheduledTasks;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.TradingFile;
import java.io.StringReader;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's own scheduled runners trade in test mode on the stand-in exchange, replaying a pair TSTUSDT
 * that dips (buy below 97), dips further (DCA at -4 %) and recovers (sell at +3 %). The config is saved the way the
 * settings page keeps the selected config locally (/settings/saveAll); the config server is never involved.
 */
class TradingLoopTest extends BotTest {

    /**
     * Closes of one replay cycle, 46 s long at 2 s per candle: a dip under 97 at row 3, a fall to
     * 90 at rows 12 to 15 and a climb to 104 at row 20. The first close of 100 gives the exchange
     * a lot step of 0.01 (ceil(log10 100) = 2 decimals), so a 20 USDT buy near 96 rounds down to
     * 0.20 coin.
     */
    static final double[] CLOSES = {100, 99, 98, 96.5, 96, 96, 96, 96, 96, 96, 96, 93, 90, 90, 90, 90, 93, 96, 99, 102, 104, 102, 100};
    static HttpClient admin;
    static String config;
    static Map<TradingFile, CaseLessProperties> cached;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        admin = admin();
        assertEquals(204, postJson(admin, "/api/v2/account/settings", "{\"START_TRADING_DELAY\":\"0\"}").statusCode());
        // One candle per 2 s, replayed from the moment the exchange is built (row 0 first).
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < CLOSES.length; i++) {
            // Each open is the previous close, and row 0 takes the last close of 100, so the
            // repeated replay has no jump. High and low are just the larger and smaller of open
            // and close.
            double open = CLOSES[(i + CLOSES.length - 1) % CLOSES.length];
            // The 60 s spacing of these times is not used, because evmero.candleSeconds takes
            // precedence over the gap between the first two rows.
            csv.append(1700000000 + 60 * i).append(',').append(open).append(',').append(Math.max(open, CLOSES[i])).append(',')
                    .append(Math.min(open, CLOSES[i])).append(',').append(CLOSES[i]).append(",1000\n");
        }
        Path dir = Files.createDirectories(Path.of("loop-candles"));
        Files.writeString(dir.resolve("TSTUSDT.csv"), csv);
        // Both properties must be set before exchangeChanged. The exchange compares them with the
        // settings it was built from and only then loads a fresh replay and account.
        System.setProperty("evmero.candles", dir.toAbsolutePath().toString());
        System.setProperty("evmero.candleSeconds", "2");
        exchangeChanged();
    }

    /**
     * Selects config NAME as authenticate() leaves a licence's selected config, then saves its files through the
     * settings page, which keeps the selected config locally; restoreConfig() undoes it.
     */
    static void selectConfig(HttpClient admin, String name, String pairs, String dca, String indicators) throws Exception {
        // Taken before the cache is overwritten below. The copy holds the original
        // CaseLessProperties objects, which stay unchanged because new ones are put in their
        // place.
        config = ConfigApi.getSelectedConfig();
        cached = new HashMap<>(ConfigApi.getCachedProperties());
        ConfigApi.getAvailableConfigs().add(name);
        // initialize() leaves the selected config's files cached; without them a read in between asks the server
        for (Map.Entry<TradingFile, String> file : Map.of(TradingFile.PAIRS, pairs, TradingFile.DCA, dca, TradingFile.INDICATORS, indicators).entrySet()) {
            CaseLessProperties p = new CaseLessProperties();
            p.load(new StringReader(file.getValue()));
            ConfigApi.getCachedProperties().put(file.getKey(), p);
        }
        ConfigApi.setSelectedConfig(name);
        assertEquals(200, post(admin, "/settings/saveAll", Map.of("configName", name, "pairsData", pairs, "dcaData", dca,
                "indicatorsData", indicators)).statusCode());
        assertEquals(204, postJson(admin, "/api/v2/account/settings", "{\"TEST_MODE_BALANCE\":\"1000\"}").statusCode());
    }

    static void restoreConfig() {
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        // Uses the name of the still-selected test config, so these removals must come before the
        // selection is switched back below.
        props.getLocalConfigsMap().remove(ConfigApi.getSelectedConfig());
        props.getLocalConfigsToSave().remove(ConfigApi.getSelectedConfig());
        props.saveAllStorageData();
        ConfigApi.getAvailableConfigs().remove(ConfigApi.getSelectedConfig());
        ConfigApi.setSelectedConfig(config);
        ConfigApi.getCachedProperties().clear();
        ConfigApi.getCachedProperties().putAll(cached);
    }

    /** Rebuilds the clients on the changed exchange and forgets its pairs, as the exchange setup step does. */
    static void exchangeChanged() {
        licensed();
        bean(EvmeRoService.class).clearCurrencyPairs();
    }

    @AfterAll
    static void tearDown() {
        // The clients are rebuilt last, after the properties are cleared, so the next exchange
        // falls back to its default candle source.
        restoreConfig();
        System.clearProperty("evmero.candles");
        System.clearProperty("evmero.candleSeconds");
        exchangeChanged();
    }

    @Test
    void loopBuysAveragesDownAndSells() throws Exception {
        String pairs = String.join("\n", "MARKET = USDT", "DEFAULT_TRADING_ENABLED = true", "DEFAULT_DCA_ENABLED = true",
                "DEFAULT_INITIAL_COST = 20", "DEFAULT_BUY_TIMEOUT_AFTER_SELL = 60",
                "DEFAULT_A_BUY_STRATEGY = FIXEDPRICE", "DEFAULT_A_BUY_STRATEGY_DIRECTION = DOWN", "DEFAULT_A_BUY_VALUE = 97");
        String dca = String.join("\n", "DEFAULT_DCA_MAX_BUY_TIMES = 1",
                "DEFAULT_DCA_A_BUY_STRATEGY = PROFITPERCENTAGE", "DEFAULT_DCA_A_BUY_VALUE = -4",
                "DEFAULT_DCA_A_SELL_STRATEGY = GAIN", "DEFAULT_DCA_A_SELL_VALUE = 3");
        selectConfig(admin, "loop", pairs, dca, "FIXEDPRICE_source = ASK");
        RepositoryService repository = bean(RepositoryService.class);
        Set<PositionHistoryEntity> sales = Set.of();
        // Up to 90 one-second polls, about two replay cycles. After a sale appears, the loop keeps
        // waiting while orderResultDataMap still holds the pair, so the assertions see the settled
        // position.
        for (int i = 0; i < 90 && (sales.isEmpty() || StaticUtil.orderResultDataMap.containsKey("TSTUSDT")); i++) {
            Thread.sleep(1000);
            sales = repository.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, "TSTUSDT", 5);
        }
        assertEquals(1, sales.size(), "no sale within 90 s");
        PositionHistoryEntity sale = sales.iterator().next();
        assertEquals(1, sale.getBoughtTimes());
        assertEquals(0.4, sale.getTotalAmount(), 1e-9);
        assertTrue(sale.getProfit() > 3, "profit " + sale.getProfit());
        assertEquals(2, repository.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.BUY_HISTORY, "TSTUSDT", 5).size());
        // Ending above the 1000 set in selectConfig means the sale brought back more than the buys
        // cost.
        assertTrue(repository.getTestModeBalanceEntity("USDT").getAvailable().doubleValue() > 1000);
    }

    @Test
    void theOlderIndexKeyStandsInForAMissingOffset() {
        Map<TradingFile, CaseLessProperties> cache = ConfigApi.getCachedProperties();
        // Records whether the test creates the PAIRS entry, so the finally block removes only what
        // it added and leaves a file cached elsewhere in place.
        boolean own = !cache.containsKey(TradingFile.PAIRS);
        CaseLessProperties pairs = cache.computeIfAbsent(TradingFile.PAIRS, f -> new CaseLessProperties());
        pairs.setProperty("DEFAULT_B_BUY_STRATEGY_INDEX", "2");
        try {
            // Only the older _INDEX key is set for strategy B, yet the offset read for TSTUSDT
            // still comes back as 2.
            assertEquals(2, bean(StrategyReader.class).getBuyStrategyOffset(TradingFile.PAIRS, "TSTUSDT", "B", 0));
        } finally {
            pairs.remove("DEFAULT_B_BUY_STRATEGY_INDEX");
            if (own) {
                cache.remove(TradingFile.PAIRS);
            }
        }
    }

    @Test
    void balancesComeBackAfterTheClientsAreRebuilt() throws Exception {
        // A margin-trading change rebuilds the exchange clients and empties the caches, balances included.
        assertEquals(204, postJson(admin, "/api/v2/account/settings", "{\"MARGIN_TRADING\":\"false\"}").statusCode());
        // Polls up to 40 times at 250 ms, about 10 s, for the rebuilt clients to fill the balances
        // again.
        for (int i = 0; i < 40 && bean(EvmeRoService.class).getCompleteBalances().isEmpty(); i++) {
            Thread.sleep(250);
        }
        assertFalse(bean(EvmeRoService.class).getCompleteBalances().isEmpty());
    }

    @Test
    void queuedTradeHistoryIsFetchedAgainAndCounted() throws Exception {
        // The counter is reset first, so the poll below sees only retrievals made for this queue
        // entry; it waits up to 20 polls of 500 ms.
        TradingScheduledTasks.resetTradeHistoryRetrieved("TSTUSDT");
        TradingScheduledTasks.getTradeHistoryToRetrieve().add("TSTUSDT");
        for (int i = 0; i < 20 && TradingScheduledTasks.getTradeHistoryRetrievedAlready("TSTUSDT") == 0; i++) {
            Thread.sleep(500);
        }
        assertTrue(TradingScheduledTasks.getTradeHistoryRetrievedAlready("TSTUSDT") > 0);
    }
}
