/*
 * Mutable bag of settings values: mode flags, role, language, currency, skin, server text, config
 * names, publishing limits, uptime, port and an SSL flag, plus a map for further properties. Every
 * field uses a wrapper or String type, so each can be null, and all but the map start as null.
 * Each field has a plain getter and setter with no checks.
 */
package com.evmero.bot.models;

import java.util.HashMap;
import java.util.Map;

public class SettingsData   {
    /**
     * sellOnlyMode and sellOnlyModeOverride are independent fields; nothing here combines them.
     */
    private Boolean sellOnlyMode;

    private Boolean sellOnlyModeOverride;

    private String role;

    private Boolean enableConfig;

    private Boolean enableShutdown;

    private Boolean passwordSet;

    private String language;

    private String currency;

    private String skin;

    private String serverSettings;

    private Boolean testMode;

    private String activeConfig;
    /**
     * These explicit null initialisers match the default that every other reference field already
     * gets.
     */
    private String availableConfigs=null;
    private String publicConfigs=null;
    private String myPublicConfigs=null;


    /**
     * The field name starts with "is" but holds a Boolean, and its accessors are
     * getIsAllowedToPublish and setIsAllowedToPublish.
     */
    private Boolean isAllowedToPublish;

    private Integer maxConfigsAllowed;


    /**
     * upTime and port are kept as strings, so no numeric range or format is enforced.
     */
    private String upTime;

    private String port;

    private Boolean sslEnabled;

    /**
     * Starts as an empty HashMap, so getAdditionalProperties returns null only after
     * setAdditionalProperties has been given null.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Boolean getters return the wrapper, so unboxing a null result in a condition throws
     * NullPointerException.
     */
    public Boolean getSellOnlyMode() {
        return sellOnlyMode;
    }

    public Boolean getSellOnlyModeOverride() {
        return sellOnlyModeOverride;
    }

    public String getRole() {
        return role;
    }

    public Boolean getEnableConfig() {
        return enableConfig;
    }

    public Boolean getEnableShutdown() {
        return enableShutdown;
    }

    public Boolean getPasswordSet() {
        return passwordSet;
    }

    public String getLanguage() {
        return language;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSkin() {
        return skin;
    }

    public String getServerSettings() {
        return serverSettings;
    }

    public Boolean getTestMode() {
        return testMode;
    }

    public String getActiveConfig() {
        return activeConfig;
    }

    public String getAvailableConfigs() {
        return availableConfigs;
    }

    public String getPublicConfigs() {
        return publicConfigs;
    }

    public String getMyPublicConfigs() {
        return myPublicConfigs;
    }

    public Boolean getIsAllowedToPublish() {
        return isAllowedToPublish;
    }

    public Integer getMaxConfigsAllowed() {
        return maxConfigsAllowed;
    }

    public String getUpTime() {
        return upTime;
    }

    public String getPort() {
        return port;
    }

    public Boolean getSslEnabled() {
        return sslEnabled;
    }

    /**
     * Returns the live map, so entries a caller adds appear in this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setSellOnlyMode(Boolean sellOnlyMode) {
        this.sellOnlyMode = sellOnlyMode;
    }

    public void setSellOnlyModeOverride(Boolean sellOnlyModeOverride) {
        this.sellOnlyModeOverride = sellOnlyModeOverride;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setEnableConfig(Boolean enableConfig) {
        this.enableConfig = enableConfig;
    }

    public void setEnableShutdown(Boolean enableShutdown) {
        this.enableShutdown = enableShutdown;
    }

    public void setPasswordSet(Boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public void setServerSettings(String serverSettings) {
        this.serverSettings = serverSettings;
    }

    public void setTestMode(Boolean testMode) {
        this.testMode = testMode;
    }

    public void setActiveConfig(String activeConfig) {
        this.activeConfig = activeConfig;
    }

    public void setAvailableConfigs(String availableConfigs) {
        this.availableConfigs = availableConfigs;
    }

    public void setPublicConfigs(String publicConfigs) {
        this.publicConfigs = publicConfigs;
    }

    public void setMyPublicConfigs(String myPublicConfigs) {
        this.myPublicConfigs = myPublicConfigs;
    }

    public void setIsAllowedToPublish(Boolean isAllowedToPublish) {
        this.isAllowedToPublish = isAllowedToPublish;
    }

    public void setMaxConfigsAllowed(Integer maxConfigsAllowed) {
        this.maxConfigsAllowed = maxConfigsAllowed;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /**
     * Replaces the map reference instead of merging entries into the old map.
     */
    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }
}
