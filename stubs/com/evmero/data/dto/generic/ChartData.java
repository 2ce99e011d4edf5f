// Stand-in for the absent com.evmero.data library: one candle; date in epoch seconds.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChartData {
	private long date;
	private double open;
	private double high;
	private double low;
	private double close;
	private BigDecimal volume = BigDecimal.ZERO;
	private BigDecimal quoteVolume = BigDecimal.ZERO;
}
