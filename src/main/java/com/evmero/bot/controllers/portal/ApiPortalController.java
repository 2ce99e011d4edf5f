/*
 * Serves the admin portal's JSON endpoints. These cover setup-status checks, password changes,
 * manual open, close, pending and cancel actions on a currency pair, manual trade log entries,
 * wallet and transfer queries, and a full data reset. Most handlers first read the session type
 * from the request and return early unless it is admin; the wallet endpoints instead check spot
 * wallet support. Manual open and close block a per-pair "-buyaction" or "-sellaction" key, size
 * the order from live balances, tickers and the strategy reader, then hand the exchange call to
 * manualOrderExecutor. That task releases the key and stores an OrderResultData under the pair.
 */
package com.evmero.bot.controllers.portal;

import com.google.gson.JsonArray;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PendingOrderHistoryEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Strings;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.BooleanState;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.OrderResultDataSource;
import com.evmero.bot.utils.constants.ReversalPositionType;
import com.evmero.bot.utils.constants.SellType;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped under /api/portal. As a RestController, the String values returned by its handlers are
 * written as response bodies rather than resolved as views.
 */
@RestController
@RequestMapping("/api/portal")
public class ApiPortalController {
    private static final Logger log = LogManager.getLogger(ApiPortalController.class);

    /**
     * Spring injects these collaborators. runnerHelper supplies strategy settings and per-pair
     * blocks, evmeRoService wraps exchange calls alongside its static bot state, and
     * repositoryService persists general data, positions and pending history.
     */
    @Autowired
    private Util util;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private ActionService actionService;

    @Autowired
    private PermissionsUtil permissionsUtil;

    /**
     * Runs manual order placement off the request thread, so /open and /close answer 204 before
     * the exchange call finishes. The task itself releases the action block once the call returns
     * or throws.
     */
    @Autowired
    @Qualifier("manualOrderExecutor")
    private Executor manualOrderExecutor;

    /**
     * Reports the first unfinished setup step as a 307 redirect. Steps are checked in a fixed
     * order, so an earlier one always wins: terms, license, API key or exchange, then config. For
     * example, with terms accepted and both doLicenseSetup and doConfigSetup set, the answer is
     * /setup/license. Non-admin sessions get a 304 error body before any step is checked.
     */
    @ResponseBody
    @RequestMapping(path = "/check/bot/setup", method = RequestMethod.POST)
    public String checkBotSetup(HttpServletResponse response, HttpServletRequest request) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return StaticUtil.buildErrorResponse(response, 304, "You are not allowed to do this check");
        }

        Integer termsVersion = appPropertiesUtil.getTermsVersion();
        // A stored terms version that is missing or differs from StaticUtil.TERMS_VERSION sends
        // the user to the terms page. Comparing the Integer with an int unboxes it, so the null
        // test has to come first.
        if (termsVersion == null || termsVersion != StaticUtil.TERMS_VERSION) {
            return StaticUtil.buildRedirectResponse(response, 307, "/terms");
        }

        if (StaticUtil.doLicenseSetup) {
            return StaticUtil.buildRedirectResponse(response, 307, "/setup/license");
        }

        if (StaticUtil.doApiKeySetup || StaticUtil.doExchangeSetup) {
            return StaticUtil.buildRedirectResponse(response, 307, "/setup/exchange");
        }

        if (StaticUtil.doConfigSetup) {
            return StaticUtil.buildRedirectResponse(response, 307, "/setup/config");
        }

        return StaticUtil.buildSuccessResponse();
    }

    /**
     * Replaces the admin password hash after validating, in this order: a non-blank password, a
     * matching confirmation, an old password that matches the stored hash, a non-blank stored
     * hash, and an API base URL without "admin". Every outcome, success included, is reported
     * through sendError, using 204 for success and 304 for each rejection.
     */
    @ResponseBody
    @RequestMapping(path = "/changePassword/admin", method = RequestMethod.POST)
    public void postChangePassAdmin(HttpServletResponse response, HttpServletRequest request,
                                    @RequestParam(defaultValue = "") String password,
                                    @RequestParam(defaultValue = "") String passwordConfirm,
                                    @RequestParam(defaultValue = "") String passwordOld) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            response.sendError(304, "You are not allowed to change this password");
            return;
        }

        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        String passwordHash = generalDataEntity.getPassword();

        if (StringUtils.isBlank(password)) {
            String error = "Please enter a password";
            response.sendError(304, error);
        } else if(!password.equals(passwordConfirm)) {
            String error = "Entered passwords do not match";
            response.sendError(304, error);
        } else if(!util.encrypt(passwordOld).equals(passwordHash)) {
            String error = "Old password mismatch";
            response.sendError(304, error);
        } else if (StringUtils.isBlank(passwordHash)) {
            String error = "What you trying to do? Stop that!";
            response.sendError(304, error);
        } else if(configApi.getApiBaseUrl().contains("admin")) {
            String error = "You are not allowed to change password like this. Logout and click forgot password!";
            response.sendError(304, error);
        } else {
            generalDataEntity.setPassword(util.encrypt(password));
            repositoryService.saveGeneralData(generalDataEntity);

            String info = "New Admin Password Set!";
            response.sendError(204, info);
        }
    }

    /**
     * Sets the read-only monitor password. Unlike the admin change, it needs no old password, only
     * an admin session and a non-blank password that matches its confirmation.
     */
    @ResponseBody
    @RequestMapping(path = "/changePassword/readonly", method = RequestMethod.POST)
    public void postChangePassMon(HttpServletResponse response, HttpServletRequest request,
                                  @RequestParam(defaultValue = "") String password,
                                  @RequestParam(defaultValue = "") String passwordConfirm) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            response.sendError(304, "You are not allowed to change this password");
            return;
        }

        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

        if (StringUtils.isBlank(password)) {
            String error = "Please enter a password";
            response.sendError(304, error);
        } else if(!password.equals(passwordConfirm)) {
            String error = "Entered passwords do not match";
            response.sendError(304, error);
        } else {
            generalDataEntity.setMonitorPassword(util.encrypt(password));
            repositoryService.saveGeneralData(generalDataEntity);

            String info = "New Monitor Password Set!";
            response.sendError(204, info);
        }
    }

    /**
     * Entry point for a manual open. A MARKET execution type is refused when the exchange lacks
     * market-order support; an absent type passes and later defaults to IOC in buy. A missing
     * portion or cost becomes zero, meaning "use strategy sizing", and abs turns negative input
     * positive.
     */
    @PostMapping("/open")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doBuy(String currencyPair, Optional<PTOrderTypeOrTime> executionType, Optional<BigDecimal> portion, Optional<BigDecimal> cost, HttpServletResponse response, HttpServletRequest request) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if(!evmeRoService.hasMarketOrderSupport() && executionType.isPresent() && executionType.get().equals(PTOrderTypeOrTime.MARKET)) {
            String message = String.format(Locale.US, "Manual buy %s - UNSUPPORTED EXECUTION TYPE", currencyPair);
            EvmeRoService.addNotification(message);
            log.info(message);
            response.sendError(304, message);
            return;
        }
        // Only the pair's buy key is checked here, while doSell checks both keys. The buy key is
        // set before buy runs, so a second open for the same pair is refused until the executor
        // task clears it.
        if(runnerHelper.isBlocked(currencyPair + "-buyaction")) {
            String message = String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair);
            log.info(message);
            response.sendError(304, message);
            return;
        }

        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-buyaction", 15));
        buy(currencyPair, portion.orElse(BigDecimal.ZERO).abs(), cost.orElse(BigDecimal.ZERO).abs(), executionType, sessionType);
    }

    /**
     * Entry point for a manual close. It refuses when either the buy key or the sell key of the
     * pair is blocked, so a close cannot overlap an open still in flight. It then blocks the sell
     * key and calls sell. A missing portion means 100, which sells the whole available balance.
     */
    @PostMapping("/close")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doSell(String currencyPair, Optional<BigDecimal> bidPrice, Optional<BigDecimal> portion, Optional<PTOrderTypeOrTime> executionType, HttpServletResponse response, HttpServletRequest request) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if(!evmeRoService.hasMarketOrderSupport() && executionType.isPresent() && executionType.get().equals(PTOrderTypeOrTime.MARKET)) {
            String message = String.format(Locale.US, "Manual buy/open %s - UNSUPPORTED EXECUTION TYPE", currencyPair);
            EvmeRoService.addNotification(message);
            log.info(message);
            response.sendError(304, message);
            return;
        }
        if(runnerHelper.isBlocked(currencyPair + "-buyaction") || runnerHelper.isBlocked(currencyPair + "-sellaction")) {
            String message = String.format(Locale.US, "%s is currently blocked. Another process is taking action on the coin", currencyPair);
            log.info(message);
            response.sendError(304, message);
            return;
        }

        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-sellaction", 15));
        sell(currencyPair, bidPrice, portion.orElse(BigDecimal.valueOf(100)).abs(), executionType, sessionType);
    }

    /**
     * Creates a pending order at targetPrice for all or part of the pair's balance. In shorting
     * mode it only logs and returns, unless test mode is on. A missing portion means 100.
     */
    @PostMapping("/pending")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doPending(String currencyPair, BigDecimal avgPrice, BigDecimal targetPrice, Optional<BigDecimal> portion, HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if(EvmeRoService.isShorting() && !EvmeRoService.isTestMode()) {
            log.info("Not implemented");
            return;
        }

        pending(currencyPair, avgPrice, targetPrice, portion.orElse(BigDecimal.valueOf(100)), sessionType);
    }

    /**
     * Computes the amount and cost of a manual open and submits it. Sizing precedence is an
     * explicit portion (percent of available balance), then an explicit cost, then the strategy's
     * initial cost from the work balance. When DCA is enabled and neither portion nor cost was
     * given, the DCA buy percentage and buy cost decide instead. A failed precondition only
     * notifies and logs, so the HTTP caller still gets 204.
     */
    private void buy(String currencyPair, BigDecimal portion, BigDecimal buyCost, Optional<PTOrderTypeOrTime> orderTypeOrTime, SessionType sessionType) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        // An open NORMAL reversal on the same pair, matched case-insensitively, blocks a manual
        // open.
        if (repositoryService.getAllReversalPositions().stream().anyMatch(e -> e.getType().equals(ReversalPositionType.NORMAL) && e.getCurrencyPair().equalsIgnoreCase(currencyPair))) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - PENDING REVERSAL", currencyPair));
            log.info(String.format(Locale.US, "Manual buy/open %s - PENDING REVERSAL", currencyPair));
            return;
        }

        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        // Balances are keyed by the pair's balance currency, not by the pair itself. A missing
        // entry stops the open.
        CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
        if(balance == null) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Something is wrong", currencyPair));
            log.info(String.format(Locale.US, "Manual buy/open %s - Something is wrong", currencyPair));
            return;
        }

        PositionSide positionSide = balance.getPTPositionSide();
        // The open goes ahead when the exchange reports no side (UNKNOWN) or the same side the bot
        // trades. For example, a LONG balance while the bot is shorting is rejected.
        PositionSide botPositionSide = EvmeRoService.isShorting() ? PositionSide.SHORT : PositionSide.LONG;
        if (!(positionSide.equals(PositionSide.UNKNOWN) || botPositionSide.equals(positionSide))) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - BLOCKED - %s POSITION ALREADY OPEN", currencyPair, positionSide.name()));
            log.info(String.format(Locale.US, "Manual buy/open %s - BLOCKED - %s POSITION ALREADY OPEN", currencyPair, positionSide.name()));
            return;
        }

        log.info("Manual buy/open {}", currencyPair);

        // This new entity carries the MANUAL buy strategy. It is the one sent to the exchange
        // unless DCA position data replaces it below.
        NewPossiblePositionEntity buyMonitoringData = new NewPossiblePositionEntity();
        buyMonitoringData.getBuyStrategies().add(new StrategyDataEntity(StrategyType.BUY, "MANUAL"));
        buyMonitoringData.setCurrencyPair(currencyPair);
        buyMonitoringData.setType("Initial");
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        // An UNKNOWN DCA state aborts silently, with no notification.
        BooleanState dcaState = runnerHelper.getDCAEnabled(currencyPair);
        if (dcaState.equals(BooleanState.UNKNOWN)) {
            return;
        }

        // The trading file selects which settings the work balance, leverage and dust checks read:
        // PAIRS by default, DCA when DCA is enabled for the pair.
        TradingFile tradingFile = TradingFile.PAIRS;
        if(dcaState.equals(BooleanState.ENABLED)) {
            tradingFile = TradingFile.DCA;
            buyMonitoringData.setType("DCA");
        }

        BigDecimal ask = ticker.getLowestAsk();
        double workBalance = runnerHelper.getWorkBalance(tradingFile);
        // Default sizing takes the strategy's initial cost from the work balance. It converts that
        // cost to an amount at the lowest ask, using the leverage for buy index 0.
        double cost = runnerHelper.getStrategyReader().getInitialCost(currencyPair, workBalance, null);

        BigDecimal leverage = runnerHelper.getStrategyReader().getBuyLeverage(tradingFile, currencyPair, 0);
        BigDecimal amount = EvmeRoService.calculateAmount(currencyPair, cost, ask, leverage, ticker);

        // A positive portion is a percentage of the available balance, and cost is derived back
        // from the resulting amount. For example, available 2.5 and portion 40 give 2.5 / 100 * 40
        // = 1.0. A positive buyCost sets the amount only when portion is zero.
        if(portion.doubleValue() > 0) {
            amount = balance.getAvailable().divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
            cost = EvmeRoService.calculateCostPrice(currencyPair, amount, ask, BigDecimal.ZERO, leverage, ticker.getPositiveUnitConversionFactor()).doubleValue();
        } else if(buyCost.doubleValue() > 0) {
            amount = EvmeRoService.calculateAmount(currencyPair, buyCost.doubleValue(), ask, leverage, ticker);
            cost = buyCost.doubleValue();
        }

        PositionEntity dcaMonitoringData = null;
        int boughtTimes = 0;

        // In the DCA path, the stored position supplies the buy count. The new buy is indexed as
        // that count + 1, and this index picks the leverage, buy percentage and buy cost.
        if(dcaState.equals(BooleanState.ENABLED)) {
            dcaMonitoringData = runnerHelper.getDCABackupMonitoringData(currencyPair, true);
            // A blank currency pair on the returned backup data means the DCA position could not
            // be loaded.
            if(StringUtils.isBlank(dcaMonitoringData.getCurrencyPair())) {
                EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - Problem getting DCA State", currencyPair));
                log.info(String.format(Locale.US, "Manual buy/open %s - Problem getting DCA State", currencyPair));
                return;
            }
            buyMonitoringData.setBoughtTimes(dcaMonitoringData.getBoughtTimes());
            buyMonitoringData.setCrossMargin(dcaMonitoringData.isCrossMargin());

            boughtTimes = dcaMonitoringData.getBoughtTimes() + 1;

            leverage = runnerHelper.getStrategyReader().getBuyLeverage(tradingFile, currencyPair, boughtTimes);

            List<CachedTradeHistoryEntity> cachedTradeHistoryEntities = evmeRoService.getTradeHistory(currencyPair);
            // Rebuilds the average entry from trade history and the current balance, then attaches
            // it to the DCA position before the position is saved.
            AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, cachedTradeHistoryEntities, balance, ticker, evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair),
                    evmeRoService.getExchangeInfoNotional(currencyPair), runnerHelper.getStrategyReader(), appPropertiesUtil);
            dcaMonitoringData.setAverageCalculator(averageCalculator, runnerHelper.getStrategyReader(), repositoryService);

            // Default DCA sizing starts from the position's total amount, or from the configured
            // DCA buy cost when that is positive, then scales by the buy percentage. For example,
            // total amount 10 and buy percentage 50 give 10 * 50 / 100 = 5.
            if(portion.doubleValue() == 0 && buyCost.doubleValue() == 0) {
                double buyPercentage = runnerHelper.getStrategyReader().getBuyPercentage(currencyPair, boughtTimes);
                double dcaBuyCost = runnerHelper.getStrategyReader().getBuyCost(currencyPair, boughtTimes, workBalance, null);
                amount = averageCalculator.getTotalAmount();
                if(dcaBuyCost > 0) {
                    amount = EvmeRoService.calculateAmount(currencyPair, dcaBuyCost, ticker.getLowestAsk(), averageCalculator.getLeverage(), ticker);
                }
                amount = amount.multiply(BigDecimal.valueOf(buyPercentage)).divide(BigDecimal.valueOf(100), Util.getMc());
            }

            // In test mode the leverage comes from the average calculator instead of the strategy
            // setting for this buy index.
            if(EvmeRoService.isTestMode()) {
                leverage = averageCalculator.getLeverage();
            }

            // In the DCA path, cost is recomputed from the final amount at the ask and leverage,
            // so the balance and dust checks below use that figure.
            cost = EvmeRoService.calculateCostPrice(currencyPair, amount, ask, BigDecimal.ZERO, leverage, ticker.getPositiveUnitConversionFactor()).doubleValue();
        }

        // A zero work balance, or one smaller than the cost, stops the open. For example, work
        // balance 80 against cost 100 is rejected.
        if(workBalance == 0 || workBalance < cost) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - INSUFFICIENT BALANCE", currencyPair));
            log.info(String.format(Locale.US, "Manual buy/open %s - INSUFFICIENT BALANCE", currencyPair));
            return;
        }

        // The dust check turns cost back into an amount rather than passing amount directly. It
        // uses the same leverage and buy index as the order.
        if(runnerHelper.isBuyValueBelowDust(tradingFile, currencyPair, EvmeRoService.calculateAmount(currencyPair, cost, ask, leverage, ticker), ask, ticker, boughtTimes)) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual buy/open %s - %s", currencyPair, Strings.getBuyValueBelowDust()));
            log.info(String.format(Locale.US, "Manual buy/open %s - %s", currencyPair, Strings.getBuyValueBelowDust()));
            return;
        }

        buyMonitoringData.setCurrentPrice(ask.doubleValue());
        buyMonitoringData.setVolume(runnerHelper.getVolume(currencyPair));

        if(dcaState.equals(BooleanState.ENABLED)) {
            buyMonitoringData.setLeverage(leverage.doubleValue());
        }

        log.info(String.format(Locale.US, "Manual buy/open sent. currency: %s -- amount: %s -- price: %s -- portion: %s -- BT: %s", currencyPair, amount, ask, portion.toPlainString(), boughtTimes));

        // The DCA position is saved with the MANUAL strategy before the order is submitted, so the
        // stored record is updated whatever the order's outcome.
        if(dcaState.equals(BooleanState.ENABLED)) {
            dcaMonitoringData.setBuyStrategies(buyMonitoringData.getBuyStrategies());
            repositoryService.saveOrUpdateMemoryPosition(MemoryPositionLogType.DCA, dcaMonitoringData);
        }

        // Lambdas can capture only effectively final locals, so the reassigned values are copied
        // here. The DCA position, when present, is the entity passed to openPosition.
        ILogBuyPosition finalBuyMonitoringData = dcaMonitoringData == null ? buyMonitoringData : dcaMonitoringData;
        PositionEntity finalDcaMonitoringData = dcaMonitoringData;
        BigDecimal finalAmount = amount;
        int finalBoughtTimes = boughtTimes;

        // The buy-key release sits in finally, so it happens even when openPosition throws. In
        // that case the exception ends the task before anything is recorded.
        manualOrderExecutor.execute(() -> {
            OrderResult orderResult;
            try {
                orderResult = evmeRoService.openPosition(finalBuyMonitoringData, currencyPair, ask, finalAmount, finalBoughtTimes, orderTypeOrTime.orElse(PTOrderTypeOrTime.IOC));
            } finally {
                StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-buyaction", 0));
            }

            // An order number of "0" is treated as no order placed, and nothing is recorded.
            // Otherwise the context is stored under the pair, replacing any earlier entry for it,
            // and also written to the unaccounted log as JSON.
            if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
                OrderResultData orderResultData = new OrderResultData(dcaState.equals(BooleanState.ENABLED) ? OrderResultDataSource.DCA : OrderResultDataSource.PAIRS);
                orderResultData.setBuyPositionEntity(finalDcaMonitoringData);
                orderResultData.setNewBuyPositionEntity(buyMonitoringData);
                orderResultData.setPrevBalance(balance.getAvailable().doubleValue());
                orderResultData.setBoughtTimes(finalBoughtTimes);
                StaticUtil.orderResultDataMap.put(currencyPair, orderResultData);

                Util.logUnaccounted("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonHolder.gson().toJson(orderResultData));
            }
        });
    }

    /**
     * Builds the position entity for a manual close and submits closePosition on the executor.
     * When trading is disabled for the pair, the DCA state is ignored and PAIRS settings apply;
     * otherwise an UNKNOWN state aborts. The price is the bid, or a slippage-adjusted bid when in
     * profit, and a caller's bidPrice overrides both.
     */
    private void sell(String currencyPair, Optional<BigDecimal> bidPrice, BigDecimal portion, Optional<PTOrderTypeOrTime> orderTypeOrTime, SessionType sessionType) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        // This checks the plain pair key used by the strategy runner, which is separate from the
        // "-sellaction" key doSell already set.
        if (runnerHelper.isBlocked(currencyPair)) {
            log.info("{} is currently blocked. Another process is taking action on the coin", currencyPair);
            return;
        }

        PositionEntity sellPositionEntity = new PositionEntity();
        sellPositionEntity.getSellStrategies().add(new StrategyDataEntity(StrategyType.SELL, "MANUAL"));
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        BooleanState state = runnerHelper.getDCAEnabled(currencyPair);
        boolean tradingEnabled = runnerHelper.getStrategyReader().tradingEnabled(currencyPair);
        if (tradingEnabled && state.equals(BooleanState.UNKNOWN)) {
            return;
        }

        String currency = EvmeRoService.getBalanceCurrency(currencyPair);
        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        CompleteBalance balance = completeBalanceResult.get(currency);
        if(balance == null) {
            return;
        }

        // There is nothing to close when the available balance is zero or negative.
        if(balance.getAvailable().doubleValue() <= 0) {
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

            // Unlike buy, a failed DCA backup is detected here by a null pair, not a blank one.
            if (dcaMonitoringData.getCurrencyPair() == null) {
                EvmeRoService.addNotification(String.format(Locale.US, "Manual sell/close %s - Error retrieving DCA data. try again", currencyPair));
                log.info(String.format(Locale.US, "Manual sell/close %s - Error retrieving DCA data. try again", currencyPair));
                return;
            }
        }

        List<CachedTradeHistoryEntity> cachedTradeHistoryEntity = evmeRoService.getTradeHistory(currencyPair);
        AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, null, repositoryService, cachedTradeHistoryEntity, balance, ticker,
                evmeRoService.getExchangeInfoLotSizeCalculator(currencyPair), evmeRoService.getExchangeInfoNotional(currencyPair),
                runnerHelper.getStrategyReader(), appPropertiesUtil);

        // Profit compares the average entry price with the highest bid, net of fee and scaled by
        // leverage.
        double profit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
        BigDecimal workingPrice = ticker.getHighestBid();
        double sellSlippage = runnerHelper.getStrategyReader().sellSlippage(tradingFile, currencyPair, 0, appPropertiesUtil);

        // When in profit and a sell slippage is configured, the slippage-aware calculation
        // supplies a working price and a second profit, and the lower profit is kept. For example,
        // a plain profit of 2.0 against a slippage profit of 1.6 keeps 1.6.
        if(profit > 0 && sellSlippage > 0) {
            Pair<Double, Double> pair = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue(), EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), sellSlippage);
            profit = pair.getValue() > profit ? profit : pair.getValue();
            workingPrice = BigDecimal.valueOf(pair.getKey());
        }

        // An explicit bidPrice from the request overrides both the bid and the slippage price.
        workingPrice = bidPrice.orElse(workingPrice);

        double balanceBeforeSell = evmeRoService.getBalanceForActiveMarket();
        // Total current value before the sale is the active-market balance plus the value held
        // outside it. Both figures go onto the position and the order result.
        double tcvBeforeSell = balanceBeforeSell + util.getTotalCurrentValueExBalance();

        BigDecimal amountToSell = balance.getAvailable();
        // Portions of 0, 100 or more all sell the whole available balance. For example, available
        // 3 and portion 25 sell 3 / 100 * 25 = 0.75.
        if(portion.doubleValue() > 0 && portion.doubleValue() < 100) {
            portion = portion.min(BigDecimal.valueOf(100));
            amountToSell = amountToSell.divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
        }

        log.info(String.format(Locale.US, "Manual sell/close sent. currency: %s -- amount: %s -- price: %s -- portion: %s -- BT: %s", currencyPair, amountToSell, workingPrice, portion.toPlainString(), boughtTimes));

        // For DCA, the stored position is reused. It takes over the MANUAL sell strategy and has
        // its Eq order, level and recalculated flag cleared, and then it replaces
        // sellPositionEntity.
        if(tradingEnabled && state.equals(BooleanState.ENABLED)) {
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

        // As in buy, the sell-key release sits in finally. A blank order number or "0" records
        // nothing.
        manualOrderExecutor.execute(() -> {
            OrderResult orderResult;
            try {
                orderResult = evmeRoService.closePosition(finalSellPositionEntity, averageCalculator.getAvgPrice(), finalWorkingPrice, finalAmountToSell, averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellType.NORMAL, orderTypeOrTime.orElse(PTOrderTypeOrTime.IOC), "");
            } finally {
                StrategyRunnerHelper.block(new BlockedCurrency(currencyPair + "-sellaction", 0));
            }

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
     * Creates a pending order at targetPrice for the available balance or a portion of it. A
     * partial portion needs a positive avgPrice. Only partial portions store an OrderResultData in
     * pendingOrderResultDataMap, holding the amount, the prior balance and that average price.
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

        // A portion of 100 or more may proceed without an average price; any smaller portion
        // cannot.
        if(avgPrice.doubleValue() <= 0 && portion.doubleValue() < 100) {
            EvmeRoService.addNotification(String.format(Locale.US, "%s does not have an avg price. Cannot sent portion to pending", currencyPair));
            log.info(String.format(Locale.US, "%s does not have an avg price. Cannot sent portion to pending", currencyPair));
            return;
        }

        log.info("Manual pending sell {}", currencyPair);

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        BooleanState state = runnerHelper.getDCAEnabled(currencyPair);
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
        if(balance == null) {
            return;
        }

        if(balance.getAvailable().doubleValue() <= 0) {
            return;
        }

        BigDecimal amountForPending = balance.getAvailable();
        // Sizing matches sell: available 4 and portion 50 give 2, and values outside the range 0
        // to 100 exclusive keep the full balance.
        if(portion.doubleValue() > 0 && portion.doubleValue() < 100) {
            portion = portion.min(BigDecimal.valueOf(100));
            amountForPending = amountForPending.divide(BigDecimal.valueOf(100), Util.getMc()).multiply(portion);
        }

        // Buy index 0 is passed, with the target price and amount given as present Optionals. A
        // false result only notifies and logs.
        if(runnerHelper.createPendingOrder(tradingFile, currencyPair, ticker, 0, Optional.of(targetPrice), Optional.of(amountForPending))) {
            EvmeRoService.addNotification(String.format(Locale.US, "Manual pending order created for %s -- portion %s", currencyPair, portion));
            log.info(String.format(Locale.US, "Manual pending order created for %s", currencyPair));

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

    /**
     * Cancels one open order of the pair and first clears the bot's local state for that pair. If
     * no balance, no open orders or no matching order number is found, it returns silently with
     * 204. The pair key is blocked for 10 before anything is cleared. After a successful cancel,
     * the stored pending position and every pending history entry with that order number are
     * deleted.
     */
    @PostMapping("/cancel")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void cancel(String currencyPair, String orderNumber, HttpServletResponse response, HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        Map<String, CompleteBalance> completeBalanceResult = evmeRoService.getCompleteBalances();
        CompleteBalance balance = completeBalanceResult.get(EvmeRoService.getBalanceCurrency(currencyPair));
        if (balance == null) {
            return;
        }

        Map<String, List<OpenOrder>> openOrdersMap = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
        List<OpenOrder> openOrders = openOrdersMap.get(currencyPair);
        if (CollectionUtils.isEmpty(openOrders)) {
            return;
        }

        OpenOrder openOrder = openOrders.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
        if (openOrder == null) {
            return;
        }

        // An opening order is a BUY in long mode and a SELL when shorting. Only non-opening orders
        // on a non-leverage exchange update the cancelled-pending hot config.
        boolean openPositionPendingOrder = openOrder.getType().equalsIgnoreCase("BUY");
        if (EvmeRoService.isShorting()) {
            openPositionPendingOrder = openOrder.getType().equalsIgnoreCase("SELL");
        }

        BooleanState state = runnerHelper.getDCAEnabled(currencyPair);
        if (state.equals(BooleanState.UNKNOWN)) {
            EvmeRoService.addNotification(String.format(Locale.US, "Cancel order %s - DCA state unknown", orderNumber));
            log.info(String.format(Locale.US, "Cancel order %s - DCA state unknown", orderNumber));
            return;
        }

        // Trailing, stop-loss and take-profit data and the stored data are cleared before the
        // exchange call, so they are gone even if the cancel fails.
        StrategyRunnerHelper.block(new BlockedCurrency(currencyPair, 10));

        EvmeRoService.clearTrailingStoplossData(currencyPair);
        EvmeRoService.clearStoplossData(currencyPair);
        EvmeRoService.clearTakeProfitWaiting(currencyPair);
        EvmeRoService.clearTakeProfitSafetyData(currencyPair);
        EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingbuy");
        EvmeRoService.setClearTrailingDataCache(currencyPair, "trailingprofit");

        runnerHelper.removeStoredData(currencyPair, false);
        // A buy order maps to BID, and any other type maps to ASK.
        GenericOrderType orderType = openOrder.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;
        CancelOrderResult cancelOrderResult = evmeRoService.cancelOrder(currencyPair, orderNumber, true, orderType, true, true);

        // Any success value other than 1 only sets status 304 and skips the local cleanup.
        if(cancelOrderResult.getSuccess() != 1) {
            response.setStatus(304);
        } else {
            if (!EvmeRoService.isLeverageExchange() && !openPositionPendingOrder) {
                runnerHelper.setCancelledPendingHotConfig(currencyPair, openOrder);
            }

            repositoryService.deletePendingPositionByCurrencyPairAndOrderNumber(currencyPair, orderNumber);
            // History entries are matched by order number alone, case-insensitively. Each one is
            // deleted using its own exchange and pair.
            List<PendingOrderHistoryEntity> extendedPendingOrderResults = repositoryService.getAllPendingHistoryData().stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).collect(Collectors.toList());
            for(PendingOrderHistoryEntity pendingOrderHistoryEntity : extendedPendingOrderResults) {
                log.info("Deleting pending stored data {} - {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(),
                        pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount(),
                        pendingOrderHistoryEntity.getPositionHistoryEntity().getAvgPrice());
                repositoryService.deletePendingHistory(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
            }
        }
    }

    /**
     * Records a sell made outside the bot. A zero price or amount counts as missing, and the pair
     * must appear exactly in the exchange's pair list. Missing bought times become 0; the other
     * optionals are forwarded to ActionService as received.
     */
    @PostMapping("/logSell")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doLogSell(String currencyPair, double boughtPrice, double soldPrice, double soldAmount, Optional<Integer> boughtTimes, Optional<Double> leverage, Optional<LeverageMarginType> leverageMarginType, Optional<Long> date, Optional<String> orderNumber, HttpServletRequest request, HttpServletResponse response) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if(!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if(StringUtils.isBlank(currencyPair) || boughtPrice == 0 || soldPrice == 0 || soldAmount == 0) {
            response.sendError(304, "All values are required");
            return;
        }

        if(!evmeRoService.getAllCurrencyPairs().contains(currencyPair)) {
            response.sendError(304, "Exchange does not have this pair");
            return;
        }

        actionService.doLogSell(currencyPair, 0L, boughtPrice, soldPrice, soldAmount, boughtTimes.orElse(0),
                leverage, leverageMarginType, date, orderNumber);
    }

    /**
     * Records a buy made outside the bot, with the same checks as doLogSell. The type is forwarded
     * unchecked.
     */
    @PostMapping("/logBuy")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void doLogBuy(String currencyPair, double boughtPrice, double boughtAmount, String type, Optional<Integer> boughtTimes, Optional<Double> leverage, Optional<LeverageMarginType> leverageMarginType, Optional<Long> date, Optional<String> orderNumber, HttpServletRequest request, HttpServletResponse response) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if(!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if(StringUtils.isBlank(currencyPair) || boughtPrice == 0 || boughtAmount == 0) {
            response.sendError(304, "All values are required");
            return;
        }

        if(!evmeRoService.getAllCurrencyPairs().contains(currencyPair)) {
            response.sendError(304, "Exchange does not have this pair");
            return;
        }

        actionService.doLogBuy(currencyPair, boughtPrice, boughtAmount, type, boughtTimes.orElse(0),
                leverage, leverageMarginType, date, orderNumber);
    }

    /**
     * Only queues the id on StaticUtil.recordsToDelete; no deletion happens within this request.
     */
    @PostMapping("/deleteLogEntry")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteLogentry(Integer id, HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if(!permissionsUtil.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        StaticUtil.recordsToDelete.add(id);
    }

    /**
     * Returns coin information as JSON. When spot wallet operations are unsupported, or the lookup
     * throws, an error status is sent and the body is empty.
     */
    @GetMapping("/private/coin/dw/list")
    public String getCoinInformation(HttpServletResponse response) throws IOException {
        if(!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(),"Spot wallet operations are not supported on Kraken Futures");
            return "";
        }

        try {
            return GsonHolder.gson().toJson(evmeRoService.getCoinInformation());
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(),e.getMessage());
            return "";
        }
    }

    /**
     * Follows the same pattern as the coin list, except that the fallback body is an empty JSON
     * object.
     */
    @GetMapping("/private/deposit/address")
    public String getDepositAddress(String coin, String network, HttpServletResponse response) throws IOException {
        if(!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(),"Deposits are not supported on Kraken Futures");
            return "{}";
        }

        try {
            return GsonHolder.gson().toJson(evmeRoService.getDepositAddress(coin, network));
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(),e.getMessage());
            return "{}";
        }
    }

    /**
     * A false result is reported as 304 with no message, and an exception as 304 with its message.
     */
    @PostMapping("/private/fs/transfer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType, HttpServletResponse response) throws IOException {
        if(!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(),"Transfers are not supported on Kraken Futures");
            return;
        }

        try {
            boolean success = evmeRoService.transferToFromFutures(symbol, amount, transferType);
            if (!success) {
                response.sendError(304);
            }
        } catch (Exception e) {
            response.sendError(304, e.getMessage());
        }
    }

    /**
     * An error message in the result's key sends status 500, yet the balance array is still
     * returned as the body. A thrown exception returns an empty JSON array.
     */
    @GetMapping("/private/fs/balance/available")
    public String availableFuturesSpotBalances(HttpServletResponse response) throws IOException {
        if(!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(),"Spot balances are not supported on Kraken Futures");
            return "[]";
        }

        try {
            Pair<String, JsonArray> resultPair = evmeRoService.availableFuturesSpotBalances();
            if (StringUtils.isNotBlank(resultPair.getKey())) {
                response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), resultPair.getKey());
            }
            return resultPair.getValue().toString();
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return "[]";
        }
    }

    /**
     * Starts a background reset unless trading is blocked. Either way, it answers with a redirect
     * to exchange setup.
     */
    @RequestMapping("/bot/data/reset")
    public String resetBotDataSetting(HttpServletRequest request, HttpServletResponse response) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return StaticUtil.buildErrorResponse(response, 304, "You are not allowed to do this check");
        }

        if (!EvmeRoService.isTradingBlocked()) {
            // The thread sets the reset flag, blocks the "XXXBTC" key once, then resets data and
            // refetches balances every 2 seconds until 15 seconds have passed. The flag is cleared
            // only when the loop ends without interruption.
            new Thread(() -> {
                log.info("Resetting All data");
                EvmeRoService.setResetData(true);

                LocalDateTime startTradingTime = Util.getDateTime().plusSeconds(15);
                try {
                    // TimeUnit.SECONDS.toSeconds(15) is simply 15.
                    StrategyRunnerHelper.block(new BlockedCurrency("XXXBTC", TimeUnit.SECONDS.toSeconds(15)));

                    // With 2-second sleeps, the loop runs about eight times before the deadline,
                    // plus however long each reset takes.
                    while (Util.getDateTime().isBefore(startTradingTime)) {
                        EvmeRoService.resetData(repositoryService, appPropertiesUtil);
                        evmeRoService.getCompleteBalancesScheduled(EvmeRoService.getActiveMarket(), true, true);
                        TimeUnit.SECONDS.sleep(2);
                    }

                    EvmeRoService.setResetData(false);
                    log.info("Reset complete");
                } catch (InterruptedException e) {
                    //Do Nothing
                }
            }, "TestDataReset").start();
        }

        return StaticUtil.buildRedirectResponse(response, 307, "/setup/exchange");
    }
}
