/*
 * Queries position history rows. A custom fragment does filtered, paged lookups of open positions.
 * Declared queries count, fetch by id or order number, and bulk-delete or bulk-update rows.
 * Several native queries pick up to 500 non-PENDING_HISTORY rows at a time that are absent from
 * position_history_search_entity or from a given id list, so a caller can process them in batches.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.repositories.custom.CustomPositionHistoryRepository;
import com.evmero.bot.utils.constants.PositionHistoryType;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionHistoryRepository extends CustomPositionHistoryRepository, JpaRepository<PositionHistoryEntity, Integer> {
    /**
     * limit and offset page the result, so the search can be paged.
     */
    @Override
    Set<PositionHistoryEntity> getlimitedOpenPositionsByHistoryTypeFilter(String positionHistoryType, String currencyPair, String filter, String orderBy, int limit, int offset);

    /**
     * Counts only rows with closed = false, matched on the string form of the history type.
     */
    @Query(value = "select count(*) from position_history_entity phe where phe.history_type = ?1 and phe.closed = false", nativeQuery = true)
    int countOpenPositionsByHistoryType(String historyType);

    /**
     * Counts non-PENDING_HISTORY rows with id up to the given one. For ids 1, 2 (PENDING_HISTORY)
     * and 3, passing 3 yields 2.
     */
    @Query(value = "select count(*) from position_history_entity phe where phe.history_type != 'PENDING_HISTORY' and phe.id <= ?1", nativeQuery = true)
    int countPositionHistoriesForStatsIndex(int id);

    /**
     * Returns null when no row has both that id and that type.
     */
    @Query(value = "from PositionHistoryEntity phe where phe.historyType = ?1 and phe.id = ?2")
    PositionHistoryEntity getAllPositionsByHistoryTypeAndId(PositionHistoryType historyType, int id);

    @Query(value = "from PositionHistoryEntity phe where phe.id = ?1")
    PositionHistoryEntity getPositionsHistoryById(int id);

    /**
     * Returns only the type column, or null when the id is absent.
     */
    @Query(value = "select phe.historyType from PositionHistoryEntity phe where phe.id = ?1")
    PositionHistoryType getPositionHistoryTypeById(int id);

    @Query(value = "from PositionHistoryEntity phe where phe.id in ?1")
    Set<PositionHistoryEntity> getAllPositionsHistoriesByIds(List<Integer> ids);

    /**
     * limit 1 returns a single row without ordering, so when several rows share a sold order
     * number, the one chosen is arbitrary.
     */
    @Query(value = "select * from position_history_entity phe where phe.sold_order_number = ?1 limit 1", nativeQuery = true)
    PositionHistoryEntity getPositionBySoldOrderNumber(String orderNumberLocalCurrency);

    /**
     * Has no limit, so more than one match raises an exception in Spring Data instead of returning
     * a row.
     */
    @Query(value = "from PositionHistoryEntity phe where phe.lastBuyOrderNumber = ?1")
    PositionHistoryEntity getPositionByBuyOrderNumber(String orderNumberLocalCurrency);

    /**
     * A bulk delete, which bypasses the persistence context and cascades.
     */
    @Modifying
    @Query(value = "delete from PositionHistoryEntity ppe where ppe.historyType = ?1")
    void deleteByHistoryType(PositionHistoryType historyType);

    /**
     * Overload of the inherited deleteAll that deletes by id in one statement.
     */
    @Modifying
    @Query(value = "delete from PositionHistoryEntity phe where phe.id in ?1")
    void deleteAll(List<Integer> ids);

    /**
     * Zeroes oldBalance on every SELL_HISTORY row at once.
     */
    @Modifying
    @Query(value = "update PositionHistoryEntity phe set phe.oldBalance = 0 where phe.historyType = 'SELL_HISTORY'")
    void fixOldBalanceData();

    /**
     * Marks the row closed = true, and the row itself stays in the table.
     */
    @Modifying
    @Query(value = "update PositionHistoryEntity phe set phe.closed = true where phe.id = ?1")
    void markDeleted(int id);

    /**
     * Zeroes TCV on every SELL_HISTORY row.
     */
    @Modifying
    @Query(value = "update PositionHistoryEntity phe set phe.TCV = 0 where phe.historyType = 'SELL_HISTORY'")
    void fixTCVData();

    /**
     * Returns ids only, at most 500 per call. The rows stay eligible until they are added to
     * position_history_search_entity.
     */
    @Query(value = "select phe.id from position_history_entity phe where phe.history_type != 'PENDING_HISTORY' and phe.id not in (select id from position_history_search_entity) limit 500", nativeQuery = true)
    Set<Integer> getAllPositionHistoriesNotIndexed();

    /**
     * The caller supplies the ids to exclude, and at most 500 ids come back.
     */
    @Query(value = "select phe.id from position_history_entity phe where phe.history_type != 'PENDING_HISTORY' and phe.id not in ?1 limit 500", nativeQuery = true)
    Set<Integer> getAllPositionHistoriesNotInList(List<Integer> ids);

    /**
     * Searches only the 200 newest rows of the type by sold_date. If the ids cover 190 of those
     * 200, the call returns 10 ids, however many older rows exist.
     */
    @Query(value = "SELECT phe.id FROM position_history_entity phe WHERE phe.id IN (SELECT id FROM position_history_entity tmp where tmp.history_type = ?1 ORDER BY tmp.sold_date DESC limit 200) AND history_type = ?1 AND phe.id NOT IN (?2)", nativeQuery = true)
    Set<Integer> getAllPositionHistoriesNotInList(String historyType, List<Integer> ids);

    /**
     * An anti-join version of getAllPositionHistoriesNotIndexed that returns full entities ordered
     * by id, at most 500.
     */
    @Query(value = "select phe.* from position_history_entity phe left join position_history_search_entity phs on phs.id = phe.id where phe.history_type != 'PENDING_HISTORY' and phs.id is null order by phe.id limit 500", nativeQuery = true)
    List<PositionHistoryEntity> findPositionHistoriesNotIndexedForSearch();

    /**
     * Keyset paging: pass the last id of the previous batch. If a batch ended at id 1040, passing
     * 1040 returns the next 500 rows with higher ids.
     */
    @Query(value = "select phe.* from position_history_entity phe where phe.history_type != 'PENDING_HISTORY' and phe.id > ?1 order by phe.id limit 500", nativeQuery = true)
    List<PositionHistoryEntity> findPositionHistoriesAfterId(int id);
}
