/*
 * Pushes locally saved config edits to the remote store through ConfigApi. The scheduled method
 * calls syncConfig, which walks the configs queued in AppPropertiesUtil's save map. It uploads
 * each queued config whose timestamp is recent and drops the rest from both local maps. It then
 * records the run time that the next pass compares against. A config is uploaded either as a
 * single trading file or as its PAIRS, DCA and INDICATORS sections together, depending on whether
 * its stored JSON carries a "single" marker.
 */
package com.evmero.bot.services;

import com.google.gson.JsonObject;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LocalConfigService {
    private static final Logger log = LogManager.getLogger(LocalConfigService.class);

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private ConfigApi configApi;


    /**
     * First run 5 s after start, then 300000 ms (5 minutes) after each run finishes, passing no
     * log message.
     */
    @Scheduled(initialDelay = 5000L, fixedDelay = 300000)
    public void syncConfigSchedule() {
        syncConfig(null);
    }

    public void syncConfig(String message) {
        // Does nothing in maintenance mode, or when the version reads "0.0.0" outside test mode.
        if (ApiUtil.isMaintenanceMode()
                || (!appPropertiesUtil.isTestMode() && Util.getVersion().equalsIgnoreCase("0.0.0"))) {
            return;
        }

        // Taken before the loop, so an edit queued while this run is uploading keeps a timestamp
        // at or above the new last-run value and is picked up next time.
        long lastRun = Util.getDateTimeSeconds();
        Map<String, JsonObject> localConfigsMap = appPropertiesUtil.getLocalConfigsMap();
        try {
            // Iterates a copy because the else branch removes entries from the queued map.
            Set<String> configsSet = new HashSet<>(appPropertiesUtil.getLocalConfigsToSave().keySet());
            for (String config : configsSet) {
                if (!localConfigsMap.containsKey(config)) {
                    continue;
                }
                long configLastModified = appPropertiesUtil.getLocalConfigsToSave().get(config);
                // Upload only if the edit is no older than the previous run and that run was
                // within the last day (86400 s). Example: last run at 1000, edit at 1010, now
                // 1300: uploaded. If the last run was two days ago, every queued entry falls to
                // the else branch and is dropped.
                if (configLastModified >= appPropertiesUtil.getLocalConfigsLastRun()
                        && appPropertiesUtil.getLocalConfigsLastRun() >= Util.getDateTimeSeconds() - TimeUnit.DAYS.toSeconds(1)) {
                    if (message != null) {
                        LogUtil.cachedLog("syncConfig", message, 1, log);
                    }

                    JsonObject object = localConfigsMap.get(config);
                    // "single" names the TradingFile that was edited; a key ending with that
                    // file's name has the suffix stripped to get the config name sent to
                    // ConfigApi.
                    if (object.has("single")) {
                        TradingFile tradingFile = TradingFile.valueOf(object.get("single").getAsString());
                        if (config.endsWith(tradingFile.name())) {
                            config = Util.replaceLast(config, tradingFile.name(), "");
                        }
                        // The remote copy is read only to log when it is newer; the local data is
                        // saved either way.
                        Optional<JsonObject> jsonObject = configApi.getConfig(config);
                        if (jsonObject.isPresent()) {
                            long lastModified = jsonObject.get().get("lastModified").getAsLong();
                            if (lastModified > configLastModified) {
                                log.info("Config {} was modified some place else or before a reboot, syncing now", config);
                            }
                        }
                        configApi.saveConfig(config, tradingFile, object.get(tradingFile.name()).getAsJsonObject(), false);
                    } else {
                        Optional<JsonObject> jsonObject = configApi.getConfig(config);
                        if (jsonObject.isPresent()) {
                            long lastModified = jsonObject.get().get("lastModified").getAsLong();
                            if (lastModified > configLastModified) {
                                log.info("Config {} was modified someplace else, those changes will be overwritten", config);
                            }
                        }
                        // JsonObject.get returns null for a missing section, so a config lacking
                        // PAIRS, DCA or INDICATORS throws here and ends the whole pass in the
                        // catch.
                        configApi.saveAllConfig(config,
                                object.get("PAIRS").getAsJsonObject(),
                                object.get("DCA").getAsJsonObject(),
                                object.get("INDICATORS").getAsJsonObject(),
                                false);
                    }

                } else {
                    // Storage is written after each drop and again after the loop.
                    appPropertiesUtil.getLocalConfigsToSave().remove(config);
                    appPropertiesUtil.getLocalConfigsMap().remove(config);
                    appPropertiesUtil.saveAllStorageData();
                }

            }
            // Only reached if no config threw, so a failed pass leaves the old last-run value and
            // its entries stay eligible next time.
            appPropertiesUtil.setLocalConfigsLastRun(lastRun);
            appPropertiesUtil.saveAllStorageData();
        }catch (Exception e){
            log.error("Error syncing config {}", e.getMessage());
        }

    }
}
