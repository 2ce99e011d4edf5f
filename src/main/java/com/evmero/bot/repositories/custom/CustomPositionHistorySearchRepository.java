/*
 * Declares a paged search that returns only the ids of position history search rows.
 */
package com.evmero.bot.repositories.custom;

import java.util.List;

public interface CustomPositionHistorySearchRepository {
	List<Integer> getAllPositionHistorySearchResults(String whereClause, String orderBy, int limit, int offset);
}
