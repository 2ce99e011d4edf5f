/*
 * Holds one mutable bundle of inputs that a formula evaluation can read: strategy values and
 * triggers, boolean flags, live and history buy and sell positions, a StatsDDEntity, a reversal
 * position, PnL data, free-form extra strings, unsoldEQOrders and soldEQOrders bookkeeping, and
 * buy priority ranks. Every member is a plain getter or setter, so callers share state either by
 * mutating the reference a getter returns or by replacing it through a setter. Getters hand out
 * the live collections rather than copies, so a change made by one caller is seen by every later
 * reader of the same holder.
 */
package com.evmero.bot.models;

import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.stats.PnLData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormulaDataHolder {
    /**
     * These three maps start null and stay null until their setters run, so readers must check for
     * null or rely on the caller having filled them.
     */
    Map<String, Double> strategyValues;
    Map<String, Double> strategyTriggers;
    Map<String, Boolean> valuesMap;
    ILogBuyPosition buyPosition;
    ILogSellPosition sellPosition;
    /**
     * The two buy-side history references are kept apart: initialBuyHistoryPosition changes only
     * through its own setter, so setting buyHistoryPosition never touches it.
     */
    ILogBuyPosition buyHistoryPosition;
    ILogBuyPosition initialBuyHistoryPosition;
    ILogSellPosition sellHistoryPosition;
    StatsDDEntity statsDDEntity;
    ReversalPositionEntity reversalPosition;
    PnLData pnLData;
    /**
     * Defaults to a ConcurrentHashMap, which rejects null keys and values; a map passed to
     * setExtraData replaces it and need not keep that behaviour.
     */
    Map<String, String> extraData = new ConcurrentHashMap<>();
    /**
     * Unlike extraData, these two start as a plain ArrayList and HashMap, so concurrent writers
     * need their own locking.
     */
    List<PositionHistoryEntity> unsoldEQOrders = new ArrayList<>();
    Map<String, BigDecimal> soldEQOrders = new HashMap<>();
    /**
     * Zero until setLastUpdated runs; nothing in this class updates it when the other fields
     * change.
     */
    long lastUpdated;
    Map<String, Integer> buyPriorityRankList = new HashMap<>();

    public Map<String, Double> getStrategyValues() {
        return strategyValues;
    }

    public Map<String, Double> getStrategyTriggers() {
        return strategyTriggers;
    }

    public Map<String, Boolean> getValuesMap() {
        return valuesMap;
    }

    public ILogBuyPosition getBuyPosition() {
        return buyPosition;
    }

    public ILogSellPosition getSellPosition() {
        return sellPosition;
    }

    public ILogBuyPosition getBuyHistoryPosition() {
        return buyHistoryPosition;
    }

    public ILogBuyPosition getInitialBuyHistoryPosition() {
        return initialBuyHistoryPosition;
    }

    public ILogSellPosition getSellHistoryPosition() {
        return sellHistoryPosition;
    }

    public StatsDDEntity getStatsDDEntity() {
        return statsDDEntity;
    }

    public ReversalPositionEntity getReversalPosition() {
        return reversalPosition;
    }

    public PnLData getPnLData() {
        return pnLData;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    /**
     * Returns the live list, so callers add or remove orders in place.
     */
    public List<PositionHistoryEntity> getUnsoldEQOrders() {
        return unsoldEQOrders;
    }

    public Map<String, BigDecimal> getSoldEQOrders() {
        return soldEQOrders;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Map<String, Integer> getBuyPriorityRankList() {
        return buyPriorityRankList;
    }

    public void setStrategyValues(Map<String, Double> strategyValues) {
        this.strategyValues = strategyValues;
    }

    public void setStrategyTriggers(Map<String, Double> strategyTriggers) {
        this.strategyTriggers = strategyTriggers;
    }

    public void setValuesMap(Map<String, Boolean> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public void setBuyPosition(ILogBuyPosition buyPosition) {
        this.buyPosition = buyPosition;
    }

    public void setSellPosition(ILogSellPosition sellPosition) {
        this.sellPosition = sellPosition;
    }

    public void setBuyHistoryPosition(ILogBuyPosition buyHistoryPosition) {
        this.buyHistoryPosition = buyHistoryPosition;
    }

    public void setInitialBuyHistoryPosition(ILogBuyPosition initialBuyHistoryPosition) {
        this.initialBuyHistoryPosition = initialBuyHistoryPosition;
    }

    public void setSellHistoryPosition(ILogSellPosition sellHistoryPosition) {
        this.sellHistoryPosition = sellHistoryPosition;
    }

    public void setStatsDDEntity(StatsDDEntity statsDDEntity) {
        this.statsDDEntity = statsDDEntity;
    }

    public void setReversalPosition(ReversalPositionEntity reversalPosition) {
        this.reversalPosition = reversalPosition;
    }

    public void setPnLData(PnLData pnLData) {
        this.pnLData = pnLData;
    }

    public void setExtraData(Map<String, String> extraData) {
        this.extraData = extraData;
    }

    public void setUnsoldEQOrders(List<PositionHistoryEntity> unsoldEQOrders) {
        this.unsoldEQOrders = unsoldEQOrders;
    }

    public void setSoldEQOrders(Map<String, BigDecimal> soldEQOrders) {
        this.soldEQOrders = soldEQOrders;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setBuyPriorityRankList(Map<String, Integer> buyPriorityRankList) {
        this.buyPriorityRankList = buyPriorityRankList;
    }
}
