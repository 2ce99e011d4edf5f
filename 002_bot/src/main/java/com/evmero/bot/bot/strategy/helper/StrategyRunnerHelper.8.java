package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.OrderHistoryEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.SOMTriggerAction;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.OpenOrder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
     * Static, so the "last DCA enabled coins" message is printed once per JVM, not once per
     * instance.
     */
    private static boolean dcaEnabledCoinsMessagePrinted = false;

    /**
     * Pair to last time it was confirmed as DCA enabled. Entries not refreshed within two minutes
     * are dropped by handleMaxDcaPairs.
     */
    private Map<String, LocalDateTime> dcaEnabledCoins = new HashMap<>();

    /**
     * For a sell order, a rate of 101 with a fee of 1 gives 101 * 100 / 101 = 100. For a buy order
     * the fee is ignored, so the rate is used as it is. A stored pending-history entry or a live
     * position then overrides this estimate.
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

        // Newest entry first, so findFirst takes the latest history for this order number. An
        // entry whose last buy order number is blank also matches.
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

        // BigDecimal.valueOf throws NumberFormatException on NaN or infinite values, which a zero
        // sell percentage would produce. The failure is logged with the pair and then rethrown.
        try {
            return BigDecimal.valueOf(avgPrice);
        } catch (Exception e){
            log.error("Error getting pending avg price {} - {}",currencyPair,avgPrice);
            throw e;
        }
    }

    /**
     * A null signal is ignored. An INVALIDATED status is never overwritten with EXECUTED.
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
            // The in-memory signal map may hold a separate object for the same id, so its
            // processed flag and status are mirrored here.
            if (EvmeRoService.getTradeSignals().containsKey(signal.getId())) {
                EvmeRoService.getTradeSignals().get(signal.getId()).setProcessed(true);
                if (strategyReader.signalDiagnosticsEnabled()) {
                    EvmeRoService.getTradeSignals().get(signal.getId()).recordSignalStatus(signal.getSignalStatus(), signal.getSignalReason(), signal.getSignalStatusTime());
                }
            }
        }
    }

    /**
     * Returns true only when the DCA limit is positive, the pair is not yet enabled, the enabled
     * set is full (limit plus safe pairs), and the pair's currency is not in ignorePair. With a
     * limit of 2, 1 safe pair and 3 enabled coins, a fourth pair is blocked.
     */
    public boolean maxDcaPairs(String currencyPair, List<String> ignorePair, int totalSafePairs) {
        boolean allowMoreToDCA = dcaEnabledCoins.size() < strategyReader.maxTradingPairs(TradingFile.DCA) + totalSafePairs;
        boolean maxDCAReached = false;
        if (strategyReader.maxTradingPairs(TradingFile.DCA) > 0) {
            maxDCAReached = !dcaEnabledCoins.containsKey(currencyPair) && !allowMoreToDCA;
            maxDCAReached = maxDCAReached && !ignorePair.contains(Util.getCurrency(currencyPair));
        }

        // Refreshes the timestamp of an enabled pair so the two-minute expiry in handleMaxDcaPairs
        // keeps it.
        if (dcaEnabledCoins.containsKey(currencyPair)){
            dcaEnabledCoins.put(currencyPair,Util.getDateTime());
        }

        return maxDCAReached;
    }

    /**
     * Persists the reduced set straight away so a restart does not restore the removed pair.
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
     * Skipped entirely while the service-unavailable timeout runs, so an outage does not expire
     * every pair.
     */
    public void handleMaxDcaPairs(boolean dcaInitialized, int totalSafePairs) {
        if (evmeRoService.getServiceUnavailableTimeout() > 0){
            return;
        }
        if (strategyReader.maxTradingPairs(TradingFile.DCA) > 0) {
            // The first call, before DCA is initialized, only restores the persisted set. Pruning
            // and adding happen on later calls.
            if (dcaInitialized){

                boolean somethingChanged = dcaEnabledCoins.entrySet().removeIf(e -> {
                    // Expiry needs all three: at least 10 minutes of uptime, no refresh for 2
                    // minutes, and more than 3 passes. This keeps pairs from being dropped right
                    // after startup.
                    boolean result = evmeRoService.getUpTime().plusMinutes(10).isBefore(Util.getDateTime()) && (e.getValue().isBefore(Util.getDateTime().minusMinutes(2)) && (StaticUtil.totalPasses > 3));
                    if (result){
                       log.info("Removed {} as a DCA enabled coin as it has not been seen in your DCA list for 2 minutes, passes {}",e.getKey(),StaticUtil.totalPasses);
                    }
                    return result;
                });
                Map<String,PositionEntity> dcaLogCoins = new HashMap<>();
                // Keyed by pair, so a duplicate pair keeps the last position seen.
                repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA).forEach(e -> {
                    PositionEntity entity = dcaLogCoins.put(e.getCurrencyPair(),e);
                });

                int buyTimesToEnable = strategyReader.maxTradingPairsBuyTimesStartCount();

                // Drops enabled pairs whose DCA position has fewer buys than the start count.
                // Pairs that are absent from the DCA log are left to the time-based expiry above.
                boolean somethingChanged2 = dcaEnabledCoins.entrySet().removeIf(e -> {
                    boolean result = (dcaLogCoins.containsKey(e.getKey()) && (dcaLogCoins.get(e.getKey()).getBoughtTimes() < buyTimesToEnable) && (StaticUtil.totalPasses > 3));
                    if (result){
                        log.info("Removed {} as a DCA enabled coin as it's bought times is less than buy times start count, passes {}",e.getKey(),StaticUtil.totalPasses);
                    }
                    return result;
                });

                // Fills free slots up to the limit plus safe pairs. HashMap order decides which
                // qualifying pairs get the remaining slots.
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

                // Stored as a comma-joined list, which the restore branch splits on commas.
                if (somethingChanged || somethingChanged2) {
                    SettingEntity enabledCoinsSetting = new SettingEntity();
                    enabledCoinsSetting.setName(SettingName.DCA_ENABLED_COINS);
                    enabledCoinsSetting.setValue(String.join(",",dcaEnabledCoins.keySet()));
                    repositoryService.saveOrUpdateSetting(SettingType.STORAGE,enabledCoinsSetting);
                }

            } else {

                SettingEntity enabledCoinsSetting = repositoryService.getSettingByName(SettingName.DCA_ENABLED_COINS);
                if (enabledCoinsSetting != null && StringUtils.isNotBlank(enabledCoinsSetting.getValue())){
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
            // A limit of zero or less disables the feature and forgets all enabled pairs in
            // memory. The stored setting is left unchanged.
            dcaEnabledCoins.clear();
        }
    }

    /**
     * Hysteresis on the trigger market's 24h change. With trigger 10 and recover 3, the trigger
     * turns on at 10% or more and stays on until the change is 3% or less. State is kept per
     * trading file plus pair and persisted.
     */
    public Pair<Boolean,SOMTrigger> priceRiseTriggerCheck(
            TradingFile tradingFile, String pair, String priceTriggerPair,
            double priceTriggerMarket24hVariation) {

        SOMTrigger priceRise = appPropertiesUtil.getSomPriceRise().getOrDefault(tradingFile.name() + pair, new SOMTrigger());
        // Signs are dropped, so -10 and 10 configure the same rise.
        double priceRiseTrigger = Math.abs(strategyReader.priceRiseTrigger(tradingFile));
        double priceRiseRecoverTrigger = Math.abs(strategyReader.priceRiseRecoverTrigger(tradingFile));
        SOMTriggerAction priceRiseTriggerAction = strategyReader.priceRiseTriggerAction(tradingFile);

        boolean priceRiseCorrect = false;
        // Both values must be set, and the trigger must not be below the recover value. Otherwise
        // the check counts as misconfigured, and the warning is cached for 5 under its key.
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

        // An active trigger is kept only if its stored entry, exit and market still match the
        // current settings. Any change resets it.
        boolean priceRiseEnabled = priceRise.isEnabled() && (priceRise.getEntry() == priceRiseTrigger) && (priceRise.getExit() == priceRiseRecoverTrigger) && (priceRise.getTriggerMarket().equalsIgnoreCase(priceTriggerPair)) && priceRiseCorrect;

        if (!priceRiseEnabled && priceRise.isEnabled()){
            priceRise = new SOMTrigger();
            appPropertiesUtil.getSomPriceRise().put(tradingFile.name() + pair, priceRise);
            appPropertiesUtil.saveAllStorageData();
        }

        // NaN variation leaves the state unchanged, both for entering and for recovering.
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

            // This runs after the entry block, so a variation at or below recover in the same call
            // clears a trigger that was only just set. That can happen only when the trigger and
            // recover values are equal.
            if (priceTriggerMarket24hVariation <= priceRiseRecoverTrigger) {
                priceRise = new SOMTrigger();
                appPropertiesUtil.getSomPriceRise().put(tradingFile.name() + pair, priceRise);
                appPropertiesUtil.saveAllStorageData();
            }

        }

        // The boolean duplicates priceRise.isEnabled().
        return new ImmutablePair<>(priceRise.isEnabled(),priceRise);
    }

    /**
     * Mirror of the rise check with negated thresholds. With drop 10 and recover 3, the trigger
     * turns on at -10% or lower and clears at -3% or higher.
     */
    public Pair<Boolean,SOMTrigger> priceDropTriggerCheck(
            TradingFile tradingFile, String pair, String priceTriggerPair,
            double priceTriggerMarket24hVariation) {

        SOMTrigger priceDrop = appPropertiesUtil.getSomPriceDrop().getOrDefault(tradingFile.name() + pair, new SOMTrigger());
        SOMTriggerAction priceDropTriggerAction = strategyReader.priceDropTriggerAction(tradingFile);
        // The magnitude is forced negative whatever sign is configured.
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
     * Trigger turns on after enough buys in a row and clears after enough sells in a row. Counts
     * come from the global order history, not per pair.
     */
    public Pair<Boolean,SOMTrigger> consecutiveTriggerCheck(TradingFile tradingFile, String pair) {

        SOMTrigger consecutiveTrigger = appPropertiesUtil.getSomConsecutive().getOrDefault(tradingFile.name() + pair, new SOMTrigger());
        SOMTriggerAction consecutiveTriggerAction = strategyReader.consecutiveBuysTriggerAction(tradingFile);
        double consecutiveBuysTrigger = Math.abs(strategyReader.consecutiveBuysTrigger(tradingFile));
        double consecutiveSellsTrigger = Math.abs(strategyReader.consecutiveSellsTrigger(tradingFile));

        boolean consecutiveCorrect = false;
        if (consecutiveBuysTrigger > 0 || consecutiveSellsTrigger > 0){
            consecutiveCorrect = true;
            // Both counts must be set, and the buy count must not be below the sell count.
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

        // Unlike the price checks, no trigger market is compared here.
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

            // Walks from newest to oldest until the first sell. Consecutive rows with the same
            // order number count once. Partial fills of one order that are not adjacent would be
            // counted again.
            for (OrderHistoryEntity orderResult : history) {
                if (orderResult.getType().equals("sell")) break;
                // lastOrderNumber starts empty, so the first row always counts.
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

        // This also runs right after enabling in the same call. It is harmless, because a sell
        // streak and a buy streak can't both be the newest run.
        if (consecutiveCorrect && consecutiveTrigger.isEnabled()) {

            List<OrderHistoryEntity> history = repositoryService.getAllOrderHistoryData();
            history.sort(Comparator.comparing(OrderHistoryEntity::getDate, Comparator.reverseOrder()));
            int consecutiveSells = 0;
            String lastOrderNumber = "";

            for (OrderHistoryEntity orderResult : history) {
                // Mirrors the buy count: it stops at the first buy and counts distinct adjacent
                // order numbers.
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
}
