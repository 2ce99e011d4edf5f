/*
 * Runs the bot's background jobs on Spring fixed-delay timers: it polls market and account data,
 * refreshes remote configs, pings the server, prunes old files and position history, records
 * liquidations and funding fees as position-history rows, and publishes process details to disk.
 * Most jobs first check static switches on EvmeRoService and StaticUtil (banned, initial setup,
 * trading blocked, test mode, websocket or leverage exchange) and return early, so which jobs do
 * real work depends on the bot's mode. State shared with the rest of the bot passes through
 * StaticUtil fields such as recordsToDelete, rebuildIndex, globalLiquidation, idleTimer and
 * fiatExchangeRate. Persistence goes through RepositoryService, and exchange data comes from
 * EvmeRoService.
 */
package com.evmero.bot.schedules;

import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TestModeBalanceEntity;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.ExceptionsUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Strings;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionSortDirection;
import com.evmero.bot.utils.constants.PositionSortType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.utils.GsonHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationPid;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AllScheduledTasks {

	private static final Logger log = LogManager.getLogger(AllScheduledTasks.class);

	@Autowired
	private EvmeRoService evmeRoService;
	@Autowired
	private ConfigApi configApi;
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private AppPropertiesUtil appPropertiesUtil;
	@Autowired
	private Util util;
	@Autowired
	private MessagingService messagingService;
	@Autowired
	private StrategyRunnerHelper runnerHelper;

	private static List<Integer> failedToDelete = new ArrayList<>();
	private static boolean cleanupIsDone = false;

	/**
	 * A fixedDelay of Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice this fires
	 * once, 15 seconds after startup.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = Integer.MAX_VALUE)
	public void openBrowserSchedule() {
		openBrowser();
	}

	/**
	 * Every 5 minutes, prunes the two data folders by age; skipped while the initial setup is
	 * still running.
	 */
	@Scheduled(initialDelay = 300000, fixedDelay = 300000)
	public void filecleanup() {
		if (StaticUtil.isInitialSetup()) { return; }
		try {
			cleanupDirectories(new File("data/unaccounted"));
			cleanupDirectories(new File("data/ordersettings"));
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * Polling path for exchanges that are not websocket based; it runs every 3 seconds and is
	 * mutually exclusive with fetchWebSocketData through the isWebsocketExchange check.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 3000)
	public void fetchApiData() {
		if (EvmeRoService.isBanned()) {
			return;
		}
		if (StaticUtil.isInitialSetup()) {
			return;
		}
		//if on a socket exchange we should stop
		if (EvmeRoService.isWebsocketExchange()) {
			return;
		}
		// Ticker and 24h volume go first so that the cache, bracket and private-data steps that
		// follow run after a fresh public poll.
		try {
			updateTicker();
			update24hVolume();
			evmeRoService.staleCache();
			repositoryService.removeExpiredCache();
			evmeRoService.refreshLeverageBracket();
			evmeRoService.getPrivateDataScheduled();
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * Same fetch sequence as fetchApiData but every 500 ms, and only when the exchange is
	 * websocket based.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 500)
	public void fetchWebSocketData() {
		if (EvmeRoService.isBanned()) {
			return;
		}
		if (StaticUtil.isInitialSetup()) {
			return;
		}

		//if on an api exchange we should stop
		if (! EvmeRoService.isWebsocketExchange()) {
			return;
		}

		try {
			updateTicker();
			update24hVolume();
			evmeRoService.staleCache();
			repositoryService.removeExpiredCache();
			evmeRoService.refreshLeverageBracket();
			evmeRoService.getPrivateDataScheduled();
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * Prunes buy and sell history older than the configured number of days; a value of 0 turns
	 * pruning off.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 60000)
	public void deleteTradeHistory() {
		try {
			if (StaticUtil.isInitialSetup()) { return; }
			int daysAgo = appPropertiesUtil.getTradingLogHistory();
			if (daysAgo == 0) { return; }
			int offset = 0;
			LocalDate daysAgoDate = Util.getDateTime().minusDays(daysAgo).toLocalDate();

			// The database filter compares epoch milliseconds. With daysAgo 30 it matches rows
			// dated before now minus 30 days, and the stream filter then keeps only rows whose
			// calendar date is strictly before that day.
			String filter = "sold_date < " + Util.getDateTime().minusDays(daysAgo).toEpochSecond(ZoneOffset.UTC) * 1000;
			Set<Integer> positionHistoryEntitiesToDelete = new HashSet<>();
			Set<PositionHistoryEntity> tmpList;
			// Pages through results 100 at a time; a page with fewer than 100 rows ends the loop,
			// so an empty first page runs only once.
			do {
				tmpList = repositoryService.getLimitedPositionsByHistoryTypeFiltered(PositionHistoryType.SELL_HISTORY, filter, 100, offset);
				positionHistoryEntitiesToDelete.addAll(tmpList.stream().filter(e -> e.getSoldDate().toLocalDate().isBefore(daysAgoDate)).map(PositionHistoryEntity::getId).collect(Collectors.toList()));
				offset += 100;
			} while (tmpList.size() >=100);

			// The offset is reset because the buy-history scan pages through its own result set.
			// IDs from both scans are collected into one Set, so duplicates are deleted once.
			offset = 0;
			filter = "last_bought_date < " + Util.getDateTime().minusDays(daysAgo).toEpochSecond(ZoneOffset.UTC) * 1000;
			do {
				tmpList = repositoryService.getLimitedPositionsByHistoryTypeFiltered(PositionHistoryType.BUY_HISTORY, filter, 100, offset);
				positionHistoryEntitiesToDelete.addAll(tmpList.stream().filter(e -> e.getLastBoughtDate().toLocalDate().isBefore(daysAgoDate)).map(PositionHistoryEntity::getId).collect(Collectors.toList()));

				offset += 100;
			} while (tmpList.size() >= 100);
			if (positionHistoryEntitiesToDelete.size() > 0) {
				repositoryService.deletePositionHistory(new ArrayList<>(positionHistoryEntitiesToDelete));
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Every 2 seconds, works through the queue of history IDs in StaticUtil.recordsToDelete.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 2000)
	public void deleteTradeHistoryRecord() {
		boolean somethingChanged = false;
		// Iterating over a copy lets entries be removed from the shared queue inside the loop
		// without disturbing the iteration.
		for (int id : new ArrayList<>(StaticUtil.recordsToDelete)) {
			PositionHistoryType historyType = repositoryService.getPositionHistoryTypeById(id);
			// A null type means no such record exists, so the ID needs no more work and still
			// counts as a change.
			if (historyType == null) {
				somethingChanged = true;
				StaticUtil.recordsToDelete.remove(id);
			} else if (historyType.equals(PositionHistoryType.SELL_HISTORY) || historyType.equals(PositionHistoryType.BUY_HISTORY) || historyType.equals(PositionHistoryType.FUNDING_FEE)) {
				try {
					repositoryService.deletePositionHistory(Collections.singletonList(id));
				}catch(CannotAcquireLockException e) {
					log.info("Position history record {} is locked, will retry delete",id);
					continue;
				}
				// The ID leaves the queue only once the row is confirmed gone. Records of any
				// other history type are left in the queue untouched.
				if (!repositoryService.positionHistoryExists(id)) {
					somethingChanged = true;
					StaticUtil.recordsToDelete.remove(id);
				}
			}
		}
		// rebuildIndex is raised only when at least one record was removed in this run.
		if (somethingChanged) {
			StaticUtil.rebuildIndex = true;
		}
	}

	/**
	 * Failures are handled here so that a ticker error does not stop the volume, cache and
	 * private-data steps that follow in the fetch jobs.
	 */
	private void updateTicker() {
		try {
			evmeRoService.getTickerScheduled();
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * The "ALL" argument is passed through to the service unchanged; errors are contained here in
	 * the same way as in updateTicker.
	 */
	private void update24hVolume() {
		try {
			evmeRoService.get24hVolumeScheduled("ALL");
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * Public configs refresh every 10 minutes and personal configs every 5, both starting a minute
	 * after boot and skipped while trading is blocked.
	 */
	@Scheduled(initialDelay = 60000, fixedDelay = 600000)
	public void refreshPublicConfigs() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		configApi.refreshPublicConfigs();
	}

	@Scheduled(initialDelay = 60000, fixedDelay = 300000)
	public void refreshMyConfigs() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		configApi.refreshMyConfigs();
	}

	/**
	 * Every minute, reads server flags: maintenance is applied on every ping, while update and
	 * alert notices go out as notifications and messages only early in uptime.
	 */
	@Scheduled(initialDelay = 10000, fixedDelay = 60000)
	public void pingServer() {
		JsonObject jsonObject = configApi.pingServer();
		if (jsonObject.has("maintenance")) {
			boolean maintenance = jsonObject.get("maintenance").getAsBoolean();
			ApiUtil.setMaintenanceMode(maintenance);
		}

		if (jsonObject.has("updateRequired")) {
			// The notice is sent only during the first 15 minutes of uptime.
			// LogUtil.cachedLog is called with 60*12, which limits repeats of the same message to
			// one per 720-minute window.
			boolean upOver15Minutes = evmeRoService.getUpTime().plusMinutes(15).isBefore(Util.getDateTime());
			String message = "Your bot is out of date. You need to update ASAP";
			if (!upOver15Minutes && LogUtil.cachedLog("updateRequired", message, 60*12, log)) {
				EvmeRoService.addNotification(message);
				messagingService.sendMessage(MessagingPlatform.ALL, message, true);
			}
		}

		// The alert text comes from the server response and is also the cached-log message, under
		// the same 15-minute and 720-minute gating as the update notice.
		if (jsonObject.has("alert")) {
			boolean upOver15Minutes = evmeRoService.getUpTime().plusMinutes(15).isBefore(Util.getDateTime());
			String message = jsonObject.get("alert").getAsString();
			if (!upOver15Minutes && LogUtil.cachedLog("alert", message, 60*12, log)) {
				EvmeRoService.addNotification(message);
				messagingService.sendMessage(MessagingPlatform.ALL, message, true);
			}
		}
	}

	/**
	 * Does nothing unless auto-open is on, no manager token is set and the version string is not
	 * "0.0.0"; on systems other than Windows or macOS it also does nothing.
	 */
	private void openBrowser() {
		int port = StaticUtil.port;
		boolean sslEnabled = appPropertiesUtil.isSslEnabled();

		if (! appPropertiesUtil.isAutoOpenBrowser()) {
			return;
		}

		if (StringUtils.isNotBlank(StaticUtil.managerToken)) {
			return;
		}

		if (Util.getVersion().equalsIgnoreCase("0.0.0")) {
			return;
		}

		String OS = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		if(OS.contains("win") || OS.contains("mac")) {
			String scheme = "http";
			if (sslEnabled) {
				scheme = "https";
			}
			String url = String.format(Locale.US,"%s://localhost:%s", scheme, port) + util.redirectUrl("/");
			try {
				Runtime rt;
				if(OS.contains("win")) {
					rt = Runtime.getRuntime();
					rt.exec( "rundll32 url.dll,FileProtocolHandler " + url);
				} else if (OS.contains("mac")) {
					rt = Runtime.getRuntime();
					rt.exec( "open " + url);
				}
			} catch (Exception e) {
				//just don't do anything if this fails
			}
		}
	}

	/**
	 * listFiles returns null for a missing path or a non-directory, in which case nothing happens.
	 * Only direct entries of the folder are checked.
	 */
	private void cleanupDirectories(File dir) throws IOException {
		File[] listFiles = dir.listFiles();
		if (listFiles != null) {
			List<File> files = Arrays.asList(listFiles);
			// When a folder holds more than 2000 files, retention drops from 7 days to 1 day.
			int daysToKeep = files.size() > 2000 ? 1 : 7;
			for (File file : files) {
				// An IOException while reading a file's timestamp ends this folder's pass and
				// propagates to filecleanup, which handles it.
				FileTime fileTime = Files.getLastModifiedTime(Paths.get(file.toURI()));
				LocalDateTime fileDate = LocalDateTime.ofInstant(fileTime.toInstant(), ZoneId.of("UTC"));
				LocalDateTime cutoff = Util.getDateTime().minusDays(daysToKeep);

				//skip files newer than the retention period, otherwise try to delete and log it if that fails
				if (fileDate.isAfter(cutoff) || file.delete()) {
					continue;
				}
				log.trace("cleanup could not delete file: {}", file.toURI());
			}
		}
	}

	/**
	 * Every 5 seconds while a global liquidation is flagged, a zero test-mode balance is saved for
	 * the active market. Nothing is written once the balance already reads 0, so repeated runs
	 * stay idle.
	 */
	@Scheduled(initialDelay = 100, fixedDelay = 5000)
	public void resetBalanceLiquidated() {
		if (EvmeRoService.isTradingBlocked()) { return; }

		if (StaticUtil.globalLiquidation) {
			if (evmeRoService.getBalanceForActiveMarket() != 0d) {
				// reset the active market balance to zero after a global liquidation
				repositoryService.saveTestModeBalance(new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), new CompleteBalance("", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null)));
			}
		}
	}


	// only active during the initial setup. if setup is not progressed within 2 hours the process exits.
	@Scheduled(initialDelay = 15000, fixedDelay = 60000)
	public void stopOnIdle() {
		if (!StaticUtil.isInitialSetup()) { return; }

		if (StaticUtil.idleTimer == null) {
			StaticUtil.idleTimer = Util.getDateTime();
		}
		if (StaticUtil.idleTimer.plusHours(2).isBefore(Util.getDateTime())) {
			log.info("Shutting down idle system");
			System.exit(0);
		}
	}

	/**
	 * Every 165 seconds, turns exchange-reported liquidations into SELL_HISTORY rows so they
	 * appear in the bot's history; it does not run in test mode.
	 */
	@Scheduled(initialDelay = 90, fixedDelay = 165, timeUnit = TimeUnit.SECONDS)
	public void registerLiquidations() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		if (EvmeRoService.isTestMode()) { return; }
		int liqHours = 6;
		// NumberUtils.toInt returns 0 for a missing or non-numeric property, so the window stays
		// at 6 hours unless a positive override is set.
		int tmpHours = NumberUtils.toInt(Util.getStrategyProperty(TradingFile.HOTCONFIG, "ALL_LIQ_hours"));
		if (tmpHours > 0) {
			log.info("Temporary Liq timeframe is set to {} hours", tmpHours);
			liqHours = tmpHours;
		}

		// Takes the 50 most recent sell-history rows matching "LIQUIDATION" (page 1) and keeps the
		// sold order numbers of those whose sell strategy really is a liquidation, so those
		// already recorded can be excluded cheaply.
		try {
			List<Integer> searchResultIDs = repositoryService.getAllPositionHistorySearchResults(PositionHistoryType.SELL_HISTORY,
					EvmeRoService.getActiveMarket(),
					"LIQUIDATION",
					PositionSortType.SOLDDATE,
					PositionSortDirection.DESCENDING,
					50,
					1);
			List<String> positionHistoryLiquidatedPositions = repositoryService.getAllPositionHistoriesByIds(searchResultIDs).stream().filter(e -> e.getSellStrategies().stream().anyMatch(f -> StringUtils.containsIgnoreCase(f.getName(), "LIQUIDATION"))).map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());

			Map<String, List<TradeHistory>> recentLiquidations = evmeRoService.getLiquidations("ALL");

			for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
				if (!EvmeRoService.getActiveMarket().equals(Util.getBaseCurrency(currencyPair))) { continue; }
				// On a short position a liquidation is a forced buy, otherwise a forced sell, so
				// only that side is considered. Pairs outside the active market are skipped.
				String liquidationType = EvmeRoService.isShorting() ? "buy" : "sell";
				List<TradeHistory> liquidations = recentLiquidations.getOrDefault(currencyPair, Collections.emptyList()).stream()
						.filter(e -> !positionHistoryLiquidatedPositions.contains(e.getOrderNumber()))
						.filter(e -> e.getType().equals(liquidationType)).collect(Collectors.toList());
				if (liquidations.size() == 0) { continue; }
				// Buy history is sorted newest first. A pair with no buy history cannot be matched
				// to a position, so its liquidations are skipped.
				List<PositionHistoryEntity> lasthistoryData = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY, currencyPair).stream()
						.sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder()))
						.collect(Collectors.toList());
				if (lasthistoryData.size() == 0) { continue; }
				for (TradeHistory liquidation : liquidations) {
					//should be within liquidation checks timeframe
					if (liquidation.getDate().isBefore(Util.getDateTime().minusHours(liqHours))) {continue;}

					//should not reside in positionHistory
					PositionHistoryEntity alreadySavedHistory = repositoryService.getPositionBySoldOrderNumber(liquidation.getOrderNumber());
					if (alreadySavedHistory != null) {continue;}

					//should have a lastBuy-Position before timestamp of Liquidation entry
					PositionHistoryEntity lasthistory = lasthistoryData.stream().filter(e -> liquidation.getDate().isAfter(e.getLastBoughtDate())).max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
					if (lasthistory == null) {continue;}

					log.info("Liquidation last buy history item {} ({})- avgPrice: {} -- Crossed: {} -- leverage: {}", lasthistory.getCurrencyPair(), lasthistory.getLastBuyOrderNumber(), lasthistory.getAvgPrice(), lasthistory.isCrossMargin(), lasthistory.getLeverage());
					double avgPrice = lasthistory.getAvgPrice();
					boolean crossed = lasthistory.isCrossMargin();
					BigDecimal leverage = lasthistory.getLeverage();

					double soldPrice = liquidation.getLiqPrice().doubleValue();
					double amount = liquidation.getAmount().doubleValue();

					// Cost is avgPrice times amount: an average of 2.0 with amount 50 gives 100.
					// Fee and leverage for the profit calculation are then taken from this
					// calculator.
					AverageCalculator averageCalculator = AverageCalculator.generate(avgPrice, amount, (avgPrice*amount), crossed, leverage);

					PositionHistoryEntity liquidatedPosition = new PositionHistoryEntity();
					liquidatedPosition.setHistoryType(PositionHistoryType.SELL_HISTORY);
					liquidatedPosition.setSoldAmount(liquidation.getAmount().doubleValue());
					liquidatedPosition.setSoldDate(liquidation.getDate());
					liquidatedPosition.setCurrencyPair(currencyPair);
					liquidatedPosition.setProfit(StrategyRunnerHelper.calculateProfit(avgPrice, soldPrice, averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue()));
					liquidatedPosition.setOrderbookProfit(0);
					liquidatedPosition.getSellStrategies().add(new StrategyDataEntity(StrategyType.SELL, "LIQUIDATION"));
					liquidatedPosition.setCurrentPrice(soldPrice);
					liquidatedPosition.setAverageCalculator(averageCalculator);
					liquidatedPosition.setSoldOrderNumber(liquidation.getOrderNumber());
					liquidatedPosition.setOldBalance(0);
					liquidatedPosition.setShorting(EvmeRoService.isShorting());
					liquidatedPosition.setTCV(0);
					repositoryService.savePositionHistory("registerLiquidations", PositionHistoryType.SELL_HISTORY, liquidatedPosition);

					String message = currencyPair + " Liquidation recorded";
					// The notification is raised at most once per pair in each 5-minute cached-log
					// window, but the history row is saved every time.
					if (LogUtil.cachedLog("LIQUIDATION"+currencyPair, message, 5, log)) {
						EvmeRoService.addNotification(message);
					}
				}
			}
		} catch (Exception e) {
			log.error("Error registering liquidation", e);
		}
	}

	/**
	 * Every 130 seconds on live leverage exchanges, records funding-fee income as FUNDING_FEE
	 * history rows.
	 */
	@Scheduled(initialDelay = 350000, fixedDelay = 130000)
	public void registerFundingFee() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		if (!EvmeRoService.isLeverageExchange()) { return; }
		if (EvmeRoService.isTestMode()) { return; }

		try {
			// Transaction IDs already stored are taken from the latest 400 funding-fee rows; fees
			// whose ID appears there are skipped.
			List<String> positionHistoryFundingPositions = repositoryService.getLimitedPositionsByHistoryType(PositionHistoryType.FUNDING_FEE, 400, 0).stream().map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());
			List<IncomeInfo> recentFundingFees = evmeRoService.getFundingFees();

			if (recentFundingFees == null) { return; }
			List<IncomeInfo> fundingFees = recentFundingFees.stream().filter(e -> !positionHistoryFundingPositions.contains(e.getTranId())).collect(Collectors.toList());
			if (fundingFees.size() == 0) { return; }

			// Open positions from the PAIRS, DCA and WATCH_MODE logs are merged into one set, so a
			// fee is recorded only for a pair the bot currently holds.
			Set<PositionEntity> openPositions = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
			openPositions.addAll(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));
			openPositions.addAll(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.WATCH_MODE));

			for (IncomeInfo fundingFee : fundingFees) {
				if (!EvmeRoService.getActiveMarket().equals(Util.getBaseCurrency(fundingFee.getSymbol()))) { continue; }
				// skip fees older than 24 hours
				if (fundingFee.getTime() < Util.getDateTime().minusHours(24).toEpochSecond(ZoneOffset.UTC)) { continue; }

				if (openPositions.stream().noneMatch(e -> e.getCurrencyPair().equalsIgnoreCase(fundingFee.getSymbol()))) { continue; }
				PositionEntity positionEntity = openPositions.stream().filter(e -> e.getCurrencyPair().equalsIgnoreCase(fundingFee.getSymbol())).findFirst().orElse(null);
				if (positionEntity == null) { continue; }
				if (positionEntity.getFirstBoughtDate() == null) { continue; }
				// A fee charged before the position's first buy belongs to an earlier position and
				// is skipped; positions without a first-buy date are skipped too.
				if (positionEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) > fundingFee.getTime()) { continue; }

				double amount = fundingFee.getIncome().doubleValue();
				// The income is passed as both amount and cost with zero price and leverage, so
				// the calculator carries the fee value, while profit stays 0 and sold amount is
				// fixed at 1.
				AverageCalculator averageCalculator = AverageCalculator.generate(0, amount, amount, false, BigDecimal.ZERO);

				PositionHistoryEntity fundingFeePosition = new PositionHistoryEntity();
				fundingFeePosition.setHistoryType(PositionHistoryType.FUNDING_FEE);
				fundingFeePosition.setSoldAmount(1d);
				fundingFeePosition.setSoldDate(LocalDateTime.ofEpochSecond(fundingFee.getTime(), 0, ZoneOffset.UTC));
				fundingFeePosition.setCurrencyPair(fundingFee.getSymbol());
				fundingFeePosition.setProfit(0);
				fundingFeePosition.setOrderbookProfit(0);
				fundingFeePosition.getSellStrategies().add(new StrategyDataEntity(StrategyType.SELL, "FUNDINGFEE"));
				fundingFeePosition.setCurrentPrice(0);
				fundingFeePosition.setAverageCalculator(averageCalculator);
				fundingFeePosition.setSoldOrderNumber(fundingFee.getTranId());
				fundingFeePosition.setOldBalance(0);
				fundingFeePosition.setShorting(EvmeRoService.isShorting());
				fundingFeePosition.setTCV(0);
				repositoryService.savePositionHistory("registerFundingFee", PositionHistoryType.FUNDING_FEE, fundingFeePosition);

				String message = fundingFee.getSymbol()+" Funding fee recorded";
				LogUtil.cachedLog("FUNDING"+fundingFee.getSymbol(), message, 5, log);
				// After each saved fee the loop pauses 5 seconds, so n new fees hold this run for
				// about 5n seconds before the 130-second delay starts.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.error("Funding fee sleep", e);
				}
			}
		} catch (Exception e) {
			log.error("Error recording funding fee", e);
		}
	}

	/**
	 * In test mode on leverage, non-forex exchanges, simulates funding fees at 00:05, 08:05 and
	 * 16:05 of the current day.
	 */
	@Scheduled(initialDelay = 15, fixedDelay = 20, timeUnit = TimeUnit.SECONDS)
	public void registerFundingFeeTest() {
		if (!EvmeRoService.isLeverageExchange()) { return; }
		if (!EvmeRoService.isTestMode()) { return; }
		if (EvmeRoService.isForexExchange()) { return; }
		LocalDateTime curTime = Util.getDateTime();
		LocalDateTime curTime1 = curTime.plusMinutes(1);
		LocalDateTime midNight = LocalDateTime.of(Util.getDateTime().getYear(), Util.getDateTime().getMonth(), Util.getDateTime().getDayOfMonth(), 0, 5);
		LocalDateTime eightam = LocalDateTime.of(Util.getDateTime().getYear(), Util.getDateTime().getMonth(), Util.getDateTime().getDayOfMonth(), 8, 5);
		LocalDateTime fourpm = LocalDateTime.of(Util.getDateTime().getYear(), Util.getDateTime().getMonth(), Util.getDateTime().getDayOfMonth(), 16, 5);

		LocalDateTime choseTime = null;
		// A mark is chosen when it falls strictly inside the minute after now. At 08:04:30 the
		// window reaches 08:05:30 and contains 08:05, so eightam is chosen. With runs every 20
		// seconds, up to three runs can fall in one window.
		if (curTime.isBefore(midNight) && curTime1.isAfter(midNight)) {
			choseTime = midNight;
		}
		if (curTime.isBefore(eightam) && curTime1.isAfter(eightam)) {
			choseTime = eightam;
		}
		if (curTime.isBefore(fourpm) && curTime1.isAfter(fourpm)) {
			choseTime = fourpm;
		}

		if (choseTime == null) { return; }

		try {
			List<String> positionHistoryFundingPositions = repositoryService.getLimitedPositionsByHistoryType(PositionHistoryType.FUNDING_FEE, 400, 0).stream().map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());
			// The transaction ID is the mark's epoch second. Once any row with that ID exists,
			// every later run in the same window returns here, so each mark is charged only once.
			if (positionHistoryFundingPositions.contains(String.valueOf(choseTime.toEpochSecond(ZoneOffset.UTC)))) { return; }

			Set<PositionEntity> openPositions = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
			openPositions.addAll(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));
			openPositions.addAll(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.WATCH_MODE));

			for (PositionEntity positionEntity : openPositions) {
				Ticker ticker = evmeRoService.getTickers().get(positionEntity.getCurrencyPair());
				if (ticker == null) { continue; }
				if (ticker.getFundingRate() == null) { continue; }
				if (ticker.getFundingRate().doubleValue() == 0) { continue; }
				// Positions first bought within 5 minutes before the mark or later are skipped,
				// which means they must be older than 00:00, 08:00 or 16:00 respectively.
				if (positionEntity.getFirstBoughtDate().isAfter(choseTime.minusMinutes(5))) { continue;}

				double fundingRate = ticker.getFundingRate().doubleValue();
				// Longs pay a positive rate and shorts receive it: a rate of 0.0001 on a position
				// valued at 1000 gives -0.1 for a long and +0.1 for a short.
				if (!EvmeRoService.isShorting()) { fundingRate *= -1; }

				double currentValue = EvmeRoService.calculateCostPrice(positionEntity.getCurrencyPair(), BigDecimal.valueOf(positionEntity.getTotalAmount()), BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.valueOf(positionEntity.getCurrentPrice()), BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue();

				IncomeInfo fundingFee = new IncomeInfo();
				fundingFee.setSymbol(positionEntity.getCurrencyPair());
				fundingFee.setTime(choseTime.toEpochSecond(ZoneOffset.UTC));
				fundingFee.setTranId(String.valueOf(choseTime.toEpochSecond(ZoneOffset.UTC)));
				fundingFee.setIncome(new BigDecimal(currentValue * fundingRate));

				double amount = fundingFee.getIncome().doubleValue();
				AverageCalculator averageCalculator = AverageCalculator.generate(0, amount, amount, false, BigDecimal.ZERO);

				PositionHistoryEntity fundingFeePosition = new PositionHistoryEntity();
				fundingFeePosition.setHistoryType(PositionHistoryType.FUNDING_FEE);
				fundingFeePosition.setSoldAmount(1d);
				fundingFeePosition.setSoldDate(LocalDateTime.ofEpochSecond(fundingFee.getTime(), 0, ZoneOffset.UTC));
				fundingFeePosition.setCurrencyPair(fundingFee.getSymbol());
				fundingFeePosition.setProfit(0);
				fundingFeePosition.setOrderbookProfit(0);
				fundingFeePosition.getSellStrategies().add(new StrategyDataEntity(StrategyType.SELL, "FUNDINGFEE"));
				fundingFeePosition.setCurrentPrice(0);
				fundingFeePosition.setAverageCalculator(averageCalculator);
				fundingFeePosition.setSoldOrderNumber(fundingFee.getTranId());
				fundingFeePosition.setOldBalance(0);
				fundingFeePosition.setShorting(EvmeRoService.isShorting());
				fundingFeePosition.setTCV(0);
				repositoryService.savePositionHistory("registerFundingFee", PositionHistoryType.FUNDING_FEE, fundingFeePosition);

				log.info(fundingFee.getSymbol()+" Funding fee recorded");
			}
		} catch (Exception e) {
			log.error("Error recording funding fee", e);
		}
	}

	/**
	 * Every minute, rewrites data/details as a properties file with the context path, port,
	 * process id, last update time, managed flag, site name, SSL flag and setup state. A write
	 * failure is only logged.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 60000)
	public void updateBotDetails() {
		ApplicationPid pid = new ApplicationPid();

		Properties properties = new Properties();
		properties.put("context", StaticUtil.contextPath);
		properties.put("port", ""+StaticUtil.port);
		properties.put("process", pid.toString());
		properties.put("lastUpdate", ""+Util.getDateTimeSeconds());
		properties.put("managed", ""+StringUtils.isNotBlank(StaticUtil.managerToken));
		properties.put("siteName", appPropertiesUtil.getSitename());
		properties.put("sslEnabled", String.valueOf(appPropertiesUtil.isSslEnabled()));
		properties.put("initialSetup", String.valueOf(StaticUtil.isInitialSetup()));

		try (OutputStream outputStream = new FileOutputStream("data/details")) {
			properties.store(outputStream, null);
		} catch (IOException e) {
			log.error(e);
		}
	}

	/**
	 * Every 30 seconds, stores the fiat value of one tether in StaticUtil.fiatExchangeRate, using
	 * the price URL from Strings; skipped during setup and on forex exchanges.
	 */
	@Scheduled(initialDelay = 5000, fixedDelay = 30000)
	public void updateExchangeRate() {
		if (StaticUtil.isInitialSetup()) { return; }
		if (EvmeRoService.isForexExchange()) { return; }
		try {
			String currency = appPropertiesUtil.getCurrency();
			if (StringUtils.isNotBlank(currency)) {
				String url = Strings.getCoinGeckoPriceUrl()+"ids=TETHER&vs_currencies="+appPropertiesUtil.getCurrency();
				String response = HTTPClientManager.getHttp(url, Collections.emptyList());
				JsonObject jsonObject = GsonHolder.gson().fromJson(response, JsonObject.class);
				// The response is keyed by lower-case names, so the configured currency is
				// lower-cased before the lookup.
				StaticUtil.fiatExchangeRate = jsonObject.get("tether").getAsJsonObject().get(currency.toLowerCase(Locale.ROOT)).getAsDouble();
			} else {
				// With no currency configured the rate is 1, so converted values stay unchanged.
				StaticUtil.fiatExchangeRate = 1d;
			}
		} catch (Exception e) {
			// Only errors whose message contains "connection reset" are logged; with any failure
			// the previously stored rate is kept.
			if(StringUtils.containsIgnoreCase(e.getMessage(), "connection reset")) {
				log.error("Error fetching exchangeRate {}", e.getMessage());
			}
		}
	}
}
