package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import java.net.http.HttpClient;
import java.util.Map;
import java.util.Objects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The setup wizard's exchange step (keys checked on the stand-in exchange, then authenticate(), refused while
 * the licence server can't be reached) and its last step, choosing a saved config from the list authenticate() keeps.
 */
class SetupWizardTest extends BotTest {

    /**
     * The part of the refusal text shown while the licence server can't be reached.
     */
    static final String UNREACHABLE = "reach the EvmeRo license server";
    static AppPropertiesUtil props;
    static HttpClient admin;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        props = bean(AppPropertiesUtil.class);
        admin = admin();
    }

    /** What the licence step leaves behind once the licence server has accepted a licence for BINANCE. */
    static void licenceStepDone() {
        props.setLicense("WIZARD-LICENCE");
        LicenseInfo info = new LicenseInfo();
        info.setExchange("BINANCE");
        StaticUtil.licenseInfo = info;
        StaticUtil.doExchangeSetup = true;
    }

    /**
     * Each test sets a licence and may set keys. Clearing them and calling licensed() again gives
     * every test setUp's state.
     */
    @AfterEach
    void restore() {
        props.setLicense("");
        props.setApiKey("");
        props.setApiSecret("");
        StaticUtil.licenseInfo = null;
        licensed();
    }

    static Map<String, String> keys(String key, String secret, boolean testMode) {
        return Map.of("selectedExchange", "BINANCE", "apiKey", key, "apiSecret", secret, "testMode", String.valueOf(testMode));
    }

    @Test
    void exchangeStepInTestModeIsRefusedWhileLicenceServerUnreachable() throws Exception {
        licenceStepDone();
        String page = get(admin, "/setup/exchange").body();
        // The licence's exchange brings its futures variants into the exchange list.
        assertTrue(page.contains("<option>BINANCEFUTURES</option>") && page.contains("<option>BINANCEFUTURESCOIN</option>"), page);
        // test mode needs no key; authenticate() then can't reach the licence server
        String refused = post(admin, "/setup/exchange", keys("", "", true)).body();
        assertTrue(refused.contains(UNREACHABLE), refused);
        assertTrue(StaticUtil.doExchangeSetup);
        // The refusal keeps the wizard on the exchange step, and the config step is not reached.
        assertFalse(StaticUtil.doConfigSetup);
    }

    @Test
    void liveKeysAreCheckedOnTheExchangeBeforeAuthenticate() throws Exception {
        licenceStepDone();
        String refused = post(admin, "/setup/exchange", keys("", "", false)).body();
        // In live mode, an empty key and secret are refused before the exchange or the licence
        // server is asked.
        assertTrue(refused.contains("Please setup default_api_key and default_api_secret"), refused);
        // the stand-in exchange takes any key and secret: the next refusal is authenticate()'s
        refused = post(admin, "/setup/exchange", keys("key-0123456789", "secret-0123456789", false)).body();
        assertTrue(refused.contains(UNREACHABLE), refused);
        // the refused key stays entered: the next submit still asks the licence server
        refused = post(admin, "/setup/exchange", keys("", "", true)).body();
        assertTrue(refused.contains(UNREACHABLE), refused);
        assertTrue(StaticUtil.doExchangeSetup);
    }

    @Test
    void aBotWithAKeyChangesItWithoutAskingTheLicenceServer() throws Exception {
        licenceStepDone();
        // With keys already saved, the bot isn't new, so resubmitting them is accepted without the
        // licence server.
        props.setApiKey("key-0123456789");
        props.setApiSecret("secret-0123456789");
        // a success leaves the account valid, so the next change isn't a new bot either
        for (int i = 0; i < 2; i++) {
            // A redirect to "/" means the exchange step accepted the keys.
            assertEquals("/", location(post(admin, "/setup/exchange", keys("key-0123456789", "secret-0123456789", false))));
        }
    }

    @Test
    void savedConfigMustBeInTheAccountsList() throws Exception {
        ConfigApi api = bean(ConfigApi.class);
        String selected = ConfigApi.getSelectedConfig();
        StaticUtil.doConfigSetup = true;
        try {
            // The placeholder option counts as no choice.
            Map<String, String> pick = Map.of("tab", "savedConfig", "existingConfig", "-Select existing setting-");
            assertTrue(post(admin, "/setup/config", pick).body().contains("Please select a config to continue"));
            // the account's configs come from authenticate(), which can't reach the server: none is known
            pick = Map.of("tab", "savedConfig", "existingConfig", "wizard-cfg");
            assertTrue(post(admin, "/setup/config", pick).body().contains("Setting wizard-cfg does not exist"));
            assertTrue(StaticUtil.doConfigSetup);
            ConfigApi.getAvailableConfigs().add("wizard-cfg");
            // Once the name is in the list, the choice redirects to monitoring and clears the
            // config-setup flag.
            assertEquals("/monitoring", location(post(admin, "/setup/config", pick)));
            assertFalse(StaticUtil.doConfigSetup);
        } finally {
            ConfigApi.getAvailableConfigs().remove("wizard-cfg");
            // Restores the previous selection through switchConfig.
            api.switchConfig(selected);
        }
    }
}
