package com.evmero.bot.controllers;

import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.MissedTrade;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.schedules.TradingScheduledTasks;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Strings;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.OrderResultDataSource;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@Log4j2
@RestController
@RequestMapping("/action/*")
public class ActionController {

	/**
	 * Exchange-facing service used here for balances, tickers, open orders, trade history and for
	 * opening, closing and cancelling orders.
	 */
	@Autowired
	private EvmeRoService evmeRoService;

	/**
	 * Shared strategy helper that provides lock checks, the DCA state per pair, the strategy
	 * reader, work balances and pending-order creation.
	 */
	@Autowired
	private StrategyRunnerHelper runnerHelper;

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private Util util;

	@Autowired
	private PermissionsUtil permissionsUtil;

	@Autowired
	private AppPropertiesUtil appPropertiesUtil;

	@Autowired
	private ActionService actionService;

	/**
	 * Runs the actual open and close order calls, so the HTTP request returns before the exchange
	 * answers.
	 */
	@Autowired
	@Qualifier("manualOrderExecutor")
	private Executor manualOrderExecutor;

	/**
	 * Mapped to both /buy and /open, so one call path serves long and short accounts. The 204
	 * status only means the request was accepted, because the order itself is placed later on
	 * manualOrderExecutor. Rejections are sent as 304 with a message.
	 */
	@PostMapping({"/buy", "/open"})
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void doBuy(String currencyPair, Optional<PTOrderTypeOrTime> executionType, Optional<BigDecimal> portion, Optional<BigDecimal> cost, HttpServletResponse response, @SessionAttribute SessionType sessionType) throws IOException {
		// Rejects only an explicit MARKET execution type on exchanges without market-order
		// support; an absent type falls back to IOC later in buy.
		if (!evmeRoService.hasMarketOrderSupport() && executionType.isPresent() && executionType.get().equals(PTOrderTypeOrTime.MARKET)) {
			String message = String.format(Locale.US, "Manual buy %s - UNSUPPORTED EXECUTION TYPE", currencyPair);
			EvmeRoService.addNotification(message);
			log.info(message);
			response.sendError(304, message);
			return;
		}
		// The "-buyaction" suffix keeps the manual-buy lock separate from the plain pair lock used
		// by cancel, sell and pending.
		if (runnerHelper.isBlocked(currencyPair + "-buyaction")) {
			String message = String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair);

			log.info(message);
			response.sendError(304, message);
			return;
		}
		// The lock is registered before buy runs, and buy's executor task re-registers the same
		// key with 0 in a finally block once openPosition returns or throws.
		StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-buyaction", 15));
		// Missing portion and cost become zero, and negatives are made positive, so -25 is read as
		// 25. Zero for both means buy picks its own amount.
		buy(currencyPair, portion.orElse(BigDecimal.ZERO).abs(), cost.orElse(BigDecimal.ZERO).abs(), executionType, sessionType);
	}

	@PostMapping({"/sell", "/close"})
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void doSell(String currencyPair, Optional<BigDecimal> bidPrice, Optional<BigDecimal> portion, Optional<PTOrderTypeOrTime> executionType, HttpServletResponse response, @SessionAttribute SessionType sessionType) throws IOException {
		if (!evmeRoService.hasMarketOrderSupport() && executionType.isPresent() && executionType.get().equals(PTOrderTypeOrTime.MARKET)) {
			String message = String.format(Locale.US, "Manual sell/close %s - UNSUPPORTED EXECUTION TYPE", currencyPair);
			EvmeRoService.addNotification(message);
			log.info(message);
			response.sendError(304, message);
			return;
		}
		// Checks the buy lock as well, so a manual sell cannot start while a manual buy for the
		// same pair is still in progress.
		if (runnerHelper.isBlocked(currencyPair + "-buyaction") || runnerHelper.isBlocked(currencyPair + "-sellaction")) {
			String message = String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair);

			log.info(message);
			response.sendError(304, message);
			return;
		}
		StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-sellaction", 15));
		// A missing portion defaults to 100, which sell treats as the whole available balance.
		sell(currencyPair, bidPrice, portion.orElse(BigDecimal.valueOf(100)).abs(), executionType, sessionType);
	}

	@PostMapping("/pending")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void doPending(String currencyPair, BigDecimal avgPrice, BigDecimal targetPrice, Optional<BigDecimal> portion, @SessionAttribute SessionType sessionType) {
		// On a shorting account outside test mode the request is only logged, and no pending order
		// is made.
		if (EvmeRoService.isShorting() && !EvmeRoService.isTestMode()) {
			log.info("Not implemented");
		} else {
			pending(currencyPair, avgPrice, targetPrice, portion.orElse(BigDecimal.valueOf(100)), sessionType);
		}
	}

	@PostMapping("/cancel")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void cancel(String currencyPair, String orderNumber, HttpServletResponse response, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return;
		}
		Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
		// If there is no balance entry for the pair's balance currency, the request ends without
		// touching the exchange.
		CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
		if (balance == null) {
			return;
		}
		Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
		List<OpenOrder> openOrders = openOrdersMap.get(currencyPair);
		if (CollectionUtils.isEmpty(openOrders)) {
			return;
		}
		// Order numbers are compared without case, and the first match is used.
		OpenOrder openOrder = openOrders.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
		if (openOrder == null) {
			return;
		}
		// An order that opens a position is a BUY on long accounts and a SELL when shorting. Only
		// orders that do not open a position are recorded by setCancelledPendingHotConfig below.
		boolean openPositionPendingOrder = openOrder.getType().equalsIgnoreCase("BUY");
		if (EvmeRoService.isShorting()) {
			openPositionPendingOrder = openOrder.getType().equalsIgnoreCase("SELL");
		}
		BooleanState state = runnerHelper.getDCAEnabled(currencyPair);
		// An unknown DCA state stops the cancel before any cached strategy state is cleared.
		if (state.equals(BooleanState.UNKNOWN)) {
			EvmeRoService.addNotification(String.format(Locale.US, "Cancel order %s - DCA state unknown", orderNumber));
			log.info(String.format(Locale.US, "Cancel order %s - DCA state unknown", orderNumber));
			return;
		}
		// Locks the plain pair key with 10, which the sell and pending paths check through
		// isBlocked.
		StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 10));
		// Trailing, stoploss and take-profit state and stored runner data are cleared before the
		// cancel is sent, so they are gone even if the exchange refuses it.
		EvmeRoService.clearTrailingStoplossData(currencyPair);
		EvmeRoService.clearStoplossData(currencyPair);
		EvmeRoService.clearTakeProfitWaiting(currencyPair);
		EvmeRoService.clearTakeProfitSafetyData(currencyPair);
		EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingbuy");
		EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingprofit");
		runnerHelper.removeStoredData(currencyPair, false);
		// The side comes from the raw order type: "buy" in any case maps to BID, and every other
		// value maps to ASK.
		GenericOrderType orderType = openOrder.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;
		CancelOrderResult cancelOrderResult = evmeRoService.cancelOrder(currencyPair, orderNumber, true, orderType, true, true);
		if (cancelOrderResult.getSuccess() != 1) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {
			// Only for spot exchanges and only for orders that close a position, so a cancelled
			// buy on a long account adds no hot-config entry.
			if (!EvmeRoService.isLeverageExchange() && !openPositionPendingOrder) {
				runnerHelper.setCancelledPendingHotConfig(currencyPair, openOrder);
			}
			repositoryService.deletePendingPositionByCurrencyPairAndOrderNumber(currencyPair, orderNumber);
			// Filters the full pending history in memory by order number alone. Each row is then
			// deleted using its own stored exchange and pair.
			List<PendingOrderHistoryEntity> extendedPendingOrderResults = repositoryService.getAllPendingHistoryData().stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).collect(Collectors.toList());
			for (PendingOrderHistoryEntity pendingOrderHistoryEntity : extendedPendingOrderResults) {
				log.info("Deleting pending stored data {} - {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount(), pendingOrderHistoryEntity.getPositionHistoryEntity().getAvgPrice());
				repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
			}
		}
	}

	@GetMapping("/testHostName")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void testHostName() {
		// Writes the host name and MAC address to the log only, and returns nothing to the caller.
		log.info("HostName: {}", StaticUtil.gethostName());
		log.info("MAC: {}", StaticUtil.getMacAddress());
	}

	@PostMapping("/logSell")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void doLogSell(String currencyPair, double boughtPrice, double soldPrice, double soldAmount, Optional<Integer> boughtTimes, Optional<Double> leverage, Optional<LeverageMarginType> leverageMarginType, Optional<Long> date, Optional<String> orderNumber, @SessionAttribute SessionType sessionType, HttpServletResponse response) throws IOException {
		if (permissionsUtil.isAdmin(sessionType)) {
			if (StringUtils.isBlank(currencyPair) || boughtPrice == 0 || soldPrice == 0 || soldAmount == 0) {
				response.sendError(304, "All values are required");
				return;
			}
			if (!evmeRoService.getAllCurrencyPairs().contains(currencyPair)) {
				response.sendError(304, "Exchange does not have this pair");
				return;
			}

			actionService.doLogSell(currencyPair, 0, boughtPrice, soldPrice, soldAmount, boughtTimes.orElse(0), leverage, leverageMarginType, date, orderNumber);
		} else {
			log.info("Please log-in as an admin!");
		}
	}

	@PostMapping("/logBuy")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void doLogBuy(String currencyPair, double boughtPrice, double boughtAmount, String type, Optional<Integer> boughtTimes, Optional<Double> leverage, Optional<LeverageMarginType> leverageMarginType, Optional<Long> date, Optional<String> orderNumber, @SessionAttribute SessionType sessionType, HttpServletResponse response) throws IOException {
		if (permissionsUtil.isAdmin(sessionType)) {
			if (StringUtils.isBlank(currencyPair) || boughtPrice == 0 || boughtAmount == 0) {
				response.sendError(304, "All values are required");
				return;
			}
			if (!evmeRoService.getAllCurrencyPairs().contains(currencyPair)) {
				response.sendError(304, "Exchange does not have this pair");
				return;
			}

			actionService.doLogBuy(currencyPair, boughtPrice, boughtAmount, type, boughtTimes.orElse(0), leverage, leverageMarginType, date, orderNumber);
		} else {
			log.info("Please log-in as an admin!");
		}
	}

	@PostMapping("/deleteLogEntry")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void deleteLogentry(Integer id, @SessionAttribute SessionType sessionType) {
		if (permissionsUtil.isAdmin(sessionType)) {
			StaticUtil.recordsToDelete.add(id);
		} else {
			log.info("Please log-in as an admin!");
		}
	}

	@ResponseBody
	@GetMapping("/dumpThreads")
	public String getThreads(@SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return "You are not an Admin";
		}
		log.info(TradingScheduledTasks.crunchifyGenerateThreadDump());
		return TradingScheduledTasks.crunchifyGenerateThreadDump();
	}

	@ResponseBody
	@GetMapping("/position/getfbd")
	public String getFBD(String orderNumber, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return "You are not an Admin";
		}
		PositionHistoryEntity positionHistoryEntity = repositoryService.getPositionByBuyOrderNumber(orderNumber);
		JsonObject object = new JsonObject();
		object.addProperty("Pair", positionHistoryEntity.getCurrencyPair());
		object.addProperty("orderNumber", positionHistoryEntity.getLastBuyOrderNumber());
		object.addProperty("FBD", positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
		return object.toString();
	}

	@PostMapping("/position/setfbd")
	public String setFBD(String currencyPair, long date, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return "You are not an Admin";
		}
		CaseLessProperties caseLessProperties = new CaseLessProperties();
		caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_fbd", Util.getCurrency(currencyPair)), String.valueOf(date));
		ApiUtil.setHotConfig(caseLessProperties);
		log.info("Set FBD Request received. {} -- {}", currencyPair, date);
		return "Done";
	}

	@PostMapping("/position/cleartradehistorydata")
	public String clearTHData(String currencyPair, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return "You are not an Admin";
		}
		repositoryService.deleteAllCachedTradehistoryForCurrencyPair(currencyPair);
		log.info("{} -- Cleared Th data", currencyPair);
		return "Done";
	}

	@PostMapping("/tempLiqSchedule")
	public String setTempLiqSchedule(int hours, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return "You are not an Admin";
		}
		CaseLessProperties caseLessProperties = new CaseLessProperties();
		caseLessProperties.put("ALL_LIQ_hours", String.valueOf(hours));
		caseLessProperties.size();
		ApiUtil.setHotConfig(caseLessProperties);
		log.info("Next Liq update will check for the last {} hours", hours);
		return "Done";
	}

	@ResponseBody
	@PostMapping("/missed/trades")
	public String publicRequestTrades(String currencyPair, @RequestParam(defaultValue = "30") int days, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			return "You are not an Admin";
		}
		// With days = 30 the window starts 29 days before Util.getDateTime(), so today counts as
		// the first day.
		LocalDateTime windowStart = Util.getDateTime().minusDays(days - 1);
		// Trades before the day window are not checked, as the stored entries are filtered to it
		long newestDate = windowStart.toEpochSecond(ZoneOffset.UTC);

		Set<PositionHistoryEntity> positionHistoryEntitiesSells = repositoryService.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.SELL_HISTORY, currencyPair, 500);
		positionHistoryEntitiesSells = positionHistoryEntitiesSells.stream().filter(e -> e.getSoldDate().isAfter(windowStart)).collect(Collectors.toSet());
		// Exactly 500 rows after filtering means the fetch limit was reached, so older sales may
		// be missing. The oldest stored sold date then becomes a lower bound, and otherwise the
		// bound is 0.
		long oldestSaleDate = (positionHistoryEntitiesSells.size() == 500) ? positionHistoryEntitiesSells.stream().min(Comparator.comparing(PositionHistoryEntity::getSoldDate)).map(e -> e.getSoldDate().toEpochSecond(ZoneOffset.UTC)).orElse(0L) : 0L;
		// Sell and buy order numbers share one list, so a trade is dropped if it matches either
		// kind of stored record.
		List<String> storedOrderNumbers = positionHistoryEntitiesSells.stream().map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());

		Set<PositionHistoryEntity> positionHistoryEntitiesBuys = repositoryService.getRecentPositionsByHistoryTypeNoCache(PositionHistoryType.BUY_HISTORY, currencyPair, 500);
		positionHistoryEntitiesBuys = positionHistoryEntitiesBuys.stream().filter(e -> e.getLastBoughtDate().isAfter(windowStart)).collect(Collectors.toSet());
		long oldestBuyDate = (positionHistoryEntitiesBuys.size() == 500) ? positionHistoryEntitiesBuys.stream().min(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).map(e -> e.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC)).orElse(0L) : 0L;
		storedOrderNumbers.addAll(positionHistoryEntitiesBuys.stream().map(PositionHistoryEntity::getLastBuyOrderNumber).collect(Collectors.toList()));

		// Only trades newer than the oldest stored entry are checked when the stored history was capped
		newestDate = Math.max(newestDate, Math.max(oldestSaleDate, oldestBuyDate));
		repositoryService.getLimitedPositionsByHistoryType(PositionHistoryType.SELL_HISTORY, 200, 0);

		List<TradeHistory> trades = evmeRoService.getTrades(currencyPair, GenericOrderType.BID);
		// The lambda below needs an effectively final copy of newestDate.
		long finalNewestDate = newestDate;
		trades = trades.stream()
				.filter(e -> e.getDate().toEpochSecond(ZoneOffset.UTC) > finalNewestDate)
				.filter(e -> !storedOrderNumbers.contains(e.getOrderNumber())).collect(Collectors.toList());
		List<MissedTrade> missedTradesList = new ArrayList<>();

		// The filtered trades are merged with the cached trade history, and only the entities
		// returned by the merge are turned into MissedTrade objects.
		List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService.mergeTradeHistory(currencyPair, trades);
		for (CachedTradeHistoryEntity tradeHistory : cachedTradeHistoryEntities) {
			MissedTrade missedTrade = new MissedTrade(tradeHistory);
			missedTradesList.add(missedTrade);
		}
		return GsonHolder.gson().toJson(missedTradesList);
	}

	@ResponseBody
	@PostMapping("/fix/eqtrade")
	public String fixEqTrade(Integer id, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			return "You are not an Admin";
		}
		PositionHistoryEntity historyEntity = repositoryService.getPositionHistoryById(id);
		if (StringUtils.isBlank(historyEntity.getEqOrder())) {
			return "This is not an EQ sale it seems";
		}
		Set<PositionHistoryEntity> saleSet = new HashSet<>();
		saleSet.add(historyEntity);
		actionService.fixRecentEQSales(saleSet, false);
		return "Done; Check if the position as added correctly and delete the old one";
	}

	@ResponseBody
	@PostMapping("/fix/eqtrade/recent")
	public String fixRecentEqTrades(boolean deleteExisting, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			return "You are not an Admin";
		}
		Set<PositionHistoryEntity> recentSales = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY);
		actionService.fixRecentEQSales(recentSales, deleteExisting);
		return "Done";
	}

	@ResponseBody
	@GetMapping("/latest/funding/records")
	public String latestFundingData() {
		// Returns funding-fee history rows as JSON, fetched with the arguments 50 and 0.
		return GsonHolder.gson().toJson(repositoryService.getLimitedPositionsByHistoryType(PositionHistoryType.FUNDING_FEE, 50, 0));
	}

	@ResponseBody
	@PostMapping("/funding/record/delete")
	public String deleteFundingData(int id, @SessionAttribute SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			return "You are not an Admin";
		}
		StaticUtil.recordsToDelete.add(id);
		return "delete request sent with id: " + id;
	}

	/**
	 * Works out amount and cost, checks the balance and dust limits, then opens the position on
	 * manualOrderExecutor. Every early return leaves the HTTP status at 204 and reports the reason
	 * only through a notification or the log.
	 */
	private void buy(String currencyPair, BigDecimal portion, BigDecimal buyCost, Optional<PTOrderTypeOrTime> orderTypeOrTime, SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return;
		}
		// A NORMAL reversal position still waiting for this pair blocks manual opens, so the two
		// cannot run at the same time.
		if (repositoryService.getAllReversalPositions().stream().anyMatch(e -> e.getType().equals(ReversalPositionType.NORMAL) && e.getCurrencyPair().equalsIgnoreCase(currencyPair))) {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - PENDING REVERSAL", currencyPair));
			log.info(String.format(Locale.US, "Manual buy/open %s - PENDING REVERSAL", currencyPair));
			return;
		}
		Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
		CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
		if (balance == null) {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Something is wrong", currencyPair));
			log.info(String.format(Locale.US, "Manual buy/open %s - Something is wrong", currencyPair));
			return;
		}
		PositionSide positionSide = balance.getPTPositionSide();
		PositionSide botPositionSide = EvmeRoService.isShorting() ? PositionSide.SHORT : PositionSide.LONG;
		// An UNKNOWN side on the balance is allowed. A known side that differs from the bot's side
		// is refused, for example a SHORT balance on a long-only bot.
		if (!positionSide.equals(PositionSide.UNKNOWN) && !botPositionSide.equals(positionSide)) {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - BLOCKED - %s POSITION ALREADY OPEN", currencyPair, positionSide.name()));
			log.info(String.format(Locale.US, "Manual buy/open %s - BLOCKED - %s POSITION ALREADY OPEN", currencyPair, positionSide.name()));
			return;
		}
		log.info("Manual buy/open {}", currencyPair);
		// Builds a new-position record tagged with a MANUAL buy strategy, used as is for a first
		// buy and only for its settings when DCA applies.
		NewPossiblePositionEntity buyMonitoringData = new NewPossiblePositionEntity();
		buyMonitoringData.getBuyStrategies().add(new StrategyDataEntity(StrategyType.BUY, "MANUAL"));
		buyMonitoringData.setCurrencyPair(currencyPair);
		buyMonitoringData.setType("Initial");

		Ticker ticker = evmeRoService.getTickers().get(currencyPair);
		BooleanState dcaState = runnerHelper.getDCAEnabled(currencyPair);
		// An unknown DCA state means the pair's position cannot be classified, so nothing is
		// bought.
		if (dcaState.equals(BooleanState.UNKNOWN)) {
			return;
		}

		// DCA-enabled pairs read their balance and settings from the DCA trading file, and all
		// others from PAIRS.
		TradingFile tradingFile = TradingFile.PAIRS;
		if (dcaState.equals(BooleanState.ENABLED)) {
			tradingFile = TradingFile.DCA;
			buyMonitoringData.setType("DCA");
		}

		BigDecimal ask = ticker.getLowestAsk();
		double workBalance = runnerHelper.getWorkBalance(tradingFile);
		double cost = runnerHelper.getStrategyReader().getInitialCost(currencyPair, workBalance, null);
		BigDecimal leverage = runnerHelper.getStrategyReader().getBuyLeverage(tradingFile, currencyPair, 0);

		// Default amount: the strategy's initial cost turned into an amount at the lowest ask. A
		// portion takes priority over a cost. With 200 available and portion 25, amount = 200 /
		// 100 × 25 = 50, and cost is then worked out back from that amount.
		BigDecimal amount = EvmeRoService.calculateAmount(currencyPair, cost, ask, leverage, ticker);
		if (portion.doubleValue() > 0) {
			amount = balance.getAvailable().divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
			cost = EvmeRoService.calculateCostPrice(currencyPair, amount, ask, BigDecimal.ZERO, leverage, ticker.getPositiveUnitConversionFactor()).doubleValue();
		} else if (buyCost.doubleValue() > 0) {
			amount = EvmeRoService.calculateAmount(currencyPair, buyCost.doubleValue(), ask, leverage, ticker);
			cost = buyCost.doubleValue();
		}
		PositionEntity dcaMonitoringData = null;
		int boughtTimes = 0;
		if (dcaState.equals(BooleanState.ENABLED)) {
			// Loads the stored DCA position for the pair. A blank pair on it means it could not be
			// read, so the buy stops.
			dcaMonitoringData = runnerHelper.getDCABackupMonitoringData(currencyPair, true);
			if (StringUtils.isBlank(dcaMonitoringData.getCurrencyPair())) {
				EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Problem getting DCA State", currencyPair));
				log.info(String.format(Locale.US, "Manual buy/open %s - Problem getting DCA State", currencyPair));
				return;
			}

			buyMonitoringData.setBoughtTimes(dcaMonitoringData.getBoughtTimes());
			buyMonitoringData.setCrossMargin(dcaMonitoringData.isCrossMargin());

			// This manual buy counts as the next DCA level: stored 2 becomes 3, and leverage is
			// read again for that level.
			boughtTimes = dcaMonitoringData.getBoughtTimes() + 1;
			leverage = runnerHelper.getStrategyReader().getBuyLeverage(tradingFile, currencyPair, boughtTimes);
			List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService.getTradeHistory(currencyPair);
			AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, cachedTradeHistoryEntities, balance, ticker, evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair), evmeRoService.getExchangeInfoNotional(currencyPair), runnerHelper.getStrategyReader(), appPropertiesUtil);

			// With no portion and no cost, the DCA amount is the current total position, or the
			// amount for the configured DCA cost if that is above 0, scaled by buyPercentage. For
			// example, a total of 10 with 50 % gives 5.
			if (portion.doubleValue() == 0 && buyCost.doubleValue() == 0) {
				double buyPercentage = runnerHelper.getStrategyReader().getBuyPercentage(currencyPair, boughtTimes);
				double dcaBuyCost = runnerHelper.getStrategyReader().getBuyCost(currencyPair, boughtTimes, workBalance, null);
				amount = averageCalculator.getTotalAmount();
				if (dcaBuyCost > 0) {
					amount = EvmeRoService.calculateAmount(currencyPair, dcaBuyCost, ticker.getLowestAsk(), averageCalculator.getLeverage(), ticker);
				}

				amount = amount.multiply(BigDecimal.valueOf(buyPercentage)).divide(BigDecimal.valueOf(100), Util.getMc());
			}
			// In test mode the leverage found from the position's history replaces the configured
			// one.
			if (EvmeRoService.isTestMode()) {
				leverage = averageCalculator.getLeverage();
			}

			// Cost is always recomputed from the final amount in the DCA branch, so the balance
			// check below uses that amount.
			cost = EvmeRoService.calculateCostPrice(currencyPair, amount, ask, BigDecimal.ZERO, leverage, ticker.getPositiveUnitConversionFactor()).doubleValue();
		}

		// Rejects an empty work balance or one below cost. For example, a work balance of 100 and
		// a cost of 120 is refused.
		if (workBalance == 0 || workBalance < cost) {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - INSUFFICIENT BALANCE", currencyPair));
			log.info(String.format(Locale.US, "Manual buy/open %s - INSUFFICIENT BALANCE", currencyPair));
			return;
		}

		// The dust test uses an amount recomputed from cost at the ask and the current leverage,
		// not the amount variable.
		if (runnerHelper.isBuyValueBelowDust(tradingFile, currencyPair, EvmeRoService.calculateAmount(currencyPair, cost, ask, leverage, ticker), ask, ticker, boughtTimes)) {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - %s", currencyPair, Strings.getBuyValueBelowDust()));
			log.info(String.format(Locale.US, "Manual buy/open %s - %s", currencyPair, Strings.getBuyValueBelowDust()));
			return;
		}

		buyMonitoringData.setCurrentPrice(ask.doubleValue());
		buyMonitoringData.setVolume(runnerHelper.getVolume(currencyPair));

		// Leverage is set on the new-position record only for DCA pairs; a first buy keeps
		// whatever the record holds by default.
		if (dcaState.equals(BooleanState.ENABLED)) {
			buyMonitoringData.setLeverage(leverage.doubleValue());
		}

		log.info(String.format(Locale.US, "Manual buy/open sent. currency: %s -- amount: %s -- price: %s -- portion: %s -- BT: %s", currencyPair, amount, ask, portion.toPlainString(), boughtTimes));
		// DCA pairs reopen through the stored PositionEntity, and first buys use the new record.
		// The final copies exist because the lambda needs effectively final variables.
		ILogBuyPosition finalBuyMonitoringData = dcaMonitoringData == null ? buyMonitoringData : dcaMonitoringData;
		PositionEntity finalDcaMonitoringData = dcaMonitoringData;
		BigDecimal finalAmount = amount;
		int finalBoughtTimes = boughtTimes;
		manualOrderExecutor.execute(() -> {
			OrderResult orderResult;
			try {
				// A missing execution type defaults to IOC.
				orderResult = evmeRoService.openPosition(finalBuyMonitoringData, currencyPair, ask, finalAmount, finalBoughtTimes, orderTypeOrTime.orElse(PTOrderTypeOrTime.IOC));
			} finally {
				// Releases the "-buyaction" key with 0 even when openPosition throws. If it
				// throws, the rest of the task does not run.
				StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-buyaction", 0));
			}

			// An order number of "0" means no order was placed, so no result data is stored.
			if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
				OrderResultData orderResultData = new OrderResultData(dcaState.equals(BooleanState.ENABLED) ? OrderResultDataSource.DCA : OrderResultDataSource.PAIRS);
				orderResultData.setBuyPositionEntity(finalDcaMonitoringData);
				orderResultData.setNewBuyPositionEntity(buyMonitoringData);
				orderResultData.setPrevBalance(balance.getAvailable().doubleValue());
				orderResultData.setBoughtTimes(finalBoughtTimes);

				// One entry per pair, so a newer manual order on the same pair replaces the stored
				// result data. The same data is also logged as JSON under the order number.
				StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
				Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
			}
		});
	}

	/**
	 * Closes all or part of the available balance at a price based on the bid, after slippage, or
	 * at a price given by the caller. Placement runs on manualOrderExecutor the same way buy does.
	 */
	private void sell(String currencyPair, Optional<BigDecimal> bidPrice, BigDecimal portion, Optional<PTOrderTypeOrTime> orderTypeOrTime, SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return;
		}
		// Checks the plain pair lock, which cancel sets, in addition to the action keys doSell has
		// already checked.
		if (runnerHelper.isBlocked(currencyPair)) {
			log.info("{} is currently blocked. Another process is taking action on the coin", currencyPair);
			return;
		}

		PositionEntity sellPositionEntity = new PositionEntity();
		sellPositionEntity.getSellStrategies().add(new StrategyDataEntity(StrategyType.SELL, "MANUAL"));

		Ticker ticker = evmeRoService.getTickers().get(currencyPair);

		BooleanState state = runnerHelper.getDCAEnabled(currencyPair);
		boolean tradingEnabled = runnerHelper.getStrategyReader().tradingEnabled(currencyPair);

		// An unknown DCA state stops the sell only when trading is enabled for the pair; otherwise
		// the pair is sold as a PAIRS position.
		if (tradingEnabled && state.equals(BooleanState.UNKNOWN)) {
			return;
		}

		String currency = EvmeRoService.getBalanceCurrency(currencyPair);
		Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
		CompleteBalance balance = completeBalanceResult.get(currency);

		// Nothing to sell when the balance entry is missing or its available amount is zero or
		// negative.
		if (balance == null || balance.getAvailable().doubleValue() <= 0) {
			return;
		}

		log.info("Manual sell/close {}", currencyPair);

		TradingFile tradingFile = TradingFile.PAIRS;
		PositionEntity dcaMonitoringData = null;
		int boughtTimes = 0;

		if (tradingEnabled && state.equals(BooleanState.ENABLED)) {
			tradingFile = TradingFile.DCA;
			dcaMonitoringData = runnerHelper.getDCABackupMonitoringData(currencyPair, true);
			boughtTimes = dcaMonitoringData.getBoughtTimes();
			// A null pair on the loaded DCA record means it could not be read. The request stops
			// and the admin is asked to retry.
			if (dcaMonitoringData.getCurrencyPair() == null) {
				EvmeRoService.addNotification(String.format(Locale.US, "Manual sell/close %s - Error retrieving DCA data. try again", currencyPair));
				log.info(String.format(Locale.US, "Manual sell/close %s - Error retrieving DCA data. try again", currencyPair));
				return;
			}
		}
		List<CachedTradeHistoryEntity> cachedTradeHistoryEntity = evmeRoService.getTradeHistory(currencyPair);
		AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, cachedTradeHistoryEntity, balance, ticker, evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair), evmeRoService.getExchangeInfoNotional(currencyPair), runnerHelper.getStrategyReader(), appPropertiesUtil);

		// Profit is measured from the calculated average price against the highest bid, including
		// fee and leverage.
		double profit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
		BigDecimal workingPrice = ticker.getHighestBid();
		double sellSlippage = runnerHelper.getStrategyReader().sellSlippage(tradingFile, currencyPair, 0, appPropertiesUtil);
		// Slippage applies only to a sell in profit. The lower of the two profits is kept, and the
		// price is taken from the slippage result.
		if (profit > 0 && sellSlippage > 0) {
			Pair<Double, Double> pair = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue(), EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), sellSlippage);
			profit = pair.getValue() > profit ? profit : pair.getValue();
			workingPrice = BigDecimal.valueOf(pair.getKey());
		}

		// A bid price given by the caller overrides both the bid and the slippage price, but the
		// profit stays as computed above.
		workingPrice = bidPrice.orElse(workingPrice);

		double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
		// Total current value is the active-market balance plus the value held outside it, and
		// both are taken before the sell for result tracking.
		double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();
		BigDecimal amountToSell = balance.getAvailable();

		// Only portions strictly between 0 and 100 scale the amount. For example, 8 available at
		// 25 % gives 2, and 0 or 100 or more sells all of it.
		if (portion.doubleValue() > 0 && portion.doubleValue() < 100) {
			portion = portion.min(BigDecimal.valueOf(100));
			amountToSell = amountToSell.divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
		}

		log.info(String.format(Locale.US, "Manual sell/close sent. currency: %s -- amount: %s -- price: %s -- portion: %s -- BT: %s", currencyPair, amountToSell, workingPrice, portion.toPlainString(), boughtTimes));
		// DCA positions reuse the stored record, updated with the manual sell strategy and the
		// pre-sell values, and their EQ fields are reset.
		if (tradingEnabled && state.equals(BooleanState.ENABLED)) {
			dcaMonitoringData.setCurrentPrice(workingPrice.doubleValue());
			dcaMonitoringData.setPercChange(evmeRoService.getPercChange(ticker).doubleValue());
			dcaMonitoringData.setProfit(profit);
			dcaMonitoringData.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
			dcaMonitoringData.setSellStrategies(sellPositionEntity.getSellStrategies());
			dcaMonitoringData.setTCV(tcvBeforeSell);
			dcaMonitoringData.setOldBalance(balanceBeforeSell);
			dcaMonitoringData.setEqOrder("");
			dcaMonitoringData.setEqLevel(0);
			dcaMonitoringData.setEqRecalculated(false);
			sellPositionEntity = dcaMonitoringData;
		} else {
			// Non-DCA sells fill the new PositionEntity that carries the MANUAL sell strategy.
			sellPositionEntity.setCurrencyPair(currencyPair);
			sellPositionEntity.setCurrentPrice(workingPrice.doubleValue());
			sellPositionEntity.setPercChange(evmeRoService.getPercChange(ticker).doubleValue());
			sellPositionEntity.setProfit(profit);
			sellPositionEntity.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);
			sellPositionEntity.setTCV(tcvBeforeSell);
			sellPositionEntity.setOldBalance(balanceBeforeSell);
		}

		PositionEntity finalSellPositionEntity = sellPositionEntity;
		BigDecimal finalWorkingPrice = workingPrice;
		BigDecimal finalAmountToSell = amountToSell;
		int finalBoughtTimes = boughtTimes;
		manualOrderExecutor.execute(() -> {
			OrderResult orderResult;
			try {
				// A missing execution type defaults to IOC, and the sell type is always NORMAL.
				orderResult = evmeRoService.closePosition(finalSellPositionEntity, averageCalculator.getAvgPrice(), finalWorkingPrice, finalAmountToSell, averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellType.NORMAL, orderTypeOrTime.orElse(PTOrderTypeOrTime.IOC), "");
			} finally {
				// Releases the "-sellaction" key with 0 whether or not closePosition throws.
				StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-sellaction", 0));
			}
			// Unlike buy, the sell also treats a blank order number as no order.
			if (StringUtils.isNotBlank(orderResult.getOrderNumber()) && !StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
				OrderResultData orderResultData = new OrderResultData(tradingEnabled && state.equals(BooleanState.ENABLED) ? OrderResultDataSource.DCA : OrderResultDataSource.PAIRS);
				orderResultData.setSellPositionEntity(finalSellPositionEntity);
				orderResultData.setTcv(tcvBeforeSell);
				orderResultData.setBalanceActiveMarket(balanceBeforeSell);
				orderResultData.setBoughtTimes(finalBoughtTimes);

				StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);
				Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
			}
		});
	}

	/**
	 * Creates a pending sell for all or part of the available balance at targetPrice on the
	 * request thread. A partial amount also stores its result data in
	 * StaticUtil.pendingOrderResultDataMap.
	 */
	private void pending(String currencyPair, BigDecimal avgPrice, BigDecimal targetPrice, BigDecimal portion, SessionType sessionType) {
		if (!permissionsUtil.isAdmin(sessionType)) {
			log.info("Please log-in as an admin!");
			return;
		}
		if (runnerHelper.isBlocked(currencyPair)) {
			EvmeRoService.addNotification(String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair));
			log.info(String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair));
			return;
		}
		// A partial pending order needs an average price above 0, but a full one (portion 100) is
		// allowed without it.
		if (avgPrice.doubleValue() <= 0 && portion.doubleValue() < 100) {
			EvmeRoService.addNotification(String.format(Locale.US, "%s does not have an avg price. Cannot sent portion to pending", currencyPair));
			log.info(String.format(Locale.US, "%s does not have an avg price. Cannot sent portion to pending", currencyPair));
			return;
		}

		log.info("Manual pending sell {}", currencyPair);

		Ticker ticker = evmeRoService.getTickers().get(currencyPair);
		BooleanState state = runnerHelper.getDCAEnabled(currencyPair);

		// An unknown DCA state stops the request silently, after the "Manual pending sell" log
		// line.
		if (state.equals(BooleanState.UNKNOWN)) {
			return;
		}

		TradingFile tradingFile = TradingFile.PAIRS;
		if (state.equals(BooleanState.ENABLED)) {
			tradingFile = TradingFile.DCA;
		}
		String currency = EvmeRoService.getBalanceCurrency(currencyPair);
		Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
		CompleteBalance balance = completeBalanceResult.get(currency);
		if (balance == null || balance.getAvailable().doubleValue() <= 0) {
			return;
		}
		BigDecimal amountForPending = balance.getAvailable();
		// Same scaling as sell: 25 % of 8 gives 2, and 100 keeps the full available amount.
		if (portion.doubleValue() > 0 && portion.doubleValue() < 100) {
			portion = portion.min(BigDecimal.valueOf(100));
			amountForPending = amountForPending.divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
		}
		// Both the target price and the amount are passed explicitly, and the helper's boolean
		// decides which notification is sent.
		if (runnerHelper.createPendingOrder(tradingFile, currencyPair, ticker, 0, Optional.of(targetPrice), Optional.of(amountForPending))) {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual pending order created for %s -- portion %s", currencyPair, portion));
			log.info(String.format(Locale.US, "Manual pending order created for %s", currencyPair));
			// Result data is stored only for partial pending orders, keeping the sold amount, the
			// balance before, and the average price the caller gave.
			if (portion.doubleValue() < 100) {
				OrderResultData orderResultData = new OrderResultData(OrderResultDataSource.PENDING);
				orderResultData.setSoldAmount(amountForPending.doubleValue());
				orderResultData.setPrevBalance(balance.getAvailable().doubleValue());
				orderResultData.setPendingAvgPrice(avgPrice);
				StaticUtil.pendingOrderResultDataMap.put(currencyPair, orderResultData);
			}
		} else {
			EvmeRoService.addNotification(String.format(Locale.US, "Manual pending order creation failed for %s -- portion %s", currencyPair, portion));
			log.info(String.format(Locale.US, "Manual pending order creation failed for %s", currencyPair));
		}
	}
}
