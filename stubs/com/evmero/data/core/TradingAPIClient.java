// Stand-in for the absent com.evmero.data library: private calls on the one spot account of the in-process
// StandInExchange (see there for the settings and order rules); the same for every Exchanges constant. Any non-blank
// key and secret open that account. It has no futures, margin, deposits or funding: those calls report nothing or
// refuse. Leverage set per pair is only recorded on trades and open orders.
package com.evmero.data.core;

import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.dto.generic.AccountInformation;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CoinInformation;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.DepositAddress;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TradingAPIClient implements TradingDataAPIClient {
	private final String apiKey;
	private final String apiSecret;
	private StandInExchange exchange;

	public TradingAPIClient(Exchanges exchanges, String apiKey, String apiSecret, String passphrase, String account, boolean marginTrading,
			boolean useTestNet, boolean check) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		exchange = StandInExchange.get();
	}

	private StandInExchange account() {
		if (StringUtils.isBlank(apiKey) || StringUtils.isBlank(apiSecret)) {
			throw new IllegalStateException("API key and secret are required");
		}
		return exchange;
	}

	/** rate is ignored for MARKET; closePosition changes nothing on a spot account. */
	@Override
	public OrderResult buy(String currencyPair, BigDecimal rate, BigDecimal amount, boolean closePosition, PTOrderTypeOrTime orderTypeOrTime) {
		return account().place(currencyPair, true, rate, amount, orderTypeOrTime);
	}

	@Override
	public OrderResult sell(String currencyPair, BigDecimal rate, BigDecimal amount, boolean closePosition, PTOrderTypeOrTime orderTypeOrTime) {
		return account().place(currencyPair, false, rate, amount, orderTypeOrTime);
	}

	@Override
	public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
		return new CancelOrderResult(account().cancel(orderNumber));
	}

	@Override
	public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
		return account().order(orderNumber);
	}

	/** All trades of the pair (both sides), newest first. */
	@Override
	public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) {
		return account().trades(currencyPair, Integer.MAX_VALUE).getOrDefault(currencyPair, new ArrayList<>());
	}

	@Override
	public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) {
		return account().trades(currencyPair, limit);
	}

	@Override
	public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) {
		return account().openOrders(currencyPair);
	}

	@Override
	public Map<String, CompleteBalance> returnCompleteBalances() {
		return account().balances();
	}

	@Override
	public void forceBalanceUpdate() {
		account().match();
	}

	@Override
	public void refreshPrivateConnection() {
		exchange = StandInExchange.get();
	}

	/** No account-wide market or leverage: the bot's own settings apply. */
	@Override
	public AccountInformation getAccountInformation() {
		account();
		AccountInformation information = new AccountInformation();
		information.setAccountId("stand-in");
		information.setGlobalMarket("");
		information.setGlobalLeverage(BigDecimal.ONE);
		return information;
	}

	/** This exchange has no referral or fee programme to qualify for. */
	@Override
	public Boolean getUserQualifies() {
		return false;
	}

	@Override
	public List<CoinInformation> getCoinInformation() {
		List<CoinInformation> result = new ArrayList<>();
		for (String currency : account().currencies()) {
			CoinInformation coin = new CoinInformation();
			coin.setCoin(currency);
			coin.setName(currency);
			result.add(coin);
		}
		return result;
	}

	@Override
	public DepositAddress getDepositAddress(String coin, String network) {
		throw new UnsupportedOperationException("The stand-in exchange has no deposits");
	}

	@Override
	public String changeAccountTypeToNonUnified() {
		throw new UnsupportedOperationException("The stand-in exchange has a single account type");
	}

	@Override
	public boolean transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType) {
		account();
		return false;
	}

	@Override
	public List<IncomeInfo> getIncome(long start, long end, IncomeType incomeType) {
		account();
		return Collections.emptyList();
	}

	@Override
	public Map<String, BracketHolder> getLeverageBracket() {
		account();
		return Collections.emptyMap();
	}

	@Override
	public Map<String, List<TradeHistory>> refreshLeveragePosition() {
		account();
		return Collections.emptyMap();
	}

	@Override
	public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
		account();
		return Collections.emptyMap();
	}

	@Override
	public boolean updateLeverage(String currencyPair, LeverageMarginType marginType, BigDecimal leverage) {
		account().setLeverage(currencyPair, leverage);
		return true;
	}

	@Override
	public void updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType marginType) {
		throw new UnsupportedOperationException("The stand-in exchange has no isolated margin");
	}

	@Override
	public boolean getPositionSideDual() {
		return account().positionSideDual;
	}

	@Override
	public boolean updatePositionSideDual(boolean dual) {
		account().positionSideDual = dual;
		return true;
	}
}
