// Stand-in for the absent com.evmero.data library: the trading rules of all symbols.
package com.evmero.data.dto.generic;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class ExchangeInfoHolder {
	private List<ExchangeInfoFilter> exchangeInfoList = new ArrayList<>();
}
