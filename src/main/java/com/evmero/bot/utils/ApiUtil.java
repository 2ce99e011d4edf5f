/*
 * Wraps a shared ConfigApi with static methods for saving, switching, copying, renaming, deleting
 * and publishing trading configs, and keeps the per-file properties cache in ConfigApi current.
 * The Spring constructor stores the injected ConfigApi in a static field, so the static methods
 * reach it only after this bean has been created. Most remote operations first check a
 * process-wide maintenance flag and refuse while it is set. Saves and copies add the config name
 * to the available list, and saves and switches then re-read the selected config's files into the
 * cache. A scheduled job polls for changes every five seconds, reloads changed files, resets
 * shared StaticUtil state when a change is detected and then calls restartApplication.
 */
package com.evmero.bot.utils;

import com.google.gson.JsonObject;
import com.evmero.bot.services.LocalConfigService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ApiUtil {
	
	private static final Logger log = LogManager.getLogger(ApiUtil.class);
	
	@Autowired
	private Util util;
	
	@Autowired
	private LocalConfigService localConfigService;
	
	/**
	 * Millisecond timestamp shared by hasConfigChanged and reloadProperties; 0 means it has not
	 * been seeded yet, and reloadProperties overwrites it with the current time whenever it
	 * detects an api change.
	 */
	private static long lastModified = 0;
	private static ConfigApi api;
	/**
	 * Process-wide switch set through setMaintenanceMode; while true, the remote operations below
	 * return false or a message, or throw, instead of calling the api.
	 */
	private static boolean maintenanceMode = false;
	private static final String maintenanceMessage = "PT Servers are in maintenance mode. Wait 5 minutes and try again";
	/**
	 * Files never loaded through the api: loadAndCacheProperties answers them from
	 * application.properties, loadInitProperties refuses them, and hasConfigChanged watches only
	 * these on disk.
	 */
	private static final TradingFile[] configApiExcludedFiles = new TradingFile[] {TradingFile.APPLICATION, TradingFile.HOTCONFIG};
	
	@Autowired
	public ApiUtil(ConfigApi api) {
		// The injected instance is kept static so the static methods can use it; until this bean
		// is built, api stays null and loadAndCacheProperties returns null.
		ApiUtil.api = api;
	}

    public void initialize() {

	    localConfigService.syncConfig("Syncing saved configs");
	    
		// Every file except HOTCONFIG is loaded with switchInitialSetup true, so any successful
		// load clears StaticUtil.doConfigSetup; APPLICATION goes through the excluded-file path
		// and is read from application.properties.
		Arrays.stream(TradingFile.values())
		.filter(e -> !e.equals(TradingFile.HOTCONFIG))
		.forEach(e -> loadAndCacheProperties(e, true));
    }
    
    public static boolean saveConfig(String configName, TradingFile tradingFile, List<String> props) throws IOException {
		
    	// "not-found" is the same value loadAndCacheProperties treats as no selected config, so it
    	// is never saved.
    	if (configName.equalsIgnoreCase("not-found"))
    		return false;
    	
		if(isMaintenanceMode()) {
			// cachedLog logs at most once per minute under the MAINTENANCE key and returns true
			// only when it logged, so the notification is rate-limited the same way; each
			// maintenance guard below repeats this.
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			return false;
		}

		final boolean result = api.saveConfig(configName, tradingFile, props);
		
		if (!result)
			return false;
		
		// switchConfig rejects names missing from this list, so registering the name lets it be
		// selected later.
		if(!ConfigApi.getAvailableConfigs().contains(configName)){
			ConfigApi.getAvailableConfigs().add(configName);
		}
		
		// Reloads this file for the currently selected config, whichever config was just saved.
		loadAndCacheProperties(tradingFile, false);
		
		return true;
	}
    
    public static Pair<Boolean, JsonObject> listPropertiesToObject(List<String> props) {
    	
		if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			// Unlike the other guards this throws, so loadInitProperties also fails during
			// maintenance once it has read the file.
			throw new PTHandledException(maintenanceMessage);
		}

		return api.listPropertiesToObject(props);
	}
    
    public static Optional<String> saveAllConfig(String config,
												 JsonObject pairs,
												 JsonObject dca,
												 JsonObject indicators) throws IOException {

    	if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}

			return Optional.of(maintenanceMessage);
		}

		// A present Optional carries an error message and empty means success, the same convention
		// this method returns to its caller.
		Optional<String> result = api.saveAllConfig(config, pairs, dca, indicators, true);

		if(result.isPresent()){
			return result;
		}

		if(!ConfigApi.getAvailableConfigs().contains(config)){
			ConfigApi.getAvailableConfigs().add(config);
		}

		// Re-reads PAIRS, DCA and INDICATORS of the selected config; a missing one throws a
		// RuntimeException out of this method.
		loadAndCacheAllProperties();

		return Optional.empty();
	}

	public static Optional<String> saveAllLocalConfig(String config,
												 	  JsonObject pairs,
												 	  JsonObject dca,
												 	  JsonObject indicators,
												 	  AppPropertiesUtil appPropertiesUtil) {

		Optional<String> result = Optional.empty();

		// Stores the three sections under the config name, records a save timestamp for it,
		// persists storage data and then refreshes the api; the first exception becomes the
		// returned message and skips the later steps.
		try {
			Map<String, JsonObject> localConfigsMap = appPropertiesUtil.getLocalConfigsMap();

			JsonObject jsonObject = new JsonObject();
			jsonObject.add("PAIRS", pairs);
			jsonObject.add("DCA", dca);
			jsonObject.add("INDICATORS", indicators);

			localConfigsMap.put(config, jsonObject);

			appPropertiesUtil.getLocalConfigsToSave().put(config, Util.getDateTimeSeconds());

			appPropertiesUtil.saveAllStorageData();

			api.refreshAllLocalConfig(pairs, dca, indicators);
		} catch (Exception e) {
			result = Optional.of(e.getMessage());
		}

		return result;
	}

	public static Optional<String> saveSingleLocalConfig(String config, TradingFile tradingFile,
															JsonObject data, AppPropertiesUtil appPropertiesUtil) {
		Optional<String> result = Optional.empty();

		try {
			// Validation runs first but its result does not stop the save; the data is stored and
			// refreshed either way.
			JsonObject object = api.checkIfSettingValid(tradingFile, data);

			Map<String, JsonObject> localConfigsMap = appPropertiesUtil.getLocalConfigsMap();
			JsonObject jsonObject = new JsonObject();
			jsonObject.add(tradingFile.name(), data);
			jsonObject.addProperty("single", tradingFile.name());

			// Single-file entries are keyed by the config name joined with the file name, e.g.
			// "main" and PAIRS give "mainPAIRS", and the "single" property records which section
			// the entry holds.
			localConfigsMap.put(config + tradingFile.name(), jsonObject);
			appPropertiesUtil.getLocalConfigsToSave().put(config + tradingFile.name(), Util.getDateTimeSeconds());

			appPropertiesUtil.saveAllStorageData();

			api.refreshLocalConfig(tradingFile, data);

			// A non-empty object from the check is returned as the message even though the data
			// was already saved.
			if (object.keySet().size() > 0) {
				result = Optional.of(object.toString());
			}
		} catch (Exception e) {
			result = Optional.of(e.getMessage());
		}

		return result;
	}

    public static boolean switchConfig(String configName) {
    	
    	 if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			return false;
		}

		// Only names in the available list are accepted; saveConfig, saveAllConfig and copyConfig
		// add to it.
		if(!ConfigApi.getAvailableConfigs().contains(configName)) {
			log.info("Please select an existing config");
			return false;
		}
		
		// Kept so that a failure in the switch, the reset or the reload below switches back to
		// this config.
		String currentConfig = ConfigApi.getSelectedConfig();
		try {
			api.switchConfig(configName);
			EvmeRoService.resetBuyOnFirstSignalData();
			loadAndCacheAllProperties();
			return true;
		}
		catch (Exception e){
			api.switchConfig(currentConfig);
			try {
				loadAndCacheAllProperties();
			}
			catch (Exception ex) {
				// A failure while restoring is only logged; the method still returns false.
				log.error("Unable to reload previous config ", ex);
			}
			return false;
		}
		
	}
    
    /**
     * First runs 15 seconds after start, then 5 seconds after each previous run finishes.
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 5000)
	public void reloadProperties() {
		
		if(isMaintenanceMode()) {
			return;
		}
		
		final List<TradingFile> configurations = Arrays.stream(TradingFile.values())
				.filter(tradingFile -> !tradingFile.equals(TradingFile.HOTCONFIG))
				.collect(Collectors.toList());
		
		// hasConfigChanged is evaluated first for every file, so its timestamp update happens each
		// pass; here it can be true only for APPLICATION because HOTCONFIG was filtered out, and
		// when api.hasChanged() is true every listed file is reloaded.
		configurations.stream()
				.filter(e -> hasConfigChanged(e) || api.hasChanged())
				.forEach(e -> loadAndCacheProperties(e, false));
		
		// Read after the reloads; both flags are cleared below so one change is handled once.
		final boolean changed = api.hasChanged() || api.hasChangedDontRead();
		
		if (changed) {
			lastModified = Calendar.getInstance().getTimeInMillis();
			log.info("Detected configuration changes");
			api.setChanged(false);
			api.setChangedDontRead(false);
			// Forces StaticUtil to re-read groups and resets its pass counters, active market and
			// dynamic values map after a config change.
			StaticUtil.readGroupsAgain = true;
			StaticUtil.totalPasses = 0;
			StaticUtil.totalPositionPasses = 0;
			StaticUtil.activeMarket = null;
			StaticUtil.dynamicValuesDataMap.clear();
		}
		
		// Called on every run outside maintenance mode, whether or not a change was found.
		util.restartApplication();
	}
    
    public static CaseLessProperties getConfigProperties(String configName, TradingFile tradingFile) throws IOException {
    	
    	if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			throw new PTHandledException(maintenanceMessage);
		}
    	
    	// The selected config, compared ignoring case, is served from the cache; any other name is
    	// fetched through the api.
    	if (configName.equalsIgnoreCase(ConfigApi.getSelectedConfig()))
    		return ConfigApi.getCachedProperties().get(tradingFile);
    	
    	return api.getConfig(configName, tradingFile, true);
	}
    
    public static boolean deleteConfig(String configName) {

    	if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			return false;
		}

    	// The comparison ignores case, so "Main" is refused when "main" is selected; the refusal
    	// is logged at most once per minute.
    	if (configName.equalsIgnoreCase(ConfigApi.getSelectedConfig())) {
			LogUtil.cachedLog("DELETECONFIG","You cannot delete the currently selected config", 1, log);
			return false;
    	}
		
		return api.deleteConfig(configName);
	}
    
    public static boolean renameConfig(String configName, String newName) {

    	if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			return false;
		}
    	
    	// Same case-insensitive guard as deleteConfig, logged under its own key.
    	if (configName.equalsIgnoreCase(ConfigApi.getSelectedConfig())) {
			LogUtil.cachedLog("RENAMECONFIG", "You cannot rename the currently selected config", 1, log);
			return false;
    	}
    	
		return api.renameConfig(configName, newName);
	}

	public static boolean publishConfig(String configName) throws IOException {
    	
		if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			return false;
		}
		
		return api.publishConfig(configName);
	}
    
    public static boolean deletePublicConfig(String configName) {
    	
		if(isMaintenanceMode()) {
			if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
				EvmeRoService.addNotification(maintenanceMessage);
			}
			return false;
		}
		
		return api.deletePublicConfig(configName);
	}
    
    public static JsonObject loadInitProperties(String location, String fileName) throws Exception {
    	
    	// The text before the first dot must match a TradingFile constant exactly, e.g.
    	// "PAIRS.properties" gives PAIRS, while "pairs.properties" makes valueOf throw
    	// IllegalArgumentException because enum lookup is case-sensitive.
    	final String configFile = fileName.split("\\.")[0];
    	
		final TradingFile tradingFile = TradingFile.valueOf(configFile);
		
		if (Arrays.asList(configApiExcludedFiles).contains(tradingFile))
			throw new PTHandledException(String.format(Locale.US, "Not allowed to change file %s", tradingFile.name()));
		
		List<String> lines = new ArrayList<>();
		
		// Reads every line with the platform default charset.
		final Scanner scanner = new Scanner(Util.getPropertiesInputStream(location + "/" + fileName), Charset.defaultCharset().name());
		
		while(scanner.hasNextLine()) {
		    lines.add(scanner.nextLine());
		}
		
		scanner.close();
		
		if (lines.size() == 0)
			throw new PTHandledException(String.format(Locale.US, "Error importing file %s/%s, file is empty", location, fileName));
		
		// Only the JsonObject half of the pair is returned; the Boolean is dropped.
		return listPropertiesToObject(lines).getValue();
    }
    
    public static CaseLessProperties loadAndCacheProperties(TradingFile tradingFile, boolean switchInitialSetup) {
		
		try {
			
			// Excluded files are not loaded through the config api; they are read from application.properties instead
			if (Arrays.asList(configApiExcludedFiles).contains(tradingFile))
				throw new UnsupportedOperationException();

			// Without an api, or with no selected config or the "not-found" value, nothing is
			// loaded and null is returned.
			if (api == null || StringUtils.isBlank(ConfigApi.getSelectedConfig()) || ConfigApi.getSelectedConfig().equals("not-found"))
				return null;
			
			final CaseLessProperties prop = api.getConfig(ConfigApi.getSelectedConfig(), tradingFile, false);

			// A missing PAIRS, DCA or INDICATORS file throws a RuntimeException that none of the
			// catches below handle, so it reaches the caller; any other missing file raises
			// FileNotFoundException and falls back to the cached value.
			if (prop == null && (tradingFile.equals(TradingFile.PAIRS) || tradingFile.equals(TradingFile.DCA) || tradingFile.equals(TradingFile.INDICATORS)))
				throw new RuntimeException("Config not available");
			
			else if (prop == null)
				throw new FileNotFoundException();
			
			// The setup flag is cleared only after a successful load.
			if (switchInitialSetup)
				StaticUtil.doConfigSetup = false;
			
			ConfigApi.getCachedProperties().put(tradingFile, prop);
			
			return prop;
		}
		catch (NullPointerException e) {
			log.error("Unable to retrieve latest settings ", e);
			return ConfigApi.getCachedProperties().get(tradingFile);
		}
		// not so big error messages up here, connectivity or file issues
		catch (IOException e) {
			return ConfigApi.getCachedProperties().get(tradingFile);
		}
		// used for grabbing settings from application.properties, we don't care about this exception at all
		catch (UnsupportedOperationException ex) {
			// HOTCONFIG also takes this path, so loading it returns the application.properties
			// contents and caches them under APPLICATION.
			return readApplicationProperties();
		}
    }
    
    public static CaseLessProperties readApplicationProperties() {

		final CaseLessProperties prop = new CaseLessProperties();

		// Resolved against the working directory; a missing file yields empty properties and
		// leaves the cache unchanged.
		if (!new File("application.properties").exists())
			return prop;

		try (InputStream input = Util.getPropertiesInputStream("application.properties")) {

			prop.load(input);

			// Reached only after a full load; on an exception the possibly partial properties are
			// returned but not cached.
			ConfigApi.getCachedProperties().put(TradingFile.APPLICATION, prop);

		}
		catch (Exception e) {
			log.error(e.getMessage());
			LogUtil.debugLog(log, e);
		}

		return prop;
	}
    
    public static void loadAndCacheAllProperties() {
		loadAndCacheProperties(TradingFile.PAIRS, false);
		loadAndCacheProperties(TradingFile.DCA, false);
		loadAndCacheProperties(TradingFile.INDICATORS, false);
		// Reached only if none of the three loads threw.
		StaticUtil.doConfigSetup = false;
	}
    
    public static Optional<String> copyConfig(String existingConfig, String configName) throws IOException {

		   if(isMaintenanceMode()) {
				if(LogUtil.cachedLog("MAINTENANCE", maintenanceMessage, 1, log)) {
					EvmeRoService.addNotification(maintenanceMessage);
				}
				return Optional.of(maintenanceMessage);
			}

		Optional<String> result = api.copyConfig(existingConfig, configName);

		if(result.isPresent()){
			return result;
		}

		// A name that is not yet registered is added and reported as success.
		if(!ConfigApi.getAvailableConfigs().contains(configName)){
			ConfigApi.getAvailableConfigs().add(configName);
			return Optional.empty();
		}

		// An already registered name also ends here with the empty result.
		return result;
	}
    
    private boolean hasConfigChanged(TradingFile tradingFile) {
		
		// Only the excluded files are watched on disk; every other file reports no change.
		if (!Arrays.asList(configApiExcludedFiles).contains(tradingFile))
			return false;
		
		// E.g. APPLICATION maps to "application.properties" in the working directory.
		final File file = new File(String.format(Locale.US, "%s.properties", tradingFile.name().toLowerCase(Locale.ROOT)));
		
		// The first call only seeds the shared timestamp and reports no change.
		if (lastModified == 0) {
			lastModified = StaticUtil.getLastModifiedFromFile(file);
			
			return false;
		}

		// The baseline is also set to the current time by reloadProperties on api changes, so a
		// file edit older than that moment is not reported.
		if (StaticUtil.getLastModifiedFromFile(file) > lastModified) {
			lastModified = StaticUtil.getLastModifiedFromFile(file);
			
			return true;
		}
		
		return false;
	}
    
    public static void setHotConfig(String properties) {
		
		final CaseLessProperties caseLessProperties = new CaseLessProperties();
		
		try {
			// Parses text in properties format; a read error is logged and the cache is left
			// unchanged.
			caseLessProperties.load(new StringReader(properties));
			
			setHotConfig(caseLessProperties);
		}
		catch (IOException e) {
			log.error("error reading hotconfig");
		}
	}
    
    public static void setHotConfig(CaseLessProperties properties) {
    	
    	final CaseLessProperties storedProps = ConfigApi.getCachedProperties().get(TradingFile.HOTCONFIG);
    	
    	// New keys are merged into the stored hot config, overwriting equal keys; with nothing
    	// stored, the given properties become the entry.
    	if (storedProps != null) {
			storedProps.putAll(properties);
			ConfigApi.getCachedProperties().put(TradingFile.HOTCONFIG, storedProps);
		}
    	else {
			ConfigApi.getCachedProperties().put(TradingFile.HOTCONFIG, properties);
		}
	}

	public static void setMaintenanceMode(boolean maintenanceMode) {
		ApiUtil.maintenanceMode = maintenanceMode;
	}

	public static boolean isMaintenanceMode() {
		return maintenanceMode;
	}

	public static long getLastModified() {
		return lastModified;
	}

	public static ConfigApi getApi() {
		return api;
	}

	public static void setApi(ConfigApi api) {
		ApiUtil.api = api;
	}

	public static String getMaintenanceMessage() {
		return maintenanceMessage;
	}
	
}
