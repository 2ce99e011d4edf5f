/*
 * Stores simulated open orders through TestModeOpenOrderRepository, with the order number as id.
 * Orders are read per currency pair or all at once, saved singly or in bulk, and deleted by number
 * or all together.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.TestModeOpenOrderEntity;
import com.evmero.bot.repositories.TestModeOpenOrderRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestModeOpenOrderService {

  private final TestModeOpenOrderRepository testModeOpenOrderRepository;

  @Autowired
  public TestModeOpenOrderService(TestModeOpenOrderRepository testModeOpenOrderRepository) {
    this.testModeOpenOrderRepository = testModeOpenOrderRepository;
  }


  public List<TestModeOpenOrderEntity> findAllByCurrencyPair(String currencyPair) {
    // Filtering by pair happens in the repository query; nothing is cached here.
    return this.testModeOpenOrderRepository.findAllByCurrencyPair(currencyPair);
  }

  public List<TestModeOpenOrderEntity> findAll() {
    return this.testModeOpenOrderRepository.findAll();
  }

  public void save(TestModeOpenOrderEntity testModeOpenOrderEntity) {
    this.testModeOpenOrderRepository.save(testModeOpenOrderEntity);
  }

  public void saveAll(List<TestModeOpenOrderEntity> testModeOpenOrderEntities) {
    this.testModeOpenOrderRepository.saveAll(testModeOpenOrderEntities);
  }

  public void deleteByOrderNumber(String orderNumber) {
    // Looks the order up first and deletes only what it finds, so an unknown order number does
    // nothing.
    this.testModeOpenOrderRepository.findById(orderNumber).ifPresent(this.testModeOpenOrderRepository::delete);
  }

  public void clearTable() {
    this.testModeOpenOrderRepository.deleteAll();
  }
}
