/*
 * Exercises an admin's manual actions over HTTP against the running application in test mode. The
 * actions are a buy, a pending sell order and its cancel, reserving and releasing part of a
 * position, a sell, and logged buy and sell records. Pending-history cleanup and amount rounding
 * are also checked directly. setUp selects a config through TradingLoopTest's helper and waits for
 * balances, and tearDown restores the previous config. Most actions take effect asynchronously, so
 * each step polls with await until the effect of the last request is visible before sending the
 * next.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.PendingOrderHistoryService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import java.math.BigDecimal;
import java.net.http.HttpClient;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An admin's manual actions in test mode; the selected config has no strategies, so only these actions trade. */
class ManualActionsTest extends BotTest {

    static final String PAIR = "XRPUSDT";
    /**
     * Admin-authenticated client used for every post in this class.
     */
    static HttpClient admin;
    static RepositoryService repository;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        admin = admin();
        // The config sets market USDT, trading enabled and DCA disabled.
        TradingLoopTest.selectConfig(admin, "manual", "MARKET = USDT\nDEFAULT_TRADING_ENABLED = true\nDEFAULT_DCA_ENABLED = false", "#", "#");
        repository = bean(RepositoryService.class);
        // the test-mode balance has reached the balances the buy reads
        await(() -> bean(EvmeRoService.class).getCompleteBalances().containsKey("XRP")
                && bean(EvmeRoService.class).getCompleteBalances().getOrDefault("USDT", new CompleteBalance()).getAvailable().signum() > 0
                && bean(EvmeRoService.class).getBalanceForActiveMarket() > 0);
    }

    @AfterAll
    static void tearDown() {
        TradingLoopTest.restoreConfig();
    }

    /**
     * Polls up to 120 times, 250 ms apart (about 30 seconds), then asserts once more, so a timeout
     * fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(250);
        }
        assertTrue(condition.getAsBoolean());
    }

    static double coins() {
        return repository.getTestModeBalanceEntity("XRP").getAvailable().doubleValue();
    }

    static double reserved() {
        // No reserved memory position counts as 0.
        var reserved = repository.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.RESERVED, PAIR);
        return reserved == null ? 0 : reserved.getTotalAmount();
    }

    @Test
    void buyPendingCancelReserveReleaseSell() throws Exception {
        StrategyRunnerHelper helper = bean(StrategyRunnerHelper.class);
        // 204 only means the request was accepted; the coins arrive later, hence the await.
        assertEquals(204, post(admin, "/action/buy", Map.of("currencyPair", PAIR, "cost", "20")).statusCode());
        await(() -> coins() > 0 && !helper.isBlocked(PAIR, 10));
        // Full bought amount, the reference for the cancel, reserve and sell checks below.
        double amount = coins();
        // The pending order takes all the coins, which is why the available balance drops to 0.
        assertEquals(204, post(admin, "/action/pending", Map.of("currencyPair", PAIR, "avgPrice", "0.55", "targetPrice", "1")).statusCode());
        await(() -> !repository.getAllTestModeOpenOrdersByCurrencyPair(PAIR).isEmpty());
        assertEquals(0, coins());
        String order = repository.getAllTestModeOpenOrdersByCurrencyPair(PAIR).get(0).getOrderNumber();
        // The cancel's effects are asserted at once, without polling: the order is gone and the
        // full amount is back.
        assertEquals(204, post(admin, "/action/cancel", Map.of("currencyPair", PAIR, "orderNumber", order)).statusCode());
        assertTrue(repository.getAllTestModeOpenOrdersByCurrencyPair(PAIR).isEmpty());
        assertEquals(amount, coins(), 1e-9);

        // Waits for a PAIRS memory position with a positive average price; the reserve request
        // needs an open position, as the 304 later shows.
        await(() -> {
            var mp = repository.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.PAIRS, PAIR);
            return mp != null && mp.getAvgPrice() > 0;
        });
        assertEquals(204, post(admin, "/api/v2/balance/reserve", Map.of("currencyPair", PAIR, "amount", "10")).statusCode());
        assertEquals(10, reserved(), 1e-9);
        // Reserve 10, then release 4, leaves 6 reserved.
        assertEquals(204, post(admin, "/api/v2/balance/release", Map.of("currencyPair", PAIR, "amount", "4")).statusCode());
        assertEquals(6, reserved(), 1e-9);
        // the runners and the sell see the position less the reserve
        assertEquals(amount - 6, bean(EvmeRoService.class).getCompleteBalances().get("XRP").getAvailable().doubleValue(), 1e-9);

        await(() -> !helper.isBlocked(PAIR));
        // fewer than 5 passes since a reset: the sell is refused and nothing waits for its result
        StaticUtil.totalPositionPasses = 0;
        assertEquals(204, post(admin, "/action/sell", Map.of("currencyPair", PAIR)).statusCode());
        // After the sell-action block clears, the 500 ms pause gives a result entry time to appear
        // before its absence is asserted.
        await(() -> !helper.isBlocked(PAIR + "-sellaction"));
        Thread.sleep(500);
        assertFalse(StaticUtil.orderResultDataMap.containsKey(PAIR));
        // Once 5 passes have run, the same sell request goes through.
        await(() -> StaticUtil.totalPositionPasses >= 5);
        assertEquals(204, post(admin, "/action/sell", Map.of("currencyPair", PAIR)).statusCode());
        await(() -> coins() < amount && !StaticUtil.orderResultDataMap.containsKey(PAIR));
        // The 6 reserved coins remain, so the sell took amount − 6.
        assertEquals(6, coins(), 1e-9);
        var sales = repository.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, PAIR, 5);
        assertEquals(1, sales.size());
        assertTrue(sales.iterator().next().getAvgPrice() > 0);
    }

    @Test
    void aPendingOrderWhoseHistoryIsGoneLeavesTheOthers() throws Exception {
        // Two pending histories for BNBUSDT. Deleting the position history of orphan-1 must leave
        // kept-1 alone in the pending data.
        List<Integer> histories = new ArrayList<>();
        for (String order : List.of("kept-1", "orphan-1")) {
            PositionHistoryEntity history = new PositionHistoryEntity();
            history.setCurrencyPair("BNBUSDT");
            history.setHistoryType(PositionHistoryType.BUY_HISTORY);
            history.setFirstBoughtDate(LocalDateTime.now());
            history.setLastBoughtDate(LocalDateTime.now());
            OrderResult result = new OrderResult(order, List.of(), BigDecimal.ONE, null, false);
            histories.add(repository.savePendingHistory("test", result, history, "BUY", "BNBUSDT").getPositionHistoryEntity().getId());
        }
        repository.deletePositionHistory(List.of(histories.get(1)));
        var pending = bean(PendingOrderHistoryService.class).getAllPendingHistoryData();
        assertEquals(List.of("kept-1"), pending.stream().map(PendingOrderHistoryEntity::getOrderNumber).collect(Collectors.toList()));
        // Cleared so the pending entries don't leak into other tests.
        repository.clearPendingHistory();
    }

    @Test
    void amountsAreCutToTheTickersMultiples() {
        Ticker ticker = new Ticker();
        ticker.setAmountMultiples(new BigDecimal("0.25"));
        // 1.25 is five multiples of 0.25.
        assertEquals(new BigDecimal("1.25"), EvmeRoService.roundAmount(new BigDecimal("1.37"), ticker, null, false));
    }

    @Test
    void recordsAreLoggedAndBadInputRefused() throws Exception {
        assertEquals(204, post(admin, "/action/logBuy", Map.of("currencyPair", "BNBUSDT", "boughtPrice", "300", "boughtAmount", "0.1", "type", "PAIRS")).statusCode());
        assertEquals(204, post(admin, "/action/logSell", Map.of("currencyPair", "BNBUSDT", "boughtPrice", "300", "soldPrice", "330", "soldAmount", "0.1")).statusCode());
        // Manually logged buys carry a strategy named MANUAL RECORD.
        assertEquals("MANUAL RECORD", repository.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.BUY_HISTORY, "BNBUSDT", 5)
                .iterator().next().getBuyStrategies().get(0).getName());
        double profit = repository.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, "BNBUSDT", 5).iterator().next().getProfit();
        // Bought at 300 and sold at 330 gives (330/300 − 1) × 100 = 10, checked within 0.5.
        assertEquals(10, profit, 0.5);
        // missing price, a pair the exchange lacks, and a reserve without an open position
        assertEquals(304, post(admin, "/action/logSell", Map.of("currencyPair", "BNBUSDT", "boughtPrice", "0", "soldPrice", "330", "soldAmount", "0.1")).statusCode());
        assertEquals(304, post(admin, "/action/logBuy", Map.of("currencyPair", "DOGEUSDT", "boughtPrice", "1", "boughtAmount", "1", "type", "PAIRS")).statusCode());
        assertEquals(304, post(admin, "/api/v2/balance/reserve", Map.of("currencyPair", "BNBUSDT", "amount", "1")).statusCode());
        // The refused requests wrote nothing: there is still one sell record.
        assertEquals(1, repository.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, "BNBUSDT", 5).size());
    }
}
