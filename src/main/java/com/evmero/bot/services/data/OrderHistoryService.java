/*
 * Persists and reads order-history records through a Spring Data style repository, so callers
 * never build the entity themselves. Reads and deletes pass straight to repository methods. The
 * two save overloads that take an OrderResult build a new OrderHistoryEntity from it before
 * saving. One stamps the current time from Util.getDateTime() and sets the order type or time; the
 * other takes the timestamp from the caller.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.OrderHistoryEntity;
import com.evmero.bot.repositories.OrderHistoryRepository;
import com.evmero.bot.utils.Util;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.OrderResult;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderHistoryService {

	private final OrderHistoryRepository orderHistoryRepository;

	@Autowired
	public OrderHistoryService(final OrderHistoryRepository orderHistoryRepository) {
		this.orderHistoryRepository = orderHistoryRepository;
	}

	public List<OrderHistoryEntity> getAllOrderHistoryData() {
		return orderHistoryRepository.findAll();
	}

	public List<OrderHistoryEntity> getAllOrderHistoryDataWithoutDCA() {
		return orderHistoryRepository.findAllWithoutDCA();
	}

	public List<OrderHistoryEntity> getAllOrderHistoryProcessing(String type) {
		return orderHistoryRepository.findAllProcessing(type);
	}

	/**
	 * Saves an entity the caller already built, returning the repository's result, which is the
	 * instance to keep using afterwards.
	 */
	public OrderHistoryEntity save(final OrderHistoryEntity orderHistoryEntity) {
		return orderHistoryRepository.save(orderHistoryEntity);
	}

	/**
	 * The time is read when this method runs, not when the order ran. The order type or time is
	 * set after construction because the constructor used here has no parameter for it.
	 */
	public OrderHistoryEntity save(OrderResult orderResult, String type, String currencyPair, boolean dca, PTOrderTypeOrTime orderTypeOrTime) {
		final OrderHistoryEntity exResult = new OrderHistoryEntity(orderResult, Util.getDateTime(), type, currencyPair, dca);
		exResult.setOrderTypeOrTime(orderTypeOrTime);
		return orderHistoryRepository.save(exResult);
	}

	/**
	 * The caller supplies the timestamp, and unlike the overload above, no order type or time is
	 * set, so it keeps whatever value the constructor gives it.
	 */
	public OrderHistoryEntity save(OrderResult orderResult, LocalDateTime date, String type, String currencyPair, boolean dca) {
		final OrderHistoryEntity exResult = new OrderHistoryEntity(orderResult, date, type, currencyPair, dca);
		return orderHistoryRepository.save(exResult);
	}

	public void delete(int id) {
		orderHistoryRepository.deleteById(id);
	}

	public void clear() {
		orderHistoryRepository.deleteAll();
	}

	public void saveAll(List<OrderHistoryEntity> orderHistoryEntities) {
		orderHistoryRepository.saveAll(orderHistoryEntities);
	}
}
