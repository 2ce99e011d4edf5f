// Stand-in for the absent com.evmero.data library: private (account) calls of an exchange (see TradingAPIClient).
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
import java.util.List;
import java.util.Map;

public interface TradingDataAPIClient {

	OrderResult buy(String currencyPair, BigDecimal rate, BigDecimal amount, boolean closePosition, PTOrderTypeOrTime orderTypeOrTime);

	OrderResult sell(String currencyPair, BigDecimal rate, BigDecimal amount, boolean closePosition, PTOrderTypeOrTime orderTypeOrTime);

	CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType);

	String changeAccountTypeToNonUnified();

	void forceBalanceUpdate();

	AccountInformation getAccountInformation();

	List<CoinInformation> getCoinInformation();

	DepositAddress getDepositAddress(String coin, String network);

	List<IncomeInfo> getIncome(long start, long end, IncomeType incomeType);

	Map<String, BracketHolder> getLeverageBracket();

	OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType);

	boolean getPositionSideDual();

	List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType);

	Boolean getUserQualifies();

	Map<String, List<TradeHistory>> refreshLeveragePosition();

	void refreshPrivateConnection();

	Map<String, CompleteBalance> returnCompleteBalances();

	Map<String, List<TradeHistory>> returnLiquidations(String currencyPair);

	Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair);

	Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit);

	boolean transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType);

	boolean updateLeverage(String currencyPair, LeverageMarginType marginType, BigDecimal leverage);

	void updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType marginType);

	boolean updatePositionSideDual(boolean dual);
}
