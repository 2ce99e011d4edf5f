/*
 * Drives the portal endpoints with the shared portal token and a session type, ADMIN or MONITOR,
 * added as query parameters. One test walks the setup check through each setup flag set by hand on
 * StaticUtil and sees each step refused where it must reach the licence server. Another changes
 * the admin and read-only passwords and compares the stored values with util.encrypt. The last
 * opens, cancels and closes a position in test mode, then resets the test data. Tests that change
 * static state (StaticUtil flags, ConfigApi's cache and selection, the licence) put it back in
 * finally blocks, since later tests share the JVM.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.data.dto.generic.OpenOrder;
import java.net.http.HttpClient;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal API, called with the portal token and the session type it sets: the setup steps while the
 * licence server can't be reached, manual open/cancel/close in test mode, password changes and the test-data reset.
 */
class PortalApiTest extends BotTest {

    /**
     * One client for every portal call in this class.
     */
    static final HttpClient portal = browser();

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
    }

    /**
     * The portal authenticates the call from these two parameters, for example
     * ?portalToken=...&portalSessionType=MONITOR.
     */
    static String as(String path, String sessionType) {
        return path + "?portalToken=" + PORTAL_TOKEN + "&portalSessionType=" + sessionType;
    }

    /**
     * form holds names and values in turn, e.g. "password", "a"; a repeated name keeps its last
     * value.
     */
    static String admin(String path, String... form) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < form.length; i += 2) {
            params.put(form[i], form[i + 1]);
        }
        var r = post(portal, as(path, "ADMIN"), params);
        // Status and body are joined with a space, so callers test both at once, e.g.
        // startsWith("406").
        return r.statusCode() + " " + r.body();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 120 times, 500 ms apart (about one minute), then asserts once more so a
        // condition that turns true on the last poll still passes.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void setupStepsRefuseWhileLicenceServerUnreachable() throws Exception {
        String check = "/api/portal/check/bot/setup";
        // No token or a bad one gives 401, a MONITOR session 304, and ADMIN with no setup flag set
        // 200.
        assertEquals(401, post(portal, check, Map.of()).statusCode());
        assertEquals(401, post(portal, check + "?portalToken=bad&portalSessionType=ADMIN", Map.of()).statusCode());
        assertEquals(304, post(portal, as(check, "MONITOR"), Map.of()).statusCode());
        assertEquals("200 {\"ptstatuscode\":200}", admin(check));
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        try {
            // Each setup flag sends the check to its own step; they are set in turn below to reach
            // each later step.
            StaticUtil.doLicenseSetup = true;
            assertTrue(admin(check).startsWith("307 {\"ptstatuscode\":307,\"ptredirecturl\":\"/setup/license\""));
            // The terms step is refused with 406 while licence setup is pending.
            assertTrue(admin("/api/portal/setup/terms").startsWith("406"));
            String refused = admin("/api/portal/setup/license", "license", "PORTAL-LICENCE", "password", "pw", "passwordConfirm", "pw");
            assertTrue(refused.startsWith("406") && refused.contains("reach the EvmeRo license server"), refused);
            assertTrue(get(portal, as("/api/portal/setup/exchange", "ADMIN")).body().contains("/setup/license"));
            // what the licence step leaves behind once the server has accepted a licence
            props.setLicense("PORTAL-LICENCE");
            LicenseInfo info = new LicenseInfo();
            info.setExchange("BINANCE");
            StaticUtil.licenseInfo = info;
            StaticUtil.doLicenseSetup = false;
            StaticUtil.doExchangeSetup = true;
            // With the licence step done and doExchangeSetup set, the check now sends the admin to
            // the exchange step.
            assertTrue(admin(check).contains("/setup/exchange"));
            assertTrue(get(portal, as("/api/portal/setup/exchange", "ADMIN")).body().contains("{\"name\":\"BINANCEFUTURESCOIN\""));
            refused = admin("/api/portal/setup/exchange", "selectedExchange", "BINANCE", "apiKey", "key-0123456789", "apiSecret", "secret-0123456789");
            assertTrue(refused.startsWith("406") && refused.contains("reach the EvmeRo license server"), refused);
            // the refused key stays entered: the next submit still asks the licence server
            refused = admin("/api/portal/setup/exchange", "selectedExchange", "BINANCE", "apiKey", "", "testMode", "true");
            assertTrue(refused.startsWith("406") && refused.contains("reach the EvmeRo license server"), refused);
            // The flag stays set because no exchange step succeeded.
            assertTrue(StaticUtil.doExchangeSetup);
            StaticUtil.doExchangeSetup = false;
            StaticUtil.doConfigSetup = true;
            assertTrue(admin(check).contains("/setup/config"));
            // The saved config must be in ConfigApi's available list, which holds no portal-cfg
            // here.
            assertTrue(admin("/api/portal/setup/config", "tab", "savedConfig", "existingConfig", "portal-cfg").contains("Setting portal-cfg does not exist"));
        } finally {
            // Clears the licence values set above; licensed() then runs again so later tests find
            // it in place.
            props.setLicense("");
            StaticUtil.licenseInfo = null;
            licensed();
        }
    }

    @Test
    void passwordChanges() throws Exception {
        RepositoryService repo = bean(RepositoryService.class);
        Util util = bean(Util.class);
        // Objects.toString turns a null licence into "", because Map.of below rejects null values.
        String licence = Objects.toString(bean(AppPropertiesUtil.class).getLicense(), "");
        // Sets a known admin password first; the reply is not checked.
        post(browser(), "/login/setPassword", Map.of("password", "portal-pw", "passwordConfirm", "portal-pw", "license", licence));
        String change = "/api/portal/changePassword/admin";
        // A MONITOR session, a wrong old password and a mismatched confirmation each get 304.
        assertEquals(304, post(portal, as(change, "MONITOR"), Map.of("password", "a", "passwordConfirm", "a", "passwordOld", "portal-pw")).statusCode());
        assertTrue(admin(change, "password", "a", "passwordConfirm", "a", "passwordOld", "wrong").startsWith("304"));
        assertTrue(admin(change, "password", "a", "passwordConfirm", "b", "passwordOld", "portal-pw").startsWith("304"));
        // Success is 204, and the stored password becomes util.encrypt of the new one.
        assertTrue(admin(change, "password", "portal-pw2", "passwordConfirm", "portal-pw2", "passwordOld", "portal-pw").startsWith("204"));
        assertEquals(util.encrypt("portal-pw2"), repo.getGeneralData().getPassword());
        // The read-only change takes no old password; a mismatched confirmation still gets 304.
        assertTrue(admin("/api/portal/changePassword/readonly", "password", "ro", "passwordConfirm", "x").startsWith("304"));
        assertTrue(admin("/api/portal/changePassword/readonly", "password", "ro", "passwordConfirm", "ro").startsWith("204"));
        assertEquals(util.encrypt("ro"), repo.getGeneralData().getMonitorPassword());
    }

    @Test
    void openCancelCloseAndResetInTestMode() throws Exception {
        EvmeRoService service = bean(EvmeRoService.class);
        RepositoryService repo = bean(RepositoryService.class);
        StrategyRunnerHelper helper = bean(StrategyRunnerHelper.class);
        Map<TradingFile, CaseLessProperties> cache = ConfigApi.getCachedProperties();
        // cache is the live map; this EnumMap copy is taken before any edit and restored in
        // finally.
        Map<TradingFile, CaseLessProperties> oldCache = new EnumMap<>(cache);
        String oldSelected = ConfigApi.getSelectedConfig();
        // Kept so finally can set global trading back to its old value.
        boolean trading = bean(AppPropertiesUtil.class).isGlobalTradingEnabled();
        // what authenticate() and ApiUtil.initialize() leave behind: the selected config and its files
        ConfigApi.getAvailableConfigs().add("portal-cfg");
        ConfigApi.setSelectedConfig("portal-cfg");
        // A minimal PAIRS file: USDT market, trading enabled, and a GAIN sell strategy with value
        // 50.
        CaseLessProperties pairs = new CaseLessProperties();
        pairs.put("MARKET", "USDT");
        pairs.put("DEFAULT_TRADING_ENABLED", "true");
        pairs.put("DEFAULT_A_SELL_STRATEGY", "GAIN");
        pairs.put("DEFAULT_A_SELL_VALUE", "50");
        cache.put(TradingFile.PAIRS, pairs);
        cache.put(TradingFile.DCA, new CaseLessProperties());
        cache.put(TradingFile.INDICATORS, new CaseLessProperties());
        try {
            admin("/api/v2/globalTradingEnabled", "enabled", "true");
            // A test balance of 1000; the BTC balance shows up later, hence the waitFor.
            assertEquals(204, postJson(portal, as("/api/v2/account/settings", "ADMIN"), "{\"TEST_MODE_BALANCE\":\"1000\"}").statusCode());
            waitFor(() -> service.getCompleteBalances().containsKey("BTC"));
            assertTrue(admin("/api/portal/open", "currencyPair", "BTCUSDT", "cost", "50").startsWith("204"));
            // Waits until the pair appears in the data API and the helper no longer blocks it.
            waitFor(() -> dataHas("/api/v2/data/pairs", "\"market\":\"BTCUSDT\"") && !helper.isBlocked("BTCUSDT", 10));
            // a sell order to cancel: a manual pending order for the whole position
            admin("/api/portal/pending", "currencyPair", "BTCUSDT", "avgPrice", "1", "targetPrice", "1000000");
            // The pending call made exactly one open order for the pair, and its number is needed
            // to cancel it.
            List<OpenOrder> orders = repo.getOpenOrdersMap().get("BTCUSDT");
            assertEquals(1, orders.size());
            String orderNumber = orders.get(0).getOrderNumber();
            // A cancel sent in a MONITOR session changes nothing: the order is still there.
            post(portal, as("/api/portal/cancel", "MONITOR"), Map.of("currencyPair", "BTCUSDT", "orderNumber", orderNumber));
            assertEquals(1, repo.getOpenOrdersMap().get("BTCUSDT").size());
            // The ADMIN cancel removes the pair's key from the map, not just its order.
            assertTrue(admin("/api/portal/cancel", "currencyPair", "BTCUSDT", "orderNumber", orderNumber).startsWith("204"));
            assertFalse(repo.getOpenOrdersMap().containsKey("BTCUSDT"));
            // The close waits until the pair is no longer blocked.
            waitFor(() -> !helper.isBlocked("BTCUSDT"));
            assertTrue(admin("/api/portal/close", "currencyPair", "BTCUSDT").startsWith("204"));
            // The close sells everything: available BTC drops to zero and the pair leaves the data
            // list.
            waitFor(() -> service.getCompleteBalances().get("BTC").getAvailable().signum() == 0 && !dataHas("/api/v2/data/pairs", "BTCUSDT"));

            // Reset is refused for MONITOR with 304 and answered for ADMIN with a 307 redirect.
            assertEquals(304, post(portal, as("/api/portal/bot/data/reset", "MONITOR"), Map.of()).statusCode());
            assertTrue(admin("/api/portal/bot/data/reset").startsWith("307"));
            // Reset runs in the background: the test first waits for it to start, then for it to
            // end.
            waitFor(EvmeRoService::IsResettingData);
            waitFor(() -> !EvmeRoService.IsResettingData());
            // the test account is emptied: no test_mode_balance is left in the hot config to refill it
            assertEquals(0, service.getCompleteBalances().get("USDT").getAvailable().signum());
        } finally {
            // Restores global trading, the cached config files, the config list and the selected
            // config in that order, even if an assertion failed.
            admin("/api/v2/globalTradingEnabled", "enabled", String.valueOf(trading));
            cache.clear();
            cache.putAll(oldCache);
            ConfigApi.getAvailableConfigs().remove("portal-cfg");
            ConfigApi.setSelectedConfig(oldSelected);
        }
    }

    static boolean dataHas(String path, String text) {
        // BooleanSupplier cannot throw checked exceptions, so they are wrapped in
        // IllegalStateException for waitFor.
        try {
            return get(portal, as(path, "ADMIN")).body().contains(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
