package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.OrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.FixedDateData;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.UnderlyingTypeFilter;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BlacklistState;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.OrderHistoryType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.StrategyDirection;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StrategyRunnerHelper {

    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    private static final String UTC = "UTC";

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;
    private final MessagingService messagingService;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    private static boolean dcaEnabledCoinsMessagePrinted = false;
    private Map<String, LocalDateTime> dcaEnabledCoins = new HashMap<>();
    private Map<String, FixedDateData> nextReadAllowed = new ConcurrentHashMap<>();

    @Autowired
    private ActionService actionService;

    private static Map<String, Boolean> resetDCAMap = new ConcurrentHashMap<>();
    private static Map<String, BlockedCurrency> blockedCurrencyPairs = new ConcurrentHashMap<>();

    @Autowired
    public StrategyRunnerHelper(EvmeRoService evmeRoService, StrategyCalculations strategyCalculations,
                                RepositoryService repositoryService, MessagingService messagingService,
                                AppPropertiesUtil appPropertiesUtil, StrategyReader strategyReader) {
        this.evmeRoService = evmeRoService;
        this.messagingService = messagingService;
        this.repositoryService = repositoryService;
        this.strategyCalculations = strategyCalculations;
        this.appPropertiesUtil = appPropertiesUtil;
        this.strategyReader = strategyReader;

        List<OrderHistoryEntity> historyEntities = repositoryService.getAllOrderHistoryProcessing("BUYPROCESSING");
        historyEntities.addAll(repositoryService.getAllOrderHistoryProcessing("SELLPROCESSING"));
        historyEntities.forEach(e -> {
            // Pairs with buy or sell orders still processing at startup are blocked with a count
            // of Integer.MAX_VALUE.
            BlockedCurrency currency = blockedCurrencyPairs.put(e.getCurrencyPair(), new BlockedCurrency(e.getCurrencyPair(), Integer.MAX_VALUE));
        });
    }

    public BooleanState getDCAEnabled(String currencyPair) {
        return getDCAEnabled(currencyPair, null);
    }

    /**
     * UNKNOWN when there is no balance for the pair or its dust state is unknown; DISABLED when it
     * is dust or nothing is available.
     */
    public BooleanState getDCAEnabled(String currencyPair, Double profitPercentage) {
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
        if (balance == null || balance.getDust().equals(DustState.UNKNOWN)) return BooleanState.UNKNOWN;
        boolean allEnabled;

        if (balance.getDust().equals(DustState.TRUE) || balance.getAvailable().doubleValue() == 0d)
            return BooleanState.DISABLED;

        String dcaEnabledString = strategyReader.dcaEnabledValue(currencyPair);
        allEnabled = Boolean.parseBoolean(dcaEnabledString);

        // A non-zero numeric setting is a profit trigger rather than a flag: DCA becomes enabled
        // once the profit reaches it or once the pair has already been bought by DCA. A stored
        // position's profit takes precedence over the argument; with neither, the result is
        // UNKNOWN.
        if (!allEnabled && NumberUtils.isParsable(dcaEnabledString) && NumberUtils.toDouble(dcaEnabledString) != 0) {
            double trigger = NumberUtils.toDouble(dcaEnabledString);
            PositionEntity positionEntity = getCurrentDCAOrNormalMonitoringData(currencyPair);
            if (positionEntity == null && profitPercentage == null)
                return BooleanState.UNKNOWN;

            profitPercentage = positionEntity != null ? positionEntity.getProfit() : profitPercentage;
            PositionEntity dcaPositionEntity = getLastDCAMonitoringData(currencyPair);

            boolean isDCATriggered = strategyCalculations.enterBuyTrade(profitPercentage, trigger, 0d, StrategyDirection.DEFAULT, false).getBoolean();
            boolean hasAlreadyDcad = dcaPositionEntity != null && dcaPositionEntity.getBoughtTimes() > 0;

            if (isDCATriggered || hasAlreadyDcad)
                allEnabled = true;
        }

        return allEnabled ? BooleanState.ENABLED : BooleanState.DISABLED;
    }

    public double getWorkBalance(TradingFile strategy) {
        double balance = evmeRoService.getBalanceForActiveMarket();
        double keepBalance = strategyReader.getKeepBalance(strategy, balance);
        // Value held in normal reversal positions is counted at its margin (sold value divided by
        // leverage, with leverage of at least 1) and is not available for new trades.
        double reversalBalance = repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getType().equals(ReversalPositionType.NORMAL))
                .mapToDouble(e -> e.getSoldValue()/e.getLeverage().max(BigDecimal.ONE).doubleValue()).sum();

        double workBalance = balance - keepBalance - reversalBalance;

        // Never negative, even when the keep and reversal amounts exceed the balance.
        return Math.max(workBalance, 0);
    }

    /**
     * True only when a positive wait time is set, a bought date exists, and more than that many
     * minutes have passed in UTC; the bought date is taken as UTC.
     */
    public boolean shouldCreatePendingOrder(TradingFile tradingFile, String currencyPair, LocalDateTime boughtDate) {
        int waitTime = strategyReader.pendingOrderWaitTime(tradingFile, currencyPair);

        if (waitTime > 0 && boughtDate != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of(UTC)));
            cal.add(Calendar.MINUTE, -waitTime);
            LocalDateTime currentTimeOffset = LocalDateTime.ofInstant(cal.toInstant(), ZoneId.of(UTC));

            boolean result = currentTimeOffset.isAfter(boughtDate);
            if (result && !EvmeRoService.isLeverageExchange())
                log.info("Create Pending Order! --> CurrencyPair {} , CurrentTimeOffset {} boughtDate {}", currencyPair, currentTimeOffset, boughtDate);
            return result;
        }

        return false;
    }

    /**
     * A trigger of 0 disables this check; otherwise it fires when profit is at or below the
     * trigger, which is usually negative.
     */
    public boolean shouldCreatePendingOrderPriceDrop(TradingFile tradingFile, String currencyPair, double profit) {
        double priceDrop = strategyReader.pendingOrderPriceDropTrigger(tradingFile, currencyPair);
        if (priceDrop != 0d){
            boolean result = profit <= priceDrop;
            if (result && !EvmeRoService.isLeverageExchange()) {
                log.info("Create Pending Order! --> CurrencyPair {} , profit {} priceDrop {}", currencyPair, profit, priceDrop);
            }
            return result;
        }

        return false;
    }

    public BlacklistState isBlacklistedCurrencyPair(String currencyPair) {
        return evmeRoService.isBlacklistedCurrencyPairs(currencyPair, ConfigProperty.PAIR_MIN_LISTED_DAYS);
    }

    public BlacklistState isBlacklistedCurrencyPairMax(String currencyPair) {
        return evmeRoService.isBlacklistedCurrencyPairs(currencyPair, ConfigProperty.PAIR_MAX_LISTED_DAYS);
    }

    public BlacklistState isExpiringSoon(String currencyPair) {
        // Expiry days of 0, including an unparsable value, turn the check off.
        int expiresAfterDays = NumberUtils.toInt(ConfigProperty.PAIR_EXPIRES_AFTER_DAYS.convert(TradingFile.PAIRS));
        if (expiresAfterDays == 0)
            return BlacklistState.GOOD;

        // Assumes a ticker exists for the pair; a missing one throws. The pair is blacklisted
        // unless more than the configured days remain until expiry.
        long expirationDate = evmeRoService.getTickers().get(currencyPair).getExpirationDate();
        long diff = expirationDate - Util.getDateTimeSeconds();
        return diff > TimeUnit.DAYS.toSeconds(expiresAfterDays) ? BlacklistState.GOOD : BlacklistState.BLACKLISTED;
    }

    /**
     * Only filters on Binance Futures; a missing ticker or underlying type is passed to the filter
     * as null.
     */
    public BlacklistState isUnderlyingTypeAllowed(String currencyPair) {
        if (!Exchanges.BINANCEFUTURES.equals(EvmeRoService.getActiveExchange()))
            return BlacklistState.GOOD;

        String allowedUnderlyingTypes = ConfigProperty.ALLOWED_UNDERLYING_TYPE.convert(TradingFile.PAIRS);

        Map<String, Ticker> tickerMap = evmeRoService.getTickers();
        Ticker ticker = tickerMap == null ? null : tickerMap.get(currencyPair);
        String underlyingType = ticker == null ? null : ticker.getUnderlyingType();

        if (UnderlyingTypeFilter.isAllowedForExchange(underlyingType, allowedUnderlyingTypes, true))
            return BlacklistState.GOOD;

        log.debug("Filtered {} by allowed_underlying_type. underlyingType={} allowedUnderlyingTypes={}",
                currencyPair,
                StringUtils.defaultIfBlank(underlyingType, "UNKNOWN"),
                allowedUnderlyingTypes);

        return BlacklistState.BLACKLISTED;
    }


    public double getVolume(String currencyPair) {
        Map<String, Volume> volumeMap = evmeRoService.get24hVolume();
        Volume volume = volumeMap.get(currencyPair);
        // A pair with no 24h volume entry counts as 0.
        return volume != null ? volume.getBaseVolume().doubleValue() : 0d;
    }

    public double calculateProfitInstance(double avgPrice, double price, double calculatedFees, double leverage) {
        return calculateProfit(avgPrice, price, calculatedFees, leverage, EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), 0d).getValue();
    }

    public static double calculateProfit(double avgPrice, double price, double calculatedFees, double leverage) {
        return calculateProfit(avgPrice, price, calculatedFees, leverage, EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), 0d).getValue();
    }

    public static double calculateProfit(double avgPrice, double price, double calculatedFees, double leverage, boolean shorting) {
        return calculateProfit(avgPrice, price, calculatedFees, leverage, shorting, EvmeRoService.isAutoLeverageCalculation(), 0d).getValue();
    }

    /**
     * Returns (price after slippage, profit percent); profit 0 with price 0 when avgPrice is not
     * positive, so a missing average never divides by zero.
     */
    public static Pair<Double, Double> calculateProfit(double avgPrice, double price, double calculatedFees, double leverage, boolean shorting, boolean autoLeverage, double slippage) {
        if (avgPrice <= 0d) {
            return new ImmutablePair<>(0d, 0d);
        }

        // Slippage moves the price against the trade: a long sells lower, a short buys back
        // higher. Example: slippage 0.5 on a long at price 100 gives 99.5.
        if (slippage > 0) {
            double multiplier = 1d;
            if (shorting) {
                multiplier += (slippage / 100d);
            } else {
                multiplier -= (slippage / 100d);
            }
            price *= multiplier;
        }

        // Percent change from average to price. Example: avg 100, price 103 gives 3.0.
        double profit = (price / avgPrice - 1d) * 100d;

        // For a short the fees are added before the sign flip, so they still reduce the result.
        // Example: avg 100, price 97, fees 0.2: -3 + 0.2 = -2.8, flipped to 2.8.
        if (shorting) {
            profit += calculatedFees;
            profit *= -1;
        } else {
            profit -= calculatedFees;
        }

        // Leverage is applied here only when auto leverage is off; with auto leverage the caller's
        // numbers are left unscaled. Example: 2.8 at leverage 5 gives 14.
        if (leverage > 0 && !autoLeverage) {
            profit *= leverage;
        }

        return new ImmutablePair<>(price, profit);
    }

    public PositionHistoryEntity logSell(ILogSellPosition positionEntity, TradingFile tradingFile, OrderResult orderResult, double balanceBeforeSell, double tcvBeforeSell, boolean eqSell) {
        return logSell(positionEntity, tradingFile, orderResult, balanceBeforeSell, tcvBeforeSell, Util.getDateTime(), eqSell);
    }

    public PositionHistoryEntity logSell(ILogSellPosition positionEntity, TradingFile tradingFile, OrderResult orderResult, double balanceBeforeSell, double tcvBeforeSell, LocalDateTime soldTime, boolean eqSell) {
        // A sell already recorded under this order number is returned as-is, so calling twice for
        // one order neither saves nor messages again.
        PositionHistoryEntity alreadySavedHistory = repositoryService.getPositionBySoldOrderNumber(orderResult.getOrderNumber());
        if (alreadySavedHistory != null)
            return alreadySavedHistory;

        double totalSoldAmount = 0;

        for (TradeHistory history : orderResult.getResultingTrades()) {
            totalSoldAmount += history.getAmount().doubleValue();
        }

        // Fill-weighted average from the resulting trades; when it comes out as 0 the position's
        // current price is used instead.
        double avgPrice = StaticUtil.calculateAveragePrice(orderResult).doubleValue();

        if (avgPrice == 0d) {
            avgPrice = positionEntity.getCurrentPrice();
        }

        // With advanced stats on, a marker strategy naming the active config goes first in the
        // list, so it appears in the saved history.
        if (appPropertiesUtil.isDisplayAdvancedStats() && StaticUtil.currentTrendData != null) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "ACTIVE-CONFIG: " + ConfigApi.getSelectedConfig());
            strategyDataEntity.setMainStrategy(true);
            strategyDataEntity.setCurrentValue(0d);
            positionEntity.getSellStrategies().add(0, strategyDataEntity);
        }

        // The orderbook profit wins over plain profit whenever it is non-zero.
        double profitPercentage = DoubleUtil.fixDoubleValue(positionEntity.getOrderbookProfit() != 0d ? positionEntity.getOrderbookProfit() : positionEntity.getProfit());
        double orderBookProfit = DoubleUtil.fixDoubleValue(positionEntity.getOrderbookProfit());
        double newPercentage = calculateProfit(positionEntity.getAvgPrice(), avgPrice, positionEntity.getFee(), positionEntity.getLeverage().doubleValue());

        // The stored percentage is replaced by one recomputed from the real fill price when they
        // differ by more than 0.1 points or have opposite signs; with auto leverage the gap is
        // scaled by leverage first, since the recomputed value is then unleveraged. Orderbook
        // profit is zeroed in that case because it no longer matches.
        double diff = Math.abs(newPercentage - profitPercentage);
        if (EvmeRoService.isAutoLeverageCalculation()) {
            diff *= positionEntity.getLeverage().doubleValue();
        }

        if (diff > 0.1 || (newPercentage < 0 && profitPercentage > 0) || (newPercentage > 0 && profitPercentage < 0)) {
            profitPercentage = newPercentage;
            orderBookProfit = 0d;
        }

        PositionHistoryEntity soldPosition = new PositionHistoryEntity();
        soldPosition.setHistoryType(PositionHistoryType.SELL_HISTORY);
        soldPosition.setSoldAmount(totalSoldAmount);
        soldPosition.setSoldDate(soldTime);
        soldPosition.setCurrencyPair(positionEntity.getCurrencyPair());
        soldPosition.setProfit(profitPercentage);
        soldPosition.setOrderbookProfit(orderBookProfit);
        soldPosition.setSellStrategies(positionEntity.getSellStrategies());
        soldPosition.setCurrentPrice(avgPrice);
        soldPosition.copyCalculatedData(positionEntity);
        soldPosition.setSoldOrderNumber(orderResult.getOrderNumber());
        soldPosition.setOldBalance(balanceBeforeSell);
        soldPosition.setTCV(tcvBeforeSell);
        soldPosition.setShorting(EvmeRoService.isShorting());
        soldPosition.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());
        soldPosition.setEqOrder(positionEntity.getEqOrder());
        soldPosition.setEqRecalculated(positionEntity.isEqRecalculated());
        soldPosition.setEqLevel(positionEntity.getEqLevel());

        // Conversion factors come from the ticker only when the position has no negative factor;
        // if the ticker is missing both stay as they were.
        double ncf = positionEntity.getNegativeConversionFactor();
        double pcf = positionEntity.getPositiveConversionFactor();
        if (ncf == 0d) {
            Ticker ticker = evmeRoService.getTickers().get(positionEntity.getCurrencyPair());
            if (ticker != null) {
                ncf = ticker.getNegativeUnitConversionFactor().doubleValue();
                pcf = ticker.getPositiveUnitConversionFactor().doubleValue();
            }
        }
        soldPosition.setNegativeConversionFactor(ncf);
        soldPosition.setPositiveConversionFactor(pcf);
        soldPosition.setBoughtTimes(positionEntity.getBoughtTimes());
        soldPosition.setType(tradingFile.name());

        // Tries up to seven times (retry 0 through 6 pass the check), 2 s apart. If every try
        // fails the method still goes on, so the message and log below run for a history that was
        // never saved. An interrupt during the wait is swallowed.
        int retry = 0;
        while (retry++ <= 5) {
            try {
                repositoryService.savePositionHistory("logSell", PositionHistoryType.SELL_HISTORY, soldPosition);
                break;
            } catch (Exception e) {
                log.error("{} sell log save failed, retrying after 2 seconds. Reason {}", positionEntity.getCurrencyPair(), e.getMessage());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }
            }
        }

        messagingService.postSellOrder(MessagingPlatform.ALL, soldPosition);

        // A stop-loss timeout is cached only when a timeout is configured and one of the sell
        // strategies is named STOPLOSS.
        if (strategyReader.stopLossTimeout(tradingFile, soldPosition.getCurrencyPair(), positionEntity.getBoughtTimes()) != 0)
            if (soldPosition.getSellStrategies().size() > 0)
                if (soldPosition.getSellStrategies().stream().anyMatch(e -> e.getName().equals("STOPLOSS")))
                    evmeRoService.setStopLossTimeOutCache(tradingFile, soldPosition.getCurrencyPair(), positionEntity.getBoughtTimes());


        // The sell order history is written only for a full sell (sold amount at least the
        // position amount) or an eq sell.
        if (totalSoldAmount >= positionEntity.getTotalAmount() || eqSell) {
            repositoryService.saveOrderHistory(orderResult, OrderHistoryType.SELL, soldPosition.getCurrencyPair(), tradingFile.equals(TradingFile.DCA), PTOrderTypeOrTime.IOC);
        }

        // The strategy lists are cleared before logging, so the returned entity comes back without
        // them.
        try {
            soldPosition.getSellStrategies().clear();
            soldPosition.getBuyStrategies().clear();
            log.info("SELLLOG: {}", GsonHolder.gson().toJson(soldPosition));
        } catch (Exception e) {
            log.info("SELLLOG Floating Point: {}", GsonHolder.gson().toJson(soldPosition));
        }

        Util.logSettings(orderResult.getOrderNumber());
        return soldPosition;
    }

    /**
     * Synchronized so that two buys for the same order number cannot both pass the duplicate check
     * and be saved twice.
     */
    public synchronized void logBuy(String type, PositionHistoryEntity positionEntity, LocalDateTime localDateTime) {
        PositionHistoryEntity alreadySavedHistory = repositoryService.getPositionByBuyOrderNumber(positionEntity.getLastBuyOrderNumber());
        if (alreadySavedHistory != null)
            return;

        // The first and last bought dates are both set to this time, so a saved buy record covers
        // one buy.
        positionEntity.setFirstBoughtDate(localDateTime);
        positionEntity.setLastBoughtDate(localDateTime);
        positionEntity.setType(type);
        positionEntity.setShorting(EvmeRoService.isShorting());
        positionEntity.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());

        if (appPropertiesUtil.isDisplayAdvancedStats() && StaticUtil.currentTrendData != null) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "ACTIVE-CONFIG: " + ConfigApi.getSelectedConfig());
            strategyDataEntity.setMainStrategy(true);
            strategyDataEntity.setCurrentValue(0d);
            positionEntity.getBuyStrategies().add(0, strategyDataEntity);
        }

        // Same retry rule as for sells: up to seven tries, 2 s apart. A final failure is only
        // logged.
        int retry = 0;
        while (retry++ <= 5) {
            try {
                repositoryService.savePositionHistory("logBuy", PositionHistoryType.BUY_HISTORY, positionEntity);
                break;
            } catch (Exception e) {
                log.error("{} buy log save failed, retrying after 2 seconds. Reason {}", positionEntity.getCurrencyPair(), e.getMessage());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

}
