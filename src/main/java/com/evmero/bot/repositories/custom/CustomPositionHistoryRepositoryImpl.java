/*
 * Builds and runs a native SQL query for one page of position history rows that are not closed and
 * have one history type. The caller can narrow it by currency pair and by an extra condition, and
 * chooses the sort order and the page. The rows come back as an ordered set. Each call is also
 * recorded through StaticUtil.
 */
package com.evmero.bot.repositories.custom;

import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.utils.StaticUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = {Exception.class})
public class CustomPositionHistoryRepositoryImpl implements CustomPositionHistoryRepository {

	@Autowired
	private EntityManager entityManager;

	@Override
	public Set<PositionHistoryEntity> getlimitedOpenPositionsByHistoryTypeFilter(String positionHistoryType, String currencyPair, String filter, String orderBy, int limit, int offset) {
		StringBuilder queryString = new StringBuilder("select * from position_history_entity phe").append(" ");
		queryString.append("where ").append(" ");
		queryString.append("phe.history_type = :historyType").append(" ");
		queryString.append("and phe.closed = false").append(" ");
		// One flag decides both whether the placeholder is written and whether it is bound,
		// because JPA rejects binding a name that is absent from the query.
		boolean hasCurrencyPair = StringUtils.isNotBlank(currencyPair);
		if (hasCurrencyPair) {
			queryString.append("and phe.currency_pair = :currencyPair").append(" ");
		}
		if (StringUtils.isNotBlank(filter)) {
			// filter goes in as raw SQL, so it must be a complete condition that refers to the phe
			// alias.
			queryString.append("and ").append(filter).append(" ");
		}
		// orderBy is required: the keyword is always written, so a blank value leaves a bare
		// "order by" and the query fails.
		queryString.append("order by ").append(orderBy).append(" ");
		queryString.append("limit ").append(limit).append(" ");
		queryString.append("offset ").append(offset).append(" ");
		Query query = entityManager.createNativeQuery(queryString.toString(), PositionHistoryEntity.class);
		query.setParameter("historyType", positionHistoryType);
		if (hasCurrencyPair) {
			query.setParameter("currencyPair", currencyPair);
		}
		StaticUtil.registerCall("getlimitedOpenPositionsByHistoryTypeFilter", "notdefined");
		// LinkedHashSet keeps the row order set by the order by clause and drops any duplicate
		// entities.
		return new LinkedHashSet<>(query.getResultList());
	}
}
