/*
 * Serves the same config operations as the v1 settings API under /settingsapi/v2 with no license
 * parameter, and adds single-line edits, whole-file saves, zip downloads, config copying, and
 * PTFeeder JSON settings. Line edits read the selected config's properties for a TradingFile,
 * apply one change, convert the property list to JSON with ApiUtil, and save it through
 * ApiUtil.saveSingleLocalConfig, reporting the outcome as a JSON body with "status" and, on
 * failure, "reason". Requests for TradingFile.PTFEEDER skip SettingsService entirely and read or
 * write appsettings.json or hostsettings.json under the configured feeder location's config
 * folder, chosen by the name "APP" or "HOST". Zip downloads are first written to a fixed path
 * under data/backup and then served from there, so each download overwrites the previous file.
 */
package com.evmero.bot.controllers;

import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.BlockedCurrency;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.SettingsService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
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
@RequestMapping("/settingsapi/v2")
public class SettingsApiV2Controller {
    private static final Logger log = LogManager.getLogger(SettingsApiV2Controller.class);

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Used only by saveSetting (saveLine) to validate a single name/value pair before anything is
     * written.
     */
    @Autowired
    private ConfigApi configApi;

    /**
     * Resolves "file:" paths for the generated zip archives and for the feeder settings files.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/load", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public String loadSetting(HttpServletResponse response,
                              @RequestParam(value = "fileName") TradingFile tradingFile,
                              @RequestParam(defaultValue = "default") String configName) {
        LogUtil.debugLog(log, "Settings api loading setting {}", configName);

        // The feeder check comes before "default" is resolved, so here configName is the APP/HOST
        // selector; the default value "default" matches neither and yields "[]".
        if (tradingFile.equals(TradingFile.PTFEEDER)) {
            return getFeederSettings(configName);
        }

        if (configName.equalsIgnoreCase("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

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
    public void blockPair(HttpServletResponse response,
                          @RequestParam String currency,
                          @RequestParam int seconds) throws IOException {

        // No license or input check is made in v2; the block is applied for whatever currency and
        // seconds arrive.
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
                            @RequestParam String indicatorsData) throws IOException {

        LogUtil.debugLog(log, "Settings api saving all settings {}", configName);

        if (configName.equals("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        Optional<String> result = settingsService.saveAllSettings(configName, pairsData, dcaData, indicatorsData);

        if (result.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), result.get());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/saveLine", method = RequestMethod.POST)
    public String saveSetting(HttpServletResponse response,
                              @RequestParam TradingFile tradingFile,
                              @RequestParam String name,
                              @RequestParam String value) throws IOException {
        log.info("Settings api save line -- {} -- {}", name, value);
        // The body starts as status 200 and is overwritten by any later failure branch.
        JsonObject statusObject = new JsonObject();
        statusObject.addProperty("status", HttpStatus.OK.value());

        // Line edits always target the currently selected config; the caller cannot choose another
        // one.
        String configName = ConfigApi.getSelectedConfig();
        CaseLessProperties prop = ApiUtil.getConfigProperties(configName, tradingFile);
        JsonObject setting = new JsonObject();
        setting.addProperty(name, value);
        // Each key in the returned object describes a problem with the setting; any key makes the
        // body report 304 with those problems as "reason", but the HTTP status itself is left
        // unchanged.
        JsonObject object = configApi.checkIfSettingValid(tradingFile, setting);

        if (object.keySet().size() > 0) {
            statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
            statusObject.add("reason", object);

            return statusObject.toString();
        }

        // The new value is written into the loaded properties only after validation passes,
        // replacing any existing entry with that name.
        prop.put(name, value);

        List<String> listData = settingsService.propertiesToList(prop);
        // The pair's key says whether the list converted cleanly; when it is false nothing is
        // saved and the body still reports 200.
        Pair<Boolean, JsonObject> data = ApiUtil.listPropertiesToObject(listData);

        //check its valid
        if (data.getKey()) {
            //save line
            Optional<String> result = ApiUtil.saveSingleLocalConfig(configName, tradingFile, data.getValue(), appPropertiesUtil);

            // Results containing "{" are not treated as failures; any other present text sets 304
            // on both the response and the body, with the text as "reason".
            if (result.isPresent() && !result.get().contains("{")) {
                response.setStatus(HttpStatus.NOT_MODIFIED.value());
                statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
                statusObject.addProperty("reason", result.get());
            }
        }

        return statusObject.toString();
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/save", method = RequestMethod.POST)
    public String saveOneSetting(HttpServletResponse response,
                                @RequestParam(value = "fileName") TradingFile tradingFile,
                                 @RequestParam String configName,
                                @RequestBody(required = false) String saveData) throws IOException {
        JsonObject statusObject = new JsonObject();
        statusObject.addProperty("status", HttpStatus.OK.value());

        // For feeder files configName must be "APP" or "HOST", the raw body is written as the file
        // content, and an empty string is returned instead of the JSON status; any other name
        // writes nothing.
        if (tradingFile.equals(TradingFile.PTFEEDER)) {
            saveFeederSettings(configName, saveData);

            return "";
        }

        // StringUtils.contains is null-safe, so a missing body skips this check; a body mentioning
        // "bought_price" is rejected whenever EvmeRoService reports that bot price calculation is
        // off.
        if (StringUtils.contains(saveData, "bought_price") && !EvmeRoService.isBotPriceCalculation()) {
            statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
            statusObject.addProperty("reason", "Can't set bought price on futures");


            return statusObject.toString();
        }

        // Blank data is rejected only when the target is the selected config; for any other config
        // a blank body is still passed to the service.
        if (StringUtils.equals(ConfigApi.getSelectedConfig(), configName) && StringUtils.isBlank(saveData)) {
            statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
            statusObject.addProperty("reason", "No data was set to be saved");

            return statusObject.toString();
        }

        Optional<String> result = settingsService.saveSettings(tradingFile, configName, saveData);

        // Both branches act the same way: any present result, with or without "{", goes out
        // through sendError as 304 and also fills the JSON body's "reason".
        if (result.isPresent() && !result.get().contains("{")) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), result.get());

            statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
            statusObject.addProperty("reason", result.get());
        } else if (result.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), result.get());

            statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
            statusObject.addProperty("reason", result.get());
        }

        return statusObject.toString();
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/removeLine", method = RequestMethod.POST)
    public String removeSetting(HttpServletResponse response,
                              @RequestParam TradingFile tradingFile,
                              @RequestParam String name) throws IOException {
        log.info("Settings api remove line -- {}", name);
        JsonObject statusObject = new JsonObject();
        statusObject.addProperty("status", HttpStatus.OK.value());

        // Like saveLine, this always edits the selected config; the named entry is dropped from
        // the loaded properties before the rest are converted and saved.
        String configName = ConfigApi.getSelectedConfig();
        CaseLessProperties prop = ApiUtil.getConfigProperties(configName, tradingFile);
        prop.remove(name);

        List<String> listData = settingsService.propertiesToList(prop);

        Pair<Boolean, JsonObject> data = ApiUtil.listPropertiesToObject(listData);

        //check its valid
        if (data.getKey()) {
            //save line
            Optional<String> result = ApiUtil.saveSingleLocalConfig(configName, tradingFile, data.getValue(), appPropertiesUtil);

            // Same outcome mapping as saveLine: present text without "{" sets 304 on the response
            // and the body, and other results leave 200.
            if (result.isPresent() && !result.get().contains("{")) {
                response.setStatus(HttpStatus.NOT_MODIFIED.value());
                statusObject.addProperty("status", HttpStatus.NOT_MODIFIED.value());
                statusObject.addProperty("reason", result.get());
            }
        }

        return statusObject.toString();
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/switch", method = RequestMethod.POST)
    public void switchSetting(HttpServletResponse response, @RequestParam String configName) throws InterruptedException {

        LogUtil.debugLog(log, "Settings api switching setting {}", configName);

        // Same contract as the v1 handler: a false result becomes 304, and an InterruptedException
        // propagates.
        boolean result = settingsService.switchConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/delete", method = RequestMethod.POST)
    public void deleteConfig(HttpServletResponse response, @RequestParam String configName) {

        LogUtil.debugLog(log, "Settings api deleting setting {}", configName);

        // Delete, rename, publish and unpublish below all map a false service result to 304 with
        // no body.
        boolean result = settingsService.deleteConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/rename", method = RequestMethod.POST)
    public void renameConfig(HttpServletResponse response, @RequestParam String configName, @RequestParam String newName) {

        LogUtil.debugLog(log, "Settings api renaming setting {}", configName);

        boolean result = settingsService.renameConfig(configName, newName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/list", method = RequestMethod.POST)
    public String listConfigs() {

        LogUtil.debugLog(log, "Settings api listing settings {}");

        // Returns the service's config listing unchanged; no parameters are read.
        return settingsService.getAvailableConfigs();
    }

    @CrossOrigin
    @GetMapping(value = "/config/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedConfigFile(HttpServletResponse response, @RequestParam String configName) throws Exception {
        // Only local configs are accepted here; public configs are not, unlike copySetting. A
        // missing config gets sendError 406 and a null entity.
        if (!ConfigApi.getAvailableConfigs().contains(configName)){
            response.sendError(HttpStatus.NOT_ACCEPTABLE.value(),"Config does not exist");
            return null;
        }

        // Each of the three trading files is loaded from the named config and turned back into
        // properties text for its zip entry.
        StringBuilder pairs = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(configName, TradingFile.PAIRS));
        StringBuilder dca = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(configName, TradingFile.DCA));
        StringBuilder indicators = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(configName, TradingFile.INDICATORS));

        Map<String, byte[]> dataMap = new HashMap<>();
        dataMap.put("PAIRS.properties", pairs.toString().getBytes(StandardCharsets.UTF_8));
        dataMap.put("DCA.properties", dca.toString().getBytes(StandardCharsets.UTF_8));
        dataMap.put("INDICATORS.properties", indicators.toString().getBytes(StandardCharsets.UTF_8));

        // The archive is built at this fixed relative path and then served from disk, so each
        // request replaces the file left by the previous one.
        String path = "data/backup/lastconfigdownload.zip";

        Util.createZipFile(path, dataMap);

        Resource resource = resourceLoader.getResource("file:" + path);

        // Locale.US keeps the formatting independent of the server locale; the config name is put
        // into the download file name as given.
        String fileName = String.format(Locale.US,"backup-%s.zip", configName);

        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }

    @CrossOrigin
    @ResponseBody
    @PostMapping(value = "/config/copy")
    public void copySetting(HttpServletResponse response, @RequestParam String fromConfigName, @RequestParam String toConfigName) throws Exception {
        // The source must exist as a local or a public config; only when it is in neither list is
        // the request refused with 406.
        if (!ConfigApi.getAvailableConfigs().contains(fromConfigName) && !ConfigApi.getPublicConfigs().contains(fromConfigName)){
            response.sendError(HttpStatus.NOT_ACCEPTABLE.value(),"Config does not exist");
            return;
        }

        String cleanConfig = Util.cleanValueConfig(toConfigName);

        // The target name must come through Util.cleanValueConfig unchanged apart from case; if
        // the cleaner alters it in any other way, the copy is refused.
        if (!cleanConfig.equalsIgnoreCase(toConfigName)){
            response.sendError(HttpStatus.NOT_ACCEPTABLE.value(),"Illegal Character in config name");
            return;
        }

        StringBuilder pairs = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(fromConfigName, TradingFile.PAIRS));
        StringBuilder dca = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(fromConfigName, TradingFile.DCA));
        StringBuilder indicators = StaticUtil.getPropertiesString(ApiUtil.getConfigProperties(fromConfigName, TradingFile.INDICATORS));


        // The three files are copied by saving their text under the target name; an error message
        // comes back as 406 here, where saveAll uses 304.
        Optional<String> result = settingsService.saveAllSettings(toConfigName, pairs.toString(), dca.toString(), indicators.toString());

        if (result.isPresent()) {
            response.sendError(HttpStatus.NOT_ACCEPTABLE.value(), result.get());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/publish", method = RequestMethod.POST)
    public void publishConfig(HttpServletResponse response, @RequestParam String configName) throws IOException {

        LogUtil.debugLog(log, "Settings api publishing setting {}", configName);

        boolean result = settingsService.publishConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/unpublish", method = RequestMethod.POST)
    public void deletePublicConfig(HttpServletResponse response, @RequestParam String configName) {

        LogUtil.debugLog(log, "Settings api unpublishing setting {}", configName);

        boolean result = settingsService.deletePublicConfig(configName);

        if (!result) {
            response.setStatus(HttpStatus.NOT_MODIFIED.value());
        }
    }

    /**
     * Writes raw feeder settings text, with no JSON check, to appsettings.json for "APP" or
     * hostsettings.json for "HOST", ignoring case; any other name returns without writing, and the
     * caller is not told.
     */
    public void saveFeederSettings(String fileName, String settings) throws IOException {
        String settingFileName = "";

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

        // Overwrites the whole file with the given text encoded as UTF-8; an IOException
        // propagates to the caller.
        FileUtils.write(settingsFile, settings, "UTF-8");
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/config/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedFeederConfigFile() throws Exception {
        Map<String, byte[]> dataMap = new HashMap<>();
        // Each entry holds whatever getFeederSettings returns, so a missing file or a blank
        // location puts "[]" in the archive and a read failure puts the error text in it.
        dataMap.put("appsettings.json", getFeederSettings("APP").getBytes(StandardCharsets.UTF_8));
        dataMap.put("hostsettings.json", getFeederSettings("HOST").getBytes(StandardCharsets.UTF_8));

        String path = "data/backup/lastfeederconfigdownload.zip";

        Util.createZipFile(path, dataMap);

        Resource resource = resourceLoader.getResource("file:" + path);

        String fileName = "backup-feederConfig.zip";

        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .body(resource);
    }

    /**
     * Returns the feeder file's contents for "APP" or "HOST"; "[]" when the location is blank, the
     * name is unknown or the file is absent; and "There was an error: " plus the message if
     * reading fails. None of these cases change the HTTP status.
     */
    private String getFeederSettings(String fileName) {
        String settingFileName;
        String location = appPropertiesUtil.getPTFeederLocation();

        if (StringUtils.isBlank(location)) {
            return "[]";
        }

        if (fileName.equalsIgnoreCase("APP")) {
            settingFileName = "appsettings.json";
        } else if (fileName.equalsIgnoreCase("HOST")) {
            settingFileName = "hostsettings.json";
        } else {
            return "[]";
        }

        String settings = location + "/config/" + settingFileName;

        // The "file:" prefix makes ResourceLoader resolve the path on the filesystem rather than
        // on the classpath.
        Resource resource = resourceLoader.getResource("file:" + settings);

        //Check if the file exists.
        if (resource.exists()) {
            StringBuilder dataLines = new StringBuilder();

            // Try-with-resources closes the iterator; every line is re-joined with "\n", so CRLF
            // endings become LF and a trailing newline is added even if the file had none.
            try (LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                while (it.hasNext()) {
                    String line = it.nextLine();
                    dataLines.append(line).append("\n");
                }
            } catch (IOException e) {

                return "There was an error: " + e.getMessage();
            }

            return dataLines.toString();
        }

        return "[]";
    }

}
