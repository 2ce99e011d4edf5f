/*
 * Persists the outcome of an order: its number, error text, unfilled amount, completion flag and
 * the trades it produced, each converted into a TradeHistoryEntity and saved with it through the
 * cascading one-to-many link. The public constructor builds everything from plain values, and the
 * package-private no-argument constructor serves the persistence provider and subclasses in the
 * same package.
 */
package com.evmero.bot.entities;

import com.evmero.data.dto.generic.TradeHistory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class OrderResultEntity implements Serializable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	private String type;

	private LocalDateTime date;

	private String orderNumber;
	private String error;
	private double amountUnfilled;

	/**
	 * CascadeType.ALL makes saving or deleting this record do the same to its trade entities.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	private Set<TradeHistoryEntity> resultingTrades;

	private boolean done;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		OrderResultEntity that = (OrderResultEntity) o;
		// Objects.equals boxes the double, so NaN matches NaN but 0.0 and -0.0 differ.
		return id == that.id &&
				done == that.done &&
				Objects.equals(type, that.type) &&
				Objects.equals(date, that.date) &&
				Objects.equals(orderNumber, that.orderNumber) &&
				Objects.equals(error, that.error) &&
				Objects.equals(amountUnfilled, that.amountUnfilled) &&
				Objects.equals(resultingTrades, that.resultingTrades);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, date, orderNumber, error, amountUnfilled, resultingTrades, done);
	}

	OrderResultEntity() {
	}

	/**
	 * Leaves id, type and date unset, and a null trade list throws at the loop.
	 */
	public OrderResultEntity(String orderNumber, List<TradeHistory> resultingTrades, double amountUnfilled, String error, boolean done) {
		this.orderNumber = orderNumber;
		this.amountUnfilled = amountUnfilled;
		this.resultingTrades = new HashSet<>();
		for (TradeHistory th : resultingTrades) {
			this.resultingTrades.add(new TradeHistoryEntity(th));
		}
		this.error = error;
		this.done = done;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public double getAmountUnfilled() {
		return amountUnfilled;
	}
}
