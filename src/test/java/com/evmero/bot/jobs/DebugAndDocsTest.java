/*
 * Exercises the debug, health, error and API-docs endpoints of the running application over HTTP.
 * Setup only starts the application, so each test calls licensed() itself.
 * debugHealthAndErrorPages makes one request before that, while license setup is flagged. Static
 * flags, the API token and the terms version are changed inside try blocks and put back in
 * finally; the last two cases do it by calling licensed() again, since the application outlives
 * each test.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import java.net.http.HttpClient;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 17 and 18: debug and health endpoints, the error page, and the API docs groups. */
class DebugAndDocsTest extends BotTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    @Test
    void debugHealthAndErrorPages() throws Exception {
        // The status is stored and asserted only after licensed() has run, so a failing assertion
        // cannot skip the call that follows the flag change.
        StaticUtil.doLicenseSetup = true;
        int inSetup = get(browser(), "/api/v2/health?portalToken=" + PORTAL_TOKEN).statusCode();
        licensed();
        HttpClient b = admin();
        assertEquals(503, inSetup);
        assertEquals("/login", location(get(browser(), "/debug/dbcallscounterAll")));
        assertEquals("true", get(b, "/testapi/health").body());
        assertEquals("true", get(b, "/api/v2/health").body());

        String bids = get(b, "/debug/bidOrderBook?currencyPair=BTCUSDT").body();
        String asks = get(b, "/debug/askOrderBook?currencyPair=BTCUSDT").body();
        // The regex keeps the first rate of each array, so [{"rate":101.5,...}] becomes 101.5. The
        // best bid must lie below the best ask, and both bodies form the failure message.
        assertTrue(Double.parseDouble(bids.replaceAll("^\\[\\{\"rate\":([0-9.]+).*", "$1")) < Double.parseDouble(asks.replaceAll("^\\[\\{\"rate\":([0-9.]+).*", "$1")), bids + asks);
        // the bot's own database calls of the last minutes are counted
        long end = System.currentTimeMillis() + 30_000;
        // Counting may lag, so the page is polled every 500 ms for up to 30 seconds; the loop only
        // waits, and the assertion below decides.
        while (!get(b, "/debug/dbcallscounter").body().contains("-notdefined-") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(get(b, "/debug/dbcallscounter").body().contains("-notdefined-"));
        assertTrue(get(b, "/debug/dbcallscounterAll").body().contains("-notdefined-"));
        // an outgoing HTTP call (a webhook test message sent to this program) is counted too
        String hook = base + "/testapi/health";
        // The hook points at this application's own health endpoint, so the call has a reachable
        // target. Its answer is not checked, only that the call is counted under the URL wrapped
        // in dashes.
        post(b, "/api/v2/messaging/testwebhookmessage", Map.of("platform", "DISCORD", "webhook", hook));
        assertTrue(get(b, "/debug/callsCounterAll").body().contains("-" + hook + "-"));

        // Any /error path gives this fixed text, even to an anonymous client.
        assertEquals("Oops something went wrong, please refresh", get(browser(), "/error/x").body());
    }

    @Test
    void apiV2HealthNeedsAToken() throws Exception {
        licensed();
        HttpClient b = browser();
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        assertEquals(503, get(b, "/api/v2/health").statusCode());
        assertEquals(401, get(b, "/api/v2/health?token=bad").statusCode());
        // with no API token set, neither a missing token nor "Bearer null" nor a wrong portal token passes
        assertEquals(401, get(b, "/api/v2/health", "Authorization", "Bearer null").statusCode());
        assertEquals(401, get(b, "/api/v2/health?portalToken=bad").statusCode());
        assertEquals("true", get(b, "/api/v2/health?portalToken=" + PORTAL_TOKEN).body());
        // Set inside try and reset to null in finally, so later tests again run with no API token.
        props.setToken("tok-1");
        try {
            assertEquals("true", get(b, "/api/v2/health?token=tok-1").body());
            assertEquals("true", get(b, "/api/v2/health", "Authorization", "Bearer tok-1").body());
        } finally {
            props.setToken(null);
        }
    }

    @Test
    void failedRequestsKeepTheirStatus() throws Exception {
        licensed();
        HttpClient b = admin();
        // an exception (no report type) and a sendError(400) reach the client through AppErrorController
        var failed = get(b, "/api/v2/report/download");
        assertEquals(500, failed.statusCode());
        assertEquals("Oops something went wrong, please refresh", failed.body());
        assertEquals(400, post(b, "/login/changePassword", Map.of()).statusCode());
    }

    @Test
    void apiDocsGroupsBehindTermsLoginAndSetup() throws Exception {
        licensed();
        HttpClient b = admin();
        String api = get(b, "/v3/api-docs/api").body();
        // The api group holds /api/v2 paths and the portal terms path, but no /api/v2.5 path.
        assertTrue(api.contains("\"/api/v2/health\"") && api.contains("\"/api/portal/setup/terms\"") && !api.contains("/api/v2.5/"), api);
        String settings = get(b, "/v3/api-docs/settings-api").body();
        // The settings-api group leaves the v2 settings paths to the settings-api-v2 group checked
        // next.
        assertTrue(settings.contains("\"/settingsapi/settings/saveAll\"") && !settings.contains("/settingsapi/v2/"), settings);
        assertTrue(get(b, "/v3/api-docs/settings-api-v2").body().contains("\"/settingsapi/v2/settings/save\""));
        String portal = get(b, "/v3/api-docs/portal").body();
        assertTrue(portal.contains("\"/api/portal/setup/terms\"") && !portal.contains("/api/v2/"), portal);

        try {
            StaticUtil.doConfigSetup = true;
            assertEquals("/setup/config", location(get(b, "/v3/api-docs/api")));
            bean(AppPropertiesUtil.class).setTermsVersion(0);
            // doConfigSetup is still true here, yet the redirect goes to /terms, so outdated terms
            // are checked before config setup.
            assertEquals("/terms", location(get(b, "/v3/api-docs/api")));
        } finally {
            licensed();
        }
        assertEquals("/login", location(get(browser(), "/v3/api-docs/portal")));
    }
}
