/*
 * Runs a native query for one page of trade signals. A row matches when its exchange is the given
 * one or '-', and when its currency pair, client name, label or extra data contains the search
 * term. The caller sets the order and the page.
 */
package com.evmero.bot.repositories.custom;

import com.evmero.bot.entities.TradeSignalEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = {Exception.class})
public class CustomTradeSignalRepositoryImpl implements CustomTradeSignalRepository {

	@Autowired
	private EntityManager entityManager;

	@Override
	public List<TradeSignalEntity> getAllTradeSignalSearchResults(String exchange, String searchTerm, String orderBy, int limit, int offset) {
		StringBuilder queryString = new StringBuilder("select * from trade_signal_entity tse").append(" ");
		queryString.append("where ").append(" ");
		// A row stored with exchange '-' matches whatever exchange is passed in.
		queryString.append("(tse.exchange = '-' or tse.exchange = :exchange) ");
		queryString.append("and (").append(" ");
		// The same named parameter is used in all four LIKE tests, so binding it once covers every
		// one.
		queryString.append("tse.currency_pair like :searchTerm or ");
		queryString.append("tse.client_name like :searchTerm or ");
		queryString.append("tse.label like :searchTerm or ");
		queryString.append("tse.extra_data like :searchTerm ");
		queryString.append(")").append(" ");
		queryString.append("order by ").append(orderBy).append(" ");
		queryString.append("limit ").append(limit).append(" ");
		queryString.append("offset ").append(offset).append(" ");
		Query query = entityManager.createNativeQuery(queryString.toString(), TradeSignalEntity.class);
		query.setParameter("exchange", exchange);
		// Wrapping the term in % makes a substring match: "BTC" becomes "%BTC%". A null term
		// becomes "%null%".
		query.setParameter("searchTerm", "%" + searchTerm + "%");
		return query.getResultList();
	}
}
