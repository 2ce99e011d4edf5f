package com.evmero.bot.bot.strategy.helper;

import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.GlobalStrategyValue;
import com.evmero.bot.models.TakeProfitSafetyData;
import com.evmero.bot.models.TrailingStoplossData;
import com.evmero.bot.models.stats.PnLData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.strategyrunner.AbstractBuyStrategyRunner;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class StrategyCalculations {
    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);
    private final EvmeRoService evmeRoService;

    private static DecimalFormat decimalFormatter = new DecimalFormat("0.################", DecimalFormatSymbols.getInstance( Locale.US ));
    private static final Pattern stringsPattern = Pattern.compile("'.*?'");

    public ExpressionResult evaluateDoubleOrBooleanFormula(String name, String currencyPair, TradingFile tradingFile, String type, String originalFormula, List<String> debugDyns) {
        Map<String, String> foundStrings = new HashMap<>();
        Map<String, String> foundMathFormula = new HashMap<>();
        Map<String, Integer> buyPriorityRankList = new HashMap<>();
        // The holder is keyed by pair + trading file + type. When there is none, the result is
        // NOTHING, never an error.
        FormulaDataHolder formulaDataHolder = StaticUtil.formulaDataHolderMap.get(currencyPair + tradingFile.name() + type);
        // A DCAENABLED formula falls back to the DCA holder when the current trading file has no
        // holder for this pair and type.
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
                // Math sub-expressions are pulled out into foundMathFormula first, so the
                // upper-casing below cannot damage them. They are restored near the end.
                formula = parseMathFormula(formula, foundMathFormula);
                formula = formula.toUpperCase(Locale.ROOT);
                // Note formulas: pull out quoted custom text
                if (StringUtils.containsIgnoreCase(name, "NOTE")) {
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

                // Missing maps fall back to empty, so a pair with no configured values or
                // variables just skips substitution.
                Map<String, String> formulaValue = StaticUtil.formulaStrategyValues.getOrDefault(currencyPair + tradingFile.name(), Collections.emptyMap());
                Map<String, String> pairsVariablesMap = StaticUtil.variableValues.getOrDefault(currencyPair + TradingFile.PAIRS.name(), Collections.emptyMap());
                Map<String, String> DCAVariablesMap = StaticUtil.variableValues.getOrDefault(currencyPair + TradingFile.DCA.name(), Collections.emptyMap());
                Map<String, String> allVariablesMap = new HashMap<>();
                pairsVariablesMap.forEach((k, v) -> allVariablesMap.put(normalizeFormulaToken(k), v));
                // Variables are merged into one map with PAIRS first, so when both files define
                // the same normalized name, the DCA value wins.
                DCAVariablesMap.forEach((k, v) -> allVariablesMap.put(normalizeFormulaToken(k), v));

                // Parse formula and do a search and replace
                for (int i = 0; i <= 1; i++) {
                    // Longest keys first, so longer tokens are replaced before their prefixes.
                    Map<String, String> searchList = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(e -> e).reversed());
                    for (Map.Entry<String, String> entrySet : formulaValue.entrySet()) {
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
                    // Repeated replacement lets a value that expands into other keys keep
                    // resolving within the same pass.
                    formula = replaceFormulaTokensRepeatedly(formula, searchList);
                    // The map is reused for built-in tokens. Clearing it keeps user values from
                    // being substituted a second time by replaceFormulaTokens.
                    searchList.clear();

                    // Boolean literals become comparisons so that boolean results come out of the
                    // same numeric evaluator.
                    searchList.put("false", "1 != 1");
                    searchList.put("FALSE", "1 != 1");
                    searchList.put("true", "1 == 1");
                    searchList.put("TRUE", "1 == 1");
                    formula = parseGlobalFormula(formula, foundMathFormula, searchList);
                    parseGlobalData(formula, foundStrings, searchList);

                    searchList.put("EQAMOUNT", (String) formulaDataHolder.getExtraData().getOrDefault("EQAMOUNT", "0"));
                    searchList.put("EQPRICE", (String) formulaDataHolder.getExtraData().getOrDefault("EQPRICE", "0"));
                    searchList.put("EQLEVEL", (String) formulaDataHolder.getExtraData().getOrDefault("EQLEVEL", "0"));
                    // EQ* values come from the holder's extra data. They default to 0, and
                    // EQISRESETAVG defaults to false.
                    searchList.put("EQISRESETAVG", (String) formulaDataHolder.getExtraData().getOrDefault("EQISRESETAVG", "1 != 1"));

                    TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(currencyPair);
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

                    int rankDefault = -1;
                    // Until more than three passes have run, unranked pairs get rank -1 instead of
                    // 0, so a formula can tell "not ranked yet" apart from rank 0.
                    if (StaticUtil.totalPasses > 3) {
                        rankDefault = 0;
                    }
                    searchList.put("MEPRANK", String.valueOf(AbstractBuyStrategyRunner.sortedMaxEnabledPairsMap.getOrDefault(currencyPair, rankDefault)));
                    searchList.put("BPRANK", String.valueOf(buyPriorityRankList.getOrDefault(currencyPair, rankDefault)));

                    BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
                    if (bracketHolder != null) {
                        searchList.put("MAXLEV", String.valueOf(bracketHolder.getMaxLeverage()));
                    } else if (containsFormulaToken(formula, "MAXLEV")) {
                        boolean invalidTestModeCredentials = evmeRoService.hasInvalidTestModePrivateApiCredentials();
                        boolean missingTestModeCredentials = EvmeRoService.isTestMode() && !evmeRoService.hasPrivateApiCredentials();
                        // With invalid test-mode credentials the formula quietly yields NOTHING,
                        // and this branch sends no notification.
                        if (invalidTestModeCredentials) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        } else {
                            String message = missingTestModeCredentials
                                    ? String.format(Locale.US, "%s - MAXLEV cannot be used in test mode without an API key and API secret. Configure both credentials to load private exchange leverage brackets.", currencyPair)
                                    : String.format(Locale.US, "%s - MAXLEV cannot be evaluated because the exchange did not provide leverage bracket data for this pair.", currencyPair);
                            // Errors are only surfaced after three passes, and cachedErrorLog
                            // rate-limits them per pair so the log is not flooded every cycle.
                            if (StaticUtil.totalPasses > 3 && com.evmero.data.utils.LogUtil.cachedErrorLog("MAXLEV-NO-BRACKET-" + currencyPair, message, 1, log)) {
                                EvmeRoService.addNotification(message);
                                log.error(message);
                            }
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                    }

                    Ticker ticker = (Ticker) evmeRoService.getTickers().get(currencyPair);
                    getEQGain(formula, formulaDataHolder, ticker, sellPosition, searchList);

                    if (statsDDEntity != null) {
                        searchList.put("PEAK", decimalFormatter.format(statsDDEntity.getHighestPerc()));
                        searchList.put("BOTTOM", decimalFormatter.format(statsDDEntity.getLowestPerc()));
                        // Drawdown is the relative fall from peak to bottom, capped at 0 so it is
                        // never positive. For example, peak 200 and bottom 150 give (150-200)/200
                        // = -0.25. A peak of 0 makes this division non-finite.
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
                        // The cost tokens are set only when a ticker exists, because the
                        // conversion factor comes from it. Otherwise they fall back to the later
                        // defaults or stay unresolved.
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
                            // The fee is a percentage of the sale value. For example, value 1000
                            // with fee 0.1 gives 1000*0.1/100 = 1. SHDIFF = value - cost - fee.
                            BigDecimal fee = value.multiply(BigDecimal.valueOf(sellHistoryPosition.getFee())).divide(BigDecimal.valueOf(100L), Util.getMc());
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

                    if (reversalPosition != null) {
                        searchList.put("RGAIN", decimalFormatter.format(reversalPosition.getReversalGainProfit()));
                        searchList.put("RDIFF", decimalFormatter.format(reversalPosition.getTotalLoss()));
                    } else {
                        searchList.put("RGAIN", "0");
                        searchList.put("RDIFF", "0");
                    }

                    if (StringUtils.containsIgnoreCase(formula, "SPNL") && pnLData != null) {
                        searchList.put("SPNL", decimalFormatter.format(pnLData.getSPNL()));
                    }

                    // FUNDINGFEE
                    if (formulaDataHolder.getExtraData().containsKey("FUNDINGFEE")) {
                        searchList.put("FUNDINGFEE", decimalFormatter.format(Double.valueOf((String) formulaDataHolder.getExtraData().getOrDefault("FUNDINGFEE", "0"))));
                    }

                    if (buyPosition != null) {
                        searchList.put("BT", buyPosition.getBoughtTimes() + "");
                        searchList.put("LEV", buyPosition.getLeverage() + "");
                        // formatPLData fills the PL tokens for the position's strategy levels. Any
                        // result other than GOOD aborts the evaluation with that result.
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

                    // This is handled after the buy position, so when both exist, the sell
                    // position's BT, LEV, AMOUNT, BPRICE and COST overwrite the buy values.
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
                        // A sell position needs ticker data for DIFF. Without it, the whole
                        // formula yields NOTHING rather than a defaulted DIFF.
                        if (ticker == null) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                        // An average price of 0 or less means no valid cost basis, so no profit
                        // can be computed and the result is NOTHING.
                        if (sellPosition.getAvgPrice() > 0) {
                            BigDecimal cost = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(sellPosition.getTotalAmount()), BigDecimal.valueOf(sellPosition.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            BigDecimal value = EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(sellPosition.getTotalAmount()), BigDecimal.valueOf(sellPosition.getAvgPrice()), BigDecimal.valueOf(sellPosition.getCurrentPrice()), BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
                            // For example, value 500 with fee 0.2 gives a fee of 1. DIFF = value -
                            // cost - 1.
                            BigDecimal fee = value.multiply(BigDecimal.valueOf(sellPosition.getFee())).divide(BigDecimal.valueOf(100L), Util.getMc());
                            searchList.put("DIFF", decimalFormatter.format(value.subtract(cost).subtract(fee).doubleValue()));
                            searchList.put("COST", decimalFormatter.format(cost.doubleValue()));
                        } else {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                    }

                    // DUSTVAL
                    if (StringUtils.containsIgnoreCase(formula, "DUSTVAL") && ticker != null) {
                        double dustVal = EvmeRoService.getDustValue(currencyPair, ticker, evmeRoService.getExchangeInfoNotional(currencyPair));
                        searchList.put("DUSTVAL", decimalFormatter.format(dustVal));
                    }
                    // DUSTAMOUNT
                    if (StringUtils.containsIgnoreCase(formula, "DUSTAMOUNT") && ticker != null) {
                        searchList.put("DUSTAMOUNT", decimalFormatter.format(ticker.getMinTradeSize()));
                    }

                    // putIfAbsent keeps any value set above and gives 0 only to tokens that no
                    // position or ticker filled in.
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
                        if (StringUtils.containsIgnoreCase(formula, "PL" + i1)) {
                            for(String l : EvmeRoService.strategyLettersReversed){
                                String letter = "" + l;
                                searchList.putIfAbsent("PL" + i1 + "S" + letter, "0");
                                searchList.putIfAbsent("PL" + i1 + "T" + letter, "0");
                            }
                            for(String l : EvmeRoService.strategyLettersReversed){
                                String letter = "" + l;
                                searchList.putIfAbsent("PL" + i1 + letter, "0");
                            }
                            searchList.putIfAbsent("PL" + i1, "0");
                        }
                    }

                    // SIBH
                    if (formula.contains("SIBH")) {
                        if (initialBuyHistoryPosition != null) {
                            Map<String, Double> historyStrategyValues = getStrategiesAsMap(initialBuyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    Double value = historyStrategyValues.getOrDefault(sKey, 0.0);
                                    // A NaN strategy value in the history is written as 0, so the
                                    // formula can still be evaluated.
                                    if (value.isNaN()) {
                                        value = 0.0;
                                    }
                                    searchList.put("SIBH" + sKey, decimalFormatter.format(value));
                                }
                            }
                        }
                        for(String l : EvmeRoService.strategyLettersReversed){
                            String letter = "" + l;
                            searchList.putIfAbsent("SIBH" + letter, "0");
                        }
                    }

                    // IBH
                    if (formula.contains("IBH")) {
                        if (initialBuyHistoryPosition != null) {
                            Map<String, Boolean> historyStrategyValues = getStrategyResultsAsMap(initialBuyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    boolean value = historyStrategyValues.getOrDefault(sKey, false);
                                    // A boolean is written as the literal true or false. A
                                    // comparison between two such literals is rejected further
                                    // down.
                                    searchList.put("IBH" + sKey, value + "");
                                }
                            }
                        }
                        for(String l : EvmeRoService.strategyLettersReversed){
                            String letter = "" + l;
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
                        for(String l : EvmeRoService.strategyLettersReversed){
                            String letter = "" + l;
                            searchList.putIfAbsent("SBH" + letter, "0");
                        }
                    }

                    // BH
                    if (formula.contains("BH")) {
                        if (buyHistoryPosition != null) {
                            Map<String, Boolean> historyStrategyValues = getStrategyResultsAsMap(buyHistoryPosition.getBuyStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    boolean value = historyStrategyValues.getOrDefault(sKey, false);
                                    searchList.put("BH" + sKey, value + "");
                                }
                            }
                        }
                        for(String l : EvmeRoService.strategyLettersReversed){
                            String letter = "" + l;
                            searchList.putIfAbsent("BH" + letter, "false");
                        }
                    }

                    // SSH
                    if (formula.contains("SSH")) {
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
                        for(String l : EvmeRoService.strategyLettersReversed){
                            String letter = "" + l;
                            searchList.putIfAbsent("SSH" + letter, "0");
                        }
                    }

                    // SH
                    if (formula.contains("SH")) {
                        if (sellHistoryPosition != null) {
                            Map<String, Boolean> historyStrategyValues = getStrategyResultsAsMap(sellHistoryPosition.getSellStrategies());
                            for(String sKey : EvmeRoService.strategyLettersReversed){
                                if(historyStrategyValues.containsKey(sKey)){
                                    boolean value = historyStrategyValues.getOrDefault(sKey, false);
                                    searchList.put("SH" + sKey, value + "");
                                }
                            }
                        }
                        for(String l : EvmeRoService.strategyLettersReversed){
                            String letter = "" + l;
                            searchList.putIfAbsent("SH" + letter, "false");
                        }
                    }

                    String gkey = currencyPair + tradingFile.name() + "GLOBAL";
                    // The global map is copied, so it can be iterated even if another thread
                    // updates the shared map.
                    Map<String, GlobalStrategyValue> globalValue = new HashMap<>(StaticUtil.globalStrategyValues.getOrDefault(gkey, Collections.emptyMap()));
                    for(String globalKey : globalValue.keySet()){
                        String letter = StringUtils.replaceIgnoreCase(globalKey, "GLOBAL_", "");
                        // A NaN value only aborts the evaluation when the formula actually uses
                        // that token. Unused NaN values are still put in, formatted as text.
                        if (globalValue.get(globalKey).getValue().isNaN() && formula.contains("SG" + letter)) {
                            return new ExpressionResult(ExpressionResultType.NOTHING, "");
                        }
                        searchList.put("SG" + letter, decimalFormatter.format(globalValue.get(globalKey).getValue()));
                    }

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
                    // Single replacement pass for built-in tokens. This runs inside the pass loop,
                    // so built-ins get substituted in both passes.
                    formula = replaceFormulaTokens(formula, searchList);
                }

                //Values Map
                Map<String, String> searchList = new LinkedHashMap<>();
                for (String c : valuesMap.keySet()) {
                    String s = String.valueOf(c);
                    searchList.put(s, valuesMap.get(c) + "");
                }
                formula = replaceFormulaTokens(formula, searchList);
                // Any tokens still left after substitution are reported here before evaluation.
                logUnresolvedFormulaTokens(currencyPair, tradingFile, type, originalFormula, formula, formulaValue, strategyValues, strategyTriggers, valuesMap);
                //Check for boolean comparison
                String toProcessFormula = StringUtils.replace(formula, " ", "");
                // Spaces are removed first, so "true == false" is also caught. Comparing two
                // booleans is refused and reported, at most as often as cachedLog allows.
                if (toProcessFormula.matches(".*(true|false)([><= ]+)(true|false).*")) {
                    if (LogUtil.cachedLog("InvalidFormulaError", "Error formula comparing boolean " + originalFormula, 1, log)) {
                        EvmeRoService.addNotification("Error formula comparing boolean " + originalFormula);
                    }
                    return new ExpressionResult(ExpressionResultType.NOTHING, "");
                }
                // put back quoted custom text
                for (Map.Entry<String, String> entry : foundStrings.entrySet()) {
                    formula = formula.replace(entry.getKey(), entry.getValue());
                }
                // put back math formulas
                for (Map.Entry<String, String> entry : foundMathFormula.entrySet()) {
                    // The pipe handling turns "||" into a temporary "//", changes each remaining
                    // "|" into a comma, then puts "||" back. So a single "|" acts as the argument
                    // separator for math calls, while "||" stays a logical OR.
                    formula = formula.replace(entry.getKey(), entry.getValue()).replace("||", "//").replace("|", ",").replace("//", "||");
                }
                // process .math formula
                formula = formula.replace("Math.", "T(java.lang.Math).");
                ExpressionResult result = evaluateDoubleOrBooleanExpression(currencyPair, formula, originalFormula);
                // Debug output only goes to names listed in debugDyns, at most once every 60 time
                // units per name and currency. A null debugDyns would throw here.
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

}
