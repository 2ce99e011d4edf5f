/*
 * Estimates the futures liquidation price for the positions of one pair and writes it onto cached
 * trade history entries. It merges the PAIRS and DCA memory positions and derives one wallet
 * balance from the market balance plus the cost of every position. For each position in the pair
 * it subtracts the maintenance margin of other cross-margin pairs, adds their unrealized PnL and
 * solves a linear formula. The maintenance rate and amount come from loaded brackets, or else from
 * fixed tiers that share the same value bounds.
 */
package com.evmero.bot.models.liquidation;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.data.dto.generic.BracketHolder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"java:S3223", "java:S1488"})
class BinanceFuturesLiqEngine extends LiqEngine {

    public static void calculateLiquidationPrice(String currencyPair, RepositoryService repositoryService
            , EvmeRoService evmeRoService
            , List<CachedTradeHistoryEntity> testModeTradeHistoryList) {


        // addAll mutates the set returned by the first call, so the result is the union of both
        // log types.
        Set<PositionEntity> positionEntities = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
        positionEntities.addAll(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));

        // This is computed once, before the loop, and includes the cost of the position being
        // priced. Unlike the other cost calls here, getCostContracts passes the position's
        // leverage.
        double walletBalance = evmeRoService.getBalanceForActiveMarket() + getCostContracts(positionEntities);

        for (PositionEntity positionEntity : positionEntities) {
            // Pair names are matched ignoring case, here and in every helper below.
            if (!positionEntity.getCurrencyPair().equalsIgnoreCase(currencyPair)) continue;

            double positionAmount = positionEntity.getTotalAmount();
            double maintenanceMarginOthers = getMaintenanceMarginOtherContracts(evmeRoService, positionEntity.getCurrencyPair(), positionEntities);
            double unrealizedPnLOthers = getUnrealizedPnLOtherContracts(positionEntity.getCurrencyPair(), positionEntities);

            // Both optional arguments are zero here. The result is the position value that picks
            // the maintenance tier.
            double cost = EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(positionAmount)
                    , BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue();
            double leverage =  positionEntity.getLeverage().doubleValue();
            double maintenanceAmount = getMaintenanceAmount(positionEntity.getCurrencyPair(), cost);
            // The cost picks the tier, from the loaded brackets or else the fallback table.
            double rate = getMaintenanceMarginRate(positionEntity.getCurrencyPair(), cost);

            // The sign comes from the global shorting flag, not from the position: +1 for long, -1
            // for short.
            double direction = EvmeRoService.isShorting() ? -1 : 1;

            // An isolated position is priced only against its own margin, cost divided by
            // leverage. Other contracts then add nothing.
            if(!positionEntity.isCrossMargin()) {
                walletBalance = cost / leverage;
                maintenanceMarginOthers = 0;
                unrealizedPnLOthers = 0;
            }

            // This is the numerator of liq = (WB - MM others + uPnL others + maintenance amount -
            // side*qty*entry) / (qty*rate - side*qty). Example for a long, isolated, non-BTC
            // position with qty 1, entry 100, cost 100 and leverage 10: WB = 10, rate 0.0065,
            // amount 0. The numerator is 10 - 100 = -90, and the formula gives -90 / -0.9935 ≈
            // 90.59.
            double numerator = walletBalance - maintenanceMarginOthers + unrealizedPnLOthers + maintenanceAmount
                    - direction * positionAmount * (positionEntity.getAvgPrice());

            // A position amount of zero makes this denominator zero.
            double liqPrice = numerator / (positionAmount * rate - direction * positionAmount);

            // In test mode every matching history entry gets the price; otherwise only the first
            // match does. Negative results are clamped to 0.
            if(EvmeRoService.isTestMode()) {
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair()))
                        .forEach(hEntity -> hEntity.setLiqPrice(Math.max(DoubleUtil.fixDoubleValue(liqPrice), 0))
                        );
            } else {
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair()))
                        .findFirst()
                        .ifPresent(hEntity -> hEntity.setLiqPrice(Math.max(DoubleUtil.fixDoubleValue(liqPrice), 0))
                        );
            }
        }
    }

    // Sums qty * mark price * rate over cross-margin positions of other pairs, with the rate tier
    // picked by each position's cost. The ticker lookup is dereferenced directly, so every such
    // pair needs an entry in getTickers().
    private static double getMaintenanceMarginOtherContracts(EvmeRoService evmeRoService, String currentPair, Set<PositionEntity> positionEntities) {
        double totalMarginOthers = 0;

        for (PositionEntity positionEntity : positionEntities) {
            if (positionEntity.getCurrencyPair().equalsIgnoreCase(currentPair) || !positionEntity.isCrossMargin())
                continue;

            double markPrice = evmeRoService.getTickers().get(positionEntity.getCurrencyPair()).getMarkPrice().doubleValue();
            double amount = positionEntity.getTotalAmount();
            double cost = EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(amount)
                    , BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO,positionEntity.getConversionFactor()).doubleValue();
            double rate = getMaintenanceMarginRate(positionEntity.getCurrencyPair(), cost);

            totalMarginOthers += amount * markPrice * rate;
        }

        return totalMarginOthers;
    }


    // Returns a maintenance margin rate. Loaded brackets take precedence over the fixed tiers
    // below; both are keyed by position value.
    private static double getMaintenanceMarginRate(String currencyPair, double positionValue) {
        BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
        if (bracketHolder != null)
            return bracketHolder.getMaintenanceMarginRate(positionValue);

        // Upper bounds are exclusive. A BTCUSDT value of exactly 50,000 gets 0.005, not 0.004.
        if (currencyPair.equalsIgnoreCase("BTCUSDT")) {
            if (positionValue < 50000) {
                return 0.004;
            } else if (positionValue < 250_000) {
                return 0.005;
            } else if (positionValue < 1_000_000) {
                return 0.01;
            } else if (positionValue < 5_000_000) {
                return 0.025;
            } else if (positionValue < 10_000_000) {
                return 0.05;
            } else if (positionValue < 20_000_000) {
                return 0.1;
            } else if (positionValue < 35_000_000) {
                return 0.125;
            } else if (positionValue < 50_000_000) {
                return 0.15;
            }

            return 0.25;
        } else {
            // Every pair other than BTCUSDT shares this table. For example, a value of 60,000 gets
            // 0.02.
            if (positionValue < 10_000) {
                return 0.0065;
            } else if (positionValue < 50_000) {
                return 0.01;
            } else if (positionValue < 250_000) {
                return 0.02;
            } else if (positionValue < 1_000_000) {
                return 0.05;
            } else if (positionValue < 2_000_000) {
                return 0.1;
            } else if (positionValue < 5_000_000) {
                return 0.125;
            } else if (positionValue < 10_000_000) {
                return 0.15;
            } else {
                return 0.25;
            }
        }
    }

    // Uses the same bracket lookup and the same tier bounds as getMaintenanceMarginRate, so both
    // pick the same tier for one value. For example, a non-BTC value of 60,000 gives rate 0.02 and
    // amount 535.
    private static double getMaintenanceAmount(String currencyPair, double positionValue) {
        BracketHolder bracketHolder = StaticUtil.bracketsMap.get(currencyPair);
        if (bracketHolder != null)
            return bracketHolder.getMaintenanceAmount(positionValue);

        if (currencyPair.equalsIgnoreCase("BTCUSDT")) {
            if (positionValue < 50000) {
                return 0;
            } else if (positionValue < 250_000) {
                return 50;
            } else if (positionValue < 1_000_000) {
                return 1300;
            } else if (positionValue < 5_000_000) {
                return 16300;
            } else if (positionValue < 10_000_000) {
                return 141300;
            } else if (positionValue < 20_000_000) {
                return 641300;
            } else if (positionValue < 35_000_000) {
                return 1141300;
            } else if (positionValue < 50_000_000) {
                return 2016300;
            }

            return 7016300;
        } else {
            if (positionValue < 10_000) {
                return 0;
            } else if (positionValue < 50_000) {
                return 35;
            } else if (positionValue < 250_000) {
                return 535;
            } else if (positionValue < 1_000_000) {
                return 8035;
            } else if (positionValue < 2_000_000) {
                return 58035;
            } else if (positionValue < 5_000_000) {
                return 108035;
            } else if (positionValue < 10_000_000) {
                return 233035;
            } else {
                return 1233035;
            }
        }

    }

    // Sums current value minus cost for positions of every other pair. Unlike the margin sum,
    // isolated positions are not skipped.
    private static double getUnrealizedPnLOtherContracts(String currentPair, Set<PositionEntity> positionEntities) {
        double unrealizedPnlOthers = 0;

        for (PositionEntity positionEntity : positionEntities) {
            if (positionEntity.getCurrencyPair().equalsIgnoreCase(currentPair)) continue;

             unrealizedPnlOthers += positionEntity.getCurrentValue() - EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(positionEntity.getTotalAmount())
                    , BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, positionEntity.getLeverage(), positionEntity.getConversionFactor()).doubleValue();
        }

        return unrealizedPnlOthers;
    }

    // Adds up the cost of every position in the set, the priced pair included.
    private static double getCostContracts(Set<PositionEntity> positionEntities) {
        double cost = 0;

        for (PositionEntity positionEntity : positionEntities) {
            cost += EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(positionEntity.getTotalAmount())
                    , BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, positionEntity.getLeverage(), positionEntity.getConversionFactor()).doubleValue();
        }

        return cost;
    }
}
