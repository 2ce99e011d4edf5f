/*
 * Maintains the search rows for position histories. The custom fragment returns matching ids for a
 * caller-built where clause, and bulk deletes clear rows by type, by pair and type, or by id list.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.PositionHistorySearchEntity;
import com.evmero.bot.repositories.custom.CustomPositionHistorySearchRepository;
import com.evmero.bot.utils.constants.PositionHistoryType;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionHistorySearchRepository extends CustomPositionHistorySearchRepository, JpaRepository<PositionHistorySearchEntity, Integer> {
    /**
     * Returns matching ids only; limit and offset page the result.
     */
    @Override
    List<Integer> getAllPositionHistorySearchResults(String whereClause, String orderBy, int limit, int offset);

    /**
     * JPQL bulk delete, so entities already loaded in the session are not updated.
     */
    @Modifying
    @Query(value = "delete from PositionHistorySearchEntity phse where phse.historyType = ?1")
    void deleteByHistoryType(PositionHistoryType historyType);

    /**
     * Overloads the inherited deleteAll to delete by id in one statement.
     */
    @Modifying
    @Query(value = "delete from PositionHistorySearchEntity phse where phse.id in ?1")
    void deleteAll(List<Integer> ids);

    /**
     * Both pair and type must match, so other types for the same pair are kept.
     */
    @Modifying
    @Query(value = "delete from PositionHistorySearchEntity phse where phse.currencyPair = ?1 and phse.historyType = ?2")
    void deleteByPairAndHistoryType(String currencyPair, PositionHistoryType historyType);
}
