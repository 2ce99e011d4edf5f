/*
 * Declares a paged text search over trade signals for one exchange, which also returns rows whose
 * exchange is '-'.
 */
package com.evmero.bot.repositories.custom;

import com.evmero.bot.entities.TradeSignalEntity;

import java.util.List;

public interface CustomTradeSignalRepository {
	List<TradeSignalEntity> getAllTradeSignalSearchResults(String exchange, String searchTerm, String orderBy, int limit, int offset);
}
