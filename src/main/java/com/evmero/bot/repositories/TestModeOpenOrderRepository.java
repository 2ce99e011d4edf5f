/*
 * Stores test-mode open orders keyed by String, adding a lookup by currency pair.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.TestModeOpenOrderEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TestModeOpenOrderRepository extends JpaRepository<TestModeOpenOrderEntity, String> {
    /**
     * Matches the pair exactly and returns every open order for it, unordered.
     */
    @Query(value = "from TestModeOpenOrderEntity tmooe where tmooe.currencyPair = ?1")
    List<TestModeOpenOrderEntity> findAllByCurrencyPair(String currencyPair);
}
