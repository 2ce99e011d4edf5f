/*
 * Serves the HTTP endpoints under /settings that read, write, copy, zip, switch, rename, delete
 * and publish trading configs, plus a test-data reset. Each handler first reads the SessionType
 * from the request and checks it through PermissionsUtil. Loading also accepts support sessions,
 * while every other handler needs admin and returns early with an empty body, "[]", 401 or a
 * redirect when refused. Trading files go through SettingsService, but the PTFEEDER file type is
 * sent to getFeederSettings and saveFeederSettings, which read and write appsettings.json or
 * hostsettings.json under the feeder location from AppPropertiesUtil. Most failures are reported
 * as status 304 with a message.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.SettingsService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.TradingFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/settings/*")
public class SettingsController {

    private static final Logger log = LogManager.getLogger(SettingsController.class);

    @Autowired
    private SettingsService settingsService;
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private Util util;
    @Autowired
    private PermissionsUtil permissionsUtil;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    /**
     * Resolves the "file:" locations used to read feeder settings and to serve the zip backups
     * written to disk.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Returns the raw settings text of one trading file. A configName of "default" (any case) is
     * replaced by the currently selected config, so fileName=PAIRS with no configName loads the
     * PAIRS file of the active config. For PTFEEDER the configName is read as APP or HOST instead.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/load")
    public String loadSetting(HttpServletResponse response, HttpServletRequest request,
                              @RequestParam("fileName") TradingFile tradingFile,
                              @RequestParam(defaultValue = "default") String configName) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!(permissionsUtil.isAdmin(sessionType) || permissionsUtil.isSupport(sessionType))) {
            return "[]";
        }
        if (tradingFile.equals(TradingFile.PTFEEDER)){
            return getFeederSettings(configName);
        }

        try {
            if (configName.equalsIgnoreCase("default")) {
                configName = ConfigApi.getSelectedConfig();
            }
            return settingsService.loadSettings(tradingFile, configName);
        } catch (Exception ignore) {
            response.setStatus(404);
            return "[]";
        }
    }

    /**
     * Writes one trading file of the named config. The checks run in order: content mentioning
     * bought_price is refused unless the bot calculates prices itself, then blank data for the
     * selected config is refused, and only after both does SettingsService save it.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/save", method = RequestMethod.POST)
    public String saveSetting(HttpServletResponse response, HttpServletRequest request,
                              @RequestParam("fileName") TradingFile tradingFile,
                              @RequestParam String configName,
                              @RequestBody(required = false) String saveData) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "";
        }

        // For PTFEEDER the configName carries APP or HOST, and the body is written as-is to the
        // matching feeder JSON file.
        if (tradingFile.equals(TradingFile.PTFEEDER)){
            saveFeederSettings(configName,saveData);
            return "";
        }
        //stop trying to set bought price on futures.
        if(StringUtils.contains(saveData, "bought_price") && !EvmeRoService.isBotPriceCalculation()) {
            // sendError commits the response, and the if/else chain skips the save, so control
            // falls through to the empty return at the end.
            response.sendError(304, "Can't set bought price on futures");
        }
        //don't save when trying to save active config as empty data.
        else if(StringUtils.equals(ConfigApi.getSelectedConfig(), configName) && StringUtils.isBlank(saveData)){
            response.sendError(304, "No data was set to be saved");
        }
        else{
            Optional<String> result = settingsService.saveSettings(tradingFile, configName, saveData);
            // The Optional from SettingsService is read by its content. A value without "{" is an
            // error message sent with 304, a value with "{" is returned as the response body, and
            // an empty Optional gives an empty body.
            if (result.isPresent() && !result.get().contains("{")) {
                response.sendError(304, result.get());

            } else if(result.isPresent()) {
                return result.get();
            }

        }
        return "";
    }

    /**
     * Saves the pairs, DCA and indicators text of one config in a single SettingsService call.
     * Unlike the single-file save, any present result is treated as an error message and sent with
     * 304.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/saveAll", method = RequestMethod.POST)
    public void saveSetting(HttpServletResponse response, HttpServletRequest request,
                            @RequestParam String configName,
                            @RequestParam String pairsData,
                            @RequestParam String dcaData,
                            @RequestParam String indicatorsData) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }
        Optional<String> result = settingsService.saveAllSettings(configName, pairsData, dcaData, indicatorsData);
        if (result.isPresent()) {
            response.sendError(304, result.get());
        }
    }

    /**
     * Copies a config by reading the PAIRS, DCA and INDICATORS properties of the source, which may
     * be an available or a public config, and saving them under the target name through
     * saveAllSettings.
     */
    @CrossOrigin
    @ResponseBody
    @PostMapping(path = "/config/copy")
    public void copySetting(HttpServletResponse response, HttpServletRequest request,
                            @RequestParam String fromConfigName,
                            @RequestParam String toConfigName) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }
        if(!ConfigApi.getAvailableConfigs().contains(fromConfigName) && !ConfigApi.getPublicConfigs().contains(fromConfigName)){
            response.sendError(304, "Config does not exist");
            return;
        }
        // The target name must come out of Util.cleanValueConfig unchanged apart from letter case.
        // Any character that cleaning would alter fails the request with 304 before anything is
        // read.
        String cleanConfig = Util.cleanValueConfig(toConfigName);
        if (!cleanConfig.equalsIgnoreCase(toConfigName)) {
            response.sendError(304, "Illegal Character in config name");
            return;
        }

        // Each properties set is turned back into text so it can take the same saveAllSettings
        // path as uploaded data.
        StringBuilder pairs = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(fromConfigName, TradingFile.PAIRS));
        StringBuilder dca = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(fromConfigName, TradingFile.DCA));
        StringBuilder indicators = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(fromConfigName, TradingFile.INDICATORS));

        Optional<String> result = settingsService.saveAllSettings(toConfigName, pairs.toString(), dca.toString(), indicators.toString());
        if (result.isPresent()) {
            response.sendError(304, result.get());
        }
    }

    /**
     * Zips the PAIRS, DCA and INDICATORS properties of an available config and returns them as an
     * attachment. Unlike the copy endpoint, only available configs are checked here, not public
     * ones.
     */
    @CrossOrigin
    @GetMapping(value = "/config/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedConfigFile(HttpServletResponse response,
                                                     HttpServletRequest request,
                                                     @RequestParam String configName) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            response.sendError(401);
            return null;
        }
        if(!ConfigApi.getAvailableConfigs().contains(configName)){
            response.sendError(304, "Config does not exist");
            return null;
        }

        StringBuilder pairs = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(configName, TradingFile.PAIRS));
        StringBuilder dca = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(configName, TradingFile.DCA));
        StringBuilder indicators = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(configName, TradingFile.INDICATORS));

        Map<String, byte[]> dataMap = new HashMap<>();
        dataMap.put("PAIRS.properties", pairs.toString().getBytes(StandardCharsets.UTF_8));
        dataMap.put("DCA.properties", dca.toString().getBytes(StandardCharsets.UTF_8));
        dataMap.put("INDICATORS.properties", indicators.toString().getBytes(StandardCharsets.UTF_8));

        // Every download overwrites this one fixed file, and the returned Resource reads from that
        // file when the body is written, not from memory.
        String path = "data/backup/lastconfigdownload.zip";

        Util.createZipFile(path, dataMap);

        Resource resource = resourceLoader.getResource("file:" + path);
        // Locale.US keeps the name independent of the server locale; config alpha gives
        // backup-alpha.zip.
        String fileName = String.format(Locale.US, "backup-%s.zip", configName);
        return ResponseEntity
                .ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }

    /**
     * Zips the APP and HOST feeder settings. When no feeder location is set or a file is missing,
     * its zip entry holds the text "[]" rather than being left out.
     */
    @CrossOrigin
    @GetMapping(value = "/feeder/config/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedFeederConfigFile(HttpServletResponse response,
                                                           HttpServletRequest request) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            response.sendError(401);
            return null;
        }

        Map<String, byte[]> dataMap = new HashMap<>();
        dataMap.put("appsettings.json", getFeederSettings("APP").getBytes(StandardCharsets.UTF_8));
        dataMap.put("hostsettings.json", getFeederSettings("HOST").getBytes(StandardCharsets.UTF_8));

        String path = "data/backup/lastfeederconfigdownload.zip";

        Util.createZipFile(path, dataMap);

        Resource resource = resourceLoader.getResource("file:" + path);
        String fileName = "backup-feederConfig.zip";
        return ResponseEntity
                .ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }

    /**
     * Asks SettingsService to make configName the active config and sets 304 when it reports
     * false. A refused session just gets an empty response with the default status.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/config/switch", method = RequestMethod.POST)
    public void switchSetting(HttpServletResponse response, HttpServletRequest request,
                              @RequestParam String configName) throws InterruptedException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        boolean result = settingsService.switchConfig(configName);
        if (!result) {
            response.setStatus(304);
        }
    }

    /**
     * Deletes a config through SettingsService and sets 304 when the service reports nothing was
     * deleted.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/config/delete", method = RequestMethod.POST)
    public void deleteConfig(@RequestParam String configName, HttpServletResponse response, HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        boolean deleted = settingsService.deleteConfig(configName);
        if (!deleted) {
            response.setStatus(304);
        }
    }

    /**
     * Renames a config. Only "+" is rejected here, whereas copySetting runs the full
     * cleanValueConfig comparison on its target name.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/config/rename", method = RequestMethod.POST)
    public void renameConfig(@RequestParam String configName, @RequestParam String newName, HttpServletResponse response, HttpServletRequest request) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        if(newName.contains("+")){
            response.sendError(304, "Illegal Character in config name");
            return;
        }
        boolean renamed = settingsService.renameConfig(configName, newName);
        if (!renamed) {
            response.setStatus(304);
        }
    }

    /**
     * Publishes a config; as in loadSetting, "default" resolves to the currently selected config.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(path = "/config/publish", method = RequestMethod.POST)
    public void publishConfig(HttpServletResponse response,
                              HttpServletRequest request,
                              @RequestParam(defaultValue = "default") String configName) throws IOException {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        if (configName.equalsIgnoreCase("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        boolean result = settingsService.publishConfig(configName);
        if (!result) {
            response.setStatus(304);
        }
    }

    /**
     * Starts a background thread named TestDataReset and returns a redirect to the exchange setup
     * page at once, without waiting for it. No thread is started while trading is blocked.
     */
    @CrossOrigin
    @RequestMapping("/test/reset")
    public String resetTestDataSetting(HttpServletRequest request){
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.redirectUrl(request, "/monitoring");
        }

        if(!EvmeRoService.isTradingBlocked()) {
            new Thread(() -> {
                log.info("Resetting All data");
                // The reset flag is set before the loop and cleared only after the loop ends.
                EvmeRoService.setResetData(true);
                LocalDateTime startTradingTime = Util.getDateTime().plusSeconds(15);
                try {
                    // Blocks with a BlockedCurrency for "XXXBTC" lasting 15 seconds, the same span
                    // as the loop window; TimeUnit.SECONDS.toSeconds(15) is just 15.
                    StrategyRunnerHelper.block(new BlockedCurrency("XXXBTC", TimeUnit.SECONDS.toSeconds(15)));
                    // Each pass resets the data and reloads complete balances for the active
                    // market, then sleeps 2 seconds. Over the 15-second window that gives passes
                    // near 0, 2, 4 … 14 seconds, about eight in all.
                    while (Util.getDateTime().isBefore(startTradingTime)) {
                        EvmeRoService.resetData(repositoryService, appPropertiesUtil);
                        evmeRoService.getCompleteBalancesScheduled(EvmeRoService.getActiveMarket(), true, true);
                        TimeUnit.SECONDS.sleep(2);
                    }
                    EvmeRoService.setResetData(false);
                    log.info("Reset complete");
                } catch (InterruptedException ignore) {
                }
            }, "TestDataReset").start();
        }

        return "redirect:" + util.redirectUrl(request, "/setup/exchange");
    }

    /**
     * Maps APP to appsettings.json and HOST to hostsettings.json (any case) under the feeder
     * location's config folder and returns the file text. A blank location, any other name or a
     * missing file gives "[]".
     */
    public String getFeederSettings(String fileName) throws IOException {
        String location = appPropertiesUtil.getPTFeederLocation();
        if (StringUtils.isBlank(location)){
            return "[]";
        }
        String settingFileName;
        if (fileName.equalsIgnoreCase("APP")) {
             settingFileName = "appsettings.json";
        } else if (fileName.equalsIgnoreCase("HOST")) {
            settingFileName = "hostsettings.json";
        } else {
            return "[]";
        }
        String settings = location + "/config/" + settingFileName;
        Resource resource = resourceLoader.getResource("file:" + settings);

        if (resource.exists()) {
            StringBuilder dataLines = new StringBuilder();

            // LineIterator drops line endings, so each line is rejoined with "\n". The result ends
            // with a newline, and an empty file gives "".
            try (LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                while (it.hasNext()) {
                    String line = it.nextLine();
                    dataLines.append(line).append("\n");
                }
            }

            return dataLines.toString();
        } else {
            return "[]";
        }
    }

    /**
     * Replaces the whole APP or HOST feeder file with the given text as UTF-8. Any other name
     * returns without writing.
     */
    public void saveFeederSettings(String fileName,
                                   String settings) throws IOException {
        String settingFileName;
        if (fileName.equalsIgnoreCase("APP")) {
            settingFileName = "appsettings.json";
        } else if (fileName.equalsIgnoreCase("HOST")) {
            settingFileName = "hostsettings.json";
        } else {
            return;
        }
        String location = appPropertiesUtil.getPTFeederLocation();
        String settingsLocation = location + "/config/" + settingFileName;
        File settingsFile = new File(settingsLocation);
        FileUtils.write(settingsFile,settings,"UTF-8");
    }

}
