/*
 * Reads and deletes test-mode trade rows. Reads come per pair, newest first, and deletes work by
 * order number or by marker substrings in order_number.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.TestModeTradeHistoryEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TestModeTradeHistoryRepository extends JpaRepository<TestModeTradeHistoryEntity, Integer> {
    /**
     * Ordered by dateEpoch descending and uncapped, so it returns every row for the pair.
     */
    @Query(value = "from TestModeTradeHistoryEntity tmthe where tmthe.currencyPair = ?1 order by tmthe.dateEpoch desc")
    List<TestModeTradeHistoryEntity> findAllByCurrencyPair(String currencyPair);

    /**
     * Matches any of three substrings in order_number and caps the result at 4000.
     */
    @Query(value = "select * from test_mode_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%' limit 4000", nativeQuery = true)
    List<TestModeTradeHistoryEntity> findAllCorruptedLimit4000();

    /**
     * Exact match, so every row sharing that order number is deleted.
     */
    @Modifying
    @Query(value = "delete from TestModeTradeHistoryEntity tmthe where tmthe.orderNumber = ?1")
    void deleteByOrderNumber(String orderNumber);

    /**
     * Same filter as findAllCorruptedLimit4000 but with no cap.
     */
    @Modifying
    @Query(value = "delete from test_mode_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%'", nativeQuery = true)
    void deleteAllCorrupted();

    /**
     * Only the first marker substring is matched.
     */
    @Modifying
    @Query(value = "delete from test_mode_trade_history_entity where order_number like '%calculatedcalculated%'", nativeQuery = true)
    void deleteAllCorruptedCalculated();
}
