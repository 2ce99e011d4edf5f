/*
 * Immutable apart from the high-band flag, this class pairs a TradeStrategy with a label used for
 * matching, a display name, an optional pair and an offset. When no label is given, the label
 * collapses indicator variants to their base indicator (EMACROSS becomes "EMA") while the display
 * name keeps the full enum name. Identity in equals and hashCode rests only on the label and the
 * strategy.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.constants.TradeStrategy;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/*
    Class that wraps a String strategy label, TradeStrategy, and pair
    Also maps the many TradeStrategy values to just the base technical indicator label
 */
public class TradeStrategyHolder {
    private static final String BB = "BB";
    private static final String EMA = "EMA";
    private static final String DEMA = "DEMA";
    private static final String HMA = "HMA";
    private static final String SMA = "SMA";
    private static final String TEMA = "TEMA";
    private static final String WMA = "WMA";
    private static final String VWMA = "VWMA";
    private static final String SMMA = "SMMA";

    private final String strategyLabel; // can be custom strategy label or TradeStrategy name
    private final String strategyDisplayName;
    private final String pair;
    /**
     * This field is not final because it is assigned only inside the constructor's condition; for
     * generic strategies it keeps the default 0.
     */
    private int offset;
    private final TradeStrategy strategy;

    /**
     * This flag can be changed after construction. It is left out of equals and hashCode.
     */
    private boolean isHighBand;

    /**
     * Chains with a null label, which yields a derived label, a null pair and offset 0.
     */
    public TradeStrategyHolder(TradeStrategy strategy) {
        this(null, strategy);
    }

    /**
     * Passes a null pair and offset 0, so the offset stays 0 whatever the strategy is.
     */
    public TradeStrategyHolder(String strategyLabel, TradeStrategy strategy) {
        this(strategyLabel, strategy, null, 0);
    }

    public TradeStrategyHolder(String strategyLabel, TradeStrategy strategy, String pair, int offset) {
        // grab the strategy name if the strategy label wasnt provided
        this.strategyLabel = StringUtils.isBlank(strategyLabel)? convertStrategyToLabel(strategy) : strategyLabel.toUpperCase(Locale.ROOT);
        // A blank or null label uses the enum name here but the base indicator in strategyLabel.
        // For example, with no label and HMAGAIN the label is "HMA" and the display name is
        // "HMAGAIN"; with the label "myRule" both become "MYRULE". The strategy must not be null,
        // since both branches and the offset check dereference it.
        this.strategyDisplayName = StringUtils.isBlank(strategyLabel)? strategy.name() : strategyLabel.toUpperCase(Locale.ROOT);
        this.strategy = strategy;
        this.pair = pair;

        // only assign an offset for non-generic strategies
        if (!strategy.equals(TradeStrategy.CROSSOVER) && !strategy.equals(TradeStrategy.CROSSUNDER) &&
                !strategy.equals(TradeStrategy.PROFITPERCENTAGE) && !strategy.equals(TradeStrategy.FIXEDPRICE) &&
                !strategy.equals(TradeStrategy.LASTDCABUY) && !strategy.equals(TradeStrategy.LASTSELL) &&
                !strategy.equals(TradeStrategy.LASTPENDING) && !strategy.equals(TradeStrategy.SIGNAL) &&
                !strategy.equals(TradeStrategy.WAITXCANDLES) && !strategy.equals(TradeStrategy.LIQPRICE) &&
                !strategy.equals(TradeStrategy.HOLDINGTIME) && !strategy.equals(TradeStrategy.TIMEOFDAY)) {
            // This line is reached only for strategies outside the listed generic set; CROSSOVER
            // or TIMEOFDAY, for example, keep offset 0 even when a nonzero value is passed.
            this.offset = offset;
        }
    }

    /**
     * Moving-average and Bollinger variants map to a shared base label, so different strategies on
     * the same indicator share one label.
     */
    private String convertStrategyToLabel(TradeStrategy strategy) {
        switch (strategy) {
            case HIGHBB:
            case BBWIDTH:
            case LOWBB:
                return BB;
            case EMALINE:
            case EMACROSS:
            case EMAGAIN:
            case EMASPREAD:
                return EMA;
            case SMALINE:
            case SMACROSS:
            case SMASPREAD:
            case SMAGAIN:
                return SMA;
            case DEMALINE:
            case DEMAGAIN:
            case DEMASPREAD:
            case DEMACROSS:
                return DEMA;
            case HMALINE:
            case HMAGAIN:
            case HMASPREAD:
            case HMACROSS:
                return HMA;
            case TEMALINE:
            case TEMAGAIN:
            case TEMASPREAD:
            case TEMACROSS:
                return TEMA;
            case WMALINE:
            case WMAGAIN:
            case WMASPREAD:
            case WMACROSS:
                return WMA;
            case VWMALINE:
            case VWMAGAIN:
            case VWMASPREAD:
            case VWMACROSS:
                return VWMA;
            case SMMALINE:
            case SMMAGAIN:
            case SMMASPREAD:
            case SMMACROSS:
                return SMMA;
            // Any strategy not listed above, such as CROSSOVER, keeps its own enum name as its
            // label.
            default:
                return strategy.name();
        }
    }

    /**
     * The pair, offset, display name and high-band flag are ignored, so holders for different
     * pairs with the same label and strategy are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TradeStrategyHolder that = (TradeStrategyHolder) o;
        return Objects.equals(strategyLabel, that.strategyLabel) && strategy == that.strategy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(strategyLabel, strategy);
    }

    public String getStrategyLabel() {
        return strategyLabel;
    }

    public String getStrategyDisplayName() {
        return strategyDisplayName;
    }

    public String getPair() {
        return pair;
    }

    public int getOffset() {
        return offset;
    }

    public TradeStrategy getStrategy() {
        return strategy;
    }

    public boolean isHighBand() {
        return isHighBand;
    }

    public void setHighBand(boolean highBand) {
        isHighBand = highBand;
    }
}
