/*
 * Decides, per currency pair and per pass, whether a trailing buy or a trailing sell should fire.
 * It tracks the best price movement since trailing began and waits for a reversal larger than a
 * configured threshold. trailingBuy and trailingProfit are the entry points: each loads the pair's
 * trailing state from repository caches, decides whether to start, continue, reset or drop
 * trailing, and asks trailingBuySignal or trailingSellSignal for the reversal test. Each then tags
 * the position's strategies for display and writes the state back. The running low or high lives
 * in the "trailingBuy"/"trailingProfit" caches and the anchor data in "originalTrailingTrigger",
 * while the static map records which reference value each extreme was measured against. When
 * trailing is disabled, the caller's isPositive is returned unchanged.
 */
package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.OriginalTrailingData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class TrailingHelper {

    private static final Logger log = LogManager.getLogger(TrailingHelper.class);
    /**
     * Extra-info text shown on strategies while rebounds are being counted, filled with the
     * rebound counter; inside the signal methods a local int of the same name shadows it.
     */
    private static final String trailingRebound = "trailing rebound %s..." ;

    private final RepositoryService repositoryService;
    private final StrategyRunnerHelper runnerHelper;
    private final AppPropertiesUtil appPropertiesUtil;
    private final StrategyReader strategyReader;

    public TrailingHelper(RepositoryService repositoryService, StrategyRunnerHelper runnerHelper, AppPropertiesUtil appPropertiesUtil, StrategyReader strategyReader) {
        this.repositoryService = repositoryService;
        this.runnerHelper = runnerHelper;
        this.appPropertiesUtil = appPropertiesUtil;
        this.strategyReader = strategyReader;
    }

    /**
     * Static, so shared by every instance. It maps "tb-"+pair to the buyValue and the bare pair to
     * the sellValue that the cached low or high was recorded against; a mismatch makes the signal
     * methods discard that extreme.
     */
    private static final Map<String, Double> trailingOriginalValueCache = new ConcurrentHashMap<>();

    /**
     * Re-anchors buy trailing at originalValue and wipes the running low plus the stored buy data
     * for both PAIRS and DCA; the caller saves its own object again afterwards.
     */
    private void resetTrailingBuyData(String currencyPair, OriginalTrailingData originalTrailingData, double originalValue) {
        originalTrailingData.setOriginalValue(originalValue);
        clearTrailingBuyCache(currencyPair);
        clearOriginalTrailingDataCache(TradingFile.PAIRS, "buy", currencyPair);
        clearOriginalTrailingDataCache(TradingFile.DCA, "buy", currencyPair);
    }

    /**
     * Settings are read for the next buy level (bought times + 1). isPositive is the caller's raw
     * buy signal. A true result means the reversal test fired; false means keep trailing or do
     * nothing.
     */
    public boolean trailingBuy(TradingFile tradingFile, String currencyPair, Ticker ticker, ILogBuyPosition positionEntity, double leverage, boolean isPositive, String nextLevelFormula) {
        int boughtTimes = positionEntity.getBoughtTimes() + 1;
        OriginalTrailingData originalTrailingData = getOriginalTrailingData(tradingFile, "buy", currencyPair);
        boolean tbEnabled = strategyReader.trailingBuyEnabled(tradingFile, positionEntity.getCurrencyPair(), boughtTimes);
        // The formula check is only consulted without a next-level formula, and it can only turn
        // an enabled flag off, never on.
        if (StringUtils.isBlank(nextLevelFormula)) {
            tbEnabled = trailingBuyEnabledFormula(tradingFile, positionEntity.getCurrencyPair(), tbEnabled, boughtTimes);
        }
        boolean tbReset = strategyReader.trailingBuyReset(tradingFile, positionEntity.getCurrencyPair(), boughtTimes);
        // Each trailing pass pushes lastTrailTime one minute ahead, so trailing lapses if no pass
        // refreshes it within a minute.
        boolean isTrailing = originalTrailingData.getLastTrailTime().isAfter(Util.getDateTime());

        // A one-shot flag set elsewhere: it is consumed here and forces trailing to restart from
        // scratch this pass.
        boolean resetSomethingChanged = EvmeRoService.getClearTrailingDataCache(positionEntity.getCurrencyPair(), "trailingbuy");
        if (resetSomethingChanged) {
            EvmeRoService.resetClearTrailingDataCache(positionEntity.getCurrencyPair(), "trailingbuy");
            clearTrailingBuyCache(currencyPair);
            isTrailing = false;
        }

        // With reset enabled, losing the raw signal mid-trail throws the trail away instead of
        // continuing it.
        if (tbReset && !isPositive && isTrailing) {
            originalTrailingData = new OriginalTrailingData();
            clearTrailingBuyCache(currencyPair);
            updateOriginalTrailingData(tradingFile, "buy", currencyPair, new OriginalTrailingData());
            isTrailing = false;
        }

        if (tbEnabled && (isPositive || isTrailing)) {
            // Movement of the lowest ask from the anchor, computed only while trailing on a
            // positive anchor; otherwise 0, which routes the pass into the signal check.
            double currentProfit = originalTrailingData.getOriginalValue() > 0 && isTrailing ?
                    runnerHelper.calculateProfitInstance(originalTrailingData.getOriginalValue(), ticker.getLowestAsk().doubleValue(), 0, leverage) : 0;

            // First positive pass: anchor at the current lowest ask and clear old extremes.
            if (isPositive && !isTrailing) resetTrailingBuyData(currencyPair, originalTrailingData, ticker.getLowestAsk().doubleValue());

            // A positive result from calculateProfitInstance restarts the anchor. With the signal
            // still on, it moves to the current ask and trailing continues; without it, the anchor
            // becomes 0. No buy is returned on this pass.
            if (currentProfit > 0) {
                originalTrailingData = new OriginalTrailingData();
                if (isPositive) {
                    resetTrailingBuyData(currencyPair, originalTrailingData, ticker.getLowestAsk().doubleValue());
                    originalTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(1));
                } else {
                    resetTrailingBuyData(currencyPair, originalTrailingData, 0);
                }
                isPositive = false;
            } else {
                // buyValue is 0, so the signal tracks movement relative to the anchor, with 0 as
                // the ceiling.
                boolean tbBuyNow = trailingBuySignal(tradingFile, positionEntity.getCurrencyPair(), currentProfit, 0, originalTrailingData, boughtTimes);

                // Strategies with a blank trade name are skipped. While rebounds are counted they
                // get the rebound text, otherwise they are marked trailing.
                for (StrategyDataEntity strategyDataEntity : positionEntity.getBuyStrategies()) {
                    if (StringUtils.isBlank(strategyDataEntity.getTradeStrategyName())) continue;
                    if (originalTrailingData.getReboundCounter() > 0) {
                        strategyDataEntity.setExtraInfo(String.format(Locale.US, trailingRebound, originalTrailingData.getReboundCounter()));
                        continue;
                    }
                    strategyDataEntity.setTrailing(true);
                }

                // Appends two pseudo-strategies with anchor, threshold, current and lowest change,
                // scaled by leverage when auto leverage is on.
                if (appPropertiesUtil.isDisplayAdvancedStats()) {
                    String name1 = "STATS-TB1";
                    String name2 = "STATS-TB2";

                    double lastPercentChange = getTrailingBuy(currencyPair);
                    double tralingValue = originalTrailingData.getTrailingValue();
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        tralingValue = tralingValue * leverage;
                        currentProfit = currentProfit * leverage;
                        lastPercentChange = lastPercentChange * leverage;
                    }
                    String originalValue = String.format(Locale.US, "OV: %.8f -- TV: %.3f", originalTrailingData.getOriginalValue(), tralingValue);

                    StrategyDataEntity strategyDataTrailingOV = new StrategyDataEntity();
                    strategyDataTrailingOV.setName(name1);
                    strategyDataTrailingOV.setExtraInfo(originalValue);
                    positionEntity.getBuyStrategies().add(strategyDataTrailingOV);

                    StrategyDataEntity strategyDataTrailingTrigger = new StrategyDataEntity();
                    strategyDataTrailingTrigger.setName(name2);
                    strategyDataTrailingTrigger.setExtraInfo(String.format(Locale.US, "CP: %.2f -- LP: %.2f", currentProfit, lastPercentChange));
                    positionEntity.getBuyStrategies().add(strategyDataTrailingTrigger);
                }

                // The buy decision replaces the raw signal, and trailing is kept alive for another
                // minute.
                isPositive = tbBuyNow;
                originalTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(1));
            }

            // Saved under the caller's trading file even if resetTrailingBuyData just removed both
            // entries.
            updateOriginalTrailingData(tradingFile, "buy", currencyPair, originalTrailingData);
        } else {
            // Not trailing: drop any stored anchor for this file.
            clearOriginalTrailingDataCache(tradingFile, "buy", currencyPair);
        }
        return isPositive;
    }

    /**
     * Same flow as trailingBuy for selling, measured in position profit rather than price. The
     * threshold comes from the sell value, and a gain strategy can override it.
     */
    public boolean trailingProfit(TradingFile tradingFile, String currencyPair, double workinPrice, ILogSellPosition positionEntity, boolean isPositive, String nextLevelFormula, int boughtTimes) {
        OriginalTrailingData originalTrailingData = getOriginalTrailingData(tradingFile, "profit", currencyPair);
        boolean tbEnabled = strategyReader.trailingProfitEnabled(tradingFile, positionEntity.getCurrencyPair(), boughtTimes);
        if (StringUtils.isBlank(nextLevelFormula)) {
            tbEnabled = trailingProfitEnabledFormula(tradingFile, positionEntity.getCurrencyPair(), tbEnabled, boughtTimes);
        }
        boolean tbReset = strategyReader.trailingProfitReset(tradingFile, positionEntity.getCurrencyPair(), boughtTimes);
        boolean isTrailing = originalTrailingData.getLastTrailTime().isAfter(Util.getDateTime());

        // Consumes the external reset flag and drops trailing state for this pass.
        boolean resetSomethingChanged = EvmeRoService.getClearTrailingDataCache(positionEntity.getCurrencyPair(), "trailingprofit");
        if (resetSomethingChanged) {
            EvmeRoService.resetClearTrailingDataCache(positionEntity.getCurrencyPair(), "trailingprofit");
            clearTrailingBuyCache(currencyPair);
            isTrailing = false;
        }

        // Unlike the buy path, the local anchor object is kept, but the cached high and stored
        // profit data are removed.
        if (tbReset && !isPositive && isTrailing) {
            clearTrailingProfitCache(currencyPair);
            isTrailing = false;
        }

        if (tbEnabled && (isPositive || isTrailing)) {
            // Order-book profit is preferred; a value of exactly 0 falls back to the plain profit.
            double currentProfit = positionEntity.getOrderbookProfit() != 0 ? positionEntity.getOrderbookProfit() : positionEntity.getProfit();
            // Start of a trail: clear old state and anchor at the working price.
            if (isPositive && !isTrailing) {
                clearTrailingProfitCache(currencyPair);
                originalTrailingData.setOriginalValue(workinPrice);

                // Below 5 recorded passes for the pair (absent counts as 0), returns false without
                // storing anything, so the start repeats on the next pass.
                if (StaticUtil.totalPositionPassesMap.getOrDefault(currencyPair, 0L) < 5) return false;

                if (runnerHelper.getStrategyReader().recalculateAvgPriceAfterSell(currencyPair)) {
                    log.info("{} - Trailing about to start AVG:{} -- CP:{} -- TAM:{}", currencyPair, positionEntity.getAvgPrice(), workinPrice, positionEntity.getTotalAmount());
                }
            }

            // Sell threshold: the profit the position would have at the anchor price, after fees
            // and leverage.
            double sellValue = StrategyRunnerHelper.calculateProfit(positionEntity.getAvgPrice(), originalTrailingData.getOriginalValue(), positionEntity.getFee(), positionEntity.getLeverage().doubleValue());
            StrategyDataEntity gainStrategy = getGainStrategy(positionEntity);
            // A REVERSALGAIN or GAIN strategy that has fired or is trailing supplies its entry
            // value as the threshold instead.
            if (gainStrategy != null && (gainStrategy.isStrategyResult() || gainStrategy.isTrailing())) {
                sellValue = gainStrategy.getEntryValue();
            }

            // Below threshold and no raw signal: trailing is abandoned and an empty state is
            // saved.
            if (currentProfit < sellValue && !isPositive) {
                originalTrailingData = new OriginalTrailingData();
                clearTrailingProfitCache(currencyPair);
            } else {
                // Below threshold but still signalled: re-anchor at the working price and keep
                // trailing.
                if (currentProfit < sellValue && isPositive) {
                    originalTrailingData.setOriginalValue(workinPrice);
                }

                // Within 10000 ms of the last API modification no sell is allowed, and the
                // short-circuit also skips the signal update, leaving the cached high untouched.
                boolean recentlyModified = Calendar.getInstance().getTimeInMillis() - ApiUtil.getLastModified() < 10000;

                boolean tbSellNow = !recentlyModified && trailingSellSignal(tradingFile, positionEntity.getCurrencyPair(), currentProfit, sellValue, originalTrailingData, boughtTimes);

                for (StrategyDataEntity strategyData : positionEntity.getSellStrategies()) {
                    if (StringUtils.isBlank(strategyData.getTradeStrategyName())) continue;
                    if (originalTrailingData.getReboundCounter() > 0) {
                        strategyData.setExtraInfo(String.format(Locale.US, trailingRebound, originalTrailingData.getReboundCounter()));
                        continue;
                    }
                    strategyData.setTrailing(true);
                }

                if (appPropertiesUtil.isDisplayAdvancedStats()) {
                    String name1 = "STATS-TP1";
                    String name2 = "STATS-TP2";

                    double lastPercentChange = getTrailingProfit(currencyPair);
                    double tralingValue = originalTrailingData.getTrailingValue();

                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        sellValue = sellValue * positionEntity.getLeverage().doubleValue();
                        tralingValue = tralingValue * positionEntity.getLeverage().doubleValue();
                        lastPercentChange = lastPercentChange * positionEntity.getLeverage().doubleValue();
                        currentProfit = currentProfit * positionEntity.getLeverage().doubleValue();
                    }

                    // Unlike the buy stats, OV here shows the sell threshold, not the anchor
                    // price.
                    String originalValue = String.format(Locale.US, "OV: %.2f -- TV: %.3f", sellValue, tralingValue);
                    StrategyDataEntity strategyDataTrailingOV = new StrategyDataEntity();
                    strategyDataTrailingOV.setName(name1);
                    strategyDataTrailingOV.setExtraInfo(originalValue);
                    positionEntity.getSellStrategies().add(strategyDataTrailingOV);

                    StrategyDataEntity strategyDataTrailingTrigger = new StrategyDataEntity();
                    strategyDataTrailingTrigger.setName(name2);
                    strategyDataTrailingTrigger.setExtraInfo(String.format(Locale.US, "CP: %.2f -- HP: %.2f", currentProfit, lastPercentChange));
                    positionEntity.getSellStrategies().add(strategyDataTrailingTrigger);
                }

                // The sell decision replaces the raw signal, and trailing is extended by a minute.
                isPositive = tbSellNow;
                originalTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(1));
            }

            updateOriginalTrailingData(tradingFile, "profit", currencyPair, originalTrailingData);
        } else {
            clearOriginalTrailingDataCache(tradingFile, "profit", currencyPair);
        }
        return isPositive;
    }

    /**
     * Returns false when already disabled, otherwise the reader's formula result.
     */
    public boolean trailingProfitEnabledFormula(TradingFile tradingFile, String currencyPair, boolean trailingEnabled, int boughtTimes) {
        if (!trailingEnabled) return false;
        return strategyReader.trailingProfitEnabledFormula(tradingFile, currencyPair, boughtTimes);
    }

    /**
     * Same gate as the profit variant, for trailing buy.
     */
    public boolean trailingBuyEnabledFormula(TradingFile tradingFile, String currencyPair, boolean trailingEnabled, int boughtTimes) {
        if (!trailingEnabled) return false;
        return strategyReader.trailingBuyEnabledFormula(tradingFile, currencyPair, boughtTimes);
    }

    /**
     * Tracks the lowest change and buys when it bounces up by more than trailingBuy without
     * exceeding buyValue. Example with trailingBuy 0.5, buyValue 0 and no rebounds: -1 is stored,
     * then -2 becomes the new low, then -1.3 gives 0.7 > 0.5, so it buys.
     */
    public boolean trailingBuySignal(TradingFile tradingFile, String currencyPair, double currentPercentChange, double buyValue, OriginalTrailingData originalTrailingData, int boughtTimes) {
        boolean buyNow = false;
        String trailingReboundValue = strategyReader.trailingBuyReboundCount(tradingFile, currencyPair, boughtTimes);
        double trailingBuy = strategyReader.trailingBuyValue(tradingFile, currencyPair, boughtTimes);
        // A NaN threshold disables the signal.
        if (Double.isNaN(trailingBuy)) return false;

        int trailingRebound = NumberUtils.toInt(trailingReboundValue);
        int reboundCounter = originalTrailingData.getReboundCounter();
        double lastPercentChange = getTrailingBuy(currencyPair);
        boolean lastSignal = originalTrailingData.getLastSignal();

        Double cachedValue = getTrailingOriginalValueCache().get("tb-" + currencyPair);
        // An extreme recorded against another buyValue is treated as none. A stored 0 also counts
        // as "none", so it re-enters the first branch.
        if (cachedValue == null || cachedValue != buyValue) lastPercentChange = 0;

        originalTrailingData.setTrailingValue(trailingBuy);

        // First reading: start the low at the current change, capped at buyValue, and remember the
        // reference.
        if (lastPercentChange == 0) {
            double percentChange = Math.min(currentPercentChange, buyValue);
            updateTrailingBuy(currencyPair, percentChange);

            getTrailingOriginalValueCache().put("tb-" + currencyPair, buyValue);
        } else if (currentPercentChange <= lastPercentChange) {
            if (lastSignal && trailingRebound > 0) { // "reset" rebound data
                originalTrailingData.setLastSignal(false);
            }
            updateTrailingBuy(currencyPair, currentPercentChange);
        } else if (currentPercentChange > buyValue) {
            if (lastSignal && trailingRebound > 0) { // "reset" rebound data
                originalTrailingData.setLastSignal(false);
            }
            updateTrailingBuy(currencyPair, buyValue);
        } else if ((currentPercentChange - lastPercentChange) > trailingBuy && currentPercentChange <= buyValue) {
            // With rebound count N, the bounce that would make the counter exceed N buys. For N=2,
            // the first two bounces only count and re-base the low, and the third buys.
            if (trailingRebound == 0 || originalTrailingData.getReboundCounter() + 1 > trailingRebound) { // we should buy, no rebound or rebound too high
                buyNow = true;
            } else { // rebound detected
                // lastSignal makes one bounce count once; it is cleared when a new low appears.
                if (!lastSignal && trailingRebound > 0) { // trailing buy (base and rebound would both maybe trigger otherwise)
                    originalTrailingData.setLastSignal(true);
                    originalTrailingData.setReboundCounter(reboundCounter + 1);
                    updateTrailingBuy(currencyPair, currentPercentChange); // prevent trailing if still trailing down
                }
            }
        }
        return buyNow;
    }

    /**
     * Mirror of the buy signal on profit highs. Example with sellValue 2 and trailingProfit 0.5:
     * 2.3 is stored, then 3.0, then 2.4 gives a drop of 0.6 ≥ threshold while still ≥ 2, so it
     * sells.
     */
    public boolean trailingSellSignal(TradingFile tradingFile, String currencyPair, double currentProfit, double sellValue, OriginalTrailingData originalTrailingData, int boughtTimes) {
        String trailingReboundValue = strategyReader.trailingProfitReboundCount(tradingFile, currencyPair, boughtTimes);
        double trailingProfit = strategyReader.trailingProfitValue(tradingFile, currencyPair, boughtTimes);
        if (Double.isNaN(trailingProfit)) return false;

        boolean sellNow = false;
        int trailingRebound = NumberUtils.toInt(trailingReboundValue);
        int reboundCounter = originalTrailingData.getReboundCounter();
        double lastProfit = getTrailingProfit(currencyPair);
        boolean lastSignalActive = originalTrailingData.getLastSignal();

        // The bare pair key, unlike the "tb-" prefix, keeps the sell reference apart from the buy
        // one.
        Double cachedValue = getTrailingOriginalValueCache().get(currencyPair);
        if (cachedValue == null || cachedValue != sellValue) {
            lastProfit = 0;
        }
        originalTrailingData.setTrailingValue(trailingProfit);

        // First reading: start the high at no less than sellValue.
        if (lastProfit == 0) {
            double profit = Math.max(currentProfit, sellValue);
            updateTrailingProfit(currencyPair, profit);

            getTrailingOriginalValueCache().put(currencyPair, sellValue);
        } else if (currentProfit < sellValue) {
            if (lastSignalActive && trailingRebound > 0) { // "reset" rebound data
                originalTrailingData.reset();
            }
            updateTrailingProfit(currencyPair, sellValue);
        } else if (lastProfit <= currentProfit) {
            if (lastSignalActive && trailingRebound > 0) { // "reset" rebound data
                originalTrailingData.setLastSignal(false);
            }
            updateTrailingProfit(currencyPair, currentProfit);
        } else if ((lastProfit - currentProfit) > trailingProfit && currentProfit >= sellValue) {
            if (trailingRebound == 0 || originalTrailingData.getReboundCounter() + 1 > trailingRebound) { // we should sell, no rebound or rebound too high
                sellNow = true;
            } else { // rebound detected
                if (!lastSignalActive && trailingRebound > 0) { // trailing sell (base and rebound would both maybe trigger otherwise)
                    originalTrailingData.setLastSignal(true);
                    originalTrailingData.setReboundCounter(reboundCounter + 1);
                    updateTrailingProfit(currencyPair, currentProfit);
                }
            }
        }
        return sellNow;
    }

    /**
     * Removes the running low and the "trailingBuyData" entry for the pair.
     */
    public void clearTrailingBuyCache(String currencyPair) {
        repositoryService.removeCacheByNameAndKey("trailingBuy", currencyPair);
        repositoryService.removeCacheByNameAndKey("trailingBuyData", currencyPair);
    }

    /**
     * Returns 0 when nothing is cached, which the sell signal reads as "no high yet".
     */
    public double getTrailingProfit(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("trailingProfit", currencyPair);
        if (element != null) return (double) element;
        return 0;
    }

    public void updateTrailingProfit(String currencyPair, double value) {
        repositoryService.saveCacheByNameAndKeyExpires("trailingProfit", currencyPair, value, 0);
    }

    /**
     * Returns 0 when nothing is cached, which the buy signal reads as "no low yet".
     */
    public double getTrailingBuy(String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("trailingBuy", currencyPair);
        if (element != null) return (double) element;
        return 0;
    }

    public void updateTrailingBuy(String currencyPair, double value) {
        repositoryService.saveCacheByNameAndKeyExpires("trailingBuy", currencyPair, value, 0);
    }

    public static Map<String, Double> getTrailingOriginalValueCache() {
        return trailingOriginalValueCache;
    }

    /**
     * Removes the running high and the stored profit anchor for both PAIRS and DCA.
     */
    public void clearTrailingProfitCache(String currencyPair) {
        repositoryService.removeCacheByNameAndKey("trailingProfit", currencyPair);
        clearOriginalTrailingDataCache(TradingFile.PAIRS, "profit", currencyPair);
        clearOriginalTrailingDataCache(TradingFile.DCA, "profit", currencyPair);
    }

    /**
     * The key joins the file's name(), the type ("buy" or "profit") and the pair. Without a cached
     * entry a fresh object is returned, which the caller must save for it to persist.
     */
    public OriginalTrailingData getOriginalTrailingData(TradingFile tradingFile, String type, String currencyPair) {
        Object element = repositoryService.getCacheByNameAndKey("originalTrailingTrigger", tradingFile.name() + type + currencyPair);
        if (element != null) return ((OriginalTrailingData) element);
        return new OriginalTrailingData();
    }

    public void updateOriginalTrailingData(TradingFile tradingFile, String type, String currencyPair, OriginalTrailingData originalTrailingData) {
        repositoryService.saveCacheByNameAndKeyExpires("originalTrailingTrigger", tradingFile.name() + type + currencyPair, originalTrailingData,60);
    }

    public void clearOriginalTrailingDataCache(TradingFile tradingFile, String type, String currencyPair) {
        repositoryService.removeCacheByNameAndKey("originalTrailingTrigger", tradingFile.name() + type + currencyPair);
    }

    /**
     * A REVERSALGAIN strategy wins whatever its entry value. Otherwise the first GAIN with a
     * positive entry value is returned, or null when neither exists.
     */
    private StrategyDataEntity getGainStrategy(ILogSellPosition positionEntity) {
        StrategyDataEntity RG = positionEntity.getSellStrategies().stream()
                .filter(e -> e.getTradeStrategyName().equalsIgnoreCase("REVERSALGAIN"))
                .findFirst()
                .orElse(null);
        if (RG != null) return RG;
        return positionEntity.getSellStrategies().stream()
                .filter(e -> e.getTradeStrategyName().equalsIgnoreCase("GAIN"))
                .filter(e -> e.getEntryValue() > 0)
                .findFirst()
                .orElse(null);
    }
}
