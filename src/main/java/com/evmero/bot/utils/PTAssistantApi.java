/*
 * Client for the license server: each public call first checks that the server host answers, then
 * posts form fields through PostRequest, parses the JSON reply with Gson and turns a message field
 * into a user-facing error text. init must run once after injection to build the endpoint URLs
 * from apiBaseUrl; setApiBaseUrl called after that changes only the reachability check. list fills
 * a LicenseInfo from the reply, while addKey, removeKey and redeemVoucher return an empty Optional
 * on success or an error text otherwise.
 */
package com.evmero.bot.utils;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.bot.utils.constants.VoucherType;
import com.evmero.bot.utils.request.PostRequest;
import com.evmero.data.utils.GsonHolder;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PTAssistantApi {

    private static final Logger log = LogManager.getLogger(PTAssistantApi.class);

    /**
     * Defaults to the vendor API root when the property is absent; every endpoint URL below is
     * this value plus a fixed path.
     */
    @Value("${server.config_base_url:https://api.botvendor.example/api}")
    private String apiBaseUrl;

    /**
     * Endpoint URLs, all built from apiBaseUrl in init; they stay null until init runs.
     */
    private String listUrl;
    private String addKeyUrl;
    private String removeKeyUrl;
    private String redeemApi;
    private String redeemConfig;
    private String redeemSignal;
    private String redeemLicenseUpgrade;
    /**
     * Static, so one map is shared by every instance; getCachedProperties hands out this same map.
     */
    private static Map<TradingFile, CaseLessProperties> cachedProperties = new ConcurrentHashMap<>();
    private long timestamp = 0;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @PostConstruct
    public void init() {
        // Startup stops the whole JVM with exit status 0 unless the base URL contains one of the
        // two accepted host fragments, so any other configured URL prevents the application from
        // starting.
        if (!(apiBaseUrl.contains("botvendor.example") || apiBaseUrl.contains("azurewebsites.net"))) {
            log.error("This is not a licensed version!");
            System.exit(0);
        }

        listUrl = String.format(Locale.US,"%s/assistant/list", apiBaseUrl);
        addKeyUrl = String.format(Locale.US,"%s/assistant/add", apiBaseUrl);
        removeKeyUrl = String.format(Locale.US,"%s/assistant/delete", apiBaseUrl);
        redeemApi = String.format(Locale.US,"%s/assistant/redeem", apiBaseUrl);
        redeemConfig = String.format(Locale.US,"%s/assistant/redeem/config", apiBaseUrl);
        redeemSignal = String.format(Locale.US,"%s/assistant/redeem/signal", apiBaseUrl);
        redeemLicenseUpgrade = String.format(Locale.US,"%s/assistant/license/upgrade", apiBaseUrl);
    }

    /**
     * Returns a LicenseInfo in every shown path; validation and server failures are set on its
     * error field, and each reply field is copied only when present, so absent fields keep
     * LicenseInfo's defaults.
     */
    public LicenseInfo list(String license, String password) {
        LicenseInfo licenseInfo = new LicenseInfo();
        if (StringUtils.isBlank(license)) {
            licenseInfo.setError("License cannot be empty");
            return licenseInfo;
        }
        Optional<String> error = checkServerPresent();
        if (error.isPresent()) {
            licenseInfo.setError(error.get());
            return licenseInfo;
        }
        List<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("license", license));
        requestParams.add(new BasicNameValuePair("passwordHash", password));
        requestParams.add(new BasicNameValuePair("webApi", "true"));
        final String data = PostRequest.perform(license, listUrl, requestParams, false);
        JsonObject object = GsonHolder.gson().fromJson(data, JsonObject.class);
        // Any message field ends the call here, because handleApiErrorMessage returns a text on
        // every path; the remaining fields are then not read.
        if (object.has("message")) {
            Optional<String> errorMessage = handleApiErrorMessage(object);
            if (errorMessage.isPresent()) {
                licenseInfo.setError(errorMessage.get());
                return licenseInfo;
            }
        }
        if (object.has("exchange")) {
            licenseInfo.setExchange(object.get("exchange").getAsString());
        }
        if (object.has("totalApiKeysAllowed")) {
            licenseInfo.setTotalApiKeysAllowed(object.get("totalApiKeysAllowed").getAsInt());
        }
        if (object.has("totalExtraSlots")) {
            licenseInfo.setTotalExtraSlots(object.get("totalExtraSlots").getAsInt());
        }
        if (object.has("lifetime")) {
            licenseInfo.setLifetime(object.get("lifetime").getAsBoolean());
        }
        if (object.has("type")) {
            // valueOf throws IllegalArgumentException if the server sends a type name that
            // LicenseType does not declare.
            licenseInfo.setLicenseType(LicenseType.valueOf(object.get("type").getAsString()));
        }
        // Replies without a status field are logged in full at info level.
        if (!object.has("status")) {
            log.info(object.toString());
        }
        // Status is compared as the string "0" here, while the other calls read it as an int.
        if (object.has("status") && object.get("status").getAsString().equals("0") && object.has("message")) {
            licenseInfo.setMessage(object.get("message").getAsString());
        }
        if (object.has("maxConfigsAllowed")) {
            licenseInfo.setTotalConfigs(object.get("maxConfigsAllowed").getAsInt());
            // The used count comes from the local config list, not from the server reply.
            licenseInfo.setTotalConfigsUsed(ConfigApi.getAvailableConfigs().size());
        }
        if (object.has("keys")) {
            // The keys field is itself a JSON string, so it is parsed a second time into a map
            // from key to a long; the map size becomes the in-use count, e.g. two entries give 2.
            Type listType = new TypeToken<HashMap<String, Long>>() {}.getType();
            HashMap<String, Long> apiKeys = GsonHolder.gson().fromJson(object.get("keys").getAsString(), listType);
            licenseInfo.setExposedApiKeys(apiKeys);
            licenseInfo.setTotalApiKeysInUse(licenseInfo.getExposedApiKeys().size());
            // The current key shown comes from local app properties, not from the reply.
            licenseInfo.setExposedCurrentApiKey(appPropertiesUtil.getApiKey());
        }
        if (object.has("accounts")) {
            licenseInfo.setAccounts(object.getAsJsonArray("accounts"));
        }
        return licenseInfo;
    }

    /**
     * Returns empty on success or the text to show; the same check, post and parse sequence as
     * removeKey, differing only in the endpoint.
     */
    public Optional<String> addKey(String license, String apiKey) {
        if (StringUtils.isBlank(license)) {
            return Optional.of("License cannot be empty");
        }
        Optional<String> error = checkServerPresent();
        if (error.isPresent()) { return error; }
        List<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("license", license));
        requestParams.add(new BasicNameValuePair("apiKey", apiKey));
        requestParams.add(new BasicNameValuePair("webApi", "true"));
        final String data = PostRequest.perform(license, addKeyUrl, requestParams, false);
        JsonObject object = GsonHolder.gson().fromJson(data, JsonObject.class);
        if (object.has("message")) {
            return handleApiErrorMessage(object);
        }
        // A status of 0 without a message still counts as failure with a generic text; a reply
        // with neither field counts as success.
        if (object.has("status") && object.get("status").getAsInt() == 0) {
            return Optional.of("Something went wrong");
        }
        return Optional.empty();
    }

    /**
     * Same flow as addKey, posting to the delete endpoint instead.
     */
    public Optional<String> removeKey(String license, String apiKey) {
        if (StringUtils.isBlank(license)) {
            return Optional.of("License cannot be empty");
        }
        Optional<String> error = checkServerPresent();
        if (error.isPresent()) { return error; }
        List<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("license", license));
        requestParams.add(new BasicNameValuePair("apiKey", apiKey));
        requestParams.add(new BasicNameValuePair("webApi", "true"));
        final String data = PostRequest.perform(license, removeKeyUrl, requestParams, false);
        JsonObject object = GsonHolder.gson().fromJson(data, JsonObject.class);
        if (object.has("message")) {
            return handleApiErrorMessage(object);
        }
        if (object.has("status") && object.get("status").getAsInt() == 0) {
            return Optional.of("Something went wrong");
        }
        return Optional.empty();
    }

    /**
     * The voucher type only selects the endpoint; the form fields sent are the same for every
     * type.
     */
    public Optional<String> redeemVoucher(String license, String passwordHash, VoucherType voucherType, String voucherCode) {
        if (StringUtils.isBlank(license)) {
            return Optional.of("License cannot be empty");
        }
        Optional<String> error = checkServerPresent();
        if (error.isPresent()) { return error; }
        String url = "";
        switch (voucherType) {
            case LICENSE_UPGRADE:
                url = redeemLicenseUpgrade;
                break;
            case APISLOT:
                url = redeemApi;
                break;
            case SIGNAL:
                url = redeemSignal;
                break;
            case CONFIG:
                url = redeemConfig;
                break;
            default: break;
        }
        List<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("license", license));
        requestParams.add(new BasicNameValuePair("voucherCode", voucherCode));
        requestParams.add(new BasicNameValuePair("passwordHash", passwordHash));
        requestParams.add(new BasicNameValuePair("webApi", "true"));
        final String data = PostRequest.perform(license, url, requestParams, false);

        JsonObject object = GsonHolder.gson().fromJson(data, JsonObject.class);
        if (object.has("message")) {
            return handleApiErrorMessage(object);
        }
        if (object.has("status") && object.get("status").getAsInt() == 0) {
            return Optional.of("Something went wrong");
        }
        return Optional.empty();
    }

    /**
     * Probes the host on port 443 for https URLs and 80 otherwise, waits five seconds and probes
     * once more before giving up, so an unreachable server delays the caller by the sleep plus two
     * probe timeouts; returns empty when either probe succeeds.
     */
    private Optional<String> checkServerPresent() {
        try {
            int openPort = apiBaseUrl.startsWith("https") ? 443 : 80;
            if (!ConfigApi.isReachable(new URL(apiBaseUrl).getHost(), openPort, 10000/*10sec*/)) {
                try {
                    // An interrupt cuts the wait short and is swallowed, so the second probe runs
                    // at once.
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ignored) {
                }
                if (!ConfigApi.isReachable(new URL(apiBaseUrl).getHost(), openPort, 10000/*10sec*/)) {
                    return Optional.of("We can't reach the EvmeRo license server. Check your connection");
                }
            }
        } catch (MalformedURLException ignored) { }
        // A malformed base URL skips the probes and reports the server as present.
        return Optional.empty();
    }

    /**
     * Maps the reply's message to user text and returns a non-empty Optional on every path,
     * falling back to the raw message when nothing matches.
     */
    private Optional<String> handleApiErrorMessage(JsonObject object) {
            String message = object.get("message").getAsString();
            String error = "";
            if (object.has("error")) {
                error = object.get("error").getAsString();
            }
            // A message such as "l:true - a:false" splits on the dash into a license flag, checked
            // first, and an API key flag; that example passes the license check and returns the
            // key activation text. Boolean.valueOf gives false for anything but "true", ignoring
            // case.
            String[] messageArray = message.split("-");
            String errorLicenseMessage = "Your license is not valid. Verify that you have typed it correctly";
            if (messageArray.length > 1) {
                boolean validLicense = Boolean.valueOf(messageArray[0].trim().replace("l:", ""));
                boolean validApiKey = Boolean.valueOf(messageArray[1].trim().replace("a:", ""));
                if (!validLicense) {
                    return Optional.of(errorLicenseMessage);
                }
                if (!validApiKey) {
                    // Assumes the stored key has at least five characters; the text shows its
                    // first and last five with *** between them.
                    String apiKey = appPropertiesUtil.getApiKey();
                    String errorMessage = String.format(Locale.US,"Talk to PT Assistant to activate your API key (%s***%s)",
                            apiKey.substring(0, 5),
                            apiKey.substring(apiKey.length() - 5));
                    return Optional.of(errorMessage);
                }
            }
            // These exact matches are reached only when the split did not return early, e.g. a
            // single-part message such as maintenance.
            if (message.equals("expired")) {
                String errorMessage = "Your license has been disabled";
                return Optional.of(errorMessage);
            }
            if (message.equals("product")) {
                String errorMessage = "Your license has expired";
                return Optional.of(errorMessage);
            }
            if (message.equals("maintenance")) {
                return Optional.of(ApiUtil.getMaintenanceMessage());
            }

            if (message.equals("version_invalid")) {
                return Optional.of("Your license is not valid for this version of EvmeRo");
            }
            if (message.equals("version_outdated")) {
                return Optional.of("This version of EvmeRo is outdated, please update to the latest version of PT");
            }
            if (message.equals("invalid_machine")) {
                return Optional.of("You cannot use this license on this machine or software version. Contact support on Discord");
            }
            if (message.equals("invalid_account")) {
                return Optional.of("You cannot use this license with this exchange account. Contact support on Discord");
            }
            if (message.equals("invalid_beta_user")) {
                return Optional.of("You are not a valid beta user");
            }
        if (message.equals("not_verified")) {
            return Optional.of("You need to verify your email address");
        }
            // An unauthorized error field is reported only when no message text matched above.
            if (error.equalsIgnoreCase("unauthorized")) {
                return Optional.of(errorLicenseMessage);
            }
            return Optional.of(message);
    }

    /**
     * Replaces the base URL used by the reachability check; the endpoint URLs built in init are
     * not rebuilt.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Returns the shared static map itself, so changes made by a caller are seen by every other
     * user of it.
     */
    public static Map<TradingFile, CaseLessProperties> getCachedProperties() {
        return cachedProperties;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
