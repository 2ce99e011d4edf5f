/*
 * Base for buy-side strategy runners. A subclass names its TradingFile and calls checkAndBuy with
 * two callbacks. The method walks the ordered currency pairs, filters them, and passes each usable
 * pair with its ticker and balance to the CustomAction, then calls LogAction once. Static fields
 * hold pair counts and max-enabled-pairs ranking data, shared by every runner instance. The
 * instance buy-rank fields keep a current ranking, which other code can fill through the getters
 * during a pass, and a last copy taken at the start of the next pass.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.bot.strategy.helper.TrailingHelper;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.ExceptionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBuyStrategyRunner {
    private static final Logger log = LogManager.getLogger(AbstractBuyStrategyRunner.class);

    protected final EvmeRoService evmeRoService;
    protected final StrategyRunnerHelper runnerHelper;
    protected final TrailingHelper trailingHelper;
    /**
     * Static, so every runner shares these values. Each checkAndBuy call overwrites both counts,
     * and the soft-cap count always uses the PAIRS settings.
     */
    public static int totalTradingPairs = 0;
    public static int totalTradingPairsSC = 0;
    /**
     * Reset to false at the start of each PAIRS pass. It becomes true only when a
     * max-enabled-pairs limit of zero or more is set with a non-blank priority.
     */
    public static boolean priorityEnabled = false;
    /**
     * Candidate pairs that are ranked by the priority setting; this class only reads it.
     */
    public static Set<String> maxEnabledPairsList = new HashSet<>();
    /**
     * Maps each pair to its 1-based rank from the last sort. It is replaced with a new map rather
     * than edited in place.
     */
    public static Map<String, Integer> sortedMaxEnabledPairsMap = new HashMap<>();
    /**
     * Holds the top-ranked pairs allowed to stay enabled, or only the marker "DISABLED" when the
     * limit is zero.
     */
    public static Set<String> maxPriorityPairsList = new HashSet<>();

    @Autowired
    private StrategiesLoopRunner strategiesLoopRunner;

    public AbstractBuyStrategyRunner(EvmeRoService evmeRoService, StrategyRunnerHelper runnerHelper,
            TrailingHelper trailingHelper) {

        this.evmeRoService = evmeRoService;
        this.runnerHelper = runnerHelper;
        this.trailingHelper = trailingHelper;
    }

    /**
     * Runs one buy pass and does nothing while trading is blocked.
     */
    protected void checkAndBuy(CustomAction customAction, LogAction logAction) {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        // Moves the current rank data into the last copies and empties the current ones. Readers
        // of the last copies then see the complete ranking from the previous pass while the new
        // one is built.
        if (stratBuyPriorityEnabled) {
            lastBuyPriorityEligiblePairs = new ArrayList<>(buyPriorityEligiblePairs);
            lastBuyPriorityRankList = new HashMap<>(buyPriorityRankList);
            buyPriorityEligiblePairs.clear();
            buyPriorityRankList.clear();
        }

        // For the PAIRS runner this sends "PAIRS Heartbeat" as both arguments.
        String heartbeat = String.format(Locale.US, "%s Heartbeat", getTradingFile().name());
        evmeRoService.heartBeatDetector(heartbeat, heartbeat);
        totalTradingPairs = runnerHelper.getTotalTradingPairs();
        totalTradingPairsSC = runnerHelper.getTotalTradingPairsSoftCap(
                runnerHelper.getStrategyReader().maxTradingPairsSoftCap(TradingFile.PAIRS),
                runnerHelper.getStrategyReader().maxTradingPairsSoftCapIgnoreArmed(TradingFile.PAIRS),
                runnerHelper.getStrategyReader().maxTradingPairsSoftCapIgnoreProfit(TradingFile.PAIRS));
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        String activeMarket = EvmeRoService.getActiveMarket();
        try {
            if (log.isTraceEnabled()) {
                log.trace("start now {}", Util.getDateTime());
            }

            List<String> tradingPairsPriorityList = runnerHelper.getStrategyReader()
                    .tradingPairsBuyPriority(getTradingFile());
            // Base order of pairs using the file's buy priority setting; the PAIRS block below may
            // replace it.
            List<String> currencyPairs = runnerHelper.getPriorityList(getTradingFile(),
                    evmeRoService.getAllCurrencyPairs(), tradingPairsPriorityList, this, strategiesLoopRunner);

            if (getTradingFile().equals(TradingFile.PAIRS)) {
                priorityEnabled = false;
                int maxEnabledPairs = runnerHelper.getStrategyReader().maxEnabledPairs();
                String priority = runnerHelper.getStrategyReader().maxEnabledPairsPriority();
                // A limit of 0 still turns priority mode on; a negative limit or a blank priority
                // leaves it off.
                if (maxEnabledPairs >= 0 && StringUtils.isNotBlank(priority)) {
                    priorityEnabled = true;

                    // Modify the currencyPairs list to copy the rankedSet ordering
                    // Make sure we don't query maxEnabledPairsList until we've at least
                    // run the runner once to populate the list
                    if (StaticUtil.totalPasses > 0) {
                        List<String> sortedCurrencyPairs = runnerHelper.getPriorityList(getTradingFile(),
                                new ArrayList<>(maxEnabledPairsList), Collections.singletonList(priority), this,
                                strategiesLoopRunner);

                        // Build the maxPriorityPairsList used by the bot to track which pairs
                        // should be enabled and which should be disabled
                        maxPriorityPairsList.clear();
                        // Example: limit 2 with sorted [A, B, C] gives maxPriorityPairsList {A,
                        // B}.
                        if (maxEnabledPairs > 0) {
                            maxPriorityPairsList.addAll(
                                    sortedCurrencyPairs.subList(0, Math.min(maxEnabledPairs, sortedCurrencyPairs.size())));
                        } else {
                            maxPriorityPairsList.add("DISABLED");
                        }

                        // Rebuilds the order from all pairs: it drops those in
                        // maxPriorityPairsList and puts the whole sorted list first, so ranked
                        // pairs are visited before the rest.
                        currencyPairs = evmeRoService.getAllCurrencyPairs();
                        currencyPairs.removeIf(maxPriorityPairsList::contains);
                        currencyPairs.addAll(0, sortedCurrencyPairs);

                        // Ranks start at 1, so [A, B, C] maps to A=1, B=2, C=3, and the finished
                        // map is published in one assignment.
                        int index = 1;
                        Map<String, Integer> sortedMap = new HashMap<>();
                        for (String pair : sortedCurrencyPairs) {
                            sortedMap.put(pair, index++);
                        }
                        sortedMaxEnabledPairsMap = sortedMap;
                    } else {
                        // While totalPasses is still 0, no pair is marked as kept enabled.
                        maxPriorityPairsList.clear();
                    }
                }
            }

            for (String currencyPair : currencyPairs) {
                // Called before every pair, including pairs the next check filters out.
                evmeRoService.cooldown(log);

                String baseMarket = Util.getBaseCurrency(currencyPair);
                String currency = Util.getCurrency(currencyPair);
                // Keeps a pair only if there is no active market or its base currency matches it,
                // its own currency is not the active market, and it is trading-enabled and not
                // hidden.
                boolean check = (StringUtils.isBlank(activeMarket)
                        || baseMarket.equalsIgnoreCase(activeMarket)) && !currency.equalsIgnoreCase(activeMarket)
                        && runnerHelper.getStrategyReader().tradingEnabled(currencyPair)
                        && !runnerHelper.getStrategyReader().pairHidden(currencyPair);
                if (!check) {
                    continue;
                }

                // Subscription comes before the ticker check, so a pair without a ticker yet is
                // still subscribed.
                evmeRoService.subscribeTicker(currencyPair);
                Ticker ticker = tickers.get(currencyPair);

                // Skips a pair whose ticker is missing or whose bid or ask is missing, zero or
                // negative.
                if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null
                        || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    continue;
                }

                Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
                CompleteBalance balance = completeBalanceResult
                        .get(EvmeRoService.getBalanceCurrency(currencyPair));
                // A missing balance ends the whole pass with return, not continue, so the
                // remaining pairs and logAction are skipped.
                if (balance == null) {
                    return;
                }

                customAction.action(currencyPair, ticker, balance);
            }
            if (log.isTraceEnabled()) {
                log.trace("end now {}", Util.getDateTime());
            }
            logAction.log();
        } catch (Exception e) {
            // An exception also skips logAction.
            ExceptionsUtil.handleGlobalExceptions(e);
        }
    }

    /**
     * Decides the heartbeat name, which buy priority setting is read, and whether the PAIRS
     * max-enabled block runs.
     */
    protected abstract TradingFile getTradingFile();

    /**
     * Called once for each pair that passes every filter.
     */
    interface CustomAction {

        void action(String currencyPair, Ticker ticker, CompleteBalance balance);
    }

    /**
     * Called once after the loop finishes without returning early or throwing.
     */
    interface LogAction {

        void log();
    }

    // Buy rank functionality
    private boolean stratBuyPriorityEnabled = false;
    /**
     * Current ranking; it is cleared at the start of each pass while buy priority is on.
     */
    private Map<String, Integer> buyPriorityRankList = new HashMap<>();
    private Map<String, Integer> lastBuyPriorityRankList = new HashMap<>(); // clone used by bot
    private List<String> buyPriorityEligiblePairs = new ArrayList<>();
    private List<String> lastBuyPriorityEligiblePairs = new ArrayList<>(); // clone used by bot
    /**
     * Only stored and returned here; this class never reads it itself.
     */
    private boolean buyPriorityCanCreateRanking = false;

    public void setStratBuyPriorityEnabled(boolean enabled) {
        stratBuyPriorityEnabled = enabled;
    }

    public boolean isStratBuyPriorityEnabled() {
        return stratBuyPriorityEnabled;
    }

    /**
     * Returns the live map rather than a copy, so callers can add ranks to the current pass.
     */
    public Map<String, Integer> getBuyPriorityRankList() {
        return buyPriorityRankList;
    }

    public Map<String, Integer> getLastBuyPriorityRankList() {
        return lastBuyPriorityRankList;
    }

    public List<String> getBuyPriorityEligiblePairs() {
        return buyPriorityEligiblePairs;
    }

    public List<String> getLastBuyPriorityEligiblePairs() {
        return lastBuyPriorityEligiblePairs;
    }

    public void setBuyPriorityCanCreateRanking(boolean canCreate) {
        buyPriorityCanCreateRanking = canCreate;
    }

    public boolean isBuyPriorityCanCreateRanking() {
        return buyPriorityCanCreateRanking;
    }
}
