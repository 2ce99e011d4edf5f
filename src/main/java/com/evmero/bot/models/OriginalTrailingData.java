/*
 * Mutable, serializable record of a trailing state: a signal flag, a rebound counter, an original
 * value, a trailing value and two timestamps. Callers read and write it through plain accessors.
 * The six-argument constructor turns each null argument into a default, and reset() clears only
 * the signal, the counter and the original value. Equality and the hash use five of the six fields
 * and leave trailingValue out.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.Util;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

public class OriginalTrailingData implements Serializable {
    private boolean lastSignal;
    private int reboundCounter;
    private double originalValue;
    private LocalDateTime firstTrailTime = Util.getDateTime();
    /**
     * Starts one minute before the value Util.getDateTime() gives at construction, so a fresh
     * instance has lastTrailTime earlier than firstTrailTime.
     */
    private LocalDateTime lastTrailTime = Util.getDateTime().minusMinutes(1);
    private double trailingValue;



    public OriginalTrailingData(){}
    /**
     * Boxed parameters let callers pass null; for example (null, 3, null, t, null, 1.5) gives
     * lastSignal false, reboundCounter 3, originalValue 0, firstTrailTime t, lastTrailTime one
     * minute before Util.getDateTime(), and trailingValue 1.5.
     */
    public OriginalTrailingData(Boolean lastSignal, Integer reboundCounter, Double originalValue, LocalDateTime firstTrailTime, LocalDateTime lastTrailTime, Double trailingValue) {
        this.lastSignal = lastSignal != null && lastSignal;
        this.reboundCounter = reboundCounter == null ? 0 : reboundCounter;
        this.originalValue = originalValue == null ? 0 : originalValue;
        this.firstTrailTime = firstTrailTime == null ? Util.getDateTime() : firstTrailTime;
        this.lastTrailTime = lastTrailTime == null ? Util.getDateTime().minusMinutes(1) : lastTrailTime;
        this.trailingValue = trailingValue == null ? 0 : trailingValue;
    }

    public boolean getLastSignal() {
        return lastSignal;
    }

    /**
     * Leaves firstTrailTime, lastTrailTime and trailingValue as they were.
     */
    public void reset(){
        this.lastSignal = false;
        this.reboundCounter = 0;
        this.originalValue = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OriginalTrailingData that = (OriginalTrailingData) o;
        // reboundCounter is widened to double for Double.compare; trailingValue is not compared,
        // so two instances that differ only there are equal.
        return that.lastSignal == lastSignal &&
                Double.compare(that.reboundCounter, reboundCounter) == 0 &&
                Double.compare(that.originalValue, originalValue) == 0 &&
                Objects.equals(firstTrailTime, that.firstTrailTime) &&
                Objects.equals(lastTrailTime, that.lastTrailTime);
    }

    /**
     * Uses the same five fields as equals, so equal objects hash alike; changing any of them while
     * the object is a key in a hash-based collection moves it to another bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(lastSignal, reboundCounter, originalValue, firstTrailTime, lastTrailTime);
    }

    public void setTrailingValue(double trailingValue) {
        this.trailingValue = trailingValue;
    }

    public double getTrailingValue() {
        return trailingValue;
    }

    public int getReboundCounter() {
        return reboundCounter;
    }

    public double getOriginalValue() {
        return originalValue;
    }

    public LocalDateTime getFirstTrailTime() {
        return firstTrailTime;
    }

    public LocalDateTime getLastTrailTime() {
        return lastTrailTime;
    }

    public void setLastSignal(boolean lastSignal) {
        this.lastSignal = lastSignal;
    }

    public void setReboundCounter(int reboundCounter) {
        this.reboundCounter = reboundCounter;
    }

    public void setOriginalValue(double originalValue) {
        this.originalValue = originalValue;
    }

    public void setFirstTrailTime(LocalDateTime firstTrailTime) {
        this.firstTrailTime = firstTrailTime;
    }

    public void setLastTrailTime(LocalDateTime lastTrailTime) {
        this.lastTrailTime = lastTrailTime;
    }
}
