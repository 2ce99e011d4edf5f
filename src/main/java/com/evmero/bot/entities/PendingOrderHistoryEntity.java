/*
 * Stores an order result tied to a position history entry, adding type, timestamp, currency pair
 * and the exchange active when it was built to what OrderResultEntity holds. The public
 * constructor hands the OrderResult's number, trades, unfilled amount and error to the superclass
 * with done fixed to true, then sets its own fields. Order number and unfilled amount are read
 * back through the inherited getters. equals and hashCode combine the superclass result with the
 * subclass fields.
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
public class PendingOrderHistoryEntity extends OrderResultEntity implements Serializable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	private String type;

	private LocalDateTime date;

	private String currencyPair;

	@Enumerated(EnumType.STRING)
	private Exchanges exchange;

	@OneToOne(fetch = FetchType.EAGER)
	private PositionHistoryEntity positionHistoryEntity;

	public PendingOrderHistoryEntity() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Runs the superclass comparison first, so two records with equal subclass fields still
		// differ when their order data or trades differ.
		if (!super.equals(o))
			return false;
		PendingOrderHistoryEntity that = (PendingOrderHistoryEntity) o;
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

	public PendingOrderHistoryEntity(OrderResult orderResult, PositionHistoryEntity positionHistoryEntity, LocalDateTime date, String type, String currencyPair) {
		super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled().doubleValue(), orderResult.getError(), true);
		this.positionHistoryEntity = positionHistoryEntity;
		this.type = type;
		this.date = date;
		this.currencyPair = currencyPair;
		// Taken from EvmeRoService when the object is built, not when it is saved.
		this.exchange = EvmeRoService.getActiveExchange();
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
}
