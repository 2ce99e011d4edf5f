package com.evmero.bot.services;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.BitmexUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.Ticker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvmeRoService {

	private static final Logger log = LogManager.getLogger(EvmeRoService.class);

	private LocalDateTime upTime = Util.getDateTime();

	private Map<String, CachedTradeHistoryEntity> lastTradeTradeHistoryMap = new ConcurrentHashMap<>();
	/**
	 * Static and concurrent, so pending manual trades are shared across instances and threads.
	 */
	private static Map<String, Long> manualTradesToProcess = new ConcurrentHashMap<>();

	@Autowired private RepositoryService repositoryService;
	@Autowired private AppPropertiesUtil appPropertiesUtil;

	private Boolean userQualifies = null;
	/**
	 * Volatile because bracket refresh may run on another thread than readers of the flag.
	 */
	private volatile boolean testModePrivateApiCredentialsInvalid;

	public static BigDecimal calculateAmount(String currencyPair, double initialCost, BigDecimal askPrice, BigDecimal leverage, Ticker ticker) {

		BigDecimal amount;
		// BitMEX USD pairs
		if (BitmexUtil.isBitmexUSDPair(currencyPair)) {
			switch (currencyPair) {
				case "XBTJPY/XBT":
					// Each BitMEX quanto/inverse pair converts price to its per-contract XBT
					// value; askPrice must be non-zero or divide throws.
					BigDecimal jpyxbtValue = BigDecimal.valueOf(100).divide(askPrice, Util.getMc());
					amount = BigDecimal.valueOf(initialCost / jpyxbtValue.doubleValue());
					break;
				case "XRPUSD/XBT":
					BigDecimal xrpXbtValue = askPrice.multiply(BigDecimal.valueOf(0.0002));
					amount = BigDecimal.valueOf(initialCost / xrpXbtValue.doubleValue());
					break;
				case "ETHUSD/XBT":
				case "BCHUSD/XBT":
					BigDecimal ethXbtValue = askPrice.multiply(BigDecimal.valueOf(0.000001));
					amount = BigDecimal.valueOf(initialCost / ethXbtValue.doubleValue());
					break;
				default:
					BigDecimal xbtValue = BigDecimal.ONE.divide(askPrice, Util.getMc());
					amount = BigDecimal.valueOf(initialCost / xbtValue.doubleValue());
					break;
			}
		}
		else if (getActiveExchange().equals(Exchanges.BYBIT)) { // inverse
			BigDecimal xbtValue = BigDecimal.ONE.divide(askPrice, Util.getMc());
			amount = BigDecimal.valueOf(initialCost / xbtValue.doubleValue());
		}
		else if (getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)) {
			BigDecimal multiplier;
			amount = BigDecimal.ZERO;
			if (ticker != null) {
				multiplier = ticker.getAmountMultiples();
				// Without a ticker the amount stays zero, so callers get zero rather than an
				// exception on this exchange.
				BigDecimal xbtValue = BigDecimal.ONE.divide(askPrice, Util.getMc()).multiply(multiplier);
				amount = BigDecimal.valueOf(initialCost / xbtValue.doubleValue());
			}
		}
		else if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) { // inverse
			BigDecimal multiplier;
			// Inverse coin contracts here use a contract value of 100 for BTC and 10 otherwise,
			// matching calculateCostPrice. Example: cost 0.01 at price 50000 for BTC gives
			// 0.01*500 = 5 contracts before leverage.
			if ("BTC".equals(Util.getBaseCurrency(currencyPair))) {
				multiplier = askPrice.divide(BigDecimal.valueOf(100), Util.getMc());
			}
			else {
				multiplier = askPrice.divide(BigDecimal.valueOf(10), Util.getMc());
			}
			amount = BigDecimal.valueOf(initialCost * multiplier.doubleValue());
		}
		else if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
			if (getActiveMarket().equalsIgnoreCase("USDTM")) { //USDTM
				amount = BigDecimal.valueOf(initialCost / askPrice.doubleValue());
			}
			else {
				// Dividing by 1 leaves the price unchanged; the inverse amount equals cost times
				// price.
				BigDecimal multiplier = askPrice.divide(BigDecimal.valueOf(1), Util.getMc());
				amount = BigDecimal.valueOf(initialCost * multiplier.doubleValue());
			}
		}
		else if (getActiveExchange().equals(Exchanges.OANDA)) {
			// OANDA requires a non-null ticker here; a null ticker throws. The amount is shifted
			// left by the ticker's amount precision after dividing by price, conversion factor and
			// minimum trade size.
			BigDecimal factorValue = askPrice.multiply(ticker.getPositiveUnitConversionFactor()).multiply(ticker.getMinTradeSize());
			// HALF_UP divide keeps the scale of initialCost's BigDecimal, so the result precision
			// follows that value before the point shift.
			amount = BigDecimal.valueOf(initialCost).divide(factorValue, RoundingMode.HALF_UP);
			amount = amount.movePointLeft(ticker.getAmountPrecision());
		}
		else {
			amount = BigDecimal.valueOf(initialCost / askPrice.doubleValue());
		}
		// Forex exchanges skip leverage because their amount already comes from ticker factors.
		if (leverage != null && leverage.doubleValue() > 0 && !isForexExchange()) {
			amount = amount.multiply(leverage, Util.getMc());
			if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
				// Coin-margined contract counts are whole numbers, so the leveraged amount is
				// truncated toward zero.
				amount = amount.setScale(0, RoundingMode.DOWN);
			}
		}
		// No ExchangeInfo is passed, so only ticker precision and multiples rounding apply.
		amount = roundAmount(amount, ticker, null, false);
		return amount;
	}

	public static BigDecimal calculateCostPrice(String currencyPair, BigDecimal amount, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal leverage, BigDecimal conversionFactor) {
		return calculateCostPrice(currencyPair, amount, entryPrice, exitPrice, leverage, isShorting(), conversionFactor);
	}

	public static BigDecimal calculateCostPrice(String currencyPair, BigDecimal amount, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal leverage, boolean shorting, BigDecimal conversionFactor) {
		return calculateCostPrice(currencyPair, amount, entryPrice, exitPrice, leverage, shorting, true, conversionFactor);
	}

	public static BigDecimal calculateCostPrice(String currencyPair, BigDecimal amount, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal leverage, boolean shorting, boolean addProfit, BigDecimal conversionFactor) {
		BigDecimal value = BigDecimal.ZERO;
		BigDecimal multiplier = BigDecimal.ONE;

		BigDecimal profit = BigDecimal.ZERO;

		// BitMEX USD pairs
		if (BitmexUtil.isBitmexUSDPair(currencyPair)) {
			switch (currencyPair) {
				case "XBTJPY/XBT":
					BigDecimal price = entryPrice;
					// A positive exitPrice marks an exit valuation; zero or negative falls back to
					// entryPrice.
					if (exitPrice.doubleValue() > 0) { // exit
						price = exitPrice;
					}
					value = BigDecimal.valueOf(100).divide(price, Util.getMc()).multiply(amount);
					break;
				case "XRPUSD/XBT":
					multiplier = BigDecimal.valueOf(0.0002);
					price = entryPrice;
					if (exitPrice.doubleValue() > 0) { // exit
						price = exitPrice;
					}
					value = amount.multiply(price).multiply(multiplier);
					break;
				case "ETHUSD/XBT":
				case "BCHUSD/XBT":
					multiplier = BigDecimal.valueOf(0.000001);
					price = entryPrice;
					if (exitPrice.doubleValue() > 0) { // exit
						price = exitPrice;
					}
					value = amount.multiply(price).multiply(multiplier);
					break;
				case "XBTUSD/XBT":
					multiplier = BigDecimal.ONE;
				// XBTUSD/XBT falls through into default with multiplier ONE; the other listed
				// pairs break before reaching here. Inverse margin is contracts divided by price,
				// e.g. 1000 contracts at 50000 gives 0.02.
				default:
					// Margin = No. Of Contracts * Contract Size / Exchange Rate
					if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
						value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
						if (exitPrice.doubleValue() > 0) { // exit
							BigDecimal entryMath = BigDecimal.ONE.divide(entryPrice, Util.getMc());
							BigDecimal exitMath = BigDecimal.ONE.divide(exitPrice, Util.getMc());
							// Inverse profit uses the difference of reciprocals: 1000 contracts
							// from 50000 to 40000 gives 1000*(1/50000-1/40000) = -0.005. Unlike
							// the other inverse branches, no sign flip for shorting is applied
							// here.
							profit = amount.multiply(multiplier).multiply(entryMath.subtract(exitMath));
						}
					}
					break;
			}
		}
		else if (getActiveExchange().equals(Exchanges.BINANCEFUTURES)
				|| getActiveExchange().equals(Exchanges.HUOBIFUTURES)
				|| getActiveExchange().equals(Exchanges.BLOFINFUTURES)
				|| getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)
				|| getActiveExchange().equals(Exchanges.HUOBIFUTURESISOLATED)
				|| getActiveExchange().equals(Exchanges.BYBITFUTURES)) {
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				value = amount.multiply(entryPrice);
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal exitValue = amount.multiply(exitPrice);
					profit = exitValue.subtract(value);
					if (shorting) {
						profit = value.subtract(exitValue);
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.OANDA)) {
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				value = amount.multiply(entryPrice);
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal exitValue = amount.multiply(exitPrice);
					profit = exitValue.subtract(value);
					if (shorting) {
						profit = value.subtract(exitValue);
					}
					// For OANDA the value returned on exit already includes profit, then is
					// converted by conversionFactor; on entry only the entry value is converted.
					value = value.add(profit);
				}
				value = value.multiply(conversionFactor);
			}
		}
		else if (getActiveExchange().equals(Exchanges.BYBIT)) { // inverse
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal entryMath = BigDecimal.ONE.divide(entryPrice, Util.getMc());
					BigDecimal exitMath = BigDecimal.ONE.divide(exitPrice, Util.getMc());
					profit = amount.multiply(entryMath.subtract(exitMath));
					if (shorting) {
						profit = profit.multiply(BigDecimal.valueOf(-1));
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) { // inverse
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				if ("BTC".equals(Util.getBaseCurrency(currencyPair))) {
					multiplier = BigDecimal.valueOf(100);
					value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
				}
				else {
					multiplier = BigDecimal.valueOf(10);
					value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
				}
				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal entryMath = multiplier.divide(entryPrice, Util.getMc());
					BigDecimal exitMath = multiplier.divide(exitPrice, Util.getMc());
					profit = amount.multiply(entryMath.subtract(exitMath));
					if (shorting) {
						profit = profit.multiply(BigDecimal.valueOf(-1));
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.KUCOINFUTURES)) {
			if (getActiveMarket().equalsIgnoreCase("USDTM")) { //USDTM
				if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
					value = amount.multiply(entryPrice);
					if (exitPrice.doubleValue() > 0) { // exit
						BigDecimal exitValue = amount.multiply(exitPrice);
						profit = exitValue.subtract(value);
						if (shorting) {
							profit = value.subtract(exitValue);
						}
					}
				}
			}
			else {
				if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
					multiplier = BigDecimal.valueOf(1);
					value = amount.multiply(multiplier).divide(entryPrice, Util.getMc());
					if (exitPrice.doubleValue() > 0) { // exit
						BigDecimal entryMath = multiplier.divide(entryPrice, Util.getMc());
						BigDecimal exitMath = multiplier.divide(exitPrice, Util.getMc());
						profit = amount.multiply(entryMath.subtract(exitMath));
						if (shorting) {
							profit = profit.multiply(BigDecimal.valueOf(-1));
						}
					}
				}
			}
		}
		else if (getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)) { // inverse
			// Multiplier defaults to one when the ticker is not yet cached, which inflates or
			// deflates value relative to calculateAmount, where a missing ticker yields zero.
			Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
			if (amount.doubleValue() > 0 && entryPrice.doubleValue() > 0) {
				multiplier = BigDecimal.ONE;
				if (ticker != null) {
					multiplier = ticker.getAmountMultiples();
				}
				value = amount.multiply(BigDecimal.ONE.divide(entryPrice, Util.getMc())).multiply(multiplier);

				if (exitPrice.doubleValue() > 0) { // exit
					BigDecimal entryMath = BigDecimal.ONE.divide(entryPrice, Util.getMc()).multiply(multiplier);
					BigDecimal exitMath = BigDecimal.ONE.divide(exitPrice, Util.getMc()).multiply(multiplier);
					profit = amount.multiply(entryMath.subtract(exitMath));
					if (shorting) {
						profit = profit.multiply(BigDecimal.valueOf(-1));
					}
				}
			}
		}
		else {
			BigDecimal price = entryPrice;
			if (exitPrice.doubleValue() > 0) { // exit
				price = exitPrice;
			}
			value = amount.multiply(price);
		}

		// Leverage divides the computed margin/value for every branch, including forex;
		// calculateAmount instead multiplies by leverage and skips forex exchanges. Example: value
		// 0.5 with leverage 10 becomes 0.05.
		if (leverage != null && leverage.doubleValue() > 0) {
			value = value.divide(leverage, Util.getMc());
		}

		// Profit is added only on leverage non-forex exchanges; the OANDA branch already folded
		// profit into value before conversion, so it is not added twice. Passing addProfit=false
		// returns margin only.
		if (isLeverageExchange() && !isForexExchange() && addProfit) {
			value = value.add(profit);
		}

		return value;
	}

	public void resetUserQualifies() {
		userQualifies = null;
	}

	private static TradingDataAPIClient defaultAPIClient;

	public void refreshLeverageBracket() {
		// Test mode without credentials, or after credentials were rejected once, skips bracket
		// loading entirely; the flag is never cleared here, so a restart is needed to retry.
		if (defaultAPIClient == null || (isTestMode() && (!hasPrivateApiCredentials() || testModePrivateApiCredentialsInvalid))) {
			return;
		}
		// Throttled by a named delayed action so brackets reload at most once per interval.
		if (LogUtil.delayedAction("refreshBrackets", 30)) {
			if (isTestMode()) {
				loadTestModeLeverageBrackets();
			}
			else {
				StaticUtil.bracketsMap = defaultAPIClient.getLeverageBracket();
			}
		}
	}

	private void loadTestModeLeverageBrackets() {
		try {
			StaticUtil.bracketsMap = defaultAPIClient.getLeverageBracket();
			log.info("Test mode is using configured API credentials to load leverage bracket data.");
		}
		catch (Exception e) {
			// On any failure the brackets map is replaced with an empty one so later lookups find
			// no stale data.
			StaticUtil.bracketsMap = new ConcurrentHashMap<>();
			if (isPrivateApiCredentialError(e)) {
				testModePrivateApiCredentialsInvalid = true;
				String message = "Test mode could not authenticate the configured exchange API credentials. Continuing without private exchange data; MAXLEV is unavailable until the credentials are corrected.";
				log.warn(message);
				addNotification(message);
			}
			else {
				log.warn("Test mode could not load private exchange leverage bracket data: {}", e.getMessage());
			}
		}
	}

	// Walks the cause chain looking for messages that point at rejected API credentials
	private boolean isPrivateApiCredentialError(Exception e) {
		Throwable cause = e;
		while (cause != null) {
			String message = StringUtils.defaultString(cause.getMessage()).toLowerCase(Locale.ROOT);
			// Matching is case-insensitive over every cause in the chain; any match counts as a
			// credential error, other failures only log.
			if (message.contains("p05")
					|| message.contains("api key")
					|| message.contains("api-key")
					|| message.contains("api secret")
					|| message.contains("unauthorized")
					|| message.contains("forbidden")
					|| message.contains("permission")) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	public boolean hasPrivateApiCredentials() {
		return StringUtils.isNotBlank(appPropertiesUtil.getApiKey())
				&& StringUtils.isNotBlank(appPropertiesUtil.getApiSecret());
	}

	public boolean hasInvalidTestModePrivateApiCredentials() {
		return isTestMode() && testModePrivateApiCredentialsInvalid;
	}

	public boolean getUserQualifies() {
		// Test mode always reports false and never contacts the exchange.
		if (isTestMode() || appPropertiesUtil.isTestMode()) {
			return false;
		}

		// The result is cached once non-null; resetUserQualifies clears it. With a blank API key
		// nothing is cached and false is returned.
		if (userQualifies == null && StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {
			String apiKey = appPropertiesUtil.getApiKey();
			String apiSecret = appPropertiesUtil.getApiSecret();
			// A blank passphrase falls back to a fixed default value.
			String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
			String account = appPropertiesUtil.getAccount();
			boolean marginTrading = appPropertiesUtil.isMarginTrading();
			boolean testNet = appPropertiesUtil.isTestNet();
			TradingAPIClient tradingAPIClient = new TradingAPIClient(Exchanges.getEnum(appPropertiesUtil.getExchange()), apiKey, apiSecret, passphrase, account, marginTrading, testNet, true);
			userQualifies = tradingAPIClient.getUserQualifies();
		}

		return userQualifies != null && userQualifies;
	}

	private static PriceDataAPIClient publicClient;

	public void subscribeTicker(String currencyPair) {
		// publicClient must be set before use; a null client throws.
		publicClient.subscribe(currencyPair, "ticker");
	}

	private String currentUID = null;

	/**
	 * Generated lazily once per instance; not synchronized, so concurrent first calls may produce
	 * different values.
	 */
	public String getUID() {
		if (currentUID == null) {
			currentUID = RandomStringUtils.randomAlphanumeric(50);
		}
		return currentUID;
	}

	/**
	 * Only one of the ExchangeInfo branches runs, chosen by sell; each then fixes the scale to the
	 * step size's scale.
	 */
	public static BigDecimal roundAmount(BigDecimal amount, Ticker ticker, ExchangeInfo exchangeInfo, boolean sell) {
		if (exchangeInfo != null && !sell) {
			amount = Util.roundQuantityBuy(amount, exchangeInfo.getSize());
			amount = amount.setScale(exchangeInfo.getSize().scale(), RoundingMode.HALF_DOWN);
		}
		if (exchangeInfo != null && sell) {
			amount = Util.roundQuantitySell(amount, exchangeInfo.getSize());
			amount = amount.setScale(exchangeInfo.getSize().scale(), RoundingMode.HALF_DOWN);
		}
        if (ticker != null) {
			double amountPrecision = ticker.getAmountPrecision();
			if (amountPrecision > 0 || getActiveExchange().equals(Exchanges.HUOBI) || getActiveExchange().equals(Exchanges.HUOBIUS) || getActiveExchange().equals(Exchanges.HUOBIFUTURES) || getActiveExchange().equals(Exchanges.HUOBIFUTURESISOLATED) || getActiveExchange().equals(Exchanges.HUOBIFUTURESCOIN)
					|| getActiveExchange().equals(Exchanges.BITMEX) || getActiveExchange().equals(Exchanges.BYBITSPOT) || getActiveExchange().equals(Exchanges.BYBIT) || getActiveExchange().equals(Exchanges.COINBASEPRO)
					|| getActiveExchange().equals(Exchanges.KUCOINFUTURES) || getActiveExchange().equals(Exchanges.BYBITFUTURES) || getActiveExchange().equals(Exchanges.BLOFINFUTURES) || getActiveExchange().equals(Exchanges.BLOFINFUTURESCOPY)
					|| getActiveExchange().equals(Exchanges.KRAKENSPOT) || getActiveExchange().equals(Exchanges.KRAKENFUTURES) || getActiveExchange().equals(Exchanges.KRAKENFUTURESCOIN)
					|| getActiveExchange().equals(Exchanges.OANDA)) {
				// Truncation toward zero so rounding never exceeds the available or requested
				// amount.
				amount = amount.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
            }
            BigDecimal amountMultiples = ticker.getAmountMultiples();
            if (amountMultiples.doubleValue() > 0 && !isContractsExchange()) {
                // Snaps down to a whole multiple of amountMultiples, skipped on contract
                // exchanges. Example: 1.37 with multiples 0.25 gives 1.25. The original scale is
                // then restored.
                amount = amount.divide(amountMultiples, RoundingMode.DOWN).multiply(amountMultiples).setScale(amount.scale(), RoundingMode.DOWN);
            }
        }
        return amount;
    }

	public LocalDateTime getUpTime() {
		return upTime;
	}

	public Map<String, CachedTradeHistoryEntity> getLastTradeTradeHistoryMap() {
		return lastTradeTradeHistoryMap;
	}

	public static Map<String, Long> getManualTradesToProcess() {
		return manualTradesToProcess;
	}

	private static boolean openOrdersInitialized = false;

	public static boolean isOpenOrdersInitialized() {
		return openOrdersInitialized;
	}

	public static void setOpenOrdersInitialized(boolean openOrdersInitialized) {
		EvmeRoService.openOrdersInitialized = openOrdersInitialized;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	private static Map<String, TradeSignalEntity> tradeSignals = new ConcurrentHashMap<>();

	public static Map<String, TradeSignalEntity> getTradeSignals() {
		return tradeSignals;
	}

}
