package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.indicators.CustomATRIndicator;
import com.evmero.bot.indicators.CustomMoneyFlowIndexIndicator;
import com.evmero.bot.indicators.SmoothedRSIIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.models.StrategyCalculationData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
@RequiredArgsConstructor
public class StrategyCalculations {

    private final EvmeRoService evmeRoService;

    /**
     * Sends a strategy to the calculation for its indicator and wraps the result. Missing or
     * invalid properties, or too few candles, give NaN instead of an exception. entryValue is used
     * only by the crossover strategies and ticker only by fixed price, funding rate and
     * crossovers.
     */
    public StrategyCalculationData getTradeStrategyValue(TradeStrategyHolder tradeStrategyHolder, String currencyPair,
                                                         Ticker ticker, int lastOffset, double entryValue, String uniqueCacheCode) {

        switch (tradeStrategyHolder.getStrategy()) {


            case RSI:
                return new StrategyCalculationData(getRSIValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MFI:
                return new StrategyCalculationData(getMFIValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case STOCHRSIK:
                return new StrategyCalculationData(getTVStochRSIKValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case STOCHRSID:
                return new StrategyCalculationData(getTVStochRSIDValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case STOCH:
                return new StrategyCalculationData(getStochValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MACD:
                return new StrategyCalculationData(getMACDValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MACDPERCENTAGE:
                return new StrategyCalculationData(getMACDPercentageValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case BBWIDTH:
                return new StrategyCalculationData(getBBWidthValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case OBV:
                return new StrategyCalculationData(getOBVValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case PDHIGH:
                return new StrategyCalculationData(getPDHighValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case PDCLOSE:
                return new StrategyCalculationData(getPDCloseValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case PDOPEN:
                return new StrategyCalculationData(getPDOpenValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case PDLOW:
                return new StrategyCalculationData(getPDLowValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case CANDLE:
                return new StrategyCalculationData(getCandleValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            // A fixed price needs no candle history, only the current ticker.
            case FIXEDPRICE:
                return new StrategyCalculationData(getFixedPriceValue(tradeStrategyHolder.getStrategyLabel(), ticker));
            case LOWATRBAND:
                return new StrategyCalculationData(getATRBandValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, tradeStrategyHolder, lastOffset, uniqueCacheCode));
            case HIGHATRBAND:
                return new StrategyCalculationData(getATRBandValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, tradeStrategyHolder, lastOffset, uniqueCacheCode));
            case LOWKELTNERCHANNEL:
                return new StrategyCalculationData(getKeltnerBandValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, tradeStrategyHolder, lastOffset, uniqueCacheCode));
            case HIGHKELTNERCHANNEL:
                return new StrategyCalculationData(getKeltnerBandValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, tradeStrategyHolder, lastOffset, uniqueCacheCode));
            case LOWBB:
                return new StrategyCalculationData(getBollingerBandValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, tradeStrategyHolder, lastOffset, uniqueCacheCode));
            case HIGHBB:
                return new StrategyCalculationData(getBollingerBandValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, tradeStrategyHolder, lastOffset, uniqueCacheCode));
            case ATRPERCENTAGE:
                return new StrategyCalculationData(getATRPercValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case VWAPPERCENTAGE:
                return new StrategyCalculationData(getVWAPPercValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MVWAPPERCENTAGE:
                return new StrategyCalculationData(getMVWAPPercValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case CHANGEPERCENTAGE:
                return new StrategyCalculationData(getChangePercentageValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case BTCDOMINANCE:
                // BTC dominance is the same for every pair, so no label, pair or offset is passed.
                return new StrategyCalculationData(getBTCDominanceValue());
            case FUNDINGRATE:
                // A funding rate that is missing or exactly zero gives NaN rather than 0. Any
                // other rate is turned into a percent, e.g. 0.0001 becomes 0.01.
                return ticker.getFundingRate() != null && ticker.getFundingRate().doubleValue() != 0 ?
                    new StrategyCalculationData(PTDoubleNum.valueOf(ticker.getFundingRate().multiply(BigDecimal.valueOf(100)))) :
                    new StrategyCalculationData(NaN.NaN);
            case SMALINE:
            case EMALINE:
            case DEMALINE:
            case HMALINE:
            case TEMALINE:
            case WMALINE:
            case VWMALINE:
            case SMMALINE:
                // The moving-average kind is the enum name with "LINE" removed, e.g. EMALINE
                // becomes EMA. A new *LINE constant must match a name that getXMAValue accepts.
                String indicator = tradeStrategyHolder.getStrategy().name().replace("LINE", "");
                return new StrategyCalculationData(getXMAValue(indicator, tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            // Crossover strategies build their own result from the ticker and entryValue instead
            // of wrapping a single Num, and they ignore lastOffset.
            case CROSSOVER:
                return isCrossOver(tradeStrategyHolder.getStrategyLabel(), currencyPair, ticker, entryValue, uniqueCacheCode);
            case CROSSUNDER:
                return isCrossUnder(tradeStrategyHolder.getStrategyLabel(), currencyPair, ticker, entryValue, uniqueCacheCode);
            case PARABOLICSAR:
                return new StrategyCalculationData(getPSARValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case DEMARKREVERSAL:
                return new StrategyCalculationData(getDemarkReversalValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case LINEARREGRESSION:
                return new StrategyCalculationData(getLinearRegressionValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case RANGEFILTER:
                return new StrategyCalculationData(getRangeFilterValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case CCI:
                return new StrategyCalculationData(getCCIValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case PIVOTPOINT:
                return new StrategyCalculationData(getPivotPointValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case FIBONACCIREVERSAL:
                return new StrategyCalculationData(getFibonacciReversalValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case KDJ:
                return new StrategyCalculationData(getKDJValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case ADX:
                return new StrategyCalculationData(getADXValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case CIPHERTWISTER:
                return new StrategyCalculationData(getCipherTwisterValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case SQUEEZEMOMENTUM:
                return new StrategyCalculationData(getSqueezeMomentumValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case VOLUMEOSCILLATOR:
                return new StrategyCalculationData(getVolumeOscillatorValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            // Strategies with no calculation here give NaN, which callers treat as "no value".
            default:
                return new StrategyCalculationData(NaN.NaN);
        }

    }


    /**
     * Smoothed RSI over the configured length at the last bar. Needs the _candle_period and
     * _length properties, otherwise NaN.
     */
    private Num getRSIValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        // At least 250 bars are requested so the smoothed RSI has warm-up history beyond its
        // length; a series shorter than the length still returns NaN.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiLength), offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < rsiLength) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        // The source indicator is built again after the rebuild because
        // createClosedCandlesPeriodBar changes the bars of timeSeries, and the indicator made
        // earlier was built on the old bars. The rebuild runs only when a positive closed-candle
        // period is set that differs from the candle period; the default equals the candle period,
        // which turns it off.
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }
        // Indicators
        Indicator<Num> rsiIndicator = new SmoothedRSIIndicator(sourceIndicator, rsiLength);

        // Hook
        IndicatorHookData data = indicatorHook(strategyLabel, rsiIndicator);
        rsiIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // Only the value at the last bar is used; lastOffset was already applied when the series
        // was loaded.
        return rsiIndicator.getValue(rsiIndicator.getTimeSeries().getEndIndex());
    }

    /**
     * Money Flow Index at the last bar, using the same property checks and bar count guard as RSI.
     */
    private Num getMFIValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, length), offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
            return NaN.NaN;
        }

        // MFI reads timeSeries directly rather than through a source indicator, so nothing needs
        // rebuilding after the closed-candle bar is added.
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
        }
        // Indicators
        Indicator<Num> mfiIndicator = new CustomMoneyFlowIndexIndicator(timeSeries, length);

        // Hook
        IndicatorHookData data = indicatorHook(strategyLabel, mfiIndicator);
        mfiIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        return mfiIndicator.getValue(mfiIndicator.getTimeSeries().getEndIndex());
    }

    /**
     * For LOWATRBAND or HIGHATRBAND, returns either the band price (return value ACTUAL) or where
     * the current price sits between the bands, in percent. It also sets the holder's high-band
     * flag, which changes the holder the caller passed in.
     */
    private Num getATRBandValue(String strategyLabel, String currencyPair, TradeStrategyHolder tradeStrategyHolder, int lastOffset, String uniqueCacheCode) {

        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int atrLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        // Defaults apply when a property is absent: EMA smoothing, multiplier 1 and PERCENTAGE
        // output.
        String atrMAIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_indicator", "EMA");
        double atrMultiplier = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_multiplier", "1");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, atrLength), offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < atrLength) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            // Unlike RSI and MFI, which always load 250 closed-candle bars, this loads at least
            // atrLength bars so long ATR lengths still have enough history.
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, Math.max(250, atrLength), offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        // Indicators
        Indicator<Num> atrIndicator = new CustomATRIndicator(atrMAIndicator, timeSeries, atrLength);

        // Hook
        IndicatorHookData data = indicatorHook(strategyLabel, atrIndicator, !("ACTUAL".equalsIgnoreCase(returnValue)));
        atrIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // The ATR value is read at the end index of the source series, which can differ from the
        // ATR indicator's own series only after the closed-candle rebuild; both point to the same
        // timeSeries here, so the bands are centred on the open of that last bar, e.g. open 100
        // and ATR 2 with multiplier 1.5 give bands 97 and 103.
        Num ATRValue = atrIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).multipliedBy(PTDoubleNum.valueOf(Double.valueOf(atrMultiplier)));
        Num openPrice = sourceIndicator.getTimeSeries().getBar(sourceIndicator.getTimeSeries().getEndIndex()).getOpenPrice();
        Num lowATRPrice = openPrice.minus(ATRValue);
        Num highATRPrice = openPrice.plus(ATRValue);

        // In ACTUAL mode the raw band price is returned and the holder is flagged as not a high
        // band, even for HIGHATRBAND, so callers compare prices rather than inverted percentages.
        if ("ACTUAL".equalsIgnoreCase(returnValue)) {
            tradeStrategyHolder.setHighBand(false);
            if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWATRBAND)) {
                return lowATRPrice;
            } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHATRBAND)) {
                return highATRPrice;
            }
        }

        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        Num currentValue = NaN.NaN;
        if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWATRBAND)) {
            // Position of the current price inside the band, in percent: price 98 between 97 and
            // 103 gives (98 - 97) / 6 * 100, about 16.7. Values fall below 0 or above 100 once the
            // price leaves the band.
            currentValue = PTDoubleNum.valueOf(Double.valueOf(currentPrice)).minus(lowATRPrice).dividedBy(highATRPrice.minus(lowATRPrice)).multipliedBy(PTDoubleNum.valueOf(100));
        } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHATRBAND)) {
            tradeStrategyHolder.setHighBand(true);
            // The high band mirrors the low band result, so price 98 in the 97 to 103 band gives
            // 100 - 16.7, about 83.3; a higher price always yields a lower value.
            currentValue = PTDoubleNum.valueOf(100).minus(PTDoubleNum.valueOf(Double.valueOf(currentPrice)).minus(lowATRPrice).dividedBy(highATRPrice.minus(lowATRPrice)).multipliedBy(PTDoubleNum.valueOf(100)));
        }

        // A zero-width band (ATR of zero) divides by zero and yields NaN; that case is reported as
        // 0 instead of NaN, so it never reads as "no value".
        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }

        return currentValue;
    }

}
