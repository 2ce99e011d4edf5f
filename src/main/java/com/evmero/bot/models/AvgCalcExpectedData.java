/*
 * Holds an expected balance or an order number together with a short expiry time.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.Util;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AvgCalcExpectedData {
    /**
     * Starts one day before Util.getDateTime(), so an instance made with the no-argument
     * constructor is already expired.
     */
    private LocalDateTime expire = Util.getDateTime().minusDays(1);
    private double balance = 0D;
    private String orderNumber;

    public AvgCalcExpectedData() {
    }

    public AvgCalcExpectedData(double expectedBalance) {
        // The expectation is valid for 30 seconds after creation.
        this.expire = Util.getDateTime().plusSeconds(30);
        this.balance = expectedBalance;
    }

    public AvgCalcExpectedData(String orderNumber) {
        this.expire = Util.getDateTime().plusSeconds(30);
        this.orderNumber = orderNumber;
    }
}
