/*
 * Gives CRUD access to TestModeBalanceEntity rows keyed by String, using only the inherited
 * JpaRepository methods.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.TestModeBalanceEntity;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TestModeBalanceRepository extends JpaRepository<TestModeBalanceEntity, String> {
}
