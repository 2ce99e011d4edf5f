/*
 * Keeps in-memory positions in separate concurrent maps, one per MemoryPositionLogType, each keyed
 * by currency pair, so each type holds at most one position per pair. Every public method picks
 * its map through getCorrectMap, so a given log type always reads and writes the same map. Saving
 * stamps the entity with its type and the current time, and deleteByLastUpdatedBefore uses that
 * stamp to drop stale entries.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class MemoryPositionService
{
	private Map<String, PositionEntity> reservedPositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> reversalPositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> pairsPositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> dcaPositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> dustPositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> watchModePositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> buyProcessingPositionEntityMap = new ConcurrentHashMap<>();
	private Map<String, PositionEntity> sellProcessingPositionEntityMap = new ConcurrentHashMap<>();

	public void clearTable(final MemoryPositionLogType memoryPositionLogType)
	{
		getCorrectMap(memoryPositionLogType).clear();
	}

	public Set<PositionEntity> getAllPositionsByLogType(final MemoryPositionLogType memoryPositionLogType)
	{
		// Copies the values into a new HashSet, so callers can change the returned set without
		// touching the map.
		return new HashSet<>(getCorrectMap(memoryPositionLogType).values());
	}
	
	public PositionEntity getPositionByLogTypeAndCurrencyPair(final MemoryPositionLogType memoryPositionLogType, final String currencyPair)
	{
		return getCorrectMap(memoryPositionLogType).get(currencyPair);
	}

	public void deleteByLastUpdatedBefore(final MemoryPositionLogType memoryPositionLogType, final long lastUpdated)
	{
		// Iterates a snapshot of the values while removing from the live map. Stale entries whose
		// pair still has an entry in StaticUtil.orderResultDataMap are kept. For example, with a
		// cutoff of 500, an entry updated at 400 is removed unless its pair has order results.
		getAllPositionsByLogType(memoryPositionLogType).forEach(e -> { 
			if (e.getLastUpdated() < lastUpdated && !StaticUtil.orderResultDataMap.containsKey(e.getCurrencyPair()))
			{
				getCorrectMap(memoryPositionLogType).remove(e.getCurrencyPair());
			} 
		});
	}

	public void save(final MemoryPositionLogType logType, final PositionEntity positionEntity)
	{
		// Mutates the passed entity before storing it by reference. A second save for the same
		// pair replaces the first.
		positionEntity.setMemoryPositionLogType(logType);
		positionEntity.setLastUpdated(Util.getDateTimeSeconds());
		getCorrectMap(logType).put(positionEntity.getCurrencyPair(), positionEntity);
	}

	public void delete(final MemoryPositionLogType logType, final String currencyPair)
	{
		PositionEntity positionEntity = getPositionByLogTypeAndCurrencyPair(logType, currencyPair);
		if (positionEntity != null)
		{
			getCorrectMap(logType).remove(currencyPair);
		}
	}

	/**
	 * A null log type throws NullPointerException at the switch. A type with no case gets an
	 * immutable empty map: reads find nothing, clear and remove change nothing, and save throws
	 * UnsupportedOperationException.
	 */
	private Map<String, PositionEntity> getCorrectMap(final MemoryPositionLogType logType)
	{
		switch(logType)
		{
			case PAIRS: return pairsPositionEntityMap;
			case DCA: return dcaPositionEntityMap;
			case DUST: return dustPositionEntityMap;
			case WATCH_MODE: return watchModePositionEntityMap;
			case RESERVED: return reservedPositionEntityMap;
			case REVERSAL: return reversalPositionEntityMap;
			case BUYPROCESSING: return buyProcessingPositionEntityMap;
			case SELLPROCESSING: return sellProcessingPositionEntityMap;
			default: return Collections.emptyMap();
		}
	}
}
