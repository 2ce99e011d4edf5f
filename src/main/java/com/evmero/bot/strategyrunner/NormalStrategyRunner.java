/*
 * Decides, on a fixed schedule, whether to open a first position on each normal trading pair, and
 * records why it did or did not. Each pass refreshes shared state: the SOM trigger values, the
 * volume rankings and the reversal map. It then gives the inherited checkAndBuy loop a callback
 * that runs once per pair. For a pair with no holding, the callback copies the stored
 * strategy-level state into a fresh possible-position record and calls buy. buy combines the
 * formula and level results, runs a long chain of guards that each add a reason entity and return,
 * and opens the position if every guard passes. A completion callback deletes records that were
 * not saved again and advances the pass counter.
 */
package com.evmero.bot.strategyrunner;

import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.bot.strategy.helper.TrailingHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.FormattedFormulas;
import com.evmero.bot.models.GlobalStrategyBuyResult;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.models.StrategyLevelData;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.models.configs.CostConfig;
import com.evmero.bot.models.configs.VolumeFilter;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Strings;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BlacklistState;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.OrderResultDataSource;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring component that shares its buy-priority lists, trading-pair counters and the runnerHelper,
 * evmeRoService and trailingHelper fields with AbstractBuyStrategyRunner. checkBuyStrategy runs
 * every 2.5 seconds after a 15.4-second start delay. It keeps per-pair state in the maps below
 * across passes. processBuyResult is static, so code outside the scheduled pass can record a
 * filled initial buy.
 */
@Component
public class NormalStrategyRunner extends AbstractBuyStrategyRunner {

  private static final Logger log = LogManager.getLogger(NormalStrategyRunner.class);
  /**
   * Static so that every instance sees the same flag. The INITIALIZING placeholder is written at
   * most once while this flag stays false. setInitialized can clear it so the placeholder can
   * appear again.
   */
  private static boolean initialized = false;
  private final StrategyCalculations strategyCalculations;
  private final RepositoryService repositoryService;
  private final ActionService actionService;
  private final StrategiesLoopRunner strategiesLoopRunner;
  @Autowired private AppPropertiesUtil appPropertiesUtil;
  /**
   * Volume ranking passed to the min and max volume filters and to the last volume check before an
   * order. It is only refreshed on the passes chosen in checkBuyStrategy, and stays the same in
   * between.
   */
  Map<String, BigDecimal> sortedByVolumeReversed = new HashMap<>();
  /**
   * Refreshed at the same moments as sortedByVolumeReversed, but fetched with the sort flag set to
   * false.
   */
  Map<String, BigDecimal> sortedByVolume = new HashMap<>();
  /**
   * Maps each pair with a NORMAL reversal position to its sold date in epoch seconds. It is
   * rebuilt from the repository on every pass, so a pair drops out as soon as its reversal record
   * is gone. buy blocks any pair found here.
   */
  Map<String, Long> reversalPairs = new HashMap<>();
  /**
   * Handed to isTakeActionWithinTimePeriodFailed on every call. Whatever per-pair timing it holds
   * therefore lasts across passes.
   */
  Map<String, LocalDateTime> buyWithinPeriodPairs = new HashMap<>();
  /**
   * Concurrent because it is shared with the strategies loop. buy removes the entry for a pair
   * whenever that pair's level expires, resets or advances, and after an order is accepted.
   */
  Map<String, WaitUntilData> strategyLevelWaitUntilMap = new ConcurrentHashMap<>();
  /**
   * Read once at the start of each pass and used by buy for the SOM price checks. A value of zero,
   * NaN or infinity turns off the price rise, price drop and consecutive checks for every pair in
   * that pass.
   */
  private double percentChange;
  private String priceTriggerPair;
  /**
   * While this time lies in the future, buy reports BLOCKED for every pair. It starts at
   * class-load time, so nothing is blocked until setTotalTradingPairsTimeOut moves it forward.
   */
  private static LocalDateTime totalTradingPairsTimeOut = Util.getDateTime();

  /**
   * Maps a pair to the first time it reached the notification step in buy. After two minutes the
   * pair's stored data and DCATIMES entry are cleared. The stamp is then removed, so the next pass
   * starts a new two-minute window.
   */
  private Map<String, LocalDateTime> readyToClearCoins = new HashMap<>();

  /*--------------------------------------------------------------------------*
   *| Beans & Setup                                                            |
   *--------------------------------------------------------------------------*/

  @Autowired
  public NormalStrategyRunner(
      StrategiesLoopRunner strategiesLoopRunner,
      EvmeRoService evmeRoService,
      StrategyRunnerHelper runnerHelper,
      RepositoryService repositoryService,
      TrailingHelper trailingHelper,
      StrategyCalculations strategyCalculations,
      ActionService actionService) {
    // The superclass keeps these three services and exposes them as the evmeRoService,
    // runnerHelper and trailingHelper fields used throughout.
    super(evmeRoService, runnerHelper, trailingHelper);

    this.strategiesLoopRunner = strategiesLoopRunner;
    this.repositoryService = repositoryService;
    this.strategyCalculations = strategyCalculations;
    this.actionService = actionService;
  }

  /*--------------------------------------------------------------------------*
   *| Normal Pairs Buy                                                         |
   *--------------------------------------------------------------------------*/

  @Scheduled(initialDelay = 15400, fixedDelay = 2500)
  public void checkBuyStrategy() {
    // Taken before any work in the pass. The completion callback deletes every possible position
    // last updated before this second, so a pair that is skipped in this pass loses its record.
    // Example: the pass starts at 1000 and a pair last saved at 997 returns early, so its record
    // is deleted at the end.
    long startUpdating = Util.getDateTimeSeconds();
    // Returns before any state changes, so totalPasses does not advance while trading is blocked.
    if (EvmeRoService.isTradingBlocked()) {
      return;
    }

    // clear things
    StaticUtil.cleanFormulaData();

    // Checking SOM
    priceTriggerPair = strategyCalculations.getSomCurrencyPair(runnerHelper.getStrategyReader());
    // Fetched once per pass and kept in a field, so every pair in the pass is checked against the
    // same SOM trigger value.
    percentChange = strategyCalculations.getSOMTriggerValue(runnerHelper.getStrategyReader());

    // Trading counts as enabled if it is on for DEFAULT or for at least one single pair. The loop
    // stops at the first enabled pair it finds.
    boolean tradingEnabled = runnerHelper.getStrategyReader().tradingEnabled("DEFAULT");
    if (!tradingEnabled) {
      for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
        tradingEnabled = runnerHelper.getStrategyReader().tradingEnabled(currencyPair);
        if (tradingEnabled) {
          break;
        }
      }
    }
    // With trading off everywhere, the whole PBL table is replaced by one TRADING DISABLED record
    // carrying an error entity. Its orphaned date is set 300 seconds ahead. totalPasses is still
    // increased, so the volume refresh schedule keeps moving.
    if (!tradingEnabled) {
      NewPossiblePositionEntity possiblePositionEntity = new NewPossiblePositionEntity();
      possiblePositionEntity.setCurrencyPair("TRADING DISABLED");
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "");
      strategyDataEntity.setError(true);
      strategyDataEntity.setOrphanedDate(Util.getDateTimeSeconds() + 300);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      repositoryService.clearPBLTable();
      repositoryService.savePossiblePosition(possiblePositionEntity);
      StaticUtil.totalPasses += 1;
      return;
    }

    // The LOADING placeholder is written only when the table is empty and no placeholder has been
    // written yet. It is removed once the first real record is saved in the callback.
    if (repositoryService.getAllPossiblePositions().size() == 0 && !initialized) {
      NewPossiblePositionEntity possiblePositionEntity = new NewPossiblePositionEntity();
      possiblePositionEntity.setCurrencyPair("INITIALIZING");
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "LOADING");
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      repositoryService.clearPBLTable();
      repositoryService.savePossiblePosition(possiblePositionEntity);
      initialized = true;
    }

    // Get volume pairs
    if (StaticUtil.totalPasses < 1 || StaticUtil.totalPasses > 8) {
      // Rankings are fetched on the very first pass and on every pass after the eighth. Example:
      // totalPasses 0 fetches; 1 to 8 reuse that result; 9 and later fetch on every pass.
      sortedByVolumeReversed = evmeRoService.get24hBaseVolumeSorted(true);
      sortedByVolume = evmeRoService.get24hBaseVolumeSorted(false);
    }

    // Cleared and refilled on each pass so that no reversal from an earlier pass is carried over.
    // Only NORMAL reversal types are kept.
    reversalPairs.clear();
    repositoryService
        .getAllReversalPositions()
        .forEach(
            e -> {
              if (e.getType().equals(ReversalPositionType.NORMAL)) {
                reversalPairs.put(e.getCurrencyPair(), e.getSoldDateEpoch());
              }
            });
    // Runs once per pass, before any pair is evaluated in checkAndBuy.
    strategiesLoopRunner.globalFormulasLoop();
    checkAndBuy(
        (currencyPair, ticker, balance) -> {
          // Called first for every pair, before any filter can return early.
          runnerHelper.checkEqRecalculate(currencyPair);
          // A pair priced below the configured minimum returns without saving. The completion
          // callback then deletes its record from the previous pass.
          if (ticker.getLowestAsk().doubleValue()
              < runnerHelper.getStrategyReader().minBuyPrice(currencyPair)) {
            return;
          }

          // read volume filters
          VolumeFilter minBuyVolumeFilter =
              runnerHelper.getStrategyReader().getMinBuyVolume(TradingFile.PAIRS, currencyPair, 0);
          double volume = runnerHelper.getVolume(currencyPair);
          BigDecimal leverage =
              runnerHelper.getStrategyReader().getBuyLeverage(TradingFile.PAIRS, currencyPair, 0);
          LeverageMarginType marginType =
              runnerHelper.getStrategyReader().getBuyMarginType(TradingFile.PAIRS, currencyPair, 0);

          // The same min-volume filter and ranking are checked again in buy just before an order,
          // after the volume has been read again.
          if (!StaticUtil.hasEnoughVolume(
              currencyPair, volume, minBuyVolumeFilter, sortedByVolumeReversed)) {
            return;
          }

          VolumeFilter maxBuyVolumeFilter =
              runnerHelper.getStrategyReader().getMaxBuyVolume(TradingFile.PAIRS, currencyPair, 0);
          if (!StaticUtil.hasMaxVolume(
              currencyPair, volume, maxBuyVolumeFilter, sortedByVolumeReversed)) {
            return;
          }

          // get the rank if priority is enabled
          if (StaticUtil.totalPasses > 3) {
            // Eligibility and ranking are only built after the third pass, so they start from
            // volume rankings that have already settled.
            if (isStratBuyPriorityEnabled()) {
              getBuyPriorityEligiblePairs().add(currencyPair);
            }
            if (isBuyPriorityCanCreateRanking()) {
              // The rank is the map size plus one, so new pairs are numbered in the order
              // checkAndBuy visits them. Example: with two pairs already ranked, the third pair
              // visited gets rank 3.
              int i = getBuyPriorityRankList().size() + 1;
              getBuyPriorityRankList().put(currencyPair, i);
            }
          }

          // Evaluates the pair's formulas before either branch below. This applies whether or not
          // the pair holds a balance.
          strategiesLoopRunner.formulasLoop(currencyPair, TradingFile.PAIRS);

          // A pair is treated as having no position when its balance is dust or its available
          // amount is exactly zero. Only pairs with a positive available amount reach the
          // ranking-only branch.
          if (balance.getDust().equals(DustState.TRUE) || balance.getAvailable().doubleValue() == 0) {
            // A new record is built on every pass. Only the four strategy-level fields are copied
            // from the stored one, so level progress carries over while prices, strategies and
            // guard reasons are rebuilt from scratch.
            NewPossiblePositionEntity tempPossiblePosition =
                repositoryService.getPossiblePositionByCurrencyPair(currencyPair);
            NewPossiblePositionEntity possiblePositionEntity = new NewPossiblePositionEntity();
            possiblePositionEntity.setCurrencyPair(currencyPair);

            if (tempPossiblePosition != null) {
              possiblePositionEntity.setBuyStrategyLevel(
                  tempPossiblePosition.getBuyStrategyLevel());
              possiblePositionEntity.setBuyStrategyLevelValidUntil(
                  tempPossiblePosition.getBuyStrategyLevelValidUntil());
              possiblePositionEntity.setBuyStrategyLevelTriggeredAt(
                  tempPossiblePosition.getBuyStrategyLevelTriggeredAt());
              possiblePositionEntity.setBuyStrategyLevelPriceMap(
                  tempPossiblePosition.getBuyStrategyLevelPriceMap());
            }

            // The current price shown for a buy candidate is the lowest ask, the price a buy would
            // pay.
            possiblePositionEntity.setCurrentPrice(ticker.getLowestAsk().doubleValue());
            possiblePositionEntity.setPercChange(
                evmeRoService.getPercChange(ticker).doubleValue());
            possiblePositionEntity.setNegativeConversionFactor(
                ticker.getNegativeUnitConversionFactor().doubleValue());
            possiblePositionEntity.setPositiveConversionFactor(
                ticker.getPositiveUnitConversionFactor().doubleValue());
            possiblePositionEntity.setVolume(volume);
            // Leverage and margin type are only recorded on leverage exchanges; elsewhere they
            // keep the entity's defaults.
            if (EvmeRoService.isLeverageExchange()) {
              possiblePositionEntity.setLeverage(leverage.doubleValue());
              possiblePositionEntity.setCrossMargin(marginType.equals(LeverageMarginType.CROSSED));
            }
            // With no position held, any leftover trailing stop-loss, stop-loss and take-profit
            // state for the pair is cleared. This stops it from carrying over into the next
            // position.
            EvmeRoService.clearTrailingStoplossData(currencyPair);
            EvmeRoService.clearStoplossData(currencyPair);
            EvmeRoService.clearTakeProfitWaiting(currencyPair);
            EvmeRoService.clearTakeProfitSafetyData(currencyPair);
            if (EvmeRoService.isLeverageExchange()) {
              // On leverage exchanges the trade history cache is also cleared. When the balance
              // has no position side, the pair returns before buy and before saving, so its record
              // goes at the end of the pass.
              repositoryService.clearTradeHistoryCache(currencyPair);
              if (balance.getPTPositionSide() == null) {
                return;
              }
            }

            // Do Reversal Cooldown
            if (!runnerHelper.isBlocked(currencyPair + "-REV")) {
              // Reversal clean-up runs only while the pair's "-REV" block key is not active.
              actionService.doReversalDeleteRebuy(currencyPair);
            }

            // Prepare GlobalFormula Map
            Map<String, Double> globalValues = new ConcurrentHashMap<>();

            // Global strategies are only evaluated when priority is off, or when the pair already
            // has a place in the enabled list. Otherwise globalValues stays empty and an empty
            // global value is stored.
            if (!priorityEnabled || maxEnabledPairsList.contains(currencyPair)) {
              strategiesLoopRunner.buyStrategiesLoop(
                  TradingFile.PAIRS,
                  "GLOBAL_",
                  null,
                  0,
                  currencyPair,
                  0,
                  ticker,
                  null,
                  null,
                  new HashMap<>(),
                  new HashMap<>(),
                  globalValues,
                  new HashMap<>(),
                  new ArrayList<>(),
                  repositoryService);
            }
            // The key joins the pair, the trading file name and "GLOBAL". Example: for pair ABC it
            // is "ABCPAIRSGLOBAL".
            StaticUtil.globalStrategyValues.put(
                currencyPair + TradingFile.PAIRS.name() + "GLOBAL",
                StaticUtil.convertToGlobalValue(globalValues));
            // buy fills the record in place: strategy list, level fields and guard reasons. Saving
            // happens afterwards.
            buy(
                currencyPair,
                ticker,
                minBuyVolumeFilter,
                possiblePositionEntity,
                balance.getPTPositionSide(),
                leverage,
                balance.getMaxNotional());
            // With priority on, only pairs in the priority list are saved. The rest are left
            // unsaved and disappear in the end-of-pass cleanup. Saving a real record also removes
            // the INITIALIZING placeholder.
            if (!priorityEnabled || maxPriorityPairsList.contains(currencyPair)) {
              repositoryService.savePossiblePosition(possiblePositionEntity);
              repositoryService.deletePossiblePosition("INITIALIZING");
            }
          } else if (balance.getAvailable().doubleValue() > 0) {
            // A pair that already holds a balance is never bought here. With priority on, its
            // strategies are still evaluated so its formula data and its place in the enabled list
            // stay current.
            String maxEnabledPairsFormula = runnerHelper.getStrategyReader().maxEnabledPairsFormula();
            if (priorityEnabled) {
              Map<String, Boolean> buyNowMap = new HashMap<>();
              Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
              Map<String, Double> strategyValues = new ConcurrentHashMap<>();
              List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();

              strategiesLoopRunner.buyStrategiesLoop(
                  true,
                  TradingFile.PAIRS,
                  "",
                  "",
                  "",
                  0,
                  currencyPair,
                  0,
                  ticker,
                  null,
                  null,
                  buyNowMap,
                  strategyTriggers,
                  strategyValues,
                  strategyLevelWaitUntilMap,
                  strategyDataEntityList,
                  repositoryService);
              StaticUtil.setFormulaData(
                  currencyPair,
                  TradingFile.PAIRS,
                  "BUY",
                  strategyTriggers,
                  strategyValues,
                  buyNowMap,
                  null,
                  null,
                  null,
                  evmeRoService,
                  appPropertiesUtil,
                  runnerHelper.getStrategyReader(),
                  getLastBuyPriorityRankList());
              // The return value is ignored here. The call only updates maxEnabledPairsList as a
              // side effect.
              maxEnabledPairsListHasPair(currencyPair, maxEnabledPairsFormula);
            }
          }
        },
        () -> {
          // after all pairs done
          repositoryService.deletePossiblePositionByLastUpdatedBefore(startUpdating);
          // Runs once per completed pass. The volume refresh (passes 0 and after 8) and the
          // ranking build (after 3) both depend on this counter.
          StaticUtil.totalPasses += 1;
        });
  }

  /**
   * Fixed to PAIRS. The inherited loop and the price-change check in buy read it.
   */
  @Override
  protected TradingFile getTradingFile() {
    return TradingFile.PAIRS;
  }

  /*--------------------------------------------------------------------------------------------
   *| Normal Pairs BUY                                                                         |
   *----------------------------------------------------------------------------------------- */

  private void buy(
      String currencyPair,
      Ticker ticker,
      VolumeFilter minBuyVolumeFilter,
      NewPossiblePositionEntity possiblePositionEntity,
      PositionSide positionSide,
      BigDecimal leverage,
      BigDecimal maxNotional) {
    // buy returns early without touching the record when trading is disabled because of the API.
    // The later guards each add a reason entity to the record and return, so the first guard that
    // fails decides what is shown.
    if (runnerHelper.isTradingDisabledDueToApi()) {
      return;
    }
    Map<String, Boolean> buyNowMap = new HashMap<>();
    Map<String, Double> strategyTriggers = new ConcurrentHashMap<>();
    Map<String, Double> strategyValues = new ConcurrentHashMap<>();
    List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
    // The record stores the last level that triggered, so the level evaluated now is one higher.
    // Example: stored 0 means level 1's formula is used; after level 1 advances, the record stores
    // 1 and the next pass evaluates level 2.
    int strategyLevel = possiblePositionEntity.getBuyStrategyLevel() + 1;
    long strategyLevelValidUntil = possiblePositionEntity.getBuyStrategyLevelValidUntil();
    long strategyLevelTriggeredAt = possiblePositionEntity.getBuyStrategyLevelTriggeredAt();

    String originalFormula =
        runnerHelper.getStrategyReader().getBuyStrategyFormula(TradingFile.PAIRS, currencyPair, 0);
    String originalLevelFormula =
        runnerHelper
            .getStrategyReader()
            .getBuyStrategyLevelFormula(TradingFile.PAIRS, currencyPair, strategyLevel, 0);
    int originalLevelTimeout =
        runnerHelper
            .getStrategyReader()
            .getBuyStrategyLevelTimeout(TradingFile.PAIRS, currencyPair, strategyLevel, 0);
    String originalLevelResetFormula =
        runnerHelper
            .getStrategyReader()
            .getBuyStrategyLevelResetFormula(TradingFile.PAIRS, currencyPair, strategyLevel, 0);
    // The formula for the following level decides what a positive current level means. If one
    // exists, the level advances; if not, the level's result counts toward buying. It is also
    // passed to trailingBuy.
    String nextLevelFormula =
        runnerHelper
            .getStrategyReader()
            .getBuyStrategyLevelFormula(TradingFile.PAIRS, currencyPair, strategyLevel + 1, 0);
    int nextLevelTimeout =
        runnerHelper
            .getStrategyReader()
            .getBuyStrategyLevelTimeout(TradingFile.PAIRS, currencyPair, strategyLevel + 1, 0);
    String maxEnabledPairsFormula = runnerHelper.getStrategyReader().maxEnabledPairsFormula();

    // With priority on, a pair that is not yet enabled, or any pair while the list is empty, only
    // has its strategies evaluated. This refreshes formula data and list membership, and the
    // method returns before any guard or order.
    if (priorityEnabled && (maxEnabledPairsList.size() == 0 || !maxEnabledPairsList.contains(currencyPair))) {
      strategiesLoopRunner.buyStrategiesLoop(
          true,
          TradingFile.PAIRS,
          "",
          "",
          originalLevelFormula,
          strategyLevel,
          currencyPair,
          0,
          ticker,
          possiblePositionEntity,
          null,
          buyNowMap,
          strategyTriggers,
          strategyValues,
          strategyLevelWaitUntilMap,
          strategyDataEntityList,
          repositoryService);
      StaticUtil.setFormulaData(
          currencyPair,
          TradingFile.PAIRS,
          "BUY",
          strategyTriggers,
          strategyValues,
          buyNowMap,
          possiblePositionEntity,
          null,
          null,
          evmeRoService,
          appPropertiesUtil,
          runnerHelper.getStrategyReader(),
          getLastBuyPriorityRankList());
      maxEnabledPairsListHasPair(currencyPair, maxEnabledPairsFormula);
      return;
    }
    // The result supplies the trade signals and the usingDisabled flag read below.
    GlobalStrategyBuyResult globalStrategyBuyResult =
        strategiesLoopRunner.buyStrategiesLoop(
            TradingFile.PAIRS,
            "",
            originalLevelFormula,
            strategyLevel,
            currencyPair,
            0,
            ticker,
            possiblePositionEntity,
            null,
            buyNowMap,
            strategyTriggers,
            strategyValues,
            strategyLevelWaitUntilMap,
            strategyDataEntityList,
            repositoryService);
    strategiesLoopRunner.variablesLoop(currencyPair, TradingFile.PAIRS, "BUY");

    List<TradeSignalEntity> signals = globalStrategyBuyResult.getSignals();
    CostConfig costConfig = null;

    // Every signal with positive leverage replaces the leverage, and every signal sets costConfig,
    // so the last signal decides both. Example: leverages 0, 5, 3 give 3. The cost comes from the
    // last signal even when it is null.
    for (TradeSignalEntity signal : signals) {
      if (signal.getLeverage() > 0) {
        leverage = BigDecimal.valueOf(signal.getLeverage());
      }
      costConfig = signal.getCost();
    }

    StaticUtil.setFormulaData(
        currencyPair,
        TradingFile.PAIRS,
        "BUY",
        strategyTriggers,
        strategyValues,
        buyNowMap,
        possiblePositionEntity,
        null,
        null,
        evmeRoService,
        appPropertiesUtil,
        runnerHelper.getStrategyReader(),
        getLastBuyPriorityRankList());

    // If the max-enabled formula is false, the pair's stored data is cleared and buy stops. The
    // record then carries no strategy list from this pass.
    if (!maxEnabledPairsListHasPair(currencyPair, maxEnabledPairsFormula)) {
        runnerHelper.removeStoredData(currencyPair, true);
      return;
    }

    // This list becomes the shared reason list. Every formula line and guard reason after this
    // point is appended to it.
    possiblePositionEntity.setBuyStrategies(strategyDataEntityList);

    // The strategy results count as positive only when there is at least one result and none is
    // false. An empty map gives false.
    boolean isPositive = !buyNowMap.isEmpty() && !buyNowMap.containsValue(false);
    boolean skipLevels = false;

    String copyOriginalFormula = originalFormula;
    String formulaString = "FORMULA - ";
    String formulaStringTriggered = "FORMULA - ";
    if (StringUtils.isNotBlank(originalLevelFormula)) {
      // Expiry needs three things: a timeout configured for the current level, a valid-until time
      // already set, and that time passed. Example: timeout 10, valid until 1000, now 1001 means
      // the level expires and the pair falls back to level 0.
      boolean timeOut =
          originalLevelTimeout > 0
              && strategyLevelValidUntil > 0
              && Util.getDateTimeSeconds() > strategyLevelValidUntil;
      if (timeOut) {
        possiblePositionEntity.setBuyStrategyLevel(0);
        possiblePositionEntity.setBuyStrategyLevelValidUntil(0);
        possiblePositionEntity.setBuyStrategyLevelTriggeredAt(0);
        possiblePositionEntity.getBuyStrategyLevelPriceMap().clear();
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "STRATEGY LEVEL EXPIRED");
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
        return;
      }

      // From here on, the level block below evaluates the level formula. Without a level formula,
      // copyOriginalFormula stays the main formula.
      copyOriginalFormula = originalLevelFormula;
      formulaString = "LEVEL" + strategyLevel + " FORMULA - ";

      // Labels the level line with the minutes left before the level expires.
      if (strategyLevelValidUntil > 0) {
        formulaString =
            "LEVEL"
                + strategyLevel
                + " FORMULA ("
                + StaticUtil.minutesLeft(Util.getDateTimeSeconds(), strategyLevelValidUntil)
                + "m) - ";
      }
      // Labels when the previous level triggered. triggeredAt is passed as the start so the
      // minutes count up from that moment.
      if (strategyLevelTriggeredAt > 0) {
        formulaStringTriggered =
            "LEVEL"
                + (strategyLevel - 1)
                + " TRIGGERED ("
                + StaticUtil.minutesLeft(strategyLevelTriggeredAt, Util.getDateTimeSeconds())
                + "m ago)";
      }
    }
    // With no formulas and several strategies, an AND of their names is built. Example: {RSI=true,
    // EMA=false} gives "RSI && EMA", in HashMap key order. A single strategy keeps the plain
    // result from buyNowMap.
    if (strategyLevel <= 1
        && StringUtils.isBlank(originalLevelFormula)
        && StringUtils.isBlank(originalFormula)
        && buyNowMap.size() > 1
        && !globalStrategyBuyResult.isUsingDisabled()) {
      originalFormula = String.join(" && ", buyNowMap.keySet());
    }

    // When a main formula exists, its evaluation replaces the buyNowMap result as isPositive.
    if (StringUtils.isNotBlank(originalFormula)) {
      // The same string is passed twice; formatFormula and formatLabelFormulas then rewrite the
      // copies for display with each strategy's state.
      FormattedFormulas formattedFormulas = new FormattedFormulas(originalFormula, originalFormula);
      for (String strategyName : buyNowMap.keySet()) {
        StaticUtil.formatFormula(strategyName, buyNowMap, formattedFormulas);
      }

      // Per-pair formula labels are keyed by pair plus trading file name. Global ones are keyed
      // "GLOBALFORMULAS", and both sets are applied.
      StaticUtil.formatLabelFormulas(
          TradingFile.PAIRS,
          currencyPair,
          originalFormula,
          "BUY",
          StaticUtil.formulaStrategyValues.getOrDefault(
                  currencyPair + TradingFile.PAIRS.name(), Collections.emptyMap())
              .keySet(),
          formattedFormulas,
          strategyCalculations);

      StaticUtil.formatLabelFormulas(
          TradingFile.PAIRS,
          currencyPair,
          originalFormula,
          "BUY",
          StaticUtil.formulaStrategyValues
              .getOrDefault("GLOBALFORMULAS", Collections.emptyMap())
              .keySet(),
          formattedFormulas,
          strategyCalculations);

      isPositive =
          strategyCalculations.evaluateFormula(
              currencyPair, TradingFile.PAIRS, "BUY", originalFormula);
      StrategyDataEntity formulaStrategyData =
          new StrategyDataEntity(
              StrategyType.BUY, Strings.getFormulaString() + formattedFormulas.getOriginalformula());
      formulaStrategyData.setFormula(formattedFormulas.getFormulaNice());
      possiblePositionEntity.getBuyStrategies().add(formulaStrategyData);
      // A positive main formula stops the level from advancing below, because the pair is already
      // a buy candidate.
      skipLevels = isPositive;
    }

    boolean levelsPositive = false;
    if (StringUtils.isNotBlank(originalLevelFormula)) {
      // With a level formula but no main formula, the buyNowMap result is dropped, so only the
      // level formula can make the pair positive.
      if (StringUtils.isBlank(originalFormula)) {
        isPositive = false;
      }

      FormattedFormulas formattedFormulas = new FormattedFormulas(copyOriginalFormula, copyOriginalFormula);

      for (String strategyName : buyNowMap.keySet()) {
        StaticUtil.formatFormula(strategyName, buyNowMap, formattedFormulas);
      }

      StaticUtil.formatLabelFormulas(
          TradingFile.PAIRS,
          currencyPair,
          copyOriginalFormula,
          "BUY",
          StaticUtil.formulaStrategyValues.getOrDefault(
                  currencyPair + TradingFile.PAIRS.name(), Collections.emptyMap())
              .keySet(),
          formattedFormulas,
          strategyCalculations);

      StaticUtil.formatLabelFormulas(
          TradingFile.PAIRS,
          currencyPair,
          copyOriginalFormula,
          "BUY",
          StaticUtil.formulaStrategyValues
              .getOrDefault("GLOBALFORMULAS", Collections.emptyMap())
              .keySet(),
          formattedFormulas,
          strategyCalculations);

      // The level formula is evaluated on the same stored formula values as the main formula.
      levelsPositive =
          strategyCalculations.evaluateFormula(
              currencyPair, TradingFile.PAIRS, "BUY", copyOriginalFormula);
      StrategyDataEntity levelStrategyData =
          new StrategyDataEntity(
              StrategyType.BUY, formulaString + formattedFormulas.getOriginalformula());
      levelStrategyData.setFormula(formattedFormulas.getFormulaNice());
      possiblePositionEntity.getBuyStrategies().add(levelStrategyData);
      // A second line shows when the previous level triggered, using the same formatted formula.
      if (strategyLevelTriggeredAt > 0) {
        StrategyDataEntity triggeredStrategyData =
            new StrategyDataEntity(StrategyType.BUY, formulaStringTriggered);
        triggeredStrategyData.setFormula(formattedFormulas.getFormulaNice());
        possiblePositionEntity.getBuyStrategies().add(triggeredStrategyData);
      }

      // A positive level with a next level advances instead of buying, and levelsPositive is
      // reset. Only the last configured level can produce a buy. Example: levels 1 and 2 exist and
      // the stored level is 0. Level 1 is positive, so stored becomes 1 and nothing is bought. On
      // a later pass level 2 is positive and there is no level 3, so the buy path continues.
      if (!skipLevels && levelsPositive) {
        if (StringUtils.isNotBlank(nextLevelFormula)) {
          // Returns before changing any level state if the API has disabled trading in the
          // meantime.
          if (runnerHelper.isTradingDisabledDueToApi()) {
            return;
          }

          possiblePositionEntity.setBuyStrategyLevel(strategyLevel);
          // When the next level has no timeout, the valid-until value is left unchanged.
          if (nextLevelTimeout > 0) {
            possiblePositionEntity.setBuyStrategyLevelValidUntil(
                Util.getDateTimeSeconds() + nextLevelTimeout);
          }

          possiblePositionEntity.setBuyStrategyLevelTriggeredAt(Util.getDateTimeSeconds());
          levelsPositive = false;
          Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
          // Snapshots the ask and the strategy maps for the level that just triggered, keyed by
          // that level number.
          possiblePositionEntity
              .getBuyStrategyLevelPriceMap()
              .put(
                  strategyLevel,
                  new StrategyLevelData(
                      ticker.getLowestAsk().doubleValue(),
                      buyNowMap,
                      strategyTriggers,
                      strategyValues));
        }
      }
    }

    // either the main formula or the current level formula makes the buy positive
    isPositive = isPositive || levelsPositive;
    // The reset formula is only evaluated when a level formula exists. It is only acted on when
    // neither the main formula nor the level made the pair positive. A reset clears all level
    // state, back to level 0.
    if (StringUtils.isNotBlank(originalLevelFormula)) {
      boolean resetLevel =
          strategyCalculations.evaluateFormula(
              currencyPair, TradingFile.PAIRS, "BUY", originalLevelResetFormula);
      if (!isPositive && resetLevel) {
        possiblePositionEntity.setBuyStrategyLevel(0);
        possiblePositionEntity.setBuyStrategyLevelValidUntil(0);
        possiblePositionEntity.setBuyStrategyLevelTriggeredAt(0);
        possiblePositionEntity.getBuyStrategyLevelPriceMap().clear();
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "STRATEGY LEVEL RESET");
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
        return;
      }
    }
    // This point is reached whether or not isPositive is true. Every guard below still runs and
    // records its reason for pairs that are not buy candidates.
    runnerHelper.sendBuyNotification(currencyPair, TradingFile.PAIRS, 0);
    // putIfAbsent keeps the first time the pair arrived here, so the two-minute window below is
    // measured from that moment.
    readyToClearCoins.putIfAbsent(currencyPair, Util.getDateTime());
    if (evmeRoService.getServiceUnavailableTimeout() > 0) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(
              StrategyType.BUY,
              String.format(
                  Locale.US,
                  "SERVICE UNAVAILABLE DELAY (%sm)",
                  evmeRoService.getServiceUnavailableTimeout()));
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }
    // Example: first stamped at 10:00:00; on the first pass after 10:02:00 the stored data and
    // DCATIMES entry are cleared and the stamp is dropped.
    LocalDateTime timeInPBL = readyToClearCoins.get(currencyPair);
    if (timeInPBL.isBefore(Util.getDateTime().minusMinutes(2))) {
      runnerHelper.removeStoredData(currencyPair, true);
      if (repositoryService.getQuickSaveDataByNameAndKey("DCATIMES" + currencyPair) != null) {
        repositoryService.deleteQuickSaveData("DCATIMES" + currencyPair);
        log.info("Clearing DCA data for {} as coin has been in PBL for more than 2 minutes", currencyPair);
      }
      readyToClearCoins.remove(currencyPair);
    }
    // A block on this pair, or the global trading-pairs timeout, both report BLOCKED without
    // adding stats.
    if (runnerHelper.isBlocked(currencyPair) || totalTradingPairsTimeOut.isAfter(Util.getDateTime())) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "BLOCKED");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }
    // While the start delay runs, stats are still added so the record shows the pair's values.
    if (evmeRoService.getWaitForDelay() > 0) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(
              StrategyType.BUY,
              String.format(Locale.US, "START DELAY (%sm)", evmeRoService.getWaitForDelay()));
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }
    // check if trading is disabled
    if (runnerHelper.isTradingDisabled(StrategyType.BUY, possiblePositionEntity)) {
      // Returns without adding a reason here; the helper is passed the record.
      return;
    }

    int buyWithinSeconds =
        runnerHelper.getStrategyReader().buyWithinTimePeriod(TradingFile.PAIRS, currencyPair);
    // Passes isPositive and the record's last trail time. The helper can then hold the buy based
    // on the per-pair state in buyWithinPeriodPairs.
    if (runnerHelper.isTakeActionWithinTimePeriodFailed(
        currencyPair,
        buyWithinSeconds,
        isPositive,
        StrategyType.BUY,
        possiblePositionEntity.getBuyStrategies(),
        possiblePositionEntity.getLastTrailTime(),
        buyWithinPeriodPairs)) {
      return;
    }

    // An open position on the opposite side blocks the buy. An UNKNOWN side never blocks.
    PositionSide botPositionSide =
        EvmeRoService.isShorting() ? PositionSide.SHORT : PositionSide.LONG;
    if (!positionSide.equals(PositionSide.UNKNOWN) && !botPositionSide.equals(positionSide)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(
              StrategyType.BUY, "BLOCKED - " + positionSide.name() + " POSITION ALREADY OPEN");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }

    // Remaining wait is sold epoch plus timeout×60 minus now. Example: sold at 1000 with a
    // 5-minute timeout gives 1300; at 1180, 120 seconds remain, shown as secondsToMinutes(120)
    // plus one. The pair stays blocked as long as it stays in reversalPairs; after the timeout the
    // label just loses its time.
    if (reversalPairs.containsKey(currencyPair)) {
      int rebuyTimeout = runnerHelper.getStrategyReader().getReversalRebuyTimeout(currencyPair);
      long remainingWaitTime = 0;
      if (rebuyTimeout > 0) {
        remainingWaitTime =
            (reversalPairs.get(currencyPair) + (rebuyTimeout * 60L)) - Util.getDateTimeSeconds();
      }
      String text = "PENDING REVERSAL";
      if (remainingWaitTime > 0) {
        text = text + " (TO: " + (StaticUtil.secondsToMinutes(remainingWaitTime) + 1) + "m)";
      }
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, text);
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "REVERSAL");
      return;
    }
    // When pending orders count toward the pair limit, buying waits until pending orders have
    // loaded, so the count is not too low.
    if (runnerHelper.getStrategyReader().maxTradingPairsIncludePending()
        && !StaticUtil.pendingComplete) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "LOADING PENDING ORDERS");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }
    // Exemptions are matched against Util.getCurrency of the pair, not the full pair string.
    List<String> ignorePairs =
        runnerHelper.getStrategyReader().maxTradingPairsIgnore(TradingFile.PAIRS);
    int pairMaxTradingPairs =
        runnerHelper.getStrategyReader().maxTradingPairs(TradingFile.PAIRS);
    // The hard cap is off when it is 0 or less. Example: cap 5 with 5 pairs open gives MAX PAIRS,
    // unless the pair's currency is exempt.
    if (runnerHelper.getStrategyReader().maxTradingPairs(TradingFile.PAIRS) > 0
        && totalTradingPairs >= pairMaxTradingPairs
        && !ignorePairs.contains(Util.getCurrency(currencyPair))) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "MAX PAIRS");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }
    int pairMaxTradingPairsSC =
        runnerHelper.getStrategyReader().maxTradingPairsSoftCap(TradingFile.PAIRS);
    // The soft cap works the same way but compares the separate soft-cap counter.
    if (runnerHelper.getStrategyReader().maxTradingPairsSoftCap(TradingFile.PAIRS) > 0
        && totalTradingPairsSC >= pairMaxTradingPairsSC
        && !ignorePairs.contains(Util.getCurrency(currencyPair))) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "MAX PAIRS SOFT CAP");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    if (runnerHelper.isGlobalSOM(possiblePositionEntity)) {
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // Check SOM Sell Only Mode
    if (runnerHelper.getStrategyReader().manualSellOnlyModeEnabled(TradingFile.PAIRS, currencyPair)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "CONFIG SOM ENABLED");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // The four SOM checks run in a fixed order: price rise, price drop, consecutive buys,
    // consecutive stops. The first one that triggers is the only reason recorded.
    if (!Double.isInfinite(percentChange)
        && !Double.isNaN(percentChange)
        && percentChange != 0) {
      Pair<Boolean, SOMTrigger> res =
          runnerHelper.priceRiseTriggerCheck(
              TradingFile.PAIRS, currencyPair, priceTriggerPair, percentChange);
      if (res.getKey()) {
        SOMTrigger value = res.getValue();
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "PRICE RISE");
        strategyDataEntity.setExtraInfo(
            String.format(
                Locale.US,
                "T: %.2f - R: %.2f - CP: %.2f - A: %s",
                value.getEntry(),
                value.getExit(),
                percentChange,
                value.getAction().name()));
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }

      res =
          runnerHelper.priceDropTriggerCheck(
              TradingFile.PAIRS, currencyPair, priceTriggerPair, percentChange);
      if (res.getKey()) {
        SOMTrigger value = res.getValue();
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "PRICE DROP");
        strategyDataEntity.setExtraInfo(
            String.format(
                Locale.US,
                "T: %.2f - R: %.2f - CP: %.2f - A: %s",
                value.getEntry(),
                value.getExit(),
                percentChange,
                value.getAction().name()));
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }

      res = runnerHelper.consecutiveTriggerCheck(TradingFile.PAIRS, currencyPair);
      if (res.getKey()) {
        SOMTrigger value = res.getValue();
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "CONSECUTIVE BUYS");
        // Consecutive triggers count events, so entry and exit are cast to int. The price triggers
        // show them with two decimals.
        strategyDataEntity.setExtraInfo(
            String.format(
                Locale.US,
                "T: %d - R: %d - A: %s ",
                (int) value.getEntry(),
                (int) value.getExit(),
                value.getAction().name()));
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }

      res = runnerHelper.consecutiveStopsTriggerCheck(TradingFile.PAIRS);
      if (res.getKey()) {
        SOMTrigger value = res.getValue();
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "CONSECUTIVE STOPS");
        strategyDataEntity.setExtraInfo(
            String.format(
                Locale.US,
                "T: %d - R: %d - A: %s ",
                (int) value.getEntry(),
                (int) value.getExit(),
                value.getAction().name()));
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }
    }

    // The SOM formula check runs whether or not the percent-change checks ran.
    Pair<Boolean, SOMTrigger> res =
        runnerHelper.somFormulaTriggered(TradingFile.PAIRS, currencyPair);
    if (res.getKey()) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "SOM FORMULA");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // The list holds the strategy, formula and level entities built above. It is only empty when
    // none were produced.
    if (possiblePositionEntity.getBuyStrategies().isEmpty()) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "NO BUY STRATEGY");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // Panic sell adds no stats data, unlike most guards.
    if (runnerHelper.getStrategyReader().panicSellEnabled(TradingFile.PAIRS, currencyPair)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "PANIC SELL ENABLED");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }

    double marketBalance = evmeRoService.getBalanceForActiveMarket();
    // Only in test mode does a zero or negative market balance mean user settings are missing.
    if (marketBalance <= 0.0 && EvmeRoService.isTestMode()) {
      StrategyDataEntity strategyDataEntity =
              new StrategyDataEntity(StrategyType.BUY, "SET USER SETTINGS - TESTMODE BALANCE");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }
    // Any state other than GOOD blocks for the too-new, too-old and expiring checks. The
    // underlying-type check blocks only on BLACKLISTED.
    if (!runnerHelper.isBlacklistedCurrencyPair(currencyPair).equals(BlacklistState.GOOD)) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "TOO NEW");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    if (!runnerHelper
        .isBlacklistedCurrencyPairMax(currencyPair)
        .equals(BlacklistState.GOOD)) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "TOO OLD");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    if (!runnerHelper
        .isExpiringSoon(currencyPair)
        .equals(BlacklistState.GOOD)) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "EXPIRING SOON");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    if (BlacklistState.BLACKLISTED.equals(runnerHelper.isUnderlyingTypeAllowed(currencyPair))) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(
              StrategyType.BUY, "UNDERLYING TYPE NOT ALLOWED");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // The cache helper is called twice. The second result fills the minutes in the label.
    if (evmeRoService.stopLossTimeOutCacheActive(currencyPair) > 0L) {
      String timeout =
          String.format(
              Locale.US,
              "STOP LOSS TIMEOUT (%sm)",
              evmeRoService.stopLossTimeOutCacheActive(currencyPair));
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }
    if (evmeRoService.rebuyTimeOutCacheActive(currencyPair) > 0L) {
      String timeout =
          String.format(
              Locale.US,
              "REBUY TIMEOUT (%sm)",
              evmeRoService.rebuyTimeOutCacheActive(currencyPair));
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }
    // A sticky timeout after any sell. The cached expiry is worked out again from the latest sell
    // when none is cached, or when now+timeout+30s would end before the cached expiry. Example:
    // timeout 30, now 10:00, cached 10:45; 10:30:30 is earlier, so it is recomputed. A sell at
    // 9:50 gives 10:20, cached for about 20 minutes.
    int sellTimeOut =
        runnerHelper.getStrategyReader().buyTimeoutAfterSell(TradingFile.PAIRS, currencyPair, 0);
    if (sellTimeOut > 0) {
      Long expireTime =
          (Long) repositoryService.getCacheByNameAndKey("stickyrebuytimeout", "lastSell" + currencyPair);
      long newExpireTime =
          Util.getDateTime().plusMinutes(sellTimeOut).plusSeconds(30).toEpochSecond(ZoneOffset.UTC);
      if (expireTime == null || newExpireTime < expireTime) {
        PositionHistoryEntity lastSell =
            repositoryService
                .getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, currencyPair)
                .stream()
                .max(Comparator.comparing(PositionHistoryEntity::getSoldDate))
                .orElse(null);
        if (lastSell != null) {
          expireTime =
              lastSell.getSoldDate().plusMinutes(sellTimeOut).toEpochSecond(ZoneOffset.UTC);
          // The cache lifetime is the minutes left converted to seconds, so the entry ends when
          // the timeout does.
          double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
          repositoryService.saveCacheByNameAndKeyExpires(
              "stickyrebuytimeout",
              "lastSell" + currencyPair,
              expireTime,
              (long) (totalTime * 60.0));
        }
      }
      // If no sell is found, expireTime keeps the cached value, which may be null. In that case
      // there is no timeout.
      if (expireTime != null) {
        double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
        if (minutesLeft > 0) {
          // The minutes are cut to whole minutes, so 4.9 minutes shows as 4m.
          String timeout = String.format(Locale.US, "BUY TIMEOUT AS (%sm)", (long) minutesLeft);
          StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
          strategyDataEntity.setError(true);
          possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
          runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
          return;
        }
      }
    }
    // Same sticky scheme, but only a latest sell with negative profit sets it. If the most recent
    // sell made a profit, nothing new is cached.
    int negativeSellTimeOut =
        runnerHelper
            .getStrategyReader()
            .buyTimeoutAfterNegativeSell(TradingFile.PAIRS, currencyPair, 0);
    if (negativeSellTimeOut > 0) {
      Long expireTime =
          (Long)
              repositoryService.getCacheByNameAndKey(
                  "stickyrebuytimeout", "lastNegativeSell" + currencyPair);
      long newExpireTime =
          Util.getDateTime().plusMinutes(negativeSellTimeOut).plusSeconds(30).toEpochSecond(ZoneOffset.UTC);
      if (expireTime == null || newExpireTime < expireTime) {
        PositionHistoryEntity lastSell =
            repositoryService
                .getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, currencyPair)
                .stream()
                .max(Comparator.comparing(PositionHistoryEntity::getSoldDate))
                .orElse(null);
        if (lastSell != null && lastSell.getProfit() < 0) {
          expireTime =
              lastSell.getSoldDate().plusMinutes(negativeSellTimeOut).toEpochSecond(ZoneOffset.UTC);
          double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
          repositoryService.saveCacheByNameAndKeyExpires(
              "stickyrebuytimeout",
              "lastNegativeSell" + currencyPair,
              expireTime,
              (long) (totalTime * 60.0));
        }
      }
      if (expireTime != null) {
        double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
        if (minutesLeft > 0) {
          String timeout = String.format(Locale.US, "BUY TIMEOUT ANS (%sm)", (long) minutesLeft);
          StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
          strategyDataEntity.setError(true);
          possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
          runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
          return;
        }
      }
    }
    // Same scheme keyed on the latest pending-order history entry for the pair. The pair name is
    // matched ignoring case.
    int timeoutAfterCreatePending =
        runnerHelper
            .getStrategyReader()
            .buyTimeoutAfterCreatePending(TradingFile.PAIRS, currencyPair, 0);
    if (timeoutAfterCreatePending > 0) {
      Long expireTime =
          (Long)
              repositoryService.getCacheByNameAndKey(
                  "stickyrebuytimeout", "lastPending" + currencyPair);
      long newExpireTime =
          Util.getDateTime()
              .plusMinutes(timeoutAfterCreatePending)
              .plusSeconds(30)
              .toEpochSecond(ZoneOffset.UTC);
      if (expireTime == null || newExpireTime < expireTime) {
        PendingOrderHistoryEntity lastPendingCreated =
            repositoryService.getAllPendingHistoryData().stream()
                .filter(e -> StringUtils.equalsIgnoreCase(e.getCurrencyPair(), currencyPair))
                .max(Comparator.comparing(PendingOrderHistoryEntity::getDate))
                .orElse(null);
        if (lastPendingCreated != null) {
          expireTime =
              lastPendingCreated
                  .getDate()
                  .plusMinutes(timeoutAfterCreatePending)
                  .toEpochSecond(ZoneOffset.UTC);
          double totalTime = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
          repositoryService.saveCacheByNameAndKeyExpires(
              "stickyrebuytimeout",
              "lastPending" + currencyPair,
              expireTime,
              (long) (totalTime * 60.0));
        }
      }
      if (expireTime != null) {
        double minutesLeft = StaticUtil.minutesLeft(Util.getDateTimeSeconds(), expireTime);
        if (minutesLeft > 0) {
          String timeout = String.format(Locale.US, "BUY TIMEOUT ACP (%sm)", (long) minutesLeft);
          StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, timeout);
          strategyDataEntity.setError(true);
          possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
          runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
          return;
        }
      }
    }

    double btcBalance = runnerHelper.getWorkBalance(TradingFile.PAIRS);
    double marginAvailable = evmeRoService.getMarginAvailable();
    // costConfig comes from the last signal processed above, so a signal can change the initial
    // cost.
    double initialCost =
        runnerHelper.getStrategyReader().getInitialCost(currencyPair, btcBalance, costConfig);
    double maxInitialCost =
        runnerHelper.getStrategyReader().getMaxInitialCost(currencyPair, btcBalance);
    double initialPosValue =
        runnerHelper.getStrategyReader().getInitialPositionValue(currencyPair, btcBalance);

    // Pairs sized by position value, where cost is 0 and position value is not 0, skip this check
    // and are checked after sizing. Because && binds tighter than ||, the margin comparison only
    // applies on forex exchanges.
    if (!(initialCost == 0.0 && initialPosValue != 0.0)
        && (btcBalance == 0.0
            || btcBalance < initialCost
            || EvmeRoService.isForexExchange() && marginAvailable < initialCost)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "INSUFFICIENT BALANCE");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // Sizing by position value: amount is value/ask, factor is ask×conversion×minTradeSize, and
    // cost is amount/multiples×factor, capped by a positive max. Example: value 1000, ask 50,
    // multiples 1, conversion 1, min size 1 give amount 20, factor 50 and cost 1000. Each divide
    // keeps the dividend's scale and rounds HALF_DOWN.
    if (initialCost == 0.0 && initialPosValue != 0.0) {
      BigDecimal amount =
          BigDecimal.valueOf(initialPosValue).divide(ticker.getLowestAsk(), RoundingMode.HALF_DOWN);
      BigDecimal factorValue =
          ticker
              .getLowestAsk()
              .multiply(ticker.getPositiveUnitConversionFactor())
              .multiply(ticker.getMinTradeSize());
      initialCost =
          amount.divide(ticker.getAmountMultiples(), RoundingMode.HALF_DOWN)
              .multiply(factorValue)
              .doubleValue();
      if (maxInitialCost > 0) {
        initialCost = Math.min(maxInitialCost, initialCost);
      }
      if (btcBalance == 0 || btcBalance < initialCost
          || EvmeRoService.isForexExchange() && marginAvailable < initialCost) {
        StrategyDataEntity strategyDataEntity =
            new StrategyDataEntity(StrategyType.BUY, "INSUFFICIENT BALANCE (POSVAL)");
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }
    }
    double minBuySpread =
        runnerHelper.getStrategyReader().getMinBuySpread(TradingFile.PAIRS, currencyPair, 0);
    // A zero or negative minimum turns this check off. The maximum below works the same way.
    if (minBuySpread > 0) {
      BigDecimal ask = ticker.getLowestAsk();
      BigDecimal bid = ticker.getHighestBid();
      BigDecimal spread = StaticUtil.calculateSpread(ask, bid);

      if (spread.doubleValue() < minBuySpread) {
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MIN SPREAD");
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }
    }
    double maxBuySpread =
        runnerHelper.getStrategyReader().getMaxBuySpread(TradingFile.PAIRS, currencyPair, 0);
    if (maxBuySpread > 0) {
      BigDecimal ask = ticker.getLowestAsk();
      BigDecimal bid = ticker.getHighestBid();
      BigDecimal spread = StaticUtil.calculateSpread(ask, bid);

      if (spread.doubleValue() > maxBuySpread) {
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "MAX SPREAD");
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
        return;
      }
    }
    // Uses getTradingFile, which is PAIRS, with the ticker for the configured min and max change
    // percentage.
    if (!runnerHelper
        .getStrategyReader()
        .checkPriceIncrease(getTradingFile(), currencyPair, ticker, 0)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "MIN/MAX CHANGE PERC");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // The amount is rounded to the exchange's lot size. Both a rounded amount of zero and a value
    // below dust block the buy. The dust check uses the unrounded amount.
    BigDecimal ask = ticker.getLowestAsk();
    ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfoLotSizeNormal(currencyPair);
    BigDecimal calculatedAmount =
        EvmeRoService.calculateAmount(
            currencyPair, initialCost, ask, leverage, ticker);
    BigDecimal roundedAmount =
        EvmeRoService.roundAmount(calculatedAmount, ticker, exchangeInfo, false);
    if (roundedAmount.doubleValue() == 0
        || runnerHelper.isBuyValueBelowDust(
            TradingFile.PAIRS,
            currencyPair,
            EvmeRoService.calculateAmount(
                currencyPair, initialCost, ask, leverage, ticker),
            ask,
            ticker,
            0)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, Strings.getBuyValueBelowDust());
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // The helper returns the flag and the leverage value shown in the reason.
    Pair<Boolean, Double> aboveMaxLeverage =
        runnerHelper.isAboveMaxLeverage(TradingFile.PAIRS, currencyPair, 0);
    if (aboveMaxLeverage.getKey()) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(
              StrategyType.BUY, "MAX LEVERAGE EXCEEDED (" + aboveMaxLeverage.getValue() + ")");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }
    if (runnerHelper.isBuyValueTooBig(TradingFile.PAIRS, currencyPair, initialCost, 0)) {
      StrategyDataEntity strategyDataEntity =
          new StrategyDataEntity(StrategyType.BUY, "BUY VALUE TOO BIG FOR LEVERAGE");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
      return;
    }

    // apply trailing buy
    isPositive = trailingHelper.trailingBuy(TradingFile.PAIRS, currencyPair, ticker,
                                            possiblePositionEntity, leverage.doubleValue(), isPositive, nextLevelFormula);

    // stop when blocked
    if (runnerHelper.isAnyBlocked() || totalTradingPairsTimeOut.isAfter(Util.getDateTime())) {
      // Checked again after trailing, now for a block on any pair or the global timeout, since
      // blocks can begin during the guards above.
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "BLOCKED");
      strategyDataEntity.setError(true);
      possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
      return;
    }
    // The volume is read again here, and stats are recorded even when the pair is not positive.
    double volume = runnerHelper.getVolume(currencyPair);
    runnerHelper.addDynamicStatsData(TradingFile.PAIRS, possiblePositionEntity, "BUY");
    // An order needs the trailing result and a recheck of the minimum volume against the current
    // ranking.
    if (isPositive
        && StaticUtil.hasEnoughVolume(
            currencyPair, volume, minBuyVolumeFilter, sortedByVolumeReversed)) {
      // check if there is a sell wall
      if (runnerHelper.getStrategyReader().bigSaleInOrderBook(TradingFile.PAIRS, currencyPair, 0)) {
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.BUY, "SELL WALL DETECTED");
        strategyDataEntity.setError(true);
        possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
        // A sell wall always adds a reason. It is only logged, through a per-pair cached log key,
        // when there are signals.
        if (signals.size() > 0) {
          LogUtil.cachedLog(
                  "PBL-sellwall" + currencyPair,
                  String.format(
                          Locale.US,
                          "Sell wall detected while trying to do an initial buy for %s at needed price %.8f",
                          currencyPair,
                          ask.doubleValue()),
                  1,
                  log);
        }
        return;
      }
      // The dummy trade is stamped now-10 and the test-mode trade now-8, so the trade from earlier
      // holdings sorts after the dummy. Example: now 5000 gives dummy 4990 and prev-dust 4992.
      long timeForDummy = Util.getDateTimeSeconds() - 10;
      // The amount passed is the unrounded calculated amount, not the rounded one checked above.
      OrderResult orderResult =
              evmeRoService.openPosition(
                      possiblePositionEntity,
                      currencyPair,
                      ask,
                      EvmeRoService.calculateAmount(
                              currencyPair, initialCost, ask, leverage, ticker),
                      0);
      // An order number of "0" means no order was placed, so nothing after this point is recorded.
      if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
        OrderResultData orderResultData =
            new OrderResultData(OrderResultDataSource.PAIRS);
        // put signals in
        signals.forEach(s -> orderResultData.addSignal(s));
        // Stores the max pairs and the total pairs including this new order, so the total is the
        // counter plus one.
        String message = "Normal Pair - currency pair %s, MTP %s, TTP %s";
        // put in long
        orderResultData
            .getLongInfos()
            .put(
                "Pairscost",
                String.format(
                    Locale.US,
                    message,
                    currencyPair,
                        pairMaxTradingPairs,
                    totalTradingPairs + 1));
        // set initial buy entity
        orderResultData.setNewBuyPositionEntity(possiblePositionEntity);
        // store the order result data for this pair
        StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
        // clear wait until data
        Util.removeValueFromWautUntilMap(currencyPair, strategyLevelWaitUntilMap);
        // Logs the order result data as JSON under a key made from the order number.
        Util.logUnaccounted(
                "ORDERRESULTDATA-" + orderResult.getOrderNumber(),
                GsonHolder.gson().toJson(orderResultData));

        CompleteBalance cb =
            evmeRoService
                .getCompleteBalances()
                .get(EvmeRoService.getBalanceCurrency(currencyPair));

        // In test mode, a balance already held before this buy is stored as one cached trade. Its
        // average price, amount, cost and fee come from AverageCalculator, so earlier holdings are
        // kept apart from the new order.
        if (EvmeRoService.isTestMode() && cb.getAvailable().doubleValue() != 0.0) {
          AverageCalculator averageCalculator =
              AverageCalculator.calculate(
                  currencyPair,
                  null,
                      repositoryService,
                  evmeRoService.getTradeHistory(currencyPair),
                  cb,
                  ticker,
                  evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                  evmeRoService.getExchangeInfoNotional(currencyPair),
                      runnerHelper.getStrategyReader(),
                      appPropertiesUtil);
          long time = timeForDummy + 2;
          CachedTradeHistoryEntity cthe =
              new CachedTradeHistoryEntity(
                  currencyPair,
                  time,
                  averageCalculator.getAvgPrice(),
                  averageCalculator.getTotalAmount(),
                  averageCalculator.getTotalCost(),
                  averageCalculator.getFee(),
                  "prev-dust" + currencyPair + time,
                  "buy");

          repositoryService.saveAllCachedTradeHistory(
              Collections.singletonList(cthe), EvmeRoService.isTestMode());
        }

        // A zero-valued dummy trade is stored on leverage exchanges that use the bot's price
        // calculation, and in test mode.
        if ((EvmeRoService.isLeverageExchange()
                && EvmeRoService.isBotPriceCalculation())
            || EvmeRoService.isTestMode()) {
          CachedTradeHistoryEntity cthe =
              new CachedTradeHistoryEntity(
                      currencyPair,
                      timeForDummy,
                      0.0,
                      0.0,
                      0.0,
                      0.0,
                  "dummy-" + currencyPair,
                      "buy");
          repositoryService.saveAllCachedTradeHistory(
              Collections.singletonList(cthe), EvmeRoService.isTestMode());
        }
      }
    }
  }

  /**
   * Records the initial buy of a pair as buy history and posts the buy order to messaging.
   */
  public static void processBuyResult(
      String currencyPair,
      BigDecimal ask,
      NewPossiblePositionEntity possiblePositionEntity,
      OrderResult orderResult,
      StrategyRunnerHelper strategyRunnerHelper,
      MessagingService messagingService) {
    // Leverage and margin type are read again from the PAIRS config at level 0, not from the order
    // or any signal.
    BigDecimal pairLeverage =
        strategyRunnerHelper
            .getStrategyReader()
            .getBuyLeverage(TradingFile.PAIRS, currencyPair, 0);
    boolean crossMargin =
        strategyRunnerHelper
            .getStrategyReader()
            .getBuyMarginType(TradingFile.PAIRS, currencyPair, 0)
            .equals(LeverageMarginType.CROSSED);
    // The filled amount is the sum over every resulting trade, so a partly filled order is
    // recorded at the amount actually traded.
    double totalAmount =
        orderResult.getResultingTrades().stream()
            .mapToDouble(tradeHistory -> tradeHistory.getAmount().doubleValue())
            .sum();
    // Cost is derived from the summed amount and the ask, not from the fill prices, and then
    // rounded as a currency value.
    double cost =
        Util.roundCurrency(
            EvmeRoService.calculateCostPrice(currencyPair, BigDecimal.valueOf(totalAmount), ask,
                            BigDecimal.ZERO,
                                    BigDecimal.ZERO,
                possiblePositionEntity.getConversionFactor())
                .doubleValue());

    // Must happen before the history entity is built, which copies this order number as the last
    // buy order.
    possiblePositionEntity.setOrderNumber(orderResult.getOrderNumber());
    // Marks the pair so its DCA state is reset. Stored data and any DCATIMES entry are cleared for
    // the new position.
    strategyRunnerHelper.getResetDCAMap().put(currencyPair, true);
    strategyRunnerHelper.removeStoredData(currencyPair, true);
    if (strategyRunnerHelper.getRepositoryService().getQuickSaveDataByNameAndKey("DCATIMES" + currencyPair) != null) {
                strategyRunnerHelper.getRepositoryService().deleteQuickSaveData("DCATIMES" + currencyPair);
            }

    // The average is built from the ask and the summed amount, with the configured margin type and
    // leverage.
    AverageCalculator averageCalculator =
        AverageCalculator.generate(ask.doubleValue(), totalAmount, cost, crossMargin, pairLeverage);
    PositionHistoryEntity boughtPosition = new PositionHistoryEntity();
    boughtPosition.setHistoryType(PositionHistoryType.BUY_HISTORY);
    boughtPosition.setCurrencyPair(possiblePositionEntity.getCurrencyPair());
    // Uses the order-book profit when it is positive, and the plain profit otherwise.
    boughtPosition.setProfit(
        possiblePositionEntity.getOrderbookProfit() > 0
            ? possiblePositionEntity.getOrderbookProfit()
            : possiblePositionEntity.getProfit());
    boughtPosition.setOrderbookProfit(possiblePositionEntity.getOrderbookProfit());
    boughtPosition.setBuyStrategies(possiblePositionEntity.getBuyStrategies());
    boughtPosition.setCurrentPrice(ask.doubleValue());
    boughtPosition.setVolume(possiblePositionEntity.getVolume());
    boughtPosition.setLastBuyOrderNumber(possiblePositionEntity.getOrderNumber());
    boughtPosition.setAverageCalculator(averageCalculator);
    boughtPosition.setNegativeConversionFactor(
        possiblePositionEntity.getNegativeConversionFactor());
    boughtPosition.setPositiveConversionFactor(
        possiblePositionEntity.getPositiveConversionFactor());
    // The log date comes from the first resulting trade, so at least one trade must exist; get(0)
    // throws on an empty list.
    strategyRunnerHelper.logBuy(
        "Initial",
        boughtPosition,
        orderResult.getResultingTrades().get(0).getDate());
    // Clears stop-loss and take-profit state left over from any earlier position before the new
    // one is tracked.
    EvmeRoService.clearTrailingStoplossData(currencyPair);
    EvmeRoService.clearStoplossData(currencyPair);
    EvmeRoService.clearTakeProfitWaiting(currencyPair);
    EvmeRoService.clearTakeProfitSafetyData(currencyPair);

    // The buy is posted to every messaging platform.
    messagingService.postBuyOrder(MessagingPlatform.ALL, boughtPosition);
  }

  /**
   * A blank formula always adds the pair and returns true. Otherwise the formula's result decides
   * whether the pair is added to or removed from maxEnabledPairsList, and that result is returned.
   */
  private boolean maxEnabledPairsListHasPair(String currencyPair, String maxEnabledPairsFormula) {
    if (StringUtils.isNotBlank(maxEnabledPairsFormula)) {
      if (strategyCalculations.evaluateFormula(currencyPair, TradingFile.PAIRS, "BUY", maxEnabledPairsFormula)) {
        maxEnabledPairsList.add(currencyPair);
        return true;
      }
      maxEnabledPairsList.remove(currencyPair);
      return false;
    }
    maxEnabledPairsList.add(currencyPair);
    return true;
  }

  /**
   * Resetting to false lets the next pass write the INITIALIZING placeholder again, if the table
   * is empty.
   */
  public static void setInitialized(boolean initialized) {
    NormalStrategyRunner.initialized = initialized;
  }

  /**
   * Moving this time forward makes buy report BLOCKED for every pair until it passes.
   */
  public static void setTotalTradingPairsTimeOut(LocalDateTime time) {
    totalTradingPairsTimeOut = time;
  }
}
