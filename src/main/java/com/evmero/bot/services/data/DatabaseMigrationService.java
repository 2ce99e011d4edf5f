/*
 * Runs one-time data migrations keyed to a stored migration version. Every method first returns
 * without effect when the stored version is null or already at or above the target version passed
 * in. Some methods only set static flags on StaticUtil (rebuildIndex, rebuildTCVData) for other
 * code to act on, while others rewrite rows through the RepositoryService argument, or TCV history
 * through AppPropertiesUtil, and then set those flags. Several methods apply only when
 * EvmeRoService reports a particular active exchange. The class keeps no state of its own: the
 * caller supplies the entity holding the version and the target version for each call.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.models.stats.TCVHistoryData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.data.core.Exchanges;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DatabaseMigrationService
{
	private static final Logger log = LogManager.getLogger(DatabaseMigrationService.class);

	public void rebuildIndex(GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}

		// Only raises the flag; the index rebuild itself is carried out by whatever code reads
		// StaticUtil.rebuildIndex.
		StaticUtil.rebuildIndex = true;
	}

	public void rebuildTcvData(GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}
		StaticUtil.rebuildTCVData = true;
	}

	public void migrateVersion56(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}

		List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = repositoryService.getAllCachedTradeHistory();
		// fixDate runs on every loaded entity, which is then written back. The false argument is
		// passed through to saveAllCachedTradeHistory unchanged.
		cachedTradeHistoryEntities.forEach(CachedTradeHistoryEntity::fixDate);
		repositoryService.saveAllCachedTradeHistory(cachedTradeHistoryEntities, false);

		List<TestModeTradeHistoryEntity> testModeTradeHistoryEntities = repositoryService.getAllTestModeTradeHistory();
		testModeTradeHistoryEntities.forEach(TestModeTradeHistoryEntity::fixDate);
		repositoryService.saveAllTestModeTradeHistory(testModeTradeHistoryEntities);
	}


	public void migrateVersion72(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}
	}

	public void migrateVersion78(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}
		
		// On OANDA the whole cached trade history is deleted rather than converted; other
		// exchanges keep theirs untouched.
		if (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA))
		{
			repositoryService.deleteAllCachedTradehistory();
		}
	}

	public void migrateVersion79(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}

		//if this is not a poloniex account we're done
		if (!EvmeRoService.getActiveExchange().equals(Exchanges.POLONIEX)) { return; }

		// The separator format is switched before any rows are rewritten, and it stays changed
		// even if a later step fails.
		StaticUtil.separator = "%c_%b";
		log.info("!!!ATTENTION!!!");
		log.info("Running POLONIEX migration. This might take a while!!!");

		//start with the trade_history table
		log.info("Migrating trade history information");
		List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = repositoryService.getAllCachedTradeHistory();
		for (CachedTradeHistoryEntity entity : cachedTradeHistoryEntities)
		{
			// Pairs containing an underscore have their first two parts swapped, so "AAA_BBB"
			// becomes "BBB_AAA". Pairs without an underscore split into one element and keep their
			// value.
			String[] splitted = entity.getCurrencyPair().split("_");
			if (splitted.length > 1)
			{
				entity.setCurrencyPair(splitted[1] + "_" + splitted[0]);
			}
		}
		// The table is emptied before the rewritten list is saved, so both steps must succeed for
		// the data to survive.
		repositoryService.deleteAllCachedTradehistory();
		repositoryService.saveAllCachedTradeHistory(cachedTradeHistoryEntities, false);

		List<TestModeTradeHistoryEntity> testModeTradeHistoryEntities = repositoryService.getAllTestModeTradeHistory();
		for (TestModeTradeHistoryEntity entity : testModeTradeHistoryEntities)
		{
			String[] splitted = entity.getCurrencyPair().split("_");
			if (splitted.length > 1)
			{
				entity.setCurrencyPair(splitted[1] + "_" + splitted[0]);
			}
		}
		repositoryService.clearTestModeTradeHistories();
		
		repositoryService.saveAllTestModeTradeHistory(testModeTradeHistoryEntities);
		log.info("Migrating trade history done");
		//end for the trade_history table

		//start with position table
		log.info("Migrating open positions information");
		Set<PositionEntity> positionEntities = repositoryService.getAllPositions();
		for (PositionEntity entity : positionEntities)
		{
			String[] splitted = entity.getCurrencyPair().split("_");
			if (splitted.length > 1)
			{
				entity.setCurrencyPair(splitted[1] + "_" + splitted[0]);
			}
		}
		// Both the DCABACKUP and PAIRSBACKUP position tables are cleared, and then the full
		// position set loaded above is saved back.
		repositoryService.clearPositionTable(PositionLogType.DCABACKUP);
		repositoryService.clearPositionTable(PositionLogType.PAIRSBACKUP);

		repositoryService.saveAllPositionEntity(positionEntities);
		log.info("Migrating open positions done");
		//end for the position table

		//start with the position_history table
		log.info("Migrating buy/sell history information");
		// Ids are gathered in batches: each query returns ids not yet in allIds, each batch is
		// stored under the next index from 0, and the loop stops at the first empty result. For
		// example, with 2500 rows and a query that returns at most 1000, this builds batches 0, 1
		// and 2, and the fourth query comes back empty.
		Map<Integer, List<Integer>> idsMap = new HashMap<>();
		List<Integer> allIds = new ArrayList<>();
		int i = 0;
		while (true)
		{
			Set<Integer> idsToIndex = repositoryService.getAllPositionHistoriesNotInList(allIds);
			if (idsToIndex.size() == 0) { break; }
			idsMap.put(i++, new ArrayList<>(idsToIndex));
			allIds.addAll(idsToIndex);
		}

		for (List<Integer> ids : idsMap.values())
		{
			Set<PositionHistoryEntity> positionHistoryEntities = repositoryService.getAllPositionHistoriesByIds(ids);
			for (PositionHistoryEntity entity : positionHistoryEntities)
			{
				String[] splitted = entity.getCurrencyPair().split("_");
				if (splitted.length > 1)
				{
					entity.setCurrencyPair(splitted[1] + "_" + splitted[0]);
				}
			}
			// Each batch's rows are deleted by id, and its edited entities are saved afterwards.
			repositoryService.deletePositionHistory(ids);
			repositoryService.saveAllPositionHistory(positionHistoryEntities);
		}
		log.info("Migrating buy/sell history done");
		//end with the position_history table

		//start with the statsdd table
		log.info("Migrating stats information");
		List<StatsDDEntity> statsDDEntities = repositoryService.getAllStatsDD();
		for (StatsDDEntity entity : statsDDEntities)
		{
			String[] splitted = entity.getCurrencyPair().split("_");
			if (splitted.length > 1)
			{
				entity.setCurrencyPair(splitted[1] + "_" + splitted[0]);
			}
		}
		repositoryService.clearStatsDrawDown();
		repositoryService.saveAllStatsDD(statsDDEntities);
		log.info("Migrating stats done");
		//end with statsdd table

		//dont forget to also rebuild index here!
		StaticUtil.rebuildIndex = true;
	}


	public void migrateVersion80(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}

		//if this is not a poloniex account we're done
		if (!EvmeRoService.getActiveExchange().equals(Exchanges.POLONIEX)) { return; }
		// Re-applies the separator set in version 79 for POLONIEX before its rows are re-saved.
		StaticUtil.separator = "%c_%b";

		//start with the position_history table
		log.info("Migrating buy/sell history information");
		// Uses the same id batching as migrateVersion79, then deletes and re-saves each batch.
		Map<Integer, List<Integer>> idsMap = new HashMap<>();
		List<Integer> allIds = new ArrayList<>();
		int i = 0;
		while (true)
		{
			Set<Integer> idsToIndex = repositoryService.getAllPositionHistoriesNotInList(allIds);
			if (idsToIndex.size() == 0) { break; }
			idsMap.put(i++, new ArrayList<>(idsToIndex));
			allIds.addAll(idsToIndex);
		}

		for (List<Integer> ids : idsMap.values())
		{
			Set<PositionHistoryEntity> positionHistoryEntities = repositoryService.getAllPositionHistoriesByIds(ids);
			for (PositionHistoryEntity entity : positionHistoryEntities)
			{
				//if data for the base is available then we don't change the currencypair
				if (StringUtils.isBlank(entity.getBase()) || StringUtils.isBlank(entity.getCurrencyPair()))
				{
					entity.setCurrencyPair(entity.getCurrencyPair());
				}
			}
			repositoryService.deletePositionHistory(ids);
			repositoryService.saveAllPositionHistory(positionHistoryEntities);
		}
		log.info("Migrating buy/sell history done");
		//end with the position_history table

		StaticUtil.rebuildIndex = true;
	}

	public void migrateVersion81(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}
		//if this is not a poloniex account we're done
		if (!EvmeRoService.getActiveExchange().equals(Exchanges.POLONIEX)) { return; }

		StaticUtil.separator = "%c_%b";
		//start with the position_history table
		log.info("Migrating buy/sell history information");
		Map<Integer, List<Integer>> idsMap = new HashMap<>();
		List<Integer> allIds = new ArrayList<>();
		int i = 0;
		while (true)
		{
			Set<Integer> idsToIndex = repositoryService.getAllPositionHistoriesNotInList(allIds);
			if (idsToIndex.size() == 0) { break; }
			idsMap.put(i++, new ArrayList<>(idsToIndex));
			allIds.addAll(idsToIndex);
		}

		for (List<Integer> ids : idsMap.values())
		{
			Set<PositionHistoryEntity> positionHistoryEntities = repositoryService.getAllPositionHistoriesByIds(ids);
			for (PositionHistoryEntity entity : positionHistoryEntities)
			{
				// A year above 3000 is taken as a value that holds milliseconds where seconds were
				// expected, so its epoch seconds are divided by 1000. For example,
				// 1,600,000,000,000 becomes 1,600,000,000. Null dates and plausible years are left
				// alone.
				if (entity.getFirstBoughtDate() != null && entity.getFirstBoughtDate().getYear() > 3000)
				{
					long dateSec = entity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) / 1000;
					entity.setFirstBoughtDate(LocalDateTime.ofEpochSecond(dateSec, 0, ZoneOffset.UTC));
				}
				if (entity.getLastBoughtDate() != null && entity.getLastBoughtDate().getYear() > 3000)
				{
					long dateSec = entity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC) / 1000;
					entity.setLastBoughtDate(LocalDateTime.ofEpochSecond(dateSec, 0, ZoneOffset.UTC));
				}
				if (entity.getSoldDate() != null && entity.getSoldDate().getYear() > 3000)
				{
					long dateSec = entity.getSoldDate().toEpochSecond(ZoneOffset.UTC) / 1000;
					entity.setSoldDate(LocalDateTime.ofEpochSecond(dateSec, 0, ZoneOffset.UTC));
				}
			}
			repositoryService.deletePositionHistory(ids);
			repositoryService.saveAllPositionHistory(positionHistoryEntities);
		}
		log.info("Migrating buy/sell history done");
		//end with the position_history table

		StaticUtil.rebuildIndex = true;
	}


	/**
	 * Works on the TCV history map from AppPropertiesUtil instead of the database: fixAccLevData
	 * runs on each entry, then the whole account history storage is saved.
	 */
	public void migrateVersion94(final AppPropertiesUtil appPropertiesUtil, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null)
		{
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version)
		{
			return;
		}

		TreeMap<Long, TCVHistoryData> tcvDataMap = appPropertiesUtil.getTCVDataMap();

		for (TCVHistoryData tcvHistoryData : tcvDataMap.values()) {
			tcvHistoryData.fixAccLevData();
		}

		appPropertiesUtil.saveAccountHistoryStorageData();
	}

	public void migrateVersion97(final RepositoryService repositoryService, final GeneralDataEntity generalDataEntity, final int version)
	{
		if (generalDataEntity.getMigrationVersion() == null) {
			return;
		}
		if (generalDataEntity.getMigrationVersion() >= version) {
			return;
		}
		log.info("Rebuilding index, might take up to 20 minutes");
		
		// Only logs and raises the flag; the long rebuild the log mentions happens wherever the
		// flag is read.
		StaticUtil.rebuildIndex = true;
	}
}
