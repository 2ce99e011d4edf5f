/*
 * Keeps the bot's application settings and stored statistics in memory, filling them from a legacy
 * application.properties file or from the settings repository and writing them back as typed
 * name/value rows. The constructor pre-reads the file without touching credentials. setup(), run
 * after injection, makes sure a UNIQUE_VERSION row exists and then either moves the file's
 * contents into the database, encrypting license and API keys with that value, or loads the
 * APPLICATION and STORAGE rows. Collections are stored as Gson JSON strings using the static
 * TypeToken types. saveAllData writes every group and then reloads from the database, and
 * credential fields hold encrypted text that the getters decrypt.
 */
package com.evmero.bot.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.models.MessagingBot;
import com.evmero.bot.models.SOMTrigger;
import com.evmero.bot.models.stats.EQData;
import com.evmero.bot.models.stats.PnLData;
import com.evmero.bot.models.stats.PositionHistoryData;
import com.evmero.bot.models.stats.ProfitablePairsData;
import com.evmero.bot.models.stats.StoredHistoryData;
import com.evmero.bot.models.stats.TCVHistoryData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.ProcessSpeed;
import com.evmero.bot.utils.constants.ProfitCalculationMethod;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.utils.GsonHolder;

import static com.evmero.bot.utils.constants.SettingName.*;
import static com.evmero.bot.utils.constants.SettingType.APPLICATION;
import static com.evmero.bot.utils.constants.SettingType.STORAGE;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates one instance and autowires the two fields only after the constructor has run, so
 * the constructor cannot reach the repository. Everything that needs the database waits for
 * setup() or later calls.
 */
@Component
public class AppPropertiesUtil {
	private static final Logger log = LogManager.getLogger(AppPropertiesUtil.class);

	/**
	 * Both the source and the sink for every SettingEntity row. Every load and save method goes
	 * through it, so it must be injected before setup, loadAllDataFromDB or any save method is
	 * called.
	 */
	@Autowired
	private RepositoryService repositoryService;

	/**
	 * Not used in this class's own logic; it is only handed out through its getter.
	 */
	@Autowired
	private PermissionsUtil permissionsUtil;


	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                                                                            //
	// From application.properties or DB - Application
	//                                                                                            //
	////////////////////////////////////////////////////////////////////////////////////////////////

	private String apiKey;
	/**
	 * Holds encrypted text once it comes from the database, a migration or setLicense, and
	 * getLicense decrypts it on each call. During the constructor's pre-read it stays unassigned,
	 * because no encryption key exists yet.
	 */
	private String license;
	/**
	 * Loaded only from the API_PASSPHRASE row, never from the properties file. It is kept
	 * encrypted like apiKey and decrypted by getPassphrase.
	 */
	private String passphrase;
	/**
	 * Raw exchange name as stored. setup converts it once with Exchanges.getEnum into
	 * StaticUtil.exchange, so setExchange alone does not change that static value.
	 */
	private String exchange;
	private String account;
	/**
	 * Comes from server.api_token or the TOKEN row and stays null when neither supplies a value,
	 * because both loaders pass null as the default.
	 */
	private String token;
	/**
	 * Upper-cased with Locale.ROOT on every load, so a stored "usd" becomes "USD" whatever the
	 * JVM's default locale is. The setter stores its argument as given.
	 */
	private String currency;
	private String language;
	/**
	 * Parsed with NumberUtils.toInt, which yields 0 for a missing or non-numeric value rather than
	 * throwing.
	 */
	private int port;
	/**
	 * Not persisted. Each load sets it to whether keyStore is non-blank, so a value given through
	 * setSslEnabled lasts only until the next load, for example the reload inside saveAllData.
	 */
	private boolean sslEnabled;
	private boolean telegramSignalNotification;
	private boolean discordSignalNotification;

	private boolean displayAdvancedStats;
	private boolean enableAdvancedNotifications;

	/**
	 * Comma-separated text that getAllowedSignalProviders splits. It defaults to "" in both
	 * loaders.
	 */
	private String selectedSignalProviders;
	private boolean testNet;
	/**
	 * Falls back to ProfitCalculationMethod.TCV when the stored text is blank. It is saved by enum
	 * name and read back through ProfitCalculationMethod.getEnum.
	 */
	private ProfitCalculationMethod profitCalculationMethod;
	private String contextPath = "/";
	/**
	 * The database loader substitutes "UTC" when the TIMEZONE row is absent, while the file loader
	 * leaves it null if server.timezone is missing.
	 */
	private String timezone;
	private String sitename;
	private String exchangeUrl;
	private String skin;
	/**
	 * Zero when the value is missing or not a number, because it is parsed with NumberUtils.toInt.
	 */
	private int tradingLogHistory;
	/**
	 * Keyed by the bot token concatenated with the chat id, so a token "abc" with chat "42" is
	 * stored under "abc42". The same token and chat in both slots therefore collapse into one
	 * entry, and a repeated load replaces entries instead of duplicating them.
	 */
	private Map<String, MessagingBot> discordBots = new HashMap<>();
	/**
	 * Filled only by the database loader, from the non-blank DISCORD_WEBHOOK_1 and
	 * DISCORD_WEBHOOK_2 rows. Unlike the bot maps, a webhook needs no paired chat value.
	 */
	private List<String> discordWebhooks = new LinkedList<>();
	/**
	 * Same token-plus-chat key scheme as discordBots. The map is cleared and refilled in place on
	 * every database load.
	 */
	private Map<String, MessagingBot> telegramBots = new HashMap<>();
	private String discordSignalNotificationChannel;
	private boolean notificationBell;
	private double startBalance;
	/**
	 * Defaults to 1 in both loaders when the value is absent. A present but unparseable value
	 * gives 0.
	 */
	private int startTradingDelay;
	private boolean testMode;
	/**
	 * The database loader parses these with PTOrderTypeOrTime.valueOf, which throws
	 * IllegalArgumentException for a stored name with no matching constant. The loader does not
	 * catch that exception.
	 */
	private PTOrderTypeOrTime buyOrderTypeOrTime = PTOrderTypeOrTime.IOC;
	private PTOrderTypeOrTime sellOrderTypeOrTime = PTOrderTypeOrTime.IOC;
	private String apiSecret;
	/**
	 * The key passed to every encryptWithLicense and decryptWithLicense call. setup creates it
	 * once through StaticUtil.getId and persists it as UNIQUE_VERSION, so credential rows
	 * encrypted under one value are decrypted with the same value on later starts.
	 */
	private String uniqueVersion;
	private String serverAddress;
	private boolean telegramStartupNotification;
	private boolean discordStartupNotification;
	private boolean telegramShutdownNotification;
	private boolean discordShutdownNotification;

	/**
	 * A non-blank value is the only thing that turns sslEnabled on during a load. The other
	 * keystore fields are copied as given and not checked here.
	 */
	private String keyStore;
	private String keyStoreType;
	private String keyStorePassword;
	private String keyPassword;
	private String keyAlias;
	private boolean globalSOM;
	/**
	 * Each SOM map is replaced wholesale by a Gson-parsed object when its STORAGE row exists;
	 * otherwise it keeps its current value. The getters return the field itself, so callers can
	 * modify it in place before a save.
	 */
	private Map<String, SOMTrigger> somPriceRise = new HashMap<>();
	private Map<String, SOMTrigger> somPriceDrop = new HashMap<>();
	private Map<String, SOMTrigger> somConsecutive = new HashMap<>();
	private Map<String, SOMTrigger> somConsecutiveStop = new HashMap<>();
	private Map<String, SOMTrigger> formulaSom = new HashMap<>();

	/**
	 * The TypeToken subclasses keep the generic parameters available at run time. Gson then builds
	 * SOMTrigger, PnLData and similar values instead of untyped nested maps when fromJson reads
	 * the stored JSON.
	 */
	private static Type somMapType = new TypeToken<Map<String, SOMTrigger>>(){}.getType();
	private static Type volumeStatsListType = new TypeToken<List<PositionHistoryData>>(){}.getType();
	private static Type salesDistributionMapType = new TypeToken<Map<String, List<Integer>>>(){}.getType();
	private static Type profitablePairsDataMapType = new TypeToken<Map<String, Set<ProfitablePairsData>>>(){}.getType();
	private static Type pnlDataMapType = new TypeToken<Map<String, PnLData>>(){}.getType();
	private static Type eqDataMapType = new TypeToken<Map<String, EQData>>(){}.getType();
	private static Type statsDDMapType = new TypeToken<Map<String, JsonArray>>(){}.getType();
	private static Type tcvDataMapType = new TypeToken<Map<Long, TCVHistoryData>>(){}.getType();
	private static Type accountLevDataMapType = new TypeToken<Map<Long, StoredHistoryData>>(){}.getType();
	private static Type localConfigsMapType = new TypeToken<Map<String, JsonObject>>(){}.getType();
	private static Type localConfigsToSaveType = new TypeToken<Map<String, Long>>(){}.getType();
	/**
	 * Despite its name, this is a Gson Type for Map<String, Long>. It is used only to parse
	 * EQ_STRATEGY_RESET_AVERAGE_MAP into eqResetAverageActivatedMap.
	 */
	private static Type eqResetAverageMap = new TypeToken<Map<String, Long>>(){}.getType();

	private boolean displayButtons;
	private String advancedConfigMode;
	/**
	 * Stored as epoch seconds. When no row exists, it defaults to one day before Util.getDateTime,
	 * converted at UTC.
	 */
	private long lastNewsFeedDate;
	private long lastNotificationDate;
	private boolean marginTrading;
	private String PTFeederLocation;
	/**
	 * An Integer, so null can represent the absence of a TOS row. The saver writes no TOS row
	 * while it is null. A present but non-numeric row loads as 0.
	 */
	private Integer termsVersion;
	/**
	 * Starts true. If the database has no BROWSER row, the loader keeps it true and immediately
	 * writes an explicit "true" row.
	 */
	private boolean autoOpenBrowser = true;
	private boolean timePassedAsHours = false;
	private boolean boughtDateOnSalesLog = false;
	/**
	 * Epoch seconds from Util.getDateTimeSeconds. The first storage load that finds no row stamps
	 * the current time and saves it, and later loads reuse the stored stamp.
	 */
	private long holdingtimeStrategyActivated = 0;
	private long eqStrategyActivated = 0;
	/**
	 * Per-pair values read by getEQResetAverageActivatedValue, where a pair that is not present
	 * counts as 0.
	 */
	private Map<String, Long> eqResetAverageActivatedMap = new HashMap<>();
	/**
	 * Default used when no GUI_PRECISION row exists or its value is not an integer.
	 */
	private int guiPrecision = 8;
	private boolean guiShowFiat = true;
	private boolean tickerDiagnosticsEnabled = false;

	// Exchange fee setting
	private double exchangeFee = 0.0;

	// Processing speed setting
	private ProcessSpeed processingSpeed = ProcessSpeed.NORMAL;

	// New GUI settings (JSON strings for table columns and stats order)
	private String tableColumnsJson = "{}";
	/**
	 * JSON text kept and saved verbatim, with no parsing in this class. A missing row loads as
	 * "{}".
	 */
	private String statsOrderJson = "{}";

	// Auto Config settings
	private boolean autoConfigEnabled;
	/**
	 * Defaults to "" when missing from the database, and the strategy below defaults to
	 * "DISABLED".
	 */
	private String autoConfigStrategyLabel;
	private String autoConfigStrategy;
	/**
	 * Zero when the row is missing or not numeric. It is saved through Double.toString, so 1.5 is
	 * stored as "1.5".
	 */
	private double autoConfigThreshold;
	/**
	 * Each of the five trend levels (bear, bull, normal, super bear, super bull) has a config
	 * name, defaulting to "", and a stop-before-switch flag, defaulting to false. Each one is
	 * saved and loaded under its own SettingName.
	 */
	private String autoConfigBearConfig;
	private boolean autoConfigBearConfigStopBeforeSwitch;
	private String autoConfigBullConfig;
	private boolean autoConfigBullConfigStopBeforeSwitch;
	private String autoConfigNormalConfig;
	private boolean autoConfigNormalConfigStopBeforeSwitch;
	private String autoConfigSuperBearConfig;
	private boolean autoConfigSuperBearConfigStopBeforeSwitch;
	private String autoConfigSuperBullConfig;
	private boolean autoConfigSuperBullConfigStopBeforeSwitch;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                                                                            //
	// DB - Storage
	//                                                                                            //
	////////////////////////////////////////////////////////////////////////////////////////////////

	private List<PositionHistoryData> volumeStatsArray = new CopyOnWriteArrayList<>();
	/**
	 * The getter hands out a new TreeMap copy sorted by key. The value lists inside are shared,
	 * not copied.
	 */
	private Map<String, List<Integer>> salesDistributionMap = new TreeMap<>();
	/**
	 * getProfitablePairsDataMapType returns a TreeMap copy, while getProfitablePairsDataMap
	 * returns this field itself.
	 */
	private Map<String, Set<ProfitablePairsData>> profitablePairsDataMap = new TreeMap<>();
	/**
	 * getPnLDataMap returns a copy, while getPnLDataMapReadONly returns this same instance without
	 * copying.
	 */
	private Map<String, PnLData> pnlDataMap = new TreeMap<>();
	private Map<String, EQData> eqDataMap = new TreeMap<>();
	/**
	 * The values are Gson JsonArray trees, saved and parsed back as raw JSON.
	 */
	private Map<String, JsonArray> statsDDMap = new ConcurrentHashMap<>();
	/**
	 * Keyed by Long. Only saveAccountHistoryStorageData persists this map, together with
	 * accountLevDataMap. saveAllStorageData does not write it.
	 */
	private Map<Long, TCVHistoryData> tcvDataMap = new TreeMap<>();
	private Map<Long, StoredHistoryData> accountLevDataMap = new TreeMap<>();
	/**
	 * False when the STATS_TCV_IMPORTED row is missing, since Boolean.parseBoolean(null) is false.
	 */
	private boolean tcvDataImported = false;
	private Map<String, JsonObject> localConfigsMap = new ConcurrentHashMap<>();
	private Map<String, Long> localConfigsToSave = new ConcurrentHashMap<>();
	/**
	 * Zero when the row is missing or unparseable, through NumberUtils.toLong.
	 */
	private long localConfigsLastRun = 0;
	/**
	 * Starts true, and a missing GLOBAL_TRADING_ENABLED row also loads as true.
	 */
	private boolean globalTradingEnabled = true;
	/**
	 * Overwritten on each database load, which substitutes 1 when no row exists.
	 */
	private int protectionBalanceError = 1;
	/**
	 * Overwritten on each database load, which substitutes 2 when no row exists, so the initial 0
	 * holds only until setup has run.
	 */
	private int protectionServiceUnavailable = 0;
	/**
	 * Overwritten on each database load, which substitutes 2 when no row exists or the value is
	 * unparseable.
	 */
	private int volumeStatsLastProcessedId = 0;



	/**
	 * Runs before injection, so it reads only the properties file. Passing null as the key skips
	 * credential encryption and saving, which leaves the file on disk for setup to process.
	 */
	public AppPropertiesUtil() {
		if (new File("application.properties").exists()){
			loadAllAppPropertiesDataFromFile(null);
		}
	}

	@PostConstruct
	public void setup() {
		// The LICENSE row is looked up before any loading because its presence decides the path. A
		// database that already has a license is never filled from the file, even if
		// application.properties still exists.
		SettingEntity setting = repositoryService.getSettingByName(UNIQUE_VERSION);
		SettingEntity license = repositoryService.getSettingByName(LICENSE);

		// First start: generate a key through StaticUtil.getId and persist it, so credentials
		// encrypted now can be decrypted on every later start.
		if (setting == null) {
			setting = new SettingEntity();
			setting.setType(APPLICATION);
			setting.setName(UNIQUE_VERSION);
			setting.setValue(StaticUtil.getId());
			repositoryService.saveOrUpdateSetting(APPLICATION, setting);
		}

		uniqueVersion = setting.getValue();

		// Migration path: re-read the file with the key so credentials are encrypted, then save
		// everything. saveAllData reloads from the database, so both branches end with fields that
		// reflect the stored rows.
		if (license == null && new File("application.properties").exists() ){
			loadAllAppPropertiesDataFromFile(uniqueVersion); 
		} else {
			loadAllDataFromDB();
		}

		// Publishes the exchange name, converted through Exchanges.getEnum, to the static
		// StaticUtil.exchange for code that reads it without this bean.
		StaticUtil.exchange = Exchanges.getEnum(exchange);
		// let's delete the old file if it has been lingering for a while
		try {
			// If the file is still present, its modification time is set to now before it is
			// renamed to ".old", so the seven-day countdown starts at the rename. A false return
			// from setLastModified skips the move, and any exception in this block is swallowed so
			// startup continues.
			File appPropertiesFile = new File("application.properties");
			if (appPropertiesFile.exists()){
				log.info("Backup application.properties.old if you need to. It will be deleted in 7 days");
				if(appPropertiesFile.setLastModified(Util.getDateTimeSeconds() * 1000)){
					Files.move(appPropertiesFile.toPath(), Paths.get(appPropertiesFile.getPath() + ".old"));
				}
			} 
			File appPropertiesOldFile = new File("application.properties.old");
			// Threshold in epoch milliseconds. For example, if Util.getDateTime is 1,700,000,000
			// seconds after the epoch at UTC, the threshold is (1,700,000,000 − 604,800) × 1000 =
			// 1,699,395,200,000 ms.
			long sevenDaysAgo = Util.getDateTime().minusDays(7).toEpochSecond(ZoneOffset.UTC) * 1000l;
			// Deletion is skipped entirely when Util.getVersion equals "0.0.0", ignoring case.
			// Otherwise the backup is removed only once its modification time, stamped at rename,
			// is older than the threshold.
			if (!Util.getVersion().equalsIgnoreCase("0.0.0") && appPropertiesOldFile.exists() && StaticUtil.getLastModifiedFromFile(appPropertiesOldFile) < sevenDaysAgo) {
				Files.delete(appPropertiesOldFile.toPath());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The argument selects the mode. With a null key, only plain settings are read. With a
	 * non-blank key, credentials are encrypted, all groups are saved and the file is renamed. Each
	 * key is read through Util.getConfigurationPropertyFileName.
	 */
	private void loadAllAppPropertiesDataFromFile(String uniqueVersion) {
		exchange = getApplicationProperty("trading.exchange");
		// Without a key, license, apiKey and apiSecret are left unassigned rather than stored as
		// plain text.
		if (StringUtils.isNotBlank(uniqueVersion)) {
			license = StaticUtil.encryptWithLicense(getApplicationProperty("license", ""), uniqueVersion);
			apiKey = StaticUtil.encryptWithLicense(getApplicationProperty("default_api_key"), uniqueVersion);
			apiSecret = StaticUtil.encryptWithLicense(getApplicationProperty("default_api_secret"), uniqueVersion);	
		}
		selectedSignalProviders = getApplicationProperty("trading.signal_providers", "");
		// Startup and shutdown notices default to "true", while signal notifications use the
		// one-argument lookup, so a missing key parses as false.
		telegramStartupNotification = Boolean.parseBoolean(getApplicationProperty("telegram.startup_notification", "true"));
		discordStartupNotification = Boolean.parseBoolean(getApplicationProperty("discord.startup_notification", "true"));
		telegramShutdownNotification = Boolean.parseBoolean(getApplicationProperty("telegram.shutdown_notification", "true"));
		discordShutdownNotification = Boolean.parseBoolean(getApplicationProperty("discord.shutdown_notification", "true"));
		telegramSignalNotification = Boolean.parseBoolean(getApplicationProperty("telegram.new_signal_notification"));
		discordSignalNotification = Boolean.parseBoolean(getApplicationProperty("discord.new_signal_notification"));
		discordSignalNotificationChannel = getApplicationProperty("discord.new_signal_notification_channel");
		token = getApplicationProperty("server.api_token", null);
		displayAdvancedStats = Boolean.parseBoolean(getApplicationProperty("server.display_advanced_stats", "true"));
		enableAdvancedNotifications = Boolean.parseBoolean(getApplicationProperty("server.enabled_advanced_notifications"));
		testNet = Boolean.parseBoolean(getApplicationProperty("server.use_testnet"));
		testMode = Boolean.parseBoolean(getApplicationProperty("server.test_mode"));
		language = getApplicationProperty("server.language", "ENGB");
		// The "USD" default keeps the value non-null before it is upper-cased. A blank or missing
		// key therefore yields "USD".
		currency = getApplicationProperty("server.currency", "USD").toUpperCase(Locale.ROOT);
		port = NumberUtils.toInt(getApplicationProperty("server.port"));
		serverAddress = getApplicationProperty("server.address", "0.0.0.0");
		keyStore = getApplicationProperty("server.ssl.key-store");
		// SSL counts as enabled exactly when a key-store path was configured.
		sslEnabled = StringUtils.isNotBlank(keyStore);
		keyStoreType = getApplicationProperty("server.ssl.key-store-type");
		keyStorePassword = getApplicationProperty("server.ssl.key-store-password");
		keyPassword = getApplicationProperty("server.ssl.key-password");
		keyAlias = getApplicationProperty("server.ssl.key-alias");

		String method = getApplicationProperty("server.profit_calculation_method");
		// A blank or missing method falls back to TCV; any other text goes through
		// ProfitCalculationMethod.getEnum.
		profitCalculationMethod = StringUtils.isBlank(method) ? ProfitCalculationMethod.TCV : ProfitCalculationMethod.getEnum(method);

		contextPath = getApplicationProperty("server.context_path", "/");
		timezone = getApplicationProperty("server.timezone");
		sitename = getApplicationProperty("server.sitename");
		exchangeUrl = getApplicationProperty("server.exchange_url");
		skin = getApplicationProperty("server.skin", "dark");

		// A missing trading.log_history gives 0, while start_trading_delay defaults to "1" before
		// parsing.
		tradingLogHistory = NumberUtils.toInt(getApplicationProperty("trading.log_history"));
		startTradingDelay = NumberUtils.toInt(getApplicationProperty("server.start_trading_delay", "1"));

		// Two numbered slots are read. A slot becomes a bot only when both its token and its chat
		// are non-blank, so telegram.bot_token_2 without telegram.chat_2 is ignored. Message texts
		// and flags are not read from the file, so these bots keep MessagingBot's constructor
		// state.
		for (int i = 1; i <= 2; i++) {
			String discordToken = getApplicationProperty(String.format(Locale.US,"discord.bot_token_%d", i));
			String discordChat = getApplicationProperty(String.format(Locale.US,"discord.chat_%d", i));
			String telegramToken = getApplicationProperty(String.format(Locale.US,"telegram.bot_token_%d", i));
			String telegramChat = getApplicationProperty(String.format(Locale.US,"telegram.chat_%d", i));
			if (StringUtils.isNotBlank(discordToken) && StringUtils.isNotBlank(discordChat)) discordBots.put(discordToken + discordChat, new MessagingBot(discordToken, discordChat));
			if (StringUtils.isNotBlank(telegramToken) && StringUtils.isNotBlank(telegramChat)) telegramBots.put(telegramToken + telegramChat, new MessagingBot(telegramToken, telegramChat));
		}

		// Settings that have no file key get fixed values here, including news and notification
		// timestamps set one day back in UTC epoch seconds.
		notificationBell = true;
		displayButtons = true;
		advancedConfigMode = "ADVANCED";
		lastNewsFeedDate = Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC);
		lastNotificationDate = Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC);
		buyOrderTypeOrTime = PTOrderTypeOrTime.IOC;
		sellOrderTypeOrTime = PTOrderTypeOrTime.IOC;
		PTFeederLocation = "";
		guiPrecision = 8;
		guiShowFiat = true;
		// The only GUI toggle read from the file, defaulting to false when the key is absent.
		tickerDiagnosticsEnabled = Boolean.parseBoolean(getApplicationProperty("server.ticker_diagnostics_enabled", "false"));
		exchangeFee = 0.0;
		processingSpeed = ProcessSpeed.NORMAL;
		// Only the migration persists. The storage fields still hold their initial values at this
		// point, so saveAllStorageData writes them as empty JSON collections. The reload inside
		// saveAllData then creates the HOLDING_TIME_ACTIVATED and EQ_STRATEGY_ACTIVATED rows.
		if (StringUtils.isNotBlank(uniqueVersion)) {
			saveAllData();
			File appPropertiesFile = new File("application.properties");
			try {
				// An IOException from the rename is logged and the migration continues, since the
				// data is already in the database. setup tries the same rename again right
				// afterwards if the file is still there.
				if (appPropertiesFile.setLastModified(Util.getDateTimeSeconds() * 1000)){
					Files.move(appPropertiesFile.toPath(), Paths.get(appPropertiesFile.getPath() + ".old"));
				}		
				log.info("Backup application.properties.old if you need to. It will be deleted in 7 days");
			} catch (IOException e) {
				log.info("We could not backup application.properties. You may remove it manually");
			}
		}
	}

	/**
	 * APPLICATION rows load before STORAGE rows. setup calls this on the non-migration path, and
	 * saveAllData calls it after writing, so it must tolerate being called many times.
	 */
	public void loadAllDataFromDB() {
		loadAllAppPropertiesDataFromDB();
		loadAllStoragePropertiesDataFromDB();
	}

	/**
	 * Rows are indexed by SettingName. Rows whose names have no matching constant are dropped
	 * silently, because the valueOf exception is caught. Duplicate names keep the last row in list
	 * order.
	 */
	private void loadAllAppPropertiesDataFromDB() {
		List<SettingEntity> allSettings = repositoryService.getSettingsByType(APPLICATION);

		Map<SettingName, String> settingEntityMap = new HashMap<>();

		allSettings.forEach(e -> {
			try {
				settingEntityMap.put(SettingName.valueOf(e.getName()), e.getValue());
			} catch (Exception ignored) {
			}
		});

		exchange = settingEntityMap.get(EXCHANGE);
		account = settingEntityMap.get(ACCOUNT);

		// A missing license becomes "" rather than null, and getLicense returns a blank value
		// unchanged without attempting decryption.
		license = settingEntityMap.getOrDefault(LICENSE, "");
		apiKey = settingEntityMap.get(API_KEY);
		apiSecret = settingEntityMap.get(API_SECRET);
		passphrase = settingEntityMap.get(API_PASSPHRASE);

		telegramStartupNotification = Boolean.parseBoolean(settingEntityMap.getOrDefault(TELEGRAM_STARTUP_NOTIFICATION, "true"));
		discordStartupNotification = Boolean.parseBoolean(settingEntityMap.getOrDefault(DISCORD_STARTUP_NOTIFICATION, "true"));
		telegramShutdownNotification = Boolean.parseBoolean(settingEntityMap.getOrDefault(TELEGRAM_SHUTDOWN_NOTIFICATION, "true"));
		discordShutdownNotification = Boolean.parseBoolean(settingEntityMap.getOrDefault(DISCORD_SHUTDOWN_NOTIFICATION, "true"));

		// Signal notifications and several flags below use get instead of getOrDefault, so a
		// missing row parses as false through Boolean.parseBoolean(null).
		telegramSignalNotification = Boolean.parseBoolean(settingEntityMap.get(TELEGRAM_SIGNAL_NOTIFICATION));
		discordSignalNotification = Boolean.parseBoolean(settingEntityMap.get(DISCORD_SIGNAL_NOTIFICATION));
		discordSignalNotificationChannel = settingEntityMap.get(DISCORD_SIGNAL_NOTIFICATION_CHANNEL);
		token = settingEntityMap.getOrDefault(TOKEN, null);
		displayAdvancedStats = Boolean.parseBoolean(settingEntityMap.getOrDefault(DISPLAY_ADVANCED_STATS, "true"));
		enableAdvancedNotifications = Boolean.parseBoolean(settingEntityMap.get(ADVANCED_NOTIFICATIONS));
		testNet = Boolean.parseBoolean(settingEntityMap.get(TEST_NET));
		// Unlike the file loader, which treats a missing server.test_mode as false, a missing
		// TEST_MODE row here loads as true.
		testMode = Boolean.parseBoolean(settingEntityMap.getOrDefault(TEST_MODE, "true"));
		language = settingEntityMap.getOrDefault(LANGUAGE, "ENGB");
		currency = settingEntityMap.getOrDefault(CURRENCY, "USD").toUpperCase(Locale.ROOT);
		port = NumberUtils.toInt(settingEntityMap.get(PORT));
		serverAddress = settingEntityMap.getOrDefault(SERVER_ADDRESS, "0.0.0.0");

		String method = settingEntityMap.get(PCM);
		profitCalculationMethod = StringUtils.isBlank(method) ? ProfitCalculationMethod.TCV : ProfitCalculationMethod.getEnum(method);

		contextPath = settingEntityMap.getOrDefault(CONTEXT_PATH, "/");
		timezone = settingEntityMap.getOrDefault(TIMEZONE, "UTC");
		sitename = settingEntityMap.get(SITE_NAME);
		exchangeUrl = settingEntityMap.get(EXCHANGE_URL);
		skin = settingEntityMap.getOrDefault(SKIN, "dark");

		tradingLogHistory = NumberUtils.toInt(settingEntityMap.get(LOG_HISTORY));
		notificationBell = Boolean.parseBoolean(settingEntityMap.getOrDefault(NOTIFICATION_BELL, "true"));
		startTradingDelay = NumberUtils.toInt(settingEntityMap.getOrDefault(START_TRADING_DELAY, "1"));
		startBalance = NumberUtils.toDouble(settingEntityMap.getOrDefault(START_BALANCE, ""));

		// The bot maps and the webhook list are emptied in place before being rebuilt, so the
		// reload that follows each saveAllData does not add duplicates. It also clears any map
		// installed earlier through the setters.
		discordBots.clear();
		telegramBots.clear();
		discordWebhooks.clear();

		// SettingName.valueOf is called for every slot name of slots 1 and 2. The enum must
		// contain each of them, or valueOf throws IllegalArgumentException and aborts the whole
		// load.
		for (int i = 1; i <= 2; i++) {
			String discordToken = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"DISCORD_TOKEN_%d", i)));
			String discordChat = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"DISCORD_CHAT_%d", i)));
			String discordWebhook = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"DISCORD_WEBHOOK_%d", i)));
			String telegramToken = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"TELEGRAM_TOKEN_%d", i)));
			String telegramChat = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"TELEGRAM_CHAT_%d", i)));

			// Beyond token and chat, each bot gets its message texts, the four enabled flags
			// (false when missing) and an error filter normalised to "" when blank.
			if (StringUtils.isNotBlank(discordToken) && StringUtils.isNotBlank(discordChat)) {
				MessagingBot messagingBot = new MessagingBot(discordToken, discordChat);
				messagingBot.setSellMessage(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_SELL_MESSAGE_%d", i))));
				messagingBot.setBuyMessage(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_BUY_MESSAGE_%d", i))));
				messagingBot.setSellMessageEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_SELL_MESSAGE_ENABLED_%d", i)))));
				messagingBot.setBuyMessageEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_BUY_MESSAGE_ENABLED_%d", i)))));
				messagingBot.setErrorMessagesEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_ERROR_MESSAGES_ENABLED_%d", i)))));
				messagingBot.setCommandsEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_COMMANDS_ENABLED_%d", i)))));
				String errorMessagesFilter = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_ERROR_MESSAGES_FILTER_%d", i)));
				messagingBot.setErrorMessagesFilter(StringUtils.isBlank(errorMessagesFilter) ? "" : errorMessagesFilter);
				discordBots.put(discordToken + discordChat, messagingBot);
			}
			// A webhook is collected on its own, without needing the token or chat of the same
			// slot.
			if (StringUtils.isNotBlank(discordWebhook)) {
				discordWebhooks.add(discordWebhook);
			}
			if (StringUtils.isNotBlank(telegramToken) && StringUtils.isNotBlank(telegramChat)) {
				MessagingBot messagingBot = new MessagingBot(telegramToken, telegramChat);
				messagingBot.setSellMessage(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_SELL_MESSAGE_%d", i))));
				messagingBot.setBuyMessage(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_BUY_MESSAGE_%d", i))));
				messagingBot.setSellMessageEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_SELL_MESSAGE_ENABLED_%d", i)))));
				messagingBot.setBuyMessageEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_BUY_MESSAGE_ENABLED_%d", i)))));
				messagingBot.setErrorMessagesEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_ERROR_MESSAGES_ENABLED_%d", i)))));
				messagingBot.setCommandsEnabled(Boolean.parseBoolean(settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_COMMANDS_ENABLED_%d", i)))));
				String errorMessagesFilter = settingEntityMap.get(SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_ERROR_MESSAGES_FILTER_%d", i)));
				messagingBot.setErrorMessagesFilter(StringUtils.isBlank(errorMessagesFilter) ? "" : errorMessagesFilter);
				telegramBots.put(telegramToken + telegramChat, messagingBot);
			}
		}

		// A stored name with no matching PTOrderTypeOrTime constant makes valueOf throw
		// IllegalArgumentException here. A missing row uses IOC.
		buyOrderTypeOrTime = PTOrderTypeOrTime.valueOf(settingEntityMap.getOrDefault(BUY_ORDER_TYPE_OR_TIME, "IOC"));
		sellOrderTypeOrTime = PTOrderTypeOrTime.valueOf(settingEntityMap.getOrDefault(SELL_ORDER_TYPE_OR_TIME, "IOC"));

		// sslEnabled is derived from keyStore on each load, just as the file loader does.
		keyStore = settingEntityMap.get(SSL_KEY_STORE);
		sslEnabled = StringUtils.isNotBlank(keyStore);
		keyStoreType = settingEntityMap.get(SSL_KEY_STORE_TYPE);
		keyStorePassword = settingEntityMap.get(SSL_KEY_STORE_PASSWORD);
		keyPassword = settingEntityMap.get(SSL_KEY_PASSWORD);
		keyAlias = settingEntityMap.get(SSL_KEY_ALIAS);
		displayButtons = Boolean.parseBoolean(settingEntityMap.getOrDefault(DISPLAY_BUTTONS, "true"));
		advancedConfigMode = settingEntityMap.getOrDefault(ADVANCED_CONFIG_MODE, "true");

		// The fallback is built as text so getOrDefault can supply it, then parsed with toLong. A
		// stored value that is not numeric therefore becomes 0, not the day-old default.
		lastNewsFeedDate = NumberUtils.toLong(settingEntityMap.getOrDefault(LAST_NEWS_FEED_DATE, Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC)+""));
		lastNotificationDate = NumberUtils.toLong(settingEntityMap.getOrDefault(LAST_NOTIFICATION_DATE, Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC)+""));
		marginTrading = Boolean.parseBoolean(settingEntityMap.getOrDefault(MARGIN_TRADING, "false"));
		selectedSignalProviders = settingEntityMap.getOrDefault(SELECTED_SIGNAL_PROVIDERS, "");
		PTFeederLocation = settingEntityMap.getOrDefault(PTFEEDER, "");
		// No TOS row gives null. Any row is run through toInt, so "3" gives 3 and "x" gives 0.
		termsVersion = settingEntityMap.get(TOS) == null ? null : NumberUtils.toInt(settingEntityMap.get(TOS));
		// A missing BROWSER row counts as true, and the block below writes that "true"
		// immediately, so later loads find an explicit value.
		autoOpenBrowser = settingEntityMap.get(BROWSER) == null || Boolean.parseBoolean(settingEntityMap.get(BROWSER));
		if (settingEntityMap.get(BROWSER) == null) {
			SettingEntity setting = new SettingEntity();
			setting.setType(APPLICATION);
			setting.setName(BROWSER);
			setting.setValue(Boolean.TRUE.toString());
			repositoryService.saveOrUpdateSetting(APPLICATION, setting);
		}
		// When no GUI_PRECISION row exists, a row with "8" is written. The field itself still gets
		// 8 from toInt's default a few steps later.
		if (settingEntityMap.get(GUI_PRECISION) == null) {
			SettingEntity setting = new SettingEntity();
			setting.setType(APPLICATION);
			setting.setName(GUI_PRECISION);
			setting.setValue(String.valueOf(8));
			repositoryService.saveOrUpdateSetting(APPLICATION, setting);
		}		
		// Both display flags are false unless a row exists and parses as "true", ignoring case.
		timePassedAsHours = settingEntityMap.get(SHOW_TIME_PASSED_AS_HOURS) != null && Boolean.parseBoolean(settingEntityMap.get(SHOW_TIME_PASSED_AS_HOURS));
		boughtDateOnSalesLog = settingEntityMap.get(SHOW_BOUGHT_DATE_ON_SALES_LOG) != null && Boolean.parseBoolean(settingEntityMap.get(SHOW_BOUGHT_DATE_ON_SALES_LOG));
		guiPrecision = NumberUtils.toInt(settingEntityMap.get(GUI_PRECISION), 8);
		guiShowFiat = Boolean.parseBoolean(settingEntityMap.getOrDefault(GUI_SHOW_FIAT, "true"));
		tickerDiagnosticsEnabled = Boolean.parseBoolean(settingEntityMap.getOrDefault(TICKER_DIAGNOSTICS_ENABLED, "false"));
		exchangeFee = NumberUtils.toDouble(settingEntityMap.get(EXCHANGE_FEE), 0.0);
		tableColumnsJson = settingEntityMap.getOrDefault(GUI_TABLE_COLUMNS, "{}");
		statsOrderJson = settingEntityMap.getOrDefault(GUI_STATS_ORDER, "{}");

		// Load Auto Config settings
		autoConfigEnabled = Boolean.parseBoolean(settingEntityMap.get(AUTO_CONFIG_ENABLED));
		autoConfigStrategyLabel = settingEntityMap.getOrDefault(AUTO_CONFIG_TREND_STRATEGY_LABEL, "");
		// Strategy defaults to "DISABLED" and the threshold to 0 when their rows are absent. The
		// other trend fields default to "" or false.
		autoConfigStrategy = settingEntityMap.getOrDefault(AUTO_CONFIG_TREND_STRATEGY, "DISABLED");
		autoConfigThreshold = NumberUtils.toDouble(settingEntityMap.getOrDefault(AUTO_CONFIG_TREND_THRESHOLD, "0"));
		autoConfigBearConfig = settingEntityMap.getOrDefault(AUTO_CONFIG_BEAR_TREND_CONFIG, "");
		autoConfigBearConfigStopBeforeSwitch = Boolean.parseBoolean(settingEntityMap.get(AUTO_CONFIG_BEAR_TREND_CONFIG_STOP_BEFORE_SWITCH));
		autoConfigBullConfig = settingEntityMap.getOrDefault(AUTO_CONFIG_BULL_TREND_CONFIG, "");
		autoConfigBullConfigStopBeforeSwitch = Boolean.parseBoolean(settingEntityMap.get(AUTO_CONFIG_BULL_TREND_CONFIG_STOP_BEFORE_SWITCH));
		autoConfigNormalConfig = settingEntityMap.getOrDefault(AUTO_CONFIG_NORMAL_TREND_CONFIG, "");
		autoConfigNormalConfigStopBeforeSwitch = Boolean.parseBoolean(settingEntityMap.get(AUTO_CONFIG_NORMAL_TREND_CONFIG_STOP_BEFORE_SWITCH));
		autoConfigSuperBearConfig = settingEntityMap.getOrDefault(AUTO_CONFIG_SUPERBEAR_TREND_CONFIG, "");
		autoConfigSuperBearConfigStopBeforeSwitch = Boolean.parseBoolean(settingEntityMap.get(AUTO_CONFIG_SUPERBEAR_TREND_CONFIG_STOP_BEFORE_SWITCH));
		autoConfigSuperBullConfig = settingEntityMap.getOrDefault(AUTO_CONFIG_SUPERBULL_TREND_CONFIG, "");
		autoConfigSuperBullConfigStopBeforeSwitch = Boolean.parseBoolean(settingEntityMap.get(AUTO_CONFIG_SUPERBULL_TREND_CONFIG_STOP_BEFORE_SWITCH));

		// Protection values default to 1 and 2 respectively when their rows are missing, and to 0
		// when a row is not numeric.
		protectionBalanceError = NumberUtils.toInt(settingEntityMap.getOrDefault(PROTECTION_BALANCE_ERROR, "1"));
		protectionServiceUnavailable = NumberUtils.toInt(settingEntityMap.getOrDefault(PROTECTION_SERVICE_UNAVAILABLE, "2"));
		volumeStatsLastProcessedId= NumberUtils.toInt(settingEntityMap.getOrDefault(VOLUME_STATS_LAST_PROCESSED, "2"));

	}

	/**
	 * Each JSON-backed field is replaced only when its STORAGE row exists. A missing row leaves
	 * whatever the field already held, whether its initial collection or the object from a
	 * previous load.
	 */
	private void loadAllStoragePropertiesDataFromDB() {
		List<SettingEntity> allStorageSettings = repositoryService.getSettingsByType(STORAGE);

		Map<SettingName, String> storageSettingEntityMap = new HashMap<>();
		allStorageSettings.forEach(e -> {
			try {
				storageSettingEntityMap.put(SettingName.valueOf(e.getName()), e.getValue());
			} catch (Exception ignored) {}
		});

		// saveAllStorageData writes this through Gson as "true" or "false", which
		// Boolean.parseBoolean reads back. A missing row gives false.
		globalSOM = Boolean.parseBoolean(storageSettingEntityMap.get(SOM_GLOBAL));
		if (storageSettingEntityMap.containsKey(SOM_PRICE_RISE)) {
			// Gson builds a new map from the stored JSON with somMapType, so any reference a
			// caller obtained from getSomPriceRise before the reload no longer matches the field.
			somPriceRise = GsonHolder.gson().fromJson(storageSettingEntityMap.get(SOM_PRICE_RISE), somMapType);
		}
		if (storageSettingEntityMap.containsKey(SOM_PRICE_DROP)) {
			somPriceDrop = GsonHolder.gson().fromJson(storageSettingEntityMap.get(SOM_PRICE_DROP), somMapType);
		}
		if (storageSettingEntityMap.containsKey(SOM_CONSECUTIVE)) {
			somConsecutive = GsonHolder.gson().fromJson(storageSettingEntityMap.get(SOM_CONSECUTIVE), somMapType);
		}
		if (storageSettingEntityMap.containsKey(SOM_CONSECUTIVE_STOP)) {
			somConsecutiveStop = GsonHolder.gson().fromJson(storageSettingEntityMap.get(SOM_CONSECUTIVE_STOP), somMapType);
		}
		if (storageSettingEntityMap.containsKey(SOM_FORMULA)) {
			formulaSom = GsonHolder.gson().fromJson(storageSettingEntityMap.get(SOM_FORMULA), somMapType);
		}
		// First run: the current epoch seconds are stamped and saved at once, then read back from
		// the entity's string value. A later non-numeric row makes Long.parseLong throw
		// NumberFormatException, unlike the NumberUtils parsing used elsewhere.
		if (!storageSettingEntityMap.containsKey(HOLDING_TIME_ACTIVATED)) {
			SettingEntity settingEntity = createSetting(STORAGE, HOLDING_TIME_ACTIVATED, Util.getDateTimeSeconds());
			repositoryService.saveOrUpdateSetting(STORAGE, settingEntity);
			holdingtimeStrategyActivated = Long.parseLong(settingEntity.getValue());
		} else {
			holdingtimeStrategyActivated = Long.parseLong(storageSettingEntityMap.get(HOLDING_TIME_ACTIVATED));
		}
		// Same first-run stamping as the holding-time value, kept in its own EQ_STRATEGY_ACTIVATED
		// row.
		if (!storageSettingEntityMap.containsKey(EQ_STRATEGY_ACTIVATED)) {
			SettingEntity settingEntity = createSetting(STORAGE, EQ_STRATEGY_ACTIVATED, Util.getDateTimeSeconds());
			repositoryService.saveOrUpdateSetting(STORAGE, settingEntity);
			eqStrategyActivated = Long.parseLong(settingEntity.getValue());
		} else {
			eqStrategyActivated = Long.parseLong(storageSettingEntityMap.get(EQ_STRATEGY_ACTIVATED));
		}
		if (storageSettingEntityMap.containsKey(EQ_STRATEGY_RESET_AVERAGE_MAP)) {
			eqResetAverageActivatedMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(EQ_STRATEGY_RESET_AVERAGE_MAP), eqResetAverageMap);
		}
		// The stored list may include PENDING_HISTORY entries. getVolumeStatsArray filters those
		// out when reading.
		if (storageSettingEntityMap.containsKey(STATS_VOLUME)) {
			volumeStatsArray = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_VOLUME), volumeStatsListType);
		}
		if (storageSettingEntityMap.containsKey(STATS_SALES_DISTRIBUTION)) {
			salesDistributionMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_SALES_DISTRIBUTION), salesDistributionMapType);
		}
		if (storageSettingEntityMap.containsKey(STATS_PROFITABLE_PAIRS)) {
			profitablePairsDataMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_PROFITABLE_PAIRS), profitablePairsDataMapType);
		}
		if (storageSettingEntityMap.containsKey(STATS_PNL)) {
			pnlDataMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_PNL), pnlDataMapType);
		}
		if (storageSettingEntityMap.containsKey(STATS_EQ_DATA)) {
			eqDataMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_EQ_DATA), eqDataMapType);
		}
		if (storageSettingEntityMap.containsKey(STATS_DRAWDOWN)) {
			statsDDMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_DRAWDOWN), statsDDMapType);
		}
		// The TCV and leverage histories are read here, though only saveAccountHistoryStorageData
		// writes them.
		if (storageSettingEntityMap.containsKey(STATS_TCV)) {
			tcvDataMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_TCV), tcvDataMapType);
		}
		if (storageSettingEntityMap.containsKey(STATS_ACC_LEV)) {
			accountLevDataMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(STATS_ACC_LEV), accountLevDataMapType);
		}

		tcvDataImported = Boolean.parseBoolean(storageSettingEntityMap.get(STATS_TCV_IMPORTED));
		if (storageSettingEntityMap.containsKey(LOCAL_CONFIGS)) {
			localConfigsMap = GsonHolder.gson().fromJson(storageSettingEntityMap.get(LOCAL_CONFIGS), localConfigsMapType);
		}
		if (storageSettingEntityMap.containsKey(LOCAL_CONFIGS_TO_SAVE)) {
			localConfigsToSave = GsonHolder.gson().fromJson(storageSettingEntityMap.get(LOCAL_CONFIGS_TO_SAVE), localConfigsToSaveType);
		}
		// Zero when the row is missing or not a number.
		localConfigsLastRun = NumberUtils.toLong(storageSettingEntityMap.get(LOCAL_CONFIGS_LAST_RUN));
		globalTradingEnabled = Boolean.parseBoolean(storageSettingEntityMap.getOrDefault(GLOBAL_TRADING_ENABLED, "true"));
	}

	/**
	 * The three write batches run first, then a full reload. The bot maps are refilled in place,
	 * while JSON-backed fields become new objects, so earlier references from getters such as
	 * getSomPriceRise stop tracking the fields.
	 */
	public void saveAllData() {
		saveAllAppPropertiesData();
		saveAllStorageData();
		saveAccountHistoryStorageData();
		loadAllDataFromDB();
	}

	/**
	 * Persists only the TCV and account leverage history, avoiding a rewrite of the larger storage rows.
	 */
	public void saveAccountHistoryStorageData() {
		// Builds a two-row batch. Unlike saveAllData, it does not reload afterwards, so the
		// in-memory maps stay the same objects.
		List<SettingEntity> settingEntities = new ArrayList<>();
		settingEntities.add(createSetting(STORAGE, STATS_TCV, GsonHolder.gson().toJson(tcvDataMap)));
		settingEntities.add(createSetting(STORAGE, STATS_ACC_LEV, GsonHolder.gson().toJson(accountLevDataMap)));
		repositoryService.saveAllSettings(settingEntities);
	}

	/**
	 * Builds every APPLICATION row into one list and sends it in a single saveAllSettings call.
	 * The credential fields are written as held, which means encrypted text after a migration or a
	 * setter; the decrypting getters are not used.
	 */
	private void saveAllAppPropertiesData() {
		List<SettingEntity> settingEntities = new ArrayList<>();

		settingEntities.add(createSetting(APPLICATION, API_KEY, apiKey));
		settingEntities.add(createSetting(APPLICATION, API_SECRET, apiSecret));
		settingEntities.add(createSetting(APPLICATION, API_PASSPHRASE, passphrase));
		settingEntities.add(createSetting(APPLICATION, LICENSE, license));

		settingEntities.add(createSetting(APPLICATION, EXCHANGE, exchange));
		settingEntities.add(createSetting(APPLICATION, ACCOUNT, account));
		settingEntities.add(createSetting(APPLICATION, TOKEN, token));
		settingEntities.add(createSetting(APPLICATION, CURRENCY, currency));
		settingEntities.add(createSetting(APPLICATION, LANGUAGE, language));
		// The int, long and boolean overloads turn values into text, so port 8080 is stored as
		// "8080" and true as "true".
		settingEntities.add(createSetting(APPLICATION, PORT, port));
		settingEntities.add(createSetting(APPLICATION, TELEGRAM_SIGNAL_NOTIFICATION, telegramSignalNotification));
		settingEntities.add(createSetting(APPLICATION, DISCORD_SIGNAL_NOTIFICATION, discordSignalNotification));
		settingEntities.add(createSetting(APPLICATION, DISPLAY_ADVANCED_STATS, displayAdvancedStats));
		settingEntities.add(createSetting(APPLICATION, ADVANCED_NOTIFICATIONS, enableAdvancedNotifications));
		settingEntities.add(createSetting(APPLICATION, TEST_NET, testNet));
		// Stored by enum name, which the loader reads back through
		// ProfitCalculationMethod.getEnum.
		settingEntities.add(createSetting(APPLICATION, PCM, profitCalculationMethod.name()));
		settingEntities.add(createSetting(APPLICATION, CONTEXT_PATH, contextPath));
		settingEntities.add(createSetting(APPLICATION, TIMEZONE, timezone));
		settingEntities.add(createSetting(APPLICATION, SITE_NAME, sitename));
		settingEntities.add(createSetting(APPLICATION, EXCHANGE_URL, exchangeUrl));
		settingEntities.add(createSetting(APPLICATION, SKIN, skin));


		settingEntities.add(createSetting(APPLICATION, LOG_HISTORY, tradingLogHistory));

		// Each of the two slots first gets an empty-valued row for every bot-related name. Rows
		// for the bots actually configured are added further down the list under the same names.
		for (int i = 1; i <= 2; i++) {
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"DISCORD_TOKEN_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"DISCORD_CHAT_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_SELL_MESSAGE_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_BUY_MESSAGE_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_SELL_MESSAGE_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_BUY_MESSAGE_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION,SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_ERROR_MESSAGES_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION,SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_COMMANDS_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_DISCORD_ERROR_MESSAGES_FILTER_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"TELEGRAM_TOKEN_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"TELEGRAM_CHAT_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_SELL_MESSAGE_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_BUY_MESSAGE_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_SELL_MESSAGE_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_BUY_MESSAGE_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_ERROR_MESSAGES_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_COMMANDS_ENABLED_%d", i)), ""));
			settingEntities.add(createSetting(APPLICATION, SettingName.valueOf(String.format(Locale.US,"PTN_TELEGRAM_ERROR_MESSAGES_FILTER_%d", i)), ""));
		}

		// Slot numbers come from the iteration order of discordBots.values() on its HashMap. Which
		// bot is written as _1 or _2 therefore depends on that order, not on the slot it was
		// loaded from.
		int i = 1;
		for (MessagingBot discordBot : discordBots.values()) {
			// Uses createGenericSetting because the name is assembled as a string, which is passed
			// to setNameByString instead of SettingName.valueOf.
			settingEntities.add(createGenericSetting(String.format(Locale.US,"DISCORD_TOKEN_%d", i), discordBot.getToken()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"DISCORD_CHAT_%d", i), discordBot.getChatId()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_SELL_MESSAGE_%d", i), discordBot.getSellMessage()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_BUY_MESSAGE_%d", i), discordBot.getBuyMessage()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_SELL_MESSAGE_ENABLED_%d", i), Boolean.toString(discordBot.isSellMessageEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_BUY_MESSAGE_ENABLED_%d", i), Boolean.toString(discordBot.isBuyMessageEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_ERROR_MESSAGES_ENABLED_%d", i), Boolean.toString(discordBot.isErrorMessagesEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_COMMANDS_ENABLED_%d", i), Boolean.toString(discordBot.isCommandsEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_DISCORD_ERROR_MESSAGES_FILTER_%d", i), discordBot.getErrorMessagesFilter()));
			i++;
		}

		i = 1;
		// The counter restarts at 1 so Telegram bots get their own _1 and _2 names, again in the
		// map's iteration order.
		for (MessagingBot telegramBot : telegramBots.values()) {
			settingEntities.add(createGenericSetting(String.format(Locale.US,"TELEGRAM_TOKEN_%d", i), telegramBot.getToken()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"TELEGRAM_CHAT_%d", i), telegramBot.getChatId()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_SELL_MESSAGE_%d", i), telegramBot.getSellMessage()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_BUY_MESSAGE_%d", i), telegramBot.getBuyMessage()));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_SELL_MESSAGE_ENABLED_%d", i), Boolean.toString(telegramBot.isSellMessageEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_BUY_MESSAGE_ENABLED_%d", i), Boolean.toString(telegramBot.isBuyMessageEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_ERROR_MESSAGES_ENABLED_%d", i), Boolean.toString(telegramBot.isErrorMessagesEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_COMMANDS_ENABLED_%d", i), Boolean.toString(telegramBot.isCommandsEnabled())));
			settingEntities.add(createGenericSetting(String.format(Locale.US,"PTN_TELEGRAM_ERROR_MESSAGES_FILTER_%d", i), telegramBot.getErrorMessagesFilter()));
			i++;
		}

		settingEntities.add(createSetting(APPLICATION, DISCORD_SIGNAL_NOTIFICATION_CHANNEL, discordSignalNotificationChannel));
		settingEntities.add(createSetting(APPLICATION, NOTIFICATION_BELL, notificationBell));
		settingEntities.add(createSetting(APPLICATION, START_TRADING_DELAY, startTradingDelay));
		settingEntities.add(createSetting(APPLICATION, START_BALANCE, String.valueOf(startBalance)));
		settingEntities.add(createSetting(APPLICATION, TEST_MODE, testMode));
		settingEntities.add(createSetting(APPLICATION, BUY_ORDER_TYPE_OR_TIME, buyOrderTypeOrTime.name()));
		settingEntities.add(createSetting(APPLICATION, SELL_ORDER_TYPE_OR_TIME, sellOrderTypeOrTime.name()));
		settingEntities.add(createSetting(APPLICATION, SERVER_ADDRESS, serverAddress));

		settingEntities.add(createSetting(APPLICATION, TELEGRAM_STARTUP_NOTIFICATION, telegramStartupNotification));
		settingEntities.add(createSetting(APPLICATION, DISCORD_STARTUP_NOTIFICATION, discordStartupNotification));
		settingEntities.add(createSetting(APPLICATION, TELEGRAM_SHUTDOWN_NOTIFICATION, telegramShutdownNotification));
		settingEntities.add(createSetting(APPLICATION, DISCORD_SHUTDOWN_NOTIFICATION, discordShutdownNotification));
		settingEntities.add(createSetting(APPLICATION, SSL_KEY_STORE, keyStore));
		settingEntities.add(createSetting(APPLICATION, SSL_KEY_STORE_TYPE, keyStoreType));
		settingEntities.add(createSetting(APPLICATION, SSL_KEY_STORE_PASSWORD, keyStorePassword));
		settingEntities.add(createSetting(APPLICATION, SSL_KEY_PASSWORD, keyPassword));
		settingEntities.add(createSetting(APPLICATION, SSL_KEY_ALIAS, keyAlias));

		settingEntities.add(createSetting(APPLICATION, DISPLAY_BUTTONS, displayButtons));
		settingEntities.add(createSetting(APPLICATION, ADVANCED_CONFIG_MODE, advancedConfigMode));
		settingEntities.add(createSetting(APPLICATION, LAST_NEWS_FEED_DATE, lastNewsFeedDate));
		settingEntities.add(createSetting(APPLICATION, LAST_NOTIFICATION_DATE, lastNotificationDate));
		settingEntities.add(createSetting(APPLICATION, MARGIN_TRADING, marginTrading));

		settingEntities.add(createSetting(APPLICATION, SELECTED_SIGNAL_PROVIDERS, selectedSignalProviders));
		settingEntities.add(createSetting(APPLICATION, PTFEEDER, PTFeederLocation));
		// No TOS row is added while termsVersion is null, and the loader turns a missing row back
		// into null.
		if (termsVersion != null) {
			settingEntities.add(createSetting(APPLICATION, TOS, termsVersion));
		}
		settingEntities.add(createSetting(APPLICATION, BROWSER, autoOpenBrowser));
		settingEntities.add(createSetting(APPLICATION, SHOW_TIME_PASSED_AS_HOURS, timePassedAsHours));
		settingEntities.add(createSetting(APPLICATION, SHOW_BOUGHT_DATE_ON_SALES_LOG, boughtDateOnSalesLog));
		settingEntities.add(createSetting(APPLICATION, GUI_PRECISION, guiPrecision));
		settingEntities.add(createSetting(APPLICATION, GUI_SHOW_FIAT, guiShowFiat));
		settingEntities.add(createSetting(APPLICATION, TICKER_DIAGNOSTICS_ENABLED, tickerDiagnosticsEnabled));

		settingEntities.add(createSetting(APPLICATION, EXCHANGE_FEE, Double.toString(exchangeFee)));

		// Save new GUI settings (table columns and stats order)
		settingEntities.add(createSetting(APPLICATION, GUI_TABLE_COLUMNS, tableColumnsJson));
		settingEntities.add(createSetting(APPLICATION, GUI_STATS_ORDER, statsOrderJson));

		// Save Auto Config settings
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_ENABLED, autoConfigEnabled));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_TREND_STRATEGY_LABEL, autoConfigStrategyLabel));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_TREND_STRATEGY, autoConfigStrategy));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_TREND_THRESHOLD, Double.toString(autoConfigThreshold)));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_BEAR_TREND_CONFIG, autoConfigBearConfig));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_BEAR_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigBearConfigStopBeforeSwitch));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_BULL_TREND_CONFIG, autoConfigBullConfig));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_BULL_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigBullConfigStopBeforeSwitch));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_NORMAL_TREND_CONFIG, autoConfigNormalConfig));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_NORMAL_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigNormalConfigStopBeforeSwitch));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_SUPERBEAR_TREND_CONFIG, autoConfigSuperBearConfig));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_SUPERBEAR_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigSuperBearConfigStopBeforeSwitch));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_SUPERBULL_TREND_CONFIG, autoConfigSuperBullConfig));
		settingEntities.add(createSetting(APPLICATION, AUTO_CONFIG_SUPERBULL_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigSuperBullConfigStopBeforeSwitch));
		settingEntities.add(createSetting(APPLICATION, PROTECTION_BALANCE_ERROR, protectionBalanceError));
		settingEntities.add(createSetting(APPLICATION, PROTECTION_SERVICE_UNAVAILABLE, protectionServiceUnavailable));
		settingEntities.add(createSetting(APPLICATION, VOLUME_STATS_LAST_PROCESSED, volumeStatsLastProcessedId));

		// One batch for all APPLICATION rows, including the empty slot rows and the configured bot
		// rows added after them.
		repositoryService.saveAllSettings(settingEntities);
	}

	/**
	 * Writes SOM maps, statistics, local config state and trading flags as one STORAGE batch. The
	 * TCV and leverage histories are left to saveAccountHistoryStorageData, and the activation
	 * stamps are written only when the loader first creates them.
	 */
	public void saveAllStorageData() {
		List<SettingEntity> settingEntities = new ArrayList<>();
		settingEntities.add(createSetting(STORAGE, SOM_PRICE_RISE, GsonHolder.gson().toJson(somPriceRise)));
		settingEntities.add(createSetting(STORAGE, SOM_PRICE_DROP, GsonHolder.gson().toJson(somPriceDrop)));
		settingEntities.add(createSetting(STORAGE, SOM_CONSECUTIVE, GsonHolder.gson().toJson(somConsecutive)));
		settingEntities.add(createSetting(STORAGE, SOM_CONSECUTIVE_STOP, GsonHolder.gson().toJson(somConsecutiveStop)));
		// Gson renders the boolean as "true" or "false", which the loader parses with
		// Boolean.parseBoolean.
		settingEntities.add(createSetting(STORAGE, SOM_GLOBAL, GsonHolder.gson().toJson(globalSOM)));
		settingEntities.add(createSetting(STORAGE, SOM_FORMULA, GsonHolder.gson().toJson(formulaSom)));
		settingEntities.add(createSetting(STORAGE, STATS_VOLUME, GsonHolder.gson().toJson(volumeStatsArray)));
		settingEntities.add(createSetting(STORAGE, STATS_SALES_DISTRIBUTION, GsonHolder.gson().toJson(salesDistributionMap)));
		settingEntities.add(createSetting(STORAGE, STATS_PROFITABLE_PAIRS, GsonHolder.gson().toJson(profitablePairsDataMap)));
		settingEntities.add(createSetting(STORAGE, STATS_PNL, GsonHolder.gson().toJson(pnlDataMap)));
		settingEntities.add(createSetting(STORAGE, STATS_EQ_DATA, GsonHolder.gson().toJson(eqDataMap)));
		settingEntities.add(createSetting(STORAGE, STATS_DRAWDOWN, GsonHolder.gson().toJson(statsDDMap)));
		// Uses the boolean overload, so the value is stored as plain "true" or "false" rather than
		// through Gson.
		settingEntities.add(createSetting(STORAGE, STATS_TCV_IMPORTED, tcvDataImported));
		settingEntities.add(createSetting(STORAGE, LOCAL_CONFIGS, GsonHolder.gson().toJson(localConfigsMap)));
		settingEntities.add(createSetting(STORAGE, LOCAL_CONFIGS_TO_SAVE, GsonHolder.gson().toJson(localConfigsToSave)));
		settingEntities.add(createSetting(STORAGE, LOCAL_CONFIGS_LAST_RUN, localConfigsLastRun));
		settingEntities.add(createSetting(STORAGE, GLOBAL_TRADING_ENABLED, globalTradingEnabled));
		settingEntities.add(createSetting(STORAGE, EQ_STRATEGY_RESET_AVERAGE_MAP, GsonHolder.gson().toJson(eqResetAverageActivatedMap)));
		repositoryService.saveAllSettings(settingEntities);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                                                                            //
	// Method registry
	//                                                                                            //
	////////////////////////////////////////////////////////////////////////////////////////////////

	private SettingEntity createGenericSetting(String name, String value) {
		// The type is always APPLICATION, and the name goes through setNameByString, so this
		// serves only the bot slot names built with String.format.
		SettingEntity settingEntity = new SettingEntity();
		settingEntity.setType(APPLICATION);
		settingEntity.setNameByString(name);
		settingEntity.setValue(value);
		return settingEntity;
	}

	/**
	 * Each typed overload converts its value with the wrapper's toString and delegates to the
	 * String version below.
	 */
	private SettingEntity createSetting(SettingType settingType, SettingName name, boolean value) {
		return createSetting(settingType, name, Boolean.toString(value));
	}

	private SettingEntity createSetting(SettingType settingType, SettingName name, long value) {
		return createSetting(settingType, name, Long.toString(value));
	}

	private SettingEntity createSetting(SettingType settingType, SettingName name, int value) {
		return createSetting(settingType, name, Integer.toString(value));
	}

	/**
	 * Base builder that every save path uses. It only fills the entity and never touches the
	 * repository.
	 */
	private SettingEntity createSetting(SettingType settingType, SettingName name, String value) {
		SettingEntity settingEntity = new SettingEntity();
		settingEntity.setType(settingType);
		settingEntity.setName(name);
		settingEntity.setValue(value);
		return settingEntity;
	}

	/**
	 * A null field gives an empty list. Otherwise the text is split on commas with no trimming, so
	 * "a, b" yields "a" and " b", and "" yields a single empty string. Arrays.asList returns a
	 * fixed-size view.
	 */
	public List<String> getAllowedSignalProviders() {
		if (selectedSignalProviders == null) return Collections.emptyList();
		return Arrays.asList(selectedSignalProviders.split(","));
	}

	/**
	 * The stored flag is combined with ConfigApi.isFullVersion, so when that is false the getter
	 * reports false while the saved value stays unchanged.
	 */
	public boolean isDisplayAdvancedStats() {
		return ConfigApi.isFullVersion() && displayAdvancedStats;
	}

	/**
	 * Gated the same way as advanced stats: true only when ConfigApi.isFullVersion and the stored
	 * flag are both true.
	 */
	public boolean isEnableAdvancedNotifications() {
		return ConfigApi.isFullVersion() && enableAdvancedNotifications;
	}

	/**
	 * Blank counts as absent, so a key set to spaces returns defaultValue just like a missing key.
	 */
	private String getApplicationProperty(String key, String defaultValue) {
		String value = Util.getConfigurationPropertyFileName(TradingFile.APPLICATION, key);
		return StringUtils.isBlank(value) ? defaultValue : value;
	}

	/**
	 * The value is returned as found, so callers may get null or blank and must parse defensively,
	 * as the NumberUtils and parseBoolean calls do.
	 */
	private String getApplicationProperty(String key) {
		return Util.getConfigurationPropertyFileName(TradingFile.APPLICATION, key);
	}

	/**
	 * A non-blank configured name wins. Otherwise it is "PTBOT" while the active exchange is
	 * Exchanges.EMPTY, or "PT" followed by the exchange, a space and the active market; an
	 * exchange printing as X with market Y gives "PTX Y".
	 */
	public String getSitename() {
		return StringUtils.isNotBlank(sitename) ? sitename : 
			EvmeRoService.getActiveExchange().equals(Exchanges.EMPTY) ? "PTBOT" : "PT" + EvmeRoService.getActiveExchange() + " " + EvmeRoService.getActiveMarket();
	}

	/**
	 * Blank values, null or "", are returned unchanged. If decryption throws
	 * EncryptionOperationNotPossibleException, the license and all three credentials are wiped,
	 * StaticUtil.doLicenseSetup is set, and the APPLICATION rows are saved without a reload before
	 * "" is returned.
	 */
	public String getLicense() {
		if (StringUtil.isBlank(license)) return license;
		try {
			return StaticUtil.decryptWithLicense(license, uniqueVersion);
		} catch (EncryptionOperationNotPossibleException ignore) {
			license = "";
			apiKey = "";
			apiSecret = "";
			passphrase = "";
			StaticUtil.doLicenseSetup = true;
			saveAllAppPropertiesData();
			log.error("Database partially corrupted, resetting license and api keys...");
			return "";
		}
	}

	/**
	 * Decrypts with uniqueVersion on every call. Unlike getLicense, any exception from
	 * decryptWithLicense reaches the caller without clearing anything.
	 */
	public String getApiKey() {
		if (StringUtil.isBlank(apiKey)) return apiKey;
		return StaticUtil.decryptWithLicense(apiKey, uniqueVersion);
	}

	public String getApiSecret() {
		if (StringUtil.isBlank(apiSecret)) return apiSecret;
		return StaticUtil.decryptWithLicense(apiSecret, uniqueVersion);
	}

	public String getPassphrase() {
		if (StringUtil.isBlank(passphrase)) return passphrase;
		return StaticUtil.decryptWithLicense(passphrase, uniqueVersion);
	}

	/**
	 * Encrypts with the current uniqueVersion, so a value set here can be decrypted only while the
	 * key is unchanged. The row is written at the next APPLICATION save.
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = StaticUtil.encryptWithLicense(apiKey, uniqueVersion);
	}

	public void setLicense(String license) {
		this.license = StaticUtil.encryptWithLicense(license, uniqueVersion);
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = StaticUtil.encryptWithLicense(passphrase, uniqueVersion);
	}

	public String getUniqueVersion() {
		return uniqueVersion;
	}

	/**
	 * Replacing the key after credentials were encrypted means later getters decrypt with a
	 * different key than the one used to encrypt.
	 */
	public void setUniqueVersion(String uniqueVersion) {
		this.uniqueVersion = uniqueVersion;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = StaticUtil.encryptWithLicense(apiSecret, uniqueVersion);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                                                                            //
	// Method specific App Properties
	//                                                                                            //
	////////////////////////////////////////////////////////////////////////////////////////////////

	public List<PositionHistoryData> getVolumeStatsArray() {
		// Returns a new list without entries whose history type equals PENDING_HISTORY, ignoring
		// case. Changes to the returned list never reach the field.
		return volumeStatsArray.stream()
				.filter(e -> !e.getHistoryType().equalsIgnoreCase(PositionHistoryType.PENDING_HISTORY.name()))
				.collect(Collectors.toList());
	}

	/**
	 * Shallow copy: map structure changes are private to the caller, but the value lists are the
	 * same objects the field holds.
	 */
	public Map<String, List<Integer>> getSalesDistributionMap() {
		return new TreeMap<>(salesDistributionMap);
	}

	/**
	 * Typed as TreeMap so callers can use navigation methods such as headMap on the copy, ordered
	 * by the Long keys.
	 */
	public TreeMap<Long, TCVHistoryData> getTCVDataMap() {
		return new TreeMap<>(tcvDataMap);
	}

	public TreeMap<Long, StoredHistoryData> getAccountLevDataMap() {
		return new TreeMap<>(accountLevDataMap);
	}

	/**
	 * Returns a sorted copy, while getProfitablePairsDataMap further down returns the field
	 * itself.
	 */
	public Map<String, Set<ProfitablePairsData>> getProfitablePairsDataMapType() {
		return new TreeMap<>(profitablePairsDataMap);
	}

	public Map<String, PnLData> getPnLDataMap() {
		return new TreeMap<>(pnlDataMap);
	}

	/**
	 * Returns the live instance, so changes by the caller alter the field directly and are written
	 * at the next storage save.
	 */
	public Map<String, PnLData> getPnLDataMapReadONly() {
		return pnlDataMap;
	}

	public Map<String, EQData> getEqDataMap() {
		return new TreeMap<>(eqDataMap);
	}

	/**
	 * Returns a HashMap copy; the JsonArray values inside are shared with the field.
	 */
	public Map<String, JsonArray> getStatsDDMap() {
		return new HashMap<>(statsDDMap);
	}

	/**
	 * Empties every statistics collection and the EQ reset map in place, then writes both the
	 * storage batch and the history batch so the cleared state is persisted without a reload.
	 */
	public void clearStatsData() {
		volumeStatsArray.clear();
		salesDistributionMap.clear();
		profitablePairsDataMap.clear();
		pnlDataMap.clear();
		eqDataMap.clear();
		statsDDMap.clear();
		eqResetAverageActivatedMap.clear();
		tcvDataMap.clear();
		accountLevDataMap.clear();
		saveAllStorageData();
		saveAccountHistoryStorageData();
	}

	/**
	 * Empties the price-rise, price-drop, consecutive and consecutive-stop maps in place and then
	 * rewrites every STORAGE row.
	 */
	public void clearSOMData() {
		somConsecutive.clear();
		somConsecutiveStop.clear();
		somPriceDrop.clear();
		somPriceRise.clear();
		saveAllStorageData();
	}

	/**
	 * A forced reset for the pair, as reported by the StrategyReader, returns 1 without looking at
	 * the map. Otherwise the stored value is returned, for example 1700000000 for a pair stamped
	 * then, or 0 for a pair with no entry.
	 */
	public long getEQResetAverageActivatedValue(String currencyPair, StrategyReader strategyReader) {
		if (strategyReader.equalizeStrategyResetAveragePriceForced(currencyPair)) return 1;

		return eqResetAverageActivatedMap.getOrDefault(currencyPair, 0L); // default to "never reset"
	}

	/**
	 * Adds getProfitCurrency over FUNDING_FEE entries for the pair, ignoring case, whose soldDate
	 * lies after fromDate and at or before toDate, where toDate 0 means no upper bound. With
	 * entries at 100 (2.5), 200 (−1.0) and 300 (0.5), from 100 to 250 gives −1.0.
	 */
	public double getFundingData(String currencyPair, long fromDate, long toDate) {
		return getVolumeStatsArray().stream()
				.filter(e -> e.getHistoryType().equalsIgnoreCase(PositionHistoryType.FUNDING_FEE.name()))
				.filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
				.filter(e -> e.getSoldDate() > fromDate && (toDate == 0 || e.getSoldDate() <= toDate))
				.mapToDouble(PositionHistoryData::getProfitCurrency)
				.sum();
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public PermissionsUtil getPermissionsUtil() {
		return permissionsUtil;
	}

	public String getExchange() {
		return exchange;
	}

	public String getAccount() {
		return account;
	}

	public String getToken() {
		return token;
	}

	public String getCurrency() {
		return currency;
	}

	public String getLanguage() {
		return language;
	}

	public int getPort() {
		return port;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public boolean isTelegramSignalNotification() {
		return telegramSignalNotification;
	}

	public boolean isDiscordSignalNotification() {
		return discordSignalNotification;
	}

	public String getSelectedSignalProviders() {
		return selectedSignalProviders;
	}

	public boolean isTestNet() {
		return testNet;
	}

	public ProfitCalculationMethod getProfitCalculationMethod() {
		return profitCalculationMethod;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getExchangeUrl() {
		return exchangeUrl;
	}

	public String getSkin() {
		return skin;
	}

	public int getTradingLogHistory() {
		return tradingLogHistory;
	}

	/**
	 * Returns the live map. The next database load clears and refills this same instance.
	 */
	public Map<String, MessagingBot> getDiscordBots() {
		return discordBots;
	}

	public List<String> getDiscordWebhooks() {
		return discordWebhooks;
	}

	public Map<String, MessagingBot> getTelegramBots() {
		return telegramBots;
	}

	public String getDiscordSignalNotificationChannel() {
		return discordSignalNotificationChannel;
	}

	public boolean isNotificationBell() {
		return notificationBell;
	}

	public double getStartBalance() {
		return startBalance;
	}

	public int getStartTradingDelay() {
		return startTradingDelay;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public PTOrderTypeOrTime getBuyOrderTypeOrTime() {
		return buyOrderTypeOrTime;
	}

	public PTOrderTypeOrTime getSellOrderTypeOrTime() {
		return sellOrderTypeOrTime;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public boolean isTelegramStartupNotification() {
		return telegramStartupNotification;
	}

	public boolean isDiscordStartupNotification() {
		return discordStartupNotification;
	}

	public boolean isTelegramShutdownNotification() {
		return telegramShutdownNotification;
	}

	public boolean isDiscordShutdownNotification() {
		return discordShutdownNotification;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public boolean isGlobalSOM() {
		return globalSOM;
	}

	/**
	 * Returns the live field. A reload from storage replaces it with a new map, so keep this
	 * reference only briefly.
	 */
	public Map<String, SOMTrigger> getSomPriceRise() {
		return somPriceRise;
	}

	public Map<String, SOMTrigger> getSomPriceDrop() {
		return somPriceDrop;
	}

	public Map<String, SOMTrigger> getSomConsecutive() {
		return somConsecutive;
	}

	public Map<String, SOMTrigger> getSomConsecutiveStop() {
		return somConsecutiveStop;
	}

	public Map<String, SOMTrigger> getFormulaSom() {
		return formulaSom;
	}

	public boolean isDisplayButtons() {
		return displayButtons;
	}

	public String getAdvancedConfigMode() {
		return advancedConfigMode;
	}

	public long getLastNewsFeedDate() {
		return lastNewsFeedDate;
	}

	public long getLastNotificationDate() {
		return lastNotificationDate;
	}

	public boolean isMarginTrading() {
		return marginTrading;
	}

	public String getPTFeederLocation() {
		return PTFeederLocation;
	}

	public Integer getTermsVersion() {
		return termsVersion;
	}

	public boolean isAutoOpenBrowser() {
		return autoOpenBrowser;
	}

	public boolean isTimePassedAsHours() {
		return timePassedAsHours;
	}

	public boolean isBoughtDateOnSalesLog() {
		return boughtDateOnSalesLog;
	}

	public long getHoldingtimeStrategyActivated() {
		return holdingtimeStrategyActivated;
	}

	public long getEqStrategyActivated() {
		return eqStrategyActivated;
	}

	/**
	 * Live map. clearStatsData empties it in place, and a storage load with a stored row replaces
	 * it.
	 */
	public Map<String, Long> getEqResetAverageActivatedMap() {
		return eqResetAverageActivatedMap;
	}

	public int getGuiPrecision() {
		return guiPrecision;
	}

	public boolean isGuiShowFiat() {
		return guiShowFiat;
	}

	public boolean isTickerDiagnosticsEnabled() {
		return tickerDiagnosticsEnabled;
	}

	public double getExchangeFee() {
		return exchangeFee;
	}

	public ProcessSpeed getProcessingSpeed() {
		return processingSpeed;
	}

	public String getTableColumnsJson() {
		return tableColumnsJson;
	}

	public String getStatsOrderJson() {
		return statsOrderJson;
	}

	public boolean isAutoConfigEnabled() {
		return autoConfigEnabled;
	}

	public String getAutoConfigStrategyLabel() {
		return autoConfigStrategyLabel;
	}

	public String getAutoConfigStrategy() {
		return autoConfigStrategy;
	}

	public double getAutoConfigThreshold() {
		return autoConfigThreshold;
	}

	public String getAutoConfigBearConfig() {
		return autoConfigBearConfig;
	}

	public boolean isAutoConfigBearConfigStopBeforeSwitch() {
		return autoConfigBearConfigStopBeforeSwitch;
	}

	public String getAutoConfigBullConfig() {
		return autoConfigBullConfig;
	}

	public boolean isAutoConfigBullConfigStopBeforeSwitch() {
		return autoConfigBullConfigStopBeforeSwitch;
	}

	public String getAutoConfigNormalConfig() {
		return autoConfigNormalConfig;
	}

	public boolean isAutoConfigNormalConfigStopBeforeSwitch() {
		return autoConfigNormalConfigStopBeforeSwitch;
	}

	public String getAutoConfigSuperBearConfig() {
		return autoConfigSuperBearConfig;
	}

	public boolean isAutoConfigSuperBearConfigStopBeforeSwitch() {
		return autoConfigSuperBearConfigStopBeforeSwitch;
	}

	public String getAutoConfigSuperBullConfig() {
		return autoConfigSuperBullConfig;
	}

	public boolean isAutoConfigSuperBullConfigStopBeforeSwitch() {
		return autoConfigSuperBullConfigStopBeforeSwitch;
	}

	/**
	 * The field itself, unlike the copying getProfitablePairsDataMapType.
	 */
	public Map<String, Set<ProfitablePairsData>> getProfitablePairsDataMap() {
		return profitablePairsDataMap;
	}

	public boolean isTcvDataImported() {
		return tcvDataImported;
	}

	/**
	 * Live map; additions by callers are saved by the next saveAllStorageData.
	 */
	public Map<String, JsonObject> getLocalConfigsMap() {
		return localConfigsMap;
	}

	public Map<String, Long> getLocalConfigsToSave() {
		return localConfigsToSave;
	}

	public long getLocalConfigsLastRun() {
		return localConfigsLastRun;
	}

	public boolean isGlobalTradingEnabled() {
		return globalTradingEnabled;
	}

	public int getProtectionBalanceError() {
		return protectionBalanceError;
	}

	public int getProtectionServiceUnavailable() {
		return protectionServiceUnavailable;
	}

	public int getVolumeStatsLastProcessedId() {
		return volumeStatsLastProcessedId;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public void setPermissionsUtil(PermissionsUtil permissionsUtil) {
		this.permissionsUtil = permissionsUtil;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Only in-memory. The next load recomputes the flag from keyStore, discarding this value.
	 */
	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public void setTelegramSignalNotification(boolean telegramSignalNotification) {
		this.telegramSignalNotification = telegramSignalNotification;
	}

	public void setDiscordSignalNotification(boolean discordSignalNotification) {
		this.discordSignalNotification = discordSignalNotification;
	}

	public void setDisplayAdvancedStats(boolean displayAdvancedStats) {
		this.displayAdvancedStats = displayAdvancedStats;
	}

	public void setEnableAdvancedNotifications(boolean enableAdvancedNotifications) {
		this.enableAdvancedNotifications = enableAdvancedNotifications;
	}

	public void setSelectedSignalProviders(String selectedSignalProviders) {
		this.selectedSignalProviders = selectedSignalProviders;
	}

	public void setTestNet(boolean testNet) {
		this.testNet = testNet;
	}

	public void setProfitCalculationMethod(ProfitCalculationMethod profitCalculationMethod) {
		this.profitCalculationMethod = profitCalculationMethod;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setSitename(String sitename) {
		this.sitename = sitename;
	}

	public void setExchangeUrl(String exchangeUrl) {
		this.exchangeUrl = exchangeUrl;
	}

	public void setSkin(String skin) {
		this.skin = skin;
	}

	public void setTradingLogHistory(int tradingLogHistory) {
		this.tradingLogHistory = tradingLogHistory;
	}

	/**
	 * Installs the caller's map as the field. The next database load calls clear() on that same
	 * map before refilling it.
	 */
	public void setDiscordBots(Map<String, MessagingBot> discordBots) {
		this.discordBots = discordBots;
	}

	/**
	 * The database loader also clears the installed list in place before re-adding the stored
	 * webhooks.
	 */
	public void setDiscordWebhooks(List<String> discordWebhooks) {
		this.discordWebhooks = discordWebhooks;
	}

	public void setTelegramBots(Map<String, MessagingBot> telegramBots) {
		this.telegramBots = telegramBots;
	}

	public void setDiscordSignalNotificationChannel(String discordSignalNotificationChannel) {
		this.discordSignalNotificationChannel = discordSignalNotificationChannel;
	}

	public void setNotificationBell(boolean notificationBell) {
		this.notificationBell = notificationBell;
	}

	public void setStartBalance(double startBalance) {
		this.startBalance = startBalance;
	}

	public void setStartTradingDelay(int startTradingDelay) {
		this.startTradingDelay = startTradingDelay;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setBuyOrderTypeOrTime(PTOrderTypeOrTime buyOrderTypeOrTime) {
		this.buyOrderTypeOrTime = buyOrderTypeOrTime;
	}

	public void setSellOrderTypeOrTime(PTOrderTypeOrTime sellOrderTypeOrTime) {
		this.sellOrderTypeOrTime = sellOrderTypeOrTime;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setTelegramStartupNotification(boolean telegramStartupNotification) {
		this.telegramStartupNotification = telegramStartupNotification;
	}

	public void setDiscordStartupNotification(boolean discordStartupNotification) {
		this.discordStartupNotification = discordStartupNotification;
	}

	public void setTelegramShutdownNotification(boolean telegramShutdownNotification) {
		this.telegramShutdownNotification = telegramShutdownNotification;
	}

	public void setDiscordShutdownNotification(boolean discordShutdownNotification) {
		this.discordShutdownNotification = discordShutdownNotification;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public void setGlobalSOM(boolean globalSOM) {
		this.globalSOM = globalSOM;
	}

	/**
	 * Each SOM setter installs the given map as the field. It is serialised at the next
	 * saveAllStorageData and replaced by a load only when the matching row exists.
	 */
	public void setSomPriceRise(Map<String, SOMTrigger> somPriceRise) {
		this.somPriceRise = somPriceRise;
	}

	public void setSomPriceDrop(Map<String, SOMTrigger> somPriceDrop) {
		this.somPriceDrop = somPriceDrop;
	}

	public void setSomConsecutive(Map<String, SOMTrigger> somConsecutive) {
		this.somConsecutive = somConsecutive;
	}

	public void setSomConsecutiveStop(Map<String, SOMTrigger> somConsecutiveStop) {
		this.somConsecutiveStop = somConsecutiveStop;
	}

	public void setFormulaSom(Map<String, SOMTrigger> formulaSom) {
		this.formulaSom = formulaSom;
	}

	public void setDisplayButtons(boolean displayButtons) {
		this.displayButtons = displayButtons;
	}

	public void setAdvancedConfigMode(String advancedConfigMode) {
		this.advancedConfigMode = advancedConfigMode;
	}

	public void setLastNewsFeedDate(long lastNewsFeedDate) {
		this.lastNewsFeedDate = lastNewsFeedDate;
	}

	public void setLastNotificationDate(long lastNotificationDate) {
		this.lastNotificationDate = lastNotificationDate;
	}

	public void setMarginTrading(boolean marginTrading) {
		this.marginTrading = marginTrading;
	}

	public void setPTFeederLocation(String PTFeederLocation) {
		this.PTFeederLocation = PTFeederLocation;
	}

	public void setTermsVersion(Integer termsVersion) {
		this.termsVersion = termsVersion;
	}

	public void setAutoOpenBrowser(boolean autoOpenBrowser) {
		this.autoOpenBrowser = autoOpenBrowser;
	}

	public void setTimePassedAsHours(boolean timePassedAsHours) {
		this.timePassedAsHours = timePassedAsHours;
	}

	public void setBoughtDateOnSalesLog(boolean boughtDateOnSalesLog) {
		this.boughtDateOnSalesLog = boughtDateOnSalesLog;
	}

	public void setHoldingtimeStrategyActivated(long holdingtimeStrategyActivated) {
		this.holdingtimeStrategyActivated = holdingtimeStrategyActivated;
	}

	public void setEqStrategyActivated(long eqStrategyActivated) {
		this.eqStrategyActivated = eqStrategyActivated;
	}

	public void setEqResetAverageActivatedMap(Map<String, Long> eqResetAverageActivatedMap) {
		this.eqResetAverageActivatedMap = eqResetAverageActivatedMap;
	}

	public void setGuiPrecision(int guiPrecision) {
		this.guiPrecision = guiPrecision;
	}

	public void setGuiShowFiat(boolean guiShowFiat) {
		this.guiShowFiat = guiShowFiat;
	}

	public void setTickerDiagnosticsEnabled(boolean tickerDiagnosticsEnabled) {
		this.tickerDiagnosticsEnabled = tickerDiagnosticsEnabled;
	}

	public void setExchangeFee(double exchangeFee) {
		this.exchangeFee = exchangeFee;
	}

	public void setProcessingSpeed(ProcessSpeed processingSpeed) {
		this.processingSpeed = processingSpeed;
	}

	public void setTableColumnsJson(String tableColumnsJson) {
		this.tableColumnsJson = tableColumnsJson;
	}

	public void setStatsOrderJson(String statsOrderJson) {
		this.statsOrderJson = statsOrderJson;
	}

	public void setAutoConfigEnabled(boolean autoConfigEnabled) {
		this.autoConfigEnabled = autoConfigEnabled;
	}

	public void setAutoConfigStrategyLabel(String autoConfigStrategyLabel) {
		this.autoConfigStrategyLabel = autoConfigStrategyLabel;
	}

	public void setAutoConfigStrategy(String autoConfigStrategy) {
		this.autoConfigStrategy = autoConfigStrategy;
	}

	public void setAutoConfigThreshold(double autoConfigThreshold) {
		this.autoConfigThreshold = autoConfigThreshold;
	}

	public void setAutoConfigBearConfig(String autoConfigBearConfig) {
		this.autoConfigBearConfig = autoConfigBearConfig;
	}

	public void setAutoConfigBearConfigStopBeforeSwitch(boolean autoConfigBearConfigStopBeforeSwitch) {
		this.autoConfigBearConfigStopBeforeSwitch = autoConfigBearConfigStopBeforeSwitch;
	}

	public void setAutoConfigBullConfig(String autoConfigBullConfig) {
		this.autoConfigBullConfig = autoConfigBullConfig;
	}

	public void setAutoConfigBullConfigStopBeforeSwitch(boolean autoConfigBullConfigStopBeforeSwitch) {
		this.autoConfigBullConfigStopBeforeSwitch = autoConfigBullConfigStopBeforeSwitch;
	}

	public void setAutoConfigNormalConfig(String autoConfigNormalConfig) {
		this.autoConfigNormalConfig = autoConfigNormalConfig;
	}

	public void setAutoConfigNormalConfigStopBeforeSwitch(boolean autoConfigNormalConfigStopBeforeSwitch) {
		this.autoConfigNormalConfigStopBeforeSwitch = autoConfigNormalConfigStopBeforeSwitch;
	}

	public void setAutoConfigSuperBearConfig(String autoConfigSuperBearConfig) {
		this.autoConfigSuperBearConfig = autoConfigSuperBearConfig;
	}

	public void setAutoConfigSuperBearConfigStopBeforeSwitch(boolean autoConfigSuperBearConfigStopBeforeSwitch) {
		this.autoConfigSuperBearConfigStopBeforeSwitch = autoConfigSuperBearConfigStopBeforeSwitch;
	}

	public void setAutoConfigSuperBullConfig(String autoConfigSuperBullConfig) {
		this.autoConfigSuperBullConfig = autoConfigSuperBullConfig;
	}

	public void setAutoConfigSuperBullConfigStopBeforeSwitch(boolean autoConfigSuperBullConfigStopBeforeSwitch) {
		this.autoConfigSuperBullConfigStopBeforeSwitch = autoConfigSuperBullConfigStopBeforeSwitch;
	}

	/**
	 * getVolumeStatsArray still filters the installed list, and clearStatsData clears it in place.
	 */
	public void setVolumeStatsArray(List<PositionHistoryData> volumeStatsArray) {
		this.volumeStatsArray = volumeStatsArray;
	}

	public void setSalesDistributionMap(Map<String, List<Integer>> salesDistributionMap) {
		this.salesDistributionMap = salesDistributionMap;
	}

	public void setProfitablePairsDataMap(Map<String, Set<ProfitablePairsData>> profitablePairsDataMap) {
		this.profitablePairsDataMap = profitablePairsDataMap;
	}

	public void setPnlDataMap(Map<String, PnLData> pnlDataMap) {
		this.pnlDataMap = pnlDataMap;
	}

	public void setEqDataMap(Map<String, EQData> eqDataMap) {
		this.eqDataMap = eqDataMap;
	}

	public void setStatsDDMap(Map<String, JsonArray> statsDDMap) {
		this.statsDDMap = statsDDMap;
	}

	/**
	 * Persisted only through saveAccountHistoryStorageData, and getTCVDataMap returns a sorted
	 * copy of whatever map is installed here.
	 */
	public void setTcvDataMap(Map<Long, TCVHistoryData> tcvDataMap) {
		this.tcvDataMap = tcvDataMap;
	}

	public void setAccountLevDataMap(Map<Long, StoredHistoryData> accountLevDataMap) {
		this.accountLevDataMap = accountLevDataMap;
	}

	public void setTcvDataImported(boolean tcvDataImported) {
		this.tcvDataImported = tcvDataImported;
	}

	public void setLocalConfigsMap(Map<String, JsonObject> localConfigsMap) {
		this.localConfigsMap = localConfigsMap;
	}

	public void setLocalConfigsToSave(Map<String, Long> localConfigsToSave) {
		this.localConfigsToSave = localConfigsToSave;
	}

	public void setLocalConfigsLastRun(long localConfigsLastRun) {
		this.localConfigsLastRun = localConfigsLastRun;
	}

	public void setGlobalTradingEnabled(boolean globalTradingEnabled) {
		this.globalTradingEnabled = globalTradingEnabled;
	}

	public void setProtectionBalanceError(int protectionBalanceError) {
		this.protectionBalanceError = protectionBalanceError;
	}

	public void setProtectionServiceUnavailable(int protectionServiceUnavailable) {
		this.protectionServiceUnavailable = protectionServiceUnavailable;
	}

	public void setVolumeStatsLastProcessedId(int volumeStatsLastProcessedId) {
		this.volumeStatsLastProcessedId = volumeStatsLastProcessedId;
	}
}
