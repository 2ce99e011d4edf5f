// Stand-in for the absent com.evmero.data library: one price level of an order book.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderBookItem {
	private BigDecimal rate;
	private BigDecimal quantity;
}
