package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ExceptionsUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class StrategyRunnerHelper {

    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);
    
    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    /**
     * Decides whether selling amount at ask is worth less than the exchange minimum. On contract
     * exchanges the test is simply fewer than one contract.
     */
    public boolean isSellValueBelowDust(TradingFile tradingFile, String currencyPair, BigDecimal amount, BigDecimal ask, Ticker ticker, int boughtTimes) {
    	
    	ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
    	ExchangeInfo exchangeInfoNotional = evmeRoService.getExchangeInfoNotional(currencyPair);
        
        if (EvmeRoService.isContractsExchange()) {
        	return amount.compareTo(BigDecimal.ONE) < 0;
        }
        
        // The amount is rounded to the lot size first, so the check matches what an order could
        // actually sell.
        BigDecimal roundedAmount = EvmeRoService.roundAmount(amount, ticker, exchangeInfo, true);
        BigDecimal sellValue = EvmeRoService.calculateCostPrice(currencyPair, roundedAmount, ask, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        
        double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional);
        
        double leverage = strategyReader.getBuyLeverage(tradingFile, currencyPair, boughtTimes).doubleValue();
        // The dust threshold is divided by leverage, so with leverage 5 a threshold of 10 becomes
        // 2. A leverage of zero or below leaves it unchanged.
        if (leverage > 0) {
        	dustValue = dustValue / leverage;
        }
        
        return sellValue.doubleValue() < dustValue;
    }
    
    // avoid notional above maxNotional
    public boolean isBuyValueTooBig(TradingFile tradingFile, String currencyPair, double newValueWithoutLeverage, int boughtTimes) {
    	BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
    	double leverage = strategyReader.getBuyLeverage(tradingFile, currencyPair, boughtTimes).doubleValue();
    	if (EvmeRoService.isLeverageExchange() && bracketHolder != null && bracketHolder.getMaxNotional(leverage) != 0) {
    		return newValueWithoutLeverage > bracketHolder.getMaxNotional(leverage) / leverage;
    	}
    	return false;
    }
    
    // avoid leverage above maxLeverage
    public Pair<Boolean, Double> isAboveMaxLeverage(TradingFile tradingFile, String currencyPair, int boughtTimes) {
    	BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
    	if (bracketHolder == null) {
    		return new ImmutablePair<Boolean, Double>(false, 0D);
    	}
    	double leverage = strategyReader.getBuyLeverage(tradingFile, currencyPair, boughtTimes).doubleValue();
    	boolean aboveMaxLeverage = leverage > bracketHolder.getMaxLeverage();
    	return new ImmutablePair<Boolean, Double>(aboveMaxLeverage, bracketHolder.getMaxLeverage());
    }

    /**
     * Places a sell order at the pending target for the whole available balance, or for the manual
     * price and amount. Returns false whenever no order is attempted.
     */
    public boolean createPendingOrder(TradingFile tradingFile, String currencyPair, Ticker ticker, int boughtTimes, Optional<BigDecimal> targetPrice, Optional<BigDecimal> amountForPending) {
        if (isTradingDisabled(StrategyType.SELL, null)) {
            return false;
        }

        if (isBlocked(currencyPair, 10)) {
            return false;
        }

        boolean manualPending = targetPrice.isPresent();

        if (!manualPending && evmeRoService.getWaitForDelay() > 0) {
            return false;
        }

        double pendingGainValue = strategyReader.pendingGainPercentage(tradingFile, currencyPair);
        // if wait time is blank and pend on price drop trigger is blank
        if (!manualPending && (Math.abs(strategyReader.pendingOrderWaitTime(tradingFile, currencyPair)) == 0 && Math.abs(strategyReader.pendingOrderPriceDropTrigger(tradingFile, currencyPair)) == 0)) {
            return false;
        }
        
        // A zero gain would put the target at avg price plus fee only. Instead the method refuses
        // and sends a notification at most once per cached-log window.
        if (!manualPending && (pendingGainValue == 0D)) {
            if (LogUtil.cachedLog("createpending", "Please set a pending_gain_percentage", 5, log)) {
                EvmeRoService.addNotification("Please set a pending_gain_percentage");
            }
            return false;
        }

        try {
            Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
            CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
            // Only a balance that is present, not dust (in any state other than FALSE) and above
            // zero can be sold.
            if (balance == null ||
                    !balance.getDust().equals(DustState.FALSE) ||
                    !(balance.getAvailable().doubleValue() > 0)) {
                return false;
            }

            PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
            positionHistoryEntity.setHistoryType(PositionHistoryType.PENDING_HISTORY);

            List<CachedTradeHistoryEntity> tradeHistory = evmeRoService.getTradeHistory(currencyPair);

            boolean combineOrders = strategyReader.combinePendingOrders(tradingFile, currencyPair);

            AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair,
                    null,
                    repositoryService,
                    tradeHistory,
                    balance,
                    ticker,
                    evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                    evmeRoService.getExchangeInfoNotional(currencyPair),
                    strategyReader,
                    appPropertiesUtil);

            double bid = ticker.getHighestBid().doubleValue();

            double currentProfit = calculateProfit(averageCalculator.getAvgPrice().doubleValue(),
                    bid,
                    averageCalculator.getFee().doubleValue(),
                    averageCalculator.getLeverage().doubleValue());

            // An automatic pending order is only placed while the current profit is at or below
            // the pending gain. A manual target skips this check.
            if (!manualPending && currentProfit > pendingGainValue) {
                return false;
            }

            boolean createPendingWT = shouldCreatePendingOrder(tradingFile, currencyPair, averageCalculator.getLastBoughtDate());

            boolean createPendingPD = shouldCreatePendingOrderPriceDrop(tradingFile, currencyPair, currentProfit);

            if (!createPendingWT && !createPendingPD && !manualPending) {
                return false;
            }

            // The block lasts 20 seconds and carries a random tag that is passed to closePosition
            // as the blocker. On leverage exchanges the pair is not blocked here.
            BlockedCurrency bc = new BlockedCurrency(currencyPair,
                    Util.getDateTime().plusSeconds(20), RandomStringUtils.randomAlphanumeric(10));
            if (!EvmeRoService.isLeverageExchange()) {
                block(bc);
            }

            double deleveragedPendingGainValue = pendingGainValue;
            double deleveragedFee = (averageCalculator.getFee().doubleValue()) / 100;
            double pendingTargetMultiplier = 0.00D;
            // Gain and fee are divided by the leverage because the profit figure is leveraged.
            // Without this the price target would move too far from the average by a factor of the
            // leverage.
            if (averageCalculator.getLeverage().doubleValue() > 1) {
                deleveragedPendingGainValue = pendingGainValue / averageCalculator.getLeverage().doubleValue();
                deleveragedFee = deleveragedFee / averageCalculator.getLeverage().doubleValue();
            }

            double valueAndFee = 1.00D + deleveragedFee;
            // Target price as a multiple of the average price, with fee and gain both as
            // fractions. Example: fee 0.1, gain 2, leverage 1 gives 1.001 + 0.02 = 1.021. At
            // leverage 4 it is 1.00025 + 0.005 = 1.00525.
            pendingTargetMultiplier = valueAndFee + (deleveragedPendingGainValue / 100);

            // For shorts the target sits below the average price, so fee and gain are subtracted.
            // Example: fee 0.1, gain 2, leverage 1 gives 0.999 - 0.02 = 0.979.
            if (EvmeRoService.isShorting()) {
            	valueAndFee = 1.00D - deleveragedFee;
            	pendingTargetMultiplier = valueAndFee - (deleveragedPendingGainValue / 100);
            }

            double pendingPrice = averageCalculator.getAvgPrice().doubleValue() * pendingTargetMultiplier;

            if (targetPrice.isPresent()) {
                pendingPrice = targetPrice.get().doubleValue();
            }

            double profit = calculateProfit(averageCalculator.getAvgPrice().doubleValue(),
                    pendingPrice,
                    averageCalculator.getFee().doubleValue(),
                    averageCalculator.getLeverage().doubleValue());

            double bidProfit = calculateProfit(averageCalculator.getAvgPrice().doubleValue(),
                    ticker.getHighestBid().doubleValue(),
                    averageCalculator.getFee().doubleValue(),
                    averageCalculator.getLeverage().doubleValue());

            double displayProfit = profit;
            double displayPrice = pendingPrice;
            // Shown price and profit use the bid when selling at the bid would already beat the
            // pending target. The order itself still uses pendingPrice.
            if (bidProfit > profit) {
                displayProfit = bidProfit;
                displayPrice = ticker.getHighestBid().doubleValue();
            }

            double volume = getVolume(currencyPair);
            BigDecimal totalBalance = balance.getAvailable();

            // A manual amount replaces the available balance and is never increased by merged
            // orders, since merging only runs for automatic orders.
            if (manualPending && amountForPending.isPresent()) {
                totalBalance = amountForPending.get();
            }

            if (!manualPending) {
                Map<String, List<OpenOrder>> openOrders = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));

                // The list is copied so the loop and the later stream read a fixed snapshot of the
                // open orders.
                List<OpenOrder> OpenOrdersList = new CopyOnWriteArrayList<>(openOrders.getOrDefault(currencyPair, Collections.emptyList()));

                boolean openOrdersCancelled = false;
                if (combineOrders) {
                    for (OpenOrder openOrder : OpenOrdersList) {
                        // Only sell-side orders are cancelled and merged. Buy orders stay open.
                        if (openOrder.getType().equalsIgnoreCase("buy")) {
                            continue;
                        }
                    	GenericOrderType orderType = openOrder.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;
                        CancelOrderResult result =
                                evmeRoService.cancelOrder(currencyPair, openOrder.getOrderNumber(), true, orderType, true, true);

                        // Amounts from failed cancels are not added, so the new order never
                        // exceeds what was freed. The result is logged either way.
                        if (result.getSuccess() == 1) {
                            totalBalance = totalBalance.add(openOrder.getAmount());

                            openOrdersCancelled = true;
                            setCancelledPendingHotConfig(currencyPair, openOrder);
                            PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getAllPendingHistoryData().stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber())).findFirst().orElse(null);
                            if (pendingOrderHistoryEntity != null) {
                            	log.info("Deleting pending stored data {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount());
                            	repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                            }
                        }
                        log.info("{} - cancel order log - {}", currencyPair, GsonHolder.gson().toJson(result));
                    }
                }

                // After sell orders are merged, their amounts are already in totalBalance, so the
                // target price must come from the weighted average of the held position and the
                // cancelled orders. Example: 10 at 1.0 plus 5 at 1.3 gives 14.5 / 15, about
                // 0.9667, before the multiplier.
                if (openOrdersCancelled) {
                    Map<OpenOrder, BigDecimal> mappedOpenOrders = new LinkedHashMap<>();
                    OpenOrdersList.stream().filter(e -> !e.getType().equalsIgnoreCase("buy")).forEach(pendingOpenOrder -> {
                        BigDecimal avgPrice = BigDecimalUtil.createBigDecimal(getPendingAvgPrice(currencyPair, pendingOpenOrder));
                        // Orders with no known average price are left out of the combined average.
                        // Their amounts are still in totalBalance.
                        if (avgPrice.compareTo(BigDecimal.ZERO) > 0) {
                            mappedOpenOrders.put(pendingOpenOrder, avgPrice);
                        }
                    });

                    AverageCalculator averagePendingCalculator = AverageCalculator.calculatePending(mappedOpenOrders);

                    double currentWeigthedAverage = averageCalculator.getAvgPrice().doubleValue() * averageCalculator.getTotalAmount().doubleValue();
                    double pendingWeigthedAverage = averagePendingCalculator.getAvgPrice().doubleValue() * averagePendingCalculator.getTotalAmount().doubleValue();

                    double combinedTotal = averageCalculator.getTotalAmount().doubleValue() + averagePendingCalculator.getTotalAmount().doubleValue();

                    // combinedTotal is at least the held amount. A zero total on both sides would
                    // divide by zero here.
                    double combinedAverage = (currentWeigthedAverage + pendingWeigthedAverage) / combinedTotal;

                    pendingPrice = combinedAverage * pendingTargetMultiplier;

                    // The average calculator is replaced, so the position entity and closePosition
                    // see the combined average and amount rather than the original position.
                    averageCalculator = AverageCalculator.generate(combinedAverage, combinedTotal, combinedAverage * combinedTotal);
                }
            }

            BigDecimal roundedPendingValue = roundPriceUp(currencyPair, BigDecimal.valueOf(pendingPrice));
            BigDecimal roundedDisplayPendingValue = roundPriceUp(currencyPair, BigDecimal.valueOf(displayPrice));

            positionHistoryEntity.setCurrencyPair(currencyPair);
            positionHistoryEntity.setCurrentPrice(roundedDisplayPendingValue.doubleValue());
            positionHistoryEntity.setProfit(displayProfit);
            positionHistoryEntity.setAverageCalculator(averageCalculator);
            List<StrategyDataEntity> StrategyDataEntityList = new ArrayList<>();
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.PENDING.name());
            strategyDataEntity.setCurrentValue(pendingGainValue);
            StrategyDataEntityList.add(strategyDataEntity);
            positionHistoryEntity.setSellStrategies(StrategyDataEntityList);
            positionHistoryEntity.setVolume(volume);

            if (EvmeRoService.isLeverageExchange()) {
                PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "pending_sell");
                // On leverage exchanges, a stored pending sell with the same gain setting means an
                // equal order already exists, so no second order is placed. A changed gain setting
                // cancels the stored order and deletes its record only if the cancel succeeded.
                if (pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getSellStrategies().get(0).getCurrentValue() == pendingGainValue) {
                	return false;
                }
                if (pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getSellStrategies().get(0).getCurrentValue() != pendingGainValue) {
                	GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;
                    CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), true, orderType, false, false);
                    if (result.getSuccess() == 1) {
                        repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                    }
                }
            }

            log.info("Creating pending order for {} with price {} and amount {} -- avg price: {}", currencyPair, roundedPendingValue, totalBalance, positionHistoryEntity.getAvgPrice());
            OrderResult orderResult = evmeRoService.closePosition(positionHistoryEntity,
                    averageCalculator.getAvgPrice(),
                    roundedPendingValue,
                    totalBalance,
                    averageCalculator.isCrossMargin(),
                    averageCalculator.getLeverage(),
                    SellType.PENDING,
                    appPropertiesUtil.getSellOrderTypeOrTime(),
                    bc.getBlockedBy());

            log.debug("{} pending result {}", currencyPair, GsonHolder.gson().toJson(orderResult));

            // A blank or "0" order number counts as not placed, so no pending history is saved.
            // The method still returns true.
            if (StringUtils.isNotBlank(orderResult.getOrderNumber()) && !orderResult.getOrderNumber().equals("0")) {
                repositoryService.savePendingHistory("createPendingOrder", orderResult, positionHistoryEntity, "pending_sell", currencyPair);
                StaticUtil.pendingComplete = false;
            }

            return true;
        } catch (Exception e) {
            ExceptionsUtil.handleGlobalExceptions(e);
            return false;
        }
    }
    
    /**
     * Rounding goes upward, so a sell target never lands below the computed price. Tick size comes
     * first, then ticker precision, then 8 decimals.
     */
    public BigDecimal roundPriceUp(String currencyPair, BigDecimal price) {
    	BigDecimal buyPrice = price;
        ExchangeInfo exchangeInfoTickSize = evmeRoService.getExchangeInfoTickSize(currencyPair);
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        if (exchangeInfoTickSize != null) {
            buyPrice = Util.roundQuantityBuy(buyPrice, exchangeInfoTickSize.getSize());
        } else if (ticker != null && ticker.getPricePrecision() > 0) {
            buyPrice = buyPrice.setScale(ticker.getPricePrecision(), RoundingMode.UP);
        } else {
            buyPrice = buyPrice.setScale(8, RoundingMode.UP);
        }
        return buyPrice;
    }

    /**
     * Records a cancelled pending order's amount as a synthetic buy at its average price. This way
     * the position's average still includes it. On leverage exchanges only the trade history cache
     * is cleared.
     */
    public void setCancelledPendingHotConfig(String currencyPair, OpenOrder openOrder) {
    	if (EvmeRoService.isLeverageExchange()) {
    		repositoryService.clearTradeHistoryCache(currencyPair, true);
    		return;
    	}
        BigDecimal avgPrice = getPendingAvgPrice(currencyPair, openOrder);
        // With no positive average price nothing is recorded, because the synthetic trade would
        // carry a zero or negative price.
        if (avgPrice.compareTo(BigDecimal.ZERO) <= 0) {
            log.info("{} No avg price for cancelled order {}", currencyPair, avgPrice);
            return;
        }
        
        // The newest matching pending record is used. Records whose last buy order number is set
        // must match the cancelled order.
        PendingOrderHistoryEntity pendingOrderResult = repositoryService.getAllPendingHistoryData()
        																.stream()
        																.sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.reverseOrder()))
        																.filter(e -> e.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
        																.filter(e -> StringUtils.isBlank(e.getPositionHistoryEntity().getLastBuyOrderNumber()) || e.getPositionHistoryEntity().getLastBuyOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
        																.findFirst().orElse(null);
        
        // Without a stored record, both first and last bought dates fall back to now.
        long fbd = Util.getDateTimeSeconds();
        long lbd = fbd;
        if (pendingOrderResult != null) {
        	fbd = pendingOrderResult.getPositionHistoryEntity().getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        	lbd = pendingOrderResult.getPositionHistoryEntity().getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }

        if (EvmeRoService.isTestMode()) {
            TestModeTradeHistoryEntity cachedTradeHistoryEntity = new TestModeTradeHistoryEntity(
                    currencyPair,
                    new TradeHistory(
                            LocalDateTime.ofEpochSecond(Util.getDateTimeSeconds(), 0, ZoneOffset.UTC),
                            avgPrice,
                            openOrder.getAmount(),
                            avgPrice.multiply(openOrder.getAmount()),
                            BigDecimal.ZERO,
                            openOrder.getOrderNumber() + "-cancelled",
                            "buy"));
            cachedTradeHistoryEntity.setFirstBoughtDate(fbd);
            cachedTradeHistoryEntity.setLastBoughtDate(lbd);
            repositoryService.saveAllTestModeTradeHistory(Collections.singletonList(cachedTradeHistoryEntity));
        } else {
            CachedTradeHistoryEntity cachedTradeHistoryEntity =
                    new CachedTradeHistoryEntity(
                            currencyPair,
                            Util.getDateTimeSeconds(),
                            avgPrice,
                            openOrder.getAmount(),
                            avgPrice.multiply(openOrder.getAmount()),
                            BigDecimal.ZERO,
                            openOrder.getOrderNumber() + "-cancelled",
                            "buy");
            cachedTradeHistoryEntity.setFirstBoughtDate(fbd);
            cachedTradeHistoryEntity.setLastBoughtDate(lbd);
            repositoryService.saveAllCachedTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), EvmeRoService.isTestMode());
            repositoryService.clearTradeHistoryCache(currencyPair, true);
        }
    }
}
