// Stand-in for the absent com.evmero.data library: one executed trade.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TradeHistory {
	private String tradeId;
	private String orderNumber;
	private LocalDateTime date;
	private String type;
	private BigDecimal rate;
	private BigDecimal amount;
	private BigDecimal total;
	private BigDecimal fee;
	private BigDecimal leverage;
	private BigDecimal liqPrice = BigDecimal.ZERO;
	private BigDecimal markPrice = BigDecimal.ZERO;
	private boolean crossMargin;
	private boolean pendingOrder;

	public TradeHistory(LocalDateTime date, BigDecimal rate, BigDecimal amount, BigDecimal total, BigDecimal fee, String orderNumber, String type) {
		this.date = date;
		this.rate = rate;
		this.amount = amount;
		this.total = total;
		this.fee = fee;
		this.orderNumber = orderNumber;
		this.type = type;
	}
}
