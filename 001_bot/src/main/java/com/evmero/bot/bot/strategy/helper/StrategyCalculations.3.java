package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.indicators.CustomATRIndicator;
import com.evmero.bot.indicators.CustomBandIndicator;
import com.evmero.bot.indicators.CustomVWAPIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.helpers.AmountIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelLowerIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelMiddleIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelUpperIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {
    private final EvmeRoService evmeRoService;

    /**
     * Computes the Bollinger value for the strategy in the holder at the last bar of the series.
     * It is a band price in ACTUAL mode and a band-relative value otherwise. It returns NaN when
     * the settings or the history are not sufficient.
     */
    private Num getBollingerBandValue(final String label,
                                      final String symbol,
                                      final TradeStrategyHolder tradeStrategyHolder,
                                      final int lastOffset,
                                      final String uniqueCacheCode) {
        // Returns NaN when any required property is invalid. The return value, offset and candle
        // type settings are read with defaults or by helpers, and are not part of this check.
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(label, "_candle_period", "_length", "_std");

        if(!indicators){
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_candle_period");
        final int bbLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_length");
        final double bbStd = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, label + "_std");
        final int offset = getOffset(label);
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_return_value", "PERCENTAGE");
        CandleType candleType = getCandleType(label);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(
                symbol,
                period,
                bbLength,
                offset,
                lastOffset,
                candleType,
                uniqueCacheCode);

        // Returns NaN when the series holds fewer bars than the band length. The zero check
        // matters only when the length itself is 0 or less.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < bbLength) {
            return NaN.NaN;
        }


        Indicator<Num> sourceIndicator = getSourceIndicator(label, timeSeries);


        // The closed-candles series is loaded at its own period and passed with the main series to
        // createClosedCandlesPeriodBar. The source indicator is then rebuilt from the main series,
        // so everything below reads the series as left after that call.
        if(isOnlyClosedCandles(label) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period){
            //Create new time series and indicators
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(
                    symbol,
                    onlyClosedCandlesPeriod,
                    bbLength,
                    offset,
                    lastOffset,
                    candleType,
                    uniqueCacheCode);

            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);

            // Rebuild the source here, after the bar update, so the bands below use the updated
            // series.
            sourceIndicator = getSourceIndicator(label, timeSeries);
        }

        StandardDeviationIndicator SD = new StandardDeviationIndicator(sourceIndicator, bbLength);

        Indicator<Num> SMA = new SMAIndicator(sourceIndicator, bbLength);
        BollingerBandsMiddleIndicator bbMid = new BollingerBandsMiddleIndicator(SMA);
        Indicator<Num> bbLow = new BollingerBandsLowerIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd));
        Indicator<Num> bbHigh = new BollingerBandsUpperIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd));

        if (!"ACTUAL".equalsIgnoreCase(returnValue)) {
            // In any mode other than ACTUAL, each band is wrapped so it reports its position
            // relative to both bands instead of a price. The last flag picks which side it
            // reports: false for the low side, true for the high side.
            bbLow = new CustomBandIndicator(sourceIndicator, new BollingerBandsLowerIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), new BollingerBandsUpperIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), false);
            bbHigh = new CustomBandIndicator(sourceIndicator, new BollingerBandsLowerIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), new BollingerBandsUpperIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), true);
        }

        if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWBB)) {
            // The hook may replace the indicator, or stop processing and return its own value. The
            // flag tells it whether the indicator yields a percentage instead of a price.
            IndicatorHookData data = indicatorHook(label, bbLow, !"ACTUAL".equalsIgnoreCase(returnValue));

            bbLow = data.getIndicator();

            if (!data.isContinueProcess()) {
                return data.getValue();
            }
        } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHBB)) {
            IndicatorHookData data = indicatorHook(label, bbHigh, !"ACTUAL".equalsIgnoreCase(returnValue));

            bbHigh = data.getIndicator();

            if (!data.isContinueProcess()) {
                return data.getValue();
            }
        }

        Num lowBBPrice = bbLow.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num highBBPrice = bbHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());


        // ACTUAL returns the raw band price and always clears the high-band flag. A strategy other
        // than LOWBB or HIGHBB falls through to the percentage path below and ends up returning 0.
        if ("ACTUAL".equalsIgnoreCase(returnValue)) {
            tradeStrategyHolder.setHighBand(false);

            if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWBB)) {
                return lowBBPrice;
            } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHBB)) {
                return highBBPrice;
            }
        }

        Num currentValue = NaN.NaN;
        if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWBB)) {
            currentValue = bbLow.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHBB)) {
            // Only the HIGHBB percentage path sets the high-band flag. LOWBB leaves it as it was.
            tradeStrategyHolder.setHighBand(true);
            currentValue = bbHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        }

        // A NaN band value, for example when the bands have no width, is reported as 0 in
        // percentage mode. In ACTUAL mode it is returned unchanged.
        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }

        return currentValue;
    }

    /**
     * Keltner counterpart of the Bollinger method, with the same return modes and the same NaN
     * cases.
     */
    private Num getKeltnerBandValue(final String label,
                                    final String symbol,
                                    final TradeStrategyHolder tradeStrategyHolder,
                                    final int lastOffset,
                                    final String uniqueCacheCode) {
        // Multiplier and use_ema are not covered by this check.
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(label, "_candle_period", "_length", "_atr_length");

        if(!indicators){
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_candle_period");
        final int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_length");
        final int atrLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_atr_length");
        final double multiplier = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, label + "_multiplier");
        final boolean useEma = Util.getStrategyPropertyBoolean(TradingFile.INDICATORS, label + "_use_ema");

        final int offset = getOffset(label);
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_return_value", "PERCENTAGE");
        CandleType candleType = getCandleType(label);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(
                symbol,
                period,
                length,
                offset,
                lastOffset,
                candleType,
                uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
            return NaN.NaN;
        }


        Indicator<Num> sourceIndicator = getSourceIndicator(label, timeSeries);


        if(isOnlyClosedCandles(label) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period){
            //Create new time series and indicators
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(
                    symbol,
                    onlyClosedCandlesPeriod,
                    length,
                    offset,
                    lastOffset,
                    candleType,
                    uniqueCacheCode);

            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);

            sourceIndicator = getSourceIndicator(label, timeSeries);
        }

        // By default the middle line is built from the time series. With use_ema it is built from
        // the configured source indicator instead.
        KeltnerChannelMiddleIndicator kcMid = new KeltnerChannelMiddleIndicator(sourceIndicator.getTimeSeries(), length);
        if(useEma){
            kcMid = new KeltnerChannelMiddleIndicator(sourceIndicator, length);
        }
        
        Indicator<Num> kcLow = new KeltnerChannelLowerIndicator(kcMid, multiplier, atrLength);
        Indicator<Num> kcHigh = new KeltnerChannelUpperIndicator(kcMid, multiplier, atrLength);

        if (!"ACTUAL".equalsIgnoreCase(returnValue)) {
            // Same percentage wrapping as for the Bollinger bands, with false for the low side and
            // true for the high side.
            kcLow = new CustomBandIndicator(sourceIndicator, new KeltnerChannelLowerIndicator(kcMid, multiplier, atrLength), new KeltnerChannelUpperIndicator(kcMid, multiplier, atrLength), false);
            kcHigh = new CustomBandIndicator(sourceIndicator, new KeltnerChannelLowerIndicator(kcMid, multiplier, atrLength), new KeltnerChannelUpperIndicator(kcMid, multiplier, atrLength), true);
        }

        if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWKELTNERCHANNEL)) {
            IndicatorHookData data = indicatorHook(label, kcLow, !"ACTUAL".equalsIgnoreCase(returnValue));

            kcLow = data.getIndicator();

            if (!data.isContinueProcess()) {
                return data.getValue();
            }
        } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHKELTNERCHANNEL)) {
            IndicatorHookData data = indicatorHook(label, kcHigh, !"ACTUAL".equalsIgnoreCase(returnValue));

            kcHigh = data.getIndicator();

            if (!data.isContinueProcess()) {
                return data.getValue();
            }
        }

        Num lowPrice = kcLow.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num highPrice = kcHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());

        // As with Bollinger: ACTUAL clears the high-band flag, and the percentage path sets it
        // only for the high channel.
        if ("ACTUAL".equalsIgnoreCase(returnValue)) {
            tradeStrategyHolder.setHighBand(false);

            if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWKELTNERCHANNEL)) {
                return lowPrice;
            } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHKELTNERCHANNEL)) {
                return highPrice;
            }
        }

        Num currentValue = NaN.NaN;
        if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWKELTNERCHANNEL)) {
            currentValue = kcLow.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHKELTNERCHANNEL)) {
            tradeStrategyHolder.setHighBand(true);
            currentValue = kcHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        }

        // A NaN percentage value is reported as 0.
        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }

        return currentValue;
    }

    /**
     * Returns ATR either as a raw value or as a percentage of the current price. It returns NaN
     * when the settings or the history are not sufficient.
     */
    private Num getATRPercValue(final String label,
                                final String symbol,
                                final int lastOffset,
                                final String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(label, "_candle_period", "_length");

        if(!indicators){
            return NaN.NaN;
        }
        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_candle_period");
        final int atrLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_length");
        final String atrMAIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_indicator", "EMA");
        final int offset = getOffset(label);
        CandleType candleType = getCandleType(label);
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_return_value", "PERCENTAGE");
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_only_closed_candles_period", String.valueOf(period));

        // At least 250 bars are requested, so the moving average inside the ATR has history beyond
        // its length.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(
                symbol,
                period,
                Math.max(250, atrLength),
                offset,
                lastOffset,
                candleType,
                uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < atrLength) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(label, timeSeries);

        if(isOnlyClosedCandles(label) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period){
            //Create new time series and indicators
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(
                    symbol,
                    onlyClosedCandlesPeriod,
                    250,
                    offset,
                    lastOffset,
                    candleType,
                    uniqueCacheCode);

            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);

            sourceIndicator = getSourceIndicator(label, timeSeries);
        }

        // ATR reads the series directly. The source indicator is used only for the end index and
        // the current price.
        Indicator<Num> atrIndicator = new CustomATRIndicator(atrMAIndicator, timeSeries, atrLength);

        // This hook call does not get the percentage flag. It may replace the indicator or
        // short-circuit with its own value.
        IndicatorHookData data = indicatorHook(label, atrIndicator);

        atrIndicator = data.getIndicator();

        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // ACTUAL returns ATR in price units. Otherwise the result is ATR as a percentage of the
        // price: ATR 2 at price 50 gives 2 / 50 * 100 = 4.
        if ("ACTUAL".equalsIgnoreCase(returnValue)) {
            return atrIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        } else {
            final double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
            return atrIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).dividedBy(PTDoubleNum.valueOf(currentPrice)).multipliedBy(PTDoubleNum.valueOf(100));
        }
    }

    /**
     * Returns VWAP either as a price or as the percentage distance of the current price from it.
     * It returns NaN when the settings or the history are not sufficient.
     */
    private Num getVWAPPercValue(final String label,
                                 final String symbol,
                                 final int lastOffset,
                                 final String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(label, "_candle_period", "_length");

        if(!indicators){
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_candle_period");
        final int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_length");
        final int offset = getOffset(label);
        CandleType candleType = getCandleType(label);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_only_closed_candles_period", String.valueOf(period));
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_return_value", "PERCENTAGE");

        // Like ATR, at least 250 bars are requested, even when the length is shorter.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(
                symbol,
                period,
                Math.max(250, length),
                offset,
                lastOffset,
                candleType,
                uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(label, timeSeries);

        if(isOnlyClosedCandles(label) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period){
            //Create new time series and indicators
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(
                    symbol,
                    onlyClosedCandlesPeriod,
                    250,
                    offset,
                    lastOffset,
                    candleType,
                    uniqueCacheCode);

            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);

            sourceIndicator = getSourceIndicator(label, timeSeries);
        }

        // The VWAP input has its own source setting, defaulting to HLC3, separate from the source
        // indicator that supplies the price.
        Indicator<Num> calculationSourceIndicator = getSourceIndicator(label, "_calculation_source", "HLC3", timeSeries);

        // The VWAP is weighted by the series' traded amount over the configured length.
        Indicator<Num> vwapIndicator = new CustomVWAPIndicator(calculationSourceIndicator, new AmountIndicator(timeSeries), length);

        IndicatorHookData data = indicatorHook(label, vwapIndicator);

        vwapIndicator = data.getIndicator();

        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // ACTUAL returns the VWAP price. Otherwise the result is the distance of the price from
        // the VWAP in percent: price 105 and VWAP 100 give (105 / 100 - 1) * 100 = 5. A price
        // below the VWAP gives a negative value.
        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        } else {
            final double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
            return PTDoubleNum.valueOf(currentPrice).dividedBy(vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex())).minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
        }
    }
}
