/*
 * Stores StoredAverageEntity rows keyed by String, adding a bulk delete by key.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.StoredAverageEntity;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StoredAverageRepository extends JpaRepository<StoredAverageEntity, String> {
    /**
     * A bulk delete that bypasses loaded entities. It deletes nothing when the key is absent.
     */
    @Modifying
    @Query(value = "delete from StoredAverageEntity sae where sae.key = ?1")
    void deleteByKey(String key);
}
