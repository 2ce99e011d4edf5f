/*
 * JPA entity that records lowest and highest prices and percentages, plus the last bought date,
 * for one currency pair used as its key. Beyond accessors it defines only value equality over all
 * columns.
 */
package com.evmero.bot.entities.stats;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class StatsDDEntity implements Serializable {
    /**
     * Primary key, so at most one row exists for each currency pair string.
     */
    @Id
    private String currencyPair;
    private long lastBoughtDate;
    private double lowestPrice;
    private double highestPrice;
    private double lowestPerc;
    private double highestPerc;

    /**
     * Compares all six columns; Objects.equals lets a null currencyPair match another null one,
     * and Double.compare counts NaN as equal to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatsDDEntity that = (StatsDDEntity) o;
        return lastBoughtDate == that.lastBoughtDate && Double.compare(that.lowestPrice, lowestPrice) == 0 && Double.compare(that.highestPrice, highestPrice) == 0 && Double.compare(that.lowestPerc, lowestPerc) == 0 && Double.compare(that.highestPerc, highestPerc) == 0 && Objects.equals(currencyPair, that.currencyPair);
    }

    /**
     * Covers the same fields as equals, so equal objects hash alike; mutating any field changes
     * the hash of an entity already held in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(currencyPair, lastBoughtDate, lowestPrice, highestPrice, lowestPerc, highestPerc);
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public long getLastBoughtDate() {
        return lastBoughtDate;
    }

    public double getLowestPrice() {
        return lowestPrice;
    }

    public double getHighestPrice() {
        return highestPrice;
    }

    public double getLowestPerc() {
        return lowestPerc;
    }

    public double getHighestPerc() {
        return highestPerc;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setLastBoughtDate(long lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    public void setLowestPrice(double lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public void setHighestPrice(double highestPrice) {
        this.highestPrice = highestPrice;
    }

    public void setLowestPerc(double lowestPerc) {
        this.lowestPerc = lowestPerc;
    }

    public void setHighestPerc(double highestPerc) {
        this.highestPerc = highestPerc;
    }
}
