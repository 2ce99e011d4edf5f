/*
 * Wraps the position history repository with a string-keyed in-memory cache of query results. Each
 * cached getter checks the shared map first and otherwise queries through the six-argument
 * getLimitedPositionsByHistoryType, which picks a default sort per history type before calling the
 * repository, then stores what it got. save stamps the entity, persists it and drops only the
 * cache entries whose keys can cover that entity's type and pair. clearTable, deleteAll and
 * clearCache empty the whole cache. Most methods also report their own name to
 * StaticUtil.registerCall.
 */
package com.evmero.bot.services.data;

import com.google.common.collect.Iterables;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.repositories.PositionHistoryRepository;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionHistoryType;

import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PositionHistoryService {
    private final PositionHistoryRepository positionHistoryRepository;

    /**
     * Cache shared by every cached getter, with keys built by plain concatenation: "<TYPE>",
     * "<TYPE><pair>", "initialBuy<pair>", "limit<TYPE><limit>" and
     * "FBD<TYPE><pair><date><orderBy>". The "<TYPE><pair>" key is used both by
     * getLastPositionByHistoryTypeAndCurrencyPair (limit 5) and by
     * getRecentPositionsByHistoryType(type, pair) (limit 10), so whichever fills it first decides
     * how many rows both return until it is dropped.
     */
    private final Map<String, Set<PositionHistoryEntity>> positionHistoryEntitiesMap = new ConcurrentHashMap<>();

    @Autowired
    public PositionHistoryService(PositionHistoryRepository positionHistoryRepository) {
        this.positionHistoryRepository = positionHistoryRepository;
    }

    /**
     * On a hit, returns a new set copied from the cached one, so callers cannot change the cached
     * entry. On a miss, loads the 100 newest rows of this type across all pairs and caches them.
     */
    public Set<PositionHistoryEntity> getRecentPositionsByHistoryType(PositionHistoryType positionHistoryType) {
        if (positionHistoryEntitiesMap.containsKey(positionHistoryType.name())) {
            return new CopyOnWriteArraySet<>(positionHistoryEntitiesMap.get(positionHistoryType.name()));
        }

        Set<PositionHistoryEntity> positionHistoryEntities = new CopyOnWriteArraySet<>(getLimitedPositionsByHistoryType(positionHistoryType, 100, 0));
        positionHistoryEntitiesMap.put(positionHistoryType.name(), positionHistoryEntities);

        // Only cache misses reach this call, so the counter reflects database loads, not requests.
        StaticUtil.registerCall("getRecentPositionsByHistoryType", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * On a miss, loads the five newest rows of this type for the pair.
     */
    public Set<PositionHistoryEntity> getLastPositionByHistoryTypeAndCurrencyPair(PositionHistoryType positionHistoryType, String currencyPair) {
        if (positionHistoryEntitiesMap.containsKey(positionHistoryType.name() + currencyPair)) {
            return new HashSet<>(positionHistoryEntitiesMap.get(positionHistoryType.name() + currencyPair));
        }

        Set<PositionHistoryEntity> positionHistoryEntities = new CopyOnWriteArraySet<>(getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, 5, 0));
        positionHistoryEntitiesMap.put(positionHistoryType.name() + currencyPair, positionHistoryEntities);

        StaticUtil.registerCall("getLastPositionByHistoryTypeAndCurrencyPair", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * Loads the single newest BUY_HISTORY row for the pair that matches the filter clause type =
     * 'Initial'. The clause goes to the repository as a raw filter string.
     */
    public Set<PositionHistoryEntity> getLastInitialPositionByHistoryTypeAndCurrencyPair(String currencyPair) {
        if (positionHistoryEntitiesMap.containsKey("initialBuy" + currencyPair)) {
            return new HashSet<>(positionHistoryEntitiesMap.get("initialBuy" + currencyPair));
        }

        Set<PositionHistoryEntity> positionHistoryEntities = getLimitedPositionsByHistoryTypeCurrencyFiltered(PositionHistoryType.BUY_HISTORY, currencyPair, "type = 'Initial'", 1, 0);
        positionHistoryEntitiesMap.put("initialBuy" + currencyPair, positionHistoryEntities);

        StaticUtil.registerCall("getLastInitialPositionByHistoryTypeAndCurrencyPair", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * Returns rows of the type and pair tied to a first-bought time given in epoch seconds. It
     * pages through the database 500 rows at a time, filters in memory and optionally sorts by
     * current price. Because the cache key includes orderBy, each page of a paged listing is
     * served from the same cached set. A null orderBy becomes the text "null" in the key.
     */
    public Set<PositionHistoryEntity> getPositionsByFirstBoughtDate(PositionHistoryType positionHistoryType, String currencyPair, long firstBoughtDate, String orderBy) {
        // Retrieve from cache the list that was selected to speed up multiple page requests
        if (positionHistoryEntitiesMap.containsKey("FBD" + positionHistoryType.name() + currencyPair + firstBoughtDate + orderBy)) {
            // A LinkedHashSet copy keeps the order that was cached.
            return new LinkedHashSet<>(positionHistoryEntitiesMap.get("FBD" + positionHistoryType.name() + currencyPair + firstBoughtDate + orderBy));
        }

        // Any non-null orderBy makes the database sort by last_bought_date desc. The price orders
        // named in orderBy are applied later in memory, and a null innerOrder lets the type's
        // default sort apply.
        String innerOrder = null;
        if (orderBy != null) {
            innerOrder = "last_bought_date desc";
        }

        Set<PositionHistoryEntity> positionHistoryEntities = getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, null, innerOrder, 500, 0);

        // A full page of 500 means more rows may follow. For types other than BUY_HISTORY and
        // SELL_HISTORY, no further pages are read, and only these first 500 rows are returned,
        // unfiltered.
        boolean doMore = positionHistoryEntities.size() == 500;
        int offset = 500;
        if (positionHistoryType.equals(PositionHistoryType.BUY_HISTORY)) {
            while (doMore) {
                // Rows come sorted newest last_bought_date first, so loading stops once the last
                // row in iteration order is older than firstBoughtDate or a page comes back short.
                // Example: with firstBoughtDate 1000 and a full first page ending at 1200, the
                // page at offset 500 is read; if it holds 320 rows, the loop ends.
                if (Iterables.getLast(positionHistoryEntities).getLastBoughtDate().toEpochSecond(ZoneOffset.UTC) >= firstBoughtDate) {
                    Set<PositionHistoryEntity> tmpPositionHistoryEntities = getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, null, innerOrder, 500, offset);
                    positionHistoryEntities.addAll(tmpPositionHistoryEntities);
                    offset += 500;

                    doMore = tmpPositionHistoryEntities.size() == 500;
                } else {
                    doMore = false;
                }
            }
        } else if (positionHistoryType.equals(PositionHistoryType.SELL_HISTORY)) {
            while (doMore) {
                // For sell history, paging goes on only while the last row so far still has
                // exactly the requested first-bought time and the page was full.
                if (Iterables.getLast(positionHistoryEntities).getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) == firstBoughtDate) {
                    Set<PositionHistoryEntity> tmpPositionHistoryEntities = getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, null, innerOrder, 500, offset);
                    positionHistoryEntities.addAll(tmpPositionHistoryEntities);
                    offset += 500;

                    doMore = tmpPositionHistoryEntities.size() == 500;
                } else {
                    doMore = false;
                }
            }
        }

        // Buy rows are kept when their last-bought time, read as UTC epoch seconds, is at or after
        // firstBoughtDate. Rows fetched past that boundary by the last page are dropped here.
        if (positionHistoryType.equals(PositionHistoryType.BUY_HISTORY)) {
            Stream<PositionHistoryEntity> positionhistoryStream = positionHistoryEntities.stream().filter(e -> e.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC) >= firstBoughtDate);

            // Matching is case-insensitive. Any other orderBy leaves the database order as it is.
            if ("current_price asc".equalsIgnoreCase(orderBy)) {
                positionhistoryStream = positionhistoryStream.sorted(Comparator.comparing(PositionHistoryEntity::getCurrentPrice));
            } else if ("current_price desc".equalsIgnoreCase(orderBy)) {
                positionhistoryStream = positionhistoryStream.sorted(Comparator.comparing(PositionHistoryEntity::getCurrentPrice, Comparator.reverseOrder()));
            }

            // Collecting into a LinkedHashSet keeps the sorted order for callers and for the
            // cached copy.
            positionHistoryEntities = positionhistoryStream.collect(Collectors.toCollection(LinkedHashSet::new));
        } else if (positionHistoryType.equals(PositionHistoryType.SELL_HISTORY)) {
            // Sell rows are kept only when their first-bought time equals firstBoughtDate exactly,
            // to the second.
            positionHistoryEntities = positionHistoryEntities.stream().filter(e -> e.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) == firstBoughtDate).collect(Collectors.toCollection(LinkedHashSet::new));
        }

        // The filtered result is cached even when it is empty.
        positionHistoryEntitiesMap.put("FBD" + positionHistoryType.name() + currencyPair + firstBoughtDate + orderBy, positionHistoryEntities);
        StaticUtil.registerCall("getPositionsByFirstBoughtDate", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * On a miss, loads the ten newest rows. The cache key is the same one used by
     * getLastPositionByHistoryTypeAndCurrencyPair.
     */
    public Set<PositionHistoryEntity> getRecentPositionsByHistoryType(PositionHistoryType positionHistoryType, String currencyPair) {
        if (positionHistoryEntitiesMap.containsKey(positionHistoryType.name() + currencyPair)) {
            return new HashSet<>(positionHistoryEntitiesMap.get(positionHistoryType.name() + currencyPair));
        }

        Set<PositionHistoryEntity> positionHistoryEntities = new CopyOnWriteArraySet<>(getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, 10, 0));
        positionHistoryEntitiesMap.put(positionHistoryType.name() + currencyPair, positionHistoryEntities);

        StaticUtil.registerCall("getRecentPositionsByHistoryType", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * Always queries with the caller's limit, and never reads or fills the cache.
     */
    public Set<PositionHistoryEntity> getRecentPositionsByHistoryTypeNoCache(PositionHistoryType positionHistoryType, String currencyPair, int limit) {
        Set<PositionHistoryEntity> positionHistoryEntities = new CopyOnWriteArraySet<>(getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, limit, 0));

        StaticUtil.registerCall("getRecentPositionsByHistoryTypeNoCache", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * Caches the newest rows of the type across all pairs, one entry per distinct limit. save
     * drops every "limit<TYPE>" entry, whatever the pair.
     */
    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeCached(PositionHistoryType positionHistoryType, int limit) {
        if (positionHistoryEntitiesMap.containsKey("limit" + positionHistoryType.name() + limit)) {
            return new HashSet<>(positionHistoryEntitiesMap.get("limit" + positionHistoryType.name() + limit));
        }

        Set<PositionHistoryEntity> positionHistoryEntities = new CopyOnWriteArraySet<>(getLimitedPositionsByHistoryType(positionHistoryType, null, null, null, limit, 0));
        positionHistoryEntitiesMap.put("limit" + positionHistoryType.name() + limit, positionHistoryEntities);

        StaticUtil.registerCall("getLimitedPositionsByHistoryTypeCached", "notdefined");
        return positionHistoryEntities;
    }

    /**
     * Each overload below records its own name, then delegates to the six-argument query with the
     * parameters it lacks set to null.
     */
    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryType(PositionHistoryType positionHistoryType, int limit, int offset) {
        StaticUtil.registerCall("getLimitedPositionsByHistoryType1", "notdefined");
        return getLimitedPositionsByHistoryType(positionHistoryType, null, null, null, limit, offset);
    }

    /**
     * Passes "id" as the sort clause, so the type-based default sort is not used.
     */
    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeOrderById(PositionHistoryType positionHistoryType, int limit, int offset) {
        StaticUtil.registerCall("getLimitedPositionsByHistoryTypeOrderById", "notdefined");
        return getLimitedPositionsByHistoryType(positionHistoryType, null, null, "id", limit, offset);
    }

    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryType(PositionHistoryType positionHistoryType, String currencyPair, int limit, int offset) {
        StaticUtil.registerCall("getLimitedPositionsByHistoryType2", "notdefined");
        return getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, null, null, limit, offset);
    }

    /**
     * The filter string is handed to the repository unchanged.
     */
    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeFiltered(PositionHistoryType positionHistoryType, String filter, int limit, int offset) {
        StaticUtil.registerCall("getLimitedPositionsByHistoryTypeFiltered", "notdefined");
        return getLimitedPositionsByHistoryType(positionHistoryType, null, filter, null, limit, offset);
    }

    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeCurrencyFiltered(PositionHistoryType positionHistoryType, String currencyPair, String filter, int limit, int offset) {
        StaticUtil.registerCall("getLimitedPositionsByHistoryTypeCurrencyFiltered", "notdefined");
        return getLimitedPositionsByHistoryType(positionHistoryType, currencyPair, filter, null, limit, offset);
    }

    /**
     * When no sort is given, BUY_HISTORY sorts by last_bought_date desc, SELL_HISTORY and
     * FUNDING_FEE by sold_date desc, and any other type by id desc. An explicit orderBy is passed
     * through unchanged. The history type reaches the repository as its enum name.
     */
    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryType(PositionHistoryType positionHistoryType, String currencyPair, String filter, String orderBy, int limit, int offset) {
        if (orderBy == null) {
            orderBy = "id desc";

            if (positionHistoryType.equals(PositionHistoryType.BUY_HISTORY)) {
                orderBy = "last_bought_date desc";
            } else if (positionHistoryType.equals(PositionHistoryType.SELL_HISTORY)) {
                orderBy = "sold_date desc";
            } else if (positionHistoryType.equals(PositionHistoryType.FUNDING_FEE)) {
                orderBy = "sold_date desc";
            }
        }

        return positionHistoryRepository.getlimitedOpenPositionsByHistoryTypeFilter(positionHistoryType.name(), currencyPair, filter, orderBy, limit, offset);
    }

    public int countOpenPositionsByHistoryType(PositionHistoryType positionHistoryType) {
        StaticUtil.registerCall("countOpenPositionsByHistoryType", "notdefined");
        return positionHistoryRepository.countOpenPositionsByHistoryType(positionHistoryType.name());
    }

    public PositionHistoryEntity getPositionBySoldOrderNumber(String soldOrderNumber) {
        StaticUtil.registerCall("getPositionBySoldOrderNumber", "notdefined");
        return positionHistoryRepository.getPositionBySoldOrderNumber(soldOrderNumber);
    }

    public PositionHistoryEntity getPositionByBuyOrderNumber(String buyOrderNumber) {
        StaticUtil.registerCall("getPositionByBuyOrderNumber", "notdefined");
        return positionHistoryRepository.getPositionByBuyOrderNumber(buyOrderNumber);
    }

    public PositionHistoryEntity getAllPositionsByHistoryTypeAndId(PositionHistoryType positionHistoryType, int id) {
        StaticUtil.registerCall("getAllPositionsByHistoryTypeAndId", "notdefined");
        // Unlike the list and count queries, this one passes the enum itself rather than its name.
        return positionHistoryRepository.getAllPositionsByHistoryTypeAndId(positionHistoryType, id);
    }

    public PositionHistoryEntity getPositionHistoryById(int id) {
        StaticUtil.registerCall("getPositionHistoryById", "notdefined");
        return positionHistoryRepository.getPositionsHistoryById(id);
    }

    public PositionHistoryType getPositionHistoryTypeById(int id) {
        StaticUtil.registerCall("getPositionHistoryTypeById", "notdefined");
        return positionHistoryRepository.getPositionHistoryTypeById(id);
    }

    public boolean exists(int id) {
        StaticUtil.registerCall("positionHistoryExists", "notdefined");
        return positionHistoryRepository.existsById(id);
    }

    /**
     * Sets the history type and update time on the caller's object before saving it. location is
     * recorded as the call's origin. The cache is cleared only after the repository save returns,
     * so a failing save leaves it as it was.
     */
    public PositionHistoryEntity save(String location, PositionHistoryType historyType, PositionHistoryEntity positionHistoryEntity) {
        positionHistoryEntity.setHistoryType(historyType);
        positionHistoryEntity.setLastUpdated(Util.getDateTimeSeconds());

        StaticUtil.registerCall("savePositionHistory", location);
        PositionHistoryEntity storedPositionHistory = positionHistoryRepository.save(positionHistoryEntity);

        // Clear the history caches
        positionHistoryEntitiesMap.remove(historyType.name());
        // This key also covers the pair's last-five and recent-ten entries, since both use it.
        positionHistoryEntitiesMap.remove(historyType.name() + positionHistoryEntity.getCurrencyPair());
        // Dropped for every history type, not only BUY_HISTORY.
        positionHistoryEntitiesMap.remove("initialBuy" + positionHistoryEntity.getCurrencyPair());

        // Walks over a snapshot of the keys while removing from the live map.
        Set<String> keys = new HashSet<>(positionHistoryEntitiesMap.keySet());
        for (String key : keys) {
            // Prefix matching drops every limit entry for the type, because those span all pairs,
            // and every first-bought-date entry for this type and pair, whatever its date or sort.
            if (key.startsWith("limit" + historyType.name()) || key.startsWith("FBD" + historyType.name() + positionHistoryEntity.getCurrencyPair())) {
                positionHistoryEntitiesMap.remove(key);
            }
        }

        return storedPositionHistory;
    }

    /**
     * Empties the whole cache, not only entries of this type, then deletes that type's rows.
     */
    public void clearTable(PositionHistoryType positionHistoryType) {
        positionHistoryEntitiesMap.clear();
        positionHistoryRepository.deleteByHistoryType(positionHistoryType);
    }

    /**
     * After the delete, the whole cache is cleared and StaticUtil.rebuildIndex is set to true.
     */
    public void deleteAll(List<Integer> ids) {
        positionHistoryRepository.deleteAll(ids);

        positionHistoryEntitiesMap.clear();
        StaticUtil.rebuildIndex = true;
    }

    public void markDeleted(int id) {
        positionHistoryRepository.markDeleted(id);
    }

    /**
     * Unlike save, entities are stored as given: no history type or timestamp is set and no cache
     * entry is dropped.
     */
    public void saveAll(Collection<PositionHistoryEntity> positionHistoryEntities) {
        StaticUtil.registerCall("saveAll", "notdefined");
        positionHistoryRepository.saveAll(positionHistoryEntities);
    }

    /**
     * Runs the balance fix first, then the TCV fix, as two separate repository calls.
     */
    public void fixOldBalanceAndTCVData() {
        positionHistoryRepository.fixOldBalanceData();
        positionHistoryRepository.fixTCVData();
    }

    public void clearCache() {
        positionHistoryEntitiesMap.clear();
    }

    public Set<PositionHistoryEntity> getAllPositionhistoriesByIds(List<Integer> ids) {
        StaticUtil.registerCall("getAllPositionhistoriesByIds", "notdefined");
        return positionHistoryRepository.getAllPositionsHistoriesByIds(ids);
    }

    public Set<Integer> getAllPositionHistoriesNotIndexed() {
        StaticUtil.registerCall("getAllPositionHistoriesNotIndexed", "notdefined");
        return positionHistoryRepository.getAllPositionHistoriesNotIndexed();
    }

    /**
     * lastProcessedId is handed to the repository count as given.
     */
    public int countPositionHistoriesForStatsIndex(int lastProcessedId) {
        StaticUtil.registerCall("countPositionHistoriesForStatsIndex", "notdefined");
        return positionHistoryRepository.countPositionHistoriesForStatsIndex(lastProcessedId);
    }

    public List<PositionHistoryEntity> findPositionHistoriesNotIndexedForSearch() {
        StaticUtil.registerCall("findPositionHistoriesNotIndexedForSearch", "notdefined");
        return positionHistoryRepository.findPositionHistoriesNotIndexedForSearch();
    }

    public List<PositionHistoryEntity> findPositionHistoriesAfterId(int lastId) {
        StaticUtil.registerCall("findPositionHistoriesAfterId", "notdefined");
        return positionHistoryRepository.findPositionHistoriesAfterId(lastId);
    }

    public Set<Integer> getAllPositionHistoriesNotInList(List<Integer> ids) {
        StaticUtil.registerCall("getAllPositionHistoriesNotInList", "notdefined");
        return positionHistoryRepository.getAllPositionHistoriesNotInList(ids);
    }

    /**
     * This overload takes the history type as a string, which goes to the repository as given.
     */
    public Set<Integer> getAllPositionHistoriesNotInList(String positionHistoryType, List<Integer> ids) {
        StaticUtil.registerCall("getAllPositionHistoriesNotInListNyType", "notdefined");
        return positionHistoryRepository.getAllPositionHistoriesNotInList(positionHistoryType, ids);
    }

}
