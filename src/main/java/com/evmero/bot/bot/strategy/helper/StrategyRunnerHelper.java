/*
 * Provides the shared decision and bookkeeping helpers that buy and sell strategy runners call on
 * each pass for every pair. Configuration comes from StrategyReader, and balances, tickers and
 * exchange orders come from EvmeRoService. Positions, histories and pending orders are persisted
 * through RepositoryService. Stop-loss, trailing stop-loss, take-profit and take-profit-safety
 * checks keep per-pair state in static EvmeRoService caches that expire five minutes after the
 * last access, and can place or move a stop order on the exchange through setExchangeOrder. A
 * static map of timed blocks, keyed by pair or by tagged keys, gates trading across every user of
 * the class. Instance maps track which pairs hold a DCA slot and when the bought-date repair may
 * run again.
 */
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
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.entities.QuickSaveEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogStrategies;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.MissedTrade;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.models.StoplossData;
import com.evmero.bot.models.TakeProfitData;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.strategyrunner.AbstractBuyStrategyRunner;
import com.evmero.bot.strategyrunner.StrategiesLoopRunner;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ExceptionsUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.SOMTriggerAction;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.BigDecimalUtil;
import com.google.gson.JsonObject;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.ta4j.core.num.NaN;

@Component
@RequiredArgsConstructor
public class StrategyRunnerHelper {

    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    /**
     * Zone id used to build the UTC clock that shouldCreatePendingOrder compares against the
     * bought date.
     */
    private static final String UTC = "UTC";

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    /**
     * Left non-final so setStrategyCalculations can swap the evaluator used by every formula check
     * in this class.
     */
    private StrategyCalculations strategyCalculations;
    private final MessagingService messagingService;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    /**
     * Static, so the "last DCA enabled coins" log line prints once per JVM even if several helper
     * instances exist.
     */
    private static boolean dcaEnabledCoinsMessagePrinted = false;
    /**
     * Maps each pair that holds a DCA slot to the last time it was seen as DCA-enabled.
     * maxDcaPairs refreshes the time, handleMaxDcaPairs evicts entries unseen for two minutes, and
     * the key set is persisted as the DCA_ENABLED_COINS setting.
     */
    private Map<String, LocalDateTime> dcaEnabledCoins = new HashMap<>();
    /**
     * Per-pair throttle for checkToFixDate, holding when the next repository lookup may run and
     * the last bought date found for the pair.
     */
    private Map<String, FixedDateData> nextReadAllowed = new ConcurrentHashMap<>();

    /**
     * Field-injected instead of passed to the constructor; processManualTrades uses it to log
     * imported buys and sells.
     */
    @Autowired
    private ActionService actionService;

    /**
     * A pair placed here makes the next getDCABackupMonitoringData call return a fresh empty
     * position instead of the stored DCA backup; the entry is removed on that read, so the reset
     * applies once.
     */
    private static Map<String, Boolean> resetDCAMap = new ConcurrentHashMap<>();
    /**
     * Timed blocks shared by all instances. Keys are either plain pairs or tags such as "-LIQ",
     * "-REV", "-TCV", "-buyaction" and "-sellaction" suffixes or HICCUP, and each value carries a
     * blockedUntil epoch-seconds value and the id of the owner that set it.
     */
    private static Map<String, BlockedCurrency> blockedCurrencyPairs = new ConcurrentHashMap<>();

    /**
     * Besides storing the collaborators, the constructor blocks every pair that still has order
     * history in BUYPROCESSING or SELLPROCESSING state. Those pairs start out blocked until
     * block() replaces the entry or clearBlockedPairs() empties the map.
     */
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

        // Both processing states are merged into one list so a single loop blocks them. The
        // repository's returned list is appended to directly.
        List<OrderHistoryEntity> historyEntities = repositoryService.getAllOrderHistoryProcessing("BUYPROCESSING");
        historyEntities.addAll(repositoryService.getAllOrderHistoryProcessing("SELLPROCESSING"));
        historyEntities.forEach(e -> {
            blockedCurrencyPairs.put(e.getCurrencyPair(), new BlockedCurrency(e.getCurrencyPair(), Integer.MAX_VALUE));
        });
    }

    /**
     * Passing null means a numeric dca_enabled trigger can only be checked against a live
     * position's stored profit.
     */
    public BooleanState getDCAEnabled(String currencyPair) {
        return getDCAEnabled(currencyPair, null);
    }

    /**
     * Decides in stages. UNKNOWN is returned when the balance entry is missing or its dust state
     * is unknown. DISABLED is returned for dust or a zero available amount. After that, a "true"
     * setting enables DCA, and a non-zero number acts as a profit trigger that is checked through
     * strategyCalculations.enterBuyTrade. Any other value disables it.
     */
    public BooleanState getDCAEnabled(String currencyPair, Double profitPercentage) {
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
        // Checked before the dust test so an unloaded balance reports UNKNOWN rather than
        // DISABLED.
        if (balance == null || balance.getDust().equals(DustState.UNKNOWN)) return BooleanState.UNKNOWN;
        boolean allEnabled;

        if (balance.getDust().equals(DustState.TRUE) || balance.getAvailable().doubleValue() == 0d)
            return BooleanState.DISABLED;

        String dcaEnabledString = strategyReader.dcaEnabledValue(currencyPair);
        // Boolean.parseBoolean gives true only for "true", ignoring case. A numeric setting such
        // as "-3" parses as false here and is handled by the trigger branch below.
        allEnabled = Boolean.parseBoolean(dcaEnabledString);

        // The value "0" and any text that is neither "true" nor a number leave allEnabled false,
        // so the method ends with DISABLED.
        if (!allEnabled && NumberUtils.isParsable(dcaEnabledString) && NumberUtils.toDouble(dcaEnabledString) != 0) {
            double trigger = NumberUtils.toDouble(dcaEnabledString);
            PositionEntity positionEntity = getCurrentDCAOrNormalMonitoringData(currencyPair);
            // With no DCA or PAIRS memory position and no caller-supplied profit, there is nothing
            // to compare the trigger against.
            if (positionEntity == null && profitPercentage == null)
                return BooleanState.UNKNOWN;

            // A live position's profit takes precedence over the profitPercentage argument.
            profitPercentage = positionEntity != null ? positionEntity.getProfit() : profitPercentage;
            PositionEntity dcaPositionEntity = getLastDCAMonitoringData(currencyPair);

            boolean isDCATriggered = strategyCalculations.enterBuyTrade(profitPercentage, trigger, 0d, StrategyDirection.DEFAULT, false).getBoolean();
            // Once the DCA backup shows at least one DCA buy, DCA stays enabled even if profit has
            // since moved back above the trigger.
            boolean hasAlreadyDcad = dcaPositionEntity != null && dcaPositionEntity.getBoughtTimes() > 0;

            if (isDCATriggered || hasAlreadyDcad)
                allEnabled = true;
        }

        return allEnabled ? BooleanState.ENABLED : BooleanState.DISABLED;
    }

    /**
     * Work balance is the market balance minus the configured keep balance and minus the margin
     * tied up in NORMAL reversal positions. Example: a balance of 1000, keep 200, and one reversal
     * with soldValue 300 at leverage 3 gives 1000 - 200 - 100 = 700. A negative result is clamped
     * to 0.
     */
    public double getWorkBalance(TradingFile strategy) {
        double balance = evmeRoService.getBalanceForActiveMarket();
        double keepBalance = strategyReader.getKeepBalance(strategy, balance);
        double reversalBalance = repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getType().equals(ReversalPositionType.NORMAL))
                .mapToDouble(e -> e.getSoldValue()/e.getLeverage().max(BigDecimal.ONE).doubleValue()).sum();

        double workBalance = balance - keepBalance - reversalBalance;

        return Math.max(workBalance, 0);
    }

    /**
     * Returns true once the configured wait time in minutes has elapsed since boughtDate, which is
     * compared as UTC. Example: a wait of 30 with boughtDate 10:00 and current UTC time 10:31
     * gives an offset time of 10:01, which is after 10:00, so the result is true. A wait of 0 or a
     * null date gives false.
     */
    public boolean shouldCreatePendingOrder(TradingFile tradingFile, String currencyPair, LocalDateTime boughtDate) {
        int waitTime = strategyReader.pendingOrderWaitTime(tradingFile, currencyPair);

        if (waitTime > 0 && boughtDate != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of(UTC)));
            cal.add(Calendar.MINUTE, -waitTime);
            LocalDateTime currentTimeOffset = LocalDateTime.ofInstant(cal.toInstant(), ZoneId.of(UTC));

            boolean result = currentTimeOffset.isAfter(boughtDate);
            // The log line is suppressed on leverage exchanges, where this check runs for every
            // pass.
            if (result && !EvmeRoService.isLeverageExchange())
                log.info("Create Pending Order! --> CurrencyPair {} , CurrentTimeOffset {} boughtDate {}", currencyPair, currentTimeOffset, boughtDate);
            return result;
        }

        return false;
    }

    /**
     * The configured trigger is compared directly with profit, so a drop trigger is expected to be
     * negative. Example: a trigger of -5 with profit -6 gives true, and profit -4 gives false. A
     * trigger of 0 disables the check.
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
        // Uses the minimum-listed-days property; isBlacklistedCurrencyPairMax below runs the same
        // check against the maximum property.
        return evmeRoService.isBlacklistedCurrencyPairs(currencyPair, ConfigProperty.PAIR_MIN_LISTED_DAYS);
    }

    public BlacklistState isBlacklistedCurrencyPairMax(String currencyPair) {
        return evmeRoService.isBlacklistedCurrencyPairs(currencyPair, ConfigProperty.PAIR_MAX_LISTED_DAYS);
    }

    /**
     * With PAIR_EXPIRES_AFTER_DAYS at 0 the check is off. Otherwise the pair is blacklisted when
     * its ticker's expiration date is no more than that many days away. Example: 3 days is 259200
     * seconds, so an expiration 2 days out is BLACKLISTED. A ticker must exist for the pair.
     */
    public BlacklistState isExpiringSoon(String currencyPair) {
        int expiresAfterDays = NumberUtils.toInt(ConfigProperty.PAIR_EXPIRES_AFTER_DAYS.convert(TradingFile.PAIRS));
        if (expiresAfterDays == 0)
            return BlacklistState.GOOD;

        long expirationDate = evmeRoService.getTickers().get(currencyPair).getExpirationDate();
        long diff = expirationDate - Util.getDateTimeSeconds();
        return diff > TimeUnit.DAYS.toSeconds(expiresAfterDays) ? BlacklistState.GOOD : BlacklistState.BLACKLISTED;
    }

    public BlacklistState isUnderlyingTypeAllowed(String currencyPair) {
        // The underlying-type filter applies to a single exchange constant; on every other active
        // exchange the pair passes.
        if (!Exchanges.BINANCEFUTURES.equals(EvmeRoService.getActiveExchange()))
            return BlacklistState.GOOD;

        String allowedUnderlyingTypes = ConfigProperty.ALLOWED_UNDERLYING_TYPE.convert(TradingFile.PAIRS);

        Map<String, Ticker> tickerMap = evmeRoService.getTickers();
        // A missing ticker map or ticker yields a null underlying type. That null is passed to
        // UnderlyingTypeFilter with the true flag, which decides whether an unknown type is
        // allowed.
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
        // Pairs absent from the 24h volume map report 0 base volume.
        return volume != null ? volume.getBaseVolume().doubleValue() : 0d;
    }

    /**
     * Instance wrapper that reads the global shorting and auto-leverage flags, applies no
     * slippage, and returns only the profit half of the pair.
     */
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
     * Returns a pair of (price after slippage, profit percentage). Profit is (price/avg - 1) * 100
     * minus the fee percentage, sign-flipped for shorts, then multiplied by leverage unless
     * auto-leverage is on. Long example: avg 100, price 110, fee 0.2 gives 9.8, and at leverage 5
     * gives 49. Short example: avg 100, price 90 gives -10, plus 0.2 gives -9.8, negated to 9.8.
     */
    public static Pair<Double, Double> calculateProfit(double avgPrice, double price, double calculatedFees, double leverage, boolean shorting, boolean autoLeverage, double slippage) {
        // A zero or negative average price returns (0, 0) rather than dividing by it.
        if (avgPrice <= 0d) {
            return new ImmutablePair<>(0d, 0d);
        }

        // Slippage always moves the price against the position. Example: 1% turns a long's price
        // of 110 into 108.9 and a short's price of 90 into 90.9.
        if (slippage > 0) {
            double multiplier = 1d;
            if (shorting) {
                multiplier += (slippage / 100d);
            } else {
                multiplier -= (slippage / 100d);
            }
            price *= multiplier;
        }

        double profit = (price / avgPrice - 1d) * 100d;

        if (shorting) {
            // Adding the fee before negating means the fee also lowers a short's profit. Example:
            // a raw -10 becomes -9.8 and then 9.8 rather than 10.2.
            profit += calculatedFees;
            profit *= -1;
        } else {
            profit -= calculatedFees;
        }

        // Under auto-leverage the result stays unscaled. A leverage of 0 or below also leaves it
        // unscaled.
        if (leverage > 0 && !autoLeverage) {
            profit *= leverage;
        }

        return new ImmutablePair<>(price, profit);
    }

    public PositionHistoryEntity logSell(ILogSellPosition positionEntity, TradingFile tradingFile, OrderResult orderResult, double balanceBeforeSell, double tcvBeforeSell, boolean eqSell) {
        return logSell(positionEntity, tradingFile, orderResult, balanceBeforeSell, tcvBeforeSell, Util.getDateTime(), eqSell);
    }

    /**
     * Builds, saves and announces the sell history for a filled close order. The sell is keyed by
     * the order number, so a repeated call returns the already saved record without saving or
     * messaging again. Realised profit comes from the fills and replaces the monitored profit when
     * the two disagree. The full order history is written only when the whole position was sold or
     * eqSell is set.
     */
    public PositionHistoryEntity logSell(ILogSellPosition positionEntity, TradingFile tradingFile, OrderResult orderResult, double balanceBeforeSell, double tcvBeforeSell, LocalDateTime soldTime, boolean eqSell) {
        PositionHistoryEntity alreadySavedHistory = repositoryService.getPositionBySoldOrderNumber(orderResult.getOrderNumber());
        if (alreadySavedHistory != null)
            return alreadySavedHistory;

        double totalSoldAmount = 0;

        // Sold amount is the sum of all fills. An order with no resulting trades gives 0 and never
        // counts as a full close below.
        for (TradeHistory history : orderResult.getResultingTrades()) {
            totalSoldAmount += history.getAmount().doubleValue();
        }

        double avgPrice = StaticUtil.calculateAveragePrice(orderResult).doubleValue();

        // An order result without priced fills averages to 0; the position's current price stands
        // in as the sell price.
        if (avgPrice == 0d) {
            avgPrice = positionEntity.getCurrentPrice();
        }

        // The active-config marker is inserted at index 0 of the position's own sell-strategy
        // list, so it is listed first in the sell history and message.
        if (appPropertiesUtil.isDisplayAdvancedStats() && StaticUtil.currentTrendData != null) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "ACTIVE-CONFIG: " + ConfigApi.getSelectedConfig());
            strategyDataEntity.setMainStrategy(true);
            strategyDataEntity.setCurrentValue(0d);
            positionEntity.getSellStrategies().add(0, strategyDataEntity);
        }

        // Monitored profit prefers the order-book profit when it is non-zero and falls back to the
        // plain profit.
        double profitPercentage = DoubleUtil.fixDoubleValue(positionEntity.getOrderbookProfit() != 0d ? positionEntity.getOrderbookProfit() : positionEntity.getProfit());
        double orderBookProfit = DoubleUtil.fixDoubleValue(positionEntity.getOrderbookProfit());
        // Profit recomputed from the actual fill price, fee and leverage, using the global
        // shorting and auto-leverage flags.
        double newPercentage = calculateProfit(positionEntity.getAvgPrice(), avgPrice, positionEntity.getFee(), positionEntity.getLeverage().doubleValue());

        // Under auto-leverage the stored profit is unscaled, so the gap is scaled by leverage
        // before the 0.1 test. Example: a raw gap of 0.03 at leverage 5 becomes 0.15, and the
        // fill-based value wins.
        double diff = Math.abs(newPercentage - profitPercentage);
        if (EvmeRoService.isAutoLeverageCalculation()) {
            diff *= positionEntity.getLeverage().doubleValue();
        }

        // The fill-based profit replaces the monitored one when they differ by more than 0.1 or
        // have opposite signs. Example: stored 2.00 against actual 1.85 is replaced. Stored 0.02
        // against actual -0.03 is also replaced despite the small gap. When replaced, order-book
        // profit is zeroed because it no longer matches.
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

        // Conversion factors are copied from the position. When its negative factor is 0, both
        // come from the current ticker instead, and stay 0 when no ticker exists.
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

        // Up to six attempts, two seconds apart: the post-increment test passes for retry values 0
        // through 5. If all attempts fail, the method continues and the message below is still
        // sent for an unsaved record.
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

        // The stop-loss timeout cache is set only when a timeout is configured and a sell strategy
        // is named exactly "STOPLOSS". A "TRAILING STOPLOSS" entry does not match this equality
        // test.
        if (strategyReader.stopLossTimeout(tradingFile, soldPosition.getCurrencyPair(), positionEntity.getBoughtTimes()) != 0)
            if (soldPosition.getSellStrategies().size() > 0)
                if (soldPosition.getSellStrategies().stream().anyMatch(e -> e.getName().equals("STOPLOSS")))
                    evmeRoService.setStopLossTimeOutCache(tradingFile, soldPosition.getCurrencyPair(), positionEntity.getBoughtTimes());


        // Partial sells such as scale-outs skip the order-history record unless they are equalize
        // sells.
        if (totalSoldAmount >= positionEntity.getTotalAmount() || eqSell) {
            repositoryService.saveOrderHistory(orderResult, OrderHistoryType.SELL, soldPosition.getCurrencyPair(), tradingFile.equals(TradingFile.DCA), PTOrderTypeOrTime.IOC);
        }

        try {
            // Strategy lists are emptied only after saving and messaging, keeping the SELLLOG JSON
            // short. The catch retries the serialization once after a failure.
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
     * Synchronized so two threads cannot both pass the duplicate check for the same buy order
     * number and save it twice. The first and last bought dates are both set to the given time,
     * and the shorting and auto-leverage flags are stamped from the current global settings.
     */
    public synchronized void logBuy(String type, PositionHistoryEntity positionEntity, LocalDateTime localDateTime) {
        PositionHistoryEntity alreadySavedHistory = repositoryService.getPositionByBuyOrderNumber(positionEntity.getLastBuyOrderNumber());
        if (alreadySavedHistory != null)
            return;

        positionEntity.setFirstBoughtDate(localDateTime);
        positionEntity.setLastBoughtDate(localDateTime);
        positionEntity.setType(type);
        positionEntity.setShorting(EvmeRoService.isShorting());
        positionEntity.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());

        // Places the active-config marker first in the buy strategies, mirroring logSell.
        if (appPropertiesUtil.isDisplayAdvancedStats() && StaticUtil.currentTrendData != null) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "ACTIVE-CONFIG: " + ConfigApi.getSelectedConfig());
            strategyDataEntity.setMainStrategy(true);
            strategyDataEntity.setCurrentValue(0d);
            positionEntity.getBuyStrategies().add(0, strategyDataEntity);
        }

        // Same six-attempt, two-second retry as logSell. After the last failure the buy log is
        // dropped silently apart from the error lines.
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

    /**
     * Loads the memory position for the log type and falls back to a stored record when none is in
     * memory. RESERVED, BUYPROCESSING and SELLPROCESSING return the loaded entity itself, stamped
     * with pair and log type; the two processing types may return null. Every other type returns a
     * fresh PositionEntity carrying only the fields copied below, so callers never mutate the
     * stored record.
     */
    public PositionEntity getStoredMonitoringData(MemoryPositionLogType memoryPositionLogType, String currencyPair) {
        PositionEntity positionEntity = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(memoryPositionLogType, currencyPair);
        if (positionEntity == null) {
            if (memoryPositionLogType.equals(MemoryPositionLogType.DCA)) {
                positionEntity = getDCABackupMonitoringData(currencyPair, false);
            } else if (memoryPositionLogType.equals(MemoryPositionLogType.PAIRS)) {
                positionEntity = getPAIRSBackupMonitoringData(currencyPair);
            } else if (memoryPositionLogType.equals(MemoryPositionLogType.RESERVED)) {
                positionEntity = getReservedMonitoringData(currencyPair);
                // getReservedMonitoringData never returns null, so the flag can be set without a
                // check. It marks the fallback as not coming from memory.
                positionEntity.setInMemory(false);
            } else if (memoryPositionLogType.equals(MemoryPositionLogType.BUYPROCESSING)) {
                positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.BUYPROCESSING, currencyPair);
            } else if (memoryPositionLogType.equals(MemoryPositionLogType.SELLPROCESSING)) {
                positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.SELLPROCESSING, currencyPair);
            } else {
                // Types without a fallback get a blank entity. Its null pair is then copied into
                // the returned position.
                positionEntity = new PositionEntity();
            }
        }

        if (memoryPositionLogType.equals(MemoryPositionLogType.RESERVED) ||
                memoryPositionLogType.equals(MemoryPositionLogType.BUYPROCESSING) ||
                memoryPositionLogType.equals(MemoryPositionLogType.SELLPROCESSING)) {
            if (positionEntity != null) {
                positionEntity.setCurrencyPair(currencyPair);
                // Relies on PositionLogType having constants with the same names as these three
                // memory log types; valueOf throws otherwise.
                positionEntity.setLogType(PositionLogType.valueOf(memoryPositionLogType.name()));
                positionEntity.setMemoryPositionLogType(memoryPositionLogType);
            }
            return positionEntity;
        } else {

            // Copies only the level, scale-out, amount, date, conversion, equalize and
            // take-profit-safety fields. Prices, profit and strategy lists start empty on the
            // returned object.
            PositionEntity newPositionentity = new PositionEntity();
            newPositionentity.setMemoryPositionLogType(memoryPositionLogType);
            newPositionentity.setCurrencyPair(positionEntity.getCurrencyPair());
            newPositionentity.setBoughtTimes(positionEntity.getBoughtTimes());
            newPositionentity.setBuyStrategyLevel(positionEntity.getBuyStrategyLevel());
            newPositionentity.setBuyStrategyLevelValidUntil(positionEntity.getBuyStrategyLevelValidUntil());
            newPositionentity.setBuyStrategyLevelTriggeredAt(positionEntity.getBuyStrategyLevelTriggeredAt());
            newPositionentity.setBuyStrategyLevelPriceMap(positionEntity.getBuyStrategyLevelPriceMap());
            newPositionentity.setSellStrategyLevel(positionEntity.getSellStrategyLevel());
            newPositionentity.setSellStrategyLevelValidUntil(positionEntity.getSellStrategyLevelValidUntil());
            newPositionentity.setSellStrategyLevelTriggeredAt(positionEntity.getSellStrategyLevelTriggeredAt());
            newPositionentity.setSellStrategyLevelPriceMap(positionEntity.getSellStrategyLevelPriceMap());
            newPositionentity.setScaleoutTimes(positionEntity.getScaleoutTimes());
            newPositionentity.setSlScaleoutTimes(positionEntity.getSlScaleoutTimes());
            newPositionentity.setOriginalAmount(positionEntity.getOriginalAmount());
            newPositionentity.setSlOriginalAmount(positionEntity.getSlOriginalAmount());
            // Older records without a first bought date use the last bought date instead.
            if (positionEntity.getFirstBoughtDate() == null) {
                newPositionentity.setFirstBoughtDate(positionEntity.getLastBoughtDate());
            } else {
                newPositionentity.setFirstBoughtDate(positionEntity.getFirstBoughtDate());
            }
            newPositionentity.setLastBuyOrderNumber(positionEntity.getLastBuyOrderNumber());
            newPositionentity.setPercChange(positionEntity.getPercChange());
            // Order-book profit is always reset, so a stale value never feeds logSell's profit
            // choice.
            newPositionentity.setOrderbookProfit(0.0);
            newPositionentity.setPositiveConversionFactor(positionEntity.getPositiveConversionFactor());
            newPositionentity.setNegativeConversionFactor(positionEntity.getNegativeConversionFactor());
            newPositionentity.setEqOrder(positionEntity.getEqOrder());
            newPositionentity.setEqRecalculated(positionEntity.isEqRecalculated());
            newPositionentity.setTpsArmed(positionEntity.isTpsArmed());
            newPositionentity.setTpsArmValue(positionEntity.getTpsArmValue());

            // Cross-checks the DCA buy count against the QuickSave record keyed "DCATIMES"+pair,
            // skipping pairs with an order result still pending in orderResultDataMap. A stored
            // count that differs wins and overwrites the copy's bought times. When nothing is
            // stored, the current count is saved. The stored value must parse as an int.
            if (memoryPositionLogType.equals(MemoryPositionLogType.DCA) && !StaticUtil.orderResultDataMap.containsKey(currencyPair)) {
                QuickSaveEntity quickSaveEntity = repositoryService.getQuickSaveDataByNameAndKey("DCATIMES" + positionEntity.getCurrencyPair());
                if (quickSaveEntity != null && StringUtils.isNotBlank(quickSaveEntity.getValue())) {
                    int storedBuyTimes = Integer.parseInt(quickSaveEntity.getValue());
                    if (storedBuyTimes != positionEntity.getBoughtTimes()) {
                        log.info("{} - DCA buy times mismatch. Fixing now. Stored {} - Memory {}", currencyPair, storedBuyTimes, positionEntity.getBoughtTimes());
                        newPositionentity.setBoughtTimes(storedBuyTimes);
                    }
                } else {
                    log.info("{} - Storing new DCA times Data - bought times {}", currencyPair, positionEntity.getBoughtTimes());
                    QuickSaveEntity quickSaveDCATimes = new QuickSaveEntity();
                    quickSaveDCATimes.setDkey("DCATIMES" + positionEntity.getCurrencyPair());
                    quickSaveDCATimes.setValue("" + positionEntity.getBoughtTimes());
                    repositoryService.saveQuickSaveData(quickSaveDCATimes);
                }
            }

            return newPositionentity;
        }
    }

    public PositionEntity getLastDCAMonitoringData(String currencyPair) {
        // May return null; getDCAEnabled uses that to tell whether any DCA buy ever happened.
        return repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
    }


    /**
     * Prefers the DCA memory position, then PAIRS, and returns null when neither exists.
     */
    public PositionEntity getCurrentDCAOrNormalMonitoringData(String currencyPair) {
        PositionEntity positionEntity = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.DCA, currencyPair);
        if (positionEntity == null) {
            positionEntity = getCurrentNormalMonitoringData(currencyPair);
        }
        return positionEntity;
    }

    private PositionEntity getCurrentNormalMonitoringData(String currencyPair) {
        return repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.PAIRS, currencyPair);
    }

    public PositionEntity getPAIRSBackupMonitoringData(String currencyPair) {
        PositionEntity positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.PAIRSBACKUP, currencyPair);
        if (positionEntity == null) {
            positionEntity = new PositionEntity();
        }
        return positionEntity;
    }

    /**
     * Never returns null. A pair flagged in resetDCAMap gets a fresh entity once and the flag is
     * cleared. With returnClone, a serialized deep copy is returned with id 0, detached from the
     * loaded entity.
     */
    public PositionEntity getDCABackupMonitoringData(String currencyPair, boolean returnClone) {
        PositionEntity positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
        if (positionEntity == null || resetDCAMap.get(currencyPair) != null) {
            positionEntity = new PositionEntity();
        }
        if (resetDCAMap.get(currencyPair) != null) {
            resetDCAMap.remove(currencyPair);
        }
        if (returnClone) {
            positionEntity = SerializationUtils.clone(positionEntity);
            positionEntity.setId(0);
        }
        return positionEntity;
    }

    public PositionEntity getReservedMonitoringData(String currencyPair) {
        PositionEntity positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.RESERVED, currencyPair);
        if (positionEntity == null) {
            positionEntity = new PositionEntity();
        }
        return positionEntity;
    }

    /**
     * Wipes every stored trace of a pair after it is closed: DCA and PAIRS memory positions and
     * backups, drawdown stats, cached trade history on leverage exchanges, and its DCA slot. With
     * clearPendingOrders on a leverage exchange it also cancels pending stop, take-profit-safety
     * and pending-sell orders. Liquidation and pass counters are cleared last.
     */
    public void removeStoredData(String currencyPair, boolean clearPendingOrders) {
        repositoryService.deleteMemoryPosition(MemoryPositionLogType.DCA, currencyPair);
        // saveOrDelete with a null entity removes the backup row.
        repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, null);

        repositoryService.deleteMemoryPosition(MemoryPositionLogType.PAIRS, currencyPair);
        repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, currencyPair, null);

        repositoryService.removeStatsDDByCurrencyPair(currencyPair);

        if (EvmeRoService.isLeverageExchange()) {
            repositoryService.deleteAllCachedTradehistoryForCurrencyPair(currencyPair);
        }
        clearMaxDcaPair(currencyPair);

        if(clearPendingOrders && EvmeRoService.isLeverageExchange()) {
            // skipDelay false means each pending order is cancelled only when its
            // LogUtil.cachedAction key with the value 30 allows it. Repeated calls therefore do
            // not flood the exchange with cancels.
            clearTSLTPSPendingData(currencyPair, "TSL", false);
            clearTSLTPSPendingData(currencyPair, "SL", false);
            clearTSLTPSPendingData(currencyPair, "TPS", false);
            clearTSLTPSPendingData(currencyPair, "pending_sell", false);
            // Unless unknown stop orders are configured to be kept, any remaining STOP_MARKET
            // orders for the pair are cancelled as well.
            if(!getStrategyReader().keepUnknownStopOrders()) {
                clearRogueStopMarketOrders(currencyPair);
            }


        }

        // Both maps are static and shared. Clearing the pass count makes trailing stop and
        // take-profit safety wait three passes again for the next position.
        StaticUtil.liquidationMap.remove(currencyPair);
        StaticUtil.totalPositionPassesMap.remove(currencyPair);
    }

    /**
     * Cancels each stored pending order of the given type ("TSL", "SL", "TPS" or "pending_sell").
     * The side is ASK for longs and BID for shorts. The database record is deleted only when the
     * exchange reports success == 1, so a failed cancel is retried on a later call.
     */
    public void clearTSLTPSPendingData(String currencyPair, String type, boolean skipDelay) {
        List<PendingOrderHistoryEntity> pendingOrderHistoryList = repositoryService.getAllTSLTPPendingHistoryData(currencyPair, type);
        for (PendingOrderHistoryEntity pendingOrderHistoryEntity : pendingOrderHistoryList) {
            // skipDelay bypasses the per-order cachedAction throttle; the stop-loss checks use it
            // when a trigger becomes 0.
            if (skipDelay || LogUtil.cachedAction(currencyPair + type + pendingOrderHistoryEntity.getOrderNumber(), 30)) {
                //Cancel the pending order
                GenericOrderType orderType = GenericOrderType.ASK;
                if(EvmeRoService.isShorting()) {
                    orderType = GenericOrderType.BID;
                }
                CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), false, orderType, true, false);
                if (result.getSuccess() == 1) {
                    repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                }
            }
        }
    }

    /**
     * Cancels cached open orders whose exchange type is STOP_MARKET, ignoring case, whether or not
     * they have a pending-history record. Results are not checked and no records are removed.
     */
    private void clearRogueStopMarketOrders(String currencyPair) {
        Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getCachedOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
        List<OpenOrder> openOrders = openOrdersMap.get(currencyPair);
        if(openOrders != null) {
            for (OpenOrder openOrder : openOrders) {
                if (StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "STOP_MARKET") && !StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "STOP")) {
                    GenericOrderType orderType = GenericOrderType.ASK;
                    if (EvmeRoService.isShorting()) {
                        orderType = GenericOrderType.BID;
                    }
                    evmeRoService.cancelOrder(currencyPair, openOrder.getOrderNumber(), false, orderType, true, false);
                }
            }
        }
    }

    /**
     * Returns the live static map; putting a pair into it forces the next DCA backup read to start
     * from an empty position.
     */
    public Map<String, Boolean> getResetDCAMap() {
        return resetDCAMap;
    }

    /**
     * Counts currently held coins that occupy a trading slot. When the service has been up over a
     * minute but has no tickers and trading is not already blocked, it treats that as an API
     * hiccup. In that case it blocks HICCUP for 60, reinitialises the service, disables trading
     * for 120 seconds, resets pass counting and returns 1000 instead of a count.
     */
    public int getTotalTradingPairs() {
        String activeMarket = EvmeRoService.getActiveMarket();
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        Map<String, Ticker> tickers = evmeRoService.getTickers();

        if (evmeRoService.getUpTime().plusMinutes(1).isBefore(Util.getDateTime()) && tickers.keySet().size() == 0 && !EvmeRoService.isTradingBlocked()) {
            LogUtil.cachedLog("hiccup", "Hiccup", 3, log);
            block(new BlockedCurrency("HICCUP", 60));
            evmeRoService.initService(false);
            StaticUtil.lastTradingDisabledDueToApi = Util.getDateTimeSeconds() + 120;
            StaticUtil.totalPositionPasses = 0;
            return 1000;
        }

        // A coin counts only when it is not the active market or USDT, has positive available and
        // BTC value, is not dust, is not hidden, and has a ticker for the active-market pair.
        int total = (int) completeBalanceResult
                .entrySet().stream()
                .filter(e -> !e.getKey().equals(activeMarket))
                .filter(e -> !e.getKey().equals("USDT"))
                .filter(e -> e.getValue().getAvailable().doubleValue() > 0)
                .filter(e -> e.getValue().getBtcValue().doubleValue() > 0)
                .filter(e -> !e.getValue().getDust().equals(DustState.TRUE))
                .filter(e -> !strategyReader.pairHidden(Util.createCurrencyPair(activeMarket, e.getKey())))
                .filter(e -> tickers.get(Util.createCurrencyPair(activeMarket, e.getKey())) != null)
                .count();

        boolean includePending = strategyReader.maxTradingPairsIncludePending();
        if (includePending) {
            // With pending included, each distinct pair with a pending position adds one slot,
            // however many pending rows it has.
            total += repositoryService.getAllPendingPositions().stream().map(PendingPositionEntity::getCurrencyPair).collect(Collectors.toSet()).size();
        }

        return total;
    }

    /**
     * Returns the number of held slots that are not "safe". A pair is safe when its profit exceeds
     * a non-zero ignoreProfit, when (with ignoreArmed) its take-profit safety is armed, or when a
     * trailing stop with an arm trigger was checked within the last five minutes. Returns 0 when
     * softCap is 0 or both ignore options are off. Example: five held pairs with two armed gives
     * 3.
     */
    public int getTotalTradingPairsSoftCap(int softCap, boolean ignoreArmed, double ignoreProfit) {
        if (softCap == 0 || (!ignoreArmed && !(ignoreProfit != 0))) {
            return 0;
        } else {
            Set<String> pairsToIgnore = new HashSet<>();
            List<PositionEntity> positionEntities = new ArrayList<>(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS));
            for (PositionEntity positionEntity : positionEntities) {
                if (ignoreProfit != 0 && positionEntity.getProfit() > ignoreProfit) {
                    pairsToIgnore.add(positionEntity.getCurrencyPair());
                }

                if (ignoreArmed) {
                    TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                    if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }

                    TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                    // lastTrailingStoplossAccess is pushed five minutes ahead on every
                    // trailing-stop check, so a time after now means the data is still live.
                    if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }
                }
            }

            List<PositionEntity> dcaPositionEntities = new ArrayList<>(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));
            for (PositionEntity positionEntity : dcaPositionEntities) {
                if (ignoreProfit != 0 && positionEntity.getProfit() > ignoreProfit) {
                    pairsToIgnore.add(positionEntity.getCurrencyPair());
                }

                if (ignoreArmed) {
                    TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                    if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }

                    TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                    if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }
                }
            }

            String activeMarket = EvmeRoService.getActiveMarket();
            // The ignore set holds full pair names, so each balance currency is turned into a pair
            // with the active market before the lookup.
            int total = (int) countTradingPairs()
                    .filter(e -> !pairsToIgnore.contains(Util.createCurrencyPair(activeMarket, e.getKey())))
                    .count();

            boolean includePending = strategyReader.maxTradingPairsIncludePending();
            if (includePending) {
                total += repositoryService.getAllPendingPositions().stream().map(PendingPositionEntity::getCurrencyPair).collect(Collectors.toSet()).size();
            }

            return total;
        }
    }

    /**
     * Counts the DCA positions that hold a DCA slot and are safe by the same profit and armed
     * rules as the soft cap. handleMaxDcaPairs and maxDcaPairs add this count to the DCA pair
     * limit. Returns 0 when both ignore options are off.
     */
    public int dcaCountSafePairs(boolean ignoreArmed, double ignoreProfit) {
        if (!ignoreArmed && !(ignoreProfit != 0)) {
            return 0;
        } else {
            Set<String> pairsToIgnore = new HashSet<>();
            List<PositionEntity> positionEntities = new ArrayList<>(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));
            for (PositionEntity positionEntity : positionEntities) {
                // Only pairs already holding a DCA slot can make room; other DCA positions are
                // skipped.
                if (!dcaEnabledCoins.containsKey(positionEntity.getCurrencyPair())) {
                    continue;
                }

                if (ignoreProfit != 0 && positionEntity.getProfit() > ignoreProfit) {
                    pairsToIgnore.add(positionEntity.getCurrencyPair());
                }

                if (ignoreArmed) {
                    TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                    if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }

                    TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                    if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }
                }
            }

            return pairsToIgnore.size();
        }
    }

    /**
     * Same filters as getTotalTradingPairs, returned as a stream so the soft-cap count can add its
     * own filter before counting.
     */
    private Stream<Map.Entry<String, CompleteBalance>> countTradingPairs() {
        String activeMarket = EvmeRoService.getActiveMarket();
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();

        return completeBalanceResult
                .entrySet().stream()
                .filter(e -> !e.getKey().equals(activeMarket))
                .filter(e -> !e.getKey().equals("USDT"))
                .filter(e -> e.getValue().getAvailable().doubleValue() > 0)
                .filter(e -> e.getValue().getBtcValue().doubleValue() > 0)
                .filter(e -> !e.getValue().getDust().equals(DustState.TRUE))
                .filter(e -> !strategyReader.pairHidden(Util.createCurrencyPair(activeMarket, e.getKey())))
                .filter(e -> tickers.get(Util.createCurrencyPair(activeMarket, e.getKey())) != null);
    }

    /**
     * A pair with no entry defaults to a block that ended a minute ago. A block owned by uid never
     * stops that same uid, which lets the caller that placed a block keep trading the pair.
     */
    public boolean isBlockedExceptForSelf(String currencyPair, String uid) {
        BlockedCurrency bc = blockedCurrencyPairs.getOrDefault(currencyPair, new BlockedCurrency(currencyPair, Util.getDateTime().minusMinutes(1), ""));
        if (bc.getBlockedBy().equals(uid)) return false;
        return bc.getBlockedUntil() > Instant.now().getEpochSecond();
    }

    public boolean isBlocked(String currencyPair) {
        return isBlocked(currencyPair, 0);
    }

    /**
     * Treats the pair as blocked if blockedUntil plus the extra seconds is still in the future;
     * the stored block is not changed. Example: a block that expired 5 seconds ago counts with an
     * extra of 10. A pair never blocked defaults to 60 seconds ago, so an extra of 10 leaves it
     * unblocked.
     */
    public boolean isBlocked(final String currencyPair, final int extraSecondsBlockTime) {
        BlockedCurrency bc = this.blockedCurrencyPairs.getOrDefault(currencyPair, new BlockedCurrency(currencyPair, Instant.now().getEpochSecond() - 60, ""));

        BlockedCurrency updatedBC = new BlockedCurrency(currencyPair, bc.getBlockedUntil() + extraSecondsBlockTime, bc.getBlockedBy());

        return updatedBC.getBlockedUntil() > Instant.now().getEpochSecond();
    }

  /**
   * Reports true before balances are processed so nothing trades on incomplete data. Liquidation,
   * reversal and TCV tags are ignored; any other live block counts.
   */
  public boolean isAnyBlocked() {
    if (!EvmeRoService.getBalancesProcessed()) return true;

    return this.blockedCurrencyPairs.values().stream()
        .filter(blockedCurrency -> !blockedCurrency.getCurrencyPair().contains("-LIQ"))
        .filter(blockedCurrency -> !blockedCurrency.getCurrencyPair().contains("-REV"))
        .filter(blockedCurrency -> !blockedCurrency.getCurrencyPair().contains("-TCV"))
        .anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
  }

  /**
   * Like isAnyBlocked, but also ignores blocks scoped to a single known pair. Only keys that match
   * no pair, such as HICCUP, can report a global block.
   */
  public boolean isAnyGlobalBlocked() {
    if (!EvmeRoService.getBalancesProcessed()) return true;

    List<String> currencyPairs = this.evmeRoService.getAllCurrencyPairs();

    return this.blockedCurrencyPairs.values().stream()
        .filter(blockedCurrency -> isGlobalBlock(blockedCurrency, currencyPairs))
        .anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
  }

  private boolean isGlobalBlock(final BlockedCurrency blockedCurrency, final List<String> currencyPairs) {
    String currencyPair = blockedCurrency.getCurrencyPair();
    return !currencyPair.contains("-LIQ")
        && !currencyPair.contains("-REV")
        && !currencyPair.contains("-TCV")
        && !isPairScopedBlock(currencyPair, currencyPairs);
  }

  /**
   * A trailing "-buyaction" or "-sellaction" tag is cut at the last dash before matching pairs,
   * ignoring case. A null pair list makes every key global.
   */
  private boolean isPairScopedBlock(String currencyPair, final List<String> currencyPairs) {
    if (StringUtils.endsWithIgnoreCase(currencyPair, "-buyaction") || StringUtils.endsWithIgnoreCase(currencyPair, "-sellaction")) {
      currencyPair = StringUtils.substringBeforeLast(currencyPair, "-");
    }
    return currencyPairs != null
        && currencyPairs.stream().anyMatch(currencyPair::equalsIgnoreCase);
  }

    public boolean isAnyBlockedForLiq() {
        return this.blockedCurrencyPairs.values().stream().filter(blockedCurrency -> blockedCurrency.getCurrencyPair().contains("-LIQ")).anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
    }

    public boolean isAnyBlockedForTCV() {
        return this.blockedCurrencyPairs.values().stream().filter(blockedCurrency -> blockedCurrency.getCurrencyPair().contains("-TCV")).anyMatch(blockedCurrency -> blockedCurrency.getBlockedUntil() > Util.getDateTimeSeconds());
    }

    /**
     * Replaces any existing block under the same key. The method is static, so code without an
     * instance can block pairs.
     */
    public static void block(final BlockedCurrency bc) {
        blockedCurrencyPairs.put(bc.getCurrencyPair(), bc);
    }

    /**
     * Also clears the processing blocks seeded at construction.
     */
    public static void clearBlockedPairs() {
        blockedCurrencyPairs.clear();
    }

    /**
     * Lets a TRUE buy result through only on the first TRUE after a FALSE, using the cached state.
     * A cached FALSE followed by TRUE passes and caches TRUE. A later TRUE is turned into FALSE
     * until a FALSE result resets the cache. Cached FALSE_SM or FALSE_LE also turn TRUE into
     * FALSE. A FALSE_LE result caches FALSE_LE, and a FALSE_SM result passes through unchanged.
     */
    public StrategyResult checkBuyOnFirstSignal(final TradingFile tradingFile, final String currencyPair, final StrategyDataEntity strategyDataEntity, final TradeStrategy tradeStrategy, StrategyResult strategyResult) {
        final StrategyResult cachedBuyOnFirstSignal = this.evmeRoService.getBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity);

        if (cachedBuyOnFirstSignal.equals(StrategyResult.FALSE_SM) && strategyResult.equals(StrategyResult.TRUE)) {
            // Invalid - Conditions were missed
            strategyResult = StrategyResult.FALSE;
            strategyDataEntity.setExtraInfo("false signal missed...");
        } else if (cachedBuyOnFirstSignal.equals(StrategyResult.FALSE) && strategyResult.equals(StrategyResult.TRUE)) {
            // Valid - Buy on first valid signal
            strategyDataEntity.setExtraInfo("true first signal!");
            this.evmeRoService.updateBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity, StrategyResult.TRUE);
        } else if (cachedBuyOnFirstSignal.equals(StrategyResult.TRUE) && strategyResult.equals(StrategyResult.TRUE)) {
            // Invalid - first signal already passed
            strategyResult = StrategyResult.FALSE;
            strategyDataEntity.setExtraInfo("false signal past...");
        } else if (cachedBuyOnFirstSignal.equals(StrategyResult.FALSE_LE) && strategyResult.equals(StrategyResult.TRUE)) {
            // Invalid - Limit exceeded
            strategyResult = StrategyResult.FALSE;
            strategyDataEntity.setExtraInfo("false limit exceeded...");
        } else if (strategyResult.equals(StrategyResult.FALSE_LE)) {
            // Invalid - Limit exceeded
            strategyDataEntity.setExtraInfo("false limit exceeded...");
            this.evmeRoService.updateBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity, StrategyResult.FALSE_LE);
        } else if (strategyResult.equals(StrategyResult.FALSE)) {
            this.evmeRoService.updateBuyOnFirstSignal(tradingFile, currencyPair, tradeStrategy, strategyDataEntity, StrategyResult.FALSE);
        }

        return strategyResult;
    }

    /**
     * Delays a take-profit sell by a configured wait time. Only runs when not isPositive, the wait
     * time is non-zero, the percentage is non-zero and profit exceeds it. Example: percentage 2,
     * wait 10 and reset move 0.5. Profit 2.3 starts a ten-minute timer, a rise to 2.9 (move 0.6)
     * restarts it, and 2.4 after the timer sells. With a wait of 0 this method always returns
     * false.
     */
    public boolean isTakeProfit(final String currencyPair, final double profit, final TradingFile tradingFile, final boolean isPositive, final int boughtTimes) {
        boolean takeProfit = false;

        double tpp = this.strategyReader.getTakeProfitPercentage(tradingFile, currencyPair, boughtTimes);
        if ((!isPositive && this.strategyReader.getTakeProfitWaitTime(tradingFile, currencyPair, boughtTimes) != 0) && tpp != 0 && profit > tpp) {
            TakeProfitData takeProfitData = EvmeRoService.getTakeProfitWaiting(currencyPair);
            double percentageDelta = this.strategyReader.getTakeProfitResetPercentageMove(tradingFile, currencyPair, boughtTimes);

            // Move is measured from the last stored profit. Only an upward move can restart the
            // timer; with a reset move of 0, any rise does.
            double move = takeProfitData != null ? profit - takeProfitData.getLastProfit() : 0;
            boolean resetBecauseOfMove = (move > 0) && (percentageDelta == 0 || Math.abs(move) > percentageDelta);

            // New waiting data, and a new timer, is created when none exists, when it was not
            // touched for five minutes, or on a qualifying upward move.
            if (takeProfitData == null || takeProfitData.getLastTakeProfitAccess().isBefore(Util.getDateTime()) || resetBecauseOfMove) {
                int waitingMinutes = this.strategyReader.getTakeProfitWaitTime(tradingFile, currencyPair, boughtTimes);

                takeProfitData = new TakeProfitData();
                takeProfitData.setTakeProfitTime(Util.getDateTime().plusMinutes(waitingMinutes));
                takeProfitData.setLastProfit(profit);
            } else {
                if (takeProfitData.getTakeProfitTime().isBefore(Util.getDateTime()) && (profit > this.strategyReader.getTakeProfitPercentage(tradingFile, currencyPair, boughtTimes))) {
                    takeProfit = true;
                }
            }

            // Every qualifying call keeps the data alive for five more minutes. If profit falls
            // back to the percentage or below, the data goes stale and the next qualifying call
            // starts a new timer.
            takeProfitData.setLastTakeProfitAccess(Util.getDateTime().plusMinutes(5));
            EvmeRoService.setTakeProfitWaiting(currencyPair, takeProfitData);
        }

        return takeProfit;
    }

    /**
     * Returns true when profit is below a negative stop-loss level. The level comes from a number,
     * always made negative, or from a formula returning a number or a boolean. Example: "5" gives
     * -5, and profit -5.2 sells. A blank, "0" or "false" setting gives 0, which disables the stop
     * and cancels any pending exchange stop. With an exchange stop order already placed it returns
     * false so that order does the work.
     */
    public boolean isStoploss(final String currencyPair, final double profit, final TradingFile tradingFile, final int boughtTimes, final PositionEntity positionEntity, final boolean waitingToComplete) {
        StoplossData stoplossData = EvmeRoService.getStoplossData(currencyPair);
        String stoplossTriggerFormula = this.strategyReader.stopLossTrigger(tradingFile, currencyPair, boughtTimes);
        // Non-numeric text parses to 0, so a formula starts out disabled here until its evaluation
        // replaces the value.
        double dynamicStopLossTrigger = Math.abs(NumberUtils.toDouble(stoplossTriggerFormula)) * -1;

        boolean validStrategy = false;
        boolean sellNowFormula = false;
        boolean usingSellNowFormula = false;

        boolean exchangeOrder = this.strategyReader.stopLossExchangeOrder(tradingFile, currencyPair);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = this.repositoryService.getTSLTPPendingHistoryData(currencyPair, "SL");
        boolean failsafeExchangeOrder = exchangeOrder && pendingOrderHistoryEntity != null;

        if (StringUtils.isNotBlank(stoplossTriggerFormula) && !NumberUtils.isParsable(stoplossTriggerFormula) && !"false".equalsIgnoreCase(stoplossTriggerFormula)) {
            double calculatedValue = NaN.NaN.doubleValue();

            ExpressionResult result = this.strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, "SELL", stoplossTriggerFormula);
            // A numeric formula result of 0 leaves the level at 0, which disables the stop just as
            // a plain 0 does.
            if (result.getType().equals(ExpressionResultType.DOUBLE) && Math.abs(((Number) result.getResult()).doubleValue()) > 0) {
                calculatedValue = Math.abs(((Number) result.getResult()).doubleValue()) * -1;
                if (Double.isNaN(calculatedValue)) {
                    return false;
                }

                dynamicStopLossTrigger = calculatedValue;
            } else if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                sellNowFormula = (Boolean) result.getResult();
                usingSellNowFormula = true;
                // A boolean formula sets the level to 1.00 only so it is non-zero and the stop
                // stays active; the decision then comes from the formula's value, not from a
                // profit comparison.
                dynamicStopLossTrigger = 1.00;
            }

            validStrategy = true;
        }

        boolean sellNow = false;

        // Cached stop data is rebuilt when missing, unused for five minutes, or when the level
        // changed since the last call.
        if (stoplossData == null || stoplossData.getLastStoplossAccess().isBefore(Util.getDateTime()) || stoplossData.getDynamicStoplossTrigger() != dynamicStopLossTrigger) {
            stoplossData = new StoplossData();
            stoplossData.setStoplossTriggerFormula(stoplossTriggerFormula);
            stoplossData.setDynamicStoplossTrigger(dynamicStopLossTrigger);
            stoplossData.setValidStrategy(validStrategy);
        }

        stoplossData.setLastStoplossAccess(Util.getDateTime().plusMinutes(5));
        EvmeRoService.setStoplossData(currencyPair, stoplossData);

        if (!usingSellNowFormula) {
            // The profit comparison applies only to numeric levels. Example: level -3 with profit
            // -3.01 sells, and profit -3.00 does not.
            sellNow = Math.abs(stoplossData.getDynamicStoplossTrigger()) > 0 && profit < stoplossData.getDynamicStoplossTrigger();
        }

        sellNow = sellNow || sellNowFormula;

        if (Math.abs(stoplossData.getDynamicStoplossTrigger()) == 0) {
            this.clearTSLTPSPendingData(currencyPair, "SL", true);
        } else {
            // While a DCA buy is still completing, the stop is held back and a marker is added to
            // the sell strategies instead.
            if (waitingToComplete) {
                StrategyDataEntity strategyDataComplete = new StrategyDataEntity();
                strategyDataComplete.setName("STATS-SL-DCA-NOT-COMPLETE");
                positionEntity.getSellStrategies().add(strategyDataComplete);
                return false;
            }

            // Exchange stop orders are reviewed when the "SLPENDING" cachedAction key with the
            // value 5 allows it, and never for boolean formulas. A new order is placed when none
            // exists, the position amount changed, or the stored order level differs from the
            // rounded level by more than 0.04. Example: a stored -3.00 against a new -3.10 is
            // replaced.
            if (!usingSellNowFormula && LogUtil.cachedAction("SLPENDING" + currencyPair, 5)) {
                boolean amountDiff = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                boolean percDiff = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundPercentage(stoplossData.getDynamicStoplossTrigger()).doubleValue()) > 0.04;
                // No exchange order is placed once the stop already fires on this pass.
                if (!sellNow && (pendingOrderHistoryEntity == null || amountDiff || percDiff)) {
                    boolean debugOrders = this.strategyReader.debugOrders();
                    if (debugOrders) {
                        double slprofit = pendingOrderHistoryEntity == null ? 0.00 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                        String orderNumber = pendingOrderHistoryEntity == null ? "" : pendingOrderHistoryEntity.getOrderNumber();
                        log.info("setExchangeOrder {} ({}) -- POHE: {} -- POHE%: {} -- SL%: {}", currencyPair, orderNumber, pendingOrderHistoryEntity == null, slprofit, Util.roundPercentage(stoplossData.getDynamicStoplossTrigger()));
                    }
                    this.setExchangeOrder("SL", pendingOrderHistoryEntity, exchangeOrder, currencyPair, positionEntity, "STOPLOSS", stoplossData.getDynamicStoplossTrigger());
                }
            }

            if (appPropertiesUtil.isDisplayAdvancedStats()) {
                String statsInfo = "";
                if (!usingSellNowFormula) {
                    double slTrigger = stoplossData.getDynamicStoplossTrigger();
                    // Under auto-leverage the stored level is unscaled, so it is multiplied by
                    // leverage for display only.
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        slTrigger *= positionEntity.getLeverage().doubleValue();
                    }
                    statsInfo = String.format(Locale.US, "T:%.2f", slTrigger);
                    if (stoplossData.isValidStrategy()) {
                        statsInfo = String.format(Locale.US, "%s F:%s", statsInfo, stoplossData.getStoplossTriggerFormula());
                    }
                    if (pendingOrderHistoryEntity != null) {
                        statsInfo += " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                    }
                } else {
                    statsInfo = String.format(Locale.US, "F:%s -- V:%s", stoplossTriggerFormula, sellNowFormula);
                }

                StrategyDataEntity strategyDataTSL = new StrategyDataEntity();
                strategyDataTSL.setName("STATS-SL");
                strategyDataTSL.setExtraInfo(statsInfo);
                positionEntity.getSellStrategies().add(strategyDataTSL);
            }
        }

        return !failsafeExchangeOrder && sellNow;
    }

    /**
     * Implements a trailing stop. Once armed, the stop sits at the negative trigger plus the
     * highest profitWithReversal seen, and fires when profit drops below it. Example: trigger 2
     * and arm 1. A profitWithReversal of 1.5 creates the stop at -0.5, a rise to 3 lifts it to
     * 1.0, and profit 0.9 then sells. The first three passes of a position never trigger, and a
     * boolean formula is rejected with a notification.
     */
    public boolean isTrailingStoploss(String currencyPair, double profit, double profitWithReversal, TradingFile tradingFile, int boughtTimes, PositionEntity positionEntity, boolean waitingToComplete){

        // Fewer than three passes for the position means profit readings are not settled yet.
        if(StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) < 3 ){
            return false;
        }

        boolean sellNow = false;
        boolean validStrategy = false;

        String stoplossTriggerFormula = strategyReader.trailingStopLossTrigger(tradingFile, currencyPair, boughtTimes);
        double dynamicStopLossTrigger = Math.abs(NumberUtils.toDouble(stoplossTriggerFormula)) * -1;
        boolean exchangeOrder = strategyReader.trailingStopLossExchangeOrder(tradingFile, currencyPair);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "TSL");
        boolean failsafeExchangeOrder = exchangeOrder && pendingOrderHistoryEntity != null;

        double calculatedValue = NumberUtils.DOUBLE_ZERO.NaN;

        if(StringUtils.isNotBlank(stoplossTriggerFormula) && !NumberUtils.isParsable(stoplossTriggerFormula) && !"false".equalsIgnoreCase(stoplossTriggerFormula)){
            ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, "SELL", stoplossTriggerFormula);

            if(result.getType().equals(ExpressionResultType.DOUBLE) && Math.abs(((Number) result.getResult()).doubleValue()) > 0){
                calculatedValue = Math.abs(((Number) result.getResult()).doubleValue()) * -1;
            }
            if(result.getType().equals(ExpressionResultType.BOOLEAN)){
                if(LogUtil.cachedLog("TSLBOOLERROR", "TSL expects a double value and not a boolean value", 1, log)) {
                    EvmeRoService.addNotification("TSL expects a double value and not a boolean value");
                }
            }
            // A formula that yields 0, a boolean or no number leaves the value NaN or 0, and the
            // trailing stop does nothing this pass.
            if (Double.isNaN(calculatedValue) || calculatedValue == 0){
                return false;
            }else {
                dynamicStopLossTrigger = calculatedValue;
                validStrategy = true;
            }
        }

        //A trigger of 0 disables the TSL, so the pending data is cleared
        if(Math.abs(dynamicStopLossTrigger) == 0){
            clearTSLTPSPendingData(currencyPair, "TSL", true);
        }else {

            //if one of the DCA purchases is still pending but the tsl kicks in, we want to wait for the dca to complete
            if(waitingToComplete){
                StrategyDataEntity strategyDataComplete = new StrategyDataEntity();
                strategyDataComplete.setName("STATS-TSL-DCA-NOT-COMPLETE");
                positionEntity.getSellStrategies().add(strategyDataComplete);
                return false;
            }

            TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(currencyPair);

            double stoplossArm = strategyReader.trailingStopLossTriggerArm(tradingFile, currencyPair, boughtTimes);

            if(Double.isInfinite(stoplossArm) || Double.isNaN(stoplossArm)){
                return false;
            }


            if(trailingStoplossData != null) {
                //first we check if there was an equity reset that happened. If so, we want to reset everything and start fresh.
                if (StaticUtil.eqResetData.containsKey(currencyPair)) {
                    int counter = StaticUtil.eqResetData.get(currencyPair).intValue();
                    if(counter == 0) {
                        log.info("{} - Resetting TSL data after EQSell.", positionEntity.getCurrencyPair());
                    }
                    clearTSLTPSPendingData(currencyPair, "TSL", true);
                    EvmeRoService.clearTrailingStoplossData(currencyPair);
                    return false;
                }
                else {
                    // A changed trigger keeps the trail. Example: the highest profit is 3 and the
                    // trigger moves from -2 to -1, so the stop becomes 2.
                    if (trailingStoplossData.getOriginalStoplossTrigger() != dynamicStopLossTrigger) {
                        trailingStoplossData.setOriginalStoplossTrigger(dynamicStopLossTrigger);
                        trailingStoplossData.setStoplossTrigger(dynamicStopLossTrigger + trailingStoplossData.getHighestProfit());
                    }

                    //if armTrigger was 0 and is now set, delete old data
                    if (trailingStoplossData.getOriginalArmTrigger() == 0 && stoplossArm != 0) {
                        trailingStoplossData = null;
                    }
                }
            }

            // Data unused for five minutes is dropped, so a trail does not survive a gap in
            // checks.
            if(trailingStoplossData != null && trailingStoplossData.getLastTrailingStoplossAccess().isBefore(Util.getDateTime())){
                trailingStoplossData = null;
            }

            //it is null so we need to create it.
            if(trailingStoplossData == null) {
                //only if we haven't set an arm trigger OR the profit percentage is bigger than the arm trigger - create the data. Useful to move stoploss only after
                //an arm percentage have passed and "then" the tsl. If we just wait for the trigger of let's say -3 and we reach -3 before the 1% arm trigger, then it will sell.
                if (stoplossArm == 0 || profitWithReversal > stoplossArm) {
                    trailingStoplossData = new TrailingStoplossData();
                    trailingStoplossData.setStoplossTriggerFormula(stoplossTriggerFormula);
                    trailingStoplossData.setOriginalStoplossTrigger(dynamicStopLossTrigger);
                    //we do not trigger immediately if the profitWithReversal is already crossing it. Instead we wait for the next profit move.
                    //if we set profitWithReversal, we are going to immediately move stop loss. But not immediately trigger it.
                    if(profitWithReversal > 0){
                        trailingStoplossData.setStoplossTrigger(dynamicStopLossTrigger + profitWithReversal);
                    }else{
                        trailingStoplossData.setStoplossTrigger(dynamicStopLossTrigger);
                    }
                    trailingStoplossData.setHighestProfit(profitWithReversal);
                    trailingStoplossData.setOriginalArmTrigger(stoplossArm);
                }
            }
            //already existing, so we check if profit is > original trigger value, and if so, create a new stoploss.
            else {
                //we ignore something under the stoploss trigger if we have a failsafe order
                if(!failsafeExchangeOrder && profit < trailingStoplossData.getStoplossTrigger()){
                    sellNow = true;
                }
                else if(profitWithReversal > 0 && profitWithReversal > trailingStoplossData.getHighestProfit()){
                    trailingStoplossData.setHighestProfit(profitWithReversal);
                    //stoplossTrigger should be originalStopLoss trigger + new profit.
                    trailingStoplossData.setStoplossTrigger(trailingStoplossData.getOriginalStoplossTrigger() + profitWithReversal);
                }
            }

            if(trailingStoplossData != null) {
                trailingStoplossData.setLastTrailingStoplossAccess(Util.getDateTime().plusMinutes(5));
                EvmeRoService.setTrailingStoplossData(currencyPair, trailingStoplossData);

                //we create / check the exchange order if a cache expired for this.
                boolean isCacheExpiredForExchangeOrder = LogUtil.cachedAction("TSLPENDING" + currencyPair, 2);

                if(isCacheExpiredForExchangeOrder){
                    boolean amountDiff = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                    boolean percDiff = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundPercentage(trailingStoplossData.getStoplossTrigger()).doubleValue()) > 0.04;

                    if(pendingOrderHistoryEntity == null || amountDiff || percDiff) {
                        boolean debugOrders = strategyReader.debugOrders();

                        if(debugOrders){
                            double tslprofit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                            String orderNumber = pendingOrderHistoryEntity == null ? "" : pendingOrderHistoryEntity.getOrderNumber();
                            log.info("setExchangeOrder {} ({}) -- POHE: {} -- POHE%: {} -- TSL%: {}", currencyPair, orderNumber, pendingOrderHistoryEntity == null, tslprofit, Util.roundPercentage(trailingStoplossData.getStoplossTrigger()));
                        }

                        setExchangeOrder("TSL", pendingOrderHistoryEntity, exchangeOrder, currencyPair, positionEntity, "TRAILING STOPLOSS", trailingStoplossData.getStoplossTrigger());
                    }
                }
            }

            if(appPropertiesUtil.isDisplayAdvancedStats()){
                if(trailingStoplossData != null){
                    //Display TSL data
                    double oslTrigger = trailingStoplossData.getOriginalStoplossTrigger();
                    double slTrigger = trailingStoplossData.getStoplossTrigger();
                    double highestProfit = trailingStoplossData.getHighestProfit();
                    double arm = trailingStoplossData.getOriginalArmTrigger();

                    // Stored values are unscaled under auto-leverage, so every displayed figure is
                    // multiplied by the position's leverage.
                    if(EvmeRoService.isAutoLeverageCalculation()){
                        //need to multiply with leverage for all these items.
                        oslTrigger *= positionEntity.getLeverage().doubleValue();
                        slTrigger *= positionEntity.getLeverage().doubleValue();
                        highestProfit *= positionEntity.getLeverage().doubleValue();
                        arm *= positionEntity.getLeverage().doubleValue();
                    }

                    String statsInfo = String.format(Locale.US, "OA:%.2f -- OT:%.2f -- CT: %.2f -- HP: %.2f", arm, oslTrigger, slTrigger, highestProfit);
                    if(pendingOrderHistoryEntity != null){
                        statsInfo += " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                    }
                    StrategyDataEntity strategyDataTSL = new StrategyDataEntity();
                    strategyDataTSL.setName("STATS-TSL");
                    strategyDataTSL.setExtraInfo(statsInfo);
                    positionEntity.getSellStrategies().add(strategyDataTSL);
                }
                else if(validStrategy){
                    double slTrigger = dynamicStopLossTrigger;
                    double arm = stoplossArm;

                    if(EvmeRoService.isAutoLeverageCalculation()){
                        //need to multiply with leverage for all these items.
                        slTrigger *= positionEntity.getLeverage().doubleValue();
                        arm *= positionEntity.getLeverage().doubleValue();
                    }

                    //Display TSL data
                    String statsInfo = String.format(Locale.US, "OT: %.2f -- ARM: %.2f", slTrigger, arm);

                    StrategyDataEntity strategyDataTSL = new StrategyDataEntity();
                    strategyDataTSL.setName("STATS-TSL-STRAT");
                    strategyDataTSL.setExtraInfo(statsInfo);
                    positionEntity.getSellStrategies().add(strategyDataTSL);
                }
            }
        }

        return sellNow;
    }

    /**
     * Places or moves a STOP_MARKET close order at the price matching sellProfit, and does nothing
     * unless exchange orders are enabled. Any existing order is cancelled first, and the method
     * returns without placing a new one if the cancel fails, so a second order is not placed
     * alongside one that may still be live. The new order is stored as pending history only when
     * the exchange returns a real order number.
     */
    private void setExchangeOrder(String type, PendingOrderHistoryEntity pendingOrderHistoryEntity, boolean exchangeOrder, String currencyPair, PositionEntity positionEntity, String tradeStrategy, double sellProfit){
        if(exchangeOrder) {
            //If we have an existing TSL order, now we move it to move the profit. (we are basically moving it up every time another part of the TSL is accessed.)
            if(pendingOrderHistoryEntity != null) {
                GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;

                boolean debugOrders = strategyReader.debugOrders();

                CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), false, orderType, false,
                        debugOrders);
                //if canceling failed, we don't want to create another order.
                if(result.getSuccess() == 1){
                    //Delete DB data
                    repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                }else{
                    return;
                }
            }

            PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
            positionHistoryEntity.setHistoryType(PositionHistoryType.PENDING_HISTORY);
            positionHistoryEntity.setCurrencyPair(currencyPair);
            // The pending record's profit holds the target level; the stop checks compare against
            // it to decide whether the order must move.
            positionHistoryEntity.setProfit(sellProfit);
            positionHistoryEntity.copyCalculatedData(positionEntity);

            List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, tradeStrategy);
            strategyDataEntity.setMainStrategy(true);
            strategyDataEntityList.add(strategyDataEntity);

            StrategyDataEntity strategyDataEntity2 = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.PENDING.name());
            strategyDataEntity2.setMainStrategy(true);
            strategyDataEntityList.add(strategyDataEntity2);

            positionHistoryEntity.setSellStrategies(strategyDataEntityList);

            //deleveraged values are used to get the order price.
            double deleveragedPendingGainValue = sellProfit;
            double deleveragedFee = (positionEntity.getFee() / 100D);
            double pendingTargetMultiplier = 0;

            // Profit levels are leveraged unless auto-leverage is on, so they are divided by
            // leverage to get the price move. Example: -5 at leverage 5 becomes -1.
            if(positionEntity.getLeverage().doubleValue() > 1 && !EvmeRoService.isAutoLeverageCalculation()){
                deleveragedPendingGainValue /= positionEntity.getLeverage().doubleValue();
            }

            // A long's target is avg * (1 + fee/100 + gain/100). Example: avg 100, fee 0.2 and
            // gain -1 give 100 * 0.992 = 99.2. A short mirrors this with 1 - fee/100 - gain/100.
            pendingTargetMultiplier = 1 + deleveragedFee;
            pendingTargetMultiplier += (deleveragedPendingGainValue / 100D);
            if(EvmeRoService.isShorting()){
                pendingTargetMultiplier = 1 - deleveragedFee;
                pendingTargetMultiplier -= (deleveragedPendingGainValue / 100D);
            }

            double pendingPrice = positionEntity.getAvgPrice() * pendingTargetMultiplier;

            // Rounded up to the tick size or price precision before sending.
            BigDecimal roundedPendingValue = roundPriceUp(currencyPair, BigDecimal.valueOf(pendingPrice));
            positionHistoryEntity.setCurrentPrice(roundedPendingValue.doubleValue());

            OrderResult orderResult = evmeRoService.closePosition(positionHistoryEntity, BigDecimal.ZERO, roundedPendingValue, BigDecimal.valueOf(positionEntity.getTotalAmount()),
                    positionEntity.isCrossMargin(), positionEntity.getLeverage(), SellType.NORMAL, PTOrderTypeOrTime.STOP_MARKET, "");

            boolean debugOrders = strategyReader.debugOrders();
            if(debugOrders){
                log.info("setExchangeOrder {} -- order result {} ", currencyPair, GsonHolder.gson().toJson(orderResult));
            }

            if(StringUtils.isNotBlank(orderResult.getOrderNumber()) && !orderResult.getOrderNumber().equals("0")){
                try {
                    //Store order to DB
                    repositoryService.savePendingHistory("setExchangeOrder", orderResult, positionHistoryEntity, type, currencyPair);
                } catch (Exception exception) {
                    log.error("Error creating TSL Order");
                }
            }
        }
    }

    /**
     * Reports whether a reversal may start: the start trigger must be non-zero and profit must be
     * at or below it. Unless the rebuy drop is dynamic, profit already below a non-zero rebuy drop
     * returns false. Example: start -10 and rebuy -20, profit -12 gives true and profit -25 gives
     * false. The rebuy settings are read for "REVERSAL" and PAIRS whatever tradingFile is.
     */
    public boolean isReversalStartTriggered(String currencyPair, double profit, TradingFile tradingFile, int boughtTimes){
        double reversalStartTrigger = strategyReader.getReversalStartTrigger(tradingFile, currencyPair, boughtTimes);
        double reversalRebuyDropTrigger = strategyReader.getReversalRebuyDropTrigger(currencyPair, "REVERSAL");
        boolean dynamicRebuy = strategyReader.isReversalRebuyDropTriggerDynamic(TradingFile.PAIRS, currencyPair);

        //only a set start trigger that the profit has not passed counts as triggered
        if(reversalStartTrigger != 0 && !(profit > reversalStartTrigger)){
            if(!dynamicRebuy){
                //if we are already lower than 20% for example but the reversal rebuy is 21%, reversal will never start, so we return false
                if(reversalRebuyDropTrigger != 0 && profit < reversalRebuyDropTrigger) {
                    if(LogUtil.cachedLog(currencyPair + "reversalrebuydrop", currencyPair + " Profit is already lower than reversal drop rebuy. Reversal won't start.", 5, log)) {
                        log.info("{} -- RS: {} -- RR:{}", currencyPair, reversalStartTrigger, reversalRebuyDropTrigger);
                        EvmeRoService.addNotification(currencyPair + " Profit is already lower than reversal drop rebuy. Reversal won't start.");
                    }
                    return false;
                }

                //notify when the rebuy drop trigger is above the start trigger
                if((reversalStartTrigger < reversalRebuyDropTrigger)) {
                    if(LogUtil.cachedLog("reversalrebuy", "reversal rebuy drop trigger cannot be bigger than reversal start trigger", 1, log)) {
                        EvmeRoService.addNotification("reversal rebuy drop trigger cannot be bigger than reversal start trigger");
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Implements take-profit safety. When profit rises above the arm level the safety arms, and
     * once armed, profit falling below the fire level sells. Example: arm 3 and fire 1, profit 3.2
     * arms it and a later 0.9 sells. An arm or fire of 0 clears everything, and arm not above fire
     * is rejected. With sticky arming, the armed state kept on the position re-arms fresh cache
     * data.
     */
    public boolean isTakeProfitSafety(String currencyPair, double profit, TradingFile tradingFile, boolean isPositive, int boughtTimes, PositionEntity positionEntity) {
        boolean takeProfit = false;
        double safetyArm = strategyReader.getTakeProfitSafetyArm(tradingFile, currencyPair, boughtTimes);
        double safetyFire = strategyReader.getTakeProfitSafetyFire(tradingFile, currencyPair, boughtTimes);
        boolean exchangeOrder = strategyReader.takeProfitSafetyExchangeOrder(tradingFile, currencyPair);
        boolean alreadyArmed = false;

        // check positionentity for tpsarm data if sticky tpsarm is enabled
        if (strategyReader.takeProfitSafetyStick(tradingFile, currencyPair)) {
            alreadyArmed = positionEntity.isTpsArmed();
        }

        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "TPS");
        boolean failsafeExchangeOrder = exchangeOrder && pendingOrderHistoryEntity != null;

        // The first three passes of a position never arm or fire.
        if (StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) < 3L)
            return false;

        if (safetyArm == 0 || safetyFire == 0) {
            clearTSLTPSPendingData(currencyPair, "TPS", true);
            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            return false;
        }

        if (safetyArm <= safetyFire) {
            if (LogUtil.cachedLog("tps2", currencyPair + " - Take profit safety arm should be bigger than safety fire (arm:" + safetyArm + " -- fire:" + safetyFire + ")", 5, log))
                EvmeRoService.addNotification(currencyPair + " - Take profit safety arm should be bigger than safety fire");
            return false;
        }

        TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(currencyPair);
        // Cache data unused for five minutes is replaced. When stale data existed, the arm stored
        // on the position is cleared as well.
        if (takeProfitSafetyData == null || takeProfitSafetyData.getLastTakeProfitAccess().isBefore(Util.getDateTime())) {
            //override data
            if (takeProfitSafetyData != null) {
                positionEntity.setTpsArmValue(0.0);
                positionEntity.setTpsArmed(false);
            }
            takeProfitSafetyData = new TakeProfitSafetyData();
        }
        if (alreadyArmed && !takeProfitSafetyData.isSafetyArmed()) {
            takeProfitSafetyData.setSafetyArmed(alreadyArmed);
            takeProfitSafetyData.setSafetyArmedValue(positionEntity.getTpsArmValue());
        }

        // After an equalize sell, safety data and any exchange order are cleared until the pair
        // leaves eqResetData.
        if (StaticUtil.eqResetData.containsKey(currencyPair)) {
            int counter = StaticUtil.eqResetData.get(currencyPair);
            if (counter == 0)
                log.info("{} - Resetting TPS data after EQSell.", positionEntity.getCurrencyPair());
            clearTSLTPSPendingData(currencyPair, "TPS", true);
            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            return false;
        }

        boolean justArmed = false;
        //safety not armed and profit > arm
        if (!isPositive && profit > safetyArm && !takeProfitSafetyData.isSafetyArmed()) {
            takeProfitSafetyData.setSafetyArmed(true);
            takeProfitSafetyData.setSafetyArmedValue(safetyArm);
            positionEntity.setTpsArmed(takeProfitSafetyData.isSafetyArmed());
            positionEntity.setTpsArmValue(takeProfitSafetyData.getSafetyArmedValue());
            justArmed = true;
        }
        //armed and profit dropped below fire
        else if (!isPositive && takeProfitSafetyData.isSafetyArmed() && profit < safetyFire) {
            takeProfit = true;
        }

        // Exchange orders at the fire level are placed immediately on arming, and otherwise when
        // the "TPSPENDING" cachedAction key with the value 5 allows it. They are placed only while
        // armed, and are replaced on a missing order, an amount change or a gap over 0.04.
        if (justArmed || LogUtil.cachedAction("TPSPENDING" + currencyPair, 5)) {
            boolean amountDiff = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
            boolean percDiff = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundPercentage(safetyFire).doubleValue()) > 0.04;
            if (takeProfitSafetyData.isSafetyArmed() && (pendingOrderHistoryEntity == null || amountDiff || percDiff)) {
                boolean debugOrders = strategyReader.debugOrders();
                if (debugOrders) {
                    double tslprofit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                    String orderNumber = pendingOrderHistoryEntity == null ? "" : pendingOrderHistoryEntity.getOrderNumber();
                    log.info("setExchangeOrder {} ({}) -- justarmed:{} -- POHE: {} -- POHE%: {} -- TPS%: {}", currencyPair, orderNumber,
                            justArmed, (pendingOrderHistoryEntity == null), tslprofit, Util.roundPercentage(safetyFire));
                }
                setExchangeOrder("TPS", pendingOrderHistoryEntity, exchangeOrder, currencyPair, positionEntity, "TAKEPROFIT SAFETY", safetyFire);
            }


        }

        //show arm and fire in the advanced stats
        if (appPropertiesUtil.isDisplayAdvancedStats() && takeProfitSafetyData.isSafetyArmed()) {
            double disSafetyArm = takeProfitSafetyData.getSafetyArmedValue();
            double disSafetyFire = safetyFire;
            double disProfit = profit;
            if (EvmeRoService.isAutoLeverageCalculation()) {
                disSafetyArm = takeProfitSafetyData.getSafetyArmedValue() * positionEntity.getLeverage().doubleValue();
                disSafetyFire = safetyFire * positionEntity.getLeverage().doubleValue();
                disProfit = profit * positionEntity.getLeverage().doubleValue();
            }
            String statsInfo = String.format(Locale.US, "ARM: %.2f -- FIRE: %.2f -- CP: %.2f",
                    disSafetyArm,
                    disSafetyFire,
                    disProfit
            );
            if (pendingOrderHistoryEntity != null) {
                statsInfo += " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
            }
            StrategyDataEntity strategyDataTPS = new StrategyDataEntity();
            strategyDataTPS.setName("STATS-TPS");
            strategyDataTPS.setExtraInfo(statsInfo);
            positionEntity.getSellStrategies().add(strategyDataTPS);
        }

        //keep the safety data valid for another 5 minutes
        takeProfitSafetyData.setLastTakeProfitAccess(Util.getDateTime().plusMinutes(5));

        EvmeRoService.setTakeProfitSafetyData(currencyPair, takeProfitSafetyData);

        // When equalize resets the average price, a firing safety also clears the equalize order
        // reference and level on the position.
        boolean resetAveragePriceEnabled = getStrategyReader().equalizeStrategyResetAveragePrice(currencyPair);
        if (resetAveragePriceEnabled && !failsafeExchangeOrder && takeProfit) {
            positionEntity.setEqOrder("");
            positionEntity.setEqLevel(0);
        }
        // An exchange safety order already in place suppresses the software sell.
        return !failsafeExchangeOrder && takeProfit;
    }

    /**
     * While global SOM is on, every buy check fails and carries an error marker naming the cause.
     */
    public boolean isGlobalSOM(ILogBuyPosition positionEntity) {
        //global SOM blocks buying
        if (appPropertiesUtil.isGlobalSOM()) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "GLOBAL SOM ENABLED");
            strategyDataEntity.setError(true);

            positionEntity.getBuyStrategies().add(strategyDataEntity);

            return true;
        }
        return false;
    }

    /**
     * Sells once working profit reaches a non-zero maximum. Example: a max of 15 sells at 15.0. A
     * negative max also works, since only its absolute value is tested for being set.
     */
    public boolean isMaxProfit(String currencyPair, double workingProfit, int boughtTimes, TradingFile tradingFile, PositionEntity positionEntity) {
        double maxProfit = strategyReader.maxProfit(tradingFile, currencyPair, boughtTimes);
        boolean sellNow = Math.abs(maxProfit) > 0 && workingProfit >= maxProfit;
        if (sellNow) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "MAXPROFIT");
            strategyDataEntity.setMainStrategy(true);

            positionEntity.getSellStrategies().add(strategyDataEntity);

            return true;
        }
        return false;
    }

    /**
     * A missing or non-positive average price blocks the strategy and adds an error to the buy or
     * sell list, chosen by strategyType.
     */
    public boolean isSetBoughtPrice(BigDecimal avgPrice, StrategyType strategyType, PositionEntity positionEntity) {
        if (avgPrice.compareTo(BigDecimal.ZERO) <= 0) {
            List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
            if (strategyType.equals(StrategyType.BUY)) {
                strategyDataEntityList = positionEntity.getBuyStrategies();
            }
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, "SET BOUGHT PRICE");
            strategyDataEntity.setError(true);

            strategyDataEntityList.add(strategyDataEntity);

            return true;
        }
        return false;
    }

    /**
     * While the start delay counts down, strategies are held and the remaining minutes are shown
     * as an error.
     */
    public boolean isStartDelay(StrategyType strategyType, PositionEntity positionEntity) {
        if (evmeRoService.getWaitForDelay() > 0) {
            List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
            if (strategyType.equals(StrategyType.BUY)) {
                strategyDataEntityList = positionEntity.getBuyStrategies();
            }
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, String.format(Locale.US, "START DELAY (%sm)", evmeRoService.getWaitForDelay()));
            strategyDataEntity.setError(true);

            strategyDataEntityList.add(strategyDataEntity);

            return true;
        }
        return false;
    }

    /**
     * Blocks when the pair has a live block or is not meant to be displayed, recording BLOCKED in
     * the matching list.
     */
    public boolean isBlockedfilter(String currencyPair, boolean displayCoin, StrategyType strategyType, PositionEntity positionEntity) {
        List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
        if (strategyType.equals(StrategyType.BUY)) {
            strategyDataEntityList = positionEntity.getBuyStrategies();
        }
        if (isBlocked(currencyPair) || !displayCoin) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, "BLOCKED");
            strategyDataEntity.setError(true);

            strategyDataEntityList.add(strategyDataEntity);
            return true;
        }
        return false;
    }

    /**
     * Checks the next take-profit scale-out level, which is the count done so far plus one. Its
     * target is either a positive number or a formula with "P%" replaced by profit; a formula may
     * return a boolean or a target number. Both a target and a portion are needed. Example: total
     * 10 with portion 25 sells 2.5 after lot rounding, or all 10 when the remainder would be dust.
     */
    public Pair<Boolean, BigDecimal> isScaleOutTakeProfit(String currencyPair, double profit, TradingFile tradingFile, boolean isPositive, int boughtTimes, Ticker ticker, PositionEntity positionEntity) {
        int scaleoutTimes = positionEntity.getScaleoutTimes() + 1;
        String soTargetString = strategyReader.getScaleOutTakeProfitTarget(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        double soPortion = strategyReader.getScaleOutTakeProfitPortion(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        Boolean soTargetReached = null;
        String statsInfo = "";
        if (isPositive) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }
        if (!StringUtils.isBlank(soTargetString) && !NumberUtils.isParsable(soTargetString)) {
            String formula = soTargetString;

            if (StringUtils.isNotBlank(formula)) {
                // P% is replaced with the current profit text before evaluation, so formulas can
                // compare against profit directly.
                formula = formula.replace("P%", "" + profit);

                ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, StrategyType.SELL.name(), formula);

                if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                    soTargetReached = (Boolean) result.getResult();
                    statsInfo = String.format(Locale.US, "F: %s", soTargetString);

                } else if (result.getType().equals(ExpressionResultType.DOUBLE)) {
                    double target = Util.roundPercentage(((Number) result.getResult()).doubleValue());

                    if (target == 0) {
                        return new ImmutablePair<>(false, BigDecimal.ZERO);
                    }

                    soTargetReached = profit >= target;
                    // Leverage scaling happens after the comparison and affects only the displayed
                    // target.
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        target = target * positionEntity.getLeverage().doubleValue();
                    }
                    statsInfo = String.format(Locale.US, "T: %s -- F: %s", Util.roundPercentage(target), soTargetString);

                } else {
                    return new ImmutablePair<>(false, BigDecimal.ZERO);
                }
            }
        } else if (NumberUtils.toDouble(soTargetString) > 0) {
            soTargetReached = profit >= NumberUtils.toDouble(soTargetString);
            statsInfo = String.format(Locale.US, "T: %s", soTargetString);
        }

        if (soTargetReached == null && soPortion == 0) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        if (soTargetReached == null) {
            if (LogUtil.cachedLog("scaleouttarget", "SO Target is not set while portion is set. Value: " + soTargetString, 5, log))
                EvmeRoService.addNotification("SO Target is not set while portion is set. Value: " + soTargetString);
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        if (soPortion == 0) {
            if (LogUtil.cachedLog("scaleout", "SO Portion is not set while Target is set. Value: " + soPortion, 5, log))
                EvmeRoService.addNotification("SO Portion is not set while Target is set. Value: " + soPortion);
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        //add advanced stats
        StrategyDataEntity strategyDataSOX = new StrategyDataEntity();
        strategyDataSOX.setName("STATS-SOXTPFORMULA".replace("X", "" + scaleoutTimes));
        strategyDataSOX.setExtraInfo(statsInfo);
        positionEntity.getSellStrategies().add(strategyDataSOX);

        if (!soTargetReached) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        // Portions are taken from the size at the first scale-out, not the shrinking remainder.
        // The first scale-out stores the current total as that size.
        double originalAmount = positionEntity.getOriginalAmount() == 0 ? positionEntity.getTotalAmount() : positionEntity.getOriginalAmount();
        double amount = Math.min((originalAmount / 100 * soPortion), positionEntity.getTotalAmount());

        ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
        amount = Util.roundQuantityPartialSell(BigDecimal.valueOf(amount), exchangeInfo, ticker.getAmountPrecision()).doubleValue();

        //check if the rest amount is below dust, if it is sell everything
        double restAmount = positionEntity.getTotalAmount() - amount;
        if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(restAmount), ticker.getHighestBid(), ticker, boughtTimes)) {
            amount = positionEntity.getTotalAmount();
        }

        //check order value
        if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(amount), ticker.getHighestBid(), ticker, boughtTimes)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d TAKEPROFIT BELOW DUST", scaleoutTimes));
            strategyDataEntity.setError(true);

            positionEntity.getSellStrategies().add(strategyDataEntity);

            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d TAKEPROFIT", scaleoutTimes));
        strategyDataEntity.setMainStrategy(true);

        positionEntity.getSellStrategies().add(strategyDataEntity);

        // Stores the base size for later levels and clears the equalize reference, since the
        // position size changes.
        positionEntity.setOriginalAmount(originalAmount);
        positionEntity.setEqOrder("");
        positionEntity.setEqLevel(0);

        return new ImmutablePair<>(true, BigDecimalUtil.createBigDecimal(amount));
    }

    /**
     * The stop-loss version of scale-out. The trigger is always made negative and fires when
     * profit falls below it. Example: trigger "4" with portion 50 and total 8 sells 4 once profit
     * is under -4. It uses its own scale-out counter and base size, separate from take-profit
     * scale-outs.
     */
    public Pair<Boolean, BigDecimal> isScaleOutStopLoss(String currencyPair, double profit, TradingFile tradingFile, boolean isPositive, int boughtTimes, Ticker ticker, PositionEntity positionEntity) {
        int scaleoutTimes = positionEntity.getSlScaleoutTimes() + 1;
        String soTargetString = strategyReader.getScaleOutStopLossTrigger(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        double soPortion = strategyReader.getScaleOutStopLossPortion(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        Boolean soTargetReached = null;
        String statsInfo = "";

        if (isPositive) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        // Blank and numeric triggers take this branch. A value of 0 leaves the target unset.
        if (StringUtils.isBlank(soTargetString) || NumberUtils.isParsable(soTargetString)) {
            if (Math.abs(NumberUtils.toDouble(soTargetString)) > 0) {
                soTargetReached = profit < Math.abs(NumberUtils.toDouble(soTargetString)) * -1;
                statsInfo = String.format(Locale.US, "T: %s", Math.abs(NumberUtils.toDouble(soTargetString)) * -1);
            }
        } else {
            String formula = soTargetString;
            if (StringUtils.isNotBlank(formula)) {
                formula = formula.replace("P%", "" + profit);
                ExpressionResult result = strategyCalculations.evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, "SELL", formula);
                if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                    soTargetReached = (Boolean) result.getResult();
                    statsInfo = String.format(Locale.US, "F: %s", soTargetString);
                } else if (result.getType().equals(ExpressionResultType.DOUBLE)) {
                    double target = Math.abs(Util.roundPercentage(((Number) result.getResult()).doubleValue()).doubleValue());
                    if (target == 0.0d)
                        return new ImmutablePair<>(false, BigDecimal.ZERO);
                    target *= -1;
                    soTargetReached = profit < target;
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        target *= positionEntity.getLeverage().doubleValue();
                    }
                    statsInfo = String.format(Locale.US, "T: %s -- F: %s", Util.roundPercentage(target), soTargetString);
                }
            }
        }

        // Neither value set means the feature is off. Exactly one set triggers the notification in
        // the final branch.
        if (soTargetReached == null && soPortion == 0.0) {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        } else if (soTargetReached != null && soPortion != 0.0) {
            StrategyDataEntity strategyDataSOX = new StrategyDataEntity();
            strategyDataSOX.setName("STATS-" + "SOXSLFORMULA".replace("X", "" + scaleoutTimes));
            strategyDataSOX.setExtraInfo(statsInfo);
            positionEntity.getSellStrategies().add(strategyDataSOX);

            if (!soTargetReached)
                return new ImmutablePair<>(false, BigDecimal.ZERO);

            double originalAmount = positionEntity.getSlOriginalAmount() == 0 ? positionEntity.getTotalAmount() : positionEntity.getSlOriginalAmount();
            double amount = Math.min((originalAmount / 100) * soPortion, positionEntity.getTotalAmount());
            ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
            amount = Util.roundQuantityPartialSell(BigDecimal.valueOf(amount), exchangeInfo, ticker.getAmountPrecision()).doubleValue(); //precalculates actual amount

            double restAmount = positionEntity.getTotalAmount() - amount;
            if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(restAmount), ticker.getHighestBid(), ticker, boughtTimes)) {
                amount = positionEntity.getTotalAmount();
            }

            if (isSellValueBelowDust(tradingFile, currencyPair, BigDecimal.valueOf(amount), ticker.getHighestBid(), ticker, boughtTimes)) {
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d STOPLOSS BELOW DUST", scaleoutTimes));
                strategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(strategyDataEntity);
                return new ImmutablePair<>(false, BigDecimal.ZERO);
            }

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, String.format(Locale.US, "SO%d STOPLOSS", scaleoutTimes));
            strategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(strategyDataEntity);

            positionEntity.setSlOriginalAmount(originalAmount);
            positionEntity.setEqOrder("");
            positionEntity.setEqLevel(0);

            return new ImmutablePair<>(true, BigDecimalUtil.createBigDecimal(amount));
        } else {
            if(LogUtil.cachedLog("slscaleout", "Both SO stop loss trigger and portion must be set", 5, log)){
                EvmeRoService.addNotification("Both SO stop loss trigger and portion must be set");
            }
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }
    }

    /**
     * Checks the equalize sell for DCA positions, which targets one earlier buy level rather than
     * the whole position. Price, amount, level and leverage come from the DCA SELL formula data.
     * With all-levels checking, each unsold level's price is tried in turn as the basis for the
     * EQGAIN strategies until the formula passes. The returned amount is that level's remaining
     * amount times the portion, for example 4 * 50 / 100 = 2.
     */
    public Pair<Boolean, BigDecimal> isEqualizeStrategy(String currencyPair, boolean isPositive, Ticker ticker, double sellSlippage, PositionEntity positionEntity, Map<String, Boolean> sellNowMap, Map<String, Double> strategyValues, Map<String, Double> strategyTriggers) {
        String eqFormula = strategyReader.equalizeStrategySellFormula(currencyPair);
        double eqPortion = strategyReader.equalizeStrategySellPortion(currencyPair);
        boolean triggered = false;
        double eqPrice = 0.0;
        double eqAmount = 0.0;
        int eqLevel = 0;
        double eqLeverage = 0.0;

        // getOrDefault never returns null, so the null check always passes; a missing entry gives
        // zeros and leads to a false result.
        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.getOrDefault(currencyPair + TradingFile.DCA.name() + "SELL", new FormulaDataHolder());
        if (formulaDataHolder != null) {
            if (formulaDataHolder.getExtraData().containsKey("EQPRICE"))
                eqPrice = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQPRICE"));
            if (formulaDataHolder.getExtraData().containsKey("EQAMOUNT"))
                eqAmount = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQAMOUNT"));
            if (formulaDataHolder.getExtraData().containsKey("EQLEVEL"))
                eqLevel = NumberUtils.toInt(formulaDataHolder.getExtraData().get("EQLEVEL"));
            if (formulaDataHolder.getExtraData().containsKey("EQLEVERAGE"))
                eqLeverage = NumberUtils.toDouble(formulaDataHolder.getExtraData().get("EQLEVERAGE"));
        }

        // A portion of 0 means the whole level is sold.
        if (eqPortion == 0) {
            eqPortion = 100.0;
        }

        if (!isPositive && strategyReader.equalizeStrategyEnabled(currencyPair)) {
            if (eqPrice != 0.0) {
                if (StringUtils.isBlank(eqFormula))
                    return new ImmutablePair<>(false, BigDecimal.ZERO);

                if (strategyReader.equalizeStrategyCheckAllLevels(currencyPair)) {
                    // Snapshots the strategy values and maps so they can be restored if no level
                    // passes.
                    Map<String, StrategyDataEntity> backupStrategyData = new HashMap<>();
                    Map<String, Boolean> backupSellNowMap = new HashMap<>(sellNowMap);
                    Map<String, Double> backupStrategyValues = new HashMap<>(strategyValues);
                    Map<String, Double> backupStrategyTriggers = new HashMap<>(strategyTriggers);

                    boolean foundTrueFormula = false;

                    for (StrategyDataEntity strategyDataEntity : getEQGainStrategies(positionEntity)) {
                        backupStrategyData.put(strategyDataEntity.getName(), new StrategyDataEntity(strategyDataEntity));
                    }

                    for (PositionHistoryEntity unsoldBuy : formulaDataHolder.getUnsoldEQOrders()) {
                        double tmpEqPrice = unsoldBuy.getCurrentPrice();
                        for (StrategyDataEntity strategyDataEntity : getEQGainStrategies(positionEntity)) {
                            double eqProfit = StaticUtil.calculateEQGainProfit(tmpEqPrice, eqLeverage, ticker, positionEntity, sellSlippage);
                            // A level qualifies when its profit is at least the entry value and,
                            // with a non-zero limit, below the limit. Example: entry 1 and limit
                            // 3, profit 2 qualifies and 3.5 does not.
                            boolean sellNow = eqProfit >= strategyDataEntity.getEntryValue();
                            if (sellNow && strategyDataEntity.getEntryValueLimit() != 0) {
                                sellNow = eqProfit < strategyDataEntity.getEntryValueLimit();
                            }
                            strategyDataEntity.setCurrentValue(eqProfit);
                            sellNowMap.put(strategyDataEntity.getLetter(), sellNow);
                            strategyDataEntity.setStrategyResult(sellNow);
                            strategyValues.put(strategyDataEntity.getLetter(), eqProfit);
                        }
                        StaticUtil.setValueMaps(strategyTriggers, strategyValues, sellNowMap, formulaDataHolder);
                        triggered = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", eqFormula);
                        if (triggered) {
                            foundTrueFormula = true;

                            // Remaining amount is the level's bought amount minus whatever was
                            // already sold from it.
                            BigDecimal soldAmount = formulaDataHolder.getSoldEQOrders().getOrDefault(unsoldBuy.getLastBuyOrderNumber(), BigDecimal.ZERO);
                            BigDecimal result = BigDecimal.valueOf(unsoldBuy.getTotalAmount()).subtract(soldAmount);

                            eqPrice = tmpEqPrice;
                            eqAmount = result.doubleValue();
                            eqLevel = unsoldBuy.getBoughtTimes();

                            // Records the chosen level on the position and in the formula data, so
                            // the sell and later passes use the same level.
                            positionEntity.setEqOrder(unsoldBuy.getLastBuyOrderNumber());
                            positionEntity.setEqLevel(unsoldBuy.getBoughtTimes());

                            formulaDataHolder.getExtraData().put("EQAMOUNT", result.abs().toPlainString());
                            formulaDataHolder.getExtraData().put("EQPRICE", StaticUtil.decimalFormatter.format(unsoldBuy.getCurrentPrice()));
                            formulaDataHolder.getExtraData().put("EQLEVEL", StaticUtil.decimalFormatter.format(unsoldBuy.getBoughtTimes()));
                            formulaDataHolder.getExtraData().put("EQLEVERAGE", StaticUtil.decimalFormatter.format(unsoldBuy.getLeverage().doubleValue()));

                            break;
                        }
                    }
                    // When no level passed, the saved values are put back so the stats show the
                    // original evaluation.
                    if (!foundTrueFormula) {
                        for (StrategyDataEntity strategyDataEntity : getEQGainStrategies(positionEntity)) {
                            strategyDataEntity.setCurrentValue(backupStrategyData.get(strategyDataEntity.getName()).getCurrentValue());
                            strategyDataEntity.setStrategyResult(backupStrategyData.get(strategyDataEntity.getName()).isStrategyResult());
                            StaticUtil.setValueMaps(backupStrategyTriggers, backupStrategyValues, backupSellNowMap, formulaDataHolder);
                        }
                    }
                } else {
                    triggered = strategyCalculations.evaluateFormula(currencyPair, TradingFile.DCA, "SELL", eqFormula);
                }
            } else {
                return new ImmutablePair<>(false, BigDecimal.ZERO);
            }
        } else {
            return new ImmutablePair<>(false, BigDecimal.ZERO);
        }

        String statsInfo1 = String.format(Locale.US, "F: %s -- V: %s -- P: %s", eqFormula, triggered, eqPortion);
        String statsInfo2 = String.format(Locale.US, "P: %s -- A: %s -- L: %s", eqPrice, eqAmount, eqLevel);

        StrategyDataEntity eqStatsData1 = new StrategyDataEntity();
        eqStatsData1.setName("STATS-EQ1");
        eqStatsData1.setExtraInfo(statsInfo1);
        positionEntity.getSellStrategies().add(eqStatsData1);

        StrategyDataEntity eqStatsData2 = new StrategyDataEntity();
        eqStatsData2.setName("STATS-EQ2");
        eqStatsData2.setExtraInfo(statsInfo2);
        positionEntity.getSellStrategies().add(eqStatsData2);

        return new ImmutablePair<>(triggered, BigDecimalUtil.createBigDecimal((eqAmount * eqPortion / 100)));
    }

    /**
     * Returns EQGAIN sell strategies with a positive entry value; the others cannot be tested
     * against a level's profit.
     */
    private List<StrategyDataEntity> getEQGainStrategies(ILogSellPosition positionEntity) {
        return positionEntity.getSellStrategies().stream()
                .filter(e -> TradeStrategy.EQGAIN.equals(e.getTradeStrategy()))
                .filter(e -> e.getEntryValue() > 0)
                .collect(Collectors.toList());
    }

    /**
     * Adds advanced sell stats when enabled. Drawdown stats are shown only on leverage exchanges
     * or when the stats belong to the current buy, matched by the last bought date in UTC seconds.
     * Drawdown is min(0, (low - high) / high). Example: peak 5 and bottom -3 give -1.6. Dynamic
     * strategy values follow, then a throttled snapshot of the position when pending orders exist.
     */
    public void addSellLogStatsData(TradingFile tradingFile, PositionEntity positionEntity) {
        if (!appPropertiesUtil.isDisplayAdvancedStats()) return;

        StatsDDEntity statsDDEntity = repositoryService.updateStatsDD(evmeRoService.getTickers().get(positionEntity.getCurrencyPair()), positionEntity, true);
        if (statsDDEntity == null)
            statsDDEntity = repositoryService.getStatsDDByCurrencyPair(positionEntity.getCurrencyPair());

        // && binds tighter than ||, so on leverage exchanges the bought-date match is skipped.
        boolean correctStats = EvmeRoService.isLeverageExchange() || statsDDEntity != null && statsDDEntity.getLastBoughtDate() == positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        if (correctStats && statsDDEntity != null) {
            double DDt = Math.min(0, (statsDDEntity.getLowestPerc() - statsDDEntity.getHighestPerc()) / statsDDEntity.getHighestPerc());

            String statsInfo = String.format(Locale.US, "PEAK: %.2f -- BOTTOM: %.2f -- DD: %.2f", statsDDEntity.getHighestPerc(), statsDDEntity.getLowestPerc(), DoubleUtil.fixDoubleValue(DDt));

            StrategyDataEntity strategyDataDD = new StrategyDataEntity();
            strategyDataDD.setName("STATS-DD");
            strategyDataDD.setExtraInfo(statsInfo);
            positionEntity.getSellStrategies().add(strategyDataDD);
        }

        strategyReader.getSellNotes(tradingFile, positionEntity.getCurrencyPair(), positionEntity.getBoughtTimes());
        addDynamicStatsData(tradingFile, positionEntity, "SELL");

        storePendingData(positionEntity);
    }

    /**
     * When the per-pair cachedAction key with the value 1 allows it and any SL, TSL or TPS pending
     * order exists, the full position JSON is written through Util.logUnaccounted.
     */
    private void storePendingData(PositionEntity positionEntity) {
        if(LogUtil.cachedAction("PENDINGUPDATE-"+positionEntity.getCurrencyPair(), 1)) {
            PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(positionEntity.getCurrencyPair(), "SL");
            PendingOrderHistoryEntity pendingOrderHistoryEntityTSL = repositoryService.getTSLTPPendingHistoryData(positionEntity.getCurrencyPair(), "TSL");
            PendingOrderHistoryEntity pendingOrderHistoryEntityTPS = repositoryService.getTSLTPPendingHistoryData(positionEntity.getCurrencyPair(), "TPS");
            if(pendingOrderHistoryEntity != null || pendingOrderHistoryEntityTSL != null || pendingOrderHistoryEntityTPS != null) {
                Util.logUnaccounted("PENDINGUPDATE-"+positionEntity.getCurrencyPair(), GsonHolder.gson().toJson(positionEntity), true);
            }
        }
    }

    /**
     * Copies dynamic strategy values from the shared map onto the position. Keys must start with
     * pair+file+type or contain file+"GLOBAL"+type. An entry with the same name, ignoring case, is
     * replaced rather than duplicated. BUY and REVERSAL go to buy strategies, SELL to sell
     * strategies, and other types add nothing.
     */
    public void addDynamicStatsData(TradingFile tradingFile, ILogStrategies positionEntity, String type) {
        if (!appPropertiesUtil.isDisplayAdvancedStats()) return;

        strategyReader.getBuyNotes(tradingFile, positionEntity.getCurrencyPair(), positionEntity.getBoughtTimes());

        // Works on a copy so concurrent updates to the shared map do not disturb the loop.
        Map<String, StrategyDataEntity> dataMap = new ConcurrentHashMap<>(StaticUtil.dynamicValuesDataMap);
        for (String key : dataMap.keySet()) {
            try {
                if (key.startsWith(positionEntity.getCurrencyPair() + tradingFile + type) || key.contains(tradingFile.name() + "GLOBAL" + type)) {
                    switch (type) {
                        case "BUY":
                        case "REVERSAL":
                            positionEntity.getBuyStrategies().removeIf(e -> e.getName().equalsIgnoreCase(dataMap.get(key).getName()));
                            positionEntity.getBuyStrategies().add(dataMap.get(key));
                            break;
                        case "SELL":
                            positionEntity.getSellStrategies().removeIf(e -> e.getName().equalsIgnoreCase(dataMap.get(key).getName()));
                            positionEntity.getSellStrategies().add(dataMap.get(key));
                            break;
                    }
                }
            } catch (Exception e) {
                log.error("Error adding dynamic data {} -- {}", e.getMessage(), ExceptionUtils.getStackTrace(e));
                log.error("Error adding dynamic data key: {} value: {}", key, GsonHolder.gson().toJson(dataMap));
            }
        }
    }

    /**
     * On contract exchanges any amount under one contract is dust. Otherwise the rounded cost is
     * compared with the dust value divided by the buy leverage. Example: dust 5 at leverage 5
     * gives 1, so a cost of 0.8 is below dust.
     */
    public boolean isBuyValueBelowDust(TradingFile tradingFile, String currencyPair, BigDecimal amount, BigDecimal ask, Ticker ticker, int boughtTimes) {
        ExchangeInfo exchangeInfoNotional = evmeRoService.getExchangeInfoNotional(currencyPair);
        if (EvmeRoService.isContractsExchange()) {
            return amount.compareTo(BigDecimal.ONE) < 0;
        }
        ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
        amount = EvmeRoService.roundAmount(amount, ticker, exchangeInfo, false);
        BigDecimal buyValue = EvmeRoService.calculateCostPrice(currencyPair, amount, ask, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional);

        double leverage = strategyReader.getBuyLeverage(tradingFile, currencyPair, boughtTimes).doubleValue();
        if (leverage > 0) {
            dustValue = dustValue / leverage;
        }

        return buyValue.doubleValue() < dustValue;
    }

    /**
     * Unlike the buy and sell variants, the amount is not rounded and the dust value is not
     * divided by leverage.
     */
    public boolean isValueDust(String currencyPair, BigDecimal amount, BigDecimal price, Ticker ticker) {
        ExchangeInfo exchangeInfoNotional = evmeRoService.getExchangeInfoNotional(currencyPair);
        if (EvmeRoService.isContractsExchange()) {
            return amount.compareTo(BigDecimal.ONE) < 0;
        }
        BigDecimal value = EvmeRoService.calculateCostPrice(currencyPair, amount, price, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional);
        return value.doubleValue() < dustValue;
    }

    /**
     * Same test as the buy version, but the amount is rounded with the sell flag and the buy
     * leverage still divides the dust value.
     */
    public boolean isSellValueBelowDust(TradingFile tradingFile, String currencyPair, BigDecimal amount, BigDecimal ask, Ticker ticker, int boughtTimes) {
    	
    	ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
    	ExchangeInfo exchangeInfoNotional = evmeRoService.getExchangeInfoNotional(currencyPair);
        
        if (EvmeRoService.isContractsExchange()) {
        	return amount.compareTo(BigDecimal.ONE) < 0;
        }
        
        BigDecimal roundedAmount = EvmeRoService.roundAmount(amount, ticker, exchangeInfo, true);
        BigDecimal sellValue = EvmeRoService.calculateCostPrice(currencyPair, roundedAmount, ask, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        
        double dustValue = EvmeRoService.getDustValue(currencyPair, ticker, exchangeInfoNotional);
        
        double leverage = strategyReader.getBuyLeverage(tradingFile, currencyPair, boughtTimes).doubleValue();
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
     * Places a pending sell at a target profit above the average price. Automatic orders need the
     * wait time or the price-drop trigger to fire and a non-zero gain. A manual order passes a
     * target price and optionally an amount. Returns true once closePosition was called, even when
     * no order number came back, and false on any earlier exit or exception.
     */
    public boolean createPendingOrder(TradingFile tradingFile, String currencyPair, Ticker ticker, int boughtTimes, Optional<BigDecimal> targetPrice, Optional<BigDecimal> amountForPending) {
        if (isTradingDisabled(StrategyType.SELL, null)) {
            return false;
        }

        // Ten extra seconds of block time are counted so orders are not placed right as a block
        // ends.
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
        
        if (!manualPending && (pendingGainValue == 0D)) {
            if (LogUtil.cachedLog("createpending", "Please set a pending_gain_percentage", 5, log)) {
                EvmeRoService.addNotification("Please set a pending_gain_percentage");
            }
            return false;
        }

        try {
            Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
            CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
            // The balance entry must exist, be known not to be dust, and have available funds.
            if (balance == null ||
                    !balance.getDust().equals(DustState.FALSE) ||
                    !(balance.getAvailable().doubleValue() > 0)) {
                return false;
            }

            PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
            positionHistoryEntity.setHistoryType(PositionHistoryType.PENDING_HISTORY);

            List<CachedTradeHistoryEntity> tradeHistory = evmeRoService.getTradeHistory(currencyPair);

            boolean combineOrders = strategyReader.combinePendingOrders(tradingFile, currencyPair);

            // Rebuilds the average price, fee, leverage and bought dates from trade history, since
            // those drive the target price and the wait-time check.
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

            // If the bid already gives more profit than the gain target, no automatic pending
            // order is placed.
            if (!manualPending && currentProfit > pendingGainValue) {
                return false;
            }

            boolean createPendingWT = shouldCreatePendingOrder(tradingFile, currencyPair, averageCalculator.getLastBoughtDate());

            boolean createPendingPD = shouldCreatePendingOrderPriceDrop(tradingFile, currencyPair, currentProfit);

            if (!createPendingWT && !createPendingPD && !manualPending) {
                return false;
            }

            // A 20-second block with a random owner id, applied only on spot exchanges. The id is
            // passed to closePosition, which lets that call through its own block.
            BlockedCurrency bc = new BlockedCurrency(currencyPair,
                    Util.getDateTime().plusSeconds(20), RandomStringUtils.randomAlphanumeric(10));
            if (!EvmeRoService.isLeverageExchange()) {
                block(bc);
            }

            double deleveragedPendingGainValue = pendingGainValue;
            double deleveragedFee = (averageCalculator.getFee().doubleValue()) / 100;
            double pendingTargetMultiplier = 0.00D;
            // Both gain and fee are divided by leverage above 1. Example: avg 100, fee 0.2 and
            // gain 2 at leverage 1 give 1.022, so a target of 102.2. At leverage 4 they give
            // 1.0055, so 100.55.
            if (averageCalculator.getLeverage().doubleValue() > 1) {
                deleveragedPendingGainValue = pendingGainValue / averageCalculator.getLeverage().doubleValue();
                deleveragedFee = deleveragedFee / averageCalculator.getLeverage().doubleValue();
            }

            double valueAndFee = 1.00D + deleveragedFee;
            pendingTargetMultiplier = valueAndFee + (deleveragedPendingGainValue / 100);

            if (EvmeRoService.isShorting()) {
            	valueAndFee = 1.00D - deleveragedFee;
            	pendingTargetMultiplier = valueAndFee - (deleveragedPendingGainValue / 100);
            }

            double pendingPrice = averageCalculator.getAvgPrice().doubleValue() * pendingTargetMultiplier;

            // A manual target price overrides the computed one.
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
            // Shows whichever of target and bid gives the higher profit.
            if (bidProfit > profit) {
                displayProfit = bidProfit;
                displayPrice = ticker.getHighestBid().doubleValue();
            }

            double volume = getVolume(currencyPair);
            BigDecimal totalBalance = balance.getAvailable();

            if (manualPending && amountForPending.isPresent()) {
                totalBalance = amountForPending.get();
            }

            if (!manualPending) {
                Map<String, List<OpenOrder>> openOrders = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));

                List<OpenOrder> OpenOrdersList = new CopyOnWriteArrayList<>(openOrders.getOrDefault(currencyPair, Collections.emptyList()));

                boolean openOrdersCancelled = false;
                // When combining, existing sell orders are cancelled, their amounts added to this
                // order, and their fills recorded as synthetic buys so the average can be
                // recomputed.
                if (combineOrders) {
                    for (OpenOrder openOrder : OpenOrdersList) {
                        // Buy orders are skipped, so the side computed below resolves to ASK.
                        if (openOrder.getType().equalsIgnoreCase("buy")) {
                            continue;
                        }
                    	GenericOrderType orderType = openOrder.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;
                        CancelOrderResult result =
                                evmeRoService.cancelOrder(currencyPair, openOrder.getOrderNumber(), true, orderType, true, true);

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

                // The new average weights held and cancelled amounts. Example: 10 held at 100 and
                // 5 cancelled at 110 give (1000 + 550) / 15 = 103.33, times the same multiplier.
                if (openOrdersCancelled) {
                    Map<OpenOrder, BigDecimal> mappedOpenOrders = new LinkedHashMap<>();
                    OpenOrdersList.stream().filter(e -> !e.getType().equalsIgnoreCase("buy")).forEach(pendingOpenOrder -> {
                        BigDecimal avgPrice = BigDecimalUtil.createBigDecimal(getPendingAvgPrice(currencyPair, pendingOpenOrder));
                        if (avgPrice.compareTo(BigDecimal.ZERO) > 0) {
                            mappedOpenOrders.put(pendingOpenOrder, avgPrice);
                        }
                    });

                    AverageCalculator averagePendingCalculator = AverageCalculator.calculatePending(mappedOpenOrders);

                    double currentWeigthedAverage = averageCalculator.getAvgPrice().doubleValue() * averageCalculator.getTotalAmount().doubleValue();
                    double pendingWeigthedAverage = averagePendingCalculator.getAvgPrice().doubleValue() * averagePendingCalculator.getTotalAmount().doubleValue();

                    double combinedTotal = averageCalculator.getTotalAmount().doubleValue() + averagePendingCalculator.getTotalAmount().doubleValue();

                    double combinedAverage = (currentWeigthedAverage + pendingWeigthedAverage) / combinedTotal;

                    pendingPrice = combinedAverage * pendingTargetMultiplier;

                    // The calculator is replaced so the combined average and amount are stored
                    // with the pending record.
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

            // On leverage exchanges an existing pending sell at the same gain is kept. One at a
            // different gain is cancelled first, and nothing is placed if that cancel fails.
            if (EvmeRoService.isLeverageExchange()) {
                PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getTSLTPPendingHistoryData(currencyPair, "pending_sell");
                if (pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getSellStrategies().get(0).getCurrentValue() == pendingGainValue) {
                	return false;
                }
                if (pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getSellStrategies().get(0).getCurrentValue() != pendingGainValue) {
                	GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;
                    CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), true, orderType, false, false);
                    if (result.getSuccess() == 1) {
                        repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                    } else {
                        return false;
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

            // Only a real order number is stored as pending history; "0" or blank is ignored.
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
     * Rounds up using the tick size when known, else the ticker's price precision, else 8
     * decimals. Example: 1.23451 at precision 4 becomes 1.2346.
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
     * On spot exchanges, records a cancelled sell order's amount as a synthetic buy at its
     * estimated average price, with an order number ending "-cancelled". Trade-history averaging
     * then still counts those units. Bought dates come from the newest matching pending record, or
     * now. On leverage exchanges only the trade-history cache is cleared.
     */
    public void setCancelledPendingHotConfig(String currencyPair, OpenOrder openOrder) {
    	if (EvmeRoService.isLeverageExchange()) {
    		repositoryService.clearTradeHistoryCache(currencyPair, true);
    		return;
    	}
        BigDecimal avgPrice = getPendingAvgPrice(currencyPair, openOrder);
        if (avgPrice.compareTo(BigDecimal.ZERO) <= 0) {
            log.info("{} No avg price for cancelled order {}", currencyPair, avgPrice);
            return;
        }
        
        PendingOrderHistoryEntity pendingOrderResult = repositoryService.getAllPendingHistoryData()
        																.stream()
        																.sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.reverseOrder()))
        																.filter(e -> e.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
        																.filter(e -> StringUtils.isBlank(e.getPositionHistoryEntity().getLastBuyOrderNumber()) || e.getPositionHistoryEntity().getLastBuyOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
        																.findFirst().orElse(null);
        
        long fbd = Util.getDateTimeSeconds();
        long lbd = fbd;
        if (pendingOrderResult != null) {
        	fbd = pendingOrderResult.getPositionHistoryEntity().getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        	lbd = pendingOrderResult.getPositionHistoryEntity().getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }

        // Test mode writes to the test-mode trade table; live mode writes the cached trade table
        // and clears the pair's trade cache.
        if (EvmeRoService.isTestMode()) {
            TestModeTradeHistoryEntity testModeTradeHistoryEntity = new TestModeTradeHistoryEntity(
                    currencyPair,
                    new TradeHistory(
                            LocalDateTime.ofEpochSecond(Util.getDateTimeSeconds(), 0, ZoneOffset.UTC),
                            avgPrice,
                            openOrder.getAmount(),
                            avgPrice.multiply(openOrder.getAmount()),
                            BigDecimal.ZERO,
                            openOrder.getOrderNumber() + "-cancelled",
                            "buy"));
            testModeTradeHistoryEntity.setFirstBoughtDate(fbd);
            testModeTradeHistoryEntity.setLastBoughtDate(lbd);
            repositoryService.saveAllTestModeTradeHistory(Collections.singletonList(testModeTradeHistoryEntity));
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

    /**
     * Estimates the average price behind an open order as rate * 100 / (100 + fee). Example: with
     * a fee of 0.2, a rate of 100.2 gives 100. Buy orders use a fee of 0, so their rate is taken
     * as is. A matching pending record's average price replaces the estimate. Otherwise, where
     * open orders do not freeze balance, a PAIRS, DCA or WATCH_MODE memory position's average
     * price does.
     */
    public BigDecimal getPendingAvgPrice(String currencyPair, OpenOrder openOrder) {
        double pendingGainValue = new AverageCalculator(true).getFee().doubleValue();
        if (openOrder.getType().equalsIgnoreCase("buy")){
            pendingGainValue = 0D;
        }

        double sellPercentage = 100D + pendingGainValue;

        // Estimate the average price by taking the fee back out of the order rate
        double rate = openOrder.getRate().doubleValue();
        double avgPrice = (rate * 100d / sellPercentage);

        // Newest record first; a record qualifies when its last buy order number is blank or
        // equals this order's number.
        PendingOrderHistoryEntity pendingOrderResult = (repositoryService.getAllPendingHistoryData())
                .stream()
                .sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.reverseOrder()))
                .filter(e -> e.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
                .filter(e -> (StringUtils.isBlank(e.getPositionHistoryEntity().getLastBuyOrderNumber()) || e.getPositionHistoryEntity().getLastBuyOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber())))
                .findFirst().orElse(null);

        if (pendingOrderResult != null) {
            avgPrice = pendingOrderResult.getPositionHistoryEntity().getAvgPrice();
        } else if (!EvmeRoService.isOpenOrderFreezesBalance()) {
            PositionEntity activePosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.PAIRS,currencyPair);
            if (activePosition == null){
                activePosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.DCA,currencyPair);
            }
            if (activePosition == null){
                activePosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType.WATCH_MODE,currencyPair);
            }
            if (activePosition != null){
                avgPrice = activePosition.getAvgPrice();
            }
        }

        try {
            // BigDecimal.valueOf throws NumberFormatException for NaN or infinite values; the
            // value is logged before rethrowing.
            return BigDecimal.valueOf(avgPrice);
        } catch (Exception e){
            log.error("Error getting pending avg price {} - {}",currencyPair,avgPrice);
            throw e;
        }
    }

    /**
     * Marks a signal as used by an order. With diagnostics on, an EXECUTED status is recorded
     * unless the signal was invalidated. The signal is persisted, and the in-memory copy with the
     * same id is updated too. A null signal is ignored.
     */
    public void processSignal(TradeSignalEntity signal) {
        if (signal != null) {
            signal.setProcessed(true);
            if (strategyReader.signalDiagnosticsEnabled() && !signal.isSignalStatus("INVALIDATED")) {
                signal.recordSignalStatus("EXECUTED", "Signal was used by a strategy order.", Util.getDateTimeSeconds());
            }
            repositoryService.addProcessedSignal(signal);
            repositoryService.saveTradeSignal(signal);
            log.info("Signal {} marked processed", signal.getId());
            if (EvmeRoService.getTradeSignals().containsKey(signal.getId())) {
                EvmeRoService.getTradeSignals().get(signal.getId()).setProcessed(true);
                if (strategyReader.signalDiagnosticsEnabled()) {
                    EvmeRoService.getTradeSignals().get(signal.getId()).recordSignalStatus(signal.getSignalStatus(), signal.getSignalReason(), signal.getSignalStatusTime());
                }
            }
        }
    }

    /**
     * Returns true when the pair must not start DCA because the slot limit is reached. The limit
     * is max DCA pairs plus safe pairs, and pairs already holding a slot or listed in ignorePair
     * are never refused. Example: a max of 3 with 1 safe pair allows four slots; with four taken a
     * new pair is refused. A max of 0 refuses nothing.
     */
    public boolean maxDcaPairs(String currencyPair, List<String> ignorePair, int totalSafePairs) {
        boolean allowMoreToDCA = dcaEnabledCoins.size() < strategyReader.maxTradingPairs(TradingFile.DCA) + totalSafePairs;
        boolean maxDCAReached = false;
        if (strategyReader.maxTradingPairs(TradingFile.DCA) > 0) {
            maxDCAReached = !dcaEnabledCoins.containsKey(currencyPair) && !allowMoreToDCA;
            // ignorePair holds currency symbols, not full pairs.
            maxDCAReached = maxDCAReached && !ignorePair.contains(Util.getCurrency(currencyPair));
        }

        if (dcaEnabledCoins.containsKey(currencyPair)){
            // Refreshes the last-seen time so handleMaxDcaPairs keeps the slot.
            dcaEnabledCoins.put(currencyPair,Util.getDateTime());
        }

        return maxDCAReached;
    }

    /**
     * Frees the pair's slot and persists the remaining slot list as a comma-joined setting.
     */
    public void clearMaxDcaPair(String currencyPair) {
        if (dcaEnabledCoins.containsKey(currencyPair)){
            dcaEnabledCoins.remove(currencyPair);

            SettingEntity enabledCoinsSetting = new SettingEntity();
            enabledCoinsSetting.setName(SettingName.DCA_ENABLED_COINS);
            enabledCoinsSetting.setValue(String.join(",",dcaEnabledCoins.keySet()));
            repositoryService.saveOrUpdateSetting(SettingType.STORAGE,enabledCoinsSetting);
            log.debug("Removed {} as a DCA enabled coin as it was sold or is present in PBL",currencyPair);
        }
    }

    /**
     * Maintains DCA slots, and does nothing while the service is in its unavailable timeout.
     * Before initialisation it only loads the saved slot list. Afterwards it evicts unseen pairs
     * and pairs below the start buy count, then fills free slots from DCA positions at or above
     * that count. A max of 0 clears all slots.
     */
    public void handleMaxDcaPairs(boolean dcaInitialized, int totalSafePairs) {
        if (evmeRoService.getServiceUnavailableTimeout() > 0){
            return;
        }
        if (strategyReader.maxTradingPairs(TradingFile.DCA) > 0) {
            if (dcaInitialized){

                boolean somethingChanged = dcaEnabledCoins.entrySet().removeIf(e -> {
                    // Eviction for being unseen needs ten minutes of uptime, a slot untouched for
                    // two minutes, and more than three passes.
                    boolean result = evmeRoService.getUpTime().plusMinutes(10).isBefore(Util.getDateTime()) && (e.getValue().isBefore(Util.getDateTime().minusMinutes(2)) && (StaticUtil.totalPasses > 3));
                    if (result){
                       log.info("Removed {} as a DCA enabled coin as it has not been seen in your DCA list for 2 minutes, passes {}",e.getKey(),StaticUtil.totalPasses);
                    }
                    return result;
                });
                Map<String,PositionEntity> dcaLogCoins = new HashMap<>();
                repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA).forEach(e -> {
                    PositionEntity entity = dcaLogCoins.put(e.getCurrencyPair(),e);
                });

                int buyTimesToEnable = strategyReader.maxTradingPairsBuyTimesStartCount();

                boolean somethingChanged2 = dcaEnabledCoins.entrySet().removeIf(e -> {
                    // Pairs whose DCA buy count dropped below the start count lose their slot
                    // after three passes.
                    boolean result = (dcaLogCoins.containsKey(e.getKey()) && (dcaLogCoins.get(e.getKey()).getBoughtTimes() < buyTimesToEnable) && (StaticUtil.totalPasses > 3));
                    if (result){
                        log.info("Removed {} as a DCA enabled coin as it's bought times is less than buy times start count, passes {}",e.getKey(),StaticUtil.totalPasses);
                    }
                    return result;
                });

                // Slots are filled in HashMap order, not by any priority, until the limit plus
                // safe pairs is reached.
                for (PositionEntity dcaLogCoin : dcaLogCoins.values()) {

                    if (dcaEnabledCoins.size() >= strategyReader.maxTradingPairs(TradingFile.DCA) + totalSafePairs) {
                        break;
                    }

                    if (!dcaEnabledCoins.containsKey(dcaLogCoin.getCurrencyPair())){
                        if (dcaLogCoin.getBoughtTimes() >= buyTimesToEnable){
                            dcaEnabledCoins.put(dcaLogCoin.getCurrencyPair(),Util.getDateTime());
                            log.info("Added {} as a DCA enabled coin, all coins now {}",dcaLogCoin.getCurrencyPair(),String.join(";",dcaEnabledCoins.keySet()));
                            somethingChanged = true;
                        }
                    }
                }

                if (somethingChanged || somethingChanged2) {
                    SettingEntity enabledCoinsSetting = new SettingEntity();
                    enabledCoinsSetting.setName(SettingName.DCA_ENABLED_COINS);
                    enabledCoinsSetting.setValue(String.join(",",dcaEnabledCoins.keySet()));
                    repositoryService.saveOrUpdateSetting(SettingType.STORAGE,enabledCoinsSetting);
                }

            } else {

                SettingEntity enabledCoinsSetting = repositoryService.getSettingByName(SettingName.DCA_ENABLED_COINS);
                if (enabledCoinsSetting != null && StringUtils.isNotBlank(enabledCoinsSetting.getValue())){
                    // Loaded pairs get the current time, so they survive the first two-minute
                    // eviction window.
                    String [] enabledCoinsList = enabledCoinsSetting.getValue().split(",");
                    for (String coin : enabledCoinsList) {
                        dcaEnabledCoins.put(coin,Util.getDateTime());
                    }
                }

                if (dcaEnabledCoins.size() > 0 && !dcaEnabledCoinsMessagePrinted){
                    dcaEnabledCoinsMessagePrinted = true;
                    log.info("These were your last DCA enabled coins {}",String.join(";",dcaEnabledCoins.keySet()));
                }
            }
        } else {
            dcaEnabledCoins.clear();
        }
    }

    /**
     * Keeps a per file and pair price-rise SOM state that turns on when the market's 24h change
     * reaches the rise trigger and turns off when it falls to the recover level. Example: trigger
     * 10 and recover 5. A change of 12 enables it, 7 keeps it, and 4 resets it. State is persisted
     * on each change, and a NaN change leaves it as is.
     */
    public Pair<Boolean,SOMTrigger> priceRiseTriggerCheck(
            TradingFile tradingFile, String pair, String priceTriggerPair,
            double priceTriggerMarket24hVariation) {

        SOMTrigger priceRise = appPropertiesUtil.getSomPriceRise().getOrDefault(tradingFile.name() + pair, new SOMTrigger());
        double priceRiseTrigger = Math.abs(strategyReader.priceRiseTrigger(tradingFile));
        double priceRiseRecoverTrigger = Math.abs(strategyReader.priceRiseRecoverTrigger(tradingFile));
        SOMTriggerAction priceRiseTriggerAction = strategyReader.priceRiseTriggerAction(tradingFile);

        boolean priceRiseCorrect = false;
        // Both values must be set and the trigger must not be below the recover level, otherwise
        // the feature is treated as off with a notification.
        if (priceRiseTrigger > 0 || priceRiseRecoverTrigger > 0){
            priceRiseCorrect = true;
            if ((priceRiseTrigger == 0) || (priceRiseRecoverTrigger == 0)){
                if (LogUtil.cachedLog("invalidrisetrigger","Both price rise and price rise recover trigger needs to be set",5,log)) {
                    EvmeRoService.addNotification("Both price rise and price rise recover trigger needs to be set");
                }
                priceRiseCorrect = false;
            } else if (priceRiseTrigger < priceRiseRecoverTrigger){
                if (LogUtil.cachedLog("invalidrisetrigger","Price rise trigger cannot be lower than rise recover trigger",5,log)) {
                    EvmeRoService.addNotification("Price rise trigger cannot be lower than rise recover trigger");
                }
                priceRiseCorrect = false;
            }

        }

        // An enabled state is dropped when its settings or market no longer match the
        // configuration. isEnabled is tested first, so a fresh trigger's market is never read.
        boolean priceRiseEnabled = priceRise.isEnabled() && (priceRise.getEntry() == priceRiseTrigger) && (priceRise.getExit() == priceRiseRecoverTrigger) && (priceRise.getTriggerMarket().equalsIgnoreCase(priceTriggerPair)) && priceRiseCorrect;

        if (!priceRiseEnabled && priceRise.isEnabled()){
            priceRise = new SOMTrigger();
            appPropertiesUtil.getSomPriceRise().put(tradingFile.name() + pair, priceRise);
            appPropertiesUtil.saveAllStorageData();
        }

        if (!priceRise.isEnabled() && priceRiseCorrect && !Double.isNaN(priceTriggerMarket24hVariation)) {
            if (priceTriggerMarket24hVariation >= priceRiseTrigger) {
                priceRise.setAction(priceRiseTriggerAction);
                priceRise.setTriggerMarket(priceTriggerPair);
                priceRise.setEntry(priceRiseTrigger);
                priceRise.setExit(priceRiseRecoverTrigger);
                priceRise.setEnabled(true);
                appPropertiesUtil.getSomPriceRise().put(tradingFile.name() + pair, priceRise);
                appPropertiesUtil.saveAllStorageData();
            }
        }

        if ( priceRise.isEnabled() && priceRiseCorrect && !Double.isNaN(priceTriggerMarket24hVariation) ) {

            if (priceTriggerMarket24hVariation <= priceRiseRecoverTrigger) {
                priceRise = new SOMTrigger();
                appPropertiesUtil.getSomPriceRise().put(tradingFile.name() + pair, priceRise);
                appPropertiesUtil.saveAllStorageData();
            }

        }

        return new ImmutablePair<>(priceRise.isEnabled(),priceRise);
    }

    /**
     * Mirrors price-rise for drops. Both values are forced negative, and the trigger must be at or
     * below the recover level. Example: "8" and "3" give -8 and -3. A change of -9 enables it and
     * -2 resets it.
     */
    public Pair<Boolean,SOMTrigger> priceDropTriggerCheck(
            TradingFile tradingFile, String pair, String priceTriggerPair,
            double priceTriggerMarket24hVariation) {

        SOMTrigger priceDrop = appPropertiesUtil.getSomPriceDrop().getOrDefault(tradingFile.name() + pair, new SOMTrigger());
        SOMTriggerAction priceDropTriggerAction = strategyReader.priceDropTriggerAction(tradingFile);
        double priceDropTrigger = Math.abs(strategyReader.priceDropTrigger(tradingFile)) * -1;
        double priceDropRecoverTrigger = Math.abs(strategyReader.priceDropRecoverTrigger(tradingFile)) * -1;

        boolean priceDropCorrect = false;
        if (Math.abs(priceDropTrigger) > 0 || Math.abs(priceDropRecoverTrigger) > 0){
            priceDropCorrect = true;
            if ((Math.abs(priceDropTrigger) == 0) || (Math.abs(priceDropRecoverTrigger) == 0)){
                if (LogUtil.cachedLog("invaliddroptrigger","Both price drop and price drop recover trigger needs to be set",5,log)) {
                    EvmeRoService.addNotification("Both price drop and price drop recover trigger needs to be set");
                }
                priceDropCorrect = false;
            } else if (priceDropTrigger > priceDropRecoverTrigger){
                if (LogUtil.cachedLog("invaliddroptrigger","Price drop trigger cannot be higher than drop recover trigger",5,log)) {
                    EvmeRoService.addNotification("Price drop trigger cannot be higher than drop recover trigger");
                }
                priceDropCorrect = false;
            }
        }

        boolean priceDropEnabled = priceDrop.isEnabled() && (priceDrop.getEntry() == priceDropTrigger) && (priceDrop.getExit() == priceDropRecoverTrigger) && (priceDrop.getTriggerMarket().equalsIgnoreCase(priceTriggerPair)) && priceDropCorrect;

        if (!priceDropEnabled && priceDrop.isEnabled()){
            priceDrop = new SOMTrigger();
            appPropertiesUtil.getSomPriceDrop().put(tradingFile.name() + pair, new SOMTrigger());
            appPropertiesUtil.saveAllStorageData();
        }

        if (!priceDrop.isEnabled() && priceDropCorrect && !Double.isNaN(priceTriggerMarket24hVariation)) {
            if (priceTriggerMarket24hVariation <= priceDropTrigger) {
                priceDrop.setAction(priceDropTriggerAction);
                priceDrop.setTriggerMarket(priceTriggerPair);
                priceDrop.setEntry(priceDropTrigger);
                priceDrop.setExit(priceDropRecoverTrigger);
                priceDrop.setEnabled(true);
                appPropertiesUtil.getSomPriceDrop().put(tradingFile.name() + pair, priceDrop);
                appPropertiesUtil.saveAllStorageData();
            }
        }

        if ( priceDrop.isEnabled() && priceDropCorrect && !Double.isNaN(priceTriggerMarket24hVariation) ) {

            if (priceTriggerMarket24hVariation >= priceDropRecoverTrigger) {
                priceDrop = new SOMTrigger();
                appPropertiesUtil.getSomPriceDrop().put(tradingFile.name() + pair, priceDrop);
                appPropertiesUtil.saveAllStorageData();
            }

        }

        return new ImmutablePair<>(priceDrop.isEnabled(),priceDrop);
    }

    /**
     * Turns SOM on after a run of buy orders and off after a run of sells. Example: buys 5 and
     * sells 2. Five buy orders since the last sell enable it, and two sell orders since the last
     * buy reset it. The runs are counted over the whole order history, not just this pair, though
     * the state is stored per file and pair.
     */
    public Pair<Boolean,SOMTrigger> consecutiveTriggerCheck(TradingFile tradingFile, String pair) {

        SOMTrigger consecutiveTrigger = appPropertiesUtil.getSomConsecutive().getOrDefault(tradingFile.name() + pair, new SOMTrigger());
        SOMTriggerAction consecutiveTriggerAction = strategyReader.consecutiveBuysTriggerAction(tradingFile);
        double consecutiveBuysTrigger = Math.abs(strategyReader.consecutiveBuysTrigger(tradingFile));
        double consecutiveSellsTrigger = Math.abs(strategyReader.consecutiveSellsTrigger(tradingFile));

        boolean consecutiveCorrect = false;
        if (consecutiveBuysTrigger > 0 || consecutiveSellsTrigger > 0){
            consecutiveCorrect = true;
            if ((consecutiveBuysTrigger == 0) || (consecutiveSellsTrigger == 0)){
                if (LogUtil.cachedLog("invalidconstrigger","Both consecutive buy and consecutive sell trigger needs to be set",5,log)) {
                    EvmeRoService.addNotification("Both consecutive buy and consecutive sell trigger needs to be set");
                }
                consecutiveCorrect = false;
            } else if (consecutiveBuysTrigger < consecutiveSellsTrigger){
                if (LogUtil.cachedLog("invalidconstrigger","Consecutive buy trigger cannot be lower than consecutive sell trigger",5,log)) {
                    EvmeRoService.addNotification("Consecutive buy trigger cannot be lower than consecutive sell trigger");
                }
                consecutiveCorrect = false;
            }
        }

        boolean consecutiveEnabled = consecutiveTrigger.isEnabled() && (consecutiveTrigger.getEntry() == consecutiveBuysTrigger) && (consecutiveTrigger.getExit() == consecutiveSellsTrigger) && consecutiveCorrect;

        if (!consecutiveEnabled && consecutiveTrigger.isEnabled()){
            consecutiveTrigger = new SOMTrigger();
            appPropertiesUtil.getSomConsecutive().put(tradingFile.name() + pair, consecutiveTrigger);
            appPropertiesUtil.saveAllStorageData();
        }

        if (consecutiveCorrect && !consecutiveTrigger.isEnabled()) {

            List<OrderHistoryEntity> history = repositoryService.getAllOrderHistoryData();
            history.sort(Comparator.comparing(OrderHistoryEntity::getDate, Comparator.reverseOrder()));
            int consecutiveBuys = 0;
            String lastOrderNumber = "";

            // Newest first; adjacent rows with the same order number count as one order.
            for (OrderHistoryEntity orderResult : history) {
                if (orderResult.getType().equals("sell")) break;
                if (!orderResult.getOrderNumber().equals(lastOrderNumber)) {
                    consecutiveBuys += 1;
                    lastOrderNumber = orderResult.getOrderNumber();
                }
            }

            if (consecutiveBuys >= consecutiveBuysTrigger) {
                consecutiveTrigger.setAction(consecutiveTriggerAction);
                consecutiveTrigger.setEntry(consecutiveBuysTrigger);
                consecutiveTrigger.setExit(consecutiveSellsTrigger);
                consecutiveTrigger.setEnabled(true);
                appPropertiesUtil.getSomConsecutive().put(tradingFile.name() + pair, consecutiveTrigger);
                appPropertiesUtil.saveAllStorageData();
            }
        }

        if (consecutiveCorrect && consecutiveTrigger.isEnabled()) {

            List<OrderHistoryEntity> history = repositoryService.getAllOrderHistoryData();
            history.sort(Comparator.comparing(OrderHistoryEntity::getDate, Comparator.reverseOrder()));
            int consecutiveSells = 0;
            String lastOrderNumber = "";

            for (OrderHistoryEntity orderResult : history) {
                if (orderResult.getType().equals("buy")) break;
                if (!orderResult.getOrderNumber().equals(lastOrderNumber)) {
                    consecutiveSells += 1;
                    lastOrderNumber = orderResult.getOrderNumber();
                }
            }
            if (consecutiveSells >= consecutiveSellsTrigger) {
                consecutiveTrigger = new SOMTrigger();
                appPropertiesUtil.getSomConsecutive().put(tradingFile.name() + pair, consecutiveTrigger);
                appPropertiesUtil.saveAllStorageData();
            }
        }

        return new ImmutablePair<>(consecutiveTrigger.isEnabled(),consecutiveTrigger);

    }

    /**
     * Turns SOM on after a run of stop-loss sells and off after a timeout in minutes. Example:
     * trigger 3 and timeout 30. Three stop sells in a row enable it, and thirty minutes later it
     * reports disabled.
     */
    public Pair<Boolean, SOMTrigger> consecutiveStopsTriggerCheck(TradingFile tradingFile) {
        SOMTrigger consecutiveTrigger = appPropertiesUtil.getSomConsecutiveStop()
                .getOrDefault(tradingFile.name(), new SOMTrigger());
        SOMTriggerAction consecutiveTriggerAction = strategyReader.consecutiveStopsTriggerAction(tradingFile);
        double consecutiveStopsTrigger = Math.abs(strategyReader.consecutiveStopsTrigger(tradingFile));
        double consecutiveStopsTimeout = Math.abs(strategyReader.consecutiveStopsTimeout(tradingFile));
        boolean consecutiveCorrect = false;
        if (consecutiveStopsTrigger > 0 || consecutiveStopsTimeout > 0) {
            consecutiveCorrect = true;
            if (consecutiveStopsTrigger == 0 || consecutiveStopsTimeout == 0) {
                if (LogUtil.cachedLog("invalidconstrigger",
                        "Both consecutive stop trigger and consecutive stop timeout needs to be set", 5, log)) {
                    EvmeRoService.addNotification("Both consecutive stop trigger and consecutive stop timeout needs to be set");
                }
                consecutiveCorrect = false;
            }
        }
        boolean consecutiveEnabled = consecutiveTrigger.isEnabled() &&
                consecutiveTrigger.getEntry() == consecutiveStopsTrigger && consecutiveTrigger.getExit() == consecutiveStopsTimeout
                && consecutiveCorrect;
        if (!consecutiveEnabled && consecutiveTrigger.isEnabled()) {
            consecutiveTrigger = new SOMTrigger();
            appPropertiesUtil.getSomConsecutiveStop().put(tradingFile.name(), consecutiveTrigger);
            appPropertiesUtil.saveAllStorageData();
        }
        if (consecutiveCorrect) {
            List<PositionHistoryEntity> history = new ArrayList<>(repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY));
            history.sort(Comparator.comparing(PositionHistoryEntity::getSoldDate).reversed());
            int consecutiveStops = 0;
            String lastOrderNumber = "";
            for (PositionHistoryEntity positionHistoryEntity : history) {
                // The run continues while the sell strategies contain "STOPLOSS", which also
                // matches "TRAILING STOPLOSS". It ends at the first other sell or a trailing stop
                // closed in profit.
                if (!positionHistoryEntity.getFlatSellStrategies().contains("STOPLOSS") || (
                        positionHistoryEntity.getFlatSellStrategies().contains("TRAILING STOPLOSS") &&
                                positionHistoryEntity.getProfit() > 0
                )) {
                    break;
                }
                if (!positionHistoryEntity.getSoldOrderNumber().equals(lastOrderNumber)) {
                    consecutiveStops++;
                    lastOrderNumber = positionHistoryEntity.getSoldOrderNumber();
                }
            }
            if (!consecutiveTrigger.isEnabled()) {
                if (consecutiveStops >= consecutiveStopsTrigger) {
                    consecutiveTrigger.setAction(consecutiveTriggerAction);
                    consecutiveTrigger.setEntry(consecutiveStopsTrigger);
                    consecutiveTrigger.setExit(consecutiveStopsTimeout);
                    consecutiveTrigger.setEnabled(true);
                    consecutiveTrigger.setEnabledTime(Util.getDateTimeSeconds());
                    appPropertiesUtil.getSomConsecutiveStop().put(tradingFile.name(), consecutiveTrigger);
                    appPropertiesUtil.saveAllStorageData();
                }
            } else {
                // After the timeout the method returns a disabled trigger. The stored state is
                // reset only when the current run is below the trigger.
                long diffSeconds = Util.getDateTimeSeconds() - consecutiveTrigger.getEnabledTime();
                if (diffSeconds >= (consecutiveStopsTimeout * 60)) {
                    consecutiveTrigger = new SOMTrigger();
                    if (consecutiveStops < consecutiveStopsTrigger) {
                        appPropertiesUtil.getSomConsecutiveStop().put(tradingFile.name(), consecutiveTrigger);
                        appPropertiesUtil.saveAllStorageData();
                    }
                }
            }
        }
        return new ImmutablePair<>(consecutiveTrigger.isEnabled(), consecutiveTrigger);
    }

    /**
     * Turns a per file and pair SOM state on when the enable formula is true and off when the
     * disable formula is true, persisting each change. Both can happen in one call: if both
     * formulas hold, the result is disabled. A change to either formula drops an enabled state.
     */
    public Pair<Boolean, SOMTrigger> somFormulaTriggered(TradingFile tradingFile, String currencyPair) {
        SOMTrigger formulaSom = appPropertiesUtil.getFormulaSom()
                .getOrDefault(tradingFile.name()+currencyPair, new SOMTrigger());
        SOMTriggerAction formulaSomAction = strategyReader.getSomEnableAction(tradingFile);
        String somEnableformula = strategyReader.getSomEnableFormula(tradingFile);
        String somDisableformula = strategyReader.getSomDisableFormula(tradingFile);
        boolean formulaSomEnabled = formulaSom.isEnabled() &&
                formulaSom.getEntryFormula().equalsIgnoreCase(somEnableformula) && formulaSom.getExitFormula().equalsIgnoreCase(somDisableformula);
        if (!formulaSomEnabled && formulaSom.isEnabled()) {
            formulaSom = new SOMTrigger();
            appPropertiesUtil.getFormulaSom().put(tradingFile.name()+currencyPair, formulaSom);
            appPropertiesUtil.saveAllStorageData();
        }
        if (!formulaSom.isEnabled() && !StringUtils.isBlank(somEnableformula)) {
            if (strategyCalculations.evaluateFormula(currencyPair, tradingFile, "BUY", somEnableformula)) {
                formulaSom.setAction(formulaSomAction);
                formulaSom.setEntryFormula(somEnableformula);
                formulaSom.setExitFormula(somDisableformula);
                formulaSom.setEnabled(true);
                appPropertiesUtil.getFormulaSom().put(tradingFile.name()+currencyPair, formulaSom);
                appPropertiesUtil.saveAllStorageData();
            }
        }
        if (formulaSom.isEnabled() && !StringUtils.isBlank(somDisableformula)) {
            if (strategyCalculations.evaluateFormula(currencyPair, tradingFile, "BUY", somDisableformula)) {
                formulaSom = new SOMTrigger();
                appPropertiesUtil.getFormulaSom().put(tradingFile.name()+currencyPair, formulaSom);
                appPropertiesUtil.saveAllStorageData();
            }
        }
        return new ImmutablePair<>(formulaSom.isEnabled(), formulaSom);
    }

    /**
     * Requires a positive result to arrive within withinSeconds after the first positive pass that
     * follows a negative one, and records failures as errors. Example: with 60 seconds, a negative
     * pass marks the pair, a positive pass at t opens a window to t+60, and a positive at t+70
     * fails. A pair never seen negative fails as missed. A future lastTrailTime skips the check.
     */
    public boolean isTakeActionWithinTimePeriodFailed(String currencyPair, int withinSeconds, boolean isPositive,
                                                      StrategyType strategyType, List<StrategyDataEntity> strategyDataEntityList,
                                                      LocalDateTime lastTrailTime, Map<String, LocalDateTime> withinPeriodPairs) {
        if (withinSeconds > 0) {
            if (lastTrailTime != null && lastTrailTime.isAfter(Util.getDateTime())) {
                return false;
            }
            // A year of 9999 marks a pair whose period has not been started yet
            LocalDateTime validUntil = withinPeriodPairs.get(currencyPair);
            if (isPositive && validUntil != null && validUntil.getYear() == 9999) {
                validUntil = Util.getDateTime().plusSeconds(withinSeconds);
                withinPeriodPairs.put(currencyPair, validUntil);
            } else if (!isPositive) {
                validUntil = LocalDateTime.of(9999, 1, 1, 0, 0);
                withinPeriodPairs.put(currencyPair, validUntil);
            }
            if (isPositive) {
                if (validUntil == null) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType,
                            strategyType.name() + " STRATEGY PERIOD MISSED");
                    strategyDataEntity.setError(true);
                    strategyDataEntityList.add(strategyDataEntity);
                    return true;
                }
                if (validUntil.isBefore(Util.getDateTime())) {
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType,
                            strategyType.name() + " STRATEGY PERIOD PASSED");
                    strategyDataEntity.setError(true);
                    strategyDataEntityList.add(strategyDataEntity);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a "ready to buy" message when the notification formula is true, at most once per
     * timeout per formula and pair. A formula without a timeout produces an error notification
     * instead. sendSellNotification does the same for sell formulas.
     */
    public void sendBuyNotification(String currencyPair, TradingFile tradingFile, int boughtTimes) {
        String notificationFormula = getStrategyReader().getBuyNotificationFormula(tradingFile, currencyPair, boughtTimes);
        int notificationTimeout = getStrategyReader().getBuyNotificationDelay(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isNotBlank(notificationFormula)) {
            if (notificationTimeout == 0) {
                String message = "Buy notification timeout is required";
                if (LogUtil.cachedLog("buynotificationerror", message, 5, log)) {
                    EvmeRoService.addNotification(message);
                    messagingService.sendMessage(MessagingPlatform.ALL, message, true);
                }
                return;
            }
            boolean ready = strategyCalculations.evaluateFormula(currencyPair, tradingFile, "BUY", notificationFormula);
            if (ready) {
                String message = String.format("%s is ready to buy\nFormula:%s", currencyPair, notificationFormula);
                if (LogUtil.cachedLog(notificationFormula+currencyPair+"buynotification", message, notificationTimeout, log)) {
                    EvmeRoService.addNotification(message);
                    messagingService.sendMessage(MessagingPlatform.ALL, message, true);
                }
            }
        }
    }

    public void sendSellNotification(String currencyPair, TradingFile tradingFile, int boughtTimes) {
        String notificationFormula = getStrategyReader().getSellNotificationFormula(tradingFile, currencyPair, boughtTimes);
        int notificationTimeout = getStrategyReader().getSellNotificationDelay(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isNotBlank(notificationFormula)) {
            if (notificationTimeout == 0) {
                String message = "Sell notification timeout is required";
                if (LogUtil.cachedLog("sellnotificationerror", message, 5, log)) {
                    EvmeRoService.addNotification(message);
                    messagingService.sendMessage(MessagingPlatform.ALL, message, true);
                }
                return;
            }
            boolean ready = strategyCalculations.evaluateFormula(currencyPair, tradingFile, "SELL", notificationFormula);
            if (ready) {
                String message = String.format("%s is ready to sell\nFormula:%s", currencyPair, notificationFormula);
                if (LogUtil.cachedLog(notificationFormula+currencyPair+"sellnotification", message, notificationTimeout, log)) {
                    EvmeRoService.addNotification(message);
                    messagingService.sendMessage(MessagingPlatform.ALL, message, true);
                }
            }
        }
    }

    public void fixPercAndVolume(String currencyPair, Ticker ticker) {
    }

    /**
     * Repairs the bought dates the average calculator read from the exchange, using the bot's own
     * buy log. Unbought positions match the newest "Initial" buy and DCA positions the newest
     * "DCA" buy, within 12 hours and no more than a minute before the calculator's date. Lookups
     * run at most every 10 seconds per pair. Gaps over 120 or 600 seconds trigger a trade-history
     * fetch, with retries every 30 seconds. The repository passed in is used, not the field.
     */
    public void checkToFixDate(AverageCalculator averageCalculator, PositionEntity position, RepositoryService repositoryService) {
        if (EvmeRoService.isBotPriceCalculation()) {
            return;
        }
        if (averageCalculator == null || averageCalculator.getFirstBoughtDate() == null || position == null ||
                position.getCurrencyPair() == null || position.getFirstBoughtDate() == null) {
            return;
        }
        FixedDateData fixedDateData = nextReadAllowed.getOrDefault(position.getCurrencyPair(),
                new FixedDateData(averageCalculator.getLastBoughtDate()));
        long buyLogSeconds = 0;
        long seconds = 0;
        if (position.getBoughtTimes() == 0) {
            // Inside the throttle window the last found date is reused, so the calculator still
            // gets the repaired value.
            if (fixedDateData.getNextAttempt().isAfter(Util.getDateTime())) {
                averageCalculator.setFirstBoughtDate(fixedDateData.getLastFoundDate());
                averageCalculator.setLastBoughtDate(fixedDateData.getLastFoundDate());
                return;
            }
            PositionHistoryEntity historyDCABuy = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY,
                            position.getCurrencyPair()).stream()
                    .filter(e -> StringUtils.equalsIgnoreCase(e.getType(), "Initial"))
                    .filter(e -> e.getFirstBoughtDate().isAfter(Util.getDateTime().minusHours(12)))
                    .filter(e -> e.getFirstBoughtDate().plusMinutes(1).isAfter(averageCalculator.getFirstBoughtDate()))
                    .max(Comparator.comparing(PositionHistoryEntity::getFirstBoughtDate)).orElse(null);
            if (historyDCABuy != null) {
                // buyLogSeconds is the gap between the position's date and the log's date; seconds
                // is the gap left after the repair. Example: 10:00:00 against 10:03:00 is 180,
                // which exceeds 120.
                buyLogSeconds = ChronoUnit.SECONDS.between(position.getFirstBoughtDate(), historyDCABuy.getFirstBoughtDate());
                averageCalculator.setFirstBoughtDate(historyDCABuy.getFirstBoughtDate());
                averageCalculator.setLastBoughtDate(historyDCABuy.getFirstBoughtDate());
                fixedDateData.setLastFoundDate(historyDCABuy.getFirstBoughtDate());
            }
            seconds = ChronoUnit.SECONDS.between(averageCalculator.getFirstBoughtDate(), position.getFirstBoughtDate());
        } else {
            if (fixedDateData.getNextAttempt().isAfter(Util.getDateTime())) {
                averageCalculator.setLastBoughtDate(fixedDateData.getLastFoundDate());
                return;
            }
            if (averageCalculator.getLastBoughtDate() != null) {
                PositionHistoryEntity historyDCABuy = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY,
                                position.getCurrencyPair()).stream()
                        .filter(e -> StringUtils.equalsIgnoreCase(e.getCurrencyPair(), position.getCurrencyPair()))
                        .filter(e -> StringUtils.equalsIgnoreCase(e.getType(), "DCA"))
                        .filter(e -> e.getLastBoughtDate().isAfter(Util.getDateTime().minusHours(12)))
                        .filter(e -> e.getLastBoughtDate().plusMinutes(1).isAfter(averageCalculator.getLastBoughtDate()))
                        .max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
                if (historyDCABuy != null) {
                    buyLogSeconds = ChronoUnit.SECONDS.between(averageCalculator.getLastBoughtDate(), historyDCABuy.getLastBoughtDate());
                    averageCalculator.setLastBoughtDate(historyDCABuy.getLastBoughtDate());
                    fixedDateData.setLastFoundDate(historyDCABuy.getLastBoughtDate());
                }
            }
        }
        fixedDateData.setNextAttempt(Util.getDateTime().plusSeconds(10));
        nextReadAllowed.put(position.getCurrencyPair(), fixedDateData);
        if (Math.abs(seconds) > 120 || Math.abs(buyLogSeconds) > 600) {
            String message = "Let's try to fix the date for " + position.getCurrencyPair();
            // The flag passed to cachedLog and guarding the data dump is true once uptime exceeds
            // five minutes, so the fetched trades are logged only early on.
            boolean justStarted = evmeRoService.getUpTime().plusMinutes(5).isBefore(Util.getDateTime());
            LogUtil.cachedLog("FIXTHEDATE" + position.getCurrencyPair(), message, 2, log, justStarted);
            fixedDateData.setNextAttempt(Util.getDateTime().plusSeconds(30));
            List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService
                    .getTradeHistoryScheduled(position.getCurrencyPair(), true, true);
            // The newest trade with a positive epoch becomes the last bought date; for unbought
            // positions it also becomes the first bought date on both the calculator and the
            // position.
            cachedTradeHistoryEntities.stream()
                    .map(CachedTradeHistoryEntity::getDateEpoch)
                    .filter(dateEpoch -> dateEpoch > 0)
                    .max(Long::compareTo)
                    .map(dateEpoch -> LocalDateTime.ofEpochSecond(dateEpoch, 0, ZoneOffset.UTC))
                    .ifPresent(recoveredDate -> {
                        fixedDateData.setLastFoundDate(recoveredDate);
                        averageCalculator.setLastBoughtDate(recoveredDate);
                        if (position.getBoughtTimes() == 0) {
                            averageCalculator.setFirstBoughtDate(recoveredDate);
                            position.setFirstBoughtDate(recoveredDate);
                        }
                    });
            if (!justStarted) {
                log.info("Data retrieved: " + GsonHolder.gson().toJson(cachedTradeHistoryEntities));
            }
        }
    }

    /**
     * Trading is off when disabled globally, blocked by balance, or inside an API or config-change
     * cool-down. With a position, it also records the cause and clears the pair's trailing stop,
     * stop-loss, take-profit and safety caches, so they rebuild when trading resumes.
     */
    public boolean isTradingDisabled(StrategyType strategyType, ILogStrategies positionEntity) {
        if (!appPropertiesUtil.isGlobalTradingEnabled() || StaticUtil.tradingDisabledDueToBalance ||
                StaticUtil.lastTradingDisabledDueToApi > Util.getDateTimeSeconds() ||
                StaticUtil.lastTradingDisabledDueToConfigChange > Util.getDateTimeSeconds()) {
            if (positionEntity != null) {
                List<StrategyDataEntity> strategyDataEntityList = positionEntity.getSellStrategies();
                if (strategyType.equals(StrategyType.BUY)) {
                    strategyDataEntityList = positionEntity.getBuyStrategies();
                }
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(strategyType, "GLOBAL TRADING DISABLED");
                strategyDataEntity.setError(true);
                strategyDataEntityList.add(strategyDataEntity);
                String currencyPair = positionEntity.getCurrencyPair();
                EvmeRoService.clearTrailingStoplossData(currencyPair);
                EvmeRoService.clearStoplossData(currencyPair);
                EvmeRoService.clearTakeProfitWaiting(currencyPair);
                EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            }
            return true;
        }
        return false;
    }

    public boolean isTradingDisabledDueToApi() {
        if (StaticUtil.lastTradingDisabledDueToApi > Util.getDateTimeSeconds() ||
                StaticUtil.lastTradingDisabledDueToConfigChange > Util.getDateTimeSeconds()) {
            return true;
        }
        return false;
    }

    /**
     * Records when average-price reset was activated for the pair, once, and sets it back to 0
     * when disabled, saving only on a change.
     */
    public void checkEqRecalculate(String currencyPair) {
        if (strategyReader.equalizeStrategyResetAveragePrice(currencyPair)) {
            long activated = appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, strategyReader);
            if (activated == 0) {
                appPropertiesUtil.getEqResetAverageActivatedMap().put(currencyPair, Util.getDateTimeSeconds());
                appPropertiesUtil.saveAllData();
            }
        } else {
            long activated = appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, strategyReader);
            if (activated > 0) {
                appPropertiesUtil.getEqResetAverageActivatedMap().put(currencyPair, 0L);
                appPropertiesUtil.saveAllData();
            }
        }
    }


    /**
     * Reorders candidate pairs by the priority entries in order. Volume and spread entries replace
     * the list with the exchange's sorted pairs. Profit, buy-count, strategy and formula entries
     * move their pairs to the front, so later entries win the front. Plain currency entries are
     * moved ahead of everything at the end. Example: ["PROFITDESC","ETH"] puts the ETH pair first,
     * then open positions by profit, then the rest.
     */
    public List<String> getPriorityList(TradingFile tradingFile, List<String> currencyPairs,
                                        List<String> tradingPairsPriorityList,
                                        AbstractBuyStrategyRunner abstractBuyStrategyRunner,
                                        StrategiesLoopRunner strategiesLoopRunner) {

        abstractBuyStrategyRunner.setStratBuyPriorityEnabled(false);
        Map<String, Double> valueMap = new HashMap<>();
        List<String> priorityPairs = new ArrayList<>();

        String activeMarket = EvmeRoService.getActiveMarket();
        MemoryPositionLogType memoryPositionLogType = tradingFile.equals(TradingFile.PAIRS) ? MemoryPositionLogType.PAIRS : MemoryPositionLogType.DCA;

        if(tradingPairsPriorityList.stream().anyMatch(e -> e.contains("STRAT"))) {
            abstractBuyStrategyRunner.setStratBuyPriorityEnabled(true);
        }

        // Formula values are computed up front into one shared map, for active-market pairs other
        // than the market itself. A pair matched by several formula entries keeps the last value.
        if(tradingPairsPriorityList.stream().anyMatch(e -> e.contains("FORMULA"))) {
            for (String priorityName : tradingPairsPriorityList) {
                if(!priorityName.contains("FORMULA")) {
                    continue;
                }
                String label = priorityName.replace("FORMULADESC-", "").replace("FORMULAASC-", "");

                for (String currencyPair : currencyPairs) {

                    String baseMarket = Util.getBaseCurrency(currencyPair);
                    String currency = Util.getCurrency(currencyPair);
                    if (!baseMarket.equalsIgnoreCase(activeMarket)) {
                        continue;
                    }
                    if (currency.equalsIgnoreCase(activeMarket)) {
                        continue;
                    }
                    Map<String, String> formulaValues = StaticUtil.formulaStrategyValues.get(currencyPair + tradingFile.name());
                    if (formulaValues == null) {
                        continue;
                    }

                    for (Map.Entry<String, String> formulaEntry : formulaValues.entrySet()) {
                        if(!formulaEntry.getKey().equalsIgnoreCase(label)) {
                            continue;
                        }
                        double result = strategyCalculations.evaluateDoubleFormula(currencyPair, tradingFile, "BUY", formulaEntry.getValue());
                        valueMap.put(currencyPair, result);
                    }
                }
            }
        }

        for (String tradingPairsPriority : tradingPairsPriorityList) {
            switch (tradingPairsPriority.toUpperCase(Locale.ROOT)) {
                case "VOLUMEASC":
                    // Replacing the list drops pairs the sorted map lacks and discards earlier
                    // reordering.
                    currencyPairs = new ArrayList<>(evmeRoService.get24hBaseVolumeSorted(false).keySet());
                    break;
                case "VOLUMEDESC":
                    currencyPairs = new ArrayList<>(evmeRoService.get24hBaseVolumeSorted(true).keySet());
                    break;
                case "SPREADASC":
                    currencyPairs = new ArrayList<>(evmeRoService.getSpreadSorted(false).keySet());
                    break;
                case "SPREADDESC":
                    currencyPairs = new ArrayList<>(evmeRoService.getSpreadSorted(true).keySet());
                    break;
                case "PROFITASC":
                    List<String> activePairs;
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getProfit)).map(PositionEntity::getCurrencyPair).collect(Collectors.toList());

                    // Open positions are removed and re-inserted at the front in sorted order.
                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                case "PROFITDESC":
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getProfit, Comparator.reverseOrder())).map(PositionEntity::getCurrencyPair)
                            .collect(Collectors.toList());

                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                case "BOUGHTTIMESASC":
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getBoughtTimes)).map(PositionEntity::getCurrencyPair).collect(Collectors.toList());

                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                case "BOUGHTTIMESDESC":
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getBoughtTimes, Comparator.reverseOrder())).map(PositionEntity::getCurrencyPair)
                            .collect(Collectors.toList());
                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                default:
                    if (tradingPairsPriority.contains("STRATASC")) {
                        String letter = tradingPairsPriority.replace("STRATASC-", "").toUpperCase(Locale.ROOT);
                        Map<String, Map<String, Double>> priorityMap = generateStratBuyPriorityMap(letter, tradingFile,
                                abstractBuyStrategyRunner, strategiesLoopRunner);
                        Map<String, Double> currenyPairMap = priorityMap.get(letter);

                        // Ranking is allowed only when the strategy letter produced values.
                        abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(false);
                        if (currenyPairMap != null) {
                            abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(true);
                            Stream<Map.Entry<String, Double>> stream = currenyPairMap.entrySet().stream().sorted(Map.Entry.comparingByValue());
                            currenyPairMap = stream
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                            LinkedHashMap::new));

                            currencyPairs.removeIf(currenyPairMap::containsKey);
                            currencyPairs.addAll(0, currenyPairMap.keySet());
                        }
                    } else if (tradingPairsPriority.contains("STRATDESC")) {
                        String letter = tradingPairsPriority.replace("STRATDESC-", "");
                        Map<String, Map<String, Double>> priorityMap = generateStratBuyPriorityMap(letter, tradingFile,
                                abstractBuyStrategyRunner, strategiesLoopRunner);
                        Map<String, Double> currenyPairMap = priorityMap.get(letter);

                        abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(false);
                        if (currenyPairMap != null) {
                            abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(true);
                            Stream<Map.Entry<String, Double>> stream = currenyPairMap.entrySet().stream()
                                    .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()));
                            currenyPairMap = stream
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                            LinkedHashMap::new));

                            currencyPairs.removeIf(currenyPairMap::containsKey);
                            currencyPairs.addAll(0, currenyPairMap.keySet());
                        }
                    } else if (tradingPairsPriority.contains("FORMULAASC")) {
                        valueMap = valueMap.entrySet()
                                .stream()
                                .sorted(Map.Entry.comparingByValue())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                        LinkedHashMap::new));

                        currencyPairs.removeIf(valueMap::containsKey);
                        currencyPairs.addAll(0, valueMap.keySet());
                    } else if (tradingPairsPriority.contains("FORMULADESC")) {
                        valueMap = valueMap.entrySet()
                                .stream()
                                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                        LinkedHashMap::new));

                        currencyPairs.removeIf(valueMap::containsKey);
                        currencyPairs.addAll(0, valueMap.keySet());
                    } else {
                        // Any other entry is read as a currency symbol on the active market and
                        // counts only if that pair is a candidate.
                        String currentPair = Util.createCurrencyPair(activeMarket, tradingPairsPriority);
                        if (currencyPairs.contains(currentPair)) {
                            priorityPairs.add(currentPair);
                        }
                    }
                    break;
            }
        }
        if (priorityPairs.size() > 0) {
            currencyPairs.removeIf(priorityPairs::contains);
            currencyPairs.addAll(0, priorityPairs);
        }
        return currencyPairs;
    }

    /**
     * Runs the buy strategies loop in its first-argument true mode for PAIRS on each eligible pair
     * with a ticker. It returns strategy letter -> (pair -> value) for every letter reported,
     * while the caller reads only the requested one.
     */
    private Map<String, Map<String, Double>> generateStratBuyPriorityMap(String letter, TradingFile tradingFile,
                                                                         AbstractBuyStrategyRunner abstractBuyStrategyRunner,
                                                                         StrategiesLoopRunner loopRunner) {
        Map<String, Map<String, Double>> priorityMap = new HashMap<>();

        for (String currencyPair : abstractBuyStrategyRunner.getLastBuyPriorityEligiblePairs()) {
            Map<String, Boolean> buyNowMap = new HashMap<>();
            Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
            Map<String, Double> strategyValues = new ConcurrentHashMap<>();
            List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
            Map<String, Ticker> tickers = evmeRoService.getTickers();
            Ticker ticker = tickers.get(currencyPair);
            if (ticker == null) {
                continue;
            }
            loopRunner.buyStrategiesLoop(true, TradingFile.PAIRS, letter, "", "", 0, currencyPair, 0, ticker, null,
                    null, buyNowMap, strategyTriggers, strategyValues, Collections.emptyMap(),
                    strategyDataEntityList, repositoryService);
            for (Map.Entry<String, Double> entry : strategyValues.entrySet()) {
                Map<String, Double> currenyPairMap = priorityMap.getOrDefault(entry.getKey(), new HashMap<>());
                currenyPairMap.put(currencyPair, entry.getValue());
                priorityMap.put(entry.getKey(), currenyPairMap);
            }
        }
        return priorityMap;
    }

    /**
     * Imports trades made outside the bot as buy and sell logs, at most once a minute per pair.
     * Order numbers already logged since the first bought date are skipped. On leverage exchanges
     * without a matching initial buy record, the newest unlogged trades are taken until their
     * signed sum covers the position. Otherwise, trades since the lower bound are taken. Trades
     * are then replayed in date order.
     */
    public void processManualTrades(String currencyPair, PositionEntity positionEntity) {
        if (!EvmeRoService.isAutoImportExchangeTrades() || isAnyBlocked()) {
            return;
        }

        int boughtTimes = positionEntity.getBoughtTimes();
        LocalDateTime firstBoughtDate = positionEntity.getFirstBoughtDate();
        BigDecimal leverage = positionEntity.getLeverage();
        LeverageMarginType marginType = positionEntity.isCrossMargin() ? LeverageMarginType.CROSSED : LeverageMarginType.ISOLATED;
        Long lastProcessed = EvmeRoService.getManualTradesToProcess().get(currencyPair);
        // each pair is checked at most once per minute
        if(lastProcessed != null && lastProcessed > Util.getDateTimeSeconds() - 60) {
            return;
        }

        JsonObject logData = new JsonObject();
        logData.addProperty("Checked", String.format("checking now %s -- %s", currencyPair, firstBoughtDate.toEpochSecond(ZoneOffset.UTC)));

        long newestDate = firstBoughtDate.toEpochSecond(ZoneOffset.UTC);
        

        Set<PositionHistoryEntity> positionHistoryEntitiesSells = repositoryService.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, currencyPair, 500);
        positionHistoryEntitiesSells = positionHistoryEntitiesSells.stream().filter(e -> e.getSoldDate().isAfter(firstBoughtDate) || e.getSoldDate().isEqual(firstBoughtDate)).collect(Collectors.toSet());
        // When 500 records survive the date filter, the oldest stored date becomes a lower bound
        // so older trades are not treated as missing.
        long oldestSaleDate = positionHistoryEntitiesSells.size() == 500 ?
                positionHistoryEntitiesSells.stream().min(Comparator.comparing(PositionHistoryEntity::getSoldDate)).map(e -> e.getSoldDate().toEpochSecond(ZoneOffset.UTC)).orElse(0L)
                : 0;
        List<String> storedOrderNumbers = positionHistoryEntitiesSells.stream().map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());

        Set<PositionHistoryEntity> positionHistoryEntitiesBuys = repositoryService.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.BUY_HISTORY, currencyPair, 500);
        positionHistoryEntitiesBuys = positionHistoryEntitiesBuys.stream().filter(e -> e.getLastBoughtDate().isAfter(firstBoughtDate) || e.getLastBoughtDate().isEqual(firstBoughtDate)).collect(Collectors.toSet());
        long oldestBuyDate = positionHistoryEntitiesBuys.size() == 500 ?
                positionHistoryEntitiesBuys.stream().min(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).map(e -> e.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC)).orElse(0L)
                : 0;
        storedOrderNumbers.addAll(positionHistoryEntitiesBuys.stream().map(PositionHistoryEntity::getLastBuyOrderNumber).collect(Collectors.toList()));
        
        // Example: a first bought epoch of 1000 with a capped oldest sale at 1500 gives a lower
        // bound of 1500.
        newestDate = Math.max(newestDate, Math.max(oldestSaleDate, oldestBuyDate));

        List<TradeHistory> ordersToUse = new ArrayList<>();
        List<TradeHistory> exchangeTrades = evmeRoService.getTrades(currencyPair, GenericOrderType.BID);
        PositionHistoryEntity initialBuy = repositoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair).stream()
                .filter(e -> e.getLastBoughtDate().isEqual(firstBoughtDate)).findFirst().orElse(null);

        BigDecimal totalAmount = BigDecimal.ZERO;

        if (initialBuy == null && EvmeRoService.isLeverageExchange()) {
            exchangeTrades = exchangeTrades.stream().filter(e -> !storedOrderNumbers.contains(e.getOrderNumber()))
                    .sorted(Comparator.comparing(e -> e.getDate().toEpochSecond(ZoneOffset.UTC), Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            for (TradeHistory history : exchangeTrades) {
                if (totalAmount.doubleValue() >= positionEntity.getTotalAmount()) {
                    break;
                }
                BigDecimal amount = history.getAmount();
                if (history.getType().equalsIgnoreCase("sell")) {
                    // Sells subtract from the running total, so the loop stops once buys net of
                    // sells cover the position amount.
                    amount = amount.multiply(BigDecimal.valueOf(-1));
                }
                totalAmount = totalAmount.add(amount);

                ordersToUse.add(history);
            }
        } else {
            long finalNewestDate = newestDate;
            ordersToUse = exchangeTrades
                            .stream()
                            .filter(e -> e.getDate().toEpochSecond(ZoneOffset.UTC) >= finalNewestDate)
                            .filter(e -> !storedOrderNumbers.contains(e.getOrderNumber()))
                            .collect(Collectors.toList());
        }

        List<MissedTrade> missedTradesList = new ArrayList<>();
        
        List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService.mergeTradeHistory(currencyPair, ordersToUse);
        cachedTradeHistoryEntities.sort(Comparator.comparing(CachedTradeHistoryEntity::getDateEpoch));


        AtomicReference<LocalDateTime> fbd = new AtomicReference<>(firstBoughtDate);
        for (CachedTradeHistoryEntity tradeHistory : cachedTradeHistoryEntities) {
            if (tradeHistory.getType().equalsIgnoreCase("BUY")) {
                // A buy becomes DCA only when an initial buy exists at the tracked first bought
                // date. Otherwise it is the initial buy, and its date becomes the tracked date and
                // is pushed to hot config.
                initialBuy = repositoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair).stream()
                        .filter(e -> e.getLastBoughtDate().isEqual(fbd.get())).findFirst().orElse(null);
                String type = "Initial";
                if (initialBuy != null) {
                    type = "DCA";
                    boughtTimes++;
                } else {
                    fbd.set(LocalDateTime.ofEpochSecond(tradeHistory.getDateEpoch(), 0, ZoneOffset.UTC));
                    CaseLessProperties caseLessProperties = new CaseLessProperties();
                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_fbd", Util.getCurrency(currencyPair)), String.valueOf(tradeHistory.getDateEpoch()));
                    ApiUtil.setHotConfig(caseLessProperties);
                }
                log.info("Auto import trade: {}", GsonHolder.gson().toJson(tradeHistory));

                actionService.doLogBuy(currencyPair, tradeHistory.getRate().doubleValue(), tradeHistory.getAmount().doubleValue(), type, boughtTimes,
                        Optional.of(leverage.doubleValue()), Optional.of(marginType), Optional.of(tradeHistory.getDateEpoch()), Optional.of(tradeHistory.getOrderNumber()));


                if (initialBuy != null) {
                    CaseLessProperties caseLessProperties = new CaseLessProperties();
                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCurrency(currencyPair)), String.valueOf(boughtTimes));
                    ApiUtil.setHotConfig(caseLessProperties);
                }
            } else if (tradeHistory.getType().equalsIgnoreCase("SELL")) {
                log.info("Auto import trade: {}", GsonHolder.gson().toJson(tradeHistory));
                actionService.doLogSell(currencyPair, fbd.get().toEpochSecond(ZoneOffset.UTC), positionEntity.getAvgPrice(),
                        tradeHistory.getRate().doubleValue(), tradeHistory.getAmount().doubleValue(), positionEntity.getBoughtTimes(),
                        Optional.of(leverage.doubleValue()), Optional.of(marginType), Optional.of(tradeHistory.getDateEpoch()), Optional.of(tradeHistory.getOrderNumber()));
            }

            MissedTrade missedTrade = new MissedTrade(tradeHistory);
            missedTradesList.add(missedTrade);
        }
        if (missedTradesList.size() > 0) {
            logData.add("missed", GsonHolder.gson().toJsonTree(missedTradesList));
            log.info("Data -- {}", GsonHolder.gson().toJson(logData));
        }
        // Stamped after processing so the next check for this pair waits a minute.
        EvmeRoService.getManualTradesToProcess().put(currencyPair, Util.getDateTimeSeconds());
    }

    public StrategyReader getStrategyReader() {
        return strategyReader;
    }

    public StrategyCalculations getStrategyCalculations() {
        return strategyCalculations;
    }

    /**
     * Replaces the evaluator used by every later formula check in this helper.
     */
    public void setStrategyCalculations(StrategyCalculations strategyCalculations) {
        this.strategyCalculations = strategyCalculations;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public AppPropertiesUtil getAppPropertiesUtil() {
        return appPropertiesUtil;
    }
}
