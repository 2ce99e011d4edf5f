package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.indicators.CustomDeMarkReversalIndicator;
import com.evmero.bot.indicators.CustomParabolicSarIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.TradingFile;
import java.util.Arrays;
import java.util.Locale;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.helpers.AmountIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.indicators.helpers.OpenPriceIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.indicators.helpers.VolumeIndicator;
import org.ta4j.core.indicators.pivotpoints.DeMarkPivotPointIndicator;
import org.ta4j.core.indicators.pivotpoints.PivotPointIndicator;
import org.ta4j.core.indicators.pivotpoints.TimeLevel;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {
    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

    /**
     * Used only to check that the required indicator properties are present before any series is
     * loaded.
     */
    private final EvmeRoService evmeRoService;

    /**
     * Returns the lowest low over the configured range, either as a price (ACTUAL) or as the
     * percentage of the latest close above it (default PERCENTAGE); NaN when properties, candles
     * or the value are unusable.
     */
    private Num getPDLowValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        if (!evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        final int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        final int range = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_range", "1");
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);

        // Requires more than "range" bars so the look-back in the loop below stays at index 0 or
        // above; with range 3 the series needs at least 4 bars.
        if (timeSeries.getBarCount() == 0 || timeSeries.getEndIndex() < range) {
            return NaN.NaN;
        }

        TimeSeries closeCandlesTimeSeries = timeSeries;
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            // Called with the main series and the shorter closed-candles series, so the closed
            // candles can stand in for the main series' last bar before the indicator is built on
            // it.
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
        }

        Indicator<Num> minPriceIndicator = new MinPriceIndicator(timeSeries);

        // The hook may swap the indicator or end processing early with its own value; the
        // indicator it returns replaces the local one for the rest of the method.
        IndicatorHookData data = indicatorHook(strategyLabel, minPriceIndicator);
        minPriceIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // Lowest low over the previous "range" candles, or the current candle's low when range is 0
        Num value = NaN.NaN;
        if (range >= 1) {
            // The loop bound checks the closed-candles series while values are read from the
            // indicator's own series; with range 3 it takes the lowest of the lows at end-1, end-2
            // and end-3, skipping the current candle.
            for (int i = 1; i <= range && ((closeCandlesTimeSeries.getEndIndex() - i) >= 0); i++) {
                Num tmpValue = minPriceIndicator.getValue(minPriceIndicator.getTimeSeries().getEndIndex() - i);
                if (value.isNaN() || tmpValue.isLessThan(value)) {
                    value = tmpValue;
                }
            }
        } else if (range == 0) {
            value = minPriceIndicator.getValue(minPriceIndicator.getTimeSeries().getEndIndex());
        }

        // ACTUAL returns the raw price only when it is a real, non-zero number; any other
        // return_value falls through to the percentage calculation.
        if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
            return value;
        }

        // A zero value would make the percentage division undefined, so NaN is returned instead;
        // NaN and zero are also never returned as ACTUAL values.
        if (value.isNaN() || value.isZero()) {
            return NaN.NaN;
        }

        Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
        // Percentage distance of the latest close above the derived value; a close of 105 against
        // a value of 100 gives (105 / 100 - 1) * 100 = 5.
        return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
    }

    /**
     * Returns one price or volume field of the latest candle, either raw (ACTUAL) or as the
     * percentage of the latest close relative to it; NaN for an unknown source or unusable data.
     */
    private Num getCandleValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        if (!evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_source")) {
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        final int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        final String source = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_source");
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        } else if (returnValue.equalsIgnoreCase("PERCENTAGE") && source.equalsIgnoreCase("CLOSE")) {
            String message = "You cannot use CLOSE as source with return_value PERCENTAGE";
            if (LogUtil.cachedLog("closeandpercentage", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return NaN.NaN;
        }

        TimeSeries closeCandlesTimeSeries = timeSeries;
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            // Here the closed-candles series is only loaded, not merged, so the source indicator
            // reads its values directly from the series of the other period.
            closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
        }

        Indicator<Num> priceIndicator;
        switch (source.toUpperCase(Locale.ROOT)) {
            case "OPEN":
                priceIndicator = new OpenPriceIndicator(closeCandlesTimeSeries);
                break;
            case "CLOSE":
                priceIndicator = new ClosePriceIndicator(closeCandlesTimeSeries);
                break;
            case "LOW":
                priceIndicator = new MinPriceIndicator(closeCandlesTimeSeries);
                break;
            case "HIGH":
                priceIndicator = new MaxPriceIndicator(closeCandlesTimeSeries);
                break;
            case "VOLUME":
                priceIndicator = new AmountIndicator(closeCandlesTimeSeries);
                break;
            case "BASEVOLUME":
                priceIndicator = new VolumeIndicator(closeCandlesTimeSeries);
                break;
            case "HLC3":
                priceIndicator = new TypicalPriceIndicator(closeCandlesTimeSeries);
                break;
            default:
                // An unrecognised source yields NaN rather than an error; the match ignores case.
                return NaN.NaN;
        }

        IndicatorHookData data = indicatorHook(strategyLabel, priceIndicator);
        priceIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        Num value = priceIndicator.getValue(priceIndicator.getTimeSeries().getEndIndex());

        if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
            return value;
        }

        if (value.isNaN() || value.isZero()) {
            return NaN.NaN;
        }

        Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
        return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
    }

    /**
     * Parabolic SAR from the configured start, increment and max, returned raw (ACTUAL) or as the
     * percentage of the current price above the SAR.
     */
    private Num getPSARValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        if (!evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_start", "_increment", "_max")) {
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        final int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        final double start = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_start");
        final double increment = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_increment");
        final double max = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_max");
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            // Rebuilt after the merge so the indicator sees the series with the closed-candles bar
            // in place.
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> parabolicSarIndicator = new CustomParabolicSarIndicator(sourceIndicator.getTimeSeries(),
                PTDoubleNum.valueOf(start), PTDoubleNum.valueOf(max), PTDoubleNum.valueOf(increment));

        IndicatorHookData data = indicatorHook(strategyLabel, parabolicSarIndicator);
        parabolicSarIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        Num value = parabolicSarIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());

        // ACTUAL is returned even when the value is NaN or zero, unlike the price-based methods
        // above.
        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return value;
        }

        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        // Computed in double: a zero SAR gives Infinity, which passes the NaN check below and is
        // returned as is; only a NaN input or 0/0 yields NaN here.
        double diffPercentage = (currentPrice / value.doubleValue() - 1) * 100;

        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * DeMark reversal level for the configured pivot level, returned raw (ACTUAL) or as the
     * percentage of the current price above it.
     */
    private Num getDemarkReversalValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        if (!evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_pivot_level")) {
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        final int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        final String pivotLevel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_pivot_level");
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }

        // The pivot level is matched ignoring case here, but valueOf further down needs the exact
        // constant name, so a value differing only in case passes this check and still fails
        // there.
        if (Arrays.stream(CustomDeMarkReversalIndicator.DeMarkPivotLevel.values()).noneMatch(e -> e.name().equalsIgnoreCase(pivotLevel))) {
            String message = strategyLabel + " Invalid pivot_level: " + pivotLevel;

            if (LogUtil.cachedLog("Invalid pivotLevel", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        // Bar-based pivots take their input from the preceding bar of the same series rather than
        // from a daily or weekly level.
        DeMarkPivotPointIndicator demarkPivotPoint = new DeMarkPivotPointIndicator(sourceIndicator.getTimeSeries(), TimeLevel.BARBASED);
        Indicator<Num> deMarkReversalIndicator = new CustomDeMarkReversalIndicator(demarkPivotPoint, CustomDeMarkReversalIndicator.DeMarkPivotLevel.valueOf(pivotLevel));

        IndicatorHookData data = indicatorHook(strategyLabel, deMarkReversalIndicator);
        deMarkReversalIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        Num value = deMarkReversalIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());

        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return value;
        }

        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        double diffPercentage = (currentPrice / value.doubleValue() - 1) * 100;

        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * Classic pivot point over the candle series, returned raw (ACTUAL) or as the percentage of
     * the current price above it.
     */
    private Num getPivotPointValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        if (!evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        final int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> pivotPointIndicator = new PivotPointIndicator(sourceIndicator.getTimeSeries(), TimeLevel.BARBASED);

        IndicatorHookData data = indicatorHook(strategyLabel, pivotPointIndicator);
        pivotPointIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        Num value = pivotPointIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());

        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return value;
        }

        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        // A pivot of 100 with a current price of 98 gives (98 / 100 - 1) * 100 = -2, meaning the
        // price is 2 percent below the pivot.
        double diffPercentage = (currentPrice / value.doubleValue() - 1) * 100;

        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

}
