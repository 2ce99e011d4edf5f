/*
 * Wraps the cached trade history repository as a Spring component, and each method passes its call
 * straight to the repository. It adds no caching, validation or transactions of its own, so empty
 * lists, null arguments and failures behave as the repository defines them.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.repositories.CachedTradeHistoryRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CachedTradeHistoryService
{
	/**
	 * Injected once through the constructor and never reassigned, so every method below shares
	 * this single repository instance.
	 */
	private final CachedTradeHistoryRepository cachedTradeHistoryRepository;

	@Autowired
	public CachedTradeHistoryService(final CachedTradeHistoryRepository cachedTradeHistoryRepository)
	{
		this.cachedTradeHistoryRepository = cachedTradeHistoryRepository;
	}

	public List<CachedTradeHistoryEntity> findAllByCurrencyPair(final String currencyPair)
	{
		return this.cachedTradeHistoryRepository.findAllByCurrencyPair(currencyPair);
	}

	/**
	 * Goes through the repository's findAllOrdered query rather than the inherited findAll, so
	 * callers get the ordering that query defines.
	 */
	public List<CachedTradeHistoryEntity> findAll()
	{
		return this.cachedTradeHistoryRepository.findAllOrdered();
	}

	public List<CachedTradeHistoryEntity> findAllCorruptedLimit10000()
	{
		return this.cachedTradeHistoryRepository.findAllCorruptedLimit10000();
	}

	public void deleteAllCorrupted()
	{
		this.cachedTradeHistoryRepository.deleteAllCorrupted();
	}

	public void deleteAllCorruptedCalculated()
	{
		this.cachedTradeHistoryRepository.deleteAllCorruptedCalculated();
	}

	public List<CachedTradeHistoryEntity> findCalculatedRecordsLimit100()
	{
		return this.cachedTradeHistoryRepository.findCalculatedRecordsLimit100();
	}

	public void saveAll(final List<CachedTradeHistoryEntity> cachedTradeHistoryEntities)
	{
		this.cachedTradeHistoryRepository.saveAll(cachedTradeHistoryEntities);
	}

	/**
	 * Removes every row through the repository's deleteAll, unlike clearTableLimit1000, which runs
	 * the repository's own deleteAllDataLimit1000 query.
	 */
	public void clearTable()
	{
		this.cachedTradeHistoryRepository.deleteAll();
	}

	public void clearTableLimit1000()
	{
		this.cachedTradeHistoryRepository.deleteAllDataLimit1000();
	}

	public void deleteAllByCurrencyPair(final String currencyPair)
	{
		this.cachedTradeHistoryRepository.deleteAllByCurrencyPair(currencyPair);
	}

	public void delete(final CachedTradeHistoryEntity cachedTradeHistoryEntity)
	{
		this.cachedTradeHistoryRepository.delete(cachedTradeHistoryEntity);
	}

	public void deleteAll(List<CachedTradeHistoryEntity> cachedTradeHistoryEntities)
	{
		this.cachedTradeHistoryRepository.deleteAll(cachedTradeHistoryEntities);
	}
}
