package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.QuickSaveEntity;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring singleton that reads and resets the stored per-pair position state used by the strategy
 * runner, and counts the pairs that take part in the max-trading-pairs limits.
 */
@Component
public class StrategyRunnerHelper {

    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private final RepositoryService repositoryService;

    private Map<String, LocalDateTime> dcaEnabledCoins = new HashMap<>();

    /**
     * Static and concurrent, so every instance and thread shares these. An entry in resetDCAMap
     * makes the next DCA backup read start from an empty position.
     */
    private static Map<String, Boolean> resetDCAMap = new ConcurrentHashMap<>();
    private static Map<String, BlockedCurrency> blockedCurrencyPairs = new ConcurrentHashMap<>();

    /**
     * Returns null only for BUYPROCESSING or SELLPROCESSING when no row exists. Every other type
     * falls back to a backup row or an empty entity.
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
                // The RESERVED fallback is never null, because getReservedMonitoringData builds a
                // new entity. It is flagged as not in memory since it came from the persisted
                // table.
                positionEntity.setInMemory(false);
            } else if (memoryPositionLogType.equals(MemoryPositionLogType.BUYPROCESSING)) {
                positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.BUYPROCESSING, currencyPair);
            } else if (memoryPositionLogType.equals(MemoryPositionLogType.SELLPROCESSING)) {
                positionEntity = repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.SELLPROCESSING, currencyPair);
            } else {
                positionEntity = new PositionEntity();
            }
        }

        if (memoryPositionLogType.equals(MemoryPositionLogType.RESERVED) ||
                memoryPositionLogType.equals(MemoryPositionLogType.BUYPROCESSING) ||
                memoryPositionLogType.equals(MemoryPositionLogType.SELLPROCESSING)) {
            // The processing lookups can return null. Null is passed through so callers can tell
            // that no processing position exists.
            if (positionEntity != null) {
                positionEntity.setCurrencyPair(currencyPair);
                // This relies on PositionLogType having a constant with the same name as each of
                // RESERVED, BUYPROCESSING and SELLPROCESSING. valueOf throws if one is missing.
                positionEntity.setLogType(PositionLogType.valueOf(memoryPositionLogType.name()));
                positionEntity.setMemoryPositionLogType(memoryPositionLogType);
            }
            return positionEntity;
        } else {

            // DCA, PAIRS and other types get a fresh entity that copies only the fields listed
            // below. The id and any field not copied stay at their defaults. Changing the returned
            // object never changes the stored one.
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
            // Older rows may lack a first bought date. The last bought date is used instead, so
            // the copy always carries one when either is set.
            if (positionEntity.getFirstBoughtDate() == null) {
                newPositionentity.setFirstBoughtDate(positionEntity.getLastBoughtDate());
            } else {
                newPositionentity.setFirstBoughtDate(positionEntity.getFirstBoughtDate());
            }
            newPositionentity.setLastBuyOrderNumber(positionEntity.getLastBuyOrderNumber());
            newPositionentity.setPercChange(positionEntity.getPercChange());
            // The orderbook profit is not carried over and always starts at zero on each read.
            newPositionentity.setOrderbookProfit(0.0);
            newPositionentity.setPositiveConversionFactor(positionEntity.getPositiveConversionFactor());
            newPositionentity.setNegativeConversionFactor(positionEntity.getNegativeConversionFactor());
            newPositionentity.setEqOrder(positionEntity.getEqOrder());
            newPositionentity.setEqRecalculated(positionEntity.isEqRecalculated());
            newPositionentity.setTpsArmed(positionEntity.isTpsArmed());
            newPositionentity.setTpsArmValue(positionEntity.getTpsArmValue());

            // DCA bought-times are checked against a quick-save record keyed "DCATIMES" + pair.
            // When the stored count differs, the stored count wins, so a stale memory row cannot
            // change the DCA level. The check is skipped while orderResultDataMap holds the pair.
            if (memoryPositionLogType.equals(MemoryPositionLogType.DCA) && !StaticUtil.orderResultDataMap.containsKey(currencyPair)) {
                QuickSaveEntity quickSaveEntity = repositoryService.getQuickSaveDataByNameAndKey("DCATIMES" + positionEntity.getCurrencyPair());
                if (quickSaveEntity != null && StringUtils.isNotBlank(quickSaveEntity.getValue())) {
                    // Throws NumberFormatException if the stored value is not an integer.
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
        return repositoryService.getPositionByLogTypeAndCurrencyPair(PositionLogType.DCABACKUP, currencyPair);
    }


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
     * An entry in resetDCAMap forces an empty entity even when a backup exists. The entry is
     * removed here, so the reset applies to one read only.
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
            // The deep clone is detached from the stored row. Its id is set to 0 so that saving it
            // is not tied to the original row's id.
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
     * Clears all memory and backup state for a pair. Cached trade history and pending stop or sell
     * orders are cleared only on leverage exchanges, and pending orders only when
     * clearPendingOrders is set.
     */
    public void removeStoredData(String currencyPair, boolean clearPendingOrders) {
        repositoryService.deleteMemoryPosition(MemoryPositionLogType.DCA, currencyPair);
        repositoryService.saveOrDelete(PositionLogType.DCABACKUP, currencyPair, null);

        repositoryService.deleteMemoryPosition(MemoryPositionLogType.PAIRS, currencyPair);
        repositoryService.saveOrDelete(PositionLogType.PAIRSBACKUP, currencyPair, null);

        repositoryService.removeStatsDDByCurrencyPair(currencyPair);

        if (EvmeRoService.isLeverageExchange()) {
            repositoryService.deleteAllCachedTradehistoryForCurrencyPair(currencyPair);
        }
        clearMaxDcaPair(currencyPair);

        if(clearPendingOrders && EvmeRoService.isLeverageExchange()) {
            clearTSLTPSPendingData(currencyPair, "TSL", false);
            clearTSLTPSPendingData(currencyPair, "SL", false);
            clearTSLTPSPendingData(currencyPair, "TPS", false);
            clearTSLTPSPendingData(currencyPair, "pending_sell", false);
            // Stop-market orders the bot does not track are cancelled unless the strategy is set
            // to keep unknown stop orders.
            if(!getStrategyReader().keepUnknownStopOrders()) {
                clearRogueStopMarketOrders(currencyPair);
            }


        }

        StaticUtil.liquidationMap.remove(currencyPair);
        StaticUtil.totalPositionPassesMap.remove(currencyPair);
    }

    public void clearTSLTPSPendingData(String currencyPair, String type, boolean skipDelay) {
        List<PendingOrderHistoryEntity> pendingOrderHistoryList = repositoryService.getAllTSLTPPendingHistoryData(currencyPair, type);
        for (PendingOrderHistoryEntity pendingOrderHistoryEntity : pendingOrderHistoryList) {
            // Without skipDelay, each cancel is throttled through LogUtil.cachedAction, keyed by
            // pair, type and order number, so repeated calls do not resend the same cancel on
            // every pass.
            if (skipDelay || LogUtil.cachedAction(currencyPair + type + pendingOrderHistoryEntity.getOrderNumber(), 30)) {
                //Cancel the pending order
                GenericOrderType orderType = GenericOrderType.ASK;
                // Pending exits are sells when long and buys when short, so the cancel side
                // follows the shorting mode.
                if(EvmeRoService.isShorting()) {
                    orderType = GenericOrderType.BID;
                }
                CancelOrderResult result = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), false, orderType, true, false);
                // History is deleted only after a confirmed cancel. A failed cancel keeps the
                // record so that a later call tries again.
                if (result.getSuccess() == 1) {
                    repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                }
            }
        }
    }

    private void clearRogueStopMarketOrders(String currencyPair) {
        Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getCachedOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
        List<OpenOrder> openOrders = openOrdersMap.get(currencyPair);
        if(openOrders != null) {
            for (OpenOrder openOrder : openOrders) {
                // Cancels every open order for the pair whose exchange type is STOP_MARKET,
                // compared without regard to case.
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

    public Map<String, Boolean> getResetDCAMap() {
        return resetDCAMap;
    }

    /**
     * Counts held coins that count as trading pairs, plus distinct pending pairs when the strategy
     * includes pending ones.
     */
    public int getTotalTradingPairs() {
        String activeMarket = EvmeRoService.getActiveMarket();
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        Map<String, Ticker> tickers = evmeRoService.getTickers();

        // More than one minute after startup, an empty ticker map with trading not blocked is
        // treated as an API hiccup. Trading is blocked under "HICCUP" for 60, the service is
        // re-initialised, and trading is marked disabled for 120 seconds from now.
        if (evmeRoService.getUpTime().plusMinutes(1).isBefore(Util.getDateTime()) && tickers.keySet().size() == 0 && !EvmeRoService.isTradingBlocked()) {
            LogUtil.cachedLog("hiccup", "Hiccup", 3, log);
            block(new BlockedCurrency("HICCUP", 60));
            evmeRoService.initService(false);
            StaticUtil.lastTradingDisabledDueToApi = Util.getDateTimeSeconds() + 120;
            StaticUtil.totalPositionPasses = 0;
            // Returns a count of 1000 instead of a real one while the tickers are empty.
            return 1000;
        }

        // A balance counts only if it is not the market currency or USDT, has a positive available
        // amount and BTC value, is not dust, belongs to a visible pair, and has a ticker.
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
            // Pending positions are reduced to a set, so several pending entries for one pair add
            // one.
            total += (int) repositoryService.getAllPendingPositions().stream().map(PendingPositionEntity::getCurrencyPair).collect(Collectors.toSet()).size();
        }

        return total;
    }

    /**
     * Same count as getTotalTradingPairs, minus pairs that are in profit above ignoreProfit or
     * that are armed.
     */
    public int getTotalTradingPairsSoftCap(int softCap, boolean ignoreArmed, double ignoreProfit) {
        // Returns 0 when there is no soft cap, or when neither armed nor profit ignoring is
        // enabled.
        if (softCap == 0 || (!ignoreArmed && !(ignoreProfit != 0))) {
            return 0;
        } else {
            Set<String> pairsToIgnore = new HashSet<>();
            List<PositionEntity> positionEntities = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
            for (PositionEntity positionEntity : positionEntities) {
                // An ignoreProfit of 0 turns off the profit rule. For example, with 1.5 a pair at
                // 2.0 profit is left out of the count.
                if (ignoreProfit != 0 && positionEntity.getProfit() > ignoreProfit) {
                    pairsToIgnore.add(positionEntity.getCurrencyPair());
                }

                if (ignoreArmed) {
                    TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                    if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }

                    TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                    // A trailing stop-loss counts as armed only while it has a positive original
                    // trigger and its last-access time is still in the future.
                    if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                        pairsToIgnore.add(positionEntity.getCurrencyPair());
                    }
                }
            }

            List<PositionEntity> dcaPositionEntities = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA);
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
            // Unlike getTotalTradingPairs, this path has no hiccup check, so an empty ticker map
            // simply yields 0 before pending pairs are added.
            int total = (int) countTradingPairs()
                    .filter(e -> !pairsToIgnore.contains(Util.createCurrencyPair(activeMarket, e.getKey())))
                    .count();

            boolean includePending = strategyReader.maxTradingPairsIncludePending();
            if (includePending) {
                total += (int) repositoryService.getAllPendingPositions().stream().map(PendingPositionEntity::getCurrencyPair).collect(Collectors.toSet()).size();
            }

            return total;
        }
    }

    /**
     * Counts DCA pairs that are safe, meaning in profit above ignoreProfit or armed. Each pair
     * counts once because of the set. Returns 0 when both rules are off.
     */
    public int dcaCountSafePairs(boolean ignoreArmed, double ignoreProfit) {
        if (!ignoreArmed && !(ignoreProfit != 0)) {
            return 0;
        } else {
            Set<String> pairsToIgnore = new HashSet<>();
            List<PositionEntity> positionEntities = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA);
            for (PositionEntity positionEntity : positionEntities) {
                // Only pairs present in dcaEnabledCoins are considered. That map is a plain
                // HashMap on this instance, not one shared across instances.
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
     * Applies the same filters as getTotalTradingPairs but returns the stream unconsumed, so
     * callers can add filters before counting.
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

    public boolean isBlockedExceptForSelf(String currencyPair, String uid) {
        // A pair with no entry gets a default that is already expired with an empty owner, which
        // reads as not blocked.
        BlockedCurrency bc = blockedCurrencyPairs.getOrDefault(currencyPair, new BlockedCurrency(currencyPair, Util.getDateTime().minusMinutes(1), ""));
        // A block placed by the same uid never blocks that uid. Blocks are compared against the
        // current epoch second.
        if (bc.getBlockedBy().equals(uid)) return false;
        return bc.getBlockedUntil() > Instant.now().getEpochSecond();
    }

    public boolean isBlocked(String currencyPair) {
        return isBlocked(currencyPair, 0);
    }

}
