/*
 * Reads and prunes cached trade rows. Reads come per currency pair, capped at the newest 300 rows,
 * or as a full list ordered by pair. Deletes work by pair, by marker substrings in order_number,
 * or in bounded chunks.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.CachedTradeHistoryEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface CachedTradeHistoryRepository extends JpaRepository<CachedTradeHistoryEntity, Integer> {
    /**
     * Native SQL sorted by date_epoch descending, so the 300 rows kept are the most recent for the
     * pair.
     */
    @Query(value = "select * from cached_trade_history_entity cthe where cthe.currency_pair = ?1 order by cthe.date_epoch desc limit 300", nativeQuery = true)
    List<CachedTradeHistoryEntity> findAllByCurrencyPair(String currencyPair);

    /**
     * Groups rows by pair, then puts the newest first within each pair.
     */
    @Query(value = "from CachedTradeHistoryEntity cthe order by cthe.currencyPair, cthe.dateEpoch desc")
    List<CachedTradeHistoryEntity> findAllOrdered();

    /**
     * Returns at most 10000 rows whose order_number contains any of the three marker substrings.
     */
    @Query(value = "select * from cached_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%' limit 10000", nativeQuery = true)
    List<CachedTradeHistoryEntity> findAllCorruptedLimit10000();

    /**
     * Uses the same filter as findAllCorruptedLimit10000 but has no cap, so every matching row is
     * deleted in one statement.
     */
    @Modifying
    @Query(value = "delete from cached_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%'", nativeQuery = true)
    void deleteAllCorrupted();

    /**
     * A narrower filter than deleteAllCorrupted: it matches only the first marker substring.
     */
    @Modifying
    @Query(value = "delete from cached_trade_history_entity where order_number like '%calculatedcalculated%'", nativeQuery = true)
    void deleteAllCorruptedCalculated();

    @Modifying
    @Query(value = "delete from CachedTradeHistoryEntity cthe where cthe.currencyPair = ?1")
    void deleteAllByCurrencyPair(String currencyPair);

    /**
     * Applies no filter or ordering and returns any 100 rows.
     */
    @Query(value = "select * from cached_trade_history_entity limit 100", nativeQuery = true)
    List<CachedTradeHistoryEntity> findCalculatedRecordsLimit100();

    /**
     * Deletes rows whose date_epoch equals one of 1000 unordered picked values. Rows that share an
     * epoch with a picked row also go, so more than 1000 may be removed.
     */
    @Modifying
    @Query(value = "delete from cached_trade_history_entity where date_epoch in (select date_epoch from cached_trade_history_entity limit 1000)", nativeQuery = true)
    void deleteAllDataLimit1000();
}
