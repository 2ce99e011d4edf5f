/*
 * Builds a ta4j time series for a currency pair from cached chart data. The data is fetched
 * through a statically injected service, which must be set with setEvmeRoService before
 * loadTimeSeries is called. Each raw candle becomes a bar, optionally as a Heikin-Ashi candle
 * derived from the bar built just before it. Trailing bars are then dropped according to the two
 * offsets.
 */
package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.ChartData;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ta4j.core.Bar;
import org.ta4j.core.BaseBar;
import org.ta4j.core.BaseTimeSeries;
import org.ta4j.core.TimeSeries;

public class TimeSeriesHelper {
    private static final Logger log = LogManager.getLogger(TimeSeriesHelper.class);

    private static EvmeRoService evmeRoService;

    public static TimeSeries loadTimeSeries(String currencyPair, long period, int totalCandles, int offset, int lastOffset,
                                            CandleType candleType, String uniqueCacheCode) {
        boolean skipEmptyCandles = Util.getStrategyPropertyBoolean(TradingFile.INDICATORS, "SKIP_EMPTY_CANDLES");
        // Fetches twice the larger of 250 and totalCandles, and the result is not cut down to
        // totalCandles: for totalCandles 100 and period 300 it asks for 500 candles starting
        // 150000 seconds before now.
        int twiceTotalCandles = Math.max(250, totalCandles) * 2;
        LocalDateTime start = Util.getDateTime().minusSeconds(period*twiceTotalCandles);
        List<ChartData> xMinuteChartDataRaw = evmeRoService.getStaticChartData(currencyPair, period, start.toEpochSecond(ZoneOffset.UTC), twiceTotalCandles, uniqueCacheCode);

        List<Bar> ticks = new ArrayList<>();
        Bar lastBar = null;

        for (ChartData data : xMinuteChartDataRaw) {
            // A skipped zero-volume candle never becomes lastBar, so Heikin-Ashi smoothing
            // continues from the previous kept bar.
            if (skipEmptyCandles && data.getVolume().doubleValue() == 0) {
                continue;
            }
            lastBar = createBar(period, lastBar, data, candleType);
            ticks.add(lastBar);
        }

        int totalTicksSize = ticks.size();
        if (offset > 0) {
            for (int i = 1; i <= Math.min(offset, totalTicksSize); i++) {
                ticks.remove(ticks.size() - 1);
            }
        }

        totalTicksSize = ticks.size();
        // The two offsets add up: offset 2 and lastOffset 3 remove the last five bars, and each
        // removal loop stops once the list is empty.
        if (lastOffset > 0 && totalTicksSize > 0) {
            for (int i = 1; i <= Math.min(lastOffset, totalTicksSize); i++) {
                ticks.remove(ticks.size() - 1);
            }
        }
        return new BaseTimeSeries(ticks);
    }

    private static Bar createBar(long period, Bar prevBar, ChartData data, CandleType candleType) {
        double open = data.getOpen();
        double close = data.getClose();
        double high = data.getHigh();
        double low = data.getLow();

        // The first bar has no predecessor and keeps raw prices. Example: previous bar open 10 and
        // close 12, with raw open 10, high 14, low 9 and close 13, gives close 11.5, open 11, high
        // 14 and low 9.
        if (prevBar != null && candleType.equals(CandleType.HEIKIN_ASHI)) {
            close = (open + high + low + close) / 4;
            open = (prevBar.getOpenPrice().doubleValue() + prevBar.getClosePrice().doubleValue()) / 2;
            high = NumberUtils.max(data.getHigh(), open, close);
            low = NumberUtils.min(data.getLow(), open, close);
        }

        // The bar's end time is the candle's date plus one period, read as epoch seconds in UTC.
        return new BaseBar(Duration.ofSeconds(period),
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(data.getDate() + period), ZoneId.of("UTC")),
                PTDoubleNum.valueOf(open),
                PTDoubleNum.valueOf(high),
                PTDoubleNum.valueOf(low),
                PTDoubleNum.valueOf(close),
                PTDoubleNum.valueOf(data.getVolume()),
                PTDoubleNum.valueOf(data.getQuoteVolume()));
    }

    public static void setEvmeRoService(EvmeRoService evmeRoService) {
        TimeSeriesHelper.evmeRoService = evmeRoService;
    }

    public static EvmeRoService getEvmeRoService() {
        return evmeRoService;
    }
}
