/*
 * Turns stored and in-memory trading records into Gson JSON for display: open positions, possible
 * buys, reversal and pending positions, buy, sell and funding history, trade signals, totals and
 * cached counts. History lists page and filter through RepositoryService, which returns matching
 * IDs; the rows are then fetched, sorted here and converted one by one. Each row builder copies
 * the entity's fields, multiplies profits by leverage when auto leverage applies, and attaches buy
 * and sell strategy blocks from getStrategiesDataObject, which calls getStrategies. getStrategies
 * groups and orders the strategy entries, may append a leverage or margin label, and falls back to
 * shared default entries when nothing is left. Those default StrategyDataEntity instances are
 * fields of this component, and the same objects are placed into the strategy lists of every
 * entity that needs one.
 */
package com.evmero.bot.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.models.stats.EQData;
import com.evmero.bot.models.stats.PnLData;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionSortDirection;
import com.evmero.bot.utils.constants.PositionSortType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.SignalType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataLogService {

    private static final Logger log = LogManager.getLogger(DataLogService.class);

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    /**
     * Supplies the live tickers, the active market and exchange, and the auto-leverage switch that
     * decides whether live profits are multiplied by leverage.
     */
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private Util util;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * The next four shared entries are fallbacks for strategy lists. The two built with
     * "NOTSPECIFIED" are added straight into an entity's own empty strategy list before rendering.
     * The two built with "UNKNOWN" are used only by getStrategies when nothing survives its
     * grouping. The same instance is reused for every row, so fixFields runs on it again each time
     * it is rendered.
     */
    private StrategyDataEntity buyStrategyDataNS = new StrategyDataEntity(StrategyType.BUY, "NOTSPECIFIED", TradeStrategy.NOTSPECIFIED);
    private StrategyDataEntity sellStrategyDataNS = new StrategyDataEntity(StrategyType.SELL, "NOTSPECIFIED", TradeStrategy.NOTSPECIFIED);
    private StrategyDataEntity buyStrategyDataUN = new StrategyDataEntity(StrategyType.BUY, "UNKNOWN", TradeStrategy.UNKNOWN);
    private StrategyDataEntity sellStrategyDataUN = new StrategyDataEntity(StrategyType.SELL, "UNKNOWN", TradeStrategy.UNKNOWN);

    /**
     * Buy history needs no STATS-AS lookup, so an empty map is passed. getHistoryPosition then
     * finds nothing for every row.
     */
    public JsonArray getBuyLogJson(int page, int perPage, String searchTerm, PositionSortType sortType, PositionSortDirection sortDirection) {
        Set<PositionHistoryEntity> positionHistoryEntities = getBuyLog(page, perPage, searchTerm, sortType, sortDirection);

        return getHistoryPosition(positionHistoryEntities, Collections.emptyMap(), PositionHistoryType.BUY_HISTORY);
    }

    /**
     * The repository does the searching and paging, and returns only the IDs on the requested page
     * for the active market. The rows fetched for those IDs are sorted again here, so the page
     * follows sortType and sortDirection whatever order the fetch returns them in.
     */
    public Set<PositionHistoryEntity> getBuyLog(int page, int perPage, String searchTerm, PositionSortType sortType, PositionSortDirection sortDirection) {
        List<Integer> searchResultIDs = repositoryService.getAllPositionHistorySearchResults(PositionHistoryType.BUY_HISTORY, evmeRoService.getActiveMarket(), searchTerm, sortType, sortDirection, perPage, page);

        Stream<PositionHistoryEntity> filteredBuyStream = repositoryService.getAllPositionHistoriesByIds(searchResultIDs).stream();

        return sortPosition(sortType, sortDirection, filteredBuyStream);
    }

    public JsonArray getSellLogJson(int page, int perPage, String searchTerm, PositionSortType sortType, PositionSortDirection sortDirection) {
        Set<PositionHistoryEntity> positionHistoryEntities = getSellLog(page, perPage, searchTerm, sortType, sortDirection);

        // Keyed by position ID, so getHistoryPosition can attach a STATS-AS entry to a sold row
        // with one lookup. If two entries share a position ID, the later put wins.
        Map<Integer, StatsASEntity> statsASEntitiesMap = new ConcurrentHashMap<>();
        // Sold positions older than 30 days get no STATS-AS entry in their sell strategies.
        LocalDateTime thirtyDaysAgo = Util.getDateTime().minusDays(30);
        // The cutoff is converted to epoch seconds in UTC, the same way the dates in this class
        // are written out.
        repositoryService.getAllStatsASAfterDate(thirtyDaysAgo.toEpochSecond(ZoneOffset.UTC)).forEach(e -> statsASEntitiesMap.put(e.getPositionId(), e));

        return getHistoryPosition(positionHistoryEntities, statsASEntitiesMap, PositionHistoryType.SELL_HISTORY);
    }

    /**
     * Funding rows are rendered by getFundingPosition, not getHistoryPosition, so they carry only
     * identity, cost, sell strategies and sold date and order.
     */
    public JsonArray getFundingJson(int page, int perPage, String searchTerm, PositionSortType sortType, PositionSortDirection sortDirection) {
        Set<PositionHistoryEntity> positionHistoryEntities = getFundingData(page, perPage, searchTerm, sortType, sortDirection);

        return getFundingPosition(positionHistoryEntities);
    }

    public Set<PositionHistoryEntity> getSellLog(int page, int perPage, String searchTerm, PositionSortType sortType, PositionSortDirection sortDirection) {
        List<Integer> searchResultIDs = repositoryService.getAllPositionHistorySearchResults(PositionHistoryType.SELL_HISTORY, evmeRoService.getActiveMarket(), searchTerm, sortType, sortDirection, perPage, page);

        Stream<PositionHistoryEntity> filteredSellStream = repositoryService.getAllPositionHistoriesByIds(searchResultIDs).stream();

        return sortPosition(sortType, sortDirection, filteredSellStream);
    }

    /**
     * Same ID-then-fetch-then-sort flow as getBuyLog and getSellLog, with the FUNDING_FEE history
     * type.
     */
    public Set<PositionHistoryEntity> getFundingData(int page, int perPage, String searchTerm, PositionSortType sortType, PositionSortDirection sortDirection) {
        List<Integer> searchResultIDs = repositoryService.getAllPositionHistorySearchResults(PositionHistoryType.FUNDING_FEE, evmeRoService.getActiveMarket(), searchTerm, sortType, sortDirection, perPage, page);

        Stream<PositionHistoryEntity> filteredFundingStream = repositoryService.getAllPositionHistoriesByIds(searchResultIDs).stream();

        return sortPosition(sortType, sortDirection, filteredFundingStream);
    }

    /**
     * Only ASCENDING sorts upward. Any other direction value, including one that is neither of the
     * two, goes to descendingSort.
     */
    private Set<PositionHistoryEntity> sortPosition(PositionSortType sortType, PositionSortDirection sortDirection, Stream<PositionHistoryEntity> positionStream) {
        if (sortDirection.equals(PositionSortDirection.ASCENDING)) {
            return ascendingSort(sortType, positionStream);
        } else {
            return descendingSort(sortType, positionStream);
        }
    }

    /**
     * Collecting into a LinkedHashSet keeps the sorted order, which a plain Set would lose. Each
     * row needs a non-null value for the chosen key, because Comparator.comparing compares the
     * keys directly. NONE sorts the same way as BOUGHTDATE.
     */
    private Set<PositionHistoryEntity> ascendingSort(PositionSortType sortType, Stream<PositionHistoryEntity> positionStream) {
        switch (sortType) {
            case NONE:
            case BOUGHTDATE:
                return  positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).collect(Collectors.toCollection(LinkedHashSet::new));
            case SOLDDATE:
                return  positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getSoldDate)).collect(Collectors.toCollection(LinkedHashSet::new));
            case COIN:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getCurrencyPair)).collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFIT:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getProfit)).collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFITCURRENCY:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getProfitBTC)).collect(Collectors.toCollection(LinkedHashSet::new));
            // Sort types without a case drop to the toSet collection below, which gives no defined
            // order.
            default:
        }

        return positionStream.collect(Collectors.toSet());
    }

    /**
     * Mirrors ascendingSort with Comparator.reverseOrder on each key. For example, PROFIT rows
     * with profits 3, -1 and 7 come out as 7, 3, -1.
     */
    private Set<PositionHistoryEntity> descendingSort(PositionSortType sortType, Stream<PositionHistoryEntity> positionStream) {
        switch (sortType) {
            case NONE:
            case BOUGHTDATE:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder())).collect(Collectors.toCollection(LinkedHashSet::new));
            case SOLDDATE:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder())).collect(Collectors.toCollection(LinkedHashSet::new));
            case COIN:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getCurrencyPair, Comparator.reverseOrder())).collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFIT:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getProfit, Comparator.reverseOrder())).collect(Collectors.toCollection(LinkedHashSet::new));
            case PROFITCURRENCY:
                return positionStream.sorted(Comparator.comparing(PositionHistoryEntity::getProfitBTC, Comparator.reverseOrder())).collect(Collectors.toCollection(LinkedHashSet::new));
            default:
        }

        return positionStream.collect(Collectors.toSet());
    }

    /**
     * Lists every possible position except pairs whose name ends in "-PROCESSING". The "id" is a
     * running counter over the emitted rows only, so skipped pairs leave no gaps. Example: four
     * entities with the second one processing give ids 1, 2 and 3.
     */
    public JsonArray getPBL() {
        List<NewPossiblePositionEntity> possiblePositionEntities = repositoryService.getAllPossiblePositions();

        Map<String, Ticker> tickers = evmeRoService.getTickers();
        // Built once per call, so that addTickerMetadata can fall back to cached exchange info for
        // pairs whose ticker has no underlying type.
        Map<String, String> underlyingTypesByPair = getUnderlyingTypesByPair();

        JsonArray jsonArray = new JsonArray();
        int id = 0;

        for(NewPossiblePositionEntity possiblePositionEntity : possiblePositionEntities) {
            if (possiblePositionEntity.getCurrencyPair().endsWith("-PROCESSING")) {
                continue;
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", ++id);
            jsonObject.addProperty("logType", "PBL");
            jsonObject.addProperty("market", possiblePositionEntity.getCurrencyPair());
            jsonObject.addProperty("currency", possiblePositionEntity.getCurrency());
            jsonObject.addProperty("base", possiblePositionEntity.getBase());
            addTickerMetadata(jsonObject, tickers, underlyingTypesByPair, possiblePositionEntity.getCurrencyPair());
            jsonObject.addProperty("profit", possiblePositionEntity.getProfit());
            jsonObject.addProperty("orderbookProfit", possiblePositionEntity.getOrderbookProfit());

            // addProperty on an existing key replaces it, so these lines overwrite the raw profits
            // written just above. Example: profit 2.5 with leverage 10 is sent as 25.0.
            if (evmeRoService.isAutoLeverageCalculation()) {
                jsonObject.addProperty("profit", possiblePositionEntity.getProfit() * possiblePositionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("orderbookProfit", possiblePositionEntity.getOrderbookProfit() * possiblePositionEntity.getLeverage().doubleValue());
            }

            jsonObject.addProperty("currentPrice", DoubleUtil.fixDoublePrecision(possiblePositionEntity.getCurrentPrice(), StaticUtil.pairPrecision.get(possiblePositionEntity.getCurrencyPair())));
            jsonObject.addProperty("volume", possiblePositionEntity.getVolume());
            jsonObject.addProperty("percChange", possiblePositionEntity.getPercChange());
            jsonObject.addProperty("boughtTimes", possiblePositionEntity.getBoughtTimes());
            jsonObject.addProperty("becameDust", possiblePositionEntity.isBecameDust());

            // This writes the shared buyStrategyDataNS into the entity's own list, so the entity
            // keeps that entry after this call. Sell strategies get no default here; an empty sell
            // list ends with sellStrategyDataUN in getStrategies.
            if (possiblePositionEntity.getBuyStrategies().size() == 0) {
                possiblePositionEntity.getBuyStrategies().add(buyStrategyDataNS);
            }

            // Margin type comes from the pair's buy configuration at index 0. UNKNOWN leaves
            // crossMargin empty, so getStrategies labels the leverage entry "LEVERAGE" and not
            // CROSSED or ISOLATED.
            Optional<Boolean> crossMargin = Optional.empty();
            LeverageMarginType marginType = runnerHelper.getStrategyReader().getBuyMarginType(TradingFile.PAIRS, possiblePositionEntity.getCurrencyPair(), 0);
            if (!marginType.equals(LeverageMarginType.UNKNOWN)) {
                crossMargin = Optional.of(marginType.equals(LeverageMarginType.CROSSED));
            }
            jsonObject.add("buyStrategiesData", getStrategiesDataObject(possiblePositionEntity.getBuyStrategies(), crossMargin, possiblePositionEntity.getLeverage(), null, false, "BUY"));
            jsonObject.add("sellStrategiesData", getStrategiesDataObject(possiblePositionEntity.getSellStrategies(), crossMargin, possiblePositionEntity.getLeverage(), null, false, "SELL"));

            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Skips positions whose total amount is exactly zero. The row's logType prefers the entity's
     * own log type and otherwise uses its memory log type.
     */
    public JsonArray getPosition(MemoryPositionLogType memoryPositionLogType) {
        Set<PositionEntity> positionEntities = repositoryService.getAllMemoryPositionsByLogType(memoryPositionLogType);

        Map<String, Ticker> tickers = evmeRoService.getTickers();
        Map<String, String> underlyingTypesByPair = getUnderlyingTypesByPair();

        int id = 0;
        JsonArray jsonArray = new JsonArray();
        for (PositionEntity positionEntity : positionEntities) {
            // Only an amount of exactly 0 is skipped; tiny non-zero leftovers are still listed.
            if (positionEntity.getTotalAmount() == 0) continue;
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", ++id);
            jsonObject.addProperty("logType", positionEntity.getLogType() == null ? positionEntity.getMemoryPositionLogType().name() : positionEntity.getLogType().name());
            jsonObject.addProperty("market", positionEntity.getCurrencyPair());
            jsonObject.addProperty("currency", positionEntity.getCurrency());
            jsonObject.addProperty("base", positionEntity.getBase());
            addTickerMetadata(jsonObject, tickers, underlyingTypesByPair, positionEntity.getCurrencyPair());
            jsonObject.addProperty("orderNumber", positionEntity.getLastBuyOrderNumber());
            jsonObject.addProperty("profit", positionEntity.getProfit());
            jsonObject.addProperty("orderbookProfit", positionEntity.getOrderbookProfit());
            jsonObject.addProperty("combinedProfit", positionEntity.getCombinedProfit());
            jsonObject.addProperty("buyProfit", positionEntity.getBuyProfit());

            if (evmeRoService.isAutoLeverageCalculation()) {
                jsonObject.addProperty("profit", positionEntity.getProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("orderbookProfit", positionEntity.getOrderbookProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("combinedProfit", positionEntity.getCombinedProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("buyProfit", positionEntity.getBuyProfit() * positionEntity.getLeverage().doubleValue());
            }

            jsonObject.addProperty("currentPrice", DoubleUtil.fixDoublePrecision(positionEntity.getCurrentPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("volume", positionEntity.getVolume());
            jsonObject.addProperty("percChange", positionEntity.getPercChange());
            jsonObject.addProperty("boughtTimes", positionEntity.getBoughtTimes());
            jsonObject.addProperty("becameDust", positionEntity.isBecameDust());
            jsonObject.addProperty("sotpTimes", positionEntity.getScaleoutTimes());
            jsonObject.addProperty("sotpOriginalAmount", positionEntity.getOriginalAmount());
            jsonObject.addProperty("soslTimes", positionEntity.getSlScaleoutTimes());
            jsonObject.addProperty("soslOriginalAmount", positionEntity.getSlOriginalAmount());

            // BigDecimal.valueOf goes through the double's shortest string form, so 0.1 stays 0.1
            // and does not become its binary expansion before the cost calculation.
            BigDecimal amount = BigDecimal.valueOf(positionEntity.getTotalAmount());
            BigDecimal price = BigDecimal.valueOf(positionEntity.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(positionEntity.getAvgPrice());

            jsonObject.addProperty("avgPrice", DoubleUtil.fixDoublePrecision(avgPrice.doubleValue(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("totalAmount", amount);
            // Passing ZERO as the price argument gives the cost at the average price. The
            // currentValue call below passes the current price in that slot instead.
            jsonObject.addProperty("totalCost", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());
            jsonObject.addProperty("marginUsed", positionEntity.getMarginUsed());
            jsonObject.addProperty("currentValue", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, price, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());

            // Conversion factors are sent only when the pair has a live ticker; tickers may be
            // null, which then skips them.
            Ticker ticker = tickers == null ? null : tickers.get(positionEntity.getCurrencyPair());
            if (ticker != null) {
                jsonObject.addProperty("cf", positionEntity.getConversionFactor());
                jsonObject.addProperty("pcf", positionEntity.getPositiveConversionFactor());
                jsonObject.addProperty("ncf", positionEntity.getNegativeConversionFactor());
                jsonObject.addProperty("tpcf", ticker.getPositiveUnitConversionFactor());
                jsonObject.addProperty("tncf", ticker.getNegativeUnitConversionFactor());
            }

            if (positionEntity.getFirstBoughtDate() != null) {
                jsonObject.addProperty("firstBoughtDate", positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));

                Map<String, PnLData> pnLDataMap = appPropertiesUtil.getPnLDataMap();
                // PnL data is keyed by the pair name joined with the first-bought epoch seconds,
                // for example "ETHUSDT" and 1234 give "ETHUSDT1234". EQTotalProfit is added only
                // for a positive RPNL, so zero or negative values are left out of the row.
                PnLData pnLData = pnLDataMap.get(positionEntity.getCurrencyPair() + positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
                if (pnLData != null && pnLData.getRPNL() > 0) {
                    jsonObject.addProperty("EQTotalProfit", pnLData.getRPNL());
                }

                // A funding fee of exactly zero is not written, so clients must treat a missing
                // key as none.
                double fundingFee = appPropertiesUtil.getFundingData(positionEntity.getCurrencyPair(), positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC), 0);
                if (fundingFee != 0) {
                    jsonObject.addProperty("fundingFee", fundingFee);
                }
            }

            if (positionEntity.getLastBoughtDate() != null) {
                jsonObject.addProperty("lastBoughtDate", positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            jsonObject.addProperty("fee", positionEntity.getFee());
            jsonObject.addProperty("pricePrecision", positionEntity.getPricePrecision());

            jsonObject.addProperty("liqPrice", DoubleUtil.fixDoublePrecision(positionEntity.getLiqPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("markPrice", DoubleUtil.fixDoublePrecision(positionEntity.getMarkPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            if (positionEntity.getLeverage() != null) {
                jsonObject.addProperty("leverage", positionEntity.getLeverage().doubleValue());
            }

            // Both lists get the shared NOTSPECIFIED defaults when empty, and these are stored
            // into the entity's lists. crossMargin is always present for open positions, so a
            // display-leverage exchange shows CROSSED or ISOLATED.
            if (positionEntity.getBuyStrategies().size() == 0) {
                positionEntity.getBuyStrategies().add(buyStrategyDataNS);
            }
            if (positionEntity.getSellStrategies().size() == 0) {
                positionEntity.getSellStrategies().add(sellStrategyDataNS);
            }
            jsonObject.add("buyStrategiesData", getStrategiesDataObject(positionEntity.getBuyStrategies(), Optional.of(positionEntity.isCrossMargin()), positionEntity.getLeverage(), null, false, "BUY"));
            jsonObject.add("sellStrategiesData", getStrategiesDataObject(positionEntity.getSellStrategies(), Optional.of(positionEntity.isCrossMargin()), positionEntity.getLeverage(), null, false, "SELL"));

            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Reads the cached "exchangeInfo" entry under key "ALL". Anything that is not a List gives an
     * empty map, and so does a missing entry. Elements that are not ExchangeInfoFilter, or have a
     * blank pair or underlying type, are skipped. When a pair repeats, the first type seen is
     * kept.
     */
    private Map<String, String> getUnderlyingTypesByPair() {
        Object cachedExchangeInfo = repositoryService.getCacheByNameAndKey("exchangeInfo", "ALL");
        if (!(cachedExchangeInfo instanceof List)) {
            return Collections.emptyMap();
        }

        return ((List<?>) cachedExchangeInfo).stream()
                .filter(ExchangeInfoFilter.class::isInstance)
                .map(ExchangeInfoFilter.class::cast)
                .filter(exchangeInfoFilter -> StringUtils.isNotBlank(exchangeInfoFilter.getCurrencyPair()))
                .filter(exchangeInfoFilter -> StringUtils.isNotBlank(exchangeInfoFilter.getUnderlyingType()))
                .collect(Collectors.toMap(
                        ExchangeInfoFilter::getCurrencyPair,
                        ExchangeInfoFilter::getUnderlyingType,
                        (existing, replacement) -> existing));
    }

    /**
     * The live ticker's underlying type wins. The cached exchange-info map is used only when that
     * is blank, and the key is left out of the row when both are blank.
     */
    private void addTickerMetadata(JsonObject jsonObject, Map<String, Ticker> tickers, Map<String, String> underlyingTypesByPair, String currencyPair) {
        String underlyingType = null;
        if (tickers != null) {
            Ticker ticker = tickers.get(currencyPair);
            if (ticker != null) {
                underlyingType = ticker.getUnderlyingType();
            }
        }

        if (StringUtils.isBlank(underlyingType)) {
            underlyingType = underlyingTypesByPair.get(currencyPair);
        }

        if (StringUtils.isNotBlank(underlyingType)) {
            jsonObject.addProperty("underlyingType", underlyingType);
        }
    }

    /**
     * Only NORMAL reversal positions with a non-zero amount are listed. Unlike the other live
     * lists, "id" is the entity's own ID, not a running counter, and no strategy data is attached.
     */
    public JsonArray getReversalPositions() {
        List<ReversalPositionEntity> positionEntities = repositoryService.getAllReversalPositions().stream().filter(e -> e.getType().equals(ReversalPositionType.NORMAL)).collect(Collectors.toList());

        JsonArray jsonArray = new JsonArray();
        for (ReversalPositionEntity positionEntity : positionEntities) {
            if (positionEntity.getTotalAmount() == 0) continue;
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("logType", "REVERSAL");
            jsonObject.addProperty("id", positionEntity.getId());
            jsonObject.addProperty("market", positionEntity.getCurrencyPair());
            jsonObject.addProperty("currency", positionEntity.getCurrency());
            jsonObject.addProperty("base", positionEntity.getBase());
            jsonObject.addProperty("orderNumber", positionEntity.getSoldOrderNumber());
            jsonObject.addProperty("soldProfit", positionEntity.getSoldProfit());
            jsonObject.addProperty("currentProfit", positionEntity.getCurrentProfit());
            jsonObject.addProperty("deltaProfit", positionEntity.getDeltaProfit());
            jsonObject.addProperty("targetProfit", positionEntity.getTargetProfit());

            // The four profits are overwritten with leverage-scaled values when auto leverage is
            // on. This uses the service-wide switch, as getPosition does.
            if (evmeRoService.isAutoLeverageCalculation()) {
                jsonObject.addProperty("soldProfit", positionEntity.getSoldProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("currentProfit", positionEntity.getCurrentProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("deltaProfit", positionEntity.getDeltaProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("targetProfit", positionEntity.getTargetProfit() * positionEntity.getLeverage().doubleValue());
            }

            jsonObject.addProperty("currentPrice", DoubleUtil.fixDoublePrecision(positionEntity.getCurrentPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("targetPrice", DoubleUtil.fixDoublePrecision(positionEntity.getTargetPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("soldPrice", DoubleUtil.fixDoublePrecision(positionEntity.getSoldPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("percChange", positionEntity.getPercChange());
            jsonObject.addProperty("boughtTimes", positionEntity.getBoughtTimes());

            BigDecimal amount = BigDecimal.valueOf(positionEntity.getTotalAmount());
            BigDecimal price = BigDecimal.valueOf(positionEntity.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(positionEntity.getAvgPrice());

            jsonObject.addProperty("avgPrice", DoubleUtil.fixDoublePrecision(avgPrice.doubleValue(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("totalAmount", amount);
            jsonObject.addProperty("totalCost", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());
            jsonObject.addProperty("currentValue", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, price, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());

            if (positionEntity.getFirstBoughtDate() != null) {
                jsonObject.addProperty("firstBoughtDate", positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            if (positionEntity.getLastBoughtDate() != null) {
                jsonObject.addProperty("lastBoughtDate", positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            }
            jsonObject.addProperty("fee", positionEntity.getFee());
            jsonObject.addProperty("pricePrecision", positionEntity.getPricePrecision());
            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Every pending position is listed with no zero-amount filter and no "id" key. Both bought
     * dates come from the one pending date.
     */
    public JsonArray getPendingPosition() {
        Set<PendingPositionEntity> positionEntities = repositoryService.getAllPendingPositions();

        JsonArray jsonArray = new JsonArray();
        for (PendingPositionEntity positionEntity : positionEntities) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("logType", "PENDING");
            jsonObject.addProperty("market", positionEntity.getCurrencyPair());
            jsonObject.addProperty("currency", positionEntity.getCurrency());
            jsonObject.addProperty("base", positionEntity.getBase());
            jsonObject.addProperty("orderNumber", positionEntity.getOrderNumber());
            jsonObject.addProperty("profit", positionEntity.getProfit());
            jsonObject.addProperty("orderbookProfit", positionEntity.getOrderbookProfit());
            jsonObject.addProperty("combinedProfit", positionEntity.getCombinedProfit());
            jsonObject.addProperty("buyProfit", positionEntity.getBuyProfit());

            if (evmeRoService.isAutoLeverageCalculation()) {
                jsonObject.addProperty("profit", positionEntity.getProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("orderbookProfit", positionEntity.getOrderbookProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("combinedProfit", positionEntity.getCombinedProfit() * positionEntity.getLeverage().doubleValue());
                jsonObject.addProperty("buyProfit", positionEntity.getBuyProfit() * positionEntity.getLeverage().doubleValue());
            }

            jsonObject.addProperty("currentPrice", DoubleUtil.fixDoublePrecision(positionEntity.getCurrentPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("volume", positionEntity.getVolume());
            jsonObject.addProperty("percChange", positionEntity.getPercChange());
            jsonObject.addProperty("boughtTimes", positionEntity.getBoughtTimes());
            jsonObject.addProperty("becameDust", positionEntity.isBecameDust());

            BigDecimal amount = BigDecimal.valueOf(positionEntity.getTotalAmount());
            BigDecimal price = BigDecimal.valueOf(positionEntity.getCurrentPrice());
            BigDecimal avgPrice = BigDecimal.valueOf(positionEntity.getAvgPrice());

            jsonObject.addProperty("avgPrice", DoubleUtil.fixDoublePrecision(avgPrice.doubleValue(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("targetPrice", DoubleUtil.fixDoublePrecision(positionEntity.getTargetPrice(), StaticUtil.pairPrecision.get(positionEntity.getCurrencyPair())));
            jsonObject.addProperty("targetProfit", positionEntity.getTargetProfit());
            jsonObject.addProperty("totalAmount", amount);
            jsonObject.addProperty("totalCost", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());
            jsonObject.addProperty("currentValue", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, price, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());
            // Passing the target price in place of the current price gives the value the position
            // would have at its target, next to totalCost at the average price and currentValue at
            // the current price.
            jsonObject.addProperty("targetValue", EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), amount, avgPrice, BigDecimal.valueOf(positionEntity.getTargetPrice()), BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue());

            jsonObject.addProperty("firstBoughtDate", positionEntity.getDate().toEpochSecond(ZoneOffset.UTC));
            jsonObject.addProperty("lastBoughtDate", positionEntity.getDate().toEpochSecond(ZoneOffset.UTC));
            jsonObject.addProperty("fee", positionEntity.getFee());
            jsonObject.addProperty("pricePrecision", positionEntity.getPricePrecision());

            // An empty buy list and no STATS-AS entry leave getStrategies with nothing, so the buy
            // block always ends up as buyStrategyDataUN. crossMargin is empty, so any leverage
            // label reads "LEVERAGE".
            jsonObject.add("buyStrategiesData", getStrategiesDataObject(Collections.emptyList(), Optional.empty(), positionEntity.getLeverage(), null, false, "BUY"));
            jsonObject.add("sellStrategiesData", getStrategiesDataObject(positionEntity.getSellStrategies(), Optional.empty(), positionEntity.getLeverage(), null, false, "SELL"));

            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Shared by buy and sell history. Sell-only fields are added only for SELL_HISTORY. Unlike the
     * live lists, each row's own auto-leverage flag decides whether profits are multiplied, so
     * rows keep the setting they were recorded with.
     */
    public JsonArray getHistoryPosition(Set<PositionHistoryEntity> positionHistoryEntities, Map<Integer, StatsASEntity> statsASEntitiesMap, PositionHistoryType positionHistoryType) {
        JsonArray jsonArray = new JsonArray();
        for (PositionHistoryEntity positionHistoryEntity : positionHistoryEntities) {
            Ticker ticker = evmeRoService.getTickers().get(positionHistoryEntity.getCurrencyPair());
            // On a forex exchange, a row whose conversion factor is exactly 1.0 takes its positive
            // and negative factors from the live ticker. This changes the entity object passed in.
            if (EvmeRoService.isForexExchange() && ticker != null && positionHistoryEntity.getConversionFactor().doubleValue() == 1.0) {
                positionHistoryEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
                positionHistoryEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", positionHistoryEntity.getId());
            jsonObject.addProperty("logType", positionHistoryEntity.getHistoryType().name());
            jsonObject.addProperty("market", positionHistoryEntity.getCurrencyPair());
            jsonObject.addProperty("currency", positionHistoryEntity.getCurrency());
            jsonObject.addProperty("base", positionHistoryEntity.getBase());
            jsonObject.addProperty("orderNumber", positionHistoryEntity.getLastBuyOrderNumber());
            jsonObject.addProperty("type", positionHistoryEntity.getType());
            // fixDoubleValue is applied to the raw profits and again to the leverage-scaled ones
            // below, which replace these keys.
            jsonObject.addProperty("profit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getProfit()));
            jsonObject.addProperty("orderbookProfit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getOrderbookProfit()));
            jsonObject.addProperty("combinedProfit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getCombinedProfit()));
            jsonObject.addProperty("buyProfit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getBuyProfit()));
            if (positionHistoryEntity.getAutoLeverage()) {
                jsonObject.addProperty("profit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getProfit() * positionHistoryEntity.getLeverage().doubleValue()));
                jsonObject.addProperty("orderbookProfit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getOrderbookProfit() * positionHistoryEntity.getLeverage().doubleValue()));
                jsonObject.addProperty("combinedProfit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getCombinedProfit() * positionHistoryEntity.getLeverage().doubleValue()));
                jsonObject.addProperty("buyProfit", DoubleUtil.fixDoubleValue(positionHistoryEntity.getBuyProfit() * positionHistoryEntity.getLeverage().doubleValue()));
            }
            jsonObject.addProperty("profitCurrency", positionHistoryEntity.getProfitBTC());
            jsonObject.addProperty("currentPrice", DoubleUtil.fixDoublePrecision(positionHistoryEntity.getCurrentPrice(), StaticUtil.pairPrecision.get(positionHistoryEntity.getCurrencyPair())));
            jsonObject.addProperty("volume", positionHistoryEntity.getVolume());
            jsonObject.addProperty("percChange", positionHistoryEntity.getPercChange());
            jsonObject.addProperty("boughtTimes", positionHistoryEntity.getBoughtTimes());
            jsonObject.addProperty("becameDust", positionHistoryEntity.isBecameDust());
            jsonObject.addProperty("avgPrice", DoubleUtil.fixDoublePrecision(positionHistoryEntity.getAvgPrice(), StaticUtil.pairPrecision.get(positionHistoryEntity.getCurrencyPair())));
            jsonObject.addProperty("totalAmount", positionHistoryEntity.getTotalAmount());
            jsonObject.addProperty("totalCost", positionHistoryEntity.getTotalCost());
            jsonObject.addProperty("firstBoughtDate", positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
            jsonObject.addProperty("lastBoughtDate", positionHistoryEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
            jsonObject.addProperty("fee", positionHistoryEntity.getFee());
            jsonObject.addProperty("pricePrecision", positionHistoryEntity.getPricePrecision());

            if (positionHistoryEntity.getLeverage() != null && EvmeRoService.isLeverageExchange()) {
                jsonObject.addProperty("leverage", positionHistoryEntity.getLeverage().doubleValue());
            }

            // Rows of type "Initial" (any case) get an empty crossMargin, so their leverage entry
            // reads "LEVERAGE" and not CROSSED or ISOLATED. The STATS-AS lookup only has entries
            // for the sell log and goes only to the sell block.
            Optional<Boolean> crossMargin = Optional.of(positionHistoryEntity.isCrossMargin());
            StatsASEntity statsASEntity = statsASEntitiesMap.get(positionHistoryEntity.getId());
            if (StringUtils.equalsIgnoreCase(positionHistoryEntity.getType(), "Initial")) {
                crossMargin = Optional.empty();
            }
            jsonObject.add("buyStrategiesData", getStrategiesDataObject(positionHistoryEntity.getBuyStrategies(), crossMargin, positionHistoryEntity.getLeverage(), null, true, "BUY"));
            jsonObject.add("sellStrategiesData", getStrategiesDataObject(positionHistoryEntity.getSellStrategies(), crossMargin, positionHistoryEntity.getLeverage(), statsASEntity, true, "SELL"));

            if (positionHistoryType.equals(PositionHistoryType.SELL_HISTORY)) {
                // The sold amount is rounded half-up to nine decimals, then trailing zeros are
                // stripped and the result printed without exponent. Example: 2.0000000004 becomes
                // 2.000000000 and then "2"; 1.5 stays "1.5".
                jsonObject.addProperty("soldAmount", BigDecimal.valueOf(positionHistoryEntity.getSoldAmount()).setScale(9, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                jsonObject.addProperty("soldDate", positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC));
                jsonObject.addProperty("soldOrderNumber", positionHistoryEntity.getSoldOrderNumber());
                if (StringUtils.isNotBlank(positionHistoryEntity.getEqOrder())) {
                    jsonObject.addProperty("EQOrderNumber", positionHistoryEntity.getEqOrder());
                }
                // For these exchanges, totalCost is recomputed from the sold amount, the average
                // price and the short flag, replacing the stored total cost written above.
                if (evmeRoService.getActiveExchange().equals(Exchanges.BITMEX) || evmeRoService.getActiveExchange().equals(Exchanges.BYBIT)
                        || evmeRoService.getActiveExchange().equals(Exchanges.OANDA) || evmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES)
                        || evmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
                    BigDecimal amount = BigDecimal.valueOf(positionHistoryEntity.getSoldAmount());
                    BigDecimal avgPrice = BigDecimal.valueOf(positionHistoryEntity.getAvgPrice());

                    jsonObject.addProperty("totalCost", EvmeRoService.calculateCostPrice(positionHistoryEntity.getCurrencyPair(), amount, avgPrice, BigDecimal.ZERO, BigDecimal.ZERO, positionHistoryEntity.getShorting(), positionHistoryEntity.getConversionFactor()).doubleValue());
                }
                jsonObject.addProperty("soldValue", positionHistoryEntity.getSoldValue());

                // EQ figures are shown when average-price reset is off for the pair. They are also
                // shown when the position was first bought before the reset's activation value,
                // compared in epoch seconds.
                boolean displayEQData = !runnerHelper.getStrategyReader().equalizeStrategyResetAveragePrice(positionHistoryEntity.getCurrencyPair())
                        || positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) < appPropertiesUtil.getEQResetAverageActivatedValue(positionHistoryEntity.getCurrencyPair(), runnerHelper.getStrategyReader());

                if (StringUtils.isNotBlank(positionHistoryEntity.getEqOrder()) && displayEQData) {
                    Map<String, EQData> eqDataMap = appPropertiesUtil.getEqDataMap();
                    // EQ data is keyed by the sold order number joined with the EQ order number.
                    // EQEnabled is written only when a match exists; it is never written as false.
                    EQData eqData = eqDataMap.get(positionHistoryEntity.getSoldOrderNumber() + positionHistoryEntity.getEqOrder());
                    if (eqData != null) {
                        jsonObject.addProperty("EQEnabled", true);
                        jsonObject.addProperty("EQProfit", eqData.getEqProfit());
                        jsonObject.addProperty("EQProfitCurrency", eqData.getEqProfitCurrency());
                    }
                }
            }

            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Funding rows carry no buy strategies and pass no STATS-AS entry. They get the same forex
     * conversion-factor adjustment as getHistoryPosition.
     */
    public JsonArray getFundingPosition(Set<PositionHistoryEntity> positionHistoryEntities) {
        JsonArray jsonArray = new JsonArray();
        for (PositionHistoryEntity positionHistoryEntity : positionHistoryEntities) {
            Ticker ticker = evmeRoService.getTickers().get(positionHistoryEntity.getCurrencyPair());
            if (EvmeRoService.isForexExchange() && ticker != null && positionHistoryEntity.getConversionFactor().doubleValue() == 1.0) {
                positionHistoryEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
                positionHistoryEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", positionHistoryEntity.getId());
            jsonObject.addProperty("logType", positionHistoryEntity.getHistoryType().name());
            jsonObject.addProperty("market", positionHistoryEntity.getCurrencyPair());
            jsonObject.addProperty("currency", positionHistoryEntity.getCurrency());
            jsonObject.addProperty("base", positionHistoryEntity.getBase());
            jsonObject.addProperty("totalCost", positionHistoryEntity.getTotalCost());

            Optional<Boolean> crossMargin = Optional.of(positionHistoryEntity.isCrossMargin());
            jsonObject.add("sellStrategiesData", getStrategiesDataObject(positionHistoryEntity.getSellStrategies(), crossMargin, positionHistoryEntity.getLeverage(), null, true, "SELL"));

            jsonObject.addProperty("soldDate", positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC));
            jsonObject.addProperty("soldOrderNumber", positionHistoryEntity.getSoldOrderNumber());

            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * The four totals count flags over the list as given, before any grouping or default entries.
     * Only "BUY" and "SELL" (any case) add a "data" array; any other type gives just the counts.
     * Only the SELL path passes the STATS-AS entry on.
     */
    private JsonObject getStrategiesDataObject(List<StrategyDataEntity> strategyDataEntities, Optional<Boolean> crossMargin, BigDecimal leverage, StatsASEntity statsASEntity, boolean hidenoneStats, String type) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("totalStrategies", strategyDataEntities.stream().filter(StrategyDataEntity::isStrategy).count());
        jsonObject.addProperty("totalTrue", strategyDataEntities.stream().filter(StrategyDataEntity::isStrategyResult).count());
        jsonObject.addProperty("totalTrailing", strategyDataEntities.stream().filter(StrategyDataEntity::isTrailing).count());
        jsonObject.addProperty("totalErrors", strategyDataEntities.stream().filter(StrategyDataEntity::isError).count());

        if(type.equalsIgnoreCase("BUY")) {
            jsonObject.add("data", getStrategies(strategyDataEntities, null, crossMargin, leverage, "BUY"));
        } else if (type.equalsIgnoreCase("SELL")) {
            jsonObject.add("data", getStrategies(strategyDataEntities, statsASEntity, crossMargin, leverage, "SELL"));
        }

        return jsonObject;
    }

    /**
     * Builds one ordered array in this order: active-config entries, main entries, plain entries
     * and any leverage label, stats, notes, note labels, and errors. Null entries and entries with
     * a null name are dropped from every group except the main and error groups, which only drop
     * nulls.
     */
    private JsonArray getStrategies(List<StrategyDataEntity> strategyDataEntities, StatsASEntity statsASEntity, Optional<Boolean> crossMargin, BigDecimal leverage, String type) {
        JsonArray jsonArray = new JsonArray();
        List<StrategyDataEntity> mainStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(StrategyDataEntity::isMainStrategy).collect(Collectors.toList());
        List<StrategyDataEntity> errorStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(StrategyDataEntity::isError).collect(Collectors.toList());
        // Plain entries are the ones with none of the STATS-, DYN- or ACTIVE-CONFIG prefixes, and
        // that are neither errors nor main strategies.
        List<StrategyDataEntity> newStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                .filter(e -> !e.getName().startsWith("STATS-")).filter(e -> !e.getName().startsWith("DYN-")).filter(e -> !e.getName().startsWith("ACTIVE-CONFIG")).filter(e -> !e.isError()).filter(e -> !e.isMainStrategy())
                .collect(Collectors.toList());
        List<StrategyDataEntity> activeConfigStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                .filter(e -> e.getName().startsWith("ACTIVE-CONFIG")).filter(e -> !e.isMainStrategy())
                .collect(Collectors.toList());
        // Stats take every STATS- name and the DYN- names without NOTE, but not an existing
        // "STATS-AS" or errors. Equal names have equal lengths, so the three-step comparator
        // amounts to plain name order: "DYN-X" comes before "STATS-A".
        List<StrategyDataEntity> statsStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                .filter(e -> e.getName().startsWith("STATS-") || (e.getName().startsWith("DYN-") && !e.getName().contains("NOTE")))
                .filter(e -> !e.getName().equals("STATS-AS")).filter(e -> !e.isError())
                .sorted(Comparator.comparing(StrategyDataEntity::getName).thenComparingInt(p -> p.getName().length()).thenComparing(StrategyDataEntity::getName))
                .collect(Collectors.toList());
        // Notes are DYN- names containing NOTE but not "NOTE-". They are ordered by name length
        // first, so "DYN-NOTE" (8 characters) comes before "DYN-MYNOTE" (10), and then by name.
        List<StrategyDataEntity> notesStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                .filter(e -> e.getName().startsWith("DYN-") && e.getName().contains("NOTE") && !e.getName().contains("NOTE-")).filter(e -> !e.getName().equals("STATS-AS")).filter(e -> !e.isError())
                .sorted(strategyDataEntityComparator.thenComparing(StrategyDataEntity::getName)).collect(Collectors.toList());
        List<StrategyDataEntity> notesLabelsStrategyDataEntities = strategyDataEntities.stream().filter(Objects::nonNull).filter(e -> e.getName() != null)
                .filter(e -> e.getName().startsWith("DYN-") && e.getName().contains("NOTE-")).filter(e -> !e.getName().equals("STATS-AS")).filter(e -> !e.isError())
                .sorted(Comparator.comparing(StrategyDataEntity::getName).thenComparingInt(p -> p.getName().length()).thenComparing(StrategyDataEntity::getName))
                .collect(Collectors.toList());

        // A fresh STATS-AS entry is appended after the sorted stats, so it always comes last in
        // that group. Setting its text after the add still takes effect, because the list holds
        // the same object.
        if (statsASEntity != null) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity();
            strategyDataEntity.setName("STATS-AS");
            statsStrategyDataEntities.add(strategyDataEntity);
            strategyDataEntity.setExtraInfo(StaticUtil.getFormattedStatsAs(statsASEntity));
        }

        // The leverage label is added only on leverage exchanges with a positive leverage. There
        // must also be at least one plain entry, and the first plain entry's trade strategy name
        // must not be NOTSPECIFIED.
        if (evmeRoService.isLeverageExchange() && leverage != null && leverage.doubleValue() > 0 && newStrategyDataEntities.size() > 0 && !newStrategyDataEntities.get(0).getTradeStrategyName().equalsIgnoreCase(TradeStrategy.NOTSPECIFIED.name())) {
            String text = "LEVERAGE";
            boolean crossMarginData = crossMargin.orElse(false);
            boolean displayLeverage = (evmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES)
                    || evmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)
                    || evmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES)
                    || evmeRoService.getActiveExchange().equals(Exchanges.HUOBIFUTURES)
                    || evmeRoService.getActiveExchange().equals(Exchanges.HUOBIFUTURESISOLATED)
                    || evmeRoService.getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)
                    || evmeRoService.getActiveExchange().equals(Exchanges.BYBITFUTURES)
                    || evmeRoService.getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)
                    || evmeRoService.getActiveExchange().equals(Exchanges.BLOFINFUTURES)
                    || evmeRoService.getActiveExchange().equals(Exchanges.KRAKENFUTURES));
            // CROSSED or ISOLATED replaces "LEVERAGE" only when the margin mode is known and the
            // exchange is in the list above. Example: isolated at leverage 10 on BINANCEFUTURES
            // gives "ISOLATED (10)".
            if (crossMargin.isPresent() && displayLeverage) {
                text = crossMarginData ? LeverageMarginType.CROSSED.name() : LeverageMarginType.ISOLATED.name();
            }

            // For cross margin on KRAKENFUTURES the label has no leverage number, giving just
            // "CROSSED".
            boolean hideKrakenCrossLeverage = crossMarginData && evmeRoService.getActiveExchange().equals(Exchanges.KRAKENFUTURES);
            String leverageInfo;
            if (hideKrakenCrossLeverage) {
                leverageInfo = text;
            } else {
                // Cross margin on a non-forex exchange outside the display list shows "X" in place
                // of the number, for example "LEVERAGE (X)". Otherwise the leverage is printed in
                // plain form, such as "LEVERAGE (5)".
                String lev = crossMarginData && !evmeRoService.isForexExchange() && !displayLeverage ? "X" : leverage.toPlainString();
                leverageInfo = String.format(Locale.US, "%s (%s)", text, lev);
            }

            // The label entry takes its type from the first plain entry and is appended after the
            // plain entries. It goes in before the main and stats groups are merged around it.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(newStrategyDataEntities.get(0).getType(), leverageInfo);
            newStrategyDataEntities.add(strategyDataEntity);
        }

        // Each addAll at index 0 puts the group in front, so active-config entries end up before
        // main entries, and both come before the plain entries.
        mainStrategyDataEntities.addAll(0, activeConfigStrategyDataEntities);
        newStrategyDataEntities.addAll(0, mainStrategyDataEntities);
        newStrategyDataEntities.addAll(statsStrategyDataEntities);
        newStrategyDataEntities.addAll(notesStrategyDataEntities);
        newStrategyDataEntities.addAll(notesLabelsStrategyDataEntities);
        newStrategyDataEntities.addAll(errorStrategyDataEntities);

        // A default goes in only when every group came out empty. Example: an empty sell list with
        // no STATS-AS gives exactly [sellStrategyDataUN].
        if (newStrategyDataEntities.size() == 0 && StringUtils.equalsIgnoreCase(type, "BUY")) {
            newStrategyDataEntities.add(buyStrategyDataUN);
        }
        if (newStrategyDataEntities.size() == 0 && StringUtils.equalsIgnoreCase(type, "SELL")) {
            newStrategyDataEntities.add(sellStrategyDataUN);
        }

        if (newStrategyDataEntities.size() > 0) {
            // fixFields runs on every entry just before Gson serialises the list, including the
            // shared default instances. A type other than BUY or SELL with nothing left returns
            // the empty array created above.
            newStrategyDataEntities.forEach(StrategyDataEntity::fixFields);
            jsonArray = GsonHolder.gson().toJsonTree(newStrategyDataEntities).getAsJsonArray();
        }

        return jsonArray;
    }

    public JsonArray getSignalRecordsJson(int page, int perPage, String searchTerm) {
        return GsonHolder.gson().toJsonTree(getSignalRecords(page, perPage, searchTerm)).getAsJsonArray();
    }

    /**
     * Signals are searched and paged for the active exchange. refreshSignalDiagnostics runs on
     * each one before its type is changed. BUY is shown as OPEN and NORMALSELL as CLOSE; every
     * other type is left unchanged.
     */
    public List<TradeSignalEntity> getSignalRecords(int page, int perPage, String searchTerm) {
        List<TradeSignalEntity> tradeSignalEntities = repositoryService.getAllTradeSignalSearchResults(evmeRoService.getActiveExchange().name(), searchTerm, perPage, page);
        tradeSignalEntities.forEach(e -> {
            e.refreshSignalDiagnostics();
            switch (e.getType()) {
                case BUY:
                    e.setType(SignalType.OPEN);
                    break;
                case NORMALSELL:
                    e.setType(SignalType.CLOSE);
                    break;
            }
        });

        return tradeSignalEntities;
    }

    /**
     * The count is cached under "buyLogCount"/"ALL". A cached value is returned whatever the
     * current search or page. Otherwise the repository count is stored with 0L as the expiry
     * argument and then returned. The cached object must be an Integer, or the cast fails.
     */
    public int buyLogCount() {
        Integer cachedTotal = (Integer) repositoryService.getCacheByNameAndKey("buyLogCount", "ALL");
        if (cachedTotal != null) {
            return cachedTotal;
        }

        int total = repositoryService.countOpenPositionsByHistoryType(PositionHistoryType.BUY_HISTORY);
        repositoryService.saveCacheByNameAndKeyExpires("buyLogCount", "ALL", total, 0L);
        return total;
    }

    public int sellLogCount() {
        Integer cachedTotal = (Integer) repositoryService.getCacheByNameAndKey("sellLogCount", "ALL");
        if (cachedTotal != null) {
            return cachedTotal;
        }

        // Counted the same way as buyLogCount, for SELL_HISTORY, and cached under its own name.
        int total = repositoryService.countOpenPositionsByHistoryType(PositionHistoryType.SELL_HISTORY);
        repositoryService.saveCacheByNameAndKeyExpires("sellLogCount", "ALL", total, 0L);
        return total;
    }

    public int signalLogCount() {
        Integer cachedTotal = (Integer) repositoryService.getCacheByNameAndKey("signalLogCount", "ALL");
        if (cachedTotal != null) {
            return cachedTotal;
        }

        // The signal count is limited to the active exchange. It is cached under a single "ALL"
        // key, so it does not change by exchange while that entry is cached.
        int total = repositoryService.countTradeSignalEntities(evmeRoService.getActiveExchange().name());
        repositoryService.saveCacheByNameAndKeyExpires("signalLogCount", "ALL", total, 0L);
        return total;
    }

    /**
     * PAIRS, WATCH_MODE and DCA ask for current values with a false argument. Dust and pending use
     * their own calls. Any other log type returns 0.0 for both totals.
     */
    public JsonObject getPositionTotals(MemoryPositionLogType memoryPositionLogType) {
        double totalValue = 0D;
        double totalCost = 0D;
        switch (memoryPositionLogType) {
            case PAIRS:
                totalValue = util.getTotalPairsCurrentValue(false);
                totalCost = util.getTotalPairsCost();
                break;
            case WATCH_MODE:
                totalValue = util.getTotalWatchmodeCurrentValue(false);
                totalCost = util.getTotalWatchmodeCost();
                break;
            case DCA:
                totalValue = util.getTotalDCACurrentValue(false);
                totalCost = util.getTotalDCACost();
                break;
            case DUST:
                totalValue = util.getTotalDustCurrentValue();
                totalCost = util.getTotalDustCost();
                break;
            case PENDING_DUMMY:
                totalValue = util.getTotalPendingCurrentValue();
                totalCost = util.getTotalPendingCost();
                break;
        }

        JsonObject object = new JsonObject();
        object.addProperty("totalValue", totalValue);
        object.addProperty("totalCost", totalCost);

        return object;
    }

    /**
     * Orders by name length only. In getStrategies, names of equal length are then ordered by
     * thenComparing(getName), and names must not be null.
     */
    Comparator<StrategyDataEntity> strategyDataEntityComparator = Comparator.comparingInt(s -> s.getName().length());
}
