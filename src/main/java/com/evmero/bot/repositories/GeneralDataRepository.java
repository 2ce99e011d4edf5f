/*
 * Gives CRUD access to GeneralDataEntity rows keyed by String, using only the methods
 * JpaRepository inherits.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.GeneralDataEntity;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface GeneralDataRepository extends JpaRepository<GeneralDataEntity, String> {}
