/*
 * Serves the web UI's JSON endpoints: position and log listings, bucket counts, notifications,
 * settings, log and backup downloads, assistant and messaging actions, and a ticker freshness
 * diagnostic. Most handlers pass the call to an injected service and serialize the result with the
 * shared Gson instance. The paged log endpoints use a hash handshake, so a page the client already
 * holds comes back as 204. POST /account/settings collects the submitted fields, stops with an
 * error at the first failed check, and saves the collected batch only after every check passes; it
 * then runs reloads chosen by which fields arrived. When enabled, the freshness diagnostic keeps
 * twenty in-memory maps keyed by log type and market; each GET samples the positions against the
 * exchange tickers, updates those maps and reports a status per position, and the reset endpoint
 * clears them.
 */
package com.evmero.bot.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.entities.TestModeBalanceEntity;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.services.ActionService;
import com.evmero.bot.services.DataLogService;
import com.evmero.bot.services.DataService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.SettingsService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.PTAssistantApi;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.ConfigType;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.PositionSortDirection;
import com.evmero.bot.utils.constants.PositionSortType;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.bot.utils.constants.VoucherType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "V2 API", description = "Get all UI data")
@RequestMapping("/api/v2")
public class ApiV2Controller {

    private static final Logger log = LogManager.getLogger(ApiV2Controller.class);
    /**
     * Minimum number of seconds a tracked value must have stayed the same before its next change
     * is logged by logDiagnosticLongUnchangedReset. With 180, a bid that moves after 200 seconds
     * standing still is logged; one that moves after 120 seconds is not.
     */
    private static final long DIAGNOSTIC_LONG_UNCHANGED_SECONDS = 180;
    /**
     * Largest gap between two diagnostic polls, in seconds, that still counts as continuous
     * sampling. A stretch polled every 10 seconds qualifies and one with a 20 second gap does not.
     * This decides between PIPELINE_UNCHANGED and QUOTE_UNCHANGED, and between the two labels of
     * the reset warning.
     */
    private static final long DIAGNOSTIC_MAX_CONTINUOUS_SAMPLE_GAP_SECONDS = 15;
    /**
     * One shared generator behind secureAlphanumeric, used for both support access codes and SSO
     * tokens.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private DataService dataService;
    @Autowired
    private DataLogService dataLogService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private PTAssistantApi assistantApi;
    @Autowired
    private MessagingService messagingService;
    @Autowired
    private ConfigApi configApi;
    @Autowired
    private ActionService actionService;
    @Autowired
    private ResourceLoader resourceLoader;
    @Autowired
    private PermissionsUtil permissionsUtil;

    /**
     * Freshness diagnostic state. Every map below is keyed by "LOGTYPE:market" as built in
     * addTickerFreshnessRows, is held only in memory, and is emptied by
     * clearTickerFreshnessDiagnostics. This one holds the last position price seen per key; a
     * different price on a later poll resets that key's changed-at time.
     */
    private final Map<String, BigDecimal> diagnosticPositionPrices = new ConcurrentHashMap<>();
    /**
     * Reference ticker price per key. It is replaced when the bid|ask|last fingerprint changes,
     * and only filled if absent while the fingerprint stays the same.
     */
    private final Map<String, BigDecimal> diagnosticTickerPrices = new ConcurrentHashMap<>();
    /**
     * Last positive bid per key, compared on each poll to detect bid moves. Keys whose ticker has
     * no positive bid are left untouched.
     */
    private final Map<String, BigDecimal> diagnosticTickerBidPrices = new ConcurrentHashMap<>();
    /**
     * Last bid|ask|last string per key, so a change in any one of the three quotes counts as a
     * ticker change.
     */
    private final Map<String, String> diagnosticTickerFingerprints = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which the position price last changed, or was first seen.
     */
    private final Map<String, Long> diagnosticPositionChangedAt = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which the positive bid last changed, or was first seen.
     */
    private final Map<String, Long> diagnosticTickerBidChangedAt = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which the ticker fingerprint last changed, or was first seen.
     */
    private final Map<String, Long> diagnosticTickerChangedAt = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the previous poll that sampled this key; now minus this value gives
     * the sample gap.
     */
    private final Map<String, Long> diagnosticLastSampleAt = new ConcurrentHashMap<>();
    /**
     * Largest poll gap in seconds since the position price last changed. It is reset to 0 on every
     * change, so it describes only the current unchanged stretch.
     */
    private final Map<String, Long> diagnosticPositionMaxSampleGapSeconds = new ConcurrentHashMap<>();
    /**
     * Largest poll gap in seconds since the bid last changed; reset to 0 on every bid change.
     */
    private final Map<String, Long> diagnosticTickerBidMaxSampleGapSeconds = new ConcurrentHashMap<>();
    /**
     * Largest poll gap in seconds since the fingerprint last changed; reset to 0 on every
     * fingerprint change.
     */
    private final Map<String, Long> diagnosticTickerMaxSampleGapSeconds = new ConcurrentHashMap<>();
    /**
     * Time the key was first sampled, reported as firstSeenSeconds.
     */
    private final Map<String, Long> diagnosticFirstSeenAt = new ConcurrentHashMap<>();
    /**
     * Number of polls that sampled the key; while it is below two the status is OBSERVING.
     */
    private final Map<String, Integer> diagnosticSamples = new ConcurrentHashMap<>();
    /**
     * Status from the previous poll, compared with the new one to detect entering and leaving
     * stale and pipeline episodes.
     */
    private final Map<String, String> diagnosticStatuses = new ConcurrentHashMap<>();
    /**
     * Start time of the open stale episode; the entry exists only while the key is in a stale
     * status.
     */
    private final Map<String, Long> diagnosticStaleStartedAt = new ConcurrentHashMap<>();
    /**
     * Count of stale episodes started, including one that is still open.
     */
    private final Map<String, Integer> diagnosticStaleEvents = new ConcurrentHashMap<>();
    /**
     * Summed milliseconds of closed stale episodes; the open episode is added only when averages
     * are computed.
     */
    private final Map<String, Long> diagnosticStaleTotalMillis = new ConcurrentHashMap<>();
    /**
     * Start time of the open PIPELINE_UNCHANGED episode, present only while one is open.
     */
    private final Map<String, Long> diagnosticPipelineStartedAt = new ConcurrentHashMap<>();
    /**
     * Count of pipeline episodes started, including one that is still open.
     */
    private final Map<String, Integer> diagnosticPipelineEvents = new ConcurrentHashMap<>();
    /**
     * Summed milliseconds of closed pipeline episodes.
     */
    private final Map<String, Long> diagnosticPipelineTotalMillis = new ConcurrentHashMap<>();

    @CrossOrigin
    @GetMapping(value = "/data/sales", produces = MediaType.APPLICATION_JSON_VALUE)
    public String salesLog(@RequestParam(required = false) String token, @RequestParam(defaultValue = "0") int hashcode,
                             @RequestParam(defaultValue = "0") int page,
                             @RequestParam(defaultValue = "25") int perPage,
                             @RequestParam(defaultValue = "") String searchTerm,
                             @RequestParam(defaultValue = "NONE") PositionSortType sort,
                             @RequestParam(defaultValue = "ASCENDING") PositionSortDirection sortDirection,
                           HttpServletResponse response) {
        // The hash covers this page's JSON content, because Gson's JsonArray hashes its elements.
        // The same rows therefore give the same hash, whatever parameters produced them.
        JsonArray jsonArray = dataLogService.getSellLogJson(page, perPage, searchTerm, sort, sortDirection);
        int currentHashcode = jsonArray.hashCode();
        // A client that sends back the hashcode from its last response gets status 204 and "[]"
        // while the page is unchanged. The default of 0 means the client has nothing yet, so the
        // full page is sent unless the content itself hashes to 0.
        if(currentHashcode == hashcode) {
            response.setStatus(204);
            return "[]";
        }

        // Wraps the rows with their hash so the client can return it as the hashcode parameter on
        // its next poll.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);

        return GsonHolder.gson().toJson(jsonObject);
      }

    @CrossOrigin
    @GetMapping(value = "/data/buys",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String buyLog(@RequestParam(required = false) String token, @RequestParam(defaultValue = "0") int hashcode,
                           @RequestParam(defaultValue = "0") int page,
                           @RequestParam(defaultValue = "25") int perPage,
                           @RequestParam(defaultValue = "") String searchTerm,
                         @RequestParam(defaultValue = "NONE") PositionSortType sort,
                         @RequestParam(defaultValue = "ASCENDING") PositionSortDirection sortDirection,
                         HttpServletResponse response) {
        // Same hash handshake as salesLog, applied to the requested buy log page.
        JsonArray jsonArray = dataLogService.getBuyLogJson(page, perPage, searchTerm, sort, sortDirection);

        int currentHashcode = jsonArray.hashCode();
        if(currentHashcode == hashcode) {
            response.setStatus(204);
            return "[]";
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);

        return GsonHolder.gson().toJson(jsonObject);
    }

    @CrossOrigin
    @GetMapping(value = "/data/funding",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String fundingData(@RequestParam(required = false) String token, @RequestParam(defaultValue = "0") int hashcode,
                                @RequestParam(defaultValue = "0") int page,
                                @RequestParam(defaultValue = "25") int perPage,
                                @RequestParam(defaultValue = "") String searchTerm,
                                @RequestParam(defaultValue = "NONE") PositionSortType sort,
                                @RequestParam(defaultValue = "ASCENDING") PositionSortDirection sortDirection,
                              HttpServletResponse response) {
        // Same handshake, applied to the funding page; search, sort and direction pass straight
        // through as for the buy and sell logs.
        JsonArray jsonArray = dataLogService.getFundingJson(page, perPage, searchTerm, sort, sortDirection);

        int currentHashcode = jsonArray.hashCode();
        if(currentHashcode == hashcode) {
            response.setStatus(204);
            return "[]";
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);

        return GsonHolder.gson().toJson(jsonObject);
    }


    @CrossOrigin
    @GetMapping(value = "/data/signals",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String signalsLog(@RequestParam(required = false) String token, @RequestParam(defaultValue = "0") int hashcode,
                             @RequestParam(defaultValue = "0") int page,
                             @RequestParam(defaultValue = "") String searchTerm,
                             @RequestParam(defaultValue = "25") int perPage, HttpServletResponse response) {
        // Signals take no sort parameters; otherwise the hash handshake matches salesLog.
        JsonArray jsonArray = dataLogService.getSignalRecordsJson(page, perPage, searchTerm);

        int currentHashcode = jsonArray.hashCode();
        if(currentHashcode == hashcode) {
            response.setStatus(204);
            return "[]";
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);

        return GsonHolder.gson().toJson(jsonObject);
    }

    @CrossOrigin
    @GetMapping(value = "/data/position/count",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String positionCount(@RequestParam(required = false) String token) {
        // Builds one {name, count} object per bucket in a fixed order. The PAIRS, WATCH_MODE, DCA,
        // PENDING and DUST entries also carry totals from getPositionTotals; PBL, BUYS, SALES,
        // RESERVED, REVERSAL and SIGNALS carry a count only.
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObject;

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "PBL");
        jsonObject.addProperty("count", dataLogService.getPBL().size());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", MemoryPositionLogType.PAIRS.name());
        jsonObject.addProperty("count", dataLogService.getPosition(MemoryPositionLogType.PAIRS).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(MemoryPositionLogType.PAIRS));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", MemoryPositionLogType.WATCH_MODE.name());
        jsonObject.addProperty("count", dataLogService.getPosition(MemoryPositionLogType.WATCH_MODE).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(MemoryPositionLogType.WATCH_MODE));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", MemoryPositionLogType.DCA.name());
        jsonObject.addProperty("count", dataLogService.getPosition(MemoryPositionLogType.DCA).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(MemoryPositionLogType.DCA));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "PENDING");
        jsonObject.addProperty("count", dataLogService.getPendingPosition().size());
        // The pending count is the size of getPendingPosition, while its totals are requested
        // under the PENDING_DUMMY log type.
        jsonObject.add("totals", dataLogService.getPositionTotals(MemoryPositionLogType.PENDING_DUMMY));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "BUYS");
        // The buy, sell and signal counts come from dedicated count methods rather than from the
        // size of a fetched list.
        jsonObject.addProperty("count", dataLogService.buyLogCount());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "SALES");
        jsonObject.addProperty("count", dataLogService.sellLogCount());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", MemoryPositionLogType.DUST.name());
        jsonObject.addProperty("count", dataLogService.getPosition(MemoryPositionLogType.DUST).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(MemoryPositionLogType.DUST));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", MemoryPositionLogType.RESERVED.name());
        jsonObject.addProperty("count", dataLogService.getPosition(MemoryPositionLogType.RESERVED).size());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", MemoryPositionLogType.REVERSAL.name());
        jsonObject.addProperty("count", dataLogService.getReversalPositions().size());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "SIGNALS");
        jsonObject.addProperty("count", dataLogService.signalLogCount());
        jsonArray.add(jsonObject);

        return GsonHolder.gson().toJson(jsonArray);
    }

    @CrossOrigin
    @GetMapping(value = "/data/dca",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String dcaLog(@RequestParam(required = false) String token) {
        // This endpoint and the position endpoints below return the whole in-memory list for one
        // log type as JSON, with no paging and no hash handshake.
        return GsonHolder.gson().toJson(dataLogService.getPosition(MemoryPositionLogType.DCA));
    }

    @CrossOrigin
    @GetMapping(value = "/data/pairs",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String pairsLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(MemoryPositionLogType.PAIRS));
    }

    @CrossOrigin
    @GetMapping(value = "/data/watchmode",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String watchModeLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(MemoryPositionLogType.WATCH_MODE));
    }

    @CrossOrigin
    @GetMapping(value = "/data/dust",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String dustLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(MemoryPositionLogType.DUST));
    }

    @CrossOrigin
    @GetMapping(value = "/data/reserved",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String reservedLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(MemoryPositionLogType.RESERVED));
    }

    @CrossOrigin
    @GetMapping(value = "/data/reversal",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String reversalLog(@RequestParam(required = false) String token) {
        // Reversal and pending positions have their own getters instead of getPosition with a log
        // type.
        return GsonHolder.gson().toJson(dataLogService.getReversalPositions());
    }

    @CrossOrigin
    @GetMapping(value = "/data/pending",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String pendingLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPendingPosition());
    }

    @CrossOrigin
    @GetMapping(value = "/data/pbl",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String pblLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPBL());
    }

    @CrossOrigin
    @GetMapping(value = "/diagnostics/ticker-freshness", produces = MediaType.APPLICATION_JSON_VALUE)
    public String tickerFreshnessDiagnostics(@RequestParam(required = false) String token,
                                             @RequestParam(defaultValue = "60") long staleSeconds) {
        long now = System.currentTimeMillis();
        // The threshold has a floor of 5 seconds: a request of 2, 0 or a negative value becomes 5,
        // and the default 60 stays 60.
        long thresholdSeconds = Math.max(5, staleSeconds);
        // When diagnostics are disabled, the state maps are neither read nor updated, and the
        // response has an empty rows array.
        if (!appPropertiesUtil.isTickerDiagnosticsEnabled()) {
            return disabledTickerFreshnessDiagnostics(now, thresholdSeconds);
        }

        // Starting from an empty map means a null result or a failed fetch still lets every
        // position be reported, each with status NO_TICKER because no ticker is found for it.
        Map<String, Ticker> tickers = Collections.emptyMap();
        String tickerError = null;
        try {
            Map<String, Ticker> tickerResult = evmeRoService.getTickers();
            if (tickerResult != null) {
                tickers = tickerResult;
            }
        } catch (Exception exception) {
            // The failure goes out in the response as tickerError, using the exception message or,
            // when that is blank, the exception's simple class name.
            tickerError = StringUtils.defaultIfBlank(exception.getMessage(), exception.getClass().getSimpleName());
            log.warn("Ticker freshness diagnostics could not read tickers", exception);
        }

        JsonArray rows = new JsonArray();
        // Rows are built in PAIRS, DCA, WATCH_MODE order. Each call samples and updates the shared
        // maps for its positions, so every GET of this endpoint counts as one more sample per key
        // and sets the sample gaps.
        addTickerFreshnessRows(rows, MemoryPositionLogType.PAIRS, tickers, now, thresholdSeconds);
        addTickerFreshnessRows(rows, MemoryPositionLogType.DCA, tickers, now, thresholdSeconds);
        addTickerFreshnessRows(rows, MemoryPositionLogType.WATCH_MODE, tickers, now, thresholdSeconds);

        JsonObject result = new JsonObject();
        result.addProperty("serverTime", now);
        // The same instant in epoch seconds, truncated, next to the millisecond value.
        result.addProperty("serverTimeEpoch", now / 1000L);
        result.addProperty("staleSeconds", thresholdSeconds);
        result.addProperty("enabled", true);
        result.addProperty("exchange", EvmeRoService.getActiveExchange().name());
        result.addProperty("market", EvmeRoService.getActiveMarket());
        // tickerCount is 0 when the fetch failed or returned null.
        result.addProperty("tickerCount", tickers.size());
        if (tickerError != null) {
            result.addProperty("tickerError", tickerError);
        }
        result.add("rows", rows);

        return GsonHolder.gson().toJson(result);
    }

    @CrossOrigin
    @PostMapping(value = "/diagnostics/ticker-freshness/reset", produces = MediaType.APPLICATION_JSON_VALUE)
    public String resetTickerFreshnessDiagnostics(@RequestParam(required = false) String token) {
        // After clearing, the next poll treats every key as new: samples restart at 1, so rows
        // show OBSERVING, and episode counts and averages restart at 0.
        clearTickerFreshnessDiagnostics();
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        // The response reports whether diagnostics are enabled, since a reset is accepted either
        // way.
        result.addProperty("enabled", appPropertiesUtil.isTickerDiagnosticsEnabled());
        result.addProperty("serverTime", System.currentTimeMillis());
        return result.toString();
    }

    /**
     * Empties each of the twenty diagnostic maps, so the next poll starts with no prices, times,
     * gaps, statuses or episodes.
     */
    private void clearTickerFreshnessDiagnostics() {
        diagnosticPositionPrices.clear();
        diagnosticTickerPrices.clear();
        diagnosticTickerBidPrices.clear();
        diagnosticTickerFingerprints.clear();
        diagnosticPositionChangedAt.clear();
        diagnosticTickerBidChangedAt.clear();
        diagnosticTickerChangedAt.clear();
        diagnosticLastSampleAt.clear();
        diagnosticPositionMaxSampleGapSeconds.clear();
        diagnosticTickerBidMaxSampleGapSeconds.clear();
        diagnosticTickerMaxSampleGapSeconds.clear();
        diagnosticFirstSeenAt.clear();
        diagnosticSamples.clear();
        diagnosticStatuses.clear();
        diagnosticStaleStartedAt.clear();
        diagnosticStaleEvents.clear();
        diagnosticStaleTotalMillis.clear();
        diagnosticPipelineStartedAt.clear();
        diagnosticPipelineEvents.clear();
        diagnosticPipelineTotalMillis.clear();
    }

    /**
     * Carries the same time and threshold fields as the enabled response, with enabled false, no
     * rows, and no exchange, market or ticker count.
     */
    private String disabledTickerFreshnessDiagnostics(long now, long thresholdSeconds) {
        JsonObject result = new JsonObject();
        result.addProperty("serverTime", now);
        result.addProperty("serverTimeEpoch", now / 1000L);
        result.addProperty("staleSeconds", thresholdSeconds);
        result.addProperty("enabled", false);
        result.add("rows", new JsonArray());
        return GsonHolder.gson().toJson(result);
    }

    @CrossOrigin
    @GetMapping(value = "/data/notification",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String notifications(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(evmeRoService.getNotifications());
    }

    @CrossOrigin
    @GetMapping(value = "/data/heartbeats",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String heartbeats(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(EvmeRoService.getHeartbeats());
    }

    @CrossOrigin
    @GetMapping(value = "/data/misc",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String misc(@RequestParam(required = false) String token) {
        // The service's JSON object is rendered with toString instead of through Gson.
        return dataService.getMiscData().toString();
    }

    @CrossOrigin
    @GetMapping(value = "/data/stats",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String stats(@RequestParam(required = false) String token) {
        return dataService.getStats().toString();
    }

    @CrossOrigin
    @GetMapping(value = "/data/properties",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String properties(@RequestParam(required = false) String token, HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        return dataService.getProperties(request, sessionType).toString();
    }

    @CrossOrigin
    @GetMapping(value = "/errors/log",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String logFile(@RequestParam(required = false) String token) throws IOException {
        return dataService.getErrorLog();
    }

    @CrossOrigin
    @GetMapping(value = "/errors/log/zipped",  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedLogFile(@RequestParam(required = false) String token) throws IOException {
        // When the service supplies no zipped log, the handler returns a null ResponseEntity and
        // attaches no file.
        Resource resource = dataService.getErrorLogZipped();
        if(resource == null) {
            return null;
        }
        // The download name is stamped with Util.getDateTimeSeconds(), so downloads made in
        // different seconds get different names.
        String fileName = String.format(Locale.US, "EvmeRoLog%s.zip", Util.getDateTimeSeconds());

        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/log", produces = MediaType.APPLICATION_JSON_VALUE)
    public String feederLogFile(@RequestParam(required = false) String token) {
        try {
            // Any failure, not only an IOException, is logged with its message and answered with
            // an empty string.
            return dataService.getFeederErrorLog();
        } catch (Exception exception) {
            log.error("There was an error accessing the feeder log {}", exception.getMessage());
            return "";
        }
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/log/zipped",  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedFeederLogFile(@RequestParam(required = false) String token) throws IOException {
        Resource resource = dataService.getFeederErrorLogZipped();
        if(resource == null) {
            return null;
        }

        // Same download handling as zippedLogFile, with its own name prefix.
        String fileName = String.format(Locale.US, "PTFeederLog%s.zip", Util.getDateTimeSeconds());

        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }


    @CrossOrigin
    @GetMapping(value = "/latest/backup/zipped",  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> latestBackup(@RequestParam(required = false) String token) throws IOException {
        // Relative path, resolved against the working directory. Unlike the two zip endpoints
        // below, this directory is not created here, so if it is missing Files.list throws.
        Path backupDirectory = Paths.get("data/backup");
        Optional<Path> lastFilePath;
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> files = Files.list(backupDirectory)) {
            // Picks, among regular files whose name starts with "ptdb-" in any letter case, the
            // one with the newest modification time.
            lastFilePath = files
                    .filter(e -> !Files.isDirectory(e))
                    .filter(e -> StringUtils.startsWithIgnoreCase(e.getFileName().toString(), "ptdb-"))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
        }


        if(lastFilePath.isPresent()) {
            // Loaded through a file: URL built from the absolute path. The exists check covers a
            // file removed between listing and loading.
            Resource resource = resourceLoader.getResource("file:" + lastFilePath.get().toAbsolutePath());
            if (resource.exists()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType("application/octet-stream"))
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                        .body(resource);
            }
        }
        // No matching file, or the file vanished: the handler returns null.
        return null;
    }

    @CrossOrigin
    @GetMapping(value = "/unaccounted/zipped",  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> unAccountedFolder(@RequestParam(required = false) String token) throws Exception {
        Path unaccountedDirectory = Paths.get("data/unaccounted");
        // The folder does not exist until something is written there, e.g. on a new install.
        Files.createDirectories(unaccountedDirectory);

        // Maps each file's name to its contents as UTF-8 bytes, for zipping below.
        Map<String, byte[]> dataMap = new HashMap<>();
        try (Stream<Path> files = Files.list(unaccountedDirectory)) {
            // Only regular files at the top level are read; subdirectories are skipped, not
            // entered.
            files
                    .filter(e -> !Files.isDirectory(e))
                    .forEach(file -> {
                        Resource fileResource = resourceLoader.getResource("file:" + file.toAbsolutePath());
                        if (fileResource.exists()) {
                            StringBuilder dataLines = new StringBuilder();
                            // Reads the file as UTF-8 line by line and rejoins the lines with
                            // "\n". CRLF endings therefore become LF, and a non-empty result
                            // always ends with a newline; an empty file gives empty bytes.
                            try(LineIterator it = FileUtils.lineIterator(fileResource.getFile(), "UTF-8")) {
                                while (it.hasNext()) {
                                    String line = it.nextLine();
                                    dataLines.append(line).append("\n");
                                }
                            } catch (IOException e) {
                                // A read error only prints the stack trace; the lines read before
                                // it are still put into the map below.
                                e.printStackTrace();
                            }
                            dataMap.put(file.toFile().getName(),dataLines.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    });
        }



        // The zip is built at this fixed path inside data/backup on every call, and the client
        // receives it under the name unaccounted.zip.
        String path = "data/backup/lastunaccounteddownload.zip";

        Util.createZipFile(path,dataMap);
        Resource resource = resourceLoader.getResource("file:" + path);
        String fileName = "unaccounted.zip";
        // The handler returns null when no file exists at the path after building.
        if (resource.exists()) {
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                    .body(resource);
        }

        return null;
    }

    @CrossOrigin
    @GetMapping(value = "/ordersettings/zipped",  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> ordersettingsFolder(@RequestParam(required = false) String token) throws Exception {
        // Same read-and-zip steps as unAccountedFolder, for data/ordersettings. The directory is
        // created first so the listing does not fail on a fresh install.
        Path orderSettingsDirectory = Paths.get("data/ordersettings");
        Files.createDirectories(orderSettingsDirectory);

        Map<String, byte[]> dataMap = new HashMap<>();

        try (Stream<Path> files = Files.list(orderSettingsDirectory)) {
            files
                    .filter(e -> !Files.isDirectory(e))
                    .forEach(file -> {
                        Resource fileResource = resourceLoader.getResource("file:" + file.toAbsolutePath());
                        if (fileResource.exists()) {
                            StringBuilder dataLines = new StringBuilder();
                            try(LineIterator it = FileUtils.lineIterator(fileResource.getFile(), "UTF-8")) {
                                while (it.hasNext()) {
                                    String line = it.nextLine();
                                    dataLines.append(line).append("\n");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            dataMap.put(file.toFile().getName(),dataLines.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    });
        }



        // Fixed path reused on every call; the client receives the file as ordersettings.zip.
        String path = "data/backup/lastordersettingsdownload.zip";

        Util.createZipFile(path,dataMap);
        Resource resource = resourceLoader.getResource("file:" + path);
        String fileName = "ordersettings.zip";
        if (resource.exists()) {
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                    .body(resource);
        }

        return null;
    }

    @CrossOrigin
    @GetMapping(value = "/health",  produces = MediaType.APPLICATION_JSON_VALUE)
    public String healthCheck() {
        // Fixed body "true"; it takes no token and calls no service.
        return "true";
    }

    @CrossOrigin
    @PostMapping("/globalSellOnlyMode")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void sellOnlyMode(@RequestParam(required = false) String token, @RequestParam boolean enabled) {
        settingsService.sellOnlyMode(enabled);
    }

    @CrossOrigin
    @PostMapping("/globalTradingEnabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void globalTradingEnabled(@RequestParam(required = false) String token, @RequestParam boolean enabled) {
        // Sets the flag in memory, then persists it through saveAllStorageData.
        appPropertiesUtil.setGlobalTradingEnabled(enabled);
        appPropertiesUtil.saveAllStorageData();
        log.info("DEBUG: Global Trading was just changed to: {}", enabled);
    }

    @CrossOrigin
    @GetMapping(path = "/account/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    public String account(HttpServletRequest request) {
        // Monitor sessions get only language and skin. Every other setting, including the masked
        // license and the test mode balance, is withheld from them.
        SessionType sessionType = StaticUtil.getSessionType(request);
        JsonObject settingObject = new JsonObject();
        if(permissionsUtil.isMonitor(sessionType)) {
            settingObject.addProperty(SettingName.LANGUAGE.name(), appPropertiesUtil.getLanguage());
            settingObject.addProperty(SettingName.SKIN.name(), appPropertiesUtil.getSkin());
            return GsonHolder.gson().toJson(settingObject);
        }

        // Walks the stored APPLICATION settings. The checks below run in order, and the first
        // match decides what, if anything, is written for that setting.
        List<SettingEntity> allSettings = repositoryService.getSettingsByType(SettingType.APPLICATION);
        allSettings.forEach(setting -> {
            if(setting.getName().equalsIgnoreCase(SettingName.LICENSE.name())) {
                // Shows only the first and last five characters: a license "ABCDEFGHIJKL" is sent
                // as "ABCDE*****HIJKL". The value comes from appPropertiesUtil, not from the
                // stored setting.
                String license = String.format("%s*****%s", appPropertiesUtil.getLicense().substring(0, 5), appPropertiesUtil.getLicense().substring(appPropertiesUtil.getLicense().length() - 5));
                settingObject.addProperty(setting.getName(), license);
                return;
            }
            // The API key, API secret and unique version are never sent to the client.
            if(setting.getName().equalsIgnoreCase(SettingName.API_KEY.name())) {
                return;
            }
            if(setting.getName().equalsIgnoreCase(SettingName.API_SECRET.name())) {
                return;
            }
            if(setting.getName().equalsIgnoreCase(SettingName.UNIQUE_VERSION.name())) {
                return;
            }
            // PTN_ settings are hidden unless the full version is active.
            if(setting.getName().startsWith("PTN_") && !ConfigApi.isFullVersion()) {
                return;
            }

            // With a forced port, the reported value is StaticUtil.port rather than the stored
            // setting.
            if(setting.getName().equalsIgnoreCase(SettingName.PORT.name()) && StaticUtil.forcePort) {
                settingObject.addProperty(setting.getName(), String.valueOf(StaticUtil.port));
                return;
            }

            // Values below 2 are reported as 2, including non-numeric ones that toInt turns into
            // 0. This matches the minimum that the POST handler enforces.
            if(setting.getName().equalsIgnoreCase(SettingName.PROTECTION_SERVICE_UNAVAILABLE.name()) && NumberUtils.toInt(setting.getValue()) < 2) {
                settingObject.addProperty(setting.getName(), String.valueOf(2));
                return;
            }

            settingObject.addProperty(setting.getName(), setting.getValue());
        });

        // Reported as true while the support code's expiry lies in the future; the POST handler
        // sets that expiry to now plus or minus 60 minutes.
        settingObject.addProperty(SettingName.SUPPORT_ACCESS.name(), Boolean.toString(StaticUtil.supportAccessCode.getValue().isAfter(Util.getDateTime())));
        settingObject.addProperty(SettingName.TICKER_DIAGNOSTICS_ENABLED.name(), Boolean.toString(appPropertiesUtil.isTickerDiagnosticsEnabled()));

        // The balance is rounded to three decimals with HALF_DOWN: 1.2345 becomes 1.234, while
        // 1.23451 becomes 1.235.
        BigDecimal balance = BigDecimal.valueOf(evmeRoService.getBalanceForActiveMarket()).setScale(3, RoundingMode.HALF_DOWN);
        settingObject.addProperty(SettingName.TEST_MODE_BALANCE.name(), balance.toPlainString());

        return GsonHolder.gson().toJson(settingObject);
    }

    @CrossOrigin
    @PostMapping(path = "/account/settings")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void account(@RequestBody(required = false) String data, HttpServletResponse response) throws IOException {
        // These locals start with the current values. A submitted field replaces its local, so the
        // checks after the loop use the new value when one is sent and the current one otherwise.
        String store = appPropertiesUtil.getKeyStore();
        String storeType = appPropertiesUtil.getKeyStoreType();
        String feederLocation = appPropertiesUtil.getPTFeederLocation();
        String serverAddress = appPropertiesUtil.getServerAddress();
        // These flags record which follow-up steps to run after saving, so each step runs once
        // however many related fields were sent.
        boolean reloadService = false;
        boolean reloadNotifications = false;
        boolean testModeChanged = false;
        boolean exchangeFeeChanged = false;

        // Only names in SettingName are looked up below, and JsonObject.has is case-sensitive. Any
        // other key in the body, or one in a different case, is ignored.
        JsonObject jsonResponse = GsonHolder.gson().fromJson(data, JsonObject.class);
        List<SettingEntity> toSaveSettings = new ArrayList<>();
        for(SettingName settingName : SettingName.values()) {
            if(!jsonResponse.has(settingName.name())) {
                continue;
            }
            // License, API key, API secret and unique version cannot be changed here, even if the
            // body contains them.
            if(settingName.equals(SettingName.LICENSE) || settingName.equals(SettingName.API_KEY)
                    || settingName.equals(SettingName.API_SECRET) || settingName.equals(SettingName.UNIQUE_VERSION)) {
                continue;
            }
            // Advanced notifications and PTN_ settings are dropped without an error unless the
            // full version is active.
            if(settingName.equals(SettingName.ADVANCED_NOTIFICATIONS) && !ConfigApi.isFullVersion()) {
                continue;
            }
            if(settingName.name().startsWith("PTN_") && !ConfigApi.isFullVersion()) {
                continue;
            }

            JsonElement element = jsonResponse.get(settingName.name());
            SettingEntity settingEntity = new SettingEntity();
            settingEntity.setName(settingName);
            settingEntity.setType(SettingType.APPLICATION);

            // Value conversion: JSON null becomes an empty string, an object is stored as its JSON
            // text, and anything else is trimmed, so " 8080 " is saved as "8080".
            if(!element.isJsonNull()) {
                if(element.isJsonObject()) {
                    settingEntity.setValue(element.getAsJsonObject().toString());
                } else {
                    settingEntity.setValue(StringUtils.trim(element.getAsString()));
                }
            } else {
                settingEntity.setValue("");
            }

            // The SSL store and store type are needed by the PEM check after the loop.
            if(settingName.equals(SettingName.SSL_KEY_STORE)) {
                store = settingEntity.getValue();
            }
            if(settingName.equals(SettingName.SSL_KEY_STORE_TYPE)) {
                storeType = settingEntity.getValue();
            }
            // A margin trading field, changed or not, causes the service to be re-initialized
            // after saving.
            if(settingName.equals(SettingName.MARGIN_TRADING)) {
                reloadService = true;
            }
            // The feeder location is validated after the loop against the file system.
            if(settingName.equals(SettingName.PTFEEDER)) {
                feederLocation = settingEntity.getValue();
            }
            if(settingName.equals(SettingName.TEST_MODE)) {
                testModeChanged = true;
            }
            if(settingName.equals(SettingName.EXCHANGE_FEE)) {
                exchangeFeeChanged = true;
            }
            // Port rules: blank is rejected. An unchanged number passes with no further checks. A
            // new number is rejected when the port is forced, or when StaticUtil.available returns
            // a message for it on the server address known at this point.
            if(settingName.equals(SettingName.PORT)) {
                if(StringUtils.isBlank(settingEntity.getValue())) {
                    // Every rejection in this handler calls sendError with 304 and returns before
                    // saveAllSettings, so nothing from the batch is saved. A test mode balance
                    // reached earlier in the loop has, however, already been written.
                    response.sendError(304, "Server port cannot be blank.");
                    return;
                }
                // toInt yields 0 for non-numeric text, so "abc" is compared against the current
                // port as 0.
                int newPort = NumberUtils.toInt(settingEntity.getValue());
                if(newPort != appPropertiesUtil.getPort()) {
                    if(StaticUtil.forcePort) {
                        response.sendError(304, "You are not allowed to change port");
                        return;
                    }
                    Optional<String> portValue = StaticUtil.available(serverAddress, newPort);
                    if(portValue.isPresent()) {
                        response.sendError(304, portValue.get());
                        return;
                    }
                }
            }
            // The minimum is 2 minutes: 1, 0 or non-numeric text is rejected, and the message is
            // logged as well as sent.
            if(settingName.equals(SettingName.PROTECTION_SERVICE_UNAVAILABLE) && NumberUtils.toInt(settingEntity.getValue()) < 2) {
                String errormessage = "Service Unavailable Timeout cannot be less than 2 minutes.";
                log.error(errormessage);
                response.sendError(304, errormessage);
                return;
            }
            // The new address replaces the local used by the ping check after the loop; a blank
            // one is rejected.
            if(settingName.equals(SettingName.SERVER_ADDRESS)) {
                serverAddress = settingEntity.getValue();
                if(StringUtils.isBlank(serverAddress)) {
                    response.sendError(304, "Server address cannot be blank. Use default 0.0.0.0");
                    return;
                }
            }
            // StaticUtil.validateContextPath returns a message only when the path is refused, and
            // that message becomes the error text.
            if(settingName.equals(SettingName.CONTEXT_PATH)) {
                Optional<String> result = StaticUtil.validateContextPath(settingEntity.getValue());
                if(result.isPresent()) {
                    response.sendError(304, result.get());
                    return;
                }
            }

            // A chat, token or commands-enabled field of either messaging slot makes the messaging
            // service reload after saving.
            if(settingName.equals(SettingName.TELEGRAM_CHAT_1) || settingName.equals(SettingName.TELEGRAM_CHAT_2) ||
                    settingName.equals(SettingName.TELEGRAM_TOKEN_1) || settingName.equals(SettingName.TELEGRAM_TOKEN_2) ||
                    settingName.equals(SettingName.DISCORD_CHAT_1) || settingName.equals(SettingName.DISCORD_CHAT_2) ||
                    settingName.equals(SettingName.DISCORD_TOKEN_1) || settingName.equals(SettingName.DISCORD_TOKEN_2) ||
                    settingName.equals(SettingName.PTN_DISCORD_COMMANDS_ENABLED_1) || settingName.equals(SettingName.PTN_DISCORD_COMMANDS_ENABLED_2) ||
                    settingName.equals(SettingName.PTN_TELEGRAM_COMMANDS_ENABLED_1) || settingName.equals(SettingName.PTN_TELEGRAM_COMMANDS_ENABLED_2)) {
                reloadNotifications = true;
            }
            // Written straight to the test mode balance store for the active market, outside the
            // batch saved at the end. The submitted amount is passed with zeros for the other
            // numeric arguments.
            if(settingName.equals(SettingName.TEST_MODE_BALANCE)) {
                BigDecimal startBalancehotConfig = new BigDecimal(settingEntity.getValue());
                repositoryService.saveTestModeBalance(new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), new CompleteBalance("", startBalancehotConfig, BigDecimal.ZERO, BigDecimal.ZERO, null)));
                log.info("Setting test mode balance: {}", settingEntity.getValue());
            }
            // Support access is never stored as a setting. True issues a new 15-character code,
            // valid for 60 minutes and written to the log. False replaces it with a 50-character
            // code whose expiry is 60 minutes in the past, so the GET reports access as off.
            if(settingName.equals(SettingName.SUPPORT_ACCESS)) {
                StaticUtil.supportAccessCode = new ImmutablePair<>(secureAlphanumeric(50), Util.getDateTime().plusMinutes(60));
                if(Boolean.parseBoolean(settingEntity.getValue())) {
                    StaticUtil.supportAccessCode = new ImmutablePair<>(secureAlphanumeric(15), Util.getDateTime().plusMinutes(60));
                    log.info("Please give this access code to support: {}", StaticUtil.supportAccessCode.getKey());
                } else {
                    StaticUtil.supportAccessCode = new ImmutablePair<>(secureAlphanumeric(50), Util.getDateTime().minusMinutes(60));
                }
            } else {
                // Every other accepted field joins the batch saved after all checks pass.
                toSaveSettings.add(settingEntity);
            }
        }

        // A store type containing PEM, in any case, requires the store path to end in .properties.
        // For example, type "pem" with store "cert.pem" is rejected.
        if((StringUtils.isNotBlank(store) || StringUtils.isNotBlank(storeType)) && StringUtils.containsIgnoreCase(storeType, "PEM") && !StringUtils.endsWithIgnoreCase(store, ".properties")) {
            response.sendError(304, "When using PEM you must define it in a .properties file");
            return;
        }

        // This rejects a path that ends in neither a forward slash nor a backslash.
        if(StringUtils.isNotBlank(feederLocation) && !feederLocation.endsWith("/") && !feederLocation.endsWith("\\")) {
            response.sendError(304, "Please add a trailing slash to PTFeeder location");
            return;
        }

        // Removes the last forward slash and checks for the feeder DLL under the result. For
        // example, "/opt/feeder/" becomes "/opt/feeder", and the DLL must exist directly inside
        // that folder.
        if(StringUtils.isNotBlank(feederLocation)) {
            feederLocation = Util.replaceLast(feederLocation, "/", "");
            String dllLocation = feederLocation + "/pt-feeder.dll";
            File file = new File(dllLocation);
            if(!file.exists()) {
                response.sendError(304, "This is not a valid PTFeeder location");
                return;
            }
        }

        if(StringUtils.isNotBlank(serverAddress) && !serverAddress.equalsIgnoreCase("0.0.0.0")) {
            Optional<String> error = configApi.pingServerNewAddress(serverAddress);
            if(error.isPresent()) {
                response.sendError(304, error.get());
                return;
            }
        }

        // Reached only when every check passed. It saves the batch, then reloads all properties
        // from the database so the steps below read the new values.
        repositoryService.saveAllSettings(toSaveSettings);

        appPropertiesUtil.loadAllDataFromDB();

        // Re-initializes the service after a margin trading field was sent.
        if(reloadService) {
            evmeRoService.initService(false);
        }
        if(testModeChanged) {
            // On a test mode change, the static flag follows the reloaded setting and all cached
            // and memory data is removed. A switch to live on a leverage exchange also posts a
            // notification asking for a restart.
            EvmeRoService.setTestMode(appPropertiesUtil.isTestMode());
            repositoryService.removeAllCachedAndMemoryData();
            if(!appPropertiesUtil.isTestMode() && EvmeRoService.isLeverageExchange()) {
                EvmeRoService.addNotification("Please restart your bot after switching to LIVE");
            }
        }

        if(reloadNotifications) {
            messagingService.reloadService();
        }

        if(exchangeFeeChanged) {
            // The custom fee is read back from the reloaded properties, so it reflects the saved
            // value.
            EvmeRoService.setCustomExchangeFee(appPropertiesUtil.getExchangeFee());
        }
    }

    @CrossOrigin
    @PostMapping("/newsfeed/mark")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void markNewsFeed() {
        // Stores the current time as the news feed read mark and persists all data.
        appPropertiesUtil.setLastNewsFeedDate(Util.getDateTimeSeconds());
        appPropertiesUtil.saveAllData();
    }

    @CrossOrigin
    @PostMapping("/notification/mark")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void markNotification() {
        // Stores the current time as the notification read mark and persists all data.
        appPropertiesUtil.setLastNotificationDate(Util.getDateTimeSeconds());
        appPropertiesUtil.saveAllData();
    }

    @CrossOrigin
    @GetMapping(path = "/assistant/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public String assistantList() {
        // Queries the assistant API with the license and the password hash kept in general data.
        LicenseInfo licenseInfo = assistantApi.list(appPropertiesUtil.getLicense(), repositoryService.getGeneralData().getPassword());
        return GsonHolder.gson().toJson(licenseInfo);
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/apikey/add")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assistantAddKey(@RequestParam String apiKey, HttpServletResponse response) throws IOException {
        // An error message from the assistant API becomes a 304 carrying that text; otherwise the
        // 204 from @ResponseStatus stands.
        Optional<String> error = assistantApi.addKey(appPropertiesUtil.getLicense(), apiKey);
        if(error.isPresent()) {
            response.sendError(304, error.get());
        }
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/apikey/remove")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assistantRemoveKey(@RequestParam String apiKey, HttpServletResponse response) throws IOException {
        // Same error handling as assistantAddKey, for removing a key.
        Optional<String> error = assistantApi.removeKey(appPropertiesUtil.getLicense(), apiKey);
        if(error.isPresent()) {
            response.sendError(304, error.get());
        }
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/redeem")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assistantRedeemVoucher(@RequestParam VoucherType voucherType, @RequestParam String voucherCode, HttpServletResponse response) throws IOException {
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        String passwordHash = generalDataEntity.getPassword();
        // The redeem call needs the license, the stored password hash, the voucher type and the
        // code. fetchMyProducts then runs whether or not the call returned an error.
        Optional<String> error = assistantApi.redeemVoucher(appPropertiesUtil.getLicense(), passwordHash, voucherType, voucherCode);
        if(error.isPresent()) {
            response.sendError(304, error.get());
        }
        configApi.fetchMyProducts();
    }

    @CrossOrigin
    @PostMapping("/messaging/testmessage")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void messagingTestMessage(MessagingPlatform platform, String token, String chatId, HttpServletResponse response) throws IOException {
        // Chat-based test: the token and chat id are passed and the webhook is null. These
        // parameters are bound from request parameters by name.
        Optional<String> error = messagingService.sendTestMessage(platform, token, chatId, null);
        if(error.isPresent()) {
            response.sendError(304, error.get());
        }
    }

    @CrossOrigin
    @PostMapping("/messaging/testwebhookmessage")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void messagingTestMessage(MessagingPlatform platform, String webhook, HttpServletResponse response) throws IOException {
        // Webhook overload: the token and chat id are null and only the webhook is passed.
        Optional<String> error = messagingService.sendTestMessage(platform, null, null, webhook);
        if(error.isPresent()) {
            response.sendError(304, error.get());
        }
    }

    @CrossOrigin
    @PostMapping("/balance/reserve")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void reserveAmount(String currencyPair, double amount, HttpServletResponse response) throws IOException {
        // Reserving is refused on leverage exchanges before the action service is called;
        // releasing below has no such check.
        if(EvmeRoService.isLeverageExchange()) {
            response.sendError(304, "This action is not supported on this exchange");
            return;
        }
        Optional<String> result = actionService.doReserveAmount(currencyPair, amount, null);
        if(result.isPresent()) {
            response.sendError(304, result.get());
        }
    }

    @CrossOrigin
    @PostMapping("/balance/release")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void releaseAmount(String currencyPair, double amount, HttpServletResponse response) throws IOException {
        Optional<String> result = actionService.doReleaseAmount(currencyPair, amount);
        if(result.isPresent()) {
            response.sendError(304, result.get());
        }
    }

    @CrossOrigin
    @PostMapping("/reversal/remove")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void reversalRemovePosition(int reversalPositionId) {
        // Deletes the reversal position by id and logs that it was deleted.
        repositoryService.deleteReversalPositionById(reversalPositionId);
        log.info("Reversal position deleted");
    }

    @CrossOrigin
    @ResponseBody
    @PostMapping("/hotconfig/save")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void saveHotconfig(HttpServletResponse response, String propertyName, String value) {
        // The single name and value are wrapped in CaseLessProperties before saving. A false
        // result sets status 304 instead of the default 204.
        log.info("Hotconfig called to set {} to value {}", propertyName, value);
        CaseLessProperties caseLessProperties = new CaseLessProperties();
        caseLessProperties.put(propertyName, value);
        boolean result = settingsService.saveHotConfig(caseLessProperties);
        if(!result) {
            response.setStatus(304);
        }
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping("/sso/token")
    public String managerSSOToken() {
        JsonObject object = new JsonObject();
        // Each call issues a fresh 50-character token and appends it to StaticUtil.ssoTokenList.
        String token = secureAlphanumeric(50);
        StaticUtil.ssoTokenList.add(token);
        object.addProperty("token", token);
        return object.toString();
    }

    @CrossOrigin
    @GetMapping("/data/exchanges")
    public String exchanges() {
        List<JsonObject> exchangesData = new ArrayList<>();

        // A MULTIEXCHANGE license lists every exchange except EMPTY. Any other license lists its
        // own exchange, and one specific license exchange name also gets the two futures entries
        // added below.
        if(StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
            for (Exchanges exchange : Exchanges.values()) {
                if (exchange.equals(Exchanges.EMPTY)) {
                    continue;
                }
                exchangesData.add(StaticUtil.createExchangeData(exchange));
            }
        } else {
            exchangesData.add(StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));
            if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
                exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURES));
                exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURESCOIN));
            }
        }

        // Sorted by each object's name field, so the output order does not depend on enum order or
        // on the branch taken.
        exchangesData.sort(Comparator.comparing(elem -> elem.get("name").getAsString()));

        JsonArray jsonArray = new JsonArray();
        exchangesData.forEach(jsonArray::add);

        return jsonArray.toString();
    }

    @CrossOrigin
    @GetMapping("/data/timezones")
    public String timezones() {
        JsonArray timezonesArray = new JsonArray();
        // One {key, value} object per entry of StaticUtil.timeZones, in that map's iteration
        // order.
        StaticUtil.timeZones.forEach((x,y) -> {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", x);
            jsonObject.addProperty("value", y);
            timezonesArray.add(jsonObject);
        });

        return timezonesArray.toString();
    }

    @CrossOrigin
    @GetMapping("/data/configs")
    public String configs() {
        JsonObject configData = new JsonObject();
        // Available configs are returned in natural string order.
        List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream().sorted().collect(Collectors.toList());

        // Signal configs are the public ones that do not start with "public-EvmeRo", plus
        // any whose name contains "signals_template". Public configs are the remainder, and SIGNAL
        // licenses get none.
        List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(config -> !config.startsWith("public-EvmeRo") || config.toLowerCase(Locale.ROOT).contains("signals_template")).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
        // Example of the split: a public config named public-EvmeRo-a goes to publicConfigs, while
        // public-EvmeRo-signals_template-a, or any name without the prefix, goes to signalConfigs.
        // A SIGNAL license still receives signalConfigs.
        List<String> publicConfigs = new ArrayList<>();
        if(!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
            publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(config -> !signalConfigs.contains(config)).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
        }

        configData.add("availableConfigs", GsonHolder.gson().toJsonTree(availableConfigs));
        configData.add("publicConfigs", GsonHolder.gson().toJsonTree(publicConfigs));
        configData.add("signalConfigs", GsonHolder.gson().toJsonTree(signalConfigs));

        return configData.toString();
    }

    @CrossOrigin
    @GetMapping(value = "/report/download",  produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> reportsLatest(@RequestParam(required = false) String token, PositionHistoryType type, String query, @RequestParam(defaultValue = "0") int offset) throws IOException {
        // The type and query select the report. A null resource gives a null response; otherwise
        // the file is sent under its own file name.
        Resource resource = dataService.getReport(type, query);
        if(resource== null) {
            return null;
        }
        String fileName = resource.getFilename();

        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }

    @CrossOrigin
    @GetMapping("/data/config/property/list")
    public String availableSettings() {
        JsonArray data = new JsonArray();
        // Builds one object per ConfigProperty constant, in declaration order, with its flags. The
        // regex source is added for each trading file the property applies to: PAIRS type gets
        // PAIRSPattern, DCA type gets DCAPattern, and BOTH gets both.
        for(ConfigProperty configProperty : ConfigProperty.values()) {
            JsonObject property = new JsonObject();
            property.addProperty("name", configProperty.name());
            property.addProperty("configType", configProperty.getConfigType().name());
            property.addProperty("hasDefault", configProperty.isHasDefault());
            property.addProperty("hasBuyTimes", configProperty.isHasBuyTimes());
            property.addProperty("replaceXWithNumbers", configProperty.isReplaceXWithNumbers());
            property.addProperty("replaceXWithLetters", configProperty.isReplaceXWithLetters());
            if (configProperty.getConfigType().equals(ConfigType.PAIRS) || configProperty.getConfigType().equals(ConfigType.BOTH)) {
                property.addProperty("PAIRSPattern", configProperty.getPattern(TradingFile.PAIRS).pattern());
            }
            if (configProperty.getConfigType().equals(ConfigType.DCA) || configProperty.getConfigType().equals(ConfigType.BOTH)) {
                property.addProperty("DCAPattern", configProperty.getPattern(TradingFile.DCA).pattern());
            }
            data.add(property);
        }

        return data.toString();
    }

    // Alphanumeric token drawn from a cryptographically strong random source
    private static String secureAlphanumeric(int count) {
        // With start and end both 0 and letters and numbers both true, the library picks only
        // ASCII letters and digits. Callers here use 15 characters for support codes and 50 for
        // SSO tokens and replacement codes.
        return RandomStringUtils.random(count, 0, 0, true, true, null, SECURE_RANDOM);
    }

    private void addTickerFreshnessRows(JsonArray rows, MemoryPositionLogType logType, Map<String, Ticker> tickers,
                                        long now, long staleSeconds) {
        // Reads the memory positions of one log type. Positions with a total amount of exactly 0
        // are skipped, so they get no row and no state update.
        Set<PositionEntity> positions = repositoryService.getAllMemoryPositionsByLogType(logType);
        for (PositionEntity position : positions) {
            if (position.getTotalAmount() == 0d) {
                continue;
            }

            String currencyPair = position.getCurrencyPair();
            // A key such as "DCA:ABC" ties all diagnostic maps to one log type and market, so a
            // market held in two log types is tracked twice, independently.
            String key = logType.name() + ":" + currencyPair;
            // The ticker is looked up by the position's currency pair; a missing entry gives a
            // null ticker and status NO_TICKER.
            Ticker ticker = tickers.get(currencyPair);
            // BigDecimal.valueOf uses the double's shortest decimal text, so a price of 0.1 is
            // compared as 0.1 and not as its binary expansion.
            BigDecimal positionPrice = BigDecimal.valueOf(position.getCurrentPrice());
            BigDecimal tickerPrice = getTickerDiagnosticPrice(ticker);
            BigDecimal tickerBid = getTickerDiagnosticBid(ticker);
            String tickerFingerprint = getTickerDiagnosticFingerprint(ticker);
            long firstSeenAt = diagnosticFirstSeenAt.computeIfAbsent(key, ignored -> now);
            // put stores this poll's time and returns the previous one. The first sample gets a
            // gap of -1, and later ones get whole seconds since the last poll, so polls 7,400 ms
            // apart give 7.
            Long previousSampleAt = diagnosticLastSampleAt.put(key, now);
            long sampleGapSeconds = previousSampleAt == null ? -1 : ageSeconds(now, previousSampleAt);
            // The max gap including this poll is computed before the update, so the log call below
            // can tell whether the unchanged stretch now ending was sampled continuously.
            long positionMaxSampleGapSeconds = maxSampleGapSeconds(diagnosticPositionMaxSampleGapSeconds.get(key), sampleGapSeconds);
            // Must run before updateDiagnosticPrice, because it needs the stored previous price
            // and changed-at time, which the update overwrites when the price moved.
            logDiagnosticLongUnchangedReset("positionPrice", diagnosticPositionPrices.get(key), positionPrice,
                    diagnosticPositionChangedAt.get(key), positionMaxSampleGapSeconds, now, key, logType, currencyPair,
                    position, ticker);
            // Returns when the position price last changed; a change also resets its max gap to 0.
            long positionChangedAt = updateDiagnosticPrice(diagnosticPositionPrices, diagnosticPositionChangedAt,
                    diagnosticPositionMaxSampleGapSeconds, key, positionPrice, sampleGapSeconds, now);
            long tickerMaxSampleGapSeconds = maxSampleGapSeconds(diagnosticTickerMaxSampleGapSeconds.get(key), sampleGapSeconds);
            // Without a ticker, the fingerprint state is left alone and 0 marks the ticker age as
            // unknown, which becomes -1 below.
            long tickerChangedAt = tickerFingerprint == null ? 0 :
                    updateDiagnosticTickerFingerprint(key, tickerFingerprint, tickerPrice, sampleGapSeconds, now);
            // Bid tracking runs only for a positive bid. Otherwise no bid state is touched and the
            // bid age stays unknown.
            long tickerBidMaxSampleGapSeconds = 0;
            if (tickerBid != null) {
                tickerBidMaxSampleGapSeconds = maxSampleGapSeconds(diagnosticTickerBidMaxSampleGapSeconds.get(key), sampleGapSeconds);
                logDiagnosticLongUnchangedReset("tickerBid", diagnosticTickerBidPrices.get(key), tickerBid,
                        diagnosticTickerBidChangedAt.get(key), tickerBidMaxSampleGapSeconds, now, key, logType, currencyPair,
                        position, ticker);
            }
            long tickerBidChangedAt = tickerBid == null ? 0 :
                    updateDiagnosticPrice(diagnosticTickerBidPrices, diagnosticTickerBidChangedAt,
                            diagnosticTickerBidMaxSampleGapSeconds, key, tickerBid, sampleGapSeconds, now);
            // Re-read after the updates: a change has just reset the matching max to 0, while an
            // unchanged value may have raised it. These are the values reported and used for the
            // status.
            positionMaxSampleGapSeconds = diagnosticPositionMaxSampleGapSeconds.getOrDefault(key, 0L);
            tickerMaxSampleGapSeconds = diagnosticTickerMaxSampleGapSeconds.getOrDefault(key, 0L);
            tickerBidMaxSampleGapSeconds = diagnosticTickerBidMaxSampleGapSeconds.getOrDefault(key, 0L);
            // Counts this poll, so the first poll of a key returns 1.
            int samples = diagnosticSamples.merge(key, 1, Integer::sum);
            long positionAgeSeconds = ageSeconds(now, positionChangedAt);
            // A changed-at value of 0 becomes -1 in the row, meaning no ticker or no positive bid.
            long tickerAgeSeconds = tickerChangedAt == 0 ? -1 : ageSeconds(now, tickerChangedAt);
            long tickerBidAgeSeconds = tickerBidChangedAt == 0 ? -1 : ageSeconds(now, tickerBidChangedAt);
            // Age of the exchange's own ticker timestamp, or -1 when the ticker or its date is
            // missing.
            long tickerExchangeAgeSeconds = getTickerExchangeAgeSeconds(ticker, now);
            BigDecimal differencePercent = getTickerDiagnosticDifferencePercent(positionPrice, tickerPrice);
            String status = tickerDiagnosticStatus(ticker, positionPrice, tickerPrice, samples, positionAgeSeconds,
                    tickerAgeSeconds, tickerBidAgeSeconds, tickerExchangeAgeSeconds, positionMaxSampleGapSeconds,
                    tickerMaxSampleGapSeconds, tickerBidMaxSampleGapSeconds, staleSeconds);
            // Must run after the status is known and before the row is built, because it opens or
            // closes the episodes whose counts and durations the row reports.
            updateTickerDiagnosticStatusStats(key, status, now, logType, currencyPair, position, positionPrice, ticker,
                    tickerPrice, differencePercent, positionAgeSeconds, tickerAgeSeconds, tickerBidAgeSeconds,
                    tickerExchangeAgeSeconds, sampleGapSeconds, positionMaxSampleGapSeconds,
                    tickerMaxSampleGapSeconds, tickerBidMaxSampleGapSeconds, samples, staleSeconds);

            JsonObject row = new JsonObject();
            row.addProperty("key", key);
            row.addProperty("logType", logType.name());
            row.addProperty("market", currencyPair);
            row.addProperty("positionPrice", toPlainPrice(positionPrice));
            // These null checks emit JSON null, whereas toPlainPrice would produce the string
            // "null".
            row.addProperty("tickerPrice", tickerPrice == null ? null : toPlainPrice(tickerPrice));
            row.addProperty("tickerBid", ticker == null || ticker.getHighestBid() == null ? null : toPlainPrice(ticker.getHighestBid()));
            row.addProperty("tickerAsk", ticker == null || ticker.getLowestAsk() == null ? null : toPlainPrice(ticker.getLowestAsk()));
            row.addProperty("tickerLast", ticker == null || ticker.getLast() == null ? null : toPlainPrice(ticker.getLast()));
            row.addProperty("positionAgeSeconds", positionAgeSeconds);
            row.addProperty("tickerAgeSeconds", tickerAgeSeconds);
            row.addProperty("tickerBidAgeSeconds", tickerBidAgeSeconds);
            row.addProperty("tickerExchangeAgeSeconds", tickerExchangeAgeSeconds);
            row.addProperty("sampleGapSeconds", sampleGapSeconds);
            row.addProperty("positionMaxSampleGapSeconds", positionMaxSampleGapSeconds);
            row.addProperty("tickerMaxSampleGapSeconds", tickerMaxSampleGapSeconds);
            row.addProperty("tickerBidMaxSampleGapSeconds", tickerBidMaxSampleGapSeconds);
            row.addProperty("firstSeenSeconds", ageSeconds(now, firstSeenAt));
            row.addProperty("samples", samples);
            row.addProperty("staleEvents", diagnosticStaleEvents.getOrDefault(key, 0));
            row.addProperty("currentStaleSeconds", currentStaleSeconds(key, now));
            row.addProperty("averageStaleSeconds", averageStaleSeconds(key, now));
            row.addProperty("pipelineEvents", diagnosticPipelineEvents.getOrDefault(key, 0));
            row.addProperty("currentPipelineSeconds", currentPipelineSeconds(key, now));
            row.addProperty("averagePipelineSeconds", averagePipelineSeconds(key, now));
            row.addProperty("status", status);
            row.addProperty("totalAmount", position.getTotalAmount());
            row.addProperty("positionLastUpdated", position.getLastUpdated());
            // differencePercent is left out when the ticker price is missing or zero.
            if (differencePercent != null) {
                row.addProperty("differencePercent", differencePercent);
            }
            if (ticker != null && ticker.getDate() != null) {
                // The exchange time is sent in epoch seconds.
                row.addProperty("tickerExchangeTime", ticker.getDate().toEpochSecond());
            }

            rows.add(row);
        }
    }

    /**
     * Reference price for comparisons: the highest bid when it is positive, otherwise the last
     * trade price, which may itself be null. For example, bid 0 with last 5.1 gives 5.1.
     */
    private BigDecimal getTickerDiagnosticPrice(Ticker ticker) {
        if (ticker == null) {
            return null;
        }
        if (ticker.getHighestBid() != null && ticker.getHighestBid().compareTo(BigDecimal.ZERO) > 0) {
            return ticker.getHighestBid();
        }
        return ticker.getLast();
    }

    private BigDecimal getTickerDiagnosticBid(Ticker ticker) {
        // Only a positive highest bid counts; zero, negative or missing gives null, which turns
        // bid tracking off for this poll.
        if (ticker == null || ticker.getHighestBid() == null || ticker.getHighestBid().compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        return ticker.getHighestBid();
    }

    private BigDecimal getTickerDiagnosticDifferencePercent(BigDecimal positionPrice, BigDecimal tickerPrice) {
        // Null when the ticker price is missing or zero; this also keeps divide from throwing on a
        // zero divisor.
        if (tickerPrice == null || tickerPrice.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // Percentage by which the position price is above (positive) or below the ticker price.
        // Position 101 against ticker 100 gives 1/100 at 8 decimals, times 100, then 4 decimals:
        // 1.0000.
        return positionPrice
                .subtract(tickerPrice)
                .divide(tickerPrice, 8, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .setScale(4, RoundingMode.HALF_UP);
    }

    private String getTickerDiagnosticFingerprint(Ticker ticker) {
        if (ticker == null) {
            return null;
        }
        // Joins the plain forms of bid, ask and last with "|", leaving blanks for missing parts.
        // Bid 1.50, no ask and last 1.6 give "1.5||1.6". Trailing zeros are stripped, so 1.50 and
        // 1.5 count as the same quote.
        String bid = ticker.getHighestBid() == null ? "" : toPlainPrice(ticker.getHighestBid());
        String ask = ticker.getLowestAsk() == null ? "" : toPlainPrice(ticker.getLowestAsk());
        String last = ticker.getLast() == null ? "" : toPlainPrice(ticker.getLast());
        return bid + "|" + ask + "|" + last;
    }

    private long updateDiagnosticPrice(Map<String, BigDecimal> priceMap, Map<String, Long> changedAtMap,
                                       Map<String, Long> maxSampleGapMap, String key, BigDecimal price,
                                       long sampleGapSeconds, long now) {
        // Shared by position price and bid tracking; equality uses compareTo, so 1.0 and 1.00
        // count as unchanged.
        BigDecimal previous = priceMap.get(key);
        if (previous != null && previous.compareTo(price) == 0) {
            // An unchanged value with a known gap raises the max gap. The stored changed-at time
            // is returned, and is created as now if it is missing.
            if (sampleGapSeconds >= 0) {
                maxSampleGapMap.merge(key, sampleGapSeconds, Math::max);
            }
            return changedAtMap.computeIfAbsent(key, ignored -> now);
        } else {
            // A new or different value is stored, its changed-at time becomes now, and its max gap
            // restarts at 0.
            priceMap.put(key, price);
            changedAtMap.put(key, now);
            maxSampleGapMap.put(key, 0L);
            return now;
        }
    }

    private long updateDiagnosticTickerFingerprint(String key, String fingerprint, BigDecimal tickerPrice,
                                                   long sampleGapSeconds, long now) {
        // Fingerprint counterpart of updateDiagnosticPrice, so a change in bid, ask or last
        // restarts the ticker clock. It also keeps diagnosticTickerPrices filled with the
        // reference price.
        String previous = diagnosticTickerFingerprints.get(key);
        if (previous != null && previous.equals(fingerprint)) {
            if (tickerPrice != null) {
                diagnosticTickerPrices.putIfAbsent(key, tickerPrice);
            }
            if (sampleGapSeconds >= 0) {
                diagnosticTickerMaxSampleGapSeconds.merge(key, sampleGapSeconds, Math::max);
            }
            return diagnosticTickerChangedAt.computeIfAbsent(key, ignored -> now);
        } else {
            diagnosticTickerFingerprints.put(key, fingerprint);
            if (tickerPrice != null) {
                diagnosticTickerPrices.put(key, tickerPrice);
            }
            diagnosticTickerChangedAt.put(key, now);
            diagnosticTickerMaxSampleGapSeconds.put(key, 0L);
            return now;
        }
    }

    private long maxSampleGapSeconds(Long currentMax, long sampleGapSeconds) {
        // Folds a gap into a stored max without saving it. A null max counts as 0, and a gap of -1
        // from a first sample leaves the max as is; max 8 with gap 12 gives 12.
        long max = currentMax == null ? 0L : currentMax;
        return sampleGapSeconds < 0 ? max : Math.max(max, sampleGapSeconds);
    }

    private void logDiagnosticLongUnchangedReset(String field, BigDecimal previousValue, BigDecimal currentValue,
                                                 Long changedAt, long maxSampleGapSeconds, long now, String key,
                                                 MemoryPositionLogType logType, String currencyPair,
                                                 PositionEntity position, Ticker ticker) {
        // Nothing is logged on a first sample, a missing value or time, or an unchanged value; the
        // warning fires only at the moment a value changes.
        if (previousValue == null || currentValue == null || changedAt == null || previousValue.compareTo(currentValue) == 0) {
            return;
        }
        long unchangedSeconds = ageSeconds(now, changedAt);
        // Only stretches of at least 180 seconds are logged: a value unchanged since 200 seconds
        // ago is logged, one unchanged for 120 seconds is not.
        if (unchangedSeconds < DIAGNOSTIC_LONG_UNCHANGED_SECONDS) {
            return;
        }
        // If any poll gap in the stretch exceeded 15 seconds, it was not watched continuously, and
        // the event is labelled a sampling gap reset instead of a long unchanged reset.
        String eventType = maxSampleGapSeconds > DIAGNOSTIC_MAX_CONTINUOUS_SAMPLE_GAP_SECONDS
                ? "sampling gap reset" : "long unchanged reset";
        log.warn("Ticker freshness {}: field={} key={} market={} logType={} unchangedSeconds={} maxSampleGapSeconds={} previousValue={} currentValue={} positionPrice={} tickerPrice={} tickerBid={} tickerAsk={} tickerLast={} totalAmount={} positionLastUpdated={} tickerExchangeTime={}",
                eventType,
                field,
                key,
                currencyPair,
                logType.name(),
                unchangedSeconds,
                maxSampleGapSeconds,
                toPlainPrice(previousValue),
                toPlainPrice(currentValue),
                position == null ? "null" : toPlainPrice(BigDecimal.valueOf(position.getCurrentPrice())),
                toPlainPrice(getTickerDiagnosticPrice(ticker)),
                ticker == null || ticker.getHighestBid() == null ? "null" : toPlainPrice(ticker.getHighestBid()),
                ticker == null || ticker.getLowestAsk() == null ? "null" : toPlainPrice(ticker.getLowestAsk()),
                ticker == null || ticker.getLast() == null ? "null" : toPlainPrice(ticker.getLast()),
                position == null ? "null" : position.getTotalAmount(),
                position == null ? "null" : position.getLastUpdated(),
                ticker == null || ticker.getDate() == null ? "null" : ticker.getDate().toString());
    }

    private String tickerDiagnosticStatus(Ticker ticker, BigDecimal positionPrice, BigDecimal tickerPrice, int samples,
                                          long positionAgeSeconds, long tickerAgeSeconds, long tickerBidAgeSeconds,
                                          long tickerExchangeAgeSeconds, long positionMaxSampleGapSeconds,
                                          long tickerMaxSampleGapSeconds, long tickerBidMaxSampleGapSeconds,
                                          long staleSeconds) {
        // The checks run in order and the first match wins. An exchange timestamp at least the
        // threshold old gives TICKER_STALE; an unknown date gives -1 and never matches.
        if (ticker == null) {
            return "NO_TICKER";
        }
        if (samples < 2) {
            return "OBSERVING";
        }
        if (tickerExchangeAgeSeconds >= staleSeconds) {
            return "TICKER_STALE";
        }
        // Ages are compared only when the position and ticker prices differ. Equal prices give OK
        // however long both have stood still.
        if (tickerPrice != null && positionPrice.compareTo(tickerPrice) != 0) {
            // With threshold 60: a position price unchanged for 90 seconds while the bid moved 10
            // seconds ago gives POSITION_PRICE_STALE. A bid age of -1 (no positive bid) matches
            // neither branch, so such a row ends as OK.
            if (positionAgeSeconds >= staleSeconds && tickerBidAgeSeconds >= 0 && tickerBidAgeSeconds < staleSeconds) {
                return "POSITION_PRICE_STALE";
            }
            if (positionAgeSeconds >= staleSeconds && tickerBidAgeSeconds >= staleSeconds) {
                // Both unchanged for at least the threshold: PIPELINE_UNCHANGED when all three
                // streams were polled with gaps of at most 15 seconds, say every 5 seconds, and
                // QUOTE_UNCHANGED once any 30-second gap occurred.
                if (isContinuouslySampled(positionMaxSampleGapSeconds)
                        && isContinuouslySampled(tickerMaxSampleGapSeconds)
                        && isContinuouslySampled(tickerBidMaxSampleGapSeconds)) {
                    return "PIPELINE_UNCHANGED";
                }
                return "QUOTE_UNCHANGED";
            }
        }
        return "OK";
    }

    private boolean isContinuouslySampled(long maxSampleGapSeconds) {
        // Continuous means the largest gap lies between 0 and 15 seconds inclusive.
        return maxSampleGapSeconds >= 0
                && maxSampleGapSeconds <= DIAGNOSTIC_MAX_CONTINUOUS_SAMPLE_GAP_SECONDS;
    }

    private long getTickerExchangeAgeSeconds(Ticker ticker, long now) {
        if (ticker == null || ticker.getDate() == null) {
            return -1;
        }
        // Uses whole epoch seconds of the exchange time; a time after now gives 0 rather than a
        // negative age.
        long tickerTime = ticker.getDate().toEpochSecond() * 1000L;
        return Math.max(0, (now - tickerTime) / 1000L);
    }

    private void updateTickerDiagnosticStatusStats(String key, String status, long now, MemoryPositionLogType logType,
                                                   String currencyPair, PositionEntity position, BigDecimal positionPrice,
                                                   Ticker ticker, BigDecimal tickerPrice, BigDecimal differencePercent,
                                                   long positionAgeSeconds, long tickerAgeSeconds, long tickerBidAgeSeconds,
                                                   long tickerExchangeAgeSeconds, long sampleGapSeconds,
                                                   long positionMaxSampleGapSeconds, long tickerMaxSampleGapSeconds,
                                                   long tickerBidMaxSampleGapSeconds, int samples, long staleSeconds) {
        // put returns the previous status, which is null on a key's first poll, so a first poll
        // can only start episodes, never end them.
        String previousStatus = diagnosticStatuses.put(key, status);
        // Stale covers NO_TICKER, TICKER_STALE and POSITION_PRICE_STALE, and pipeline covers
        // PIPELINE_UNCHANGED. OBSERVING, QUOTE_UNCHANGED and OK close whichever episode was open.
        boolean stale = isTickerDiagnosticStale(status);
        boolean wasStale = isTickerDiagnosticStale(previousStatus);
        boolean pipeline = isTickerDiagnosticPipeline(status);
        boolean wasPipeline = isTickerDiagnosticPipeline(previousStatus);

        if (!pipeline && wasPipeline) {
            // remove both reads the start time and closes the episode; without a start time,
            // nothing is added or logged.
            Long startedAt = diagnosticPipelineStartedAt.remove(key);
            if (startedAt != null) {
                // Example: an episode started 45,500 ms ago adds 45500 to the total and is logged
                // as lasting 45 seconds.
                long durationMillis = Math.max(0, now - startedAt);
                diagnosticPipelineTotalMillis.merge(key, durationMillis, Long::sum);
                logTickerDiagnosticPipelineEvent("ended", key, status, previousStatus, diagnosticPipelineEvents.getOrDefault(key, 0),
                        durationMillis / 1000L, logType, currencyPair, position, positionPrice, ticker, tickerPrice,
                        differencePercent, positionAgeSeconds, tickerAgeSeconds, tickerBidAgeSeconds,
                        tickerExchangeAgeSeconds, sampleGapSeconds, positionMaxSampleGapSeconds,
                        tickerMaxSampleGapSeconds, tickerBidMaxSampleGapSeconds, samples, staleSeconds);
            }
        }

        if (pipeline && !wasPipeline) {
            diagnosticPipelineStartedAt.put(key, now);
            // The event number counts episodes including this one, so the third start logs
            // eventNumber 3.
            int eventNumber = diagnosticPipelineEvents.merge(key, 1, Integer::sum);
            logTickerDiagnosticPipelineEvent("started", key, status, previousStatus, eventNumber, 0, logType, currencyPair,
                    position, positionPrice, ticker, tickerPrice, differencePercent, positionAgeSeconds,
                    tickerAgeSeconds, tickerBidAgeSeconds, tickerExchangeAgeSeconds, sampleGapSeconds,
                    positionMaxSampleGapSeconds, tickerMaxSampleGapSeconds, tickerBidMaxSampleGapSeconds,
                    samples, staleSeconds);
        }

        // A move between two stale statuses, such as NO_TICKER to TICKER_STALE, stays within one
        // episode and is neither counted nor logged again.
        if (stale && !wasStale) {
            diagnosticStaleStartedAt.put(key, now);
            int eventNumber = diagnosticStaleEvents.merge(key, 1, Integer::sum);
            logTickerDiagnosticStaleEvent("started", key, status, previousStatus, eventNumber, 0, logType, currencyPair,
                    position, positionPrice, ticker, tickerPrice, differencePercent, positionAgeSeconds, tickerAgeSeconds,
                    tickerBidAgeSeconds, tickerExchangeAgeSeconds, sampleGapSeconds,
                    positionMaxSampleGapSeconds, tickerMaxSampleGapSeconds, tickerBidMaxSampleGapSeconds,
                    samples, staleSeconds);
        }

        // Leaving a stale status adds the episode's length to the total and logs it with the count
        // of episodes so far.
        if (!stale && wasStale) {
            Long startedAt = diagnosticStaleStartedAt.remove(key);
            if (startedAt != null) {
                long durationMillis = Math.max(0, now - startedAt);
                diagnosticStaleTotalMillis.merge(key, durationMillis, Long::sum);
                logTickerDiagnosticStaleEvent("ended", key, status, previousStatus, diagnosticStaleEvents.getOrDefault(key, 0),
                        durationMillis / 1000L, logType, currencyPair, position, positionPrice,
                        ticker, tickerPrice, differencePercent, positionAgeSeconds, tickerAgeSeconds,
                        tickerBidAgeSeconds, tickerExchangeAgeSeconds, sampleGapSeconds,
                        positionMaxSampleGapSeconds, tickerMaxSampleGapSeconds, tickerBidMaxSampleGapSeconds,
                        samples, staleSeconds);
            }
        }
    }

    private void logTickerDiagnosticStaleEvent(String phase, String key, String status, String previousStatus,
                                               int eventNumber, long durationSeconds, MemoryPositionLogType logType,
                                               String currencyPair, PositionEntity position, BigDecimal positionPrice,
                                               Ticker ticker, BigDecimal tickerPrice, BigDecimal differencePercent,
                                               long positionAgeSeconds, long tickerAgeSeconds, long tickerBidAgeSeconds,
                                               long tickerExchangeAgeSeconds, long sampleGapSeconds,
                                               long positionMaxSampleGapSeconds, long tickerMaxSampleGapSeconds,
                                               long tickerBidMaxSampleGapSeconds, int samples, long staleSeconds) {
        // Logs every sampled value for one stale episode start or end. The position must not be
        // null, since its amount and update time are read directly.
        log.warn("Ticker freshness stale event {}: key={} eventNumber={} status={} previousStatus={} durationSeconds={} market={} logType={} positionPrice={} tickerPrice={} tickerBid={} tickerAsk={} tickerLast={} differencePercent={} positionAgeSeconds={} tickerAgeSeconds={} tickerBidAgeSeconds={} tickerExchangeAgeSeconds={} sampleGapSeconds={} positionMaxSampleGapSeconds={} tickerMaxSampleGapSeconds={} tickerBidMaxSampleGapSeconds={} staleThresholdSeconds={} samples={} totalAmount={} positionLastUpdated={} tickerExchangeTime={}",
                phase,
                key,
                eventNumber,
                status,
                StringUtils.defaultIfBlank(previousStatus, "NONE"),
                durationSeconds,
                currencyPair,
                logType.name(),
                toPlainPrice(positionPrice),
                toPlainPrice(tickerPrice),
                ticker == null || ticker.getHighestBid() == null ? "null" : toPlainPrice(ticker.getHighestBid()),
                ticker == null || ticker.getLowestAsk() == null ? "null" : toPlainPrice(ticker.getLowestAsk()),
                ticker == null || ticker.getLast() == null ? "null" : toPlainPrice(ticker.getLast()),
                toPlainPrice(differencePercent),
                positionAgeSeconds,
                tickerAgeSeconds,
                tickerBidAgeSeconds,
                tickerExchangeAgeSeconds,
                sampleGapSeconds,
                positionMaxSampleGapSeconds,
                tickerMaxSampleGapSeconds,
                tickerBidMaxSampleGapSeconds,
                staleSeconds,
                samples,
                position.getTotalAmount(),
                position.getLastUpdated(),
                ticker == null || ticker.getDate() == null ? "null" : ticker.getDate().toString());
    }

    private void logTickerDiagnosticPipelineEvent(String phase, String key, String status, String previousStatus,
                                                  int eventNumber, long durationSeconds, MemoryPositionLogType logType,
                                                  String currencyPair, PositionEntity position, BigDecimal positionPrice,
                                                  Ticker ticker, BigDecimal tickerPrice, BigDecimal differencePercent,
                                                  long positionAgeSeconds, long tickerAgeSeconds, long tickerBidAgeSeconds,
                                                  long tickerExchangeAgeSeconds, long sampleGapSeconds,
                                                  long positionMaxSampleGapSeconds, long tickerMaxSampleGapSeconds,
                                                  long tickerBidMaxSampleGapSeconds, int samples, long staleSeconds) {
        // Same fields as the stale event warning, for a PIPELINE_UNCHANGED episode start or end.
        log.warn("Ticker freshness pipeline unchanged event {}: key={} eventNumber={} status={} previousStatus={} durationSeconds={} market={} logType={} positionPrice={} tickerPrice={} tickerBid={} tickerAsk={} tickerLast={} differencePercent={} positionAgeSeconds={} tickerAgeSeconds={} tickerBidAgeSeconds={} tickerExchangeAgeSeconds={} sampleGapSeconds={} positionMaxSampleGapSeconds={} tickerMaxSampleGapSeconds={} tickerBidMaxSampleGapSeconds={} staleThresholdSeconds={} samples={} totalAmount={} positionLastUpdated={} tickerExchangeTime={}",
                phase,
                key,
                eventNumber,
                status,
                StringUtils.defaultIfBlank(previousStatus, "NONE"),
                durationSeconds,
                currencyPair,
                logType.name(),
                toPlainPrice(positionPrice),
                toPlainPrice(tickerPrice),
                ticker == null || ticker.getHighestBid() == null ? "null" : toPlainPrice(ticker.getHighestBid()),
                ticker == null || ticker.getLowestAsk() == null ? "null" : toPlainPrice(ticker.getLowestAsk()),
                ticker == null || ticker.getLast() == null ? "null" : toPlainPrice(ticker.getLast()),
                toPlainPrice(differencePercent),
                positionAgeSeconds,
                tickerAgeSeconds,
                tickerBidAgeSeconds,
                tickerExchangeAgeSeconds,
                sampleGapSeconds,
                positionMaxSampleGapSeconds,
                tickerMaxSampleGapSeconds,
                tickerBidMaxSampleGapSeconds,
                staleSeconds,
                samples,
                position.getTotalAmount(),
                position.getLastUpdated(),
                ticker == null || ticker.getDate() == null ? "null" : ticker.getDate().toString());
    }

    private boolean isTickerDiagnosticStale(String status) {
        // Membership here decides which statuses open and close stale episodes; the pipeline
        // status is kept separate.
        return "POSITION_PRICE_STALE".equals(status)
                || "TICKER_STALE".equals(status)
                || "NO_TICKER".equals(status);
    }

    private boolean isTickerDiagnosticPipeline(String status) {
        return "PIPELINE_UNCHANGED".equals(status);
    }

    private long currentStaleSeconds(String key, long now) {
        // Length of the open stale episode in whole seconds, or 0 when none is open.
        Long startedAt = diagnosticStaleStartedAt.get(key);
        return startedAt == null ? 0 : ageSeconds(now, startedAt);
    }

    private long averageStaleSeconds(String key, long now) {
        // Average stale episode length in whole seconds, with the open episode counted up to now.
        // Two events with 40,000 ms closed and one episode open for 20,000 ms give 60,000 / 2 /
        // 1000 = 30; integer division truncates, so 59,999 ms over two events gives 29.
        int events = diagnosticStaleEvents.getOrDefault(key, 0);
        if (events == 0) {
            return 0;
        }
        long totalMillis = diagnosticStaleTotalMillis.getOrDefault(key, 0L);
        Long startedAt = diagnosticStaleStartedAt.get(key);
        if (startedAt != null) {
            totalMillis += Math.max(0, now - startedAt);
        }
        return totalMillis / events / 1000L;
    }

    private long currentPipelineSeconds(String key, long now) {
        // Length of the open pipeline episode in whole seconds, or 0 when none is open.
        Long startedAt = diagnosticPipelineStartedAt.get(key);
        return startedAt == null ? 0 : ageSeconds(now, startedAt);
    }

    private long averagePipelineSeconds(String key, long now) {
        // Same averaging as averageStaleSeconds, over the pipeline episode count and totals.
        int events = diagnosticPipelineEvents.getOrDefault(key, 0);
        if (events == 0) {
            return 0;
        }
        long totalMillis = diagnosticPipelineTotalMillis.getOrDefault(key, 0L);
        Long startedAt = diagnosticPipelineStartedAt.get(key);
        if (startedAt != null) {
            totalMillis += Math.max(0, now - startedAt);
        }
        return totalMillis / events / 1000L;
    }

    private long ageSeconds(long now, long timestamp) {
        // Whole seconds from the timestamp to now, truncated and never negative: 1,999 ms gives 1,
        // and a timestamp after now gives 0.
        return Math.max(0, (now - timestamp) / 1000L);
    }

    private String toPlainPrice(BigDecimal value) {
        // Null gives the text "null", which the warning lines print as is.
        if (value == null) {
            return "null";
        }
        // Produces plain decimal text without trailing zeros or an exponent: 1.2300 gives "1.23"
        // and 1E+3 gives "1000".
        return value.stripTrailingZeros().toPlainString();
    }
}
