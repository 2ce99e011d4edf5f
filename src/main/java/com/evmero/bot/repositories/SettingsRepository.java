/*
 * Reads SettingEntity rows keyed by String, adding a lookup of all settings of one SettingType.
 */
package com.evmero.bot.repositories;

import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.utils.constants.SettingType;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface SettingsRepository extends JpaRepository<SettingEntity, String> {
    /**
     * Matches the type exactly and returns an empty list when none match.
     */
    @Query(value = "from SettingEntity se where se.type = ?1")
    List<SettingEntity> findAllByType(SettingType type);
}
