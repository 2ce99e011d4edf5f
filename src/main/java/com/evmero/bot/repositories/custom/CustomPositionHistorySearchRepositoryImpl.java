/*
 * Runs a native query that selects just the id column of position history search rows. The rows
 * must match a where clause supplied by the caller, and they are sorted and paged by the caller's
 * values. No parameters are bound.
 */
package com.evmero.bot.repositories.custom;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = {Exception.class})
public class CustomPositionHistorySearchRepositoryImpl implements CustomPositionHistorySearchRepository {

	@Autowired
	private EntityManager entityManager;

	@Override
	public List<Integer> getAllPositionHistorySearchResults(String whereClause, String orderBy, int limit, int offset) {
		StringBuilder queryString = new StringBuilder("select phse.id from Position_History_Search_Entity phse").append(" ");
		// whereClause and orderBy are inserted as raw SQL. Both must be non-blank, because the
		// where and order by keywords are always written.
		queryString.append("where ").append(whereClause).append(" ");
		queryString.append("order by ").append(orderBy).append(" ");
		queryString.append("limit ").append(limit).append(" ");
		queryString.append("offset ").append(offset).append(" ");
		Query query = entityManager.createNativeQuery(queryString.toString());
		// With no result class given, each list element is the single id value of one row.
		return query.getResultList();
	}
}
