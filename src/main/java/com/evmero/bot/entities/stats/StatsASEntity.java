/*
 * JPA entity that records lowest and highest prices and percentages, plus a current percentage and
 * a sold date, for one position keyed by positionId. It has no logic beyond accessors and value
 * equality over every column.
 */
package com.evmero.bot.entities.stats;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class StatsASEntity implements Serializable {
    /**
     * Primary key; as a primitive int, an unset id reads as 0.
     */
    @Id
    private int positionId;
    private long positionSoldDate;
    private double lowestPrice;
    private double highestPrice;
    private double lowestPerc;
    private double highestPerc;
    private double currentPerc;

    /**
     * Two instances are equal only when the id and all six other columns match; Double.compare
     * counts NaN as equal to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatsASEntity that = (StatsASEntity) o;
        return positionId == that.positionId && positionSoldDate == that.positionSoldDate && Double.compare(that.lowestPrice, lowestPrice) == 0 && Double.compare(that.highestPrice, highestPrice) == 0 && Double.compare(that.lowestPerc, lowestPerc) == 0 && Double.compare(that.highestPerc, highestPerc) == 0 && Double.compare(that.currentPerc, currentPerc) == 0;
    }

    /**
     * Uses the same seven fields as equals, so equal objects hash alike; changing any field after
     * the entity has been put into a hash-based set or used as a map key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(positionId, positionSoldDate, lowestPrice, highestPrice, lowestPerc, highestPerc, currentPerc);
    }

    public int getPositionId() {
        return positionId;
    }

    public long getPositionSoldDate() {
        return positionSoldDate;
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

    public double getCurrentPerc() {
        return currentPerc;
    }

    public void setPositionId(int positionId) {
        this.positionId = positionId;
    }

    public void setPositionSoldDate(long positionSoldDate) {
        this.positionSoldDate = positionSoldDate;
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

    public void setCurrentPerc(double currentPerc) {
        this.currentPerc = currentPerc;
    }
}
