/*
 * Stores simulated per-currency balances through TestModeBalanceRepository, keyed by currency,
 * with single lookups that never return null.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.TestModeBalanceEntity;
import com.evmero.bot.repositories.TestModeBalanceRepository;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestModeBalanceService {

  private final TestModeBalanceRepository testModeBalanceRepository;

  @Autowired
  public TestModeBalanceService(TestModeBalanceRepository testModeBalanceRepository) {
    this.testModeBalanceRepository = testModeBalanceRepository;
  }

  /**
   * When no row exists for the currency, a new default TestModeBalanceEntity is returned; it is
   * not saved, and no currency is set on it here.
   */
  public TestModeBalanceEntity findByCurrency(String currency){
      TestModeBalanceEntity testModeBalanceEntity = testModeBalanceRepository.findById(currency).orElse(null);
      if (testModeBalanceEntity == null) {
          return new TestModeBalanceEntity();
      }
      return testModeBalanceEntity;
  }

  public Set<TestModeBalanceEntity> findAll(){
      // Copies into a HashSet, so rows that are equal under the entity's equals collapse into one,
      // and no order is kept.
      return new HashSet<>(testModeBalanceRepository.findAll());
  }

  public TestModeBalanceEntity save(TestModeBalanceEntity testModeBalanceEntity){
      return testModeBalanceRepository.save(testModeBalanceEntity);
  }

  public void clearTable() {
    this.testModeBalanceRepository.deleteAll();
  }

    public void saveAll(Set<TestModeBalanceEntity> testModeBalanceEntities) {
      this.testModeBalanceRepository.saveAll(testModeBalanceEntities);
    }
}
