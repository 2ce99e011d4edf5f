/*
 * Keeps candidate positions only in memory, one per currency pair, with nothing written to the
 * database. Every save stamps the update time, and the cleanup methods remove stale entries or
 * pairs that are no longer valid.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class PossiblePositionService {
    /**
     * Saving an entity whose currency pair is already present replaces the existing entry.
     */
    private Map<String, NewPossiblePositionEntity> possiblePositionEntityMap = new ConcurrentHashMap<>();

    public void clearTable() {
        possiblePositionEntityMap.clear();
    }

    public NewPossiblePositionEntity getByCurrencyPair(String currencyPair) {
        return possiblePositionEntityMap.get(currencyPair);
    }

    public List<NewPossiblePositionEntity> getAllPossiblePositions() {
        // Returns a snapshot copy, so the cleanup methods can remove from the map while iterating
        // over it.
        return new ArrayList<>(possiblePositionEntityMap.values());
    }

    public void save(NewPossiblePositionEntity possiblePositionEntity) {
        possiblePositionEntity.setLastUpdated(Util.getDateTimeSeconds());
        possiblePositionEntityMap.put(possiblePositionEntity.getCurrencyPair(), possiblePositionEntity);
    }

    public void saveOrUpdateAll(List<NewPossiblePositionEntity> newPossiblePositionEntityList) {
        for (NewPossiblePositionEntity possiblePositionEntity : newPossiblePositionEntityList) {
            // Each entity gets its own timestamp, so entries in one batch can differ slightly.
            possiblePositionEntity.setLastUpdated(Util.getDateTimeSeconds());
            possiblePositionEntityMap.put(possiblePositionEntity.getCurrencyPair(), possiblePositionEntity);
        }
    }

    public void delete(String currencyPair) {
        possiblePositionEntityMap.remove(currencyPair);
    }

    public void deleteByLastUpdatedBefore(long lastUpdated) {
        getAllPossiblePositions().forEach(e -> {
            // Entries whose pair ends in "-PROCESSING" are kept however old they are.
            if (e.getLastUpdated() < lastUpdated && !e.getCurrencyPair().endsWith("-PROCESSING")) {
                possiblePositionEntityMap.remove(e.getCurrencyPair());
            }
        });
    }

    public void deleteNotInList(List<String> validCurrencyPairs) {
        // An empty list returns early, so an empty list never clears every entry.
        if (validCurrencyPairs.size() == 0) {
            return;
        }

        getAllPossiblePositions().forEach(e -> {
            // List.contains is a linear scan, so cost grows with both list sizes.
            if (!validCurrencyPairs.contains(e.getCurrencyPair())) {
                possiblePositionEntityMap.remove(e.getCurrencyPair());
            }
        });
    }

}
