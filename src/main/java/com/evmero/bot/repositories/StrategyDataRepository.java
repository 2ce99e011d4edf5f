/*
 * Finds and deletes strategy data rows whose orphanedDate is set and older than a deadline, and
 * offers a capped read of all rows.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.StrategyDataEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StrategyDataRepository extends JpaRepository<StrategyDataEntity, Integer> {

    /**
     * orphanedDate 0 is excluded. With deadline 1000, dates 0 and 1000 are skipped and 500 is
     * returned.
     */
    @Query(value = "from StrategyDataEntity sde where sde.orphanedDate > 0 and sde.orphanedDate < ?1")
    List<StrategyDataEntity> getOrphanByDate(long deadline);

    /**
     * Any 10000 rows, with no ordering.
     */
    @Query(value = "select * from strategy_data_entity sde limit 10000", nativeQuery = true)
    List<StrategyDataEntity> findAllLimit10000();

    /**
     * Uses the same filter as getOrphanByDate, so it removes the rows that query would return.
     */
    @Modifying
    @Query(value = "delete from StrategyDataEntity sde where sde.orphanedDate > 0 and sde.orphanedDate < ?1")
    void deleteAllOrphanByDate(long deadline);
}
