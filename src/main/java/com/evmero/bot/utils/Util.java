/*
 * Holds the trading bot's shared helpers. These cover start-up database migration, config lookups
 * with pair, group and default fallbacks, splitting and building currency-pair symbols, and
 * rounding prices and order quantities. They also total the value and cost of held positions and
 * write backups, logs and zip files under the data folder. Pair parsing depends on
 * StaticUtil.separator and the EvmeRoService market maps, and it keeps results in three static
 * caches. Entries worked out under an earlier separator or market list stay until
 * clearCurrencyMaps runs. Config reads go through getConfigurationPropertyFileName, which uses
 * ConfigApi's cached properties and removes hot-config keys once they are read.
 */
package com.evmero.bot.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.evmero.bot.Application;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.PendingPositionEntity;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.models.AverageCalculator;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.models.WaitUntilData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.DatabaseMigrationService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.utils.GsonHolder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A Spring bean, so the repository, migration and property services can be injected. Most helpers
 * are static and keep their state in static fields or in StaticUtil, so they work without the
 * bean.
 */
@Component
public class Util {

    private static final Logger log = LogManager.getLogger(Util.class);

    /**
     * Cache from pair symbol to its base currency, filled by getBaseCurrency and emptied by
     * clearCurrencyMaps.
     */
    private static final HashMap<String, String> baseCurrencyMap = new HashMap<>();
    /**
     * Cache from pair symbol to its traded currency. Both getCurrency and getSignalCurrency read
     * and write it, so a value stored by one is returned by the other.
     */
    private static final HashMap<String, String> quoteCurrencyMap = new HashMap<>();

    /**
     * Cache for createCurrencyPair. Native-symbol entries use base and currency joined by a NUL
     * character as the key; other entries use the two strings simply joined.
     */
    private static final HashMap<String, String> createCurrencyMap = new HashMap<>();

    /**
     * Twelve significant digits with half-up rounding; used when fee percentages are divided by
     * 100 in the value totals.
     */
    private static final MathContext mc = new MathContext(12, RoundingMode.HALF_UP);

    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

    /**
     * Gives names with no spaces, which suit file names; backupDatabase uses it as the time stamp
     * in zip names.
     */
    private static final DateTimeFormatter dateFormatterNoSpace = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmm");

    private static final DateTimeFormatter dateFormatterNoSpaceSeconds = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmmss");

    /**
     * The only prefixes convertFromTimeOfDay accepts. "ALL" means any day; the others map to 1
     * (Monday) through 7 (Sunday).
     */
    private static final String[] timeOfDayArr = {"ALL", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DatabaseMigrationService databaseMigrationService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Reads the Implementation-Version entry of the application package and falls back to "0.0.0"
     * when the package has none.
     */
    public static String getVersion() {
        String version = Application.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "0.0.0";
        }

        return version;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Brings the stored general data up to the current schema at start-up. It then records the new
     * migration and app versions, removes orphaned calculated rows, saves, and resets the hot
     * config.
     */
    public void setup() {
        try {
            GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

            // A missing record means a fresh database, so a new record is built and run through
            // every migration step. A stored migration version below 51 stops the process, because
            // the steps here start from a later schema.
            if (generalDataEntity == null) {
                generalDataEntity = new GeneralDataEntity();
                generalDataEntity.setId("EvmeRoData");
                generalDataEntity.setSelectedConfig("not-found");
            } else if (generalDataEntity.getMigrationVersion() < 51) {
                log.error("Please upgrade to latest version of 2.4 before upgrading to 2.5");
                System.exit(1);
            }

            // MIGRATION SCRIPTS
            databaseMigrationService.migrateVersion56(repositoryService, generalDataEntity, 56);
            // Each step receives the version number it belongs to and is handed the same
            // generalDataEntity. The steps run in ascending order, and the stamp below is written
            // only after all of them.
            databaseMigrationService.migrateVersion72(repositoryService, generalDataEntity, 72);
            databaseMigrationService.migrateVersion78(repositoryService, generalDataEntity, 78);
            databaseMigrationService.migrateVersion79(repositoryService, generalDataEntity, 79);
            databaseMigrationService.migrateVersion80(repositoryService, generalDataEntity, 80);
            databaseMigrationService.migrateVersion81(repositoryService, generalDataEntity, 81);
            databaseMigrationService.migrateVersion94(appPropertiesUtil, generalDataEntity, 94);
            databaseMigrationService.migrateVersion97(repositoryService, generalDataEntity, 97);
            // DATABASE FIXES
            databaseMigrationService.rebuildIndex(generalDataEntity, 88);
            // The index and TCV rebuilds come after the schema migrations and also take a version
            // number, like the migration steps.
            databaseMigrationService.rebuildTcvData(generalDataEntity, 93);

            // Stamped only after every step above has run. If any step throws, the catch block
            // runs and nothing is saved.
            generalDataEntity.setMigrationVersion(StaticUtil.MIGRATION_VERSION);
            generalDataEntity.setLastVersion(getVersion());

            // Remove orphaned data
            repositoryService.deleteAllCorruptedCalculated();

            // Saved last, so the new migration version and last app version are stored together
            // with the migrated state.
            repositoryService.saveGeneralData(generalDataEntity);

            // Clears the hot-config file when trading is not blocked.
            if (!EvmeRoService.isTradingBlocked()) {
                ApiUtil.setHotConfig("");
            }
        } catch (Exception e) {
            // Errors whose message mentions a constraint or "Batch update returned" end setup
            // quietly, without saving. Any other error is logged with its stack trace and the
            // process exits with status 0.
            if (e.getMessage() != null && (e.getMessage().contains("constraint") || e.getMessage().contains("Batch update returned"))) {
                return;
            }

            log.error(ExceptionUtils.getStackTrace(e));
            log.error(e.getMessage());
            System.exit(0);
        }

    }

    /**
     * Reads data/unaccounted/<name> as JSON and turns it into clazz with the shared Gson instance.
     * It tries the relative path first, then the absolute form. It returns null when the file is
     * missing or on any error, and logs the paths it looked at only when logDir is set.
     */
    public static ILogBuyPosition readBackupBuyPosition(String name, Class<?> clazz, boolean logDir) {
        try {
            String path = "data" + "/unaccounted/" + name;
            File file = new File(path);
            boolean fileExists = file.exists();
            if (!fileExists) {
                fileExists = file.getAbsoluteFile().exists();
                file = file.getAbsoluteFile();
            }
            JsonObject object;
            if (fileExists) {
                object = readJsonObjectFromFile(file);
                return GsonHolder.gson().fromJson(object.toString(), (Type) clazz);
            }
            if (logDir) {
                log.info("backup should be here {} -- {} -- {}", path, file.getPath(), file.getAbsolutePath());
            }
        } catch (Exception e) {
            log.info("Could not read backup file {}", name);
        }
        return null;
    }

    /**
     * Works like readBackupBuyPosition but returns OrderResultData, and the failure log line also
     * carries the exception message.
     */
    public static OrderResultData readBackupData(String name, Class<?> clazz, boolean logDir) {
        try {
            String path = "data" + "/unaccounted/" + name;
            File file = new File(path);
            boolean fileExists = file.exists();
            if (!fileExists) {
                fileExists = file.getAbsoluteFile().exists();
                file = file.getAbsoluteFile();
            }
            JsonObject object;
            if (fileExists) {
                object = readJsonObjectFromFile(file);
                return GsonHolder.gson().fromJson(object.toString(), (Type) clazz);
            }
            if (logDir) {
                log.info("backup should be here {} -- {} -- {}", path, file.getPath(), file.getAbsolutePath());
            }
        } catch (Exception e) {
            log.info("Could not read backup file {} -- {}", name, e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup as the other backup readers, but always maps to PositionEntity and logs failures
     * at error level.
     */
    public static PositionEntity readBackupSellPosition(String name, boolean logDir) {
        try {
            String path = "data" + "/unaccounted/" + name;
            File file = new File(path);
            boolean fileExists = file.exists();
            if (!fileExists) {
                fileExists = file.getAbsoluteFile().exists();
                file = file.getAbsoluteFile();
            }
            JsonObject object;
            if (fileExists) {
                object = readJsonObjectFromFile(file);
                return GsonHolder.gson().fromJson(object.toString(), PositionEntity.class);
            }
            if (logDir) {
                log.info("backup should be here {} -- {} -- {}", path, file.getPath(), file.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error("Could not read backup file {}", name);
        }
        return null;
    }

    /**
     * Rounds to nine decimals through a double. For example, 0.1234567891234 × 1e9 rounds to
     * 123456789, then divides back to 0.123456789.
     */
    public static Double roundCurrency(double price) {
        return Math.round(price * 1000000000d) / 1000000000d;
    }

    public static BigDecimal roundCurrency(BigDecimal price) {
        // Twelve decimal places by default, rounding half up.
        return roundCurrency(price, 12);
    }

    public static BigDecimal roundCurrency(BigDecimal price, int precision) {
        return price.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Snaps an amount to the nearest multiple of stepSize and scales it to 8 decimals, so the
     * result may be above the input. For example, 1.27 with step 0.1 gives round(12.7)=13, then
     * 13×0.1 = 1.30000000. A zero step truncates to a whole number, because stepSize.intValue() is
     * then 0.
     */
    public static BigDecimal roundQuantityBuy(BigDecimal amount, BigDecimal stepSize) {
        if (stepSize.doubleValue() == 0) {
            return amount.setScale(stepSize.intValue(), RoundingMode.DOWN);
        } else {
            return BigDecimal.valueOf(Math.round(amount.doubleValue() / stepSize.doubleValue())).multiply(stepSize).setScale(8, RoundingMode.HALF_DOWN);
        }
    }

    /**
     * Like roundQuantityBuy, but it never returns more than the amount. For example, 1.27 with
     * step 0.1 first rounds to 1.3, which is above 1.27, so one step is taken off, giving
     * 1.20000000. A zero step truncates to a whole number.
     */
    public static BigDecimal roundQuantitySell(BigDecimal amount, BigDecimal stepSize) {
        if (stepSize.doubleValue() == 0) {
            return amount.setScale(stepSize.intValue(), RoundingMode.DOWN);
        } else {
            BigDecimal rounded = BigDecimal.valueOf(Math.round(amount.doubleValue() / stepSize.doubleValue())).multiply(stepSize);
            if (rounded.doubleValue() > amount.doubleValue()) {
                rounded = rounded.subtract(stepSize);
            }

            return rounded.setScale(8, RoundingMode.HALF_UP);
        }
    }

    /**
     * With exchange info, the exchange's size is the step and rounding to the nearest step is
     * used. Without it, the amount is scaled half-up to amountPrecision when that is positive or
     * the active exchange is one of the listed ones. For example, 2.567 at precision 2 becomes
     * 2.57. Otherwise the amount is returned unchanged.
     */
    public static BigDecimal roundQuantityPartialSell(BigDecimal amount, ExchangeInfo exchangeInfo, int amountPrecision) {
        if (exchangeInfo != null) {
            return roundQuantityBuy(amount, exchangeInfo.getSize());
        } else {
            // For the listed exchanges the scaling happens even with precision 0, which rounds the
            // amount to a whole number.
            if (amountPrecision > 0 || EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.HUOBIUS)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)
            ) {
                amount = amount.setScale(amountPrecision, RoundingMode.HALF_UP);
            }
            return amount;
        }
    }

    public static Double roundCurrencyMaxcost(double price) {
        return Math.round(price * 1000000000d) / 1000000000d;
    }

    /**
     * Two decimals. For example, 12.345 × 100 = 1234.5 rounds to 1235, giving 12.35.
     */
    public static Double roundPercentage(double price) {
        return Math.round(price * 100d) / 100d;
    }

    public static DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }

    public static DateTimeFormatter getDateFormatterNoSpaceSeconds() {
        return dateFormatterNoSpaceSeconds;
    }

    public static String getStrategyProperty(TradingFile tradingFile, String key) {
        return getConfigurationPropertyFileName(tradingFile, key);
    }

    /**
     * The default is used only when the key is absent (null). An empty string found in the file is
     * returned as is.
     */
    public static String getStrategyProperty(TradingFile tradingFile, String key, String defaultvalue) {
        String value = getConfigurationPropertyFileName(tradingFile, key);
        return value == null ? defaultvalue : value;
    }

    public static boolean getStrategyPropertyBoolean(TradingFile tradingFile, String key) {
        // Boolean.parseBoolean gives false for a missing key and for any text other than "true"
        // (any case).
        return Boolean.parseBoolean(getConfigurationPropertyFileName(tradingFile, key));
    }

    public static int getStrategyPropertyInteger(TradingFile tradingFile, String key) {
        // NumberUtils.toInt gives 0 for a missing or unparseable value.
        return NumberUtils.toInt(getConfigurationPropertyFileName(tradingFile, key));
    }

    public static int getStrategyPropertyInteger(TradingFile tradingFile, String key, String defaultValue) {
        String value = getConfigurationPropertyFileName(tradingFile, key);
        // The default is used only for a blank value. A present but unparseable value such as
        // "abc" gives 0, not the default.
        return StringUtils.isNotBlank(value) ? NumberUtils.toInt(value) : NumberUtils.toInt(defaultValue);
    }

    public static double getStrategyPropertyDouble(TradingFile tradingFile, String key) {
        return NumberUtils.toDouble(getConfigurationPropertyFileName(tradingFile, key));
    }

    public static double getStrategyPropertyDouble(TradingFile tradingFile, String key, String defaultValue) {
        String value = getConfigurationPropertyFileName(tradingFile, key);
        // Same rule as the integer version: a blank value uses the default, and unparseable text
        // gives 0.0.
        return StringUtils.isNotBlank(value) ? NumberUtils.toDouble(value) : NumberUtils.toDouble(defaultValue);
    }

    /**
     * Finds the properties for tradingFile in ConfigApi's cache and loads and caches them when
     * they are missing. HOTCONFIG gets an empty set instead, so it is never loaded from file here.
     * Hot-config keys are removed as they are read, so each value is returned once and later reads
     * of that key give null.
     */
    static String getConfigurationPropertyFileName(TradingFile tradingFile, String key) {

        CaseLessProperties prop = ConfigApi.getCachedProperties().get(tradingFile);
        if (prop == null && tradingFile.equals(TradingFile.HOTCONFIG)) {
            prop = new CaseLessProperties();
            ConfigApi.getCachedProperties().put(tradingFile, prop);
        }
        // Any file other than HOTCONFIG that is not cached yet is loaded through ApiUtil and
        // cached. A null result means the key lookup gives null.
        if (prop == null) {
            prop = ApiUtil.loadAndCacheProperties(tradingFile, false);
        }

        if (prop == null) {
            return null;
        }

        // Check for hotconfig value
        if (tradingFile.equals(TradingFile.HOTCONFIG)) {
            String val = prop.getProperty(key);
            // Removing the key makes a hot-config entry a one-shot override, consumed by the first
            // caller that asks for it.
            prop.remove(key);
            return val;
        }

        return prop.getProperty(key);
    }

    /**
     * Copies each entry of the JSON object into a case-insensitive properties map, using each
     * value's getAsString, so values are expected to be JSON primitives. A null input gives null.
     */
    public static CaseLessProperties getJavaObject(JsonObject element) {
        if (element != null && element.isJsonObject()) {
            CaseLessProperties map = new CaseLessProperties();
            element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), entry.getValue().getAsString()));

            return map;
        } else {
            return null;
        }
    }

    /**
     * Looks for the file on the classpath under a leading "/" first, and then as a file relative
     * to the working directory. It throws FileNotFoundException when neither exists.
     */
    public static InputStream getPropertiesInputStream(String fileName) throws FileNotFoundException {
        InputStream inputStream = Util.class.getResourceAsStream("/" + fileName);
        return inputStream != null ? inputStream : new FileInputStream(new File(fileName));
    }

    /**
     * A null pair gives "". Otherwise the base comes from the signal markets map, with "" when the
     * pair is not listed.
     */
    public static String getSignalBaseCurrency(String currencyPair) {

        if (currencyPair == null) {
            return "";
        }

        return EvmeRoService.getSignalAvailableMarkets().getOrDefault(currencyPair, "");
    }

    /**
     * The lookahead "(?!.*?regex)" only matches an occurrence that has no later one, and (?s) lets
     * the dot cross newlines. So only the last occurrence is replaced. For example,
     * replaceLast("BTCUSDTBTC", "BTC", "") gives "BTCUSDT". regex is used as a pattern, not as
     * literal text.
     */
    public static String replaceLast(String text, String regex, String replacement) {
        return text.replaceFirst("(?s)" + regex + "(?!.*?" + regex + ")", replacement);
    }

    /**
     * Works out the traded currency of a signal pair by removing the last occurrence of its signal
     * market. For example, "ETHBTC" with market "BTC" gives "ETH". A cached value that differs
     * from the pair is returned at once, and an empty signal market map gives "".
     */
    public static String getSignalCurrency(String currencyPair) {
        String result = quoteCurrencyMap.getOrDefault(currencyPair, currencyPair);
        if (!result.equals(currencyPair)) {
            return result;
        }

        if (EvmeRoService.getSignalAvailableMarkets().size() == 0) {
            return "";
        }

        String market = EvmeRoService.getSignalAvailableMarkets().getOrDefault(currencyPair, "");

        // On this exchange the symbol carries "USD" after the market, so the suffix is removed as
        // well.
        if (EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
            market = market + "USD";
        }

        // Replace last instance with nothing
        result = Util.replaceLast(currencyPair, market, "");

        // The result is stored even when the market was not found and the pair came back
        // unchanged. A value equal to the pair counts as a cache miss, so it is worked out again
        // next time.
        quoteCurrencyMap.put(currencyPair, result);

        return result;
    }

    /**
     * Gives the base currency of a pair. A null pair or blank separator gives "". Native-symbol
     * exchanges read it from the available markets map. Otherwise the pair is split at the
     * separator character, and the %b position in the template picks the part.
     */
    public static String getBaseCurrency(String currencyPair) {

        if (currencyPair == null || StringUtils.isBlank(StaticUtil.separator)) {
            return "";
        }


        if (EvmeRoService.usesNativePairSymbols()) {
            return EvmeRoService.getAvailableMarkets().getOrDefault(currencyPair, "");
        }

        // Already have value in map
        String result = baseCurrencyMap.getOrDefault(currencyPair, currencyPair);
        // getOrDefault returns the pair itself on a miss, so a result equal to the pair means
        // nothing useful was cached.
        if (!result.equals(currencyPair)) {
            return result;
        }

        try {
            // For example, with "%c/%b" the pair "ETH/BTC" splits into ["ETH", "BTC"], and index 1
            // gives the base "BTC". If the pair lacks the separator, the index is out of range.
            // That is swallowed by the empty catch, and the pair is returned uncached.
            switch (StaticUtil.separator) {
                case "%c/%b":
                    result = currencyPair.split("/")[1];
                    break;
                case "%b/%c":
                    result = currencyPair.split("/")[0];
                    break;
                case "%c_%b":
                    result = currencyPair.split("_")[1];
                    break;
                case "%b_%c":
                    result = currencyPair.split("_")[0];
                    break;
                case "%c-%b":
                    result = currencyPair.split("-")[1];
                    break;
                case "%b-%c":
                    result = currencyPair.split("-")[0];
                    break;
                default:
                    // Templates with no separator character fall back to the markets map, or to
                    // the pair itself, and are not cached here.
                    return EvmeRoService.getAvailableMarkets().getOrDefault(currencyPair, currencyPair);
            }

            baseCurrencyMap.put(currencyPair, result);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * The mirror of getBaseCurrency: it returns the %c part of the pair. For example, "%b-%c" with
     * "BTC-ETH" gives "ETH". A blank separator or empty pair gives "". Native-symbol exchanges ask
     * EvmeRoService instead.
     */
    public static String getCurrency(String currencyPair) {
        if (StringUtils.isBlank(StaticUtil.separator) || StringUtils.equalsIgnoreCase(currencyPair, "")) {
            return "";
        }


        if (EvmeRoService.usesNativePairSymbols()) {
            return EvmeRoService.getNativeCurrency(currencyPair);
        }

        // Already have value in map
        String result = quoteCurrencyMap.getOrDefault(currencyPair, currencyPair);
        // Shares quoteCurrencyMap with getSignalCurrency, so a value cached by either is reused
        // here.
        if (!result.equals(currencyPair)) {
            return result;
        }

        try {
            switch (StaticUtil.separator) {
                case "%c/%b":
                    result = currencyPair.split("/")[0];
                    break;
                case "%b/%c":
                    result = currencyPair.split("/")[1];
                    break;
                case "%c_%b":
                    result = currencyPair.split("_")[0];
                    break;
                case "%b_%c":
                    result = currencyPair.split("_")[1];
                    break;
                case "%c-%b":
                    result = currencyPair.split("-")[0];
                    break;
                case "%b-%c":
                    result = currencyPair.split("-")[1];
                    break;
                // A template that is just the currency means the pair symbol already is the
                // currency.
                case "%c":
                    result = currencyPair;
                    break;
                // Separator-free templates need the market from the available markets map. When
                // that map is empty, the pair is returned unchanged and uncached.
                default:
                    if (EvmeRoService.getAvailableMarkets().size() == 0) {
                        return currencyPair;
                    }
                    String market = EvmeRoService.getAvailableMarkets().getOrDefault(currencyPair, "");
                    switch (StaticUtil.separator) {
                        // Removes the market only at the end of the symbol. For example, "ETHBTC"
                        // with market "BTC" gives "ETH". The market text is used as a regex.
                        case "%c%b":
                            result = currencyPair.replaceAll(market + "$", "");
                            break;
                        // Removes the first occurrence of the market. For example, "BTCETH" with
                        // market "BTC" gives "ETH".
                        case "%b%c":
                            result = currencyPair.replaceFirst(market, "");
                            break;
                        // For symbols such as "<base>USD_<currency>", removing the market followed
                        // by "USD_" leaves the currency. Any other separator-free template leaves
                        // result equal to the pair.
                        case "%bUSD_%c":
                            result = currencyPair.replaceFirst(market + "USD_", "");
                            break;
                    }
                    break;
            }

            quoteCurrencyMap.put(currencyPair, result);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Empties all three pair caches. Call it when the separator or market lists change, because
     * cached entries are not checked again.
     */
    public static void clearCurrencyMaps() {
        baseCurrencyMap.clear();
        quoteCurrencyMap.clear();
        createCurrencyMap.clear();
    }

    /**
     * Builds a pair symbol from base and currency. A null input gives "". Results are cached per
     * base and currency, with a NUL-joined key for native symbols and plain joining otherwise.
     */
    public static String createCurrencyPair(String baseCurrency, String currency) {
        if (baseCurrency == null || currency == null) {
            return "";
        }

        if (EvmeRoService.usesNativePairSymbols()) {
            String cacheKey = baseCurrency + '\0' + currency;
            if (createCurrencyMap.containsKey(cacheKey)) {
                return createCurrencyMap.get(cacheKey);
            }

            String resolvedCurrencyPair = EvmeRoService.resolveCurrencyPair(currency, baseCurrency);
            // Only non-blank native results are cached, so a pair that cannot be resolved is asked
            // for again on the next call.
            if (StringUtils.isNotBlank(resolvedCurrencyPair)) {
                createCurrencyMap.put(cacheKey, resolvedCurrencyPair);
            }
            return resolvedCurrencyPair;
        }

        if (createCurrencyMap.containsKey(baseCurrency + currency)) {
            return createCurrencyMap.get(baseCurrency + currency);
        }

        String createdCurrencyPair = "";
        // On this exchange, a currency that already contains "_" is used as the full symbol.
        if (EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES) && currency.contains("_")) {
            createdCurrencyPair = currency;
        } else if (StringUtils.isNotBlank(baseCurrency) && EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
            if (StringUtils.containsIgnoreCase(currency, "_")) {
                createdCurrencyPair = currency;
            } else {
                createdCurrencyPair = currency + "_" + baseCurrency;
            }
        } else if (EvmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES) && !EvmeRoService.isContractsExchange()) {
            // Here the roles are swapped: %b gets the currency and %c gets the base.
            createdCurrencyPair = StringUtils.replace(StaticUtil.separator, "%b", currency).replace("%c", baseCurrency);
        } else {

            // Fills the separator template. For example, "%c_%b" with base "BTC" and currency
            // "ETH" gives "ETH_BTC". %b is matched case-insensitively and %c exactly.
            createdCurrencyPair = StringUtils.replaceIgnoreCase(StaticUtil.separator, "%b", baseCurrency).replace("%c", currency);
        }

        // The key is the plain join of the two strings, so "AB"+"C" and "A"+"BC" share an entry.
        createCurrencyMap.put(baseCurrency + currency, createdCurrencyPair);
        return createdCurrencyPair;
    }

    public static void backupDatabase(String dbName, String backupFolder, int totalBackups) {
        backupDatabase(dbName, dbName, backupFolder, totalBackups);
    }

    /**
     * Zips data/<dbName>.db, plus its -shm and -wal files when they exist, into
     * data/<backupFolder>. The zip name is zipName (or the file name when zipName is blank) with a
     * time stamp. Nothing is written when the database file is missing, the folder cannot be made,
     * or the newest backup is under five minutes old. Errors go to the debug log only.
     */
    public static void backupDatabase(String dbName, String zipName, String backupFolder, int totalBackups) {


        try {
            LocalDateTime dateTime = getDateTime();

            File file = new File("data/" + dbName + ".db");

            if (file.exists()) {

                File backupDir = new File("data/" + backupFolder);
                if (!backupDir.exists() && !backupDir.mkdirs()) {
                    return;
                }
                // A null listing, for example when the path is not a readable directory, skips the
                // whole backup.
                File[] listFiles = backupDir.listFiles();
                if (listFiles != null) {

                    List<File> files = Arrays.asList(listFiles);
                    // Oldest first by modification time, so the last element is the newest backup
                    // and the first ones are the ones to prune.
                    files.sort(Comparator.comparing(File::lastModified));

                    // Stop it backing up again if it has done recently
                    if (files.size() > 0) {
                        FileTime fileTime = Files.getLastModifiedTime(Paths.get(files.get(files.size() - 1).toURI()));
                        // File times are turned into UTC local time so they can be compared with
                        // getDateTime, which is also UTC.
                        LocalDateTime fileDate = LocalDateTime.ofInstant(fileTime.toInstant(), ZoneId.of("UTC"));
                        // Only allow backups every 5 mins
                        LocalDateTime fiveMinutesAgo = Util.getDateTime().minusMinutes(5);

                        if (fileDate.isAfter(fiveMinutesAgo)) {
                            return;
                        }
                    }

                    // Prunes before writing, so the folder keeps totalBackups files plus the new
                    // one. For example, with totalBackups 5 and 7 files, the 2 oldest are deleted
                    // and the new zip makes 6. A failed delete is only logged.
                    if (files.size() > totalBackups) {
                        List<File> subItems = files.subList(0, files.size() - totalBackups);

                        for (File subItem : subItems) {

                            if (!subItem.delete()) {
                                log.debug("Error deleting old backup file");
                            }
                        }
                    }

                    int attempts = 0;
                    // Up to four attempts with 500 ms between them. A failure on the fourth
                    // attempt (attempts > 3) is logged and the backup is given up.
                    while (true) {
                        try {
                            attempts++;
                            String zipFileName = StringUtils.isNotBlank(zipName) ? zipName : file.getName();
                            createBackupZipFile(file.toPath().toString(), backupDir.toPath().toString() + "/" + zipFileName,
                                    dateTime.format(dateFormatterNoSpace));
                            break;
                        } catch (Exception e) {
                            if (attempts > 3) {
                                log.error("Error creating zip file: " + e);
                                break;
                            }
                            Thread.sleep(500);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.debugLog(log, "Error backing up {}", e);
        }

    }

    /**
     * Writes an archive named after backupFileName with any ".db" removed, then "-", the date and
     * ".zip". Entries are the database file and its side files that exist, each under its bare
     * file name. It returns the zip path.
     */
    private static String createBackupZipFile(String fileName, String backupFileName, String date) throws IOException {
        String zipFileName = backupFileName.replace(".db", "") + "-" + date + ".zip";

        // The -shm and -wal files are added next to the main file, each only if it exists.
        String[] srcFiles = new String[]{fileName, fileName + "-shm", fileName + "-wal"};

        byte[] buffer = new byte[1024];

        try (FileOutputStream fos = new FileOutputStream(zipFileName);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             ZipOutputStream zos = new ZipOutputStream(bos)
        ) {
            for (String srcFileName : srcFiles) {
                File srcFile = new File(srcFileName);

                if (srcFile.exists()) {
                    FileInputStream fis = new FileInputStream(srcFile);
                    zos.putNextEntry(new ZipEntry(srcFile.getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                    fis.close();
                }
            }
        }

        return zipFileName;
    }

    /**
     * Writes each map entry as a zip entry named by its key, with the byte array as content, and
     * returns the zip name. An existing file at zipFileName is replaced.
     */
    public static String createZipFile(String zipFileName, Map<String, byte[]> srcFiles) throws Exception {

        byte[] buffer = new byte[1024];
        // The folder (e.g. data/backup) may not exist yet on a new install.
        new File(zipFileName).getAbsoluteFile().getParentFile().mkdirs();

        // The buffered copy loop streams each byte array into the entry in 1 KB chunks.
        try (
                FileOutputStream fos = new FileOutputStream(zipFileName);
                ZipOutputStream zos = new ZipOutputStream(fos)
        ) {
            for (String fileName : srcFiles.keySet()) {

                InputStream fis = new ByteArrayInputStream(srcFiles.get(fileName));
                zos.putNextEntry(new ZipEntry(fileName));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                fis.close();
            }

        }

        return zipFileName;
    }

    public String encrypt(String input) throws NoSuchAlgorithmException {
        return simpleEncrypt(input);
    }

    /**
     * Returns the MD5 digest of the input plus a fixed salt as 32 lowercase hex digits. Blank
     * input (including null) comes back unchanged and is not hashed. The platform default charset
     * turns the text into bytes, so the result can depend on the JVM's charset.
     */
    private static String simpleEncrypt(String input) throws NoSuchAlgorithmException {
        String result = input;
        String salt = "SALT_PLACEHOLDER";
        if (StringUtils.isNotBlank(input)) {
            input = input + salt;

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes(Charset.defaultCharset()));

            // Signum 1 keeps the digest positive, so toString(16) has no minus sign.
            BigInteger hash = new BigInteger(1, md.digest());
            StringBuilder resultBuilder = new StringBuilder(hash.toString(16));

            // BigInteger drops leading zeros. For example, a digest starting with a zero byte
            // gives 30 hex digits, and two "0"s are put back in front.
            while (resultBuilder.length() < 32) {
                resultBuilder.insert(0, "0");
            }
            result = resultBuilder.toString();
        }

        return result;
    }

    /**
     * Sums the stored TCV current value of every dust position without recomputing it.
     */
    public double getTotalDustCurrentValue() {
        return repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DUST).stream().mapToDouble(PositionEntity::getCurrentValueTCV).sum();
    }

    /**
     * Current value of pairs and watch-mode positions, net of fees. Each position's value comes
     * from calculateCostPrice at its current price, with leverage only when forTcv is set. The
     * configured fee percent is then taken off. For example, a value of 200 with fee 0.1 gives a
     * fraction of 0.001, so 200 − 0.2 = 199.8.
     */
    public double getTotalPairsAndWatchmodeCurrentValue(boolean forTcv) {
        Set<PositionEntity> gainMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
        Set<PositionEntity> watchModeMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.WATCH_MODE);

        // The two sets are merged so each position is counted once. The watch-mode entries are
        // added into the set returned for PAIRS.
        gainMonitoringDataList.addAll(watchModeMonitoringDataList);
        return gainMonitoringDataList.stream().mapToDouble(e -> {
            double value = EvmeRoService.calculateCostPrice(e.getCurrencyPair(), BigDecimal.valueOf(e.getTotalAmount()),
                    BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.valueOf(e.getCurrentPrice()), forTcv ? e.getLeverage() : BigDecimal.ZERO, e.getConversionFactor()).doubleValue();
            // The fee is read again for every position, as a percent divided by 100 at twelve
            // significant digits.
            BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
            double feeValue = value * fee.doubleValue();
            return value - feeValue;
        }).sum();
    }

    /**
     * Same net-of-fee sum as the combined method, but over pairs positions only.
     */
    public double getTotalPairsCurrentValue(boolean forTcv) {
        Set<PositionEntity> gainMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
        return gainMonitoringDataList.stream().mapToDouble(e -> {
            double value = EvmeRoService.calculateCostPrice(e.getCurrencyPair(), BigDecimal.valueOf(e.getTotalAmount()),
                    BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.valueOf(e.getCurrentPrice()), forTcv ? e.getLeverage() : BigDecimal.ZERO, e.getConversionFactor()).doubleValue();
            BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
            double feeValue = value * fee.doubleValue();
            return value - feeValue;
        }).sum();
    }

    /**
     * Same net-of-fee sum, over watch-mode positions only.
     */
    public double getTotalWatchmodeCurrentValue(boolean forTcv) {
        Set<PositionEntity> watchModeMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.WATCH_MODE);
        return watchModeMonitoringDataList.stream().mapToDouble(e -> {
            double value = EvmeRoService.calculateCostPrice(e.getCurrencyPair(), BigDecimal.valueOf(e.getTotalAmount()),
                    BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.valueOf(e.getCurrentPrice()), forTcv ? e.getLeverage() : BigDecimal.ZERO, e.getConversionFactor()).doubleValue();
            BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
            double feeValue = value * fee.doubleValue();
            return value - feeValue;
        }).sum();
    }

    /**
     * Like the pairs total, but the fee is also multiplied by the leverage when that is positive.
     * For example, value 200, fee 0.1% and leverage 5 give a fee of 0.2 × 5 = 1.0, so 199.0 is
     * added.
     */
    public double getTotalDCACurrentValue(boolean forTcv) {
        return repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA).stream().mapToDouble(e -> {
            BigDecimal leverage = forTcv ? e.getLeverage() : BigDecimal.ZERO;
            double value = EvmeRoService.calculateCostPrice(e.getCurrencyPair(), BigDecimal.valueOf(e.getTotalAmount()),
                    BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.valueOf(e.getCurrentPrice()), leverage, e.getConversionFactor()).doubleValue();
            BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
            double feeValue = value * fee.doubleValue();
            if(leverage.doubleValue() > 0){
                feeValue = feeValue * leverage.doubleValue();
            }
            return value - feeValue;
        }).sum();
    }

    /**
     * Pending sells count at their current value and pending buys at their total cost. The side is
     * decided by whether the first sell strategy name contains "BUY". Positions with no strategies
     * are left out of both sums.
     */
    public double getTotalPendingCurrentValue() {
        double pendingSellAmount =  repositoryService.getAllPendingPositions().stream()
                .filter(e -> e.getSellStrategies().size() > 0 && !e.getSellStrategies().get(0).getName().contains("BUY"))
                .mapToDouble(PendingPositionEntity::getCurrentValue).sum();

        double pendingBuyAmount =  repositoryService.getAllPendingPositions().stream()
                .filter(e -> e.getSellStrategies().size() > 0 && e.getSellStrategies().get(0).getName().contains("BUY"))
                .mapToDouble(PendingPositionEntity::getTotalCost).sum();

        return pendingBuyAmount + pendingSellAmount;
    }

    public double getTotalCurrentValueExBalance() {
        return getTotalCurrentValueExBalance(false);
    }

    /**
     * A non-zero StaticUtil.totalCurrentValueEx overrides everything. With anyBlocked, the last
     * cached total is returned without any queries. Otherwise pairs, watch mode and DCA (all with
     * leverage), pending and dust are summed and cached. Before the first computation the cache
     * holds whatever StaticUtil starts with.
     */
    public double getTotalCurrentValueExBalance(boolean anyBlocked) {

        if (StaticUtil.totalCurrentValueEx != 0) {
            return StaticUtil.totalCurrentValueEx;
        }

        if(anyBlocked) {
            return StaticUtil.totalCurrentValueCache;
        }

        StaticUtil.totalCurrentValueCache = getTotalPairsAndWatchmodeCurrentValue(true) + getTotalDCACurrentValue(true) +
                getTotalPendingCurrentValue() + getTotalDustCurrentValue();

        return StaticUtil.totalCurrentValueCache;
    }

    /**
     * Cost of pairs and watch-mode positions. It uses the same calculateCostPrice call as the
     * value totals, but passes zero for both the current-price and leverage arguments and takes no
     * fee off.
     */
    public double getTotalPairsAndWatchmodeCost() {
        Set<PositionEntity> gainMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);
        Set<PositionEntity> watchModeMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.WATCH_MODE);

        // Merges the two sets first, so a position in both is counted once.
        gainMonitoringDataList.addAll(watchModeMonitoringDataList);

        return gainMonitoringDataList.stream()
                .mapToDouble(e -> EvmeRoService.calculateCostPrice(e.getCurrencyPair(),
                        BigDecimal.valueOf(e.getTotalAmount()), BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, e.getConversionFactor()).doubleValue())
                .sum();
    }

    public double getTotalPairsCost() {
        Set<PositionEntity> gainMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS);

        return gainMonitoringDataList.stream()
                .mapToDouble(e -> EvmeRoService.calculateCostPrice(e.getCurrencyPair(),
                        BigDecimal.valueOf(e.getTotalAmount()), BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, e.getConversionFactor()).doubleValue())
                .sum();
    }

    public double getTotalWatchmodeCost() {
        Set<PositionEntity> watchModeMonitoringDataList = repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.WATCH_MODE);

        return watchModeMonitoringDataList.stream()
                .mapToDouble(e -> EvmeRoService.calculateCostPrice(e.getCurrencyPair(),
                        BigDecimal.valueOf(e.getTotalAmount()), BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, e.getConversionFactor()).doubleValue())
                .sum();
    }

    /**
     * Dust is taken from its stored total cost instead of being recomputed from amount and price.
     */
    public double getTotalDustCost() {
        return repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DUST).stream()
                .mapToDouble(PositionEntity::getTotalCost).sum();
    }

    public double getTotalDCACost() {
        return repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA).stream()
                .mapToDouble(e -> EvmeRoService.calculateCostPrice(e.getCurrencyPair(),
                        BigDecimal.valueOf(e.getTotalAmount()), BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, e.getConversionFactor()).doubleValue()).sum();
    }

    /**
     * Every pending position counts at its total cost, whether it is a buy or a sell.
     */
    public double getTotalPendingCost() {
        return repositoryService.getAllPendingPositions().stream().mapToDouble(PendingPositionEntity::getTotalCost).sum();
    }

    /**
     * Adds up the cost totals of the four groups. Dust uses its stored cost and the others are
     * recomputed.
     */
    public double getTotalCost() {
        return getTotalPairsAndWatchmodeCost() + getTotalDCACost() + getTotalPendingCost() + getTotalDustCost();
    }

    public void restartApplication() {
    }

    /**
     * DCA settings live under keys with a "DCA_" prefix. For example, key "MAX" in the DCA file is
     * read as "DCA_MAX".
     */
    public static String getGlobalValue(TradingFile strategy, String configValue) {
        String dcaFix = "";
        if (strategy.equals(TradingFile.DCA)) {
            dcaFix += "DCA_";
        }

        return getStrategyProperty(strategy, dcaFix + configValue);
    }

    /**
     * Looks up a per-pair setting. First "<currency>_[DCA_]<key>", then each group that lists the
     * currency. Groups are tried in ascending group number, because getGroups adds them in a
     * 1..100 loop into insertion-ordered sets, and the first group with a value wins. It returns
     * null when nothing matches.
     */
    public static String getPairValue(TradingFile strategy, String currencyPair, String configValue) {
        String dcaFix = "";
        if (strategy.equals(TradingFile.DCA)) {
            dcaFix += "DCA_";
        }

        // The key prefix uses the traded currency, not the full pair. For example, "ETH_BTC" under
        // "%c_%b" gives "ETH_".
        String currency = getCurrency(currencyPair);

        String value = getStrategyProperty(strategy, currency + "_" + dcaFix + configValue);

        if (value == null) {
            // Only asked for when the pair has no value of its own, so a pair setting overrides
            // any group setting.
            Set<String> currencyGroups = getGroups(strategy, dcaFix, currency);

            if (currencyGroups != null && currencyGroups.size() > 0) {
                for (String group : currencyGroups) {
                    String groupValue = getStrategyProperty(strategy, group + "_" + dcaFix + configValue);
                    if (groupValue != null) {
                        value = groupValue;
                        break;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Reads "DEFAULT_[DCA_]<key>" without any pair or group lookup.
     */
    public static String getDefaultValue(TradingFile strategy, String configValue) {
        String dcaFix = "";
        if (strategy.equals(TradingFile.DCA)) {
            dcaFix += "DCA_";
        }

        return getStrategyProperty(strategy, "DEFAULT_" + dcaFix + configValue);
    }

    /**
     * Pair value, then group value (both through getPairValue), and finally the "DEFAULT_" key.
     */
    public static String getPairOrAllValue(TradingFile strategy, String currencyPair, String configValue) {

        String dcaFix = "";
        if (strategy.equals(TradingFile.DCA)) {
            dcaFix += "DCA_";
        }

        String pairValue = getPairValue(strategy, currencyPair, configValue);
        if (pairValue != null) {
            return pairValue;
        }

        return getStrategyProperty(strategy, "DEFAULT_" + dcaFix + configValue);
    }

    /**
     * Returns just the first line of the file, or null when it is missing or unreadable. An empty
     * existing file also gives null, because readLine returns null there.
     */
    public static String loadFile(String name) {
        File file = new File(name);
        if (file.exists()) {
            try (
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))
            ) {
                return reader.readLine();
            } catch (IOException ignore) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Overwrites the file with data in the default charset. IO errors are logged and not thrown.
     */
    public static void saveFile(String name, String data) {
        File file = new File(name);
        try (
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))
        ) {
            writer.write(data);
            writer.flush();
        } catch (IOException e) {
            log.error("Error saving offline Data {}", e);
        }
    }

    /**
     * Writes a snapshot of every cached config file, except the application properties, to
     * data/ordersettings/<orderid>. Each file gets a banner line, then "key = value" lines with
     * double quotes removed. For keys starting with "comment-" only the value is written. Lines
     * end in CRLF.
     */
    public static void logSettings(String orderid) {
        // A copy of the map is made so removing the application entry does not touch ConfigApi's
        // cache.
        Map<TradingFile, CaseLessProperties> settings = new HashMap<>(ConfigApi.getCachedProperties());
        settings.remove(TradingFile.APPLICATION);
        File dir = new File("data/ordersettings");

        if (!dir.exists() && !dir.mkdirs()) {
            return ;
        }

        File file = new File("data/ordersettings" + "/" + orderid);

        try (
                BufferedWriter writer = new BufferedWriter((new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset())))
        ) {

            for (TradingFile tradingFile : settings.keySet()) {

                writer.write(String.format(Locale.US,"============================%s============================", tradingFile) + "\r\n");


                CaseLessProperties properties = settings.get(tradingFile);
                properties.forEach((key, value) -> {
                    // Comment keys hold whole lines of text, so their key name is left out of the
                    // output.
                    String data = key.toString().startsWith("comment-") ? value.toString().replace("\"", "") : key + " = " + value.toString().replace("\"", "");
                    try {
                        writer.write(data + "\r\n");
                    } catch (IOException ioe) {
                        // dont care
                    }


                });
            }

            writer.flush();

        } catch (IOException e) {
            log.error("Error saving buysettings {}", e.getMessage());
        }
    }

    public static boolean logUnaccounted(String name, String data) {
        return logUnaccounted(name, data, false);
    }

    /**
     * Writes data to data/unaccounted/<name>. Without overwrite, an existing file whose first line
     * can be read is kept, and false is returned. It returns false when the folder cannot be made.
     * Otherwise it returns true, including when the write itself fails with an IOException, which
     * is only logged.
     */
    public static boolean logUnaccounted(String name, String data, boolean overwrite) {

        if (!overwrite) {
            // This check goes through loadFile, so an empty existing file reads as null and is
            // overwritten.
            String currentFile = loadFile("data" + "/unaccounted/" + name);
            if (currentFile != null) {
                return false;
            }
        }


        File dir = new File("data/unaccounted");

        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }

        File file = new File("data/unaccounted" + "/" + name);

        try (
                BufferedWriter writer = new BufferedWriter((new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset())))
        ) {
            writer.write(data);
            writer.flush();

        } catch (IOException e) {
            log.error("Error saving log unaccounted {}", e.getMessage());
        }
        return true;
    }

    /**
     * Reads the whole file, adding "\n" after every line, so the result gains a trailing newline.
     * A missing file gives null. A read error is logged and returns the lines read so far.
     */
    public static String readUnaccounted(String name) {

        File file = new File("data/unaccounted" + "/" + name);
        if (!file.exists()) {
            return null;
        } else {
            StringBuilder data = new StringBuilder();

            try (
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))
            ) {
                String s;
                while ((s = reader.readLine()) != null) {
                    data.append(s).append("\n");
                }

            } catch (Exception ignore) {
                log.error("Error reading {}", name);
            }

            return data.toString();
        }
    }

    /**
     * Keeps a config-safe token. It first drops characters outside printable ASCII (space to
     * tilde), then trims, then turns every remaining character other than letters, digits, ".",
     * "-", "+" and "=" into "_". For example, "a b!" becomes "a_b_". A null input becomes the text
     * "null".
     */
    public static String cleanValue(String value) {
        String cleanValue = RegExUtils.removeAll(String.valueOf(value), "[^ -~]");
        cleanValue = StringUtils.trim(cleanValue);
        cleanValue = cleanValue.replaceAll("[^a-zA-Z0-9\\.\\-+=]", "_");
        return cleanValue;
    }

    /**
     * Same as cleanValue, but "/" is also kept, as key and secret strings may contain it.
     */
    public static String cleanValueApiKeySecret(String value) {
        String cleanValue = RegExUtils.removeAll(String.valueOf(value), "[^ -~]");
        cleanValue = StringUtils.trim(cleanValue);
        cleanValue = cleanValue.replaceAll("[^a-zA-Z0-9\\.\\-+=/]", "_");
        return cleanValue;
    }

    /**
     * Keeps whitespace and turns "+" and "=" into "_". Trimming happens after the replacement, so
     * surrounding spaces are still removed.
     */
    public static String cleanValueDEX(String value) {
        String cleanValue = RegExUtils.removeAll(String.valueOf(value), "[^ -~]");
        cleanValue = cleanValue.replaceAll("[^a-zA-Z0-9\\.\\-\\s]", "_");
        cleanValue = StringUtils.trim(cleanValue);
        return cleanValue;
    }

    /**
     * Same as cleanValue, except that "=" is also turned into "_".
     */
    public static String cleanValueConfig(String value) {
        String cleanValue = RegExUtils.removeAll(String.valueOf(value), "[^ -~]");
        cleanValue = StringUtils.trim(cleanValue);
        cleanValue = cleanValue.replaceAll("[^a-zA-Z0-9\\.\\-+]", "_");
        return cleanValue;
    }

    /**
     * Returns the configured zone's current UTC offset in seconds. For example, an offset of
     * +02:00 gives 7200. A blank setting gives 0, and so does an invalid zone id, which also
     * writes a throttled log message.
     */
    public int getTimeZoneOffset() {
        int offset = 0;
        String timezoneString = appPropertiesUtil.getTimezone();
        try {
            if (StringUtils.isNotBlank(timezoneString)) {
                ZoneId zone = ZoneId.of(timezoneString);
                offset = ZonedDateTime.now(zone).getOffset().getTotalSeconds();
            }
        } catch (Exception e) {
            String message = String.format(Locale.US, "server.timezone (%s) input is incorrect. ", timezoneString);
            LogUtil.cachedLog("timezone" + e.getMessage(), message, 5, log);
        }

        return offset;
    }

    /**
     * Prefixes the context path and strips trailing slashes. For example, "/app" + "/" gives
     * "/app".
     */
    public String redirectUrl(String path) {
        return StringUtils.stripEnd(appPropertiesUtil.getContextPath() + path, "/");
    }

    public String redirectUrl(HttpServletRequest request, String path) {
        try {
            // A lone "/" is kept. Other paths lose trailing slashes before being joined to the
            // base URL. On any exception the adjusted path is returned on its own.
            path = "/".equals(path) ? path : StringUtils.stripEnd(path, "/");
            String url = getBaseUrl(request) + path;
            // Remove end if // at end
            return url.endsWith("//") ? replaceLast(path, "//", "/") : url;
        } catch (Exception e) {
            return path;
        }
    }

    public String getBaseUrl(HttpServletRequest request) throws MalformedURLException {
        HttpRequest httpRequest = new ServletServerHttpRequest(request);
        UriComponents uriComponents = UriComponentsBuilder.fromHttpRequest(httpRequest).build();
        String scheme = uriComponents.getScheme();
        URL requestURL = new URL(request.getRequestURL().toString());
        String port = requestURL.getPort() == -1 ? "" : ":" + requestURL.getPort();

        return scheme + "://" + requestURL.getHost() + port + request.getContextPath();

    }

    /**
     * Current wall-clock time in UTC. Backup ages and epoch-second helpers use it, so they agree
     * with each other.
     */
    public static LocalDateTime getDateTime() {
        return LocalDateTime.now(ZoneId.of("UTC"));
    }

    /**
     * Reads the UTC local time back as seconds since the epoch.
     */
    public static Long getDateTimeSeconds() {
        return getDateTime().toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Treats date as epoch seconds in UTC and returns the same instant shown at zoneOffset, so
     * only the wall-clock fields change.
     */
    public static OffsetDateTime getDateWithOffset(ZoneOffset zoneOffset, long date) {
        LocalDateTime currentTimeOffset = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC);
        return currentTimeOffset.atOffset(ZoneOffset.UTC).withOffsetSameInstant(zoneOffset);
    }

    /**
     * Parses the whole file as one JSON object with the shared Gson instance, reading it in the
     * platform default charset. The reader is closed by try-with-resources.
     */
    public static JsonObject readJsonObjectFromFile(File file) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
            return GsonHolder.gson().fromJson(reader, JsonObject.class);
        }
    }

    public static JsonArray readJsonArrayFromFile(File file) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
            return GsonHolder.gson().fromJson(reader, JsonArray.class);
        }
    }

    /**
     * Turns "DAYhh:mm:ss" into an integer that can be compared with convertToTimeOfDayInt. For
     * example, "MON12:30:00" becomes "MON123000", then "1123000", which is 1123000. "ALL12:30:00"
     * becomes 123000. The input must be non-null and at least three characters long.
     */
    public static int convertFromTimeOfDay(String timeOfDay) {
        String error = null;
        if (timeOfDay.length() != 11) {
            error = "Your time of day is incorrect. Value: " + timeOfDay;
        }
        // When both checks fail, this weekday message replaces the length message.
        if (!ArrayUtils.contains(timeOfDayArr, timeOfDay.substring(0, 3))) {
            error = "Your time of day does not contain a valid weekday. Value: " + timeOfDay;
        }

        // An invalid value gives 0. The notification is added only when the cached log accepts the
        // message, which limits repeats.
        if (StringUtils.isNotBlank(error)) {
            if (LogUtil.cachedLog("INVALITIMEOFDAY", error, 1, log)) {
                EvmeRoService.addNotification(error);
            }
            return 0;
        }

        // Colons are removed first, so only the weekday prefix has to be swapped for its digit.
        String formatted = timeOfDay.replace(":", "");
        switch (timeOfDay.substring(0, 3)) {
            case "ALL":
                formatted = formatted.replace("ALL", "");
                break;
            case "MON":
                formatted = formatted.replace("MON", "1");
                break;
            case "TUE":
                formatted = formatted.replace("TUE", "2");
                break;
            case "WED":
                formatted = formatted.replace("WED", "3");
                break;
            case "THU":
                formatted = formatted.replace("THU", "4");
                break;
            case "FRI":
                formatted = formatted.replace("FRI", "5");
                break;
            case "SAT":
                formatted = formatted.replace("SAT", "6");
                break;
            case "SUN":
                formatted = formatted.replace("SUN", "7");
                break;
        }

        return NumberUtils.toInt(formatted);
    }

    /**
     * Builds [day]HHmmss as an integer, with Monday = 1. For example, a Wednesday at 09:05:07
     * gives "3090507", which is 3090507, or 90507 when the day is excluded. This matches the
     * format of convertFromTimeOfDay.
     */
    public static int convertToTimeOfDayInt(OffsetDateTime offsetDateTime, boolean excludeDayOfWeek) {
        String formatted = "";
        if (!excludeDayOfWeek) {
            formatted = String.valueOf(offsetDateTime.getDayOfWeek().getValue());
        }
        formatted = formatted +
                getTimeFormattedNumber(offsetDateTime.getHour()) +
                getTimeFormattedNumber(offsetDateTime.getMinute()) +
                getTimeFormattedNumber(offsetDateTime.getSecond());

        return NumberUtils.toInt(formatted);
    }

    /**
     * Pads to two digits, so 5 becomes "05" and each time field keeps a fixed width.
     */
    private static String getTimeFormattedNumber(int number) {
        if (number < 10) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Returns the group names that list a currency, reading "[DCA_]groupN_pairs" for N from 1 to
     * 100. The map is built once from the tradingFile and dcaFix of the call that builds it, and
     * reused until StaticUtil.readGroupsAgain is set. A currency in no group gives null.
     */
    public static Set<String> getGroups(TradingFile tradingFile, String dcaFix, String currency) {

        if (StaticUtil.groupsMap.isEmpty() || StaticUtil.readGroupsAgain) {

            Map<String, Set<String>> tempMap = new ConcurrentHashMap<>();

            // The placeholder entry keeps the map non-empty even when no group is defined, so the
            // isEmpty check does not rebuild it on every call.
            tempMap.put("STOPTRYING", Collections.emptySet());

            for (int i = 1; i <= 100; i++) {
                String groupName = "group" + i;
                String groupValue = getStrategyProperty(tradingFile, dcaFix + groupName + "_pairs");
                if (groupValue != null) {

                    String[] pairs = groupValue.split(",");

                    for (String pair : pairs) {
                        // Map keys are stored trimmed and upper-cased. For example, " eth " in a
                        // group list is stored as "ETH".
                        pair = pair.trim().toUpperCase(Locale.ROOT);
                        Set<String> currencyGroups = tempMap.getOrDefault(pair, new CopyOnWriteArraySet<>());
                        currencyGroups.add(groupName);
                        tempMap.put(pair, currencyGroups);
                    }
                }
            }

            // The fresh map replaces the old one in one assignment, so readers see either the old
            // map or the full new one.
            StaticUtil.groupsMap = tempMap;
            StaticUtil.readGroupsAgain = false;
        }

        return StaticUtil.groupsMap.get(currency);
    }

    /**
     * Removes every entry whose key starts with the pair, so "BTC" also removes keys that begin
     * with "BTCUSDT". The map's key set must allow removal while it is being iterated.
     */
    public static void removeValueFromWautUntilMap(String currencyPair, Map<String, WaitUntilData> waitUntilMap) {
        for (String key : waitUntilMap.keySet()) {
            if (key.startsWith(currencyPair)) {
                waitUntilMap.remove(key);
            }
        }
    }

}
