/*
 * Stores position entries that are separated by log type. Every query here filters on logType
 * first, then narrows by pair, order number, an active-pair list or last update time.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.utils.constants.PositionLogType;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionRepository extends JpaRepository<PositionEntity, Integer> {
    /**
     * Removes every entry of the log type across all pairs.
     */
    @Modifying
    @Query(value = "delete from PositionEntity ppe where ppe.logType = ?1")
    void deleteByLogType(PositionLogType logType);

    @Modifying
    @Query(value = "delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2")
    void deleteByLogTypeAndCurrencyPair(PositionLogType logType, String currencyPair);

    /**
     * All three values must match, so other entries for the same pair are kept.
     */
    @Modifying
    @Query(value = "delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2 and ppe.lastBuyOrderNumber = ?3")
    void deleteByLogTypeAndCurrencyPairAndOrderNumber(PositionLogType logType, String currencyPair, String orderNumber);

    /**
     * Keeps only pairs in the list. With active [A, B] and entries for A and C, the C entry is
     * deleted.
     */
    @Modifying
    @Query(value = "delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair NOT IN ?2")
    void deleteByLogTypeAndCurrencyPairNotInList(PositionLogType logType, List<String> activeCurrencyPairs);

    /**
     * The comparison is strict, so an entry whose lastUpdated equals the cutoff is kept.
     */
    @Modifying
    @Query(value = "delete from PositionEntity ppe where ppe.logType = ?1 and ppe.lastUpdated < ?2")
    void deleteByLastUpdatedBefore(PositionLogType logType, long lastUpdated);

    /**
     * Returned as a Set, so duplicate entities collapse.
     */
    @Query(value = "from PositionEntity ppe where ppe.logType = ?1")
    Set<PositionEntity> getAllPositionsByLogType(PositionLogType logType);

    /**
     * Returns a List, because a pair can hold several entries of one log type.
     */
    @Query(value = "from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2")
    List<PositionEntity> getPositionByLogTypeAndCurrencyPair(PositionLogType logType, String currencyPair);



}
