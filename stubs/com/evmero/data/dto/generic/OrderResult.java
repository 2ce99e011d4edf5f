// Stand-in for the absent com.evmero.data library: result of placing or querying an order.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OrderResult {
	private String orderNumber;
	private List<TradeHistory> resultingTrades = new ArrayList<>();
	private BigDecimal amountUnfilled = BigDecimal.ZERO;
	private String error;
	/** false while the order is still being processed on the exchange. */
	private boolean completed;
	/** exchange order state, e.g. CANCELLED. */
	private String state;

	public OrderResult(String orderNumber, List<TradeHistory> resultingTrades, BigDecimal amountUnfilled, String error, boolean completed) {
		this.orderNumber = orderNumber;
		this.resultingTrades = resultingTrades;
		this.amountUnfilled = amountUnfilled;
		this.error = error;
		this.completed = completed;
	}
}
