/*
 * Deletes pending order rows by exchange, pair and order number, removes rows orphaned from their
 * position history, or clears the whole table.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.data.core.Exchanges;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PendingOrderHistoryRepository extends JpaRepository<PendingOrderHistoryEntity, Integer> {

    /**
     * Bulk JPQL delete, so no entities are loaded and any cascade or lifecycle callback is
     * skipped.
     */
    @Modifying
    @Query(value = "delete from PendingOrderHistoryEntity pohe where pohe.exchange = ?1 and pohe.currencyPair = ?2 and pohe.orderNumber = ?3")
    void deleteByExchangeAndCurrencyAndOrderNumber(Exchanges exchange, String currency, String orderNumber);

    /**
     * Removes rows whose linked position history id no longer exists in PositionHistoryEntity.
     */
    @Modifying
    @Query(value = "delete from PendingOrderHistoryEntity pohe where pohe.positionHistoryEntity.id not in (select phe.id from PositionHistoryEntity phe)")
    void deleteWithoutPositionHistory();

    /**
     * Overrides the inherited deleteAll with one bulk statement instead of loading and removing
     * each entity.
     */
    @Override
    @Modifying
    @Query(value = "delete from PendingOrderHistoryEntity")
    void deleteAll();
}
