/*
 * Holds a currency pair's average-price and pending-purchase state. Lombok generates only getters
 * and no code here assigns a field, so a fresh instance has null fields and overridden false.
 */
package com.evmero.bot.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;

/**
 * Average data copied into a StoredAverageEntity.
 */
@Getter
public class StoredAverage {
    private String currencyPair;
    private LocalDateTime lastBoughtDate;
    private LocalDateTime firstBoughtDate;
    private String lastOrderId;
    private BigDecimal lastAveragePrice;
    private BigDecimal boughtPrice;
    private String boughtPriceOrderId;
    private BigDecimal lastTotalAmount;
    private BigDecimal lastRealTotalAmount;
    private BigDecimal pendingAmount;
    private BigDecimal pendingAvgPrice;
    private BigDecimal pendingLastAvailableBalance;
    private LocalDateTime validUntil;
    private boolean overridden;
}
