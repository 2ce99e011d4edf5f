package com.evmero.bot.schedules;

import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.TradingProcessorService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.ExceptionsUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Every task here waits 15 seconds after startup. With fixedDelay the next run is timed from the
 * end of the previous one, so a slow run never overlaps a later run of the same task.
 */
@Component
public class TradingScheduledTasks {

	private static final Logger log = LogManager.getLogger(TradingScheduledTasks.class);

	// Pairs whose balance the trade history could not explain (queued by AverageCalculator), and
	// how often their history was fetched again since the last reset.
	private static final Set<String> tradeHistoryToRetrieve = ConcurrentHashMap.newKeySet();
	private static final Map<String, Integer> tradeHistoryRetrieved = new ConcurrentHashMap<>();

	@Autowired
	private TradingProcessorService tradingProcessorService;
	@Autowired
	private EvmeRoService evmeRoService;
	@Autowired
	private ConfigApi configApi;
	@Autowired
	private RepositoryService repositoryService;

	private Future<Boolean> buyAndSell;

	/**
	 * processBuyAndSell runs async; a new run starts only when the previous one has finished, so
	 * an order is never settled twice at once.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 1000)
	public void processBuyAndSell() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		if (buyAndSell != null && !buyAndSell.isDone()) { return; }
		buyAndSell = tradingProcessorService.processBuyAndSell();
	}

	/**
	 * Fills the balance cache that the strategy runners read; nothing else calls the scheduled
	 * balance fetch (it returns the last balances while trading is blocked).
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 3000)
	public void refreshBalances() {
		try {
			evmeRoService.getCompleteBalancesScheduled(EvmeRoService.getActiveMarket());
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * Fetches new signals, then reports the signals used since the last run to the server.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 10000)
	public void updateSignals() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		try {
			configApi.updateSignals();

			// The list is copied before the clear, so the ids sent are exactly the ones read here.
			List<TradeSignalEntity> processed = new ArrayList<>(repositoryService.getProcessedSignals());
			if (!processed.isEmpty()) {
				// Clearing comes before the send. If processSignal throws, the ids read here are
				// not put back.
				repositoryService.clearProcessedSignals();
				// Ids are joined with commas and no spaces. For example, ids "7" and "9" give
				// "7,9".
				configApi.processSignal(processed.stream().map(TradeSignalEntity::getId).collect(Collectors.joining(",")));
			}
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	@Scheduled(initialDelay = 15000, fixedDelay = 30000)
	public void refreshLeveragePositions() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		try {
			evmeRoService.refreshLeveragePositions();
		} catch (Exception e) {
			ExceptionsUtil.handleGlobalExceptions(e);
		}
	}

	/**
	 * Fetches the history again for each queued pair and counts the retry. The counter is not
	 * reset by this fetch (resetCounter false); AverageCalculator queues the pair again while its
	 * balance stays unexplained.
	 */
	@Scheduled(initialDelay = 15000, fixedDelay = 5000)
	public void retrieveTradeHistory() {
		if (EvmeRoService.isTradingBlocked()) { return; }
		// The loop walks a snapshot and removes each pair before fetching it. A pair that is
		// queued again during its own fetch therefore stays queued for the next run.
		for (String currencyPair : new ArrayList<>(tradeHistoryToRetrieve)) {
			tradeHistoryToRetrieve.remove(currencyPair);
			try {
				evmeRoService.getTradeHistoryScheduled(currencyPair, false, false);
			} catch (Exception e) {
				ExceptionsUtil.handleGlobalExceptions(e);
			}
			// The retry is counted even when the fetch threw.
			tradeHistoryRetrieved.merge(currencyPair, 1, Integer::sum);
		}
	}

	/**
	 * Pairs that were never retried, or were reset since, report 0.
	 */
	public static int getTradeHistoryRetrievedAlready(String currencyPair) {
		return tradeHistoryRetrieved.getOrDefault(currencyPair, 0);
	}

	public static void resetTradeHistoryRetrieved(String currencyPair) {
		tradeHistoryRetrieved.remove(currencyPair);
	}

	/**
	 * This returns the live set, not a copy. Adding to it queues a pair for retrieveTradeHistory.
	 */
	public static Set<String> getTradeHistoryToRetrieve() {
		return tradeHistoryToRetrieve;
	}

	public static String crunchifyGenerateThreadDump() {
		StringBuilder dump = new StringBuilder();
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Stacks are cut at 100 frames. Threads that end between the two calls come back as null
		// and are skipped.
		for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 100)) {
			if (threadInfo == null) { continue; }
			dump.append('"').append(threadInfo.getThreadName()).append("\" ").append(threadInfo.getThreadState());
			for (StackTraceElement element : threadInfo.getStackTrace()) {
				dump.append("\n\tat ").append(element);
			}
			dump.append("\n\n");
		}
		return dump.toString();
	}
}
