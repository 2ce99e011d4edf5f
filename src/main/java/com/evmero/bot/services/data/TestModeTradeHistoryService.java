/*
 * Stores simulated trade history through TestModeTradeHistoryRepository, with no caching or logic
 * of its own. Rows are read per currency pair, all at once or as the repository's corrupted
 * subset. They are deleted by order number, as a given list, as corrupted or corrupted-calculated
 * rows, or all together.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.TestModeTradeHistoryEntity;
import com.evmero.bot.repositories.TestModeTradeHistoryRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestModeTradeHistoryService {

  private final TestModeTradeHistoryRepository testModeTradeHistoryRepository;

  @Autowired
  public TestModeTradeHistoryService(TestModeTradeHistoryRepository testModeTradeHistoryRepository) {
    this.testModeTradeHistoryRepository = testModeTradeHistoryRepository;
  }


  public List<TestModeTradeHistoryEntity> findAllByCurrencyPair(String currencyPair) {
    return this.testModeTradeHistoryRepository.findAllByCurrencyPair(currencyPair);
  }

  public List<TestModeTradeHistoryEntity> findAllCorruptedLimit4000() {
    // Which rows count as corrupted, and how many come back, is decided by the repository query of
    // this name.
    return this.testModeTradeHistoryRepository.findAllCorruptedLimit4000();
  }

  public List<TestModeTradeHistoryEntity> findAll() {
    return this.testModeTradeHistoryRepository.findAll();
  }

  public void saveAll(List<TestModeTradeHistoryEntity> testModeTradeHistoryEntity) {
    this.testModeTradeHistoryRepository.saveAll(testModeTradeHistoryEntity);
  }

  public void clearTable() {
    this.testModeTradeHistoryRepository.deleteAll();
  }

  public void deleteAll(List<TestModeTradeHistoryEntity> testModeTradeHistoryEntities) {
    this.testModeTradeHistoryRepository.deleteAll(testModeTradeHistoryEntities);
  }

  public void deleteByOrderNumber(String orderNumber) {
    // Unlike the open-order service, this deletes through a repository method keyed by order
    // number without loading the row first.
    this.testModeTradeHistoryRepository.deleteByOrderNumber(orderNumber);
  }

  public void deleteAllCorrupted() {
    this.testModeTradeHistoryRepository.deleteAllCorrupted();
  }

  public void deleteAllCorruptedCalculated() {
    this.testModeTradeHistoryRepository.deleteAllCorruptedCalculated();
  }
}
