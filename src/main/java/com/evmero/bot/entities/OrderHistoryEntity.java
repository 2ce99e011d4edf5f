/*
 * Records one order the bot placed, as a row that extends OrderResultEntity with the order's type,
 * time, currency pair, exchange, DCA flag and order type or time. The constructor passes the order
 * number, resulting trades, unfilled amount (as a double) and error from an OrderResult to the
 * parent constructor. It also stamps the exchange that EvmeRoService reports as active at that
 * moment. Equality first defers to the parent, then compares this class's own fields.
 */
package com.evmero.bot.entities;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang3.StringUtils;

@Entity
public class OrderHistoryEntity extends OrderResultEntity implements Serializable {

    /**
     * Filled by the database identity column on insert. A new instance holds 0 until saved, and
     * equals compares it, so an unsaved instance and its saved copy differ once an id is assigned.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    private String type;
    private LocalDateTime date;
    private String currencyPair;
    /**
     * Stored by enum constant name, so renaming a constant leaves existing rows unreadable as that
     * constant.
     */
    @Enumerated(EnumType.STRING)
    private Exchanges exchange;
    @Column(nullable = false, columnDefinition = "boolean default false")
    private boolean dca;
    @Enumerated(EnumType.STRING)
    private PTOrderTypeOrTime orderTypeOrTime;


    public OrderHistoryEntity() {
    }

    /**
     * orderResult.getAmountUnfilled() must be non-null. The exchange is read from EvmeRoService
     * when the object is built, not when it is saved.
     */
    public OrderHistoryEntity(OrderResult orderResult, LocalDateTime date, String type, String currencyPair, boolean dca) {
        super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled().doubleValue(), orderResult.getError(), true);
        this.type = type;
        this.date = date;
        this.currencyPair = currencyPair;
        this.exchange = EvmeRoService.getActiveExchange();
        this.dca = dca;
    }

    /**
     * Lowercases on read, so BUY becomes buy, and returns null when type is null. Equals compares
     * the raw stored type, so BUY and buy differ there.
     */
    public String getType() {
        return StringUtils.lowerCase(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        OrderHistoryEntity that = (OrderHistoryEntity) o;
        // Neither dca nor orderTypeOrTime is compared here or hashed.
        return id == that.id && Objects.equals(type, that.type) && Objects.equals(date, that.date) && Objects.equals(currencyPair, that.currencyPair) && exchange == that.exchange;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id, type, date, currencyPair, exchange);
    }

    public int getId() {
        return id;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public Exchanges getExchange() {
        return exchange;
    }

    public boolean isDca() {
        return dca;
    }

    public PTOrderTypeOrTime getOrderTypeOrTime() {
        return orderTypeOrTime;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setOrderTypeOrTime(PTOrderTypeOrTime orderTypeOrTime) {
        this.orderTypeOrTime = orderTypeOrTime;
    }
}
