/*
 * Lists the bot's configuration keys. For each key it can look up the key's value in a trading
 * file and build a regular expression that recognises the key. Each constant carries a ConfigType
 * and four flags. The flags say whether per-pair and default entries apply, whether bought-times
 * suffixed variants exist, and whether the first "X" in the name stands for a level number or a
 * strategy letter. Every convert overload ends in the six-argument convert, which builds the
 * concrete key name, reads candidate values through Util and returns the most specific one.
 * getPattern compiles a Pattern for each trading file, default mode and constant, and keeps it in
 * one map shared by all constants.
 */
package com.evmero.bot.utils.constants;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public enum ConfigProperty {

    /**
     * Arguments are ConfigType, hasDefault and hasBuyTimes. The three-argument form sets both X
     * flags to false, so an X in such a name, as in MAX_COST, is kept literally.
     */
    MARKET(ConfigType.PAIRS, false, false),
    SHORTING(ConfigType.PAIRS, false, false),
    SERVICE_UNAVAILABLE_TIMEOUT(ConfigType.PAIRS, false, false),
    AUTO_LEVERAGE_CALCULATION(ConfigType.PAIRS, false, false),
    AUTO_IMPORT_EXCHANGE_TRADES(ConfigType.PAIRS, false, false),
    USE_BINANCE_FUTURES_CREDITS(ConfigType.PAIRS, false, false),
    PAIR_MIN_LISTED_DAYS(ConfigType.PAIRS, false, false),
    PAIR_MAX_LISTED_DAYS(ConfigType.PAIRS, false, false),
    PAIR_EXPIRES_AFTER_DAYS(ConfigType.PAIRS, false, false),
    ALLOWED_UNDERLYING_TYPE(ConfigType.PAIRS, false, false),
    TRADING_ENABLED(ConfigType.PAIRS, true, false),
    DCA_ENABLED(ConfigType.PAIRS, true, false),
    HIDDEN_PAIRS(ConfigType.PAIRS, false, false),
    DEBUG_DYNS(ConfigType.PAIRS, false, false),
    DEBUG_ORDERS(ConfigType.PAIRS, false, false),
    DEBUG_SIGNALS(ConfigType.PAIRS, false, false),
    SIGNAL_DIAGNOSTICS_ENABLED(ConfigType.PAIRS, false, false),
    DEBUG_FORMULA_DIAGNOSTICS(ConfigType.PAIRS, false, false),
    DEBUG_TRADEHISTORY(ConfigType.PAIRS, false, false),
    DEBUG_EQAVERAGECALCULATOR(ConfigType.PAIRS, false, false),
    DEBUG_EQRESETBUYTIMES(ConfigType.PAIRS, false, false),
    ENABLED_PAIRS(ConfigType.PAIRS, false, false),
    MAX_ENABLED_PAIRS(ConfigType.PAIRS, false, false),
    MAX_ENABLED_PAIRS_PRIORITY(ConfigType.PAIRS, false, false),
    MAX_ENABLED_PAIRS_FORMULA(ConfigType.PAIRS, false, false),
    DISABLED_PAIRS(ConfigType.PAIRS, false, false),
    /**
     * The fourth argument marks the first X as a level number, so convert with level 3 reads
     * GROUP3_PAIRS.
     */
    GROUPX_PAIRS(ConfigType.BOTH, false, false, true, false),
    MAX_TRADING_PAIRS_INCLUDE_PENDING(ConfigType.PAIRS, false, false),
    MAX_TRADING_PAIRS_IGNORE(ConfigType.BOTH, false, false),
    PRICE_TRIGGER_PAIR(ConfigType.PAIRS, false, false),
    MAX_TRADING_PAIRS(ConfigType.BOTH, false, false),
    MAX_TRADING_PAIRS_BUY_TIMES_START_COUNT(ConfigType.DCA, false, false),
    MAX_TRADING_PAIRS_IGNORE_PROFIT(ConfigType.DCA, false, false),
    MAX_TRADING_PAIRS_IGNORE_ARMED(ConfigType.DCA, false, false),
    MAX_TRADING_PAIRS_SOFT_CAP(ConfigType.PAIRS, false, false),
    MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_PROFIT(ConfigType.PAIRS, false, false),
    MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_ARMED(ConfigType.PAIRS, false, false),
    /**
     * The first X here is the one in LEVELX, which comes before the X of MAX, so level 2 yields
     * LEVEL2_MAX_TRADING_PAIRS.
     */
    LEVELX_MAX_TRADING_PAIRS(ConfigType.DCA, false, false, true, false),
    TRADING_PAIRS_BUY_PRIORITY(ConfigType.BOTH, false, false),
    STOP_BEFORE_COMPLETE(ConfigType.DCA, false, false),
    STOP_INACTIVE_PAIRS(ConfigType.DCA, false, false),
    COMBINED_CANCEL_PENDING_TRIGGER(ConfigType.BOTH, true, false),
    CANCEL_PENDING_TRIGGER(ConfigType.BOTH, true, false),
    PENDING_GAIN_PERCENTAGE(ConfigType.BOTH, true, false),
    CANCEL_PENDING_PREVENT_BALANCE_MERGE(ConfigType.BOTH, true, false),
    PENDING_ORDER_PRICE_DROP_TRIGGER(ConfigType.BOTH, true, false),
    PENDING_ORDER_WAIT_TIME(ConfigType.BOTH, true, false),
    COMBINE_PENDING_ORDERS(ConfigType.BOTH, true, false),
    SELL_ONLY_MODE_ENABLED(ConfigType.BOTH, true, false),
    PANIC_SELL_ENABLED(ConfigType.BOTH, true, false),
    STOP_LOSS_TRIGGER(ConfigType.BOTH, true, true),
    STOP_LOSS_TIMEOUT(ConfigType.BOTH, true, true),
    STOP_LOSS_CREATE_EXCHANGE_ORDER(ConfigType.BOTH, true, false),
    TRAILING_STOP_LOSS_TRIGGER(ConfigType.BOTH, true, true),
    TRAILING_STOP_LOSS_TRIGGER_ARM(ConfigType.BOTH, true, true),
    TRAILING_STOP_LOSS_CREATE_EXCHANGE_ORDER(ConfigType.BOTH, true, false),
    BUY_SLIPPAGE_PERCENTAGE(ConfigType.BOTH, true, true),
    SELL_SLIPPAGE_PERCENTAGE(ConfigType.BOTH, true, true),
    MAX_PROFIT(ConfigType.BOTH, true, true),
    PRICE_RISE_TRIGGER_ACTION(ConfigType.BOTH, false, false),
    PRICE_RISE_TRIGGER(ConfigType.BOTH, false, true),
    PRICE_RISE_RECOVER_TRIGGER(ConfigType.BOTH, false, true),
    PRICE_DROP_TRIGGER_ACTION(ConfigType.BOTH, false, true),
    PRICE_DROP_TRIGGER(ConfigType.BOTH, false, true),
    PRICE_DROP_RECOVER_TRIGGER(ConfigType.BOTH, false, true),
    SOM_ENABLE_ACTION(ConfigType.BOTH, false, false),
    SOM_ENABLE_FORMULA(ConfigType.BOTH, false, false),
    SOM_DISABLE_FORMULA(ConfigType.BOTH, false, false),
    BUY_PERCENTAGE(ConfigType.DCA, true, true),
    BUY_COST(ConfigType.DCA, true, true),
    MAX_COST(ConfigType.DCA, true, true),
    MAX_INITIAL_COST(ConfigType.PAIRS, true, true),
    INITIAL_COST(ConfigType.PAIRS, true, true),
    INITIAL_POSITION_VALUE(ConfigType.PAIRS, true, true),
    KEEP_BALANCE(ConfigType.BOTH, false, false),
    TAKE_PROFIT_PERCENTAGE(ConfigType.BOTH, true, true),
    TAKE_PROFIT_RESET_PERCENTAGE_MOVE(ConfigType.BOTH, true, true),
    TAKE_PROFIT_WAIT_TIME(ConfigType.BOTH, true, true),
    TAKE_PROFIT_SAFETY_ARM(ConfigType.BOTH, true, true),
    TAKE_PROFIT_SAFETY_FIRE(ConfigType.BOTH, true, true),
    TAKE_PROFIT_SAFETY_CREATE_EXCHANGE_ORDER(ConfigType.BOTH, true, false),
    TAKE_PROFIT_SAFETY_STICK(ConfigType.BOTH, true, false),
    SELL_WALL_ORDERBOOK_DEPTH(ConfigType.BOTH, true, true),
    SELL_WALL_DIFF_PERCENTAGE(ConfigType.BOTH, true, true),
    MIN_BUY_VOLUME(ConfigType.BOTH, true, true),
    MAX_BUY_VOLUME(ConfigType.BOTH, true, true),
    MIN_BUY_PRICE(ConfigType.BOTH, true, true),
    MIN_BUY_SPREAD(ConfigType.BOTH, true, true),
    MAX_BUY_SPREAD(ConfigType.BOTH, true, true),
    MAX_BUY_TIMES(ConfigType.DCA, true, true),
    SELL_TIMEOUT(ConfigType.DCA, true, true),
    BUY_TIMEOUT(ConfigType.DCA, true, true),
    BUY_TIMEOUT_AFTER_SELL(ConfigType.BOTH, true, true),
    BUY_TIMEOUT_AFTER_CREATE_PENDING(ConfigType.PAIRS, true, true),
    BUY_TIMEOUT_AFTER_NEGATIVE_SELL(ConfigType.PAIRS, true, true),
    BUY_MIN_CHANGE_PERCENTAGE(ConfigType.BOTH, true, true),
    BUY_MAX_CHANGE_PERCENTAGE(ConfigType.BOTH, true, true),
    CONSECUTIVE_BUY_TRIGGER_ACTION(ConfigType.BOTH, false, false),
    CONSECUTIVE_BUY_TRIGGER(ConfigType.BOTH, false, false),
    CONSECUTIVE_SELL_TRIGGER(ConfigType.BOTH, false, false),
    CONSECUTIVE_STOP_LOSS_TRIGGER_ACTION(ConfigType.BOTH, false, false),
    CONSECUTIVE_STOP_LOSS_TRIGGER(ConfigType.BOTH, false, false),
    CONSECUTIVE_STOP_LOSS_TIMEOUT(ConfigType.BOTH, false, false),
    BUY_LEVERAGE(ConfigType.BOTH, true, true),
    BUY_ISOLATED_MARGIN_PERCENTAGE(ConfigType.BOTH, true, false),
    BUY_MARGIN_TYPE(ConfigType.BOTH, true, true),
    BUY_STRATEGY_FORMULA(ConfigType.BOTH, true, true),
    SELL_STRATEGY_FORMULA(ConfigType.BOTH, true, true),
    SELL_STRATEGY_AMOUNT(ConfigType.BOTH, true, true),
    BUY_NOTIFICATION_FORMULA(ConfigType.BOTH, true, true),
    BUY_NOTIFICATION_DELAY(ConfigType.BOTH, true, true),
    SELL_NOTIFICATION_FORMULA(ConfigType.BOTH, true, true),
    SELL_NOTIFICATION_DELAY(ConfigType.BOTH, true, true),
    /**
     * The first X is the one after SO, so level 1 gives SO1_TAKE_PROFIT_TARGET.
     */
    SOX_TAKE_PROFIT_TARGET(ConfigType.BOTH, true, true, true, false),
    SOX_TAKE_PROFIT_PORTION(ConfigType.BOTH, true, true, true, false),
    SOX_TAKE_PROFIT_RESET_AFTER_BUY(ConfigType.BOTH, true, true),
    SOX_STOP_LOSS_TRIGGER(ConfigType.BOTH, true, true, true, false),
    SOX_STOP_LOSS_PORTION(ConfigType.BOTH, true, true, true, false),
    SOX_STOP_LOSS_RESET_AFTER_BUY(ConfigType.BOTH, true, true),
    BUY_STRATEGY_LEVELX_RESET_FORMULA(ConfigType.BOTH, true, true, true, false),
    BUY_STRATEGY_LEVELX_FORMULA(ConfigType.BOTH, true, true, true, false),
    BUY_STRATEGY_LEVELX_TIMEOUT(ConfigType.BOTH, true, true, true, false),
    /**
     * The fifth argument marks the leading X as a strategy letter. convert with letter "B" reads
     * B_BUY_STRATEGY, and getPattern accepts a strategy letter or GLOBAL_ plus a letter at that
     * place.
     */
    X_BUY_STRATEGY(ConfigType.BOTH, true, true, false, true),
    X_BUY_STRATEGY_DIRECTION(ConfigType.BOTH, true, true, false, true),
    X_BUY_STRATEGY_LABEL(ConfigType.BOTH, true, true, false, true),
    X_BUY_STRATEGY_PAIR(ConfigType.BOTH, true, true, false, true),
    X_BUY_STRATEGY_OFFSET(ConfigType.BOTH, true, true, false, true),
    X_BUY_STRATEGY_INDEX(ConfigType.BOTH, true, true, false, true),
    X_BUY_ON_FIRST_SIGNAL(ConfigType.BOTH, true, true, false, true),
    X_BUY_VALUE(ConfigType.BOTH, true, true, false, true),
    X_BUY_VALUE_LIMIT(ConfigType.BOTH, true, true, false, true),
    SELL_STRATEGY_LEVELX_RESET_FORMULA(ConfigType.BOTH, true, true, true, false),
    SELL_STRATEGY_LEVELX_FORMULA(ConfigType.BOTH, true, true, true, false),
    SELL_STRATEGY_LEVELX_TIMEOUT(ConfigType.BOTH, true, true, true, false),
    X_SELL_STRATEGY(ConfigType.BOTH, true, true, false, true),
    X_SELL_STRATEGY_DIRECTION(ConfigType.BOTH, true, true, false, true),
    X_SELL_STRATEGY_LABEL(ConfigType.BOTH, true, true, false, true),
    X_SELL_STRATEGY_PAIR(ConfigType.BOTH, true, true, false, true),
    X_SELL_STRATEGY_OFFSET(ConfigType.BOTH, true, true, false, true),
    X_SELL_STRATEGY_INDEX(ConfigType.BOTH, true, true, false, true),
    X_SELL_VALUE(ConfigType.BOTH, true, true, false, true),
    X_SELL_VALUE_LIMIT(ConfigType.BOTH, true, true, false, true),
    /**
     * These are lettered keys without defaults, so convert reads them as global values and
     * getPattern adds no pair prefix for them.
     */
    X_STRATEGY(ConfigType.PAIRS, false, false, false, true),
    X_STRATEGY_LABEL(ConfigType.PAIRS, false, false, false, true),
    X_STRATEGY_PAIR(ConfigType.PAIRS, false, false, false, true),
    X_STRATEGY_OFFSET(ConfigType.PAIRS, false, false, false, true),
    X_STRATEGY_INDEX(ConfigType.PAIRS, false, false, false, true),
    X_FORMULA(ConfigType.BOTH, true, false, false, true),
    X_FORMULA_LABEL(ConfigType.BOTH, true, false, false, true),
    /**
     * The first X follows GLOBAL_, so letter "A" gives GLOBAL_A_FORMULA.
     */
    GLOBAL_X_FORMULA(ConfigType.PAIRS, false, false, false, true),
    GLOBAL_X_FORMULA_LABEL(ConfigType.PAIRS, false, false, false, true),
    X_BUY_VAR_FORMULA(ConfigType.BOTH, true, false, false, true),
    X_BUY_VAR_LABEL(ConfigType.BOTH, true, false, false, true),
    X_SELL_VAR_FORMULA(ConfigType.BOTH, true, false, false, true),
    X_SELL_VAR_LABEL(ConfigType.BOTH, true, false, false, true),
    REVERSAL_START_TRIGGER(ConfigType.BOTH, true, true),
    REVERSAL_REBUY_DROP_TRIGGER(ConfigType.PAIRS, true, false),
    REVERSAL_REBUY_RISE_TRIGGER(ConfigType.PAIRS, true, false),
    REVERSAL_REBUY_EXPIRATION(ConfigType.PAIRS, true, false),
    REVERSAL_REBUY_TIMEOUT(ConfigType.PAIRS, true, false),
    BUY_WITHIN_TIME_PERIOD(ConfigType.BOTH, true, false),
    SELL_WITHIN_TIME_PERIOD(ConfigType.BOTH, true, false),
    TRAILING_PROFIT(ConfigType.BOTH, true, true),
    TRAILING_PROFIT_REBOUND_COUNT(ConfigType.BOTH, true, true),
    TRAILING_PROFIT_RESET_WITH_STRATEGIES(ConfigType.BOTH, true, true),
    TRAILING_PROFIT_ENABLED_FORMULA(ConfigType.BOTH, true, true),
    TRAILING_BUY(ConfigType.BOTH, true, true),
    TRAILING_BUY_REBOUND_COUNT(ConfigType.BOTH, true, true),
    TRAILING_BUY_RESET_WITH_STRATEGIES(ConfigType.BOTH, true, true),
    TRAILING_BUY_ENABLED_FORMULA(ConfigType.BOTH, true, true),
    /**
     * The first X ends NOTEX, so level 2 gives BUY_NOTE2_LABEL.
     */
    BUY_NOTEX_LABEL(ConfigType.BOTH, true, true, true, false),
    BUY_NOTEX(ConfigType.BOTH, true, true, true, false),
    SELL_NOTEX_LABEL(ConfigType.BOTH, true, true, true, false),
    SELL_NOTEX(ConfigType.BOTH, true, true, true, false),
    // equalizen
    EQUALIZEN_ENABLED(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_TYPE(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_ENABLED(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_ALLOW_PARTIAL_SELL(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_RESET_AVERAGE_PRICE(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_RESET_BUY_TIMES(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_ALLOW_OLD_POSITIONS(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_START_LEVEL(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_SELL_FORMULA(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_SELL_PORTION(ConfigType.DCA, true, false),
    EQUALIZE_STRATEGY_SELL_CHECK_ALL_LEVELS(ConfigType.DCA, true, false),
    RECALCULATE_AVERAGE_PRICE_AFTER_SELL(ConfigType.DCA, true, false),
    KEEP_UNKNOWN_STOP_ORDERS(ConfigType.PAIRS, false, false);

    /**
     * Read only by getPattern, where it decides whether keys carry the DCA_ prefix; convert
     * ignores it.
     */
    private final ConfigType configType;
    /**
     * When true, convert reads per-pair and default values instead of a global one, and getPattern
     * expects a pair or DEFAULT_ prefix.
     */
    private final boolean hasDefault;
    /**
     * When true, convert also consults the key suffixed with "_" and the bought-times count, and
     * only for TradingFile.DCA. Patterns then accept trailing digits and underscores.
     */
    private final boolean hasBuyTimes;
    /**
     * Replaces the first X with the level in convert, and with a digits group in getPattern.
     */
    private final boolean replaceXWithNumbers;
    /**
     * Replaces the first X with the caller's letter in convert, and with the configured strategy
     * letters in getPattern.
     */
    private final boolean replaceXWithLetters;
    /**
     * Keys are the trading file name, the containsDefault flag and the constant name concatenated,
     * e.g. "DCAfalseMAX_COST". Nothing in this enum removes entries.
     */
    private static Map<String, Pattern> patternMap = new ConcurrentHashMap<>();

    /**
     * Used by constants that have no X to fill in.
     */
    ConfigProperty(ConfigType configType, boolean hasDefault, boolean hasBuyTimes) {
        this.configType = configType;
        this.hasDefault = hasDefault;
        this.hasBuyTimes = hasBuyTimes;
        this.replaceXWithNumbers = false;
        this.replaceXWithLetters = false;
    }

    ConfigProperty(ConfigType configType, boolean hasDefault, boolean hasBuyTimes, boolean replaceXWithNumbers,
                   boolean replaceXWithLetters) {
        this.configType = configType;
        this.hasDefault = hasDefault;
        this.hasBuyTimes = hasBuyTimes;
        this.replaceXWithNumbers = replaceXWithNumbers;
        this.replaceXWithLetters = replaceXWithLetters;
    }

    /**
     * Passes an empty pair, level 0 and bought-times 0, so for a buy-times property in the DCA
     * file the _0 variant is also checked.
     */
    public String convert(TradingFile tradingFile) {
        return this.convert(tradingFile, "", null, 0, 0, false);
    }

    /**
     * For properties with defaults this skips the default and default-level fallbacks, so null
     * means the pair sets nothing itself. Properties without defaults still return the global
     * value, because the global branch never checks pairOnly.
     */
    public String convertPairOnly(TradingFile tradingFile, String currencyPair) {
        return this.convert(tradingFile, currencyPair, null, 0, 0, true);
    }

    public String convert(TradingFile tradingFile, String currencyPair) {
        return this.convert(tradingFile, currencyPair, null, 0, 0, false);
    }

    /**
     * Level stays 0, so a numbered property resolves with its X replaced by 0.
     */
    public String convert(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return this.convert(tradingFile, currencyPair, null, 0, boughtTimes, false);
    }

    public String convert(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        return this.convert(tradingFile, currencyPair, null, level, boughtTimes, false);
    }

    /**
     * Passes level 0, which only matters to numbered properties.
     */
    public String convert(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return this.convert(tradingFile, currencyPair, letter, 0, boughtTimes, false);
    }

    /**
     * Returns the first non-null of pair-level, pair, default-level, global-level and global, then
     * the plain default. Trace for MAX_COST in the DCA file, pair BTC, boughtTimes 2: the pair's
     * MAX_COST is read, and only if it is absent does the default MAX_COST go into value. Then the
     * pair's MAX_COST_2 is read, and the default MAX_COST_2 only if both pair reads were null. So
     * a pair's plain value beats a default per-level value, and null comes back when nothing is
     * set.
     */
    public String convert(TradingFile tradingFile, String currencyPair, String letter, int level, int boughtTimes, boolean pairOnly) {
        String value = null;
        String name = this.name();
        // Only the first "X" is replaced by the letter, e.g. X_BUY_VALUE with letter "A" becomes
        // A_BUY_VALUE. If letter is null the name keeps its "X".
        if (letter != null && this.replaceXWithLetters) {
            name = name.replaceFirst("X", letter);
        }
        // Runs even when level was left at 0, so LEVELX_MAX_TRADING_PAIRS reached through
        // convert(tradingFile) becomes LEVEL0_MAX_TRADING_PAIRS.
        if (this.replaceXWithNumbers) {
            name = name.replaceFirst("X", level + "");
        }
        String globalValue = null;
        String pairValue = null;
        String pairLevelValue = null;
        String defaultLevelValue = null;
        String globalLevelValue = null;
        // Exactly one branch runs: pair with default fallback, pair only, or global when the
        // property has no default.
        if (this.hasDefault && !pairOnly) {
            pairValue = Util.getPairValue(tradingFile, currencyPair, name);
            // The plain default is fetched only when the pair has no value of its own. It is held
            // in value as the last fallback.
            if (pairValue == null) {
                value = Util.getDefaultValue(tradingFile, name);
            }
        } else if (this.hasDefault) {
            pairValue = Util.getPairValue(tradingFile, currencyPair, name);
        } else {
            globalValue = Util.getGlobalValue(tradingFile, name);
        }
        // Bought-times variants are read only from the DCA file; other files skip all suffix
        // lookups.
        if (this.hasBuyTimes) {
            if (this.hasDefault && tradingFile.equals(TradingFile.DCA) && !pairOnly) {
                pairLevelValue = Util.getPairValue(tradingFile, currencyPair, name + "_" + boughtTimes);
                // The default-level read is skipped when the pair has either a plain or a level
                // value, since either one outranks it.
                if (pairValue == null && pairLevelValue == null) {
                    defaultLevelValue = Util.getDefaultValue(tradingFile, name + "_" + boughtTimes);
                }
            } else if (this.hasDefault && tradingFile.equals(TradingFile.DCA)) {
                pairLevelValue = Util.getPairValue(tradingFile, currencyPair, name + "_" + boughtTimes);
            } else if (tradingFile.equals(TradingFile.DCA)) {
                // Properties without a default read the global key with the _N suffix, which
                // outranks the plain global value.
                globalLevelValue = Util.getGlobalValue(tradingFile, name + "_" + boughtTimes);
            }
        }
        // most specific value wins
        if (pairLevelValue != null) {
            return pairLevelValue;
        } else if (pairValue != null) {
            return pairValue;
        } else if (defaultLevelValue != null) {
            return defaultLevelValue;
        } else if (globalLevelValue != null) {
            return globalLevelValue;
        } else if (globalValue != null) {
            return globalValue;
        }
        // Only the plain default is left here, and it is null when no candidate was found.
        return value;
    }

    public Pattern getPattern(TradingFile tradingFile) {
        return getPattern(tradingFile, false);
    }

    /**
     * Trace for MAX_COST, PAIRS file, containsDefault false. The name becomes DCA_MAX_COST, then
     * gets the pair group in front and ([0-9_]+)* behind. The result matches e.g.
     * BTC_USDT_DCA_MAX_COST_2 as a whole.
     */
    public Pattern getPattern(TradingFile tradingFile, boolean containsDefault) {
        // A cache hit returns the stored Pattern instance. Two threads that miss at once may both
        // compile, and the later put wins.
        if (patternMap.containsKey(tradingFile.name() + containsDefault + this.name())) {
            return patternMap.get(tradingFile.name() + containsDefault + this.name());
        }

        String patternString = this.name();
        // && binds tighter than ||. So DCA-type properties always get DCA_, BOTH-type ones get it
        // only in the DCA file, and PAIRS-type ones never do.
        if (this.configType.equals(ConfigType.DCA)
            || tradingFile.equals(TradingFile.DCA) && this.configType.equals(ConfigType.BOTH)) {
            patternString = "DCA_" + patternString;
        }
        if (this.hasDefault) {
            if (!containsDefault) {
                // The pair prefix is one alphanumeric run, optionally a second run joined by _ or
                // -, then _, e.g. BTC_ or BTC-USDT_.
                patternString = "([a-zA-Z0-9]+([_-][a-zA-Z0-9]+)?_)" + patternString;
            } else {
                // Accepts DEFAULT_, or a single alphanumeric run followed by _.
                patternString = "(DEFAULT_|([a-zA-Z0-9]+_))" + patternString;
            }
        }
        // The added prefixes contain no capital X, so replaceFirst still lands on the X of the
        // property name.
        if (this.replaceXWithNumbers) {
            patternString = patternString.replaceFirst("X", "([0-9]+)");
        }
        if (this.replaceXWithLetters) {
            String allowedLetters = String.join("|", EvmeRoService.strategyLetters);
            // The first "X" accepts a configured strategy letter or GLOBAL_ plus a letter. The letters
            // come from EvmeRoService.strategyLetters when the pattern is first built, and
            // the cached pattern does not change if they change later.
            patternString = patternString.replaceFirst("X", "((" + allowedLetters + ")|GLOBAL_(" + allowedLetters + "))");
        }
        if (this.hasBuyTimes) {
            // Allows any trailing run of digits and underscores for the bought-times suffix, such
            // as _2, or none at all.
            patternString += "([0-9_]+)*";
        }
        Pattern pattern = Pattern.compile(patternString);
        patternMap.put(tradingFile.name() + containsDefault + this.name(), pattern);

        return pattern;
    }

    public ConfigType getConfigType() {
        return configType;
    }

    public boolean isHasDefault() {
        return hasDefault;
    }

    public boolean isHasBuyTimes() {
        return hasBuyTimes;
    }

    public boolean isReplaceXWithNumbers() {
        return replaceXWithNumbers;
    }

    public boolean isReplaceXWithLetters() {
        return replaceXWithLetters;
    }

}
