/*
 * Serves settings and config management over POST endpoints under /settingsapi, each guarded by
 * comparing a request "license" parameter, case-insensitively, with the license held by
 * AppPropertiesUtil. Once the check passes, each handler hands the work to SettingsService, or to
 * StrategyRunnerHelper for blocking a currency, and turns the outcome into an HTTP status: 404
 * with "[]" when loading throws, and 304 when a service call reports failure. A configName of
 * "default" is replaced by ConfigApi's selected config before loading or saving. On a license
 * mismatch, load returns "[]", list returns "", blockPair sends an error, and the other handlers
 * return with the status left as is.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.SettingsService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.constants.TradingFile;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/settingsapi")
public class SettingsApiController {
    private static final Logger log = LogManager.getLogger(SettingsApiController.class);

    @Autowired
    private SettingsService settingsService;

    /**
     * Holds the stored license that every handler compares with its "license" request parameter
     * before doing any work.
     */
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/load", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public String loadSetting(HttpServletResponse response,
                              @RequestParam(value = "fileName") TradingFile tradingFile,
                              @RequestParam(defaultValue = "default") String configName,
                              @RequestParam String license) {
        // A mismatch returns an empty JSON array with the status untouched, so a caller cannot
        // tell a bad license from an empty result by status alone.
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return "[]";
        }

        LogUtil.debugLog(log, "Settings api loading setting {}", configName);

        // Case is ignored here, so "Default" or "DEFAULT" also resolves to the selected config;
        // saveSetting below resolves only the exact lowercase "default".
        if (configName.equalsIgnoreCase("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        // Every exception from the service is swallowed and turned into a 404 with an empty array,
        // and nothing is logged.
        try {
            return settingsService.loadSettings(tradingFile, configName);
        } catch (Exception ignore) {
            response.setStatus(HttpStatus.NOT_FOUND.value());

            return "[]";
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/block/pair", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public void blockPair(HttpServletResponse response, @RequestParam String currency, @RequestParam int seconds,
                              @RequestParam String license) throws IOException {
        // This is the only handler here that reports a bad license through sendError, with status
        // 304 and the message "Invalid license".
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), "Invalid license");
            return;
        }

        // The currency and duration are passed on as given, with no range check on seconds here,
        // so zero or negative values reach the helper unchanged.
        StrategyRunnerHelper.block(new BlockedCurrency(currency, seconds));

        log.info("Settings api blocked {} for {} seconds", currency, seconds);
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/saveAll", method = RequestMethod.POST)
    public void saveSetting(HttpServletResponse response,
                            @RequestParam(defaultValue = "default") String configName,
                            @RequestParam String pairsData,
                            @RequestParam String dcaData,
                            @RequestParam String indicatorsData,
                            @RequestParam String license) throws IOException {
        // A bad license returns silently and leaves the default status, the same as a successful
        // save.
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return;
        }

        LogUtil.debugLog(log, "Settings api saving all settings {}", configName);

        // Unlike loadSetting this comparison is case-sensitive, so "Default" is used literally as
        // a config name.
        if (configName.equals("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        // A present Optional is treated as an error message and sent with sendError as 304; an
        // empty one leaves the default success status.
        Optional<String> result = settingsService.saveAllSettings(configName, pairsData, dcaData, indicatorsData);

        if (result.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), result.get());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/switch", method = RequestMethod.POST)
    public void switchSetting(HttpServletResponse response, @RequestParam String configName,
                              @RequestParam String license) throws InterruptedException {
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return;
        }

        LogUtil.debugLog(log, "Settings api switching setting {}", configName);

        // A false result becomes 304 with no body; an InterruptedException from the service
        // propagates out of the handler.
        boolean result = settingsService.switchConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/delete", method = RequestMethod.POST)
    public void deleteConfig(HttpServletResponse response, @RequestParam String configName,
                              @RequestParam String license) {
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return;
        }

        LogUtil.debugLog(log, "Settings api deleting setting {}", configName);

        // As with switch, rename, publish and unpublish, a false return from the service is the
        // only failure signal mapped to 304.
        boolean result = settingsService.deleteConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/rename", method = RequestMethod.POST)
    public void renameConfig(HttpServletResponse response, @RequestParam String configName, @RequestParam String newName,
                              @RequestParam String license) {
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return;
        }

        LogUtil.debugLog(log, "Settings api renaming setting {}", configName);

        boolean result = settingsService.renameConfig(configName, newName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/list", method = RequestMethod.POST)
    public String listConfigs(@RequestParam String license) {
        // A mismatch here returns an empty string rather than "[]" as loadSetting does.
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return "";
        }

        LogUtil.debugLog(log, "Settings api listing settings {}");

        // Returns the service's config listing unchanged as the response body.
        return settingsService.getAvailableConfigs();
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/publish", method = RequestMethod.POST)
    public void publishConfig(HttpServletResponse response, @RequestParam String configName,
                              @RequestParam String license) throws IOException {
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return;
        }

        LogUtil.debugLog(log, "Settings api publishing setting {}", configName);

        // Only the boolean result is checked; an IOException thrown by the service propagates to
        // the caller.
        boolean result = settingsService.publishConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/unpublish", method = RequestMethod.POST)
    public void deletePublicConfig(HttpServletResponse response, @RequestParam String configName,
                             @RequestParam String license) {
        String savedLicense = appPropertiesUtil.getLicense();
        if (!savedLicense.equalsIgnoreCase(license)) {
            return;
        }

        LogUtil.debugLog(log, "Settings api unpublishing setting {}", configName);

        // Removes the public copy of the named config; a false return is mapped to 304.
        boolean result = settingsService.deletePublicConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

}
