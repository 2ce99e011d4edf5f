/*
 * Reads trading settings for a pair, a bought-times level or a strategy letter through
 * ConfigProperty lookups. It turns the raw strings into doubles, ints, booleans, enums, cost
 * configs and strategy holders, with fixed defaults for missing or malformed text. A numeric or
 * boolean setting that is not a plain literal is treated as a formula: convertToDynamicDouble and
 * convertToDynamicBoolean pass it through convertToDynamic to StrategyCalculations. Each evaluated
 * result is recorded in the shared StaticUtil.dynamicValuesDataMap under a key built from pair,
 * file, type and name. Percentage costs are resolved against the balance plus
 * Util.getTotalCurrentValueExBalance. Enabled, disabled and hidden pair lists are parsed into
 * cached maps, which are rebuilt only when the configured list text changes.
 */
package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.configs.CostConfig;
import com.evmero.bot.models.configs.VolumeFilter;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CalculatorUtils;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.SOMTriggerAction;
import com.evmero.bot.utils.constants.StrategyDirection;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring creates this class as a bean, so the pair-list caches held in the fields below are shared
 * by every caller of the one instance.
 */
@Component
public class StrategyReader {

    private static final Logger log = LogManager.getLogger(StrategyReader.class);
    private final EvmeRoService evmeRoService;
    /**
     * Evaluates every formula-valued setting; it is read only in convertToDynamic, which chooses
     * between its global and per-pair evaluators.
     */
    private StrategyCalculations strategyCalculations;
    /**
     * Supplies the total current value excluding balance, which each percentage-based amount adds
     * to the free balance before applying the percent.
     */
    private final Util util;
    /**
     * Holds the enabled-list text that containsEnabledMap was last built from. Comparing against
     * it, ignoring case, lets containsPair skip rebuilding the map while the setting is unchanged.
     */
    private String originalEnabledPairs = "";
    /**
     * Holds the disabled-list text behind containsDisabledMap, for the same change detection as
     * the enabled list.
     */
    private String originalDisabledPairs = "";
    /**
     * Holds the hidden-list text behind containsHiddenMap, for the same change detection as the
     * enabled list.
     */
    private String originalHiddenPairs = "";
    /**
     * Keys are the trimmed, upper-cased list entries and values are the raw entries. containsPair
     * reads only the keys, so lookups are case-insensitive.
     */
    private Map<String, String> containsEnabledMap = new ConcurrentHashMap<>();
    private Map<String, String> containsDisabledMap = new ConcurrentHashMap<>();
    private Map<String, String> containsHiddenMap = new ConcurrentHashMap<>();


    public StrategyReader(EvmeRoService evmeRoService, StrategyCalculations strategyCalculations, Util util) {
        this.util = util;
        this.strategyCalculations = strategyCalculations;
        this.evmeRoService = evmeRoService;
    }

    /**
     * Blank, null or unparsable text yields 0. No % or comma cleanup is applied here, so "5%" or
     * "2.5" also give 0, unlike convertToDouble.
     */
    public static int convertToInt(String value) {
        return NumberUtils.toInt(value, 0);
    }

    /**
     * Parses after fixDouble cleanup with a fallback of 0.0; for example "2,5%" becomes "2.5" and
     * then 2.5.
     */
    public static double convertToDouble(String value) {
        return convertToDouble(value, 0.0);
    }

    private static double convertToDouble(String value, double defaultValue) {
        value = fixDouble(value);
        return NumberUtils.toDouble(value, defaultValue);
    }

    /**
     * Normalises a setting for numeric parsing: it drops % signs and turns every comma into a dot,
     * and returns null or blank input unchanged. String.replace removes every % in the string, not
     * only the trailing one, so "1,5%" becomes "1.5" and "-1%:-2%" becomes "-1:-2".
     */
    private static String fixDouble(String value) {
        if (StringUtils.isNotBlank(value)) {
            if (value.trim().endsWith("%")) {
                value = value.replace("%", "");
            }
            // This is to fix values like '-1%:-2%'
            if (value.split(":").length > 1) {
                // This branch covers values whose last part has no %, such as "-1%:-2", which the
                // whole-string check above leaves untouched; each colon part is cleaned on its
                // own.
                String[] splitted = value.split(":");
                List<String> fixedFormula = new ArrayList<>();
                for (String part : splitted) {
                    if (part.trim().endsWith("%")) {
                        part = part.replace("%", "");
                    }
                    fixedFormula.add(part);
                }
                value = String.join(":", fixedFormula);
            }
            // The comma swap runs after the % handling, so a decimal comma in any colon part, such
            // as "0,5:1,5", parses as "0.5:1.5".
            value = value.replace(",", ".");
        }
        return value;
    }

    /**
     * The type "PENDING" and the name "CANCELCOMBINE" become part of the key under which a formula
     * result is recorded, so each setting's displayed value stays separate from the others.
     */
    public double cancelCombinedPendingTrigger(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.COMBINED_CANCEL_PENDING_TRIGGER.convert(tradingFile, currencyPair);
        // A blank setting gives 0.0. A formula that does not produce a number also gives 0.0,
        // because the NaN flag is off on this overload.
        return convertToDynamicDouble(tradingFile, currencyPair, "PENDING", pairOrAllValue, "CANCELCOMBINE", 2, 0.0);
    }

    public double cancelPendingTrigger(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.CANCEL_PENDING_TRIGGER.convert(tradingFile, currencyPair);
        // Shares the type "PENDING" with cancelCombinedPendingTrigger but uses a different name,
        // so both can be recorded for the same pair without overwriting each other.
        return convertToDynamicDouble(tradingFile, currencyPair, "PENDING", pairOrAllValue, "CANCELTRIGGER", 2, 0.0);
    }

    public double pendingGainPercentage(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.PENDING_GAIN_PERCENTAGE.convert(tradingFile, currencyPair);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "PENDINGGAIN", 2, 0.0);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case; null or any other text gives
     * false, and formulas are not evaluated.
     */
    public boolean cancelPendingPreventBalanceMerge(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.CANCEL_PENDING_PREVENT_BALANCE_MERGE.convert(tradingFile, currencyPair);
        return Boolean.parseBoolean(pairOrAllValue);
    }

    /**
     * Returns the cleaned text rather than a number, so colon-separated values and formulas reach
     * the caller intact. A missing setting becomes "0".
     */
    public String stopLossTrigger(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.STOP_LOSS_TRIGGER.convert(tradingFile, currencyPair, boughtTimes);
        if (pairOrAllValue == null) {
            pairOrAllValue = "0";
        }
        return fixDouble(pairOrAllValue);
    }

    /**
     * Same handling as stopLossTrigger: a missing setting becomes "0" and the rest is cleaned by
     * fixDouble without being parsed.
     */
    public String trailingStopLossTrigger(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TRAILING_STOP_LOSS_TRIGGER.convert(tradingFile, currencyPair, boughtTimes);
        if (pairOrAllValue == null) {
            pairOrAllValue = "0";
        }
        return fixDouble(pairOrAllValue);
    }

    /**
     * Passes formulaReturnNaN=true, so a formula that yields no number returns NaN instead of 0.0.
     * That keeps it distinct from a setting that is really zero.
     */
    public double trailingStopLossTriggerArm(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TRAILING_STOP_LOSS_TRIGGER_ARM.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "TSLARM", 2, 0.0, true);
    }

    /**
     * Stub that reads no setting and always returns 0.0, whatever the arguments.
     */
    @Deprecated
    public double buyVolumeTrigger(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        // DEPRECATED
        return 0.0;
    }

    /**
     * Stub that reads no setting and always returns 0.0, whatever the arguments.
     */
    @Deprecated
    public double buyVolumeTriggerSlippage(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        // DEPRECATED
        return 0.0;
    }

    /**
     * The sign is dropped after evaluation, so -5 and 5 both give 5.0. A blank setting or a
     * non-numeric formula gives 0.0.
     */
    public double maxProfit(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.MAX_PROFIT.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs(convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "MAXPROFIT", 2, 0.0));
    }

    /**
     * A file-wide setting with no pair. It gets only a plain parse: formula text is not evaluated
     * and parses to 0.0.
     */
    public double priceRiseTrigger(TradingFile tradingFile) {
        return convertToDouble(ConfigProperty.PRICE_RISE_TRIGGER.convert(tradingFile));
    }

    public double priceDropTrigger(TradingFile tradingFile) {
        return convertToDouble(ConfigProperty.PRICE_DROP_TRIGGER.convert(tradingFile));
    }

    /**
     * Like the other SOM price triggers, this is a plain parse with % and comma cleanup and a
     * default of 0.0.
     */
    public double priceDropRecoverTrigger(TradingFile tradingFile) {
        return convertToDouble(ConfigProperty.PRICE_DROP_RECOVER_TRIGGER.convert(tradingFile));
    }

    public double priceRiseRecoverTrigger(TradingFile tradingFile) {
        return convertToDouble(ConfigProperty.PRICE_RISE_RECOVER_TRIGGER.convert(tradingFile));
    }

    /**
     * Integer settings go through convertToInt, so decimal text such as "2.5" does not parse and
     * gives 0.
     */
    public int consecutiveBuysTrigger(TradingFile tradingFile) {
        return convertToInt(ConfigProperty.CONSECUTIVE_BUY_TRIGGER.convert(tradingFile));
    }

    public int consecutiveSellsTrigger(TradingFile tradingFile) {
        return convertToInt(ConfigProperty.CONSECUTIVE_SELL_TRIGGER.convert(tradingFile));
    }

    public int consecutiveStopsTrigger(TradingFile tradingFile) {
        return convertToInt(ConfigProperty.CONSECUTIVE_STOP_LOSS_TRIGGER.convert(tradingFile));
    }

    /**
     * Also a plain integer parse; unset or malformed text gives 0.
     */
    public int consecutiveStopsTimeout(TradingFile tradingFile) {
        return convertToInt(ConfigProperty.CONSECUTIVE_STOP_LOSS_TIMEOUT.convert(tradingFile));
    }

    /**
     * A missing setting gives the sentinel -999.0, while text that is present but unparsable gives
     * 0.0 from convertToDouble. Callers can therefore tell the two cases apart.
     */
    public double getBuyValue(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        String buyValue = getBuyValueRaw(tradingFile, currencyPair, letter, boughtTimes);
        if (buyValue == null) {
            return -999.0;
        }
        return convertToDouble(buyValue);
    }

    /**
     * Unlike getBuyValue there is no sentinel here: a missing setting and an unparsable one both
     * give 0.0.
     */
    public double getBuyValueLimit(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        String buyValueLimit = getBuyValueLimitRaw(tradingFile, currencyPair, letter, boughtTimes);
        return convertToDouble(buyValueLimit);
    }

    /**
     * Always reads the DCA file. A blank setting gives 100.0, while a formula that does not
     * produce a number gives 0.0.
     */
    public double getBuyPercentage(String currencyPair, int boughtTimes) {
        String buyValue = ConfigProperty.BUY_PERCENTAGE.convert(TradingFile.DCA, currencyPair, boughtTimes);
        return convertToDynamicDouble(TradingFile.DCA, currencyPair, "BUY", buyValue, "BUYPERCENTAGE", 2, 100.0);
    }

    /**
     * Resolves the buy amount. A caller-supplied CostConfig is used unless it is null or its value
     * is 0, in which case the DCA setting for this level is read. For a positive percentage the
     * amount is (balance + current value) × percent / 100, rounded by roundCurrencyMaxcost. For
     * example, balance 800, current value 200 and 5% give 50. A percentage of zero or less keeps
     * the raw value.
     */
    public double getBuyCost(String currencyPair, int boughtTimes, double balance, CostConfig buyCost) {
        if (buyCost == null || buyCost.getValue() == 0.0) {
            buyCost = getBuyCost(currencyPair, boughtTimes);
        }
        double value = buyCost.getValue();
        if (buyCost.isPercentage()) {
            double currentValue = util.getTotalCurrentValueExBalance();
            if (buyCost.getValue() > 0.0) {
                value = Util.roundCurrencyMaxcost(((balance + currentValue) * buyCost.getValue()) / 100.0);
                // Rewrites the recorded BUYCOST entry to show the percent next to the resolved
                // amount. This happens only when a formula result was recorded under that key,
                // because fixDynamicDoublePercentage never adds a new entry.
                fixDynamicDoublePercentage(TradingFile.DCA, currencyPair, "BUY", buyCost.getFormula(), "BUYCOST", 4, buyCost.getValue(), value);
            }
        }
        return DoubleUtil.fixDoubleValue(value);
    }

    /**
     * Detects a percentage from a trailing % on the raw text and removes only that last %. The
     * rest is then evaluated, with four decimal places used for the recorded display value. The
     * formula kept in CostConfig is the text without the %.
     */
    public CostConfig getBuyCost(String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.BUY_COST.convert(TradingFile.DCA, currencyPair, boughtTimes);
        boolean percentage = false;
        if (pairOrAllValue != null && pairOrAllValue.endsWith("%")) {
            pairOrAllValue = Util.replaceLast(pairOrAllValue, "%", "");
            percentage = true;
        }
        return new CostConfig(convertToDynamicDouble(TradingFile.DCA, currencyPair, "BUY", pairOrAllValue, "BUYCOST", 4, 0.0), percentage, pairOrAllValue);
    }

    /**
     * Uses the same percentage resolution as getBuyCost but reads the setting every time, with no
     * caller override. For example, 10% of balance 900 plus current value 100 gives 100.
     */
    public double getMaxCost(String currencyPair, int boughtTimes, double balance) {
        CostConfig maxCost = getMaxCost(currencyPair, boughtTimes);
        double value = maxCost.getValue();
        if (maxCost.isPercentage()) {
            double currentValue = util.getTotalCurrentValueExBalance();
            if (maxCost.getValue() > 0.0) {
                value = Util.roundCurrencyMaxcost(((balance + currentValue) * maxCost.getValue()) / 100.0);
                fixDynamicDoublePercentage(TradingFile.DCA, currencyPair, "BUY", maxCost.getFormula(), "MAXCOST", 4, maxCost.getValue(), value);
            }
        }
        return value;
    }

    /**
     * Resolves the first-buy amount from the PAIRS file, with a caller override like getBuyCost's.
     * It adds two adjustments. First, a percentage result above the free balance drops to the
     * balance when the balance covers more than 70% of it. Second, a positive max initial cost
     * caps the result. For example, balance 90 against a computed 100 gives 0.9 > 0.7, so 90;
     * balance 50 against 100 gives 0.5, so 100 stays.
     */
    public double getInitialCost(String currencyPair, double balance, CostConfig initialCost) {
        if (initialCost == null || initialCost.getValue() == 0.0) {
            initialCost = getInitialCost(currencyPair);
        }
        double value = initialCost.getValue();
        if (initialCost.isPercentage()) {
            double currentValue = util.getTotalCurrentValueExBalance();
            if (initialCost.getValue() > 0.0) {
                value = Util.roundCurrencyMaxcost(((balance + currentValue) * initialCost.getValue()) / 100.0);
                // The 70% rule applies only in the percentage branch; a fixed amount above the
                // balance is returned unchanged apart from the cap below.
                if (balance < value) {
                    if (balance / value > 0.7) {
                        value = Math.min(balance, value);
                    }
                }
                fixDynamicDoublePercentage(TradingFile.PAIRS, currencyPair, "BUY", initialCost.getFormula(), "INITIALCOST", 4, initialCost.getValue(), value);
            }
        }

        // The cap applies to fixed and percentage amounts alike; a max initial cost of 0 or less
        // means no cap.
        double maxInitialCost = getMaxInitialCost(currencyPair, balance);
        if (maxInitialCost > 0) {
            value = Math.min(value, maxInitialCost);
        }
        return value;
    }

    /**
     * Returns 0.0 before reading any setting unless the active exchange is a forex one. Otherwise
     * it is resolved like getInitialCost's percentage branch, including the 70% balance rule, but
     * with no caller override and no max cap.
     */
    public double getInitialPositionValue(String currencyPair, double balance) {
        if (!EvmeRoService.isForexExchange()) return 0.0;

        CostConfig initialPosValue = getInitialPositionValue(currencyPair);
        double value = initialPosValue.getValue();
        if (initialPosValue.isPercentage()) {
            double currentValue = util.getTotalCurrentValueExBalance();
            if (initialPosValue.getValue() > 0.0) {
                value = Util.roundCurrencyMaxcost(((balance + currentValue) * initialPosValue.getValue()) / 100.0);
                if (balance < value) {
                    if (balance / value > 0.7) {
                        value = Math.min(balance, value);
                    }
                }
                fixDynamicDoublePercentage(TradingFile.PAIRS, currencyPair, "BUY", initialPosValue.getFormula(), "INITIALPOSVAL", 4, initialPosValue.getValue(), value);
            }
        }
        return value;
    }

    /**
     * Only a plain parse: unlike the cost settings, a keep-balance value is never evaluated as a
     * formula. The % is detected and removed before parsing.
     */
    public CostConfig getKeepBalance(TradingFile tradingFile) {
        String value = ConfigProperty.KEEP_BALANCE.convert(tradingFile);
        boolean percentage = false;
        if (value != null && value.endsWith("%")) {
            value = Util.replaceLast(value, "%", "");
            percentage = true;
        }
        return new CostConfig(convertToDouble(value), percentage, value);
    }

    /**
     * A percentage resolves to (balance + current value) × percent / 100, rounded with
     * roundCurrency rather than roundCurrencyMaxcost. Unlike the cost methods, a zero or negative
     * percentage still goes through this calculation.
     */
    public double getKeepBalance(TradingFile tradingFile, double balance) {
        CostConfig keepBalance = getKeepBalance(tradingFile);
        double value = keepBalance.getValue();
        if (keepBalance.isPercentage()) {
            double totalCost = util.getTotalCurrentValueExBalance();
            value = Util.roundCurrency(((balance + totalCost) * keepBalance.getValue()) / 100.0);
        }
        return value;
    }

    /**
     * The result is forced to be non-positive: 3 and -3 both give -3.0, and a blank setting gives
     * -0.0.
     */
    public double pendingOrderPriceDropTrigger(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.PENDING_ORDER_PRICE_DROP_TRIGGER.convert(tradingFile, currencyPair);
        return Math.abs(convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "PENDINGPRICEDROP", 2, 0.0)) * -1.0;
    }

    /**
     * Formula-capable with type SELL and two decimal places in the recorded value; a blank setting
     * or a non-numeric formula gives 0.0.
     */
    public double getTakeProfitPercentage(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TAKE_PROFIT_PERCENTAGE.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "TPP", 2, 0.0);
    }

    public double getTakeProfitResetPercentageMove(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TAKE_PROFIT_RESET_PERCENTAGE_MOVE.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "TPPRESET", 2, 0.0);
    }

    /**
     * The arm and fire values below use separate record names, so both formulas can show their
     * evaluated values at the same time.
     */
    public double getTakeProfitSafetyArm(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TAKE_PROFIT_SAFETY_ARM.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "TPSARM", 2, 0.0);
    }

    public double getTakeProfitSafetyFire(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TAKE_PROFIT_SAFETY_FIRE.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "TPSFIRE", 2, 0.0);
    }

    /**
     * Returns cleaned text without parsing it. The lookup receives both the scale-out count and
     * the bought-times count, so each step can have its own target.
     */
    public String getScaleOutTakeProfitTarget(TradingFile tradingFile, String currencyPair, int scaleoutTimes, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SOX_TAKE_PROFIT_TARGET.convert(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        return fixDouble(pairOrAllValue);
    }

    public double getScaleOutTakeProfitPortion(TradingFile tradingFile, String currencyPair, int scaleoutTimes, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SOX_TAKE_PROFIT_PORTION.convert(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "SOXTPPORTION", 2, 0.0);
    }

    /**
     * A blank setting means true. Otherwise the text is read as true or false, or evaluated as a
     * boolean formula; a formula with any non-boolean result gives false.
     */
    public boolean getScaleOutTakeProfitResetAfterBuy(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SOX_TAKE_PROFIT_RESET_AFTER_BUY.convert(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isBlank(pairOrAllValue)) {
            return true;
        }
        return convertToDynamicBoolean(tradingFile, currencyPair, "SELL", pairOrAllValue, "SOXTPRESET");
    }

    /**
     * Like the take-profit target, this returns cleaned text, keyed by scale-out step and bought
     * times, for the caller to interpret.
     */
    public String getScaleOutStopLossTrigger(TradingFile tradingFile, String currencyPair, int scaleoutTimes, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SOX_STOP_LOSS_TRIGGER.convert(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        return fixDouble(pairOrAllValue);
    }

    public double getScaleOutStopLossPortion(TradingFile tradingFile, String currencyPair, int scaleoutTimes, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SOX_STOP_LOSS_PORTION.convert(tradingFile, currencyPair, scaleoutTimes, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "SOXSLPORTION", 2, 0.0);
    }

    /**
     * A blank setting means true, as for the take-profit reset; the record name SOXSLRESET keeps
     * its formula value separate.
     */
    public boolean getScaleOutStopLossResetAfterBuy(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SOX_STOP_LOSS_RESET_AFTER_BUY.convert(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isBlank(pairOrAllValue)) {
            return true;
        }
        return convertToDynamicBoolean(tradingFile, currencyPair, "SELL", pairOrAllValue, "SOXSLRESET");
    }

    /**
     * A missing or unparsable setting gives 999.0, and formula text is not evaluated here. This
     * mirrors the -999.0 that getBuyValue uses for a missing setting.
     */
    public double getSellValue(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        String sellValue = getSellValueRaw(tradingFile, currencyPair, letter, boughtTimes);
        return convertToDouble(sellValue, 999.0);
    }

    /**
     * The explicit null check returns 0.0, the same result convertToDouble gives for unparsable
     * text.
     */
    public double getSellValueLimit(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        String sellValue = getSellValueLimitRaw(tradingFile, currencyPair, letter, boughtTimes);
        if (sellValue == null) {
            return 0.0;
        }
        return convertToDouble(sellValue);
    }

    /**
     * Always reads the PAIRS file with a plain parse; formulas are not evaluated.
     */
    public double minBuyPrice(String currencyPair) {
        String pairOrAllValue = ConfigProperty.MIN_BUY_PRICE.convert(TradingFile.PAIRS, currencyPair);
        return convertToDouble(pairOrAllValue);
    }

    /**
     * The min and max spread settings both get a plain parse with % and comma cleanup and default
     * to 0.0.
     */
    public double getMaxBuySpread(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.MAX_BUY_SPREAD.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDouble(pairOrAllValue);
    }

    public double getMinBuySpread(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.MIN_BUY_SPREAD.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDouble(pairOrAllValue);
    }

    /**
     * Gives an absolute integer. Decimal or formula text gives 0, since NumberUtils.toInt cannot
     * parse it.
     */
    public int stopLossTimeout(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.STOP_LOSS_TIMEOUT.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs(NumberUtils.toInt(pairOrAllValue));
    }

    /**
     * Formula-capable. The int cast truncates toward zero before Math.abs, so a formula giving
     * -7.9 yields 7.
     */
    public int sellTimeout(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.SELL_TIMEOUT.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs((int) convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "SELLTIMEOUT", 0, 0.0));
    }

    /**
     * The buy timeouts below follow the same formula, truncation and sign rules as sellTimeout,
     * each under its own record name.
     */
    public int buyTimeout(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.BUY_TIMEOUT.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs((int) convertToDynamicDouble(tradingFile, currencyPair, "BUY", pairOrAllValue, "BUYTIMEOUT", 0, 0.0));
    }

    public int buyTimeoutAfterSell(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.BUY_TIMEOUT_AFTER_SELL.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs((int) convertToDynamicDouble(tradingFile, currencyPair, "BUY", pairOrAllValue, "BUYTIMEOUTAS", 0, 0.0));
    }

    public int buyTimeoutAfterNegativeSell(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.BUY_TIMEOUT_AFTER_NEGATIVE_SELL.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs((int) convertToDynamicDouble(tradingFile, currencyPair, "BUY", pairOrAllValue, "BUYTIMEOUTANS", 0, 0.0));
    }

    public int buyTimeoutAfterCreatePending(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.BUY_TIMEOUT_AFTER_CREATE_PENDING.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs((int) convertToDynamicDouble(tradingFile, currencyPair, "BUY", pairOrAllValue, "BUYTIMEOUTACP", 0, 0.0));
    }

    /**
     * Plain integer parse: decimals and formulas give 0.
     */
    public int pendingOrderWaitTime(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.PENDING_ORDER_WAIT_TIME.convert(tradingFile, currencyPair);
        return convertToInt(pairOrAllValue);
    }

    public int getTakeProfitWaitTime(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TAKE_PROFIT_WAIT_TIME.convert(tradingFile, currencyPair, boughtTimes);
        return convertToInt(pairOrAllValue);
    }

    /**
     * Evaluated through the global path with pair "ALL" and type "GLOBALBUY", so formulas go to
     * the global evaluator. The double result is truncated to an int.
     */
    public int maxTradingPairs(TradingFile tradingFile) {
        String pairOrAllValue = ConfigProperty.MAX_TRADING_PAIRS.convert(tradingFile);
        return (int) convertToGlobalDynamicDouble(tradingFile, "BUY", pairOrAllValue, "MTP", 0, 0.0);
    }

    /**
     * A plain integer from the DCA file; it is not evaluated as a formula.
     */
    public int maxTradingPairsBuyTimesStartCount() {
        String pairOrAllValue = ConfigProperty.MAX_TRADING_PAIRS_BUY_TIMES_START_COUNT.convert(TradingFile.DCA);
        return convertToInt(pairOrAllValue);
    }

    public int maxTradingPairsSoftCap(TradingFile tradingFile) {
        String pairOrAllValue = ConfigProperty.MAX_TRADING_PAIRS_SOFT_CAP.convert(tradingFile);
        return (int) convertToGlobalDynamicDouble(tradingFile, "BUY", pairOrAllValue, "MTPSC", 0, 0.0);
    }

    /**
     * Global formula-capable value, kept as a double with two decimal places in the recorded
     * display.
     */
    public double maxTradingPairsSoftCapIgnoreProfit(TradingFile tradingFile) {
        String value = ConfigProperty.MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_PROFIT.convert(tradingFile);
        return convertToGlobalDynamicDouble(tradingFile, "BUY", value, "MTPSCIP", 2, 0.0);
    }

    /**
     * Plain boolean; anything other than "true" in any case gives false.
     */
    public boolean maxTradingPairsSoftCapIgnoreArmed(TradingFile tradingFile) {
        return Boolean.parseBoolean(ConfigProperty.MAX_TRADING_PAIRS_SOFT_CAP_IGNORE_ARMED.convert(tradingFile));
    }

    public double maxTradingPairsIgnoreProfit() {
        String value = ConfigProperty.MAX_TRADING_PAIRS_IGNORE_PROFIT.convert(TradingFile.DCA);
        return convertToGlobalDynamicDouble(TradingFile.DCA, "BUY", value, "MTPIP", 2, 0.0);
    }

    public boolean maxTradingPairsIgnoreArmed() {
        return Boolean.parseBoolean(ConfigProperty.MAX_TRADING_PAIRS_IGNORE_ARMED.convert(TradingFile.DCA));
    }

    /**
     * Builds a new map on each call for DCA levels 1 to 100, one lookup per level, with a null
     * pair and boughtTimes 0. A level whose setting is unset or not an integer gets 9999.
     */
    public Map<Integer, Integer> levelXMaxTradingPairs() {
        Map<Integer, Integer> levelXMaxDCAPairs = new ConcurrentHashMap<>();
        for (int dcaLevel = 1; dcaLevel <= 100; dcaLevel++) {
            String value = ConfigProperty.LEVELX_MAX_TRADING_PAIRS.convert(TradingFile.DCA, null, dcaLevel, 0);
            levelXMaxDCAPairs.put(dcaLevel, NumberUtils.toInt(value, 9999));
        }
        return levelXMaxDCAPairs;
    }

    public boolean maxTradingPairsIncludePending() {
        String pairOrAllValue = ConfigProperty.MAX_TRADING_PAIRS_INCLUDE_PENDING.convert(TradingFile.PAIRS);
        return Boolean.parseBoolean(pairOrAllValue);
    }

    /**
     * Parses a comma list and trims each entry. A missing setting gives an immutable empty list,
     * while an empty string gives a one-element list holding "".
     */
    public List<String> maxTradingPairsIgnore(TradingFile tradingFile) {
        String pairOrAllValue = ConfigProperty.MAX_TRADING_PAIRS_IGNORE.convert(tradingFile);
        if (pairOrAllValue == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(pairOrAllValue.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * For one particular exchange this returns an empty list without reading the setting.
     * Otherwise it parses the list like maxTradingPairsIgnore.
     */
    public List<String> tradingPairsBuyPriority(TradingFile tradingFile) {
        if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
            return Collections.emptyList();
        }
        String value = ConfigProperty.TRADING_PAIRS_BUY_PRIORITY.convert(tradingFile);
        return value == null ? Collections.emptyList() : Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * The sign is dropped and the value rounded to the nearest integer, so 4.6 gives 5 and -3
     * gives 3.
     */
    public int getMaxBuyTimes(String currencyPair) {
        String pairOrAllValue = ConfigProperty.MAX_BUY_TIMES.convert(TradingFile.DCA, currencyPair);
        return (int) Math.round(Math.abs(convertToDynamicDouble(TradingFile.DCA, currencyPair, "BUY", pairOrAllValue, "MAXBT", 0, 0.0)));
    }

    public String priceTriggerPair() {
        return ConfigProperty.PRICE_TRIGGER_PAIR.convert(TradingFile.PAIRS);
    }

    /**
     * A missing setting means SOM. Text that is not an exact constant name is logged and also
     * mapped to SOM, since Enum.valueOf is case-sensitive and throws for it.
     */
    public SOMTriggerAction priceRiseTriggerAction(TradingFile tradingFile) {
        String value = "";
        try {
            value = ConfigProperty.PRICE_RISE_TRIGGER_ACTION.convert(tradingFile);
            value = (value == null) ? "SOM" : value;
            return SOMTriggerAction.valueOf(value);
        } catch (Exception e) {
            log.info("Invalid price rise trigger action {} using SOM instead ", value);
            return SOMTriggerAction.SOM;
        }
    }

    /**
     * Global strategy lookups always use the PAIRS file, an empty pair and level 0, so the letter
     * is their only varying input.
     */
    public String getGlobalStrategyValue(String letter) {
        return ConfigProperty.X_STRATEGY.convert(TradingFile.PAIRS, "", letter, 0);
    }

    public String getGlobalStrategyLabel(String letter) {
        return ConfigProperty.X_STRATEGY_LABEL.convert(TradingFile.PAIRS, "", letter, 0);
    }

    public String getGlobalStrategyPair(String letter) {
        return ConfigProperty.X_STRATEGY_PAIR.convert(TradingFile.PAIRS, "", letter, 0);
    }

    /**
     * A zero or missing offset falls back to the index setting for the same letter. An explicit
     * offset of 0 therefore cannot override a non-zero index.
     */
    public int getGlobalStrategyOffset(String letter) {
        int offset = NumberUtils.toInt(ConfigProperty.X_STRATEGY_OFFSET.convert(TradingFile.PAIRS, "", letter, 0));
        if (offset == 0) {
            offset = NumberUtils.toInt(ConfigProperty.X_STRATEGY_INDEX.convert(TradingFile.PAIRS, "", letter, 0));
        }
        return offset;
    }

    public String getFormulaStrategy(TradingFile tradingFile, String currencyPair, String letter) {
        return ConfigProperty.X_FORMULA.convert(tradingFile, currencyPair, letter, 0);
    }

    public String getFormulaStrategyLabel(TradingFile tradingFile, String currencyPair, String letter) {
        return ConfigProperty.X_FORMULA_LABEL.convert(tradingFile, currencyPair, letter, 0);
    }

    /**
     * The global formula getters pass the pair "ALL", whereas the global strategy getters above
     * pass an empty pair.
     */
    public String getGlobalFormulaStrategy(String letter) {
        return ConfigProperty.GLOBAL_X_FORMULA.convert(TradingFile.PAIRS, "ALL", letter, 0);
    }

    public String getGlobalFormulaStrategyLabel(String letter) {
        return ConfigProperty.GLOBAL_X_FORMULA_LABEL.convert(TradingFile.PAIRS, "ALL", letter, 0);
    }

    /**
     * Returns the formula text unevaluated and uncleaned; any evaluation happens in the caller.
     */
    public String getBuyVarFormula(TradingFile tradingFile, String currencyPair, String letter) {
        return ConfigProperty.X_BUY_VAR_FORMULA.convert(tradingFile, currencyPair, letter, 0);
    }

    public String getBuyVarFormulaLabel(TradingFile tradingFile, String currencyPair, String letter) {
        return ConfigProperty.X_BUY_VAR_LABEL.convert(tradingFile, currencyPair, letter, 0);
    }

    public String getSellVarFormula(TradingFile tradingFile, String currencyPair, String letter) {
        return ConfigProperty.X_SELL_VAR_FORMULA.convert(tradingFile, currencyPair, letter, 0);
    }

    public String getSellVarFormulaLabel(TradingFile tradingFile, String currencyPair, String letter) {
        return ConfigProperty.X_SELL_VAR_LABEL.convert(tradingFile, currencyPair, letter, 0);
    }

    /**
     * Returns raw text; getBuyStrategy turns it into a TradeStrategy through
     * TradeStrategy.getEnum.
     */
    public String getBuyStrategyValue(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_BUY_STRATEGY.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getBuyStrategyFormula(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return ConfigProperty.BUY_STRATEGY_FORMULA.convert(tradingFile, currencyPair, boughtTimes);
    }

    public String getBuyStrategyLevelFormula(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        return ConfigProperty.BUY_STRATEGY_LEVELX_FORMULA.convert(tradingFile, currencyPair, level, boughtTimes);
    }

    /**
     * The configured number is multiplied by 60, so a setting of 5 gives 300; an unparsable or
     * missing setting gives 0.
     */
    public int getBuyStrategyLevelTimeout(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        String value = ConfigProperty.BUY_STRATEGY_LEVELX_TIMEOUT.convert(tradingFile, currencyPair, level, boughtTimes);
        return (NumberUtils.toInt(value)) * 60;
    }

    public String getBuyStrategyLevelResetFormula(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        return ConfigProperty.BUY_STRATEGY_LEVELX_RESET_FORMULA.convert(tradingFile, currencyPair, level, boughtTimes);
    }

    public String getBuyStrategyLabel(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_BUY_STRATEGY_LABEL.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getBuyStrategyPair(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_BUY_STRATEGY_PAIR.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    /**
     * Same fallback as getGlobalStrategyOffset: the index setting is read only when the offset
     * parses to 0.
     */
    public int getBuyStrategyOffset(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        int offset = NumberUtils.toInt(ConfigProperty.X_BUY_STRATEGY_OFFSET.convert(tradingFile, currencyPair, letter, boughtTimes));
        if (offset == 0) {
            offset = NumberUtils.toInt(ConfigProperty.X_BUY_STRATEGY_INDEX.convert(tradingFile, currencyPair, letter, boughtTimes));
        }
        return offset;
    }

    public String getSellStrategyValue(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_SELL_STRATEGY.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getSellStrategyFormula(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return ConfigProperty.SELL_STRATEGY_FORMULA.convert(tradingFile, currencyPair, boughtTimes);
    }

    /**
     * Formula-capable with four decimal places in the recorded value. BigDecimal.valueOf goes
     * through Double.toString, so 0.1 stays 0.1 rather than taking the double's full binary
     * expansion.
     */
    public BigDecimal getSellStrategyAmount(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String value = ConfigProperty.SELL_STRATEGY_AMOUNT.convert(tradingFile, currencyPair, boughtTimes);
        return BigDecimal.valueOf(convertToDynamicDouble(tradingFile, currencyPair, "SELL", value, "SELLAMOUNT", 4, 0.0));
    }

    public String getSellStrategyLevelFormula(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        return ConfigProperty.SELL_STRATEGY_LEVELX_FORMULA.convert(tradingFile, currencyPair, level, boughtTimes);
    }

    /**
     * Scaled by 60 like the buy level timeout; an unparsable value gives 0.
     */
    public int getSellStrategyLevelTimeout(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        String value = ConfigProperty.SELL_STRATEGY_LEVELX_TIMEOUT.convert(tradingFile, currencyPair, level, boughtTimes);
        return (NumberUtils.toInt(value)) * 60;
    }

    public String getSellStrategyLevelResetFormula(TradingFile tradingFile, String currencyPair, int level, int boughtTimes) {
        return ConfigProperty.SELL_STRATEGY_LEVELX_RESET_FORMULA.convert(tradingFile, currencyPair, level, boughtTimes);
    }

    public String getSellStrategyLabel(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_SELL_STRATEGY_LABEL.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getSellStrategyPair(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_SELL_STRATEGY_PAIR.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    /**
     * The sell offset falls back to the index setting when it is 0, in the same way as the buy and
     * global offsets.
     */
    public int getSellStrategyOffset(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        int offset = NumberUtils.toInt(ConfigProperty.X_SELL_STRATEGY_OFFSET.convert(tradingFile, currencyPair, letter, boughtTimes));
        if (offset == 0) {
            offset = NumberUtils.toInt(ConfigProperty.X_SELL_STRATEGY_INDEX.convert(tradingFile, currencyPair, letter, boughtTimes));
        }
        return offset;
    }

    /**
     * Returns a string. An unset setting gives "false", and "true" or "false" in any case is
     * returned as written. Other text is evaluated as a number formula first. If that gives NaN,
     * it is evaluated again as a boolean formula, and the boolean is returned as text. A plain
     * number such as "3" parses without evaluation and comes back as "3.0".
     */
    public String dcaEnabledValue(String currencyPair) {
        String pairOrAllValue = ConfigProperty.DCA_ENABLED.convert(TradingFile.PAIRS, currencyPair);
        if (pairOrAllValue == null) {
            return "false";
        }
        if (!StringUtils.equalsAnyIgnoreCase("false", pairOrAllValue) && !StringUtils.equalsAnyIgnoreCase("true", pairOrAllValue)) {
            double value = convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "SELL", pairOrAllValue, "DCAENABLED", 2, 0.0, true);
            if (Double.isNaN(value)) {
                // Both evaluations use the same record key, so the boolean evaluation clears any
                // entry the numeric attempt left and records its own result.
                return String.valueOf(convertToDynamicBoolean(TradingFile.PAIRS, currencyPair, "SELL", pairOrAllValue, "DCAENABLED"));
            }
            return String.valueOf(value);
        }
        return pairOrAllValue;
    }

    /**
     * The four raw getters return the setting text with no cleanup; the numeric getters above wrap
     * them with parsing and defaults.
     */
    public String getSellValueRaw(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_SELL_VALUE.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getSellValueLimitRaw(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_SELL_VALUE_LIMIT.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getBuyValueRaw(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_BUY_VALUE.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    public String getBuyValueLimitRaw(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        return ConfigProperty.X_BUY_VALUE_LIMIT.convert(tradingFile, currencyPair, letter, boughtTimes);
    }

    /**
     * Same fallback as priceRiseTriggerAction: missing or invalid text becomes SOM, and invalid
     * text is logged.
     */
    public SOMTriggerAction priceDropTriggerAction(TradingFile tradingFile) {
        String value = "";
        try {
            value = ConfigProperty.PRICE_DROP_TRIGGER_ACTION.convert(tradingFile);
            if (value == null) {
                value = "SOM";
            }
            return SOMTriggerAction.valueOf(value);
        } catch (Exception e) {
            log.info("Invalid price dorp trigger action {} using SOM instead ", value);
            return SOMTriggerAction.SOM;
        }
    }

    /**
     * A missing action defaults to SOM. Text that Enum.valueOf rejects is logged at info level and
     * also gives SOM.
     */
    public SOMTriggerAction consecutiveBuysTriggerAction(TradingFile tradingFile) {
        String value = "";
        try {
            value = ConfigProperty.CONSECUTIVE_BUY_TRIGGER_ACTION.convert(tradingFile);
            if (value == null) {
                value = "SOM";
            }
            return SOMTriggerAction.valueOf(value);
        } catch (Exception e) {
            log.info("Invalid consectuvie buy trigger action {} using SOM instead ", value);
            return SOMTriggerAction.SOM;
        }
    }

    public SOMTriggerAction consecutiveStopsTriggerAction(TradingFile tradingFile) {
        String value = "";
        try {
            value = ConfigProperty.CONSECUTIVE_STOP_LOSS_TRIGGER_ACTION.convert(tradingFile);
            if (value == null) {
                value = "SOM";
            }
            return SOMTriggerAction.valueOf(value);
        } catch (Exception e) {
            log.info("Invalid consectuvie stops trigger action {} using SOM instead ", value);
            return SOMTriggerAction.SOM;
        }
    }

    /**
     * Works through the cases in order. A positive account-wide leverage in StaticUtil wins
     * outright. "MAX" on a bracket exchange uses that pair's bracket maximum. An unset DCA value
     * falls back to the PAIRS file. A parsed or formula value is used when positive. Every
     * remaining case gives 1.
     */
    public BigDecimal getBuyLeverage(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        if (StaticUtil.accountLeverage != null && StaticUtil.accountLeverage.doubleValue() > 0) {
            return StaticUtil.accountLeverage;
        }

        String buyLeverage = ConfigProperty.BUY_LEVERAGE.convert(tradingFile, currencyPair, boughtTimes);

        // For "MAX", a missing bracket triggers one refresh outside test mode, followed by a
        // second lookup. If the bracket is still missing the result is 1.
        if (EvmeRoService.isLeverageBracketExchange() && "MAX".equalsIgnoreCase(buyLeverage)) {
            BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
            if (bracketHolder == null && !EvmeRoService.isTestMode()) {
                log.info("{} - No leverage info for this coin. Refreshing data.", currencyPair);
                evmeRoService.refreshLeverageBracket();
                bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
            }

            if (bracketHolder != null) {
                return BigDecimal.valueOf(bracketHolder.getMaxLeverage());
            }
            return BigDecimal.ONE;

        } else if (tradingFile.equals(TradingFile.DCA) && buyLeverage == null && EvmeRoService.isLeverageExchange()) {
            // default to pair file value for our check in dca file
            return getBuyLeverage(TradingFile.PAIRS, currencyPair, boughtTimes);
        } else if (buyLeverage != null && EvmeRoService.isLeverageExchange()) {
            // A parsed or evaluated value of 0 or less, including a formula that yields no number,
            // falls back to 1.
            BigDecimal leverage = BigDecimalUtil.createBigDecimal(convertToDynamicDouble(tradingFile, currencyPair, "BUY", buyLeverage, "BUYLEVERAGE", 2, 0.0));
            if (leverage.doubleValue() <= 0) {
                return BigDecimal.ONE;
            } else {
                return leverage;
            }
        } else {
            return BigDecimal.ONE;
        }
    }

    /**
     * Gives zero when the setting is unset or the exchange has no leverage; otherwise it is
     * formula-capable with two decimal places in the recorded value.
     */
    public BigDecimal getBuyIsolatedMargin(TradingFile tradingFile, String currencyPair) {
        String positionMargin = ConfigProperty.BUY_ISOLATED_MARGIN_PERCENTAGE.convert(tradingFile, currencyPair);
        if (positionMargin != null && EvmeRoService.isLeverageExchange()) {
            return BigDecimalUtil.createBigDecimal(convertToDynamicDouble(tradingFile, currencyPair, "BUY", positionMargin, "ISOMARGIN", 2, 0.0));
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Test mode without crossed-margin support always gives ISOLATED, before any setting is read.
     */
    public LeverageMarginType getBuyMarginType(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        if (EvmeRoService.isTestMode() && !EvmeRoService.hasTestModeCrossedSupport()) {
            return LeverageMarginType.ISOLATED;
        }

        String buyMarginType = ConfigProperty.BUY_MARGIN_TYPE.convert(tradingFile, currencyPair, boughtTimes);
        if (buyMarginType != null && EvmeRoService.isLeverageExchange()) {
            // The text is upper-cased before lookup, so "crossed" and "CROSSED" match the same
            // constant. A result of UNKNOWN is treated as invalid input.
            LeverageMarginType leverageMarginType = LeverageMarginType.getEnum(buyMarginType.toUpperCase(Locale.ROOT));
            if (leverageMarginType.equals(LeverageMarginType.UNKNOWN)) {
                String message = String.format(Locale.US, "buy margin type %s is not valid, using UNKNOWN instead", buyMarginType);
                // The notification is added only when cachedErrorLog returns true for its key,
                // which keeps the same message from being repeated on every call.
                if (LogUtil.cachedErrorLog("INVALIBUYMARGINTYPE", message, 5, log)) {
                    EvmeRoService.addNotification(message);
                }
                leverageMarginType = LeverageMarginType.UNKNOWN;
            }
            return leverageMarginType;
        } else {
            // This branch handles an unset setting or a non-leverage exchange. Test mode reaching
            // it has crossed support, so it gets CROSSED; live mode gets UNKNOWN.
            if (EvmeRoService.isTestMode()) {
                return LeverageMarginType.CROSSED;
            }
            return LeverageMarginType.UNKNOWN;
        }
    }

    /**
     * A missing value gives INCORRECT without calling getEnum; otherwise getEnum maps the text
     * using the context "global". Label, pair and offset are read regardless of the strategy
     * found.
     */
    public TradeStrategyHolder getGlobalStrategy(String letter) {
        String gValue = getGlobalStrategyValue(letter);
        TradeStrategy strategy = TradeStrategy.INCORRECT;
        if (gValue != null) {
            strategy = TradeStrategy.getEnum("global", gValue);
        }
        String label = getGlobalStrategyLabel(letter);
        String pair = getGlobalStrategyPair(letter);
        int offset = getGlobalStrategyOffset(letter);
        return new TradeStrategyHolder(label, strategy, pair, offset);
    }

    /**
     * Unlike getGlobalStrategy, there is no null check here: the raw value, null or not, goes
     * straight to getEnum with the context "buy".
     */
    public TradeStrategyHolder getBuyStrategy(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        TradeStrategy strategy = TradeStrategy.getEnum("buy", getBuyStrategyValue(tradingFile, currencyPair, letter, boughtTimes));
        String label = getBuyStrategyLabel(tradingFile, currencyPair, letter, boughtTimes);
        String pair = getBuyStrategyPair(tradingFile, currencyPair, letter, boughtTimes);
        int offset = getBuyStrategyOffset(tradingFile, currencyPair, letter, boughtTimes);
        return new TradeStrategyHolder(label, strategy, pair, offset);
    }

    /**
     * When the direction is blank, the strategy's own default buy direction applies, or DEFAULT
     * when no strategy is given. Non-blank text goes to StrategyDirection.getEnum.
     */
    public StrategyDirection getBuyStrategyDirection(TradingFile tradingFile, TradeStrategy tradeStrategy, String currencyPair, String letter, int boughtTimes) {
        String value = ConfigProperty.X_BUY_STRATEGY_DIRECTION.convert(tradingFile, currencyPair, letter, boughtTimes);
        if (StringUtils.isBlank(value)) {
            if (tradeStrategy != null) {
                return tradeStrategy.getDefaultBuyDirection();
            }
            return StrategyDirection.DEFAULT;
        } else {
            return StrategyDirection.getEnum(value);
        }
    }

    /**
     * The sell counterpart: a blank direction falls back to the strategy's default sell direction,
     * then to DEFAULT.
     */
    public StrategyDirection getSellStrategyDirection(TradingFile tradingFile, TradeStrategy tradeStrategy, String currencyPair, String letter, int boughtTimes) {
        String value = ConfigProperty.X_SELL_STRATEGY_DIRECTION.convert(tradingFile, currencyPair, letter, boughtTimes);
        if (StringUtils.isBlank(value)) {
            if (tradeStrategy != null) {
                return tradeStrategy.getDefaultSellDirection();
            }
            return StrategyDirection.DEFAULT;
        } else {
            return StrategyDirection.getEnum(value);
        }
    }

    /**
     * Built like getBuyStrategy, but from the sell-side settings and with the context "sell".
     */
    public TradeStrategyHolder getSellStrategy(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        TradeStrategy strategy = TradeStrategy.getEnum("sell", getSellStrategyValue(tradingFile, currencyPair, letter, boughtTimes));
        String label = getSellStrategyLabel(tradingFile, currencyPair, letter, boughtTimes);
        String pair = getSellStrategyPair(tradingFile, currencyPair, letter, boughtTimes);
        int offset = getSellStrategyOffset(tradingFile, currencyPair, letter, boughtTimes);
        return new TradeStrategyHolder(label, strategy, pair, offset);
    }

    /**
     * Reads the PAIRS file and records its display value with six decimal places, where most other
     * cost values use four.
     */
    private CostConfig getInitialCost(String currencyPair) {
        String pairOrAllValue = ConfigProperty.INITIAL_COST.convert(TradingFile.PAIRS, currencyPair);
        boolean percentage = false;
        if (pairOrAllValue != null && pairOrAllValue.endsWith("%")) {
            pairOrAllValue = Util.replaceLast(pairOrAllValue, "%", "");
            percentage = true;
        }
        return new CostConfig(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "BUY", pairOrAllValue, "INITIALCOST", 6, 0.0), percentage, pairOrAllValue);
    }

    /**
     * Parsed like getInitialCost, with six decimal places in the recorded value and its own record
     * name INITIALPOSVAL.
     */
    private CostConfig getInitialPositionValue(String currencyPair) {
        String pairOrAllValue = ConfigProperty.INITIAL_POSITION_VALUE.convert(TradingFile.PAIRS, currencyPair);
        boolean percentage = false;
        if (pairOrAllValue != null && pairOrAllValue.endsWith("%")) {
            pairOrAllValue = Util.replaceLast(pairOrAllValue, "%", "");
            percentage = true;
        }
        return new CostConfig(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "BUY", pairOrAllValue, "INITIALPOSVAL", 6, 0.0), percentage, pairOrAllValue);
    }

    /**
     * Applies the same percentage resolution and 70% balance rule as getInitialCost. It is public
     * so callers can read the cap directly, and it has no further cap of its own.
     */
    public double getMaxInitialCost(String currencyPair, double balance) {
        CostConfig maxInitialCost = getMaxInitialCost(currencyPair);
        double value = maxInitialCost.getValue();
        if (maxInitialCost.isPercentage()) {
            double currentValue = util.getTotalCurrentValueExBalance();
            if (maxInitialCost.getValue() > 0.0) {
                value = Util.roundCurrencyMaxcost(((balance + currentValue) * maxInitialCost.getValue()) / 100.0);
                if (balance < value) {
                    if (balance / value > 0.7) {
                        value = Math.min(balance, value);
                    }
                }
                fixDynamicDoublePercentage(TradingFile.PAIRS, currencyPair, "BUY", maxInitialCost.getFormula(), "MAXINITIALCOST", 4, maxInitialCost.getValue(), value);
            }
        }
        return value;
    }

    /**
     * Uses four decimal places in the recorded value, unlike the six that getInitialCost uses.
     */
    private CostConfig getMaxInitialCost(String currencyPair) {
        String pairOrAllValue = ConfigProperty.MAX_INITIAL_COST.convert(TradingFile.PAIRS, currencyPair);
        boolean percentage = false;
        if (pairOrAllValue != null && pairOrAllValue.endsWith("%")) {
            pairOrAllValue = Util.replaceLast(pairOrAllValue, "%", "");
            percentage = true;
        }
        return new CostConfig(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "BUY", pairOrAllValue, "MAXINITIALCOST", 4, 0.0), percentage, pairOrAllValue);
    }

    /**
     * Reads the DCA file by bought-times level; the % is detected on the raw text before the rest
     * is evaluated.
     */
    private CostConfig getMaxCost(String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.MAX_COST.convert(TradingFile.DCA, currencyPair, boughtTimes);
        boolean percentage = false;
        if (pairOrAllValue != null && pairOrAllValue.endsWith("%")) {
            pairOrAllValue = Util.replaceLast(pairOrAllValue, "%", "");
            percentage = true;
        }
        return new CostConfig(convertToDynamicDouble(TradingFile.DCA, currencyPair, "BUY", pairOrAllValue, "MAXCOST", 4, 0.0), percentage, pairOrAllValue);
    }

    /**
     * Returns true when the max cost is a formula. After fixDouble removes % signs and swaps
     * decimal commas, any text that is still not a parsable number counts as a formula. A blank
     * setting gives false, and "5%" becomes "5", which also gives false.
     */
    public boolean isDynamicMaxCost(String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.MAX_COST.convert(TradingFile.DCA, currencyPair, boughtTimes);
        if (StringUtils.isBlank(pairOrAllValue)) {
            return false;
        }
        pairOrAllValue = fixDouble(pairOrAllValue);
        if (pairOrAllValue.endsWith("%")) {
            pairOrAllValue = Util.replaceLast(pairOrAllValue, "%", "");
        }
        return !NumberUtils.isParsable(pairOrAllValue);
    }

    /**
     * For one particular exchange this returns a zero filter without reading the setting. "TOP20"
     * in any case gives VolumeFilter(true, 20). Any other text is parsed as a plain integer, with
     * 0 for unparsable text.
     */
    public VolumeFilter getMinBuyVolume(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
            return new VolumeFilter(0);
        }
        String pairOrAllValue = ConfigProperty.MIN_BUY_VOLUME.convert(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.startsWithIgnoreCase(pairOrAllValue, "TOP")) {
            return new VolumeFilter(true, NumberUtils.toInt(pairOrAllValue.toUpperCase(Locale.ROOT).replace("TOP", "")));
        }
        return new VolumeFilter(NumberUtils.toInt(pairOrAllValue));
    }

    /**
     * Mirrors getMinBuyVolume, with the prefix "LAST" in place of "TOP"; for example "last5" gives
     * VolumeFilter(true, 5).
     */
    public VolumeFilter getMaxBuyVolume(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
            return new VolumeFilter(0);
        }
        String pairOrAllValue = ConfigProperty.MAX_BUY_VOLUME.convert(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.startsWithIgnoreCase(pairOrAllValue, "LAST")) {
            return new VolumeFilter(true, NumberUtils.toInt(pairOrAllValue.toUpperCase(Locale.ROOT).replace("LAST", "")));
        }
        return new VolumeFilter(NumberUtils.toInt(pairOrAllValue));
    }

    /**
     * Decides whether a pair may trade, in priority order. A pair-only setting wins outright.
     * Otherwise any disabled-list match turns the pair off. Otherwise both the global switch and
     * an enabled-list match are needed.
     */
    public boolean tradingEnabled(String currencyPair) {
        String pairEnabledString = ConfigProperty.TRADING_ENABLED.convertPairOnly(TradingFile.PAIRS, currencyPair);
        if (pairEnabledString != null) {
            return Boolean.parseBoolean(pairEnabledString);
        }

        // Disabled lists are checked before the global switch, so a listed pair stays off even
        // when the enabled list is ALL.
        if (disabledPairs(currencyPair)) {
            return false;
        }

        boolean allEnabled = Boolean.parseBoolean(ConfigProperty.TRADING_ENABLED.convert(TradingFile.PAIRS));
        String enabledPairs = ConfigProperty.ENABLED_PAIRS.convert(TradingFile.PAIRS);
        enabledPairs = (enabledPairs == null) ? "ALL" : enabledPairs;
        // The enabled list matches on ALL (also the default when the list is unset), on an exact
        // currency or pair entry, or on a % wildcard entry.
        return allEnabled && ("ALL".equalsIgnoreCase(enabledPairs) || containsPair("enabled", enabledPairs, currencyPair) || matchesPair(enabledPairs, currencyPair));
    }

    /**
     * Global formula-capable count, truncated to an int and clamped so a negative result becomes
     * 0.
     */
    public int maxEnabledPairs() {
        String value = ConfigProperty.MAX_ENABLED_PAIRS.convert(TradingFile.PAIRS);
        return Math.max(0, (int) convertToGlobalDynamicDouble(TradingFile.PAIRS, "BUY", value, "MEP", 0, 0.0));
    }

    public String maxEnabledPairsPriority() {
        return ConfigProperty.MAX_ENABLED_PAIRS_PRIORITY.convert(TradingFile.PAIRS);
    }

    public String maxEnabledPairsFormula() {
        return ConfigProperty.MAX_ENABLED_PAIRS_FORMULA.convert(TradingFile.PAIRS);
    }

    /**
     * A missing list is treated as NONE, which containsPair reports as matching nothing. Wildcard
     * entries are still checked by matchesPair.
     */
    private boolean disabledPairs(String currencyPair) {
        String disabledPairs = ConfigProperty.DISABLED_PAIRS.convert(TradingFile.PAIRS);
        disabledPairs = (disabledPairs == null) ? "NONE" : disabledPairs;
        return (containsPair("disabled", disabledPairs, currencyPair) || matchesPair(disabledPairs, currencyPair));
    }

    /**
     * A pair counts as hidden only if it is listed (or the list is ALL) and trading is not enabled
     * for it. A missing list hides nothing, and wildcard entries are not checked here.
     */
    public boolean pairHidden(String currencyPair) {
        String pairs = ConfigProperty.HIDDEN_PAIRS.convert(TradingFile.PAIRS);
        boolean hidden = "ALL".equalsIgnoreCase(pairs) || containsPair("hidden", pairs, currencyPair);
        return hidden && !tradingEnabled(currencyPair);
    }

    /**
     * The comma list is passed to every non-global formula evaluation. An empty or missing setting
     * gives a list holding one empty string.
     */
    private List<String> debugDyns() {
        String debugDyns = ConfigProperty.DEBUG_DYNS.convert(TradingFile.PAIRS);
        debugDyns = (debugDyns == null) ? "" : debugDyns;
        return Arrays.stream(debugDyns.split(",")).map(String::trim).collect(Collectors.toList());
    }

    public boolean debugOrders() {
        return Boolean.parseBoolean(ConfigProperty.DEBUG_ORDERS.convert(TradingFile.PAIRS));
    }

    public boolean debugSignals() {
        return Boolean.parseBoolean(ConfigProperty.DEBUG_SIGNALS.convert(TradingFile.PAIRS));
    }

    public boolean signalDiagnosticsEnabled() {
        return Boolean.parseBoolean(ConfigProperty.SIGNAL_DIAGNOSTICS_ENABLED.convert(TradingFile.PAIRS));
    }

    public boolean debugEQAverageCalculator() {
        return Boolean.parseBoolean(ConfigProperty.DEBUG_EQAVERAGECALCULATOR.convert(TradingFile.PAIRS));
    }

    public boolean debugEQResetBuyTimes() {
        return Boolean.parseBoolean(ConfigProperty.DEBUG_EQRESETBUYTIMES.convert(TradingFile.PAIRS));
    }

    /**
     * Checks whether the pair's currency (from Util.getCurrency) or the whole pair, both
     * upper-cased, appears in a per-type cached map. ALL short-circuits to true for the enabled
     * and hidden types, and NONE to false for disabled. Any other type uses an empty map and gives
     * false. For example, the list "btc, ETHUSDT" gives keys BTC and ETHUSDT.
     */
    private boolean containsPair(String type, String pairs, String currencyPair) {
        if (pairs == null) {
            return false;
        }

        Map<String, String> containsMap = Collections.emptyMap();

        switch (type) {
            case "enabled":
                if (pairs.equalsIgnoreCase("ALL")) {
                    return true;
                }
                // The map is rebuilt only when the list text changes. Clearing first drops entries
                // removed from the list, and comparing ignoring case is enough because the keys
                // are upper-cased anyway.
                if (!StringUtils.equalsIgnoreCase(pairs, originalEnabledPairs)) {
                    containsEnabledMap.clear();
                    for (String s : pairs.split(",")) {
                        containsEnabledMap.put(s.trim().toUpperCase(Locale.ROOT), s);
                    }
                    originalEnabledPairs = pairs;
                }
                containsMap = containsEnabledMap;
                break;
            case "disabled":
                if (pairs.equalsIgnoreCase("NONE")) {
                    return false;
                }
                // The disabled map follows the same rebuild-on-change rule, tracked against
                // originalDisabledPairs.
                if (!StringUtils.equalsIgnoreCase(pairs, originalDisabledPairs)) {
                    containsDisabledMap.clear();
                    for (String s : pairs.split(",")) {
                        containsDisabledMap.put(s.trim().toUpperCase(Locale.ROOT), s);
                    }
                    originalDisabledPairs = pairs;
                }
                containsMap = containsDisabledMap;
                break;
            case "hidden":
                if (pairs.equalsIgnoreCase("ALL")) {
                    return true;
                }
                // The hidden map follows the same rebuild-on-change rule, tracked against
                // originalHiddenPairs.
                if (!StringUtils.equalsIgnoreCase(pairs, originalHiddenPairs)) {
                    containsHiddenMap.clear();
                    for (String s : pairs.split(",")) {
                        containsHiddenMap.put(s.trim().toUpperCase(Locale.ROOT), s);
                    }
                    originalHiddenPairs = pairs;
                }
                containsMap = containsHiddenMap;
                break;
            default:
                break;
        }
        // Both lookups use upper-case strings, matching the upper-cased keys, so the match ignores
        // case for the currency and for the full pair.
        String currency = Util.getCurrency(currencyPair).toUpperCase(Locale.ROOT);
        String pair = currencyPair.toUpperCase(Locale.ROOT);
        return containsMap.containsKey(currency) || containsMap.containsKey(pair);
    }

    /**
     * Only entries containing % act as wildcards. Each is upper-cased, trimmed and wrapped in a
     * group, with every % turned into .*. String.matches then requires the whole currency or pair
     * to match. For example, "btc%" becomes "(BTC.*)", which matches BTCUSDT but not XBTC.
     */
    private boolean matchesPair(String pairs, String currencyPair) {
        if (pairs == null) {
            return false;
        }
        return Arrays.stream(pairs.split(","))
                .filter(e -> e.contains("%"))
                .anyMatch(e -> {
                    String regex = "(" + e.toUpperCase(Locale.ROOT).trim() + ")";
                    regex = regex.replace("%", ".*");
                    String currency = Util.getCurrency(currencyPair).toUpperCase(Locale.ROOT);
                    String pair = currencyPair.toUpperCase(Locale.ROOT);
                    return currency.matches(regex) || pair.matches(regex);
                });
    }

    /**
     * For one particular exchange the result is always true. Otherwise the ticker's percent change
     * is multiplied by 100 and checked against the min and max settings after fixDouble, so 0.035
     * becomes 3.5 and is tested against a range such as 2 to 5.
     */
    public boolean checkPriceIncrease(TradingFile tradingFile, String currencyPair, Ticker ticker, int boughtTimes) {
        if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
            return true;
        }
        String minPriceIncrease = ConfigProperty.BUY_MIN_CHANGE_PERCENTAGE.convert(tradingFile, currencyPair, boughtTimes);
        String maxPriceIncrease = ConfigProperty.BUY_MAX_CHANGE_PERCENTAGE.convert(tradingFile, currencyPair, boughtTimes);

        return CalculatorUtils.isInRange(ticker.getPercentChange().multiply(BigDecimal.valueOf(100)), BigDecimalUtil.createBigDecimal(fixDouble(minPriceIncrease)), BigDecimalUtil.createBigDecimal(fixDouble(maxPriceIncrease)));
    }

    /**
     * Plain boolean per strategy letter and level; formulas are not evaluated, so they give false.
     */
    public boolean getBuyOnFirstSignal(TradingFile tradingFile, String currencyPair, String letter, int boughtTimes) {
        String buyOnFirstSignal = ConfigProperty.X_BUY_ON_FIRST_SIGNAL.convert(tradingFile, currencyPair, letter, boughtTimes);
        return Boolean.parseBoolean(buyOnFirstSignal);
    }

    /**
     * A blank setting means true; otherwise the text is read as a plain boolean.
     */
    @Deprecated
    public boolean stopBeforeComplete() {
        String value = ConfigProperty.STOP_BEFORE_COMPLETE.convert(TradingFile.DCA);
        if (StringUtils.isBlank(value)) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    public boolean stopInactivePairs() {
        String value = ConfigProperty.STOP_INACTIVE_PAIRS.convert(TradingFile.DCA);
        return Boolean.parseBoolean(value);
    }

    /**
     * Detects a sell wall. Over the first depth sell orders, each order's worth is quantity ×
     * rate. The largest worth is compared with the average of the other orders, and the method
     * returns true when that ratio × 100 exceeds the threshold. For example, worths 100, 50 and 50
     * give 100 / 50 = 2, and 200 > 150.
     */
    public boolean bigSaleInOrderBook(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String volumeODValue = ConfigProperty.SELL_WALL_ORDERBOOK_DEPTH.convert(tradingFile, currencyPair, boughtTimes);
        String volumeOTPValue = ConfigProperty.SELL_WALL_DIFF_PERCENTAGE.convert(tradingFile, currencyPair, boughtTimes);

        int volumeOrderbookDepth = NumberUtils.toInt(volumeODValue);
        double volumeOrderbookThresholdPercentage = convertToDouble(volumeOTPValue);

        // A depth or threshold that is 0 or unparsable turns the check off before the order book
        // is fetched.
        if (volumeOrderbookDepth == 0 || volumeOrderbookThresholdPercentage == 0) {
            return false;
        }

        List<OrderBookItem> sellItems = evmeRoService.getRealTimeOrderBookSellOrders(currencyPair);
        OptionalDouble highestOrderWorth = sellItems.stream().limit(volumeOrderbookDepth).mapToDouble(e -> e.getQuantity().multiply(e.getRate()).doubleValue()).max();

        // An empty order book gives no maximum and therefore false.
        if (!highestOrderWorth.isPresent()) {
            return false;
        }
        // Every order whose worth equals the highest is excluded, so ties with the maximum also
        // drop out of the average. If all orders tie, there is no average and the result is false.
        OptionalDouble averageOrderWorth = sellItems.stream().limit(volumeOrderbookDepth).filter(e -> e.getQuantity().multiply(e.getRate()).doubleValue() != highestOrderWorth.getAsDouble()).mapToDouble(e -> e.getQuantity().multiply(e.getRate()).doubleValue()).average();
        if (!averageOrderWorth.isPresent()) {
            return false;
        }

        double highestAndAverageDifferencePercentage = highestOrderWorth.getAsDouble() / averageOrderWorth.getAsDouble();

        return (highestAndAverageDifferencePercentage * 100.0) > volumeOrderbookThresholdPercentage;
    }

    /**
     * An unset setting means true; otherwise the text is read as a plain boolean.
     */
    public boolean combinePendingOrders(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.COMBINE_PENDING_ORDERS.convert(tradingFile, currencyPair);
        if (pairOrAllValue == null) {
            return true;
        }
        return Boolean.parseBoolean(pairOrAllValue);
    }

    public boolean manualSellOnlyModeEnabled(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.SELL_ONLY_MODE_ENABLED.convert(tradingFile, currencyPair);
        return Boolean.parseBoolean(pairOrAllValue);
    }

    public boolean panicSellEnabled(TradingFile tradingFile, String currencyPair) {
        String pairOrAllValue = ConfigProperty.PANIC_SELL_ENABLED.convert(tradingFile, currencyPair);
        return Boolean.parseBoolean(pairOrAllValue);
    }

    /**
     * A blank strategy becomes "DISABLED" and is upper-cased before getEnum. The label defaults to
     * the enum's name unless a non-blank label is configured.
     */
    public TradeStrategyHolder getAutoConfigGuiTrendStrategy(AppPropertiesUtil appPropertiesUtil) {
        String autoConfigStrategy = appPropertiesUtil.getAutoConfigStrategy();
        if (StringUtils.isBlank(autoConfigStrategy)) {
            autoConfigStrategy = "DISABLED";
        }

        TradeStrategy strategy = TradeStrategy.getEnum("AUTO_CONFIG", autoConfigStrategy.toUpperCase(Locale.ROOT));
        String label = strategy.name();
        if (StringUtils.isNotBlank(appPropertiesUtil.getAutoConfigStrategyLabel())) {
            label = appPropertiesUtil.getAutoConfigStrategyLabel();
        }
        return new TradeStrategyHolder(label, strategy);
    }

    /**
     * Formula-capable with type SELL; a blank setting or a non-numeric formula gives 0.0.
     */
    public double getReversalStartTrigger(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String value = ConfigProperty.REVERSAL_START_TRIGGER.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicDouble(tradingFile, currencyPair, "SELL", value, "REVERSALSTART", 2, 0.0);
    }

    /**
     * The caller's type is used both as the formula evaluation type and as part of the record key.
     * The result is forced non-positive, so 3 becomes -3.0.
     */
    public double getReversalRebuyDropTrigger(String currencyPair, String type) {
        String value = ConfigProperty.REVERSAL_REBUY_DROP_TRIGGER.convert(TradingFile.PAIRS, currencyPair);
        return Math.abs(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, type, value, "REVERSALDROPREBUY", 2, 0.0)) * -1.0;
    }

    /**
     * Reads the raw value through Util.getPairOrAllValue without fixDouble. Any non-blank text
     * that NumberUtils cannot parse counts as dynamic.
     */
    public boolean isReversalRebuyDropTriggerDynamic(TradingFile tradingFile, String currencyPair) {
        String value = Util.getPairOrAllValue(tradingFile, currencyPair, "reversal_rebuy_drop_trigger");
        return StringUtils.isNotBlank(value) && !NumberUtils.isParsable(value);
    }

    /**
     * Also forced non-positive and evaluated with the fixed type "REVERSAL"; 2 and -2 both give
     * -2.0.
     */
    public double getReversalRebuyRiseTrigger(String currencyPair) {
        String value = ConfigProperty.REVERSAL_REBUY_RISE_TRIGGER.convert(TradingFile.PAIRS, currencyPair);
        return Math.abs(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "REVERSAL", value, "REVERSALRISEREBUY", 2, 0.0)) * -1.0;
    }

    /**
     * The sign is dropped and the value rounded to the nearest integer, so 2.5 gives 3.
     */
    public int getReversalRebuyExpiration(String currencyPair) {
        String value = ConfigProperty.REVERSAL_REBUY_EXPIRATION.convert(TradingFile.PAIRS, currencyPair);
        return (int) Math.round(Math.abs(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "REVERSAL", value, "REVERSALREBUYEXPIRATION", 0, 0.0)));
    }

    public int getReversalRebuyTimeout(String currencyPair) {
        String value = ConfigProperty.REVERSAL_REBUY_TIMEOUT.convert(TradingFile.PAIRS, currencyPair);
        return (int) Math.round(Math.abs(convertToDynamicDouble(TradingFile.PAIRS, currencyPair, "REVERSAL", value, "REVERSALREBUYTIMEOUT", 0, 0.0)));
    }

    /**
     * Plain integer parse; decimals and formulas give 0.
     */
    public int buyWithinTimePeriod(TradingFile tradingFile, String currencyPair) {
        String value = ConfigProperty.BUY_WITHIN_TIME_PERIOD.convert(tradingFile, currencyPair);
        return NumberUtils.toInt(value);
    }

    public int sellWithinTimePeriod(TradingFile tradingFile, String currencyPair) {
        String value = ConfigProperty.SELL_WITHIN_TIME_PERIOD.convert(tradingFile, currencyPair);
        return NumberUtils.toInt(value);
    }

    /**
     * Uses the NaN flag, so a formula without a numeric result gives NaN, which Math.abs keeps as
     * NaN. Three decimal places are used in the recorded value.
     */
    public double trailingProfitValue(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TRAILING_PROFIT.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs(convertToDynamicDouble(tradingFile, currencyPair, "SELL", pairOrAllValue, "TRAILINGPROFIT", 3, 0.0, true));
    }

    public String trailingProfitReboundCount(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return ConfigProperty.TRAILING_PROFIT_REBOUND_COUNT.convert(tradingFile, currencyPair, boughtTimes);
    }

    /**
     * Enabled only for a positive numeric result. NaN from a non-numeric formula and 0 both
     * disable it.
     */
    public boolean trailingProfitEnabled(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        double trailingValue = trailingProfitValue(tradingFile, currencyPair, boughtTimes);
        return !Double.isNaN(trailingValue) && trailingValue > 0.0;
    }

    /**
     * A blank formula means enabled; otherwise the setting is read as a boolean literal or
     * evaluated as a boolean formula.
     */
    public boolean trailingProfitEnabledFormula(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String value = ConfigProperty.TRAILING_PROFIT_ENABLED_FORMULA.convert(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isBlank(value)) {
            return true;
        }
        return convertToDynamicBoolean(tradingFile, currencyPair, "SELL", value, "TPENBFORMULA");
    }

    /**
     * A blank setting parses to false, unlike the enabled-formula getters, which treat blank as
     * true.
     */
    public boolean trailingProfitReset(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TRAILING_PROFIT_RESET_WITH_STRATEGIES.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicBoolean(tradingFile, currencyPair, "SELL", pairOrAllValue, "TPRESET");
    }

    /**
     * The buy mirror of trailingProfitValue: the NaN flag is on, the sign is dropped and three
     * decimal places are recorded.
     */
    public double trailingBuyValue(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TRAILING_BUY.convert(tradingFile, currencyPair, boughtTimes);
        return Math.abs(convertToDynamicDouble(tradingFile, currencyPair, "BUY", pairOrAllValue, "TRAILINGBUY", 3, 0.0, true));
    }

    public String trailingBuyReboundCount(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return ConfigProperty.TRAILING_BUY_REBOUND_COUNT.convert(tradingFile, currencyPair, boughtTimes);
    }

    /**
     * Enabled only for a positive numeric result; NaN and 0 disable it.
     */
    public boolean trailingBuyEnabled(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        double trailingValue = trailingBuyValue(tradingFile, currencyPair, boughtTimes);
        return !Double.isNaN(trailingValue) && trailingValue > 0.0;
    }

    /**
     * Blank means enabled, as for trailingProfitEnabledFormula.
     */
    public boolean trailingBuyEnabledFormula(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String value = ConfigProperty.TRAILING_BUY_ENABLED_FORMULA.convert(tradingFile, currencyPair, boughtTimes);
        if (StringUtils.isBlank(value)) {
            return true;
        }
        return convertToDynamicBoolean(tradingFile, currencyPair, "BUY", value, "TBENBFORMULA");
    }

    public boolean trailingBuyReset(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        String pairOrAllValue = ConfigProperty.TRAILING_BUY_RESET_WITH_STRATEGIES.convert(tradingFile, currencyPair, boughtTimes);
        return convertToDynamicBoolean(tradingFile, currencyPair, "BUY", pairOrAllValue, "TBRESET");
    }

    /**
     * Returns the formula text unevaluated; the delay below is a plain integer with 0 for
     * unparsable text.
     */
    public String getBuyNotificationFormula(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return ConfigProperty.BUY_NOTIFICATION_FORMULA.convert(tradingFile, currencyPair, boughtTimes);
    }

    public int getBuyNotificationDelay(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return NumberUtils.toInt(ConfigProperty.BUY_NOTIFICATION_DELAY.convert(tradingFile, currencyPair, boughtTimes));
    }

    public String getSellNotificationFormula(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return ConfigProperty.SELL_NOTIFICATION_FORMULA.convert(tradingFile, currencyPair, boughtTimes);
    }

    public int getSellNotificationDelay(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        return NumberUtils.toInt(ConfigProperty.SELL_NOTIFICATION_DELAY.convert(tradingFile, currencyPair, boughtTimes));
    }

    /**
     * Returns 0.0 while tests run, in test mode, or when the buy order type is MARKET. Otherwise
     * an unset or zero setting defaults to 0.005 on leverage exchanges and 0.01 elsewhere, and the
     * sign is always dropped.
     */
    public double buySlippage(TradingFile tradingFile, String currencyPair, int boughtTimes, AppPropertiesUtil appPropertiesUtil) {
        if (EvmeRoService.isRunningTests() || EvmeRoService.isTestMode()) {
            return 0.0;
        }
        if (appPropertiesUtil.getBuyOrderTypeOrTime().equals(PTOrderTypeOrTime.MARKET)) {
            return 0.0;
        }
        String pairOrAllValue = ConfigProperty.BUY_SLIPPAGE_PERCENTAGE.convert(tradingFile, currencyPair, boughtTimes);
        double value = Math.abs(convertToDouble(pairOrAllValue, 0.0));
        if (!EvmeRoService.isTestMode()) {
            if (value == 0 && EvmeRoService.isLeverageExchange()) {
                value = 0.005;
            } else if (value == 0) {
                value = 0.01;
            }
        }
        return Math.abs(value);
    }

    public int serviceUnavailableTimeout() {
        return NumberUtils.toInt(ConfigProperty.SERVICE_UNAVAILABLE_TIMEOUT.convert(TradingFile.PAIRS));
    }

    /**
     * Unlike buySlippage, test mode still gets a slippage; only running tests or a MARKET sell
     * order type give 0.0. Zero falls back to 0.005 on leverage exchanges and 0.01 elsewhere.
     */
    public double sellSlippage(TradingFile tradingFile, String currencyPair, int boughtTimes, AppPropertiesUtil appPropertiesUtil) {
        if (EvmeRoService.isRunningTests()) {
            return 0.0;
        }
        if (appPropertiesUtil.getSellOrderTypeOrTime().equals(PTOrderTypeOrTime.MARKET)) {
            return 0.0;
        }
        String pairOrAllValue = ConfigProperty.SELL_SLIPPAGE_PERCENTAGE.convert(tradingFile, currencyPair, boughtTimes);
        double value = Math.abs(convertToDouble(pairOrAllValue, 0.0));
        if (value == 0 && EvmeRoService.isLeverageExchange()) {
            value = 0.005;
        } else if (value == 0) {
            value = 0.01;
        }
        return Math.abs(value);
    }

    /**
     * Evaluates up to 20 buy notes only to record their display entries, and returns nothing. A
     * label replaces the index in the recorded name: label "rsi" gives BUYNOTE-rsi, while an
     * unlabelled third note gives BUYNOTE3.
     */
    public void getBuyNotes(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        for (int i = 1; i <= 20; i++) {
            String noteLabel = ConfigProperty.BUY_NOTEX_LABEL.convert(tradingFile, currencyPair, i, boughtTimes);
            String indexName = i + "";
            if (StringUtils.isNotBlank(noteLabel)) {
                indexName = "-" + noteLabel;
            }

            String pairOrAllValue = ConfigProperty.BUY_NOTEX.convert(tradingFile, currencyPair, i, boughtTimes);
            if (StringUtils.isNotBlank(pairOrAllValue)) {
                // Buy notes record numeric results with eight decimal places, sell notes with
                // four. Blank notes are skipped, so no entry is recorded for them.
                convertToDynamicDoubleOrBooleanOrString(tradingFile, currencyPair, "BUY", pairOrAllValue, "BUYNOTE" + indexName, 8);
            }
        }
    }

    /**
     * The sell counterpart of getBuyNotes: up to 20 notes are evaluated with type SELL only to
     * record their display entries.
     */
    public void getSellNotes(TradingFile tradingFile, String currencyPair, int boughtTimes) {
        for (int i = 1; i <= 20; i++) {
            String noteLabel = ConfigProperty.SELL_NOTEX_LABEL.convert(tradingFile, currencyPair, i, boughtTimes);
            String indexName = i + "";
            if (StringUtils.isNotBlank(noteLabel)) {
                indexName = "-" + noteLabel;
            }

            String pairOrAllValue = ConfigProperty.SELL_NOTEX.convert(tradingFile, currencyPair, i, boughtTimes);
            if (StringUtils.isNotBlank(pairOrAllValue)) {
                convertToDynamicDoubleOrBooleanOrString(tradingFile, currencyPair, "SELL", pairOrAllValue, "SELLNOTE" + indexName, 4);
            }
        }
    }

    /**
     * A blank primary setting falls back to the EQUALIZEN_ENABLED setting for the same pair;
     * either is read as a plain boolean.
     */
    public boolean equalizeStrategyEnabled(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_ENABLED.convert(TradingFile.DCA, currencyPair);
        if (StringUtils.isBlank(value)) {
            value = ConfigProperty.EQUALIZEN_ENABLED.convert(TradingFile.DCA, currencyPair);
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * "FORCE" in any case counts as true here; equalizeStrategyResetAveragePriceForced tells it
     * apart from a plain true.
     */
    public boolean equalizeStrategyResetAveragePrice(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_RESET_AVERAGE_PRICE.convert(TradingFile.DCA, currencyPair);
        if (StringUtils.equalsIgnoreCase(value, "FORCE")) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    public boolean equalizeStrategyResetAveragePriceForced(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_RESET_AVERAGE_PRICE.convert(TradingFile.DCA, currencyPair);
        return StringUtils.equalsIgnoreCase(value, "FORCE");
    }

    public boolean equalizeStrategyResetBuyTimes(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_RESET_BUY_TIMES.convert(TradingFile.DCA, currencyPair);
        return Boolean.parseBoolean(value);
    }

    public boolean equalizeStrategyAllowPartialSell(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_ALLOW_PARTIAL_SELL.convert(TradingFile.DCA, currencyPair);
        return Boolean.parseBoolean(value);
    }

    public String equalizeStrategyType(String currencyPair) {
        return ConfigProperty.EQUALIZE_STRATEGY_TYPE.convert(TradingFile.DCA, currencyPair);
    }

    public boolean equalizeStrategyAllowOldPositions(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_ALLOW_OLD_POSITIONS.convert(TradingFile.DCA, currencyPair);
        return Boolean.parseBoolean(value);
    }

    public int equalizeStrategyStartLevel(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_START_LEVEL.convert(TradingFile.DCA, currencyPair);
        return NumberUtils.toInt(value);

    }

    /**
     * Returns the sell formula text unevaluated; the portion below is formula-capable with two
     * decimal places in the recorded value.
     */
    public String equalizeStrategySellFormula(String currencyPair) {
        return ConfigProperty.EQUALIZE_STRATEGY_SELL_FORMULA.convert(TradingFile.DCA, currencyPair);
    }

    public double equalizeStrategySellPortion(String currencyPair) {
        String value = ConfigProperty.EQUALIZE_STRATEGY_SELL_PORTION.convert(TradingFile.DCA, currencyPair);
        return convertToDynamicDouble(TradingFile.DCA, currencyPair, "SELL", value, "EQPORTION", 2, 0.0);
    }

    public boolean equalizeStrategyCheckAllLevels(String currencyPair) {
        return Boolean.parseBoolean(ConfigProperty.EQUALIZE_STRATEGY_SELL_CHECK_ALL_LEVELS.convert(TradingFile.DCA, currencyPair));
    }

    public boolean keepUnknownStopOrders() {
        String value = ConfigProperty.KEEP_UNKNOWN_STOP_ORDERS.convert(TradingFile.PAIRS);
        return Boolean.parseBoolean(value);
    }

    /**
     * Price recalculation and the equalizer together are treated as a conflict: the method returns
     * false and adds a throttled notification.
     */
    public boolean recalculateAvgPriceAfterSell(String currencyPair) {
        String value = ConfigProperty.RECALCULATE_AVERAGE_PRICE_AFTER_SELL.convert(TradingFile.DCA, currencyPair);
        boolean returnValue = Boolean.parseBoolean(value);
        if (returnValue && equalizeStrategyEnabled(currencyPair)) {
            // This uses the bot's own LogUtil, fully qualified, rather than the imported data-side
            // LogUtil used elsewhere in this class.
            if (com.evmero.bot.utils.LogUtil.cachedLog("recalcerror", "Cannot enable price recalculation and Equalizer at the same time", 1, log)) {
                EvmeRoService.addNotification("Cannot enable price recalculation and Equalizer at the same time");
            }
            return false;
        }
        return returnValue;
    }

    /**
     * Test mode, or an exchange without exchange-order support, gives false before the setting is
     * read.
     */
    public boolean trailingStopLossExchangeOrder(TradingFile tradingFile, String currencyPair) {
        if (!EvmeRoService.isTestMode() && EvmeRoService.isExchangeOrdersSupported()) {
            return Boolean.parseBoolean(ConfigProperty.TRAILING_STOP_LOSS_CREATE_EXCHANGE_ORDER.convert(tradingFile, currencyPair));
        }
        return false;
    }

    /**
     * Gated like trailingStopLossExchangeOrder: it needs live mode and exchange-order support.
     */
    public boolean stopLossExchangeOrder(TradingFile tradingFile, String currencyPair) {
        if (!EvmeRoService.isTestMode() && EvmeRoService.isExchangeOrdersSupported()) {
            return Boolean.parseBoolean(ConfigProperty.STOP_LOSS_CREATE_EXCHANGE_ORDER.convert(tradingFile, currencyPair));
        }
        return false;
    }

    /**
     * Gated in the same way: false in test mode or without exchange-order support.
     */
    public boolean takeProfitSafetyExchangeOrder(TradingFile tradingFile, String currencyPair) {
        if (!EvmeRoService.isTestMode() && EvmeRoService.isExchangeOrdersSupported()) {
            return Boolean.parseBoolean(ConfigProperty.TAKE_PROFIT_SAFETY_CREATE_EXCHANGE_ORDER.convert(tradingFile, currencyPair));
        }
        return false;
    }

    public boolean takeProfitSafetyStick(TradingFile tradingFile, String currencyPair) {
        return Boolean.parseBoolean(ConfigProperty.TAKE_PROFIT_SAFETY_STICK.convert(tradingFile, currencyPair));
    }

    public String getSomEnableFormula(TradingFile tradingFile) {
        return ConfigProperty.SOM_ENABLE_FORMULA.convert(tradingFile);
    }

    public String getSomDisableFormula(TradingFile tradingFile) {
        return ConfigProperty.SOM_DISABLE_FORMULA.convert(tradingFile);
    }

    /**
     * A missing action becomes SOM, and invalid text is logged and mapped to SOM, as in the other
     * trigger-action getters.
     */
    public SOMTriggerAction getSomEnableAction(TradingFile tradingFile) {
        String value = "";
        try {
            value = ConfigProperty.SOM_ENABLE_ACTION.convert(tradingFile);
            value = (value == null) ? "SOM" : value;
            return SOMTriggerAction.valueOf(value);
        } catch (Exception e) {
            log.info("Invalid SOM formula action {} using SOM instead ", value);
            return SOMTriggerAction.SOM;
        }
    }

    /**
     * Replaces an already recorded formula entry with one that also shows the percent. With
     * formula F, amount 50 and 5%, the text reads "FORMULA: F% -- CV: " followed by 50 rounded to
     * the given places and then " (5.00%)".
     */
    private void fixDynamicDoublePercentage(TradingFile tradingFile, String currencyPair, String type, String value, String name, int rounding, double doublePercentage, double doubleResult) {
        String key = currencyPair + tradingFile + type + name;
        // Writes only when convertToDynamicDouble recorded a formula result under the same key. A
        // plain numeric percentage has no entry, so nothing is recorded for it.
        if (StaticUtil.dynamicValuesDataMap.containsKey(key)) {
            String statsInfo = String.format(Locale.US, "FORMULA: %s%% -- CV: %s (%.2f%%)", value, Util.roundCurrency(new BigDecimal(Double.toString(doubleResult)), rounding), doublePercentage);
            StrategyDataEntity strategyData = new StrategyDataEntity();
            strategyData.setName("DYN-" + name);
            strategyData.setExtraInfo(statsInfo);
            StaticUtil.dynamicValuesDataMap.put(key, strategyData);
        }
    }

    /**
     * Routes global settings through the shared conversion with pair "ALL" and a type prefixed by
     * "GLOBAL". That prefix is what sends the formula to the global evaluator in convertToDynamic.
     */
    private double convertToGlobalDynamicDouble(TradingFile tradingFile, String type, String value, String name, int rounding, double defaultValue) {
        return convertToDynamicDouble(tradingFile, "ALL", "GLOBAL" + type, value, name, rounding, defaultValue, false);
    }

    /**
     * Shorthand for the full overload with the NaN flag off, so a non-numeric formula gives 0.0.
     */
    private double convertToDynamicDouble(TradingFile tradingFile, String currencyPair, String type, String value, String name, int rounding, double defaultValue) {
        return convertToDynamicDouble(tradingFile, currencyPair, type, value, name, rounding, defaultValue, false);
    }

    /**
     * Central numeric conversion. It clears the old record for the key and cleans the text with
     * fixDouble. Blank or numeric text is parsed with defaultValue. Anything else is evaluated as
     * a formula: a numeric result is recorded and returned, while any other result gives NaN when
     * formulaReturnNaN is set, otherwise 0.0.
     */
    private double convertToDynamicDouble(TradingFile tradingFile, String currencyPair, String type, String value, String name, int rounding, double defaultValue, boolean formulaReturnNaN) {
        // The key joins the pair, the file's string form, the type and the name; the same key is
        // used when the result is recorded and when fixDynamicDoublePercentage looks it up.
        String key = currencyPair + tradingFile + type + name;
        // Removing first means a stale formula result disappears once the setting becomes a plain
        // number or stops evaluating to a number.
        StaticUtil.dynamicValuesDataMap.remove(key);
        value = fixDouble(value);

        if (StringUtils.isBlank(value) || NumberUtils.isParsable(value)) {
            return convertToDouble(value, defaultValue);
        } else {
            ExpressionResult result = convertToDynamic(tradingFile, currencyPair, type, value, name);
            if (result.getType().equals(ExpressionResultType.DOUBLE)) {
                double doubleResult = ((Number) result.getResult()).doubleValue();
                doubleResult = DoubleUtil.fixDoubleValue(doubleResult);
                // Only the recorded display string is rounded and stripped of trailing zeros; the
                // value returned on the next line is the evaluator's unrounded number.
                createDynData(key, value, name, Util.roundCurrency(new BigDecimal(Double.toString(doubleResult)), rounding).stripTrailingZeros().toPlainString());
                return ((Number) result.getResult()).doubleValue();
            }
            if (formulaReturnNaN) {
                return Double.NaN;
            }
            return 0.0;
        }
    }

    /**
     * Boolean counterpart of convertToDynamicDouble. Blank, "true" and "false" are parsed
     * directly, and blank gives false. Other text is evaluated, and only a BOOLEAN result is
     * recorded and returned; any other result gives false. No fixDouble cleanup is applied.
     */
    private boolean convertToDynamicBoolean(TradingFile tradingFile, String currencyPair, String type, String value, String name) {
        String key = currencyPair + tradingFile + type + name;

        StaticUtil.dynamicValuesDataMap.remove(key);

        if (StringUtils.isBlank(value) || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        } else {
            ExpressionResult result = convertToDynamic(tradingFile, currencyPair, type, value, name);
            if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
                boolean booleanResult = (boolean) result.getResult();
                createDynData(key, value, name, String.valueOf(booleanResult));
                return booleanResult;
            }
            return false;
        }
    }

    /**
     * Evaluates display-only values and records whatever comes back. A NaN or infinite number is
     * recorded as 0, a boolean and a string are recorded as they are, and a NOTHING result records
     * nothing.
     */
    private void convertToDynamicDoubleOrBooleanOrString(TradingFile tradingFile, String currencyPair, String type, String value, String name, int rounding) {
        String key = currencyPair + tradingFile + type + name;

        StaticUtil.dynamicValuesDataMap.remove(key);
        value = fixDouble(value);
        ExpressionResult result = convertToDynamic(tradingFile, currencyPair, type, value, name);
        if (result.getType().equals(ExpressionResultType.DOUBLE)) {
            double doubleResult = ((Number) result.getResult()).doubleValue();
            doubleResult = (!Double.isNaN(doubleResult) && !Double.isInfinite(doubleResult)) ? doubleResult : 0.0;
            createDynData(key, value, name, Util.roundCurrency(new BigDecimal(Double.toString(doubleResult)), rounding).stripTrailingZeros().toPlainString());
        } else if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
            boolean booleanResult = (boolean) result.getResult();
            createDynData(key, value, name, String.valueOf(booleanResult));
        } else if (result.getType().equals(ExpressionResultType.STRING)) {
            String stringResult = (String) result.getResult();
            createDynData(key, value, name, stringResult);
        }
    }

    /**
     * Builds the display entry under the given key, named "DYN-" plus the setting name, with the
     * formula text and its computed value; for example "FORMULA: x -- CV: 3".
     */
    private void createDynData(String key, String value, String name, String result) {
        String statsInfo = String.format(Locale.US, "FORMULA: %s -- CV: %s", value, result);
        StrategyDataEntity strategyData = new StrategyDataEntity();
        strategyData.setName("DYN-" + name);
        strategyData.setExtraInfo(statsInfo);
        StaticUtil.dynamicValuesDataMap.put(key, strategyData);
    }

    /**
     * Starts from a NOTHING result, so blank text or a failed evaluation returns NOTHING. Each
     * conversion method then maps NOTHING to its default: 0.0, NaN, false or no record.
     */
    private ExpressionResult convertToDynamic(TradingFile tradingFile, String currencyPair, String type, String value, String name) {
        ExpressionResult result = new ExpressionResult(ExpressionResultType.NOTHING, "");
        value = fixDouble(value);
        if (StringUtils.isNotBlank(value)) {
            try {
                // A type containing GLOBAL, in any case, goes to the global evaluator, which
                // receives only the pair and the formula; all other types also pass name, file,
                // type and the debug list.
                if (StringUtils.containsIgnoreCase(type, "GLOBAL")) {
                    result = strategyCalculations.evaluateGlobalDoubleOrBooleanFormula(currencyPair, value);
                } else {
                    result = strategyCalculations.evaluateDoubleOrBooleanFormula(name, currencyPair, tradingFile, type, value, debugDyns());
                }
            } catch (Exception e) {
                // Errors stay silent until StaticUtil.totalPasses exceeds 3. After that, each
                // distinct formula text gets its own throttled log key and notification, and a
                // full stack trace is logged when the exception has no message.
                if (StaticUtil.totalPasses > 3L) {
                    String message = String.format(Locale.US, "Problem: %s -- %s", value, e.getMessage());
                    if (LogUtil.cachedErrorLog("INVALID" + value, message, 1, log)) {
                        EvmeRoService.addNotification(message);
                    }
                    if (e.getMessage() == null) {
                        log.info(ExceptionUtils.getStackTrace(e));
                    }
                }
            }
        }
        return result;
    }
}
