/*
 * Tracks, per currency pair, the lowest and highest profit a position has reached. Records live in
 * the repository, in this service's lazily loaded cache and in the shared
 * StaticUtil.statsDDEntitiesMap. updateStatsDD moves a pair's extremes in the shared map and saves
 * only brand-new records. updateAllStatsDD resyncs the shared map from the cache and writes it to
 * the repository at most once every 15 seconds.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.repositories.StatsDDRepository;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.data.dto.generic.Ticker;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatsDDService {

  private static final Logger log = LogManager.getLogger(StatsDDService.class);

  /**
   * Starts one minute in the past, so the first updateAllStatsDD call already passes the 15-second
   * check and saves at once.
   */
  private LocalDateTime lastDDUpdate = Util.getDateTime().minusMinutes(1);
  private final StatsDDRepository statsDDRepository;
  /**
   * Null means not yet loaded; getAll fills it, keyed by currency pair, and saveAll and
   * deleteByCurrencyPair do nothing until then.
   */
  private Map<String, StatsDDEntity> statsDDEntitiesMap;

  @Autowired
  public StatsDDService(StatsDDRepository statsDDRepository) {
    this.statsDDRepository = statsDDRepository;
  }


  public List<StatsDDEntity> getAll() {
    if (statsDDEntitiesMap == null) {
      statsDDEntitiesMap = new ConcurrentHashMap<>();
      statsDDRepository.findAll().forEach(e -> statsDDEntitiesMap.put(e.getCurrencyPair(), e));
    }
    return new ArrayList<>(statsDDEntitiesMap.values());
  }

  public StatsDDEntity getByCurrencyPair(String currencyPair) {
    // Reads the repository directly, bypassing the cache and the shared map, so extremes held only
    // in memory are not seen.
    return statsDDRepository.findById(currencyPair).orElse(null);
  }

  public void deleteByCurrencyPair(String currencyPair) {
    if (statsDDEntitiesMap == null) {
      return;
    }
    if (statsDDEntitiesMap.containsKey(currencyPair)) {
      statsDDRepository.deleteById(currencyPair);
      statsDDEntitiesMap.remove(currencyPair);
    }
  }

  public void saveAll(Collection<StatsDDEntity> statsDDEntities) {
    // Before getAll has run, nothing is written, including new records that updateStatsDD passes
    // here.
    if (statsDDEntitiesMap == null) {
      return;
    }
    statsDDRepository.saveAll(statsDDEntities);
    statsDDEntities
        .forEach(e -> statsDDEntitiesMap.put(e.getCurrencyPair(), e));
  }

  public void clearTable() {
    // The cache is cleared only if the repository delete succeeds; a failure is logged and
    // swallowed.
    try {
      statsDDRepository.deleteAll();
      if (statsDDEntitiesMap != null) {
        statsDDEntitiesMap.clear();
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void updateAllStatsDD(Set<PositionEntity> pairMemoryPositions,
      Set<PositionEntity> dcaMemoryPositions,
      Map<String, Ticker> tickersMap) {
    Map<String, PositionEntity> activePositions = new HashMap<>();
    pairMemoryPositions.forEach(e -> activePositions.put(e.getCurrencyPair(), e));
    dcaMemoryPositions.forEach(e -> activePositions.put(e.getCurrencyPair(), e));
    List<StatsDDEntity> statsDDEntities = getAll();

    // Drops shared-map pairs that have no cached record, comparing names case-insensitively; the
    // cached records are then copied in, replacing shared entries with the same key.
    Set<String> ddItems = StaticUtil.statsDDEntitiesMap.keySet();
    ddItems.forEach(pair -> {
      if (statsDDEntities.stream()
          .noneMatch(statsDDEntity -> statsDDEntity.getCurrencyPair().equalsIgnoreCase(pair))) {
        StaticUtil.statsDDEntitiesMap.remove(pair);
      }
    });

    statsDDEntities.forEach(e -> StaticUtil.statsDDEntitiesMap.put(e.getCurrencyPair(), e));

    // With lastDDUpdate at 12:00:00, a call at 12:00:10 skips saving, while one at 12:00:16 saves
    // every shared record and moves the stamp.
    if (lastDDUpdate.isBefore(Util.getDateTime().minusSeconds(15))) {
      saveAll(StaticUtil.statsDDEntitiesMap.values());
      lastDDUpdate = Util.getDateTime();
    }
  }

  public StatsDDEntity updateStatsDD(Ticker ticker, PositionEntity positionEntity,
      boolean createNew) {
    StatsDDEntity statsDDEntity = StaticUtil.statsDDEntitiesMap
        .get(positionEntity.getCurrencyPair());

    // A missing or non-positive bid or ask, or a zero average price, leaves the record untouched
    // and returns it as is, possibly null.
    if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker
        .getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
      return statsDDEntity;
    }

    if (positionEntity.getAvgPrice() == 0) {
      return statsDDEntity;
    }

    if (!createNew && statsDDEntity == null) {
      return null;
    }

    boolean isNew = false;

    // On non-leverage exchanges only, a last-bought time that differs from the stored epoch
    // seconds (UTC) replaces the record, so its extremes restart from the current profit.
    boolean dateChanged =
        !EvmeRoService.isLeverageExchange() && statsDDEntity != null && statsDDEntity
            .getLastBoughtDate() != positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
    if (statsDDEntity == null || dateChanged) {
      statsDDEntity = new StatsDDEntity();
      statsDDEntity.setCurrencyPair(positionEntity.getCurrencyPair());
      statsDDEntity.setLastBoughtDate(positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
      isNew = true;
    }

    double currentProfit = positionEntity.getProfit();
    // Example: profit 1.5 with leverage 2 gives 3.0; with a stored lowest of -4 and highest of 2,
    // highest becomes 3 and lowest stays -4.
    if (EvmeRoService.isAutoLeverageCalculation()) {
      currentProfit = currentProfit * positionEntity.getLeverage().doubleValue();
    }

    double lowestPercentage = currentProfit;
    double highestPercentage = currentProfit;

    if (!isNew) {
      lowestPercentage = statsDDEntity.getLowestPerc();
      highestPercentage = statsDDEntity.getHighestPerc();
    }

    if (currentProfit < lowestPercentage) {
      lowestPercentage = currentProfit;
    }

    if (currentProfit > highestPercentage) {
      highestPercentage = currentProfit;
    }
    statsDDEntity.setLowestPerc(lowestPercentage);
    statsDDEntity.setHighestPerc(highestPercentage);
    StaticUtil.statsDDEntitiesMap.put(statsDDEntity.getCurrencyPair(), statsDDEntity);
    // Changes to an existing record stay in the shared map until updateAllStatsDD saves them.
    if (isNew) {
      saveAll(Collections.singletonList(statsDDEntity));
    }
    return statsDDEntity;
  }

}
