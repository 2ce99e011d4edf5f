/*
 * Captures per-position figures used to compare currency pairs by profit. The constructor copies
 * id, pair, the entity's BTC profit value and buy count from a PositionHistoryEntity, and derives
 * how many seconds the trade lasted. Equality compares id, pair and profit while the hash uses
 * only id, which stays consistent because equal objects always share an id.
 */
package com.evmero.bot.models.stats;

import com.evmero.bot.entities.PositionHistoryEntity;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.util.Objects;

public class ProfitablePairsData implements Serializable {
    private int id;
    private String currencyPair;
    private double profitCurrency;
    private int boughtTimes;
    private long tradeDuration;

    public ProfitablePairsData(PositionHistoryEntity positionHistoryEntity) {
        this.id = positionHistoryEntity.getId();
        this.currencyPair = positionHistoryEntity.getCurrencyPair();
        this.profitCurrency = positionHistoryEntity.getProfitBTC();
        this.boughtTimes = positionHistoryEntity.getBoughtTimes();
        // If either date is missing, tradeDuration stays 0 rather than failing.
        if (positionHistoryEntity.getSoldDate() != null && positionHistoryEntity.getFirstBoughtDate() != null) {
            // Both dates are read as UTC, so the offset cancels; bought at 10:00 and sold at 12:30
            // the same day gives 9000 seconds.
            this.tradeDuration = positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC) - positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfitablePairsData that = (ProfitablePairsData) o;
        return id == that.id &&
                Double.compare(that.profitCurrency, profitCurrency) == 0 &&
                Objects.equals(currencyPair, that.currencyPair);
    }

    @Override
    public int hashCode() {
        // Hashing on id alone keeps the hash stable when profit or pair are changed through
        // setters.
        return Objects.hash(id);
    }

    public int getId() {
        return id;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public double getProfitCurrency() {
        return profitCurrency;
    }

    public int getBoughtTimes() {
        return boughtTimes;
    }

    public long getTradeDuration() {
        return tradeDuration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setProfitCurrency(double profitCurrency) {
        this.profitCurrency = profitCurrency;
    }

    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setTradeDuration(long tradeDuration) {
        this.tradeDuration = tradeDuration;
    }

}
