/*
 * Reads, counts and trims trade signals. The custom fragment does filtered, paged searches, and
 * native queries count per exchange, take the 10 newest signals and delete in chunks.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.repositories.custom.CustomTradeSignalRepository;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TradeSignalRepository extends CustomTradeSignalRepository, JpaRepository<TradeSignalEntity, String> {
    /**
     * limit and offset page the filtered results.
     */
    @Override
    List<TradeSignalEntity> getAllTradeSignalSearchResults(String exchange, String searchTerm, String orderBy, int limit, int offset);

    /**
     * Rows whose exchange is '-' are counted for every exchange as well as rows for the given one.
     */
    @Query(value = "select count(*) from trade_signal_entity tse where (tse.exchange = '-' or tse.exchange = ?1)", nativeQuery = true)
    int countTradeSignalEntities(String exchange);

    /**
     * Newest first by creation_time.
     */
    @Query(value = "select * from trade_signal_entity tse order by tse.creation_time desc limit 10", nativeQuery = true)
    List<TradeSignalEntity> findAllTradeSignalEntitiesLimit10();

    /**
     * Deletes up to 1000 rows chosen without ordering, so repeated calls shrink the table in
     * chunks.
     */
    @Modifying
    @Query(value = "delete from trade_signal_entity where id in (select id from trade_signal_entity limit 1000)", nativeQuery = true)
    void deleteAllDataLimit1000();


}
