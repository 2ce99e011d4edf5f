/*
 * Stores position-history search rows tagged with a PositionHistoryType and finds pages of
 * matching results for display. The search method turns the market, an optional search term and a
 * sort choice into a WHERE fragment and an ORDER BY fragment as plain SQL text. It passes these to
 * the repository together with a limit and an offset taken from the page number. The remaining
 * methods hand inserts and deletes, by history type, by pair and type, or by id list, straight to
 * the repository.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.PositionHistorySearchEntity;
import com.evmero.bot.repositories.PositionHistorySearchRepository;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionSortDirection;
import com.evmero.bot.utils.constants.PositionSortType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PositionHistorySearchService {

	private final PositionHistorySearchRepository positionHistorySearchRepository;

	@Autowired
	public PositionHistorySearchService(final PositionHistorySearchRepository positionHistorySearchRepository) {
		this.positionHistorySearchRepository = positionHistorySearchRepository;
	}

	public Set<PositionHistorySearchEntity> getRecentPositionsByHistoryType(final PositionHistoryType positionHistoryType) {
		return null;
	}

	/**
	 * The given history type always replaces whatever type the entity already had before it is
	 * saved.
	 */
	public PositionHistorySearchEntity save(final PositionHistoryType historyType, final PositionHistorySearchEntity positionHistorySearchEntity) {
		positionHistorySearchEntity.setHistoryType(historyType);
		return positionHistorySearchRepository.save(positionHistorySearchEntity);
	}

	public void clearTable(final PositionHistoryType positionHistoryType) {
		positionHistorySearchRepository.deleteByHistoryType(positionHistoryType);
	}

	public void clearTableByPairAndHistoryType(final String currencyPair, final PositionHistoryType positionHistoryType) {
		positionHistorySearchRepository.deleteByPairAndHistoryType(currencyPair, positionHistoryType);
	}

	public void clearTable() {
		positionHistorySearchRepository.deleteAll();
	}

	public void deleteAll(final List<Integer> ids) {
		positionHistorySearchRepository.deleteAll(ids);
	}

	public void saveAll(final Collection<PositionHistorySearchEntity> positionHistorySearchEntities) {
		positionHistorySearchRepository.saveAll(positionHistorySearchEntities);
	}

	public void clearCache() {
	}

	/**
	 * Page numbers start at 1. With limit 20, page 1 gives offset 0 and page 3 gives offset 40.
	 */
	public List<Integer> getAllPositionHistorySearchResults(final PositionHistoryType positionHistoryType, final String market, final String searchTerm, final PositionSortType sortType, PositionSortDirection direction, final int limit, final int page) {
		// Quotes are doubled so user input stays inside the SQL string literals
		final String safeMarket = StringUtils.replace(market, "'", "''");
		final String safeSearchTerm = StringUtils.replace(searchTerm, "'", "''");

		StringBuilder whereClause = new StringBuilder();

		// The enum name goes in as written, for example SELL_HISTORY. History type and base are
		// always required, and every other condition is joined to them with AND.
		whereClause.append("history_type = '").append(positionHistoryType.name()).append("' ");

		whereClause.append("and base = '").append(safeMarket).append("' ");

		// A null, empty or whitespace-only term adds no filter. Otherwise the term is matched as a
		// substring in any of six columns. The OR group is wrapped in parentheses so that it stays
		// combined with the required conditions through AND.
		if (StringUtils.isNotBlank(searchTerm)) {
			whereClause.append("and (").append(" ");
			whereClause.append("buy_strategies like '%").append(safeSearchTerm).append("%' ");
			whereClause.append("or sell_strategies like '%").append(safeSearchTerm).append("%' ");
			whereClause.append("or currency_pair like '%").append(safeSearchTerm).append("%' ");
			whereClause.append("or profit like '%").append(safeSearchTerm).append("%' ");
			whereClause.append("or profit_currency like '%").append(safeSearchTerm).append("%' ");
			whereClause.append("or buy_type like '%").append(safeSearchTerm).append("%' ");
			whereClause.append(")").append(" ");
		}

		String orderBy = "";

		switch (sortType) {
			case COIN:
				orderBy = "currency_pair";
				break;
			case PROFIT:
				orderBy = "profit";
				break;
			case PROFITCURRENCY:
				orderBy = "profit_currency";
				break;
			case BUYTYPE:
				orderBy = "buy_type";
				break;
			case SOLDDATE:
				orderBy = "sold_date";
				break;
			case BOUGHTDATE:
				orderBy = "bought_date";
				break;
			// With no sort chosen, sell history is ordered by sold date and all other types by
			// bought date. The direction the caller asked for is replaced with newest first.
			case NONE:
				orderBy = positionHistoryType.equals(PositionHistoryType.SELL_HISTORY) ? "sold_date" : "bought_date";
				direction = PositionSortDirection.DESCENDING;
				break;
		}

		// Only ASCENDING produces ASC, and every other direction produces DESC. For example,
		// PROFIT with ASCENDING gives "profit ASC".
		orderBy = orderBy + (direction.equals(PositionSortDirection.ASCENDING) ? " ASC" : " DESC");

		return positionHistorySearchRepository.getAllPositionHistorySearchResults(whereClause.toString(), orderBy, limit, limit * (page - 1));
	}
}
