package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.indicators.CustomMVWAPIndicator;
import com.evmero.bot.indicators.CustomVWAPIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import java.time.LocalDateTime;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandWidthIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.helpers.AmountIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.OpenPriceIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Computes indicator values for one strategy label from its settings in the indicators trading
 * file. Each method returns NaN when the settings are invalid or too few bars load, so callers
 * must check isNaN before comparing.
 */
@Component
@RequiredArgsConstructor
public class StrategyCalculations {

	private final EvmeRoService evmeRoService;

	private Num getMVWAPPercValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
		if (!indicators) {
			return NaN.NaN;
		}

		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
		int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");
		// At least 250 bars are requested whatever the length, so indicators have warm-up history.
		// A series shorter than length still yields NaN.
		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, length), offset, lastOffset, candleType, uniqueCacheCode);
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
			return NaN.NaN;
		}
		Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		// Only-closed-candles mode applies only when its period is positive and differs from the
		// main period. The main series is rebuilt from the closed-candle series, so the source
		// indicator must be recreated afterwards.
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
			sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		}

		Indicator<Num> calculationSourceIndicator = getSourceIndicator(strategyLabel, "_calculation_source", "HLC3",
				timeSeries);
		Indicator<Num> vwapIndicator = new CustomMVWAPIndicator(new CustomVWAPIndicator(calculationSourceIndicator,
				new AmountIndicator(timeSeries), length), length);
		// A hook may replace the indicator or end processing early with its own value. Its result
		// is used in place of the one built here.
		IndicatorHookData data = indicatorHook(strategyLabel, vwapIndicator);
		vwapIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		// ACTUAL returns the MVWAP price itself. Any other return_value gives the percentage.
		if (returnValue.equalsIgnoreCase("ACTUAL")) {
			return vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
		}

		double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();

		// This is the percentage distance of the offset-adjusted current price from the MVWAP.
		// Example: a price of 102 against an MVWAP of 100 gives 2.
		return PTDoubleNum.valueOf(currentPrice)
				.dividedBy(vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()))
				.minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
	}

	public Num getChangePercentageValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		// CHANGEPERCENTAGE skips the property check because it has defaults below: length 288 and
		// candle period 300.
		if (!TradeStrategy.CHANGEPERCENTAGE.name().equalsIgnoreCase(strategyLabel)) {
			boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
			if (!indicators) {
				return NaN.NaN;
			}
		}

		int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length", "288");
		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period", "300");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, length), offset, lastOffset, candleType, uniqueCacheCode);
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
			return NaN.NaN;
		}

		Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
			sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		}

		IndicatorHookData data = indicatorHook(strategyLabel, sourceIndicator);
		sourceIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		OpenPriceIndicator openPriceIndicator = new OpenPriceIndicator(sourceIndicator.getTimeSeries());

		double currentLastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
		// With length 0 this reads the same close as currentLastPrice, so the ratio would always
		// be 0. The next branch swaps in the open of the current bar so the value becomes the
		// change within that bar.
		double previousLastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex() - length).doubleValue();
		// The open-price fallback only applies when the source is a plain close-price indicator.
		// With any other source and length 0, the result stays 0.
		if (length == 0 && sourceIndicator instanceof ClosePriceIndicator) {
			previousLastPrice = openPriceIndicator.getValue(openPriceIndicator.getTimeSeries().getEndIndex() - length).doubleValue();
		}

		// Example: a current price of 105 and a price of 100 from length bars back give (105/100 -
		// 1) * 100 = 5.
		double value = ((currentLastPrice / previousLastPrice) - 1) * 100;
		// A previous price of 0 gives infinity, not -100. Exactly -100 only arises when the
		// current price is 0, and that case is reported as 0 change.
		value = value == -100 ? 0 : value;

		return PTDoubleNum.valueOf(value);
	}

	public Pair<Num, LocalDateTime> getProfitPercentageValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_only_closed_candles");
		if (!indicators) {
			return new ImmutablePair<>(NaN.NaN, null);
		}

		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period", "300");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		// Only two bars are needed, because this method returns the last source price paired with
		// the end time of the last bar rather than a percentage.
		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 2, offset, lastOffset, candleType, uniqueCacheCode);
		// A count below 2 also covers the empty case, so the first condition adds nothing.
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < 2) {
			return new ImmutablePair<>(NaN.NaN, null);
		}

		Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 2, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
			sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		}

		double lastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();

		return new ImmutablePair<>(PTDoubleNum.valueOf(lastPrice), sourceIndicator.getTimeSeries().getLastBar()
			.getEndTime().toLocalDateTime());
	}

	private Num getBBWidthValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length", "_std");
		if (!indicators) {
			return NaN.NaN;
		}

		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
		int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
		double bbStd = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_std", "2");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, length), offset, lastOffset, candleType, uniqueCacheCode);
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
			return NaN.NaN;
		}

		Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
			sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		}

		// The standard deviation multiplier defaults to 2 when _std is unset.
		Indicator<Num> SMA = new SMAIndicator(sourceIndicator, length);
		StandardDeviationIndicator SD = new StandardDeviationIndicator(sourceIndicator, length);

		BollingerBandsMiddleIndicator bbMid = new BollingerBandsMiddleIndicator(SMA);
		BollingerBandsLowerIndicator bb_low = new BollingerBandsLowerIndicator(bbMid, SD,
				PTDoubleNum.valueOf(bbStd));
		BollingerBandsUpperIndicator bb_high = new BollingerBandsUpperIndicator(bbMid, SD,
				PTDoubleNum.valueOf(bbStd));

		Indicator<Num> bollingerBandWidthIndicator = new BollingerBandWidthIndicator(bb_high, bbMid,
				bb_low);

		IndicatorHookData data = indicatorHook(strategyLabel, bollingerBandWidthIndicator);
		bollingerBandWidthIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		// Only the width at the last bar is returned. Band values at earlier indices are never
		// read here.
		return bollingerBandWidthIndicator
				.getValue(bollingerBandWidthIndicator.getTimeSeries().getEndIndex());
	}

	private Num getPDHighValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period");
		if (!indicators) {
			return NaN.NaN;
		}

		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		int range = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_range", "1");
		String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
		// A range of N needs an end index of at least N, so that N earlier bars exist before the
		// current one.
		if (timeSeries.getBarCount() == 0 || timeSeries.getEndIndex() < range) {
			return NaN.NaN;
		}

		TimeSeries closeCandlesTimeSeries = timeSeries;
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
		}

		// The highs are read from the main series, while the comparison close comes from
		// closeCandlesTimeSeries. That second series is the same object unless only-closed-candles
		// mode loaded a separate one.
		Indicator<Num> highPriceIndicator = new MaxPriceIndicator(timeSeries);
		IndicatorHookData data = indicatorHook(strategyLabel, highPriceIndicator);
		highPriceIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		Num value = NaN.NaN;
		// Takes the highest high of the previous range bars, excluding the current bar. Example:
		// range 3 with end index 10 checks bars 9, 8 and 7.
		if (range >= 1) {
			for (int i = 1; i <= range; i++) {
				// Bars before index 0 are skipped, so the maximum can cover fewer than range bars.
				if (closeCandlesTimeSeries.getEndIndex() - i >= 0) {
					Num tmpValue = highPriceIndicator.getValue(highPriceIndicator.getTimeSeries().getEndIndex() - i);
					if (value.isNaN() || tmpValue.isGreaterThan(value)) {
						value = tmpValue;
					}
				}
			}
		} else if (range == 0) {
			value = highPriceIndicator.getValue(highPriceIndicator.getTimeSeries().getEndIndex());
		}

		// A zero or NaN reference returns NaN rather than dividing by zero.
		if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
			return value;
		} else if (!value.isNaN() && !value.isZero()) {
			// The percentage is the latest close relative to the reference price. Example: a close
			// of 99 against a high of 100 gives -1.
			Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
			return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(
					PTDoubleNum.valueOf(100));
		}

		return NaN.NaN;
	}

	private Num getPDCloseValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period");
		if (!indicators) {
			return NaN.NaN;
		}

		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < 2) {
			return NaN.NaN;
		}

		TimeSeries closeCandlesTimeSeries = timeSeries;
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
		}

		Indicator<Num> closePriceIndicator = new ClosePriceIndicator(timeSeries);
		IndicatorHookData data = indicatorHook(strategyLabel, closePriceIndicator);
		closePriceIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		// Uses the previous bar's close, which is why at least two bars are required.
		Num value = closePriceIndicator.getValue(closePriceIndicator.getTimeSeries().getEndIndex() - 1);
		if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
			return value;
		} else if (!value.isNaN() && !value.isZero()) {
			// The latest close comes from the closed-candle series when that mode is active,
			// otherwise from the main series.
			Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
			return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(
					PTDoubleNum.valueOf(100));
		}

		return NaN.NaN;
	}

	private Num getPDOpenValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
		boolean indicators = this.evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period");
		if (!indicators) {
			return NaN.NaN;
		}

		int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
		int offset = getOffset(strategyLabel);
		CandleType candleType = getCandleType(strategyLabel);
		int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
		String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < 2) {
			return NaN.NaN;
		}

		TimeSeries closeCandlesTimeSeries = timeSeries;
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
		}

		Indicator<Num> openPriceIndicator = new OpenPriceIndicator(timeSeries);
		IndicatorHookData data = indicatorHook(strategyLabel, openPriceIndicator);
		openPriceIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		// Uses the previous bar's open, which is why at least two bars are required.
		Num value = openPriceIndicator.getValue(openPriceIndicator.getTimeSeries().getEndIndex() - 1);
		if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
			return value;
		} else if (!value.isNaN() && !value.isZero()) {
			// The percentage here follows the same formula as PDClose, with the previous open as
			// the reference price.
			Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
			return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(
					PTDoubleNum.valueOf(100));
		}

		return NaN.NaN;
	}

}
