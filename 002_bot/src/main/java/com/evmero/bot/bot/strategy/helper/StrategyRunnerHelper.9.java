package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogStrategies;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.FixedDateData;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.SOMTriggerAction;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Log4j2
@RequiredArgsConstructor
@Component
public class StrategyRunnerHelper {
    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;
    private final MessagingService messagingService;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;
    private Map<String, FixedDateData> nextReadAllowed = new ConcurrentHashMap<>();

    /**
     * Returns whether the consecutive-stop safe mode is active for the trading file, with the
     * trigger that holds its action and timing.
     */
    public Pair<Boolean, SOMTrigger> consecutiveStopsTriggerCheck(TradingFile tradingFile) {
        SOMTrigger consecutiveTrigger = appPropertiesUtil.getSomConsecutiveStop()
                .getOrDefault(tradingFile.name(), new SOMTrigger());
        SOMTriggerAction consecutiveTriggerAction = strategyReader.consecutiveStopsTriggerAction(tradingFile);
        // Both values are taken as absolute values, so a negative setting acts the same as its
        // positive counterpart.
        double consecutiveStopsTrigger = Math.abs(strategyReader.consecutiveStopsTrigger(tradingFile));
        double consecutiveStopsTimeout = Math.abs(strategyReader.consecutiveStopsTimeout(tradingFile));
        boolean consecutiveCorrect = false;
        if (consecutiveStopsTrigger > 0 || consecutiveStopsTimeout > 0) {
            consecutiveCorrect = true;
            // Only one of the two values is set. This is treated as invalid for this check and the
            // stop count is skipped, but the notice is throttled by the cached log key.
            if (consecutiveStopsTrigger == 0 || consecutiveStopsTimeout == 0) {
                if (LogUtil.cachedLog("invalidconstrigger",
                        "Both consecutive stop trigger and consecutive stop timeout needs to be set", 5, log)) {
                    EvmeRoService.addNotification("Both consecutive stop trigger and consecutive stop timeout needs to be set");
                }
                consecutiveCorrect = false;
            }
        }
        // A stored trigger stays active only while its entry and exit still match the current
        // strategy values. A changed setting drops the trigger, so a new threshold is applied from
        // scratch.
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
                // The walk runs from the newest sale back and stops at the first sale that is not
                // a stoploss. A trailing stoploss that closed in profit also ends the run, so only
                // losing stops count.
                if (!positionHistoryEntity.getFlatSellStrategies().contains("STOPLOSS") || (
                        positionHistoryEntity.getFlatSellStrategies().contains("TRAILING STOPLOSS") &&
                                positionHistoryEntity.getProfit() > 0
                )) {
                    break;
                }
                // Several history rows can share one sold order number, for example partial fills.
                // Only a change of order number adds to the count, so one order is one stop.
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
                long diffSeconds = Util.getDateTimeSeconds() - consecutiveTrigger.getEnabledTime();
                // The timeout is in minutes and enabledTime is in seconds. For example, a timeout
                // of 30 expires the trigger 1800 seconds after it was enabled.
                if (diffSeconds >= (consecutiveStopsTimeout * 60)) {
                    // The result is cleared for this call once the timeout has passed. It is
                    // persisted only when the stop run has fallen below the trigger. Otherwise the
                    // stored trigger stays enabled, and the next call finds it expired again.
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
     * Formula-based safe mode, kept per trading file and pair. Its key is the file name followed
     * by the pair with no separator.
     */
    public Pair<Boolean, SOMTrigger> somFormulaTriggered(TradingFile tradingFile, String currencyPair) {
        SOMTrigger formulaSom = appPropertiesUtil.getFormulaSom()
                .getOrDefault(tradingFile.name()+currencyPair, new SOMTrigger());
        SOMTriggerAction formulaSomAction = strategyReader.getSomEnableAction(tradingFile);
        String somEnableformula = strategyReader.getSomEnableFormula(tradingFile);
        String somDisableformula = strategyReader.getSomDisableFormula(tradingFile);
        // A trigger stored under other formula text, compared ignoring case, no longer applies and
        // is reset.
        boolean formulaSomEnabled = formulaSom.isEnabled() &&
                formulaSom.getEntryFormula().equalsIgnoreCase(somEnableformula) && formulaSom.getExitFormula().equalsIgnoreCase(somDisableformula);
        if (!formulaSomEnabled && formulaSom.isEnabled()) {
            formulaSom = new SOMTrigger();
            appPropertiesUtil.getFormulaSom().put(tradingFile.name()+currencyPair, formulaSom);
            appPropertiesUtil.saveAllStorageData();
        }
        // Enabling and disabling are checked in one call. If both formulas are true now, the
        // trigger is switched on and then straight back off.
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
     * Returns true when a positive signal must be rejected because its time window was missed or
     * has expired. withinSeconds of zero or less turns the check off. The withinPeriodPairs map is
     * changed in place and belongs to the caller.
     */
    public boolean isTakeActionWithinTimePeriodFailed(String currencyPair, int withinSeconds, boolean isPositive,
                                                      StrategyType strategyType, List<StrategyDataEntity> strategyDataEntityList,
                                                      LocalDateTime lastTrailTime, Map<String, LocalDateTime> withinPeriodPairs) {
        if (withinSeconds > 0) {
            // A trail time still in the future means trailing is in progress, so the period check
            // is skipped.
            if (lastTrailTime != null && lastTrailTime.isAfter(Util.getDateTime())) {
                return false;
            }
            // A year of 9999 marks a pair whose period has not been started yet
            LocalDateTime validUntil = withinPeriodPairs.get(currencyPair);
            // The first positive call after a negative one turns the placeholder into a real
            // deadline. For example, withinSeconds of 300 at 12:00:00 gives a deadline of
            // 12:05:00, and later positive calls keep that deadline.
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
                // The deadline has passed, so the positive signal came too late. The error entry
                // is shown with the strategy and the caller is told to fail.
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

    public void sendBuyNotification(String currencyPair, TradingFile tradingFile, int boughtTimes) {
        String notificationFormula = getStrategyReader().getBuyNotificationFormula(tradingFile, currencyPair, boughtTimes);
        int notificationTimeout = getStrategyReader().getBuyNotificationDelay(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isNotBlank(notificationFormula)) {
            // A zero delay would give the throttle key no interval, so the formula is not
            // evaluated until a delay is set.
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
                // The throttle key includes the formula and the pair, so each pair and formula
                // repeats no more often than the configured delay.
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
            // Same rule as for buys: a sell formula needs a non-zero delay before it is evaluated.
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
     * Corrects the bought dates in the average calculator, and in some cases the position, using
     * recent buy history or exchange trade history. A null input of any kind, or bot-side price
     * calculation, leaves everything as it is.
     */
    public void checkToFixDate(AverageCalculator averageCalculator, PositionEntity position, RepositoryService repositoryService) {
        if (EvmeRoService.isBotPriceCalculation()) {
            return;
        }
        if (averageCalculator == null || averageCalculator.getFirstBoughtDate() == null || position == null ||
                position.getCurrencyPair() == null || position.getFirstBoughtDate() == null) {
            return;
        }
        // Per-pair cache of the last corrected date. Between attempts the cached date is
        // reapplied, so the repository is read at most once every ten seconds per pair.
        FixedDateData fixedDateData = nextReadAllowed.getOrDefault(position.getCurrencyPair(),
                new FixedDateData(averageCalculator.getLastBoughtDate()));
        long buyLogSeconds = 0;
        long seconds = 0;
        // A bought count of zero means only the initial buy exists, so both first and last dates
        // follow the newest initial buy.
        if (position.getBoughtTimes() == 0) {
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
                buyLogSeconds = ChronoUnit.SECONDS.between(position.getFirstBoughtDate(), historyDCABuy.getFirstBoughtDate());
                averageCalculator.setFirstBoughtDate(historyDCABuy.getFirstBoughtDate());
                averageCalculator.setLastBoughtDate(historyDCABuy.getFirstBoughtDate());
                fixedDateData.setLastFoundDate(historyDCABuy.getFirstBoughtDate());
            }
            // This is the drift between the calculated date and the position's own date. After a
            // history match it is the difference that remains.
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
        // The next attempt is set here and may be pushed out again below when the exchange
        // fallback runs.
        fixedDateData.setNextAttempt(Util.getDateTime().plusSeconds(10));
        nextReadAllowed.put(position.getCurrencyPair(), fixedDateData);
        // A drift over two minutes against the position, or over ten minutes against the buy log,
        // triggers a lookup in exchange trade history.
        if (Math.abs(seconds) > 120 || Math.abs(buyLogSeconds) > 600) {
            String message = "Let's try to fix the date for " + position.getCurrencyPair();
            // True once the bot has run for more than five minutes. It enables the cached log and
            // the data dump, so startup noise is kept out of the log.
            boolean justStarted = evmeRoService.getUpTime().plusMinutes(5).isBefore(Util.getDateTime());
            LogUtil.cachedLog("FIXTHEDATE" + position.getCurrencyPair(), message, 2, log, justStarted);
            // The exchange lookup is throttled to once every 30 seconds per pair.
            fixedDateData.setNextAttempt(Util.getDateTime().plusSeconds(30));
            List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService
                    .getTradeHistoryScheduled(position.getCurrencyPair(), true, true);
            cachedTradeHistoryEntities.stream()
                    .map(CachedTradeHistoryEntity::getDateEpoch)
                    .filter(dateEpoch -> dateEpoch > 0)
                    .max(Long::compareTo)
                    .map(dateEpoch -> LocalDateTime.ofEpochSecond(dateEpoch, 0, ZoneOffset.UTC))
                    .ifPresent(recoveredDate -> {
                        fixedDateData.setLastFoundDate(recoveredDate);
                        averageCalculator.setLastBoughtDate(recoveredDate);
                        // The first bought date is only moved for a position with no later buys,
                        // so an averaged position keeps its original start.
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

    public boolean isTradingDisabled(StrategyType strategyType, ILogStrategies positionEntity) {
        // Trading is off if it is turned off globally, if the balance is too low, or while an API
        // or config-change pause timestamp is still in the future.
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
                // Pending trailing, stoploss and take-profit state is cleared so nothing carries
                // over once trading is enabled again.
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
     * Keeps the activation time of the average-price reset in step with the strategy setting. It
     * records the time once when the reset is enabled and sets it to 0 when the reset is disabled.
     * It saves only when the value changes.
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
}
