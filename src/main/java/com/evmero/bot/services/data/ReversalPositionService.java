/*
 * Keeps reversal positions both in the database through ReversalRepository and in an in-memory map
 * keyed by entity id, so reads after the first come from memory. The first getAllPositions call
 * loads every stored row into the map. Later writes update both stores, except
 * updatePositionInMemory, which changes only the map.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.repositories.ReversalRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReversalPositionService {

  private static final Logger log = LogManager.getLogger(ReversalPositionService.class);
  @Autowired
  private ReversalRepository reversalRepository;
  private Map<Integer, ReversalPositionEntity> reversalPositionEntityMap = new ConcurrentHashMap<>();
  /**
   * Set to false after the first load and never reset, so clearTable empties the map without
   * causing a reload; from then on only positions saved afterwards are returned.
   */
  boolean firstTime = true;

  public void clearTable() {
    reversalPositionEntityMap.clear();
    reversalRepository.deleteAll();
  }

  public void deleteById(Integer id) {
    reversalPositionEntityMap.remove(id);
    reversalRepository.deleteById(id);
  }

  public List<ReversalPositionEntity> getAllPositions() {
    if (firstTime) {
      this.reversalRepository.findAll().forEach(e -> {
        reversalPositionEntityMap.put(e.getId(), e);
      });
      firstTime = false;
    }
    return new ArrayList<>(reversalPositionEntityMap.values());
  }

  public void savePosition(ReversalPositionEntity reversalPositionEntity) {
    this.reversalRepository.save(reversalPositionEntity);
    this.reversalPositionEntityMap.put(reversalPositionEntity.getId(), reversalPositionEntity);
  }

  public void updatePositionInMemory(ReversalPositionEntity reversalPositionEntity) {
    this.reversalPositionEntityMap.put(reversalPositionEntity.getId(), reversalPositionEntity);
  }

}
