// Stand-in for the absent com.evmero.data library: 24h traded volume of a pair.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Volume {
	private BigDecimal baseVolume;
	private BigDecimal quoteVolume;
}
