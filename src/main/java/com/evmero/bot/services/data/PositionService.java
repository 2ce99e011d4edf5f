/*
 * Gives database access to current positions, identified by log type and currency pair, with no
 * caching. save stamps the log type and update time on the entity before storing it, and the
 * remaining methods delegate to PositionRepository.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.repositories.PositionRepository;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionLogType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PositionService {
    private final PositionRepository positionRepository;

    @Autowired
    public PositionService(PositionRepository positionRepository) {
        this.positionRepository = positionRepository;
    }

    public void clearTable(PositionLogType positionLogType) {
        positionRepository.deleteByLogType(positionLogType);
    }

    public Set<PositionEntity> getAllPositions() {
        // Copies findAll into a HashSet, so order is not kept and duplicates by equals collapse.
        return new HashSet<>(positionRepository.findAll());
    }

    public Set<PositionEntity> getAllPositionsByLogType(PositionLogType positionLogType) {
        return positionRepository.getAllPositionsByLogType(positionLogType);
    }

    public PositionEntity getPositionByLogTypeAndCurrencyPair(PositionLogType positionLogType, String currencyPair) {
        // Returns null when no row matches. If several match, the first one the stream yields is
        // returned.
        return positionRepository.getPositionByLogTypeAndCurrencyPair(positionLogType, currencyPair).stream().findFirst().orElse(null);
    }

    /**
     * lastUpdated is handed to the repository as the cutoff for rows of this log type.
     */
    public void deleteByLastUpdatedBefore(PositionLogType positionLogType, long lastUpdated) {
        positionRepository.deleteByLastUpdatedBefore(positionLogType, lastUpdated);
    }

    /**
     * Changes the caller's entity, then returns whatever the repository save returns.
     */
    public PositionEntity save(PositionLogType logType, PositionEntity positionEntity) {
        positionEntity.setLogType(logType);
        positionEntity.setLastUpdated(Util.getDateTimeSeconds());
        return positionRepository.save(positionEntity);
    }

    public void saveAll(Collection<PositionEntity> positionEntities) {
        positionRepository.saveAll(positionEntities);
    }

    /**
     * Runs the delete query only after a lookup finds a row, so a missing pair does nothing.
     */
    public void delete(PositionLogType logType, String currencyPair) {
        PositionEntity positionEntity = getPositionByLogTypeAndCurrencyPair(logType, currencyPair);
        if (positionEntity != null) {
            positionRepository.deleteByLogTypeAndCurrencyPair(logType, currencyPair);
        }
    }

    /**
     * Java picks this overload for List arguments, and the Collection overload for every other
     * collection.
     */
    public void saveAll(List<PositionEntity> positionEntities) {
        positionRepository.saveAll(positionEntities);
    }

}
