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
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.indicators.CustomATRIndicator;
import com.evmero.bot.indicators.CustomBandIndicator;
import com.evmero.bot.indicators.CustomDeMarkReversalIndicator;
import com.evmero.bot.indicators.CustomKDJIndicator;
import com.evmero.bot.indicators.CustomMVWAPIndicator;
import com.evmero.bot.indicators.CustomMoneyFlowIndexIndicator;
import com.evmero.bot.indicators.CustomOnBalanceVolumeIndicator;
import com.evmero.bot.indicators.CustomParabolicSarIndicator;
import com.evmero.bot.indicators.CustomSMMAIndicator;
import com.evmero.bot.indicators.CustomSTOCHRIKDIndicator;
import com.evmero.bot.indicators.CustomVWAPIndicator;
import com.evmero.bot.indicators.CustomVWMAIndicator;
import com.evmero.bot.indicators.CustomVolumeOscillatorIndicator;
import com.evmero.bot.indicators.SmoothedRSIIndicator;
import com.evmero.bot.indicators.ciphertwister.CustomCipherTwisterIndicator;
import com.evmero.bot.indicators.merged.MergedMACDIndicator;
import com.evmero.bot.indicators.rangefilter.RangeFilterIndicator;
import com.evmero.bot.indicators.rangefilter.SmoothRangeIndicator;
import com.evmero.bot.indicators.rangefilter.UpDownCondition;
import com.evmero.bot.indicators.squeeze.CustomSqueezeMomentumIndicator;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.GlobalDataHolder;
import com.evmero.bot.models.GlobalStrategyValue;
import com.evmero.bot.models.IndicatorHookData;
import com.evmero.bot.models.StrategyCalculationData;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.models.TrendData;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.models.stats.PnLData;
import com.evmero.bot.models.stats.TCVHistoryData;
import com.evmero.bot.strategyrunner.AbstractBuyStrategyRunner;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.SignalMode;
import com.evmero.bot.utils.constants.SignalType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.Trend;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.Ticker;
import com.litesoftwares.coingecko.CoinGeckoApiClient;
import com.litesoftwares.coingecko.impl.CoinGeckoApiClientImpl;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.expression.Expression;
import org.ta4j.core.Bar;
import org.ta4j.core.BaseBar;
import org.ta4j.core.indicators.CCIIndicator;
import org.ta4j.core.indicators.DoubleEMAIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.HMAIndicator;
import org.ta4j.core.indicators.MACDIndicator;
import org.ta4j.core.indicators.RSIIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.StochasticRSIIndicator;
import org.ta4j.core.indicators.TripleEMAIndicator;
import org.ta4j.core.indicators.WMAIndicator;
import org.ta4j.core.indicators.adx.ADXIndicator;
import org.ta4j.core.indicators.adx.MinusDIIndicator;
import org.ta4j.core.indicators.adx.PlusDIIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandWidthIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.helpers.AmountIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.ConvergenceDivergenceIndicator;
import org.ta4j.core.indicators.helpers.HighestValueIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.indicators.helpers.OpenPriceIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.indicators.helpers.VolumeIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelLowerIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelMiddleIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelUpperIndicator;
import org.ta4j.core.indicators.pivotpoints.DeMarkPivotPointIndicator;
import org.ta4j.core.indicators.pivotpoints.FibonacciReversalIndicator;
import org.ta4j.core.indicators.pivotpoints.PivotPointIndicator;
import org.ta4j.core.indicators.pivotpoints.TimeLevel;
import org.ta4j.core.indicators.statistics.SimpleLinearRegressionIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.num.NaN;
import static com.evmero.bot.utils.constants.ExpressionResultType.GOOD;
import static com.evmero.bot.utils.constants.ExpressionResultType.NOTHING;
import static com.evmero.bot.utils.constants.TradingFile.INDICATORS;

/**
 * Calculates strategy signals from indicator values such as moving averages and their crosses.
 */
@Component
public class StrategyCalculations {
  /**
   * Used both for direct error logging and as the target of the throttled LogUtil.cachedLog calls
   * that gate user notifications.
   */
  private static final Logger log = LogManager.getLogger(StrategyCalculations.class);
  /**
   * Supplies property validation, tickers, price tickers and exchange lookups; it is the only
   * instance state and is set once by the constructor.
   */
  private final EvmeRoService evmeRoService;

  /**
   * Static and shared by every instance. Keys join currency pair, period and length with no
   * separator, so pair "ETH-USD", period 300 and length 288 give "ETH-USD300288"; each value pairs
   * an expiry time with the last SOM trigger percentage. getLastSomTriggerValue hands out this
   * same map.
   */
  private static final Map<String, Pair<LocalDateTime, Double>> lastSomTriggerValue = new ConcurrentHashMap<>();
  /**
   * Same expiry-and-value layout as the SOM cache, keyed by a fixed name; getBTCDominanceValue
   * stores its reading here for one minute, including NaN after a failed fetch.
   */
  private static final Map<String, Pair<LocalDateTime, Double>> lastExternalIndicatorValue = new ConcurrentHashMap<>();

  /**
   * One parser serves every formula evaluation in evaluateDoubleOrBooleanExpression; each call
   * parses a fresh expression from the expanded text.
   */
  private static final ExpressionParser parser = new SpelExpressionParser();
  /**
   * Formats every number substituted into formulas and global data, so its settings decide how
   * values appear in the final expression text.
   */
  private static DecimalFormat decimalFormatter = StaticUtil.sharedDecimalFormat();
  /**
   * Lazy match of single-quoted text, so "'A' + 'B'" yields two matches, 'A' and 'B', rather than
   * one spanning both; used only for NOTE formulas.
   */
  private static final Pattern stringsPattern = Pattern.compile("'.*?'");
  /**
   * Captures a Math call up to and including its opening parenthesis, for example "Math.max(" from
   * "Math.max(SA|SB)"; parseMathFormula swaps each capture for a placeholder so later upper-casing
   * and token replacement leave the method name alone.
   */
  private static final Pattern mathsPattern = Pattern.compile("Math.([^(]*)\\(");
  /**
   * Each drawdown and leverage pattern captures a fixed token followed by an optional number, such
   * as MAXDDPEAK30; getMaxDDData reads the digits as a day window, and NumberUtils.toInt turns a
   * missing number into 0.
   */
  private static final Pattern ddPeakTCVPattern = Pattern.compile("(MAXDDPEAK)(\\d+)*");
  private static final Pattern ddTroughTCVPattern = Pattern.compile("(MAXDDTROUGH)(\\d+)*");
  private static final Pattern ddDateTCVPattern = Pattern.compile("(MAXDDDATE)(\\d+)*");
  private static final Pattern ddTCVPattern = Pattern.compile("(MAXDDPERCENTAGE)(\\d+)*");
  private static final Pattern levPeakPattern = Pattern.compile("(MAXLEVPEAK)(\\d+)*");
  private static final Pattern levTroughPattern = Pattern.compile("(MAXLEVTROUGH)(\\d+)*");
  private static final Pattern levDatePattern = Pattern.compile("(MAXLEVDATE)(\\d+)*");
  /**
   * Matches EQGAIN with an optional number, for example EQGAIN2, which getEQGain resolves against
   * the unsold EQ order bought that many times.
   */
  private static final Pattern eqGainPattern = Pattern.compile("(EQGAIN)(\\d+)*");

  /**
   * Spring injects the service; the constructor also adjusts the static formatter, so every
   * construction touches state shared across instances.
   */
  @Autowired
  public StrategyCalculations(EvmeRoService evmeRoService) {
    this.evmeRoService = evmeRoService;

    // With at least one fraction digit, a whole number such as 5 is written as 5.0 in formulas.
    decimalFormatter.setMinimumFractionDigits(1);
  }

  /**
   * Reads the slow and fast moving-average type names configured for the label and delegates to
   * the private isXMABuyPositive; a missing or invalid name property yields FALSE before any
   * candles load.
   */
  public StrategyResult isCombiMABuyPositive(String strategyLabel,
      String currencyPair, Double buyValue,
      double buyValueLimit, boolean useSpread, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset,
      String uniqueCacheCode) {
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, "_slow_indicator", "_fast_indicator");
    if (!indicators) return StrategyResult.FALSE;

    String slowIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator");
    String fastIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator");

    return isXMABuyPositive(slowIndicator, fastIndicator, strategyLabel,
        currencyPair, buyValue, buyValueLimit, useSpread,
        strategyDataEntity, strategyDirection, isHighBand, lastOffset, uniqueCacheCode);
  }

  /**
   * Spread mode is chosen only when the holder's strategy is COMBIMASPREAD; otherwise the current
   * price is compared with the lower average. Property suffixes are passed explicitly so the
   * shared sell method reads the standard candle period and length keys.
   */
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

  /**
   * Same property lookup as isCombiMABuyPositive, then hands the standard suffix names, including
   * _cross_candles, to the cross calculation.
   */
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

  /**
   * Reads the two average types and delegates to the private cross-sell check, which always uses
   * the standard property suffixes.
   */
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

  /**
   * Derives one average type for both slow and fast lines by removing the words LINE, GAIN, SPREAD
   * and CROSS from the strategy name, so EMASPREAD becomes EMA with spread mode on, and SMAGAIN
   * becomes SMA with spread mode off.
   */
  public StrategyResult isXMABuyPositive(TradeStrategy tradeStrategy, String strategyLabel,
      String currencyPair, Double buyValue, double buyValueLimit, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
    String name = tradeStrategy.name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");

    boolean useSpread = tradeStrategy.name().endsWith("SPREAD");

    return isXMABuyPositive(name, name, strategyLabel,
        currencyPair, buyValue, buyValueLimit, useSpread, strategyDataEntity,
        strategyDirection, isHighBand, lastOffset, uniqueCacheCode);
  }

  /**
   * Computes either the spread between a fast and a slow average or the distance of the current
   * price from the lower of the two, both in percent, and judges it through isBuyPositive. On
   * success the percentage and entry value are written to the entity.
   */
  private StrategyResult isXMABuyPositive(String slowIndicator, String fastIndicator,
      String strategyLabel, String currencyPair, Double buyValue, Double buyValueLimit,
      boolean useSpread, StrategyDataEntity strategyDataEntity,
      StrategyDirection strategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {

    // Checked here because both public paths land in this method, including the TradeStrategy
    // overload, which reads no indicator-name properties.
    boolean indicators = evmeRoService
        .isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_slow_length", "_fast_length");
    if (!indicators) return StrategyResult.FALSE;

    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int xmaSlowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_slow_length");
    int xmaFastLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_fast_length");
    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    // Defaults to the main candle period, which makes the merge condition below false unless a
    // different finer period is configured.
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS,
        strategyLabel + "_only_closed_candles_period", String.valueOf(period));

    // The slow length is passed as the number of candles needed, and the check below rejects a
    // series shorter than that.
    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, xmaSlowLength,
        offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < xmaSlowLength) {
      return StrategyResult.FALSE;
    }

    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    // In closed-candle mode with a different finer period, a bar assembled from the finer candles
    // is appended to the main series, and the source indicator is created again over the extended
    // series so its readings include that bar.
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
    // The lower of the two averages is the reference for non-spread mode. Example: fast 101, slow
    // 100 and price 102 give (102 / 100 - 1) * 100 = 2.
    double xmaToUse = Math.min(xmaFastAvg, xmaSlowAvg);

    // A zero average would make the divisions below meaningless, so it counts as no signal.
    if (xmaSlowAvg == 0 || xmaFastAvg == 0) {
      return StrategyResult.FALSE;
    }

    double diffPercentage;
    StrategyResult strategyResult;
    if (useSpread) {
      // Example: fast 101 and slow 100 give (101 / 100 - 1) * 100 = 1 percent; a negative value
      // means the fast line is below the slow one.
      diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;
      strategyResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue,
          buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);
    } else {
      double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
      diffPercentage = ((currentPrice / xmaToUse) - 1) * 100;
      strategyResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue,
          buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);
    }

    // isBuyPositive has already stored 0 as the current value for a NaN input; returning here
    // skips the overwrite below.
    if (Double.isNaN(diffPercentage)) return StrategyResult.FALSE;

    strategyDataEntity.setCurrentValue(diffPercentage);
    strategyDataEntity.setEntryValue(buyValue);

    return strategyResult;
  }

  /**
   * Property suffixes are parameters so callers can point at differently named keys. The result
   * combines two tests: whether the fast and slow lines crossed within the configured candles, and
   * whether the spread passes the buy threshold; each can fail alone and is reported with its own
   * result.
   */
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

    // A window of zero candles could never see a cross, so the label is rejected and a
    // notification is raised, throttled under the key crossCandles.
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

    // The spread in percent at the last bar; calculateCross compares its sign with the spread at
    // earlier bars.
    double diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;

    // The sign of buyValue picks the direction: non-negative looks for an upward cross, negative
    // for a downward one.
    boolean thereWasACross = calculateCross(buyValue, diffPercentage, xmaCrossCandles,
        sourceIndicator.getTimeSeries(), xmaSlowIndicator, xmaFastIndicator);

    StrategyResult spreadResult = isBuyPositive(PTDoubleNum.valueOf(diffPercentage), buyValue,
        buyValueLimit, strategyDataEntity, strategyDirection, isHighBand);

    // A passing threshold without a recent cross becomes FALSE_CROSS, and the lower-case result
    // name is stored as extra info for display.
    if (!thereWasACross && spreadResult.getBoolean()) {
      spreadResult = StrategyResult.FALSE_CROSS;
      strategyDataEntity.setExtraInfo(spreadResult.name().toLowerCase(Locale.ROOT));
    }

    // Only a plain FALSE is turned into FALSE_SPREAD; other non-true results from isBuyPositive
    // pass through unchanged. With both tests passing, the TRUE from isBuyPositive is returned as
    // is.
    if (thereWasACross && spreadResult.equals(StrategyResult.FALSE)) {
      spreadResult = StrategyResult.FALSE_SPREAD;
      strategyDataEntity.setExtraInfo(spreadResult.name().toLowerCase(Locale.ROOT));
    }

    strategyDataEntity.setCurrentValue(diffPercentage);
    strategyDataEntity.setEntryValue(buyValue);

    return spreadResult;
  }

  /**
   * Uses one average type for both lines, derived from the strategy name by removing LINE, GAIN,
   * SPREAD and CROSS, together with the standard property suffixes.
   */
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
    // Each step compares the current spread with the spread index candles back, so a sign change
    // anywhere in the window counts. Example: window 3, current spread 0.3, and earlier spreads
    // 0.2, 0.1 and -0.4 at one, two and three bars back; the first two do not match, the third
    // does, so the result is true.
    for (int index = 1; index <= totalCrossCandles; index++) {
      // Both lines are read at the same earlier bar; the two variables always hold the same index.
      int slowPrev = timeSeries.getEndIndex() - index;
      int fastPrev = timeSeries.getEndIndex() - index;

      // The index drops by one per step, so -1 is the first position before the start of the
      // series; reaching it ends the search with no cross.
      if (slowPrev == -1) {
        return false;
      }

      double prevEmaSlowAvg = slowXMAIndicator.getValue(slowPrev).doubleValue();
      double prevEmaFastAvg = fastXMAIndicator.getValue(fastPrev).doubleValue();
      // Same percentage formula as the current spread, so signs are comparable across bars.
      double diffPrevPercentage = ((prevEmaFastAvg / prevEmaSlowAvg) - 1) * 100;

      // Upward case: the spread is now at or above zero and was below it, or is now above zero and
      // was at or below it. A spread that stays exactly zero does not count.
      if (value >= 0 && ((diffPercentage >= 0 && diffPrevPercentage < 0)
          || (diffPercentage > 0 && diffPrevPercentage <= 0))) {
        return true;
      }

      // Downward mirror for a negative threshold: the spread is now at or below zero after being
      // above, or below zero after being at or above.
      if (value < 0 && ((diffPercentage <= 0 && diffPrevPercentage > 0)
          || (diffPercentage < 0 && diffPrevPercentage >= 0))) {
        return true;
      }
    }

    return false;
  }

    /**
     * Central dispatcher from a strategy type to its value method, each result wrapped in
     * StrategyCalculationData. lastOffset shifts the candles read, which the cross strategies use
     * to get the previous value, and entryValue is read only by the cross strategies as their
     * threshold.
     */
    public StrategyCalculationData getTradeStrategyValue(TradeStrategyHolder tradeStrategyHolder, String currencyPair,
                                                         Ticker ticker, int lastOffset, double entryValue, String uniqueCacheCode) {

        switch (tradeStrategyHolder.getStrategy()) {


            // Most cases pass the label, pair, offset and cache code straight to a private value
            // method and wrap its Num.
            case RSI:
                return new StrategyCalculationData(getRSIValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MFI:
                return new StrategyCalculationData(getMFIValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case STOCHRSIK:
                return new StrategyCalculationData(getTVStochRSIKValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case STOCHRSID:
                return new StrategyCalculationData(getTVStochRSIDValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case STOCH:
                // STOCH returns the D line of the classic stochastic.
                return new StrategyCalculationData(getStochValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MACD:
                return new StrategyCalculationData(getMACDValue(tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            case MACDPERCENTAGE:
                // MACDPERCENTAGE recomputes the MACD in full and divides it by the current price.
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
            case FIXEDPRICE:
                // Only the ticker is needed; no candles are loaded.
                return new StrategyCalculationData(getFixedPriceValue(tradeStrategyHolder.getStrategyLabel(), ticker));
            // Low and high variants share one method, which reads the strategy from the holder to
            // pick the band and may set the holder's high-band flag.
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
                // Ignores the pair; the value is a market-wide percentage cached for one minute.
                return new StrategyCalculationData(getBTCDominanceValue());
            case FUNDINGRATE:
                // The funding rate is turned into a percentage, so 0.0001 becomes 0.01; a missing
                // or exactly zero rate gives NaN.
                return ticker.getFundingRate() != null && ticker.getFundingRate().doubleValue() != 0 ?
                    new StrategyCalculationData(PTDoubleNum.valueOf(ticker.getFundingRate().multiply(BigDecimal.valueOf(100)))) :
                    new StrategyCalculationData(NaN.NaN);
            // Every moving-average line strategy maps to the same method; removing LINE from the
            // name leaves the average type, for example WMALINE gives WMA.
            case SMALINE:
            case EMALINE:
            case DEMALINE:
            case HMALINE:
            case TEMALINE:
            case WMALINE:
            case VWMALINE:
            case SMMALINE:
                String indicator = tradeStrategyHolder.getStrategy().name().replace("LINE", "");
                return new StrategyCalculationData(getXMAValue(indicator, tradeStrategyHolder.getStrategyLabel(), currencyPair, lastOffset, uniqueCacheCode));
            // Cross strategies return their own data object, carrying the compared values for
            // display alongside the 1 or 0 result.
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
            default:
                // Any type not listed above gives NaN.
                return new StrategyCalculationData(NaN.NaN);
        }

    }


    /**
     * Follows the common value path: validate properties, load at least 250 candles or the RSI
     * length if larger, optionally append a merged closed-candle bar, build the indicator, run the
     * hook, and read the last bar. NaN is returned when properties are invalid or too few candles
     * exist.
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

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiLength), offset, lastOffset, candleType, uniqueCacheCode);
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < rsiLength) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            // The finer series always asks for 250 candles, regardless of the RSI length.
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }
        // Indicators
        Indicator<Num> rsiIndicator = new SmoothedRSIIndicator(sourceIndicator, rsiLength);

        // Hook
        IndicatorHookData data = indicatorHook(strategyLabel, rsiIndicator);
        // The hook may replace the indicator with a smoothed or range version; when it stops
        // processing, its value is the final answer and the indicator is not read here.
        rsiIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        return rsiIndicator.getValue(rsiIndicator.getTimeSeries().getEndIndex());
    }

    /**
     * Money flow needs high, low, close and volume, so it is built on the whole series and the
     * configured source setting is not consulted.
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

        // The merged bar is appended before the indicator is created, so the reading at the end
        // index covers it.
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
     * Builds bands one ATR times the multiplier either side of the last bar's open. With return
     * value ACTUAL the band price is returned; otherwise the current price's position inside the
     * band in percent, measured from the lower band for LOWATRBAND and from the upper band for
     * HIGHATRBAND.
     */
    private Num getATRBandValue(String strategyLabel, String currencyPair, TradeStrategyHolder tradeStrategyHolder, int lastOffset, String uniqueCacheCode) {

        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");
        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int atrLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        // Without a configured type the average inside the ATR defaults to EMA, and the multiplier
        // defaults to 1.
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

        // Example: ATR 2, multiplier 1 and open 100 give a lower band of 98 and an upper band of
        // 102.
        Num ATRValue = atrIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).multipliedBy(PTDoubleNum.valueOf(Double.valueOf(atrMultiplier)));
        Num openPrice = sourceIndicator.getTimeSeries().getBar(sourceIndicator.getTimeSeries().getEndIndex()).getOpenPrice();
        Num lowATRPrice = openPrice.minus(ATRValue);
        Num highATRPrice = openPrice.plus(ATRValue);

        // ACTUAL returns a price, so the high-band flag is cleared for both variants.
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
            // Position from the bottom of the band: with bands 98 and 102 and a price of 99, (99 -
            // 98) / (102 - 98) * 100 = 25.
            currentValue = PTDoubleNum.valueOf(Double.valueOf(currentPrice)).minus(lowATRPrice).dividedBy(highATRPrice.minus(lowATRPrice)).multipliedBy(PTDoubleNum.valueOf(100));
        } else if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.HIGHATRBAND)) {
            // The high-band flag makes enterBuyTrade and isSellPositive reverse their UP and DOWN
            // comparisons for this strategy.
            tradeStrategyHolder.setHighBand(true);
            // Distance from the top instead: the same price of 99 gives 100 - 25 = 75.
            currentValue = PTDoubleNum.valueOf(100).minus(PTDoubleNum.valueOf(Double.valueOf(currentPrice)).minus(lowATRPrice).dividedBy(highATRPrice.minus(lowATRPrice)).multipliedBy(PTDoubleNum.valueOf(100)));
        }

        // A NaN result, for example from bands of zero width, is reported as 0.
        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }

        return currentValue;
    }

    /**
     * Bollinger bands on the source indicator with the configured length and standard deviation
     * multiple. ACTUAL returns the lower or upper band price; otherwise the band pair is wrapped
     * in CustomBandIndicator and that indicator's reading is returned, with NaN reported as 0.
     */
    private Num getBollingerBandValue(final String label,
                                      final String symbol,
                                      final TradeStrategyHolder tradeStrategyHolder,
                                      final int lastOffset,
                                      final String uniqueCacheCode) {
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

        // Only the band length is requested as the candle count, unlike most other methods here,
        // which ask for at least 250.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(
                symbol,
                period,
                bbLength,
                offset,
                lastOffset,
                candleType,
                uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < bbLength) {
            return NaN.NaN;
        }


        Indicator<Num> sourceIndicator = getSourceIndicator(label, timeSeries);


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

            sourceIndicator = getSourceIndicator(label, timeSeries);
        }

        StandardDeviationIndicator SD = new StandardDeviationIndicator(sourceIndicator, bbLength);

        Indicator<Num> SMA = new SMAIndicator(sourceIndicator, bbLength);
        BollingerBandsMiddleIndicator bbMid = new BollingerBandsMiddleIndicator(SMA);
        Indicator<Num> bbLow = new BollingerBandsLowerIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd));
        Indicator<Num> bbHigh = new BollingerBandsUpperIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd));

        // The last constructor argument selects the side: false for the lower wrapper, true for
        // the upper one. Both wrappers get their own band instances over the same middle line and
        // deviation.
        if (!"ACTUAL".equalsIgnoreCase(returnValue)) {
            bbLow = new CustomBandIndicator(sourceIndicator, new BollingerBandsLowerIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), new BollingerBandsUpperIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), false);
            bbHigh = new CustomBandIndicator(sourceIndicator, new BollingerBandsLowerIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), new BollingerBandsUpperIndicator(bbMid, SD, PTDoubleNum.valueOf(bbStd)), true);
        }

        // Only the indicator that will be reported goes through the hook, with the percentage flag
        // set whenever the return value is not ACTUAL.
        if (tradeStrategyHolder.getStrategy().equals(TradeStrategy.LOWBB)) {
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

        // Both sides are read, but only the one matching the strategy is returned below.
        Num lowBBPrice = bbLow.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num highBBPrice = bbHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());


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
            // The high-band flag is set only in this percentage mode, matching the ATR band
            // method.
            tradeStrategyHolder.setHighBand(true);
            currentValue = bbHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        }

        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }

        return currentValue;
    }

    /**
     * Same structure as the Bollinger method, using Keltner channels: a middle line of the
     * configured length and bands set by the multiplier and an ATR of _atr_length.
     */
    private Num getKeltnerBandValue(final String label,
                                    final String symbol,
                                    final TradeStrategyHolder tradeStrategyHolder,
                                    final int lastOffset,
                                    final String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(label, "_candle_period", "_length", "_atr_length");

        if(!indicators){
            return NaN.NaN;
        }

        final int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_candle_period");
        final int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_length");
        final int atrLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_atr_length");
        final double multiplier = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, label + "_multiplier");
        // A missing _use_ema property is read as false.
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

        // By default the middle line is built from the series itself; with _use_ema it is built
        // from the configured source indicator instead.
        KeltnerChannelMiddleIndicator kcMid = new KeltnerChannelMiddleIndicator(sourceIndicator.getTimeSeries(), length);
        if(useEma){
            kcMid = new KeltnerChannelMiddleIndicator(sourceIndicator, length);
        }
        
        Indicator<Num> kcLow = new KeltnerChannelLowerIndicator(kcMid, multiplier, atrLength);
        Indicator<Num> kcHigh = new KeltnerChannelUpperIndicator(kcMid, multiplier, atrLength);

        if (!"ACTUAL".equalsIgnoreCase(returnValue)) {
            // The wrappers replace the raw bands only outside ACTUAL mode; the flag again selects
            // the upper side.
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
            // As in the other band methods, only the percentage mode of the high channel sets the
            // high-band flag.
            tradeStrategyHolder.setHighBand(true);
            currentValue = kcHigh.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        }

        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }

        return currentValue;
    }

    /**
     * Returns the ATR as a raw value with ACTUAL, or as a percentage of the current source value
     * otherwise. Example: ATR 2 at a price of 100 gives 2.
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
        // The average used inside the ATR defaults to EMA, as in the ATR band method.
        final String atrMAIndicator = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_indicator", "EMA");
        final int offset = getOffset(label);
        CandleType candleType = getCandleType(label);
        final String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, label + "_return_value", "PERCENTAGE");
        final int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, label + "_only_closed_candles_period", String.valueOf(period));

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

        // Built on the series because ATR needs high, low and close; the source indicator only
        // supplies the current price.
        Indicator<Num> atrIndicator = new CustomATRIndicator(atrMAIndicator, timeSeries, atrLength);

        IndicatorHookData data = indicatorHook(label, atrIndicator);

        atrIndicator = data.getIndicator();

        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        if ("ACTUAL".equalsIgnoreCase(returnValue)) {
            return atrIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        } else {
            final double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
            // Percentage of the source value at the last bar: ATR / price * 100.
            return atrIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).dividedBy(PTDoubleNum.valueOf(currentPrice)).multipliedBy(PTDoubleNum.valueOf(100));
        }
    }

    /**
     * Volume-weighted average price over the configured length. ACTUAL returns the average itself;
     * otherwise how far the current source value is above or below it, in percent.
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

        // The averaged price has its own property, _calculation_source, defaulting to HLC3, while
        // _source still decides the current price used for the percentage.
        Indicator<Num> calculationSourceIndicator = getSourceIndicator(label, "_calculation_source", "HLC3", timeSeries);

        // AmountIndicator supplies the per-bar amount that weights each price.
        Indicator<Num> vwapIndicator = new CustomVWAPIndicator(calculationSourceIndicator, new AmountIndicator(timeSeries), length);

        IndicatorHookData data = indicatorHook(label, vwapIndicator);

        vwapIndicator = data.getIndicator();

        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        } else {
            final double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
            // Example: a price of 105 against an average of 100 gives (105 / 100 - 1) * 100 = 5.
            return PTDoubleNum.valueOf(currentPrice).dividedBy(vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex())).minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
        }
    }

	/**
	 * Same as the VWAP method, but the VWAP is averaged again over the same length by
	 * CustomMVWAPIndicator before being compared with the current price.
	 */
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

		Indicator<Num> calculationSourceIndicator = getSourceIndicator(strategyLabel, "_calculation_source", "HLC3",
				timeSeries);
		Indicator<Num> vwapIndicator = new CustomMVWAPIndicator(new CustomVWAPIndicator(calculationSourceIndicator,
				new AmountIndicator(timeSeries), length), length);
		IndicatorHookData data = indicatorHook(strategyLabel, vwapIndicator);
		vwapIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		if (returnValue.equalsIgnoreCase("ACTUAL")) {
			return vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
		}

		double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();

		return PTDoubleNum.valueOf(currentPrice)
				.dividedBy(vwapIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()))
				.minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
	}

	/**
	 * Percentage change of the source value over the last length candles. A label that is
	 * literally CHANGEPERCENTAGE skips property validation and relies on the defaults of 288
	 * candles of period 300.
	 */
	public Num getChangePercentageValue(String strategyLabel, String currencyPair, int lastOffset,
			String uniqueCacheCode) {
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

		// The hook runs on the source itself, so a range or divergence setting replaces the change
		// calculation entirely.
		IndicatorHookData data = indicatorHook(strategyLabel, sourceIndicator);
		sourceIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		OpenPriceIndicator openPriceIndicator = new OpenPriceIndicator(sourceIndicator.getTimeSeries());

		double currentLastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
		// Example: length 3, a value of 110 now and 100 three bars earlier give (110 / 100 - 1) *
		// 100 = 10.
		double previousLastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex() - length).doubleValue();
		// With length 0 the same bar would be compared with itself, so a close source is compared
		// with that bar's open instead. Other sources still give 0 at length 0.
		if (length == 0 && sourceIndicator instanceof ClosePriceIndicator) {
			previousLastPrice = openPriceIndicator.getValue(openPriceIndicator.getTimeSeries().getEndIndex() - length).doubleValue();
		}

		double value = ((currentLastPrice / previousLastPrice) - 1) * 100;
		// -100 only arises when the current value is 0, which is reported as no change.
		value = value == -100 ? 0 : value;

		return PTDoubleNum.valueOf(value);
	}

	/**
	 * Returns the source value at the last bar paired with that bar's end time; no percentage is
	 * computed. NaN with a null time is returned when properties are invalid or fewer than 2
	 * candles are available. Validation requires the _only_closed_candles property to be present.
	 */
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
		TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 2, offset, lastOffset, candleType, uniqueCacheCode);
		if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < 2) {
			return new ImmutablePair<>(NaN.NaN, null);
		}

		Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 2, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
			sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
		}

		// Read from the source at its last bar, which includes any merged bar.
		double lastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();

		// The end time is converted with toLocalDateTime, which keeps the wall-clock time of the
		// bar's own zone.
		return new ImmutablePair<>(PTDoubleNum.valueOf(lastPrice), sourceIndicator.getTimeSeries().getLastBar()
			.getEndTime().toLocalDateTime());
	}

	/**
	 * Bollinger band width from ta4j on the source indicator; the standard deviation multiple
	 * defaults to 2.
	 */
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

		return bollingerBandWidthIndicator
				.getValue(bollingerBandWidthIndicator.getTimeSeries().getEndIndex());
	}

	/**
	 * Highest high of the previous range candles, or of the current candle when range is 0,
	 * returned raw with ACTUAL or as the percentage of the current close above or below it. Range
	 * defaults to 1, meaning the previous candle only.
	 */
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
		// The end index must reach back range bars; a negative range passes this check but selects
		// neither branch below and ends in NaN.
		if (timeSeries.getBarCount() == 0 || timeSeries.getEndIndex() < range) {
			return NaN.NaN;
		}

		// Without a merge this is the main series; with one, it is the finer series, whose last
		// close becomes the current close and whose end index bounds the loop.
		TimeSeries closeCandlesTimeSeries = timeSeries;
		if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
			closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
			createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
		}

		Indicator<Num> highPriceIndicator = new MaxPriceIndicator(timeSeries);
		IndicatorHookData data = indicatorHook(strategyLabel, highPriceIndicator);
		highPriceIndicator = data.getIndicator();
		if (!data.isContinueProcess()) {
			return data.getValue();
		}

		Num value = NaN.NaN;
		if (range >= 1) {
			for (int i = 1; i <= range; i++) {
				// Example: range 3 with highs 10, 12 and 11 on the three previous bars yields 12.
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

		// A zero or NaN high falls through to NaN rather than being divided by.
		if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
			return value;
		} else if (!value.isNaN() && !value.isZero()) {
			// Example: a close of 11.4 against a high of 12 gives (11.4 / 12 - 1) * 100 = -5.
			Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
			return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(
					PTDoubleNum.valueOf(100));
		}

		return NaN.NaN;
	}

	/**
	 * Close of the candle before the last, raw with ACTUAL or as the percentage the current close
	 * stands above or below it. Example: previous close 100 and current close 102 give 2.
	 */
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
		// Two bars are needed because the value is read one bar before the end.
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

		// One bar before the end of the main series, the previous candle.
		Num value = closePriceIndicator.getValue(closePriceIndicator.getTimeSeries().getEndIndex() - 1);
		if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
			return value;
		} else if (!value.isNaN() && !value.isZero()) {
			Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
			return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(
					PTDoubleNum.valueOf(100));
		}

		return NaN.NaN;
	}

	/**
	 * Open of the candle before the last, returned raw or compared with the current close as in
	 * the previous-close method.
	 */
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

		Num value = openPriceIndicator.getValue(openPriceIndicator.getTimeSeries().getEndIndex() - 1);
		if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
			return value;
		} else if (!value.isNaN() && !value.isZero()) {
			Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
			return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(
					PTDoubleNum.valueOf(100));
		}

		return NaN.NaN;
	}

    /**
     * Lowest-low counterpart of getPDHighValue, with the same range default of 1, the same bounds
     * handling, and the same percentage against the current close.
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

        if (timeSeries.getBarCount() == 0 || timeSeries.getEndIndex() < range) {
            return NaN.NaN;
        }

        TimeSeries closeCandlesTimeSeries = timeSeries;
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
        }

        Indicator<Num> minPriceIndicator = new MinPriceIndicator(timeSeries);

        IndicatorHookData data = indicatorHook(strategyLabel, minPriceIndicator);
        minPriceIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // Lowest low over the previous "range" candles, or the current candle's low when range is 0
        Num value = NaN.NaN;
        if (range >= 1) {
            // The loop condition itself stops at the start of the series. Example: range 2 with
            // lows 9 and 8 on the two previous bars yields 8.
            for (int i = 1; i <= range && ((closeCandlesTimeSeries.getEndIndex() - i) >= 0); i++) {
                Num tmpValue = minPriceIndicator.getValue(minPriceIndicator.getTimeSeries().getEndIndex() - i);
                if (value.isNaN() || tmpValue.isLessThan(value)) {
                    value = tmpValue;
                }
            }
        } else if (range == 0) {
            value = minPriceIndicator.getValue(minPriceIndicator.getTimeSeries().getEndIndex());
        }

        if (!value.isNaN() && !value.isZero() && "ACTUAL".equalsIgnoreCase(returnValue)) {
            return value;
        }

        if (value.isNaN() || value.isZero()) {
            return NaN.NaN;
        }

        Num closePrice = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getClosePrice();
        // Example: a close of 8.4 against a low of 8 gives (8.4 / 8 - 1) * 100 = 5.
        return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
    }

    /**
     * Reads one price or volume field of the last candle. ACTUAL returns it; otherwise the current
     * close is compared with it in percent.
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
            // Here the finer series is used directly and no merged bar is built, so the value and
            // close both come from its last candle.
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
            // Unlike getSourceIndicator, an unknown source is not replaced by close; the method
            // returns NaN without a notification.
            default:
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
        // Example: source OPEN at 100 and a close of 101 give 1.
        return closePrice.dividedBy(value).minus(PTDoubleNum.valueOf(1)).multipliedBy(PTDoubleNum.valueOf(100));
    }

    /**
     * Parabolic SAR with the configured start, increment and maximum acceleration; ACTUAL returns
     * the SAR price, otherwise the current price's distance from it in percent.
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
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        // The constructor receives start, then maximum, then increment.
        Indicator<Num> parabolicSarIndicator = new CustomParabolicSarIndicator(sourceIndicator.getTimeSeries(),
                PTDoubleNum.valueOf(start), PTDoubleNum.valueOf(max), PTDoubleNum.valueOf(increment));

        IndicatorHookData data = indicatorHook(strategyLabel, parabolicSarIndicator);
        parabolicSarIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        // Read at the end of the source's series, which includes any merged bar.
        Num value = parabolicSarIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());

        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return value;
        }

        double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
        // Example: a price of 105 with the SAR at 100 gives 5; a price below the SAR gives a
        // negative value.
        double diffPercentage = (currentPrice / value.doubleValue() - 1) * 100;

        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * DeMark reversal level computed from bar-based DeMark pivot points, returned raw or as the
     * percentage distance of the current price.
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

        // The pivot level is matched ignoring case here, and the constant further down is looked
        // up the same way.
        if (Arrays.stream(CustomDeMarkReversalIndicator.DeMarkPivotLevel.values()).noneMatch(e -> e.name().equalsIgnoreCase(pivotLevel))) {
            // The message includes the label so the user can tell which configuration is wrong.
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

        DeMarkPivotPointIndicator demarkPivotPoint = new DeMarkPivotPointIndicator(sourceIndicator.getTimeSeries(), TimeLevel.BARBASED);
        // The earlier check guarantees this case-insensitive lookup finds a constant.
        Indicator<Num> deMarkReversalIndicator = new CustomDeMarkReversalIndicator(demarkPivotPoint, EnumUtils.getEnumIgnoreCase(CustomDeMarkReversalIndicator.DeMarkPivotLevel.class, pivotLevel));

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
     * Standard bar-based pivot point from ta4j, returned raw or as the current price's percentage
     * distance from it.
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
        double diffPercentage = (currentPrice / value.doubleValue() - 1) * 100;

        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * Fibonacci reversal level built on bar-based pivot points, using the configured factor and
     * reversal type; returned raw or as a percentage distance from the current price.
     */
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
        if (timeSeries.getBarCount() == 0) {
            return NaN.NaN;
        }
        // An unknown factor or reversal type raises a notification, throttled through cachedLog,
        // and returns NaN. Names are matched ignoring case, here and in the lookup below.
        if (Arrays.stream(FibonacciReversalIndicator.FibonacciFactor.values()).noneMatch(e -> e.name().equalsIgnoreCase(fibonacciFactor))) {
            String message = strategyLabel + " Invalid Fibonacci Factor: " + fibonacciFactor;
            if (LogUtil.cachedLog("Invalid FibFactor", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return NaN.NaN;
        }
        if (Arrays.stream(FibonacciReversalIndicator.FibReversalTyp.values()).noneMatch(e -> e.name().equalsIgnoreCase(fibonacciReversalType))) {
            String message = strategyLabel + " Invalid Fib Reversal Type: " + fibonacciReversalType;
            if (LogUtil.cachedLog("Invalid FibReversalType", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return NaN.NaN;
        }
        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && (onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period)) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }
        var pivotPointIndicator = new PivotPointIndicator(sourceIndicator.getTimeSeries(), TimeLevel.BARBASED);
        Indicator<Num> fibonacciReversalIndicator = new FibonacciReversalIndicator(pivotPointIndicator, EnumUtils.getEnumIgnoreCase(FibonacciReversalIndicator.FibonacciFactor.class, fibonacciFactor), EnumUtils.getEnumIgnoreCase(FibonacciReversalIndicator.FibReversalTyp.class, fibonacciReversalType));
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
        double diffPercentage = ((currentPrice / value.doubleValue()) - 1) * 100;
        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }
        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * Simple linear regression over the configured length. ACTUAL returns the regression output
     * directly; the slope type is expressed as a percentage of the current price, other types as
     * the current price's percentage distance from the line.
     */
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
        SimpleLinearRegressionIndicator.SimpleLinearRegressionType lineType = SimpleLinearRegressionIndicator.SimpleLinearRegressionType.y;
        try {
            // valueOf matches the constant name exactly, case included; any other name keeps y and
            // raises a throttled notification.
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
        // Example: a slope of 0.5 at a price of 100 gives 0.5.
        if (lineType.equals(SimpleLinearRegressionIndicator.SimpleLinearRegressionType.slope)) {
            diffPercentage = value.dividedBy(PTDoubleNum.valueOf(currentPrice)).multipliedBy(PTDoubleNum.valueOf(100)).doubleValue();
        }
        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }
        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * Range filter over the source. With TREND the result is 1 while the filter is rising, -1
     * while it is falling and 0 otherwise. The default SIGNAL mode returns 1 or -1 only on the bar
     * where the state turns long or short, and 0 otherwise.
     */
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
        // The multiplier is read as a whole number.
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
        // The boolean selects the direction: false builds the up counter, true the down counter; a
        // value above zero means the filter is moving that way.
        var upCondition = new UpDownCondition(rangeFilter, false);
        var downCondition = new UpDownCondition(rangeFilter, true);
        // All three readings are taken at the last bar of the source's series.
        Num filterValue = rangeFilter.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num upConditionValue = upCondition.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num downConditionValue = downCondition.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        if (returnValue.equalsIgnoreCase("TREND")) {
            return upConditionValue.isGreaterThan(timeSeries.numOf(0)) ? timeSeries.numOf(1) : downConditionValue.isGreaterThan(timeSeries.numOf(0)) ? timeSeries.numOf(-1) : timeSeries.numOf(0);
        }
        Num sourceValue = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex());
        Num prevSourceValue = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex() - 1);
        // Long requires the source above the filter while the filter moves up, whether the source
        // rose or fell against the previous bar; short is the mirror. A source equal to its
        // previous value meets neither.
        boolean longCondition1 = sourceValue.isGreaterThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && upConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean longCondition2 = sourceValue.isGreaterThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && upConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean longCondition = longCondition1 || longCondition2;
        boolean shortCondition1 = sourceValue.isLessThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && downConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean shortCondition2 = sourceValue.isLessThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && downConditionValue.isGreaterThan(timeSeries.numOf(0));
        boolean shortCondition = shortCondition1 || shortCondition2;
        // The state history ends with the last bar, so the entry before it is the state one bar
        // earlier.
        List<Integer> prevData = rangeCalculatePrevious(rangeFilter, sourceIndicator);
        // With no earlier state there is nothing to compare, so no signal.
        if (prevData.size() <= 1) {
            return timeSeries.numOf(0);
        }
        // Example: a history ending -1, 1 with a long condition now returns 1; if the earlier
        // entry was already 1, it returns 0.
        return longCondition && prevData.get(prevData.size() - 2) == -1
                ? timeSeries.numOf(1)
                : shortCondition && prevData.get(prevData.size() - 2) == 1
                ? timeSeries.numOf(-1)
                : timeSeries.numOf(0);
    }

    /**
     * Rebuilds the long or short state over at most the last 26 bars, starting from a neutral 0,
     * so getRangeFilterValue can tell whether the state just changed. A bar meeting neither
     * condition keeps the previous state.
     */
    private List<Integer> rangeCalculatePrevious(Indicator<Num> rangeFilter, Indicator<Num> sourceIndicator) {
        List<Integer> prevDataList = new ArrayList<>();
        int prevData = 0;
        prevDataList.add(prevData);
        // Starting 26 bars back bounds the work; the first bar of the window takes its state from
        // the neutral seed rather than from older history.
        for (int index = Math.max(0, sourceIndicator.getTimeSeries().getBarCount() - 26); index < sourceIndicator.getTimeSeries().getBarCount(); index++) {
            UpDownCondition upCondition = new UpDownCondition(rangeFilter, false);
            UpDownCondition downCondition = new UpDownCondition(rangeFilter, true);
            Num filterValue = rangeFilter.getValue(index);
            Num upConditionValue = upCondition.getValue(index);
            Num downConditionValue = downCondition.getValue(index);

            Num sourceValue = sourceIndicator.getValue(index);
            Num prevSourceValue = sourceIndicator.getValue(index - 1);

            boolean longCondition1 = sourceValue.isGreaterThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && upConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            boolean longCondition2 = sourceValue.isGreaterThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && upConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            boolean shortCondition1 = sourceValue.isLessThan(filterValue) && sourceValue.isLessThan(prevSourceValue) && downConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            boolean shortCondition2 = sourceValue.isLessThan(filterValue) && sourceValue.isGreaterThan(prevSourceValue) && downConditionValue.isGreaterThan(PTDoubleNum.valueOf(0));
            // Example: a long bar, then a bar with no condition, then a short bar give entries 1,
            // 1, -1.
            int result = (longCondition1 || longCondition2) ? 1 : (shortCondition1 || shortCondition2) ? -1 : prevData;
            prevDataList.add(result);
            prevData = result;
        }
        return prevDataList;
    }
    /**
     * Optional divergence or convergence check between an indicator and the close. Missing
     * properties are treated as the feature being off and produce (false, NaN) without an error;
     * otherwise the pair is (true, 1 or 0).
     */
    private Pair<Boolean, Num> getDivergenceConvergenceValue(String strategyLabel, Indicator<Num> actualIndicator, Indicator<Num> otherIndicator) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValidhideError(strategyLabel, "_dc_length", "_dc_type", "_dc_strength", "_dc_slope");
        if (!indicators) {
            return new ImmutablePair<>(false, NaN.NaN);
        }
        String type = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_dc_type");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_dc_length");
        double minStrength = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_dc_strength");
        double slope = Util.getStrategyPropertyDouble(TradingFile.INDICATORS, strategyLabel + "_dc_slope");
        // The configured name is looked up among both the normal and the strict types, ignoring
        // case.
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
        // The strict type is evaluated last, so its result wins if a name exists in both sets.
        if (cTypeStrict != null) {
            ConvergenceDivergenceIndicator convergenceDivergenceIndicator = new ConvergenceDivergenceIndicator(actualIndicator, otherIndicator, length, cTypeStrict);
            result = convergenceDivergenceIndicator.getValue(convergenceDivergenceIndicator.getTimeSeries().getEndIndex());
        }
        // A null indicator result becomes NaN; true and false become 1 and 0.
        return new ImmutablePair<>(true, result == null ? NaN.NaN : PTDoubleNum.valueOf(result ? 1:0));
    }

    /**
     * Computes timing for waiting a number of candles, where buyValue is that count. Returns empty
     * when properties are invalid or fewer candles than the count exist.
     */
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
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < buyValue) {
            return Optional.empty();
        }
        TimeSeries closeCandlesTimeSeries = timeSeries;
        if (isOnlyClosedCandles(strategyLabel) && (onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period)) {
            // The finer series only supplies timestamps here; no merged bar is built.
            closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
        }
        long currentOpen = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex() - 1).getEndTime().toEpochSecond();
        long currentTime = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex()).getEndTime().toEpochSecond();
        // Example: the previous candle ended at second 1000, period 300, wait 2 candles, so the
        // next time is 1000 + 600 = 1600. The period stays the main candle period even when the
        // finer series supplies the times.
        long nextTime = closeCandlesTimeSeries.getBar(closeCandlesTimeSeries.getEndIndex() - 1).getEndTime().toEpochSecond() + (period * buyValue);
        return Optional.of(new WaitUntilData(currentOpen, currentTime, nextTime, period, buyValue));
    }

    /**
     * Returns the ask, bid or last price from the ticker, chosen by the _source property ignoring
     * case. Any other source raises a notification throttled per label and yields NaN.
     */
    private Num getFixedPriceValue(String strategyLabel, Ticker ticker) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_source");

        if (!indicators) {
            return NaN.NaN;
        }

        String source = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_source");
        switch (source.toUpperCase(Locale.ROOT)) {
            case "ASK":
                return PTDoubleNum.valueOf(ticker.getLowestAsk());
            case "BID":
                return PTDoubleNum.valueOf(ticker.getHighestBid());
            case "LAST":
                return PTDoubleNum.valueOf(ticker.getLast());
            default:
                String message = strategyLabel + "_source" + " "  + source + " is invalid";
                if (LogUtil.cachedLog(strategyLabel + "_source", message, 5, log)) {
                    EvmeRoService.addNotification(message);
                }
                return NaN.NaN;
        }
    }

    /**
     * Stochastic RSI cross for selling: K is an SMA of stochastic RSI, D an SMA of K, and the
     * value is K minus D in points. TRUE requires both a K and D cross within _cross_candles and a
     * passing sell threshold; failing only one gives FALSE_CROSS or FALSE_SPREAD with matching
     * extra info.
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

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, rsiTimeFrame), offset, lastOffset, candleType, uniqueCacheCode);

        // The series must cover both the RSI and the stochastic lengths.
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

            // D is the slow line and K the fast one. calculateCross measures earlier bars as the
            // ratio K / D - 1, whose sign matches K - D while D is positive, so it can be compared
            // with the current difference.
            boolean thereWasACross = calculateCross(sellValue, diffPercentage, crossCandles, sourceIndicator.getTimeSeries(), smaIndicatorD, smaIndicatorK);

            strategyDataEntity.setCurrentValue(diffPercentage);

            // The threshold test runs after the current value is stored, so the entity shows it
            // even when the result is false.
            boolean result = isSellPositive(PTDoubleNum.valueOf(diffPercentage), sellValue, sellValueLimit, tradeStrategy, sellStrategyDirection, isHighBand);

            if (!thereWasACross && result) {
                strategyDataEntity.setExtraInfo(StrategyResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
                return StrategyResult.FALSE_CROSS;
            } else if (thereWasACross && !result) {
                strategyDataEntity.setExtraInfo(StrategyResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
                return StrategyResult.FALSE_SPREAD;
            }

            // Neither test passing gives plain FALSE.
            return thereWasACross ? StrategyResult.TRUE : StrategyResult.FALSE;
        }

        return StrategyResult.FALSE;
    }

    /**
     * Buy counterpart of the stochastic RSI cross. The threshold is judged through isBuyPositive,
     * which also records the entry value and limit on the entity.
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

            // Results are compared through getBoolean, so any non-true threshold outcome with a
            // cross becomes FALSE_SPREAD.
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
     * Stochastic RSI K line, wrapped in CustomSTOCHRIKDIndicator and passed through the hook. NaN
     * when properties are invalid or the series is shorter than the RSI or stochastic length.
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
            // ta4j's stochastic RSI places each RSI reading within the RSI's own range over the
            // stochastic length.
            Indicator<Num> stochasticRSIIndicator = new StochasticRSIIndicator(rsiIndicator, stochTimeFrame);
            Indicator<Num> smaIndicatorK = new CustomSTOCHRIKDIndicator(new SMAIndicator(stochasticRSIIndicator, stochK));

            IndicatorHookData data = indicatorHook(strategyLabel, smaIndicatorK);
            smaIndicatorK = data.getIndicator();
            if (!data.isContinueProcess()) return data.getValue();

            return smaIndicatorK.getValue(smaIndicatorK.getTimeSeries().getEndIndex());
        }

        return NaN.NaN;
    }

    /**
     * Stochastic RSI D line: the K average averaged again over _D candles, wrapped like the K
     * method and passed through the hook.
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
            Indicator<Num> smaIndicatorD = new CustomSTOCHRIKDIndicator(new SMAIndicator(smaIndicatorK, stochD));

            IndicatorHookData data = indicatorHook(strategyLabel, smaIndicatorD);
            smaIndicatorD = data.getIndicator();
            if (!data.isContinueProcess()) return data.getValue();

            return smaIndicatorD.getValue(smaIndicatorD.getTimeSeries().getEndIndex());
        }

        return NaN.NaN;
    }

    /**
     * Classic stochastic: raw K over the length using highs and lows of the series, smoothed by an
     * SMA, then averaged again into D, which is what is returned.
     */
    private Num getStochValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length");

        if (!indicators) {
            return NaN.NaN;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int stochTimeFrame = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        // The -1 default marks K as unset; the smoothing and D lengths each default to 3.
        int stochK = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_K", "-1");
        int stochSmooth = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_smooth", "3");
        int stochD = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_D", "3");

        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        // Only the stochastic length is requested as the candle count.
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

            // High and low come from the main series, so the configured source only changes the
            // price compared against them.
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

  /**
   * KDJ built from a smoothed stochastic K and its D average. The default J comes from
   * CustomKDJIndicator with the K and D factors; a return value of K or D returns those lines
   * instead, and any other value falls back to J.
   */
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

    // Unlike the other methods, the default return value here is J.
    String returnValue = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value", "J");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, stochTimeFrame, offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < stochTimeFrame) {
      return NaN.NaN;
    }

    Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
      sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
    }

    StochasticOscillatorKIndicator kkIndicator = new StochasticOscillatorKIndicator(sourceIndicator, stochTimeFrame, new MaxPriceIndicator(timeSeries), new MinPriceIndicator(timeSeries));
    SMAIndicator smoothedK = new SMAIndicator(kkIndicator, stochSmooth);
    Indicator<Num> smoothedD = new SMAIndicator(smoothedK, stochD);

    Indicator<Num> KDJIndicator = new CustomKDJIndicator(sourceIndicator, kFactor, dFactor, smoothedK, smoothedD);

    if (returnValue.equalsIgnoreCase("K")) {
      KDJIndicator = smoothedK;
    } else if (returnValue.equalsIgnoreCase("D")) {
      KDJIndicator = smoothedD;
    }

    IndicatorHookData data = indicatorHook(strategyLabel, KDJIndicator);
    KDJIndicator = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    return KDJIndicator.getValue(KDJIndicator.getTimeSeries().getEndIndex());
  }

  /**
   * MACD line from the fast and slow lengths and its EMA signal line of _signal candles, default
   * 9; MergedMACDIndicator picks the line named by the return value, HISTOGRAM by default.
   */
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

    // The check runs after the series is loaded, and its notification is throttled under the key
    // macd.
    if (fastLength > slowLength) {
      final String message = "fast_length cannot be  bigger than slow_length";
      if (LogUtil.cachedLog("macd", message, 1, log)) {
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

    // ta4j's MACD is the fast EMA minus the slow EMA of the source.
    Indicator<Num> macdIndicator = new MACDIndicator(sourceIndicator, fastLength, slowLength);
    Indicator<Num> emaIndicator = new EMAIndicator(macdIndicator, signal);

    Indicator<Num> mergedMACD = new MergedMACDIndicator(macdIndicator, emaIndicator, returnValue);

    IndicatorHookData data = indicatorHook(strategyLabel, mergedMACD);
    mergedMACD = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    return mergedMACD.getValue(sourceIndicator.getTimeSeries().getEndIndex());
  }

  /**
   * MACD as a percentage of the current price: getMACDValue computes the MACD on its own series,
   * hook included, and this method loads candles only to find the current price. Example: MACD 0.5
   * at a price of 100 gives 0.5.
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

    // This call loads the candles again and re-reads every property.
    Num macd = getMACDValue(strategyLabel, currencyPair, lastOffset, uniqueCacheCode);

    double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
    return macd.dividedBy(PTDoubleNum.valueOf(currentPrice)).multipliedBy(PTDoubleNum.valueOf(100));
  }

  /**
   * Relative change of on-balance volume over signal candles, measured within a window of the last
   * length candles. NaN when properties are invalid, the length is 2 or less, too few candles
   * exist, or signal exceeds length.
   */
  private Num getOBVValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_length", "_signal");
    if (!indicators) {
      return NaN.NaN;
    }
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
    // Defaults to comparing with the previous bar.
    int signal = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_signal", "1");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    // At least 500 candles are requested so that a long window can still be cut from the end.
    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(500, length), offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || length <= 2 || timeSeries.getBarCount() < length || signal > length) {
      return NaN.NaN;
    }

    // Example: end index 499 and length 20 give bars 480 to 499, since the upper bound is
    // exclusive; accumulation then starts at bar 480 instead of the start of history.
    timeSeries = timeSeries.getSubSeries(timeSeries.getEndIndex() - length + 1, timeSeries.getEndIndex() + 1);

    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      // The merged bar is appended to the cut window, so it becomes its last bar.
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
    }

    Indicator<Num> onBalanceVolumeIndicator = new CustomOnBalanceVolumeIndicator(timeSeries);

    IndicatorHookData data = indicatorHook(strategyLabel, onBalanceVolumeIndicator);
    onBalanceVolumeIndicator = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    Num obvSignal = onBalanceVolumeIndicator.getValue(onBalanceVolumeIndicator.getTimeSeries().getEndIndex() - signal);
    Num obvLast = onBalanceVolumeIndicator.getValue(onBalanceVolumeIndicator.getTimeSeries().getEndIndex());

    // Example: OBV of -200 signal bars back and -100 now give (-100 - -200) / 200 = 0.5; the
    // absolute value keeps the sign tied to the direction of change.
    return obvLast.minus(obvSignal).dividedBy(obvSignal.abs());
  }

  /**
   * ADX from ta4j with separate DI and ADX lengths. No property validation is made before the
   * lengths are read.
   */
  public Num getADXValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
    int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
    int adxLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
    int diLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_di_length");

    int offset = getOffset(strategyLabel);
    CandleType candleType = getCandleType(strategyLabel);
    int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period)); // Defaults to period (no modification)

    TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, adxLength), offset, lastOffset, candleType, uniqueCacheCode);
    if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < adxLength || timeSeries.getBarCount() < diLength) {
      return NaN.NaN;
    }

    if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
      TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
      createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
    }

    // The DI length comes first in the constructor, then the ADX length.
    Indicator<Num> adxIndicator = new ADXIndicator(timeSeries, diLength, adxLength);

    IndicatorHookData data = indicatorHook(strategyLabel, adxIndicator);
    adxIndicator = data.getIndicator();
    if (!data.isContinueProcess()) {
      return data.getValue();
    }

    return adxIndicator.getValue(adxIndicator.getTimeSeries().getEndIndex());
  }

  /**
   * Records the entry value, limit and current value on the entity first, with NaN stored as 0, so
   * the display is filled even when the result is FALSE. A NaN reading is never a buy.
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
   * Num version; it writes the entry value and current value but leaves the entry limit untouched.
   */
  public StrategyResult isBuyPositive(Num indicatorValue, Double buyValue, Double buyValueLimit, StrategyDataEntity strategyDataEntity, StrategyDirection strategyDirection, boolean isHighBand) {
    strategyDataEntity.setEntryValue(buyValue);
    strategyDataEntity.setCurrentValue(indicatorValue.isNaN() ? 0d : indicatorValue.doubleValue());
    if (indicatorValue.isNaN()) {
      return StrategyResult.FALSE;
    }
    return enterBuyTrade(indicatorValue.doubleValue(), buyValue, buyValueLimit, strategyDirection, isHighBand);
  }

  /**
   * Converts to double and delegates; NaN handling happens in the double version.
   */
  public boolean isSellPositive(Num indicatorValue, Double sellValue, Double sellValueLimit,
                                TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand) {
    return isSellPositive(indicatorValue.doubleValue(), sellValue, sellValueLimit, tradeStrategy, sellStrategyDirection, isHighBand);
  }

  /**
   * Decides a sell. When both the sell value and the limit are non-zero, the reading must lie
   * between them, lower end included and upper end excluded: with 2 and 5, 4.9 sells and 5 does
   * not. Otherwise the direction decides, and the high-band flag reverses UP and DOWN.
   */
  public boolean isSellPositive(Double indicatorValue, Double sellValue, Double sellValueLimit, TradeStrategy tradeStrategy,
                                StrategyDirection sellStrategyDirection, boolean isHighBand) {
    if (indicatorValue.isNaN()) {
      return false;
    }
    boolean sellNow = false;
    if (sellValue != 0d && sellValueLimit != 0d) {
      double minValue = Math.min(sellValue, sellValueLimit);
      double maxValue = Math.max(sellValue, sellValueLimit);
      return (indicatorValue >= minValue && indicatorValue < maxValue);
    }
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
      case DEFAULT:
        // DEFAULT sells at or above a non-negative value when no limit is set, and at or below a
        // negative value. A zero sell value with a non-zero limit picks neither branch and returns
        // false.
        if (sellValue >= 0 && sellValueLimit == 0d) {
          sellNow = (indicatorValue >= sellValue);
        } else if (sellValue < 0) {
          sellNow = (indicatorValue <= sellValue);
        }
        break;
    }
    return sellNow;
  }

  /**
   * Decides a buy. A non-zero limit makes a band including both ends, whatever the direction: with
   * 2 and 5, both 2 and 5 buy. Without a limit, UP buys strictly above the value and DOWN strictly
   * below, reversed by the high-band flag.
   */
  public StrategyResult enterBuyTrade(double indicatorValue, double buyValue, double buyValueLimit, StrategyDirection strategyDirection, boolean isHighBand) {
    StrategyResult strategyResult = StrategyResult.FALSE;
    if (buyValueLimit != 0d) {
      double minValue = Math.min(buyValue, buyValueLimit);
      double maxValue = Math.max(buyValue, buyValueLimit);
      strategyResult = (indicatorValue >= minValue && indicatorValue <= maxValue)
          ? StrategyResult.TRUE
          : StrategyResult.FALSE;
      return strategyResult;
    }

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
      case DEFAULT:
        // DEFAULT buys at or above a non-negative value and strictly below a negative one.
        // Example: with -2, a reading of -3 buys and -2 does not.
        if (buyValue >= 0) {
          strategyResult = (indicatorValue >= buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        } else if (buyValue < 0) {
          strategyResult = (indicatorValue < buyValue) ? StrategyResult.TRUE : StrategyResult.FALSE;
        }
        break;
    }
    return strategyResult;
  }

    /**
     * Sell counterpart of the private isXMABuyPositive: the spread between fast and slow averages,
     * or the current price against the lower average, in percent. Averages are used as read; only
     * a NaN percentage ends in false.
     */
    public boolean isXMASellPositive(String slowIndicator, String fastIndicator, String strategyLabel, String currencyPair, Double sellValue, Double sellValueLimit, boolean useSpread, StrategyDataEntity strategyDataEntity, TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, String xmacandle, String xmaslow, String xmafast, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, xmacandle, xmaslow, xmafast);
        if (!indicators) {
            return false;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmacandle);
        int xmaSlowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmaslow);
        int xmaFastLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + xmafast);
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < xmaSlowLength) {
            return false;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> xmaSlowIndicator = getXMAIndicator(slowIndicator, xmaSlowLength, sourceIndicator);
        Indicator<Num> xmaFastIndicator = getXMAIndicator(fastIndicator, xmaFastLength, sourceIndicator);

        double xmaSlowAvg = xmaSlowIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        double xmaFastAvg = xmaFastIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        // Example: averages of 100 and 101 with a price of 98 give (98 / 100 - 1) * 100 = -2.
        double xmaToUse = Math.min(xmaSlowAvg, xmaFastAvg);

        double diffPercentage;
        if (useSpread) {
            diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;
        } else {
            double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
            diffPercentage = ((currentPrice / xmaToUse) - 1) * 100;
        }

        if (Double.isNaN(diffPercentage)) {
            return false;
        }
        strategyDataEntity.setCurrentValue(diffPercentage);
        return isSellPositive(PTDoubleNum.valueOf(Double.valueOf(diffPercentage)), sellValue, sellValueLimit, tradeStrategy, sellStrategyDirection, isHighBand);

    }

    /**
     * Uses one average type for both lines, taken from the holder's strategy name with LINE, GAIN,
     * SPREAD and CROSS removed; spread mode applies when the name ends in SPREAD.
     */
    public boolean isXMASellPositive(TradeStrategyHolder strategyHolder, String currencyPair, Double sellValue, Double sellValueLimit, StrategyDataEntity strategyDataEntity, TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
        String name = strategyHolder.getStrategy().name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");
        return isXMASellPositive(name, name, strategyHolder.getStrategyLabel(), currencyPair, sellValue, sellValueLimit, strategyHolder.getStrategy().name().endsWith("SPREAD"), strategyDataEntity, tradeStrategy, sellStrategyDirection, isHighBand, "_candle_period", "_slow_length", "_fast_length", lastOffset, uniqueCacheCode);
    }

    /**
     * Sell counterpart of the cross check with the standard property suffixes. TRUE needs both a
     * cross within the window and a passing sell threshold; one failing gives FALSE_CROSS or
     * FALSE_SPREAD.
     */
    private StrategyResult isXMACrossSellPositive(String slowIndicator, String fastIndicator, String strategyLabel, String currencyPair, double sellValue, double sellValueLimit, StrategyDataEntity strategyDataEntity, TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
        if (!indicators) {
            return StrategyResult.FALSE;
        }

        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int xmaSlowLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_slow_length");
        int xmaFastLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_fast_length");
        int xmaCrossCandles = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_cross_candles");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));

        if (xmaCrossCandles <= 0) {
            String message = "cross candles should be at least 1";
            if (LogUtil.cachedLog("crossCandles", message, 15, log)) {
                EvmeRoService.addNotification(message);
            }

            return StrategyResult.FALSE;
        }

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < xmaSlowLength) {
            return StrategyResult.FALSE;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> xmaSlowIndicator = getXMAIndicator(slowIndicator, xmaSlowLength, sourceIndicator);
        Indicator<Num> xmaFastIndicator = getXMAIndicator(fastIndicator, xmaFastLength, sourceIndicator);

        double xmaSlowAvg = xmaSlowIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        double xmaFastAvg = xmaFastIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        double diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;

        // The sign of sellValue selects the cross direction, as it does for buys.
        boolean thereWasACross = calculateCross(sellValue, diffPercentage, xmaCrossCandles, sourceIndicator.getTimeSeries(), xmaSlowIndicator, xmaFastIndicator);
        strategyDataEntity.setCurrentValue(diffPercentage);
        boolean result = isSellPositive(PTDoubleNum.valueOf(Double.valueOf(diffPercentage)), Double.valueOf(sellValue), Double.valueOf(sellValueLimit), tradeStrategy, sellStrategyDirection, isHighBand);
        if (!thereWasACross && result) {
            strategyDataEntity.setExtraInfo(StrategyResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
            return StrategyResult.FALSE_CROSS;
        } else if (thereWasACross && !result) {
            strategyDataEntity.setExtraInfo(StrategyResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
            return StrategyResult.FALSE_SPREAD;
        }

        return thereWasACross ? StrategyResult.TRUE : StrategyResult.FALSE;
    }

    /**
     * Derives one average type from the strategy name and delegates; this overload takes the
     * direction arguments before the label.
     */
    public StrategyResult isXMACrossSellPositive(TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, String strategyLabel, String currencyPair, double sellValue, double sellValueLimit, StrategyDataEntity strategyDataEntity, int lastOffset, String uniqueCacheCode) {
        String name = tradeStrategy.name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");
        return isXMACrossSellPositive(name, name, strategyLabel, currencyPair, sellValue, sellValueLimit, strategyDataEntity, tradeStrategy, sellStrategyDirection, isHighBand, lastOffset, uniqueCacheCode);
    }

    /**
     * Reads the pair from _currency_pair, falling back to StaticUtil.defaultFiatCurrency, and
     * evaluates at the latest candles.
     */
    public TrendData getADXBasedTrend(String strategyLabel, double threshold, String uniqueCacheCode) {
        String currencyPair = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_currency_pair", StaticUtil.defaultFiatCurrency);
        return getADXBasedTrend(currencyPair, strategyLabel, threshold, 0, uniqueCacheCode);
    }

    /**
     * Classifies the trend with ADX and the directional indicators: above the threshold it is BULL
     * when +DI leads and BEAR when -DI leads. Below the threshold, or with equal DI values, it
     * stays NORMAL; too few candles give UNKNOWN. No property validation is made.
     */
    public TrendData getADXBasedTrend(String currencyPair, String strategyLabel, double threshold, int lastOffset, String uniqueCacheCode) {
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int adxLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        int diLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_di_length");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, adxLength), offset, lastOffset, candleType, uniqueCacheCode);

        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < adxLength || timeSeries.getBarCount() < diLength) {
            return new TrendData(Trend.UNKNOWN);
        }

        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
        }

        PlusDIIndicator plusDIIndicator = new PlusDIIndicator(timeSeries, diLength);
        Num plusValue = plusDIIndicator.getValue(plusDIIndicator.getTimeSeries().getEndIndex());

        MinusDIIndicator minusDIIndicator = new MinusDIIndicator(timeSeries, diLength);
        Num minusValue = minusDIIndicator.getValue(minusDIIndicator.getTimeSeries().getEndIndex());

        ADXIndicator adxIndicator = new ADXIndicator(timeSeries, diLength, adxLength);
        Num value = adxIndicator.getValue(adxIndicator.getTimeSeries().getEndIndex());

        Trend adxTrend = Trend.NORMAL;
        // Example: threshold 25, ADX 30, +DI 28 and -DI 15 give BULL; ADX 20 gives NORMAL whatever
        // the DI values.
        if (value.doubleValue() > threshold && plusValue.isGreaterThan(minusValue)) {
            adxTrend = Trend.BULL;
        } else if (value.doubleValue() > threshold && minusValue.isGreaterThan(plusValue)) {
            adxTrend = Trend.BEAR;
        }

        // Summary text for display, always formatted with a dot decimal separator.
        String values = String.format(Locale.US, "A:%.2f -- -DI:%.2f -- +DI:%.2f -- TH: %.2f", value.doubleValue(), minusValue.doubleValue(), plusValue.doubleValue(), threshold);
        return new TrendData(adxTrend, values);
    }

    /**
     * Uses the holder's own strategy value as the trend reading: above the absolute threshold is
     * BULL, below its negative is BEAR. A missing ticker or a non-positive bid or ask gives
     * UNKNOWN.
     */
    public TrendData getPercentageTrend(TradeStrategyHolder tradeStrategyHolder, double threshold) {
        String currencyPair = Util.getStrategyProperty(TradingFile.INDICATORS, tradeStrategyHolder.getStrategyLabel() + "_currency_pair", StaticUtil.defaultFiatCurrency);
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
            return new TrendData(Trend.UNKNOWN, "");
        }

        // Evaluated at the latest candle with no entry value and a null cache code.
        double value = getTradeStrategyValue(tradeStrategyHolder, currencyPair, ticker, 0, 0, null).getCalculatedValue().doubleValue();

        Trend percentageTrend = Trend.NORMAL;
        // A NaN reading stays NORMAL.
        if (!Double.isNaN(value)) {
            // The sign of the threshold is ignored: -2 and 2 both give a neutral band from -2 to
            // 2.
            if (value > Math.abs(threshold)) {
                percentageTrend = Trend.BULL;
            } else if (value < (Math.abs(threshold) * -1.0)) {
                percentageTrend = Trend.BEAR;
            }
        }
        String values = String.format(Locale.US, "V:%.2f -- TH:%.2f", value, threshold);

        return new TrendData(percentageTrend, values);
    }

    /**
     * Classifies the market by the first topX pairs' 24h change, weighted by the volumes in the
     * given map, against the absolute threshold. Example: changes of 0.02 and -0.01 with volumes
     * 100 and 300 give (2 - 3) / 400 * 100 = -0.25.
     */
    public TrendData get24hPercentageTrend(String strategyLabel, double threshold, Map<String, BigDecimal> sortedByVolume) {
        int topXByVolume = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_topx");

        Map<String, Ticker> tickerMap = evmeRoService.getTickers();

        // The limit follows the map's own iteration order, so the caller's sorting decides which
        // pairs count as the top ones.
        List<String> topCurrencies = sortedByVolume.entrySet()
                .stream()
                .limit(topXByVolume)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // volume-weighted average of the 24h change of the top pairs
        double totalMovement = 0;
        BigDecimal totalVolume = BigDecimal.ZERO;
        for (String currencyPair : topCurrencies) {
            Ticker ticker = tickerMap.get(currencyPair);
            // Pairs without a ticker are skipped but still use up a place in the top list.
            if (ticker == null) {
                continue;
            }
            totalMovement += ticker.getPercentChange().multiply(sortedByVolume.get(currencyPair)).doubleValue();
            totalVolume = totalVolume.add(sortedByVolume.get(currencyPair));
        }

        // With no usable pairs the total volume is 0 and the average is NaN, which compares false
        // both ways and leaves the trend NORMAL.
        double avgMovement = (totalMovement / totalVolume.doubleValue()) * 100;

        Trend percentageTrend = Trend.NORMAL;
        if (avgMovement > Math.abs(threshold)) {
            percentageTrend = Trend.BULL;
        } else if (avgMovement < (Math.abs(threshold) * -1.0)) {
            percentageTrend = Trend.BEAR;
        }
        String values = String.format(Locale.US, "TOP:%d -- 24H:%.2f -- TH:%.2f", topXByVolume, avgMovement, threshold);

        return new TrendData(percentageTrend, values);
    }

    /**
     * Uses the reader's price trigger pair when it has a ticker, otherwise the default fiat pair.
     */
    public String getSomCurrencyPair(StrategyReader strategyReader) {
        String somCurrencyPair = strategyReader.priceTriggerPair();
        if (somCurrencyPair == null || evmeRoService.getTickers().get(somCurrencyPair) == null) {
            somCurrencyPair = StaticUtil.defaultFiatCurrency;
        }
        return somCurrencyPair;
    }

    public double getSOMTriggerValue(StrategyReader strategyReader) {
        return getSOMTriggerValue(getSomCurrencyPair(strategyReader));
    }

    /**
     * Period and length come from the global SOM_trigger properties, defaulting to 300 and 288.
     */
    public double getSOMTriggerValue(String currencyPair) {
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, "SOM_trigger_candle_period", "300");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, "SOM_trigger_length", "288");
        return getSOMTriggerValue(currencyPair, period, length);
    }

    /**
     * Percentage change used as the SOM trigger, cached for 15 seconds per pair, period and
     * length. Synchronized, so concurrent callers on one instance compute in turn.
     */
    public synchronized double getSOMTriggerValue(String currencyPair, int period, int length) {
        // reuse the cached value until its expiry time has passed
        Pair<LocalDateTime, Double> lastValue = lastSomTriggerValue.get(currencyPair + period + length);
        if (lastSomTriggerValue.get(currencyPair + period + length) != null && lastValue.getKey().isAfter(Util.getDateTime())) {
            return lastValue.getValue().doubleValue();
        }

        double value = Double.NaN;

        // Always loads plain OHLC candles with no offset or cache code, regardless of per-label
        // settings, and asks for one more candle than the length.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, length + 1, 0, 0, CandleType.OHLC, null);

        // The default length of 288 skips the candle-count check, because that path uses the
        // ticker's own percent change instead of the candles, except on Coinbase Pro.
        if ((length != 288 || EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) && (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() <= length)) {
            String message = "Not enough candles to calculate SOM trigger correctly";
            if (LogUtil.cachedLog("LENGTTOOLONGsomtrigger", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }

            // The NaN result is not cached, so the next call retries.
            return value;
        }

        // Uses the SOM_trigger_source property, defaulting to close.
        Indicator<Num> sourceIndicator = getSourceIndicator("SOM_trigger", timeSeries);

        Ticker ticker = evmeRoService.getPriceTicker(Util.getBaseCurrency(currencyPair), Util.getCurrency(currencyPair));
        if (ticker == null || ticker.getLast() == null) {
            // A missing price returns 0 rather than NaN, and that 0 is not cached.
            return 0;
        }

        // the default length uses the ticker's own change, except on Coinbase Pro
        if (length == 288 && !EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            // The service's change is multiplied by 100, so 0.025 becomes 2.5.
            value = evmeRoService.getPercChange(ticker).multiply(BigDecimal.valueOf(100)).doubleValue();
        } else {
            double currentPrice = evmeRoService.getPriceTicker(Util.getBaseCurrency(currencyPair), Util.getCurrency(currencyPair)).getLast().doubleValue();
            // Example: length 3, a last price of 104 and a source value of 100 three bars before
            // the end give 4.
            double lastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex() - length).doubleValue();
            value = ((currentPrice / lastPrice) - 1) * 100;
            value = value == -100 ? 0 : value;
        }

        // Stores the value with an expiry 15 seconds ahead.
        lastSomTriggerValue.put(currencyPair + period + length, new ImmutablePair(Util.getDateTime().plusSeconds(15), value));
        return value;
    }

    /**
     * BTC share of total market capitalisation fetched through the CoinGecko client, cached for
     * one minute. A failed fetch is logged and returns NaN, which is cached as well, so fetching
     * is retried at most once a minute.
     */
    public Num getBTCDominanceValue(){
        String key = "BTCDOMINANCE";

        Pair<LocalDateTime, Double> lastValue = lastExternalIndicatorValue.get(key);
        // if found a cached value and it has not expired yet
        if (lastExternalIndicatorValue.get(key) != null && lastValue.getKey().isAfter(Util.getDateTime())) {
            return PTDoubleNum.valueOf(lastValue.getValue());
        } else {
            Num value = NaN.NaN;

            try {
                CoinGeckoApiClient client = new CoinGeckoApiClientImpl();

                // Only a present btc entry is used; otherwise the NaN default stands.
                if(client.getGlobal().getData().getMarketCapPercentage().containsKey("btc")){
                    double marketCapPercentage =  (double) client.getGlobal().getData().getMarketCapPercentage().get("btc");
                    value = PTDoubleNum.valueOf(marketCapPercentage);
                }

            } catch (Exception e) {
                log.error("Error Fetching BTCDOMINANCE DATA {}", e.getMessage());
            }

            // Stored even when NaN, so a failure is not retried until the minute has passed.
            lastExternalIndicatorValue.put(key, new ImmutablePair<>(Util.getDateTime().plusMinutes(1), value.doubleValue()));
            return value;
        }
    }

    /**
     * Picks the unprocessed, unexpired STRATEGY-mode buy or open signal for the pair, accepting
     * signals for any exchange or label when those fields are null or "-". When several match, the
     * one valid the longest wins; none gives null.
     */
    public TradeSignalEntity getBuySignal(String label, String currencyPair) {
        return EvmeRoService.getTradeSignals().values().stream()
                .filter(e -> e.getExchange() == null || e.getExchange().equals("-") || e.getExchange().equals(EvmeRoService.getActiveExchange().name()))
                .filter(e -> e.getLabel() == null || e.getLabel().equals("-") || e.getLabel().equalsIgnoreCase(label))
                .filter(e -> e.getCurrencyPair().equals(currencyPair))
                .filter(e -> e.getType().equals(SignalType.BUY) || e.getType().equals(SignalType.OPEN))
                .filter(e -> e.getMode().equals(SignalMode.STRATEGY))
                .filter(e -> e.getValidUntil() > Util.getDateTimeSeconds())
                .filter(e -> !e.isProcessed())
                .max(Comparator.comparing(TradeSignalEntity::getValidUntil))
                .orElse(null);
    }

    /**
     * Sell counterpart of getBuySignal, accepting NORMALSELL and CLOSE signals under the same
     * rules.
     */
    public TradeSignalEntity getSellSignal(String label, String currencyPair) {
        return EvmeRoService.getTradeSignals().values().stream()
                .filter(e -> e.getExchange() == null || e.getExchange().equals("-") || e.getExchange().equals(EvmeRoService.getActiveExchange().name()))
                .filter(e -> e.getLabel() == null || e.getLabel().equals("-") || e.getLabel().equalsIgnoreCase(label))
                .filter(e -> e.getCurrencyPair().equals(currencyPair))
                .filter(e -> e.getType().equals(SignalType.NORMALSELL) || e.getType().equals(SignalType.CLOSE))
                .filter(e -> e.getMode().equals(SignalMode.STRATEGY))
                .filter(e -> e.getValidUntil() > Util.getDateTimeSeconds())
                .filter(e -> !e.isProcessed())
                .max(Comparator.comparing(TradeSignalEntity::getValidUntil))
                .orElse(null);
    }

    /**
     * A buy signal passes when its label fits and, if it carries a price, the lowest ask is below
     * that price. The entity is reset first so a missing or mismatched signal shows zeros.
     */
    public StrategyResult isBuySignalPositive(TradeSignalEntity signal, Ticker ticker, StrategyDataEntity strategyDataEntity, TradeStrategyHolder strategyHolder) {
        strategyDataEntity.setCurrentValue(0.0D);
        strategyDataEntity.setEntryValue(0.0D);

        if (signal == null) {
            return StrategyResult.FALSE;
        } else if (signal.getLabel() != null && !signal.getLabel().equals("-") && !signal.getLabel().toUpperCase(Locale.ROOT).equals(strategyHolder.getStrategyLabel())) {
            return StrategyResult.FALSE_LBLM;
        }

        StrategyResult strategyResult = StrategyResult.TRUE;

        // A price of zero or less means buy at any price. Example: signal price 100 and ask 99.5
        // give TRUE; an ask of 100 gives FALSE.
        if (signal.getPrice() > 0) {
            strategyResult = ticker.getLowestAsk().doubleValue() < signal.getPrice() ? StrategyResult.TRUE : StrategyResult.FALSE;
        }

        strategyDataEntity.setCurrentValue(ticker.getLowestAsk().doubleValue());
        strategyDataEntity.setEntryValue(signal.getPrice());
        return strategyResult;
    }

    /**
     * Sell counterpart: with a signal price, the highest bid must be strictly above it.
     */
    public StrategyResult isSellSignalPositive(TradeSignalEntity signal, Ticker ticker, StrategyDataEntity strategyDataEntity, TradeStrategyHolder strategyHolder) {
        strategyDataEntity.setCurrentValue(0.0D);
        strategyDataEntity.setEntryValue(0.0D);

        if (signal == null) {
            return StrategyResult.FALSE;
        } else if (signal.getLabel() != null && !signal.getLabel().equals("-") && !signal.getLabel().toUpperCase(Locale.ROOT).equals(strategyHolder.getStrategyLabel())) {
            return StrategyResult.FALSE_LBLM;
        }

        StrategyResult strategyResult = StrategyResult.TRUE;

        if (signal.getPrice() > 0) {
            strategyResult = ticker.getHighestBid().doubleValue() > signal.getPrice() ? StrategyResult.TRUE : StrategyResult.FALSE;
        }

        strategyDataEntity.setCurrentValue(ticker.getHighestBid().doubleValue());
        strategyDataEntity.setEntryValue(signal.getPrice());
        return strategyResult;
    }


    /**
     * Returns the formula's result only when it evaluates to a boolean; numbers and failures give
     * false.
     */
    public boolean evaluateFormula(String currencyPair, TradingFile tradingFile, String type, String originalFormula) {
        ExpressionResult result = evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, type, originalFormula);

        if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
            return (boolean) result.getResult();
        }

        return false;
    }

    /**
     * Returns a numeric result passed through DoubleUtil.fixDoubleValue; booleans and failures
     * give 0.
     */
    public double evaluateDoubleFormula(String currencyPair, TradingFile tradingFile, String type, String originalFormula) {
        ExpressionResult result = evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, type, originalFormula);

        if (result.getType().equals(ExpressionResultType.DOUBLE)) {
            return DoubleUtil.fixDoubleValue(((Number) result.getResult()).doubleValue());
        }

        return 0D;
    }

    /**
     * Evaluates a formula that uses only global values: expanded global formulas, portfolio and
     * profit figures, and drawdown history, without any pair's position data. A formula using
     * MAXDDDATE is returned as text with the dates filled in instead of being evaluated.
     */
    public ExpressionResult evaluateGlobalDoubleOrBooleanFormula(String currencyPair, String originalFormula) {
        Map<String, String> searchList = new LinkedHashMap<>();
        Map<String, String> foundStrings = new LinkedHashMap<>();
        Map<String, String> foundMathFormula = new HashMap<>();

        // Math calls are replaced before upper-casing so their method names keep their case.
        originalFormula = parseMathFormula(originalFormula, foundMathFormula);
        originalFormula = parseGlobalFormula(originalFormula.toUpperCase(Locale.ROOT), foundMathFormula, searchList);
        parseGlobalData(originalFormula, foundStrings, searchList);

        // Tokens are matched whole, so BAL does not touch DBAL or PBAL.
        String formula = replaceFormulaTokens(originalFormula, searchList);

        for (Map.Entry<String, String> entry : foundMathFormula.entrySet()) {
            // Restores each Math call and turns single bars used as argument separators into
            // commas, protecting || by swapping it to // and back. Example: "[-2]1.0|2.0)" becomes
            // "Math.max(1.0,2.0)".
            formula = formula.replace(entry.getKey(), entry.getValue())
                    .replace("||", "//")
                    .replace("|", ",")
                    .replace("//", "||");
        }

        // SpEL reaches static methods through a T(...) type reference, so Math.max becomes
        // T(java.lang.Math).max.
        formula = formula.replace("Math.", "T(java.lang.Math).");

        // The quoted dates are put back only in this branch.
        if (originalFormula.contains("MAXDDDATE")) {
            for (Map.Entry<String, String> entry : foundStrings.entrySet()) {
                formula = formula.replace(entry.getKey(), entry.getValue());
            }
            return new ExpressionResult(String.class, formula);
        }

        return evaluateDoubleOrBooleanExpression(currencyPair, formula, originalFormula);
    }

    /**
     * Expands references to the global formulas into their upper-cased definitions, repeating so a
     * global formula that uses another is expanded fully; Math calls inside definitions get
     * placeholders in the shared map.
     */
    private static String parseGlobalFormula(String originalFormula, Map<String, String> foundMathFormula, Map<String, String> searchList) {
        Map<String, String> formulaValue = StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap());
        for (Map.Entry<String, String> entrySet : formulaValue.entrySet()) {
            String value = parseMathFormula(entrySet.getValue(), foundMathFormula);
            searchList.put(entrySet.getKey(), value.toUpperCase(Locale.ROOT));
        }
        return replaceFormulaTokensRepeatedly(originalFormula, searchList);
    }

    /**
     * Adds the global tokens: balances, costs and current values, profit and funding statistics,
     * minutes left in the day and global strategy values. Drawdown and leverage tokens are added
     * only when TCV history exists. Nothing is added for a blank formula.
     */
    private static void parseGlobalData(String originalFormula, Map<String, String> foundStrings, Map<String, String> searchList) {
        GlobalDataHolder globalDataHolder = StaticUtil.globalDataHolder;

        if (StringUtils.isNotBlank(originalFormula)) {
            List<Long> keys = new ArrayList<>(globalDataHolder.getTcvHistoryDataMap().keySet());

            if (keys.size() > 0) {
                getMaxDDData("MAXDDPERCENTAGE", ddTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXDDDATE", ddDateTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXDDPEAK", ddPeakTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXDDTROUGH", ddTroughTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);

                getMaxDDData("MAXLEVDATE", levDatePattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXLEVPEAK", levPeakPattern, originalFormula, globalDataHolder, foundStrings, searchList);
            }

            // Each figure goes through the shared formatter so it appears as a decimal literal.
            searchList.put("PBAL", decimalFormatter.format(globalDataHolder.getPairsBalance()));
            searchList.put("PCOST", decimalFormatter.format(globalDataHolder.getPairsCost()));
            searchList.put("PTCV", decimalFormatter.format(globalDataHolder.getPairsCurrentValue()));

            searchList.put("DBAL", decimalFormatter.format(globalDataHolder.getDcaBalance()));
            searchList.put("DCOST", decimalFormatter.format(globalDataHolder.getDcaCost()));
            searchList.put("DTCV", decimalFormatter.format(globalDataHolder.getDcaCurrentValue()));

            searchList.put("TCV5", decimalFormatter.format(globalDataHolder.getTcv5()));
            searchList.put("TCV1", decimalFormatter.format(globalDataHolder.getTcv1()));
            searchList.put("TCV", decimalFormatter.format(globalDataHolder.getTcv()));

            searchList.put("TTP", "" + globalDataHolder.getTtp());

            searchList.put("BAL", decimalFormatter.format(globalDataHolder.getBalance()));
            searchList.put("MARGIN", decimalFormatter.format(globalDataHolder.getMargin()));

            searchList.put("PROFITTODAY", decimalFormatter.format(StaticUtil.volumeStatsToday.getProfitMarket()));
            searchList.put("PROFITYESTERDAY", decimalFormatter.format(StaticUtil.volumeStatsYesterday.getProfitMarket()));
            searchList.put("PROFITWEEK", decimalFormatter.format(StaticUtil.volumeStatsWeek.getProfitMarket()));

            searchList.put("FUNDINGTODAY", decimalFormatter.format(StaticUtil.fundingVolumeStatsToday.getProfitMarket()));
            searchList.put("FUNDINGYESTERDAY", decimalFormatter.format(StaticUtil.fundingVolumeStatsYesterday.getProfitMarket()));
            searchList.put("FUNDINGWEEK", decimalFormatter.format(StaticUtil.fundingVolumeStatsWeek.getProfitMarket()));

            // Hours come from the current time shifted by the configured offset in seconds;
            // minutes are taken from the unshifted time.
            OffsetDateTime time = Util.getDateTime().atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(globalDataHolder.getTimeOffset()));
            long currentMinutes = time.getHour() * 60L + Util.getDateTime().getMinute();
            // Example: at 13:20, 13 * 60 + 20 = 800 minutes have passed, leaving 640.
            searchList.put("TIMELEFTOFDAY", String.valueOf(1440 - currentMinutes));

            String gkey = "ALLGLOBALVALUES";

            Map<String, GlobalStrategyValue> globalValue = StaticUtil.globalStrategyValues.getOrDefault(gkey, Collections.emptyMap());
            for (String letter : globalValue.keySet()) {
                // A NaN value referenced by the formula is left out, so its token stays unresolved
                // in the text.
                if (!globalValue.get(letter).getValue().isNaN() || !originalFormula.contains("SG" + letter)) {
                    searchList.put("SG" + letter, decimalFormatter.format(globalValue.get(letter).getValue()));
                }
            }
        }
    }

    /**
     * Replaces each Math call prefix with a numbered placeholder and stores the prefix, single
     * quotes turned into double quotes, so the caller can restore it after upper-casing and token
     * replacement. Formulas without "Math." are returned unchanged.
     */
    private static String parseMathFormula(String formula, Map<String, String> foundMathFormula) {
        if (StringUtils.contains(formula, "Math.")) {
            Matcher matcher = mathsPattern.matcher(formula);
            // Indices start one above the number of entries already stored and are raised again
            // before first use, so a call never reuses a key from an earlier call on the same map.
            // Example: with 2 stored, the first new placeholder is [-4]. The minus sign keeps these
            // apart from the numbered quoted-text placeholders.
            int mathIndex = foundMathFormula.size() + 1;
            while (matcher.find()) {
                mathIndex++;
                String text = matcher.group();
                String replaceIndex = "[-" + mathIndex + "]";

                // String.replace swaps every occurrence, so a prefix used twice shares one
                // placeholder.
                formula = formula.replace(text, replaceIndex);
                foundMathFormula.put(replaceIndex, text.replace("'", "\""));
            }
        }
        return formula;
    }

    /**
     * Resolves each occurrence of one drawdown or leverage token, with an optional day count, from
     * the TCV history. The entry with the worst drawdown in the window supplies peak, trough,
     * leverage and dates; the percentage token takes the drawdown itself.
     */
    private static void getMaxDDData(String maxDDTarget, Pattern pattern, String originalFormula,
                                     GlobalDataHolder globalDataHolder, Map<String, String> foundStrings,
                                     Map<String, String> searchList) {

        if (!StringUtils.containsIgnoreCase(originalFormula, maxDDTarget)) {
            return;
        }

        Matcher matcher = pattern.matcher(originalFormula);
        while (matcher.find()) {
            String text = matcher.group();
            // MAXDDPEAK7 gives 7; the bare token gives 0.
            int textNumber = NumberUtils.toInt(text.replace(maxDDTarget, ""));

            TCVHistoryData tcvHistoryData;
            // The latest history entry is the selection when no entry lies inside the window.
            TCVHistoryData lastHistoryData = globalDataHolder.getTcvHistoryDataMap().lastEntry().getValue();
            double lowestDD = 0;
            tcvHistoryData = lastHistoryData;

            // The window starts that many days before now; with 0 days only entries stamped at or
            // after the current time qualify.
            long dateTime = Util.getDateTime().minusDays(textNumber).toEpochSecond(ZoneOffset.UTC);
            for (TCVHistoryData historyData : globalDataHolder.getTcvHistoryDataMap().values()) {
                if (historyData.getDateTime() < dateTime) {
                    continue;
                }

                // Drawdown in percent, capped at 0: a max of 1000 and a min of 900 give (900 -
                // 1000) / 1000 * 100 = -10.
                double drawdown = Math.min(0, ((historyData.getMinTCV() - historyData.getMaxTCV()) / historyData.getMaxTCV())) * 100;
                // The most negative drawdown wins; until one below zero is found, each entry in
                // the window replaces the selection in turn.
                if (lowestDD == 0 || drawdown < lowestDD) {
                    lowestDD = drawdown;
                    tcvHistoryData = historyData;
                }
            }

            if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXDDDATE")) {
                long date = tcvHistoryData.getDateTime();
                OffsetDateTime time = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(globalDataHolder.getTimeOffset()));
                // Dates become numbered placeholders holding quoted text, continuing the numbering
                // of strings already found, so the date survives token replacement and reaches
                // SpEL as a string literal.
                String replaceIndex = "[" + (foundStrings.keySet().size() + 1) + "]";
                foundStrings.put(replaceIndex, "\"" + time.format(Util.getDateFormatter()) + "\"");
                searchList.put(text, replaceIndex);
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXDDPEAK")) {
                searchList.put(text, decimalFormatter.format(tcvHistoryData.getMaxTCV()));
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXDDTROUGH")) {
                searchList.put(text, decimalFormatter.format(tcvHistoryData.getMinTCV()));
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXLEVPEAK")) {
                // The leverage is taken from the entry selected by the drawdown search.
                searchList.put(text, decimalFormatter.format(tcvHistoryData.getAccLev()));
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXLEVDATE")) {
                long date = tcvHistoryData.getAccLevDate();
                OffsetDateTime time = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(globalDataHolder.getTimeOffset()));
                String replaceIndex = "[" + (foundStrings.keySet().size() + 1) + "]";
                foundStrings.put(replaceIndex, "\"" + time.format(Util.getDateFormatter()) + "\"");
                searchList.put(text, replaceIndex);
            } else {
                // Percentage branch: with no negative drawdown in the window, the latest entry's
                // own drawdown is reported.
                if (lowestDD == 0) {
                    lowestDD = Math.min(0, ((lastHistoryData.getMinTCV() - lastHistoryData.getMaxTCV()) / lastHistoryData.getMaxTCV())) * 100;
                }
                searchList.put(text, decimalFormatter.format(lowestDD));
            }
        } // while
    } // func

    /**
     * Resolves EQGAINn tokens to the profit of the unsold EQ order whose bought-times count is n,
     * computed by StaticUtil.calculateEQGainProfit at the order's price and leverage. Tokens
     * without a matching order, and EQGAIN with no number, become 0.
     */
    private static void getEQGain(String originalFormula, FormulaDataHolder formulaDataHolder, Ticker ticker, ILogSellPosition sellPosition,
                                  Map<String, String> searchList) {
        String target = "EQGAIN";
        if (!StringUtils.containsIgnoreCase(originalFormula, target)) {
            return;
        }

        Matcher matcher = eqGainPattern.matcher(originalFormula);
        while (matcher.find()) {
            String text = matcher.group();
            int textNumber = NumberUtils.toInt(text.replace(target, ""));

            if(textNumber > 0){
                for(PositionHistoryEntity entity : formulaDataHolder.getUnsoldEQOrders()){
                    if(entity.getBoughtTimes() != textNumber){
                        continue;
                    }

                    double eqPrice = entity.getCurrentPrice();
                    double eqLeverage = entity.getLeverage().doubleValue();

                    double EQGain = StaticUtil.calculateEQGainProfit(eqPrice, eqLeverage, ticker, sellPosition, 0d);
                    searchList.put(text, decimalFormatter.format(EQGain));
                    break;
                }
            }

            // putIfAbsent keeps a gain already set for the same token text.
            searchList.putIfAbsent(text, decimalFormatter.format(0));

        } // while
    } // func

    /**
     * Convenience form with no formula name and no debug list.
     */
    public ExpressionResult evaluateDoubleOrBooleanFormula(String currencyPair, TradingFile tradingFile, String type, String originalFormula) {
        return evaluateDoubleOrBooleanFormula(null, currencyPair, tradingFile, type, originalFormula, Collections.emptyList());
    }

    /**
     * Expands a pair formula into a SpEL expression and evaluates it. The formula data holder for
     * pair, file and type supplies positions, strategy values and triggers; without a holder or
     * with a blank formula the result is NOTHING. Any referenced value that is NaN or unavailable
     * also returns NOTHING early.
     */
    public ExpressionResult evaluateDoubleOrBooleanFormula(String name, String currencyPair, TradingFile tradingFile, String type, String originalFormula, List<String> debugDyns) {
        Map<String, String> foundStrings = new HashMap<>();
        Map<String, String> foundMathFormula = new HashMap<>();
        Map<String, Integer> buyPriorityRankList = new HashMap<>();
        // Key example: pair ETHUSDT, file PAIRS and type BUY give "ETHUSDTPAIRSBUY".
        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.get(currencyPair + tradingFile.name() + type);
        // The DCAENABLED formula falls back to the DCA holder when the file's own holder is
        // missing.
        if("DCAENABLED".equalsIgnoreCase(name) && formulaDataHolder == null){
            formulaDataHolder = StaticUtil.formulaDataHolderMap.get(currencyPair + TradingFile.DCA.name() + type);
        }
        if (formulaDataHolder != null) {
            Map<String, Double> strategyValues = formulaDataHolder.getStrategyValues();
            Map<String, Double> strategyTriggers = formulaDataHolder.getStrategyTriggers();
            Map<String, Boolean> valuesMap = formulaDataHolder.getValuesMap();
            ILogBuyPosition buyPosition = formulaDataHolder.getBuyPosition();
            ILogSellPosition sellPosition = formulaDataHolder.getSellPosition();
            ReversalPositionEntity reversalPosition = formulaDataHolder.getReversalPosition();
            ILogBuyPosition buyHistoryPosition = formulaDataHolder.getBuyHistoryPosition();
            ILogBuyPosition initialBuyHistoryPosition = formulaDataHolder.getInitialBuyHistoryPosition();
            ILogSellPosition sellHistoryPosition = formulaDataHolder.getSellHistoryPosition();
            StatsDDEntity statsDDEntity = formulaDataHolder.getStatsDDEntity();
            PnLData pnLData = formulaDataHolder.getPnLData();
            buyPriorityRankList = formulaDataHolder.getBuyPriorityRankList();
            if (StringUtils.isNotBlank(originalFormula)) {
                String formula = originalFormula;
                // Math prefixes are protected before upper-casing so method names keep their case.
                formula = parseMathFormula(formula, foundMathFormula);
                formula = formula.toUpperCase(Locale.ROOT);
                // Note formulas: pull out quoted custom text
                if (StringUtils.containsIgnoreCase(name, "NOTE")) {
                    // Quoted text becomes numbered placeholders holding the text in double quotes.
                    // The formula is already upper-cased at this point, so the restored text is
                    // upper-case.
                    if (formula.contains("'")) {
                        Matcher m = stringsPattern.matcher(formula);
                        int index = 0;
                        while (m.find()) {
                            index += 1;
                            String group = m.group();
                            String replaceIndex = "[" + index + "]";
                            formula = formula.replace(group, replaceIndex);
                            foundStrings.put(replaceIndex, group.replace("'", "\""));
                        }
                    }
                }

                // Per-pair formulas of this file, and variables from both the PAIRS and DCA files;
                // DCA variables are copied second, so they replace PAIRS variables with the same
                // key.
                Map<String, String> formulaValue = StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + tradingFile.name(), Collections.emptyMap());
                Map<String, String> pairsVariablesMap = StaticUtil.variableValues.getOrDefault(currencyPair + TradingFile.PAIRS.name(), Collections.emptyMap());
                Map<String, String> DCAVariablesMap = StaticUtil.variableValues.getOrDefault(currencyPair + TradingFile.DCA.name(), Collections.emptyMap());
                Map<String, String> allVariablesMap = new HashMap<>();
                pairsVariablesMap.forEach((k, v) -> allVariablesMap.put(normalizeFormulaToken(k), v));
                DCAVariablesMap.forEach((k, v) -> allVariablesMap.put(normalizeFormulaToken(k), v));

                // Parse formula and do a search and replace
                for (int i = 0; i <= 1; i++) {
                    // Longest keys first, so longer tokens are replaced before their prefixes.
                    Map<String, String> searchList = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(e -> e).reversed());
                    for (Map.Entry<String, String> entrySet : formulaValue.entrySet()) {
                        // The first pass takes formula keys of any length except two, the second
                        // takes keys of one or two characters; variables apply in both. All value
                        // substitutions below run in each pass, so tokens introduced by either
                        // expansion get filled.
                        if ((i == 0 && entrySet.getKey().length() == 2) || (i == 1 && entrySet.getKey().length() > 2)) {
                            continue;
                        }
                        String value = parseMathFormula(entrySet.getValue(), foundMathFormula);
                        searchList.put(normalizeFormulaToken(entrySet.getKey()), value.toUpperCase(Locale.ROOT));
                    }
                    for (Map.Entry<String, String> entrySet : allVariablesMap.entrySet()) {
                        String value = parseMathFormula(entrySet.getValue(), foundMathFormula);
                        searchList.put(normalizeFormulaToken(entrySet.getKey()), value.toUpperCase(Locale.ROOT));
                    }
                    // Repeated so formulas that refer to other formulas or variables expand in
                    // turn.
                    formula = replaceFormulaTokensRepeatedly(formula, searchList);
                    searchList.clear();

                    // Boolean words become comparisons, so true turns into "1 == 1"; keys are
                    // upper-cased when applied, so each lower and upper pair shares one entry.
                    searchList.put("false", "1 != 1");
                    searchList.put("FALSE", "1 != 1");
                    searchList.put("true", "1 == 1");
                    searchList.put("TRUE", "1 == 1");
                    // Global formulas are expanded and global data tokens added to the same
                    // replacement map.
                    formula = parseGlobalFormula(formula, foundMathFormula, searchList);
                    parseGlobalData(formula, foundStrings, searchList);

                    // EQ values come from the holder's extra data as text, defaulting to 0.
                    searchList.put("EQAMOUNT", formulaDataHolder.getExtraData().getOrDefault("EQAMOUNT", "0"));
                    searchList.put("EQPRICE", formulaDataHolder.getExtraData().getOrDefault("EQPRICE", "0"));
                    searchList.put("EQLEVEL", formulaDataHolder.getExtraData().getOrDefault("EQLEVEL", "0"));
                    // The reset-average flag defaults to a false comparison rather than a number.
                    searchList.put("EQISRESETAVG", formulaDataHolder.getExtraData().getOrDefault("EQISRESETAVG", "1 != 1"));

                    TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(currencyPair);
                    // Armed states become boolean comparisons: take-profit safety counts as armed
                    // only when its data says so, the trailing stop loss whenever its data exists.
                    if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                        searchList.put("ISTPSARMED", "1 == 1");
                    } else {
                        searchList.put("ISTPSARMED", "1 != 1");
                    }

                    TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(currencyPair);
                    if (trailingStoplossData != null) {
                        searchList.put("ISTSLARMED", "1 == 1");
                    } else {
                        searchList.put("ISTSLARMED", "1 != 1");
                    }

                    // During the first passes an unknown rank is -1; after more than three passes
                    // it becomes 0.
                    int rankDefault = -1;
                    if (StaticUtil.totalPasses > 3) {
                        rankDefault = 0;
                    }
                    searchList.put("MEPRANK", String.valueOf(AbstractBuyStrategyRunner.sortedMaxEnabledPairsMap.getOrDefault(currencyPair, rankDefault)));
                    searchList.put("BPRANK", String.valueOf(buyPriorityRankList.getOrDefault(currencyPair, rankDefault)));

                    // Bracket data for the pair supplies the maximum leverage.
                    BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
                    if (bracketHolder != null) {
                        searchList.put("MAXLEV", String.valueOf(bracketHolder.getMaxLeverage()));
                    } else if (containsFormulaToken(formula, "MAXLEV")) {
                        boolean invalidTestModeCredentials = evmeRoService.hasInvalidTestModePrivateApiCredentials();
                        boolean missingTestModeCredentials = EvmeRoService.isTestMode() && !evmeRoService.hasPrivateApiCredentials();
                        if (invalidTestModeCredentials) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        } else {
                            String message = missingTestModeCredentials
                                    ? String.format(Locale.US, "%s - MAXLEV cannot be used in test mode without an API key and API secret. Configure both credentials to load private exchange leverage brackets.", currencyPair)
                                    : String.format(Locale.US, "%s - MAXLEV cannot be evaluated because the exchange did not provide leverage bracket data for this pair.", currencyPair);
                            if (StaticUtil.totalPasses > 3 && com.evmero.data.utils.LogUtil.cachedErrorLog("MAXLEV-NO-BRACKET-" + currencyPair, message, 1, log)) {
                                EvmeRoService.addNotification(message);
                                log.error(message);
                            }
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                    }

                    // May be null; values that need the ticker are skipped or the formula ends,
                    // depending on the block.
                    Ticker ticker = evmeRoService.getTickers().get(currencyPair);
                    getEQGain(formula, formulaDataHolder, ticker, sellPosition, searchList);

                    // Without drawdown statistics, PEAK, BOTTOM and DRAWDOWN are 0.
                    if (statsDDEntity != null) {
                        searchList.put("PEAK", decimalFormatter.format(statsDDEntity.getHighestPerc()));
                        searchList.put("BOTTOM", decimalFormatter.format(statsDDEntity.getLowestPerc()));
                        // Drawdown as a fraction capped at 0: a peak of 10 and a bottom of 5 give
                        // (5 - 10) / 10 = -0.5.
                        double DDt = Math.min(0, (statsDDEntity.getLowestPerc() - statsDDEntity.getHighestPerc()) / statsDDEntity.getHighestPerc());
                        searchList.put("DRAWDOWN", decimalFormatter.format(DDt));
                    } else {
                        searchList.put("PEAK", "0");
                        searchList.put("BOTTOM", "0");
                        searchList.put("DRAWDOWN", "0");
                    }

                    if (initialBuyHistoryPosition != null) {
                        searchList.put("IBHBT", initialBuyHistoryPosition.getBoughtTimes() + "");
                        searchList.put("IBHLEV", initialBuyHistoryPosition.getLeverage() + "");
                        searchList.put("IBHAMOUNT", decimalFormatter.format(initialBuyHistoryPosition.getTotalAmount()));
                        searchList.put("IBHBPRICE", decimalFormatter.format(initialBuyHistoryPosition.getCurrentPrice()));
                        // Cost needs the ticker's unit conversion factor; without a ticker IBHCOST
                        // is not set here.
                        if (ticker != null) {
                            BigDecimal cost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(initialBuyHistoryPosition.getTotalAmount()), BigDecimal.valueOf(initialBuyHistoryPosition.getCurrentPrice()), BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            searchList.put("IBHCOST", decimalFormatter.format(cost.doubleValue()));
                        }
                    } else {
                        searchList.put("IBHBT", "0");
                        searchList.put("IBHLEV", "0");
                        searchList.put("IBHCOST", "0");
                        searchList.put("IBHAMOUNT", "0");
                        searchList.put("IBHBPRICE", "0");
                    }

                    if (buyHistoryPosition != null) {
                        searchList.put("BHBT", buyHistoryPosition.getBoughtTimes() + "");
                        searchList.put("BHLEV", buyHistoryPosition.getLeverage() + "");
                        searchList.put("BHAMOUNT", decimalFormatter.format(buyHistoryPosition.getTotalAmount()));
                        searchList.put("BHBPRICE", decimalFormatter.format(buyHistoryPosition.getCurrentPrice()));
                        if (ticker != null) {
                            BigDecimal cost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(buyHistoryPosition.getTotalAmount()), BigDecimal.valueOf(buyHistoryPosition.getCurrentPrice()), BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            searchList.put("BHCOST", decimalFormatter.format(cost.doubleValue()));
                        }
                    } else {
                        searchList.put("BHBT", "0");
                        searchList.put("BHLEV", "0");
                        searchList.put("BHCOST", "0");
                        searchList.put("BHAMOUNT", "0");
                        searchList.put("BHBPRICE", "0");
                    }

                    if (sellHistoryPosition != null) {
                        searchList.put("SHBT", sellHistoryPosition.getBoughtTimes() + "");
                        searchList.put("SHLEV", sellHistoryPosition.getLeverage() + "");
                        searchList.put("SHAMOUNT", decimalFormatter.format(sellHistoryPosition.getSoldAmount()));
                        searchList.put("SHBPRICE", decimalFormatter.format(sellHistoryPosition.getAvgPrice()));
                        searchList.put("SHSPRICE", decimalFormatter.format(sellHistoryPosition.getCurrentPrice()));
                        if (ticker != null) {
                            BigDecimal cost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(sellHistoryPosition.getSoldAmount()), BigDecimal.valueOf(sellHistoryPosition.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            BigDecimal value = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(sellHistoryPosition.getSoldAmount()), BigDecimal.valueOf(sellHistoryPosition.getAvgPrice()), BigDecimal.valueOf(sellHistoryPosition.getCurrentPrice()), BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            // Fee as a percentage of the value: value 1100 with fee 0.1 gives 1.1.
                            BigDecimal fee = value.multiply(BigDecimal.valueOf(sellHistoryPosition.getFee())).divide(BigDecimal.valueOf(100L), Util.getMc());
                            // Example: value 1100, cost 1000 and fee 1.1 give 98.9.
                            searchList.put("SHDIFF", decimalFormatter.format(value.subtract(cost).subtract(fee).doubleValue()));
                            searchList.put("SHCOST", decimalFormatter.format(cost.doubleValue()));
                        }
                    } else {
                        searchList.put("SHBT", "0");
                        searchList.put("SHLEV", "0");
                        searchList.put("SHDIFF", "0");
                        searchList.put("SHCOST", "0");
                        searchList.put("SHAMOUNT", "0");
                        searchList.put("SHBPRICE", "0");
                        searchList.put("SHSPRICE", "0");
                    }

                    // Reversal gain and total loss of the reversal position, or 0 without one.
                    if (reversalPosition != null) {
                        searchList.put("RGAIN", decimalFormatter.format(reversalPosition.getReversalGainProfit()));
                        searchList.put("RDIFF", decimalFormatter.format(reversalPosition.getTotalLoss()));
                    } else {
                        searchList.put("RGAIN", "0");
                        searchList.put("RDIFF", "0");
                    }

                    // Filled only when the formula mentions SPNL; the default below covers the
                    // rest.
                    if (StringUtils.containsIgnoreCase(formula, "SPNL") && pnLData != null) {
                        searchList.put("SPNL", decimalFormatter.format(pnLData.getSPNL()));
                    }

                    // FUNDINGFEE
                    if (formulaDataHolder.getExtraData().containsKey("FUNDINGFEE")) {
                        // The stored text is parsed as a double before formatting.
                        searchList.put("FUNDINGFEE", decimalFormatter.format(Double.valueOf(formulaDataHolder.getExtraData().getOrDefault("FUNDINGFEE", "0"))));
                    }

                    // Buy position tokens; APRICE is the position's current price and COST needs a
                    // ticker.
                    if (buyPosition != null) {
                        searchList.put("BT", buyPosition.getBoughtTimes() + "");
                        searchList.put("LEV", buyPosition.getLeverage() + "");
                        // Adds PLn tokens for each strategy level reached; a referenced NaN level
                        // value ends the evaluation with that result.
                        ExpressionResult result = formatPLData(buyPosition.getBuyStrategyLevel(), buyPosition.getBuyStrategyLevelPriceMap(), formula, searchList);
                        if (!result.getType().equals(ExpressionResultType.GOOD)) {
                            return result;
                        }
                        searchList.put("AMOUNT", decimalFormatter.format(buyPosition.getTotalAmount()));
                        searchList.put("BPRICE", decimalFormatter.format(buyPosition.getAvgPrice()));
                        searchList.put("APRICE", decimalFormatter.format(buyPosition.getCurrentPrice()));
                        if (ticker != null) {
                            BigDecimal cost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(buyPosition.getTotalAmount()), BigDecimal.valueOf(buyPosition.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            searchList.put("COST", decimalFormatter.format(cost.doubleValue()));
                        }
                    }

                    // Runs after the buy block, so when both positions exist the sell values
                    // replace the shared tokens BT, LEV, AMOUNT, BPRICE and COST.
                    if (sellPosition != null) {
                        searchList.put("BT", sellPosition.getBoughtTimes() + "");
                        searchList.put("LEV", sellPosition.getLeverage() + "");
                        ExpressionResult result = formatPLData(sellPosition.getSellStrategyLevel(), sellPosition.getSellStrategyLevelPriceMap(), formula, searchList);
                        if (!result.getType().equals(ExpressionResultType.GOOD)) {
                            return result;
                        }
                        searchList.put("AMOUNT", decimalFormatter.format(sellPosition.getTotalAmount()));
                        searchList.put("BPRICE", decimalFormatter.format(sellPosition.getAvgPrice()));
                        searchList.put("SPRICE", decimalFormatter.format(sellPosition.getCurrentPrice()));
                        searchList.put("SOXLEVEL", decimalFormatter.format(sellPosition.getScaleoutTimes()));
                        searchList.put("SLSOXLEVEL", decimalFormatter.format(sellPosition.getSlScaleoutTimes()));
                        // A sell position cannot be valued without a ticker, so the formula yields
                        // NOTHING.
                        if (ticker == null) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                        // A non-positive average price also ends with NOTHING, since cost and
                        // difference cannot be computed.
                        if (sellPosition.getAvgPrice() > 0) {
                            BigDecimal cost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(sellPosition.getTotalAmount()), BigDecimal.valueOf(sellPosition.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            BigDecimal value = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(sellPosition.getTotalAmount()), BigDecimal.valueOf(sellPosition.getAvgPrice()), BigDecimal.valueOf(sellPosition.getCurrentPrice()), BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            BigDecimal fee = value.multiply(BigDecimal.valueOf(sellPosition.getFee())).divide(BigDecimal.valueOf(100L), Util.getMc());
                            // DIFF is value minus cost minus the percentage fee, as for the sell
                            // history tokens.
                            searchList.put("DIFF", decimalFormatter.format(value.subtract(cost).subtract(fee).doubleValue()));
                            searchList.put("COST", decimalFormatter.format(cost.doubleValue()));
                        } else {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                    }

                    // DUSTVAL
                    if (StringUtils.containsIgnoreCase(formula, "DUSTVAL") && ticker != null) {
                        // The dust value comes from the service using the exchange's notional info
                        // and is computed only when the formula mentions it.
                        double dustVal = EvmeRoService.getDustValue(currencyPair, ticker, evmeRoService.getExchangeInfoNotional(currencyPair));
                        searchList.put("DUSTVAL", decimalFormatter.format(dustVal));
                    }
                    // DUSTAMOUNT
                    if (StringUtils.containsIgnoreCase(formula, "DUSTAMOUNT") && ticker != null) {
                        // DUSTAMOUNT is the ticker's minimum trade size.
                        searchList.put("DUSTAMOUNT", decimalFormatter.format(ticker.getMinTradeSize().doubleValue()));
                    }

                    // Defaults for tokens no block set, so the expression never keeps a bare
                    // position name.
                    searchList.putIfAbsent("COST", "0");
                    searchList.putIfAbsent("AMOUNT", "0");
                    searchList.putIfAbsent("BPRICE", "0");
                    searchList.putIfAbsent("SPRICE", "0");
                    searchList.putIfAbsent("APRICE", "0");
                    searchList.putIfAbsent("SPNL", "0");
                    searchList.putIfAbsent("FUNDINGFEE", "0");
                    searchList.putIfAbsent("BT", "0");
                    searchList.putIfAbsent("LEV", "0");
                    searchList.putIfAbsent("DIFF", "0");
                    searchList.putIfAbsent("DUSTVAL", "0");
                    searchList.putIfAbsent("DUSTAMOUNT", "0");
                    searchList.putIfAbsent("SOXLEVEL", "0");
                    searchList.putIfAbsent("SLSOXLEVEL", "0");

                    // PL
                    for (int i1 = 1; i1 <= 100; i1++) {
                        // The check is case-insensitive and by substring, so PL1 also fires for
                        // PL10 to PL19; defaults are added for every strategy letter of that level
                        // without replacing values from formatPLData.
                        if (StringUtils.containsIgnoreCase(formula, "PL" + i1)) {
                            for(String letter : EvmeRoService.strategyLettersReversed){
                                searchList.putIfAbsent("PL" + i1 + "S" + letter, "0");
                                searchList.putIfAbsent("PL" + i1 + "T" + letter, "0");
                            }
                            for(String letter : EvmeRoService.strategyLettersReversed){
                                searchList.putIfAbsent("PL" + i1 + letter, "0");
                            }
                            searchList.putIfAbsent("PL" + i1, "0");
                        }
                    }

                    // SIBH
                    if (formula.contains("SIBH")) {
                        // Strategy values of the initial buy history, keyed by letter; NaN becomes
                        // 0 and letters not present default to 0.
                        if (initialBuyHistoryPosition != null) {
                            Map<String, Double> historyStrategyValues = getStrategiesAsMap(initialBuyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    Double value = historyStrategyValues.getOrDefault(sKey, 0.0);
                                    if (value.isNaN()) {
                                        value = 0.0;
                                    }
                                    searchList.put("SIBH" + sKey, decimalFormatter.format(value));
                                }
                            }
                        }
                        for(String letter : EvmeRoService.strategyLettersReversed){
                            searchList.putIfAbsent("SIBH" + letter, "0");
                        }
                    }

                    // IBH
                    if (formula.contains("IBH")) {
                        // Strategy results of the initial buy history as the words true and false.
                        if (initialBuyHistoryPosition != null) {
                            Map<String, Boolean> historyStrategyValues = getStrategyResultsAsMap(initialBuyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    boolean value = historyStrategyValues.getOrDefault(sKey, false);
                                    searchList.put("IBH" + sKey, value + "");
                                }
                            }
                        }
                        for(String letter : EvmeRoService.strategyLettersReversed){
                            searchList.putIfAbsent("IBH" + letter, "false");
                        }
                    }

                    // SBH
                    if (formula.contains("SBH")) {
                        if (buyHistoryPosition != null) {
                            Map<String, Double> historyStrategyValues = getStrategiesAsMap(buyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    Double value = historyStrategyValues.getOrDefault(sKey, 0.0);
                                    if (value.isNaN()) {
                                        value = 0.0;
                                    }
                                    searchList.put("SBH" + sKey, decimalFormatter.format(value));
                                }
                            }
                        }
                        for(String letter : EvmeRoService.strategyLettersReversed){
                            searchList.putIfAbsent("SBH" + letter, "0");
                        }
                    }

                    // BH
                    if (formula.contains("BH")) {
                        // The substring test also fires for formulas using IBH, SBH or SIBH; the
                        // extra defaults match nothing there because replacement works on whole
                        // tokens only.
                        if (buyHistoryPosition != null) {
                            Map<String, Boolean> historyStrategyValues = getStrategyResultsAsMap(buyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    boolean value = historyStrategyValues.getOrDefault(sKey, false);
                                    searchList.put("BH" + sKey, value + "");
                                }
                            }
                        }
                        for(String letter : EvmeRoService.strategyLettersReversed){
                            searchList.putIfAbsent("BH" + letter, "false");
                        }
                    }

                    // SSH
                    if (formula.contains("SSH")) {
                        // Sell history strategy values, with NaN and missing letters as 0.
                        if (sellHistoryPosition != null) {
                            Map<String, Double> historyStrategyValues = getStrategiesAsMap(sellHistoryPosition.getSellStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    Double value = historyStrategyValues.getOrDefault(sKey, 0.0);
                                    if (value.isNaN()) {
                                        value = 0.0;
                                    }
                                    searchList.put("SSH" + sKey, decimalFormatter.format(value));
                                }
                            }
                        }
                        for(String letter : EvmeRoService.strategyLettersReversed){
                            searchList.putIfAbsent("SSH" + letter, "0");
                        }
                    }

                    // SH
                    if (formula.contains("SH")) {
                        // Sell history results as true or false; the SH substring test also fires
                        // for SSH.
                        if (sellHistoryPosition != null) {
                            Map<String, Boolean> historyStrategyValues = getStrategyResultsAsMap(sellHistoryPosition.getSellStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    boolean value = historyStrategyValues.getOrDefault(sKey, false);
                                    searchList.put("SH" + sKey, value + "");
                                }
                            }
                        }
                        for(String letter : EvmeRoService.strategyLettersReversed){
                            searchList.putIfAbsent("SH" + letter, "false");
                        }
                    }

                    // Global strategy values for the pair and file are copied into a new map; a
                    // key such as GLOBAL_A becomes the token SGA.
                    String gkey = currencyPair + tradingFile.name() + "GLOBAL";
                    Map<String, GlobalStrategyValue> globalValue = new HashMap<>(StaticUtil.globalStrategyValues.getOrDefault(gkey, Collections.emptyMap()));
                    for(String globalKey : globalValue.keySet()){
                        String letter = StringUtils.replaceIgnoreCase(globalKey, "GLOBAL_", "");
                        // A NaN global value referenced by the formula ends with NOTHING instead
                        // of producing unusable text.
                        if (globalValue.get(globalKey).getValue().isNaN() && formula.contains("SG" + letter)) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                        searchList.put("SG" + letter, decimalFormatter.format(globalValue.get(globalKey).getValue()));
                    }

                    // Current strategy values become S plus letter and triggers T plus letter; a
                    // referenced NaN ends with NOTHING. The reference test is a plain substring
                    // check.
                    for(String sKey : strategyValues.keySet()){
                        if (strategyValues.get(sKey).isNaN() && formula.contains("S" + sKey)) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                        searchList.put("S" + sKey, decimalFormatter.format(strategyValues.get(sKey)));
                    }

                    for(String sKey : strategyTriggers.keySet()){
                        if (strategyTriggers.get(sKey).isNaN() && formula.contains("T" + sKey)) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                        searchList.put("T" + sKey, decimalFormatter.format(strategyTriggers.get(sKey)));
                    }
                    // Whole-token replacement, longest names first.
                    formula = replaceFormulaTokens(formula, searchList);
                }

                //Values Map
                Map<String, String> searchList = new LinkedHashMap<>();
                // Boolean values from the holder are written as true or false and applied after
                // both passes.
                for (String c : valuesMap.keySet()) {
                    searchList.put(c, valuesMap.get(c) + "");
                }
                formula = replaceFormulaTokens(formula, searchList);
                // Logs tokens left unresolved when diagnostics are on.
                logUnresolvedFormulaTokens(currencyPair, tradingFile, type, originalFormula, formula, formulaValue, strategyValues, strategyTriggers, valuesMap);
                //Check for boolean comparison
                String toProcessFormula = StringUtils.replace(formula, " ", "");
                // Comparing two booleans, such as true==false, is rejected with a throttled
                // notification; the check ignores spaces.
                if (toProcessFormula.matches(".*(true|false)([><= ]+)(true|false).*")) {
                    if (LogUtil.cachedLog("InvalidFormulaError", "Error formula comparing boolean " + originalFormula, 1, log)) {
                        EvmeRoService.addNotification("Error formula comparing boolean " + originalFormula);
                    }
                    return new ExpressionResult(ExpressionResultType.NOTHING, "");
                }
                // put back quoted custom text
                for (Map.Entry<String, String> entry : foundStrings.entrySet()) {
                    // Placeholders are replaced only now, after every token pass, so quoted text
                    // and Math names are never altered by the replacements.
                    formula = formula.replace(entry.getKey(), entry.getValue());
                }
                // put back math formulas
                for (Map.Entry<String, String> entry : foundMathFormula.entrySet()) {
                    // Same restore as in the global evaluation: single bars become argument commas
                    // while double bars stay logical ORs.
                    formula = formula.replace(entry.getKey(), entry.getValue()).replace("||", "//").replace("|", ",").replace("//", "||");
                }
                // process .math formula
                formula = formula.replace("Math.", "T(java.lang.Math).");
                // Evaluation failures return NOTHING and may raise a throttled notification.
                ExpressionResult result = evaluateDoubleOrBooleanExpression(currencyPair, formula, originalFormula);
                // Names listed in debugDyns get the original and expanded formula plus the result
                // written to a log, throttled per name and currency.
                if(name != null && debugDyns.contains(name)){
                    if(LogUtil.cachedAction("DYN-" + name + "-" +  Util.getCurrency(currencyPair), 60)){
                        Util.logUnaccounted("DYN-" + name + "-" +  Util.getCurrency(currencyPair), originalFormula + "\n" + formula + "\n -- Result:" + result.getResult().toString(), true);
                    }
                }
                return result;
            } else {
                return new ExpressionResult(ExpressionResultType.NOTHING, "");
            }
        } else {
            return new ExpressionResult(ExpressionResultType.NOTHING, "");
        }
    }

    /**
     * Replaces until the text stops changing or as many rounds as there are entries have run,
     * which bounds self-referencing definitions. Example: A to B+1 and B to 2 turn A into B+1 in
     * the first round and 2+1 in the second.
     */
    private static String replaceFormulaTokensRepeatedly(String formula, Map<String, String> replacements) {
        int iteration = 0;
        int maxIterations = Math.max(1, replacements.size());
        String previousFormula;
        do {
            previousFormula = formula;
            formula = replaceFormulaTokens(formula, replacements);
            iteration++;
        } while (!formula.equals(previousFormula) && iteration < maxIterations);
        return formula;
    }

    /**
     * Replaces each key as a whole token, keys upper-cased and applied longest first, then in
     * reverse alphabetical order among equal lengths. Blank keys are skipped; keys equal after
     * upper-casing keep the value put last.
     */
    private static String replaceFormulaTokens(String formula, Map<String, String> replacements) {
        if (StringUtils.isBlank(formula) || replacements.isEmpty()) {
            return formula;
        }

        Map<String, String> normalizedReplacements = new TreeMap<>(Comparator.comparingInt(String::length)
                .thenComparing(e -> e).reversed());
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            if (StringUtils.isBlank(replacement.getKey())) {
                continue;
            }
            normalizedReplacements.put(normalizeFormulaToken(replacement.getKey()), replacement.getValue());
        }

        for (Map.Entry<String, String> replacement : normalizedReplacements.entrySet()) {
            formula = replaceFormulaToken(formula, replacement.getKey(), replacement.getValue());
        }
        return formula;
    }

    /**
     * When DEBUG_FORMULA_DIAGNOSTICS is on, finds strategy, trigger and formula tokens still
     * present as whole tokens whose letter has no value, and logs them with the available keys of
     * this holder and of the opposite BUY or SELL holder. Logged at most once per holder and
     * formula within the cachedAction window.
     */
    private static void logUnresolvedFormulaTokens(String currencyPair, TradingFile tradingFile, String type,
                                                  String originalFormula, String formula,
                                                  Map<String, String> formulaValue,
                                                  Map<String, Double> strategyValues,
                                                  Map<String, Double> strategyTriggers,
                                                  Map<String, Boolean> valuesMap) {
        if (!Boolean.parseBoolean(ConfigProperty.DEBUG_FORMULA_DIAGNOSTICS.convert(TradingFile.PAIRS))) {
            return;
        }

        List<String> unresolvedTokens = new ArrayList<>();
        List<String> missingStrategyValues = new ArrayList<>();
        List<String> missingStrategyTriggers = new ArrayList<>();
        List<String> missingFormulaValues = new ArrayList<>();

        for (String letter : EvmeRoService.strategyLettersReversed) {
            String strategyToken = "S" + letter;
            if (containsFormulaToken(formula, strategyToken) && !strategyValues.containsKey(letter)) {
                unresolvedTokens.add(strategyToken);
                missingStrategyValues.add(letter);
            }

            String triggerToken = "T" + letter;
            if (containsFormulaToken(formula, triggerToken) && !strategyTriggers.containsKey(letter)) {
                unresolvedTokens.add(triggerToken);
                missingStrategyTriggers.add(letter);
            }

            String formulaToken = "F" + letter;
            if (containsFormulaToken(formula, formulaToken) && !containsFormulaValueKey(formulaValue, formulaToken)) {
                unresolvedTokens.add(formulaToken);
                missingFormulaValues.add(formulaToken);
            }
        }

        if (unresolvedTokens.isEmpty()) {
            return;
        }

        String currentHolderKey = currencyPair + tradingFile.name() + type;
        // Only BUY and SELL have an opposite; other types log an empty key and no opposite keys.
        String oppositeType = "BUY".equalsIgnoreCase(type)
                ? "SELL"
                : "SELL".equalsIgnoreCase(type) ? "BUY" : "";
        String oppositeHolderKey = StringUtils.isBlank(oppositeType)
                ? ""
                : currencyPair + tradingFile.name() + oppositeType;
        FormulaDataHolder oppositeHolder = StringUtils.isBlank(oppositeHolderKey)
                ? null
                : StaticUtil.formulaDataHolderMap.get(oppositeHolderKey);

        if (LogUtil.cachedAction("FORMULA-DIAG-" + currentHolderKey + "-" + originalFormula, 60)) {
            log.error("Formula diagnostics: pair={} file={} type={} holder={} unresolved={} missingStrategyValues={} missingStrategyTriggers={} missingFormulaValues={} strategyValueKeys={} strategyTriggerKeys={} booleanKeys={} formulaKeys={} oppositeHolder={} oppositeStrategyValueKeys={} originalFormula={} expandedFormula={}",
                    currencyPair,
                    tradingFile,
                    type,
                    currentHolderKey,
                    unresolvedTokens,
                    missingStrategyValues,
                    missingStrategyTriggers,
                    missingFormulaValues,
                    sortedKeys(strategyValues),
                    sortedKeys(strategyTriggers),
                    sortedKeys(valuesMap),
                    sortedKeys(formulaValue),
                    oppositeHolderKey,
                    oppositeHolder == null ? Collections.emptyList() : sortedKeys(oppositeHolder.getStrategyValues()),
                    originalFormula,
                    formula);
        }
    }

    /**
     * Compares keys case-insensitively by upper-casing them; the token is already upper-case.
     */
    private static boolean containsFormulaValueKey(Map<String, String> formulaValue, String formulaToken) {
        for (String key : formulaValue.keySet()) {
            if (normalizeFormulaToken(key).equals(formulaToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys of any type, as strings in natural order, for stable log output.
     */
    private static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = map.keySet().stream().map(String::valueOf).collect(Collectors.toList());
        Collections.sort(keys);
        return keys;
    }

    /**
     * True when the token occurs with no identifier character directly before or after it.
     * Example: MAXLEV matches in "(MAXLEV*2)" but not in "MAXLEV2".
     */
    private static boolean containsFormulaToken(String formula, String token) {
        int tokenLength = token.length();
        int matchIndex = formula.indexOf(token);
        while (matchIndex >= 0) {
            int matchEnd = matchIndex + tokenLength;
            boolean hasLeadingBoundary = matchIndex == 0 || !isFormulaIdentifierCharacter(formula.charAt(matchIndex - 1));
            boolean hasTrailingBoundary = matchEnd >= formula.length() || !isFormulaIdentifierCharacter(formula.charAt(matchEnd));
            if (hasLeadingBoundary && hasTrailingBoundary) {
                return true;
            }
            matchIndex = formula.indexOf(token, matchIndex + 1);
        }
        return false;
    }

    /**
     * Replaces only whole-token occurrences and builds a new string only when at least one exists.
     * Example: SA to 5 turns "SA+SAB" into "5+SAB".
     */
    private static String replaceFormulaToken(String formula, String token, String replacement) {
        int tokenLength = token.length();
        int matchIndex = formula.indexOf(token);
        if (matchIndex < 0) {
            return formula;
        }

        StringBuilder result = null;
        int searchFrom = 0;
        int appendFrom = 0;
        while (matchIndex >= 0) {
            int matchEnd = matchIndex + tokenLength;
            boolean hasLeadingBoundary = matchIndex == 0 || !isFormulaIdentifierCharacter(formula.charAt(matchIndex - 1));
            boolean hasTrailingBoundary = matchEnd >= formula.length() || !isFormulaIdentifierCharacter(formula.charAt(matchEnd));
            if (hasLeadingBoundary && hasTrailingBoundary) {
                if (result == null) {
                    result = new StringBuilder(formula.length());
                }
                result.append(formula, appendFrom, matchIndex);
                result.append(replacement);
                appendFrom = matchEnd;
                // Searching resumes after the match, so inserted replacement text is never scanned
                // again.
                searchFrom = matchEnd;
            } else {
                // A partial match moves on by one character, so overlapping candidates are still
                // found.
                searchFrom = matchIndex + 1;
            }
            matchIndex = formula.indexOf(token, searchFrom);
        }

        if (result == null) {
            return formula;
        }

        result.append(formula, appendFrom, formula.length());
        return result.toString();
    }

    /**
     * Only upper-case letters, digits and underscore continue a token; lower-case letters, dots
     * and operators end it.
     */
    private static boolean isFormulaIdentifierCharacter(char c) {
        return (c >= 'A' && c <= 'Z') || Character.isDigit(c) || c == '_';
    }

    /**
     * The root locale keeps upper-casing independent of the system language.
     */
    private static String normalizeFormulaToken(String token) {
        return token.toUpperCase(Locale.ROOT);
    }

    /**
     * Maps each strategy entry's letter, the part of its name before the first colon, to its
     * current value; entries not flagged as strategies are skipped, and a repeated letter keeps
     * the later value. Example: "A:RSI" becomes key A.
     */
    private static Map<String, Double> getStrategiesAsMap(List<StrategyDataEntity> strategyDataEntityList) {
        Map<String, Double> valuesMap = new HashMap<>(Collections.emptyMap());
        strategyDataEntityList.stream().filter(StrategyDataEntity::isStrategy).forEach(e -> {
            valuesMap.put(e.getName().split(":")[0], e.getCurrentValue());
        });
        return valuesMap;
    }

    /**
     * Same keying as getStrategiesAsMap, holding each strategy's pass or fail result.
     */
    private static Map<String, Boolean> getStrategyResultsAsMap(List<StrategyDataEntity> strategyDataEntityList) {
        Map<String, Boolean> valuesMap = new HashMap<>(Collections.emptyMap());
        strategyDataEntityList.stream().filter(StrategyDataEntity::isStrategy).forEach(e -> {
            valuesMap.put(e.getName().split(":")[0], e.isStrategyResult());
        });
        return valuesMap;
    }

    /**
     * Returns the static cache itself, so callers see and change live entries.
     */
    public static Map<String, Pair<LocalDateTime, Double>> getLastSomTriggerValue() {
        return lastSomTriggerValue;
    }

    /**
     * Parses and evaluates with SpEL; a result is returned with its value type, and a null type or
     * value gives NOTHING. Errors are reported only when the configuration has not just changed
     * and more than three passes have run, throttled under one key.
     */
    private static ExpressionResult evaluateDoubleOrBooleanExpression(String currencyPair, String expression, String oexpression) {
        try {
            Expression exp = parser.parseExpression(expression);

            if (exp.getValueType() != null) {
                Object value = exp.getValue(exp.getValueType());
                if (value != null) {
                    return new ExpressionResult(exp.getValueType(), value);
                }
            }
        } catch (Exception e) {
            // Recently modified means less than 5000 ms separate the current time from
            // ApiUtil.getLastModified(); errors in that window are not reported.
            boolean recentlyModified = Calendar.getInstance().getTimeInMillis() - ApiUtil.getLastModified() < 5000L;
            if (!recentlyModified && StaticUtil.totalPasses > 3 && com.evmero.data.utils.LogUtil.cachedErrorLog("InvalidFormula", "Invalid formula " + expression, 1, log)) {
                EvmeRoService.addNotification(currencyPair + "- Invalid formula " + expression);
                log.error("Invalid formula: {} -- {}", currencyPair, e.getMessage());
                log.error("Invalid formula oformula: {} -- {}", currencyPair, oexpression);
            }
        }
        return new ExpressionResult(ExpressionResultType.NOTHING, "");
    }

    /**
     * A missing property is read as false.
     */
    public boolean isOnlyClosedCandles(String strategyLabel) {
        return Util.getStrategyPropertyBoolean(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles");
    }

    public boolean isHeikinAshi(String strategyLabel) {
        return getCandleType(strategyLabel).equals(CandleType.HEIKIN_ASHI);
    }

    /**
     * Reads the property with no default, so an unset return value is not treated as ACTUAL.
     */
    public boolean isActualValue(String strategyLabel) {
        return "ACTUAL".equalsIgnoreCase(Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value"));
    }

    /**
     * Display decimals for a strategy: bounded indicators keep the given count, squeeze momentum
     * histograms use 4, and any other strategy in ACTUAL mode uses 8.
     */
    public int getDecimals(int decimals, TradeStrategy tradeStrategy, String strategyLabel) {
        switch (tradeStrategy) {
            case RSI:
            case MFI:
            case STOCHRSIK:
            case STOCHRSID:
            case RANGEFILTER:
            case ADX:
            case STOCHRSICROSS:
                return decimals;
            default:
                String value = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value");
                if (tradeStrategy.equals(TradeStrategy.SQUEEZEMOMENTUM)) {
                    if ("HISTOGRAM".equalsIgnoreCase(value)) {
                        return 4;
                    } else {
                        return decimals;
                    }
                }
                if (!StringUtils.isBlank(value) && "ACTUAL".equalsIgnoreCase(value)) {
                    return 8;
                } else {
                    return decimals;
                }
        }
    }

    /**
     * Fast value crossing above a slow strategy's value, or above the given threshold when no slow
     * indicator is set: 1 when the fast value was at or below on the previous candle and is
     * strictly above now, else 0. Example: fast 9 then 11 against a slow 10 gives 1.
     */
    public StrategyCalculationData isCrossOver(String strategyLabel, String currencyPair, Ticker ticker, double value, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_fast_indicator_label", "_fast_indicator");
        if(!indicators) {
            return new StrategyCalculationData(PTDoubleNum.valueOf(0));
        }
        String fastLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator_label");
        // The fast label's own return value decides whether displayed values use the price's
        // decimals.
        boolean useRaw = Util.getStrategyProperty(TradingFile.INDICATORS, fastLabel + "_return_value", "PERCENTAGE").equalsIgnoreCase("ACTUAL");
        TradeStrategy fastIndicator = TradeStrategy.getEnum("CROSSOVER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator"));
        int offset = getOffset(strategyLabel);
        TradeStrategyHolder fastHolder = new TradeStrategyHolder(fastLabel, fastIndicator);
        // The same strategy is evaluated at this label's offset and one candle further back,
        // passed as lastOffset.
        Num fastCurrentValue = getTradeStrategyValue(fastHolder, currencyPair, ticker, offset, 0, uniqueCacheCode).getCalculatedValue();
        Num fastPrevValue = getTradeStrategyValue(fastHolder, currencyPair, ticker, offset + 1, 0, uniqueCacheCode).getCalculatedValue();
        // Example: a last price of 0.01234 has five digits after the dot, which become the display
        // scale for raw values.
        String[] splitted = ticker.getLast().toString().split("\\.");
        if (StringUtils.isNotBlank(Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"))) {
            String slowLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator_label");
            TradeStrategy slowIndicator = TradeStrategy.getEnum("CROSSOVER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"));
            TradeStrategyHolder slowHolder = new TradeStrategyHolder(slowLabel, slowIndicator);
            Num slowCurrentValue = getTradeStrategyValue(slowHolder, currencyPair, ticker, offset, 0, uniqueCacheCode).getCalculatedValue();
            Num slowPrevValue = getTradeStrategyValue(slowHolder, currencyPair, ticker, offset + 1, 0, uniqueCacheCode).getCalculatedValue();
            boolean returnValue = fastPrevValue.isLessThanOrEqual(slowPrevValue) && fastCurrentValue.isGreaterThan(slowCurrentValue);
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));
            StrategyDataEntity sde1 = new StrategyDataEntity(StrategyType.BUY, "", fastHolder.getStrategy());
            StrategyDataEntity sde2 = new StrategyDataEntity(StrategyType.BUY, "", slowHolder.getStrategy());
            // Rounding mode 0 is BigDecimal.ROUND_UP, the mode isCrossUnder names explicitly.
            int decimals1 = useRaw && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde1.getDecimals();
            int decimals2 = useRaw && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde2.getDecimals();
            // BigDecimal cannot represent NaN, so display values are set only when both sides
            // exist.
            if (!fastCurrentValue.isNaN() && !slowCurrentValue.isNaN()) {
                sc.setValue1(BigDecimal.valueOf(fastCurrentValue.doubleValue()).setScale(decimals1, 0));
                sc.setValue2(BigDecimal.valueOf(slowCurrentValue.doubleValue()).setScale(decimals2, 0));
            }
            if (!fastPrevValue.isNaN() && !slowPrevValue.isNaN()) {
                sc.setValue3(BigDecimal.valueOf(fastPrevValue.doubleValue()).setScale(decimals1, 0));
                sc.setValue4(BigDecimal.valueOf(slowPrevValue.doubleValue()).setScale(decimals2, 0));
            }
            return sc;
        } else {
            boolean returnValue = fastPrevValue.isLessThanOrEqual(PTDoubleNum.valueOf(Double.valueOf(value))) && fastCurrentValue.isGreaterThan(PTDoubleNum.valueOf(Double.valueOf(value)));
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));
            StrategyDataEntity sde1 = new StrategyDataEntity(StrategyType.BUY, "", fastHolder.getStrategy());
            int decimals1 = useRaw && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde1.getDecimals();
            if (!fastCurrentValue.isNaN()) {
                sc.setValue1(BigDecimal.valueOf(fastCurrentValue.doubleValue()).setScale(decimals1, 0));
            }
            if (!fastPrevValue.isNaN()) {
                sc.setValue2(BigDecimal.valueOf(fastPrevValue.doubleValue()).setScale(decimals1, 0));
            }
            return sc;
        }
    }

    /**
     * Mirror of isCrossOver: 1 when the fast value was at or above the reference on the previous
     * candle and is strictly below now. Only the fast indicator property is validated here.
     */
    public StrategyCalculationData isCrossUnder(String strategyLabel, String currencyPair, Ticker ticker, double value, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_fast_indicator");
        if (!indicators) {
            return new StrategyCalculationData(PTDoubleNum.valueOf(0));
        }

        String fastIndicatorLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator_label");

        boolean isActualValue = Util.getStrategyProperty(TradingFile.INDICATORS, fastIndicatorLabel + "_return_value", "PERCENTAGE").equalsIgnoreCase("ACTUAL");

        TradeStrategy fastIndicator = TradeStrategy.getEnum("CROSSUNDER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator"));

        int offset = getOffset(strategyLabel);

        TradeStrategyHolder tsh = new TradeStrategyHolder(fastIndicatorLabel, fastIndicator);

        String[] splitted = ticker.getLast().toString().split("\\.");

        Num fastCurrentValue = getTradeStrategyValue(tsh, currencyPair, ticker, offset, 0.0, uniqueCacheCode).getCalculatedValue();
        Num fastPrevValue = getTradeStrategyValue(tsh, currencyPair, ticker, offset + 1, 0.0, uniqueCacheCode).getCalculatedValue();

        boolean hasSlowIndicator = StringUtils.isNotBlank(Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"));
        if (hasSlowIndicator) {
            String slowIndicatorLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator_label");
            TradeStrategy slowIndicator = TradeStrategy.getEnum("CROSSUNDER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"));
            tsh = new TradeStrategyHolder(slowIndicatorLabel, slowIndicator);
            Num slowCurrentValue = getTradeStrategyValue(tsh, currencyPair, ticker, offset, 0.0, uniqueCacheCode).getCalculatedValue();
            Num slowPrevValue = getTradeStrategyValue(tsh, currencyPair, ticker, offset + 1, 0.0, uniqueCacheCode).getCalculatedValue();

            // Example: fast 11 then 9 against a slow 10 gives 1.
            boolean returnValue = fastPrevValue.isGreaterThanOrEqual(slowPrevValue) && fastCurrentValue.isLessThan(slowCurrentValue);
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));

            StrategyDataEntity sde = new StrategyDataEntity(StrategyType.BUY, "", fastIndicator);
            StrategyDataEntity sde2 = new StrategyDataEntity(StrategyType.BUY, "", slowIndicator);
            int fastDecimals = isActualValue && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde.getDecimals();
            int slowDecimals = isActualValue && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde2.getDecimals();

            if (!fastCurrentValue.isNaN() && !slowCurrentValue.isNaN()) {
                sc.setValue1(BigDecimal.valueOf(fastCurrentValue.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
                sc.setValue2(BigDecimal.valueOf(slowCurrentValue.doubleValue()).setScale(slowDecimals, BigDecimal.ROUND_UP));
            }
            if (!fastPrevValue.isNaN() && !slowPrevValue.isNaN()) {
                sc.setValue3(BigDecimal.valueOf(fastPrevValue.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
                sc.setValue4(BigDecimal.valueOf(slowPrevValue.doubleValue()).setScale(slowDecimals, BigDecimal.ROUND_UP));
            }

            return sc;
        } else {
            boolean returnValue = fastPrevValue.isGreaterThanOrEqual(PTDoubleNum.valueOf(value)) && fastCurrentValue.isLessThan(PTDoubleNum.valueOf(value));
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));
            StrategyDataEntity sde = new StrategyDataEntity(StrategyType.BUY, "", fastIndicator);
            int fastDecimals = isActualValue && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde.getDecimals();
            if (!fastCurrentValue.isNaN()) {
                sc.setValue1(BigDecimal.valueOf(fastCurrentValue.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
            }
            if (!fastPrevValue.isNaN()) {
                sc.setValue2(BigDecimal.valueOf(fastPrevValue.doubleValue()).setScale(fastDecimals, BigDecimal.ROUND_UP));
            }
            return sc;
        }
    }

    /**
     * Moving-average value of the given type; ACTUAL returns the average, otherwise the current
     * price's percentage distance from it. A zero average gives NaN.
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
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length) {
            return NaN.NaN;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);

        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            final TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, length, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> xmaIndicator = getXMAIndicator(indicator, length, sourceIndicator);
        IndicatorHookData data = indicatorHook(strategyLabel, xmaIndicator);
        xmaIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        double value = xmaIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        if (value == 0) {
            return NaN.NaN;
        }
        double currentPrice;
        currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();

        if (returnValue.equalsIgnoreCase("ACTUAL")) {
            return PTDoubleNum.valueOf(value);
        }

        // Example: a price of 98 against an average of 100 gives -2.
        double diffPercentage = ((currentPrice / value) - 1) * 100;
        if (Double.isNaN(diffPercentage)) {
            return NaN.NaN;
        }

        return PTDoubleNum.valueOf(diffPercentage);
    }

    /**
     * Uses the _source property with close as default.
     */
    private Indicator<Num> getSourceIndicator(String strategyLabel, TimeSeries timeSeries) {
        return getSourceIndicator(strategyLabel, "_source", "CLOSE", timeSeries);
    }

    /**
     * Maps a source name to a ta4j price or volume indicator over the series, ignoring case;
     * unknown names fall back to close without a notice.
     */
    private Indicator<Num> getSourceIndicator(String strategyLabel, String sourceProperty, String defaultValue, TimeSeries timeSeries) {
        Indicator<Num> sourceIndicator;

        String source = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + sourceProperty, defaultValue);

        switch (source.toUpperCase(Locale.ROOT)) {
            case "OPEN" -> sourceIndicator = new OpenPriceIndicator(timeSeries);
            case "CLOSE" -> sourceIndicator = new ClosePriceIndicator(timeSeries);
            case "LOW" -> sourceIndicator = new MinPriceIndicator(timeSeries);
            case "HIGH" -> sourceIndicator = new MaxPriceIndicator(timeSeries);
            case "VOLUME" -> sourceIndicator = new AmountIndicator(timeSeries);
            case "BASEVOLUME" -> sourceIndicator = new VolumeIndicator(timeSeries);
            case "HLC3" -> sourceIndicator = new TypicalPriceIndicator(timeSeries); // (HIGH + LOW + CLOSE) / 3
            default -> sourceIndicator = new ClosePriceIndicator(timeSeries);
        }

        return sourceIndicator;
    }

    /**
     * Moving-average factory shared by every average path and by the hook's smoothing. An unknown
     * type throws NotImplementedException to the caller, and a null type makes the switch throw
     * NullPointerException.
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
     * Commodity channel index from ta4j, built on the series, so the source setting does not
     * change it.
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

        Indicator<Num> cciIndicator = new CCIIndicator(sourceIndicator.getTimeSeries(), length);

        IndicatorHookData data = indicatorHook(strategyLabel, cciIndicator);
        cciIndicator = data.getIndicator();
        if (!data.isContinueProcess()) {
            return data.getValue();
        }

        return cciIndicator.getValue(cciIndicator.getTimeSeries().getEndIndex());
    }


    /**
     * Cipher twister wave lines: WT1 from CustomCipherTwisterIndicator, WT2 its four-bar SMA. WT1
     * and WT2 pass through the hook; SIGNAL bypasses it and reports a cross between the lines; any
     * other return value gives NaN.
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

        if (returnValue.equalsIgnoreCase("SIGNAL")) {
            // Values named prev are read at the last bar and the others one bar earlier.
            Num prevwt1Value = wt1.getValue(wt1.getTimeSeries().getEndIndex());
            Num wt1Value = wt1.getValue(wt1.getTimeSeries().getEndIndex() - 1);

            Num prevwt2Value = wt2.getValue(wt2.getTimeSeries().getEndIndex());
            Num wt2Value = wt2.getValue(wt2.getTimeSeries().getEndIndex() - 1);

            // Returns -1 when WT1 is at or above WT2 at the last bar after being below one bar
            // earlier, 1 in the opposite case, and 0 when the order did not change.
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
     * Squeeze momentum from CustomSqueezeMomentumIndicator with Bollinger and Keltner settings,
     * the average type (default SMA) and the return value, which the indicator interprets itself.
     * It does not use the hook, and a NaN result is reported as 0.
     */
    private Num getSqueezeMomentumValue(String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode) {
        // VALIDATE
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_BB_length", "_BB_std", "_KC_length", "_KC_multiplier");
        if (!indicators) {
            return NaN.NaN;
        }

        // LOAD PROPERTIES
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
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
        if (currentValue.isNaN()) {
            currentValue = PTDoubleNum.valueOf(0);
        }
        return currentValue;
    }

    /**
     * Volume oscillator from fast and slow lengths on the series, passed through the hook.
     */
    private Num getVolumeOscillatorValue( String strategyLabel, String currencyPair, int lastOffset, String uniqueCacheCode ) {

        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_candle_period", "_fast_length", "_slow_length");

        if (!indicators ) { return NaN.NaN; }

        int period = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_candle_period" );
        int fastLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_fast_length" );
        int slowLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_slow_length" );
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType( strategyLabel );

        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_only_closed_candles_period",  String.valueOf(period));

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries( currencyPair, period, Math.max(250, slowLength ), offset, lastOffset, candleType, uniqueCacheCode);

        // The slow length bounds the candles needed.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < slowLength) { return NaN.NaN; }


        Indicator<Num> sourceIndicator = getSourceIndicator( strategyLabel, timeSeries );


        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries( currencyPair, onlyClosedCandlesPeriod, 250, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);

            sourceIndicator = getSourceIndicator( strategyLabel, timeSeries );
        }


        Indicator<Num> volumeOscillatorIndicator = new CustomVolumeOscillatorIndicator( sourceIndicator.getTimeSeries(), fastLength, slowLength );

        IndicatorHookData data = indicatorHook( strategyLabel, volumeOscillatorIndicator );
        volumeOscillatorIndicator = data.getIndicator();

        if (!data.isContinueProcess()) { return data.getValue(); }

        return volumeOscillatorIndicator.getValue( volumeOscillatorIndicator.getTimeSeries().getEndIndex() );
    }

    /**
     * Appends to the main series one bar of the main period built from finer candles newer than
     * its last bar. Nothing is added when the finer series is empty or both series end at the same
     * time.
     */
    private void createClosedCandlesPeriodBar(long period, TimeSeries currentTimeSeries, TimeSeries closedPeriodTimeSeries) {
        Bar currentclosedPeriodBar = currentTimeSeries.getLastBar();
        if (closedPeriodTimeSeries.getBarCount() == 0 || currentclosedPeriodBar.getEndTime().isEqual(closedPeriodTimeSeries.getLastBar().getEndTime())) { return; }

        // Open, high and low start from the newest finer bar and are adjusted by the walk below;
        // amount and volume start at zero.
        Num o = closedPeriodTimeSeries.getLastBar().getOpenPrice();
        Num h = closedPeriodTimeSeries.getLastBar().getMaxPrice();
        Num l = closedPeriodTimeSeries.getLastBar().getMinPrice();
        Num c = closedPeriodTimeSeries.getLastBar().getClosePrice();
        Num amount = PTDoubleNum.valueOf(0);
        Num volume = PTDoubleNum.valueOf(0);

        // Walks back from the newest finer bar, widening high and low and adding amount and
        // volume, until a bar ends before the main series' last end time.
        for (int barIndex = closedPeriodTimeSeries.getEndIndex(); barIndex >= 0; barIndex--) {
            Bar bar = closedPeriodTimeSeries.getBar( barIndex );
            if (bar.getEndTime().isBefore(currentclosedPeriodBar.getEndTime()))break;

            if (bar.getMinPrice().isLessThan( l )) l = bar.getMinPrice();
            if (bar.getMaxPrice().isGreaterThan( h )) h = bar.getMaxPrice();

            amount = amount.plus( bar.getAmount() );
            volume = volume.plus( bar.getVolume() );

            // The finer bar that begins where the last main bar ended supplies the open. Example:
            // a main bar ending 10:00 and finer bars ending 10:05 to 10:25 give a bar opening at
            // the open of the 10:00 to 10:05 bar and ending at 10:25.
            if (bar.getBeginTime().isEqual(currentclosedPeriodBar.getEndTime())) {
                o = bar.getOpenPrice();
                break;
            }
        }

        // The close and end time come from the newest finer bar. Volume is passed before amount,
        // following the BaseBar argument order.
        Bar bar = new BaseBar( Duration.ofSeconds( period ), closedPeriodTimeSeries.getLastBar().getEndTime(), o, h, l, c, volume, amount );
        try {
            currentTimeSeries.addBar( bar );
        } catch (Exception e) {
            // a bar that cannot be added is ignored
        }
    }



    /**
     * Offset for calculation, including the closed-candle adjustment.
     */
    public int getOffset(String strategyLabel) { return getOffset(strategyLabel, false); }
    /**
     * Reads _offset, or _index when _offset is blank, ignoring the sign. In closed-candle mode one
     * is added for calculation so the still-open candle is skipped: offset 2 becomes 3 and 0
     * becomes 1. For display the plain value is returned.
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

    /**
     * Reads _candle_type, default OHLC; the global HEIKIN_ASHI_CANDLES setting overrides it for
     * every label.
     */
    private CandleType getCandleType( String strategyLabel ) {

        CandleType candlesType = CandleType.getEnum( Util.getStrategyProperty(INDICATORS, strategyLabel + "_candle_type", "OHLC") );

        if (getGlobalHeikinAshi()) { candlesType = CandleType.HEIKIN_ASHI; }

        return candlesType;
    }

    /**
     * Boolean.parseBoolean gives false for a missing value.
     */
    private boolean getGlobalHeikinAshi() {
        String heikinAshiCandles  = Util.getStrategyProperty(INDICATORS, "HEIKIN_ASHI_CANDLES");
        return  Boolean.parseBoolean(heikinAshiCandles);
    }

    /**
     * Last value of the source; any offset is applied by how the series was loaded, not here.
     */
    private Num getCurrentPriceWithOffset( Indicator<Num> sourceIndicator ) {
        return sourceIndicator.getValue( sourceIndicator.getTimeSeries().getEndIndex() );
    }


    //********************************************************************************
    //* Custom indicator hooks
    //********************************************************************************


    private IndicatorHookData indicatorHook( String strategyLabel, Indicator<Num> indicator ) {
        return indicatorHook(strategyLabel, indicator, false);
    }

    /**
     * Applies optional per-label post-processing. Smoothing with an average comes first; a MAX or
     * MIN range over _range_length then stops normal processing; a divergence or convergence check
     * overrides the value entirely. When processing stops without an override, the value is read
     * at the last bar and, in PERCENTAGE mode, turned into the close's percentage distance from
     * it.
     */
    private IndicatorHookData indicatorHook( String strategyLabel, Indicator<Num> indicator, boolean isPercentage ) {
        String smoothIndicator = Util.getStrategyProperty(INDICATORS, strategyLabel + "_smooth_indicator");
        int smoothIndicatorLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_smooth_indicator_length");
        String returnValue = Util.getStrategyProperty(INDICATORS, strategyLabel + "_return_value");

        String rangeValue = Util.getStrategyProperty(INDICATORS, strategyLabel + "_range_value");
        int rangeLength = Util.getStrategyPropertyInteger(INDICATORS, strategyLabel + "_range_length");

        // A range set without a return value means the range value is reported raw.
        returnValue = StringUtils.isNotBlank( rangeValue ) && StringUtils.isBlank( returnValue ) ? "ACTUAL" : returnValue;


        if (StringUtils.isNotBlank( smoothIndicator ) && smoothIndicatorLength > 0) { indicator = getXMAIndicator(smoothIndicator, smoothIndicatorLength, indicator); }

        Num value = NaN.NaN;
        boolean continueProcess = true;

        if (StringUtils.isNotBlank( rangeValue ) ) {
            if (rangeValue.equalsIgnoreCase( "MAX" )) indicator = new HighestValueIndicator( indicator, rangeLength );
            else if (rangeValue.equalsIgnoreCase( "MIN" )) indicator = new LowestValueIndicator( indicator, rangeLength );
            else {
                String message = strategyLabel + ": Incorrect range value: " + rangeValue;
                if (LogUtil.cachedLog(strategyLabel, message, 5, log)) { EvmeRoService.addNotification( message ); }
            }

            continueProcess = false;
        }

        // Runs on every call; missing divergence properties make it a no-op.
        Pair<Boolean, Num> dcResult = getDivergenceConvergenceValue( strategyLabel, indicator, new ClosePriceIndicator( indicator.getTimeSeries() ) );

        if (dcResult.getKey()) {
            value = dcResult.getValue();
            returnValue = "OVERRIDDEN";
            continueProcess = false;
        }

        // With isPercentage set, PERCENTAGE is treated as ACTUAL, so a value returned early is not
        // converted against the close.
        if (isPercentage && "PERCENTAGE".equalsIgnoreCase( returnValue )) returnValue = "ACTUAL";

        if (!continueProcess && !"OVERRIDDEN".equalsIgnoreCase( returnValue )) {
            value = indicator.getValue( indicator.getTimeSeries().getEndIndex());

            if (!value.isNaN() && !value.isZero()) {
                if ("PERCENTAGE".equalsIgnoreCase( returnValue )) {
                    Num closePrice = indicator.getTimeSeries().getBar( indicator.getTimeSeries().getEndIndex() ).getClosePrice();
                    // Example: a range MAX of 50 with a close of 55 yields (55 / 50 - 1) * 100 =
                    // 10.
                    value = closePrice.dividedBy( value ).minus( PTDoubleNum.valueOf(1) ).multipliedBy( PTDoubleNum.valueOf(100) );
                }
            }
        }

        if (!continueProcess && value.isZero() && !"OVERRIDDEN".equalsIgnoreCase( returnValue ) && StringUtils.isBlank( rangeValue )) {  value = NaN.NaN; }

        return new IndicatorHookData( value, indicator, continueProcess );
    }

    /**
     * Reads _ONLY_EXPIRES for the label; missing is false.
     */
    public boolean isSignalOnlyExpires( String strategyLabel ) {
        return Util.getStrategyPropertyBoolean(INDICATORS, strategyLabel + "_ONLY_EXPIRES");
    }

    /**
     * Reads _USE_EQ_PRICE for the label; missing is false.
     */
    public boolean isLastDCABuySkipEQ( String strategyLabel ) {
        return Util.getStrategyPropertyBoolean(INDICATORS, strategyLabel + "_USE_EQ_PRICE");
    }

    public String getStrategyReturnValue( String strategyLabel ) {
        return Util.getStrategyProperty(INDICATORS, strategyLabel + "_return_value");
    }
    /**
     * Adds PLn tokens for levels 1 up to the current strategy level: strategy values as PLnS plus
     * letter, triggers as PLnT plus letter, buy-now flags as PLn plus key, and the level price as
     * PLn. Stops at the first missing level; a NaN referenced by the formula returns NOTHING.
     */
    public ExpressionResult formatPLData( int strategyLevel, Map<Integer, StrategyLevelData> strategyLevelMap, String formula, Map<String, String> searchList ) {

        if (strategyLevelMap != null && strategyLevelMap.size() > 0) {
            for (int i = 1; i <= strategyLevel; i++) {
                StrategyLevelData data = strategyLevelMap.get(i);

                if (data == null) { break; }

                for (String sKey : data.getStrategyValues().keySet()) {
                    if (data.getStrategyValues().get(sKey).isNaN() && formula.contains("PL" + i + "S" + sKey)) { return new ExpressionResult(NOTHING, ""); }
                    searchList.put("PL" + i + "S" + sKey, decimalFormatter.format(data.getStrategyValues().get(sKey)));
                }

                for (String sKey : data.getStrategyTriggers().keySet()) {
                    if (data.getStrategyTriggers().get(sKey).isNaN() && formula.contains("PL" + i + "T" + sKey)) { return new ExpressionResult(NOTHING, ""); }
                    searchList.put("PL" + i + "T" + sKey, decimalFormatter.format(data.getStrategyTriggers().get(sKey)));
                }

                double fixedValue = 0;
                // A missing price leaves the level token at 0.
                if (data.getPrice() != null) { fixedValue = DoubleUtil.fixDoubleValue(data.getPrice()); }

                for (String c : data.getBuyNowMap().keySet()) {
                    searchList.put("PL" + i + c, "" + data.getBuyNowMap().get(c));
                }
                searchList.put("PL" + i, decimalFormatter.format(fixedValue));
            }
        }
        return new ExpressionResult(GOOD, "");
    }
}
