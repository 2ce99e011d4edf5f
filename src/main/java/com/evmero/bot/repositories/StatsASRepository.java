/*
 * Reads StatsASEntity rows, adding a query for positions sold after a given time.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.stats.StatsASEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StatsASRepository extends JpaRepository<StatsASEntity, Integer> {
    /**
     * The comparison is strict, so a row sold exactly at date is left out.
     */
    @Query(value = "from StatsASEntity ce where ce.positionSoldDate > ?1")
    List<StatsASEntity> getAllSoldAfterDate(long date);
}
