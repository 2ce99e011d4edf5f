// Stand-in for the absent com.evmero.data library: balance of one currency or pair, with dust state and position data.
package com.evmero.data.dto.generic;

import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;
import java.math.BigDecimal;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CompleteBalance {
	private String currencyPair = "";
	private BigDecimal available = BigDecimal.ZERO;
	private BigDecimal onOrders = BigDecimal.ZERO;
	private BigDecimal btcValue = BigDecimal.ZERO;
	private DustState dust = DustState.UNKNOWN;
	private BigDecimal portfolio = BigDecimal.ZERO;
	private BigDecimal maxNotional = BigDecimal.ZERO;
	private BigDecimal marginUsed = BigDecimal.ZERO;
	private BigDecimal availableMargin = BigDecimal.ZERO;
	private BigDecimal accountLeverage = BigDecimal.ZERO;
	private boolean futuresBalance;
	private PositionSide positionSide = PositionSide.UNKNOWN;

	public CompleteBalance(String currencyPair, BigDecimal available, BigDecimal onOrders, BigDecimal btcValue, String maxNotional) {
		this(currencyPair, available, onOrders, btcValue, DustState.UNKNOWN, BigDecimal.ZERO, maxNotional);
	}

	/** A null dust state counts as UNKNOWN, a null maxNotional as zero. */
	public CompleteBalance(String currencyPair, BigDecimal available, BigDecimal onOrders, BigDecimal btcValue, DustState dust, BigDecimal portfolio, String maxNotional) {
		this.currencyPair = currencyPair;
		this.available = available;
		this.onOrders = onOrders;
		this.btcValue = btcValue;
		this.dust = dust == null ? DustState.UNKNOWN : dust;
		this.portfolio = portfolio;
		this.maxNotional = maxNotional == null ? BigDecimal.ZERO : new BigDecimal(maxNotional);
	}

	public PositionSide getPTPositionSide() {
		return positionSide;
	}

	public void setPTPositionSide(PositionSide positionSide) {
		this.positionSide = positionSide;
	}
}
