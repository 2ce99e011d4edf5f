/*
 * Spring-scheduled jobs that drive position strategies and keep account-wide figures.
 * checkStrategies runs the DCA and sell runners each second and, once more than five passes have
 * run, records total current value (TCV) history through storeTCV. checkGlobalStrategies refreshes
 * the shared StaticUtil.globalDataHolder snapshot and merges per-pair global strategy values under
 * the ALLGLOBALVALUES key. The two history methods share one pattern: reject sharp upward jumps a
 * few times, then add a new peak entry or update the latest one in a TreeMap keyed by seconds, and
 * save occasionally.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.GlobalDataHolder;
import com.evmero.bot.models.GlobalStrategyValue;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.stats.StoredHistoryData;
import com.evmero.bot.models.stats.TCVHistoryData;
import com.evmero.bot.services.DataService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class GlobalStrategyRunner {
    private static final Logger log = LogManager.getLogger(GlobalStrategyRunner.class);

    @Autowired
    private GainStrategyRunner gainStrategyRunner;
    @Autowired
    private DCAStrategyRunner dcaStrategyRunner;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private Util util;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private DataService dataService;

    /**
     * Holds the last accepted TCV and the count of rejected upward spikes; storeTCV uses both to
     * filter sudden jumps.
     */
    private double lastTCV;
    private int lastTCVCounter;
    /**
     * Leverage counterparts of the TCV spike-filter fields, used by storeAccountLeverageData.
     */
    private double lastAccLev;
    private int lastAccLevCounter;

    /**
     * fixedDelay waits 1 s after each run ends, and the first run starts after about 15.5 s.
     */
    @Scheduled(initialDelay = 15550L, fixedDelay = 1000L)
    public void checkStrategies() {
        if (StaticUtil.isInitialSetup()) {
            return;
        }

        System.currentTimeMillis();

        // The DCA runner goes before the sell runner in each pass.
        dcaStrategyRunner.checkDCAStrategy();

        gainStrategyRunner.checkSellStrategy();

        // While the pass count is 5 or less, nothing is stored and both spike counters are held at
        // 0.
        StaticUtil.totalPositionPasses++;
        if (StaticUtil.totalPositionPasses > 5) {
            storeTCV();
        } else {
            lastTCVCounter = 0;
            lastAccLevCounter = 0;
        }
    }

    /**
     * Runs every second, starting about 10 s before checkStrategies, so the shared snapshot is
     * filled first.
     */
    @Scheduled(initialDelay = 5000L, fixedDelay = 1000L)
    public void checkGlobalStrategies() {
        if (StaticUtil.isInitialSetup()) {
            return;
        }

        // Updates the shared holder in place, where other code reads it.
        GlobalDataHolder globalDataHolder = StaticUtil.globalDataHolder;
        globalDataHolder.setBalance(evmeRoService.getBalanceForActiveMarket());
        globalDataHolder.setMargin(evmeRoService.getMarginAvailable());
        globalDataHolder.setPairsBalance(runnerHelper.getWorkBalance(TradingFile.PAIRS));
        globalDataHolder.setPairsCost(util.getTotalPairsAndWatchmodeCost());
        globalDataHolder.setPairsCurrentValue(util.getTotalPairsAndWatchmodeCurrentValue(false));
        globalDataHolder.setDcaBalance(runnerHelper.getWorkBalance(TradingFile.DCA));
        globalDataHolder.setDcaCost(util.getTotalDCACost());
        globalDataHolder.setDcaCurrentValue(util.getTotalDCACurrentValue(false));
        globalDataHolder.setTtp(runnerHelper.getTotalTradingPairs());
        // TCV is the active-market balance plus the current value of everything else, for example
        // 400 + 600 = 1000.
        globalDataHolder
                .setTcv(evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance());
        globalDataHolder.setTcvHistoryDataMap(appPropertiesUtil.getTCVDataMap());
        globalDataHolder.setAccLevStoredHistoryDataMap(appPropertiesUtil.getAccountLevDataMap());
        globalDataHolder.setTimeOffset(util.getTimeZoneOffset());

        Map<String, GlobalStrategyValue> values = new HashMap<>();
        for (String pairGlobalKey : StaticUtil.globalStrategyValues.keySet()) {
            // Skips the merged entry this method writes, so its own output is never merged again.
            if (pairGlobalKey.equalsIgnoreCase("ALLGLOBALVALUES")) {
                continue;
            }
            Map<String, GlobalStrategyValue> globalValues = StaticUtil.globalStrategyValues.get(pairGlobalKey);
            List<String> toRemove = new ArrayList<>();
            for (Entry<String, GlobalStrategyValue> entry : globalValues.entrySet()) {
                TradeStrategyHolder strategyHolder = runnerHelper.getStrategyReader().getGlobalStrategy(entry.getKey());
                // Only strategies with a pair contribute, and the key loses its GLOBAL_ prefix
                // ignoring case, so GLOBAL_X becomes X.
                if (StringUtils.isNotBlank(strategyHolder.getPair())) {
                    String letter = StringUtils.replaceIgnoreCase(entry.getKey(), "GLOBAL_", "");
                    values.put(letter, entry.getValue());
                    // A value last updated more than 10 s ago is still merged this run but removed
                    // after the loop. The removal waits so that globalValues is not changed while
                    // it is being iterated.
                    if (entry.getValue().getLastUpdated() < Util.getDateTimeSeconds() - 10) {
                        toRemove.add(entry.getKey());
                    }
                }
                // An INCORRECT strategy drops the whole outer key, not just this entry.
                if (strategyHolder.getStrategy().equals(TradeStrategy.INCORRECT)) {
                    StaticUtil.globalStrategyValues.remove(pairGlobalKey);
                }
            }

            for (String key : toRemove) {
                globalValues.remove(key);
            }
        }
        // The merged map is rebuilt each run, so removed values disappear from it.
        StaticUtil.globalStrategyValues.put("ALLGLOBALVALUES", values);
    }

    private void storeTCV() {
        if (StaticUtil.isInitialSetup() || EvmeRoService.isTradingBlocked()) {
            return;
        }
        if (runnerHelper.isAnyBlockedForTCV()) {
            return;
        }

        try {
            // A rebuild request starts from an empty history map.
            if (StaticUtil.rebuildTCVData) {
                appPropertiesUtil.setTcvDataMap(new TreeMap<>());
            }

            long dateTime = Util.getDateTimeSeconds();
            TreeMap<Long, TCVHistoryData> tcvDataMap = appPropertiesUtil.getTCVDataMap();

            double balance = evmeRoService.getBalanceForActiveMarket();
            double tex = util.getTotalCurrentValueExBalance(runnerHelper.isAnyBlockedForTCV());
            double tcv = balance + tex;
            double pcost = StaticUtil.globalDataHolder.getPairsCost();
            double dcost = StaticUtil.globalDataHolder.getDcaCost();
            // Gives the share of TCV tied up in pair and DCA cost: (300 + 200) / 1000 = 0.5.
            double accLeverage = (dcost + pcost) / tcv;

            // Skip sudden upward spikes a few times before accepting them
            if (lastTCVCounter < 5 && (lastTCV > 0) && (tcv > lastTCV * 1.02)) {
                if (lastTCVCounter % 2 == 0) {
                    log.info("{} data: curTCV:{} -- lastTCV:{} -- BAL: {}",
                            "TCV", tcv, lastTCV, balance);
                }
                lastTCVCounter++;
                return;
            }

            lastTCV = tcv;
            Entry<Long, TCVHistoryData> tcvHistoryDataEntry = tcvDataMap.lastEntry();

            // A new high gets its own entry keyed by the current second; otherwise the latest
            // entry is updated.
            if (tcvHistoryDataEntry == null || tcv > tcvHistoryDataEntry.getValue().getMaxTCV()) {

                TCVHistoryData tcvHistoryData = new TCVHistoryData();
                tcvHistoryData.setDateTime(dateTime);
                tcvHistoryData.setTCV(tcv, accLeverage);

                tcvDataMap.put(dateTime, tcvHistoryData);

                // Removes the previous peak entry if it was stored under 60 s ago, so a steady
                // climb does not leave an entry for every second.
                if (tcvHistoryDataEntry != null && tcvHistoryDataEntry.getValue().getDateTime() > dateTime - 60) {
                    tcvDataMap.remove(tcvHistoryDataEntry.getValue().getDateTime());
                }
            } else {

                // Not a new high: the latest entry keeps its timestamp and receives the new values
                // through setTCV.
                TCVHistoryData tcvHistoryData = tcvHistoryDataEntry.getValue();
                tcvHistoryData.setTCV(tcv, accLeverage);

                tcvDataMap.put(tcvHistoryData.getDateTime(), tcvHistoryData);
            }

            // The map is written back and the rebuild flag cleared only on success; an exception
            // leaves the flag set.
            appPropertiesUtil.setTcvDataMap(tcvDataMap);
            StaticUtil.rebuildTCVData = false;

            // Saves to storage only when LogUtil.cachedAction allows it for this key, not on every
            // call.
            if (LogUtil.cachedAction("saveTCvData", 5)) {
                appPropertiesUtil.saveAccountHistoryStorageData();
            }
        } catch (Exception e) {
            log.error("Error saving TCV data", e);
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Follows the same flow as storeTCV, applied to account leverage and compared against the
     * stored peak.
     */
    private void storeAccountLeverageData() {
        if (StaticUtil.isInitialSetup() || EvmeRoService.isTradingBlocked()) {
            return;
        }
        if (runnerHelper.isAnyBlockedForTCV()) {
            return;
        }

        try {
            if (StaticUtil.rebuildAccountLevData) {
                appPropertiesUtil.setAccountLevDataMap(new TreeMap<>());
            }

            long dateTime = Util.getDateTimeSeconds();
            TreeMap<Long, StoredHistoryData> accountLevDataMap = appPropertiesUtil.getAccountLevDataMap();

            double balance = evmeRoService.getBalanceForActiveMarket();
            double tex = util.getTotalCurrentValueExBalance(runnerHelper.isAnyBlockedForTCV());
            double tcv = balance + tex;
            double pcost = StaticUtil.globalDataHolder.getPairsCost();
            double dcost = StaticUtil.globalDataHolder.getDcaCost();
            double accLeverage = (dcost + pcost) / tcv;

            // Uses the same 2% spike rule: after 0.5, a leverage of 0.52 exceeds 0.51 and is
            // skipped up to five times.
            if (lastAccLevCounter < 5 && (lastAccLev > 0) && (accLeverage > lastAccLev * 1.02)) {
                if (lastAccLevCounter % 2 == 0) {
                    log.info("{} data: curAccLev:{} -- lastaccLev:{} -- BAL: {}",
                            "ACCLEv", accLeverage, lastAccLev, balance);
                }
                lastAccLevCounter++;
                return;
            }

            lastAccLev = accLeverage;
            Entry<Long, StoredHistoryData> accLevHistoryDataEntry = accountLevDataMap.lastEntry();

            // A leverage above the latest stored peak starts a new entry; otherwise the latest
            // entry's data is overwritten.
            if (accLevHistoryDataEntry == null || (accLeverage > accLevHistoryDataEntry.getValue().getPeak())) {

                StoredHistoryData accLevHistoryData = new StoredHistoryData();
                accLevHistoryData.setDateTime(dateTime);
                accLevHistoryData.setData(accLeverage);

                accountLevDataMap.put(dateTime, accLevHistoryData);

                // Drops the previous entry when it is less than 60 s old, as in storeTCV.
                if (accLevHistoryDataEntry != null && accLevHistoryDataEntry.getValue().getDateTime() > dateTime - 60) {
                    accountLevDataMap.remove(accLevHistoryDataEntry.getValue().getDateTime());
                }
            } else {

                StoredHistoryData accLevHistoryData = accLevHistoryDataEntry.getValue();
                accLevHistoryData.setData(accLeverage);

                accountLevDataMap.put(accLevHistoryData.getDateTime(), accLevHistoryData);
            }

            // Writes the map back and clears the rebuild flag only when no exception occurred.
            appPropertiesUtil.setAccountLevDataMap(accountLevDataMap);
            StaticUtil.rebuildAccountLevData = false;

            if (LogUtil.cachedAction("saveAccLevData", 5)) {
                appPropertiesUtil.saveAccountHistoryStorageData();
            }
        } catch (Exception e) {
            log.error("Error saving Acc Leverage data", e);
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }
}
