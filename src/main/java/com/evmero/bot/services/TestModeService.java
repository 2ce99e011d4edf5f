/*
 * Simulates exchange order handling for test mode by writing trades, open orders and balances
 * through RepositoryService instead of sending anything to a market. buyOrder and normalSellOrder
 * fill at once: each puts a trade at the head of the pair's trade history and moves value between
 * the base-currency balance and the coin balance. pendingSellOrder instead moves the coin amount
 * into on-orders and stores an open order, and cancelOrder reverses that move.
 * getCompleteBalanceMap seeds the starting balance from the hot config and recomputes fixed
 * balances only when totals change. When EvmeRoService reports shorting, every coin-balance change
 * is made with a negative amount.
 */
package com.evmero.bot.services;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.TestModeBalanceEntity;
import com.evmero.bot.entities.TestModeOpenOrderEntity;
import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestModeService {

    private static final Logger log = LogManager.getLogger(TestModeService.class);

    /**
     * Every piece of simulated state (balances, trade history, open orders, cached balance maps)
     * is read and written through this repository.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private EvmeRoService evmeRoService;

    /**
     * Blocks the pair under two suffixed keys, charges the base balance with the deleveraged buy
     * value and credits the coin balance with amount. For example, buyValue 100 at leverage 4
     * charges 25, while leverage 1 or below charges the full 100.
     */
    public OrderResult buyOrder(String currencyPair, BigDecimal buyPrice, BigDecimal amount, BigDecimal buyValue, boolean crossMargin, BigDecimal leverage) {
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-LIQ", 60));
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", 20));

        List<TradeHistory> testTradeHistory = new CopyOnWriteArrayList<>();

        BigDecimal deleveragedBuyValue = buyValue;
        if (leverage.doubleValue() > 1) {
            deleveragedBuyValue = buyValue.divide(leverage, Util.getMc());
        }

        // The order number is "test-" plus six random digits and is not checked for uniqueness;
        // getOrder returns the first match in history order.
        String orderNumber = "test-" + RandomStringUtils.randomNumeric(6);
        TradeHistory tradeHistory = new TradeHistory(Util.getDateTime(), buyPrice, amount, buyValue, BigDecimal.ZERO, orderNumber, "buy");
        tradeHistory.setLeverage(leverage);
        tradeHistory.setCrossMargin(crossMargin);
        testTradeHistory.add(tradeHistory);

        OrderResult orderResult = new OrderResult(orderNumber, testTradeHistory, amount, "", true);

        List<TestModeTradeHistoryEntity> tradeHistoryList = repositoryService.getAllTestModeTradeHistoryByCurrencyPair(currencyPair);
        // Inserting at index 0 keeps history newest first, so a repeated order number resolves to
        // its latest trade in getOrder.
        tradeHistoryList.add(0, new TestModeTradeHistoryEntity(currencyPair, tradeHistory));
        repositoryService.saveAllTestModeTradeHistory(tradeHistoryList);

        TestModeBalanceEntity mb = repositoryService.getTestModeBalanceEntity(Util.getBaseCurrency(currencyPair));
        // Only the available amount is carried over; the other balance amounts are written as zero
        // and the currency label is empty.
        CompleteBalance newMarketBalance = new CompleteBalance("", mb.getAvailable().subtract(deleveragedBuyValue), BigDecimal.ZERO, BigDecimal.ZERO, null);
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getBaseCurrency(currencyPair), newMarketBalance));

        // Shorting forces the coin change negative whatever sign was passed, so a short buy of 2
        // lowers the coin balance by 2.
        if (EvmeRoService.isShorting()) {
            amount = (amount.abs().multiply(BigDecimal.valueOf(-1)));
        }

        TestModeBalanceEntity cb = repositoryService.getTestModeBalanceEntity(Util.getCurrency(currencyPair));
        CompleteBalance completeBalance = new CompleteBalance(currencyPair, cb.getAvailable().add(amount), BigDecimal.ZERO, BigDecimal.ZERO, null);
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCurrency(currencyPair), completeBalance));

        return orderResult;
    }

    /**
     * Fills a sell at once. When eqOrder matches a stored position, boughtPrice is replaced by
     * that position's average price. The base balance is credited with the leveraged value minus a
     * fee charged on the unleveraged value, and the coin balance is reduced.
     */
    public OrderResult normalSellOrder(String currencyPair, BigDecimal boughtPrice, BigDecimal sellPrice, BigDecimal amount, BigDecimal leverage, BigDecimal negativeConversionFactor, String eqOrder) {

        // The first block is skipped while the global liquidation flag is set; the second block
        // always applies.
        if (!StaticUtil.globalLiquidation) {
            StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-LIQ", 60));
        }
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", 20));
        // Leverage below 1 (including zero) is raised to 1 before it reaches calculateCostPrice.
        leverage = leverage.max(BigDecimal.ONE);

        PositionHistoryEntity buyPosition = repositoryService.getPositionByBuyOrderNumber(eqOrder);
        if (buyPosition != null) {
            // Only the average price is read back from the calculator; the position fee is set on
            // it so that average accounts for fees.
            AverageCalculator averageCalculator = AverageCalculator.generate(buyPosition.getCurrentPrice(), buyPosition.getTotalAmount(), buyPosition.getTotalCost(), false, buyPosition.isCrossMargin(), buyPosition.getLeverage());
            averageCalculator.setFee(BigDecimal.valueOf(buyPosition.getFee()));
            boughtPrice = averageCalculator.getAvgPrice();
        }

        // The configured fee is a percentage turned into a fraction, e.g. 0.1 becomes 0.001.
        BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());

        BigDecimal sellValue = EvmeRoService.calculateCostPrice(currencyPair, amount, boughtPrice, sellPrice, BigDecimal.ZERO, negativeConversionFactor);
        BigDecimal sellValueFee = sellValue.multiply(fee);
        BigDecimal leveragedSellValue = EvmeRoService.calculateCostPrice(currencyPair, amount, boughtPrice, sellPrice, leverage, negativeConversionFactor);
        // Example: if calculateCostPrice gives 200 unleveraged and 600 leveraged, the fee is 200 ×
        // 0.001 = 0.2 and the base balance gains 599.8.
        BigDecimal sellValueMinusFee = leveragedSellValue.subtract(sellValueFee);

        String orderNumber = "test-" + RandomStringUtils.randomNumeric(6);
        // The trade records the unleveraged value and the fee fraction, not the fee amount
        // charged.
        TradeHistory th = new TradeHistory(Util.getDateTime(), sellPrice, amount, sellValue, fee, orderNumber, "sell");

        List<TestModeTradeHistoryEntity> tradeHistoryList = repositoryService.getAllTestModeTradeHistoryByCurrencyPair(currencyPair);
        tradeHistoryList.add(0, new TestModeTradeHistoryEntity(currencyPair, th));
        repositoryService.saveAllTestModeTradeHistory(tradeHistoryList);

        TestModeBalanceEntity mb = repositoryService.getTestModeBalanceEntity(Util.getBaseCurrency(currencyPair));
        CompleteBalance newMarketBalance = new CompleteBalance("", mb.getAvailable().add(sellValueMinusFee), BigDecimal.ZERO, BigDecimal.ZERO, null);
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getBaseCurrency(currencyPair), newMarketBalance));

        TestModeBalanceEntity cb = repositoryService.getTestModeBalanceEntity(Util.getCurrency(currencyPair));
        // For a long position the balance is floored at zero, e.g. available 1.5 selling 2 leaves
        // 0.
        BigDecimal restBalance = cb.getAvailable().subtract(amount).max(BigDecimal.ZERO);

        if (EvmeRoService.isShorting()) {
            amount = (amount.abs().multiply(BigDecimal.valueOf(-1)));
            // When shorting, the negated amount is added back and the result is capped at zero
            // from above, e.g. available -3 selling 2 gives -1, and available -1 selling 2 gives
            // 0.
            restBalance = cb.getAvailable().subtract(amount).min(BigDecimal.ZERO);
        }

        CompleteBalance newCurrencyBalance = new CompleteBalance("", restBalance, BigDecimal.ZERO, BigDecimal.ZERO, null);
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCurrency(currencyPair), newCurrencyBalance));

        List<TradeHistory> resultingTrades = new CopyOnWriteArrayList<>();
        resultingTrades.add(th);
        // A remaining amount of zero marks the order as fully filled.
        return new OrderResult(orderNumber, resultingTrades, BigDecimal.ZERO, "", true);
    }

    /**
     * Parks a sell as an open order without touching the base balance or trade history. The coin
     * amount moves from available into on-orders, and the open order stores the leveraged sell
     * value. The returned trade has price zero, total ten and its own random number; the result
     * carries the open order's number and the full amount as remaining.
     */
    public OrderResult pendingSellOrder(String currencyPair, BigDecimal boughtPrice, BigDecimal sellPrice, BigDecimal amount, boolean crossMargin, BigDecimal leverage, BigDecimal negativeConversionFactor) {
        leverage = leverage.max(BigDecimal.ONE);
        TestModeBalanceEntity pairBalance = repositoryService.getTestModeBalanceEntity(Util.getCurrency(currencyPair));

        BigDecimal restBalance = pairBalance.getAvailable().subtract(amount).max(BigDecimal.ZERO);
        // On-orders grows by the amount as passed, so it stays positive even when shorting drives
        // available toward zero.
        BigDecimal onOrders = pairBalance.getOnOrders().add(amount).max(BigDecimal.ZERO);

        if (EvmeRoService.isShorting()) {
            // When shorting, available (normally negative) rises by the amount and is capped at
            // zero.
            restBalance = pairBalance.getAvailable().subtract(amount.abs().multiply(BigDecimal.valueOf(-1))).min(BigDecimal.ZERO);
        }

        CompleteBalance newPairBalance = new CompleteBalance(currencyPair, restBalance, onOrders, BigDecimal.ZERO, null);
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCurrency(currencyPair), newPairBalance));

        BigDecimal sellValue = EvmeRoService.calculateCostPrice(currencyPair, amount, boughtPrice, sellPrice, leverage, negativeConversionFactor);

        // Open order numbers have no "test-" prefix, unlike filled orders.
        OpenOrder openOrder = new OpenOrder(RandomStringUtils.randomNumeric(6), "sell", sellPrice, amount, sellValue);
        repositoryService.saveTestModeOpenOrder(new TestModeOpenOrderEntity(currencyPair, openOrder, leverage.doubleValue(), crossMargin));

        List<TradeHistory> resultingTrades = new CopyOnWriteArrayList<>();
        resultingTrades.add(new TradeHistory(Util.getDateTime(), BigDecimal.ZERO, amount, BigDecimal.TEN, BigDecimal.ZERO, RandomStringUtils.randomNumeric(6), "sell"));
        return new OrderResult(openOrder.getOrderNumber(), resultingTrades, amount, "", true);
    }

    /**
     * Returns a result of 0 when no open order of the pair matches the number, ignoring case.
     * Otherwise it deletes the order, moves its amount from on-orders back to available, clears
     * the pair's cache through clearCacheBuyOrSell and returns 1.
     */
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, boolean showLog) {
        List<TestModeOpenOrderEntity> orders = repositoryService.getAllTestModeOpenOrdersByCurrencyPair(currencyPair);
        TestModeOpenOrderEntity openOrder = orders.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);

        if (openOrder == null) {
            return new CancelOrderResult(0);
        }

        repositoryService.deleteTestModeOpenOrderByOrderNumber(openOrder.getOrderNumber());

        TestModeBalanceEntity pairBalance = repositoryService.getTestModeBalanceEntity(Util.getCurrency(currencyPair));

        BigDecimal amount = BigDecimalUtil.createBigDecimal(openOrder.getAmount());

        // Shorting returns the amount as a negative change, so available 0 becomes -2 after
        // cancelling 2.
        if (EvmeRoService.isShorting()) {
            amount = (amount.abs().multiply(BigDecimal.valueOf(-1)));
        }

        // On-orders drops by the stored unsigned amount and is floored at zero, e.g. on-orders 2
        // cancelling 2 gives 0, and available 0 becomes 2 for a long.
        CompleteBalance newPairBalance = new CompleteBalance(currencyPair, pairBalance.getAvailable().add(amount), pairBalance.getOnOrders().subtract(BigDecimalUtil.createBigDecimal(openOrder.getAmount())).max(BigDecimal.ZERO), BigDecimal.ZERO, null);
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCurrency(currencyPair), newPairBalance));

        evmeRoService.clearCacheBuyOrSell(currencyPair, false);

        CancelOrderResult result = new CancelOrderResult(1);
        if (showLog) {
            log.info("Testmode Cancelling {} order {}", currencyPair, orderNumber);
        }
        return result;
    }

    public Pair<Boolean, Map<String, CompleteBalance>> getCompleteBalanceMap(String market, boolean refresh, Map<String, CompleteBalance> lastCompleteBalanceMap, boolean balancesProcessed) {
        // The absolute value means a negative configured start balance still seeds a positive one.
        BigDecimal startBalancehotConfig = BigDecimal.valueOf(Math.abs(Util.getStrategyPropertyDouble(TradingFile.HOTCONFIG, "test_mode_balance")));

        //populate data for testmode
        if (repositoryService.getCompleteBalanceMap().size() == 0) {
            // An empty balance store is treated as a fresh start: the global liquidation flag is
            // cleared and the active market gets the configured start balance.
            StaticUtil.globalLiquidation = false;
            repositoryService.saveTestModeBalance(new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), new CompleteBalance("", startBalancehotConfig, BigDecimal.ZERO, BigDecimal.ZERO, null)));
        }

        //populate data for coins of the active market
        synchronized (lastCompleteBalanceMap) {
            // Locks the caller's map while every pair quoted in the active market gets an empty
            // coin balance if none is stored yet, so later reads in buy and sell find an entity.
            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                if (EvmeRoService.getActiveMarket().equals(Util.getBaseCurrency(currencyPair))) {
                    if (StringUtils.isBlank(repositoryService.getTestModeBalanceEntity(Util.getCurrency(currencyPair)).getCurrency())) {
                        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCurrency(currencyPair), new CompleteBalance()));
                    }
                }
            }
        }

        Map<String, CompleteBalance> completeBalanceMap = repositoryService.getCompleteBalanceMap();

        //if the balance totals are unchanged, no need to process further
        double lastTotalCoinsWithBalances = lastCompleteBalanceMap.values().stream().filter(b -> b.getAvailable().compareTo(BigDecimal.ZERO) > 0).mapToDouble(b -> Util.roundCurrency(BigDecimalUtil.createBigDecimal(b.getAvailable()).doubleValue())).sum();
        // Only positive available balances count, each rounded by Util.roundCurrency before
        // summing, so changes in on-orders alone or below rounding do not trigger a recompute.
        double totalCoinsWithBalances = completeBalanceMap.values().stream().filter(b -> b.getAvailable().compareTo(BigDecimal.ZERO) > 0).mapToDouble(b -> Util.roundCurrency(BigDecimalUtil.createBigDecimal(b.getAvailable()).doubleValue())).sum();

        // Unchanged totals skip re-fixing, so the previous map and the caller's processed flag
        // come back as they were; refresh, or a cleared balance cache, forces the full pass.
        if (lastTotalCoinsWithBalances == totalCoinsWithBalances && !refresh
                && repositoryService.getCacheByNameAndKey("completeBalances", market) != null) {
            return new ImmutablePair<>(balancesProcessed, lastCompleteBalanceMap);
        }

        // fixBalances works on a copy, leaving the repository's map unfixed; the fixed copy is
        // what gets cached and merged into the caller's map.
        Map<String, CompleteBalance> completeFixedBalanceMap = new ConcurrentHashMap<>(completeBalanceMap);
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        evmeRoService.fixBalances(market, tickers, completeFixedBalanceMap);
        repositoryService.saveCacheByNameAndKeyExpires("completeBalances", market, completeFixedBalanceMap, 0);

        // putAll adds and overwrites entries but keeps keys that are absent from the new map.
        lastCompleteBalanceMap.putAll(completeFixedBalanceMap);

        // The processed flag is forced to true, yet the returned map is the unfixed repository
        // map, while the fixed values are reachable through the caller's map and the cache.
        return new ImmutablePair<>(true, completeBalanceMap);
    }

    /**
     * Rebuilds the first matching history entry, ignoring case, as a single buy trade stamped with
     * the current time and zero fee, whatever side was stored; an unmatched number yields an empty
     * OrderResult.
     */
    public OrderResult getOrder(String currencyPair, String orderNumber) {
        List<TestModeTradeHistoryEntity> orders = repositoryService.getAllTestModeTradeHistoryByCurrencyPair(currencyPair);
        TestModeTradeHistoryEntity testModeTradeHistoryEntity = orders.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
        if (testModeTradeHistoryEntity != null) {
            TradeHistory tradeHistory = new TradeHistory(Util.getDateTime(), BigDecimal.valueOf(testModeTradeHistoryEntity.getRate()), BigDecimal.valueOf(testModeTradeHistoryEntity.getAmount()), BigDecimal.valueOf(testModeTradeHistoryEntity.getTotal()), BigDecimal.ZERO, orderNumber, "buy");
            tradeHistory.setLeverage(BigDecimal.valueOf(testModeTradeHistoryEntity.getLeverage().doubleValue()));
            return new OrderResult(orderNumber, Collections.singletonList(tradeHistory), BigDecimal.ZERO, "", true);
        } else {
            return new OrderResult();
        }
    }
}
