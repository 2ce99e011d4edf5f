/*
 * Accumulates profit and loss for one position history record. The constructor copies id, pair and
 * first-bought time from a PositionHistoryEntity, and both totals start at 0, so callers then add
 * amounts through addSPnl and addRPnl. Equality and hash cover every field, including the running
 * totals, so an instance's hash changes after each add and it should not sit in a hash set while
 * being summed.
 */
package com.evmero.bot.models.stats;

import com.evmero.bot.entities.PositionHistoryEntity;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.util.Objects;

public class PnLData implements Serializable {
    private int id;
    private String currencyPair;
    private long firstBoughtDate;
    private double SPNL;
    private double RPNL;

    public PnLData(PositionHistoryEntity positionHistoryEntity) {
        this.id = positionHistoryEntity.getId();
        this.currencyPair = positionHistoryEntity.getCurrencyPair();
        // A missing first-bought date leaves firstBoughtDate at 0.
        if (positionHistoryEntity.getFirstBoughtDate() != null) {
            // The date is read as UTC, so 1970-01-01T00:01 becomes 60 seconds.
            this.firstBoughtDate = positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }
    }

    /**
     * Adds to the running total rather than replacing it; calls with 2.5 and then -1.0 leave SPNL
     * at 1.5.
     */
    public void addSPnl(double pnl) {
        this.SPNL += pnl;
    }

    public void addRPnl(double pnl) {
        this.RPNL += pnl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PnLData pnLData = (PnLData) o;
        return id == pnLData.id &&
                       firstBoughtDate == pnLData.firstBoughtDate &&
                       Double.compare(pnLData.SPNL, SPNL) == 0 &&
                       Double.compare(pnLData.RPNL, RPNL) == 0 &&
                       Objects.equals(currencyPair, pnLData.currencyPair);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, currencyPair, firstBoughtDate, SPNL, RPNL);
    }

    public int getId() {
        return id;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public long getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public double getSPNL() {
        return SPNL;
    }

    public double getRPNL() {
        return RPNL;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setFirstBoughtDate(long firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setSPNL(double SPNL) {
        this.SPNL = SPNL;
    }

    public void setRPNL(double RPNL) {
        this.RPNL = RPNL;
    }

}
