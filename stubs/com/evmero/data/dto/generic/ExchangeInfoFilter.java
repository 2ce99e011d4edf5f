// Stand-in for the absent com.evmero.data library: the trading rules and precisions of one symbol.
package com.evmero.data.dto.generic;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class ExchangeInfoFilter {
	private String currencyPair;
	private String underlyingType;
	private int pricePrecision;
	private int quantityPrecision;
	private long deliveryDate;
	private List<ExchangeInfo> exchangeInfoList = new ArrayList<>();
}
