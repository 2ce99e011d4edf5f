/*
 * Holds process-wide mutable state as public static fields: setup flags, account and market
 * values, volume statistics, caches of order results and strategy values, and compiled regex
 * patterns. It also provides the helpers that work on that state. setFormulaData gathers a pair's
 * strategy values, position history, PnL, funding fee and equalizer (EQ) figures into a
 * FormulaDataHolder stored in formulaDataHolderMap, and cleanFormulaData later evicts holders that
 * stopped being refreshed. The static initializer runs once at class load, after the field
 * initializers above it. It builds the time zone list, the per-letter patterns that formatFormula
 * needs, the strategy label codes and the error fragment list. The remaining helpers cover host
 * identity hashing, license-keyed encryption, port and path checks, and JSON response bodies.
 */
package com.evmero.bot.utils;

import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyCalculations;
import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.ReversalPositionEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.entities.stats.StatsDDEntity;
import com.evmero.bot.interfaces.ILogBuyPosition;
import com.evmero.bot.interfaces.ILogSellPosition;
import com.evmero.bot.models.AvgCalcExpectedData;
import com.evmero.bot.models.DBCallCounterData;
import com.evmero.bot.models.FormattedFormulas;
import com.evmero.bot.models.FormulaDataHolder;
import com.evmero.bot.models.GlobalDataHolder;
import com.evmero.bot.models.GlobalStrategyValue;
import com.evmero.bot.models.OrderResultData;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.models.PriceLostObject;
import com.evmero.bot.models.TrendData;
import com.evmero.bot.models.VolumeStats;
import com.evmero.bot.models.configs.VolumeFilter;
import com.evmero.bot.models.stats.PnLData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Every mutable field is public and static, so any class can read or replace it at any time; only
 * the concurrent collections chosen for some of them give per-operation thread safety.
 */
public class StaticUtil {
    private static final Logger log = LogManager.getLogger(StaticUtil.class);

    public static final int MIGRATION_VERSION = 97;
    public static final int TERMS_VERSION = 1;

    // GlobalConstants //////////////////////////////////////////////
    public static String guiVersion = "";
    public static int port = 0;
    public static boolean forcePort = false;
    public static boolean serveraddressForceOff = false;
    public static String accountId = "";
    public static String contextPath = "/";
    public static Exchanges exchange = Exchanges.EMPTY;
    public static String activeMarket = "";
    public static String separator = "";
    public static String defaultFiatCurrency = "";
    public static double fiatExchangeRate = 1;
    /**
     * These four flags are the ones isInitialSetup checks; doSystemChange, invalidAccount and
     * invalidApiCredentials are not part of that test.
     */
    public static boolean doLicenseSetup = false;
    public static boolean doApiKeySetup = false;
    public static boolean doExchangeSetup = false;
    public static boolean doConfigSetup = false;
    public static boolean doSystemChange = false;
    public static boolean invalidAccount = false;
    public static boolean invalidApiCredentials = false;
    public static LicenseInfo licenseInfo;
    public static Map<String, String> timeZones = new LinkedHashMap<>();
    public static TrendData currentTrendData;
    public static double totalCurrentValueEx;
    public static double totalCurrentValueCache;
    public static double balanceCache;
    public static BigDecimal accountLeverage = BigDecimal.ZERO;
    public static String accountMarket = "";
    public static Map<String, PriceLostObject> priceLostQueue = new ConcurrentHashMap<>();
    public static Map<String, Integer> eqResetData = new ConcurrentHashMap<>();
    public static boolean globalLiquidation = false;
    public static VolumeStats volumeStatsTotal = new VolumeStats();
    public static VolumeStats volumeStatsToday = new VolumeStats();
    public static VolumeStats volumeStatsYesterday = new VolumeStats();
    public static VolumeStats volumeStatsWeek = new VolumeStats();
    public static VolumeStats volumeStatsThisMonth = new VolumeStats();
    public static VolumeStats volumeStatsLastMonth = new VolumeStats();
    public static VolumeStats buyVolumeStatsTotal = new VolumeStats();
    public static VolumeStats buyVolumeStatsToday = new VolumeStats();
    public static VolumeStats buyVolumeStatsYesterday = new VolumeStats();
    public static VolumeStats buyVolumeStatsWeek = new VolumeStats();
    public static VolumeStats buyVolumeStatsMonth = new VolumeStats();
    public static VolumeStats fundingVolumeStatsTotal = new VolumeStats();
    public static VolumeStats fundingVolumeStatsToday = new VolumeStats();
    public static VolumeStats fundingVolumeStatsYesterday = new VolumeStats();
    public static VolumeStats fundingVolumeStatsWeek = new VolumeStats();
    public static VolumeStats fundingVolumeStatsThisMonth = new VolumeStats();
    public static VolumeStats fundingVolumeStatsLastMonth = new VolumeStats();
    /**
     * Starts with an empty code stamped one day before class load, so a comparison of its time
     * against the current time sees it as at least a day old until a real code is set.
     */
    public static Pair<String, LocalDateTime> supportAccessCode = new ImmutablePair<>("", Util.getDateTime().minusDays(1L));
    public static Map<String, Integer> pairPrecision = new HashMap<>();
    public static Map<String, OrderResultData> orderResultDataMap = new ConcurrentHashMap<>();
    public static Map<String, OrderResultData> pendingOrderResultDataMap = new ConcurrentHashMap<>();
    public static Map<String, AvgCalcExpectedData> avgCalcExpectedBalance = new ConcurrentHashMap<>();
    public static Map<String, AvgCalcExpectedData> avgCalcExpectedOrder = new ConcurrentHashMap<>();
    public static boolean pendingComplete = false;
    public static LocalDateTime idleTimer;
    public static Map<Integer, StatsASEntity> statsASEntitiesMap = new HashMap<>();
    public static Map<String, StatsDDEntity> statsDDEntitiesMap = new ConcurrentHashMap<>();
    public static String managerToken;
    public static String portalToken;
    public static Map<String, Map<String, GlobalStrategyValue>> globalStrategyValues = new ConcurrentHashMap<>();
    public static Map<String, Map<String, String>> formulaStrategyValues = new ConcurrentHashMap<>();
    public static Map<String, Map<String, String>> variableValues = new ConcurrentHashMap<>();
    public static List<String> ssoTokenList = new CopyOnWriteArrayList<>();
    /**
     * Filled by the static initializer with one compiled pattern per strategy letter, paired with
     * doublePatternMap under the same key; formatFormula returns early for a letter with no entry
     * here.
     */
    public static Map<String, Pattern> singlePatternMap = new ConcurrentHashMap<>();
    public static Map<String, Pattern> doublePatternMap = new ConcurrentHashMap<>();
    /**
     * Keyed by currency pair + TradingFile name + type concatenated with no separator;
     * setFormulaData writes entries and cleanFormulaData removes those whose lastUpdated stamp has
     * gone stale.
     */
    public static Map<String, FormulaDataHolder> formulaDataHolderMap = new ConcurrentHashMap<>();
    public static GlobalDataHolder globalDataHolder = new GlobalDataHolder();
    public static Map<String, StrategyDataEntity> dynamicValuesDataMap = new ConcurrentHashMap<>();

    public static Set<Integer> recordsToDelete = new CopyOnWriteArraySet<>();
    public static long totalPasses = 0L;
    public static long totalPositionPasses = 0L;

    public static Map<String, Long> totalPositionPassesMap = new ConcurrentHashMap<>();
    public static boolean readGroupsAgain = false;
    public static Map<String, Set<String>> groupsMap = new ConcurrentHashMap<>();
    /**
     * Final, but a plain HashMap filled only in the static initializer: ten fixed labels plus SO1
     * to SO100 TAKEPROFIT/STOPLOSS pairs, 210 entries in all.
     */
    public static final Map<String, String> allowedStrategies = new HashMap<>();
    public static boolean rebuildIndex = false;
    public static boolean rebuildTCVData = false;
    public static boolean rebuildAccountLevData = false;
    public static boolean tradingDisabledDueToBalance = false;
    public static long lastTradingDisabledDueToBalance = 0L;
    public static long lastTradingDisabledDueToApi = 0L;
    public static long lastTradingDisabledDueToConfigChange = 0L;
    public static Map<String, BracketHolder> bracketsMap = new ConcurrentHashMap<>();
    public static List<String> knownErrors = new ArrayList<>();

    public static Map<String, List<Long>> liquidationMap = new ConcurrentHashMap<>();

    public static int failedAttempts = 0;
    public static LocalDateTime timeout = Util.getDateTime();
    ////////////////////////////////////////////////////////////

    // GlobalVariables /////////////////////////////////////////
    public static final DecimalFormat decimalFormatter = sharedDecimalFormat();
    /**
     * Per-minute call buckets kept by registerCall, capped at 500 entries by dropping the oldest;
     * a copy-on-write list copies its array on every add and remove.
     */
    public static final List<DBCallCounterData> dbCallsCounter = new CopyOnWriteArrayList<>();


    ////////////////////////////////////////////////////////////

    /**
     * A "0.################" formatter with US symbols, for an instance that several threads share: DecimalFormat
     * is not thread-safe, so its number formatting is synchronized.
     */
    public static DecimalFormat sharedDecimalFormat() {
        // The "0" before the point keeps one leading digit and the sixteen '#' places drop
        // trailing zeros, so 0.5 formats as "0.5", 2.0 as "2" and 1234.5 as "1234.5" with no
        // grouping; US symbols keep '.' as the decimal separator whatever the default locale.
        return new DecimalFormat("0.################", DecimalFormatSymbols.getInstance(Locale.US)) {
            @Override
            public synchronized StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
                return super.format(number, result, fieldPosition);
            }

            @Override
            public synchronized StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
                return super.format(number, result, fieldPosition);
            }
        };
    }

    static {
        // This block runs after the field initializers above it, which is why timeZones, the
        // pattern maps, allowedStrategies and knownErrors already exist here. The sorted ids go
        // into a LinkedHashMap, so timeZones iterates alphabetically by id.
        List<String> availableZoneIds = ZoneId.getAvailableZoneIds().stream().sorted().collect(Collectors.toList());
        for (String id : availableZoneIds) {
            timeZones.put(TimeZone.getTimeZone(id).getID(), displayTimeZone(TimeZone.getTimeZone(id)));
        }
        //Create and Add patterns to PatternMap
        for (String s : EvmeRoService.strategyLetters) {
            // Each character becomes a two-member class of its lower-case form and itself, so "AB"
            // yields "[aA][bB]" and the pattern matches the letter in either case; a digit yields
            // a class like "[11]".
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                String str = String.valueOf(s.charAt(i)).toLowerCase(Locale.ROOT);
                pattern.append("[").append(str).append(s.charAt(i)).append("]");
            }
            // The maps start empty, so these guards only matter when strategyLetters holds the
            // same entry twice; the first compiled pattern is kept.
            if (!StaticUtil.singlePatternMap.containsKey(s)) {
                // Matches the letter as a whole token: it must not be preceded by a letter, digit,
                // '!', '-' or '_' and not followed by a letter, digit, '-' or '_'. Because '!' is
                // excluded before it, a negated "!A" is left for the double pattern, and because
                // '-' is excluded, class names such as "text-gr" in inserted spans are not matched
                // again.
                StaticUtil.singlePatternMap.put(s, Pattern.compile(String.format(Locale.US,"(?<![a-zA-Z!0-9-_])(%s)(?![a-zA-Z0-9-_])", pattern)));
            }
            if (!StaticUtil.doublePatternMap.containsKey(s)) {
                // Matches "!" plus the letter, captured together as group 1. The inner lookbehind
                // needs some preceding character that is not a letter, digit, '-' or '_', such as
                // a space or '('. The outer one also rejects a second '!', so "!!A" does not
                // match.
                StaticUtil.doublePatternMap.put(s, Pattern.compile(String.format(Locale.US,"(?<![a-zA-Z!0-9-_])((?<=[^a-zA-Z0-9-_])(!%s))(?![a-zA-Z0-9-_])", pattern)));
            }
        }

        allowedStrategies.put("GAIN", "G");
        allowedStrategies.put("PENDING", "P");
        allowedStrategies.put("MAXPROFIT", "MP");
        allowedStrategies.put("TAKEPROFIT", "TP");
        allowedStrategies.put("TAKEPROFIT SAFETY", "TPS");
        allowedStrategies.put("STOPLOSS", "SL");
        allowedStrategies.put("TRAILING STOPLOSS", "TSL");
        allowedStrategies.put("MANUAL", "M");
        allowedStrategies.put("CONSECUTIVE STOPS", "CONSTP");
        allowedStrategies.put("EQUALIZER", "EQ");
        // Adds keys like "SO3 TAKEPROFIT" mapped to "SO3TP" and "SO3 STOPLOSS" mapped to "SO3SL"
        // for levels 1 to 100 inclusive.
        for (int i = 1; i <= 100; i++) {
            allowedStrategies.put(String.format(Locale.US, "SO%s TAKEPROFIT", i), "SO" + i + "TP");
            allowedStrategies.put(String.format(Locale.US, "SO%s STOPLOSS", i), "SO" + i + "SL");
        }

        // Plain ArrayList filled once at class load with the fragments exactly as written, in
        // mixed case.
        knownErrors.add(":-2010");
        knownErrors.add(":-2021");
        knownErrors.add(":-2022");
        knownErrors.add("ORDER WOULD IMMEDIATELY TRIGGER");
        knownErrors.add("REDUCEONLY ORDER IS REJECTED");
        knownErrors.add("current position is zero");
        knownErrors.add("ACCOUNT HAS INSUFFICIENT BALANCE FOR REQUESTED ACTION");
        knownErrors.add("110017");
    }


    /**
     * Uses Jasypt's StandardPBEStringEncryptor with the license string as password and its default
     * settings, so the output is in the encryptor's default string encoding; decryptWithLicense
     * must be given the same license.
     */
    public static String encryptWithLicense(String value, String license) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(license);
        return encryptor.encrypt(value);
    }

    /**
     * First tries the default output type. On any exception it builds a fresh encryptor and
     * retries with hexadecimal input, so both encodings can be read. If the retry also fails, its
     * exception propagates to the caller.
     */
    public static String decryptWithLicense(String value, String license) {
        try {
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setPassword(license);
            return encryptor.decrypt(value);
        } catch (Exception e) {
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setPassword(license);
            encryptor.setStringOutputType("hexadecimal"); // retry with hexadecimal encoded input
            return encryptor.decrypt(value);
        }
    }

    /**
     * True while any of the four setup steps is still pending.
     */
    public static boolean isInitialSetup() {
        return doConfigSetup || doLicenseSetup || doApiKeySetup || doExchangeSetup;
    }

    /**
     * In "top" mode, keeps only entries with volume above zero, then takes the first getValue() of
     * them in the map's iteration order and checks membership. For example, with value 3 and
     * {A:10, B:0, C:5, D:2, E:1}, B is dropped, the top list is A, C, D, and E returns false.
     * Otherwise the pair's own volume must reach the value.
     */
    public static boolean hasEnoughVolume(String currencyPair, double volume, VolumeFilter minBuyVolumeFilter, Map<String, BigDecimal> sortedByVolume) {
        if (minBuyVolumeFilter.isTop()) {
            List<String> topXByVolume = sortedByVolume
                .entrySet()
                .stream()
                .filter(e -> e.getValue().doubleValue() > 0)
                .limit(minBuyVolumeFilter.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

            // With no positive-volume entry at all, no pair passes the top filter.
            if (topXByVolume.size() == 0) return false;

            return topXByVolume.contains(currencyPair);
        } else {
            return volume >= minBuyVolumeFilter.getValue();
        }
    }

    /**
     * Unlike hasEnoughVolume, the top mode here does not drop zero-volume entries before taking
     * the first getValue() keys.
     */
    public static boolean hasMaxVolume(String currencyPair, double volume, VolumeFilter maxBuyVolumeFilter, Map<String, BigDecimal> sortedByVolume) {
        if (maxBuyVolumeFilter.isTop()) {
            List<String> topXByVolume = sortedByVolume.entrySet().stream().limit(maxBuyVolumeFilter.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
            return topXByVolume.contains(currencyPair);
        } else {
            // A maximum of zero means no upper limit, so every volume passes.
            if (maxBuyVolumeFilter.getValue() == 0) return true;
            return volume <= maxBuyVolumeFilter.getValue();
        }
    }

    /**
     * Uses the raw offset, so daylight saving time is not reflected. TimeUnit truncates toward
     * zero, so for a -3:30 zone hours is -3 and minutes is -210 - (-180) = -30. The sign is then
     * dropped, and the format prints "GMT-3:30".
     */
    private static String displayTimeZone(TimeZone tz) {

        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        // avoid -4:-30 issue
        minutes = Math.abs(minutes);

        String result = "";
        if (hours > 0) {
            result = String.format(Locale.US, "%s (GMT+%d:%02d) ", tz.getID(), hours, minutes);
        } else if (hours < 0) {
            result = String.format(Locale.US, "%s (GMT%d:%02d)", tz.getID(), hours, minutes);
        } else {
            result = String.format(Locale.US, "%s (GMT)", tz.getID());
        }

        return result;

    }


    /**
     * Runs the command without a shell, so "cat /etc/hostname" is split on whitespace into a
     * program and its argument. The "\\A" delimiter makes one next() call return all standard
     * output in the default charset, as is, including any trailing newline. A command with no
     * output yields "".
     */
    private static String execReadToString(String execCommand) throws IOException {
        try (Scanner s = new Scanner(Runtime.getRuntime().exec(execCommand).getInputStream(), java.nio.charset.Charset.defaultCharset().name()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static String gethostName() {
        // Only Windows and Unix-like or macOS names are probed; on any other OS the name stays "".
        String os = System.getProperty("os.name").toLowerCase();
        String hostname;
        String name = "";
        try {
            // On Windows, the COMPUTERNAME environment variable is tried first and the hostname
            // command only when it is blank.
            if (os.contains("win")) {
                name = System.getenv("COMPUTERNAME");
                if (StringUtils.isBlank(name)) {
                    name = execReadToString("hostname");
                }

            } else if (os.contains("nix") || os.contains("nux") || os.contains("mac os x")) {
                name = System.getenv("HOSTNAME");

                if (StringUtils.isBlank(name)) {
                    name = execReadToString("hostname");
                }

                // Reading /etc/hostname is the last fallback, reached only when both the HOSTNAME
                // variable and the hostname command gave a blank result.
                if (StringUtils.isBlank(name)) {
                    name = execReadToString("cat /etc/hostname");
                }
            }

        } catch (Exception e) {
            // keep whatever name was found so far
        }
        hostname = name;
        return hostname;
    }
    /**
     * Builds a 32-character hex identifier from the host name and the local host string, so the
     * value changes whenever either changes.
     */
    public static String getId() {
        try {
            return md5(gethostName() + getMacAddress());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The JVM exits here only if MD5 is unavailable; the Java platform requires every
            // implementation to provide MD5, so the trailing return "" is reached only if exit
            // does not stop the thread.
            System.exit(0);
        }
        return "";
    }

    /**
     * Returns InetAddress.getLocalHost().toString(), which has the form "hostname/address", or
     * "unknown" when the local host cannot be resolved.
     */
    public static String getMacAddress() {
        String myMac = "unknown";
        try {
            InetAddress ip = InetAddress.getLocalHost();
            myMac = ip.toString();
        } catch (UnknownHostException e) {
            // keep "unknown" when the local host can't be resolved
        }
        return myMac;
    }

    /**
     * A null input is returned unchanged as null; any other input is hashed from its
     * default-charset bytes.
     */
    public static String md5(String input) throws NoSuchAlgorithmException {
        String result = input;
        if (input != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes(Charset.defaultCharset()));
            BigInteger hash = new BigInteger(1, md.digest());

            // BigInteger.toString(16) drops leading zero digits, so a digest whose first byte is
            // 0x0a yields 31 characters; the loop pads it back to 32 with leading zeros.
            StringBuilder resultBuilder = new StringBuilder(hash.toString(16));
            while (resultBuilder.length() < 32) {
                resultBuilder.insert(0, "0");
            }
            result = resultBuilder.toString();
        }
        return result;
    }

    /**
     * Reads the modification time through NIO file attributes. If that fails, it falls back to
     * File.lastModified, which returns 0 for a missing file.
     */
    public static long getLastModifiedFromFile(File file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return attrs.lastModifiedTime().toMillis();
        } catch (IOException e) {
            return file.lastModified();
        }
    }

    /**
     * A successful connection means something is already listening, so a message is returned. Any
     * IOException, including connection refused and an unresolvable host name, counts as free and
     * gives an empty result. Other exceptions produce a message with their text.
     */
    public static Optional<String> available(String serverAddress, int port) {
        try (Socket ignored = new Socket(InetAddress.getByName(serverAddress), port)) {
            return Optional.of(String.format(Locale.US, "Port %s is in use, close the program using this port or check your privileges", port));
        } catch (IOException e) {
            return Optional.empty();
        } catch (Exception e) {
            return Optional.of(String.format(Locale.US, "An error occured checking port %s. %s", port, e.getMessage()));
        }
    }

    public static Optional<String> validateContextPath(String path) {
        // A blank path or a single "/" means the root context and needs no checks.
        if (StringUtils.isBlank(path) || path.equalsIgnoreCase("/")) return Optional.empty();
        // Any character other than a letter, digit, '-' or '/' fails, so "/my_bot" is rejected for
        // its underscore before the slash rules are checked.
        boolean isInvalid = path.matches(".*[^a-zA-Z0-9\\-/].*");
        if (isInvalid) {
            return Optional.of("Invalid Context path " + path + " -- Only letters/numbers/dashes allowed");
        } else if (!StringUtils.startsWith(path, "/") || StringUtils.endsWith(path, "/")) {
            return Optional.of("Invalid Context path " + path + " -- ContextPath must start with '/' and not end with '/'");
        }
        return Optional.empty();
    }

    /**
     * The cast applies to seconds before the division, so the long is narrowed to int and then
     * divided with truncation: 150 seconds gives 2.
     */
    public static int secondsToMinutes(long seconds) {
        return (int) seconds / 60;
    }

    /**
     * Rounds any remaining time up to whole minutes: 30 seconds gives 1, 61 gives 2, and 120 gives
     * 3 because one is added even on exact minutes. Zero or negative time left gives 0.
     */
    public static long minutesLeft(long currentTime, long untilTime) {
        long seconds = untilTime - currentTime;
        if (seconds > 0 && seconds < 60) {
            return 1;
        } else if (seconds > 0) {
            return seconds / 60 + 1;
        }
        return 0;
    }

    /**
     * Returns a value from min to max, with both ends included; nextInt(max - min + 1) gives
     * 0..max-min before min is added. A new Random is created on each call.
     */
    public static int getRandomNumberInRange(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Rewrites both formula views in place for one letter. The plain form of the letter is colored
     * by its own result and the negated "!letter" form by the opposite. For example, with result
     * true, "A && !A" becomes a green span around A and a red span around !A, and the nice form
     * becomes "A(t) && !A(f)".
     */
    public static void formatFormula(String letter, Map<String, Boolean> valuesMap, FormattedFormulas formattedFormulas) {
        // Unboxing happens before the pattern check, so the letter must have a value in valuesMap
        // or a NullPointerException is thrown.
        boolean buyResult = valuesMap.get(letter);

        Pattern singlePattern = StaticUtil.singlePatternMap.get(letter);
        Pattern doublePattern = StaticUtil.doublePatternMap.get(letter);

        // Both pattern maps are filled together in the static initializer, so when the single
        // pattern exists the double pattern used below exists too.
        if (singlePattern == null) return;

        // Render GREEN/RED inside original formula
        String htmlclass = buyResult ? "text-gr" : "text-rd";
        String nice = buyResult ? "t" : "f";

        Matcher singleMatcher = singlePattern.matcher(formattedFormulas.getOriginalformula());
        formattedFormulas.setOriginalformula(singleMatcher.replaceAll(String.format(Locale.US,"<span class=\"%s\">$1</span>", htmlclass)));

        // Render better formatting for Nice Format version
        singleMatcher = singlePattern.matcher(formattedFormulas.getFormulaNice());
        formattedFormulas.setFormulaNice(singleMatcher.replaceAll(String.format(Locale.US,"$1(%s)", nice)));


        // RENDER OPPOSITE COLOR IF FLIPPED IN FORMULA
        htmlclass = !buyResult ? "text-gr" : "text-rd";
        nice = !buyResult ? "t" : "f";

        Matcher doubleMatcher = doublePattern.matcher(formattedFormulas.getOriginalformula());
        formattedFormulas.setOriginalformula(doubleMatcher.replaceAll(String.format(Locale.US,"<span class=\"%s\">$1</span>", htmlclass)));

        // Render better formatting for Nice Format version
        doubleMatcher = doublePattern.matcher(formattedFormulas.getFormulaNice());
        formattedFormulas.setFormulaNice(doubleMatcher.replaceAll(String.format(Locale.US,"$1(%s)", nice)));
    }




    /**
     * Colors every occurrence of a whole label, not a single letter, with one class chosen by the
     * label's result. formula is placed into the regex and the replacement as given, so its own
     * casing replaces the matched text.
     */
    public static void formatSmartFormula(String formula, boolean buyResult, FormattedFormulas formattedFormulas) {
        String htmlclass = buyResult ? "text-gr" : "text-rd";

        String prevRed = "<span class=\"text-rd\">" + formula + "</span>";
        String prevGreen = "<span class=\"text-gr\">" + formula + "</span>";
        // If the label is already wrapped in either color span, case-insensitively, nothing
        // changes; this keeps a second pass from nesting spans.
        if (formattedFormulas.getOriginalformula().toUpperCase(Locale.ROOT).contains(prevRed.toUpperCase(Locale.ROOT)) || formattedFormulas.getOriginalformula().toUpperCase(Locale.ROOT).contains(prevGreen.toUpperCase(Locale.ROOT))) {
            return;
        }

        String originalFormula = formattedFormulas.getOriginalformula();
        // The negative lookahead skips an occurrence directly followed by "</span>", which is text
        // already inside a span written earlier.
        formattedFormulas.setOriginalformula(originalFormula.replaceAll("(?i)" + formula + "(?!<\\/span>)", String.format(Locale.US, "<span class=\"%s\">%s</span>", htmlclass, formula)));
    }

    /**
     * Convenience form that passes an empty buy priority rank map.
     */
    public static void setFormulaData(String currencyPair, TradingFile tradingFile, String type, Map<String, Double> strategyTriggers, Map<String, Double> strategyValues, Map<String, Boolean> valuesMap, ILogBuyPosition buyPosition, ILogSellPosition sellPosition, ReversalPositionEntity reversalPosition, EvmeRoService evmeRoService, AppPropertiesUtil appPropertiesUtil, StrategyReader strategyReader) {
        setFormulaData(currencyPair, tradingFile, type, strategyTriggers, strategyValues, valuesMap, buyPosition, sellPosition, reversalPosition, evmeRoService, appPropertiesUtil, strategyReader, Collections.emptyMap());
    }
    /**
     * Reuses the holder already stored under the same key, so extra data such as EQ keys persists
     * between calls unless it is removed explicitly. The holder is written back to the map at the
     * end of the method.
     */
    public static void setFormulaData(String currencyPair, TradingFile tradingFile, String type, Map<String, Double> strategyTriggers, Map<String, Double> strategyValues, Map<String, Boolean> valuesMap, ILogBuyPosition buyPosition, ILogSellPosition sellPosition, ReversalPositionEntity reversalPosition, EvmeRoService evmeRoService, AppPropertiesUtil appPropertiesUtil, StrategyReader strategyReader, Map<String, Integer> buyPriorityRankList) {
        RepositoryService repositoryService = evmeRoService.getRepositoryService();

        FormulaDataHolder formulaDataHolder = formulaDataHolderMap.getOrDefault(currencyPair + tradingFile.name() + type,  new FormulaDataHolder());

        // Pre sort values by length, this ensures we always process keys length 3 before length 2 (F1 before F10 should not match)
        setValueMaps(strategyTriggers, strategyValues, valuesMap, formulaDataHolder);

        // Positions may be null. The DD stats come from statsDDEntitiesMap and are null when that
        // pair has no entry.
        formulaDataHolder.setBuyPosition(buyPosition);
        formulaDataHolder.setSellPosition(sellPosition);
        formulaDataHolder.setReversalPosition(reversalPosition);
        formulaDataHolder.setStatsDDEntity(StaticUtil.statsDDEntitiesMap.get(currencyPair));
        formulaDataHolder.setLastUpdated(Util.getDateTimeSeconds());
        formulaDataHolder.setBuyPriorityRankList(buyPriorityRankList);

        // Each history lookup keeps only the latest record by date and becomes null when the
        // repository returns none.
        PositionHistoryEntity lastInitialBuy = repositoryService.getLastInitialPositionByHistoryTypeAndCurrencyPair(currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
        // Only buy history rows typed "Initial" or "DCA", ignoring case, count as the last buy.
        PositionHistoryEntity lastBuy = repositoryService.getLastPositionByHistoryTypeAndCurrencyPair(PositionHistoryType.BUY_HISTORY, currencyPair).stream().filter(e -> StringUtils.equalsIgnoreCase(e.getType(), "Initial") || StringUtils.equalsIgnoreCase(e.getType(), "DCA")).max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
        PositionHistoryEntity lastSell = repositoryService.getLastPositionByHistoryTypeAndCurrencyPair(PositionHistoryType.SELL_HISTORY, currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null);
        formulaDataHolder.setBuyHistoryPosition(lastBuy);
        formulaDataHolder.setInitialBuyHistoryPosition(lastInitialBuy);
        formulaDataHolder.setSellHistoryPosition(lastSell);

        // Zero stands for no open position. The sell position's date takes precedence over the buy
        // position's, and the LocalDateTime is read as UTC epoch seconds.
        long firstBoughtDate = 0;

        if (sellPosition != null) {
            firstBoughtDate = sellPosition.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        } else if (buyPosition != null) {
            firstBoughtDate = buyPosition.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }

        // Without appPropertiesUtil, the PnL, EQ and funding data are skipped. When it is present,
        // strategyReader must also be non-null because it is used inside this block.
        if (appPropertiesUtil != null) {
            // The PnL key is the pair followed directly by the epoch-second date, for example
            // "ABC" and 1000 give "ABC1000".
            PnLData pnLData = appPropertiesUtil.getPnLDataMapReadONly().get(currencyPair + firstBoughtDate);

            formulaDataHolder.setPnLData(pnLData);

            // EQ figures are computed only for DCA files on the full version with the equalizer
            // enabled for the pair.
            if (strategyReader.equalizeStrategyEnabled(currencyPair) && tradingFile.equals(TradingFile.DCA) && ConfigApi.isFullVersion()) {

                boolean allowOldPositions = strategyReader.equalizeStrategyAllowOldPositions(currencyPair);

                // A position opened before the equalizer was activated, with old positions not
                // allowed, uses the older amount-matching calculation; every other case uses
                // order-tagged sells.
                if (!allowOldPositions && firstBoughtDate < appPropertiesUtil.getEqStrategyActivated()) {
                    oldStyleEQCalculation(currencyPair, firstBoughtDate, sellPosition, formulaDataHolder, strategyReader, repositoryService);
                } else {
                    newStyleEQCalculation(currencyPair, firstBoughtDate, sellPosition, formulaDataHolder, strategyReader, evmeRoService, appPropertiesUtil);
                }
            }

            // The funding fee is stored as the string form of a double, such as "0.5", and only
            // when a position date is known.
            if (firstBoughtDate > 0) {
                double fundingFee = appPropertiesUtil.getFundingData(currencyPair, firstBoughtDate, 0L);
                formulaDataHolder.getExtraData().put("FUNDINGFEE", fundingFee + "");
            }
        }

        formulaDataHolderMap.put(currencyPair + tradingFile.name() + type,  formulaDataHolder);
    }

    /**
     * Sorts keys by length and then by text, and reverses the result, so the longest keys come
     * first and equal lengths run in reverse alphabetical order: F1, F10, F2 becomes F10, F2, F1.
     * Linked maps keep that order for later callers that iterate over them.
     */
    public static void setValueMaps(Map<String, Double> strategyTriggers, Map<String, Double> strategyValues, Map<String, Boolean> valuesMap, FormulaDataHolder formulaDataHolder) {
        Set<String> sortedKeys = strategyValues.keySet().stream().sorted(Comparator.comparingInt(String::length).thenComparing(e -> e).reversed()).collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Double> localStrategyTriggers = new LinkedHashMap<>();
        Map<String, Double> localStrategyValues = new LinkedHashMap<>();
        Map<String, Boolean> localValuesMap = new LinkedHashMap<>();
        for (String key : sortedKeys) {
            // Trigger keys are taken from strategyValues, so a key missing from strategyTriggers
            // is stored with a null trigger.
            localStrategyTriggers.put(key, strategyTriggers.get(key));
            localStrategyValues.put(key, DoubleUtil.fixDoubleValue(strategyValues.get(key)));
        }

        // valuesMap is ordered separately with the same rule, because its keys need not match the
        // strategy value keys.
        Set<String> sortedKeys2 = valuesMap.keySet().stream().sorted(Comparator.comparingInt(String::length).thenComparing(e -> e).reversed()).collect(Collectors.toCollection(LinkedHashSet::new));
        for (String key : sortedKeys2) {
            localValuesMap.put(key, valuesMap.get(key));
        }

        formulaDataHolder.setStrategyValues(localStrategyValues);
        formulaDataHolder.setStrategyTriggers(localStrategyTriggers);
        formulaDataHolder.setValuesMap(localValuesMap);
    }

    /**
     * Finds the oldest buy that sells have not yet covered, in the iteration order of the returned
     * set, since no sort order is passed.
     */
    private static void oldStyleEQCalculation(String currencyPair, long firstBoughtDate, ILogSellPosition sellPosition, FormulaDataHolder formulaDataHolder, StrategyReader strategyReader, RepositoryService repositoryService) {
        if (strategyReader.equalizeStrategyEnabled(currencyPair) && firstBoughtDate > 0) {
            Set<PositionHistoryEntity> myBuyData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.BUY_HISTORY, currencyPair, firstBoughtDate, null);
            Set<PositionHistoryEntity> mySellData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.SELL_HISTORY, currencyPair, firstBoughtDate, null);
            // Clears the sell position's EQ order and level first, so a target from an earlier
            // pass does not remain when no buy qualifies now.
            if (sellPosition != null) {
                sellPosition.setEqOrder("");
                sellPosition.setEqLevel(0);
            }
            BigDecimal totalBuys = BigDecimal.ZERO;
            boolean eqSet = false;
            for (PositionHistoryEntity buyEntity : myBuyData) {
                BigDecimal totalSold = BigDecimal.ZERO;
                for (PositionHistoryEntity sellEntity : mySellData) {
                    // Sells made before this buy's last bought date cannot have covered it, so
                    // they are skipped.
                    if (sellEntity.getSoldDate().isBefore(buyEntity.getLastBoughtDate())) continue;
                    totalSold = totalSold.add(BigDecimal.valueOf(sellEntity.getSoldAmount()));
                }
                // Removes the amounts of earlier buys already treated as covered. Example: buys A
                // of 10 and B of 5, with 12 sold after each. For A, 12 ≥ 10, so totalBuys becomes
                // 10. For B, 12 − 10 = 2 < 5, so B is the target with EQAMOUNT 3.
                totalSold = totalSold.subtract(totalBuys);
                if (totalSold.compareTo(BigDecimal.valueOf(buyEntity.getTotalAmount())) >= 0) {
                    totalBuys = totalBuys.add(BigDecimal.valueOf(buyEntity.getTotalAmount()));
                } else {
                    // The uncovered remainder is published as an absolute plain string, along with
                    // price, level and leverage formatted by the shared decimal formatter.
                    BigDecimal result = BigDecimal.valueOf(buyEntity.getTotalAmount()).subtract(totalSold);
                    formulaDataHolder.getExtraData().put("EQAMOUNT", result.abs().toPlainString());
                    formulaDataHolder.getExtraData().put("EQPRICE", decimalFormatter.format(buyEntity.getCurrentPrice()));
                    formulaDataHolder.getExtraData().put("EQLEVEL", decimalFormatter.format(buyEntity.getBoughtTimes()));
                    formulaDataHolder.getExtraData().put("EQLEVERAGE", decimalFormatter.format(buyEntity.getLeverage().doubleValue()));
                    eqSet = true;
                    if (sellPosition != null) {
                        sellPosition.setEqOrder(buyEntity.getLastBuyOrderNumber());
                        sellPosition.setEqLevel(buyEntity.getBoughtTimes());
                    }
                    break;
                }
            }
            // When every buy is covered, EQAMOUNT, EQPRICE and EQLEVEL are removed from the reused
            // holder.
            if (!eqSet) {
                formulaDataHolder.getExtraData().remove("EQAMOUNT");
                formulaDataHolder.getExtraData().remove("EQPRICE");
                formulaDataHolder.getExtraData().remove("EQLEVEL");
            }
        }
    }

    /**
     * Picks the next buy to equalize from buy history, matched against sells tagged with that
     * buy's order number, then publishes its remaining amount and related values into the holder's
     * extra data. It can also push a hot config that resets the position's buy times.
     */
    private static void newStyleEQCalculation(String currencyPair, long firstBoughtDate, ILogSellPosition sellPosition, FormulaDataHolder formulaDataHolder, StrategyReader strategyReader, EvmeRoService evmeRoService, AppPropertiesUtil appPropertiesUtil) {
        if (strategyReader.equalizeStrategyEnabled(currencyPair) && firstBoughtDate > 0) {
            boolean partialSellAllowed = strategyReader.equalizeStrategyAllowPartialSell(currencyPair);
            int startLevel = strategyReader.equalizeStrategyStartLevel(currencyPair);
            String type = strategyReader.equalizeStrategyType(currencyPair);
            // With type PRICE, longs equalize the cheapest buy first and shorts the highest-priced
            // one; otherwise the most recent buy comes first.
            String order = "last_bought_date desc";
            if (StringUtils.equalsIgnoreCase(type, "PRICE")) {
                order = "current_price asc";
                if (EvmeRoService.isShorting()) {
                    order = "current_price desc";
                }
            }

            // Sold amounts per EQ order are built once and shared by every getUnsoldBuys call
            // below, so all three queries judge buys against the same sells.
            Map<String, BigDecimal> soldOrders = getSoldEqOrdersMap(currencyPair, firstBoughtDate, evmeRoService.getRepositoryService());
            PositionHistoryEntity buyEntity = getUnsoldBuys(currencyPair, firstBoughtDate, order, partialSellAllowed, startLevel, true, soldOrders, evmeRoService).findFirst().orElse(null);
            // EQ order and level are cleared before the new target is set. eqRecalculated is only
            // ever set to true here, never back to false.
            if (sellPosition != null) {
                sellPosition.setEqOrder("");
                sellPosition.setEqLevel(0);

                long eqRecalculatedDate = appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, strategyReader);
                if (eqRecalculatedDate > 0 && firstBoughtDate > eqRecalculatedDate) {
                    sellPosition.setEqRecalculated(true);
                }
            }

            if (buyEntity != null) {
                // Remaining amount is the buy's total minus what tagged sells already took, for
                // example 1.5 − 0.5 = 1.0.
                BigDecimal soldAmount = soldOrders.getOrDefault(buyEntity.getLastBuyOrderNumber(), BigDecimal.ZERO);
                BigDecimal result = BigDecimal.valueOf(buyEntity.getTotalAmount()).subtract(soldAmount);
                formulaDataHolder.getExtraData().put("EQAMOUNT", result.abs().toPlainString());
                formulaDataHolder.getExtraData().put("EQPRICE", decimalFormatter.format(buyEntity.getCurrentPrice()));
                formulaDataHolder.getExtraData().put("EQLEVEL", decimalFormatter.format(buyEntity.getBoughtTimes()));
                formulaDataHolder.getExtraData().put("EQLEVERAGE", decimalFormatter.format(buyEntity.getLeverage().doubleValue()));

                if (sellPosition != null) {
                    sellPosition.setEqOrder(buyEntity.getLastBuyOrderNumber());
                    sellPosition.setEqLevel(buyEntity.getBoughtTimes());
                }

                // A second repository query runs here, because the stream used for the target
                // above was consumed by findFirst.
                List<PositionHistoryEntity> unsoldOrders = getUnsoldBuys(currencyPair, firstBoughtDate, order, partialSellAllowed, startLevel, true, soldOrders, evmeRoService).collect(Collectors.toList());
                formulaDataHolder.setUnsoldEQOrders(unsoldOrders);
                formulaDataHolder.setSoldEQOrders(soldOrders);
            } else {
                formulaDataHolder.getExtraData().remove("EQAMOUNT");
                formulaDataHolder.getExtraData().remove("EQPRICE");
                formulaDataHolder.getExtraData().remove("EQLEVEL");
            }

            // The reset flag applies only to positions opened after the reset-average activation
            // value; it is stored as the string "1==1" and removed otherwise.
            boolean resetAverageAllowed = strategyReader.equalizeStrategyResetAveragePrice(currencyPair) && firstBoughtDate > appPropertiesUtil.getEQResetAverageActivatedValue(currencyPair, strategyReader);
            if (resetAverageAllowed) {
                formulaDataHolder.getExtraData().put("EQISRESETAVG", "1==1");
            } else {
                formulaDataHolder.getExtraData().remove("EQISRESETAVG");
            }

            // Cleared on every pass, so the key is present only on the pass that actually pushes a
            // buy-times reset.
            formulaDataHolder.getExtraData().remove("EQSETBUYTIMES");
            if (strategyReader.equalizeStrategyResetBuyTimes(currencyPair) && sellPosition != null && sellPosition.getBoughtTimes() >= startLevel) {
                // Counts unsold buys without the level filter and subtracts one, so three unsold
                // buys give 2. With none unsold the count is -1 and the reset is skipped.
                long totalUnsoldBuys = getUnsoldBuys(currencyPair, firstBoughtDate, order, partialSellAllowed, startLevel, false, soldOrders, evmeRoService).count() - 1;
                // The reset happens only when the count differs from the current bought times and
                // LogUtil.cachedAction accepts the "reseteqbt2" key for this pair.
                if (totalUnsoldBuys >= 0 && sellPosition.getBoughtTimes() != totalUnsoldBuys && LogUtil.cachedAction("reseteqbt2" + currencyPair, 8)) {
                    log.info("{} -- EQ Sold, bought times will be set back from {} to {}", currencyPair, sellPosition.getBoughtTimes(), totalUnsoldBuys);
                    // Writes "<currency>_DCA_set_buy_times" with the count, and an initiator key
                    // set to EQUALIZER, through ApiUtil.setHotConfig.
                    CaseLessProperties caseLessProperties = new CaseLessProperties();
                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCurrency(currencyPair)), String.valueOf(totalUnsoldBuys));
                    caseLessProperties.put(String.format(Locale.US, "%s_DCA_set_buy_times_initiator", Util.getCurrency(currencyPair)), "EQUALIZER");
                    ApiUtil.setHotConfig(caseLessProperties);
                    formulaDataHolder.getExtraData().put("EQSETBUYTIMES", String.valueOf(totalUnsoldBuys));
                }
            }
        }
    }

    /**
     * The repository query runs at call time, but the filter runs lazily when the stream is
     * consumed. Each call issues a fresh query in the given SQL-style order.
     */
    public static Stream<PositionHistoryEntity> getUnsoldBuys(String currencyPair, long firstBoughtDate, String order, boolean partialSellAllowed, int startLevel, boolean checkLevel, Map<String, BigDecimal> soldOrders, EvmeRoService evmeRoService) {
        RepositoryService repositoryService = evmeRoService.getRepositoryService();
        Set<PositionHistoryEntity> myBuyData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.BUY_HISTORY, currencyPair, firstBoughtDate, order);

        return myBuyData.stream().filter(e -> {
            BigDecimal soldAmount = soldOrders.getOrDefault(e.getLastBuyOrderNumber(), BigDecimal.ZERO);
            // Both this total and the sold amounts from getSoldEqOrdersMap are rounded to 11
            // decimals. compareTo ignores scale, so a sold 1.5 equals a total of 1.5 even if their
            // scales differ.
            BigDecimal totalAmount = BigDecimal.valueOf(e.getTotalAmount()).setScale(11, RoundingMode.HALF_UP);
            boolean soldCompletely = soldAmount.compareTo(totalAmount) == 0;
            // When partial sells are allowed, any buy with some amount already sold is excluded,
            // along with fully sold ones.
            boolean partialSold = soldAmount.doubleValue() > 0 && partialSellAllowed;
            boolean isDust = false;
            // A remainder worth less than the pair's dust value, for example 1.0 left at price 2
            // giving 2 against a dust value of 5, is treated as gone. This check applies only on
            // exchanges without leverage.
            if (!soldCompletely) {
                double restAmount = totalAmount.subtract(soldAmount).doubleValue();
                if (restAmount > 0) {
                    double sellValue = e.getCurrentPrice() * restAmount;
                    double dustValue = EvmeRoService.getDustValue(currencyPair, evmeRoService.getTickers().get(currencyPair), evmeRoService.getExchangeInfoNotional(currencyPair));
                    if (!EvmeRoService.isLeverageExchange() && sellValue < dustValue) {
                        isDust = true;
                    }
                }
            }
            // The level check is optional so that newStyleEQCalculation can count every unsold buy
            // when resetting buy times.
            if (checkLevel) {
                return !soldCompletely && !partialSold && e.getBoughtTimes() >= startLevel && !isDust;
            } else {
                return !soldCompletely && !partialSold && !isDust;
            }
        });
    }

    /**
     * Sums sold amounts per EQ order, skipping sells with no EQ order. A sell order number counted
     * once is not counted again, so a sell listed twice adds only once. Example: (B1, S1, 0.4),
     * (B1, S1, 0.4), (B1, S2, 0.1) give B1 → 0.5.
     */
    public static Map<String, BigDecimal> getSoldEqOrdersMap(String currencyPair, long firstBoughtDate, RepositoryService repositoryService) {
        Map<String, BigDecimal> soldOrders = new HashMap<>();

        Set<String> soldOrderNumbers = new HashSet<>();

        Set<PositionHistoryEntity> mySellData = repositoryService.getPositionsByFirstBoughtDate(PositionHistoryType.SELL_HISTORY, currencyPair, firstBoughtDate, null);
        for (PositionHistoryEntity sellData : mySellData) {
            if (StringUtils.isBlank(sellData.getEqOrder()) || soldOrderNumbers.contains(sellData.getSoldOrderNumber())) {
                continue;
            }
            BigDecimal value = soldOrders.getOrDefault(sellData.getEqOrder(), BigDecimal.ZERO);
            BigDecimal soldAmount = BigDecimal.valueOf(sellData.getSoldAmount()).setScale(11, RoundingMode.HALF_UP);
            soldOrders.put(sellData.getEqOrder(), value.add(soldAmount));
            soldOrderNumbers.add(sellData.getSoldOrderNumber());
        }
        return soldOrders;
    }

    /**
     * Drops holders that setFormulaData has not refreshed recently.
     */
    public static void cleanFormulaData() {
        // Nothing is evicted during the first three passes.
        if (StaticUtil.totalPasses < 3) return;

        List<String> toRemove = new ArrayList<>();

        for (Map.Entry<String, FormulaDataHolder> entry : formulaDataHolderMap.entrySet()) {
            // An entry is stale when its lastUpdated stamp is more than 20 behind the current
            // Util.getDateTimeSeconds value. Keys are collected first and removed afterwards.
            if (Util.getDateTimeSeconds() - entry.getValue().getLastUpdated() > 20) {
                toRemove.add(entry.getKey());
            }
        }

        for (String key : toRemove) {
            formulaDataHolderMap.remove(key);
        }
    }

    /**
     * Builds the JSON description of an exchange from its enum name and three capability flags.
     */
    public static JsonObject createExchangeData(Exchanges exchange) {
        JsonObject object = new JsonObject();
        object.addProperty("name", exchange.name());
        object.addProperty("hasTestNet", EvmeRoService.hasTestNet(exchange));
        object.addProperty("hasPassphrase", EvmeRoService.hasPassphrase(exchange));
        object.addProperty("hasTestMode", EvmeRoService.hasTestMode(exchange));
        return object;
    }

    /**
     * Formats the AS stats; for shorts the low and high profit are swapped.
     */
    public static String getFormattedStatsAs(StatsASEntity statsASEntity) {
        if (statsASEntity != null) {

            double highProfit = statsASEntity.getHighestPerc();
            double lowProfit = statsASEntity.getLowestPerc();

            // The low and high profit values swap places for shorts; the prices and current
            // percentage are printed unchanged.
            if (EvmeRoService.isShorting()) {
                highProfit = statsASEntity.getLowestPerc();
                lowProfit = statsASEntity.getHighestPerc();
            }

            String value = String.format(Locale.US, "L: %.8f -- H: %.8f -- LP: %.2f -- HP: %.2f -- CP: %.2f", statsASEntity.getLowestPrice(), statsASEntity.getHighestPrice(), lowProfit, highProfit, statsASEntity.getCurrentPerc());
            // The pattern is anchored at the end of the whole string, so only the final CP value
            // loses trailing zeros: "CP: 1.50" becomes "CP: 1.5" and "CP: 2.00" becomes "CP: 2".
            return value.replaceFirst("\\.0*$|(\\.\\d*?)0+$", "$1");
        }
        return "";
    }

    /**
     * Converts a 1-based column number to spreadsheet letters in bijective base 26. For example,
     * 28 becomes 27, giving remainder 1 ('B') and div 1; that then becomes 0, giving 'A'; the
     * result is "AB". Likewise 26 gives "Z" and 27 gives "AA".
     */
    public static String toExcelHeaderName(int colIndex) {
        StringBuilder sb = new StringBuilder();
        int div = colIndex;
        do {
            // The decrement shifts each digit to 0–25 so that 'A' maps to 1 and no zero digit
            // appears.
            div--;
            int remainder = (div % 26);
            char colLetter = (char) (65 + remainder);
            sb.insert(0, colLetter);
            div /= 26;
        } while (div > 0);
        return sb.toString();
    }

    /**
     * Wraps each raw double in a GlobalStrategyValue under the same key, in a new concurrent map.
     */
    public static Map<String, GlobalStrategyValue> convertToGlobalValue(Map<String, Double> values) {
        Map<String, GlobalStrategyValue> globalValues = new ConcurrentHashMap<>();

        for (Map.Entry<String, Double> entry : values.entrySet()) {
            globalValues.put(entry.getKey(), new GlobalStrategyValue(entry.getValue()));
        }
        return globalValues;
    }

    /**
     * Volume-weighted average fill price: the sum of rate × amount divided by the sum of amounts.
     * For example, 2 at 10 and 3 at 20 give (20 + 60) / 5 = 16.
     */
    public static BigDecimal calculateAveragePrice(OrderResult orderResult) {
        BigDecimal price = BigDecimal.ZERO;

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal weightedPrice = BigDecimal.ZERO;

        for (TradeHistory trade : orderResult.getResultingTrades()) {
            weightedPrice = weightedPrice.add(trade.getRate().multiply(trade.getAmount()));
            totalAmount = totalAmount.add(trade.getAmount());
        }

        // With no trades or a weighted total that is not positive, the result stays zero, which
        // also avoids dividing by a zero total amount.
        if (weightedPrice.doubleValue() > 0) {
            price = weightedPrice.divide(totalAmount, com.evmero.data.utils.Util.getMc());
        }

        return price;
    }

    /**
     * Reads "data/details", relative to the working directory, as UTF-8 properties. A missing file
     * or any load error gives an empty Properties object, and errors are logged.
     */
    public static Properties loadDetailsFile() {
        try {
            File file = new File("data/details");
            if (file.exists()) {
                Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
                Properties properties = new Properties();
                properties.load(reader);
                return properties;
            }
        } catch (Exception e) {
            log.error("Error loading details file", e);
        }
        return new Properties();
    }


    /**
     * Counts calls per minute for each "call-location" string, for example "find-Repo". The bucket
     * time is the current time with seconds zeroed, read as UTC epoch seconds.
     */
    public static void registerCall(String location, String call) {
        long key = com.evmero.data.utils.Util.getDateTime().withSecond(0).toEpochSecond(ZoneOffset.UTC);
        // When 500 entries exist, the oldest is dropped before the lookup, whether or not a new
        // bucket is added afterwards.
        if (dbCallsCounter.size() >= 500) {
            dbCallsCounter.remove(0);
        }

        // A bucket matches only for the same minute and the same label, so a new minute always
        // starts a new entry.
        DBCallCounterData callCounterData = dbCallsCounter.stream().filter(e -> e.getLastCallTime() == key && e.getUrl().equals(call + "-" + location)).findFirst().orElse(null);
        if (callCounterData != null) {
            callCounterData.addCall();
        } else {
            callCounterData = new DBCallCounterData();
            callCounterData.setLastCallTime(com.evmero.data.utils.Util.getDateTime().withSecond(0).toEpochSecond(ZoneOffset.UTC));
            callCounterData.addCall();
            callCounterData.setUrl(call + "-" + location);
            dbCallsCounter.add(callCounterData);
        }
    }

    /**
     * Colors each label that occurs in the original formula by its evaluated result, through
     * formatSmartFormula.
     */
    public static void formatLabelFormulas(TradingFile tradingFile, String currencyPair, String originalFormula, String type, Set<String> labels, FormattedFormulas formattedFormulas, StrategyCalculations strategyCalculations) {
        for (String formula : labels) {
            // Two-character labels starting with F are always skipped. Three-character ones
            // starting with F are used only as a whole word, so "F12" is not picked up from a
            // formula that contains only "F123".
            if ((formula.length() == 2 && formula.startsWith("F")) ||
                    (formula.length() == 3 && formula.startsWith("F")
                            && !originalFormula.matches("(?i).*\\b" + formula + "\\b.*"))) {
                continue;
            }

            // Any other label is used when it appears anywhere in the formula, ignoring case.
            if (!StringUtils.containsIgnoreCase(originalFormula, formula)) continue;

            boolean isPositive = strategyCalculations.evaluateFormula(currencyPair, tradingFile, type, formula);

            StaticUtil.formatSmartFormula(formula, isPositive, formattedFormulas);
        }
    }

    /**
     * Spread in percent as (ask / bid − 1) × 100. Ask 101 and bid 100 give 1. For shorts the
     * operands swap, so the same prices give about −0.99. A zero divisor throws
     * ArithmeticException.
     */
    public static BigDecimal calculateSpread(BigDecimal ask, BigDecimal bid) {
        if (EvmeRoService.isShorting()) {
            BigDecimal temp = ask;
            ask = bid;  // Reversed, to calculate spread high to low for shorts
            bid = temp;
        }

        return ask.divide(bid, Util.getMc()).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
    }

    /**
     * Sets the HTTP status on the response and returns a JSON body carrying the same code and
     * message; writing the body is left to the caller.
     */
    public static String buildErrorResponse(HttpServletResponse response, int errorCode, String errorMessage) {
        response.setStatus(errorCode);

        JsonObject object = new JsonObject();
        object.addProperty("ptstatuscode", errorCode);
        object.addProperty("pterrormessage", errorMessage);

        return object.toString();
    }

    /**
     * Returns a body containing only the 200 status code.
     */
    public static String buildSuccessResponse() {
       return buildSuccessResponse(null);
    }

    /**
     * The status code is added to the caller's object itself, so that object is changed; the
     * response status is not set here.
     */
    public static String buildSuccessResponse(JsonObject object) {
        if (object == null) {
            object = new JsonObject();
        }
        object.addProperty("ptstatuscode", 200);
        return object.toString();
    }

    /**
     * Sets the given status and puts the target URL in the JSON body; no Location header is set by
     * this method.
     */
    public static String buildRedirectResponse(HttpServletResponse response, int errorCode, String redirectUrl) {
        response.setStatus(errorCode);

        JsonObject object = new JsonObject();
        object.addProperty("ptstatuscode", errorCode);
        object.addProperty("ptredirecturl", redirectUrl);

        return object.toString();
    }

    /**
     * Profit figures come from StrategyRunnerHelper.calculateProfit, using the EQ price against
     * the current highest bid together with the position's fee, the given leverage and slippage,
     * and the global short and auto-leverage settings. Only the pair's second value is returned.
     */
    public static double calculateEQGainProfit(double eqPrice, double eqLeverage, Ticker ticker, ILogSellPosition positionEntity, double slippage) {
        Pair<Double, Double> pair = StrategyRunnerHelper.calculateProfit(eqPrice, ticker.getHighestBid().doubleValue(), positionEntity.getFee(), eqLeverage, EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), slippage);
        return pair.getValue();
    }

    public static boolean isValidPortalToken(String token) {
        // A blank token never validates, so an unset or empty portalToken cannot be matched.
        if (StringUtils.isBlank(token)) return false;

        return StringUtils.equals(token, StaticUtil.portalToken);
    }

    /**
     * The request attribute takes priority. The session is consulted only when it is absent, and
     * getSession() creates a session if the request has none.
     */
    public static SessionType getSessionType(HttpServletRequest request) {
        SessionType sessionType = (SessionType) request.getAttribute("sessionType");
        if (sessionType == null) {
            sessionType = (SessionType) request.getSession().getAttribute("sessionType");
        }
        return sessionType;
    }

    /**
     * Serializes properties in the map's iteration order, one entry per line with CRLF endings.
     * Every key must be a String, or the cast throws ClassCastException.
     */
    public static StringBuilder getPropertiesString(CaseLessProperties properties) {
        StringBuilder stringData = new StringBuilder();
        properties.forEach(
            (key, value) -> {
                String keyString = (String) key;
                // Entries whose key starts with "comment" write only their value, so comment text
                // is stored as a raw line without a "key =" prefix.
                if (keyString.startsWith("comment")) {
                    stringData.append(value).append("\r\n");
                } else {
                    stringData.append(key).append(" = ").append(value).append("\r\n");
                }
            }
        );
        return stringData;
    }
}
