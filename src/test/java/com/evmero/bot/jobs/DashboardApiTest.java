/*
 * Checks the monitoring dashboard and its JSON data API under both /api/v2 and /api/v2.5 over real
 * HTTP, using clients from BotTest. One admin client logs in once in setUp and is shared by all
 * tests, and each test adds fresh anonymous browser clients. The tests assert which credentials
 * get 200, 401, 405 or 503, and that a monitor login can read but not write. StaticUtil fields
 * changed for a case are reset in finally blocks, because the running application and its static
 * state outlive each test.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.TokenService;
import com.evmero.bot.utils.Util;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard page and its data API (/api/v2, /api/v2.5) behind the token rules of ApiV2Interceptor. */
class DashboardApiTest extends BotTest {

    private static HttpClient admin;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        admin = admin();
    }

    @Test
    void dashboardAndItsData() throws Exception {
        HttpResponse<String> page = get(admin, "/monitoring");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Dashboard</h1>") && page.body().contains("(test mode)"), page.body());
        // Both prefixes must serve the same data endpoints with the same shapes.
        for (String api : List.of("/api/v2", "/api/v2.5")) {
            // Only the opening bracket is checked, so an empty JSON array passes too.
            assertTrue(get(admin, api + "/data/pairs").body().startsWith("["));
            assertTrue(get(admin, api + "/data/dca").body().startsWith("["));
            assertTrue(get(admin, api + "/data/position/count").body().contains("{\"name\":\"DCA\",\"count\":"));
            JsonObject props = JsonParser.parseString(get(admin, api + "/data/properties").body()).getAsJsonObject();
            assertEquals("A", props.get("role").getAsString());
            assertTrue(props.get("testMode").getAsBoolean());
            // the client sends back the hashcode it got: an unchanged page is answered 204
            for (String log : List.of("/data/sales", "/data/buys")) {
                // The first fetch, without a hashcode, returns the full page; if it reports
                // hashcode 12345, then ?hashcode=12345 must give 204.
                int hashcode = JsonParser.parseString(get(admin, api + log).body()).getAsJsonObject().get("hashcode").getAsInt();
                assertEquals(204, get(admin, api + log + "?hashcode=" + hashcode).statusCode());
            }
        }
    }

    @Test
    void apiTokenRules() throws Exception {
        HttpClient anon = browser();
        // With no credential at all the answer is 503, not 401; 401 is kept for a credential that
        // is given but wrong.
        assertEquals(503, get(anon, "/api/v2/data/pairs").statusCode());
        assertEquals(503, get(anon, "/api/v2.5/data/pairs").statusCode());
        assertEquals(204, postJson(admin, "/api/v2/account/settings", "{\"TOKEN\":\"api-test-token\"}").statusCode());
        assertEquals(200, get(anon, "/api/v2/data/pairs?token=api-test-token").statusCode());
        assertEquals(401, get(anon, "/api/v2/data/pairs?token=wrong").statusCode());
        // The /api/v2.5 prefix takes the token as a Bearer header, where /api/v2 takes it as a
        // query parameter.
        assertEquals(200, get(anon, "/api/v2.5/data/pairs", "Authorization", "Bearer api-test-token").statusCode());
        assertEquals(401, get(anon, "/api/v2.5/data/pairs", "Authorization", "Bearer wrong").statusCode());
        assertEquals(200, get(anon, "/api/v2/data/pairs?portalToken=" + PORTAL_TOKEN).statusCode());
        assertEquals(401, get(anon, "/api/v2/data/pairs?portalToken=wrong").statusCode());
        assertEquals(200, get(anon, "/api/v2/data/pairs?token=" + bean(TokenService.class).generateToken()).statusCode());
        // The assistant refuses even a valid API token, with 405.
        assertEquals(405, get(anon, "/api/v2/assistant/list?token=api-test-token").statusCode());
        // A static field, so it is cleared in finally to keep later tests from seeing it.
        StaticUtil.managerToken = "manager-token";
        try {
            assertEquals(200, get(anon, "/api/v2/data/pairs?token=manager-token").statusCode());
        } finally {
            StaticUtil.managerToken = null;
        }
        StaticUtil.doConfigSetup = true;
        try {
            // While config setup is flagged, even the logged-in admin gets 503.
            assertEquals(503, get(admin, "/api/v2/data/pairs").statusCode());
        } finally {
            StaticUtil.doConfigSetup = false;
        }
    }

    @Test
    void readOnlyUsersOnlyRead() throws Exception {
        assumeFalse(Util.getVersion().equals("0.0.0"), "version 0.0.0 logs in with any password as admin");
        assertEquals(204, post(admin, "/login/changePassword", Map.of("saveMonitor", "", "password", "monitor-pw", "passwordConfirm", "monitor-pw")).statusCode());
        HttpClient monitor = browser();
        assertEquals("/", location(post(monitor, "/login", Map.of("password", "monitor-pw"))));
        assertEquals(200, get(monitor, "/api/v2/data/pairs").statusCode());
        // The monitor session may read data but is refused this write with 503.
        assertEquals(503, post(monitor, "/api/v2/globalSellOnlyMode", Map.of("enabled", "false")).statusCode());
    }
}
