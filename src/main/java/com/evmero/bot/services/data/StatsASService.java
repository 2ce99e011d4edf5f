/*
 * Passes StatsASEntity reads and writes straight to StatsASRepository with no caching: a query for
 * rows sold after a given date, a bulk save and a full table wipe.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.repositories.StatsASRepository;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatsASService {

  private final StatsASRepository statsASRepository;

  @Autowired
  public StatsASService(StatsASRepository statsASRepository) {
    this.statsASRepository = statsASRepository;
  }


  /**
   * The long is passed unchanged to the repository query, which defines its unit.
   */
  public List<StatsASEntity> getAllSoldAfterDate(long soldAfterDate) {
    return statsASRepository.getAllSoldAfterDate(soldAfterDate);
  }

  public void saveAll(Collection<StatsASEntity> statsASEntities) {
    statsASRepository.saveAll(statsASEntities);
  }

  public void clearTable() {
    this.statsASRepository.deleteAll();
  }
}
