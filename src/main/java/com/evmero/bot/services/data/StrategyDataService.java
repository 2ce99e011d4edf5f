/*
 * Delegates StrategyDataEntity storage to StrategyDataRepository, adding only the time cutoff used
 * to find or delete orphan rows.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.repositories.StrategyDataRepository;
import com.evmero.bot.utils.Util;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StrategyDataService {

  private final StrategyDataRepository strategyDataRepository;

  @Autowired
  public StrategyDataService(StrategyDataRepository strategyDataRepository) {
    this.strategyDataRepository = strategyDataRepository;
  }

  public List<StrategyDataEntity> getAllStrategyData() {
    // Returns whatever the repository's findAllLimit10000 query yields; any bound lives in that
    // query, not here.
    return this.strategyDataRepository.findAllLimit10000();
  }

  public void deleteById(int id) {
    this.strategyDataRepository.deleteById(id);
  }

  public void delete(List<StrategyDataEntity> strategyDataEntities) {
    this.strategyDataRepository.deleteAll(strategyDataEntities);
  }

  public void saveAll(List<StrategyDataEntity> strategyDataEntityList) {
    this.strategyDataRepository.saveAll(strategyDataEntityList);
  }

  public void clearOrphan() {
    // The cutoff is Util.getDateTimeSeconds() minus 60, computed the same way as in getOrphans, so
    // both hand the repository the same boundary at a given moment.
    this.strategyDataRepository.deleteAllOrphanByDate(Util.getDateTimeSeconds() - 60);
  }

  public List<StrategyDataEntity> getOrphans() {
    return this.strategyDataRepository.getOrphanByDate(Util.getDateTimeSeconds() - 60);
  }

  public void save(StrategyDataEntity strategyDataEntity) {
    this.strategyDataRepository.save(strategyDataEntity);
  }
}
