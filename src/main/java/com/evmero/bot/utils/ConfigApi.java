/*
 * Client for a remote license and configuration HTTP API, holding the results in static fields
 * that other code reads through static getters. `init` builds every endpoint URL from the base
 * URL, so it must run before any request. `authenticate` then checks the license and fills the
 * config, public-config and product lists. The config methods upload encrypted property files,
 * read them back to verify them, and refresh the per-file property caches only for the selected
 * config. `updateSignals` merges fetched trade signals into the store held by `EvmeRoService` and
 * posts messages for new ones. Callers poll the `somethingChanged` and `somethingChangedDontRead`
 * flags and reset them through the setters.
 */
package com.evmero.bot.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.exceptions.InvalidLicenseException;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.models.SignalProvider;
import com.evmero.bot.services.LocalConfigService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.constants.ConfigProperty;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.bot.utils.request.PostRequest;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton with injected collaborators. Most of its state is static, so values set by
 * one call, such as the config lists or the selected config, are visible to any code that uses the
 * static getters, even without the bean.
 */
@Component
public class ConfigApi {

    private static final Logger log = LogManager.getLogger(ConfigApi.class);

    /**
     * Null until `authenticate` or `setSelectedConfig` assigns it. `getSelectedConfig` turns null
     * into an empty string. The value "not-found" marks that no usable config is selected, and
     * several methods assign it when the selected config cannot be loaded.
     */
    private static String selectedConfig = null;

    /**
     * Both defaults stand until an `authenticate` response carries `isAllowedToPublish` or
     * `maxConfigsAllowed`. A response without a key leaves the previous value in place.
     */
    private static boolean isAllowedToPublish = false;
    private static int maxConfigsAllowed = 5;
    /**
     * These three lists are final and are returned as-is by their getters, so callers hold the
     * same live instance that `authenticate`, the refresh methods, `deleteConfig`, `renameConfig`
     * and `publishConfig` clear and refill.
     */
    private static final List<String> availableConfigs = new ArrayList<>();
    private static final List<String> publicConfigs = new ArrayList<>();
    private static final List<String> myPublicConfigs = new ArrayList<>();
    /**
     * Replaced wholesale, never merged, whenever a response carries `myProducts`. `updateSignals`
     * and `getMySignalProviders` read it to decide whether any signal provider exists.
     */
    private static JsonArray myProducts = new JsonArray();
    private static LicenseType licenseType = LicenseType.UNKNOWN;
    private static JsonObject extraData = new JsonObject();
    /**
     * Taken from the `server.config_base_url` property, falling back to the default after the
     * colon. The derived URL fields below are computed from it once in `init`.
     */
    @Value("${server.config_base_url:https://api.tradebot.example/api}")
    private String apiBaseUrl;
    private String authenticateUrl;
    private String getConfigDataUrl;
    private String updateConfigDataUrl;
    private String deleteConfigDataUrl;
    private String renameConfigDataUrl;
    private String publishConfigDataUrl;
    private String deletePublicConfigDataUrl;
    private String getPublicConfigDataUrl;
    private String refreshPublicConfigsDataUrl;
    private String refreshMyConfigsDataUrl;
    private String getSignalsDataUrl;
    private String processSignalsDataUrl;
    private String getMyProductsDataUrl;
    private String pingDataUrl;
    private String createExchangeAccountDataUrl;
    private String addExchangeAccountDataUrl;
    private String resetExchangeAccountPasswordDataUrl;

    private String timeDataUrl;

    /**
     * Holds the `defaultKey` value from the last successful `authenticate`. It stays null until
     * then.
     */
    private String publicApiKey;
    /**
     * Read once at construction and sent as the `version` parameter with every request built by
     * `addDefaultParams`.
     */
    private final String version;

    /**
     * Set by `switchConfig`, `deleteConfig`, `renameConfig` and `publishConfig`. It stays true
     * until a caller resets it with `setChanged(false)`.
     */
    private boolean somethingChanged = false;
    /**
     * Set after a successful save or a local cache refresh. Cleared after a failed save triggers a
     * re-save, or by `setChangedDontRead`.
     */
    private boolean somethingChangedDontRead = false;
    /**
     * Per-file time before which `getConfig` serves the cache instead of refetching.
     * `readConfigObject` sets it to five seconds ahead. This map is per instance, unlike the
     * caches below.
     */
    private Map<TradingFile, LocalDateTime> nextReadAllowed = new HashMap<>();

    /**
     * Property caches for the selected config only, keyed by file. Saves and reads of any other
     * config go into throwaway maps, so these always describe `selectedConfig`.
     */
    private static Map<TradingFile, CaseLessProperties> cachedProperties = new ConcurrentHashMap<>();
    private static Map<TradingFile, JsonObject> cachedPropertiesJson = new ConcurrentHashMap<>();
    /**
     * Maps a config name to the server's `lastModified` value from its most recent successful
     * read.
     */
    private static Map<String, Long> configLastModified = new ConcurrentHashMap<>();
    private final Gson gson = GsonHolder.gson();

    /**
     * Gson needs this reflective type to deserialize the `signals` array into a typed list,
     * because the generic element type is erased at runtime.
     */
    private static Type signalListType = new TypeToken<List<TradeSignalEntity>>() {
    }.getType();

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private MessagingService messagingService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private Util util;

    @Autowired
    private PTAssistantApi ptAssistantApi;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private
    LocalConfigService localConfigService;

    /**
     * Snapshot of the signal store taken at the end of the previous `updateSignals` pass. While it
     * is null, meaning on the first pass, no ALL expansion or notifications happen, so signals
     * already on the server at startup are not posted.
     */
    private List<TradeSignalEntity> lastTradeSignals;

    public ConfigApi() throws InvalidLicenseException {
        version = Util.getVersion();
    }

    /**
     * Runs after injection, so `apiBaseUrl` is already resolved. The URL fields are null until
     * this completes, and every request method depends on them.
     */
    @PostConstruct
    public void init() {
        String statement = "Copyright 2017-2019, TradeBot Ltd., All rights reserved."
                + "If you are seeing this code without permission, you are in violation of Copyright laws."
                + "If you modify this code in anyway we WILL take legal action.";
        if (log.isTraceEnabled()) {
            log.trace(statement);
        }

        // Stops the process with exit code 0 unless the base URL contains one of the two accepted
        // host fragments. No URL field is built in that case.
        if (!apiBaseUrl.contains("tradebot.example") && !apiBaseUrl.contains("azurewebsites.net")) {
            log.error("This is not a licensed version!");
            System.exit(0);
        }

        // Each URL is the base URL plus a fixed path, formatted with `Locale.US`. Note that the
        // delete and public-delete URLs share one path, and so do the private and public config
        // data URLs.
        authenticateUrl        = String.format(Locale.US, "%s/authenticate",                    apiBaseUrl);
        pingDataUrl            = String.format(Locale.US, "%s/ping",                            apiBaseUrl);
        timeDataUrl            = String.format(Locale.US, "%s/time",                            apiBaseUrl);
        updateConfigDataUrl             = String.format(Locale.US, "%s/configuration/update",       apiBaseUrl);
        deleteConfigDataUrl             = String.format(Locale.US, "%s/configuration/delete",       apiBaseUrl);
        renameConfigDataUrl             = String.format(Locale.US, "%s/configuration/rename",       apiBaseUrl);
        getConfigDataUrl                = String.format(Locale.US, "%s/configuration/data",         apiBaseUrl);
        deletePublicConfigDataUrl       = String.format(Locale.US, "%s/configuration/delete",       apiBaseUrl);
        publishConfigDataUrl            = String.format(Locale.US, "%s/configuration/publish",      apiBaseUrl);
        getPublicConfigDataUrl          = String.format(Locale.US, "%s/configuration/data",         apiBaseUrl);
        refreshPublicConfigsDataUrl     = String.format(Locale.US, "%s/account/configurations/public",  apiBaseUrl);
        refreshMyConfigsDataUrl         = String.format(Locale.US, "%s/account/configurations/list",    apiBaseUrl);
        getSignalsDataUrl               = String.format(Locale.US, "%s/account/signals",            apiBaseUrl);
        processSignalsDataUrl           = String.format(Locale.US, "%s/account/signal/process",     apiBaseUrl);
        getMyProductsDataUrl            = String.format(Locale.US, "%s/account/products/list",      apiBaseUrl);
        createExchangeAccountDataUrl    = String.format(Locale.US, "%s/exchange/account/create",    apiBaseUrl);
        addExchangeAccountDataUrl       = String.format(Locale.US, "%s/exchange/account/add",       apiBaseUrl);
        resetExchangeAccountPasswordDataUrl = String.format(Locale.US, "%s/exchange/account/password/reset", apiBaseUrl);
    }

    /**
     * Returns an empty Optional on success or a user-facing error text otherwise. The checks run
     * in this order: local license, then license info, then API key (unless in test mode), then
     * network reach, then the server call. An early failure also sets the matching `StaticUtil`
     * setup flag so the UI can prompt for that input.
     */
    public Optional<String> authenticate(boolean testing) {
        if (StringUtils.isBlank(appPropertiesUtil.getLicense())) {
            StaticUtil.doLicenseSetup = true;
            return Optional.of("Missing license");
        }
        //Initialize Data fom PTA

        LicenseInfo licenseInfo = ptAssistantApi.list(appPropertiesUtil.getLicense(), repositoryService.getGeneralData().getPassword());
        // A non-blank error from the license info lookup ends authentication with that text.
        // `StaticUtil.licenseInfo` is only replaced when there is no error.
        if (StringUtils.isNotBlank(licenseInfo.getError())) {
            return Optional.of(licenseInfo.getError());
        }
        StaticUtil.licenseInfo = licenseInfo;

        // In test mode a blank API key is accepted, and the blank value is still sent in the
        // request parameters.
        boolean testMode = appPropertiesUtil.isTestMode() || EvmeRoService.isTestMode();

        if (StringUtils.isBlank(appPropertiesUtil.getApiKey()) && !testMode) {
            StaticUtil.doApiKeySetup = true;
            return Optional.of("Missing API key");
        }

        try {
            int openPort = apiBaseUrl.startsWith("https") ? 443 : 80;

            if (!isReachable(new URL(apiBaseUrl).getHost(), openPort, 10000)) {
                try { TimeUnit.SECONDS.sleep(5); } catch (InterruptedException ignored) {}
                if (!isReachable(new URL(apiBaseUrl).getHost(), 443, 10000)) {
                    String message = "We can't reach the TradeBot license server. Check your connection";
                    return Optional.of(message);
                }
            }
        } catch (MalformedURLException ignored) {}

        List<NameValuePair> requestParams = addDefaultParams();
        // The extra `testing=true` parameter is the only difference between a test and a real
        // authentication request.
        if (testing) {
            requestParams.add(new BasicNameValuePair("testing", "true"));
        }
        String data = PostRequest.perform(appPropertiesUtil.getLicense(), authenticateUrl, requestParams);

        LogUtil.debugLog(log, "Exchange {}", appPropertiesUtil.getExchange());
        JsonObject object = gson.fromJson(data, JsonObject.class);
        // A `message` key means the server rejected the request. `handleApiErrorMessage` maps it
        // to text and may set setup flags, or exit the process.
        if (object.has("message")) {
            return handleApiErrorMessage(object);
        }

        // `defaultKey` is the marker of a successful response. Without it nothing below runs and
        // no static state is changed.
        if (!object.has("defaultKey")) {
            return Optional.of("We were unable to authenticate your license. Try again");
        }

        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

        // The last selection is restored from the stored general data before being checked against
        // the server's list of configs.
        if (generalDataEntity != null) {
            selectedConfig = generalDataEntity.getSelectedConfig();
        }

        // All three lists are cleared before refilling, so names that vanished on the server
        // disappear locally. Unlike the optional keys below, `configs` is read without a presence
        // check.
        availableConfigs.clear();
        publicConfigs.clear();
        myPublicConfigs.clear();
        object.get("configs").getAsJsonArray().forEach(element -> availableConfigs.add(element.getAsString()));

        if (object.has("publicConfigs")) {
            object.get("publicConfigs").getAsJsonArray().forEach(element -> publicConfigs.add(element.getAsString()));
        }

        if (object.has("myPublicConfigs")) {
            object.get("myPublicConfigs").getAsJsonArray().forEach(element -> myPublicConfigs.add(element.getAsString()));
        }

        if (object.has("myProducts")) {
            myProducts = object.get("myProducts").getAsJsonArray();
        }

        // If the restored name is empty or no longer on the server, the sentinel "not-found" is
        // used and config setup is requested. For example, a stored "alpha" with server configs
        // ["beta"] becomes "not-found".
        if (selectedConfig.isEmpty() || !availableConfigs.contains(selectedConfig)) {
            selectedConfig = "not-found";
            StaticUtil.doConfigSetup = true;
        }

        LogUtil.debugLog(log, "selected config {}", selectedConfig);

        if (object.has("isAllowedToPublish")) {
            isAllowedToPublish = object.get("isAllowedToPublish").getAsBoolean();
        }

        if (object.has("maxConfigsAllowed")) {
            maxConfigsAllowed = object.get("maxConfigsAllowed").getAsInt();
        }

        if (object.has("licenseType")) {
            licenseType = LicenseType.getEnum(object.get("licenseType").getAsString());
        }

        // `extraData` arrives as a JSON string inside the response, so it is parsed a second time
        // into an object. A blank string keeps the previous `extraData`.
        if (object.has("extraData") && StringUtils.isNotBlank(object.get("extraData").getAsString())) {
            extraData = GsonHolder.gson().fromJson(object.get("extraData").getAsString(), JsonObject.class);
        }

        publicApiKey = object.get("defaultKey").getAsString();
        
        return Optional.empty();
    }


    /**
     * Turns an API `message` into user text, setting setup flags as needed. Messages containing a
     * hyphen are first read as "l:<bool>-a:<bool>". For example, "l:true-a:false" gives a valid
     * license and an invalid key, so the API-key text is returned. Any hyphenated message whose
     * first part is not "true" after removing "l:" returns the invalid-license text. If both parts
     * parse true, the checks fall through to the keyword matches below.
     */
    private Optional<String> handleApiErrorMessage(JsonObject object) {
        String message = object.get("message").getAsString();
        String[] messageArray = message.split("-");
        if (messageArray.length > 1) {
            boolean validLicense = Boolean.parseBoolean(messageArray[0].trim().replace("l:", ""));
            boolean validApiKey = Boolean.parseBoolean(messageArray[1].trim().replace("a:", ""));
            if (!validLicense) {
                String errorMessage = "Your license is not valid. Verify that you have typed it correctly";
                StaticUtil.doLicenseSetup = true;
                return Optional.of(errorMessage);
            }
            if (!validApiKey) {
                StaticUtil.doApiKeySetup = true;
                String apiKey = appPropertiesUtil.getApiKey();
                // With a key set, only its first five and last five characters are shown, joined
                // by "***", so the user can recognize the key without seeing it in full.
                String errorMessage = StringUtils.isBlank(apiKey) ? "Talk to PT Assistant to activate your API key" :
                        String.format(Locale.US, "Talk to PT Assistant to activate your API key (%s***%s)", apiKey.substring(0, 5), apiKey.substring(apiKey.length() - 5));
                return Optional.of(errorMessage);
            }
        }

        if (message.equals("expired")) {
            StaticUtil.doLicenseSetup = true;
            String errorMessage = "Your license has been disabled";
            return Optional.of(errorMessage);
        }

        if (message.equals("product")) {
            StaticUtil.doLicenseSetup = true;
            String errorMessage = "Your license has expired";
            return Optional.of(errorMessage);
        }

        if (message.equals("maintenance")) {
            return Optional.of(ApiUtil.getMaintenanceMessage());
        }

        if (message.equals("version_invalid")) {
            return Optional.of("Your license is not valid for this version of TradeBot");
        }

        // For this message the process exits with status 1 and nothing is returned. Any caller,
        // including `updateSignals`, can reach this exit.
        if (message.equals("version_outdated")) {
            log.error("This version of TradeBot is outdated, please update to the latest version of PT");
            System.exit(1);
        }

        if (message.equals("invalid_machine")) {
            return Optional.of("You cannot use this license on this machine or software version. Contact support on Discord");
        }

        if (message.equals("invalid_account")) {
            StaticUtil.doExchangeSetup = true;
            // Sets the same exchange setup flag as `invalid_exchange`, plus `invalidAccount`, so
            // the UI can tell this case apart.
            StaticUtil.invalidAccount = true;
            return Optional.of("You exchange account is too old for this license or you have a referral linked to it. Use another account.");
        }

        if (message.equals("invalid_beta_user")) {
            return Optional.of("You are not a valid beta user");
        }

        // Prefixed messages carry their own user text after the prefix. For example,
        // "no_more_slots: Limit reached" returns "Limit reached".
        if (message.startsWith("no_more_slots:")) {
            return Optional.of(message.replace("no_more_slots:", "").trim());
        }

        if (message.startsWith("invalid_exchange:")) {
            StaticUtil.doExchangeSetup = true;
            return Optional.of(message.replace("invalid_exchange:", "").trim());
        }
        // Unrecognized messages are passed through unchanged as the error text.
        return Optional.of(message);
    }

    /**
     * On a `message` reply the existing lists are kept. Otherwise both lists are cleared first, so
     * a reply missing a key leaves that list empty rather than stale.
     */
    public void refreshPublicConfigs() {
        List<NameValuePair> requestParams = addDefaultParams();
        String data = PostRequest.perform(appPropertiesUtil.getLicense(), refreshPublicConfigsDataUrl, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);
        if (object.has("message")) {
            return;
        }
        publicConfigs.clear();
        myPublicConfigs.clear();
        if (object.has("publicConfigs")) {
            object.get("publicConfigs").getAsJsonArray().forEach(element -> publicConfigs.add(element.getAsString()));
        }
        if (object.has("myPublicConfigs")) {
            object.get("myPublicConfigs").getAsJsonArray().forEach(element -> myPublicConfigs.add(element.getAsString()));
        }
    }

    /**
     * Unlike `refreshPublicConfigs`, the list is cleared only when `availableConfigs` is present,
     * so an incomplete reply keeps the old names.
     */
    public void refreshMyConfigs() {
        List<NameValuePair> requestParams = addDefaultParams();
        String data = PostRequest.perform(appPropertiesUtil.getLicense(), refreshMyConfigsDataUrl, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);
        if (object.has("message") || object.has("error")) {
            return;
        }
        if (object.has("availableConfigs")) {
            availableConfigs.clear();
            object.get("availableConfigs").getAsJsonArray().forEach(element -> availableConfigs.add(element.getAsString()));
        }
    }

    /**
     * Parse failures are swallowed, and the pre-built empty object is returned in that case.
     */
    public JsonObject pingServer() {
        List<NameValuePair> requestParams = addDefaultParams();
        String data = PostRequest.perform(appPropertiesUtil.getLicense(), pingDataUrl, requestParams, false);
        JsonObject object = new JsonObject();
        try {
            object = gson.fromJson(data, JsonObject.class);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Sends no default parameters, only an empty list. Returns 0 when the reply lacks `timestamp`
     * or cannot be parsed, so callers must treat 0 as "unknown".
     */
    public long getServerTime() {
        List<NameValuePair> requestParams = new ArrayList<>();
        String data = PostRequest.perform(appPropertiesUtil.getLicense(), timeDataUrl, requestParams, false);
        try {
            JsonObject object = gson.fromJson(data, JsonObject.class);

            if (!object.has("timestamp")) {
                return 0L;
            }

            return object.get("timestamp").getAsLong();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Inspects the raw response text, not parsed JSON, for either bind-failure phrase,
     * case-insensitively. It makes a fresh request to the time endpoint instead of reusing
     * `getServerTime`.
     */
    public boolean hasBindErrorWithServerTime() {
        List<NameValuePair> requestParams = new ArrayList<>();
        String data = PostRequest.perform(appPropertiesUtil.getLicense(), timeDataUrl, requestParams, false);
        return StringUtils.containsIgnoreCase(data, "JVM_BIND") || StringUtils.containsIgnoreCase(data, "Bind failed");
    }

    /**
     * Checks whether the ping endpoint can be reached when outgoing connections are bound to the
     * given local address. A reply counts as good only if it has no `error` and does contain
     * `maintenance`. An unresolvable address gets its own message, and any other exception's text
     * is appended to a generic one.
     */
    public Optional<String> pingServerNewAddress(String serverAddress) {
        List<NameValuePair> requestParams = addDefaultParams();

        JsonObject object;

        try {

            // Connect, pool-lease and socket timeouts are all 10000 ms, so a bad address fails
            // within seconds instead of hanging.
            RequestConfig config = RequestConfig.custom()
                .setLocalAddress(InetAddress.getByName(serverAddress))
                .setConnectTimeout(10000)
                .setConnectionRequestTimeout(10000)
                .setSocketTimeout(10000)
                .build();

            // A new client is built on each call because the local address is part of its default
            // request config.
            HttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
            String data = PostRequest.perform(appPropertiesUtil.getLicense(), pingDataUrl, requestParams, false, client);
            object = gson.fromJson(data, JsonObject.class);
            if (object.has("error")) {
                return Optional.of("Something is wrong with your server address. " + object.get("error"));
            }
            if (!object.has("maintenance")) {
                return Optional.of("Something is wrong with server your address, Please try again");
            }
        } catch (UnknownHostException e) {
            return Optional.of("Your specified server address " + serverAddress + " is incorrect");
        } catch (Exception e) {
            return Optional.of("Something is wrong with your server address." + e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Fetches signals, filters them, stores new ones, applies invalidations, expands "ALL" signals
     * per pair and posts notifications. It does nothing unless the user owns products and at least
     * one signal provider besides NONE. The debug logs are throttled through
     * `LogUtil.delayedAction` with separate keys.
     */
    public void updateSignals() {
        if (getMyProducts().size() == 0) {
            if (runnerHelper.getStrategyReader().debugSignals() && LogUtil.delayedAction("Slow debug1", 60)) {
                log.info("No products found");
            }
            return;
        }

        if (getMySignalProviders().size() == 0) {
            if (runnerHelper.getStrategyReader().debugSignals() && LogUtil.delayedAction("Slow debug2", 60)) {
                log.info("No signal providers found");
            }
            return;
        }

        List<NameValuePair> requestParams = addDefaultParams();

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), getSignalsDataUrl, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);

        if (runnerHelper.getStrategyReader().debugSignals() && LogUtil.delayedAction("Slow debug3", 60)) {
            log.info("The data {}", data);
        }

        // Errors go through `handleApiErrorMessage` only for their text and side effects. The text
        // is logged through `cachedLog` under one shared key, and the pass ends.
        if (object.has("message")) {
            Optional<String> message = handleApiErrorMessage(object);
            message.ifPresent(e -> LogUtil.cachedLog("API_ERROR", e, 5, log));
            return;
        }

        if (object.has("signals")) {
            List<TradeSignalEntity> tradeSignals = GsonHolder.gson().fromJson(object.get("signals"), signalListType);
            List<String> allowedProviders = appPropertiesUtil.getAllowedSignalProviders();

            if (runnerHelper.getStrategyReader().debugSignals() && LogUtil.delayedAction("Slow debug4", 60)) {
                log.info("enabled providers {}", gson.toJson(allowedProviders));
            }

            long currentTime = Util.getDateTimeSeconds();

            // For each fetched signal, the checks below decide whether to keep it, invalidate an
            // older stored signal, and store it if its id is new.
            for (TradeSignalEntity tradeSignal : tradeSignals) {
                // Drops signals that expired more than 300 seconds ago. For example, with the
                // current time at 1000, validUntil 650 gives 350 and the signal is skipped, while
                // validUntil 800 gives 200 and it is kept.
                if (currentTime - tradeSignal.getValidUntil() > 300) {
                    continue;
                }

                // An empty allowed list accepts every provider. Otherwise the signal id must start
                // with one of the trimmed provider names. For example, an allowed "ABC" matches id
                // "ABC123" but not "XABC1".
                if (allowedProviders.size() > 0) {
                    boolean matchFound = false;
                    for (String signalProvider : allowedProviders) {
                        if (tradeSignal.getId().startsWith(signalProvider.trim())) {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound) {
                        continue;
                    }
                }

                // A signal naming a label to invalidate searches the stored signals for one with
                // that label, created no later than itself, on the same pair or with pair "ALL".
                // The loop stops at the first such match, whether or not that match is still open.
                if (tradeSignal.getInvalidateSignalLabel() != null) {
                    for (TradeSignalEntity tradeSignalEntity : EvmeRoService.getTradeSignals().values()) {
                        if (tradeSignal.getInvalidateSignalLabel().equalsIgnoreCase(tradeSignalEntity.getLabel()) &&
                            tradeSignal.getCreationTime() >= tradeSignalEntity.getCreationTime() &&
                            (tradeSignal.getRawCurrencyPair().equalsIgnoreCase("ALL")
                            || tradeSignal.getRawCurrencyPair().equalsIgnoreCase(tradeSignalEntity.getRawCurrencyPair()))) {
                            // Only a stored signal that is unprocessed and not yet expired is
                            // changed. Setting validUntil five seconds in the past makes it
                            // expired at once, and the label suffix shows why.
                            if (!EvmeRoService.getTradeSignals().get(tradeSignalEntity.getId()).isProcessed()
                                && EvmeRoService.getTradeSignals().get(tradeSignalEntity.getId()).getValidUntil() > Util.getDateTimeSeconds()) {
                                long invalidatetime = Util.getDateTimeSeconds() - 5;
                                log.info("Signal {} -- {} is invalided by {} with time {}", tradeSignalEntity.getRawCurrencyPair(), tradeSignalEntity.getLabel(), tradeSignalEntity.getInvalidateSignalLabel(), invalidatetime);
                                tradeSignalEntity.setValidUntil(invalidatetime);
                                tradeSignalEntity.setLabel(tradeSignalEntity.getLabel() + " - INVALIDATED");
                                if (runnerHelper.getStrategyReader().signalDiagnosticsEnabled()) {
                                    tradeSignalEntity.recordSignalStatus("INVALIDATED", String.format(Locale.US, "Signal was invalidated by %s.", tradeSignal.getLabel()), Util.getDateTimeSeconds());
                                }
                                // The changed signal is written back to the shared store,
                                // persisted, and handed to the strategy runner so the invalidation
                                // takes effect right away.
                                EvmeRoService.getTradeSignals().put(tradeSignalEntity.getId(), tradeSignalEntity);
                                repositoryService.saveTradeSignal(tradeSignalEntity);
                                runnerHelper.processSignal(tradeSignalEntity);
                            }
                            break;
                        }
                    }
                }

                // `putIfAbsent` keeps the first copy of each id, so repeated fetches neither
                // overwrite local changes, such as invalidation, nor persist duplicates.
                if (EvmeRoService.getTradeSignals().putIfAbsent(tradeSignal.getId(), tradeSignal) == null) {
                    repositoryService.saveTradeSignal(tradeSignal);
                }
            }

            if (runnerHelper.getStrategyReader().debugSignals() && LogUtil.delayedAction("Slow debug5", 60)) {
                log.info("Stored signals {}", gson.toJson(EvmeRoService.getTradeSignals()));
            }

            if (lastTradeSignals != null) {
                // Iterates over a copy because the loop adds new entries to the same store.
                for (TradeSignalEntity signal : new ArrayList<>(EvmeRoService.getTradeSignals().values())) {
                    if (signal.isProcessed()) {
                        continue;
                    }
                    // An unprocessed "ALL" signal is copied once per pair whose base currency is
                    // the active market and whose currency differs from it. Each copy gets the key
                    // "ALL" + pair + id, so the `containsKey` check stops repeats on later passes.
                    // Copies skip notification, so only the original "ALL" signal is posted.
                    if (StringUtils.equalsIgnoreCase(signal.getRawCurrencyPair(), "ALL")) {
                        String activeMarket = EvmeRoService.getActiveMarket();
                        for (String pair : evmeRoService.getAllCurrencyPairs()) {
                            String key = "ALL" + pair + signal.getId();
                            if (!EvmeRoService.getTradeSignals().containsKey(key)) {
                                String baseMarket = Util.getBaseCurrency(pair);
                                String currency = Util.getCurrency(pair);
                                if (baseMarket.equalsIgnoreCase(activeMarket) && !currency.equalsIgnoreCase(activeMarket)) {
                                    TradeSignalEntity newTradeSignal = new TradeSignalEntity(signal);
                                    newTradeSignal.setId(key);
                                    newTradeSignal.setCurrencyPair(pair);
                                    newTradeSignal.setSkipNotification(true);
                                    EvmeRoService.getTradeSignals().put(newTradeSignal.getId(), newTradeSignal);
                                }
                            }
                        }
                    }
                }

                for (TradeSignalEntity signal : EvmeRoService.getTradeSignals().values()) {
                    if (!signal.isSkipNotification()) {
                        // A signal with no exchange, or with "-", counts as matching any active
                        // exchange.
                        boolean isMyExchange = signal.getExchange() == null
                            || signal.getExchange().equals("-")
                            || signal.getExchange().equalsIgnoreCase(EvmeRoService.getActiveExchange().name());

                        if (isMyExchange) {
                            boolean isMyMarket = StringUtils.equalsIgnoreCase(signal.getRawCurrencyPair(), "ALL")
                                || Util.getBaseCurrency(signal.getCurrencyPair()).equalsIgnoreCase(EvmeRoService.getActiveMarket());

                            // A signal is posted only if its id was absent from the previous
                            // pass's snapshot, compared case-insensitively, so each signal is
                            // announced once.
                            if (isMyMarket && lastTradeSignals.stream().noneMatch(e -> e.getId().equalsIgnoreCase(signal.getId()))) {
                                messagingService.postNewSignal(MessagingPlatform.ALL, signal);
                            }
                        }
                    }
                }
            }

            // Taken after all additions, so the copies made for "ALL" signals count as seen on the
            // next pass.
            lastTradeSignals = new ArrayList<>(EvmeRoService.getTradeSignals().values());
        }
    }

    /**
     * Reports the given ids to the server. It returns true only when the reply has `status` 1. A
     * `message` is logged, but without status 1 the result is still false.
     */
    public boolean processSignal(String ids) {
        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("uniqueIds", ids));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), processSignalsDataUrl, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);
        if (object.has("message")) {
            log.info("Error while processing signal {} - message: {}", ids, object.get("message"));
        }
        int status = 0;
        if (object.has("status")) {
            status = object.get("status").getAsInt();
        }

        return status == 1;
    }

    /**
     * Refreshes `myProducts` from the server. A reply without the key keeps the previous list.
     */
    public void fetchMyProducts() {
        List<NameValuePair> requestParams = addDefaultParams();

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), getMyProductsDataUrl, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);
        if (object.has("message")) {
            log.info("Error while fetching products- message: {}", object.get("message"));
        }

        // A response without status or myProducts is logged as an error, and myProducts is read
        // only when present.
        if (!object.has("status") || !object.has("myProducts")) {
            log.error("An unknown error occured fetching your products");
        }
        if (object.has("myProducts")) {
            myProducts = object.get("myProducts").getAsJsonArray();
        }
    }

    /**
     * Returns an error text only when the reply parses and has `message`. Unparseable replies and
     * replies without `message` both count as success. `addExchangeAccount` and
     * `resetExchangeAccountPassword` follow the same pattern.
     */
    public Optional<String> createExchangeAccount(String email, String passwordHash) {
        List<NameValuePair> requestParams = addDefaultParams();

        requestParams.add(new BasicNameValuePair("email", email));
        requestParams.add(new BasicNameValuePair("passwordHash", passwordHash));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), createExchangeAccountDataUrl, requestParams, false);
        try {
            JsonObject object = gson.fromJson(data, JsonObject.class);
            if (object.has("message")) {
                return handleApiErrorMessage(object);
            }
        } catch (Exception ignored) {}
        return Optional.empty();
    }

    /**
     * Same request shape as `createExchangeAccount`. Only the endpoint differs.
     */
    public Optional<String> addExchangeAccount(String email, String passwordHash) {
        List<NameValuePair> requestParams = addDefaultParams();

        requestParams.add(new BasicNameValuePair("email", email));
        requestParams.add(new BasicNameValuePair("passwordHash", passwordHash));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), addExchangeAccountDataUrl, requestParams, false);
        try {
            JsonObject object = gson.fromJson(data, JsonObject.class);
            if (object.has("message")) {
                return handleApiErrorMessage(object);
            }
        } catch (Exception ignored) {}
        return Optional.empty();
    }

    /**
     * Same request shape and result rules as the two methods above, sent to the password reset
     * endpoint.
     */
    public Optional<String> resetExchangeAccountPassword(String email, String passwordHash) {
        List<NameValuePair> requestParams = addDefaultParams();

        requestParams.add(new BasicNameValuePair("email", email));
        requestParams.add(new BasicNameValuePair("passwordHash", passwordHash));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), resetExchangeAccountPasswordDataUrl, requestParams, false);
        try {
            JsonObject object = gson.fromJson(data, JsonObject.class);
            if (object.has("message")) {
                return handleApiErrorMessage(object);
            }
        } catch (Exception ignored) {}
        return Optional.empty();
    }

    /**
     * Parses "key=value" lines into a JSON object and keeps comments and blank lines under
     * generated "comment-N" keys. A second object stores the keys in lower case, so duplicates are
     * detected regardless of case. For example, "Market=BTC" followed by "MARKET=ETH" aborts with
     * (false, null). Splitting stops at the first "=", so "a=b=c" gives key "a" with value "b=c".
     * Non-comment lines without "=" are dropped.
     */
    public Pair<Boolean, JsonObject> listPropertiesToObject(final List<String> properties) {
        JsonObject propertiesObject = new JsonObject();
        JsonObject tmpObjectLowerCase = new JsonObject();
        int commentCounter = 0;
        for (String line : properties) {
            // The counter advances twice per comment line. The first comment is therefore stored
            // as "comment-0" in the result but as "comment-1" in the lower-case object.
            if (line.startsWith("#") || line.isEmpty() || line.equals("\r")) {
                propertiesObject.addProperty("comment-" + commentCounter++, line.trim());
                tmpObjectLowerCase.addProperty(("comment-" + commentCounter++).toLowerCase(Locale.ROOT), line.trim());
                continue;
            }
            // A line containing both "comment" and "#" keeps only the text after "#", and only
            // when there is exactly one "#". For example, "x comment #note" becomes "#note", while
            // "a#comment#b" becomes just "#".
            if (line.contains("comment") && line.contains("#")) {
                String[] splitted = line.split("#");
                String value = splitted.length == 2 ? splitted[1] : "";
                propertiesObject.addProperty("comment-" + commentCounter++, "#" + value);
                tmpObjectLowerCase.addProperty(("comment-" + commentCounter++).toLowerCase(Locale.ROOT), "#" + value);
                continue;
            }
            String[] data = line.split("=", 2);
            if (data.length < 2) {
                continue;
            }

            if (tmpObjectLowerCase.has(data[0].trim().toLowerCase(Locale.ROOT))) {
                String duplicateProperty = data[0].trim() + " is duplicated in your config. Saving cancelled to prevent data loss. ";
                // The notification is added only when `cachedLog` accepts the message, which keeps
                // repeated duplicate reports from flooding notifications.
                if (LogUtil.cachedLog("duplicateline", duplicateProperty, 1, log)) {
                    EvmeRoService.addNotification(duplicateProperty);
                }
                return new ImmutablePair<>(false, null);
            }

            propertiesObject.addProperty(data[0].trim(), data[1].trim());
            tmpObjectLowerCase.addProperty(data[0].trim().toLowerCase(Locale.ROOT), data[1].trim());
        }
        return new ImmutablePair<>(true, propertiesObject);
    }

    /**
     * Converts raw lines, then saves them with change detection on. A duplicate key means nothing
     * is sent.
     */
    public boolean saveConfig(String config, TradingFile tradingFile, List<String> properties) throws IOException {
        Pair<Boolean, JsonObject> propertiesList = listPropertiesToObject(properties);

        if (!propertiesList.getKey()) {
            return false;
        }
        return saveConfig(config, tradingFile, propertiesList.getValue(), true);
    }

    /**
     * Validates the properties, encrypts and uploads one file, then re-downloads the config to
     * check it. A readback with fewer than three files triggers a re-save of the cached JSON.
     * Synchronized so concurrent saves do not interleave their upload and readback. Returns true
     * only when the upload status is 1 and the readback parses.
     */
    public synchronized boolean saveConfig(String config, TradingFile tradingFile, JsonObject propertiesObject, boolean detectChanges) throws IOException {
        // Names containing "public-" in any case are rejected unless the account may publish.
        if (config.toLowerCase(Locale.ROOT).contains("public-") && !isAllowedToPublish) {
            String message = "Config not saved. public- is a reserved word";
            EvmeRoService.addNotification(message);
            log.error(message);
            return false;
        }

        // Names already known are sent as-is. New names are first cleaned by
        // `Util.cleanValueConfig`.
        if (!availableConfigs.contains(config)) {
            config = Util.cleanValueConfig(config);
        }

        // The validation result is ignored here. It only adds notifications and logs, so unknown
        // properties do not block the save.
        if (detectChanges) {
            checkIfSettingValid(tradingFile, propertiesObject);
        }

        // PAIRS needs a MARKET key unless the account market is known. More than five keys
        // containing "DCA_" (excluding DCA_ENABLED) reject the save. For example, six keys DCA_A
        // through DCA_F fail. The match is by substring, so a key like "DEFAULT_DCA_X" also
        // counts.
        if (tradingFile.equals(TradingFile.PAIRS)) {
            long totalMarketProperties = propertiesObject.entrySet().stream().filter(e -> e.getKey().toUpperCase(Locale.ROOT).equals("MARKET")).count();
            if (totalMarketProperties == 0 && StringUtils.isBlank(StaticUtil.accountMarket)) {
                String message = "Your PAIRS config must have a MARKET property";
                log.error(message);
                EvmeRoService.addNotification(message);
                return false;
            }

            long totalDCACounter = propertiesObject.entrySet().stream().filter(e -> !e.getKey().toUpperCase(Locale.ROOT).contains("DCA_ENABLED")).filter(e -> e.getKey().toUpperCase(Locale.ROOT).contains("DCA_")).count();
            if (totalDCACounter > 5) {
                String message = "Your PAIRS config contains too many DCA items. Something is wrong";
                log.error(message);
                EvmeRoService.addNotification(message);
                return false;
            }
        }

        String json = gson.toJson(propertiesObject);

        // Only the file's JSON text is encrypted with the license. The other request fields travel
        // as plain parameters.
        json = StaticUtil.encryptWithLicense(json, appPropertiesUtil.getLicense());

        log.info("Saving Config: {}", config);

        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("config", config));
        requestParams.add(new BasicNameValuePair("file", tradingFile.name()));
        requestParams.add(new BasicNameValuePair("data", json));

        String response = PostRequest.perform(appPropertiesUtil.getLicense(), updateConfigDataUrl, requestParams);

        JsonObject responseObject = gson.fromJson(response, JsonObject.class);

        int status = 0;

        // Status 0 fails the save with a notification. A reply without `status` goes on to the
        // readback, but the method then returns false because status stays 0.
        if (responseObject.has("status")) {
            status = responseObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem saving your config");
                if (responseObject.has("message")) {
                    log.error("Received message from api: {}", responseObject.get("message").getAsString());
                    EvmeRoService.addNotification(responseObject.get("message").getAsString());
                }
                return false;
            } else {
                Util.logUnaccounted("last_config_backup", propertiesObject.toString());
            }
        }
        LogUtil.debugLog(log, "saving config status {}", status);

        // The config is fetched again so the cache reflects what the server actually stored.
        Optional<JsonObject> optionalObject = getConfig(config);
        if (!optionalObject.isPresent()) {
            return false;
        }

        JsonObject object = optionalObject.get();

        if (!object.has("files")) {
            return false;
        }

        JsonObject tradingFiles = object.get("files").getAsJsonObject();

        // Fewer than three files means the upload damaged the config. The last cached JSON of all
        // three files is re-uploaded, and the change flag is cleared so readers do not reload the
        // broken state.
        if (tradingFiles.entrySet().size() < 3) {
            log.info("This config did not save correctly {}. Resaving the old one", config);
            EvmeRoService.addNotification(String.format(Locale.US, "This config did not save correctly %s. Resaving the old one", config));
            JsonObject pairs = cachedPropertiesJson.get(TradingFile.PAIRS);
            JsonObject dca = cachedPropertiesJson.get(TradingFile.DCA);
            JsonObject indicators = cachedPropertiesJson.get(TradingFile.INDICATORS);
            saveAllConfig(config, pairs, dca, indicators, true);
            LogUtil.debugLog(log, "This was the broken config {}", json);
            somethingChangedDontRead = false;
            return false;
        }

        // Only a save to the selected config updates the shared caches. For any other config the
        // readback goes into maps that are discarded.
        Map<TradingFile, CaseLessProperties> localCachedProperties = new ConcurrentHashMap<>();
        Map<TradingFile, JsonObject> localCachedPropertiesJson = new ConcurrentHashMap<>();

        if (config.equalsIgnoreCase(selectedConfig)) {
            localCachedProperties = cachedProperties;
            localCachedPropertiesJson = cachedPropertiesJson;
        }

        if (!readConfigObject(config, tradingFile, optionalObject, localCachedProperties, localCachedPropertiesJson)) {
            return false;
        }

        if (detectChanges) {
            somethingChangedDontRead = true;
        }

        return status == 1;
    }

    public Optional<String> saveAllConfig(String config, JsonObject pairs, JsonObject dca, JsonObject indicators, boolean detectChanges) throws IOException {
        JsonObject allObjects = new JsonObject();
        allObjects.addProperty(TradingFile.PAIRS.name(), StaticUtil.encryptWithLicense(GsonHolder.gson().toJson(pairs), appPropertiesUtil.getLicense()));
        allObjects.addProperty(TradingFile.DCA.name(), StaticUtil.encryptWithLicense(GsonHolder.gson().toJson(dca), appPropertiesUtil.getLicense()));
        allObjects.addProperty(TradingFile.INDICATORS.name(), StaticUtil.encryptWithLicense(GsonHolder.gson().toJson(indicators), appPropertiesUtil.getLicense()));
        return saveAllConfig(config, allObjects, detectChanges);
    }

    /**
     * Uploads all files of a config in one request to the `/all` endpoint. The values in
     * `propertiesObject` are expected to be already encrypted, as the overload above and
     * `copyConfig` do. It returns an empty Optional on success, otherwise an error text. The
     * readback and re-save rules match the single-file `saveConfig`.
     */
    public Optional<String> saveAllConfig(String config, JsonObject propertiesObject, boolean detectChanges) throws IOException {

        if (!availableConfigs.contains(config)) {
            config = Util.cleanValueConfig(config);
        }

        String json = gson.toJson(propertiesObject);

        // no encryption

        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("config", config));
        requestParams.add(new BasicNameValuePair("data", json));

        String response = PostRequest.perform(appPropertiesUtil.getLicense(), updateConfigDataUrl + "/all", requestParams);

        JsonObject responseObject = gson.fromJson(response, JsonObject.class);

        int status = 0;

        if (responseObject.has("status")) {
            status = responseObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem saving your config");
                if (responseObject.has("message")) {
                    log.error("Received message from api: " + responseObject.get("message").getAsString());
                    EvmeRoService.addNotification(responseObject.get("message").getAsString());
                }
                // On status 0 the server's `message` becomes the returned error text.
                return Optional.of(responseObject.get("message").getAsString());
            }
        }
        LogUtil.debugLog(log, "saving all config status {}", status);

        Optional<JsonObject> optionalObject = getConfig(config);
        if (!optionalObject.isPresent()) {
            return Optional.of("Something went wrong getting your config");
        }

        JsonObject object = optionalObject.get();

        if (!object.has("files")) {
            return Optional.of("Something went wrong getting your config");
        }

        JsonObject tradingFiles = object.get("files").getAsJsonObject();

        if (tradingFiles.entrySet().size() < 3) {
            log.info("This config did not save correctly {}. Resaving the old one", config);
            EvmeRoService.addNotification(String.format(Locale.US, "This config did not save correctly %s. Resaving the old one", config));
            JsonObject pairs = cachedPropertiesJson.get(TradingFile.PAIRS);
            JsonObject dca = cachedPropertiesJson.get(TradingFile.DCA);
            JsonObject indicators = cachedPropertiesJson.get(TradingFile.INDICATORS);
            // The re-save passes the caller's `detectChanges` through, unlike the single-file
            // save, which always passes true.
            saveAllConfig(config, pairs, dca, indicators, detectChanges);
            LogUtil.debugLog(log, "This was the broken config {}", json);
            return Optional.of(String.format(Locale.US, "This config did not save correctly %s. Resaving the old one", config));
        }

        Map<TradingFile, CaseLessProperties> localCachedProperties = new ConcurrentHashMap<>();
        Map<TradingFile, JsonObject> localCachedPropertiesJson = new ConcurrentHashMap<>();

        if (config.equalsIgnoreCase(selectedConfig)) {
            localCachedProperties = cachedProperties;
            localCachedPropertiesJson = cachedPropertiesJson;
        }

        // All three files are read into the chosen maps, and the first failure ends the method
        // with an error text.
        if (!readConfigObject(config, TradingFile.PAIRS, optionalObject, localCachedProperties, localCachedPropertiesJson)) {
            return Optional.of("Something went wrong getting");
        }

        if (!readConfigObject(config, TradingFile.DCA, optionalObject, localCachedProperties, localCachedPropertiesJson)) {
            return Optional.of("Something went wrong getting");
        }

        if (!readConfigObject(config, TradingFile.INDICATORS, optionalObject, localCachedProperties, localCachedPropertiesJson)) {
            return Optional.of("Something went wrong getting");
        }

        if (detectChanges) {
            somethingChangedDontRead = true;
        }

        // An empty result needs status 1. A reply without `status` ends here with an error even
        // though the readback succeeded.
        return status == 1 ? Optional.empty() : Optional.of("Something went wrong getting");
    }

    /**
     * Returns a file's properties, fetching from the server only when needed. An inactive config
     * is always fetched into throwaway maps. For the selected config, it refetches when nothing is
     * cached or the five-second window has passed. With no `nextReadAllowed` entry,
     * `now.isAfter(now)` is false, so it fetches. In maintenance mode no fetch happens and the
     * cache, possibly null, is returned.
     */
    public CaseLessProperties getConfig(String config, TradingFile tradingFile, boolean loadInactiveConfig) throws UnsupportedOperationException {
        Map<TradingFile, CaseLessProperties> localCachedProperties = new ConcurrentHashMap<>();
        Map<TradingFile, JsonObject> localCachedPropertiesJson = new ConcurrentHashMap<>();

        if (!loadInactiveConfig) {
            localCachedProperties = cachedProperties;
            localCachedPropertiesJson = cachedPropertiesJson;
        }

        if (!ApiUtil.isMaintenanceMode() && (loadInactiveConfig || localCachedProperties.get(tradingFile) == null || !nextReadAllowed.getOrDefault(tradingFile, Util.getDateTime()).isAfter(Util.getDateTime()))) {
            Optional<JsonObject> optionalObject = getConfig(config);
            if (!optionalObject.isPresent()) {
                // A failed fetch falls back to whatever is cached. A failed parse returns null
                // instead.
                return localCachedProperties.get(tradingFile);
            }

            if (!readConfigObject(config, tradingFile, optionalObject, localCachedProperties, localCachedPropertiesJson)) {
                return null;
            }
            return localCachedProperties.get(tradingFile);
        }
        return localCachedProperties.get(tradingFile);
    }

    /**
     * Decrypts every file entry of a fetched config into both maps and records `lastModified`.
     * Each entry is decrypted with the license. The text "null" gives an empty object. If
     * decryption or parsing throws, the entry is read as a plain JSON object. Keys are mapped with
     * `TradingFile.valueOf` in upper case, so a file name outside the enum throws
     * `IllegalArgumentException`.
     */
    private boolean readConfigObject(String config, TradingFile tradingFile, Optional<JsonObject> optionalObject, Map<TradingFile, CaseLessProperties> localCachedProperties, Map<TradingFile, JsonObject> localCachedPropertiesJson) {
        if (!optionalObject.isPresent()) {
            return false;
        }
        JsonObject object = optionalObject.get();

        if (!object.has("files")) {
            return false;
        }

        JsonObject tradingFiles = object.get("files").getAsJsonObject();

        // A config with fewer than three files is reported as broken. If it is the selected one,
        // the selection moves to "not-found" and config setup is requested.
        if (tradingFiles.entrySet().size() < 3) {
            String message = String.format(Locale.US, "This config %s is broken. Please import or select another one", config);
            if (StringUtils.equals(config, selectedConfig)) {
                StaticUtil.doConfigSetup = true;
                switchConfig("not-found");
            }
            if (LogUtil.cachedLog(config, message, 5, log)) {
                EvmeRoService.addNotification(message);
            }
            return false;
        }

        tradingFiles.entrySet().forEach(entry -> {
            JsonObject value = null;

            try {
                String decrypted = StaticUtil.decryptWithLicense(entry.getValue().getAsString(), appPropertiesUtil.getLicense());
                if (decrypted.equalsIgnoreCase("null")) {
                    value = new JsonObject();
                } else {
                    value = gson.fromJson(decrypted, JsonObject.class);
                }
            } catch (Exception e) {
                try {
                    value = entry.getValue().getAsJsonObject();
                } catch (Exception e1) {
                    log.info("We are not able to load your config {}", config);
                }
            }

            localCachedProperties.put(TradingFile.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), Util.getJavaObject(value));
            localCachedPropertiesJson.put(TradingFile.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), value);
        });

        // `lastModified` is read without a presence check. The throttle is set only for the
        // requested file, even though every file was refreshed.
        configLastModified.put(config, object.get("lastModified").getAsLong());
        nextReadAllowed.put(tradingFile, Util.getDateTime().plusSeconds(5));

        return true;
    }

    /**
     * Names containing "public-" use the public data URL, which `init` builds with the same path
     * as the private one.
     */
    public Optional<JsonObject> getConfig(String config) {
        if (config.contains("public-")) {
            return getConfig(getPublicConfigDataUrl, config);
        }
        return getConfig(getConfigDataUrl, config);
    }

    /**
     * Fetches the raw config reply. A "404" in `message` (with status 0) or in `error` returns
     * empty, after moving the selection to "not-found" if this config was selected. Other failures
     * are only logged, and the reply is still returned, so later checks such as the `files` test
     * reject it.
     */
    private Optional<JsonObject> getConfig(String url, String config) {
        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("config", config));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), url, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);

        if (object.has("status") && object.get("status").getAsInt() == 0) {
            if (object.get("message").getAsString().equals("404")) {
                String message = String.format(Locale.US, "We could not find your config %s", config);
                if (StringUtils.equals(config, selectedConfig)) {
                    StaticUtil.doConfigSetup = true;
                    switchConfig("not-found");
                    message = String.format(Locale.US, "%s, please refresh your browser", message);
                }
                LogUtil.cachedLog(config, message, 5, log);
                return Optional.empty();
            }

            log.error("Config could not be loaded from the rest api. Received message: {}", object.get("message").getAsString());
        } else if (object.has("error")) {
            if (object.get("error").getAsString().equals("404")) {
                String message = String.format(Locale.US, "We could not find your config %s", config);
                if (StringUtils.equals(config, selectedConfig)) {
                    StaticUtil.doConfigSetup = true;
                    switchConfig("not-found");
                    message = String.format(Locale.US, "%s, please refresh your browser", message);
                }
                LogUtil.cachedLog(config, message, 5, log);
                return Optional.empty();
            }

            log.error("Config could not be loaded from the rest api. Received message: {}", object.get("error").getAsString());
        }
        return Optional.of(object);
    }

    /**
     * Calls `syncConfig(null)` on the local config service before the selection changes, then
     * persists the new name in the general data, updates the static field and raises the change
     * flag. The caches are not cleared here.
     */
    public void switchConfig(String config) {
        localConfigService.syncConfig(null);
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        generalDataEntity.setSelectedConfig(config);
        repositoryService.saveGeneralData(generalDataEntity);
        selectedConfig = config;
        somethingChanged = true;
    }

    /**
     * Stays true until `setChanged(false)`. Reading it does not reset it.
     */
    public boolean hasChanged() {
        return somethingChanged;
    }

    public boolean hasChangedDontRead() {
        return somethingChangedDontRead;
    }

    /**
     * Never returns null; an unset selection reads as an empty string.
     */
    public static String getSelectedConfig() {
        return selectedConfig == null ? "" : selectedConfig;
    }

    public String getDefaultApiKey() {
        return publicApiKey;
    }

    /**
     * Changes only the static field. Unlike `switchConfig`, it neither persists the name nor
     * raises the change flag.
     */
    public static void setSelectedConfig(String selectedConfig) {
        ConfigApi.selectedConfig = selectedConfig;
    }

    public boolean deleteConfig(String config) {
        return deleteConfig(deleteConfigDataUrl, config);
    }

    /**
     * Shared by private and public deletes, which differ only in the URL passed in.
     */
    private boolean deleteConfig(String url, String config) {
        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("config", config));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), url, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);
        LogUtil.debugLog(log, "Delete returned: " + object);
        // Any response other than status 0 or an error (e.g. server unreachable) counts as success,
        // and the name is removed from the local list.
        if (object.has("status") && object.get("status").getAsInt() == 0) {
            log.error("Config could not be deleted. Received message: {}", object.get("message").getAsString());
            return false;
        } else if (object.has("error")) {
            log.error("Config could not be deleted. Received message: {}", object.get("error").getAsString());
            return false;
        } else {
            availableConfigs.remove(config);
            somethingChanged = true;
            return true;
        }
    }

    /**
     * The new name is cleaned first, and a name that already exists is refused without any
     * request. The old name is sent unchanged.
     */
    public boolean renameConfig(String config, String newName) {
        newName = Util.cleanValueConfig(newName);

        if (availableConfigs.contains(newName)) {
            return false;
        }

        return renameConfig(renameConfigDataUrl, config, newName);
    }

    /**
     * On success the local list swaps the old name for the new one at the end, not in the old
     * position.
     */
    private boolean renameConfig(String url, String config, String newName) {
        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("config", config));
        requestParams.add(new BasicNameValuePair("newName", newName));

        String data = PostRequest.perform(appPropertiesUtil.getLicense(), url, requestParams);

        JsonObject object = gson.fromJson(data, JsonObject.class);
        LogUtil.debugLog(log, "Rename returned: " + object);
        if (object.has("status") && object.get("status").getAsInt() == 0) {
            log.error("Config could not be renamed. Received message: {}", object.get("message").getAsString());
            return false;
        } else if (object.has("error")) {
            log.error("Config could not be renamed. Received message: {}", object.get("error").getAsString());
            return false;
        } else {
            availableConfigs.remove(config);
            availableConfigs.add(newName);
            somethingChanged = true;
            return true;
        }
    }

    /**
     * Publishes under the config's own name.
     */
    public boolean publishConfig(String config) {
        return publishConfig(config, config);
    }

    /**
     * Downloads the config, decrypts each file into plain JSON under upper-case keys, and posts it
     * for publishing under the cleaned new name. The public lists are refreshed from the reply
     * when present. The change flag is raised even on failure. It returns true only for status 1.
     * For example, a reply version "3" logs "public-name-V3".
     */
    public boolean publishConfig(String config, String newName) {
        newName = Util.cleanValueConfig(newName);

        Optional<JsonObject> optionalObject = getConfig(config);
        if (!optionalObject.isPresent()) {
            return false;
        }

        JsonObject object = optionalObject.get();
        JsonObject publishObject = new JsonObject();
        // The `files` key is read without a check, unlike `readConfigObject`.
        JsonObject tradingFiles = object.get("files").getAsJsonObject();
        
        tradingFiles.entrySet().forEach(entry -> {
            JsonObject value;
            try {
                String decrypted = StaticUtil.decryptWithLicense(entry.getValue().getAsString(), appPropertiesUtil.getLicense());
                value = gson.fromJson(decrypted, JsonObject.class);
            } catch (Exception e) {
                value = entry.getValue().getAsJsonObject();
            }
            publishObject.add(entry.getKey().toUpperCase(Locale.ROOT), value);
        });

        List<NameValuePair> requestParams = addDefaultParams();
        requestParams.add(new BasicNameValuePair("config", newName));
        requestParams.add(new BasicNameValuePair("data", GsonHolder.gson().toJson(publishObject)));

        String response = PostRequest.perform(appPropertiesUtil.getLicense(), publishConfigDataUrl, requestParams);

        JsonObject responseObject = gson.fromJson(response, JsonObject.class);

        int status = 0;

        if (responseObject.has("status")) {
            status = responseObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem publishing your config");
            }
        }
        LogUtil.debugLog(log, "publish config status {}", status);
        if (responseObject.has("message")) {
            log.error("Received message from api: " + responseObject.get("message").getAsString());
        }
        if (responseObject.has("publicConfigs")) {
            publicConfigs.clear();
            responseObject.get("publicConfigs").getAsJsonArray().forEach(element -> publicConfigs.add(element.getAsString()));
        }
        if (responseObject.has("myPublicConfigs")) {
            myPublicConfigs.clear();
            responseObject.get("myPublicConfigs").getAsJsonArray().forEach(element -> myPublicConfigs.add(element.getAsString()));
        }
        String version = "-V";
        if (responseObject.has("version")) {
            version = version + responseObject.get("version").getAsString();
        }
        if (status == 1) {
            log.info(String.format(Locale.US, "Config published successfully %s%s%s", "public-", newName, version));
        }
        somethingChanged = true;
        return status == 1;
    }

    /**
     * Copies a config by decrypting each file and re-encrypting it with the license, then saves
     * all of them under the new name through `saveAllConfig` with change detection on. The result
     * follows `saveAllConfig`'s rules: empty on success, otherwise an error text.
     */
    public Optional<String> copyConfig(String config, String newName) throws IOException {

        Optional<JsonObject> optionalObject = getConfig(config);
        if (!optionalObject.isPresent()) {
            return Optional.of("Something went wrong getting");
        }

        JsonObject object = optionalObject.get();
        JsonObject copyObject = new JsonObject();
        JsonObject tradingFiles = object.get("files").getAsJsonObject();

        tradingFiles.entrySet().forEach(entry -> {
            JsonObject value;
            try {
                String decrypted = StaticUtil.decryptWithLicense(entry.getValue().getAsString(), appPropertiesUtil.getLicense());
                value = gson.fromJson(decrypted, JsonObject.class);
            } catch (Exception e) {
                value = entry.getValue().getAsJsonObject();
            }
            copyObject.addProperty(entry.getKey().toUpperCase(Locale.ROOT), StaticUtil.encryptWithLicense(GsonHolder.gson().toJson(value), appPropertiesUtil.getLicense()));
        });

        return saveAllConfig(newName, copyObject, true);
    }

    public void setChanged(boolean changed) {
        somethingChanged = changed;
    }

    public void setChangedDontRead(boolean changed) {
        somethingChangedDontRead = changed;
    }

    /**
     * Tests only whether a TCP connection opens within the timeout. No data is sent. The socket is
     * closed by try-with-resources, and any `IOException`, including a timeout, returns false.
     */
    public static boolean isReachable(String addr, int openPort, int timeOutMillis) {
        try (Socket soc = new Socket()) {
            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Sends to the URL that `init` builds with the same path as `deleteConfig`.
     */
    public boolean deletePublicConfig(String config) {
        return deleteConfig(deletePublicConfigDataUrl, config);
    }

    /**
     * NONE is always added first, with its enabled state taken from the allowed list. Each product
     * of type SIGNAL then adds its name with the digits removed, so "Alpha2" becomes "Alpha". If
     * no SIGNAL product was added, the set is emptied, and `updateSignals` treats that as having
     * no providers.
     */
    public Set<SignalProvider> getMySignalProviders() {
        Set<SignalProvider> signalProviders = new LinkedHashSet<>();
        List<String> alowedProviders = appPropertiesUtil.getAllowedSignalProviders();
        signalProviders.add(new SignalProvider("NONE", alowedProviders.contains("NONE")));
        for (JsonElement element : getMyProducts()) {
            JsonObject jsonObject = element.getAsJsonObject();
            if (!jsonObject.get("type").getAsString().equalsIgnoreCase("SIGNAL")) {
                continue;
            }

            String providerName = jsonObject.get("name").getAsString().replaceAll("[0-9]", "");
            signalProviders.add(new SignalProvider(providerName, alowedProviders.contains(providerName)));
        }

        if (signalProviders.size() == 1) {
            signalProviders.clear();
        }

        return signalProviders;
    }

    /**
     * True for the PRO, ADVANCED, PAPER and PTEXCHANGE license types. UNKNOWN and any other type
     * return false.
     */
    public static boolean isFullVersion() {
        return getLicenseType().equals(LicenseType.PRO) 
            || getLicenseType().equals(LicenseType.ADVANCED) 
            || getLicenseType().equals(LicenseType.PAPER) 
            || getLicenseType().equals(LicenseType.PTEXCHANGE);
    }

    /**
     * Builds a new list on each call so callers can append their own fields. It carries identity,
     * license, key, exchange, version and test flags. `dv`, `wv` and `mv` are today's, this week's
     * and this month's volume plus buy volume, suffixed with the active market. For example, 10.0
     * plus 2.5 with market "BTC" gives "12.5-BTC".
     */
    private List<NameValuePair> addDefaultParams() {
        List<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("uid", evmeRoService.getUID()));
        requestParams.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        requestParams.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        requestParams.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        requestParams.add(new BasicNameValuePair("version", version));
        requestParams.add(new BasicNameValuePair("userQualifies", Boolean.toString(evmeRoService.getUserQualifies())));
        // Test mode is reported if any of the three sources is on, including testnet, which
        // `authenticate` does not consider when deciding whether an API key is needed.
        requestParams.add(new BasicNameValuePair("testMode", Boolean.toString(appPropertiesUtil.isTestMode() || EvmeRoService.isTestMode() || appPropertiesUtil.isTestNet())));

        double dv = StaticUtil.volumeStatsToday.getVolume() + StaticUtil.buyVolumeStatsToday.getVolume();
        double wv = StaticUtil.volumeStatsWeek.getVolume() + StaticUtil.buyVolumeStatsWeek.getVolume();
        double mv = StaticUtil.volumeStatsThisMonth.getVolume() + StaticUtil.buyVolumeStatsMonth.getVolume();
        requestParams.add(new BasicNameValuePair("dv", dv + "-" + StaticUtil.activeMarket));
        requestParams.add(new BasicNameValuePair("wv", wv + "-" + StaticUtil.activeMarket));
        requestParams.add(new BasicNameValuePair("mv", mv + "-" + StaticUtil.activeMarket));
        return requestParams;
    }

    /**
     * Updates only the properties cache and leaves `cachedPropertiesJson` unchanged, so a later
     * failed-save recovery re-uploads the older JSON. It then raises the don't-read flag.
     */
    public void refreshAllLocalConfig(JsonObject pairs, JsonObject dca, JsonObject indicators) {
        getCachedProperties().put(TradingFile.PAIRS, Util.getJavaObject(pairs));
        getCachedProperties().put(TradingFile.DCA, Util.getJavaObject(dca));
        getCachedProperties().put(TradingFile.INDICATORS, Util.getJavaObject(indicators));
        somethingChangedDontRead = true;
    }

    /**
     * Single-file form of `refreshAllLocalConfig`, with the same cache and flag effects.
     */
    public void refreshLocalConfig(TradingFile tradingFile, JsonObject data) {
        getCachedProperties().put(tradingFile, Util.getJavaObject(data));
        somethingChangedDontRead = true;
    }

    /**
     * Checks each non-comment key against the patterns of `ConfigProperty`. It returns an object
     * mapping each bad key, in upper case, to its message, and adds a notification for each.
     * INDICATORS files are not checked and always give an empty result. In a DCA file, a key
     * lacking "DCA" is reported as missing _DCA and is not pattern-checked.
     */
    public JsonObject checkIfSettingValid(TradingFile tradingFile, JsonObject propertiesObject) {
        if (tradingFile.equals(TradingFile.INDICATORS)) {
            return new JsonObject();
        }

        log.info("Validating config");

        JsonObject jsonObject = new JsonObject();
        propertiesObject.keySet().stream().filter(e -> !e.contains("comment")).forEach(e -> {
            boolean configFound = false;
            boolean errorFound = false;

            String config = e.toUpperCase(Locale.ROOT);

            if (tradingFile.equals(TradingFile.DCA) && !config.contains("DCA")) {
                EvmeRoService.addNotification(e + " missing _DCA");
                log.info("{} missing _DCA", e);
                jsonObject.addProperty(config, e + " missing _DCA");
                errorFound = true;
            }

            if (!errorFound) {
                for (ConfigProperty property : ConfigProperty.values()) {
                    // A property is tried only if the key contains its name, or if the property
                    // has a replace-with-letters or replace-with-numbers flag.
                    if (!config.contains(property.name()) && !property.isReplaceXWithLetters() && !property.isReplaceXWithNumbers()) {
                        continue;
                    }

                    // Outside the DCA file, a key containing "DCA_" is matched only against
                    // properties whose name contains "DCA_". Keys without it are matched against
                    // every property.
                    if ((tradingFile.equals(TradingFile.DCA) || property.name().contains("DCA_") || !config.contains("DCA_"))) {
                        boolean containsDefault = StringUtils.containsIgnoreCase(config, "DEFAULT_");
                        // Keys containing "DEFAULT_" get the pattern variant for defaults. The
                        // first full match accepts the key.
                        Matcher doubleMatcher = property.getPattern(tradingFile, containsDefault).matcher(config);
                        if (doubleMatcher.matches()) {
                            configFound = true;
                            break;
                        }
                    }
                }
            }

            if (!configFound && !errorFound) {
                EvmeRoService.addNotification("Incorrect property " + e);
                log.info("Incorrect property {}", e);
                jsonObject.addProperty(config, "Incorrect property " + e);
            }
        });

        log.info("Validation finished");

        return jsonObject;
    }

    public static boolean isAllowedToPublish() {
        return isAllowedToPublish;
    }

    public static int getMaxConfigsAllowed() {
        return maxConfigsAllowed;
    }

    /**
     * Returns the live list, not a copy. Changes made by callers affect the checks in `saveConfig`
     * and `renameConfig`.
     */
    public static List<String> getAvailableConfigs() {
        return availableConfigs;
    }

    public static List<String> getPublicConfigs() {
        return publicConfigs;
    }

    public static List<String> getMyPublicConfigs() {
        return myPublicConfigs;
    }

    public static JsonArray getMyProducts() {
        return myProducts;
    }

    public static LicenseType getLicenseType() {
        return licenseType;
    }

    public static JsonObject getExtraData() {
        return extraData;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * Changes only the base URL field. The endpoint URLs built in `init` keep the old base, while
     * `authenticate`'s reachability check uses the new one.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Returns the live shared map, which the `refreshLocalConfig` methods write into directly.
     */
    public static Map<TradingFile, CaseLessProperties> getCachedProperties() {
        return cachedProperties;
    }

    /**
     * Returns the live map, keyed by config name, holding the server `lastModified` from each
     * config's last successful read.
     */
    public static Map<String, Long> getConfigLastModified() {
        return configLastModified;
    }
}
