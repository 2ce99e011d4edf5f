package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.indicators.CustomVolumeOscillatorIndicator;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.Bar;
import org.ta4j.core.BaseBar;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.HighestValueIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

import static com.evmero.bot.utils.constants.ExpressionResultType.GOOD;
import static com.evmero.bot.utils.constants.ExpressionResultType.NOTHING;
import static com.evmero.bot.utils.constants.TradingFile.INDICATORS;

// Calculates strategy values from indicators, candle series and strategy settings.
@Component
@RequiredArgsConstructor
public class StrategyCalculations {

    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

    private final EvmeRoService evmeRoService;

    private Num getVolumeOscillatorValue( String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode ) {

        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_fast_length", "_slow_length");

        if (!indicators ) { return NaN.NaN; }

        int period = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_candle_period" );
        int fastLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_fast_length" );
        int slowLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_slow_length" );
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType( strategyLabel );

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_only_closed_candles_period",  String.valueOf(period));

        // Loads at least 250 candles, or slowLength if larger, so the slow average has enough
        // history.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries( currencyPair, period, Math.max(250, slowLength ), offset, lastOffset, candleType, uniqueCacheCode);

        // Fewer bars than slowLength cannot produce a full slow average, so NaN is returned
        // instead.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < slowLength) { return NaN.NaN; }


        Indicator<Num> sourceIndicator = getSourceIndicator( strategyLabel, timeSeries );


        // A separate finer period only applies when closed candles are enabled and that period
        // differs from the main one; otherwise the main series is used as loaded.
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries( currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);

            // The source indicator is rebuilt because the series has just gained a bar.
            sourceIndicator = getSourceIndicator( strategyLabel, timeSeries );
        }


        Indicator<Num> volumeOscillatorIndicator = new CustomVolumeOscillatorIndicator( sourceIndicator.getTimeSeries(), fastLength, slowLength );

        IndicatorHookData data = indicatorHook( strategyLabel, volumeOscillatorIndicator );
        volumeOscillatorIndicator = data.getIndicator();

        // When the hook has already produced a final value (range, divergence/convergence), that
        // value is returned instead of the last oscillator value.
        if (!data.isContinueProcess()) { return data.getValue(); }

        return volumeOscillatorIndicator.getValue( volumeOscillatorIndicator.getTimeSeries().getEndIndex() );
    }

    /**
     * Builds one partial bar from the finer closed-candle series covering the time after the last
     * bar of currentTimeSeries, and appends it so the oscillator sees the still-open period.
     * Returns without change when the finer series is empty or already ends where the current
     * series ends.
     */
    private void createClosedCandlesPeriodBar(long period, TimeSeries currentTimeSeries, TimeSeries closedPeriodTimeSeries) {
        Bar currentclosedPeriodBar = currentTimeSeries.getLastBar();
        if (closedPeriodTimeSeries.getBarCount() == 0 || currentclosedPeriodBar.getEndTime().isEqual(closedPeriodTimeSeries.getLastBar().getEndTime())) { return; }

        Num o = closedPeriodTimeSeries.getLastBar().getOpenPrice();
        Num h = closedPeriodTimeSeries.getLastBar().getMaxPrice();
        Num l = closedPeriodTimeSeries.getLastBar().getMinPrice();
        Num c = closedPeriodTimeSeries.getLastBar().getClosePrice();
        Num v = PTDoubleNum.valueOf(0);
        Num bv = PTDoubleNum.valueOf(0);

        // Walks the finer bars backwards from the newest, stopping at the first bar that ends
        // before the current last bar ends. Max and min widen across the walked bars, while volume
        // and amount are summed.
        for (int barIndex = closedPeriodTimeSeries.getEndIndex(); barIndex >= 0; barIndex--) {
            Bar bar = closedPeriodTimeSeries.getBar( barIndex );
            if (bar.getEndTime().isBefore(currentclosedPeriodBar.getEndTime()))break;

            if (bar.getMinPrice().isLessThan( l )) l = bar.getMinPrice();
            if (bar.getMaxPrice().isGreaterThan( h )) h = bar.getMaxPrice();

            v = v.plus( bar.getAmount() );
            bv = bv.plus( bar.getVolume() );

            // The bar that begins exactly at the current last bar's end is the first bar of the
            // new period, so its open becomes the open of the built bar. If no bar matches, the
            // open stays that of the newest finer bar.
            if (bar.getBeginTime().isEqual(currentclosedPeriodBar.getEndTime())) {
                o = bar.getOpenPrice();
                break;
            }
        }

        // The close and end time come from the newest finer bar. Volume is passed before amount
        // here, following the BaseBar argument order, which is why bv and v appear swapped
        // relative to the loop.
        Bar bar = new BaseBar( Duration.ofSeconds( period ), closedPeriodTimeSeries.getLastBar().getEndTime(), o, h, l, c, bv, v );
        try {
            // addBar can throw when the end time is not after the series' last bar; such a bar is
            // dropped and the series stays unchanged.
            currentTimeSeries.addBar( bar );
        } catch (Exception e) {
            // a bar that cannot be added is ignored
        }
    }



    public int getOffset(String strategyLabel) { return getOffset(strategyLabel, false); }
    /**
     * The _index property is used only when _offset is blank. With closed candles on, the returned
     * offset is one higher to skip the open candle, e.g. offset 2 becomes 3 and offset 0 becomes
     * 1; fordisplay returns the configured value without that shift.
     */
    public int getOffset(String strategyLabel, boolean fordisplay) {
        boolean onlyClosedCandles = Util.getStrategyPropertyBoolean(INDICATORS, strategyLabel + "_only_closed_candles");
        int offset = Math.abs( Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_offset", "0") );
        if (StringUtils.isBlank(Util.getStrategyProperty(INDICATORS, strategyLabel + "_offset"))) { offset = Math.abs( Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_index", "0") ); }

        if (offset > 0) {
            if (!fordisplay && onlyClosedCandles) offset++;
            return offset;
        }
        else {
            if (!fordisplay && onlyClosedCandles) return 1;
        }

        return 0;
    }

    private CandleType getCandleType( String strategyLabel ) {

        CandleType candlesType = CandleType.getEnum( Util.getStrategyProperty(INDICATORS, strategyLabel + "_candle_type", "OHLC") );

        // The global HEIKIN_ASHI_CANDLES switch overrides the per-strategy candle type.
        if (getGlobalHeikinAshi()) { candlesType = CandleType.HEIKIN_ASHI; }

        return candlesType;
    }

    private boolean getGlobalHeikinAshi() {
        String heikinAshiCandles  = Util.getStrategyProperty(INDICATORS, "HEIKIN_ASHI_CANDLES");
        return  Boolean.parseBoolean(heikinAshiCandles);
    }

    private Num getCurrentPriceWithOffset( Indicator<Num> sourceIndicator ) {
        return sourceIndicator.getValue( sourceIndicator.getTimeSeries().getEndIndex() );
    }


    //********************************************************************************
    //* Custom indicator hooks
    //********************************************************************************


    private IndicatorHookData indicatorHook( String strategyLabel, Indicator<Num> indicator ) {
        return indicatorHook(strategyLabel, indicator, false);
    }

    private IndicatorHookData indicatorHook( String strategyLabel, Indicator<Num> indicator, boolean isPercentage ) {
        String smoothIndicator = Util.getStrategyProperty(INDICATORS, strategyLabel + "_smooth_indicator");
        int smoothIndicatorLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_smooth_indicator_length");
        String returnValue = Util.getStrategyProperty(INDICATORS, strategyLabel + "_return_value");

        String rangeValue = Util.getStrategyProperty(INDICATORS, strategyLabel + "_range_value");
        int rangeLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_range_length");

        // A range setting without an explicit return value defaults to ACTUAL.
        returnValue = StringUtils.isNotBlank( rangeValue ) && StringUtils.isBlank( returnValue ) ? "ACTUAL" : returnValue;


        if (StringUtils.isNotBlank( smoothIndicator ) && smoothIndicatorLength > 0) { indicator = getXMAIndicator(smoothIndicator, smoothIndicatorLength, indicator); }

        Num value = NaN.NaN;
        boolean continueProcess = true;

        // Any non-blank range value ends further processing, even an unrecognised one, in which
        // case the indicator is left unwrapped and a throttled notification is raised.
        if (StringUtils.isNotBlank( rangeValue ) ) {
            if (rangeValue.equalsIgnoreCase( "MAX" )) indicator = new HighestValueIndicator( indicator, rangeLength );
            else if (rangeValue.equalsIgnoreCase( "MIN" )) indicator = new LowestValueIndicator( indicator, rangeLength );
            else {
                String message = strategyLabel + ": Incorrect range value: " + rangeValue;
                if (LogUtil.cachedLog(strategyLabel, message, 5, log)) { EvmeRoService.addNotification( message ); }
            }

            continueProcess = false;
        }

        Pair<Boolean, Num> dcResult = getDivergenceConvergenceValue( strategyLabel, indicator, new ClosePriceIndicator( indicator.getTimeSeries() ) );

        // A divergence/convergence result overrides everything else; marking returnValue
        // OVERRIDDEN keeps the later steps from replacing that value.
        if (dcResult.getKey()) {
            value = dcResult.getValue();
            returnValue = "OVERRIDDEN";
            continueProcess = false;
        }

        // Indicators that are already percentages are never converted again.
        if (isPercentage && "PERCENTAGE".equalsIgnoreCase( returnValue )) returnValue = "ACTUAL";

        if (!continueProcess && !"OVERRIDDEN".equalsIgnoreCase( returnValue )) {
            value = indicator.getValue( indicator.getTimeSeries().getEndIndex());

            if (!value.isNaN() && !value.isZero()) {
                if ("PERCENTAGE".equalsIgnoreCase( returnValue )) {
                    Num closePrice = indicator.getTimeSeries().getBar( indicator.getTimeSeries().getEndIndex() ).getClosePrice();
                    // Gives how far the close lies from the indicator value in percent, e.g. close
                    // 110 and value 100 gives 10.
                    value = closePrice.dividedBy( value ).minus( PTDoubleNum.valueOf(1) ).multipliedBy( PTDoubleNum.valueOf(100) );
                }
            }
        }

        // A zero result counts as no value, except for range or overridden results, where zero is
        // kept.
        if (!continueProcess && value.isZero() && !"OVERRIDDEN".equalsIgnoreCase( returnValue ) && StringUtils.isBlank( rangeValue )) {  value = NaN.NaN; }

        return new IndicatorHookData( value, indicator, continueProcess );
    }

    public boolean isSignalOnlyExpires( String strategyLabel ) {
        return Util.getStrategyPropertyBoolean(INDICATORS, strategyLabel + "_ONLY_EXPIRES");
    }

    public boolean isLastDCABuySkipEQ( String strategyLabel ) {
        return Util.getStrategyPropertyBoolean(INDICATORS, strategyLabel + "_USE_EQ_PRICE");
    }

    public String getStrategyReturnValue( String strategyLabel ) {
        return Util.getStrategyProperty(INDICATORS, strategyLabel + "_return_value");
    }

    /**
     * US symbols keep a dot as decimal separator whatever the default locale, and up to 16
     * fraction digits are printed without trailing zeros.
     */
    private static DecimalFormat decimalFormatter = new DecimalFormat("0.################", DecimalFormatSymbols.getInstance( Locale.US ));
    /**
     * Fills searchList with PL<level>S<key> values, PL<level>T<key> triggers, PL<level><key>
     * buy-now entries and PL<level> price for levels 1 up to strategyLevel, stopping at the first
     * missing level.
     */
    public ExpressionResult formatPLData( int strategyLevel, Map<Integer, StrategyLevelData> strategyLevelMap, String formula, Map<String, String> searchList ) {

        if (strategyLevelMap != null && strategyLevelMap.size() > 0) {
            for (int i = 1; i <= strategyLevel; i++) {
                StrategyLevelData data = strategyLevelMap.get(i);

                if (data == null) { break; }

                for (String sKey : data.getStrategyValues().keySet()) {
                    // A NaN value that the formula actually references makes the whole result
                    // NOTHING; unreferenced NaN values are still written.
                    if (data.getStrategyValues().get(sKey).isNaN() && formula.contains("PL" + i + "S" + sKey)) { return new ExpressionResult(NOTHING, ""); }
                    searchList.put("PL" + i + "S" + sKey, decimalFormatter.format(data.getStrategyValues().get(sKey)));
                }

                for (String sKey : data.getStrategyTriggers().keySet()) {
                    if (data.getStrategyTriggers().get(sKey).isNaN() && formula.contains("PL" + i + "T" + sKey)) { return new ExpressionResult(NOTHING, ""); }
                    searchList.put("PL" + i + "T" + sKey, decimalFormatter.format(data.getStrategyTriggers().get(sKey)));
                }

                // A missing price is written as 0.
                double fixedValue = 0;
                if (data.getPrice() != null) { fixedValue = DoubleUtil.fixDoubleValue(data.getPrice()); }

                for (String c : data.getBuyNowMap().keySet()) {
                    String s = String.valueOf(c);

                    searchList.put("PL" + i + s, "" + data.getBuyNowMap().get(c));
                }
                searchList.put("PL" + i, decimalFormatter.format(fixedValue));
            }
        }
        return new ExpressionResult(GOOD, "");
    }
}
