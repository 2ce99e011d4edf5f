package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.indicators.CustomSMMAIndicator;
import com.evmero.bot.indicators.CustomVWMAIndicator;
import com.evmero.bot.indicators.ciphertwister.CustomCipherTwisterIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.indicators.squeeze.CustomSqueezeMomentumIndicator;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.models.StrategyCalculationData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CCIIndicator;
import org.ta4j.core.indicators.DoubleEMAIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.HMAIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.TripleEMAIndicator;
import org.ta4j.core.indicators.WMAIndicator;
import org.ta4j.core.indicators.helpers.AmountIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.indicators.helpers.OpenPriceIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.indicators.helpers.VolumeIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Works out the indicator values that strategies compare against. Every value comes from the
 * INDICATORS trading file, keyed by the strategy label plus a suffix. A method returns NaN, or 0
 * for crossunder, when the required properties are invalid or there are too few bars.
 */
@Component
public class StrategyCalculations {

    private final EvmeRoService evmeRoService;

    /**
     * Tells whether the fast indicator crossed under the slow indicator, or under the fixed value
     * when no slow indicator is set. Returns 1 for a cross and 0 otherwise. value1 to value4 carry
     * the compared numbers for display.
     */
    public StrategyCalculationData isCrossUnder(String strategyLabel, String currencyPair, Ticker ticker, double value, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_fast_indicator");
        if (!indicators) {
            // Invalid fast indicator properties give "no cross", not NaN, so callers always get a
            // usable 0 or 1.
            return new StrategyCalculationData(PTDoubleNum.valueOf(0));
        }

        String fastIndicatorLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator_label");

        // The return-value mode comes from the fast indicator's own label, not the strategy label.
        // It decides how many decimals the reported values get.
        boolean isActualValue = Util.getStrategyProperty(TradingFile.INDICATORS, fastIndicatorLabel + "_return_value", "PERCENTAGE").equalsIgnoreCase("ACTUAL");

        TradeStrategy fastIndicator = TradeStrategy.getEnum("CROSSUNDER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator"));

        int offset = getOffset(strategyLabel);

        TradeStrategyHolder tsh = new TradeStrategyHolder(fastIndicatorLabel, fastIndicator);

        // In ACTUAL mode the reported values get as many decimals as the last price. For example,
        // a last price of 0.001234 splits into "0" and "001234", so 6 decimals. A price with no
        // fraction part falls back to the entity's decimals.
        String[] splitted = ticker.getLast().toString().split("\\.");

        Num fastCurrentIndicator = getTradeStrategyValue(tsh, currencyPair, ticker, offset, 0.0, uniqueCacheCode).getCalculatedValue();
        // offset + 1 is the bar before the one at offset. A cross needs both the previous and the
        // current reading.
        Num fastPrevIndicator = getTradeStrategyValue(tsh, currencyPair, ticker, offset + 1, 0.0, uniqueCacheCode).getCalculatedValue();

        boolean hasSlowIndicator = StringUtils.isNotBlank(Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"));
        if (hasSlowIndicator) {
            String slowIndicatorLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator_label");
            TradeStrategy slowIndicator = TradeStrategy.getEnum("CROSSUNDER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"));
            tsh = new TradeStrategyHolder(slowIndicatorLabel, slowIndicator);
            Num slowCurrentIndicator = getTradeStrategyValue(tsh, currencyPair, ticker, offset, 0.0, uniqueCacheCode).getCalculatedValue();
            Num slowPrevIndicator = getTradeStrategyValue(tsh, currencyPair, ticker, offset + 1, 0.0, uniqueCacheCode).getCalculatedValue();

            // A cross under means the fast value was at or above the slow value on the previous
            // bar and is strictly below it now. Equal values on both bars are not a cross. A NaN
            // on either side makes the comparisons false, so the result is 0.
            boolean returnValue = fastPrevIndicator.isGreaterThanOrEqual(slowPrevIndicator) && fastCurrentIndicator.isLessThan(slowCurrentIndicator);
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));

            StrategyDataEntity sde = new StrategyDataEntity(StrategyType.BUY, "", fastIndicator);
            StrategyDataEntity sde2 = new StrategyDataEntity(StrategyType.BUY, "", slowIndicator);
            int fastDecimals = isActualValue && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde.getDecimals();
            int slowDecimals = isActualValue && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde2.getDecimals();

            // Values are only reported when both sides are numbers. BigDecimal.valueOf would throw
            // on a NaN double.
            if (!fastCurrentIndicator.isNaN() && !slowCurrentIndicator.isNaN()) {
                // ROUND_UP rounds away from zero. For example, 1.2341 at 3 decimals becomes 1.235.
                sc.setValue1(BigDecimal.valueOf(fastCurrentIndicator.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
                sc.setValue2(BigDecimal.valueOf(slowCurrentIndicator.doubleValue()).setScale(slowDecimals, BigDecimal.ROUND_UP));
            }
            if (!fastPrevIndicator.isNaN() && !slowPrevIndicator.isNaN()) {
                sc.setValue3(BigDecimal.valueOf(fastPrevIndicator.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
                sc.setValue4(BigDecimal.valueOf(slowPrevIndicator.doubleValue()).setScale(slowDecimals, BigDecimal.ROUND_UP));
            }

            return sc;
        } else {
            // With no slow indicator, the fixed threshold takes the slow side. The previous
            // reading must be >= value and the current reading < value.
            boolean returnValue = fastPrevIndicator.isGreaterThanOrEqual(PTDoubleNum.valueOf(value)) && fastCurrentIndicator.isLessThan(PTDoubleNum.valueOf(value));
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));
            StrategyDataEntity sde = new StrategyDataEntity(StrategyType.BUY, "", fastIndicator);
            int fastDecimals = isActualValue && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde.getDecimals();
            if (!fastCurrentIndicator.isNaN()) {
                sc.setValue1(BigDecimal.valueOf(fastCurrentIndicator.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
            }
            if (!fastPrevIndicator.isNaN()) {
                sc.setValue2(BigDecimal.valueOf(fastPrevIndicator.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
            }
            return sc;
        }
    }

    /**
     * Returns the moving average of the configured source. By default this is the percentage
     * distance of the current price from the average. With _return_value ACTUAL it is the raw
     * average instead.
     */
    public Num getXMAValue(String indicator, String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        final TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, length, offset, lastOffset, candleType, uniqueCacheCode);
        // Fewer bars than the length would leave the average without a full window, so NaN is
        // returned instead.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

        // Applies when closed-candle mode is on with a different, positive period. The
        // closed-candle series is merged into the main series. The source indicator is then
        // rebuilt on that series, so the average reads the bars as left by
        // createClosedCandlesPeriodBar.
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            final TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, length, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> xmaIndicator = getXMAIndicator(indicator, length, sourceIndicator);
        // The hook may swap the indicator. It may also end the calculation with its own value, in
        // which case nothing below runs.
        IndicatorHookData data = indicatorHook(strategyLabel, xmaIndicator);
        xmaIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        double value = xmaIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        // A zero average would make the percentage below divide by zero, so it is treated as no
        // value.
        if (value == 0) {
            return NaN.NaN;
        }
        double currentPrice;
        currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();

        // ACTUAL returns before the price is used in any division.
        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return PTDoubleNum.valueOf(value);
        }

        // For example, a price of 105 against an average of 100 gives (1.05 - 1) * 100 = 5.0. A
        // price below the average gives a negative result.
        double diffPercentage = ((currentPrice / value) - 1) * 100;
        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

    private Indicator<Num> getSourceIndicator(String strategyLabel, TimeSeries timeSeries) {
        return getSourceIndicator(strategyLabel, "_source", "CLOSE", timeSeries);
    }

    /**
     * Maps the source property to a ta4j price indicator. Matching ignores case, using the root
     * locale so it does not depend on the system language. An unknown or unrecognized source falls
     * back to the close price.
     */
    private Indicator<Num> getSourceIndicator(String strategyLabel, String sourceProperty, String defaultValue, TimeSeries timeSeries) {
        Indicator<Num> sourceIndicator;

        String source = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + sourceProperty, defaultValue);

        switch (source.toUpperCase(Locale.ROOT)) {
            case "OPEN" -> sourceIndicator = new OpenPriceIndicator(timeSeries);
            case "CLOSE" -> sourceIndicator = new ClosePriceIndicator(timeSeries);
            case "LOW" -> sourceIndicator = new MinPriceIndicator(timeSeries);
            case "HIGH" -> sourceIndicator = new MaxPriceIndicator(timeSeries);
            // VOLUME reads the bar amount, while BASEVOLUME reads the bar volume.
            case "VOLUME" -> sourceIndicator = new AmountIndicator(timeSeries);
            case "BASEVOLUME" -> sourceIndicator = new VolumeIndicator(timeSeries);
            case "HLC3" -> sourceIndicator = new TypicalPriceIndicator(timeSeries); // (HIGH + LOW + CLOSE) / 3
            default -> sourceIndicator = new ClosePriceIndicator(timeSeries);
        }

        return sourceIndicator;
    }

    /**
     * Unknown types throw NotImplementedException. A null type becomes null in upperCase, and
     * switching on null throws NullPointerException.
     */
    private Indicator<Num> getXMAIndicator(String type, int length, Indicator<Num> sourceIndicator) {
        return switch (StringUtils.upperCase(type, Locale.ROOT)) {
            case "SMA" -> new SMAIndicator(sourceIndicator, length);
            case "EMA" -> new EMAIndicator(sourceIndicator, length);
            case "DEMA" -> new DoubleEMAIndicator(sourceIndicator, length);
            case "HMA" -> new HMAIndicator(sourceIndicator, length);
            case "TEMA" -> new TripleEMAIndicator(sourceIndicator, length);
            case "WMA" -> new WMAIndicator(sourceIndicator, length);
            case"VWMA" -> new CustomVWMAIndicator(sourceIndicator, length);
            case"SMMA" -> new CustomSMMAIndicator(sourceIndicator, length);
            default -> throw new NotImplementedException("This type is not implemented");
        };
    }

    /**
     * Returns the CCI of the last bar in the series, as a raw value.
     */
    private Num getCCIValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        // At least 250 bars are requested even for short lengths. For example, length 20 still
        // loads 250 bars.
        final TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, length), offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            final TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        // The CCI is built from the bars themselves. The source indicator only supplies the
        // series, so _source does not change the result.
        Indicator<Num> cciIndicator = new CCIIndicator(sourceIndicator.getTimeSeries(), length);

        IndicatorHookData data = indicatorHook(strategyLabel, cciIndicator);
        cciIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        return cciIndicator.getValue(cciIndicator.getTimeSeries().getEndIndex());
    }


    /**
     * Returns WT1, WT2 (a 4-bar SMA of WT1) or a cross signal. Any other _return_value gives NaN.
     */
    private Num getCipherTwisterValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_channel_length", "_average_length", "_return_value");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int channelLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_channel_length");
        int averageLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_average_length");
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, averageLength), offset, lastOffset, candleType, uniqueCacheCode);
        // Both the channel length and the average length must fit in the loaded bars.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < averageLength || timeSeries.getBarCount() < channelLength) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            final TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> wt1 = new CustomCipherTwisterIndicator(sourceIndicator.getTimeSeries(), channelLength, averageLength);
        Indicator<Num> wt2 = new SMAIndicator(wt1, 4);

        // SIGNAL compares the last bar with the bar before it and skips the indicator hook. It
        // returns -1 when WT1 went from below WT2 to at or above it. It returns 1 when WT1 went
        // from above WT2 to at or below it. It returns 0 otherwise.
        if (returnValue.equalsIgnoreCase("SIGNAL")) {
            // Despite the names, the prev values read the last index and the unprefixed values
            // read the index before it.
            Num prevwt1Value = wt1.getValue(wt1.getTimeSeries().getEndIndex());
            Num wt1Value = wt1.getValue(wt1.getTimeSeries().getEndIndex() - 1);

            Num prevwt2Value = wt2.getValue(wt2.getTimeSeries().getEndIndex());
            Num wt2Value = wt2.getValue(wt2.getTimeSeries().getEndIndex() - 1);

            if (prevwt1Value.isGreaterThanOrEqual(prevwt2Value) && wt1Value.isLessThan(wt2Value)) {
                return timeSeries.numOf(-1);
            } else if (prevwt1Value.isLessThanOrEqual(prevwt2Value) && wt1Value.isGreaterThan(wt2Value)) {
                return timeSeries.numOf(1);
            } else {
                return timeSeries.numOf(0);
            }
        }

        Indicator<Num> cipherIndicator;
        if (returnValue.equalsIgnoreCase("WT1")) {
            cipherIndicator = wt1;
        } else if (returnValue.equalsIgnoreCase("WT2")) {
            cipherIndicator = wt2;
        } else {
            return NaN.NaN;
        }

        IndicatorHookData data = indicatorHook(strategyLabel, cipherIndicator);
        cipherIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        return cipherIndicator.getValue(cipherIndicator.getTimeSeries().getEndIndex());
    }

    /**
     * Returns the squeeze momentum value of the last bar. The result depends on the MA type and
     * the return mode passed to the indicator.
     */
    private Num getSqueezeMomentumValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        // VALIDATE
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_BB_length", "_BB_std", "_KC_length", "_KC_multiplier");
        if (!indicators) {
            return NaN.NaN;
        }

        // LOAD PROPERTIES
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        // Keys are built as label + "_BB" + "_length", which equals the "_BB_length" key checked
        // above.
        int bbLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_BB" + "_length");
        double bbStd = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_BB" + "_std");
        int kcLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_KC" + "_length");
        double kcMultiplier = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_KC" + "_multiplier");
        String maIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_indicator", "SMA");

        int offset = getOffset(strategyLabel);
        String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "PERCENTAGE");
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        // LOAD TIMESERIES
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, bbLength, offset, lastOffset, candleType, uniqueCacheCode);
        // Only the Bollinger length is checked against the bar count. The Keltner length is not.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < bbLength) {
            return NaN.NaN;
        }

        // SOURCE INDICATOR
        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            final TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, bbLength, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        // RUN INDICATOR
        var squeezeMomentumIndicator = new CustomSqueezeMomentumIndicator(sourceIndicator, bbLength, bbStd, kcLength, kcMultiplier, maIndicator, returnValue);

        // RETURN VALUE
        Num currentValue = squeezeMomentumIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        // Unlike the other methods, a NaN result here becomes 0. Callers therefore get a number
        // whenever the properties and bars are valid.
        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }
        return currentValue;
    }
}
