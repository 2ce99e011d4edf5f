/*
 * Declares a query for a page of open position history rows of one type, with optional currency
 * pair and filter.
 */
package com.evmero.bot.repositories.custom;

import com.evmero.bot.entities.PositionHistoryEntity;

import java.util.Set;

public interface CustomPositionHistoryRepository {
	Set<PositionHistoryEntity> getlimitedOpenPositionsByHistoryTypeFilter(String positionHistoryType, String currencyPair, String filter, String orderBy, int limit, int offset);
}
