/*
 * Pairs a CachedTradeHistoryEntity given at construction with a flag and a text that callers set
 * afterwards; all three fields stay mutable through setters.
 */
package com.evmero.bot.models;

import com.evmero.bot.entities.CachedTradeHistoryEntity;

public class PriceLostObject {
    private CachedTradeHistoryEntity lastKnownPrice;
    /**
     * The flag is false and the message null until their setters run, since the constructor sets
     * only lastKnownPrice.
     */
    private boolean sendMessage;
    private String message;

    public PriceLostObject(CachedTradeHistoryEntity lastKnownPrice){
        this.lastKnownPrice = lastKnownPrice;
    }

    public CachedTradeHistoryEntity getLastKnownPrice() {
        return lastKnownPrice;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setLastKnownPrice(CachedTradeHistoryEntity lastKnownPrice) {
        this.lastKnownPrice = lastKnownPrice;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
