/*
 * Walks the web access rules through HTTP clients from BotTest: the terms redirect and the
 * unsupported-browser page, then setting, checking, changing and clearing passwords with login and
 * logout, then the lockout after wrong passwords. The tests change shared state: the terms
 * version, the stored password and StaticUtil's doSystemChange, failedAttempts and timeout. The
 * terms and lockout tests put theirs back in finally blocks.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import java.net.http.HttpClient;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: terms, the unsupported-browser page, login, logout, passwords and the lockout. */
class WebAccessTest extends BotTest {

    /**
     * An Internet Explorer 11 user agent. It carries only Trident, no MSIE token, yet it is still
     * sent to the unsupported page.
     */
    static final String IE = "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko";

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    static Map<String, String> setPw(String pw, String confirm, String license) {
        return Map.of("license", license, "password", pw, "passwordConfirm", confirm);
    }

    @Test
    void termsAndUnsupportedBrowser() throws Exception {
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        // Version 0 sends pages to /terms until the terms are accepted, which raises it to 1. The
        // finally block restores 1 and clears doSystemChange whatever happens.
        props.setTermsVersion(0);
        HttpClient b = browser();
        try {
            assertEquals("/terms", location(get(b, "/monitoring")));
            assertTrue(get(b, "/terms").body().contains("Terms of use"));
            assertTrue(post(b, "/terms", Map.of()).body().contains("You need to accept terms"));
            // Set beforehand so the assertion after acceptance shows that accepting the terms
            // clears it.
            StaticUtil.doSystemChange = true;
            assertEquals("/monitoring", location(post(b, "/terms", Map.of("acceptTerms", "true"))));
            assertEquals(1, props.getTermsVersion());
            assertFalse(StaticUtil.doSystemChange);
        } finally {
            props.setTermsVersion(1);
            StaticUtil.doSystemChange = false;
        }
        // a browser that never passed the terms interceptor has no guiVersion in its session
        assertEquals("/monitoring", location(get(browser(), "/terms")));
        // Reuses b, which has accepted the terms, so this redirect comes from the User-Agent
        // header alone.
        assertEquals("/browser/unsupported", location(get(b, "/monitoring", "User-Agent", IE)));
        assertEquals("/browser/unsupported", location(get(b, "/", "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)")));
        assertTrue(get(b, "/browser/unsupported", "User-Agent", IE).body().contains("Unsupported browser"));
    }

    @Test
    void passwordsLoginAndLogout() throws Exception {
        licensed();
        RepositoryService repo = bean(RepositoryService.class);
        GeneralDataEntity data = repo.getGeneralData();
        // An empty stored password sends every page, /login included, to /login/setPassword.
        data.setPassword("");
        repo.saveGeneralData(data);
        HttpClient b = browser();
        assertEquals("/login/setPassword", location(get(b, "/monitoring")));
        assertEquals("/login/setPassword", location(get(b, "/login")));
        assertTrue(get(b, "/login/setPassword").body().contains("Reset password"));
        // A wrong licence key is refused, while the blank one at the end of this block is
        // accepted.
        assertTrue(post(b, "/login/setPassword", setPw("pw-1", "pw-1", "not-the-licence")).body().contains("License key mismatch"));
        assertTrue(post(b, "/login/setPassword", setPw("", "", "")).body().contains("Set a password"));
        assertTrue(post(b, "/login/setPassword", setPw("pw-1", "pw-x", "")).body().contains("Passwords do not match"));
        assertEquals("/", location(post(b, "/login/setPassword", setPw("pw-1", "pw-1", ""))));

        assertEquals("/login", location(get(b, "/monitoring")));
        assertTrue(get(b, "/login").body().contains("name=\"password\""));
        // A password of only a space counts as none.
        assertTrue(post(b, "/login", Map.of("password", " ")).body().contains("Please provide a password"));
        assertEquals("/", location(post(b, "/login", Map.of("password", "pw-1"))));
        assertEquals("/monitoring", location(get(b, "/login")));
        assertEquals(200, get(b, "/login/changePassword").statusCode());
        Map<String, String> change = Map.of("saveAdmin", "", "passwordOld", "wrong", "password", "pw-2", "passwordConfirm", "pw-2");
        // A wrong old password gives 304 and leaves the stored password as it was. The right one
        // gives 204 and stores Util.encrypt of the new one.
        assertEquals(304, post(b, "/login/changePassword", change).statusCode());
        change = Map.of("saveAdmin", "", "passwordOld", "pw-1", "password", "pw-2", "passwordConfirm", "pw-2");
        assertEquals(204, post(b, "/login/changePassword", change).statusCode());
        assertEquals(bean(Util.class).encrypt("pw-2"), repo.getGeneralData().getPassword());
        // The monitor password is set here without an old password.
        assertEquals(204, post(b, "/login/changePassword", Map.of("saveMonitor", "", "password", "mon-1", "passwordConfirm", "mon-1")).statusCode());

        assertEquals("/", location(get(b, "/logout")));
        assertEquals("/login", location(get(b, "/monitoring")));
        // Once logged out, the change page redirects to / and a monitor save is refused with 304.
        assertEquals("/", location(get(b, "/login/changePassword")));
        assertEquals(304, post(b, "/login/changePassword", Map.of("saveMonitor", "", "password", "m", "passwordConfirm", "m")).statusCode());
        assertEquals("/", location(post(b, "/login", Map.of("password", "pw-2"))));
    }

    @Test
    void passwordsAreCheckedAndWrongOnesLockOut() throws Exception {
        // Skipped rather than failed on version 0.0.0, where the password and lockout checks
        // cannot show.
        assumeFalse(Util.getVersion().equals("0.0.0"), "version 0.0.0 logs in with any password");
        licensed();
        HttpClient b = browser();
        try {
            assertEquals("/", location(post(b, "/login/setPassword", setPw("pw-3", "pw-3", ""))));
            assertTrue(post(b, "/login", Map.of("password", "wrong")).body().contains("Incorrect password"));
            assertEquals("/", location(post(b, "/login", Map.of("password", "pw-3"))));
            assertEquals(204, post(b, "/login/changePassword", Map.of("saveMonitor", "", "password", "mon-3", "passwordConfirm", "mon-3")).statusCode());
            get(b, "/logout");
            // The monitor password also logs in, but that session cannot change the monitor
            // password and gets 304.
            assertEquals("/", location(post(b, "/login", Map.of("password", "mon-3"))));
            assertEquals(304, post(b, "/login/changePassword", Map.of("saveMonitor", "", "password", "m", "passwordConfirm", "m")).statusCode());
            // a success does not reset the count: the third failure locks, even for the right password
            assertTrue(post(b, "/login", Map.of("password", "wrong")).body().contains("Incorrect password"));
            assertTrue(post(b, "/login", Map.of("password", "wrong")).body().contains("Incorrect password"));
            assertTrue(post(b, "/login", Map.of("password", "pw-3")).body().contains("You have been locked out until"));
            // Setting the password again is still accepted during the lockout, and the login that
            // follows succeeds.
            assertEquals("/", location(post(b, "/login/setPassword", setPw("pw-3", "pw-3", ""))));
            assertEquals("/", location(post(b, "/login", Map.of("password", "pw-3"))));
        } finally {
            // Clears the failure count and the lockout time, so logins in later tests are not
            // locked out.
            StaticUtil.failedAttempts = 0;
            StaticUtil.timeout = Util.getDateTime();
        }
    }
}
