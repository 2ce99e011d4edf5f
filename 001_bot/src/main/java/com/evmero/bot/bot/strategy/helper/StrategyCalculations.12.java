package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.StrategyCalculationData;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.CandleType;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {

    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

    private final EvmeRoService evmeRoService;

    private static final Map<String, Pair<LocalDateTime, Double>> lastSomTriggerValue = new ConcurrentHashMap<>();

    private static final ExpressionParser parser = new SpelExpressionParser();

    /**
     * Expands tokens until the formula stops changing, so a replacement value that itself holds a
     * token is resolved on a later pass. The pass count is capped at the number of replacements
     * (at least 1), which stops self-referencing tokens such as FA -> "FA + 1" from looping
     * forever; with three replacements at most three passes run.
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

    private static String replaceFormulaTokens(String formula, Map<String, String> replacements) {
        if (StringUtils.isBlank(formula) || replacements.isEmpty()) {
            return formula;
        }

        // Keys are ordered longest first, ties broken by reversed text order, so a longer token
        // like SA10 is replaced before SA. Together with the boundary check this keeps a shorter
        // token from eating part of a longer one.
        Map<String, String> normalizedReplacements = new TreeMap<>(Comparator.comparingInt(String::length)
                .thenComparing(e -> e).reversed());
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            // Blank keys are dropped; an empty token would match at every index.
            if (StringUtils.isBlank(replacement.getKey())) {
                continue;
            }
            // Keys are upper-cased so that lower-case keys still match, because the boundary check
            // only counts A-Z, digits and underscore as identifier characters. Two keys that
            // differ only in case collapse into one entry, and the later one in iteration order
            // wins.
            normalizedReplacements.put(normalizeFormulaToken(replacement.getKey()), replacement.getValue());
        }

        for (Map.Entry<String, String> replacement : normalizedReplacements.entrySet()) {
            formula = replaceFormulaToken(formula, replacement.getKey(), replacement.getValue());
        }
        return formula;
    }

    /**
     * Runs only when formula diagnostics are enabled in the PAIRS file. It reports S, T and F
     * tokens for each strategy letter that are still in the expanded formula because no value
     * exists for them. It also lists the opposite BUY/SELL holder's strategy value keys, to show
     * whether the value sits on the other side.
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
            // Formula value keys are upper-cased before comparing, in the same way
            // replaceFormulaTokens normalizes them, so a key's case does not hide a match.
            if (containsFormulaToken(formula, formulaToken) && !containsFormulaValueKey(formulaValue, formulaToken)) {
                unresolvedTokens.add(formulaToken);
                missingFormulaValues.add(formulaToken);
            }
        }

        if (unresolvedTokens.isEmpty()) {
            return;
        }

        String currentHolderKey = currencyPair + tradingFile.name() + type;
        // Only BUY and SELL have an opposite; for any other type the holder lookup is skipped and
        // the opposite holder is logged as an empty list.
        String oppositeType = "BUY".equalsIgnoreCase(type)
                ? "SELL"
                : "SELL".equalsIgnoreCase(type) ? "BUY" : "";
        String oppositeHolderKey = StringUtils.isBlank(oppositeType)
                ? ""
                : currencyPair + tradingFile.name() + oppositeType;
        FormulaDataHolder oppositeHolder = StringUtils.isBlank(oppositeHolderKey)
                ? null
                : StaticUtil.formulaDataHolderMap.get(oppositeHolderKey);

        // The log is rate-limited per holder and original formula through LogUtil.cachedAction
        // with 60.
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

    private static boolean containsFormulaValueKey(Map<String, String> formulaValue, String formulaToken) {
        for (String key : formulaValue.keySet()) {
            if (normalizeFormulaToken(key).equals(formulaToken)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = map.keySet().stream().map(String::valueOf).collect(Collectors.toList());
        Collections.sort(keys);
        return keys;
    }

    /**
     * A match counts only when the characters on both sides are not identifier characters. For
     * example, "SA" is found in "SA+1" but not in "SAB" or "XSA".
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
            // The search moves forward by one character, so a match that overlaps a rejected one
            // is still checked.
            matchIndex = formula.indexOf(token, matchIndex + 1);
        }
        return false;
    }

    /**
     * Replaces only whole-token matches and leaves partial matches as they are. The builder is
     * created on the first real match, so the original string is returned untouched when nothing
     * matched.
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
                // Searching resumes after the replaced text in the source string. Replacement text
                // is never rescanned in this pass; nested tokens are handled by the next pass in
                // replaceFormulaTokensRepeatedly.
                searchFrom = matchEnd;
            } else {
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
     * Lower-case letters are not identifier characters here, so "SAx" still counts as containing
     * the token SA.
     */
    private static boolean isFormulaIdentifierCharacter(char c) {
        return (c >= 'A' && c <= 'Z') || Character.isDigit(c) || c == '_';
    }

    private static String normalizeFormulaToken(String token) {
        return token.toUpperCase(Locale.ROOT);
    }

    private static Map<String, Double> getStrategiesAsMap(List<StrategyDataEntity> strategyDataEntityList) {
        Map<String, Double> valuesMap = new HashMap<>(Collections.emptyMap());
        strategyDataEntityList.stream().filter(StrategyDataEntity::isStrategy).forEach(e -> {
            // The key is the part of the name before the first ':'. When two strategies share that
            // prefix, the last one in the list overwrites the earlier one.
            Double d = valuesMap.put(e.getName().split(":")[0], e.getCurrentValue());
        });
        return valuesMap;
    }

    private static Map<String, Boolean> getStrategyResultsAsMap(List<StrategyDataEntity> strategyDataEntityList) {
        Map<String, Boolean> valuesMap = new HashMap<>(Collections.emptyMap());
        strategyDataEntityList.stream().filter(StrategyDataEntity::isStrategy).forEach(e -> {
            Boolean b = valuesMap.put(e.getName().split(":")[0], e.isStrategyResult());
        });
        return valuesMap;
    }

    public static Map<String, Pair<LocalDateTime, Double>> getLastSomTriggerValue() {
        return lastSomTriggerValue;
    }

    /**
     * Returns a NOTHING result with an empty string when parsing or evaluation fails, when the
     * value type is null, or when the value is null. Callers must check the result type instead of
     * relying on an exception.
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
            // The invalid-formula notification is held back for 5 seconds after a change recorded
            // by ApiUtil.getLastModified, and until more than three passes have run. This avoids
            // alerts for formulas that are only briefly inconsistent, for example while
            // configuration is being edited.
            boolean recentlyModified = Calendar.getInstance().getTimeInMillis() - ApiUtil.getLastModified() < 5000L;
            if (!recentlyModified && StaticUtil.totalPasses > 3 && com.evmero.data.utils.LogUtil.cachedErrorLog("InvalidFormula", "Invalid formula " + expression, 1, log)) {
                EvmeRoService.addNotification(currencyPair + "- Invalid formula " + expression);
                log.error("Invalid formula: {} -- {}", currencyPair, e.getMessage());
                log.error("Invalid formula oformula: {} -- {}", currencyPair, oexpression);
            }
        }
        return new ExpressionResult(ExpressionResultType.NOTHING, "");
    }

    public boolean isOnlyClosedCandles(String strategyLabel) {
        return Util.getStrategyPropertyBoolean(TradingFile.INDICATORS, strategyLabel + "_only_closed_candles");
    }

    public boolean isHeikinAshi(String strategyLabel) {
        return getCandleType(strategyLabel).equals(CandleType.HEIKIN_ASHI);
    }

    public boolean isActualValue(String strategyLabel) {
        return "ACTUAL".equalsIgnoreCase(Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_return_value"));
    }

    /**
     * RSI-type oscillators keep the decimals passed in. SQUEEZEMOMENTUM uses 4 decimals only for
     * HISTOGRAM output. Other indicators use 8 when the configured return value is ACTUAL.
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
     * Without a slow indicator, this checks whether the fast indicator crossed upward through the
     * fixed value. With a slow indicator, it checks whether the fast line crossed above the slow
     * line between offset+1 and offset. The result is 1 when the cross happened and 0 otherwise.
     * The result is also 0 when the fast indicator properties are invalid.
     */
    public StrategyCalculationData isCrossOver(String strategyLabel, String currencyPair, Ticker ticker, double value, String uniqueCacheCode) {
        boolean indicators = evmeRoService.isIndicatorsPropertiesValid(strategyLabel, "_fast_indicator_label", "_fast_indicator");
        if(!indicators) {
            return new StrategyCalculationData(PTDoubleNum.valueOf(0));
        }
        String fastLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator_label");
        // When the fast indicator returns ACTUAL prices, the display scale follows the number of
        // decimals in the ticker's last price. For example, a last price of 0.00012345 gives a
        // scale of 8.
        boolean useRaw = Util.getStrategyProperty(TradingFile.INDICATORS, fastLabel + "_return_value", "PERCENTAGE").equalsIgnoreCase("ACTUAL");
        TradeStrategy fastIndicator = TradeStrategy.getEnum("CROSSOVER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_fast_indicator"));
        int offset = getOffset(strategyLabel);
        TradeStrategyHolder fastHolder = new TradeStrategyHolder(fastLabel, fastIndicator);
        Num fastCurrentValue = getTradeStrategyValue(fastHolder, currencyPair, ticker, offset, 0, uniqueCacheCode).getCalculatedValue();
        Num fastPrevValue = getTradeStrategyValue(fastHolder, currencyPair, ticker, offset + 1, 0, uniqueCacheCode).getCalculatedValue();
        String[] splitted = ticker.getLast().toString().split("\\.");
        if (StringUtils.isNotBlank(Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"))) {
            String slowLabel = Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator_label");
            TradeStrategy slowIndicator = TradeStrategy.getEnum("CROSSOVER", Util.getStrategyProperty(TradingFile.INDICATORS, strategyLabel + "_slow_indicator"));
            TradeStrategyHolder slowHolder = new TradeStrategyHolder(slowLabel, slowIndicator);
            Num slowCurrentValue = getTradeStrategyValue(slowHolder, currencyPair, ticker, offset, 0, uniqueCacheCode).getCalculatedValue();
            Num slowPrevValue = getTradeStrategyValue(slowHolder, currencyPair, ticker, offset + 1, 0, uniqueCacheCode).getCalculatedValue();
            // A cross needs the previous fast value to be at most the previous slow value and the
            // current fast value to be strictly above the current slow value. Touching the slow
            // line without going above it is not a cross.
            boolean returnValue = fastPrevValue.isLessThanOrEqual(slowPrevValue) && fastCurrentValue.isGreaterThan(slowCurrentValue);
            StrategyCalculationData sc = new StrategyCalculationData(returnValue ? PTDoubleNum.valueOf(1) : PTDoubleNum.valueOf(0));
            StrategyDataEntity sde1 = new StrategyDataEntity(StrategyType.BUY, "", fastHolder.getStrategy());
            StrategyDataEntity sde2 = new StrategyDataEntity(StrategyType.BUY, "", slowHolder.getStrategy());
            int decimals1 = useRaw && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde1.getDecimals();
            int decimals2 = useRaw && splitted.length > 1 ? ticker.getLast().toString().split("\\.")[1].length() : sde2.getDecimals();
            // The display values are set only when neither side is NaN, because BigDecimal.valueOf
            // throws on NaN. Rounding mode 0 is ROUND_UP.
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

}
