package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.indicators.rangefilter.RangeFilterIndicator;
import com.evmero.bot.indicators.rangefilter.SmoothRangeIndicator;
import com.evmero.bot.indicators.rangefilter.UpDownCondition;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.TradingFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.helpers.ConvergenceDivergenceIndicator;
import org.ta4j.core.indicators.pivotpoints.FibonacciReversalIndicator;
import org.ta4j.core.indicators.pivotpoints.PivotPointIndicator;
import org.ta4j.core.indicators.pivotpoints.TimeLevel;
import org.ta4j.core.indicators.statistics.SimpleLinearRegressionIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {

    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

    private final EvmeRoService evmeRoService;

    private Num getFibonacciReversalValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_fibonacci_factor");
        if (!indicators) {
            return NaN.NaN;
        }
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        String fibonacciFactor = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fibonacci_factor");
        String fibonacciReversalType = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fibonacci_reversal_type");
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        // An empty series means no candles are available yet, so NaN is returned instead of
        // indexing into an empty series.
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }
        // An unknown factor only raises a notification, throttled through cachedLog, and does not
        // return. The valueOf call below is still reached with that name and uses the exact-case
        // constant name, so a case-only match passes this check.
        if (Arrays.stream(FibonacciReversalIndicator.FibonacciFactor.values()).noneMatch(e -> e.name().equalsIgnoreCase(fibonacciFactor))) {
            String message = strategyLabel + " Invalid Fibonacci Factor: " + fibonacciFactor;
            if (LogUtil.cachedLog("Invalid FibFactor", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
        }
        if (Arrays.stream(FibonacciReversalIndicator.FibReversalTyp.values()).noneMatch(e -> e.name().equalsIgnoreCase(fibonacciReversalType))) {
            String message = strategyLabel + " Invalid Fib Reversal Type: " + fibonacciReversalType;
            if (LogUtil.cachedLog("Invalid FibReversalType", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
        }
        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        // When a separate closed-candles period is set, the series is rebuilt from that period's
        // bars and the source indicator is recreated on it. The old indicator would still point at
        // the series state from before the rebuild.
        if (isOnlyClosedCandles(strategyLabel) && (onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period)) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }
        // The pivot points are taken from the source indicator's series, not from the series
        // variable, so they follow whatever the closed-candles step left in place.
        var pivotPointIndicator = new PivotPointIndicator(sourceIndicator.getTimeSeries(), TimeLevel.BARBASED);
        Indicator<Num> fibonacciReversalIndicator = new FibonacciReversalIndicator(pivotPointIndicator, FibonacciReversalIndicator.FibonacciFactor.valueOf(fibonacciFactor), FibonacciReversalIndicator.FibReversalTyp.valueOf(fibonacciReversalType));
        // The hook may replace the indicator or end processing early with its own value, so the
        // indicator is reassigned before the continue check.
        var data = indicatorHook(strategyLabel, fibonacciReversalIndicator);
        fibonacciReversalIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }
        Num value = fibonacciReversalIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return value;
        }
        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        // PERCENTAGE mode gives how far the current price sits above the level. Price 105 against
        // level 100 gives +5, and price 95 gives -5. A NaN level yields NaN, which is caught
        // below.
        double diffPercentage = ((currentPrice / value.doubleValue()) - 1) * 100;
        // A NaN level or price makes the ratio NaN, so NaN is returned rather than a wrapped NaN
        // number.
        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }
        return PTDoubleNum.valueOf(diffPercentage);
    }

    private Num getLinearRegressionValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length", "_type");
        if (!indicators) {
            return NaN.NaN;
        }
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        String type = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_type", "Y");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }
        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && (onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period)) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }
        // Defaults to y, so an unknown or wrongly cased type falls back to y with a throttled
        // notification instead of failing.
        SimpleLinearRegressionIndicator.SimpleLinearRegressionType lineType = SimpleLinearRegressionIndicator.SimpleLinearRegressionType.y;
        try {
            lineType = SimpleLinearRegressionIndicator.SimpleLinearRegressionType.valueOf(type);
        } catch (Exception e) {
            String message = "Invalid LinearRegression type " + type + " using y instead";
            if (LogUtil.cachedLog("INVALIDLINEARREGRESSION", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
        }
        Indicator<Num> linearRegressionIndicator = new SimpleLinearRegressionIndicator(sourceIndicator, length, lineType);
        var data = indicatorHook(strategyLabel, linearRegressionIndicator);
        linearRegressionIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }
        Num value = linearRegressionIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return value;
        }
        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        double diffPercentage = ((currentPrice / value.doubleValue()) - 1) * 100;
        // For the slope type the value is a rate, not a price level, so the price ratio above does
        // not fit. Instead the slope is expressed as a percent of the current price: a slope of 2
        // at price 400 gives 0.5.
        if (lineType.equals(SimpleLinearRegressionIndicator.SimpleLinearRegressionType.slope)) {
            diffPercentage = value.dividedBy(PTDoubleNum.valueOf(currentPrice)).multipliedBy(PTDoubleNum.valueOf(100)).doubleValue();
        }
        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }
        return PTDoubleNum.valueOf(diffPercentage);
    }

    private Num getRangeFilterValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length", "_multiplier");
        if (!indicators) {
            return NaN.NaN;
        }
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        int multiplier = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_multiplier");
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "SIGNAL");
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }
        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && (onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period)) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        var smoothRangeIndicator = new SmoothRangeIndicator(sourceIndicator, length, multiplier);
        Indicator<Num> rangeFilter = new RangeFilterIndicator(sourceIndicator, smoothRangeIndicator);
        var data = indicatorHook(strategyLabel, rangeFilter);
        rangeFilter = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }
        var upCondition = new UpDownCondition(rangeFilter, false);
        var downCondition = new UpDownCondition(rangeFilter, true);
        Num filterValue = rangeFilter.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num upConditionValue = upCondition.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num downConditionValue = downCondition.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        if (returnValue.equalsIgnoreCase("TREND")) {
            // TREND mode reports the filter direction alone: 1 when the up condition is positive,
            // else -1 when the down condition is positive, else 0. The crossing rules below are
            // skipped.
            return upConditionValue.isGreaterThan(timeSeries.numOf(0)) ? timeSeries.numOf(1) : downConditionValue.isGreaterThan(timeSeries.numOf(0)) ? timeSeries.numOf(-1) : timeSeries.numOf(0);
        }
        Num sourceValue = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        // Reads the bar before the end index; with a single bar this is index -1.
        Num prevSourceValue = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex() - 1);
        boolean longCondition1 = sourceValue.isGreaterThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && upConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean longCondition2 = sourceValue.isGreaterThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && upConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean longCondition = longCondition1 || longCondition2;
        boolean shortCondition1 = sourceValue.isLessThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && downConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean shortCondition2 = sourceValue.isLessThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && downConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean shortCondition = shortCondition1 || shortCondition2;
        List<Integer> prevData = rangeCalculatePrevious(rangeFilter, sourceIndicator);
        // A list of one entry holds only the seeded 0, meaning no bar was scanned; no flip can be
        // judged, so the result is neutral.
        if (prevData.size() <= 1) {
            return timeSeries.numOf(0);
        }
        // The entry at size-2 is the state of the bar before the last one. A 1 or -1 is returned
        // only when the current bar's condition flips that state, so a trend that simply continues
        // yields 0.
        return longCondition && prevData.get(prevData.size() - 2) == -1
                ? timeSeries.numOf(1)
                : shortCondition && prevData.get(prevData.size() - 2) == 1
                ? timeSeries.numOf(-1)
                : timeSeries.numOf(0);
    }

    private List<Integer> rangeCalculatePrevious(Indicator<Num> rangeFilter, Indicator<Num> sourceIndicator) {
        List<Integer> prevDataList = new ArrayList<>();
        int prevData = 0;
        prevDataList.add(prevData);
        // Scans at most the last 26 bars, starting at 0 when fewer exist. Element 0 of the result
        // is a seeded 0, so the list holds one more entry than bars scanned; for 250 bars it holds
        // 27 entries.
        for (int index = Math.max(0, sourceIndicator.getTimeSeries().getBarCount() - 26); index < sourceIndicator.getTimeSeries().getBarCount(); index++) {
            UpDownCondition upCondition = new UpDownCondition(rangeFilter, false);
            UpDownCondition downCondition = new UpDownCondition(rangeFilter, true);
            Num filterValue = rangeFilter.getValue(index);
            Num upConditionValue = upCondition.getValue(index);
            Num downConditionValue = downCondition.getValue(index);

            Num sourceValue = sourceIndicator.getValue(index);
            // At index 0 this reads index -1, which happens only when the series has 26 bars or
            // fewer.
            Num prevSourceValue = sourceIndicator.getValue(index - 1);

            boolean longCondition1 = sourceValue.isGreaterThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && upConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            boolean longCondition2 = sourceValue.isGreaterThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && upConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            boolean shortCondition1 = sourceValue.isLessThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && downConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            boolean shortCondition2 = sourceValue.isLessThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && downConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            // A bar that meets neither the long nor the short rule carries the previous state
            // forward, so after the first signal the state stays 1 or -1 and returns to 0 only
            // while no signal has occurred yet.
            int result = (longCondition1 || longCondition2) ? 1 : (shortCondition1 || shortCondition2) ? -1 : prevData;
            prevDataList.add(result);
            prevData = result;
        }
        return prevDataList;
    }
    private Pair<Boolean, Num> getDivergenceConvergenceValue(String strategyLabel, Indicator<Num> actualIndicator, Indicator<Num> otherIndicator) {
        // This check hides its error, because the divergence settings are optional. A false in the
        // pair tells the caller that no check was configured, which is different from a check that
        // failed.
        boolean indicators = evmeRoService.isIndicatorsPropertiesValidhideError(strategyLabel, "_dc_length", "_dc_type", "_dc_strength", "_dc_slope");
        if (!indicators) {
            return new ImmutablePair<>(false, NaN.NaN);
        }
        String type = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_dc_type");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_dc_length");
        double minStrength = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_dc_strength");
        double slope = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_dc_slope");
        // The type name is matched case-insensitively against both the regular and the strict
        // enums. When a name exists in both, the strict result is the one returned, since it is
        // assigned last.
        var cType = Arrays.stream(ConvergenceDivergenceIndicator.ConvergenceDivergenceType.values()).filter( e -> e.name().equalsIgnoreCase(type)).findFirst().orElse(null);
        var cTypeStrict = Arrays.stream(ConvergenceDivergenceIndicator.ConvergenceDivergenceStrictType.values()).filter( e -> e.name().equalsIgnoreCase(type)).findFirst().orElse(null);
        if (cType == null && cTypeStrict == null) {
            String message = strategyLabel + " Invalid ConvergenceDivergence Type: " + type;
            if (LogUtil.cachedLog("Invalid ConvergenceDivergence", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return new ImmutablePair<>(false, NaN.NaN);
        }
        Boolean result = null;

        if (cType != null) {
            ConvergenceDivergenceIndicator convergenceDivergenceIndicator = new ConvergenceDivergenceIndicator(actualIndicator, otherIndicator, length, cType, minStrength, slope);
            result = convergenceDivergenceIndicator.getValue(convergenceDivergenceIndicator.getTimeSeries().getEndIndex());
        }
        if (cTypeStrict != null) {
            ConvergenceDivergenceIndicator convergenceDivergenceIndicator = new ConvergenceDivergenceIndicator(actualIndicator, otherIndicator, length, cTypeStrict);
            result = convergenceDivergenceIndicator.getValue(convergenceDivergenceIndicator.getTimeSeries().getEndIndex());
        }
        // Boolean results are mapped to 1 and 0. NaN appears only if no indicator ran, which the
        // earlier return already rules out.
        return new ImmutablePair<>(true, result == null ? NaN.NaN : PTDoubleNum.valueOf(result ? 1:0));
    }

    public Optional<WaitUntilData> getWaitXCandlesValue(String strategyLabel, String currencyPair, long buyValue, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period");
        if (!indicators) {
            return Optional.empty();
        }
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 250, offset, lastOffset, candleType, uniqueCacheCode);
        // Fewer bars than the requested candle count means the wait cannot be measured, so nothing
        // is returned.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < buyValue) {
            return Optional.empty();
        }
        TimeSeries closeCandlesTimeSeries = timeSeries;
        if (isOnlyClosedCandles(strategyLabel) && (onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period)) {
            closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
        }
        // The end time of the bar before the last is used as the open of the current candle,
        // because a bar closes when the next one opens. This needs at least two bars in this
        // series.
        long currentOpen = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex() - 1).getEndTime().toEpochSecond();
        long currentTime = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getEndTime().toEpochSecond();
        // The deadline is that same open time plus buyValue periods. With period 300 and buyValue
        // 3, it falls 900 seconds after the current candle opened.
        long nextTime = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex() - 1).getEndTime().toEpochSecond() + (period * buyValue);
        return Optional.of(new WaitUntilData(currentOpen, currentTime, nextTime, period, buyValue));
    }
}
