package com.evmero.bot.bot.strategy.helper;

import com.litesoftwares.coingecko.CoinGeckoApiClient;
import com.litesoftwares.coingecko.impl.CoinGeckoApiClientImpl;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.indicators.num.PTDoubleNum;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.ExpressionResult;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.GlobalDataHolder;
import com.evmero.bot.models.GlobalStrategyValue;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.stats.TCVHistoryData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ExpressionResultType;
import com.evmero.bot.utils.constants.SignalMode;
import com.evmero.bot.utils.constants.SignalType;
import com.evmero.bot.utils.constants.StrategyResult;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.Ticker;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class StrategyCalculations {

    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);

    private static final Map<String, Pair<LocalDateTime, Double>> lastExternalIndicatorValue = new ConcurrentHashMap<>();
    private static DecimalFormat decimalFormatter = new DecimalFormat("0.################", DecimalFormatSymbols.getInstance(Locale.US));
    private static final Pattern mathsPattern = Pattern.compile("Math.([^(]*)\\(");

    private static final Pattern ddPeakTCVPattern = Pattern.compile("(MAXDDPEAK)(\\d+)*");
    private static final Pattern ddTroughTCVPattern = Pattern.compile("(MAXDDTROUGH)(\\d+)*");
    private static final Pattern ddDateTCVPattern = Pattern.compile("(MAXDDDATE)(\\d+)*");
    private static final Pattern ddTCVPattern = Pattern.compile("(MAXDDPERCENTAGE)(\\d+)*");

    private static final Pattern levPeakPattern = Pattern.compile("(MAXLEVPEAK)(\\d+)*");
    private static final Pattern levDatePattern = Pattern.compile("(MAXLEVDATE)(\\d+)*");

    private static final Pattern eqGainPattern = Pattern.compile("(EQGAIN)(\\d+)*");

    public Num getBTCDominanceValue(){
        String key = "BTCDOMINANCE";

        // The cached pair holds an expiry time and the last value. A failed fetch also caches NaN
        // for one minute, which limits calls to CoinGecko.
        Pair<LocalDateTime, Double> lastValue = lastExternalIndicatorValue.get(key);
        // if found a cached value and it has not expired yet
        if (lastExternalIndicatorValue.get(key) != null && lastValue.getKey().isAfter(Util.getDateTime())) {
            return PTDoubleNum.valueOf(lastValue.getValue());
        } else {
            Num value = NaN.NaN;

            try {
                CoinGeckoApiClient client = new CoinGeckoApiClientImpl();

                // This makes a second CoinGecko request for the same global data.
                if(client.getGlobal().getData().getMarketCapPercentage().containsKey("btc")){
                    double marketCapPercentage =  (double) client.getGlobal().getData().getMarketCapPercentage().get("btc");
                    value = PTDoubleNum.valueOf(marketCapPercentage);
                }

            } catch (Exception e) {
                log.error("Error Fetching BTCDOMINANCE DATA {}", e.getMessage());
            }

            lastExternalIndicatorValue.put(key, new ImmutablePair<>(Util.getDateTime().plusMinutes(1), value.doubleValue()));
            return value;
        }
    }

    public TradeSignalEntity getBuySignal(String label, String currencyPair) {
        // The signal list is filtered on exchange, label, pair, type, mode, expiry and processed
        // flag. A null or "-" exchange or label matches any. Of the signals that remain, the one
        // valid longest wins, and null is returned if none remain.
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
     * The current and entry values are reset first so a rejected signal does not leave stale
     * values. A signal price of 0 or less accepts any ask; otherwise the ask must be below the
     * price.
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

        if (signal.getPrice() > 0) {
            strategyResult = ticker.getLowestAsk().doubleValue() < signal.getPrice() ? StrategyResult.TRUE : StrategyResult.FALSE;
        }

        strategyDataEntity.setCurrentValue(ticker.getLowestAsk().doubleValue());
        strategyDataEntity.setEntryValue(signal.getPrice());
        return strategyResult;
    }

    /**
     * This mirrors the buy check on the bid: a positive signal price requires the highest bid to
     * be above it.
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


    public boolean evaluateFormula(String currencyPair, TradingFile tradingFile, String type, String originalFormula) {
        ExpressionResult result = evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, type, originalFormula);

        // Any result that is not boolean, including a number, counts as false.
        if (result.getType().equals(ExpressionResultType.BOOLEAN)) {
            return (boolean) result.getResult();
        }

        return false;
    }

    public double evaluateDoubleFormula(String currencyPair, TradingFile tradingFile, String type, String originalFormula) {
        ExpressionResult result = evaluateDoubleOrBooleanFormula(currencyPair, tradingFile, type, originalFormula);

        if (result.getType().equals(ExpressionResultType.DOUBLE)) {
            // A non-double result becomes 0.
            return DoubleUtil.fixDoubleValue(((Number) result.getResult()).doubleValue());
        }

        return 0D;
    }

    public ExpressionResult evaluateGlobalDoubleOrBooleanFormula(String currencyPair, String originalFormula) {
        Map<String, String> searchList = new LinkedHashMap<>();
        Map<String, String> foundStrings = new LinkedHashMap<>();
        Map<String, String> foundMathFormula = new HashMap<>();

        originalFormula = parseMathFormula(originalFormula, foundMathFormula);
        // The formula is upper-cased only after the Math calls are pulled out into placeholders,
        // so their method names keep their case.
        originalFormula = parseGlobalFormula(originalFormula.toUpperCase(Locale.ROOT), foundMathFormula, searchList);
        parseGlobalData(originalFormula, foundStrings, searchList);

        String formula = replaceFormulaTokens(originalFormula, searchList);

        // The pipe swaps protect "||": it is parked as "//", single "|" becomes a comma, and "//"
        // turns back into "||". Any "//" already in the formula also ends up as "||".
        for (Map.Entry<String, String> entry : foundMathFormula.entrySet()) {
            formula = formula.replace(entry.getKey(), entry.getValue())
                    .replace("||", "//")
                    .replace("|", ",")
                    .replace("//", "||");
        }

        // Math calls are rewritten to the type reference form T(java.lang.Math). so the expression
        // evaluator can call static Math methods.
        formula = formula.replace("Math.", "T(java.lang.Math).");

        // A formula that asks for MAXDDDATE returns the substituted text as a String instead of
        // being evaluated, with date placeholders swapped back for their quoted dates.
        if (originalFormula.contains("MAXDDDATE")) {
            for (Map.Entry<String, String> entry : foundStrings.entrySet()) {
                formula = formula.replace(entry.getKey(), entry.getValue());
            }
            return new ExpressionResult(String.class, formula);
        }

        return evaluateDoubleOrBooleanExpression(currencyPair, formula, originalFormula);
    }

    private static String parseGlobalFormula(String originalFormula, Map<String, String> foundMathFormula, Map<String, String> searchList) {
        // Global formulas are inlined as named tokens; each one's Math calls are pulled into
        // placeholders before it is upper-cased.
        Map<String, String> formulaValue = StaticUtil.formulaStrategyValues.getOrDefault("GLOBALFORMULAS", Collections.emptyMap());
        for (Map.Entry<String, String> entrySet : formulaValue.entrySet()) {
            String value = parseMathFormula(entrySet.getValue(), foundMathFormula);
            searchList.put(entrySet.getKey(), value.toUpperCase(Locale.ROOT));
        }
        return replaceFormulaTokensRepeatedly(originalFormula, searchList);
    }

    private static void parseGlobalData(String originalFormula, Map<String, String> foundStrings, Map<String, String> searchList) {
        GlobalDataHolder globalDataHolder = StaticUtil.globalDataHolder;

        if (StringUtils.isNotBlank(originalFormula)) {
            List<Long> keys = new ArrayList<>(globalDataHolder.getTcvHistoryDataMap().keySet());

            // Drawdown and leverage tokens are filled only when TCV history exists; without it
            // they stay unreplaced in the formula.
            if (keys.size() > 0) {
                getMaxDDData("MAXDDPERCENTAGE", ddTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXDDDATE", ddDateTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXDDPEAK", ddPeakTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXDDTROUGH", ddTroughTCVPattern, originalFormula, globalDataHolder, foundStrings, searchList);

                getMaxDDData("MAXLEVDATE", levDatePattern, originalFormula, globalDataHolder, foundStrings, searchList);
                getMaxDDData("MAXLEVPEAK", levPeakPattern, originalFormula, globalDataHolder, foundStrings, searchList);
            }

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

            OffsetDateTime time = Util.getDateTime().atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(globalDataHolder.getTimeOffset()));
            // The hour comes from the offset-adjusted time but the minute from the raw UTC time,
            // so the two match only for offsets in whole hours. Example: at 13:20 local, 800
            // minutes have passed and TIMELEFTOFDAY is 640.
            long currentMinutes = time.getHour() * 60L + Util.getDateTime().getMinute();
            searchList.put("TIMELEFTOFDAY", String.valueOf(1440 - currentMinutes));

            String gkey = "ALLGLOBALVALUES";

            Map<String, GlobalStrategyValue> globalValue = StaticUtil.globalStrategyValues.getOrDefault(gkey, Collections.emptyMap());
            for (String letter : globalValue.keySet()) {
                // A global value whose number is NaN is left out of the token list only when the
                // formula names it, so the unreplaced token makes evaluation fail instead of a NaN
                // being substituted; unused NaN values are still formatted harmlessly.
                if (!globalValue.get(letter).getValue().isNaN() || !originalFormula.contains("SG" + letter)) {
                    searchList.put("SG" + letter, decimalFormatter.format(globalValue.get(letter).getValue()));
                }
            }
        }
    }

    private static String parseMathFormula(String formula, Map<String, String> foundMathFormula) {
        if (StringUtils.contains(formula, "Math.")) {
            Matcher matcher = mathsPattern.matcher(formula);
            // Indices start one above the number of entries already stored and are raised again
            // before first use, so a call never reuses a key from an earlier call on the same map.
            // Example: with 2 stored, the first new placeholder is [4].
            int mathIndex = foundMathFormula.size() + 1;
            while (matcher.find()) {
                mathIndex++;
                String text = matcher.group();
                String replaceIndex = "[" + mathIndex + "]";

                // Every occurrence of the same Math call text is replaced at once, so repeated
                // calls share one placeholder.
                formula = formula.replace(text, replaceIndex);
                // Single quotes inside the captured Math call become double quotes before the call
                // text is put back in.
                foundMathFormula.put(replaceIndex, text.replace("'", "\""));
            }
        }
        return formula;
    }

    private static void getMaxDDData(String maxDDTarget, Pattern pattern, String originalFormula,
                                     GlobalDataHolder globalDataHolder, Map<String, String> foundStrings,
                                     Map<String, String> searchList) {

        if (!StringUtils.containsIgnoreCase(originalFormula, maxDDTarget)) {
            return;
        }

        Matcher matcher = pattern.matcher(originalFormula);
        while (matcher.find()) {
            String text = matcher.group();
            int textNumber = NumberUtils.toInt(text.replace(maxDDTarget, ""));

            TCVHistoryData tcvHistoryData;
            // The newest entry is the fallback for every target when nothing falls in the window;
            // lastEntry() relies on the caller having checked that the map is not empty.
            TCVHistoryData lastHistoryData = globalDataHolder.getTcvHistoryDataMap().lastEntry().getValue();
            double lowestDD = 0;
            tcvHistoryData = lastHistoryData;

            // The number after the token is a day count; with no digits NumberUtils.toInt gives 0
            // and the window starts now, leaving only entries stamped at or after this moment.
            // Example: MAXDD7 keeps entries from the last 7 days.
            long dateTime = Util.getDateTime().minusDays(textNumber).toEpochSecond(ZoneOffset.UTC);
            for (TCVHistoryData historyData : globalDataHolder.getTcvHistoryDataMap().values()) {
                if (historyData.getDateTime() < dateTime) {
                    continue;
                }

                // Drawdown of one history entry as a percentage, capped at 0 so an entry with min
                // above max never counts. Example: max 1000, min 850 gives (850 - 1000) / 1000 *
                // 100 = -15.
                double drawdown = Math.min(0, ((historyData.getMinTCV() - historyData.getMaxTCV()) / historyData.getMaxTCV())) * 100;
                // A lowestDD of 0 means no drawdown is picked yet, so the first entry in range is
                // taken even if its own drawdown is 0.
                if (lowestDD == 0 || drawdown < lowestDD) {
                    lowestDD = drawdown;
                    tcvHistoryData = historyData;
                }
            }

            if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXDDDATE")) {
                long date = tcvHistoryData.getDateTime();
                OffsetDateTime time = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(globalDataHolder.getTimeOffset()));
                // Date strings get bracketed index placeholders so the formula can carry them
                // through token replacement and quote them back in afterwards.
                String replaceIndex = "[" + foundStrings.keySet().size() + "]";
                foundStrings.put(replaceIndex, "\"" + time.format(Util.getDateFormatter()) + "\"");
                searchList.put(text, replaceIndex);
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXDDPEAK")) {
                searchList.put(text, decimalFormatter.format(tcvHistoryData.getMaxTCV()));
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXDDTROUGH")) {
                searchList.put(text, decimalFormatter.format(tcvHistoryData.getMinTCV()));
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXLEVPEAK")) {
                searchList.put(text, decimalFormatter.format(tcvHistoryData.getAccLev()));
            } else if (StringUtils.equalsIgnoreCase(maxDDTarget, "MAXLEVDATE")) {
                long date = tcvHistoryData.getAccLevDate();
                OffsetDateTime time = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(globalDataHolder.getTimeOffset()));
                String replaceIndex = "[" + foundStrings.keySet().size() + "]";
                foundStrings.put(replaceIndex, "\"" + time.format(Util.getDateFormatter()) + "\"");
                searchList.put(text, replaceIndex);
            } else {
                // With no drawdown found in the window, the percentage falls back to the newest
                // entry's own drawdown.
                if (lowestDD == 0) {
                    lowestDD = Math.min(0, ((lastHistoryData.getMinTCV() - lastHistoryData.getMaxTCV()) / lastHistoryData.getMaxTCV())) * 100;
                }
                searchList.put(text, decimalFormatter.format(lowestDD));
            }
        } // while
    } // func

    /**
     * For EQGAIN followed by a number n, this uses the first unsold EQ order bought n times. An n
     * of 0, no digits, or no matching order gives 0.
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

            searchList.putIfAbsent(text, decimalFormatter.format(0));

        } // while
    } // func

    public ExpressionResult evaluateDoubleOrBooleanFormula(String currencyPair, TradingFile tradingFile, String type, String originalFormula) {
        return evaluateDoubleOrBooleanFormula(null, currencyPair, tradingFile, type, originalFormula, Collections.emptyList());
    }

}
