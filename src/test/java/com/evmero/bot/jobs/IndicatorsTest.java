package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.ChartData;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The indicator families of StrategyCalculations, through getTradeStrategyValue as the strategy runners call it,
 * on 500 known 5-minute candles: closes step +2, -1 (c = 100 + i/2 + 1.5 on odd i), high/low = close +/- 1,
 * open = previous close, volume 10, quote volume 1000. They sit in the chart cache under the runners' cache code,
 * so TimeSeriesHelper builds the bars from them.
 */
class IndicatorsTest extends BotTest {

    static final int N = 500, L = N - 1;
    static final double[] C = new double[N], TR = new double[N];
    static final String PAIR = "IDXUSDT", CODE = "indicators-test";
    static CaseLessProperties props;
    static boolean ownProps;
    static TradeStrategyHolder last;

    @BeforeAll
    static void seed() throws Exception {
        start();
        licensed();
        List<ChartData> candles = new CopyOnWriteArrayList<>();
        for (int i = 0; i < N; i++) {
            C[i] = 100 + 0.5 * i + 1.5 * (i % 2);
            TR[i] = i == 0 ? 2 : 2 + i % 2;
            candles.add(new ChartData(1_600_000_000L + i * 300L, C[Math.max(0, i - 1)], C[i] + 1, C[i] - 1, C[i], BigDecimal.TEN, BigDecimal.valueOf(1000)));
        }
        // getStaticChartData's key: pair, period, candles asked for (twice max(250, length); OBV asks for 500+), code
        RepositoryService repo = bean(RepositoryService.class);
        repo.saveCacheByNameAndKeyExpires(CODE, PAIR + 300 + 500 + CODE, candles, 600);
        repo.saveCacheByNameAndKeyExpires(CODE, PAIR + 300 + 1000 + CODE, candles, 600);
        props = ConfigApi.getCachedProperties().get(TradingFile.INDICATORS);
        ownProps = props == null;
        if (ownProps) {
            props = new CaseLessProperties();
            ConfigApi.getCachedProperties().put(TradingFile.INDICATORS, props);
        }
    }

    @AfterAll
    static void cleanUp() {
        if (ownProps) {
            ConfigApi.getCachedProperties().remove(TradingFile.INDICATORS, props);
        } else {
            props.stringPropertyNames().stream().filter(k -> k.startsWith("IT_")).forEach(props::remove);
        }
    }

    /** The strategy's value for label IT_<name> with these INDICATORS properties (candle period 300). */
    static double v(TradeStrategy strategy, String name, String... settings) {
        String label = "IT_" + name;
        props.setProperty(label + "_candle_period", "300");
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(label + settings[i], settings[i + 1]);
        }
        last = new TradeStrategyHolder(label, strategy);
        return bean(StrategyCalculations.class).getTradeStrategyValue(last, PAIR, null, 0, 0, CODE).getCalculatedValue().doubleValue();
    }

    static double mean(double[] x, int from, int to) {
        double s = 0;
        for (int i = from; i <= to; i++) {
            s += x[i];
        }
        return s / (to - from + 1);
    }

    /** ta4j's EMA-type average with factor k: starts at x[0]. */
    static double[] ema(double[] x, double k) {
        double[] e = x.clone();
        for (int i = 1; i < x.length; i++) {
            e[i] = e[i - 1] + k * (x[i] - e[i - 1]);
        }
        return e;
    }

    static void in(double low, double high, double value, String what) {
        assertTrue(value >= low && value <= high, what + " = " + value);
    }

    @Test
    void standInExchangeCandlesGiveAValue() {
        props.setProperty("IT_LIVE_candle_period", "60");
        props.setProperty("IT_LIVE_length", "14");
        double rsi = bean(StrategyCalculations.class).getTradeStrategyValue(new TradeStrategyHolder("IT_LIVE", TradeStrategy.RSI), "BTCUSDT", null, 0, 0, "indicators-live")
                .getCalculatedValue().doubleValue();
        // replayed prices move: neither a flat market's 50 nor an extreme
        in(0.001, 99.999, rsi, "RSI on the stand-in exchange's BTCUSDT candles");
        assertTrue(rsi != 50, "RSI on moving prices");
    }

    @Test
    void eachFamilyGivesItsValue() {
        // moving averages: SMA raw (VWMA of equal volumes too), EMA as % distance of the close
        assertEquals(mean(C, L - 9, L), v(TradeStrategy.SMALINE, "SMA", "_length", "10", "_return_value", "ACTUAL"), 1e-9);
        assertEquals(mean(C, L - 9, L), v(TradeStrategy.VWMALINE, "VWMA", "_length", "10", "_return_value", "ACTUAL"), 1e-9);
        assertEquals((C[L] / ema(C, 2 / 11.0)[L] - 1) * 100, v(TradeStrategy.EMALINE, "EMA", "_length", "10"), 1e-9);
        // RSI (Wilder), settled: after an up bar gain/loss = 2n/(n-1)
        assertEquals(100 - 100 / (1 + 28 / 13.0), v(TradeStrategy.RSI, "RSI", "_length", "14"), 1e-6);
        in(0, 100, v(TradeStrategy.STOCHRSIK, "SRK", "_rsi_length", "14", "_stoch_length", "14", "_K", "3"), "stoch RSI K");
        in(0, 100, v(TradeStrategy.STOCHRSID, "SRD", "_rsi_length", "14", "_stoch_length", "14", "_K", "3", "_D", "3"), "stoch RSI D");
        // MACD histogram = macd - EMA9(macd)
        double[] fast = ema(C, 2 / 13.0), slow = ema(C, 2 / 27.0), macd = new double[N];
        for (int i = 0; i < N; i++) {
            macd[i] = fast[i] - slow[i];
        }
        assertEquals(macd[L] - ema(macd, 0.2)[L], v(TradeStrategy.MACD, "MACD", "_fast_length", "12", "_slow_length", "26", "_signal", "9"), 1e-9);
        // Bollinger: SMA20 + 2 population SD; the % positions of the two bands add up to 100
        double m = mean(C, L - 19, L), var = 0;
        for (int i = L - 19; i <= L; i++) {
            var += (C[i] - m) * (C[i] - m) / 20;
        }
        assertEquals(m + 2 * Math.sqrt(var), v(TradeStrategy.HIGHBB, "BBA", "_length", "20", "_std", "2", "_return_value", "ACTUAL"), 1e-9);
        double low = v(TradeStrategy.LOWBB, "BBL", "_length", "20", "_std", "2");
        in(0, 100, low, "low band %");
        assertEquals(100, low + v(TradeStrategy.HIGHBB, "BBH", "_length", "20", "_std", "2"), 1e-9);
        assertTrue(last.isHighBand());
        assertEquals(4 * Math.sqrt(var) / m, v(TradeStrategy.BBWIDTH, "BBW", "_length", "20", "_std", "2") / 100, 1e-6);
        // ATR (true range 3 after an up bar, 2 after a down bar) as % of price; ATR band: close within open +/- 2 ATR;
        // Keltner = EMA20 + 2 Wilder ATR10
        assertEquals(ema(TR, 2 / 15.0)[L] / C[L] * 100, v(TradeStrategy.ATRPERCENTAGE, "ATR", "_length", "14"), 1e-9);
        assertEquals(ema(C, 2 / 21.0)[L] + 2 * ema(TR, 0.1)[L], v(TradeStrategy.HIGHKELTNERCHANNEL, "KC", "_length", "20", "_atr_length", "10", "_multiplier", "2", "_return_value", "ACTUAL"), 1e-9);
        double atr2 = 2 * ema(TR, 2 / 15.0)[L];
        assertEquals((C[L] - C[L - 1] + atr2) / (2 * atr2) * 100, v(TradeStrategy.LOWATRBAND, "ATRB", "_length", "14", "_multiplier", "2"), 1e-9);
        // VWAP of equal amounts = mean typical price (= close); MVWAP = its 10-bar mean
        assertEquals((C[L] / mean(C, L - 9, L) - 1) * 100, v(TradeStrategy.VWAPPERCENTAGE, "VWAP", "_length", "10"), 1e-9);
        double mv = 0;
        for (int j = L - 9; j <= L; j++) {
            mv += mean(C, j - 9, j) / 10;
        }
        assertEquals(mv, v(TradeStrategy.MVWAPPERCENTAGE, "MVWAP", "_length", "10", "_return_value", "ACTUAL"), 1e-9);
        // MFI: in 14 bars 7 up flows against 7 down flows
        double up = 0, down = 0;
        for (int i = L - 13; i <= L; i++) {
            if (C[i] > C[i - 1]) {
                up += C[i];
            } else {
                down += C[i];
            }
        }
        assertEquals(100 - 100 / (1 + up / down), v(TradeStrategy.MFI, "MFI", "_length", "14"), 1e-9);
        // OBV over the last 21 bars: -10 at the bar before, 0 at the last -> change 1
        assertEquals(1, v(TradeStrategy.OBV, "OBV", "_length", "21", "_signal", "1"), 1e-9);
        assertEquals(0, v(TradeStrategy.VOLUMEOSCILLATOR, "VO", "_fast_length", "5", "_slow_length", "10"), 1e-9);
        // SAR under the rising price; DeMark resistance from the bar before (a down bar, close c):
        // X = H + 2L + C = 4c - 1, X/2 - L = c + 0.5
        in(0, C[L] - 1, v(TradeStrategy.PARABOLICSAR, "SAR", "_start", "0.02", "_increment", "0.02", "_max", "0.2", "_return_value", "ACTUAL"), "SAR");
        assertEquals(C[L - 1] + 0.5, v(TradeStrategy.DEMARKREVERSAL, "DM", "_pivot_level", "RESISTANCE", "_return_value", "ACTUAL"), 1e-9);
        in(-1000, 1000, v(TradeStrategy.KDJ, "KDJ", "_length", "9", "_smooth", "3", "_D", "3"), "KDJ J");
        in(0, 100, v(TradeStrategy.ADX, "ADX", "_length", "14", "_di_length", "14"), "ADX");
        in(-1000, 1000, v(TradeStrategy.CCI, "CCI", "_length", "20"), "CCI");
        in(-1, 1, v(TradeStrategy.RANGEFILTER, "RF", "_length", "20", "_multiplier", "3"), "range filter");
        in(-1000, 1000, v(TradeStrategy.SQUEEZEMOMENTUM, "SQ", "_BB_length", "20", "_BB_std", "2", "_KC_length", "20", "_KC_multiplier", "1.5", "_return_value", "HISTOGRAM"), "squeeze");
        in(-1000, 1000, v(TradeStrategy.CIPHERTWISTER, "CT", "_channel_length", "10", "_average_length", "21", "_return_value", "WT1"), "cipher WT1");
        in(-1, 1, v(TradeStrategy.CIPHERTWISTER, "CTS", "_channel_length", "10", "_average_length", "21", "_return_value", "SIGNAL"), "cipher signal");
    }

    @Test
    void settingsPickTheBarsAndTheOutput() {
        // offset and only-closed-candles both drop the newest bar; too few bars or settings give NaN
        double previous = mean(C, L - 10, L - 1);
        assertEquals(previous, v(TradeStrategy.SMALINE, "OFF", "_length", "10", "_offset", "1", "_return_value", "ACTUAL"), 1e-9);
        assertEquals(previous, v(TradeStrategy.SMALINE, "OCC", "_length", "10", "_only_closed_candles", "true", "_return_value", "ACTUAL"), 1e-9);
        assertTrue(Double.isNaN(v(TradeStrategy.SMALINE, "FEW", "_length", "10", "_offset", "495")));
        assertTrue(Double.isNaN(v(TradeStrategy.RSI, "NOLEN")));
        assertTrue(Double.isNaN(v(TradeStrategy.MACD, "MACDX", "_fast_length", "26", "_slow_length", "12", "_signal", "9")));
        assertTrue(Double.isNaN(v(TradeStrategy.DEMARKREVERSAL, "DMX", "_pivot_level", "MIDDLE")));
        // names are matched ignoring case; a missing reversal type gives NaN too
        assertEquals(C[L - 1] + 0.5, v(TradeStrategy.DEMARKREVERSAL, "DML", "_pivot_level", "resistance", "_return_value", "ACTUAL"), 1e-9);
        assertTrue(Double.isNaN(v(TradeStrategy.FIBONACCIREVERSAL, "FIBX", "_fibonacci_factor", "Factor1")));
        // Heikin-Ashi close = (O + H + L + C) / 4 = (previous close + 3 close) / 4
        double ha = 0;
        for (int i = L - 9; i <= L; i++) {
            ha += (C[i - 1] + 3 * C[i]) / 40;
        }
        assertEquals(ha, v(TradeStrategy.SMALINE, "HA", "_length", "10", "_candle_type", "HEIKIN_ASHI", "_return_value", "ACTUAL"), 1e-9);
        // range hook: the highest SMA10 of the last 5 bars, raw
        double max = 0;
        for (int j = L - 4; j <= L; j++) {
            max = Math.max(max, mean(C, j - 9, j));
        }
        assertEquals(max, v(TradeStrategy.SMALINE, "MAX", "_length", "10", "_range_value", "MAX", "_range_length", "5"), 1e-9);
    }

    @Test
    void largeNegativeIndicatorNumbersKeepTheirSize() {
        // a cumulative value below -922337, such as a falling OBV
        assertEquals(-2_000_000.5, PTDoubleNum.valueOf(-2_000_000.5).doubleValue(), 1e-9);
    }
}
