// Stand-in for the absent com.evmero.data library: income kinds asked for in TradingDataAPIClient.getIncome.
package com.evmero.data.constants;

public enum IncomeType {
	FUNDING_FEE
}
