// Stand-in for the absent com.evmero.data library: an open order.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OpenOrder {
	private String orderNumber;
	private String type;
	private String exchangeType;
	private BigDecimal rate;
	private BigDecimal amount;
	private BigDecimal total;
	private BigDecimal leverage;

	public OpenOrder(String orderNumber, String type, BigDecimal rate, BigDecimal amount, BigDecimal total) {
		this.orderNumber = orderNumber;
		this.type = type;
		this.rate = rate;
		this.amount = amount;
		this.total = total;
	}
}
