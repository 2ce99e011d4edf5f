/*
 * Gives CRUD access to StatsDDEntity rows keyed by String, using only the inherited JpaRepository
 * methods.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.stats.StatsDDEntity;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StatsDDRepository extends JpaRepository<StatsDDEntity, String> {
}
