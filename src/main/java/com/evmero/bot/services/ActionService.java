/*
 * Carries out manual bookkeeping on trading positions: it moves amounts into and out of a RESERVED
 * memory position, merges a finished sale into a reversal record, writes hand-entered buy and sell
 * history rows, and rebuilds equalizer sell records. Reserve and release both block the pair for
 * ten seconds. They then persist the RESERVED position to the memory store and the position log,
 * append a synthetic trade to the cached trade history, and clear the pair's buy/sell cache.
 * Methods returning Optional<String> use a present value as an error message, and an empty one
 * means the action went through.
 */
package com.evmero.bot.services;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionService {

    private static final Logger log = LogManager.getLogger(ActionService.class);

    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private EvmeRoService evmeRoService;

    /**
     * Moves part of the active position into the pair's RESERVED position. If DCA is enabled the
     * active position is read from the DCA memory log, otherwise from the PAIRS log, and an
     * unknown DCA state aborts. The amount is capped at the active total. The reserved average
     * price becomes the weighted mean of the old reserve and the new part at the active average
     * price.
     */
    public Optional<String> doReserveAmount(String currencyPair, double amount, LocalDateTime reservedDate) {
        // Obtain active position
        MemoryPositionLogType memoryPositionLogType = MemoryPositionLogType.PAIRS;
        BooleanState state = runnerHelper.getDCAEnabled(currencyPair);
        // Without a known DCA state there is no way to pick which memory log holds the active
        // position, so the method stops here.
        if (state.equals(BooleanState.UNKNOWN)) {
            return Optional.of("Unknown DCA state");
        }
        if (state.equals(BooleanState.ENABLED)) {
            memoryPositionLogType = MemoryPositionLogType.DCA;
        }
        PositionEntity activePosition = repositoryService.getMemoryPositionByLogTypeAndCurrencyPair(memoryPositionLogType, currencyPair);
        if (activePosition == null) {
            return Optional.of(String.format(Locale.US, "Nothing active %s position", currencyPair));
        }

        // Limit the amount to the active position
        if (amount > activePosition.getTotalAmount()) {
            // Caps the request, so asking for 5 against an active total of 3 reserves 3.
            amount = activePosition.getTotalAmount();
        }
        if (amount <= 0) {
            return Optional.of("Nothing to reserve");
        }
        double avgPrice = activePosition.getAvgPrice();
        // A zero average price is refused only for an undated call. When a reserve date is given,
        // the code continues and the reserve and trade record use that zero price.
        if (avgPrice <= 0 && reservedDate == null) {
            return Optional.of("Avg price is 0");
        }

        // Block currency
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, Util.getDateTime().plusSeconds(10), ""));

        // Obtain stored reserved data
        PositionEntity reservedPosition = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.RESERVED, currencyPair);
        // The stored RESERVED position may already hold an earlier reservation. Its amount and
        // price feed the weighted average below.
        double reservedAmount = reservedPosition.getTotalAmount();
        double reservedPrice = reservedPosition.getAvgPrice();

        // Calculate new average price
        double newAmount = reservedAmount + amount;
        // Weighted average, for example: 2 reserved at 10 plus 1 added at 13 gives newAmount 3 and
        // newPrice (20 + 13) / 3 = 11. newAmount is above zero here only if the stored reserved
        // amount is not negative, because amount is already known to be positive.
        double newPrice = ((reservedAmount * reservedPrice) + (amount * avgPrice)) / newAmount;

        // Update average
        reservedPosition.setAverageCalculator(AverageCalculator.generate(newPrice, newAmount, 0), runnerHelper.getStrategyReader(), repositoryService);

        // Save reserved position
        repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.RESERVED, reservedPosition);
        // Writes the same reserved position to both the memory store and the RESERVED position
        // log, so the two views agree.
        repositoryService.saveOrDelete(PositionLogType.RESERVED, currencyPair, reservedPosition);

        // Save to cached trade order history
        MutablePair<String, Long> orderIdAndDate = new MutablePair<>();
        LocalDateTime date = reservedDate != null ? reservedDate : Util.getDateTime();
        // The synthetic order id carries the reserve date, or now if none is given. The record's
        // timestamp is always the current time in seconds, even for a back-dated reservation.
        orderIdAndDate.setLeft("RESERVEAMOUNT-" + Util.getDateFormatterNoSpaceSeconds().format(date));
        orderIdAndDate.setRight(Util.getDateTimeSeconds());
        // Logged as a "sell" of the reserved amount at the active average price, worth price times
        // amount, for example 1 × 13 = 13, with zero fee.
        CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(
                currencyPair, orderIdAndDate.getValue(), avgPrice, amount, avgPrice * amount,
                0, orderIdAndDate.getKey(), "sell");
        repositoryService.saveAllCachedTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), EvmeRoService.isTestMode());
        // Clears the pair's buy/sell cache after the history write.
        evmeRoService.clearCacheBuyOrSell(currencyPair, true);

        // Return result
        log.info("Reserved {}", amount);
        return Optional.empty();
    }

    /**
     * Moves an amount back out of the RESERVED position. The average price is kept and only the
     * amount drops, so releasing 1 from 3 at 11 leaves 2 at 11. The release is booked as a "buy"
     * at the reserved price.
     */
    public Optional<String> doReleaseAmount(String currencyPair, double amount) {
        // Obtain stored reserved data
        PositionEntity reservedPosition = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.RESERVED, currencyPair);
        double reservedAmount = reservedPosition.getTotalAmount();
        double reservedPrice = reservedPosition.getAvgPrice();

        ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        // Rounds to the exchange's normal lot size before capping, so a capped request ends up
        // exactly equal to the reserved amount.
        amount = EvmeRoService.roundAmount(BigDecimal.valueOf(amount), ticker, exchangeInfo, false).doubleValue();

        // Limit the amount to the reserved amount
        if (amount > reservedAmount) {
            // Requests above the reserve are cut to the full reserve, which leaves newAmount at
            // zero.
            amount = reservedAmount;
        }

        // Block
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, Util.getDateTime().plusSeconds(10), ""));

        // Update reserved data
        double newAmount = reservedAmount - amount;
        // Keeps the old reserved price and sets only the reduced amount.
        reservedPosition.setAverageCalculator(AverageCalculator.generate(reservedPrice, newAmount, 0), runnerHelper.getStrategyReader(), repositoryService);

        // Save reserved position
        repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.RESERVED, reservedPosition);
        repositoryService.saveOrDelete(PositionLogType.RESERVED, currencyPair, reservedPosition);

        // Remove stored data if the balance is dust or empty
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
        // When the balance currency for this pair is dust or has nothing available, the pair's
        // stored data is removed. A pair with no balance entry keeps its data.
        if (balance != null && (balance.getDust().equals(DustState.TRUE) || balance.getAvailable().doubleValue() == 0)) {
            runnerHelper.removeStoredData(currencyPair, false);
        }

        // Save to cached trade order history
        MutablePair<String, Long> orderIdAndDate = new MutablePair<>();
        orderIdAndDate.setLeft("RELEASEAMOUNT-" + Util.getDateFormatterNoSpaceSeconds().format(Util.getDateTime()));
        orderIdAndDate.setRight(Util.getDateTimeSeconds());
        // Logged as a "buy" at the reserved price, so a release mirrors the earlier reserve's
        // "sell" entry.
        CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(
                currencyPair, orderIdAndDate.getValue(), reservedPrice, amount, reservedPrice * amount,
                0, orderIdAndDate.getKey(), "buy");
        log.info("Released {} of {}", amount, currencyPair);
        repositoryService.saveAllCachedTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), EvmeRoService.isTestMode());
        evmeRoService.clearCacheBuyOrSell(currencyPair, true);

        return Optional.empty();
    }

    /**
     * Folds a sale into the pair's NORMAL reversal record, creating a new record if none exists.
     * Sold amount and sold value add up across sales. Price, profit, date, loss and order number
     * are overwritten by this sale. If a REBUY record exists, its cost becomes the original total
     * cost, its loss is added to this sale's loss, and it is deleted after the save.
     */
    public Optional<String> doReversalStart(PositionHistoryEntity positionHistoryEntity) {
        // The pair is matched case-insensitively, and only the first REBUY match is used.
        ReversalPositionEntity rebuyPosition = repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionHistoryEntity.getCurrencyPair()))
                .filter(e -> e.getType().equals(ReversalPositionType.REBUY))
                .findFirst()
                .orElse(null);
        // The list is fetched again for the NORMAL record. A fresh entity stands in when none
        // matches, so the sums below start from its defaults.
        ReversalPositionEntity reversalPosition = repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionHistoryEntity.getCurrencyPair()))
                .filter(e -> e.getType().equals(ReversalPositionType.NORMAL))
                .findFirst()
                .orElse(new ReversalPositionEntity());

        // Value of the sold amount, computed from the pair, amount, average price, sell price, a
        // zero fifth argument and the history entry's conversion factor.
        double currentValue = EvmeRoService.calculateCostPrice(
                positionHistoryEntity.getCurrencyPair(), // Currency pair
                BigDecimalUtil.createBigDecimal(positionHistoryEntity.getSoldAmount()), // Amount sold
                BigDecimalUtil.createBigDecimal(positionHistoryEntity.getAvgPrice()),   // Average price
                BigDecimalUtil.createBigDecimal(positionHistoryEntity.getCurrentPrice()),          // Sell price
                BigDecimal.ZERO,
                positionHistoryEntity.getConversionFactor() // Conversion factor
        ).doubleValue();

        reversalPosition.setType(ReversalPositionType.NORMAL);
        reversalPosition.setSoldPrice(positionHistoryEntity.getCurrentPrice());
        reversalPosition.setSoldProfit(positionHistoryEntity.getProfit());
        reversalPosition.setSoldAmount(reversalPosition.getSoldAmount() + positionHistoryEntity.getSoldAmount());
        reversalPosition.setSoldDateEpoch(positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC));
        reversalPosition.setSoldValue(reversalPosition.getSoldValue() + currentValue);
        // The loss of this sale alone. It is replaced below when a rebuy record carries earlier
        // losses.
        reversalPosition.setTotalLoss(positionHistoryEntity.getProfitBTC());
        reversalPosition.setCurrencyPair(positionHistoryEntity.getCurrencyPair());
        reversalPosition.copyCalculatedData(positionHistoryEntity);
        reversalPosition.setSoldOrderNumber(positionHistoryEntity.getSoldOrderNumber());

        if (rebuyPosition != null) {
            reversalPosition.setOriginalTotalCost(rebuyPosition.getTotalCost());
            // Accumulates losses across the rebuy cycle, for example an earlier loss of -0.2 plus
            // this sale's -0.1 gives -0.3.
            reversalPosition.setTotalLoss(rebuyPosition.getTotalLoss() + positionHistoryEntity.getProfitBTC());

            log.info("{} - REBUY POSITION - OLDTL: {} - NewL: {} - TOTALL: {}", positionHistoryEntity.getCurrencyPair(),
                    rebuyPosition.getTotalLoss(), positionHistoryEntity.getProfitBTC(), reversalPosition.getTotalLoss());
        }

        log.info("{} - REVERSAL START - RB: {} - TC: {} - RBTC: {}", positionHistoryEntity.getCurrencyPair(),
                rebuyPosition != null, positionHistoryEntity.getTotalCost(), reversalPosition.getTotalCost());

        // Saved before the rebuy record is deleted, so its cost and loss are already copied into
        // the NORMAL record.
        repositoryService.saveReversalPosition(reversalPosition);
        if (rebuyPosition != null) {
            repositoryService.deleteReversalPositionById(rebuyPosition.getId());
        }
        return Optional.empty();
    }

    /**
     * Deletes the first REBUY record for the pair. When there is none it does nothing and still
     * reports success.
     */
    public Optional<String> doReversalDeleteRebuy(String currencyPair) {
        repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getType().equals(ReversalPositionType.REBUY))
                .findFirst()
                .ifPresent(rebuyPosition -> repositoryService.deleteReversalPositionById(rebuyPosition.getId()));
        return Optional.empty();
    }

    /**
     * Adds cost on top of the rebuy record's total cost and stores the result as its original
     * total cost. For example, a total cost of 100 and a cost of 20 give 120. When no rebuy record
     * exists, nothing happens.
     */
    public Optional<String> doReversalUpdateRebuy(String currencyPair, double cost) {
        repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getType().equals(ReversalPositionType.REBUY))
                .findFirst()
                .ifPresent(rebuyPosition -> {
                    rebuyPosition.setOriginalTotalCost(rebuyPosition.getTotalCost() + cost);
                    repositoryService.saveReversalPosition(rebuyPosition);
                });
        return Optional.empty();
    }

    /**
     * Writes a BUY_HISTORY entry by hand. A given epoch-seconds date is read as UTC, otherwise the
     * current time is used. A given order number marks the entry IMPORTED. Without one it is a
     * MANUAL RECORD with a generated "MBR-" id built from the current seconds.
     */
    public void doLogBuy(String currencyPair, double boughtPrice, double boughtAmount, String type, int boughtTimes,
                         Optional<Double> leverage, Optional<LeverageMarginType> leverageMarginType, Optional<Long> date, Optional<String> orderNumber) {
        // Create required data objects
        LocalDateTime boughtDate = date.map(aLong -> LocalDateTime.ofEpochSecond(aLong, 0, ZoneOffset.UTC)).orElseGet(Util::getDateTime);
        String buyOrderNumber = orderNumber.orElseGet(() -> "MBR-" + Util.getDateTimeSeconds());
        String recordType = orderNumber.isPresent() ? "IMPORTED" : "MANUAL RECORD";
        // Total cost is price times amount, for example 0.5 at 40 gives 20. Leverage defaults to 0
        // when absent.
        AverageCalculator averageCalculator = AverageCalculator.generate(boughtPrice, boughtAmount, (boughtPrice * boughtAmount), false,
                BigDecimal.valueOf(leverage.orElse(0.0)));
        averageCalculator.setFirstBoughtDate(boughtDate);
        averageCalculator.setLastBoughtDate(boughtDate);

        // Create the bought position
        PositionHistoryEntity boughtPosition = new PositionHistoryEntity();
        boughtPosition.setHistoryType(PositionHistoryType.BUY_HISTORY);
        boughtPosition.setCurrencyPair(currencyPair);
        boughtPosition.getBuyStrategies().add(new StrategyDataEntity(StrategyType.BUY, recordType));
        boughtPosition.setBoughtTimes(boughtTimes);
        boughtPosition.setAverageCalculator(averageCalculator);
        // The current price is taken from the calculator's average price, so the history row shows
        // the bought price as calculated there.
        boughtPosition.setCurrentPrice(averageCalculator.getAvgPrice().doubleValue());
        boughtPosition.setLastBuyOrderNumber(buyOrderNumber);
        // Cross margin is set only for CROSSED. An absent margin type falls back to UNKNOWN and
        // becomes false.
        boughtPosition.setCrossMargin(leverageMarginType.orElse(LeverageMarginType.UNKNOWN).equals(LeverageMarginType.CROSSED));
        boughtPosition.setShorting(EvmeRoService.isShorting());
        boughtPosition.setType(type);

        // Save the position to the database
        repositoryService.savePositionHistory("doLogBuy", PositionHistoryType.BUY_HISTORY, boughtPosition);
    }

    /**
     * Writes a SELL_HISTORY entry by hand. The calculator is built from the bought price and the
     * sold amount, so cost is boughtPrice × soldAmount, for example 10 × 2 = 20. Profit comes from
     * the bought and sold prices with the calculator's fee and leverage. Date and order-number
     * handling match doLogBuy, using a "MSR-" prefix.
     */
    public void doLogSell(String currencyPair, long boughtDate, double boughtPrice, double soldPrice, double soldAmount, int boughtTimes,
                          Optional<Double> leverage, Optional<LeverageMarginType> leverageMarginType, Optional<Long> date, Optional<String> orderNumber) {
        // Create required data objects
        AverageCalculator averageCalculator = AverageCalculator.generate(boughtPrice, soldAmount, (boughtPrice * soldAmount), false,
                BigDecimal.valueOf(leverage.orElse(0.0)));
        double profit = StrategyRunnerHelper.calculateProfit(boughtPrice, soldPrice, averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
        log.info("{} -- Calculated profit data: P%:{} -- {} -- {} -- {}", currencyPair, profit, boughtDate, soldPrice, averageCalculator.getLeverage().toPlainString());
        LocalDateTime soldDate = date.map(aLong -> LocalDateTime.ofEpochSecond(aLong, 0, ZoneOffset.UTC)).orElseGet(Util::getDateTime);
        String soldOrderNumber = orderNumber.orElseGet(() -> "MSR-" + Util.getDateTimeSeconds());
        String recordType = orderNumber.isPresent() ? "IMPORTED" : "MANUAL RECORD";

        // Create the sold position
        PositionHistoryEntity soldPosition = new PositionHistoryEntity();
        soldPosition.setHistoryType(PositionHistoryType.SELL_HISTORY);
        // A bought date of zero or less leaves the first bought date unset.
        if (boughtDate > 0) {
            soldPosition.setFirstBoughtDate(LocalDateTime.ofEpochSecond(boughtDate, 0, ZoneOffset.UTC));
        }
        soldPosition.setSoldAmount(soldAmount);
        soldPosition.setSoldDate(soldDate);
        soldPosition.setSoldOrderNumber(soldOrderNumber);
        soldPosition.setCurrencyPair(currencyPair);
        soldPosition.setProfit(profit);
        soldPosition.setOrderbookProfit(0.0);
        soldPosition.getSellStrategies().add(new StrategyDataEntity(StrategyType.SELL, recordType));
        soldPosition.setCurrentPrice(soldPrice);
        soldPosition.setAverageCalculator(averageCalculator);
        soldPosition.setBoughtTimes(boughtTimes);
        // Manual sales carry no old balance or TCV, so both are zeroed.
        soldPosition.setOldBalance(0);
        soldPosition.setTCV(0);
        soldPosition.setCrossMargin(leverageMarginType.orElse(LeverageMarginType.UNKNOWN).equals(LeverageMarginType.CROSSED));
        soldPosition.setShorting(EvmeRoService.isShorting());

        // Save the position to the database
        repositoryService.savePositionHistory("doLogSell", PositionHistoryType.SELL_HISTORY, soldPosition);
    }

    /**
     * Rebuilds each recent sale that has an equalizer order but no EQUALIZER sell strategy. It
     * looks up the buy record for that order, recomputes the average price from the buy's price,
     * amount, cost, margin, leverage and fee, and recomputes profit against the sell price using
     * the sale's own fee and leverage. Each result is saved as a new SELL_HISTORY row with
     * EQUALIZER added as the main sell strategy. It always returns true.
     */
    public boolean fixRecentEQSales(Set<PositionHistoryEntity> recentSales, boolean deleteExisting) {
        List<Integer> toDelete = new ArrayList<>();

        for (PositionHistoryEntity sellRecord : recentSales) {
            // Check if it is an EQ-sell
            if (!StringUtils.isBlank(sellRecord.getEqOrder()) &&
                    !sellRecord.getSellStrategies().stream().anyMatch(e -> e.getName().equalsIgnoreCase("EQUALIZER"))) {
                // Obtain a copy of the buy record
                PositionHistoryEntity buyPosition = SerializationUtils.clone(repositoryService.getPositionByBuyOrderNumber(sellRecord.getEqOrder()));
                if (buyPosition != null) {
                    AverageCalculator averageCalculator = AverageCalculator.generate(buyPosition.getCurrentPrice(),
                            buyPosition.getTotalAmount(), buyPosition.getTotalCost(), false, buyPosition.isCrossMargin(),
                            buyPosition.getLeverage());
                    averageCalculator.setFee(BigDecimal.valueOf(buyPosition.getFee()));
                    // The buy's average price is compared with the sale's price, using the sale's
                    // fee and leverage rather than the buy's.
                    double newPercentage = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(),
                            sellRecord.getCurrentPrice(), sellRecord.getFee(), sellRecord.getLeverage().doubleValue());

                    // Create a new sell-position based on the data above
                    PositionHistoryEntity soldPosition = new PositionHistoryEntity();
                    soldPosition.setHistoryType(PositionHistoryType.SELL_HISTORY);
                    soldPosition.setSoldAmount(sellRecord.getSoldAmount());
                    soldPosition.setSoldDate(sellRecord.getSoldDate());
                    soldPosition.setCurrencyPair(sellRecord.getCurrencyPair());
                    soldPosition.setProfit(newPercentage);
                    soldPosition.setOrderbookProfit(0.0);
                    soldPosition.setSellStrategies(sellRecord.getSellStrategies());
                    soldPosition.setCurrentPrice(sellRecord.getCurrentPrice());
                    soldPosition.setAverageCalculator(averageCalculator);
                    soldPosition.setFirstBoughtDate(buyPosition.getFirstBoughtDate());
                    soldPosition.setLastBoughtDate(buyPosition.getLastBoughtDate());
                    soldPosition.setSoldOrderNumber(sellRecord.getSoldOrderNumber());
                    soldPosition.setOldBalance(sellRecord.getOldBalance());
                    soldPosition.setTCV(sellRecord.getTCV());
                    soldPosition.setShorting(sellRecord.getShorting());
                    soldPosition.setAutoLeverage(sellRecord.getAutoLeverage());
                    soldPosition.setEqOrder(sellRecord.getEqOrder());
                    soldPosition.setEqRecalculated(sellRecord.isEqRecalculated());
                    soldPosition.setEqLevel(sellRecord.getEqLevel());
                    soldPosition.setNegativeConversionFactor(sellRecord.getNegativeConversionFactor());
                    soldPosition.setPositiveConversionFactor(sellRecord.getPositiveConversionFactor());
                    soldPosition.setBoughtTimes(sellRecord.getBoughtTimes());
                    soldPosition.setType(sellRecord.getType());
                    soldPosition.setBuyStrategies(sellRecord.getBuyStrategies());
                    // Marks the rebuilt row as an equalizer sale. The EQUALIZER check above then
                    // skips this row on later runs.
                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, "EQUALIZER");
                    strategyDataEntity.setMainStrategy(true);
                    soldPosition.getSellStrategies().add(strategyDataEntity);

                    // Save the position to the database
                    repositoryService.savePositionHistory("fixEQ", PositionHistoryType.SELL_HISTORY, soldPosition);

                    log.info("Fixing EQ record {} -- {} -- {}",
                            soldPosition.getCurrencyPair(), soldPosition.getSoldDate(), soldPosition.getSoldOrderNumber());

                    // Delete the original only if requested
                    if (deleteExisting) {
                        // Originals are only collected here and are removed together after the
                        // loop, so the set being iterated is not touched while the loop runs.
                        toDelete.add(sellRecord.getId());
                    }
                }
            }
        }

        // Deletes in one batch, and only when at least one rebuilt sale was marked for removal.
        if (toDelete.size() > 0) {
            repositoryService.deletePositionHistory(toDelete);
        }

        return true;
    }
}
