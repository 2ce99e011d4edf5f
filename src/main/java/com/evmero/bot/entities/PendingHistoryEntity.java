/*
 * Records an order result that belongs to a position history entry. To the fields inherited from
 * OrderResultEntity it adds the order type, timestamp, currency pair and the exchange that is
 * active at creation. Its constructor unpacks an OrderResult into the superclass, always with done
 * set to true, and then fills its own fields. Those include private copies of the order number and
 * unfilled amount, which the overridden getters return. Equality first defers to the superclass
 * comparison and then checks the subclass fields.
 */
package com.evmero.bot.entities;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class PendingHistoryEntity extends OrderResultEntity implements Serializable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	private String type;

	private LocalDateTime date;

	private String currencyPair;

	@Enumerated(EnumType.STRING)
	private Exchanges exchange;

	/**
	 * Loaded eagerly, so fetching this record also loads its position history entry.
	 */
	@OneToOne(fetch = FetchType.EAGER)
	private PositionHistoryEntity positionHistoryEntity;

	/**
	 * Hides the inherited fields; the constructor fills these as well as the superclass copies.
	 */
	private String orderNumber;
	private double amountUnfilled;

	public PendingHistoryEntity() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// The hidden order number and unfilled amount are not compared here; their superclass
		// copies, checked in super.equals, carry the same values after the public constructor.
		if (!super.equals(o))
			return false;
		PendingHistoryEntity that = (PendingHistoryEntity) o;
		return id == that.id &&
				Objects.equals(type, that.type) &&
				Objects.equals(date, that.date) &&
				Objects.equals(currencyPair, that.currencyPair) &&
				exchange == that.exchange &&
				Objects.equals(positionHistoryEntity, that.positionHistoryEntity);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), id, type, date, currencyPair, exchange, positionHistoryEntity);
	}

	public PendingHistoryEntity(OrderResult orderResult, PositionHistoryEntity positionHistoryEntity, LocalDateTime date, String type, String currencyPair) {
		// getAmountUnfilled() is read here and again below, each time converted with doubleValue,
		// so a null amount from orderResult throws.
		super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled().doubleValue(), orderResult.getError(), true);
		this.positionHistoryEntity = positionHistoryEntity;
		this.type = type;
		this.date = date;
		this.currencyPair = currencyPair;
		// Read once at construction, so a later switch of the active exchange does not change
		// records already built.
		this.exchange = EvmeRoService.getActiveExchange();
		this.orderNumber = orderResult.getOrderNumber();
		this.amountUnfilled = orderResult.getAmountUnfilled().doubleValue();
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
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

	public PositionHistoryEntity getPositionHistoryEntity() {
		return positionHistoryEntity;
	}

	/**
	 * Returns the subclass field, which the constructor sets to the same order number passed to
	 * super.
	 */
	@Override
	public String getOrderNumber() {
		return orderNumber;
	}

	@Override
	public double getAmountUnfilled() {
		return amountUnfilled;
	}
}
