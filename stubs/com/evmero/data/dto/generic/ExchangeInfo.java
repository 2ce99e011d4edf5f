// Stand-in for the absent com.evmero.data library: one trading rule (filter) of a symbol, e.g. LOT_SIZE or MIN_NOTIONAL.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeInfo {
	private String type;
	private BigDecimal min;
	private BigDecimal max;
	private BigDecimal size;
}
