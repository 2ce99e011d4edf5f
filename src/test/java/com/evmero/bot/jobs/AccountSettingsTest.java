/*
 * Checks through HTTP that saving account settings stores ordinary values but leaves the licence
 * and key settings as they were, that reading them back hides secrets by role, and that hot config
 * and the two global toggles take effect. setUp runs once for the class and leaves one logged-in
 * admin client that both tests share. Each test puts back what it changes, such as the licence
 * field and the toggles, in a finally block, so the running program stays as it was for later test
 * classes.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.TradingFile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Account settings, hot config and the global sell-only and trading toggles. */
class AccountSettingsTest extends BotTest {

    /**
     * One endpoint for both directions: GET reads the settings and a JSON POST writes them.
     */
    private static final String SETTINGS = "/api/v2/account/settings";
    /**
     * Holds the admin session cookie made by admin(); every request from it is sent as the
     * logged-in admin.
     */
    private static HttpClient admin;

    /**
     * start() comes first because licensed() and admin() look up beans in the started context and
     * send requests to the base URL it sets.
     */
    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        admin = admin();
    }

    private static JsonObject json(String path, HttpClient client) throws Exception {
        return JsonParser.parseString(get(client, path).body()).getAsJsonObject();
    }

    /**
     * The four values are read in the listed order, so two calls give lists that compare equal
     * exactly when none of them changed.
     */
    private static List<String> secrets() {
        RepositoryService repo = bean(RepositoryService.class);
        return List.of(SettingName.LICENSE, SettingName.API_KEY, SettingName.API_SECRET, SettingName.UNIQUE_VERSION).stream()
                .map(s -> repo.getSettingByName(s).getValue()).collect(Collectors.toList());
    }

    @Test
    void accountSettingsSaveButNeverTheSecrets() throws Exception {
        List<String> secrets = secrets();
        // SITE_NAME is sent with spaces around it and arrives as "Test Bot", so the value is
        // trimmed when saved.
        assertEquals(204, postJson(admin, SETTINGS, "{\"SITE_NAME\":\" Test Bot \",\"LICENSE\":\"AAAAA-BBBBB\",\"API_KEY\":\"k\",\"API_SECRET\":\"s\",\"UNIQUE_VERSION\":\"u\"}").statusCode());
        RepositoryService repo = bean(RepositoryService.class);
        assertEquals("Test Bot", repo.getSettingByName(SettingName.SITE_NAME).getValue());
        // Same list as before the POST, so the LICENSE, API_KEY, API_SECRET and UNIQUE_VERSION
        // values in the body were ignored.
        assertEquals(secrets, secrets());
        // one bad value rejects the whole request
        assertEquals(304, postJson(admin, SETTINGS, "{\"SITE_NAME\":\"Other\",\"PROTECTION_SERVICE_UNAVAILABLE\":\"1\"}").statusCode());
        assertEquals("Test Bot", repo.getSettingByName(SettingName.SITE_NAME).getValue());

        // shown back with the licence masked (an installed bot has one) and without keys
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        // The raw field is saved through reflection and written back the same way, so even a null
        // licence is restored without going through setLicense.
        Object licence = ReflectionTestUtils.getField(props, "license");
        // The expected display keeps the first five and the last five characters with five stars
        // between them: "ABCDE-TEST-12345" is shown as "ABCDE*****12345".
        props.setLicense("ABCDE-TEST-12345");
        JsonObject shown;
        try {
            // Inside try so that the real licence goes back even if the request or the parsing
            // throws.
            shown = json(SETTINGS, admin);
        } finally {
            ReflectionTestUtils.setField(props, "license", licence);
        }
        assertEquals("Test Bot", shown.get("SITE_NAME").getAsString());
        assertEquals("ABCDE*****12345", shown.get("LICENSE").getAsString());
        assertFalse(shown.has("API_KEY") || shown.has("API_SECRET") || shown.has("UNIQUE_VERSION"), shown.toString());
        // a read-only user sees only language and skin
        assertEquals(Set.of("LANGUAGE", "SKIN"), json(SETTINGS + "?portalToken=" + PORTAL_TOKEN + "&portalSessionType=MONITOR", browser()).keySet());
    }

    @Test
    void hotConfigAndGlobalToggles() throws Exception {
        // The key is posted as "Test_Hot_Key" and read back as "test_hot_key", so the test expects
        // the stored hot config to be looked up without regard to case.
        assertEquals(204, post(admin, "/api/v2/hotconfig/save", Map.of("propertyName", "Test_Hot_Key", "value", "42")).statusCode());
        assertEquals("42", Util.getStrategyProperty(TradingFile.HOTCONFIG, "test_hot_key"));

        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        // Each toggle is posted as the opposite of its current value, so the change shows up
        // whatever state the program started in.
        boolean som = props.isGlobalSOM();
        boolean trading = props.isGlobalTradingEnabled();
        try {
            assertEquals(204, post(admin, "/api/v2/globalSellOnlyMode", Map.of("enabled", String.valueOf(!som))).statusCode());
            assertEquals(204, post(admin, "/api/v2/globalTradingEnabled", Map.of("enabled", String.valueOf(!trading))).statusCode());
            JsonObject shown = json("/api/v2/data/properties", admin);
            assertEquals(!som, shown.get("sellOnlyMode").getAsBoolean());
            assertEquals(!trading, shown.get("globalTradingEnabled").getAsBoolean());
            // The sell-only flag is also stored as the text "true" or "false" in the settings
            // repository.
            assertEquals(String.valueOf(!som), bean(RepositoryService.class).getSettingByName(SettingName.SOM_GLOBAL).getValue());
        } finally {
            // Restored through the same endpoints, so both the in-memory flags and the stored
            // setting return to their values from before the test.
            post(admin, "/api/v2/globalSellOnlyMode", Map.of("enabled", String.valueOf(som)));
            post(admin, "/api/v2/globalTradingEnabled", Map.of("enabled", String.valueOf(trading)));
        }
        assertEquals(som, props.isGlobalSOM());
        assertEquals(trading, props.isGlobalTradingEnabled());
    }
}
