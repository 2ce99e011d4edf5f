/*
 * Handles loading, saving, switching and managing trading configs, mostly by delegating to ApiUtil
 * and ConfigApi. Settings travel as text lines of "key = value", which
 * ApiUtil.listPropertiesToObject turns into JSON before saving. Two static name markers coordinate
 * calls: loadSettings waits while saveAllSettings is writing the same config, saveAllSettings
 * refuses a second save of a name already being saved, and switchConfig pauses once if the config
 * is being loaded. The currently selected config is saved through the local path with
 * AppPropertiesUtil; other configs go straight to ApiUtil.
 */
package com.evmero.bot.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsService {
    private static final Logger log = LogManager.getLogger(SettingsService.class);

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Every TradingFile except APPLICATION; loadSettings and saveSettings reject files outside
     * this list.
     */
    private List<TradingFile> allowedFiles = Arrays.stream(TradingFile.values()).filter(e -> !e.equals(TradingFile.APPLICATION)).collect(Collectors.toList());
    /**
     * Static, so the markers are shared by every instance. A marker is null before its first use,
     * and StringUtils.equals then never matches a non-null name.
     */
    private static String savingConfig;
    private static String loadingConfig;

    /**
     * Returns a JSON array of the config's lines, or "[]" for a disallowed file or when the fetch
     * throws IOException or UnsupportedOperationException. A null property set is turned into a
     * PTHandledException.
     */
    public String loadSettings(TradingFile tradingFile, String configName) throws InterruptedException {
        if (!allowedFiles.contains(tradingFile)) {
            return "[]";
        }
        // Polls every 3 s with no time limit until saveAllSettings resets the marker for this
        // name.
        while (StringUtils.equals(configName, savingConfig)) {
            TimeUnit.SECONDS.sleep(3);
        }

        // A missing config is only logged and loading continues; names containing "public-" skip
        // the check.
        if (!configName.toLowerCase(Locale.ROOT).contains("public-")
                && ConfigApi.getAvailableConfigs().stream().noneMatch(e -> e.equalsIgnoreCase(configName))) {
            LogUtil.cachedLog("confignotfound", "The requested config does not exist", 1, log);
        }

        try {
            // Marks the config as loading during the fetch, which switchConfig checks before
            // switching.
            loadingConfig = configName;
            CaseLessProperties prop = ApiUtil.getConfigProperties(configName, tradingFile);
            loadingConfig = "";
            if (prop == null) {
                throw new PTHandledException("The config does not exit");
            }
            List<String> data = propertiesToList(prop);
            return GsonHolder.gson().toJson(data);

        } catch (IOException | UnsupportedOperationException ex) {
            return "[]";
        }
    }

    public List<String> propertiesToList(CaseLessProperties prop) {
        List<String> data = new ArrayList<>();
        // Strips every double quote from values. Example: key "comment-1" with value "\"# note\""
        // gives "# note", while key "a" with value "\"5\"" gives "a = 5". Line order follows the
        // property set's iteration.
        prop.forEach((key, value) -> data.add(key.toString().startsWith("comment-") ? value.toString().replace("\"", "") : key + " = " + value.toString().replace("\"", "")));
        return data;
    }

    /**
     * Always reports success; ApiUtil.setHotConfig is given the properties as they are.
     */
    public boolean saveHotConfig(CaseLessProperties properties) {
        ApiUtil.setHotConfig(properties);
        return true;
    }


    public Optional<String> saveSettings(TradingFile tradingFile, String configName, String saveData) throws IOException {
        if (!allowedFiles.contains(tradingFile)) {
            return Optional.of("You are not allowed to modify this file");
        }
        // HOTCONFIG text is passed unparsed and always reports success.
        if(tradingFile.equals(TradingFile.HOTCONFIG)){
            ApiUtil.setHotConfig(saveData);
            return Optional.empty();
        } else {
            Pair<Boolean, JsonObject> data = ApiUtil.listPropertiesToObject(Arrays.asList(saveData.split("\n")));
            // Only a cleanly parsed save of the selected config takes the local path. Otherwise
            // the raw lines go to ApiUtil.saveConfig, even if parsing failed.
            if (data.getKey() && configName.equalsIgnoreCase(ConfigApi.getSelectedConfig())) {
                return ApiUtil.saveSingleLocalConfig(configName, tradingFile, data.getValue(), appPropertiesUtil);
            }
            boolean success = ApiUtil.saveConfig(configName, tradingFile, Arrays.asList(saveData.split("\n")));
            return success ? Optional.empty() : Optional.of("Something went wrong saving this config. Check your log file");
        }
    }

    public Optional<String> saveAllSettings(String configName, String pairsData, String dcaData, String indicatorsData) throws IOException {
        // A second save of a config already being saved is refused rather than queued.
        if (StringUtils.equals(configName, savingConfig)) {
            return Optional.of("Nothing done or not allowed");
        }
        Pair<Boolean, JsonObject> pairs = ApiUtil.listPropertiesToObject(Arrays.asList(pairsData.split("\n")));
        Pair<Boolean, JsonObject> dca = ApiUtil.listPropertiesToObject(Arrays.asList(dcaData.split("\n")));
        Pair<Boolean, JsonObject> indicators = ApiUtil.listPropertiesToObject(Arrays.asList(indicatorsData.split("\n")));
        // All three sections must parse before anything is written or the marker is set, so a
        // failed parse leaves the marker untouched.
        if (pairs.getKey() && dca.getKey() && indicators.getKey()) {
            savingConfig = configName;
            Optional<String> result = Optional.empty();
            try {
                if(configName.equalsIgnoreCase(ConfigApi.getSelectedConfig())){
                    // The local path's result is captured and returned to the caller.
                    result = ApiUtil.saveAllLocalConfig(configName, pairs.getValue(), dca.getValue(), indicators.getValue(), appPropertiesUtil);
                } else {
                    result = ApiUtil.saveAllConfig(configName, pairs.getValue(), dca.getValue(), indicators.getValue());
                }
            } finally {
                // Cleared even when a save throws, so later saves and loads of this config are not
                // blocked.
                savingConfig = "";
            }
            return result;
        }
        return Optional.of("There was a problem saving your config");
    }

    public boolean switchConfig(String configName) throws InterruptedException {
        // Waits a single 3 s, not in a loop as loadSettings does, so a load lasting longer still
        // proceeds to the switch.
        if (StringUtils.equals(configName, loadingConfig)) {
            TimeUnit.SECONDS.sleep(3);
        }

        if (!configName.toLowerCase(Locale.ROOT).contains("public-")
                && ConfigApi.getAvailableConfigs().stream().noneMatch((e) -> e.equalsIgnoreCase(configName))) {
            LogUtil.cachedLog("confignotfound", "The requested config does not exist", 1, log);
        }

        // Clears strategy state and the PBL table before switching so no values from the old
        // config carry over.
        StaticUtil.globalStrategyValues.clear();
        // Sets a time 60 s ahead, e.g. now 1000 gives 1060, that is stored in
        // lastTradingDisabledDueToConfigChange.
        StaticUtil.lastTradingDisabledDueToConfigChange = Util.getDateTimeSeconds() + 60;
        repositoryService.clearPBLTable();
        return ApiUtil.switchConfig(configName);
    }

    public boolean deleteConfig(String configName) {
        return ApiUtil.deleteConfig(configName);
    }

    public boolean renameConfig(String configName, String newName) {
        return ApiUtil.renameConfig(configName, newName);
    }

    public boolean publishConfig(String configName) throws IOException {
        return ApiUtil.publishConfig(configName);
    }

    public boolean deletePublicConfig(String configName) {
        return ApiUtil.deletePublicConfig(configName);
    }

    public String getAvailableConfigs() {
        JsonArray object = new JsonArray();
        object.add("Invalid permission");
        // Serializes ConfigApi's config list as-is.
        return GsonHolder.gson().toJson(ConfigApi.getAvailableConfigs());
    }

    public String getPublicConfigs() {
        JsonArray object = new JsonArray();
        object.add("Invalid permission");
        return GsonHolder.gson().toJson(ConfigApi.getPublicConfigs());
    }

    public void sellOnlyMode(boolean enabled) {
        // The flag is persisted right away, then announced as a notification and in the log.
        appPropertiesUtil.setGlobalSOM(enabled);
        appPropertiesUtil.saveAllStorageData();
        EvmeRoService.addNotification("Global SOM set to " + enabled);
        log.info("Global SOM set to " + enabled);
    }
}
