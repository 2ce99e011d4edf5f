package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmero.bot.Application;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;

/**
 * Starts the program once per test run, the way a user does (Application.main, in the working folder
 * target/test-work that surefire sets), and talks to it over HTTP like a browser: one cookie jar per client.
 */
public abstract class BotTest {

    public static final String PORTAL_TOKEN = "portal-test-token";
    protected static String base;

    protected static synchronized void start() throws Exception {
        if (base != null) {
            return;
        }
        // Runs once, before the first start, so each run begins as a fresh install: no stored
        // password and a blank licence.
        FileUtils.deleteQuietly(new File("data"));
        FileUtils.deleteQuietly(new File("logs"));
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so the program can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Application.main(new String[]{"--server.port.assign=" + port, "--server.portal.token=" + PORTAL_TOKEN, "--server.ssl.forceoff"});
        // Set only after main returns, so a non-null base also means the program is up.
        base = "http://localhost:" + port;
    }

    protected static <T> T bean(Class<T> type) {
        return Application.applicationContext.getBean(type);
    }

    /** A browser: its own cookies, no redirects followed. */
    protected static HttpClient browser() {
        // Redirects are not followed so tests can read the Location header through location().
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    protected static HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(base + path)).GET(), headers);
    }

    protected static HttpResponse<String> post(HttpClient client, String path, Map<String, String> form, String... headers) throws Exception {
        // Keys and values are URL-encoded as UTF-8 and joined with '&', in the map's iteration
        // order.
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(client, HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)), headers);
    }

    protected static HttpResponse<String> postJson(HttpClient client, String path, String json, String... headers) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)), headers);
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder b, String... headers) throws Exception {
        // Extra headers come as name, value pairs; the builder rejects an empty list, so the call
        // is skipped when none are given.
        if (headers.length > 0) {
            b.headers(headers);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A browser logged in as admin. Sets the shared test password first, through /login/setPassword with the
     * stored licence (blank on this install), so it works whether or not a password was set before.
     */
    protected static HttpClient admin() throws Exception {
        HttpClient b = browser();
        // A null licence becomes "", matching a blank licence on a fresh install.
        String licence = Objects.toString(bean(AppPropertiesUtil.class).getLicense(), "");
        // The reply is not checked: the test relies on this call setting the password whether or
        // not one was set before.
        post(b, "/login/setPassword", Map.of("password", "admin-pw", "passwordConfirm", "admin-pw", "license", licence));
        // A successful login redirects to "/".
        assertEquals("/", location(post(b, "/login", Map.of("password", "admin-pw"))));
        return b;
    }

    /** Location of a redirect, without the host and any ;jsessionid. */
    protected static String location(HttpResponse<String> r) {
        // Gives "" when there is no redirect; the jsessionid pattern stops at '?' so a query
        // string is kept.
        return r.headers().firstValue("Location").orElse("").replace(base, "").replaceAll(";jsessionid=[^?]*", "");
    }

    /**
     * The state that a licensed install in test mode would have. The licence server can't be reached, so the
     * licence check can't pass: the test's own calls set what authenticate() and the setup wizard leave behind
     * (terms accepted, setup flags cleared, an exchange and test mode chosen).
     */
    protected static void licensed() {
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        props.setTermsVersion(1);
        props.setExchange("BINANCE");
        props.setTestMode(true);
        // Persists the properties set above before the setup flags are cleared.
        props.saveAllData();
        StaticUtil.doLicenseSetup = false;
        StaticUtil.doExchangeSetup = false;
        StaticUtil.doApiKeySetup = false;
        StaticUtil.doConfigSetup = false;
        StaticUtil.doSystemChange = false;
        StaticUtil.invalidAccount = false;
        StaticUtil.invalidApiCredentials = false;
        // Runs after the flags are cleared, so the service starts in the licensed state.
        bean(EvmeRoService.class).initService(true);
    }
}
