package com.evmero.bot.bot.strategy.helper;

import com.google.gson.JsonObject;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.MissedTrade;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.strategyrunner.AbstractBuyStrategyRunner;
import com.evmero.bot.strategyrunner.StrategiesLoopRunner;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StrategyRunnerHelper {

    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    private StrategyCalculations strategyCalculations;

    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private ActionService actionService;


    /**
     * This returns the currency pairs reordered by each priority entry in turn. Each sorting entry
     * moves its ranked pairs to the front, so later entries take precedence over earlier ones.
     * Explicitly named coins are placed first of all at the end.
     */
    public List<String> getPriorityList(TradingFile tradingFile, List<String> currencyPairs,
                                        List<String> tradingPairsPriorityList,
                                        AbstractBuyStrategyRunner abstractBuyStrategyRunner,
                                        StrategiesLoopRunner strategiesLoopRunner) {

        // This resets the flag on every call so it only stays on while the list contains a STRAT
        // entry.
        abstractBuyStrategyRunner.setStratBuyPriorityEnabled(false);
        Map<String, Double> valueMap = new HashMap<>();
        List<String> priorityPairs = new ArrayList<>();

        String activeMarket = EvmeRoService.getActiveMarket();
        MemoryPositionLogType memoryPositionLogType = tradingFile.equals(TradingFile.PAIRS) ? MemoryPositionLogType.PAIRS : MemoryPositionLogType.DCA;

        if(tradingPairsPriorityList.stream().anyMatch(e -> e.contains("STRAT"))) {
            abstractBuyStrategyRunner.setStratBuyPriorityEnabled(true);
        }

        // Formula values are computed once before sorting, only for pairs in the active market
        // whose own currency differs from it. All FORMULA labels write into the same value map, so
        // a pair matched by two labels keeps the last result.
        if(tradingPairsPriorityList.stream().anyMatch(e -> e.contains("FORMULA"))) {
            for (String priorityName : tradingPairsPriorityList) {
                if(!priorityName.contains("FORMULA")) {
                    continue;
                }
                String label = priorityName.replace("FORMULADESC-", "").replace("FORMULAASC-", "");

                for (String currencyPair : currencyPairs) {

                    String baseMarket = Util.getBaseCurrency(currencyPair);
                    String currency = Util.getCurrency(currencyPair);
                    if (!baseMarket.equalsIgnoreCase(activeMarket)) {
                        continue;
                    }
                    if (currency.equalsIgnoreCase(activeMarket)) {
                        continue;
                    }
                    // Values are keyed by pair plus trading file name. A pair with no entry yields
                    // null here.
                    Map<String, String> formulaValues = StaticUtil.formulaStrategyValues.get(currencyPair + tradingFile.name());

                    for (Map.Entry<String, String> formulaEntry : formulaValues.entrySet()) {
                        if(!formulaEntry.getKey().equalsIgnoreCase(label)) {
                            continue;
                        }
                        double result = strategyCalculations.evaluateDoubleFormula(currencyPair, tradingFile, "BUY", formulaEntry.getValue());
                        valueMap.put(currencyPair, result);
                    }
                }
            }
        }

        // Volume and spread entries replace the whole list with the service's sorted keys rather
        // than reordering the current list.
        for (String tradingPairsPriority : tradingPairsPriorityList) {
            switch (tradingPairsPriority.toUpperCase(Locale.ROOT)) {
                case "VOLUMEASC":
                    currencyPairs = new ArrayList<>(evmeRoService.get24hBaseVolumeSorted(false).keySet());
                    break;
                case "VOLUMEDESC":
                    currencyPairs = new ArrayList<>(evmeRoService.get24hBaseVolumeSorted(true).keySet());
                    break;
                case "SPREADASC":
                    currencyPairs = new ArrayList<>(evmeRoService.getSpreadSorted(false).keySet());
                    break;
                case "SPREADDESC":
                    currencyPairs = new ArrayList<>(evmeRoService.getSpreadSorted(true).keySet());
                    break;
                case "PROFITASC":
                    List<String> activePairs;
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getProfit)).map(PositionEntity::getCurrencyPair).collect(Collectors.toList());

                    // Pairs with open positions are removed and reinserted at the front in profit
                    // or bought-times order. All other pairs keep their relative order behind
                    // them.
                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                case "PROFITDESC":
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getProfit, Comparator.reverseOrder())).map(PositionEntity::getCurrencyPair)
                            .collect(Collectors.toList());

                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                case "BOUGHTTIMESASC":
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getBoughtTimes)).map(PositionEntity::getCurrencyPair).collect(Collectors.toList());

                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                case "BOUGHTTIMESDESC":
                    activePairs = evmeRoService.getRepositoryService().getAllMemoryPositionsByLogType(memoryPositionLogType).stream()
                            .sorted(Comparator.comparing(PositionEntity::getBoughtTimes, Comparator.reverseOrder())).map(PositionEntity::getCurrencyPair)
                            .collect(Collectors.toList());
                    currencyPairs.removeIf(activePairs::contains);
                    currencyPairs.addAll(0, activePairs);
                    break;
                default:
                    if (tradingPairsPriority.contains("STRATASC")) {
                        // Only the ascending branch upper-cases the letter. It is also the key
                        // used to look up the result map.
                        String letter = tradingPairsPriority.replace("STRATASC-", "").toUpperCase(Locale.ROOT);
                        Map<String, Map<String, Double>> priorityMap = generateStratBuyPriorityMap(letter, tradingFile,
                                abstractBuyStrategyRunner, strategiesLoopRunner);
                        Map<String, Double> currenyPairMap = priorityMap.get(letter);

                        // The ranking flag is set to false when no pair produced a value for this
                        // letter, and true otherwise.
                        abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(false);
                        if (currenyPairMap != null) {
                            abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(true);
                            Stream<Map.Entry<String, Double>> stream = currenyPairMap.entrySet().stream().sorted(Map.Entry.comparingByValue());
                            // A LinkedHashMap is used so the sorted order survives collection. The
                            // merge function never fires because keys are already unique.
                            currenyPairMap = stream
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                            LinkedHashMap::new));

                            currencyPairs.removeIf(currenyPairMap::containsKey);
                            currencyPairs.addAll(0, currenyPairMap.keySet());
                        }
                    } else if (tradingPairsPriority.contains("STRATDESC")) {
                        String letter = tradingPairsPriority.replace("STRATDESC-", "");
                        Map<String, Map<String, Double>> priorityMap = generateStratBuyPriorityMap(letter, tradingFile,
                                abstractBuyStrategyRunner, strategiesLoopRunner);
                        Map<String, Double> currenyPairMap = priorityMap.get(letter);

                        abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(false);
                        if (currenyPairMap != null) {
                            abstractBuyStrategyRunner.setBuyPriorityCanCreateRanking(true);
                            Stream<Map.Entry<String, Double>> stream = currenyPairMap.entrySet().stream()
                                    .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()));
                            currenyPairMap = stream
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                            LinkedHashMap::new));

                            currencyPairs.removeIf(currenyPairMap::containsKey);
                            currencyPairs.addAll(0, currenyPairMap.keySet());
                        }
                    } else if (tradingPairsPriority.contains("FORMULAASC")) {
                        valueMap = valueMap.entrySet()
                                .stream()
                                .sorted(Map.Entry.comparingByValue())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                        LinkedHashMap::new));

                        currencyPairs.removeIf(valueMap::containsKey);
                        currencyPairs.addAll(0, valueMap.keySet());
                    } else if (tradingPairsPriority.contains("FORMULADESC")) {
                        valueMap = valueMap.entrySet()
                                .stream()
                                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                                        LinkedHashMap::new));

                        currencyPairs.removeIf(valueMap::containsKey);
                        currencyPairs.addAll(0, valueMap.keySet());
                    } else {
                        // Any other entry is treated as a bare coin name for the active market. It
                        // only counts if that pair is already in the list.
                        String currentPair = Util.createCurrencyPair(activeMarket, tradingPairsPriority);
                        if (currencyPairs.contains(currentPair)) {
                            priorityPairs.add(currentPair);
                        }
                    }
                    break;
            }
        }
        // Named coins go to the very front, in the order they were listed, ahead of every sorted
        // group.
        if (priorityPairs.size() > 0) {
            currencyPairs.removeIf(priorityPairs::contains);
            currencyPairs.addAll(0, priorityPairs);
        }
        return currencyPairs;
    }

    /**
     * This runs the buy strategies for the given letter on each pair that was eligible in the last
     * buy pass. It returns strategy name mapped to pair mapped to value. Pairs without a ticker
     * are skipped.
     */
    private Map<String, Map<String, Double>> generateStratBuyPriorityMap(String letter, TradingFile tradingFile,
                                                                         AbstractBuyStrategyRunner abstractBuyStrategyRunner,
                                                                         StrategiesLoopRunner loopRunner) {
        Map<String, Map<String, Double>> priorityMap = new HashMap<>();

        for (String currencyPair : abstractBuyStrategyRunner.getLastBuyPriorityEligiblePairs()) {
            Map<String, Boolean> buyNowMap = new HashMap<>();
            Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
            Map<String, Double> strategyValues = new ConcurrentHashMap<>();
            List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
            Map<String, Ticker> tickers = evmeRoService.getTickers();
            Ticker ticker = tickers.get(currencyPair);
            if (ticker == null) {
                continue;
            }
            // The loop always evaluates against the PAIRS file, whatever trading file was passed
            // in. Only the collected strategy values are used from the result.
            loopRunner.buyStrategiesLoop(true, TradingFile.PAIRS, letter, "", "", 0, currencyPair, 0, ticker, null,
                    null, buyNowMap, strategyTriggers, strategyValues, Collections.emptyMap(),
                    strategyDataEntityList, repositoryService);
            for (Map.Entry<String, Double> entry : strategyValues.entrySet()) {
                // Each strategy key collects values from every pair, building the inner map across
                // iterations.
                Map<String, Double> currenyPairMap = priorityMap.getOrDefault(entry.getKey(), new HashMap<>());
                currenyPairMap.put(currencyPair, entry.getValue());
                priorityMap.put(entry.getKey(), currenyPairMap);
            }
        }
        return priorityMap;
    }

    /**
     * This imports buys and sells made on the exchange outside the bot into the history of an open
     * position. It does nothing when auto import is off or `isAnyBlocked()` returns true.
     */
    public void processManualTrades(String currencyPair, PositionEntity positionEntity) {
        if (!EvmeRoService.isAutoImportExchangeTrades() || isAnyBlocked()) {
            return;
        }

        int boughtTimes = positionEntity.getBoughtTimes();
        LocalDateTime firstBoughtDate = positionEntity.getFirstBoughtDate();
        BigDecimal leverage = positionEntity.getLeverage();
        LeverageMarginType marginType = positionEntity.isCrossMargin() ? LeverageMarginType.CROSSED : LeverageMarginType.ISOLATED;
        Long lastProcessed = EvmeRoService.getManualTradesToProcess().get(currencyPair);
        // each pair is checked at most once per minute
        if(lastProcessed != null && lastProcessed > Util.getDateTimeSeconds() - 60) {
            return;
        }

        JsonObject logData = new JsonObject();
        logData.addProperty("Checked", String.format("checking now %s -- %s", currencyPair, firstBoughtDate.toEpochSecond(ZoneOffset.UTC)));

        long newestDate = firstBoughtDate.toEpochSecond(ZoneOffset.UTC);
        

        Set<PositionHistoryEntity> positionHistoryEntitiesSells = repositoryService.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, currencyPair, 500);
        // Only sells on or after the position's first buy count toward the duplicate check; older
        // history belongs to earlier positions.
        positionHistoryEntitiesSells = positionHistoryEntitiesSells.stream().filter(e -> e.getSoldDate().isAfter(firstBoughtDate) || e.getSoldDate().isEqual(firstBoughtDate)).collect(Collectors.toSet());
        // When exactly 500 sells remain after filtering, older sells may have been left out of the
        // query. The oldest date returned becomes a lower bound, so trades before it are not
        // compared against an incomplete order-number list. Below 500 the bound is 0, which places
        // no limit.
        long oldestSaleDate = positionHistoryEntitiesSells.size() == 500 ?
                positionHistoryEntitiesSells.stream().min(Comparator.comparing(PositionHistoryEntity::getSoldDate)).map(e -> e.getSoldDate().toEpochSecond(ZoneOffset.UTC)).orElse(0L)
                : 0;
        // Order numbers already stored as sells or buys are excluded below, so a trade is never
        // logged twice across runs.
        List<String> storedOrderNumbers = positionHistoryEntitiesSells.stream().map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());

        Set<PositionHistoryEntity> positionHistoryEntitiesBuys = repositoryService.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.BUY_HISTORY, currencyPair, 500);
        positionHistoryEntitiesBuys = positionHistoryEntitiesBuys.stream().filter(e -> e.getLastBoughtDate().isAfter(firstBoughtDate) || e.getLastBoughtDate().isEqual(firstBoughtDate)).collect(Collectors.toSet());
        long oldestBuyDate = positionHistoryEntitiesBuys.size() == 500 ?
                positionHistoryEntitiesBuys.stream().min(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).map(e -> e.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC)).orElse(0L)
                : 0;
        storedOrderNumbers.addAll(positionHistoryEntitiesBuys.stream().map(PositionHistoryEntity::getLastBuyOrderNumber).collect(Collectors.toList()));
        
        // The cutoff is the latest of the first-bought date and the two history bounds. For
        // example, with a first buy at 1000 and a sell bound at 1500, only exchange trades at or
        // after 1500 are imported.
        newestDate = Math.max(newestDate, Math.max(oldestSaleDate, oldestBuyDate));

        List<TradeHistory> ordersToUse = new ArrayList<>();
        List<TradeHistory> orderResult = evmeRoService.getTrades(currencyPair, GenericOrderType.BID);
        PositionHistoryEntity initialBuy = repositoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair).stream()
                .filter(e -> e.getLastBoughtDate().isEqual(firstBoughtDate)).findFirst().orElse(null);

        BigDecimal totalAmount = BigDecimal.ZERO;

        // On a leverage exchange with no recorded initial buy, the date window is ignored; the
        // newest unstored exchange orders are taken, latest first, until their signed amount
        // reaches the open position's total amount, so the import rebuilds only what the position
        // currently holds.
        if (initialBuy == null && EvmeRoService.isLeverageExchange()) {
            orderResult = orderResult.stream().filter(e -> !storedOrderNumbers.contains(e.getOrderNumber()))
                    .sorted(Comparator.comparing(e -> e.getDate().toEpochSecond(ZoneOffset.UTC), Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            for (TradeHistory history : orderResult) {
                // The check runs before each order is added, so the order that reaches or passes
                // the position amount is still included. For example, with a position of 10 and
                // orders of 4, 4 and 4, all three are used (sum 12).
                if (totalAmount.doubleValue() >= positionEntity.getTotalAmount()) {
                    break;
                }
                BigDecimal amount = history.getAmount();
                // Sell orders reduce the running total, so a sell between buys moves the cutoff to
                // an older order.
                if (history.getType().equalsIgnoreCase("sell")) {
                    amount = amount.multiply(BigDecimal.valueOf(-1));
                }
                totalAmount = totalAmount.add(amount);

                ordersToUse.add(history);
            }
        } else {
            long finalNewestDate = newestDate;
            ordersToUse = orderResult
                            .stream()
                            .filter(e -> e.getDate().toEpochSecond(ZoneOffset.UTC) >= finalNewestDate)
                            .filter(e -> !storedOrderNumbers.contains(e.getOrderNumber()))
                            .collect(Collectors.toList());
        }

        List<MissedTrade> missedTradesList = new ArrayList<>();
        
        List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService.mergeTradeHistory(currencyPair, ordersToUse);
        // Trades are replayed oldest first, so an initial buy is logged before the buys and sells
        // that depend on it.
        cachedTradeHistoryEntities.sort(Comparator.comparing(CachedTradeHistoryEntity::getDateEpoch));


        // This holds the first-bought date, which can move when a buy opens a new position. It
        // lets the lambda below read the current value, since a plain local would have to be
        // effectively final.
        AtomicReference<LocalDateTime> fbd = new AtomicReference<>(firstBoughtDate);
        for (CachedTradeHistoryEntity tradeHistory : cachedTradeHistoryEntities) {
            if (tradeHistory.getType().equalsIgnoreCase("BUY")) {
                // This looks up the initial buy again on every buy, because an earlier iteration
                // may have just logged one. If one exists, this buy is a DCA step; if not, this
                // buy becomes the initial buy.
                initialBuy = repositoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair).stream()
                        .filter(e -> e.getLastBoughtDate().isEqual(fbd.get())).findFirst().orElse(null);
                String type = "Initial";
                if (initialBuy != null) {
                    type = "DCA";
                    boughtTimes++;
                } else {
                    // The trade time becomes the new first-bought date, and it is pushed to the
                    // hot config so the position uses the exchange time.
                    fbd.set(LocalDateTime.ofEpochSecond(tradeHistory.getDateEpoch(), 0, ZoneOffset.UTC));
                    CaseLessProperties caseLessProperties = new CaseLessProperties();
                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_fbd", Util.getCurrency(currencyPair)), String.valueOf(tradeHistory.getDateEpoch()));
                    ApiUtil.setHotConfig(caseLessProperties);
                }
                log.info("Auto import trade: {}", GsonHolder.gson().toJson(tradeHistory));

                actionService.doLogBuy(currencyPair, tradeHistory.getRate().doubleValue(), tradeHistory.getAmount().doubleValue(), type, boughtTimes,
                        Optional.of(leverage.doubleValue()), Optional.of(marginType), Optional.of(tradeHistory.getDateEpoch()), Optional.of(tradeHistory.getOrderNumber()));


                if (initialBuy != null) {
                    CaseLessProperties caseLessProperties = new CaseLessProperties();
                    // After a DCA import the bought-times count is written back to the hot config
                    // so the position stays in step with the logged buys.
                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCurrency(currencyPair)), String.valueOf(boughtTimes));
                    ApiUtil.setHotConfig(caseLessProperties);
                }
            } else if (tradeHistory.getType().equalsIgnoreCase("SELL")) {
                log.info("Auto import trade: {}", GsonHolder.gson().toJson(tradeHistory));
                // Sells are logged against the current first-bought date and the position's own
                // bought times, not the local counter increased above.
                actionService.doLogSell(currencyPair, fbd.get().toEpochSecond(ZoneOffset.UTC), positionEntity.getAvgPrice(),
                        tradeHistory.getRate().doubleValue(), tradeHistory.getAmount().doubleValue(), positionEntity.getBoughtTimes(),
                        Optional.of(leverage.doubleValue()), Optional.of(marginType), Optional.of(tradeHistory.getDateEpoch()), Optional.of(tradeHistory.getOrderNumber()));
            }

            MissedTrade missedTrade = new MissedTrade(tradeHistory);
            missedTradesList.add(missedTrade);
        }
        if (missedTradesList.size() > 0) {
            logData.add("missed", GsonHolder.gson().toJsonTree(missedTradesList));
            log.info("Data -- {}", GsonHolder.gson().toJson(logData));
        }
        // The timestamp is recorded only after a full run. Early returns leave it unchanged, so a
        // blocked or disabled pass does not start the one-minute wait.
        EvmeRoService.getManualTradesToProcess().put(currencyPair, Util.getDateTimeSeconds());
    }

    public StrategyReader getStrategyReader() {
        return strategyReader;
    }

    public StrategyCalculations getStrategyCalculations() {
        return strategyCalculations;
    }

    public void setStrategyCalculations(StrategyCalculations strategyCalculations) {
        this.strategyCalculations = strategyCalculations;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public AppPropertiesUtil getAppPropertiesUtil() {
        return appPropertiesUtil;
    }
}
