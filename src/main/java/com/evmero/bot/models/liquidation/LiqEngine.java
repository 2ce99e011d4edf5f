/*
 * Routes liquidation-price estimation to the engine for the active exchange and, in test mode,
 * decides whether a position counts as liquidated. isLiquidated compares the mark price with the
 * stored liquidation price. It records hits per pair in the shared StaticUtil.liquidationMap and
 * reports a liquidation once five recent hits are held. A cross-margin position, or an already set
 * global flag, backs up the database and sets StaticUtil.globalLiquidation.
 */
package com.evmero.bot.models.liquidation;

import com.evmero.bot.Application;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.data.dto.generic.Ticker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiqEngine {

    private static final Logger log = LogManager.getLogger(LiqEngine.class);

    public static void calculateLiquidationPrice(String currencyPair, RepositoryService repositoryService
            , EvmeRoService evmeRoService
            , List<CachedTradeHistoryEntity> testModeTradeHistoryList) {

        // Exchanges without leverage get no liquidation price at all.
        if (!EvmeRoService.isLeverageExchange()) return;

        // Only BINANCEFUTURES has an engine. Any other exchange leaves the history entries
        // untouched.
        switch (EvmeRoService.getActiveExchange()) {
            case BINANCEFUTURES:
                BinanceFuturesLiqEngine.calculateLiquidationPrice(currencyPair, repositoryService, evmeRoService, testModeTradeHistoryList);
        }
    }

    public static boolean isLiquidated(Ticker ticker, PositionEntity positionEntity, StrategyRunnerHelper runnerHelper){
        // A mark price or liquidation price of 0 means there is nothing to compare. The engine
        // also stores 0 when its result is negative.
        if(!EvmeRoService.isTestMode() || ticker.getMarkPrice().doubleValue() == 0 || positionEntity.getLiqPrice() == 0) {
            return false;
        }

        if (runnerHelper.isAnyBlockedForLiq()) {
            return false;
        }

        // Longs are hit below the liquidation price and shorts above it, following the global
        // shorting flag.
        boolean liquidated = ticker.getMarkPrice().doubleValue() < positionEntity.getLiqPrice();
        if(EvmeRoService.isShorting())
            liquidated = ticker.getMarkPrice().doubleValue() > positionEntity.getLiqPrice();

        // cachedAction is evaluated first on every call. A hit is recorded only when it returns
        // true for this pair's key.
        if (LogUtil.cachedAction(positionEntity.getCurrencyPair() + "liquidatedcheck", 40) && liquidated) {
            long time = Util.getDateTimeSeconds();
            // The list keeps at most five timestamps, dropping the oldest. Entries older than 200
            // units of Util.getDateTimeSeconds before the new hit are then removed. Five hits
            // inside that window leave the size at 5.
            List<Long> lMap = StaticUtil.liquidationMap.getOrDefault(positionEntity.getCurrencyPair(), new ArrayList<>());

            lMap.add(time);

            if(lMap.size() > 5) lMap.remove(0);

            lMap.removeIf(e -> e < time - 200);
            log.info("{} seems to have liquidated, double checking.... try: {} -- TCV:{}", positionEntity.getCurrencyPair(), lMap.size(), StaticUtil.balanceCache + StaticUtil.totalCurrentValueCache);

            StaticUtil.liquidationMap.put(positionEntity.getCurrencyPair(), lMap);
        }

        // The list is re-read so that hits recorded on earlier calls count even when this call
        // records none.
        List<Long> lMap = StaticUtil.liquidationMap.getOrDefault(positionEntity.getCurrencyPair(), new ArrayList<>());

        if (lMap.size() >= 5) {
            String message2 = String.format(Locale.US,"Liquidation caused by %s, mark: %.8f, liqprice: %.8f", positionEntity.getCurrencyPair(), ticker.getMarkPrice(), positionEntity.getLiqPrice());
            if(LogUtil.cachedLog("LIQUIDATIONCAUSE", message2, 5, log))
                EvmeRoService.addNotification(message2);
        }

        // Once the global flag is set, any later call that passes the early checks repeats the
        // backup and notification, for any pair.
        if(StaticUtil.globalLiquidation || (lMap.size() >= 5 && positionEntity.isCrossMargin())) {
            Util.backupDatabase(Application.getDbName(), Application.getDbName(), "liq-backup", 5);


            String message = "Your account has been liquidated";
            if(LogUtil.cachedLog("LIQUIDATION", message, 5, log))
                EvmeRoService.addNotification(message);

            StaticUtil.globalLiquidation = true;
        }

        // Five recorded hits make the position liquidated whether it is cross or isolated.
        return lMap.size() >= 5;
    }
}
