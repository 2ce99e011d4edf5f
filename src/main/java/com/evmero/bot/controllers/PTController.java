/*
 * Exposes the bot's market data, order lookups, backup-file checks, wallet operations and
 * maintenance actions as HTTP endpoints under /private. Each handler hands the work to
 * EvmeRoService, RepositoryService or Util and writes the result as JSON through the shared
 * GsonHolder Gson, or as a short text message. The wallet handlers first check the static
 * EvmeRoService.supportsSpotWalletOperations() and answer 501 when it is false. The state-changing
 * maintenance handlers pass through hasMaintenanceAccess before doing anything, and return an
 * empty body once that helper has already sent the error.
 */
package com.evmero.bot.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.bot.entities.CachedTradeHistoryEntity;
import com.evmero.bot.entities.NewPossiblePositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.data.constants.TransferType;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@RestController
public class PTController {
    /**
     * Used only by the backup-file endpoints, which log a found record in full and keep the HTTP
     * reply down to a found/not-found sentence.
     */
    private final static org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(PTController.class);

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private PermissionsUtil permissionsUtil;

    @ResponseBody
    @RequestMapping(value = "/private",
            params = {"command=return24hVolume"})
    public String publicRequest24hVolume() {
        // The volume map from the service is serialised as is, keyed the same way the service keys
        // it.
        Map<String, Volume> volumeMap = evmeRoService.get24hVolume();
        return GsonHolder.gson().toJson(volumeMap);
    }

    @ResponseBody
    @RequestMapping(value = "/private", params = {"command=returnChartData"})
    public String publicRequestChartData(@RequestParam String currencyPair, @RequestParam String start, @RequestParam long period, @RequestParam int totalCandles) {
        // start arrives as a string and is parsed with Long.parseLong, so a non-numeric value
        // throws NumberFormatException before the service is called. The candle count passed to
        // the service is the fixed 500.
        List<ChartData> result = evmeRoService.getStaticChartData(currencyPair, period, Long.parseLong(start), 500, null);
        return GsonHolder.gson().toJson(result);
    }

    @ResponseBody
    @RequestMapping(value = "/private", params = {"command=returnTicker"})
    public String publicRequestTicker() {
        // Builds a new Ticker per market key rather than serialising the service's map directly,
        // so that base and currency are set on each entry. Both are derived from the key by Util.
        Map<String, Ticker> myTickersMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        tickers.forEach((key, value) -> {
            Ticker ticker = new Ticker(key, value.getLast(), value.getLowestAsk(), value.getHighestBid(), value.getPercentChange(), value.getBaseVolume(), value.getQuoteVolume(), value.getMinTradeSize(), value.getFundingRate());
            ticker.setBase(Util.getBaseCurrency(key));
            ticker.setCurrency(Util.getCurrency(key));
            myTickersMap.put(key, ticker);
        });
        return GsonHolder.gson().toJson(myTickersMap);
    }

    @ResponseBody
    @RequestMapping(value = "/private", params = {"command=returnTickerFeeder"})
    public String publicRequestTickerFeeder() {
        Map<String, Ticker> myTickersMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        tickers.forEach((key, value) -> {
            // Same construction as returnTicker: every price and volume field is taken from the
            // service ticker, and only base and currency are added from the key.
            Ticker ticker = new Ticker(key, value.getLast(), value.getLowestAsk(), value.getHighestBid(), value.getPercentChange(), value.getBaseVolume(), value.getQuoteVolume(), value.getMinTradeSize(), value.getFundingRate());
            ticker.setBase(Util.getBaseCurrency(key));
            ticker.setCurrency(Util.getCurrency(key));
            myTickersMap.put(key, ticker);
        });
        return GsonHolder.gson().toJson(myTickersMap);
    }

    @ResponseBody
    @GetMapping("/private/returnTradeHistory")
    public String publicRequestTradeHistory(String currencyPair) {
        // The two flags are fixed for this endpoint, so callers cannot change how the cached trade
        // history is fetched.
        List<CachedTradeHistoryEntity> th = evmeRoService.getTradeHistoryScheduled(currencyPair, true, false);
        return GsonHolder.gson().toJson(th);
    }

    @ResponseBody
    @GetMapping("/private/returnLiquidations")
    public String publicRequestLiquidations() {
        return GsonHolder.gson().toJson(evmeRoService.getLiquidations("ALL"));
    }

    @ResponseBody
    @GetMapping("/private/returnLastBuy")
    public String publicRequestLastBuy(String currencyPair) {
        // Of the recent BUY_HISTORY entries for the pair, the one with the latest lastBoughtDate
        // wins. With an empty list, orElse(null) leads to the plain-text reply "Nothing" instead
        // of JSON.
        PositionHistoryEntity lasthistory = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.BUY_HISTORY, currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
        if (lasthistory != null) {
            return GsonHolder.gson().toJson(lasthistory);
        }
        return "Nothing";
    }

    @ResponseBody
    @GetMapping("/private/returnRecentLiquidations")
    public String publicRequestRecentLiquidations(String currencyPair) {
        // Scans recent SELL_HISTORY entries and keeps those with at least one sell strategy whose
        // name contains "LIQUIDATION", ignoring case (so "liquidation-guard" matches too). The
        // reply is a JSON array of those entries' sold order numbers only.
        List<String> positionHistoryLiquidatedPositions = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY)
                .stream()
                .filter(e -> e.getSellStrategies().stream().anyMatch(f -> StringUtils.containsIgnoreCase(f.getName(), "LIQUIDATION")))
                .map(PositionHistoryEntity::getSoldOrderNumber).collect(Collectors.toList());
        return GsonHolder.gson().toJson(positionHistoryLiquidatedPositions);
    }

    @ResponseBody
    @GetMapping("/private/order")
    public String publicRequestOrder(String orderId, String currencyPair) {
        // The lookup is always made as a BID with fixed flags and a 0 argument, whatever side the
        // order really had.
        OrderResult orderResult = evmeRoService.getOrder(currencyPair, orderId, GenericOrderType.BID, true, false, 0);

        return GsonHolder.gson().toJson(orderResult);
    }

    @ResponseBody
    @GetMapping("/private/sell/backup-file")
    public String publicCheckSellBackupFile(String orderId) {
        // Backup sell positions are looked up by the name "PROCESSING-" plus the order id, so
        // order 42 is read from "PROCESSING-42".
        PositionEntity positionEntity = Util.readBackupSellPosition("PROCESSING-" + orderId, true);
        if (positionEntity != null) {
            log.info("We found it {}", GsonHolder.gson().toJson(positionEntity));
        }
        return String.format("Process sell order %s - Position found %s", orderId, positionEntity != null);
    }

    @ResponseBody
    @GetMapping("/private/buy/backup-file")
    public String publicCheckBuyBackupFile(String orderId) {
        // Buy backups can exist under two names. The initial-stage record
        // "PROCESSING-INITIAL-<id>" is read as NewPossiblePositionEntity first, and
        // "PROCESSING-<id>" as PositionEntity only when that returns null. Both types are handled
        // through ILogBuyPosition.
        ILogBuyPosition positionEntity = Util.readBackupBuyPosition("PROCESSING-INITIAL-" + orderId, NewPossiblePositionEntity.class, true);
        if (positionEntity == null) {
            positionEntity = Util.readBackupBuyPosition("PROCESSING-" + orderId, PositionEntity.class, true);
        }
        if (positionEntity != null) {
            log.info("We found it {}", GsonHolder.gson().toJson(positionEntity));
        }
        return String.format("Process buy order %s - Position found %s", orderId, positionEntity != null);
    }

    @ResponseBody
    @GetMapping("/private/orderresult/backup")
    public String publicCheckBackupFile(String orderId) {
        // Order result backups use the prefix "ORDERRESULTDATA-". The HTTP reply only says whether
        // one was found, and the content goes to the log.
        OrderResultData orderResultData = Util.readBackupData("ORDERRESULTDATA-" + orderId, OrderResultData.class, true);
        if (orderResultData != null) {
            log.info("We found it {}", GsonHolder.gson().toJson(orderResultData));
        }
        return String.format("Process order result %s - Position found %s", orderId, orderResultData != null);
    }

    @RequestMapping(value = "/private", params = {"command=returnAvailableMarkets"})
    public String publicRequestAvailableMarkets() {
        // Builds the JSON by hand with Gson's JsonObject, one string property per market entry,
        // instead of serialising the map.
        Map<String, String> availableMarkets = EvmeRoService.getAvailableMarkets();
        JsonObject jsonObject = new JsonObject();
        availableMarkets.forEach((key, value) -> jsonObject.addProperty(key, value));
        return jsonObject.toString();
    }

    @GetMapping(value = "/private/coin/dw/list")
    public String getCoinInformation(HttpServletResponse response) throws IOException {
        // The static capability check runs before any wallet call, and unsupported setups get 501
        // with an empty body.
        if (!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(), "Spot wallet operations are not supported on Kraken Futures");
            return "";
        }
        try {
            // Any exception from the service becomes a 500 carrying the exception message. The
            // empty string is returned only because the error has already been sent.
            return GsonHolder.gson().toJson(evmeRoService.getCoinInformation());
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return "";
        }
    }

    @GetMapping(value = "/private/deposit/address")
    public String getDepositAddress(String coin, String network, HttpServletResponse response) throws IOException {
        if (!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(), "Deposits are not supported on Kraken Futures");
            // On failure this endpoint answers "{}" rather than "", matching its JSON object
            // reply.
            return "{}";
        }
        try {
            return GsonHolder.gson().toJson(evmeRoService.getDepositAddress(coin, network));
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return "{}";
        }
    }

    @PostMapping(value = "/private/fs/transfer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void transferToFromFutures(String symbol, BigDecimal amount, TransferType transferType, HttpServletResponse response) throws IOException {
        if (!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(), "Transfers are not supported on Kraken Futures");
            return;
        }
        try {
            boolean success = evmeRoService.transferToFromFutures(symbol, amount, transferType);
            if (!success) {
                response.sendError(HttpStatus.NOT_MODIFIED.value());
            }
        } catch (Exception e) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), e.getMessage());
        }
    }

    @GetMapping(value = "/private/fs/balance/available")
    public String availableFuturesSpotBalances(HttpServletResponse response) throws IOException {
        if (!EvmeRoService.supportsSpotWalletOperations()) {
            response.sendError(HttpStatus.NOT_IMPLEMENTED.value(), "Spot balances are not supported on Kraken Futures");
            return "[]";
        }
        try {
            // The pair's key holds an error text and its value the balances array. A non-blank key
            // triggers a 500, but the method still goes on to return the array.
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

    @PostMapping(value = "/private/hedging/toggle")
    public String toggleHedging(HttpServletResponse response, boolean toggle, @RequestHeader("X-PT-Maintenance") String maintenanceRequest, @SessionAttribute SessionType sessionType) throws IOException {
        if (!hasMaintenanceAccess(sessionType, maintenanceRequest, response)) {
            return "";
        }

        try {
            // A false result sends a 500 with "Not updated". The body still reports the result,
            // for example "hedging updated: false".
            boolean result = evmeRoService.toggleHedging(toggle);
            if (!result) {
                response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Not updated");
            }

            return "hedging updated: " + result;
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return "[]";
        }
    }

    @GetMapping(value = "/private/hedging/status")
    public String getHedgingInfo(HttpServletResponse response) throws IOException {
        try {
            // Read-only, so unlike the toggle it needs no maintenance access.
            boolean result = evmeRoService.getHedgingInfo();

            return "Hedging enabled: " + result;
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return "[]";
        }
    }

    @PostMapping(value = "/private/clearFuturesPendingHistory")
    public String clearFuturesPendinghistory(HttpServletResponse response, @RequestHeader("X-PT-Maintenance") String maintenanceRequest, @SessionAttribute SessionType sessionType) throws IOException {
        if (!hasMaintenanceAccess(sessionType, maintenanceRequest, response)) {
            return "";
        }

        try {
            // rebuildIndex is raised only after the PENDING_HISTORY table has been cleared without
            // throwing. If clearing fails, the flag is left as it was and a 500 is sent.
            repositoryService.clearPositionHistoryTable(PositionHistoryType.PENDING_HISTORY);
            StaticUtil.rebuildIndex = true;
            return "All data removed";
        } catch (Exception e) {
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return "[]";
        }
    }

    @ResponseBody
    @PostMapping(value = "/private/clearTradeHistory")
    public String clearTradeHistory(String currencyPair, HttpServletResponse response, @RequestHeader("X-PT-Maintenance") String maintenanceRequest, @SessionAttribute SessionType sessionType) throws IOException {
        if (!hasMaintenanceAccess(sessionType, maintenanceRequest, response)) {
            return "";
        }

        // Removes the stored cached trade history for the pair first, then clears the cache for
        // that same pair.
        repositoryService.deleteAllCachedTradehistoryForCurrencyPair(currencyPair);
        repositoryService.clearTradeHistoryCache(currencyPair);
        return "done";
    }

    @ResponseBody
    @PostMapping(value = "/private/changeHTXAccountType")
    public String changeHTXAccountType(HttpServletResponse response, @RequestHeader("X-PT-Maintenance") String maintenanceRequest, @SessionAttribute SessionType sessionType) throws Exception {
        if (!hasMaintenanceAccess(sessionType, maintenanceRequest, response)) {
            return "";
        }

        // Whatever text the service returns is sent back as the response body. Exceptions are not
        // caught here and propagate out of the handler.
        return evmeRoService.changeAccountTypeToNonUnified();
    }

    /**
     * Grants access only when the session type is admin and the header value is exactly "1", so
     * "true" or " 1" are refused. Otherwise it sends 403 and returns false, and callers must stop
     * because the response is already committed.
     */
    private boolean hasMaintenanceAccess(SessionType sessionType, String maintenanceRequest, HttpServletResponse response) throws IOException {
        if (permissionsUtil.isAdmin(sessionType) && "1".equals(maintenanceRequest)) {
            return true;
        }

        response.sendError(HttpStatus.FORBIDDEN.value(), "Administrator maintenance access is required");
        return false;
    }
}
