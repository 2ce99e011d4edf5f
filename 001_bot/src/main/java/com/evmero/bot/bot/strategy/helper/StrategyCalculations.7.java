package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.indicators.CustomSTOCHRIKDIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.StrategyDirection;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;
import java.util.Locale;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.RSIIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.StochasticRSIIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {

    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

    private final EvmeRoService evmeRoService;

    /**
     * Resolves the configured "_source" to the ticker's ask, bid or last price; an unset or
     * unrecognised source yields NaN.
     */
    private Num getFixedPriceValue(String strategyLabel, Ticker ticker) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_source");

        if (!indicators) {
            return NaN.NaN;
        }

        String source = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_source");
        // Matching is case-insensitive with Locale.ROOT so "ask", "Ask" and "ASK" behave alike
        // under any default locale.
        switch (source.toUpperCase(Locale.ROOT)) {
            case "ASK":
                return PTDoubleNum.valueOf(ticker.getLowestAsk());
            case "BID":
                return PTDoubleNum.valueOf(ticker.getHighestBid());
            case "LAST":
                return PTDoubleNum.valueOf(ticker.getLast());
            default:
                String message = strategyLabel + "_source" + " "  + source + " is invalid";
                // The invalid-source notification is throttled through cachedLog under the label's
                // "_source" key, so a bad setting does not raise a notification on every
                // evaluation.
                if (LogUtil.cachedLog(strategyLabel + "_source", message, 5, log)) {
                    EvmeRoService.addNotification(message);
                }
                return NaN.NaN;
        }
    }

    /**
     * Sell-side Stoch RSI cross: K is the SMA of stochastic RSI over "_K" bars, D is the SMA of K
     * over "_D" bars, and the result needs both a cross and a passing spread check.
     */
    public StrategyResult isTVStochRSICROSSSellPositive(String strategyLabel, String currencyPair, double sellValue, double sellValueLimit, StrategyDataEntity strategyDataEntity, TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles");

        if (!indicators) {
            return StrategyResult.FALSE;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int rsiTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_rsi_length");
        int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_D");
        int crossCandles = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_cross_candles");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        // At least 250 bars are requested, more if the RSI length exceeds that, so the chained
        // indicators have history to settle; an RSI length of 300 requests 300 bars.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiTimeFrame), offset, lastOffset, candleType, uniqueCacheCode);

        // Bars are required to cover both the RSI and stochastic lengths; the SMA lengths for K
        // and D are not checked, so their warm-up can still yield NaN.
        if (timeSeries.getBarCount() != 0 && timeSeries.getBarCount() >= rsiTimeFrame && timeSeries.getBarCount() >= stochTimeFrame) {
            Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

            // The closed-candles series is loaded at a different period and folded into the main
            // series; the source indicator is rebuilt afterwards so it reads the modified bars
            // rather than the ones captured before the merge.
            if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
                TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
                createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
                sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
            }

            RSIIndicator rsiIndicator = new RSIIndicator(sourceIndicator, rsiTimeFrame);
            StochasticRSIIndicator stochasticRSIIndicator = new StochasticRSIIndicator(rsiIndicator, stochTimeFrame);
            SMAIndicator smaIndicatorK = new SMAIndicator(stochasticRSIIndicator, stochK);
            SMAIndicator smaIndicatorD = new SMAIndicator(smaIndicatorK, stochD);

            double smaD = smaIndicatorD.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
            double smaK = smaIndicatorK.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();

            // The compared value is K minus D on the last bar, not a percentage despite the name;
            // for example K 0.62 and D 0.55 give 0.07.
            double diffPercentage = (smaK - smaD);

            // NaN appears when the series is too short for the chained RSI, stochastic and both
            // SMAs to warm up, so the strategy is treated as not met instead of comparing NaN.
            if (Double.isNaN(diffPercentage)) {
                return StrategyResult.FALSE;
            }

            // The cross is checked over the last crossCandles bars using the same K and D
            // indicators, before currentValue is stored, so a NaN spread never reaches this call.
            boolean thereWasACross = calculateCross(sellValue, diffPercentage, crossCandles, sourceIndicator.getTimeSeries(), smaIndicatorD, smaIndicatorK);

            // currentValue is recorded even when the final result is false, so the reported spread
            // reflects every evaluation that got past the NaN check.
            strategyDataEntity.setCurrentValue(diffPercentage);

            boolean result = isSellPositive(PTDoubleNum.valueOf(diffPercentage), sellValue, sellValueLimit, tradeStrategy, sellStrategyDirection, isHighBand);

            // A spread that passes without a K/D cross within crossCandles is reported as
            // FALSE_CROSS, and a cross whose spread fails the sell check as FALSE_SPREAD; only
            // both together give TRUE, and neither gives plain FALSE.
            if (!thereWasACross && result) {
                strategyDataEntity.setExtraInfo(StrategyResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
                return StrategyResult.FALSE_CROSS;
            } else if (thereWasACross && !result) {
                strategyDataEntity.setExtraInfo(StrategyResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
                return StrategyResult.FALSE_SPREAD;
            }

            return thereWasACross ? StrategyResult.TRUE : StrategyResult.FALSE;
        }

        return StrategyResult.FALSE;
    }

    /**
     * Buy-side counterpart of the sell cross check; isBuyPositive also receives the strategy data
     * entity, and its result is read through getBoolean.
     */
    public StrategyResult isTVStochRSICROSSBuyPositive(String strategyLabel, String currencyPair, double buyValue, double buyValueLimit, StrategyDataEntity strategyDataEntity, StrategyDirection strategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles");

        if (!indicators) {
            return StrategyResult.FALSE;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int rsiTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_rsi_length");
        int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_D");
        int crossCandles = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_cross_candles");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiTimeFrame), offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() != 0 && timeSeries.getBarCount() >= rsiTimeFrame && timeSeries.getBarCount() >= stochTimeFrame) {
            Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

            if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
                TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
                createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
                sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
            }

            RSIIndicator rsiIndicator = new RSIIndicator(sourceIndicator, rsiTimeFrame);
            StochasticRSIIndicator stochasticRSIIndicator = new StochasticRSIIndicator(rsiIndicator, stochTimeFrame);
            SMAIndicator smaIndicatorK = new SMAIndicator(stochasticRSIIndicator, stochK);
            SMAIndicator smaIndicatorD = new SMAIndicator(smaIndicatorK, stochD);

            double smaD = smaIndicatorD.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
            double smaK = smaIndicatorK.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();

            double diffPercentage = (smaK - smaD);

            if (Double.isNaN(diffPercentage)) {
                return StrategyResult.FALSE;
            }

            boolean thereWasACross = calculateCross(buyValue, diffPercentage, crossCandles, sourceIndicator.getTimeSeries(), smaIndicatorD, smaIndicatorK);

            strategyDataEntity.setCurrentValue(diffPercentage);

            StrategyResult strategyResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue, buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);

            // Same pairing as the sell side: the buy check must pass and a cross must be found,
            // otherwise the specific failure reason is stored in extraInfo and returned.
            if (!thereWasACross && strategyResult.getBoolean()) {
                strategyDataEntity.setExtraInfo(StrategyResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
                return StrategyResult.FALSE_CROSS;
            } else if (thereWasACross && !strategyResult.getBoolean()) {
                strategyDataEntity.setExtraInfo(StrategyResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
                return StrategyResult.FALSE_SPREAD;
            }

            return thereWasACross ? StrategyResult.TRUE : StrategyResult.FALSE;
        }

        return StrategyResult.FALSE;
    }

    /**
     * Returns the smoothed Stoch RSI K on the last bar, or NaN when properties are invalid or bars
     * are too few.
     */
    private Num getTVStochRSIKValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K");

        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");

        int rsiTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_rsi_length");
        int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_K");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiTimeFrame), offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() != 0 && timeSeries.getBarCount() >= rsiTimeFrame && timeSeries.getBarCount() >= stochTimeFrame) {
            Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

            if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
                TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
                createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
                sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
            }

            RSIIndicator rsiIndicator = new RSIIndicator(sourceIndicator, rsiTimeFrame);
            Indicator<Num> stochasticRSIIndicator = new StochasticRSIIndicator(rsiIndicator, stochTimeFrame);
            Indicator<Num> smaIndicatorK = new CustomSTOCHRIKDIndicator(new SMAIndicator(stochasticRSIIndicator, stochK));

            // The hook may replace the indicator and may end processing early with its own value,
            // in which case that value is returned unchanged.
            IndicatorHookData data = indicatorHook(strategyLabel, smaIndicatorK);
            smaIndicatorK = data.getIndicator();
            if (!data.isContinueProcess()) return data.getValue();

            return smaIndicatorK.getValue(smaIndicatorK.getTimeSeries().getEndIndex());
        }

        return NaN.NaN;
    }

    /**
     * Returns Stoch RSI D, the SMA of K, on the last bar; needs "_D" in addition to the K
     * properties.
     */
    private Num getTVStochRSIDValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K", "_D");

        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");

        int rsiTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_rsi_length");
        int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_D");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiTimeFrame), offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() != 0 && timeSeries.getBarCount() >= rsiTimeFrame && timeSeries.getBarCount() >= stochTimeFrame) {
            Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

            if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
                TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
                createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
                sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
            }

            RSIIndicator rsiIndicator = new RSIIndicator(sourceIndicator, rsiTimeFrame);
            StochasticRSIIndicator stochasticRSIIndicator = new StochasticRSIIndicator(rsiIndicator, stochTimeFrame);
            SMAIndicator smaIndicatorK = new SMAIndicator(stochasticRSIIndicator, stochK);
            // Only the outer D indicator is wrapped in CustomSTOCHRIKDIndicator; K stays a plain
            // SMA feeding it.
            Indicator<Num> smaIndicatorD = new CustomSTOCHRIKDIndicator(new SMAIndicator(smaIndicatorK, stochD));

            IndicatorHookData data = indicatorHook(strategyLabel, smaIndicatorD);
            smaIndicatorD = data.getIndicator();
            if (!data.isContinueProcess()) return data.getValue();

            return smaIndicatorD.getValue(smaIndicatorD.getTimeSeries().getEndIndex());
        }

        return NaN.NaN;
    }

    /**
     * Plain stochastic oscillator: raw K over "_length" bars, smoothed by K (or "_smooth"), then D
     * as SMA of smoothed K; D defaults to 3.
     */
    private Num getStochValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");

        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        int stochK = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_K", "-1");
        int stochSmooth = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_smooth", "3");
        int stochD = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_D", "3");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        // Unlike the RSI variants, only "_length" bars are requested, with no 250-bar floor, so
        // the K and D SMAs may return NaN on a short series.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, stochTimeFrame, offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() != 0 && timeSeries.getBarCount() >= stochTimeFrame) {
            Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

            if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
                TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
                createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
                sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
            }

            // without an explicit K setting, the smoothing length is used for K
            if (stochK == -1) {
                stochK = stochSmooth;
            }

            // High and low come from the main series, which may have been altered by the
            // closed-candles merge above, keeping them consistent with the source.
            StochasticOscillatorKIndicator kkIndicator = new StochasticOscillatorKIndicator(sourceIndicator, stochTimeFrame, new MaxPriceIndicator(timeSeries), new MinPriceIndicator(timeSeries));
            SMAIndicator smoothedK = new SMAIndicator(kkIndicator, stochK);
            Indicator<Num> smoothedD = new SMAIndicator(smoothedK, stochD);

            IndicatorHookData data = indicatorHook(strategyLabel, smoothedD);
            smoothedD = data.getIndicator();
            if (!data.isContinueProcess()) return data.getValue();

            return smoothedD.getValue(smoothedD.getTimeSeries().getEndIndex());
        }

        return NaN.NaN;
    }

}
