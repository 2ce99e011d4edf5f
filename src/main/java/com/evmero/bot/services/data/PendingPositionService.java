/*
 * Holds positions that are still pending in a ConcurrentHashMap that lives only inside this bean,
 * with no repository behind it. Each entry's key is the currency pair followed directly by the
 * order number. Saving always stamps the current time in seconds, and that stamp is what the
 * age-based purge later compares against.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class PendingPositionService {
	private static final Logger log = LogManager.getLogger(PendingPositionService.class);

	/**
	 * Key example: pair "BTCUSDT" and order "123" give the key "BTCUSDT123". A second save with
	 * the same pair and order number replaces the entry.
	 */
	private Map<String, PendingPositionEntity> pendingPositionEntityMap = new ConcurrentHashMap<>();

	public void clearTable() {
		pendingPositionEntityMap.clear();
	}

	public void deleteByCurrencyPairAndOrderNumber(String currencyPair, String orderNumber) {
		pendingPositionEntityMap.remove(currencyPair + orderNumber);
	}

	/**
	 * Walks over a copied list of the values, so entries can be removed from the map during the
	 * loop. The comparison is strict, so an entry stamped exactly at lastUpdated is kept.
	 */
	public void deleteByLastUpdatedBefore(long lastUpdated) {
		getAllPendingPositions().forEach(e -> {
			if (e.getLastUpdated() < lastUpdated) {
				pendingPositionEntityMap.remove(e.getCurrencyPair() + e.getOrderNumber());
			}
		});

	}

	/**
	 * Returns a new list, so changing the list has no effect on the map. The entities in it are
	 * still the same objects the map holds.
	 */
	public Collection<PendingPositionEntity> getAllPendingPositions() {
		return new ArrayList<>(pendingPositionEntityMap.values());
	}

	public void savePendingPosition(final PendingPositionEntity pendingPositionEntity) {
		// The caller's object is changed in place and its previous timestamp is overwritten.
		pendingPositionEntity.setLastUpdated(Util.getDateTimeSeconds());
		final String key = pendingPositionEntity.getCurrencyPair() + pendingPositionEntity.getOrderNumber();
		pendingPositionEntityMap.put(key, pendingPositionEntity);
	}
}
