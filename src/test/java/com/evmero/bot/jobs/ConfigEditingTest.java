/*
 * Edits configs as the admin would while the config server can't be reached, and checks which
 * operations work locally and which give an error without changing state. setUp saves ConfigApi's
 * static state (available configs, cached files, selected config, trading block time), then adds
 * cfgA and cfgB, selects cfgA and caches a PAIRS, DCA and INDICATORS file for it. The tests share
 * these static structures and the local config storage, and tearDown puts back the saved values
 * and removes every stored entry that starts with "cfgA". Each request goes through
 * adminConnection(), a new client that carries the one admin cookie jar.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.TradingFile;
import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Config editing. Configs live on the config server, which can't be reached: the selected config is edited in
 * the local cache and the LOCAL_CONFIGS storage (synced later), the other paths must give the error and keep state.
 */
class ConfigEditingTest extends BotTest {

    /**
     * Only the cookie jar is kept, so each request can use a new connection and still be sent as
     * the logged-in admin.
     */
    static CookieHandler adminCookies;
    static AppPropertiesUtil props;
    /**
     * Copies of the state before the test, used only by tearDown; oldConfigs also tells where the
     * test's own names begin in the available list.
     */
    static final List<String> oldConfigs = new ArrayList<>();
    static final Map<TradingFile, CaseLessProperties> oldCache = new EnumMap<>(TradingFile.class);
    static String oldSelected;
    static long oldBlock;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        props = bean(AppPropertiesUtil.class);
        adminCookies = BotTest.admin().cookieHandler().orElseThrow();
        oldConfigs.addAll(ConfigApi.getAvailableConfigs());
        oldCache.putAll(ConfigApi.getCachedProperties());
        oldSelected = ConfigApi.getSelectedConfig();
        oldBlock = StaticUtil.lastTradingDisabledDueToConfigChange;
        // What authenticate() and ApiUtil.initialize() leave behind: the account's configs, the selected one, its files.
        ConfigApi.getAvailableConfigs().addAll(List.of("cfgA", "cfgB"));
        ConfigApi.setSelectedConfig("cfgA");
        // Each cached file is a CaseLessProperties with one key, enough for the load, download and
        // save checks below.
        ConfigApi.getCachedProperties().put(TradingFile.PAIRS, file("MARKET", "USDT"));
        ConfigApi.getCachedProperties().put(TradingFile.DCA, file("DEFAULT_DCA_max_buy_times", "3"));
        ConfigApi.getCachedProperties().put(TradingFile.INDICATORS, file("SMA_candle_period", "300"));
    }

    @AfterAll
    static void tearDown() {
        // The list returned by ConfigApi is changed in place with clear and addAll, since the
        // program reads that same list object.
        ConfigApi.getAvailableConfigs().clear();
        ConfigApi.getAvailableConfigs().addAll(oldConfigs);
        ConfigApi.setSelectedConfig(oldSelected);
        // Only the three files set in setUp are handled; a file that wasn't cached before is
        // removed instead of keeping the test's value.
        for (TradingFile f : List.of(TradingFile.PAIRS, TradingFile.DCA, TradingFile.INDICATORS)) {
            if (oldCache.containsKey(f)) {
                ConfigApi.getCachedProperties().put(f, oldCache.get(f));
            } else {
                ConfigApi.getCachedProperties().remove(f);
            }
        }
        // Local entries are keyed by config name plus file name, as in "cfgAPAIRS", or by config
        // name alone for saveAll, so a "cfgA" prefix removes all of them.
        props.getLocalConfigsMap().keySet().removeIf(k -> k.startsWith("cfgA"));
        props.getLocalConfigsToSave().keySet().removeIf(k -> k.startsWith("cfgA"));
        // Writes the storage with the cfgA entries gone, so the test entries aren't kept in the
        // saved data.
        props.saveAllStorageData();
        StaticUtil.lastTradingDisabledDueToConfigChange = oldBlock;
    }

    static CaseLessProperties file(String key, String value) {
        CaseLessProperties p = new CaseLessProperties();
        p.put(key, value);
        return p;
    }

    /** The admin session on a new connection each time: the server may close a connection after an error reply. */
    static HttpClient adminConnection() {
        // Redirects are not followed, so a redirect reply shows up as its 3xx status in the
        // assertions.
        return HttpClient.newBuilder().cookieHandler(adminCookies).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * The 30-second timeout makes a request that never gets an answer fail the test instead of
     * hanging it; the last test depends on this.
     */
    static HttpResponse<String> postText(String path, String body) throws Exception {
        return adminConnection().send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The notification list as one string, searched for the error messages that the refused saves
     * add.
     */
    static String notices() {
        return bean(EvmeRoService.class).getNotifications().toString();
    }

    @Test
    void editsAndDownloadsTheSelectedConfig() throws Exception {
        assertTrue(get(adminConnection(), "/settings/load?fileName=PAIRS").body().contains("MARKET \\u003d USDT"));
        // The body is the whole file as plain text, and an empty 200 reply means the save broke no
        // rule.
        HttpResponse<String> saved = postText("/settings/save?fileName=PAIRS&configName=cfgA", "MARKET = USDT\nDEFAULT_trading_enabled = false");
        assertEquals(200, saved.statusCode());
        assertEquals("", saved.body());
        // The key was saved as "DEFAULT_trading_enabled" and is found with
        // "default_trading_enabled", because the cached file is a CaseLessProperties.
        assertEquals("false", ConfigApi.getCachedProperties().get(TradingFile.PAIRS).get("default_trading_enabled"));
        assertTrue(props.getLocalConfigsMap().get("cfgAPAIRS").toString().contains("DEFAULT_trading_enabled"));

        // saveAll takes all three files as form fields and stores them together under the key
        // "cfgA", as JSON text holding "MARKET":"BTC".
        assertEquals(200, post(adminConnection(), "/settings/saveAll", Map.of("configName", "cfgA", "pairsData", "MARKET = BTC",
                "dcaData", "DEFAULT_DCA_max_buy_times = 2", "indicatorsData", "SMA_candle_period = 900")).statusCode());
        assertEquals("900", ConfigApi.getCachedProperties().get(TradingFile.INDICATORS).get("SMA_candle_period"));
        assertTrue(props.getLocalConfigsMap().get("cfgA").toString().contains("\"MARKET\":\"BTC\""));

        HttpResponse<byte[]> zip = adminConnection().send(HttpRequest.newBuilder(URI.create(base + "/settings/config/zipped?configName=cfgA")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        assertTrue(zip.headers().firstValue("Content-Disposition").orElse("").contains("backup-cfgA.zip"));
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each file is written as "key = value" lines ending in CRLF.
        assertEquals(Map.of("PAIRS.properties", "MARKET = BTC\r\n", "DCA.properties", "DEFAULT_DCA_max_buy_times = 2\r\n",
                "INDICATORS.properties", "SMA_candle_period = 900\r\n"), files);
        // A config name that isn't available gives 304 instead of a zip.
        assertEquals(304, get(adminConnection(), "/settings/config/zipped?configName=cfgX").statusCode());
    }

    @Test
    void settingsApisNeedTheLicenceOrAToken() throws Exception {
        String licence = Objects.toString(props.getLicense(), "");
        // The v1 endpoint checks the licence field; adding "wrong-" changes it even when the
        // stored licence is blank, which gives 401.
        assertEquals(401, post(browser(), "/settingsapi/settings/load", Map.of("fileName", "PAIRS", "license", "wrong-" + licence)).statusCode());
        HttpResponse<String> v1 = post(browser(), "/settingsapi/settings/load", Map.of("fileName", "PAIRS", "license", licence));
        assertEquals(200, v1.statusCode());
        assertTrue(v1.body().contains("MARKET"), v1.body());
        // The v2 endpoint checks the portal token; a wrong "token" field gives 401, and the
        // portalToken field with the right value gives 200.
        assertEquals(401, post(browser(), "/settingsapi/v2/settings/load", Map.of("fileName", "PAIRS", "token", "wrong")).statusCode());
        HttpResponse<String> v2 = post(browser(), "/settingsapi/v2/settings/load", Map.of("fileName", "PAIRS", "portalToken", PORTAL_TOKEN));
        assertEquals(200, v2.statusCode());
        assertTrue(v2.body().contains("MARKET"), v2.body());
    }

    @Test
    void savesBreakingARuleAreRefused() throws Exception {
        // the selected config: unknown properties are reported back, a blank save and a duplicate key are refused
        assertEquals("{\"FOO\":\"Incorrect property foo\"}", postText("/settings/save?fileName=PAIRS&configName=cfgA", "MARKET = USDT\nfoo = 1").body());
        assertEquals(304, postText("/settings/save?fileName=PAIRS&configName=cfgA", "").statusCode());
        // Saved as text so the line after the refused saveAll can show that local storage didn't
        // change.
        String stored = props.getLocalConfigsMap().toString();
        // MARKET and market are the same key when case is ignored, so this counts as a duplicate.
        assertEquals(304, post(adminConnection(), "/settings/saveAll", Map.of("configName", "cfgA", "pairsData", "MARKET = USDT\nmarket = BTC",
                "dcaData", "", "indicatorsData", "")).statusCode());
        assertEquals(stored, props.getLocalConfigsMap().toString());
        // another config goes to the config server, after the local checks
        assertEquals(304, postText("/settings/save?fileName=PAIRS&configName=cfgB", "DEFAULT_trading_enabled = true").statusCode());
        // For another config the refusal gives 304, with the reason added to the notifications
        // instead of the reply body.
        assertTrue(notices().contains("Your PAIRS config must have a MARKET property"));
        // MARKET plus six DCA buy trigger items, DEFAULT_DCA_buy_trigger_1 to _6, which is refused
        // as too many.
        StringBuilder dca = new StringBuilder("MARKET = USDT");
        for (int i = 1; i <= 6; i++) {
            dca.append("\nDEFAULT_DCA_buy_trigger_").append(i).append(" = -1");
        }
        assertEquals(304, postText("/settings/save?fileName=PAIRS&configName=cfgB", dca.toString()).statusCode());
        assertTrue(notices().contains("too many DCA items"));
        // Any config name beginning with "public-" is refused.
        assertEquals(304, postText("/settings/save?fileName=PAIRS&configName=public-mine", "MARKET = USDT").statusCode());
        assertTrue(notices().contains("public- is a reserved word"));
        // a new config copied from a public one in setup is refused once the account holds maxConfigsAllowed
        List<String> configs = ConfigApi.getAvailableConfigs();
        List<String> before = new ArrayList<>(configs);
        // Adds names "c" followed by the current size until the list holds the maximum, so the
        // copy from a public config has no room.
        while (configs.size() < ConfigApi.getMaxConfigsAllowed()) {
            configs.add("c" + configs.size());
        }
        try {
            HttpResponse<String> setup = post(adminConnection(), "/setup/config", Map.of("tab", "publicConfig", "publicConfig", "public-x", "publicConfigName", "c6"));
            assertTrue(setup.body().contains("maximum number (" + ConfigApi.getMaxConfigsAllowed() + ")"), setup.body());
        } finally {
            // retainAll drops the padding names added above and keeps the entries that were there
            // before.
            configs.retainAll(before);
        }
    }

    @Test
    void unreachableConfigServerGivesTheErrorAndKeepsState() throws Exception {
        // Saves a DCA file for cfgA first, so that a local "cfgADCA" entry exists to check after
        // the failed operations; this reply isn't checked.
        postText("/settings/save?fileName=DCA&configName=cfgA", "DEFAULT_DCA_max_buy_times = 4");
        // The cached PAIRS file from before the operations below, compared with the cache after
        // them.
        CaseLessProperties pairs = ConfigApi.getCachedProperties().get(TradingFile.PAIRS);
        // Switch, rename, delete, and a copy with a bad or unknown name each answer 304.
        assertEquals(304, post(adminConnection(), "/settings/config/switch", Map.of("configName", "cfgB")).statusCode());
        assertEquals(304, post(adminConnection(), "/settings/config/rename", Map.of("configName", "cfgB", "newName", "cfgC")).statusCode());
        assertEquals(304, post(adminConnection(), "/settings/config/delete", Map.of("configName", "cfgB")).statusCode());
        assertEquals(304, post(adminConnection(), "/settings/config/delete", Map.of("configName", "cfgA")).statusCode());
        assertEquals(304, post(adminConnection(), "/settings/config/copy", Map.of("fromConfigName", "cfgA", "toConfigName", "bad name")).statusCode());
        assertEquals(304, post(adminConnection(), "/settings/config/copy", Map.of("fromConfigName", "cfgX", "toConfigName", "cfgC")).statusCode());
        // A copy with valid names gets as far as the unreachable server, so the test requires only
        // that it doesn't report success.
        assertNotEquals(200, post(adminConnection(), "/settings/config/copy", Map.of("fromConfigName", "cfgA", "toConfigName", "cfgC")).statusCode());
        // setUp appended cfgA and cfgB after the configs that were there before, so the tail past
        // oldConfigs must still be just those two.
        assertEquals(List.of("cfgA", "cfgB"), ConfigApi.getAvailableConfigs().subList(oldConfigs.size(), ConfigApi.getAvailableConfigs().size()));
        assertEquals("cfgA", ConfigApi.getSelectedConfig());
        assertEquals(pairs, ConfigApi.getCachedProperties().get(TradingFile.PAIRS));
        assertTrue(props.getLocalConfigsMap().containsKey("cfgADCA"));
        // the failed copy doesn't leave cfgC marked as being saved: loading it answers (not found) instead of waiting
        HttpResponse<String> load = postText("/settings/load?fileName=PAIRS&configName=cfgC", "");
        // The load of cfgC answers 404 within postText's 30-second timeout.
        assertEquals(404, load.statusCode());
        assertFalse(ConfigApi.getAvailableConfigs().contains("cfgC"));
    }
}
