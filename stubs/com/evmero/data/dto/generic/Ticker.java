// Stand-in for the absent com.evmero.data library: price data of one pair; date is when it was built (UTC).
package com.evmero.data.dto.generic;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ticker implements Serializable {
	private String currencyPair;
	private String base;
	private String currency;
	private BigDecimal last = BigDecimal.ZERO;
	private BigDecimal lowestAsk = BigDecimal.ZERO;
	private BigDecimal highestBid = BigDecimal.ZERO;
	private BigDecimal percentChange = BigDecimal.ZERO;
	private BigDecimal baseVolume = BigDecimal.ZERO;
	private BigDecimal quoteVolume = BigDecimal.ZERO;
	private BigDecimal minTradeSize = BigDecimal.ZERO;
	private BigDecimal minTradeSizeBase = BigDecimal.ZERO;
	private BigDecimal fundingRate = BigDecimal.ZERO;
	private BigDecimal markPrice = BigDecimal.ZERO;
	private BigDecimal amountMultiples = BigDecimal.ONE;
	private BigDecimal priceMultiples = BigDecimal.ZERO;
	private BigDecimal positiveUnitConversionFactor = BigDecimal.ONE;
	private BigDecimal negativeUnitConversionFactor = BigDecimal.ONE;
	private int amountPrecision;
	private int pricePrecision;
	private long expirationDate;
	private String underlyingType;
	private ZonedDateTime date = ZonedDateTime.now(ZoneOffset.UTC);

	public Ticker(String currencyPair, BigDecimal last, BigDecimal lowestAsk, BigDecimal highestBid, BigDecimal percentChange,
			BigDecimal baseVolume, BigDecimal quoteVolume, BigDecimal minTradeSize, BigDecimal fundingRate) {
		this.currencyPair = currencyPair;
		this.last = last;
		this.lowestAsk = lowestAsk;
		this.highestBid = highestBid;
		this.percentChange = percentChange;
		this.baseVolume = baseVolume;
		this.quoteVolume = quoteVolume;
		this.minTradeSize = minTradeSize;
		this.fundingRate = fundingRate;
	}
}
