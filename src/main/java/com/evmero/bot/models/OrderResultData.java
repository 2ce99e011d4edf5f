/*
 * Collects what one order attempt produced and the market state around it: the source it came
 * from, reversal flags, the sold amount and balances, soResult and soSlResult, the trade signals
 * involved, the buy and sell positions, free-form info strings, retry and buy counters, eq and
 * sell-mode flags, and ask, bid, spread and profit figures. Only the source is set by the
 * constructor. Everything else is filled in step by step, through setters or addSignal, by the
 * code that handles the order.
 */
package com.evmero.bot.models;

import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.utils.constants.OrderResultDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class OrderResultData {
    private OrderResultDataSource source;
    private boolean startReversal;
    private boolean isBuyReversalPair;
    private double soldAmount;
    private double prevBalance;
    private double tcv;
    private double balanceActiveMarket;
    /**
     * Both so results default to (false, ZERO), so readers can call getLeft and getRight before
     * any setter has run.
     */
    private ImmutablePair<Boolean, BigDecimal> soResult = new ImmutablePair<>(false, BigDecimal.ZERO);
    private ImmutablePair<Boolean, BigDecimal> soSlResult  = new ImmutablePair<>(false, BigDecimal.ZERO);
    /**
     * Starts empty and grows through addSignal or through the live list that getSignals returns.
     */
    private List<TradeSignalEntity> signals  = new ArrayList<>();

    /**
     * A buy position is stored either as an existing PositionEntity or as a
     * NewPossiblePositionEntity; getBuyPositionEntity chooses between them.
     */
    private PositionEntity buyPositionEntity;
    private NewPossiblePositionEntity newBuyPositionEntity;
    private PositionEntity sellPositionEntity;
    /**
     * A ConcurrentHashMap, so info entries can be added from several threads, but null keys or
     * values throw.
     */
    private Map<String, String> longInfos = new ConcurrentHashMap<>(); // key, info
    /**
     * Both counters start at zero and change only through their setters; nothing here increments
     * them.
     */
    private int retries = 0;
    private int boughtTimes = 0;
    private String eqOrder;
    private boolean eqRecalculated;
    private boolean sellingEverything;
    private boolean eqSell;
    private boolean tpsSell;
    private ReversalPositionEntity reversalPositionEntity;
    private BigDecimal ask;
    private BigDecimal bid;
    private BigDecimal spread;
    private BigDecimal profitPercentage;
    private String message;
    private BigDecimal pendingAvgPrice;

    public OrderResultData(OrderResultDataSource source) {
        this.source = source;
    }

    /**
     * Null signals are dropped silently, so this method never adds a null to the list.
     */
    public void addSignal(TradeSignalEntity signal) {
        if (signal != null) {
            this.signals.add(signal);
        }
    }

    /**
     * Copies the left and right values into a new ImmutablePair, so a mutable Pair that the caller
     * changes afterwards does not alter the stored result. A null argument throws a
     * NullPointerException.
     */
    public void setSoResult(Pair<Boolean, BigDecimal> soResult) {
        this.soResult = new ImmutablePair<>(soResult.getLeft(), soResult.getRight());
    }

    public void setSoSlResult(Pair<Boolean, BigDecimal> soSlResult) {
        this.soSlResult = new ImmutablePair<>(soSlResult.getLeft(), soSlResult.getRight());
    }

    /**
     * Prefers the existing position: if buyPositionEntity is set, it is returned even when
     * newBuyPositionEntity was set later. Only when it is null is the new possible position
     * returned, and with neither set the result is null. Both types are returned as
     * ILogBuyPosition.
     */
    public ILogBuyPosition getBuyPositionEntity() {
        return buyPositionEntity == null ? newBuyPositionEntity : buyPositionEntity;
    }

    public OrderResultDataSource getSource() {
        return source;
    }

    public boolean isStartReversal() {
        return startReversal;
    }

    /**
     * The field keeps the is prefix, so its setter is setBuyReversalPair and its getter is
     * isBuyReversalPair.
     */
    public boolean isBuyReversalPair() {
        return isBuyReversalPair;
    }

    public double getSoldAmount() {
        return soldAmount;
    }

    public double getPrevBalance() {
        return prevBalance;
    }

    public double getTcv() {
        return tcv;
    }

    public double getBalanceActiveMarket() {
        return balanceActiveMarket;
    }

    public ImmutablePair<Boolean, BigDecimal> getSoResult() {
        return soResult;
    }

    public ImmutablePair<Boolean, BigDecimal> getSoSlResult() {
        return soSlResult;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<TradeSignalEntity> getSignals() {
        return signals;
    }

    public PositionEntity getSellPositionEntity() {
        return sellPositionEntity;
    }

    /**
     * Returns the live map; setLongInfos can swap in a map that is not concurrent.
     */
    public Map<String, String> getLongInfos() {
        return longInfos;
    }

    public int getRetries() {
        return retries;
    }

    public int getBoughtTimes() {
        return boughtTimes;
    }

    public String getEqOrder() {
        return eqOrder;
    }

    public boolean isEqRecalculated() {
        return eqRecalculated;
    }

    public boolean isSellingEverything() {
        return sellingEverything;
    }

    public boolean isEqSell() {
        return eqSell;
    }

    public boolean isTpsSell() {
        return tpsSell;
    }

    public ReversalPositionEntity getReversalPositionEntity() {
        return reversalPositionEntity;
    }

    public BigDecimal getAsk() {
        return ask;
    }

    public BigDecimal getBid() {
        return bid;
    }

    public BigDecimal getSpread() {
        return spread;
    }

    public BigDecimal getProfitPercentage() {
        return profitPercentage;
    }

    public String getMessage() {
        return message;
    }

    public BigDecimal getPendingAvgPrice() {
        return pendingAvgPrice;
    }

    public void setSource(OrderResultDataSource source) {
        this.source = source;
    }

    public void setStartReversal(boolean startReversal) {
        this.startReversal = startReversal;
    }

    public void setBuyReversalPair(boolean isBuyReversalPair) {
        this.isBuyReversalPair = isBuyReversalPair;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setPrevBalance(double prevBalance) {
        this.prevBalance = prevBalance;
    }

    public void setTcv(double tcv) {
        this.tcv = tcv;
    }

    public void setBalanceActiveMarket(double balanceActiveMarket) {
        this.balanceActiveMarket = balanceActiveMarket;
    }

    /**
     * Setting this to null makes getBuyPositionEntity fall back to newBuyPositionEntity.
     */
    public void setBuyPositionEntity(PositionEntity buyPositionEntity) {
        this.buyPositionEntity = buyPositionEntity;
    }

    public void setNewBuyPositionEntity(NewPossiblePositionEntity newBuyPositionEntity) {
        this.newBuyPositionEntity = newBuyPositionEntity;
    }

    public void setSellPositionEntity(PositionEntity sellPositionEntity) {
        this.sellPositionEntity = sellPositionEntity;
    }

    public void setLongInfos(Map<String, String> longInfos) {
        this.longInfos = longInfos;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setEqOrder(String eqOrder) {
        this.eqOrder = eqOrder;
    }

    public void setEqRecalculated(boolean eqRecalculated) {
        this.eqRecalculated = eqRecalculated;
    }

    public void setSellingEverything(boolean sellingEverything) {
        this.sellingEverything = sellingEverything;
    }

    public void setEqSell(boolean eqSell) {
        this.eqSell = eqSell;
    }

    public void setTpsSell(boolean tpsSell) {
        this.tpsSell = tpsSell;
    }

    public void setReversalPositionEntity(ReversalPositionEntity reversalPositionEntity) {
        this.reversalPositionEntity = reversalPositionEntity;
    }

    public void setAsk(BigDecimal ask) {
        this.ask = ask;
    }

    public void setBid(BigDecimal bid) {
        this.bid = bid;
    }

    public void setSpread(BigDecimal spread) {
        this.spread = spread;
    }

    public void setProfitPercentage(BigDecimal profitPercentage) {
        this.profitPercentage = profitPercentage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPendingAvgPrice(BigDecimal pendingAvgPrice) {
        this.pendingAvgPrice = pendingAvgPrice;
    }

    private void setSignals(List<TradeSignalEntity> signals) {
        this.signals = signals;
    }
}
