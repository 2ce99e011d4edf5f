/*
 * Gives lookup and pattern-based deletion of QuickSaveEntity rows, which are keyed by a String
 * dkey.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.QuickSaveEntity;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface CacheRepository extends JpaRepository<QuickSaveEntity, String> {
    /**
     * Matches dkey exactly and returns null when no row has that key.
     */
    @Query("from QuickSaveEntity qse where qse.dkey = ?1")
    QuickSaveEntity findByNameAndKey(String key);

    /**
     * Removes every row whose dkey contains partialKey anywhere, so "BTC" deletes both "BTC_USD"
     * and "XBTC".
     */
    @Modifying
    @Query(value = "delete from quick_save_entity where dkey like %?1%", nativeQuery = true)
    void deleteByNameAndPartialKey(String partialKey);
}
