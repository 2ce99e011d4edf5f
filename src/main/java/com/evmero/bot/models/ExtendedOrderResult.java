/*
 * Extends an OrderResult with the order's date, type and currency pair, taking all the base fields
 * from an existing result.
 */
package com.evmero.bot.models;

import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;

@SuppressWarnings("serial")
public class ExtendedOrderResult extends OrderResult implements Serializable {
    public String type;
    public LocalDateTime date;
    public String currencyPair;

    public ExtendedOrderResult(OrderResult orderResult, LocalDateTime date, String type, String currencyPair) {
        super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled(), orderResult.getError(), true);
        this.type = type;
        this.date = date;
        this.currencyPair = currencyPair;
    }
}
