/*
 * Runs on a timer, works out the current market trend with a configured indicator, and switches
 * the bot's active config to the one mapped to that trend. Each run reads per-trend config names
 * and stop-before-switch flags from the app properties, checks that at least two names are given
 * and match available configs, then picks a StrategyCalculations method by strategy type. The
 * trend it computes is stored in StaticUtil.currentTrendData. Before a switch it can sell every
 * non-dust position in the active market. The lastSwitch field, kept across runs, limits switching
 * to at most once per minute.
 */
package com.evmero.bot.schedules;

import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.TradeStrategyHolder;
import com.evmero.bot.models.TrendData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.bot.utils.constants.Trend;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoConfigScheduledTasks {

	private final static Logger log = LogManager.getLogger(AutoConfigScheduledTasks.class);

	@Autowired
	private StrategyReader strategyReader;
	@Autowired
	private StrategyCalculations strategyCalculations;
	@Autowired
	private EvmeRoService evmeRoService;
	@Autowired
	private StrategyRunnerHelper runnerHelper;
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private Util util;
	@Autowired
	private AppPropertiesUtil appPropertiesUtil;
	@Autowired
	private MessagingService messagingService;

	/**
	 * Time of the last switch; it starts at bean creation, so the one-minute guard in fetchData
	 * also holds back any switch in the first minute after construction.
	 */
	private LocalDateTime lastSwitch = Util.getDateTime();

	/**
	 * With fixedDelay, the 10 seconds count from the end of the previous run, so a long sell-off
	 * loop below delays the next run instead of overlapping it.
	 */
	@Scheduled(initialDelay = 60 * 1000, fixedDelay = 10 * 1000)
	public void fetchData() {
		// When trading is blocked the run stops at once and leaves currentTrendData as it was.
		if (EvmeRoService.isTradingBlocked()) {
			return;
		}
		// These defaults stay in place unless auto config is enabled and the GUI trend strategy is
		// not DISABLED, so the DISABLED check below clears the trend data.
		TradeStrategyHolder autoConfigTrendStrategyHolder = new TradeStrategyHolder(TradeStrategy.DISABLED);
		double threshold = 0.0;
		String normalConfig = "";
		boolean normalStopBeforeSwitch = false;
		String bearConfig = "";
		boolean bearStopBeforeSwitch = false;
		String bullConfig = "";
		boolean bullStopBeforeSwitch = false;
		String superBearConfig = "";
		boolean superBearStopBeforeSwitch = false;
		String superBullConfig = "";
		boolean superBullStopBeforeSwitch = false;
		if (appPropertiesUtil.isAutoConfigEnabled()) {
			if (!strategyReader.getAutoConfigGuiTrendStrategy(appPropertiesUtil).getStrategy().equals(TradeStrategy.DISABLED)) {
				autoConfigTrendStrategyHolder = strategyReader.getAutoConfigGuiTrendStrategy(appPropertiesUtil);
				threshold = appPropertiesUtil.getAutoConfigThreshold();
				normalConfig = appPropertiesUtil.getAutoConfigNormalConfig();
				normalStopBeforeSwitch = appPropertiesUtil.isAutoConfigNormalConfigStopBeforeSwitch();
				bearConfig = appPropertiesUtil.getAutoConfigBearConfig();
				bearStopBeforeSwitch = appPropertiesUtil.isAutoConfigBearConfigStopBeforeSwitch();
				bullConfig = appPropertiesUtil.getAutoConfigBullConfig();
				bullStopBeforeSwitch = appPropertiesUtil.isAutoConfigBullConfigStopBeforeSwitch();
				superBearConfig = appPropertiesUtil.getAutoConfigSuperBearConfig();
				superBearStopBeforeSwitch = appPropertiesUtil.isAutoConfigSuperBearConfigStopBeforeSwitch();
				superBullConfig = appPropertiesUtil.getAutoConfigSuperBullConfig();
				superBullStopBeforeSwitch = appPropertiesUtil.isAutoConfigSuperBullConfigStopBeforeSwitch();
			}
		}
		// Clearing here means no trend from an earlier run stays published once auto config is
		// off.
		if (autoConfigTrendStrategyHolder.getStrategy().equals(TradeStrategy.DISABLED)) {
			StaticUtil.currentTrendData = null;
			return;
		}

		// Only non-blank names are mapped; for example, if only the normal and bear names are set,
		// the map has two entries and the other trends have no target.
		Map<Trend, String> trendConfigs = new HashMap<>();
		if (StringUtils.isNotBlank(normalConfig)) {
			trendConfigs.put(Trend.NORMAL, normalConfig);
		}
		if (StringUtils.isNotBlank(bearConfig)) {
			trendConfigs.put(Trend.BEAR, bearConfig);
		}
		if (StringUtils.isNotBlank(bullConfig)) {
			trendConfigs.put(Trend.BULL, bullConfig);
		}
		if (StringUtils.isNotBlank(superBearConfig)) {
			trendConfigs.put(Trend.SUPERBEAR, superBearConfig);
		}
		if (StringUtils.isNotBlank(superBullConfig)) {
			trendConfigs.put(Trend.SUPERBULL, superBullConfig);
		}

		// With no configs the run ends silently; with exactly one, a notification is added only
		// when LogUtil.cachedLog returns true for the "MIN2Configs" key.
		if (trendConfigs.size() == 0) {
			return;
		}

		if (trendConfigs.size() < 2) {
			String message = "At least 2 configs must be specified for trend based switching of configs";
			if (LogUtil.cachedLog("MIN2Configs", message, 5, log)) {
				EvmeRoService.addNotification(message);
			}
			return;
		}

		// Names are matched case-insensitively, and the first missing name ends the run, with a
		// notification under the same "MIN2Configs" key.
		List<String> myconfigs = ConfigApi.getAvailableConfigs();
		for (Map.Entry<Trend, String> entry : trendConfigs.entrySet()) {
			String accountName = myconfigs.stream().filter(e -> e.equalsIgnoreCase(entry.getValue())).findFirst().orElse(null);
			if (accountName == null) {
				String message = String.format(Locale.US, "%s Trend Config %s does not exist. Auto switch disabled", entry.getKey(), entry.getValue());
				if (LogUtil.cachedLog("MIN2Configs", message, 1, log)) {
					EvmeRoService.addNotification(message);
				}
				return;
			}
			// the switch looks the name up as the account spells it
			entry.setValue(accountName);
		}

		// Only the 24h percentage trend uses this volume map.
		Map<String, BigDecimal> sortedByVolume = evmeRoService.get24hBaseVolumeSorted(true);

		TrendData trendData;
		// The key is the strategy label plus "_candle_period"; for label "X" it reads
		// "X_candle_period" from the indicators file, and a value of 0 is treated as absent.
		int candlePeriod = Util.getStrategyPropertyInteger(TradingFile.INDICATORS, autoConfigTrendStrategyHolder.getStrategyLabel() + "_candle_period");
		String candleError = String.format("%s is not present in indicators config", autoConfigTrendStrategyHolder.getStrategyLabel() + "_candle_period");

		// ADX and the percentage-style types need a candle period, the 24h type does not, and any
		// other strategy type ends the run without updating currentTrendData.
		switch (autoConfigTrendStrategyHolder.getStrategy()) {
		case PTADXTREND:
			if (candlePeriod == 0) {
				EvmeRoService.addNotification(candleError);
				log.info(candleError);
				return;
			}
			trendData = strategyCalculations.getADXBasedTrend(autoConfigTrendStrategyHolder.getStrategyLabel(), threshold, null);
			break;
		case PT24HTREND:
			trendData = strategyCalculations.get24hPercentageTrend(autoConfigTrendStrategyHolder.getStrategyLabel(), threshold, sortedByVolume);
			break;
		case VWAPPERCENTAGE:
		case MVWAPPERCENTAGE:
		case SMALINE:
		case EMALINE:
		case DEMALINE:
		case HMALINE:
		case TEMALINE:
		case WMALINE:
		case VWMALINE:
		case SMMALINE:
		case PARABOLICSAR:
			if (candlePeriod == 0) {
				EvmeRoService.addNotification(candleError);
				log.info(candleError);
				return;
			} else {
				trendData = strategyCalculations.getPercentageTrend(autoConfigTrendStrategyHolder, threshold);
			}
			break;
		default:
			return;
		}
		// Stored even when the calculation returned null, so readers must handle a null trend.
		StaticUtil.currentTrendData = trendData;
		if (trendData != null && !trendData.getTrend().equals(Trend.UNKNOWN)) {
			String configName = trendConfigs.get(trendData.getTrend());
			// Nothing happens if the trend has no mapped config or that config is already
			// selected.
			if (configName == null || ConfigApi.getSelectedConfig().equalsIgnoreCase(configName)) {
				return;
			}
			// For example, a switch made 40 seconds ago blocks this run, but one made 61 seconds
			// ago does not.
			if (lastSwitch.isAfter(Util.getDateTime().minusMinutes(1))) {
				return;
			}
			// The flag belongs to the trend being switched to, not to the config currently active.
			boolean stopBefore = false;
			switch (trendData.getTrend()) {
			case NORMAL:
				stopBefore = normalStopBeforeSwitch;
				break;
			case BEAR:
				stopBefore = bearStopBeforeSwitch;
				break;
			case BULL:
				stopBefore = bullStopBeforeSwitch;
				break;
			case SUPERBEAR:
				stopBefore = superBearStopBeforeSwitch;
				break;
			case SUPERBULL:
				stopBefore = superBullStopBeforeSwitch;
				break;
			case UNKNOWN:
			default:
				break;
			}
			if (stopBefore) {
				// sell all open positions of the active market before switching, retrying up to 10 rounds
				String activeMarket = EvmeRoService.getActiveMarket();
				// A round sets weHaveSomething only when it tries to sell a position, so the loop
				// ends after a round with nothing to sell or after 10 rounds, each followed by a
				// 10-second wait.
				boolean weHaveSomething = true;
				int retry = 0;
				try {
					while (weHaveSomething && retry < 10) {
						weHaveSomething = false;
						Map<String, Ticker> tickers = evmeRoService.getTickers();
						for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
							Ticker ticker = tickers.get(currencyPair);
							// Pairs with trading disabled are never sold here.
							if (!runnerHelper.getStrategyReader().tradingEnabled(currencyPair)) {
								continue;
							}
							// Only the DCA case copies the bought count from the stored DCA
							// monitoring record.
							TradingFile tradingFile = runnerHelper.getDCAEnabled(currencyPair).equals(BooleanState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;
							String baseMarket = Util.getBaseCurrency(currencyPair);
							String currency = Util.getCurrency(currencyPair);
							// Only pairs quoted in the active market are sold, skipping the market
							// currency itself and pairs without a ticker.
							if (baseMarket.equalsIgnoreCase(activeMarket) && !currency.equalsIgnoreCase(activeMarket) && ticker != null) {
								// A missing or non-positive bid or ask would make the profit and
								// close price meaningless, so such pairs wait for a later round.
								if (ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
									continue;
								}
								// Balances are fetched again for each pair, so each check sees the
								// result of earlier sells in the same round.
								Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();

								CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
								if (balance != null && balance.getDust().equals(DustState.FALSE) && balance.getAvailable().doubleValue() > 0) {
									weHaveSomething = true;
									PositionEntity positionEntity = new PositionEntity();
									List<CachedTradeHistoryEntity> CachedTradeHistoryEntity = evmeRoService.getTradeHistory(currencyPair);
									AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, CachedTradeHistoryEntity, balance, ticker, evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
											evmeRoService.getExchangeInfoNotional(currencyPair), strategyReader, appPropertiesUtil);

									// Profit is measured against the highest bid, the price the
									// position is closed at.
									double profit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
									double volume = runnerHelper.getVolume(currencyPair);
									BigDecimal bid = ticker.getHighestBid();
									positionEntity.setCurrencyPair(currencyPair);
									positionEntity.setCurrentPrice(bid.doubleValue());
									positionEntity.setProfit(profit);
									positionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
									List<StrategyDataEntity> StrategyDataEntityList = new ArrayList<>();
									// A single SELLBEFORESWITCH sell strategy with entry value 0
									// marks the reason for this close on the position record.
									StrategyDataEntity strategyDataEntity = new StrategyDataEntity(StrategyType.SELL, TradeStrategy.SELLBEFORESWITCH.name());
									strategyDataEntity.setEntryValue(0.0);
									StrategyDataEntityList.add(strategyDataEntity);
									positionEntity.setSellStrategies(StrategyDataEntityList);
									positionEntity.setVolume(volume);
									if (tradingFile.equals(TradingFile.DCA)) {
										PositionEntity dcaPositionEntity = runnerHelper.getStoredMonitoringData(MemoryPositionLogType.DCA, currencyPair);
										positionEntity.setBoughtTimes(dcaPositionEntity.getBoughtTimes());
									}
									// Total current value is the active-market balance plus the
									// value of all other holdings, captured before the sell so the
									// record keeps the pre-sale figures.
									double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
									double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();
									positionEntity.setTCV(tcvBeforeSell);
									positionEntity.setOldBalance(balanceBeforeSell);
									// A market order is used when the exchange supports one,
									// otherwise an immediate-or-cancel order.
									PTOrderTypeOrTime orderType = evmeRoService.hasMarketOrderSupport() ? PTOrderTypeOrTime.MARKET : PTOrderTypeOrTime.IOC;

									// The whole available balance is closed with SellType.PANIC,
									// and a one-second pause follows each close.
									evmeRoService.closePosition(positionEntity, averageCalculator.getAvgPrice(), bid, balance.getAvailable(), averageCalculator.isCrossMargin(),
											averageCalculator.getLeverage(), SellType.PANIC, orderType, "");
									Thread.sleep(1000L);
								}
							}
						}
						retry++;
						Thread.sleep(1000L * 10);
					}
				} catch (Exception e) {
					// Any exception, including an interrupted sleep, ends the sell rounds, and the
					// switch below still goes ahead.
					log.error("Something went wrong while closing positions");
				}
			}
			// Stores a time 60 seconds ahead of now, in seconds.
			StaticUtil.lastTradingDisabledDueToConfigChange = Util.getDateTimeSeconds() + 60;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				log.error("Aut switch sleep error -- {}", e.getMessage());
			}
			String message = String.format(Locale.US, "Current trend is %s, switching to config %s", trendData.getTrend().name(), configName);
			EvmeRoService.addNotification(message);
			log.info(message);
			// Recorded before the switch call, so the one-minute guard counts from this point.
			lastSwitch = Util.getDateTime();
			ApiUtil.switchConfig(configName);
			// The PBL table is cleared after every switch.
			repositoryService.clearPBLTable();
		}
	}
}
