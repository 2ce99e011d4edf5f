/*
 * Gives CRUD access to ReversalPositionEntity rows keyed by Integer, using only the inherited
 * JpaRepository methods.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.ReversalPositionEntity;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface ReversalRepository extends JpaRepository<ReversalPositionEntity, Integer> {
}
