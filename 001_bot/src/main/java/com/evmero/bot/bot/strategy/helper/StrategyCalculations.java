package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.StrategyDirection;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.num.Num;

/**
 * Calculates strategy signals from indicator values such as moving averages and their crosses.
 */
@Component
public class StrategyCalculations {
  private static final Logger log = LogManager.getLogger(StrategyCalculations.class);
  private final EvmeRoService evmeRoService;

  /**
   * Static maps outlive any single bean and are shared across threads, hence the concurrent map;
   * each entry pairs a time with a value under a string key.
   */
  private static final Map<String, Pair<LocalDateTime, Double>> lastSomTriggerValue = new ConcurrentHashMap<>();
  private static final Map<String, Pair<LocalDateTime, Double>> lastExternalIndicatorValue = new ConcurrentHashMap<>();

  private static final ExpressionParser parser = new SpelExpressionParser();
  private static DecimalFormat decimalFormatter = new DecimalFormat("0.################",
      DecimalFormatSymbols.getInstance(Locale.US));
  /**
   * Matches single-quoted text non-greedily, so two quoted strings on one line match separately.
   */
  private static final Pattern stringsPattern = Pattern.compile("'.*?'");
  private static final Pattern mathsPattern = Pattern.compile("Math.([^(]*)\\(");
  /**
   * The numeric suffix group is optional, so the bare token matches too, with group two null.
   */
  private static final Pattern ddPeakTCVPattern = Pattern.compile("(MAXDDPEAK)(\\d+)*");
  private static final Pattern ddTroughTCVPattern = Pattern.compile("(MAXDDTROUGH)(\\d+)*");
  private static final Pattern ddDateTCVPattern = Pattern.compile("(MAXDDDATE)(\\d+)*");
  private static final Pattern ddTCVPattern = Pattern.compile("(MAXDDPERCENTAGE)(\\d+)*");
  private static final Pattern levPeakPattern = Pattern.compile("(MAXLEVPEAK)(\\d+)*");
  private static final Pattern levTroughPattern = Pattern.compile("(MAXLEVTROUGH)(\\d+)*");
  private static final Pattern levDatePattern = Pattern.compile("(MAXLEVDATE)(\\d+)*");
  private static final Pattern eqGainPattern = Pattern.compile("(EQGAIN)(\\d+)*");

  @Autowired
  public StrategyCalculations(EvmeRoService evmeRoService) {
    this.evmeRoService = evmeRoService;

    // The pattern allows up to sixteen fraction digits; forcing at least one keeps whole numbers
    // printed as 5.0 rather than 5. Because the formatter is static and shared, every construction
    // sets this again on the same instance.
    decimalFormatter.setMinimumFractionDigits(1);
  }

  public StrategyResult isCombiMABuyPositive(String strategyLabel,
      String currencyPair, Double buyValue,
      double buyValueLimit, boolean useSpread, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset,
      String uniqueCacheCode) {
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, "_slow_indicator", "_fast_indicator");
    // Missing slow or fast indicator settings yield FALSE instead of an error.
    if (!indicators) return StrategyResult.FALSE;

    String slowIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator");
    String fastIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator");

    return isXMABuyPositive(slowIndicator, fastIndicator, strategyLabel,
        currencyPair, buyValue, buyValueLimit, useSpread,
        strategyDataEntity, strategyDirection, isHighBand, lastOffset, uniqueCacheCode);
  }

  public boolean isCombiMASellPositive(TradeStrategyHolder strategyHolder, String currencyPair,
      Double sellValue, Double sellValueLimit, StrategyDataEntity strategyDataEntity,
      TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, int lastOffset,
      String uniqueCacheCode) {
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyHolder.getStrategyLabel(), "_slow_indicator", "_fast_indicator");
    if (!indicators) return false;

    String slowIndicator = Util
        .getStrategyProperty(TradingFile.INDICATORS, strategyHolder.getStrategyLabel() + "_slow_indicator");
    String fastIndicator = Util
        .getStrategyProperty(TradingFile.INDICATORS, strategyHolder.getStrategyLabel() + "_fast_indicator");

    return isXMASellPositive(slowIndicator, fastIndicator, strategyHolder.getStrategyLabel(),
        currencyPair, sellValue, sellValueLimit, strategyHolder.getStrategy() == TradeStrategy.COMBIMASPREAD,
        strategyDataEntity, tradeStrategy, sellStrategyDirection, isHighBand, "_candle_period", "_slow_length",
        "_fast_length", lastOffset, uniqueCacheCode);
  }

  public StrategyResult isCombiMACrossBuyPositive(String strategyLabel, String currencyPair,
      Double buyValue, Double buyValueLimit, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, "_slow_indicator", "_fast_indicator");
    if (!indicators) return StrategyResult.FALSE;

    String slowIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator");
    String fastIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator");

    return isXMACrossBuyPositive(slowIndicator, fastIndicator, strategyLabel,
        currencyPair, buyValue, buyValueLimit, strategyDataEntity, strategyDirection,
        isHighBand, "_candle_period", "_slow_length", "_fast_length", "_cross_candles", lastOffset, uniqueCacheCode);
  }

  public StrategyResult isCombiMACrossSellPositive(String strategyLabel, String currencyPair,
      double sellValue, double sellValueLimit, StrategyDataEntity strategyDataEntity,
      TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, int lastOffset,
      String uniqueCacheCode) {
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, "_slow_indicator", "_fast_indicator");
    if (!indicators) return StrategyResult.FALSE;

    String slowIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator");
    String fastIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator");

    return isXMACrossSellPositive(slowIndicator, fastIndicator, strategyLabel, currencyPair, sellValue,
        sellValueLimit, strategyDataEntity, tradeStrategy, sellStrategyDirection, isHighBand, lastOffset,
        uniqueCacheCode);
  }

  public StrategyResult isXMABuyPositive(TradeStrategy tradeStrategy, String strategyLabel,
      String currencyPair, Double buyValue, double buyValueLimit, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
    // Strips the suffixes so the enum name becomes the moving-average type, used for both slow and
    // fast lines; e.g. a name like EMASPREAD becomes EMA with spread mode on.
    String name = tradeStrategy.name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");

    // Spread mode compares fast to slow average; otherwise price is compared to the lower of the
    // two averages.
    boolean useSpread = tradeStrategy.name().endsWith("SPREAD");

    return isXMABuyPositive(name, name, strategyLabel,
        currencyPair, buyValue, buyValueLimit, useSpread, strategyDataEntity,
        strategyDirection, isHighBand, lastOffset, uniqueCacheCode);
  }

  private StrategyResult isXMABuyPositive(String slowIndicator, String fastIndicator,
      String strategyLabel, String currencyPair, Double buyValue, Double buyValueLimit,
      boolean useSpread, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {

    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_slow_length", "_fast_length");
    if (!indicators) return StrategyResult.FALSE;

    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int xmaSlowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_slow_length");
    int xmaFastLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_fast_length");
    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS,
        strategyLabel + "_only_closed_candles_period", String.valueOf(period));

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, xmaSlowLength,
        offset, lastOffset, candleType, uniqueCacheCode);
    // Without at least slow-length bars the slow average is not meaningful, so no signal is
    // produced.
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < xmaSlowLength) {
      return StrategyResult.FALSE;
    }

    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    // With a different closed-candles period, the main series gets a bar built from the other
    // series, so the source indicator is rebuilt on the changed series before any average is
    // taken.
    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod,
          xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
      sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    }

    Indicator<Num> xmaSlowIndicator = getXMAIndicator(slowIndicator, xmaSlowLength, sourceIndicator);
    Indicator<Num> xmaFastIndicator = getXMAIndicator(fastIndicator, xmaFastLength, sourceIndicator);

    double xmaSlowAvg = xmaSlowIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
    double xmaFastAvg = xmaFastIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
    // Using the lower average makes the price distance the larger of the two possible ones.
    double xmaToUse = Math.min(xmaFastAvg, xmaSlowAvg);

    // Guards the divisions below; a zero average would give an infinite or NaN percentage.
    if (xmaSlowAvg == 0 || xmaFastAvg == 0) {
      return StrategyResult.FALSE;
    }

    double diffPercentage;
    StrategyResult strategyResult;
    if (useSpread) {
      // Fast 102 over slow 100 gives 2.0 percent.
      diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;
      strategyResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue,
          buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);
    } else {
      double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
      // Price 95 against a lower average of 100 gives -5.0 percent.
      diffPercentage = ((currentPrice / xmaToUse) - 1) * 100;
      strategyResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue,
          buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);
    }

    // Checked after isBuyPositive has run, so the result is discarded and the entity keeps its
    // previous current and entry values when the percentage is NaN.
    if (Double.isNaN(diffPercentage)) return StrategyResult.FALSE;

    strategyDataEntity.setCurrentValue(diffPercentage);
    strategyDataEntity.setEntryValue(buyValue);

    return strategyResult;
  }

  public StrategyResult isXMACrossBuyPositive(String slowIndicator, String fastIndicator,
      String strategyLabel, String currencyPair, Double buyValue, Double buyValueLimit,
      StrategyDataEntity strategyDataEntity, StrategyDirection strategyDirection,
      boolean isHighBand, String xmacandle, String xmaslow, String xmafast, String xmacross,
      int lastOffset, String uniqueCacheCode) {
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, xmacandle, xmaslow, xmafast, xmacross);
    if (!indicators) return StrategyResult.FALSE;

    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmacandle);
    int xmaSlowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmaslow);
    int xmaFastLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmafast);
    int xmaCrossCandles = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmacross);
    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS,
        strategyLabel + "_only_closed_candles_period", String.valueOf(period));

    // A zero or negative cross window would make the look-back loop never run; the notification is
    // throttled through cachedLog so the same message is not repeated on every check.
    if (xmaCrossCandles <= 0) {
      String message = "cross candles should be at least 1";
      if (LogUtil.cachedLog("crossCandles", message, 15, log)) {
        EvmeRoService.addNotification(message);
      }
      return StrategyResult.FALSE;
    }

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, xmaSlowLength,
        offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < xmaSlowLength) {
      return StrategyResult.FALSE;
    }

    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod,
          xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
      sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    }

    Indicator<Num> xmaSlowIndicator = getXMAIndicator(slowIndicator, xmaSlowLength, sourceIndicator);
    Indicator<Num> xmaFastIndicator = getXMAIndicator(fastIndicator, xmaFastLength, sourceIndicator);

    double xmaSlowAvg = xmaSlowIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
    double xmaFastAvg = xmaFastIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();

    if (xmaSlowAvg == 0 || xmaFastAvg == 0) {
      return StrategyResult.FALSE;
    }

    double diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;

    // The buy value's sign picks the cross direction searched for, not the sign of the current
    // spread.
    boolean thereWasACross = calculateCross(buyValue, diffPercentage, xmaCrossCandles,
        sourceIndicator.getTimeSeries(), xmaSlowIndicator, xmaFastIndicator);

    StrategyResult spreadResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue,
        buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);

    // The spread passed but no cross happened in the window, so the result is downgraded and the
    // reason recorded on the entity.
    if (!thereWasACross && spreadResult.getBoolean()) {
      spreadResult = StrategyResult.FALSE_CROSS;
      strategyDataEntity.setExtraInfo(spreadResult.name().toLowerCase(Locale.ROOT));
    }

    // A cross happened but the spread check failed outright; only a plain FALSE is relabelled,
    // other non-positive results pass through unchanged.
    if (thereWasACross && spreadResult.equals(StrategyResult.FALSE)) {
      spreadResult = StrategyResult.FALSE_SPREAD;
      strategyDataEntity.setExtraInfo(spreadResult.name().toLowerCase(Locale.ROOT));
    }

    // Unlike the non-cross variant, the values are stored even when the spread is NaN.
    strategyDataEntity.setCurrentValue(diffPercentage);
    strategyDataEntity.setEntryValue(buyValue);

    return spreadResult;
  }

  public StrategyResult isXMACrossBuyPositive(TradeStrategy tradeStrategy, String strategyLabel, String currencyPair,
      Double buyValue, Double buyValueLimit, StrategyDataEntity strategyDataEntity, StrategyDirection strategyDirection,
      boolean isHighBand, int lastOffset, String uniqueCacheCode) {
    String name = tradeStrategy.name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");

    return isXMACrossBuyPositive(name, name, strategyLabel,
        currencyPair, buyValue, buyValueLimit, strategyDataEntity, strategyDirection,
        isHighBand, "_candle_period", "_slow_length", "_fast_length", "_cross_candles", lastOffset, uniqueCacheCode);
  }

  /**
   * Checks whether the fast and slow averages crossed within the last candles, upwards for a
   * non-negative value and downwards for a negative one.
   */
  private boolean calculateCross(double value, double diffPercentage, int totalCrossCandles,
      TimeSeries timeSeries, Indicator<Num> slowXMAIndicator, Indicator<Num> fastXMAIndicator) {
    // Each pass compares today's fast/slow spread against the spread index candles back, so any
    // sign change within the last totalCrossCandles candles counts, not only one on the newest
    // candle. The current spread is passed in and stays fixed across passes.
    for (int index = 1; index <= totalCrossCandles; index++) {
      int slowPrev = timeSeries.getEndIndex() - index;
      int fastPrev = timeSeries.getEndIndex() - index;

      // Stops once the look-back reaches before the first bar; index 0 itself is still checked, so
      // a series shorter than the cross window just ends the search early with no cross.
      if (slowPrev == -1) {
        return false;
      }

      double prevEmaSlowAvg = slowXMAIndicator.getValue(slowPrev).doubleValue();
      double prevEmaFastAvg = fastXMAIndicator.getValue(fastPrev).doubleValue();
      // Same spread formula as the current one; for example fast 101 and slow 100 give 1.0, fast
      // 99 and slow 100 give -1.0.
      double diffPrevPercentage = ((prevEmaFastAvg / prevEmaSlowAvg) - 1) * 100;

      // For a non-negative entry value an upward cross is wanted: now at or above zero and
      // previously below, or now above and previously at zero. Equal zeros on both sides never
      // count, so a flat touch is not a cross.
      if (value >= 0 && ((diffPercentage >= 0 && diffPrevPercentage < 0)
          || (diffPercentage > 0 && diffPrevPercentage <= 0))) {
        return true;
      }

      // Mirror of the upward rule for a negative entry value: a downward cross from positive, or
      // from zero into strictly negative.
      if (value < 0 && ((diffPercentage <= 0 && diffPrevPercentage > 0)
          || (diffPercentage < 0 && diffPrevPercentage >= 0))) {
        return true;
      }
    }

    return false;
  }
}
