/*
 * Mutable pair of an integer value and an isTop flag, with no checks on either.
 */
package com.evmero.bot.models.configs;

public class VolumeFilter {

    private boolean isTop;
    private int value;

    /**
     * Defaults isTop to false by delegating to the two-argument constructor.
     */
    public VolumeFilter(int value) {
        this(false, value);
    }

    public VolumeFilter(boolean isTop, int value) {
        this.isTop = isTop;
        this.value = value;
    }

    public boolean isTop() {
        return this.isTop;
    }

    public int getValue() {
        return this.value;
    }

    public void setTop(boolean top) {
        this.isTop = top;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
