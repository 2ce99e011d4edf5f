/*
 * Delegates StoredAverageEntity reads, writes and deletes to StoredAverageRepository with no
 * caching; rows are removed singly by key or all at once.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.StoredAverageEntity;
import com.evmero.bot.repositories.StoredAverageRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StoredAverageService {

  private final StoredAverageRepository storedAverageRepository;

  @Autowired
  public StoredAverageService(StoredAverageRepository storedAverageRepository) {
    this.storedAverageRepository = storedAverageRepository;
  }

  public List<StoredAverageEntity> findAll() {
    return this.storedAverageRepository.findAll();
  }

  public void save(StoredAverageEntity storedAverageEntity) {
    // saveAndFlush pushes the write to the database during this call rather than at a later flush.
    this.storedAverageRepository.saveAndFlush(storedAverageEntity);
  }

  public void clearTable() {
    this.storedAverageRepository.deleteAll();
  }

  public void deleteByKey(String key) {
    this.storedAverageRepository.deleteByKey(key);
  }
}
