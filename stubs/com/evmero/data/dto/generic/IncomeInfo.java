// Stand-in for the absent com.evmero.data library: one income record (e.g. a funding fee); time in epoch milliseconds.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class IncomeInfo {
	private String tranId;
	private String symbol;
	private BigDecimal income;
	private long time;
}
