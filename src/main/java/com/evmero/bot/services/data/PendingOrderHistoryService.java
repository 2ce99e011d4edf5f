/*
 * Spring component that persists pending order history through a single repository. Reads recover
 * once from a load failure by purging rows that lack position history and reading again; inserts
 * retry with a pause between attempts.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.repositories.PendingOrderHistoryRepository;
import com.evmero.bot.utils.Util;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException;
import org.springframework.stereotype.Component;

@Component
public class PendingOrderHistoryService {

	private final PendingOrderHistoryRepository pendingOrderHistoryRepository;

	@Autowired
	public PendingOrderHistoryService(final PendingOrderHistoryRepository pendingOrderHistoryRepository) {
		this.pendingOrderHistoryRepository = pendingOrderHistoryRepository;
	}

	public List<PendingOrderHistoryEntity> getAllPendingHistoryData() {
		try {
			return pendingOrderHistoryRepository.findAll();
		} catch (JpaObjectRetrievalFailureException e) {
			// Stored entries whose position history is gone can't be loaded and are dropped.
			pendingOrderHistoryRepository.deleteWithoutPositionHistory();
			// This second read is not guarded, so a repeated retrieval failure propagates to the
			// caller.
			return pendingOrderHistoryRepository.findAll();
		}
	}

	public PendingOrderHistoryEntity save(final OrderResult orderResult, final PositionHistoryEntity positionHistoryEntity, final String type, final String currencyPair)
			throws Exception {
		int retry = 0;
		Exception lastException = new Exception("Something went wrong");
		// The post-increment compares 0 through 4, giving five attempts before the last caught
		// exception is rethrown.
		while (retry++ < 5) {
			try {
				// The entity is rebuilt inside the loop, so each attempt stamps the current
				// date-time.
				final PendingOrderHistoryEntity exResult = new PendingOrderHistoryEntity(orderResult, positionHistoryEntity, Util.getDateTime(), type, currencyPair);
				return pendingOrderHistoryRepository.save(exResult);
			} catch (Exception e) {
				lastException = e;
				// The pause also follows the fifth failure, so a total failure takes about five
				// seconds; an interrupt escapes immediately.
				Thread.sleep(1000);
			}
		}
		throw lastException;
	}

	public void delete(Exchanges exchange, String currencyPair, String orderNumber) {
		pendingOrderHistoryRepository.deleteByExchangeAndCurrencyAndOrderNumber(exchange, currencyPair, orderNumber);
	}

	public void clear() {
		pendingOrderHistoryRepository.deleteAll();
	}

	public void saveAll(List<PendingOrderHistoryEntity> pendingOrderHistoryEntities) {
		pendingOrderHistoryRepository.saveAll(pendingOrderHistoryEntities);
	}
}
