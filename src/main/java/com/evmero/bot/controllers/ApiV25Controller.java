/*
 * Spring REST controller behind the web UI. Most GET handlers ask the data, log and settings
 * services for the current trading state and return it as a Gson-built JSON string. The paged log
 * endpoints compare a content hash sent by the client with the hash of the freshly built page, so
 * a poll that finds nothing new is answered with 204 and no data. The download endpoints either
 * build a zip from the files in a folder or pick the newest backup, and stream it as an
 * attachment. The settings POST checks every submitted field before anything is saved, then
 * reloads the services that depend on what changed. Process-wide state held in StaticUtil (support
 * access code, SSO tokens, license info, forced port) is read and, in places, replaced here.
 */
package com.evmero.bot.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.bot.entities.GeneralDataEntity;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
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

import static com.evmero.bot.utils.ConfigApi.getAvailableConfigs;
import static com.evmero.bot.utils.ConfigApi.getLicenseType;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.DCA;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.DUST;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.PAIRS;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.PENDING_DUMMY;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.RESERVED;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.REVERSAL;
import static com.evmero.bot.utils.constants.MemoryPositionLogType.WATCH_MODE;
import static com.evmero.bot.utils.constants.SettingName.ADVANCED_NOTIFICATIONS;
import static com.evmero.bot.utils.constants.SettingName.API_KEY;
import static com.evmero.bot.utils.constants.SettingName.API_SECRET;
import static com.evmero.bot.utils.constants.SettingName.CONTEXT_PATH;
import static com.evmero.bot.utils.constants.SettingName.DISCORD_CHAT_1;
import static com.evmero.bot.utils.constants.SettingName.DISCORD_CHAT_2;
import static com.evmero.bot.utils.constants.SettingName.DISCORD_TOKEN_1;
import static com.evmero.bot.utils.constants.SettingName.DISCORD_TOKEN_2;
import static com.evmero.bot.utils.constants.SettingName.EXCHANGE_FEE;
import static com.evmero.bot.utils.constants.SettingName.LANGUAGE;
import static com.evmero.bot.utils.constants.SettingName.LICENSE;
import static com.evmero.bot.utils.constants.SettingName.MARGIN_TRADING;
import static com.evmero.bot.utils.constants.SettingName.PORT;
import static com.evmero.bot.utils.constants.SettingName.PTFEEDER;
import static com.evmero.bot.utils.constants.SettingName.PTN_DISCORD_COMMANDS_ENABLED_1;
import static com.evmero.bot.utils.constants.SettingName.PTN_DISCORD_COMMANDS_ENABLED_2;
import static com.evmero.bot.utils.constants.SettingName.PTN_TELEGRAM_COMMANDS_ENABLED_1;
import static com.evmero.bot.utils.constants.SettingName.PTN_TELEGRAM_COMMANDS_ENABLED_2;
import static com.evmero.bot.utils.constants.SettingName.SERVER_ADDRESS;
import static com.evmero.bot.utils.constants.SettingName.SKIN;
import static com.evmero.bot.utils.constants.SettingName.SSL_KEY_STORE;
import static com.evmero.bot.utils.constants.SettingName.SSL_KEY_STORE_TYPE;
import static com.evmero.bot.utils.constants.SettingName.SUPPORT_ACCESS;
import static com.evmero.bot.utils.constants.SettingName.TELEGRAM_CHAT_1;
import static com.evmero.bot.utils.constants.SettingName.TELEGRAM_CHAT_2;
import static com.evmero.bot.utils.constants.SettingName.TELEGRAM_TOKEN_1;
import static com.evmero.bot.utils.constants.SettingName.TELEGRAM_TOKEN_2;
import static com.evmero.bot.utils.constants.SettingName.TEST_MODE;
import static com.evmero.bot.utils.constants.SettingName.TEST_MODE_BALANCE;
import static com.evmero.bot.utils.constants.SettingName.TICKER_DIAGNOSTICS_ENABLED;
import static com.evmero.bot.utils.constants.SettingName.UNIQUE_VERSION;

@RestController
@Tag(name = "V2.5 API", description = "Get all UI data")
@RequestMapping("/api/v2.5")
public class ApiV25Controller {

    private static final Logger log = LogManager.getLogger(ApiV25Controller.class);

    // Source of randomness for tokens and access codes
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Singleton collaborators injected by field. The controller keeps no per-request state of its
     * own apart from method locals.
     */
    @Autowired private EvmeRoService evmeRoService;
    @Autowired private DataService dataService;
    @Autowired private DataLogService dataLogService;
    @Autowired private SettingsService settingsService;
    @Autowired private RepositoryService repositoryService;
    @Autowired private AppPropertiesUtil appPropertiesUtil;
    @Autowired private PTAssistantApi assistantApi;
    @Autowired private MessagingService messagingService;
    @Autowired private ConfigApi configApi;
    @Autowired private ActionService actionService;
    @Autowired private ResourceLoader resourceLoader;
    @Autowired private PermissionsUtil permissionsUtil;

    @CrossOrigin
    @GetMapping(value = "/data/sales", produces = MediaType.APPLICATION_JSON_VALUE)
    public String salesLog(@RequestParam(required = false) String token,
                           @RequestParam(defaultValue = "0") int hashcode,
                           @RequestParam(defaultValue = "0") int page,
                           @RequestParam(defaultValue = "25") int perPage,
                           @RequestParam(defaultValue = "") String searchTerm,
                           @RequestParam(defaultValue = "NONE") PositionSortType sort,
                           @RequestParam(defaultValue = "ASCENDING") PositionSortDirection sortDirection,
                           HttpServletResponse response) {

        // Paging, search filtering and sorting all happen in the service. This handler only wraps
        // the page it gets back.
        JsonArray jsonArray = dataLogService.getSellLogJson(page, perPage, searchTerm, sort, sortDirection);
        // Gson's JsonArray hashes its elements, so two pages with equal content get equal hashes.
        // That hash is the change token the client sends back on its next poll.
        int currentHashcode = jsonArray.hashCode();
        // A first call sends the default hashcode of 0 and so normally receives data. A later poll
        // echoes the last hash it got. For example, if the client received 12345 and the page
        // still hashes to 12345, the handler answers without a body.
        if (currentHashcode == hashcode) {
            // The NO_CONTENT status is set through the shared error-response helper even though
            // nothing failed. Clients must treat 204 as "keep the data you have".
            return StaticUtil.buildErrorResponse(response, HttpStatus.NO_CONTENT.value(), "Nothing changed");
        }

        // Response envelope: {"hashcode": <int>, "data": [...]}. The client stores the hashcode
        // and sends it back as the hashcode parameter on its next request.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);
        return GsonHolder.gson().toJson(jsonObject);
    }

    @CrossOrigin
    @GetMapping(value = "/data/buys", produces = MediaType.APPLICATION_JSON_VALUE)
    public String buyLog(@RequestParam(required = false) String token,
                         @RequestParam(defaultValue = "0") int hashcode,
                         @RequestParam(defaultValue = "0") int page,
                         @RequestParam(defaultValue = "25") int perPage,
                         @RequestParam(defaultValue = "") String searchTerm,
                         @RequestParam(defaultValue = "NONE") PositionSortType sort,
                         @RequestParam(defaultValue = "ASCENDING") PositionSortDirection sortDirection,
                         HttpServletResponse response) {

        // Same hash short-circuit and envelope as the sales log, applied to the buy log page.
        JsonArray jsonArray = dataLogService.getBuyLogJson(page, perPage, searchTerm, sort, sortDirection);
        int currentHashcode = jsonArray.hashCode();
        if (currentHashcode == hashcode) {
            return StaticUtil.buildErrorResponse(response, HttpStatus.NO_CONTENT.value(), "Nothing changed");
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);
        return GsonHolder.gson().toJson(jsonObject);
    }

    /**
     * Signal records take no sort parameters. The parameters bind by name, so listing perPage
     * after searchTerm has no effect on the request format.
     */
    @CrossOrigin
    @GetMapping(value = "/data/signals", produces = MediaType.APPLICATION_JSON_VALUE)
    public String signalsLog(@RequestParam(required = false) String token,
                             @RequestParam(defaultValue = "0") int hashcode,
                             @RequestParam(defaultValue = "0") int page,
                             @RequestParam(defaultValue = "") String searchTerm,
                             @RequestParam(defaultValue = "25") int perPage,
                             HttpServletResponse response) {
        JsonArray jsonArray = dataLogService.getSignalRecordsJson(page, perPage, searchTerm);
        int currentHashcode = jsonArray.hashCode();
        if (currentHashcode == hashcode) {
            return StaticUtil.buildErrorResponse(response, HttpStatus.NO_CONTENT.value(), "Nothing changed");
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", currentHashcode);
        jsonObject.add("data", jsonArray);
        return GsonHolder.gson().toJson(jsonObject);
    }

    /**
     * Builds one array of {name, count} objects in a fixed order the UI can rely on. PAIRS,
     * WATCH_MODE, DCA, PENDING and DUST also carry a "totals" object from the service. PBL, BUYS,
     * SALES, RESERVED, REVERSAL and SIGNALS carry only a count.
     */
    @CrossOrigin
    @GetMapping(value = "/data/position/count", produces = MediaType.APPLICATION_JSON_VALUE)
    public String positionCount(@RequestParam(required = false) String token) {
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", "PBL");
        jsonObject.addProperty("count", dataLogService.getPBL().size());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", PAIRS.name());
        jsonObject.addProperty("count", dataLogService.getPosition(PAIRS).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(PAIRS));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", WATCH_MODE.name());
        jsonObject.addProperty("count", dataLogService.getPosition(WATCH_MODE).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(WATCH_MODE));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", DCA.name());
        jsonObject.addProperty("count", dataLogService.getPosition(DCA).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(DCA));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        // The pending entry takes its count from the pending-position list but its totals from the
        // PENDING_DUMMY key, so the two values come from different service calls.
        jsonObject.addProperty("name", "PENDING");
        jsonObject.addProperty("count", dataLogService.getPendingPosition().size());
        jsonObject.add("totals", dataLogService.getPositionTotals(PENDING_DUMMY));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "BUYS");
        // BUYS and SALES report the full log counts from the service, not the size of any single
        // page served by the paged endpoints.
        jsonObject.addProperty("count", dataLogService.buyLogCount());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "SALES");
        jsonObject.addProperty("count", dataLogService.sellLogCount());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", DUST.name());
        jsonObject.addProperty("count", dataLogService.getPosition(DUST).size());
        jsonObject.add("totals", dataLogService.getPositionTotals(DUST));
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", RESERVED.name());
        jsonObject.addProperty("count", dataLogService.getPosition(RESERVED).size());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", REVERSAL.name());
        // REVERSAL is counted from getReversalPositions rather than getPosition(REVERSAL),
        // matching the /data/reversal endpoint.
        jsonObject.addProperty("count", dataLogService.getReversalPositions().size());
        jsonArray.add(jsonObject);

        jsonObject = new JsonObject();
        jsonObject.addProperty("name", "SIGNALS");
        jsonObject.addProperty("count", dataLogService.signalLogCount());
        jsonArray.add(jsonObject);

        return GsonHolder.gson().toJson(jsonArray);
    }

    @CrossOrigin
    @GetMapping(value = "/data/dca", produces = MediaType.APPLICATION_JSON_VALUE)
    public String dcaLog(@RequestParam(required = false) String token) {
        // The position lists are serialized whole, with no hashing or paging, unlike the sales,
        // buys and signals logs.
        return GsonHolder.gson().toJson(dataLogService.getPosition(DCA));
    }

    @CrossOrigin
    @GetMapping(value = "/data/pairs", produces = MediaType.APPLICATION_JSON_VALUE)
    public String pairsLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(PAIRS));
    }

    @CrossOrigin
    @GetMapping(value = "/data/watchmode", produces = MediaType.APPLICATION_JSON_VALUE)
    public String watchModeLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(WATCH_MODE));
    }

    @CrossOrigin
    @GetMapping(value = "/data/dust", produces = MediaType.APPLICATION_JSON_VALUE)
    public String dustLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(DUST));
    }

    @CrossOrigin
    @GetMapping(value = "/data/reserved", produces = MediaType.APPLICATION_JSON_VALUE)
    public String reservedLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPosition(RESERVED));
    }

    @CrossOrigin
    @GetMapping(value = "/data/reversal", produces = MediaType.APPLICATION_JSON_VALUE)
    public String reversalLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getReversalPositions());
    }

    @CrossOrigin
    @GetMapping(value = "/data/pending", produces = MediaType.APPLICATION_JSON_VALUE)
    public String pendingLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPendingPosition());
    }

    @CrossOrigin
    @GetMapping(value = "/data/pbl", produces = MediaType.APPLICATION_JSON_VALUE)
    public String pblLog(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(dataLogService.getPBL());
    }

    @CrossOrigin
    @GetMapping(value = "/data/notification", produces = MediaType.APPLICATION_JSON_VALUE)
    public String notifications(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(evmeRoService.getNotifications());
    }

    @CrossOrigin
    @GetMapping(value = "/data/heartbeats", produces = MediaType.APPLICATION_JSON_VALUE)
    public String heartbeats(@RequestParam(required = false) String token) {
        return GsonHolder.gson().toJson(EvmeRoService.getHeartbeats());
    }

    @CrossOrigin
    @GetMapping(value = "/data/misc", produces = MediaType.APPLICATION_JSON_VALUE)
    public String misc(@RequestParam(required = false) String token) {
        // The service result is sent as its own toString text. The JSON content type depends on
        // that text being JSON.
        return dataService.getMiscData().toString();
    }

    @CrossOrigin
    @GetMapping(value = "/data/stats", produces = MediaType.APPLICATION_JSON_VALUE)
    public String stats(@RequestParam(required = false) String token) {
        return dataService.getStats().toString();
    }

    @CrossOrigin
    @GetMapping(value = "/data/properties", produces = MediaType.APPLICATION_JSON_VALUE)
    public String properties(@RequestParam(required = false) String token, HttpServletRequest request) {
        // The session type is resolved from the request and passed on, so what the service returns
        // can vary with the caller's session.
        SessionType sessionType = StaticUtil.getSessionType(request);
        return dataService.getProperties(request, sessionType).toString();
    }

    @CrossOrigin
    @GetMapping(value = "/errors/log", produces = MediaType.APPLICATION_JSON_VALUE)
    public String logFile(@RequestParam(required = false) String token) throws IOException {
        return dataService.getErrorLog();
    }

    @CrossOrigin
    @GetMapping(value = "/errors/log/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedLogFile(@RequestParam(required = false) String token) throws IOException {
        // When the service has no zipped log to offer, the handler returns null and no file is
        // sent.
        Resource resource = dataService.getErrorLogZipped();
        if (resource == null) {
            return null;
        }

        // The download name embeds the current date-time from Util.getDateTimeSeconds. Locale.US
        // keeps the String.format output independent of the server's default locale.
        String fileName = String.format(Locale.US, "EvmeRoLog%s.zip", Util.getDateTimeSeconds());
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""+fileName+"\"")
                .body(resource);
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/log", produces = MediaType.APPLICATION_JSON_VALUE)
    public String feederLogFile(@RequestParam(required = false) String token) {
        // Any failure while reading the feeder log is logged with its message only, and the client
        // receives an empty string rather than an error status.
        try {
            return dataService.getFeederErrorLog();
        } catch (Exception e) {
            log.error("There was an error accessing the feeder log {}", e.getMessage());
            return "";
        }
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/log/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedFeederLogFile(@RequestParam(required = false) String token) throws IOException {
        Resource resource = dataService.getFeederErrorLogZipped();
        if (resource == null) {
            return null;
        }

        // Same attachment response as the main log download, with a different file-name prefix.
        String fileName = String.format(Locale.US, "PTFeederLog%s.zip", Util.getDateTimeSeconds());
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""+fileName+"\"")
                .body(resource);
    }

    @CrossOrigin
    @GetMapping(value = "/latest/backup/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> latestBackup(@RequestParam(required = false) String token) throws IOException {
        // The path is relative to the process working directory. Files.list throws
        // NoSuchFileException if data/backup does not exist, and that exception propagates out of
        // the handler.
        Path backupDirectory = Paths.get("data/backup");
        Optional<Path> lastFilePath;
        try (Stream<Path> files = Files.list(backupDirectory)) {
            // Keeps regular files whose names begin with "ptdb-" in any letter case and picks the
            // one with the latest modification time. The try-with-resources closes the directory
            // stream that Files.list opens.
            lastFilePath = files
                    .filter(f -> !Files.isDirectory(f))
                    .filter(f -> StringUtils.startsWithIgnoreCase(f.getFileName().toString(), "ptdb-"))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
        }

        if (lastFilePath.isPresent()) {
            // The absolute path is turned into a file: URL so that ResourceLoader returns a
            // file-system resource to stream.
            Resource resource = resourceLoader.getResource("file:" + lastFilePath.get().toAbsolutePath());
            if (resource.exists()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType("application/octet-stream"))
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""+resource.getFilename()+"\"")
                        .body(resource);
            }
        }

        // Reached when no matching backup exists or the chosen file vanished before exists() was
        // checked. No file is sent in either case.
        return null;
    }

    @CrossOrigin
    @GetMapping(value = "/unaccounted/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> unAccountedFolder(@RequestParam(required = false) String token) throws Exception {
        Path unaccountedDirectory = Paths.get("data/unaccounted");
        // The folder does not exist until something is written there, e.g. on a new install.
        Files.createDirectories(unaccountedDirectory);
        Map<String, byte[]> dataMap = new HashMap<>();
        try (Stream<Path> files = Files.list(unaccountedDirectory)) {
            // Only regular files at the top level are packed. Subdirectories and their contents
            // are left out of the zip.
            files.filter(f -> !Files.isDirectory(f)).forEach(f -> {
                Resource fileResource = resourceLoader.getResource("file:" + f.toAbsolutePath());
                if (fileResource.exists()) {
                    StringBuilder dataLines = new StringBuilder();
                    // Each file is read line by line as UTF-8 and rejoined with "\n". Windows line
                    // endings therefore become "\n", and every stored file ends with a newline.
                    // For example, "a\r\nb" is stored as "a\nb\n".
                    try (LineIterator it = FileUtils.lineIterator(fileResource.getFile(), "UTF-8")) {
                        while (it.hasNext()) {
                            String line = it.nextLine();
                            dataLines.append(line).append("\n");
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // Zip entries are keyed by bare file name. Since only one directory is listed,
                    // names cannot collide.
                    dataMap.put(f.toFile().getName(), dataLines.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
        }

        // The zip is written to a fixed path under data/backup, so each request overwrites the zip
        // left by the previous one.
        String path = "data/backup/lastunaccounteddownload.zip";
        Util.createZipFile(path, dataMap);
        Resource resource = resourceLoader.getResource("file:" + path);
        String fileName = "unaccounted.zip";
        if (resource.exists()) {
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""+fileName+"\"")
                    .body(resource);
        }
        return null;
    }

    @CrossOrigin
    @GetMapping(value = "/ordersettings/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> ordersettingsFolder(@RequestParam(required = false) String token) throws Exception {
        // Same pack-and-download routine as the unaccounted folder, applied to data/ordersettings,
        // with its own fixed zip path and download name.
        Path orderSettingsDirectory = Paths.get("data/ordersettings");
        Files.createDirectories(orderSettingsDirectory);
        Map<String, byte[]> dataMap = new HashMap<>();
        try (Stream<Path> files = Files.list(orderSettingsDirectory)) {
            files.filter(f -> !Files.isDirectory(f)).forEach(f -> {
                Resource fileResource = resourceLoader.getResource("file:" + f.toAbsolutePath());
                if (fileResource.exists()) {
                    StringBuilder dataLines = new StringBuilder();
                    // Files are rewritten with "\n" line endings here as well, and a file that
                    // fails to read still appears with whatever text was read before the error.
                    try (LineIterator it = FileUtils.lineIterator(fileResource.getFile(), "UTF-8")) {
                        while (it.hasNext()) {
                            String line = it.nextLine();
                            dataLines.append(line).append("\n");
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    dataMap.put(f.toFile().getName(), dataLines.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
        }

        String path = "data/backup/lastordersettingsdownload.zip";
        Util.createZipFile(path, dataMap);
        Resource resource = resourceLoader.getResource("file:" + path);
        String fileName = "ordersettings.zip";
        if (resource.exists()) {
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""+fileName+"\"")
                    .body(resource);
        }
        return null;
    }

    @CrossOrigin
    @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
    public String healthCheck() {
        // Always the literal text "true". The handler touches no services, so it only shows that
        // the web layer is answering.
        return "true";
    }

    @CrossOrigin
    @PostMapping("/globalSellOnlyMode")
    public void sellOnlyMode(@RequestParam(required = false) String token, @RequestParam boolean enabled) {
        // The flag is passed straight to the settings service, which does any persisting or side
        // effects.
        settingsService.sellOnlyMode(enabled);
    }

    @CrossOrigin
    @PostMapping("/globalTradingEnabled")
    public void globalTradingEnabled(@RequestParam(required = false) String token, @RequestParam boolean enabled) {
        // The flag is set in memory first and then written out with the rest of the stored data,
        // so the change survives a restart. The log line records each toggle.
        appPropertiesUtil.setGlobalTradingEnabled(enabled);
        appPropertiesUtil.saveAllStorageData();
        log.info("DEBUG: Global Trading was just changed to: {}", enabled);
    }

    @CrossOrigin
    @GetMapping(path = "/account/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    public String account(HttpServletRequest request) {
        // A monitor session receives only language and skin, built from in-memory properties and
        // returned before any stored setting is read.
        SessionType sessionType = StaticUtil.getSessionType(request);
        JsonObject settingObject = new JsonObject();
        if (permissionsUtil.isMonitor(sessionType)) {
            settingObject.addProperty(LANGUAGE.name(), appPropertiesUtil.getLanguage());
            settingObject.addProperty(SKIN.name(), appPropertiesUtil.getSkin());
            return GsonHolder.gson().toJson(settingObject);
        }

        // The remaining callers get every APPLICATION-type setting from the repository, minus the
        // entries filtered out below.
        List<SettingEntity> allSettings = repositoryService.getSettingsByType(SettingType.APPLICATION);
        allSettings.forEach(setting -> {
            if (setting.getName().equalsIgnoreCase(LICENSE.name())) {
                // Shows only the first five and last five characters of the license around
                // "*****". For example, a 20-character license ABCDEFGHIJKLMNOPQRST becomes
                // ABCDE*****PQRST. The substring calls require a license of at least five
                // characters.
                String license = String.format("%s*****%s", appPropertiesUtil.getLicense().substring(0, 5), appPropertiesUtil.getLicense().substring(appPropertiesUtil.getLicense().length() - 5));
                settingObject.addProperty(setting.getName(), license);
                return;
            }
            // The API key, API secret and unique version are left out of the response entirely.
            if (setting.getName().equalsIgnoreCase(API_KEY.name())) {
                return;
            }
            if (setting.getName().equalsIgnoreCase(API_SECRET.name())) {
                return;
            }
            if (setting.getName().equalsIgnoreCase(UNIQUE_VERSION.name())) {
                return;
            }
            // Settings whose names start with "PTN_" are hidden unless ConfigApi reports the full
            // version. The POST handler applies the same prefix rule when saving.
            if (setting.getName().startsWith("PTN_") && !ConfigApi.isFullVersion()) {
                return;
            }
            // When the port is forced at startup, the response shows the port actually in use
            // rather than the stored value.
            if (setting.getName().equalsIgnoreCase(PORT.name()) && StaticUtil.forcePort) {
                settingObject.addProperty(setting.getName(), String.valueOf(StaticUtil.port));
                return;
            }
            settingObject.addProperty(setting.getName(), setting.getValue());
        });

        // SUPPORT_ACCESS is computed rather than stored. It reads true while the expiry time held
        // in the static access-code pair is still later than now. The cast requires the pair's
        // value to be a LocalDateTime.
        settingObject.addProperty(SUPPORT_ACCESS.name(), Boolean.toString(((LocalDateTime) StaticUtil.supportAccessCode.getValue()).isAfter(Util.getDateTime())));
        settingObject.addProperty(TICKER_DIAGNOSTICS_ENABLED.name(), Boolean.toString(appPropertiesUtil.isTickerDiagnosticsEnabled()));

        // The balance is rounded to three decimals with HALF_DOWN. BigDecimal.valueOf uses the
        // double's shortest decimal text, so 0.1235 becomes 0.123 and 0.12351 becomes 0.124.
        BigDecimal balance = BigDecimal.valueOf(evmeRoService.getBalanceForActiveMarket()).setScale(3, RoundingMode.HALF_DOWN);
        settingObject.addProperty(TEST_MODE_BALANCE.name(), balance.toPlainString());

        return GsonHolder.gson().toJson(settingObject);
    }

    @CrossOrigin
    @PostMapping(path = "/account/settings")
    public String account(@RequestBody(required = false) String data,
                          HttpServletResponse response) throws IOException {

        // The current key store, store type, feeder location and server address serve as defaults.
        // A field missing from the request still takes part in the cross-field checks after the
        // loop.
        String store = appPropertiesUtil.getKeyStore();
        String storeType = appPropertiesUtil.getKeyStoreType();
        String feederLocation = appPropertiesUtil.getPTFeederLocation();
        String serverAddress = appPropertiesUtil.getServerAddress();
        boolean reloadService = false;
        boolean reloadNotifications = false;
        boolean testModeChanged = false;
        boolean exchangeFeeChanged = false;

        JsonObject jsonResponse = GsonHolder.gson().fromJson(data, JsonObject.class);
        List<SettingEntity> toSaveSettings = new ArrayList<>();
        // The loop walks the SettingName enum rather than the request's JSON keys. Unknown keys
        // are ignored, and the enum's declaration order decides which per-field check runs, and
        // can fail, first.
        for (SettingName settingName : SettingName.values()) {
            if (!jsonResponse.has(settingName.name())) {
                continue;
            }
            // The license, API key, API secret and unique version can never be changed through
            // this endpoint, even if the client sends them.
            if (settingName.equals(LICENSE) || settingName.equals(API_KEY) || settingName.equals(API_SECRET) || settingName.equals(UNIQUE_VERSION)) {
                continue;
            }
            if (settingName.equals(ADVANCED_NOTIFICATIONS) && !ConfigApi.isFullVersion()) {
                continue;
            }
            if (settingName.name().startsWith("PTN_") && !ConfigApi.isFullVersion()) {
                continue;
            }

            JsonElement element = jsonResponse.get(settingName.name());
            SettingEntity settingEntity = new SettingEntity();
            settingEntity.setName(settingName);
            settingEntity.setType(SettingType.APPLICATION);
            // A JSON null is stored as an empty string, and a nested object is stored as its JSON
            // text. Any other value is stored as its string form with surrounding whitespace
            // trimmed.
            if (!element.isJsonNull()) {
                if (element.isJsonObject()) {
                    settingEntity.setValue(element.getAsJsonObject().toString());
                } else {
                    settingEntity.setValue(StringUtils.trim(element.getAsString()));
                }
            } else {
                settingEntity.setValue("");
            }

            if (settingName.equals(SSL_KEY_STORE)) {
                store = settingEntity.getValue();
            }
            if (settingName.equals(SSL_KEY_STORE_TYPE)) {
                storeType = settingEntity.getValue();
            }
            // A margin-trading change only sets a flag. The service is re-initialised after
            // everything has been saved.
            if (settingName.equals(MARGIN_TRADING)) {
                reloadService = true;
            }
            if (settingName.equals(PTFEEDER)) {
                feederLocation = settingEntity.getValue();
            }
            if (settingName.equals(TEST_MODE)) {
                testModeChanged = true;
            }
            if (settingName.equals(EXCHANGE_FEE)) {
                exchangeFeeChanged = true;
            }
            if (settingName.equals(PORT)) {
                // NumberUtils.toInt yields 0 for text that is not a number, so "abc" passes the
                // blank check and is then treated as a request to move to port 0.
                if (StringUtils.isBlank(settingEntity.getValue())) {
                    return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "Server port cannot be blank.");
                }
                int newPort = NumberUtils.toInt(settingEntity.getValue());
                // Only a changed port is checked. A forced port rejects any change, and otherwise
                // the availability check returns an error message if the port cannot be bound on
                // the address.
                if (newPort != appPropertiesUtil.getPort()) {
                    if (StaticUtil.forcePort) {
                        return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "You are not allowed to change port");
                    }

                    // serverAddress here is the current address, or the submitted one only if
                    // SERVER_ADDRESS comes before PORT in the enum order.
                    Optional<String> portValue = StaticUtil.available(serverAddress, newPort);
                    if (portValue.isPresent()) {
                        return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, portValue.get());
                    }
                }
            }
            if (settingName.equals(SERVER_ADDRESS)) {
                serverAddress = settingEntity.getValue();
                if (StringUtils.isBlank(serverAddress)) {
                    return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "Server address cannot be blank. Use default 0.0.0.0");
                }
            }

            if (settingName.equals(CONTEXT_PATH)) {
                // validateContextPath returns a message only when the path is rejected. An empty
                // Optional means the path is accepted.
                Optional<String> result = StaticUtil.validateContextPath(settingEntity.getValue());
                if (result.isPresent()) {
                    return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, result.get());
                }
            }

            // Any chat, token or command-enable field for the messaging bots marks the messaging
            // service for a reload after the save.
            if (settingName.equals(TELEGRAM_CHAT_1) || settingName.equals(TELEGRAM_CHAT_2) ||
                    settingName.equals(TELEGRAM_TOKEN_1) || settingName.equals(TELEGRAM_TOKEN_2) ||
                    settingName.equals(DISCORD_CHAT_1) || settingName.equals(DISCORD_CHAT_2) ||
                    settingName.equals(DISCORD_TOKEN_1) || settingName.equals(DISCORD_TOKEN_2) ||
                    settingName.equals(PTN_DISCORD_COMMANDS_ENABLED_1) || settingName.equals(PTN_DISCORD_COMMANDS_ENABLED_2) ||
                    settingName.equals(PTN_TELEGRAM_COMMANDS_ENABLED_1) || settingName.equals(PTN_TELEGRAM_COMMANDS_ENABLED_2)) {
                reloadNotifications = true;
            }

            if (settingName.equals(SettingName.TEST_MODE_BALANCE)) {
                // new BigDecimal throws NumberFormatException on blank or non-numeric text, so
                // this field needs a numeric value. The balance is written for the active market
                // right away, inside the loop, so it stays saved even if a later check rejects the
                // request.
                BigDecimal startBalancehotConfig = new BigDecimal(settingEntity.getValue());
                repositoryService.saveTestModeBalance(new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), new CompleteBalance("", startBalancehotConfig, BigDecimal.ZERO, BigDecimal.ZERO, null)));
                log.info("Setting test mode balance: {}", settingEntity.getValue());
            }

            // Support access is kept in memory only, never saved with the other settings
            if (settingName.equals(SUPPORT_ACCESS)) {
                StaticUtil.supportAccessCode = new ImmutablePair<>(RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().plusMinutes(60));
                // The static code pair is replaced at once, without waiting for the later checks.
                // "true" creates a 15-character letters-and-digits code that expires 60 minutes
                // from now and logs it. Any other value creates a 50-character code whose expiry
                // is 60 minutes in the past, so the GET handler reports SUPPORT_ACCESS as false.
                if (Boolean.parseBoolean(settingEntity.getValue())) {
                    StaticUtil.supportAccessCode = new ImmutablePair<>(RandomStringUtils.random(15, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().plusMinutes(60));
                    log.info("Please give this access code to support: {}", StaticUtil.supportAccessCode.getKey());
                } else {
                    StaticUtil.supportAccessCode = new ImmutablePair<>(RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().minusMinutes(60));
                }
            } else {
                // Every setting except SUPPORT_ACCESS is queued for the single batch save after
                // all the checks.
                toSaveSettings.add(settingEntity);
            }
        }

        // PEM key stores must be described in a .properties file. For example, store type "pem"
        // with store "keys.jks" is rejected, while "tls.properties" passes.
        if (StringUtils.isNotBlank(store) || StringUtils.isNotBlank(storeType)) {
            if (StringUtils.containsIgnoreCase(storeType, "PEM")) {
                if (!StringUtils.endsWithIgnoreCase(store, ".properties")) {
                    return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "When using PEM you must define it in a .properties file");
                }
            }
        }

        // A non-blank feeder location must end in "/" or "\". A location without the separator is
        // rejected before its folder is checked.
        if (StringUtils.isNotBlank(feederLocation) && !feederLocation.endsWith("/") && !feederLocation.endsWith("\\")) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "Please add a trailing slash to PTFeeder location");
        }

        if (StringUtils.isNotBlank(feederLocation)) {
            // The last "/" is removed and the expected library file name is appended. For example,
            // "/opt/feeder/" becomes "/opt/feeder", and the file checked is
            // /opt/feeder/pt-feeder.dll.
            feederLocation = Util.replaceLast(feederLocation, "/", "");
            String dllLocation = feederLocation + "/pt-feeder.dll";
            File file = new File(dllLocation);
            if (!file.exists()) {
                return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "This is not a valid PTFeeder location");
            }
        }

        if (StringUtils.isNotBlank(serverAddress)) {
            if (!serverAddress.equalsIgnoreCase("0.0.0.0")) {
                Optional<String> error = configApi.pingServerNewAddress(serverAddress);
                if (error.isPresent()) {
                    return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, error.get());
                }
            }
        }

        // Only here, after every check has passed, are the queued settings saved. The in-memory
        // properties are reloaded from the database next, so the reloads below read the new
        // values.
        repositoryService.saveAllSettings(toSaveSettings);
        appPropertiesUtil.loadAllDataFromDB();
        if (reloadService) evmeRoService.initService(false);
        if (testModeChanged) {
            // The static test-mode flag is refreshed from the reloaded properties, and all cached
            // and in-memory data is cleared so data from the old mode is dropped. Switching to
            // live on a leverage exchange also raises a notification asking for a restart.
            EvmeRoService.setTestMode(appPropertiesUtil.isTestMode());
            repositoryService.removeAllCachedAndMemoryData();
            if (!appPropertiesUtil.isTestMode() && EvmeRoService.isLeverageExchange()) {
                EvmeRoService.addNotification("Please restart your bot after switching to LIVE");
            }
        }
        if (reloadNotifications) messagingService.reloadService();
        // The exchange-fee override is applied from the reloaded property, not from the raw
        // request text.
        if (exchangeFeeChanged) EvmeRoService.setCustomExchangeFee(appPropertiesUtil.getExchangeFee());

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping("/newsfeed/mark")
    public void markNewsFeed() {
        // Records the current date-time as the last news-feed date and persists it. The
        // notification mark below does the same for notifications.
        appPropertiesUtil.setLastNewsFeedDate(Util.getDateTimeSeconds());
        appPropertiesUtil.saveAllData();
    }

    @CrossOrigin
    @PostMapping("/notification/mark")
    public void markNotification() {
        appPropertiesUtil.setLastNotificationDate(Util.getDateTimeSeconds());
        appPropertiesUtil.saveAllData();
    }

    @CrossOrigin
    @GetMapping(path = "/assistant/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public String assistantList() {
        // The stored password hash from the general data is sent with the license, and the
        // returned license info is serialized as-is.
        LicenseInfo licenseInfo = assistantApi.list(appPropertiesUtil.getLicense(), repositoryService.getGeneralData().getPassword());
        return GsonHolder.gson().toJson(licenseInfo);
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/apikey/add")
    public String assistantAddKey(@RequestParam String apiKey, HttpServletResponse response) throws IOException {
        // The add and remove key calls both pass the license with the key. Any message returned by
        // the assistant API becomes a 406 with that text.
        Optional<String> error = assistantApi.addKey(appPropertiesUtil.getLicense(), apiKey);
        if (error.isPresent()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, error.get());
        }

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/apikey/remove")
    public String assistantRemoveKey(@RequestParam String apiKey, HttpServletResponse response) throws IOException {
        Optional<String> error = assistantApi.removeKey(appPropertiesUtil.getLicense(), apiKey);
        if (error.isPresent()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, error.get());
        }

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/redeem")
    public String assistantRedeemVoucher(@RequestParam VoucherType voucherType, @RequestParam String voucherCode, HttpServletResponse response) throws IOException {
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        String passwordHash = generalDataEntity.getPassword();
        Optional<String> error = assistantApi.redeemVoucher(appPropertiesUtil.getLicense(), passwordHash, voucherType, voucherCode);
        if (error.isPresent()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, error.get());
        }

        // After a voucher is redeemed, the product list is fetched again so that what the voucher
        // unlocked is reflected in this process.
        configApi.fetchMyProducts();
        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping("/messaging/testmessage")
    public String messagingTestMessage(MessagingPlatform platform, String token, String chatId, HttpServletResponse response) {
        Optional<String> error = messagingService.sendTestMessage(platform, token, chatId, null);
        if (error.isPresent()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, error.get());
        }

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping("/messaging/testwebhookmessage")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void messagingTestMessage(MessagingPlatform platform, String webhook, HttpServletResponse response) throws IOException {
        Optional<String> error = messagingService.sendTestMessage(platform, null, null, webhook);
        if (error.isPresent()) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED, error.get());
        }
    }

    @CrossOrigin
    @PostMapping("/balance/reserve")
    public String reserveAmount(String currencyPair, double amount, HttpServletResponse response) throws IOException {
        // Reserving is refused outright on leverage exchanges. Releasing below has no such check.
        if (EvmeRoService.isLeverageExchange()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "This action is not supported on this exchange");
        }

        // The service returns a message only on failure, so an empty Optional means the amount was
        // reserved.
        Optional<String> result = actionService.doReserveAmount(currencyPair, amount, null);
        if (result.isPresent()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, result.get());
        }

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping("/balance/release")
    public String releaseAmount(String currencyPair, double amount, HttpServletResponse response) throws IOException {
        Optional<String> result = actionService.doReleaseAmount(currencyPair, amount);
        if (result.isPresent()) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, result.get());
        }

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @PostMapping("/reversal/remove")
    public void reversalRemovePosition(int reversalPositionId) {
        // Deletes by id with no existence check here. Any outcome for an unknown id depends on the
        // repository.
        repositoryService.deleteReversalPositionById(reversalPositionId);
        log.info("Reversal position deleted");
    }

    @CrossOrigin
    @ResponseBody
    @PostMapping("/hotconfig/save")
    public String saveHotconfig(String propertyName, String value, HttpServletResponse response) {
        log.info("Hotconfig called to set {} to value {}", propertyName, value);
        // The single name/value pair is wrapped in a properties object so it can go through the
        // same saveHotConfig path, which reports success as a boolean.
        CaseLessProperties caseLessProperties = new CaseLessProperties();
        caseLessProperties.put(propertyName, value);
        boolean result = settingsService.saveHotConfig(caseLessProperties);
        if (!result) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "hotconfig could not be saved");
        }

        return StaticUtil.buildSuccessResponse();
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping("/sso/token")
    public String managerSSOToken() {
        JsonObject object = new JsonObject();
        // A 50-character token of ASCII letters and digits is drawn from SecureRandom and appended
        // to the shared static list, where other code can look it up. The caller receives it as
        // {"token": ...}.
        String token = RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM);
        StaticUtil.ssoTokenList.add(token);
        object.addProperty("token", token);
        return object.toString();
    }

    @CrossOrigin
    @GetMapping("/data/exchanges")
    public String exchanges() {
        List<JsonObject> exchangesData = new ArrayList<>();
        // A multi-exchange license lists every Exchanges constant except EMPTY. Any other license
        // lists only its own exchange. The first comparison is case-sensitive, while the check for
        // one exchange name is not, and for that exchange two futures variants are added.
        if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
            for (Exchanges exchange : Exchanges.values()) {
                if (!exchange.equals(Exchanges.EMPTY)) {
                    exchangesData.add(StaticUtil.createExchangeData(exchange));
                }
            }
        } else {
            exchangesData.add(StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));
            if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
                exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURES));
                exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURESCOIN));
            }
        }

        // The list is sorted by each object's "name" property, so createExchangeData must always
        // set that property.
        exchangesData.sort(Comparator.comparing(e -> e.get("name").getAsString()));
        JsonArray jsonArray = new JsonArray();
        exchangesData.forEach(jsonArray::add);
        return jsonArray.toString();
    }

    @CrossOrigin
    @GetMapping("/data/timezones")
    public String timezones() {
        JsonArray timezonesArray = new JsonArray();
        // Produces [{"key": ..., "value": ...}] with one entry per map entry, in the map's own
        // iteration order. Nothing is sorted here.
        StaticUtil.timeZones.forEach((x, y) -> {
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
        // The available configs are copied and sorted in natural string order.
        List<String> availableConfigs = new ArrayList<>(getAvailableConfigs())
                .stream().sorted().collect(Collectors.toList());

        // Signal configs are the public configs that are not EvmeRo ones, plus any whose
        // name contains "signals_template", compared case-insensitively.
        List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
                .stream().filter(e -> !e.startsWith("public-EvmeRo") || e.toLowerCase(Locale.ROOT).contains("signals_template"))
                .sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());

        List<String> publicConfigs = new ArrayList<>();
        // Public configs are those that did not become signal configs. A SIGNAL license gets an
        // empty public list, while signal configs are returned for every license type.
        if (!getLicenseType().equals(LicenseType.SIGNAL)) {
            publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
                    .stream().filter(e -> !signalConfigs.contains(e)).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
        }

        configData.add("availableConfigs", GsonHolder.gson().toJsonTree(availableConfigs));
        configData.add("publicConfigs", GsonHolder.gson().toJsonTree(publicConfigs));
        configData.add("signalConfigs", GsonHolder.gson().toJsonTree(signalConfigs));
        return configData.toString();
    }

    @CrossOrigin
    @GetMapping(value = "/report/download", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> reportsLatest(@RequestParam(required = false) String token, PositionHistoryType type, String query, @RequestParam(defaultValue = "0") int offset) throws IOException {
        // The report is chosen by history type and query. The offset parameter plays no part in
        // the file returned. A null resource gives a null response and no file.
        Resource resource = dataService.getReport(type, query);
        if (resource == null) {
            return null;
        }
        String fileName = resource.getFilename();
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\""+fileName+"\"")
                .body(resource);
    }

    @CrossOrigin
    @GetMapping("/data/config/property/list")
    public String availableSettings() {
        JsonArray data = new JsonArray();
        // Describes every ConfigProperty for the UI. A property whose config type is BOTH gets
        // both a PAIRSPattern and a DCAPattern, each sent as the regex source text.
        for (ConfigProperty configProperty : ConfigProperty.values()) {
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

}
