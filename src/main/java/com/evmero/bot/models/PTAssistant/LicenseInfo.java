/*
 * Holds license details and the API keys tied to the license, keeping a masked copy of each raw
 * key beside the raw one. setExposedApiKeys and setExposedCurrentApiKey store the raw values and
 * derive the masked ones through maskApiKey, so readers of apiKeys and currentApiKey see at most
 * the first and last five characters of a key. The raw fields are transient, so Java serialization
 * and Gson's default settings skip them while the masked fields are kept. The remaining fields are
 * plain values with matching getters and setters.
 */
package com.evmero.bot.models.PTAssistant;

import com.google.gson.JsonArray;
import com.evmero.bot.models.LicenseType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LicenseInfo {

    private String license;
    private LicenseType licenseType;
    private String exchange;
    private int totalApiKeysAllowed;
    private int totalApiKeysInUse;
    private int totalExtraSlots;
    /**
     * Raw keys mapped to their numeric values; apiKeys is rebuilt from this map each time
     * setExposedApiKeys runs.
     */
    private transient Map<String, Long> exposedApiKeys = new HashMap<>();
    private Map<String, Long> apiKeys = new HashMap<>();
    private String message;
    private long activationDate;
    private long expirationDate;
    private int totalConfigs;
    private int totalConfigsUsed;
    private boolean lifetime;
    private transient String exposedCurrentApiKey;
    private String currentApiKey;
    private String error;
    private JsonArray accounts;

    public void setExposedApiKeys(Map<String, Long> exposedApiKeys) {
        // A null argument becomes an empty map, and apiKeys is discarded and rebuilt, so no masked
        // entry survives from an earlier call.
        this.exposedApiKeys = exposedApiKeys != null ? exposedApiKeys : new HashMap<>();
        apiKeys = new HashMap<>();
        for (Map.Entry<String, Long> entry : this.exposedApiKeys.entrySet()) {
            String maskedApiKey = maskApiKey(entry.getKey());
            // Blank keys mask to an empty string and are dropped. Keys of ten characters or fewer
            // all mask to "(***)", so they share one entry and the value put last wins, which
            // depends on the source map's iteration order.
            if (StringUtils.isNotBlank(maskedApiKey)) {
                apiKeys.put(maskedApiKey, entry.getValue());
            }
        }
    }

    public void setExposedCurrentApiKey(String exposedCurrentApiKey) {
        this.exposedCurrentApiKey = exposedCurrentApiKey;
        this.currentApiKey = maskApiKey(exposedCurrentApiKey);
    }

    /**
     * Returns an empty string for null or blank input and "(***)" for keys of at most ten
     * characters. Otherwise it returns the first and last five characters around three asterisks,
     * so a twelve-character key ABCDEFGHIJKL becomes (ABCDE***HIJKL).
     */
    private String maskApiKey(String apiKey) {
        if (StringUtils.isBlank(apiKey)) {
            return "";
        }
        if (apiKey.length() <= 10) {
            return "(***)";
        }
        return String.format(Locale.US, "(%s***%s)", apiKey.substring(0,5), apiKey.substring(apiKey.length()-5));
    }

    public String getLicense() {
        return license;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getExchange() {
        return exchange;
    }

    public int getTotalApiKeysAllowed() {
        return totalApiKeysAllowed;
    }

    public int getTotalApiKeysInUse() {
        return totalApiKeysInUse;
    }

    public int getTotalExtraSlots() {
        return totalExtraSlots;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this object but do not reach
     * apiKeys.
     */
    public Map<String, Long> getExposedApiKeys() {
        return exposedApiKeys;
    }

    public Map<String, Long> getApiKeys() {
        return apiKeys;
    }

    public String getMessage() {
        return message;
    }

    public long getActivationDate() {
        return activationDate;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public int getTotalConfigs() {
        return totalConfigs;
    }

    public int getTotalConfigsUsed() {
        return totalConfigsUsed;
    }

    public boolean isLifetime() {
        return lifetime;
    }

    public String getExposedCurrentApiKey() {
        return exposedCurrentApiKey;
    }

    public String getCurrentApiKey() {
        return currentApiKey;
    }

    public String getError() {
        return error;
    }

    public JsonArray getAccounts() {
        return accounts;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setTotalApiKeysAllowed(int totalApiKeysAllowed) {
        this.totalApiKeysAllowed = totalApiKeysAllowed;
    }

    public void setTotalApiKeysInUse(int totalApiKeysInUse) {
        this.totalApiKeysInUse = totalApiKeysInUse;
    }

    public void setTotalExtraSlots(int totalExtraSlots) {
        this.totalExtraSlots = totalExtraSlots;
    }

    /**
     * Replaces the masked map directly and leaves exposedApiKeys unchanged, so the two maps only
     * agree when set through setExposedApiKeys.
     */
    public void setApiKeys(Map<String, Long> apiKeys) {
        this.apiKeys = apiKeys;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setActivationDate(long activationDate) {
        this.activationDate = activationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setTotalConfigs(int totalConfigs) {
        this.totalConfigs = totalConfigs;
    }

    public void setTotalConfigsUsed(int totalConfigsUsed) {
        this.totalConfigsUsed = totalConfigsUsed;
    }

    public void setLifetime(boolean lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Stores the given value as is, without masking it or touching exposedCurrentApiKey.
     */
    public void setCurrentApiKey(String currentApiKey) {
        this.currentApiKey = currentApiKey;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setAccounts(JsonArray accounts) {
        this.accounts = accounts;
    }

}
