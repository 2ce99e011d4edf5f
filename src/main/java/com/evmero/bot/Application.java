/*
 * Starts the application as a Spring Boot web server backed by a SQLite database, then checks
 * whether it can run. main reads command-line flags and insists on an -Xmx JVM argument.
 * setupApplication fills the shared static props map with session, compression, datasource, SSL,
 * port and context-path settings, runs the database checks, migration and backups, then starts the
 * Spring context. The port and context path it picks are stored in StaticUtil fields that startup
 * later reads. Once beans are wired, startup checks the clock, bind address, port, license,
 * exchange and API keys, and sets StaticUtil flags that decide which setup step is requested.
 * destroy marks the bot as stopping and tears the context and scheduler down.
 */
package com.evmero.bot;

import com.evmero.bot.services.CheckSetupService;
import com.evmero.bot.services.LocalConfigService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.DirectDatabaseMigrationService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.data.core.Exchanges;
import com.evmero.data.generic.HTTPClientManager;

import de.dentrassi.crypto.pem.PemKeyStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.hibernate.JDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * JPA repositories and entities are scanned only in the two named packages; scheduling, async
 * execution and retry support are switched on for the whole context.
 */
@SpringBootApplication
@EnableJpaRepositories(basePackages = "com.evmero.bot.repositories")
@Configuration
@EnableScheduling
@EnableAsync
@EnableRetry
@EntityScan(basePackages = "com.evmero.bot.entities")
public class Application {

    /**
     * Shared by the static methods, which run before any Spring context exists, and by the
     * instance methods; the static initializer changes log4j's internal status logger, not this
     * logger.
     */
    private static final org.apache.logging.log4j.Logger log = LogManager.getLogger(Application.class);

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private CheckSetupService checkSetupService;
    @Autowired
    private MessagingService messagingService;

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private Util util;
    @Autowired
    private ApiUtil apiUtil;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private LocalConfigService localConfigService;

    /**
     * Read once at class loading. The value "0.0.0" is treated as a local build: the status logger
     * stays on, startup notifications are skipped, resolveBuildNumber ignores it and the
     * upgrade-path gate in setupApplication is bypassed.
     */
    private static String ptversion = Util.getVersion();

    /**
     * Assigned only after SpringApplicationBuilder.run returns, so it stays null while a first
     * start fails; destroy relies on that and skips the config sync and close in that case.
     */
    public static ConfigurableApplicationContext applicationContext = null;
    /**
     * The same array is passed on unchanged to SpringApplicationBuilder.run inside
     * setupApplication.
     */
    public static String[] args;
    /**
     * Created by setupApplication before its loop and then extended by setupDBPropertiesAndBackup,
     * which would throw NullPointerException if it ran first.
     */
    private static Map<String, Object> props;
    /**
     * Stays null until setupDBPropertiesAndBackup runs, so getDbName returns null before the first
     * start attempt.
     */
    private static String dbName;
    /**
     * Set when the SQLite file was missing; setupApplication then skips migration and stored
     * settings and reads port and context path from AppPropertiesUtil instead.
     */
    private static boolean dbJustCreated = false;

    /**
     * destroy casts this to ConcurrentTaskScheduler and its executor to ScheduledExecutorService,
     * so any other TaskScheduler implementation would make shutdown throw ClassCastException.
     */
    @Autowired
    private TaskScheduler scheduledExecutor;

    /**
     * Not required, so it is null when no build information is on the classpath;
     * resolveBuildNumber then falls back to the package version.
     */
    @Autowired(required = false)
    private BuildProperties buildProperties;

    static {
        // silence the log4j status logger outside of local builds
        if (!ptversion.equals("0.0.0")) {
            // Lowering the level alone leaves listeners that are already registered, so each one
            // is removed too; any failure is swallowed so class loading still completes.
            try {
                StatusLogger.getLogger().setLevel(Level.OFF);
                for (StatusListener statusListener : StatusLogger.getLogger().getListeners()) {
                    StatusLogger.getLogger().removeListener(statusListener);
                }
            } catch (Exception ignored) {
            }
        }
        // Sets the java.util.logging level of the logger named after OkHttpClient to FINE.
        Logger.getLogger(OkHttpClient.class.getName()).setLevel(java.util.logging.Level.FINE);
    }

    @PostConstruct
    public void startup() throws Exception {

        // If encrypting the build number gives a blank value, the encrypted current epoch seconds
        // is tried instead.
        StaticUtil.guiVersion = util.encrypt(resolveBuildNumber());
        if (StringUtils.isBlank(StaticUtil.guiVersion)) {
            StaticUtil.guiVersion = util.encrypt(Long.toString(Util.getDateTimeSeconds()));
        }

        // contextPath can still be null here, so an empty string is logged in its place.
        String path = StaticUtil.contextPath == null ? "" : StaticUtil.contextPath;
        if (EvmeRoService.getActiveExchange().equals(Exchanges.EMPTY)) {
            log.info("PT INFO - Version: {} -- Port: {} -- Path: {}", ptversion, StaticUtil.port, path);
        } else {
            log.info("PT INFO - Version: {} -- Port: {} -- Exchange: {} -- Path: {}", ptversion, StaticUtil.port, EvmeRoService.getActiveExchange().name(), path);
        }
        String version = System.getProperty("java.version");
        log.info("Java Version: {}", version);
        // Only version strings beginning with "11." trigger the notification and the error log;
        // any other non-8 version passes silently.
        if (version.startsWith("11.")) {
            EvmeRoService.addNotification("Be adviced that Java 8 is required, any other version is NOT supported.");
            log.error("Be adviced that Java 8 is required, any other version is NOT supported.");
        }

        int port = StaticUtil.port;
        String serverAddress = appPropertiesUtil.getServerAddress();

        util.setup();


        InetAddress inetAddress = null;
        try {
            if (StaticUtil.serveraddressForceOff) {
                throw new UnknownHostException();
            }
            if (StringUtils.isBlank(serverAddress)) {
                serverAddress = "0.0.0.0";
            }
            if (!StringUtils.equalsIgnoreCase(serverAddress, "0.0.0.0")) {
                inetAddress = InetAddress.getByName(serverAddress);

            }
            HTTPClientManager.resetClients(90, inetAddress);
            if (configApi.hasBindErrorWithServerTime()) {
                throw new UnknownHostException();
            }
        } catch (UnknownHostException e) {
            log.error("You provided an incorrect IP address for server address. starting with global");
            inetAddress = InetAddress.getByName("0.0.0.0");
            HTTPClientManager.resetClients(90, inetAddress);
            appPropertiesUtil.setServerAddress("0.0.0.0");
            appPropertiesUtil.saveAllData();
        }

        // A present value is an error message meaning the port cannot be used, and the process
        // then exits with status 0.
        Optional<String> portValue = StaticUtil.available(serverAddress, port);
        if (portValue.isPresent()) {
            log.error(portValue.get());
            System.exit(0);
        }


        // A server time of 0 counts as correct, so an unreachable time source does not stop the
        // start.
        if (!checkUTCdateCorrect(configApi.getServerTime())) {
            log.error("Your system clock and timezone are not correct; fix this before you can continue");
            System.exit(0);
        }

        // Errors are sorted by substring: license text requests license setup, and slot-limit text
        // requests exchange setup and marks the account invalid. Anything else is only logged.
        // During initial setup all errors are ignored here.
        Optional<String> error = configApi.authenticate(false);
        if (error.isPresent()) {
            if (!StaticUtil.isInitialSetup()) {
                if (error.get().contains("Your license is not valid") || error.get().contains("expired") || error.get().contains("invalid_license")) {
                    StaticUtil.doLicenseSetup = true;
                } else if (StringUtils.containsIgnoreCase(error.get(), "Total allowed") || StringUtils.containsIgnoreCase(error.get(), "no_more_slots")) {
                    log.error(error.get());
                    StaticUtil.doExchangeSetup = true;
                    StaticUtil.invalidAccount = true;
                } else {
                    log.error(error.get());
                }
            }
        } else {
            try {
                // Called only to see whether it throws; an exception means no exchange is
                // configured, so exchange setup is requested.
                EvmeRoService.getActiveExchange();
            } catch (Exception e) {
                StaticUtil.doExchangeSetup = true;
            }
            if (!StaticUtil.doExchangeSetup) {
                Optional<String> result = Optional.empty();
                // A failed initialize turns into a result holding its message, or the class name
                // when the message is null; initService and the key check are then skipped and the
                // failure is classified below like a failed key check.
                try {
                    apiUtil.initialize();
                } catch (Exception e) {
                    result = Optional.of(StringUtils.defaultString(e.getMessage(), e.getClass().getName()));
                }
                if (!result.isPresent()) {
                    evmeRoService.initService(true);
                    // A blank stored passphrase is replaced with a fixed default before the keys
                    // are checked.
                    String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
                    result = checkSetupService.checkApiKeysForMarket(
                            Exchanges.getEnum(appPropertiesUtil.getExchange()),
                            appPropertiesUtil.getApiKey(), appPropertiesUtil.getApiSecret(), passphrase, appPropertiesUtil.getAccount(),
                            appPropertiesUtil.isTestNet(), appPropertiesUtil.isMarginTrading(), appPropertiesUtil.isTestMode());
                }
                // A present result containing "Looking good" counts as success. Any other result
                // is sorted by isApiCredentialError: "AuthenticationError: bad key" sets
                // invalidApiCredentials, while a timeout message requests API key setup instead.
                // An empty result clears invalidApiCredentials.
                if (result.isPresent()) {
                    if (!result.get().contains("Looking good")) {
                        log.error("Problem: {}", result.get());
                        if (isApiCredentialError(result.get())) {
                            StaticUtil.invalidApiCredentials = true;
                        } else {
                            StaticUtil.doApiKeySetup = true;
                        }
                    }
                } else {
                    StaticUtil.invalidApiCredentials = false;
                }

                // A selected config of "not-found", in any letter case, means no trading config
                // was chosen, so config setup is requested outside initial setup.
                if (!StaticUtil.isInitialSetup() && ConfigApi.getSelectedConfig().equalsIgnoreCase("not-found")) {
                    StaticUtil.doConfigSetup = true;
                }
            }
        }

        Integer termsVersion = appPropertiesUtil.getTermsVersion();
        // A missing stored terms version counts as outdated, as does any stored value that differs
        // from StaticUtil.TERMS_VERSION; either case sends the dashboard message to all platforms
        // and sets doSystemChange.
        boolean doTerms = termsVersion == null ? true : termsVersion != StaticUtil.TERMS_VERSION;
        if (doTerms && !StaticUtil.isInitialSetup()) {
            String message = "Navigate to your PT Dashboard. Action required for trading to start";
            log.info(message);
            messagingService.sendMessage(MessagingPlatform.ALL, message, false);
            StaticUtil.doSystemChange = true;
        }

        String uniqueVersion = appPropertiesUtil.getUniqueVersion();
        // The stored id is compared case-insensitively with StaticUtil.getId(); a null stored
        // value skips the check entirely.
        if (uniqueVersion != null) {
            if (!uniqueVersion.equalsIgnoreCase(StaticUtil.getId())) {
                log.info("Unknown system detected. Please login to your bot for trading to start");
                StaticUtil.doSystemChange = true;
            }
        }

        if (StaticUtil.isInitialSetup()) {
            log.info("Please finish the setup process in your browser");
        }

        startupNotifications();
    }

    /**
     * Lowercases the text (null becomes empty and yields false) and looks for credential-related
     * words; for example "HTTP 403 Forbidden" matches on "forbidden".
     */
    private boolean isApiCredentialError(String error) {
        String message = StringUtils.defaultString(error).toLowerCase(Locale.ROOT);
        return message.contains("authenticationerror")
                || message.contains("api key")
                || message.contains("api-key")
                || message.contains("api secret")
                || message.contains("unauthorized")
                || message.contains("forbidden")
                || message.contains("permission");
    }

    /**
     * Tries four sources in turn: the app.buildnumber build property, the jar manifest
     * Implementation-Version, ptversion unless it is blank or "0.0.0", and finally the current
     * epoch seconds, so the returned value is never blank.
     */
    private String resolveBuildNumber() {
        if (buildProperties != null) {
            String buildNumber = buildProperties.get("app.buildnumber");
            if (StringUtils.isNotBlank(buildNumber)) {
                return buildNumber;
            }
        }

        Package pkg = Application.class.getPackage();
        if (pkg != null && StringUtils.isNotBlank(pkg.getImplementationVersion())) {
            return pkg.getImplementationVersion();
        }

        if (StringUtils.isNotBlank(ptversion) && !"0.0.0".equals(ptversion)) {
            return ptversion;
        }

        // fall back to the current timestamp
        return Long.toString(Util.getDateTimeSeconds());
    }

    /**
     * The stopping flag is set before the null check, so it is set even when the context never
     * started. The configs are synced next, the method waits five seconds and then closes the
     * context. After that it calls shutdown on the scheduler's executor every 500 ms until
     * isShutdown reports true.
     */
    @PreDestroy
    public void destroy() throws InterruptedException {
        EvmeRoService.setStoppingBot(true);

        if (applicationContext == null) {
            return;
        }
        localConfigService.syncConfig("Syncing saved configs before shutdown");

        Thread.sleep(5000);

        log.info("trying to shutdown...");

        applicationContext.close();

        if (scheduledExecutor != null) {
            do {
                log.info("trying to shutdown scheduledExecutor...");
                ((ScheduledExecutorService) ((ConcurrentTaskScheduler) scheduledExecutor).getConcurrentExecutor()).shutdown();
                Thread.sleep(500);
            } while (!((ScheduledExecutorService) ((ConcurrentTaskScheduler) scheduledExecutor).getConcurrentExecutor()).isShutdown());
        }
    }

    /**
     * Each option is found by substring match, the first match wins, and its value is the text
     * between the first and second "="; "--server.port.assign=8090" gives 8090. A missing option
     * gives 0 or an empty string, and a non-numeric port throws NumberFormatException.
     */
    public static void main(String[] args) {
        String assignPort = Arrays.stream(args).filter(e -> e.contains("--server.port.assign")).findFirst().orElse("");
        int port = assignPort.split("=").length > 1 ? Integer.parseInt(assignPort.split("=")[1]) : 0;
        String managerToken = Arrays.stream(args).filter(e -> e.contains("--server.manager.token")).findFirst().orElse("");
        StaticUtil.managerToken = managerToken.split("=").length > 1 ? managerToken.split("=")[1] : "";
        String portalToken = Arrays.stream(args).filter(e -> e.contains("--server.portal.token")).findFirst().orElse("");
        StaticUtil.portalToken = portalToken.split("=").length > 1 ? portalToken.split("=")[1] : "";
        String managerContext = Arrays.stream(args).filter(e -> e.contains("--server.manager.context")).findFirst().orElse("");
        managerContext = managerContext.split("=").length > 1 ? managerContext.split("=")[1] : "";

        // These flags only need to appear somewhere in an argument; no value is read.
        boolean sslForceOff = Arrays.stream(args).anyMatch(e -> e.contains("--server.ssl.forceoff"));
        boolean portForceNew = Arrays.stream(args).anyMatch(e -> e.contains("--server.port.forcenew"));
        StaticUtil.serveraddressForceOff = Arrays.stream(args).anyMatch(e -> e.contains("--server.address.forceoff"));

        Application.args = args;

        // Registered before setupApplication so that KeyStore.getInstance can resolve a PEM
        // keystore type when the SSL settings are checked.
        Security.addProvider(new PemKeyStoreProvider());

        // Exits with status 0 unless some JVM input argument contains "Xmx", printing launch
        // instructions for each platform.
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        if (arguments.stream().noneMatch(e -> e.contains("Xmx"))) {

            log.error("Windows: Please copy Run-EvmeRo.cmd from the zip file too");
            log.error("Linux/Mac: Please copy pm2-EvmeRo.json from the zip and update your pm2 script");
            log.error("Other: Please start the bot by specifying at least an -Xmx and -Xms value");

            System.exit(0);
        }
        setupApplication(sslForceOff, portForceNew, port, managerContext);
    }

    /**
     * When data/ptdb.db is missing, it creates the data folder (only logging if that fails),
     * switches Hibernate to schema creation and sets dbJustCreated. An existing file must pass
     * DirectDatabaseMigrationService.sanityCheck or the process exits. A backup runs in both
     * cases.
     */
    private static void setupDBPropertiesAndBackup() {
        dbName = "ptdb";
        File newdbfile = new File("data/" + dbName + ".db");

        // The SQLite URL enables a shared cache, the WAL journal, a 60000 ms busy timeout and
        // auto_vacuum=1.
        props.put("spring.datasource.url", "jdbc:sqlite:file:./data/" + dbName + ".db?cache=shared&journal_mode=WAL&busy_timeout=60000&auto_vacuum=1");
        props.put("spring.datasource.username", "");
        props.put("spring.datasource.password", "");
        props.put("spring.datasource.driver-class-name", "org.sqlite.JDBC");
        props.put("spring.jpa.show-sql", "false");
        props.put("spring.jpa.hibernate.ddl-auto", "none");

        if (!newdbfile.exists()) {
            if (!new File("data").exists()) {
                if (!new File("data").mkdir()) {
                    log.error("data folder could not be created. Please create it manually");
                }
            }
            props.put("spring.jpa.hibernate.ddl-auto", "create");
            dbJustCreated = true;
        }
        props.put("spring.datasource.tomcat.max-wait", "1");
        props.put("spring.jpa.properties.hibernate.dialect", "com.evmero.bot.sqlite.MySQLiteDialect");

        boolean requiredFileExists = false;
        if (newdbfile.exists()) {
            requiredFileExists = true;
        }
        if (requiredFileExists) {
            if (!DirectDatabaseMigrationService.sanityCheck()) {
                System.exit(0);
            }
        }

        // Runs only after the database properties are in place and any sanity check has passed.
        Util.backupDatabase(dbName, "backup", 20);
    }

    /**
     * A local "0.0.0" build sends nothing. Otherwise the start message goes out now and a JVM
     * shutdown hook sends the shutdown message when the process exits.
     */
    private void startupNotifications() {
        if (Util.getVersion().equals("0.0.0")) {
            return;
        }

        messagingService.sendStartupMessage(MessagingPlatform.ALL);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> messagingService.sendShutdownMessage(MessagingPlatform.ALL)));
    }

    /**
     * timestamp is in epoch seconds and must be within 300 seconds of the local UTC clock either
     * way: server 1000 against local 1400 gives 400, which is too far. A value of 0 or any
     * exception counts as correct.
     */
    private static boolean checkUTCdateCorrect(long timestamp) {
        if (timestamp == 0) {
            return true;
        }

        boolean correct;
        try {
            LocalDateTime onlineTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.of("UTC"));
            LocalDateTime myTime = LocalDateTime.now(ZoneId.of("UTC"));
            correct = Math.abs(Duration.between(onlineTime, myTime).getSeconds()) < 300;

            if (!correct) {
                log.info("Internet Time: {}, Your time {}", onlineTime, myTime);
            }
        } catch (Exception e) {
            log.info(e);
            return true;
        }
        return correct;
    }

    public static String getDbName() {
        return dbName;
    }

    /**
     * retry is cleared before the context is started, so after a JDBCException the loop ends and
     * the method returns with applicationContext unchanged.
     */
    private static void setupApplication(boolean sslForceOff, boolean portForceNew, int assignPort, String managerContext) {

        EvmeRoService.setStoppingBot(false);

        // The locations are searched in order, so files under ext-resources override those in the
        // source tree, which override those on the classpath.
        String templatePath = "file:./ext-resources/templates/, file:./src/main/resources/templates/, classpath:/templates";
        String staticPath = "file:./ext-resources/static/, file:./src/main/resources/static/, classpath:/META-INF/resources/,classpath:/resources/,classpath:/static/,classpath:/public/";
        props = new HashMap<>();

        props.put("server.servlet.session.cookie.http-only", true);
        //cookie is stored for 7 days
        props.put("server.servlet.session.cookie.max-age", TimeUnit.DAYS.toSeconds(7));
        //after login, the session timeout after 7 days
        props.put("server.servlet.session.timeout", TimeUnit.DAYS.toSeconds(7));
        //sessions are not persisted across restarts
        props.put("server.servlet.session.persistent", false);
        // Jetty is limited to two worker threads.
        props.put("server.jetty.max-threads", 2);

        // Errors are forwarded to AppErrorController, mapped to /error/*.
        props.put("server.error.path", "/error/page");

        // The optional: prefix lets the start go ahead when application.properties is absent from
        // the classpath.
        props.put("spring.config.location", "optional:classpath:application.properties");
        props.put("spring.profiles.active", "live");

        props.put("spring.freemarker.prefer-file-system-access", true);

        //set compression to true
        props.put("server.compression.enabled", true);
        props.put("server.compression.mime-types", "text/html,text/xml,text/plain,text/css,text/javascript,application/javascript,application/json,application/xml");

        props.put("spring.jpa.properties.hibernate.query.in_clause_parameter_padding", "true");
        props.put("spring.main.banner-mode", "off");
        props.put("server.jetty.max-http-post-size", "6000000");

        boolean retry = true;

        while (retry) {

            setupDBPropertiesAndBackup();

            // For an existing database a version change first makes an upgrade backup, so "2.5.1"
            // gives the name "ptdb-2-5-1". The gate compares the first three characters of
            // ptversion: with ptversion "3.1.0" the prefix is "3.1", so a last version of "3.0.4"
            // stops the start unless it contains "2.5".
            if (!dbJustCreated) {
                String lastVersion = DirectDatabaseMigrationService.getBotVersion();
                // back up the database when the version changed
                if (StringUtils.isNotBlank(lastVersion) && !lastVersion.equalsIgnoreCase(ptversion)) {
                    Util.backupDatabase(dbName, dbName + "-" + lastVersion.replace(".", "-"), "upgrade-backup", 5);
                }

                if (StringUtils.isNotBlank(lastVersion) && !ptversion.equals("0.0.0") //if not local
                        && !lastVersion.startsWith(ptversion.substring(0, 3)) //and not same major version
                        && !lastVersion.contains("2.5") // and the last version is not 2.5
                ) {
                    log.info("You need to upgrade to the latest release of 2.5 before using this version");
                    return;
                }
                // Migration runs only after the upgrade backup and the version gate, and before
                // the settings are read, so it sees the migrated schema.
                DirectDatabaseMigrationService.doSQLMigration();

                Map<SettingName, String> settingEntityMap = DirectDatabaseMigrationService.getSettingEntities();

                // Without a stored LICENSE, the port and context path are taken from
                // AppPropertiesUtil, not the database. An unparsable PORT becomes 0 through
                // NumberUtils.toInt, which triggers the port scan below.
                if (!settingEntityMap.containsKey(SettingName.LICENSE)) {
                    AppPropertiesUtil appPropertiesUtil = new AppPropertiesUtil();
                    settingEntityMap.put(SettingName.PORT, String.valueOf(appPropertiesUtil.getPort()));
                    settingEntityMap.put(SettingName.CONTEXT_PATH, appPropertiesUtil.getContextPath());
                }
                if (settingEntityMap.containsKey(SettingName.PORT)) {
                    StaticUtil.port = NumberUtils.toInt(settingEntityMap.get(SettingName.PORT));
                }
                if (settingEntityMap.containsKey(SettingName.CONTEXT_PATH)) {
                    StaticUtil.contextPath = settingEntityMap.get(SettingName.CONTEXT_PATH);
                }

                try {
                    // Defaults to "GMT-0" and is replaced only by a stored, non-null TIMEZONE
                    // value.
                    System.setProperty("timezone", "GMT-0");
                    if (settingEntityMap.containsKey(SettingName.TIMEZONE) && settingEntityMap.get(SettingName.TIMEZONE) != null) {
                        System.setProperty("timezone", settingEntityMap.get(SettingName.TIMEZONE));
                    }
                } catch (Exception ignored) {
                }

                if (sslForceOff) {
                    log.info("Forcing SSL to be off");
                }
                // SSL is used only when it is not forced off and a keystore path is stored. The
                // keystore is test-loaded first: a null type, a missing file, a wrong password or
                // a PEM type without a .properties path all land in the catch. Only a successful
                // load copies the SSL settings into props; otherwise the server starts without
                // SSL.
                if (!sslForceOff && settingEntityMap.containsKey(SettingName.SSL_KEY_STORE) && StringUtils.isNotBlank(settingEntityMap.get(SettingName.SSL_KEY_STORE))) {

                    boolean sslCorrect = false;

                    try {
                        String store = settingEntityMap.get(SettingName.SSL_KEY_STORE);
                        String type = settingEntityMap.get(SettingName.SSL_KEY_STORE_TYPE);
                        String storePassword = settingEntityMap.get(SettingName.SSL_KEY_STORE_PASSWORD);
                        if (StringUtils.containsIgnoreCase(type, "PEM") && !StringUtils.endsWithIgnoreCase(store, ".properties")) {
                            throw new Exception("When using PEM you must define it in a .properties file");
                        }
                        FileInputStream is = new FileInputStream(store);
                        KeyStore keystore = KeyStore.getInstance(type);
                        keystore.load(is, storePassword == null ? null : storePassword.toCharArray());
                        sslCorrect = true;
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        log.error("Error loading ssl keystore. We will start without ssl");
                    }

                    if (sslCorrect) {
                        props.put("server.ssl.key-store", settingEntityMap.get(SettingName.SSL_KEY_STORE));
                        if (settingEntityMap.containsKey(SettingName.SSL_KEY_ALIAS)) {
                            props.put("server.ssl.key-alias", settingEntityMap.get(SettingName.SSL_KEY_ALIAS));
                        }
                        if (settingEntityMap.containsKey(SettingName.SSL_KEY_PASSWORD)) {
                            props.put("server.ssl.key-password", settingEntityMap.get(SettingName.SSL_KEY_PASSWORD));
                        }
                        if (settingEntityMap.containsKey(SettingName.SSL_KEY_STORE_PASSWORD)) {
                            props.put("server.ssl.key-store-password", settingEntityMap.get(SettingName.SSL_KEY_STORE_PASSWORD));
                        }
                        if (settingEntityMap.containsKey(SettingName.SSL_KEY_STORE_TYPE)) {
                            props.put("server.ssl.key-store-type", settingEntityMap.get(SettingName.SSL_KEY_STORE_TYPE));
                        }
                    }
                }
            } else {
                // A freshly created database has no stored settings yet, so port and context path
                // come from AppPropertiesUtil.
                AppPropertiesUtil appPropertiesUtil = new AppPropertiesUtil();
                StaticUtil.port = appPropertiesUtil.getPort();
                StaticUtil.contextPath = appPropertiesUtil.getContextPath();
            }
            // The manager context is used only when the bot's own context path is blank or just
            // "/".
            if ((StringUtils.isBlank(StaticUtil.contextPath) || StaticUtil.contextPath.equals("/")) && StringUtils.isNotBlank(managerContext)) {
                StaticUtil.contextPath = managerContext;
            }
            // An invalid context path is logged and replaced with "/".
            Optional<String> result = StaticUtil.validateContextPath(StaticUtil.contextPath);
            if (result.isPresent()) {
                log.error(result.get() + "");
                StaticUtil.contextPath = "/";
            }
            // An assigned port from the command line overrides the stored one and sets forcePort.
            if (assignPort > 0) {
                StaticUtil.port = assignPort;
                StaticUtil.forcePort = true;
            }
            //reset this value
            retry = false;
            try {
                // With --server.port.forcenew, a free current port is kept. Port 0, or a
                // forced-new port that is busy, starts a scan from 8081: 100 ports when forced,
                // otherwise 20. If 8081 is busy and 8082 is free, the port becomes 8082. When no
                // port in range is free, the previous value is kept.
                boolean portFound = false;
                // port is assigned, check if we can use the port already
                if (StaticUtil.port > 0 && portForceNew) {
                    if (!StaticUtil.available("0.0.0.0", StaticUtil.port).isPresent()) {
                        portFound = true;
                    }
                }
                if (StaticUtil.port == 0 || (!portFound && portForceNew)) {
                    int totalScan = portForceNew ? 100 : 20;
                    // scan from the base port for a free one
                    for (int i = 0; i < totalScan; i++) {
                        if (!StaticUtil.available("0.0.0.0", 8081 + i).isPresent()) {
                            StaticUtil.port = 8081 + i;
                            break;
                        }
                    }
                }

                props.put("spring.freemarker.template-loader-path", templatePath);
                props.put("spring.web.resources.static-locations", staticPath);

                props.put("server.port", StaticUtil.port);
                props.put("server.servlet.context-path", StaticUtil.contextPath);
                // Browsers share cookies across ports on the same host, so putting the port in the
                // cookie name stops instances on one machine from overwriting each other's
                // sessions.
                props.put("server.servlet.session.cookie.name", String.format(Locale.US, "JSESSIONID-PT_%s", StaticUtil.port));

                // Circular bean references are allowed, and the startup info banner is not logged.
                applicationContext = new SpringApplicationBuilder()
                        .sources(Application.class)
                        .properties(props)
                        .logStartupInfo(false)
                        .allowCircularReferences(true)
                        .registerShutdownHook(false)
                        .run(args);
                // The shutdown hook is registered once started: a System.exit during startup would wait forever on it.
                applicationContext.registerShutdownHook();
            } catch (JDBCException e) {
                // Only the message is logged; the process keeps running without a started context.
                log.error(e.getMessage());
            } catch (Throwable e) {
                // Walks the cause chain and keeps the deepest non-null message. A startup wrapper
                // caused by a bind error with the message "Address already in use" logs that
                // message, prints the stack trace and exits with status 0.
                Throwable cause = e;
                String errorMessage = cause.getMessage();
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                    if (cause.getMessage() != null) {
                        errorMessage = cause.getMessage();
                    }
                }
                log.error(errorMessage);
                e.printStackTrace();
                if (log.isDebugEnabled()) {
                    e.printStackTrace();
                }
                System.exit(0);
            }
        }
    }
}
