// Stand-in for the absent com.evmero.data library: account settings reported by the exchange.
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import lombok.Data;

@Data
public class AccountInformation {
	private String accountId;
	private String globalMarket;
	private BigDecimal globalLeverage;
}
