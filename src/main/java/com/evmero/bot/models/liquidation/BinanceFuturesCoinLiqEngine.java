/*
 * Computes liquidation prices for the open positions of one currency pair and writes them onto
 * cached trade history entries. calculateLiquidationPrice gathers the PAIRS and DCA positions from
 * the repository. For each matching position it derives a cost, picks a maintenance margin rate
 * and a maintenance amount from tier tables, and applies either a cross-margin or an isolated
 * formula. The cross-margin formula also uses the other pairs' maintenance margin and unrealized
 * profit, summed by two helpers. Rate tiers for non-BTC markets come from seven static threshold
 * maps filled once when the class loads.
 */
package com.evmero.bot.models.liquidation;

import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.constants.MemoryPositionLogType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BinanceFuturesCoinLiqEngine extends LiqEngine {

    //Maintenance-margin-Level-1
    private static Map<String, Double> mml1 = new HashMap<>();
    //Maintenance-margin-Level-2
    private static Map<String, Double> mml2 = new HashMap<>();
    //Maintenance-margin-Level-3
    private static Map<String, Double> mml3 = new HashMap<>();
    //Maintenance-margin-Level-4
    private static Map<String, Double> mml4 = new HashMap<>();
    //Maintenance-margin-Level-5
    private static Map<String, Double> mml5 = new HashMap<>();
    //Maintenance-margin-Level-6
    private static Map<String, Double> mml6 = new HashMap<>();
    //Maintenance-margin-Level-7
    private static Map<String, Double> mml7 = new HashMap<>();

    static {
        // Each call fills one level with an upper bound for every symbol, in setMapValue's
        // argument order. Bounds grow from level to level, so for ETH they run 1500, 3000, 5000,
        // 10000, 20000, 35000, 50000.
        setMapValue(mml1, 1500.0, 500000.0, 10000.0, 4000.0, 50000.0, 5_000_000.0, 50000.0, 5000.0, 1000.0, 500000.0, 50000.0);

        setMapValue(mml2, 3000.0, 1000000.0, 20000.0, 8000.0, 100000.0, 10_000_000.0, 100000.0, 10000.0, 2000.0, 1000000.0, 100000.0);

        setMapValue(mml3, 5000.0, 2000000.0, 40000.0, 20000.0, 200000.0, 20_000_000.0, 200000.0, 20000.0, 4000.0, 2000000.0, 200000.0);

        setMapValue(mml4, 10000.0, 4000000.0, 80000.0, 40000.0, 500000.0, 50_000_000.0, 500000.0, 50000.0, 10000.0, 5000000.0, 500000.0);

        setMapValue(mml5, 20000.0, 8000000.0, 160000.0, 80000.0, 1000000.0, 100_000_000.0, 1000000.0, 100000.0, 20000.0, 10000000.0, 1000000.0);

        setMapValue(mml6, 35000.0, 14_000_000.0, 280_000.0, 120000.0, 1_500_000.0, 150_000_000.0, 1_500_000.0, 150_000.0, 30000.0, 15000000.0, 1_500_000.0);

        setMapValue(mml7, 50000.0, 20_000_000.0, 400_000.0, 200000.0, 2_000_000.0, 200_000_000.0, 2_000_000.0, 200_000.0, 40000.0, 20000000.0, 2_000_000.0);
    }

    /**
     * Arguments are positional, so a value passed in the wrong slot lands under the wrong symbol.
     * Exactly eleven symbols are stored, and any other key is absent from the maps.
     */
    private static void setMapValue(Map<String, Double> mm, double eth, double ada, double link, double bnb, double dot, double trx, double eos, double ltc, double bch, double xrp, double etc) {
        mm.put("ETH", eth);
        mm.put("ADA", ada);
        mm.put("LINK", link);
        mm.put("BNB", bnb);
        mm.put("DOT", dot);
        mm.put("TRX", trx);
        mm.put("EOS", eos);
        mm.put("LTC", ltc);
        mm.put("BCH", bch);
        mm.put("XRP", xrp);
        mm.put("ETC", etc);
    }

    /**
     * Only positions whose pair equals currencyPair, ignoring case, are priced. The whole set
     * still goes to the helpers so they can sum over the other pairs.
     */
    public static void calculateLiquidationPrice(String currencyPair, RepositoryService repositoryService, EvmeRoService evmeRoService, List<CachedTradeHistoryEntity> testModeTradeHistoryList) {
        Set<PositionEntity> positionEntities = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
        // The DCA positions are added into the set returned for PAIRS, so both kinds are walked in
        // one loop.
        positionEntities.addAll(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));

        // Read once before the loop and used only in the cross-margin denominator.
        double walletBalance = evmeRoService.getBalanceForActiveMarketLiquidationEngine();

        for (PositionEntity positionEntity : positionEntities) {
            if (!positionEntity.getCurrencyPair().equalsIgnoreCase(currencyPair)) {
                continue;
            }
            double positionAmount = positionEntity.getTotalAmount();
            double maintenanceMarginOthers = getMaintenanceMarginOtherContracts(evmeRoService, positionEntity.getCurrencyPair(), positionEntities);
            double unrealizedPnLOthers = getUnrealizedPnLOtherContracts(positionEntity.getCurrencyPair(), positionEntities);
            // Cost is computed at the average entry price with both extra arguments zero. It
            // selects both the margin rate tier and the maintenance amount tier.
            double cost = EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(positionAmount), BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue();
            double maintenanceAmount = getMaintenanceAmount(positionEntity.getCurrencyPair(), cost);
            // direction is used only by the cross-margin formula below.
            double direction = EvmeRoService.isShorting() ? -1 : 1;

            double liqPrice;

            if (positionEntity.isCrossMargin()) {
                // The denominator adds the wallet balance, the other pairs' unrealized profit and
                // this pair's maintenance amount, and subtracts the other pairs' maintenance
                // margin. It then adds or subtracts cost by direction. The price is cost times
                // average price times (rate plus direction), divided by that denominator.
                double denominator = walletBalance - maintenanceMarginOthers + unrealizedPnLOthers + maintenanceAmount + direction * cost;
                liqPrice = cost * positionEntity.getAvgPrice() * (getMaintenanceMarginRate(cost) + direction) / denominator;
                System.out.println("Liq Price: " + liqPrice);

            } else {
                // Isolated margin uses only entry price, leverage and rate. For example, with
                // average price 100, leverage 10 and rate 0.01, a long gives 1000 / (10 + 1 -
                // 0.1), about 91.74, and a short gives 1000 / (10 - 1 + 0.1), about 109.89.
                double leverage = positionEntity.getLeverage().doubleValue();
                double numerator = positionEntity.getAvgPrice() * leverage;
                if (EvmeRoService.isShorting()) {
                    liqPrice = numerator / (leverage - 1 + getMaintenanceMarginRate(cost) * leverage);
                } else {
                    liqPrice = numerator / (leverage + 1 - getMaintenanceMarginRate(cost) * leverage);
                }
            }            
            
            // Negative prices are clamped to 0. In test mode every matching history entry gets the
            // price; otherwise only the first matching entry does. When several positions share
            // the pair, each later one overwrites the price written before it.
            if (EvmeRoService.isTestMode()) {
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair()))
                        .forEach(hEntity -> hEntity.setLiqPrice(Math.max(liqPrice, 0)));                
            } else {
            	testModeTradeHistoryList.stream()
                    .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair())).findFirst()
                    .ifPresent(hEntity -> hEntity.setLiqPrice(Math.max(liqPrice, 0)));
            }	
        }
    }

    /**
     * Sums amount times current mark price times maintenance rate over every position on a
     * different pair. The rate tier is chosen from the cost at average entry price, not from the
     * mark-price value.
     */
    private static double getMaintenanceMarginOtherContracts(EvmeRoService evmeRoService, String currentPair, Set<PositionEntity> positionEntities) {
        double totalMarginOthers = 0;

        for (PositionEntity positionEntity : positionEntities) {
            if (positionEntity.getCurrencyPair().equalsIgnoreCase(currentPair)) {
                continue;
            }
            double markPrice = evmeRoService.getTickers().get(positionEntity.getCurrencyPair()).getMarkPrice().doubleValue();
            double amount = positionEntity.getTotalAmount();
            double cost = EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(amount), BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue();
            double rate = getMaintenanceMarginRate(cost);
            totalMarginOthers += (amount * markPrice * rate);
        }

        return totalMarginOthers;
    }

    /**
     * With active market BTC the rate comes from fixed bounds, so a value of 120 falls under 150
     * and gives 0.01. Otherwise the bounds come from mml1 to mml7 under the active market, so ETH
     * at 2000 is past 1500 but under 3000 and gives 0.01. Bounds are exclusive, so a value equal
     * to one moves to the next tier.
     */
    private static double getMaintenanceMarginRate(double positionValue) {
        if (EvmeRoService.getActiveMarket().equals("BTC")) {
            if (positionValue < 50) {
                return 0.004;
            } else if (positionValue < 100) {
                return 0.005;
            } else if (positionValue < 150) {
                return 0.01;
            } else if (positionValue < 250) {
                return 0.025;
            } else if (positionValue < 500) {
                return 0.05;
            } else if (positionValue < 1000) {
                return 0.1;
            } else if (positionValue < 2000) {
                return 0.125;
            } else if (positionValue < 5000) {
                return 0.15;
            } else {
                return 0.25;
            }

        } else {
            // The active market must be one of the eleven keys stored by setMapValue. For any
            // other key get returns null, and unboxing it throws NullPointerException.
            if (positionValue < mml1.get(EvmeRoService.getActiveMarket())) {
                return 0.0065;
            } else if (positionValue < mml2.get(EvmeRoService.getActiveMarket())) {
                return 0.01;
            } else if (positionValue < mml3.get(EvmeRoService.getActiveMarket())) {
                return 0.025;
            } else if (positionValue < mml4.get(EvmeRoService.getActiveMarket())) {
                return 0.05;
            } else if (positionValue < mml5.get(EvmeRoService.getActiveMarket())) {
                return 0.1;
            } else if (positionValue < mml6.get(EvmeRoService.getActiveMarket())) {
                return 0.125;
            } else if (positionValue < mml7.get(EvmeRoService.getActiveMarket())) {
                return 0.15;
            } else {
                return 0.25;
            }
        }
    }

    // Maintenance amount tiers: BTCUSDT has its own table, all other pairs share one.
    private static double getMaintenanceAmount(String currencyPair, double positionValue) {
        // The tier is picked by pair name, not by active market, and bounds are exclusive. For
        // example, BTCUSDT at 300000 gives 1300, and any other pair at 30000 gives 35.
        if (currencyPair.equalsIgnoreCase("BTCUSDT")) {
            if (positionValue < 50000) {
                return 0;
            } else if (positionValue < 250000) {
                return 50;
            } else if (positionValue < 1000000) {
                return 1300;
            } else if (positionValue < 5000000) {
                return 16300;
            } else if (positionValue < 10000000) {
                return 141300;
            } else if (positionValue < 20000000) {
                return 641300;
            } else if (positionValue < 35000000) {
                // Values of 35000000 up to the next bound return 2016300; 50000000 or more
                // return 7016300.
                return 1141300;
            } else if (positionValue < 50000000) {
                return 2016300;
            } else {
                return 7016300;
            }

        } else {
            if (positionValue < 10000) {
                return 0;
            } else if (positionValue < 50000) {
                return 35;
            } else if (positionValue < 250000) {
                return 535;
            } else if (positionValue < 1000000) {
                return 8035;
            } else if (positionValue < 2000000) {
                return 58035;
            } else if (positionValue < 5000000) {
                return 108035;
            } else if (positionValue < 10000000) {
                return 233035;
            } else {
                return 1233035;
            }
        }
    }

    /**
     * Adds current value minus total cost for every position on a different pair. Positions
     * sharing currentPair, including DCA entries of that pair, are left out.
     */
    private static double getUnrealizedPnLOtherContracts(String currentPair, Set<PositionEntity> positionEntities) {
        double unrealizedPnlOthers = 0;
        for (PositionEntity positionEntity : positionEntities) {
            if (positionEntity.getCurrencyPair().equalsIgnoreCase(currentPair)) {
                continue;
            }
            unrealizedPnlOthers += positionEntity.getCurrentValue() - positionEntity.getTotalCost();
        }
        return unrealizedPnlOthers;
    }
}
