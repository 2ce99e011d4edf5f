/*
 * Holds process-wide in-memory state for the bot: a general cache keyed by cache name and entry
 * key, where each entry carries an expiry time in epoch seconds, plus the last trade history per
 * currency pair and a list of processed trade signals. Readers get null for missing or expired
 * entries, but expired entries stay in memory until removeExpiredCache runs.
 * clearTradeHistoryCache ties this store to two static stores: it drops matching response-cache
 * entries held by BinanceRequest and can reset a per-pair counter in TradingScheduledTasks.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.schedules.TradingScheduledTasks;
import com.evmero.data.dto.binancecore.BinanceRequest;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
public class CachingService
{

	/**
	 * Last trade history per currency pair, read and written only through the get/put methods
	 * below and cleared by clearTradeHistoryCache.
	 */
	private final Map<String, List<CachedTradeHistoryEntity>> lastTradeHistory = new ConcurrentHashMap<>();

	/**
	 * Cache name, then entry key, then a pair whose key is the expiry as epoch seconds and whose
	 * value is the cached object.
	 */
	private final Map<String, Map<String, Pair<Long, Object>>> cacheMap = new ConcurrentHashMap<>(); 
 
	/**
	 * Not final: setProcessedSignals swaps in whatever list the caller passes, so it need not stay
	 * a CopyOnWriteArrayList.
	 */
	private List<TradeSignalEntity> processedSignals =  new CopyOnWriteArrayList<>();

	public void removeAllCache()
	{
		cacheMap.clear();
	}

	public Object getByNameAndKey(String name, String key)
	{
		// getOrDefault with a fresh map reads without creating the named cache. An entry counts as
		// valid only while its expiry is strictly later than the current second. For example, an
		// entry saved at 1000 with 60 seconds expires at 1060 and reads as null from second 1060
		// onward.
		Pair<Long, Object> pair = cacheMap.getOrDefault(name, new ConcurrentHashMap<>()).get(key);
		if (pair != null && pair.getKey() > Instant.now().getEpochSecond())
		{
			return pair.getValue();
		}
		return null;
	}

	public void saveByNameAndKeyExpires(String name, String key, Object object, long seconds)
	{
		long expireDate = Instant.now().getEpochSecond() + seconds;
		// Zero seconds means no expiry in practice: the entry is given one year, 31,536,000
		// seconds from now.
		if (seconds == 0L)
		{
			expireDate = Instant.now().getEpochSecond() + TimeUnit.DAYS.toSeconds(365);
		}
		// A new name gets a fresh inner map, which the put on the map below registers. An existing
		// name gets its own map back, so the put only re-stores it.
		Map<String, Pair<Long, Object>> namedCache = cacheMap.getOrDefault(name, new ConcurrentHashMap<>());
		namedCache.put(key, new ImmutablePair<>(expireDate, object));
		cacheMap.put(name, namedCache);
	}

	public void removeByNameAndKey(String name, String key)
	{
		cacheMap.getOrDefault(name, new ConcurrentHashMap<>()).remove(key);
	}

	public void removeAllByName(String name, boolean deleteKey)
	{
		// With deleteKey false, the emptied inner map stays registered under the name. With true,
		// the name itself is dropped too.
		cacheMap.getOrDefault(name, new ConcurrentHashMap<>()).clear();
		if (deleteKey) {
			cacheMap.remove(name);
		}
	}

	public void removeExpiredCache()
	{
		Map<String, String> nameKeyToRemove = new HashMap<>();
		for (Map.Entry<String, Map<String, Pair<Long, Object>>> cachesNamesValues : cacheMap.entrySet() )
		{
			String cacheName = cachesNamesValues.getKey();
			Map<String, Pair<Long, Object>> caches = cachesNamesValues.getValue(); 
			for (Map.Entry<String, Pair<Long, Object>> cacheNameValue : caches.entrySet() )
			{
				Pair<Long, Object> cacheValue = cacheNameValue.getValue();
				Long expirationTime = cacheValue.getKey();
				// Adds 5 seconds of grace beyond the expiry that getByNameAndKey applies. An entry
				// expiring at 1060 reads as null from 1060 but is only collected here once the
				// clock passes 1065.
				if (expirationTime + 5L < Instant.now().getEpochSecond())
				{
					nameKeyToRemove.put(cacheName, cacheNameValue.getKey());
				}
			}
		}
		// Removal happens after the scan, through removeByNameAndKey, using the name and key pairs
		// collected above.
		for (Map.Entry<String, String> nameKey : nameKeyToRemove.entrySet())
		{
			removeByNameAndKey(nameKey.getKey(), nameKey.getValue());
		}
	}




	public void clearTradeHistoryCache(String currencyPair, boolean resetCounter)
	{
		// A null pair does nothing at all, including no counter reset.
		if (currencyPair != null)
		{
			// Matches by substring, so any BinanceRequest response-cache URL that contains the
			// pair text anywhere is evicted.
			List<String> responseCacheKeys = BinanceRequest
					.getResponseCacheMap()
					.keySet().stream()
					.filter(e -> e.contains(currencyPair))
					.collect(Collectors.toList());
			for (String url : responseCacheKeys)
			{
				BinanceRequest.removeResponseCache(url);
			}
			lastTradeHistory.remove(currencyPair);
			
			if (resetCounter)
			{
				// Only on request is the per-pair counter in TradingScheduledTasks reset; the
				// cache entries above are cleared either way.
				TradingScheduledTasks.resetTradeHistoryRetrieved(currencyPair);
			}
		}
	}

	public List<CachedTradeHistoryEntity> getLastTradeHistory(String currencyPair)
	{
		return lastTradeHistory.get(currencyPair);
	}

	public void putLastTradeHistory(String currencyPair, List<CachedTradeHistoryEntity> data)
	{
		lastTradeHistory.put(currencyPair, data);
	}

	public List<TradeSignalEntity> getProcessedSignals()
	{
		return processedSignals;
	}

	public void setProcessedSignals(List<TradeSignalEntity> processedSignals)
	{
		this.processedSignals = processedSignals;
	}
}
