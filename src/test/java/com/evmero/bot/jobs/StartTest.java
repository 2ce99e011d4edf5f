/*
 * Marked @Order(1), this test starts the bot and expects the licence-setup flag to be set. It then
 * follows the redirects from / through the terms page to licence setup, posts a licence while the
 * licence server can't be reached, and checks that the flag stays set and the log file has
 * content.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.utils.StaticUtil;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** A new install ends in licence setup, and a licence is refused while the licence server can't be reached. */
@Order(1)
class StartTest extends BotTest {

    @Test
    void newInstallEndsInLicenceSetup() throws Exception {
        start();
        assertTrue(StaticUtil.doLicenseSetup);
        HttpClient browser = browser();
        // / redirects to /terms; accepting the terms leads to /monitoring, which in turn redirects
        // to /setup/license.
        assertEquals("/terms", location(get(browser, "/")));
        assertEquals("/monitoring", location(post(browser, "/terms", Map.of("acceptTerms", "true"))));
        assertEquals("/setup/license", location(get(browser, "/monitoring")));
        HttpResponse<String> refused = post(browser, "/setup/license", Map.of("license", "ABC-123", "password", "pw1", "passwordConfirm", "pw1"));
        // The refusal is a 200 page carrying the message, not an error status.
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("license server"), refused.body());
        assertTrue(StaticUtil.doLicenseSetup);
        // The log file is looked up relative to the working folder.
        assertTrue(new File("logs/EvmeRo.log").length() > 0);
    }
}
