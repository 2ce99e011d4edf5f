/*
 * Thin wrapper over SettingsRepository that stores settings keyed by their name, which serves as
 * the repository id, and reads them back one at a time, by SettingType or all at once.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.repositories.SettingsRepository;
import com.evmero.bot.utils.constants.SettingType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingEntityService {

  private final SettingsRepository settingsRepository;

  @Autowired
  public SettingEntityService(SettingsRepository settingsRepository) {
    this.settingsRepository = settingsRepository;
  }

  /**
   * The name is passed as the repository id, the same key findByName looks up.
   */
  public void deleteByName(String name) {
    this.settingsRepository.deleteById(name);
  }

  public void saveSetting(SettingEntity settingEntity) {
    this.settingsRepository.save(settingEntity);
  }

  /**
   * Returns null rather than an Optional when no setting has this name, so callers must check for
   * null.
   */
  public SettingEntity findByName(String name) {
    return this.settingsRepository.findById(name).orElse(null);
  }

  public List<SettingEntity> findAllByType(SettingType type) {
    return this.settingsRepository.findAllByType(type);
  }

  public List<SettingEntity> findAll() {
    return this.settingsRepository.findAll();
  }

  public void saveAll(List<SettingEntity> settingEntities) {
    this.settingsRepository.saveAll(settingEntities);
  }
}
