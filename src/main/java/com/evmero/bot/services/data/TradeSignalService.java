/*
 * Stores trade signals and caches the repository's recent-signals query under the single key
 * "RECENT". Saving a signal drops that entry, so the next findRecentTradeSignalEntities reloads
 * it. clearTable empties the cache and deletes rows in batches.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.repositories.TradeSignalRepository;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TradeSignalService {

  private final TradeSignalRepository tradeSignalRepository;
  /**
   * Only the "RECENT" key is used; its value maps signal id to entity.
   */
  private Map<String, Map<String, TradeSignalEntity>> tradeSignalEntitiesMap = new ConcurrentHashMap<>();

  @Autowired
  public TradeSignalService(TradeSignalRepository tradeSignalRepository) {
    this.tradeSignalRepository = tradeSignalRepository;
  }

  public void saveTradeSignal(TradeSignalEntity tradeSignalEntity) {
    tradeSignalEntitiesMap.remove("RECENT");
    tradeSignalRepository.save(tradeSignalEntity);
  }

  public int countTradeSignalEntities(String exchange) {
    return tradeSignalRepository.countTradeSignalEntities(exchange);
  }

  public Map<String, TradeSignalEntity> findRecentTradeSignalEntities() {
    if (tradeSignalEntitiesMap.containsKey("RECENT")) {
      // A hit returns a copy of the cached map; a miss builds a new map and caches it.
      return new ConcurrentHashMap<>(tradeSignalEntitiesMap.get("RECENT"));
    }
    Map<String, TradeSignalEntity> allSignals = new ConcurrentHashMap<>();
    tradeSignalRepository.findAllTradeSignalEntitiesLimit10()
        .forEach(e -> allSignals.put(e.getId(), e));
    tradeSignalEntitiesMap.put("RECENT", allSignals);
    return allSignals;
  }

  public List<TradeSignalEntity> getAllTradeSignalSearchResults(String exchange, String searchTerm,
      int limit, int page) {
    String whereClause = "";
    if (StringUtils.isNotBlank(searchTerm)) {
      whereClause = searchTerm;
    }
    String orderBy = "creation_time desc";
    // The offset is limit times (page - 1), so pages start at 1: limit 20 and page 3 skip 40 rows.
    // A blank search term is passed on as an empty string.
    return tradeSignalRepository
        .getAllTradeSignalSearchResults(exchange, whereClause, orderBy, limit,
            limit * (page - 1));

  }

  public void clearTable() {
    tradeSignalEntitiesMap.clear();
    // Repeats until the small query finds no rows, deleting one batch on each pass.
    while (true) {
      List<TradeSignalEntity> entityList = tradeSignalRepository
          .findAllTradeSignalEntitiesLimit10();
      if (entityList.size() == 0) {
        return;
      }
      tradeSignalRepository.deleteAllDataLimit1000();
    }
  }
}
