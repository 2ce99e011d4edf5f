/*
 * Builds a key that identifies a trailing state from a currency pair, a buy-or-sell side, a
 * trading file and a flattened strategy signature. The constructor reduces the strategy entities
 * to one string, and equals and hashCode compare all four fields with null tolerance, so the
 * object can serve as a hash key.
 */
package com.evmero.bot.models;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.utils.constants.TradingFile;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Every field has a setter, and equals and hashCode read them all, so changing a field after the
 * key is stored in a hash-based collection changes its hash.
 */
@SuppressWarnings({"MismatchedReadAndWriteOfArray"})
public class TrailingKey{

    @Getter
    @Setter
    private String currencyPair;
    @Getter
    @Setter
    private String buyOrSell;
    @Getter
    @Setter
    private TradingFile tradingFile;
    @Getter
    @Setter
    private String strategies;

    // The strategies list must not be null, because it is streamed directly.
    public TrailingKey(String currencyPair, String buyOrSell, TradingFile tradingFile, List<StrategyDataEntity> strategies) {
        this.currencyPair = currencyPair;
        this.buyOrSell = buyOrSell;
        this.tradingFile = tradingFile;
        // Each entity becomes its name followed by its entry value. Entries whose combined text
        // contains "STATS" in any letter case are dropped, and the rest are joined with no
        // separator. For example, EMA with value 5 and RSI with value 30 give "EMA5RSI30". The
        // list order changes the string and therefore the key.
        this.strategies = strategies.stream()
                .map(e -> e.getName()+e.getEntryValue())
                .filter(e -> !StringUtils.containsIgnoreCase(e, "STATS"))
                .collect(Collectors.joining(""));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrailingKey that = (TrailingKey) o;

        if (currencyPair != null ? !currencyPair.equals(that.currencyPair) : that.currencyPair != null) return false;
        if (buyOrSell != null ? !buyOrSell.equals(that.buyOrSell) : that.buyOrSell != null) return false;
        // TradingFile is compared by reference, which works for enum constants.
        if (tradingFile != that.tradingFile) return false;
        return strategies != null ? strategies.equals(that.strategies) : that.strategies == null;
    }

    @Override
    public int hashCode() {
        int result = currencyPair != null ? currencyPair.hashCode() : 0;
        result = 31 * result + (buyOrSell != null ? buyOrSell.hashCode() : 0);
        result = 31 * result + (tradingFile != null ? tradingFile.hashCode() : 0);
        result = 31 * result + (strategies != null ? strategies.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TrailingKey{" +
                "currencyPair='" + currencyPair + '\'' +
                ", buyOrSell='" + buyOrSell + '\'' +
                ", tradingFile=" + tradingFile +
                ", strategies='" + strategies + '\'' +
                '}';
    }
}
