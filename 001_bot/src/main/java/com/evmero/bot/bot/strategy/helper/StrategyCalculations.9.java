package com.evmero.bot.bot.strategy.helper;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.TrendData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.StrategyDirection;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.bot.utils.constants.Trend;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.adx.ADXIndicator;
import org.ta4j.core.indicators.adx.MinusDIIndicator;
import org.ta4j.core.indicators.adx.PlusDIIndicator;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {

    private static final Logger log = org.apache.logging.log4j.LogManager.getLogger(StrategyCalculations.class);
    private final EvmeRoService evmeRoService;
    /**
     * Cached SOM trigger values, keyed by the pair, period and length joined into one string. Each
     * entry holds the time until which it is still valid, plus the value. The map is static, so
     * every instance shares it.
     */
    private static final Map<String, Pair<LocalDateTime, Double>> lastSomTriggerValue = new ConcurrentHashMap<>();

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

        // The slow average needs at least its own length in bars. An empty or shorter series is
        // treated as not positive.
        if (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < xmaSlowLength) {
            return false;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        // When only closed candles are used and a different closed-candle period is set, the last
        // bar of the main series is rebuilt from that series. The source indicator is created
        // again afterwards so that it reads the changed bars.
        if (isOnlyClosedCandles(strategyLabel) && onlyClosedCandlesPeriod > 0 && onlyClosedCandlesPeriod != period) {
            TimeSeries closeCandlesTimeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, onlyClosedCandlesPeriod, xmaSlowLength, offset, lastOffset, candleType, uniqueCacheCode);
            createClosedCandlesPeriodBar(period, timeSeries, closeCandlesTimeSeries);
            sourceIndicator = getSourceIndicator(strategyLabel, timeSeries);
        }

        Indicator<Num> xmaSlowIndicator = getXMAIndicator(slowIndicator, xmaSlowLength, sourceIndicator);
        Indicator<Num> xmaFastIndicator = getXMAIndicator(fastIndicator, xmaFastLength, sourceIndicator);

        double xmaSlowAvg = xmaSlowIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        double xmaFastAvg = xmaFastIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex()).doubleValue();
        // The lower of the two averages is the reference for the price comparison.
        double xmaToUse = Math.min(xmaSlowAvg, xmaFastAvg);

        double diffPercentage;
        if (useSpread) {
            diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;
        } else {
            double currentPrice = getCurrentPriceWithOffset(sourceIndicator).doubleValue();
            // For example, a price of 102 against a lower average of 100 gives 2.0.
            diffPercentage = ((currentPrice / xmaToUse) - 1) * 100;
        }

        // NaN arises for example from 0/0. The current value is left untouched and the strategy is
        // treated as not positive.
        if (Double.isNaN(diffPercentage)) {
            return false;
        }
        strategyDataEntity.setCurrentValue(diffPercentage);
        return isSellPositive(PTDoubleNum.valueOf(Double.valueOf(diffPercentage)), sellValue, sellValueLimit, tradeStrategy, sellStrategyDirection, isHighBand);

    }

    public boolean isXMASellPositive(TradeStrategyHolder strategyHolder, String currencyPair, Double sellValue, Double sellValueLimit, StrategyDataEntity strategyDataEntity, TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, int lastOffset, String uniqueCacheCode) {
        // Strips the mode suffix so that only the average type is left, and both slow and fast use
        // that same type. The spread mode is used only when the strategy name ends in SPREAD;
        // otherwise the price is compared with the averages.
        String name = strategyHolder.getStrategy().name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");
        return isXMASellPositive(name, name, strategyHolder.getStrategyLabel(), currencyPair, sellValue, sellValueLimit, strategyHolder.getStrategy().name().endsWith("SPREAD"), strategyDataEntity, tradeStrategy, sellStrategyDirection, isHighBand, "_candle_period", "_slow_length", "_fast_length", lastOffset, uniqueCacheCode);
    }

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

        // A cross needs at least one candle to look back over. The notification is throttled
        // through cachedLog, so repeated calls within its window log once.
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
        // The spread is always fast against slow here. For example, fast 101 and slow 100 give
        // 1.0.
        double diffPercentage = ((xmaFastAvg / xmaSlowAvg) - 1) * 100;

        // The cross is computed before the spread check, from the same slow and fast indicators
        // over the same series.
        boolean thereWasACross = calculateCross(sellValue, diffPercentage, xmaCrossCandles, sourceIndicator.getTimeSeries(), xmaSlowIndicator, xmaFastIndicator);
        strategyDataEntity.setCurrentValue(diffPercentage);
        boolean result = isSellPositive(PTDoubleNum.valueOf(Double.valueOf(diffPercentage)), Double.valueOf(sellValue), Double.valueOf(sellValueLimit), tradeStrategy, sellStrategyDirection, isHighBand);
        // Both checks must agree for TRUE. A spread in range without a cross gives FALSE_CROSS, a
        // cross without the spread in range gives FALSE_SPREAD, and neither gives FALSE. The extra
        // info records which side failed.
        if (!thereWasACross && result) {
            strategyDataEntity.setExtraInfo(StrategyResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
            return StrategyResult.FALSE_CROSS;
        } else if (thereWasACross && !result) {
            strategyDataEntity.setExtraInfo(StrategyResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
            return StrategyResult.FALSE_SPREAD;
        }

        return thereWasACross ? StrategyResult.TRUE : StrategyResult.FALSE;
    }

    public StrategyResult isXMACrossSellPositive(TradeStrategy tradeStrategy, StrategyDirection sellStrategyDirection, boolean isHighBand, String strategyLabel, String currencyPair, double sellValue, double sellValueLimit, StrategyDataEntity strategyDataEntity, int lastOffset, String uniqueCacheCode) {
        String name = tradeStrategy.name().replaceAll("LINE|GAIN|SPREAD|CROSS", "");
        return isXMACrossSellPositive(name, name, strategyLabel, currencyPair, sellValue, sellValueLimit, strategyDataEntity, tradeStrategy, sellStrategyDirection, isHighBand, lastOffset, uniqueCacheCode);
    }

    public TrendData getADXBasedTrend(String strategyLabel, double threshold, String uniqueCacheCode) {
        // Without a configured pair, the trend is read from the default fiat pair with no extra
        // offset.
        String currencyPair = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_currency_pair", StaticUtil.defaultFiatCurrency);
        return getADXBasedTrend(currencyPair, strategyLabel, threshold, 0, uniqueCacheCode);
    }

    public TrendData getADXBasedTrend(String currencyPair, String strategyLabel, double threshold, int lastOffset, String uniqueCacheCode) {
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_candle_period");
        int adxLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_length");
        int diLength = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_di_length");
        int offset = getOffset(strategyLabel);
        CandleType candleType = getCandleType(strategyLabel);
        int onlyClosedCandlesPeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles_period", String.valueOf(period));
        // At least 250 bars are requested, even for short ADX lengths, so the smoothed DI and ADX
        // values have history to settle on.
        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, Math.max(250, adxLength), offset, lastOffset, candleType, uniqueCacheCode);

        // Both the ADX length and the DI length must fit in the loaded bars, or the trend is
        // UNKNOWN.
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
        // A direction is assigned only when ADX is above the threshold. Equal +DI and -DI, or ADX
        // at or below the threshold, stays NORMAL.
        if (value.doubleValue() > threshold && plusValue.isGreaterThan(minusValue)) {
            adxTrend = Trend.BULL;
        } else if (value.doubleValue() > threshold && minusValue.isGreaterThan(plusValue)) {
            adxTrend = Trend.BEAR;
        }

        // Locale.US keeps a dot as the decimal separator in the values text, whatever the system
        // locale is.
        String values = String.format(Locale.US, "A:%.2f -- -DI:%.2f -- +DI:%.2f -- TH: %.2f", value.doubleValue(), minusValue.doubleValue(), plusValue.doubleValue(), threshold);
        return new TrendData(adxTrend, values);
    }

    public TrendData getPercentageTrend(TradeStrategyHolder tradeStrategyHolder, double threshold) {
        String currencyPair = Util.getStrategyProperty(TradingFile.INDICATORS, tradeStrategyHolder.getStrategyLabel() + "_currency_pair", StaticUtil.defaultFiatCurrency);
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        // A positive bid and ask are both required before the strategy value is computed.
        // Otherwise the trend is UNKNOWN with empty values.
        if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
            return new TrendData(Trend.UNKNOWN, "");
        }

        double value = getTradeStrategyValue(tradeStrategyHolder, currencyPair, ticker, 0, 0, null).getCalculatedValue().doubleValue();

        Trend percentageTrend = Trend.NORMAL;
        if (!Double.isNaN(value)) {
            // The sign of the threshold is ignored, so the band is symmetric around zero. A NaN
            // value stays NORMAL.
            if (value > Math.abs(threshold)) {
                percentageTrend = Trend.BULL;
            } else if (value < (Math.abs(threshold) * -1.0)) {
                percentageTrend = Trend.BEAR;
            }
        }
        String values = String.format(Locale.US, "V:%.2f -- TH:%.2f", value, threshold);

        return new TrendData(percentageTrend, values);
    }

    public TrendData get24hPercentageTrend(String strategyLabel, double threshold, Map<String, BigDecimal> sortedByVolume) {
        int topXByVolume = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, strategyLabel + "_topx");

        Map<String, Ticker> tickerMap = evmeRoService.getTickers();

        // Takes the first topX keys in the map's iteration order, so the caller's map must already
        // be ordered by volume.
        List<String> topCurrencies = sortedByVolume.entrySet()
                .stream()
                .limit(topXByVolume)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // volume-weighted average of the 24h change of the top pairs
        double totalMovement = 0;
        BigDecimal counter = BigDecimal.ZERO;
        for (String currencyPair : topCurrencies) {
            Ticker ticker = tickerMap.get(currencyPair);
            if (ticker == null) {
                continue;
            }
            // Each 24h change is weighted by its volume. Pairs without a ticker add to neither the
            // sum nor the weight. For example, 0.02 on volume 100 and -0.01 on volume 300 give (2
            // - 3) / 400 = -0.0025, which becomes -0.25 after scaling.
            totalMovement += ticker.getPercentChange().multiply(sortedByVolume.get(currencyPair)).doubleValue();
            counter = counter.add(sortedByVolume.get(currencyPair));
        }

        // The ticker change is a fraction, so it is scaled by 100 to compare against a percent
        // threshold.
        double avgMovement = (totalMovement / counter.doubleValue()) * 100;

        Trend percentageTrend = Trend.NORMAL;
        // As in the other trends, only the magnitude of the threshold counts, and values on the
        // boundary stay NORMAL.
        if (avgMovement > Math.abs(threshold)) {
            percentageTrend = Trend.BULL;
        } else if (avgMovement < (Math.abs(threshold) * -1.0)) {
            percentageTrend = Trend.BEAR;
        }
        String values = String.format(Locale.US, "TOP:%d -- 24H:%.2f -- TH:%.2f", topXByVolume, avgMovement, threshold);

        return new TrendData(percentageTrend, values);
    }

    public String getSomCurrencyPair(StrategyReader strategyReader) {
        String somCurrencyPair = strategyReader.priceTriggerPair();
        // Falls back to the default fiat pair when no trigger pair is configured or no ticker
        // exists for it.
        if (somCurrencyPair == null || evmeRoService.getTickers().get(somCurrencyPair) == null) {
            somCurrencyPair = StaticUtil.defaultFiatCurrency;
        }
        return somCurrencyPair;
    }

    public double getSOMTriggerValue(StrategyReader strategyReader) {
        return getSOMTriggerValue(getSomCurrencyPair(strategyReader));
    }

    public double getSOMTriggerValue(String currencyPair) {
        // The defaults give 288 candles of 300 seconds each, which is 24 hours.
        int period = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, "SOM_trigger_candle_period", "300");
        int length = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, "SOM_trigger_length", "288");
        return getSOMTriggerValue(currencyPair, period, length);
    }

    /**
     * Synchronized so that concurrent callers check the cache and refill it one at a time. The
     * result is NaN when there are too few candles for a non-default length, and 0 when the pair
     * has no ticker or last price. Callers see these two cases as different values.
     */
    public synchronized double getSOMTriggerValue(String currencyPair, int period, int length) {
        // reuse the cached value until its expiry time has passed
        Pair<LocalDateTime, Double> lastValue = lastSomTriggerValue.get(currencyPair + period + length);
        if (lastSomTriggerValue.get(currencyPair + period + length) != null && lastValue.getKey().isAfter(Util.getDateTime())) {
            return lastValue.getValue().doubleValue();
        }

        double value = Double.NaN;

        TimeSeries timeSeries = TimeSeriesHelper.loadTimeSeries(currencyPair, period, 20, 0, 0, CandleType.OHLC, null);

        // The default length of 288 skips the candle-count check, because that path may use the
        // ticker's own percent change instead of the candles.
        if (length != 288 && (timeSeries.getBarCount() == 0 || timeSeries.getBarCount() < length)) {
            String message = "Not enough candles to calculate SOM trigger correctly";
            if (LogUtil.cachedLog("LENGTTOOLONGsomtrigger", message, 5, log)) {
                EvmeRoService.addNotification(message);
            }

            return value;
        }

        Indicator<Num> sourceIndicator = getSourceIndicator("SOM_trigger", timeSeries);

        Ticker ticker = evmeRoService.getPriceTicker(Util.getBaseCurrency(currencyPair), Util.getCurrency(currencyPair));
        if (ticker == null || ticker.getLast() == null) {
            return 0;
        }

        // the default length uses the ticker's own change, except on Coinbase Pro
        if (length == 288 && !EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            value = evmeRoService.getPercChange(ticker).multiply(BigDecimal.valueOf(100)).doubleValue();
        } else {
            double currentPrice = evmeRoService.getPriceTicker(Util.getBaseCurrency(currencyPair), Util.getCurrency(currencyPair)).getLast().doubleValue();
            // Compares the live price with the source value `length` bars before the last bar. For
            // example, a current price of 105 against 100 gives 5.0.
            double lastPrice = sourceIndicator.getValue(sourceIndicator.getTimeSeries().getEndIndex() - length).doubleValue();
            value = ((currentPrice / lastPrice) - 1) * 100;
            // A result of exactly -100 only comes from a current price of 0, so it is reported as
            // no change.
            value = value == -100 ? 0 : value;
        }

        // The value is cached for 15 seconds from now, including when it is NaN from a zero
        // division.
        lastSomTriggerValue.put(currencyPair + period + length, new ImmutablePair(Util.getDateTime().plusSeconds(15), value));
        return value;
    }

}
