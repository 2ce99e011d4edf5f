package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.indicators.CustomKDJIndicator;
import com.evmero.bot.indicators.CustomOnBalanceVolumeIndicator;
import com.evmero.bot.indicators.merged.MergedMACDIndicator;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.MACDIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.adx.ADXIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {

  private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

  private final EvmeRoService evmeRoService;

  private Num getKDJValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length", "_smooth", "_D");
    if (!indicators) {
      return NaN.NaN;
    }
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
    int stochSmooth = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_smooth", "3");
    int stochD = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_D", "3");

    int dFactor = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_d_factor", "2"); // Defaults to 2
    int kFactor = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_k_factor", "3"); // Defaults to 3

    String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "J");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, stochTimeFrame, offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < stochTimeFrame) {
      return NaN.NaN;
    }

    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

    // When a different closed-candle period is configured, the bars of timeSeries are rebuilt from
    // a 250-bar series of that period, and the source indicator is rebuilt because the one above
    // was made from the series before it changed.
    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
      sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    }

    // Raw stochastic %K over stochTimeFrame bars, using bar highs and lows as the range; then
    // smoothed into K, and D is an SMA of the smoothed K.
    StochasticOscillatorKIndicator kkIndicator = new StochasticOscillatorKIndicator(sourceIndicator, stochTimeFrame, new MaxPriceIndicator(timeSeries), new MinPriceIndicator(timeSeries));
    SMAIndicator smoothedK = new SMAIndicator(kkIndicator, stochSmooth);
    Indicator<Num> smoothedD = new SMAIndicator(smoothedK, stochD);

    // J is derived from K and D using the configured factors; K or D alone can be returned instead
    // through _return_value, which is matched case-insensitively.
    Indicator<Num> KDJIndicator = new CustomKDJIndicator(sourceIndicator, kFactor, dFactor, smoothedK, smoothedD);

    if (returnValue.equalsIgnoreCase("K")) {
      KDJIndicator = smoothedK;
    } else if (returnValue.equalsIgnoreCase("D")) {
      KDJIndicator = smoothedD;
    }

    // The hook may replace the indicator or return a value directly; when it stops the process,
    // its value is returned as is.
    IndicatorHookData data = indicatorHook(strategyLabel, KDJIndicator);
    KDJIndicator = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    return KDJIndicator.getValue(KDJIndicator.getTimeSeries().getEndIndex());
  }

  private Num getMACDValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_fast_length", "_slow_length", "_signal");
    if (!indicators) {
      return NaN.NaN;
    }
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int fastLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_fast_length");
    int slowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_slow_length");
    int signal = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_signal", "9");

    String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "HISTOGRAM");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, slowLength, offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < slowLength) {
      return NaN.NaN;
    }

    // fast_length larger than slow_length is rejected; the notification is raised only when the
    // cached log lets this message through.
    if (fastLength > slowLength) {
      final String message = "fast_length cannot be  bigger than slow_length";
      if (LogUtil.cachedLog("macd", message, 1, log)) {
        EvmeRoService.addNotification(message);
      }
      return NaN.NaN;
    }
    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    // Same closed-candle rebuild as in getKDJValue; the source indicator must be recreated after
    // the series changes.
    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
      sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    }

    Indicator<Num> macdIndicator = new MACDIndicator(sourceIndicator, fastLength, slowLength);
    Indicator<Num> emaIndicator = new EMAIndicator(macdIndicator, signal);

    Indicator<Num> mergedMACD = new MergedMACDIndicator(macdIndicator, emaIndicator, returnValue);

    IndicatorHookData data = indicatorHook(strategyLabel, mergedMACD);
    mergedMACD = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    // Reads at the end index of the source series, which is the rebuilt series when closed candles
    // were applied.
    return mergedMACD.getValue(sourceIndicator.getTimeSeries().getEndIndex());
  }

  /**
   * Unlike the other getters, reads the candle settings before checking that the properties are
   * valid; the MACD settings are checked again inside getMACDValue.
   */
  private Num getMACDPercentageValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int slowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_slow_length");
    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_fast_length", "_slow_length", "_signal");
    if (!indicators) {
      return NaN.NaN;
    }

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, slowLength, offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < slowLength) {
      return NaN.NaN;
    }

    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
      sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    }

    // Recomputes MACD through getMACDValue, which reloads the series and re-reads the same
    // properties, so the result follows that method's _return_value (HISTOGRAM by default) and
    // hook, not the source built above.
    Num macd = getMACDValue(strategyLabel, currencyPair, lastOffset, uniqueCacheCode);

    double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
    // Expresses the MACD value as a percentage of the current price: a MACD of 0.5 at a price of
    // 250 gives 0.5 / 250 * 100 = 0.2.
    return macd.dividedBy(PTDoubleNum.valueOf(currentPrice)).multipliedBy(PTDoubleNum.valueOf(100));
  }

  private Num getOBVValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length", "_signal");
    if (!indicators) {
      return NaN.NaN;
    }
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
    int signal = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_signal", "1");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    // Loads at least 500 bars before trimming; the trim below decides the window OBV actually
    // covers.
    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(500, length), offset, lastOffset, candleType, uniqueCacheCode);
    // length must exceed 2 and signal may not exceed length, so the signal offset used below stays
    // inside the trimmed window.
    if (timeSeries.getBarCount() == 0 || length <= 2 || timeSeries.getBarCount() < length || signal > length) {
      return NaN.NaN;
    }

    // Keeps only the last length bars, so OBV accumulates from the start of this window rather
    // than over the whole loaded history.
    timeSeries = timeSeries.getSubSeries(timeSeries.getEndIndex() - length + 1, timeSeries.getEndIndex() + 1);

    // No source indicator is built here; the OBV indicator below is created from the rebuilt
    // series directly.
    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
    }

    Indicator<Num> onBalanceVolumeIndicator = new CustomOnBalanceVolumeIndicator(timeSeries);

    IndicatorHookData data = indicatorHook(strategyLabel, onBalanceVolumeIndicator);
    onBalanceVolumeIndicator = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    // Compares the last OBV value with the one signal bars earlier; signal <= length was checked
    // above, so the index stays inside the trimmed series.
    Num obvSignal = onBalanceVolumeIndicator.getValue(onBalanceVolumeIndicator.getTimeSeries().getEndIndex() - signal);
    Num obvLast = onBalanceVolumeIndicator.getValue(onBalanceVolumeIndicator.getTimeSeries().getEndIndex());

    // Relative change from the earlier OBV point, divided by its absolute value so the sign shows
    // the direction even when OBV is negative: from -200 to -100 gives 100 / 200 = 0.5.
    return obvLast.minus(obvSignal).dividedBy(obvSignal.abs());
  }

  public Num getADXValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int adxLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
    int diLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_di_length");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, adxLength), offset, lastOffset, candleType, uniqueCacheCode);
    // Needs enough bars for both the ADX length and the DI length, or NaN is returned.
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < adxLength || timeSeries.getBarCount() < diLength) {
      return NaN.NaN;
    }

    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
    }

    // ADXIndicator takes the DI length first and then the ADX length.
    Indicator<Num> adxIndicator = new ADXIndicator(timeSeries, diLength, adxLength);

    IndicatorHookData data = indicatorHook(strategyLabel, adxIndicator);
    adxIndicator = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    return adxIndicator.getValue(adxIndicator.getTimeSeries().getEndIndex());
  }

  /**
   * Stores entry, limit and current value on the entity before evaluating; a NaN indicator is
   * stored as 0 and never gives a buy.
   */
  public StrategyResult isBuyPositive(Double indicatorValue, Double buyValue, Double buyValueLimit, StrategyDataEntity strategyDataEntity, StrategyDirection strategyDirection, boolean isHighBand) {
    strategyDataEntity.setEntryValue(buyValue);
    strategyDataEntity.setEntryValueLimit(buyValueLimit);
    strategyDataEntity.setCurrentValue(indicatorValue.isNaN() ? 0d : indicatorValue);
    if (indicatorValue.isNaN()) {
      return StrategyResult.FALSE;
    }

    return enterBuyTrade(indicatorValue, buyValue, buyValueLimit, strategyDirection, isHighBand);
  }

  /**
   * Unlike the Double overload, the entry limit is not written to the entity.
   */
  public StrategyResult isBuyPositive(Num indicatorValue, Double buyValue, Double buyValueLimit, StrategyDataEntity strategyDataEntity, StrategyDirection strategyDirection, boolean isHighBand) {
    strategyDataEntity.setEntryValue(buyValue);
    strategyDataEntity.setCurrentValue(indicatorValue.isNaN() ? 0d : indicatorValue.doubleValue());
    if (indicatorValue.isNaN()) {
      return StrategyResult.FALSE;
    }
    return enterBuyTrade(indicatorValue.doubleValue(), buyValue, buyValueLimit, strategyDirection, isHighBand);
  }

  public boolean isSellPositive(Num indicatorValue, Double sellValue, Double sellValueLimit,
                                TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand) {
    return isSellPositive(indicatorValue.doubleValue(), sellValue, sellValueLimit, tradeStrategy, sellStrategyDirection, isHighBand);
  }

  public boolean isSellPositive(Double indicatorValue, Double sellValue, Double sellValueLimit, TradeStrategy tradeStrategy,
                                StrategyDirection sellStrategyDirection, boolean isHighBand) {
    if (indicatorValue.isNaN()) {
      return false;
    }
    boolean sellNow = false;
    // With both a sell value and a limit set, the value must fall in the half-open range [min,
    // max), whichever order the two are given in; the direction is then ignored.
    if (sellValue != 0d && sellValueLimit != 0d) {
      double minValue = Math.min(sellValue, sellValueLimit);
      double maxValue = Math.max(sellValue, sellValueLimit);
      return (indicatorValue >= minValue && indicatorValue < maxValue);
    }
    // isHighBand reverses the comparison for UP and DOWN.
    switch (sellStrategyDirection) {
      case UP:
        sellNow = (indicatorValue >= sellValue);
        if (isHighBand) {
          sellNow = (indicatorValue <= sellValue);
        }
        break;
      case DOWN:
        sellNow = (indicatorValue <= sellValue);
        if (isHighBand) {
          sellNow = (indicatorValue >= sellValue);
        }
        break;
      // DEFAULT uses the sign of sellValue: zero or positive sells at or above it, negative at or
      // below it. A non-zero limit with a non-negative sellValue cannot reach here unless
      // sellValue is 0, and then no sell is signalled.
      case DEFAULT:
        if (sellValue >= 0 && sellValueLimit == 0d) {
          sellNow = (indicatorValue >= sellValue);
        } else if (sellValue < 0) {
          sellNow = (indicatorValue <= sellValue);
        }
        break;
    }
    return sellNow;
  }

  public StrategyResult enterBuyTrade(double indicatorValue, double buyValue, double buyValueLimit, StrategyDirection strategyDirection, boolean isHighBand) {
    StrategyResult strategyResult = StrategyResult.FALSE;
    // A non-zero limit makes this a range check that includes both ends, unlike the sell check,
    // whose upper bound is excluded.
    if (buyValueLimit != 0d) {
      double minValue = Math.min(buyValue, buyValueLimit);
      double maxValue = Math.max(buyValue, buyValueLimit);
      strategyResult = (indicatorValue >= minValue && indicatorValue <= maxValue)
          ? StrategyResult.TRUE
          : StrategyResult.FALSE;
      return strategyResult;
    }

    // UP and DOWN use strict comparisons, and isHighBand reverses them.
    switch (strategyDirection) {
      case UP:
        strategyResult = (indicatorValue > buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        if (isHighBand) {
          strategyResult = (indicatorValue < buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        }
        break;
      case DOWN:
        strategyResult = (indicatorValue < buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        if (isHighBand) {
          strategyResult = (indicatorValue > buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        }
        break;
      // DEFAULT with a non-negative buyValue buys at or above it; with a negative one, strictly
      // below it.
      case DEFAULT:
        if (buyValue >= 0) {
          strategyResult = (indicatorValue >= buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        } else if (buyValue < 0) {
          strategyResult = (indicatorValue < buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        }
        break;
    }
    return strategyResult;
  }

}
