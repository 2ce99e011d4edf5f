/*
 * Acts as one facade over the bot's data services: callers go through it to read and write
 * positions, memory positions, possible positions, position and order history, pending orders,
 * settings, statistics, trade signals and test-mode balances, trade history and open orders. Most
 * methods forward straight to one injected service, but several put the shared CachingService in
 * front of the tables: order-history, pending-history and test-mode balance reads are cached under
 * fixed name/key pairs, and each write to those tables in this class evicts the matching keys.
 * saveOrDelete serializes single-position writes and retries them itself, and a position read by
 * log type and pair comes back detached from the JPA persistence context. In test mode,
 * trade-history writes and deletes go to the test-mode tables, and test-mode rows are turned back
 * into CachedTradeHistoryEntity, CompleteBalance and OpenOrder objects for readers.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.OrderHistoryEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.PositionHistorySearchEntity;
import com.evmero.bot.entities.QuickSaveEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.entities.StoredAverageEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TestModeBalanceEntity;
import com.evmero.bot.entities.TestModeOpenOrderEntity;
import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.OrderHistoryType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.PositionSortDirection;
import com.evmero.bot.utils.constants.PositionSortType;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;

@Component
@Retryable(value = {CannotAcquireLockException.class},
        maxAttempts = 10,
        backoff = @Backoff(delay = 2000))
public class RepositoryService {
    private static final Logger log = LogManager.getLogger(RepositoryService.class);
    // Each delegate is set once by the constructor and never reassigned, so this class's own state
    // is only these references, the logger, the formatter and the entity manager.
    private final PositionService positionService;
    private final MemoryPositionService memoryPositionService;
    private final PossiblePositionService possiblePositionService;
    private final PositionHistoryService positionHistoryService;
    private final PendingPositionService pendingPositionService;
    private final ReversalPositionService reversalPositionService;
    private final CachingService cachingService;
    private final PendingOrderHistoryService pendingOrderHistoryService;
    private final OrderHistoryService orderHistoryService;
    private final GeneralDataService generalDataService;
    private final StrategyDataService strategyDataService;
    private final CachedTradeHistoryService cachedTradeHistoryService;
    private final TestModeBalanceService testModeBalanceService;
    private final TestModeTradeHistoryService testModeTradeHistoryService;
    private final TestModeOpenOrderService testModeOpenOrderService;
    private final StoredAverageService storedAverageService;
    private final SettingEntityService settingEntityService;
    private final StatsASService statsASService;
    private final StatsDDService statsDDService;
    private final TradeSignalService tradeSignalService;
    private final PositionHistorySearchService positionHistorySearchService;
    private final QuickSaveService quickSaveService;

    private final static DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-YYYY HH:mm");

    // Injected by the JPA container through @PersistenceContext rather than through the
    // constructor; in this class it is used only by detachPositionEntity.
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    public RepositoryService(
            PositionService positionService,
            MemoryPositionService memoryPositionService,
            PossiblePositionService possiblePositionService,
            PositionHistoryService positionHistoryService,
            PendingPositionService pendingPositionService,
            ReversalPositionService reversalPositionService,
            CachingService cachingService,
            PendingOrderHistoryService pendingOrderHistoryService,
            OrderHistoryService orderHistoryService,
            GeneralDataService generalDataService,
            StrategyDataService strategyDataService,
            CachedTradeHistoryService cachedTradeHistoryService,
            TestModeBalanceService testModeBalanceService,
            TestModeTradeHistoryService testModeTradeHistoryService,
            TestModeOpenOrderService testModeOpenOrderService,
            StoredAverageService storedAverageService,
            SettingEntityService settingEntityService,
            StatsASService statsASService,
            StatsDDService statsDDService,
            TradeSignalService tradeSignalService,
            PositionHistorySearchService positionHistorySearchService,
            QuickSaveService quickSaveService) {
        this.positionService = positionService;
        this.possiblePositionService = possiblePositionService;
        this.memoryPositionService = memoryPositionService;
        this.positionHistoryService = positionHistoryService;
        this.pendingPositionService = pendingPositionService;
        this.reversalPositionService = reversalPositionService;
        this.cachingService = cachingService;
        this.pendingOrderHistoryService = pendingOrderHistoryService;
        this.orderHistoryService = orderHistoryService;
        this.generalDataService = generalDataService;
        this.strategyDataService = strategyDataService;
        this.cachedTradeHistoryService = cachedTradeHistoryService;
        this.testModeBalanceService = testModeBalanceService;
        this.testModeTradeHistoryService = testModeTradeHistoryService;
        this.testModeOpenOrderService = testModeOpenOrderService;
        this.storedAverageService = storedAverageService;
        this.settingEntityService = settingEntityService;
        this.statsASService = statsASService;
        this.statsDDService = statsDDService;
        this.tradeSignalService = tradeSignalService;
        this.positionHistorySearchService = positionHistorySearchService;
        this.quickSaveService = quickSaveService;
    }

    /*
    POSITION SERVICE
     */
    public Set<PositionEntity> getAllPositions() {
        return positionService.getAllPositions();
    }

    public Set<PositionEntity> getAllPositionsByLogType(PositionLogType positionLogType) {
        return positionService.getAllPositionsByLogType(positionLogType);
    }

    // Unlike the other position lookups, the entity comes back detached from the persistence
    // context, so setters called on it later are not written to the database unless it is passed
    // to a save again; a null result is returned as is.
    public PositionEntity getPositionByLogTypeAndCurrencyPair(PositionLogType positionLogType, String currencyPair) {
        PositionEntity positionEntity = positionService.getPositionByLogTypeAndCurrencyPair(positionLogType, currencyPair);
        detachPositionEntity(positionEntity);
        return positionEntity;
    }

    public void clearPositionTable(PositionLogType positionLogType) {
        positionService.clearTable(positionLogType);
    }

    // Deletes the stored position when positionEntity is null; otherwise it inserts or updates it
    // through saveOrUpdatePosition. synchronized makes callers take turns on this service
    // instance, so two threads cannot both look up a pair's stored id and save at the same time.
    // An EmptyResultDataAccessException ends the call with null. Any other exception is retried:
    // each failure sleeps 200 ms, and the tenth failure is logged and rethrown, so a lasting error
    // costs 10 attempts and about 2 s of sleeping.
    public synchronized PositionEntity saveOrDelete(PositionLogType logType, String currencyPair, PositionEntity positionEntity) {
        // i counts attempts from 1; the loop only ends by a return or a throw.
        for (int i = 1; ; i++) {
            try {
                if (positionEntity == null) {
                    deletePosition(logType, currencyPair);
                    return null;
                }
                return saveOrUpdatePosition(logType, positionEntity);
            } catch (EmptyResultDataAccessException ignore) {
                // A missing row ends the call at once with null, without any retry.
                return null;
            } catch (Exception e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                // The check runs after the sleep, so the final failure also waits 200 ms before
                // the exception leaves the method.
                if (i >= 10) {
                    log.error("Error saving/updating {}", currencyPair);
                    throw e;
                }
            }
        }
    }

    // Upsert by currency pair: if a row already exists for this log type and pair, its id is
    // copied onto the incoming entity, so the save updates that row instead of adding a second
    // one. With no stored row, the entity keeps whatever id it already had. The stored copy is
    // read through the detaching lookup, so it is not left managed by the persistence context.
    private PositionEntity saveOrUpdatePosition(PositionLogType logType, PositionEntity positionEntity) {
        PositionEntity storedPosition = getPositionByLogTypeAndCurrencyPair(logType, positionEntity.getCurrencyPair());
        if (storedPosition != null) {
            positionEntity.setId(storedPosition.getId());
        }
        return positionService.save(logType, positionEntity);
    }

    public void saveAllPositionEntity(Set<PositionEntity> positionEntities) {
        positionService.saveAll(positionEntities);
    }

    // Tries the delete once more after a 500 ms pause when the first attempt throws. If the second
    // attempt returns normally, or the sleep is interrupted and the second attempt is skipped, the
    // first exception's message is logged and the method returns. An exception from the second
    // attempt propagates to saveOrDelete, which counts it as a failed attempt, or returns null if
    // it is an EmptyResultDataAccessException.
    private void deletePosition(PositionLogType logType, String currencyPair) {
        try {
            positionService.delete(logType, currencyPair);
        } catch (Exception e) {
            try {
                Thread.sleep(500);
                positionService.delete(logType, currencyPair);
            } catch (InterruptedException ignore) {
            }
            log.error("Error deleting position {}", e.getMessage());
        }
    }


    /*
    MEMORY POSITION SERVICE
     */
    public Set<PositionEntity> getAllMemoryPositionsByLogType(MemoryPositionLogType memoryPositionLogType) {
        // Entries whose currency pair contains "-PROCESSING" are left out. StringUtils.contains
        // tolerates null, so an entry with a null pair is kept. The result is a new set, so adding
        // or removing elements does not change what the memory service holds.
        return memoryPositionService.getAllPositionsByLogType(memoryPositionLogType)
                .stream()
                .filter(e -> !StringUtils.contains(e.getCurrencyPair(), "-PROCESSING"))
                .collect(Collectors.toSet());
    }

    // No "-PROCESSING" filter applies here, so a direct lookup of such a pair can still return its
    // entry.
    public PositionEntity getMemoryPositionByLogTypeAndCurrencyPair(MemoryPositionLogType memoryPositionLogType, String currencyPair) {
        return memoryPositionService.getPositionByLogTypeAndCurrencyPair(memoryPositionLogType, currencyPair);
    }

    public void saveOrUpdateMemoryPosition(MemoryPositionLogType memoryPositionLogType, PositionEntity positionEntity) {
        memoryPositionService.save(memoryPositionLogType, positionEntity);
    }

    public void clearMemoryPositionTable(MemoryPositionLogType memoryPositionLogType) {
        memoryPositionService.clearTable(memoryPositionLogType);
    }

    public void deleteMemoryPositionByLastUpdatedBefore(MemoryPositionLogType memoryPositionLogType, long lastUpdated) {
        memoryPositionService.deleteByLastUpdatedBefore(memoryPositionLogType, lastUpdated);
    }

    public void deleteMemoryPosition(MemoryPositionLogType memoryPositionLogType, String currencyPair) {
        memoryPositionService.delete(memoryPositionLogType, currencyPair);
    }

    /*
    PBL SERVICE
     */
    public void clearPBLTable() {
        possiblePositionService.clearTable();
    }

    public NewPossiblePositionEntity getPossiblePositionByCurrencyPair(String currencyPair) {
        return possiblePositionService.getByCurrencyPair(currencyPair);
    }

    public List<NewPossiblePositionEntity> getAllPossiblePositions() {
        return possiblePositionService.getAllPossiblePositions();
    }

    public void savePossiblePosition(NewPossiblePositionEntity possiblePositionEntity) {
        possiblePositionService.save(possiblePositionEntity);
    }

    public void deletePossiblePosition(String currencyPair) {
        possiblePositionService.delete(currencyPair);
    }

    public void deletePossiblePositionByLastUpdatedBefore(long lastUpdated) {
        possiblePositionService.deleteByLastUpdatedBefore(lastUpdated);
    }

    public void deletePossiblePositionNotInList(List<String> validCurrencyPairs) {
        possiblePositionService.deleteNotInList(validCurrencyPairs);
    }

    /*
    POSITION HISTORY SERVICE
     */
    public PositionHistoryEntity getPositionsByHistoryTypeAndId(PositionHistoryType positionHistoryType, int id) {
        return positionHistoryService.getAllPositionsByHistoryTypeAndId(positionHistoryType, id);
    }

    public PositionHistoryEntity getPositionHistoryById(int id) {
        return positionHistoryService.getPositionHistoryById(id);
    }

    public PositionHistoryType getPositionHistoryTypeById(int id) {
        return positionHistoryService.getPositionHistoryTypeById(id);
    }

    public boolean positionHistoryExists(int id) {
        return positionHistoryService.exists(id);
    }

    public Set<PositionHistoryEntity> getRecentPositionsByHistoryType(PositionHistoryType positionHistoryType, String currencyPair) {
        return positionHistoryService.getRecentPositionsByHistoryType(positionHistoryType, currencyPair);
    }

    public Set<PositionHistoryEntity> getRecentPositionsByHistoryTypeNoCache(PositionHistoryType positionHistoryType, String currencyPair, int limit) {
        return positionHistoryService.getRecentPositionsByHistoryTypeNoCache(positionHistoryType, currencyPair, limit);
    }

    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeFiltered(PositionHistoryType positionHistoryType, String filter, int limit, int offset) {
        return positionHistoryService.getLimitedPositionsByHistoryTypeFiltered(positionHistoryType, filter, limit, offset);
    }

    public int countOpenPositionsByHistoryType(PositionHistoryType positionHistoryType) {
        return positionHistoryService.countOpenPositionsByHistoryType(positionHistoryType);
    }

    public Set<PositionHistoryEntity> getRecentPositionsByHistoryType(PositionHistoryType positionHistoryType) {
        return positionHistoryService.getRecentPositionsByHistoryType(positionHistoryType);
    }

    public Set<PositionHistoryEntity> getLastInitialPositionByHistoryTypeAndCurrencyPair(String currencyPair) {
        return positionHistoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair);
    }

    public Set<PositionHistoryEntity> getLastPositionByHistoryTypeAndCurrencyPair(PositionHistoryType positionHistoryType, String currencyPair) {
        return positionHistoryService.getLastPositionByHistoryTypeAndCurrencyPair(positionHistoryType, currencyPair);
    }

    public Set<PositionHistoryEntity> getPositionsByFirstBoughtDate(PositionHistoryType positionHistoryType, String currencyPair, long firstBoughtDate, String orderBy) {
        return positionHistoryService.getPositionsByFirstBoughtDate(positionHistoryType, currencyPair, firstBoughtDate, orderBy);
    }

    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeCached(PositionHistoryType positionHistoryType, int limit) {
        return positionHistoryService.getLimitedPositionsByHistoryTypeCached(positionHistoryType, limit);
    }

    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryType(PositionHistoryType positionHistoryType, int limit, int offset) {
        return positionHistoryService.getLimitedPositionsByHistoryType(positionHistoryType, limit, offset);
    }

    public Set<PositionHistoryEntity> getLimitedPositionsByHistoryTypeOrderById(PositionHistoryType positionHistoryType, int limit, int offset) {
        return positionHistoryService.getLimitedPositionsByHistoryTypeOrderById(positionHistoryType, limit, offset);
    }

    public Set<PositionHistoryEntity> getAllPositionHistoriesByIds(List<Integer> ids) {
        return positionHistoryService.getAllPositionhistoriesByIds(ids);
    }

    public Set<Integer> getAllPositionHistoriesNotIndexed() {
        return positionHistoryService.getAllPositionHistoriesNotIndexed();
    }

    public int countPositionHistoriesForStatsIndex(int lastProcessedId) {
        return positionHistoryService.countPositionHistoriesForStatsIndex(lastProcessedId);
    }

    public Set<Integer> getAllPositionHistoriesNotInList(List<Integer> ids) {
        return positionHistoryService.getAllPositionHistoriesNotInList(ids);
    }

    // Passes the enum constant's name() string, so the history service filters by the type's name
    // rather than by the enum value.
    public Set<Integer> getAllPositionHistoriesNotInList(PositionHistoryType positionHistoryType, List<Integer> ids) {
        return positionHistoryService.getAllPositionHistoriesNotInList(positionHistoryType.name(),ids);
    }

    public List<PositionHistoryEntity> findPositionHistoriesNotIndexedForSearch() {
        return positionHistoryService.findPositionHistoriesNotIndexedForSearch();
    }

    public List<PositionHistoryEntity> findPositionHistoriesAfterId(int lastId) {
        return positionHistoryService.findPositionHistoriesAfterId(lastId);
    }

    public PositionHistoryEntity getPositionBySoldOrderNumber(String soldOrderNumber) {
        return positionHistoryService.getPositionBySoldOrderNumber(soldOrderNumber);
    }

    public PositionHistoryEntity getPositionByBuyOrderNumber(String buyOrderNumber) {
        return positionHistoryService.getPositionByBuyOrderNumber(buyOrderNumber);
    }

    // fixFields is called on each buy and sell strategy attached to the history entry before it is
    // saved, so both lists must be non-null. After the save, the buyLogCount and sellLogCount
    // caches are emptied because a new or changed history row can change those counts. The entity
    // returned by the service, not the caller's instance, is logged and returned.
    public PositionHistoryEntity savePositionHistory(String location, PositionHistoryType historyType, PositionHistoryEntity positionHistoryEntity) {
        positionHistoryEntity.getBuyStrategies().forEach(StrategyDataEntity::fixFields);
        positionHistoryEntity.getSellStrategies().forEach(StrategyDataEntity::fixFields);
        PositionHistoryEntity entity = positionHistoryService.save(location, historyType, positionHistoryEntity);
        cachingService.removeAllByName("buyLogCount", true);
        cachingService.removeAllByName("sellLogCount", true);
        log.info("Saved position history {}", entity.getId());
        return entity;
    }

    public void removeExpiredCache() {
        cachingService.removeExpiredCache();
    }

    public void saveAllPositionHistory(Collection<PositionHistoryEntity> positionHistoryEntities) {
        positionHistoryService.saveAll(positionHistoryEntities);
    }

    public void clearPositionHistoryTable(PositionHistoryType positionHistoryType) {
        positionHistoryService.clearTable(positionHistoryType);
    }

    public void clearPositionHistoryCache() {
        positionHistoryService.clearCache();
    }

    public void fixPositionhistoryOldBalanceAndTCVData() {
        positionHistoryService.fixOldBalanceAndTCVData();
    }

    /*
    ORDER HISTORY SERVICE
     */
    public List<PendingOrderHistoryEntity> getAllPendingHistoryData() {
        // Caches the full pending-order list under allData/allPendingHistoryData for 120 seconds.
        // The cache holds a CopyOnWriteArrayList copy, while the caller that filled it gets the
        // service's own list; later callers within the expiry share the copy, which can be
        // iterated while another thread changes it. Each pending-history write in this class
        // evicts the key, so readers see changes before the 120 s run out.
        Object element = getCacheByNameAndKey("allData", "allPendingHistoryData");
        if (element != null) {
            // The unchecked cast holds because this method is the only one that stores under this
            // key.
            return (List<PendingOrderHistoryEntity>) element;
        }
        List<PendingOrderHistoryEntity> pendingOrderHistoryEntities = pendingOrderHistoryService.getAllPendingHistoryData();
        saveCacheByNameAndKeyExpires("allData", "allPendingHistoryData", new CopyOnWriteArrayList<>(pendingOrderHistoryEntities), 120);
        return pendingOrderHistoryEntities;
    }

    // Scans the cached pending list for the first entry whose pair and type both match ignoring
    // case, or returns null if none does. A null currencyPair or type never matches, because
    // equalsIgnoreCase(null) is false. For example, type "tsl" matches an entry stored as "TSL".
    public PendingOrderHistoryEntity getTSLTPPendingHistoryData(String currencyPair, String type) {
        return getAllPendingHistoryData()
                .stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getType().equalsIgnoreCase(type))
                .findFirst()
                .orElse(null);
    }

    // Uses the same case-insensitive match as getTSLTPPendingHistoryData but returns every hit in
    // cache order, or an empty list when nothing matches.
    public List<PendingOrderHistoryEntity> getAllTSLTPPendingHistoryData(String currencyPair, String type) {
        return getAllPendingHistoryData()
                .stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getType().equalsIgnoreCase(type))
                .collect(Collectors.toList());
    }

    // Order matters here: the order number is stamped on the history entry and the entry is saved
    // first, and the pending record is then created against the entity returned by
    // savePositionHistory rather than the caller's instance. After that, the pending-list cache
    // and the open-orders cache for this pair are evicted; the open-orders key is the pair
    // followed directly by its base currency, with no separator. If the pending save throws, the
    // history save has already happened and neither cache is evicted.
    public PendingOrderHistoryEntity savePendingHistory(String location, OrderResult orderResult, PositionHistoryEntity positionHistoryEntity, String type, String currencyPair) throws Exception {
        positionHistoryEntity.setLastBuyOrderNumber(orderResult.getOrderNumber());
        positionHistoryEntity = savePositionHistory(location, positionHistoryEntity.getHistoryType(), positionHistoryEntity);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = pendingOrderHistoryService.save(orderResult, positionHistoryEntity, type, currencyPair);
        removeCache("allData", "allPendingHistoryData");
        String key = currencyPair + Util.getBaseCurrency(currencyPair);
        removeCache("openOrders", key);
        return pendingOrderHistoryEntity;
    }

    // Evicts the cached pending list after the delete, so the next getAllPendingHistoryData reads
    // the table again.
    public void deletePendingHistory(Exchanges exchange, String currencyPair, String orderNumber) {
        pendingOrderHistoryService.delete(exchange, currencyPair, orderNumber);
        removeCache("allData", "allPendingHistoryData");
    }

    public void clearPendingHistory() {
        pendingOrderHistoryService.clear();
        removeCache("allData", "allPendingHistoryData");
    }

    // Reads the table on every call; getAllOrderHistoryData serves the same query from the allData
    // cache.
    public List<OrderHistoryEntity> getAllOrderHistoryDataNoCache() {
        return orderHistoryService.getAllOrderHistoryData();
    }

    public List<OrderHistoryEntity> getAllOrderHistoryData() {
        // Stores a CopyOnWriteArrayList copy under allData/allOrderHistory. Each order-history
        // write in this class evicts it through removeOrderHistoryCaches, so the next read queries
        // the service again.
        Object element = getCacheByNameAndKey("allData", "allOrderHistory");
        if (element != null) {
            return (List<OrderHistoryEntity>) element;
        }
        List<OrderHistoryEntity> orderHistoryEntities = orderHistoryService.getAllOrderHistoryData();
        saveCacheByNameAndKeyExpires("allData", "allOrderHistory", new CopyOnWriteArrayList<>(orderHistoryEntities), 0);
        return orderHistoryEntities;
    }

    public List<OrderHistoryEntity> getAllOrderHistoryDataWithoutDCA() {
        // Uses the same caching pattern as getAllOrderHistoryData under its own key, and
        // removeOrderHistoryCaches evicts it together with the others.
        Object element = getCacheByNameAndKey("allData", "allOrderHistoryNoDCA");
        if (element != null) {
            return (List<OrderHistoryEntity>) element;
        }
        List<OrderHistoryEntity> orderHistoryEntities = orderHistoryService.getAllOrderHistoryDataWithoutDCA();
        saveCacheByNameAndKeyExpires("allData", "allOrderHistoryNoDCA", new CopyOnWriteArrayList<>(orderHistoryEntities), 0);
        return orderHistoryEntities;
    }

    public List<OrderHistoryEntity> getAllOrderHistoryProcessing(String type) {
        // The cache key is "allOrderHistoryProcessing" followed by type, so each type gets its own
        // entry; removeOrderHistoryCaches evicts the entries built from the BUYPROCESSING and
        // SELLPROCESSING names. For example, type "BUYPROCESSING" uses the key
        // allOrderHistoryProcessingBUYPROCESSING.
        Object element = getCacheByNameAndKey("allData", "allOrderHistoryProcessing" + type);
        if (element != null) {
            return (List<OrderHistoryEntity>) element;
        }
        List<OrderHistoryEntity> orderHistoryEntities = orderHistoryService.getAllOrderHistoryProcessing(type);
        saveCacheByNameAndKeyExpires("allData", "allOrderHistoryProcessing" + type, new CopyOnWriteArrayList<>(orderHistoryEntities), 0);
        return orderHistoryEntities;
    }

    // This overload clears the order-history caches in the same way as the one below.
    public OrderHistoryEntity saveOrderHistory(OrderHistoryEntity orderHistoryEntity) {
        OrderHistoryEntity savedEntity = orderHistoryService.save(orderHistoryEntity);
        removeOrderHistoryCaches();
        return savedEntity;
    }

    public OrderHistoryEntity saveOrderHistory(OrderResult orderResult, OrderHistoryType type, String currencyPair, boolean dca, PTOrderTypeOrTime orderTypeOrTime) {
        // The type is passed by enum name. The caches are evicted only after the save returns, and
        // not at all if it throws.
        OrderHistoryEntity orderHistoryEntity = orderHistoryService.save(orderResult, type.name(), currencyPair, dca, orderTypeOrTime);
        removeOrderHistoryCaches();
        return orderHistoryEntity;
    }

    public void deleteOrderHistory(int id) {
        // The caches are evicted before the first delete attempt, so they are gone even when every
        // attempt fails. This loop allows 20 attempts with 200 ms sleeps, about 4 s before the
        // error is logged and rethrown, twice the budget of saveOrDelete.
        removeOrderHistoryCaches();
        // Repeats the delete until the entry is gone (EmptyResultDataAccessException) or retries run out
        for (int i = 1; ; i++) {
            try {
                orderHistoryService.delete(id);
            } catch (EmptyResultDataAccessException ignore) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                if (i >= 20) {
                    log.error("Error deleting order history id {}", id);
                    throw e;
                }
            }
        }
    }

    public void clearOrderHistory() {
        // Evicts before clearing the table, the reverse of the order the save methods use.
        removeOrderHistoryCaches();
        orderHistoryService.clear();
    }

    // Drops every cached order-history list, because a changed row can affect each of them.
    private void removeOrderHistoryCaches() {
        removeCache("allData", "allOrderHistory");
        removeCache("allData", "allOrderHistoryNoDCA");
        removeCache("allData", "allOrderHistoryProcessing" + OrderHistoryType.BUYPROCESSING.name());
        removeCache("allData", "allOrderHistoryProcessing" + OrderHistoryType.SELLPROCESSING.name());
    }

    /*
    GENERAL DATA SERVICE
     */
    public void saveGeneralData(GeneralDataEntity generalDataEntity) {
        generalDataService.saveGeneralData(generalDataEntity);
    }

    public GeneralDataEntity getGeneralData() {
        // Loads the single general-data row stored under one fixed key; every caller gets that
        // same row.
        return generalDataService.getGeneralData("EvmeRoData");
    }

    /*
    STRATEGY DATA SERVICE
     */
    public List<StrategyDataEntity> getAllStrategyData() {
        return strategyDataService.getAllStrategyData();
    }

    public void deleteStrategyDataById(int id) {
        strategyDataService.deleteById(id);
    }

    public void deleteAllStrategyData(List<StrategyDataEntity> strategyDataEntities) {
        strategyDataService.delete(strategyDataEntities);
    }

    /*
    CACHED TRADE HISTORY SERVICE
     */
    public List<CachedTradeHistoryEntity> getAllCachedTradeHistory() {
        return cachedTradeHistoryService.findAll();
    }

    public List<CachedTradeHistoryEntity> getAllCorruptedCachedTradeHistoryLimit10000() {
        return cachedTradeHistoryService.findAllCorruptedLimit10000();
    }

    public List<CachedTradeHistoryEntity> getCalculatedCachedTradeHistoryLimit100() {
        return cachedTradeHistoryService.findCalculatedRecordsLimit100();
    }

    public void saveAllCachedTradeHistory(List<CachedTradeHistoryEntity> cachedTradeHistoryEntities, boolean testMode) {
        // With testMode false, the rows go to the live cached-trade-history table. With testMode
        // true, each row is copied into a TestModeTradeHistoryEntity for its pair and written to
        // the test-mode table instead, leaving the live table untouched.
        if (!testMode) {
            cachedTradeHistoryService.saveAll(cachedTradeHistoryEntities);
        } else {
            List<TestModeTradeHistoryEntity> testModeTradeHistoryEntities = new ArrayList<>();
            for (CachedTradeHistoryEntity cachedTradeHistoryEntity : cachedTradeHistoryEntities) {
                TestModeTradeHistoryEntity testModeTradeHistoryEntity = new TestModeTradeHistoryEntity(
                        cachedTradeHistoryEntity.getCurrencyPair(),
                        cachedTradeHistoryEntity);
                testModeTradeHistoryEntities.add(testModeTradeHistoryEntity);
            }
            saveAllTestModeTradeHistory(testModeTradeHistoryEntities);
        }

    }

    public void deleteCachedTradeHistory(CachedTradeHistoryEntity cachedTradeHistoryEntity, boolean testMode) {
        // In test mode, the test-mode entity is built only to get the order number it takes from
        // the cached row, and rows are then deleted from the test-mode table by that order number
        // rather than by entity identity.
        if (!testMode) {
            cachedTradeHistoryService.delete(cachedTradeHistoryEntity);
        } else {
            TestModeTradeHistoryEntity tmthe = new TestModeTradeHistoryEntity(
                    cachedTradeHistoryEntity.getCurrencyPair(),
                    cachedTradeHistoryEntity);
            deleteTestModeTradeHistoryByOrderNumber(tmthe.getOrderNumber());
        }
    }

    // Always targets the live table; unlike the single-row delete, there is no test-mode branch.
    public void deleteAllCachedTradeHistory(List<CachedTradeHistoryEntity> cachedTradeHistoryEntities) {
        cachedTradeHistoryService.deleteAll(cachedTradeHistoryEntities);
    }

    /*
    TestModeBalance
     */
    public Map<String, CompleteBalance> getCompleteBalanceMap() {
        // Cache the whole balance table
        Object element = getCacheByNameAndKey("testModeBalanceEntityCache", "balanceMap");
        if (element != null) {
            return (Map<String, CompleteBalance>) element;
        }

        // Builds one CompleteBalance per test-mode balance row, keyed by the row's currency, with
        // the sixth argument fixed at zero and the last at null. If two rows share a currency, the
        // one that comes later in findAll's iteration order wins. The map is cached as balanceMap
        // in the same cache as the per-currency entries, which is why saveTestModeBalance evicts
        // both.
        Map<String, CompleteBalance> testModeBalanceEntityMap = new HashMap<>();
        Set<TestModeBalanceEntity> testModeBalanceEntities = testModeBalanceService.findAll();
        for (TestModeBalanceEntity tmbe : testModeBalanceEntities) {
            CompleteBalance completeBalance = new CompleteBalance(
                    tmbe.getCurrencyPair(), tmbe.getAvailable(),
                    tmbe.getOnOrders(),
                    tmbe.getBtcValue(), tmbe.getDust(), BigDecimal.ZERO, null);
            testModeBalanceEntityMap.put(tmbe.getCurrency(), completeBalance);
        }
        saveCacheByNameAndKeyExpires("testModeBalanceEntityCache", "balanceMap", testModeBalanceEntityMap, 0);
        return testModeBalanceEntityMap;
    }

    public TestModeBalanceEntity getTestModeBalanceEntity(String currency) {
        // Per-currency lookups share testModeBalanceEntityCache with the balanceMap entry. A null
        // cached element counts as a miss, so the database is queried again.
        Object element = getCacheByNameAndKey("testModeBalanceEntityCache", currency);
        if (element != null) {
            return (TestModeBalanceEntity) element;
        }
        TestModeBalanceEntity testModeBalanceEntity = testModeBalanceService.findByCurrency(currency);
        saveCacheByNameAndKeyExpires("testModeBalanceEntityCache", currency, testModeBalanceEntity, 0);
        return testModeBalanceEntity;
    }

    public void clearTestModeBalances() {
        // Clears the table first and then drops every key in the balance cache, so the
        // per-currency entries and balanceMap are all rebuilt on the next read.
        testModeBalanceService.clearTable();
        removeAllCache("testModeBalanceEntityCache");
    }

    public TestModeBalanceEntity saveTestModeBalance(TestModeBalanceEntity testModeBalanceEntity) {
        // Evicts the currency's own entry and the aggregated map before the save, since the map
        // also holds this row's values. The saved entity returned by the service is not put back
        // into the cache.
        removeCache("testModeBalanceEntityCache", testModeBalanceEntity.getCurrency());
        removeCache("testModeBalanceEntityCache", "balanceMap");
        return testModeBalanceService.save(testModeBalanceEntity);
    }

    public Set<TestModeBalanceEntity> getAllTestModeBalances() {
        // Reads the table directly, bypassing the balance cache.
        return testModeBalanceService.findAll();
    }

    /*
    TestModeTradeHistory
     */
    public List<TestModeTradeHistoryEntity> getAllTestModeTradeHistory() {
        return testModeTradeHistoryService.findAll();
    }

    public List<TestModeTradeHistoryEntity> getAllCorruptedTestModeTradeHistoryLimit4000() {
        return testModeTradeHistoryService.findAllCorruptedLimit4000();
    }

    public void deleteAllCorruptedTestModeTradeHistory() {
        testModeTradeHistoryService.deleteAllCorrupted();
    }

    public void deleteAllCorruptedCalculatedTestModeTradeHistory() {
        testModeTradeHistoryService.deleteAllCorruptedCalculated();
    }

    public List<TestModeTradeHistoryEntity> getAllTestModeTradeHistoryByCurrencyPair(String currencyPair) {
        return testModeTradeHistoryService.findAllByCurrencyPair(currencyPair);
    }

    public void saveAllTestModeTradeHistory(List<TestModeTradeHistoryEntity> testModeTradeHistoryEntity) {
        testModeTradeHistoryService.saveAll(testModeTradeHistoryEntity);
    }

    public void clearTestModeTradeHistories() {
        testModeTradeHistoryService.clearTable();
    }

    public List<CachedTradeHistoryEntity> getTestModeTradeHistoryList(String currencyPair) {
        // Turns each test-mode trade for the pair into a CachedTradeHistoryEntity, so test-mode
        // callers get the same type that getTradeHistoryList returns for live trading. Besides the
        // constructor fields, it copies leverage, the cross-margin flag, the first and last bought
        // dates and the pending-sell flag. The result keeps findAllByCurrencyPair's order and is
        // empty when the pair has no rows.
        List<TestModeTradeHistoryEntity> testModeTradeHistoryEntities = testModeTradeHistoryService.findAllByCurrencyPair(currencyPair);
        List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = new ArrayList<>();
        for (TestModeTradeHistoryEntity tmthe : testModeTradeHistoryEntities) {
            CachedTradeHistoryEntity tradeHistory = new CachedTradeHistoryEntity(
                    tmthe.getCurrencyPair(),
                    tmthe.getDateEpoch(), tmthe.getRate(),
                    tmthe.getAmount(), tmthe.getTotal(), tmthe.getFee(),
                    tmthe.getOrderNumber(),
                    tmthe.getType());
            tradeHistory.setLeverage(tmthe.getLeverage());
            tradeHistory.setCrossMargin(tmthe.isCrossMargin());
            tradeHistory.setFirstBoughtDate(tmthe.getFirstBoughtDate());
            tradeHistory.setLastBoughtDate(tmthe.getLastBoughtDate());
            tradeHistory.setPendingSell(tmthe.isPendingSell());
            cachedTradeHistoryEntities.add(tradeHistory);
        }
        return cachedTradeHistoryEntities;
    }

    public List<CachedTradeHistoryEntity> getTradeHistoryList(String currencyPair) {
        // Live counterpart of getTestModeTradeHistoryList, returning the stored rows as they are.
        return cachedTradeHistoryService.findAllByCurrencyPair(currencyPair);
    }

    /*
    TestModeOpenOrders
     */
    public List<TestModeOpenOrderEntity> getAllTestModeOpenOrders() {
        return testModeOpenOrderService.findAll();
    }

    public List<TestModeOpenOrderEntity> getAllTestModeOpenOrdersByCurrencyPair(String currencyPair) {
        return testModeOpenOrderService.findAllByCurrencyPair(currencyPair);
    }

    public void saveTestModeOpenOrder(TestModeOpenOrderEntity testModeOpenOrderEntity) {
        testModeOpenOrderService.save(testModeOpenOrderEntity);
    }

    public void saveAllTestModeOpenOrders(List<TestModeOpenOrderEntity> testModeOpenOrderEntities) {
        testModeOpenOrderService.saveAll(testModeOpenOrderEntities);
    }

    public void deleteTestModeOpenOrderByOrderNumber(String orderNumber) {
        testModeOpenOrderService.deleteByOrderNumber(orderNumber);
    }

    public void clearTestModeOpenOrders() {
        testModeOpenOrderService.clearTable();
    }

    public Map<String, List<OpenOrder>> getOpenOrdersMap() {
        // Groups all test-mode open orders by currency pair, building a fresh map on every call
        // with no caching. getOrDefault returns the list already started for a pair, or a new one
        // that put then stores, and orders keep findAll's order within each list. Rate, amount,
        // total and leverage are turned into BigDecimal through BigDecimalUtil. For example, rows
        // o1 and o2 for pair A and o3 for pair B give A to [o1, o2] and B to [o3].
        Map<String, List<OpenOrder>> testModeOpenOrdersMap = new HashMap<>();
        List<TestModeOpenOrderEntity> testModeOpenOrderEntities = testModeOpenOrderService.findAll();
        for (TestModeOpenOrderEntity tmooe : testModeOpenOrderEntities) {
            List<OpenOrder> openOrders = testModeOpenOrdersMap.getOrDefault(tmooe.getCurrencyPair(), new ArrayList<>());
            OpenOrder openOrder = new OpenOrder(tmooe.getOrderNumber(), tmooe.getType(),
                    BigDecimalUtil.createBigDecimal(tmooe.getRate()),
                    BigDecimalUtil.createBigDecimal(tmooe.getAmount()),
                    BigDecimalUtil.createBigDecimal(tmooe.getTotal()));
            openOrder.setLeverage(BigDecimalUtil.createBigDecimal(tmooe.getLeverage()));
            openOrders.add(openOrder);
            testModeOpenOrdersMap.put(tmooe.getCurrencyPair(), openOrders);
        }
        return testModeOpenOrdersMap;
    }

    /*
    StoredAverages
     */
    public List<StoredAverageEntity> getAllStoredAverages() {
        return storedAverageService.findAll();
    }

    public void clearStoredAverages() {
        storedAverageService.clearTable();
    }

    // After detaching, later changes to the entity are not tracked by the persistence context and
    // are stored only by an explicit save. A null argument is ignored, so a lookup that found
    // nothing can be passed straight in.
    public void detachPositionEntity(PositionEntity positionEntity) {
        if (positionEntity == null) {
            return;
        }
        entityManager.detach(positionEntity);
    }

    public void clearTradeHistoryCache(String currencyPair) {
        // Defaults resetCounter to true.
        clearTradeHistoryCache(currencyPair, true);
    }

    public void clearTradeHistoryCache(String currencyPair, boolean resetCounter) {
        cachingService.clearTradeHistoryCache(currencyPair, resetCounter);
    }

    public List<CachedTradeHistoryEntity> getLastTradeHistory(String currencyPair) {
        return cachingService.getLastTradeHistory(currencyPair);
    }

    public List<CachedTradeHistoryEntity> getLastTradeHistoryOrDefault(String currencyPair) {
        // Never returns null: a missing cache entry becomes an immutable empty list, so callers
        // must not add to the result.
        List<CachedTradeHistoryEntity> tradeHistory = cachingService.getLastTradeHistory(currencyPair);
        return tradeHistory == null ? Collections.emptyList() : tradeHistory;
    }

    public void putLastTradeHistory(String currencyPair, List<CachedTradeHistoryEntity> data) {
        cachingService.putLastTradeHistory(currencyPair, data);
    }

    public void deleteAllCachedTradehistoryForCurrencyPair(String currencyPair) {
        cachedTradeHistoryService.deleteAllByCurrencyPair(currencyPair);
    }

    public void deletePendingPositionByCurrencyPairAndOrderNumber(String currencyPair, String orderNumber) {
        pendingPositionService.deleteByCurrencyPairAndOrderNumber(currencyPair, orderNumber);
    }

    public void deletePendingPositionByLastUpdatedBefore(long lastUpdated) {
        pendingPositionService.deleteByLastUpdatedBefore(lastUpdated);
    }

    public Set<PendingPositionEntity> getAllPendingPositions() {
        // Wraps the service's result in a new HashSet, so elements that are equal under equals
        // collapse into one, and callers can add or remove elements without changing the service's
        // collection.
        return new HashSet<>(pendingPositionService.getAllPendingPositions());
    }

    public void savePendingPosition(PendingPositionEntity pendingPositionEntity) {
        pendingPositionService.savePendingPosition(pendingPositionEntity);
    }

    public void clearPendingPositionTable() {
        pendingPositionService.clearTable();
    }

    private void removeCache(String cacheName, String key) {
        removeCacheByNameAndKey(cacheName, key);
    }

    private void removeAllCache(String cacheName) {
        // Always passes deleteKey as true.
        removeAllCacheByName(cacheName, true);
    }

    public synchronized void deletePositionHistory(List<Integer> ids) {
        // synchronized on the service instance like saveOrDelete, so it never runs at the same
        // time as another synchronized method here. The buy and sell log-count caches are dropped
        // before the rows are deleted, matching savePositionHistory, which drops them after a
        // save.
        cachingService.removeAllByName("buyLogCount", true);
        cachingService.removeAllByName("sellLogCount", true);
        positionHistoryService.deleteAll(ids);
    }

    public void deleteTestModeTradeHistoryByOrderNumber(String orderNumber) {
        testModeTradeHistoryService.deleteByOrderNumber(orderNumber);
    }

    public void deleteAllTestModeTradeHistory(List<TestModeTradeHistoryEntity> testModeTradeHistoryEntities) {
        testModeTradeHistoryService.deleteAll(testModeTradeHistoryEntities);
    }

    public void deleteAllCachedTradehistory() {
        cachedTradeHistoryService.clearTable();
    }

    public void deleteAllCachedTradehistoryLimit1000() {
        cachedTradeHistoryService.clearTableLimit1000();
    }

    public SettingEntity getSettingByName(SettingName settingName) {
        // Looks up by the enum constant's name(); getSettingByNameString takes any raw string
        // name.
        return settingEntityService.findByName(settingName.name());
    }

    public SettingEntity getSettingByNameString(String settingName) {
        return settingEntityService.findByName(settingName);
    }

    public void deleteSettingByName(SettingName settingName) {
        settingEntityService.deleteByName(settingName.name());
    }

    public void saveOrUpdateSetting(SettingType settingsType, SettingEntity settingEntity) {
        // Overwrites the entity's type with settingsType before saving, so the caller's entity is
        // changed in place.
        settingEntity.setType(settingsType);
        settingEntityService.saveSetting(settingEntity);
    }

    public void saveAllSettings(List<SettingEntity> settingEntities) {
        settingEntityService.saveAll(settingEntities);
    }

    public List<SettingEntity> getSettingsByType(SettingType type) {
        return settingEntityService.findAllByType(type);
    }

    public List<SettingEntity> getAllSettings() {
        return settingEntityService.findAll();
    }

    // STATS AFTER SALE
    public List<StatsASEntity> getAllStatsASAfterDate(long soldAfterDate) {
        return statsASService.getAllSoldAfterDate(soldAfterDate);
    }

    public void saveAllStatsAS(Collection<StatsASEntity> statsASEntities) {
        statsASService.saveAll(statsASEntities);
    }

    public void clearStatsAfterSale() {
        statsASService.clearTable();
    }

    // STATS DRAW DOWN
    public StatsDDEntity getStatsDDByCurrencyPair(String currencyPair) {
        return statsDDService.getByCurrencyPair(currencyPair);
    }

    public void removeStatsDDByCurrencyPair(String currencyPair) {
        // A missing row raises EmptyResultDataAccessException, which is swallowed, so removing an
        // unknown pair does nothing. Other exceptions propagate.
        try {
            statsDDService.deleteByCurrencyPair(currencyPair);
        } catch (EmptyResultDataAccessException ignore) {
        }
    }

    public List<StatsDDEntity> getAllStatsDD() {
        return statsDDService.getAll();
    }

    public void saveAllStatsDD(Collection<StatsDDEntity> statsDDEntities) {
        statsDDService.saveAll(statsDDEntities);
    }

    public void updateAllStatsDD(Map<String, Ticker> tickersMap) {
        // Feeds the draw-down update with the PAIRS and DCA memory positions, both already
        // stripped of "-PROCESSING" entries by getAllMemoryPositionsByLogType, plus the caller's
        // tickers.
        statsDDService.updateAllStatsDD(
                getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS),
                getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA), tickersMap);
    }

    public StatsDDEntity updateStatsDD(Ticker ticker, PositionEntity positionEntity, boolean createNew) {
        return statsDDService.updateStatsDD(ticker, positionEntity, createNew);
    }

    public void clearStatsDrawDown() {
        statsDDService.clearTable();
    }

    /*
    CACHE
     */
    public Object getCacheByNameAndKey(String name, String key) {
        return cachingService.getByNameAndKey(name, key);
    }

    public void saveCacheByNameAndKeyExpires(String name, String key, Object object, long seconds) {
        cachingService.saveByNameAndKeyExpires(name, key, object, seconds);
    }

    public void removeCacheByNameAndKey(String name, String key) {
        cachingService.removeByNameAndKey(name, key);
    }

    public void removeAllCacheByName(String name, boolean deleteKey) {
        cachingService.removeAllByName(name, deleteKey);
    }

    public void removeAllCachedAndMemoryData() {
        // Resets working state: processed signals, the possible-position table, the WATCH_MODE,
        // PAIRS, DCA, DUST and RESERVED memory-position tables, the blocked pairs in
        // StrategyRunnerHelper, every CachingService entry, and the static total, liquidation flag
        // and stats maps in StaticUtil. Position, history, settings and test-mode tables are not
        // touched.
        cachingService.getProcessedSignals().clear();
        clearPBLTable();
        clearMemoryPositionTable(MemoryPositionLogType.WATCH_MODE);
        clearMemoryPositionTable(MemoryPositionLogType.PAIRS);
        clearMemoryPositionTable(MemoryPositionLogType.DCA);
        clearMemoryPositionTable(MemoryPositionLogType.DUST);
        clearMemoryPositionTable(MemoryPositionLogType.RESERVED);
        StrategyRunnerHelper.clearBlockedPairs();
        cachingService.removeAllCache();
        StaticUtil.totalCurrentValueEx = 0;
        StaticUtil.globalLiquidation = false;
        StaticUtil.statsASEntitiesMap.clear();
        StaticUtil.statsDDEntitiesMap.clear();
    }

    /*
     REVERSAL_POSITION SERVICE
    */

    public void saveReversalPosition(ReversalPositionEntity reversalPositionEntity) {
        reversalPositionService.savePosition(reversalPositionEntity);
    }

    public void updateReversalPositionInMemory(ReversalPositionEntity reversalPositionEntity) {
        reversalPositionService.updatePositionInMemory(reversalPositionEntity);
    }

    public void clearReversalPositionTable() {
        reversalPositionService.clearTable();
    }

    public List<ReversalPositionEntity> getAllReversalPositions() {
        return reversalPositionService.getAllPositions();
    }

    public void deleteReversalPositionById(Integer id) {
        reversalPositionService.deleteById(id);
    }

    /*
    TradeSignalService
     */
    public void saveTradeSignal(TradeSignalEntity tradeSignalEntity) {
        // The signalLogCount cache is emptied before the save, so it stays cleared even if the
        // save throws.
        cachingService.removeAllByName("signalLogCount", true);
        tradeSignalService.saveTradeSignal(tradeSignalEntity);
    }

    public int countTradeSignalEntities(String exchange) {
        return tradeSignalService.countTradeSignalEntities(exchange);
    }

    public List<TradeSignalEntity> getAllTradeSignalSearchResults(String exchange, String searchTerm, int limit, int page) {
        return tradeSignalService.getAllTradeSignalSearchResults(exchange, searchTerm, limit, page);
    }

    public Map<String, TradeSignalEntity> getRecentTradeSignalEntities() {
        return tradeSignalService.findRecentTradeSignalEntities();
    }

    public void clearTradeSignalEntityTable() {
        tradeSignalService.clearTable();
    }

    public List<TradeSignalEntity> getProcessedSignals() {
        return cachingService.getProcessedSignals();
    }

    public synchronized void addProcessedSignal(TradeSignalEntity signal) {
        // synchronized on this service, so adds made through this method run one at a time.
        cachingService.getProcessedSignals().add(signal);
    }

    public void clearProcessedSignals() {
        // Empties the same processed-signal list that removeAllCachedAndMemoryData clears, without
        // touching anything else.
        cachingService.getProcessedSignals().clear();
    }


    public void deleteAllCorruptedCalculated() {
        cachedTradeHistoryService.deleteAllCorruptedCalculated();
    }

    /*
    PostionHistorySearch
     */
    public List<Integer> getAllPositionHistorySearchResults(PositionHistoryType positionHistoryType, String market, String searchTerm, PositionSortType sortType, PositionSortDirection direction, int limit, int page) {
        // Returns only matching history ids; limit and page are passed through for paging.
        return positionHistorySearchService.getAllPositionHistorySearchResults(positionHistoryType, market, searchTerm, sortType, direction, limit, page);
    }

    public void saveAllPositionHistorySearch(Set<PositionHistorySearchEntity> positionHistorySearchEntities) {
        positionHistorySearchService.saveAll(positionHistorySearchEntities);
    }

    public void clearPositionHistorySearch() {
        positionHistorySearchService.clearTable();
    }

    public void clearPositionHistorySearch(String currencyPair, PositionHistoryType positionHistoryType) {
        positionHistorySearchService.clearTableByPairAndHistoryType(currencyPair, positionHistoryType);
    }

    public void deleteQuickSaveData(String Id) {
        quickSaveService.deleteData(Id);
    }

    public void saveQuickSaveData(QuickSaveEntity quickSaveEntity) {
        quickSaveService.saveData(quickSaveEntity);
    }

    public QuickSaveEntity getQuickSaveDataByNameAndKey(String key) {
        return quickSaveService.findByNameAndKey(key);
    }

}
