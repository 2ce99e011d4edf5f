package com.evmero.bot.services;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.OrderHistoryType;
import com.evmero.bot.utils.constants.PositionLogType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {
  private static final Logger log = LogManager.getLogger(EvmeRoService.class);

  private static TradingDataAPIClient defaultAPIClient;
  private static PriceDataAPIClient publicClient;

  @Autowired
  private StrategyRunnerHelper runnerHelper;
  @Autowired
  private RepositoryService repositoryService;
  @Autowired
  private AppPropertiesUtil appPropertiesUtil;
  @Autowired
  private TestModeService testModeService;

  public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, boolean autoBlockCoin, GenericOrderType orderType, boolean clearData, boolean logResult) {
    // The "-TCV" block is a separate key from the pair itself, so it holds for twenty seconds even
    // in test mode and even when autoBlockCoin is false.
    StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", TimeUnit.SECONDS.toSeconds(20)));
    if (isTestMode()) {
      return testModeService.cancelOrder(currencyPair, orderNumber, logResult);
    }

    CancelOrderResult result = null;

    try {
      result = defaultAPIClient.cancelOrder(currencyPair, orderNumber, orderType);
      if (logResult) {
        log.info("Cancelling {} order {}, data {}", currencyPair, orderNumber, GsonHolder.gson().toJson(result));
      }

      clearCacheBuyOrSell(currencyPair, true);
      repositoryService.clearTradeHistoryCache(currencyPair);

      if (autoBlockCoin) {
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, TimeUnit.SECONDS.toSeconds(20)));
      }
    } catch (Exception e) {
      // Result codes used by callers: 0 means cancel failed, 1 means not cancelled or not filled,
      // 2 means the order had already filled.
      if (StringUtils.containsIgnoreCase(e.getMessage(), "Order is in not cancelable state")) {
        result = new CancelOrderResult(1);
      } else if (StringUtils.containsIgnoreCase(e.getMessage(), "-2011")
              || StringUtils.containsIgnoreCase(e.getMessage(), "110001")) {
        // Codes -2011 and 110001 lead to a lookup of the order instead of a failure. If it has
        // trades, 2 is returned for "filled", otherwise 1 as with a non-cancelable order. The
        // lookup always passes BID, whatever orderType was given.
        OrderResult result1 = getOrder(currencyPair, orderNumber, GenericOrderType.BID, true, false, 0);
        if (result1.getResultingTrades().size() > 0) {
          log.info("{} - The order was filled", currencyPair);
          result = new CancelOrderResult(2);
        } else {
          log.info("{} - The order was not filled it seems", currencyPair);
          result = new CancelOrderResult(1);
        }
      } else {
        handleResultException("CO", e);
        result = new CancelOrderResult(0);
      }
    }

    // The stoploss and take-profit data is cleared even when the cancel call threw, since this
    // sits after the try/catch.
    if (clearData) {
      clearTrailingStoplossData(currencyPair);
      clearStoplossData(currencyPair);
      clearTakeProfitWaiting(currencyPair);
      clearTakeProfitSafetyData(currencyPair);
    }
    return result;
  }

  /**
   * Delegates to the full overload with the configured buy order type or time. Being synchronized,
   * it shares this instance's lock with the overload, so buys are serialized across all pairs.
   */
  public synchronized OrderResult openPosition(ILogBuyPosition entity, String currencyPair, BigDecimal newRate, BigDecimal quantity, int indexInTradesCycle) {
    return openPosition(entity, currencyPair, newRate, quantity, indexInTradesCycle, appPropertiesUtil.getBuyOrderTypeOrTime());
  }

  public synchronized OrderResult openPosition(ILogBuyPosition entity, String currencyPair, BigDecimal newRate, BigDecimal quantity, int indexInTradesCycle, PTOrderTypeOrTime orderTypeOrTime) {
    if (runnerHelper.isBlocked(currencyPair)) {
      String errorMessage = String.format(Locale.US, "Another action in progress for %s", currencyPair);
      LogUtil.cachedLog(currencyPair + "-blocked", errorMessage, 5, log);
      return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, errorMessage, true);
    }

    StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-TCV", TimeUnit.SECONDS.toSeconds(20)));

    boolean shouldSimulate = isTestMode();

    BooleanState dcaEnabled = runnerHelper.getDCAEnabled(currencyPair);

    // UNKNOWN means no DCA state is known yet. An empty result is returned after the "-TCV" block
    // is already set, so that block still runs out its twenty seconds.
    if (dcaEnabled.equals(BooleanState.UNKNOWN)) {
      return new OrderResult();
    }

    // A cached result for this pair is returned as is, so no second order is sent for it.
    OrderResult cachedBuyCache = getDoubleBuyCache(currencyPair);
    if (cachedBuyCache != null) {
      return cachedBuyCache;
    }

    TradingFile fileToCheck = dcaEnabled.equals(BooleanState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;

    // Trade history is stored before the order so a later fill can be told apart from trades that
    // already existed.
    storeTradeHistoryBeforeBuyOrSell(currencyPair);

    try {
      OrderResult orderResult;
      // Slippage moves the price against us: down when shorting, up otherwise
      BigDecimal multiplier = BigDecimal.ONE;
      double slippage = runnerHelper.getStrategyReader()
            .buySlippage(fileToCheck, currencyPair, indexInTradesCycle, appPropertiesUtil);
      // Slippage is a percentage. With 0.5 a long at 100 becomes 100.5 and a short becomes 99.5.
      // Zero or negative slippage leaves the rate unchanged.
      if (slippage > 0 && isShorting()) {
        multiplier = BigDecimal.valueOf(1 - slippage / 100);
      } else if (slippage > 0) {
        multiplier = BigDecimal.valueOf(1 + slippage / 100);
      }
      newRate = newRate.multiply(multiplier);

      ExchangeInfo exchangeInfo = getExchangeInfoLotSizeNormal(currencyPair);
      ExchangeInfo exchangeInfoTickSize = getExchangeInfoTickSize(currencyPair);

      // The lot-size step is applied first, then the scale is forced to the step's scale. For
      // example, step 0.01 turns 1.23456 into 1.23.
      if (exchangeInfo != null) {
        quantity = Util.roundQuantityBuy(quantity, exchangeInfo.getSize());
        quantity = quantity.setScale(exchangeInfo.getSize().scale(), RoundingMode.HALF_DOWN);
      }

      if (exchangeInfoTickSize != null) {
        newRate = Util.roundQuantityBuy(newRate, exchangeInfoTickSize.getSize());
        newRate = newRate.setScale(exchangeInfoTickSize.getSize().scale(), RoundingMode.HALF_DOWN);
      }

      Ticker ticker = getTickers().get(currencyPair);
      if (ticker != null) {
        quantity = roundAmount(quantity, ticker, exchangeInfo, false);
        // Ticker precision is used only when some ticker carries a price precision and no
        // tick-size info exists, so exchange tick size always wins.
        long count = getTickers().values().stream().filter(e -> e.getPricePrecision() > 0).count();
        if (count > 0 && exchangeInfoTickSize == null) {
          newRate = newRate.setScale(ticker.getPricePrecision(), RoundingMode.DOWN);
          if (ticker.getPriceMultiples().doubleValue() > 0) {
            double multiples = ticker.getPriceMultiples().doubleValue();
            // The rate is snapped to the nearest multiple, then truncated. With multiples 0.5 and
            // a rate of 10.74, this gives 10.5.
            newRate = BigDecimal.valueOf(Math.round(newRate.doubleValue() / multiples) * multiples).setScale(ticker.getPricePrecision(), RoundingMode.DOWN);
          }
        }
      }

      BigDecimal finalQuantity = quantity;
      // A quantity rounded down to zero returns an error result without placing an order. The pair
      // keeps only the "-TCV" block.
      if (quantity.doubleValue() == 0) {
        String errorMessage = String.format(Locale.US, "%s - Trying to buy dust", currencyPair);
        LogUtil.cachedLog(currencyPair + "-dust", errorMessage, 5, log);
        return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, errorMessage, true);
      }

      if (shouldSimulate) {
        BigDecimal costPrice = calculateCostPrice(currencyPair, finalQuantity, newRate, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        boolean isCrossMargin = runnerHelper.getStrategyReader().getBuyMarginType(fileToCheck, currencyPair, indexInTradesCycle).equals(LeverageMarginType.CROSSED);
        BigDecimal calculatedLeverage = runnerHelper.getStrategyReader().getBuyLeverage(fileToCheck, currencyPair, indexInTradesCycle);
        if (StringUtils.equalsIgnoreCase(entity.getType(), "REVERSAL")) {
          calculatedLeverage = entity.getLeverage();
        }
        // A positive leverage on the entity replaces both the strategy leverage and the margin
        // type, including for REVERSAL entries.
        if (entity.getLeverage().doubleValue() > 0) {
          calculatedLeverage = entity.getLeverage();
          isCrossMargin = entity.isCrossMargin();
        }

        String infoMessage = String.format(Locale.US, "Test mode: %s (L%s) - bought %.8f price: %.8f, cost: %.8f of type %s", currencyPair, calculatedLeverage.intValue(), quantity, newRate, costPrice, fileToCheck);
        log.info(infoMessage);
        orderResult = testModeService.buyOrder(currencyPair, newRate, quantity, costPrice, isCrossMargin, calculatedLeverage);
      } else {
        BigDecimal calculatedLeverage = BigDecimal.ZERO;
        LeverageMarginType calculatedMarginType = LeverageMarginType.UNKNOWN;
        if (isLeverageExchange()) {
          calculatedLeverage = runnerHelper.getStrategyReader().getBuyLeverage(fileToCheck, currencyPair, indexInTradesCycle);
          if (StringUtils.equalsIgnoreCase(entity.getType(), "REVERSAL")) {
            calculatedLeverage = entity.getLeverage();
          }
          calculatedMarginType = runnerHelper.getStrategyReader().getBuyMarginType(fileToCheck, currencyPair, indexInTradesCycle);
          // Leverage and margin type are set on the exchange before the order. If that fails, no
          // order is placed.
          boolean result = defaultAPIClient.updateLeverage(currencyPair, calculatedMarginType, calculatedLeverage);
          if (!result) {
            log.error("{} -- Leverage could not be updated", currencyPair);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, "Leverage could not be updated", true);
          }
          entity.setLeverage(calculatedLeverage.doubleValue());
        }

        if (getActiveExchange().equals(Exchanges.KUCOINFUTURES) && getActiveMarket().equalsIgnoreCase("USDTM")) {
          if (ticker != null) {
            // On KuCoin futures with the USDTM market the amount is divided by the ticker's amount
            // multiples to get a contract count. The unscaled quantity is still used for logging
            // and cost.
            finalQuantity = finalQuantity.divide(ticker.getAmountMultiples(), Util.getMc());
          }
        }

        if (!isShorting()) {
          if (orderTypeOrTime.equals(PTOrderTypeOrTime.MARKET) && getActiveExchange().equals(Exchanges.BYBITSPOT) && ticker != null) {
            // A Bybit spot market buy is sized by the lowest ask times the quantity, giving a
            // quote amount rather than a base amount.
            finalQuantity = ticker.getLowestAsk().multiply(finalQuantity);
          }
          orderResult = defaultAPIClient.buy(currencyPair, newRate, finalQuantity, false, orderTypeOrTime);
        } else {
          orderResult = defaultAPIClient.sell(currencyPair, newRate, finalQuantity, false, orderTypeOrTime);
        }

        boolean extraInfo = getActiveExchange().equals(Exchanges.KRAKENFUTURES)
                || getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN);

        String extra = extraInfo
                && calculatedMarginType.equals(LeverageMarginType.CROSSED)
                ? String.format(Locale.US, "CROSSED, sizing L%s", calculatedLeverage.intValue())
                : String.format(Locale.US, "%sL%s", extraInfo ? "ISOLATED " : "", calculatedLeverage.intValue());

        log.info(String.format(Locale.US, "Buy order for %s (%s) buy amount %.8f for price %.8f of type %s -- %s", currencyPair, extra, finalQuantity, newRate, fileToCheck.name(), GsonHolder.gson().toJson(orderResult)));

        if (isLeverageExchange()) {
          try {
            BigDecimal marginPercentage = runnerHelper.getStrategyReader().getBuyIsolatedMargin(fileToCheck, currencyPair);
            // Extra isolated margin is a percentage of the leveraged cost. For example, 10% of
            // cost 200 adds 20. The one-second pause comes first so the position exists. Failures
            // here are only logged and do not undo the order.
            if (!isTestMode() && calculatedMarginType.equals(LeverageMarginType.ISOLATED) && marginPercentage.doubleValue() > 0) {
              Thread.sleep(1000);
              BigDecimal costPrice = calculateCostPrice(currencyPair, quantity, newRate, BigDecimal.ZERO, runnerHelper.getStrategyReader().getBuyLeverage(fileToCheck, currencyPair, indexInTradesCycle), ticker.getPositiveUnitConversionFactor());

              BigDecimal margin = costPrice.multiply(marginPercentage.divide(BigDecimal.valueOf(100), Util.getMc()));
              // marginPercentage is already known to be above zero here, so ADD is always chosen.
              UpdateMarginType marginType = marginPercentage.doubleValue() >= 0 ? UpdateMarginType.ADD : UpdateMarginType.REDUCE;
              log.info("Extra margin info {} -- {} - {}", costPrice, margin, marginType);
              defaultAPIClient.updateMarginAmount(currencyPair, margin.abs(), marginType);
            }
          } catch (Exception ex) {
            log.error("Could not update isolated margin");
            log.error(ex);
          }
        }
      }

      // Blocks the pair for Integer.MAX_VALUE seconds once an order is placed, live or simulated,
      // so no other action on it starts until something else lifts the block. The earlier
      // twenty-second "-TCV" block is separate and stays.
      StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, Integer.MAX_VALUE));

      // Strips the exchange result down to its order number: the caller gets no trades and zero
      // quantity here, and the fill is picked up later from the BUYPROCESSING history record saved
      // next.
      orderResult = new OrderResult(orderResult.getOrderNumber(), Collections.emptyList(), BigDecimal.ZERO, "", false);
      repositoryService.saveOrderHistory(orderResult, OrderHistoryType.BUYPROCESSING, currencyPair, fileToCheck.equals(TradingFile.DCA), orderTypeOrTime);

      // The "-PROCESSING" suffix is appended to the entity's own pair before it is persisted. The
      // second argument to saveOrDelete still uses the bare currencyPair.
      entity.setCurrencyPair(entity.getCurrencyPair() + "-PROCESSING");

      if (entity instanceof NewPossiblePositionEntity) {
        repositoryService.savePossiblePosition((NewPossiblePositionEntity) entity);
      } else {
        repositoryService.saveOrDelete(PositionLogType.BUYPROCESSING, currencyPair, (PositionEntity) entity);
        repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.BUYPROCESSING, (PositionEntity) entity);
      }

      try {
        String prefix = entity instanceof NewPossiblePositionEntity ? "PROCESSING-INITIAL-" : "PROCESSING-";
        Util.logUnaccounted(prefix + orderResult.getOrderNumber(), GsonHolder.gson().toJson(entity));
      } catch (Exception e) {
        log.error("{} - Unable to log the buy data to file {}", currencyPair, e.getMessage());
      }

      return orderResult;

    } catch (Exception e) {
      // MARKET_OFFLINE blocks the pair for an hour. The notification is sent only when the cached
      // log accepts the message, which limits repeats.
      if (StringUtils.contains(e.getMessage(), "MARKET_OFFLINE")) {
        String message = String.format(Locale.US, "%s market is offline, blocking for 1 hour", currencyPair);
        if (LogUtil.cachedLog("marketoffline", message, 5, log)) {
          addNotification(message);
        }
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, TimeUnit.HOURS.toSeconds(1)));
      }
      handleResultException("buy-" + currencyPair, e);
      String errorMessage = e.getMessage();
      return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, errorMessage, true);
    }
  }

  public boolean hasMarketOrderSupport() {
    return publicClient != null && publicClient.hasMarketOrderSupport();
  }

  /**
   * Exchanges listed as true take leverage and margin-type updates before each buy. EMPTY and any
   * unlisted value return false.
   */
  public static boolean isLeverageExchange() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
        return false;
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case BYBITFUTURES:
      case OANDA:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return true;
    }
    return false;
  }

  /**
   * Every listed exchange returns false, and so does any other value.
   */
  public static boolean isApiSecretPassphrase() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case BYBITFUTURES:
      case OANDA:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
    }
    return false;
  }

  /**
   * When this is true, an open order's amount is taken as held from the free balance.
   */
  public static boolean isOpenOrderFreezesBalance() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BITMEX:
      case BYBIT:
      case OANDA:
        return true;
      case KRAKENSPOT:
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BYBITFUTURES:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
    }
    return false;
  }

  /**
   * Only the two Kraken futures exchanges lack spot wallet operations.
   */
  public static boolean supportsSpotWalletOperations() {
    return !getActiveExchange().equals(Exchanges.KRAKENFUTURES) &&
            !getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN);
  }

  public static boolean isForexExchange() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BINANCEFUTURES:
      case BINANCEFUTURESCOIN:
      case KUCOINFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case BYBITFUTURES:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case HUOBIFUTURESCOIN:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
      case OANDA:
        return true;
    }
    return false;
  }

  /**
   * Contract-sized exchanges. KuCoin futures counts as contract-sized in every market except
   * USDTM, where the quantity is divided by the amount multiples at order time.
   */
  public static boolean isContractsExchange() {
    switch (getActiveExchange()) {
      case EMPTY:
      case POLONIEX:
      case BITTREX:
      case BITTREXUS:
      case BYBITSPOT:
      case BINANCE:
      case BINANCEUS:
      case KUCOIN:
      case HUOBI:
      case HUOBIUS:
      case BITPANDA:
      case COINBASEPRO:
      case KRAKENSPOT:
      case BLOFINSPOTCOPY:
      case BITHUMB:
      case BINANCEFUTURES:
      case KRAKENFUTURES:
      case KRAKENFUTURESCOIN:
      case BYBITFUTURES:
      case OANDA:
      case HUOBIFUTURES:
      case HUOBIFUTURESISOLATED:
      case BLOFINFUTURES:
      case BLOFINFUTURESCOPY:
        return false;
      case BINANCEFUTURESCOIN:
      case BITMEX:
      case BYBIT:
      case HUOBIFUTURESCOIN:
        return true;
      case KUCOINFUTURES:
        return !getActiveMarket().equalsIgnoreCase("USDTM");
    }
    return false;
  }

}
