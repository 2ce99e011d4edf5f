/*
 * Lists order history rows while leaving out rows whose type marks them as still processing, or
 * fetches those rows on their own.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.OrderHistoryEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface OrderHistoryRepository extends JpaRepository<OrderHistoryEntity, Integer> {
    /**
     * Overrides the inherited findAll, so every caller skips types ending in PROCESSING.
     */
    @Override
    @Query(value = "from OrderHistoryEntity ohe where type not like '%PROCESSING'")
    List<OrderHistoryEntity> findAll();

    /**
     * Keeps rows that are non-DCA or whose type contains SELL. A DCA SELL row is kept, and
     * PROCESSING types are still excluded.
     */
    @Query(value = "from OrderHistoryEntity ohe where (ohe.dca = false or type like '%SELL%') and type not like '%PROCESSING'")
    List<OrderHistoryEntity> findAllWithoutDCA();

    /**
     * Compares type for exact equality with the argument.
     */
    @Query(value = "from OrderHistoryEntity ohe where ohe.type = ?1")
    List<OrderHistoryEntity> findAllProcessing(String processing);

}
