/*
 * Calls PtnService.processCommand directly to check chat-command answers for Telegram and Discord,
 * then posts to the messaging API to check how delivery is reported. A local JDK HttpServer acts
 * as the webhook target. It records each request's Content-Type and body in a queue that the test
 * reads after each post. chatCommandsAnswer keeps the sitename and the global SOM flag, then
 * restores and saves them in finally, because its commands change them.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.services.social.PtnService;
import com.evmero.bot.services.social.PtnService.ChatService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chat commands, the Telegram test message and a Discord webhook test message. */
class MessagingTest extends BotTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
    }

    @Test
    void chatCommandsAnswer() {
        PtnService ptn = bean(PtnService.class);
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        boolean som = props.isGlobalSOM();
        String sitename = props.getSitename();
        try {
            assertTrue(ptn.processCommand("/help", ChatService.TELEGRAM, null).startsWith("Available commands are: /update, /today"));
            assertTrue(ptn.processCommand("/enable_som", ChatService.TELEGRAM, null).startsWith("Global SOM is now enabled"));
            assertTrue(props.isGlobalSOM());
            // Commands match ignoring case: /TODAY answers like /today.
            String today = ptn.processCommand("/TODAY", ChatService.TELEGRAM, null);
            // Telegram answers in HTML with bold tags and newlines; Discord, below, opens with **
            // and pads the SOM line with spaces.
            assertTrue(today.startsWith("<b>") && today.contains("Today's statistics") && today.contains("\nSOM: ENABLED\n"), today);
            assertTrue(ptn.processCommand("/disable_som", ChatService.DISCORD, null).startsWith("Global SOM now disabled"));
            assertTrue(!props.isGlobalSOM());
            today = ptn.processCommand("/today", ChatService.DISCORD, null);
            assertTrue(today.startsWith("**") && today.contains("SOM:        DISABLED"), today);
            // lists: one line per position, or the no-data answer
            for (String list : new String[]{"/dca", "/pairs", "/last"}) {
                String answer = ptn.processCommand(list, ChatService.TELEGRAM, null);
                // Each line is a symbol, an optional count in parentheses and a percent in
                // brackets, e.g. BTCUSDT (2)  - [-1.5%]; the E allows exponent notation.
                assertTrue(answer.equals("No data was found.") || answer.matches("(?s)(\\S+ (\\(\\d+\\) )? - \\[[-\\d.E]+%][^\n]*\n)+"), list + ": " + answer);
            }
            assertTrue(ptn.processCommand("/nope", ChatService.TELEGRAM, null).startsWith("That command is not supported"));
            // /update and /settings answer with options, not text
            assertEquals("", ptn.processCommand("/settings", ChatService.TELEGRAM, null));
            // a "$" in a value is copied as written
            props.setSitename("Bot $1");
            assertTrue(ptn.processCommand("/today", ChatService.TELEGRAM, null).contains("Bot $1"));
        } finally {
            props.setSitename(sitename);
            props.setGlobalSOM(som);
            // Persists the restored values, so the test leaves no changed settings stored.
            props.saveAllStorageData();
        }
    }

    @Test
    void testMessagesReportDelivery() throws Exception {
        HttpClient browser = browser();
        String api = "/api/v2/messaging/testwebhookmessage?portalToken=" + PORTAL_TOKEN;
        // no network here: Telegram can't be reached, and the error comes back as 304
        assertEquals(304, post(browser, "/api/v2/messaging/testmessage?portalToken=" + PORTAL_TOKEN,
                Map.of("platform", "TELEGRAM", "token", "123:abc", "chatId", "42")).statusCode());
        // Capacity 4 is more than the two requests sent; add throws if the queue is full.
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer hook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hook.createContext("/", exchange -> {
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // /ok answers 204 and any other path 500; -1 sends no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 204 : 500, -1);
            exchange.close();
        });
        hook.start();
        try {
            String url = "http://localhost:" + hook.getAddress().getPort();
            assertEquals(204, post(browser, api, Map.of("platform", "DISCORD", "webhook", url + "/ok")).statusCode());
            // poll does not wait, so the webhook must already have been called by the time the API
            // answered.
            String body = bodies.poll();
            assertTrue(body != null && body.startsWith("application/json") && body.contains("\"content\":\"") && body.contains("\\nYour webhook url is setup correctly\"}"), body);
            // a webhook that answers 500 is reported as an error
            assertEquals(304, post(browser, api, Map.of("platform", "DISCORD", "webhook", url + "/bad")).statusCode());
            // The failing webhook was still called.
            assertTrue(bodies.poll() != null);
        } finally {
            // stop(0) frees the port at once.
            hook.stop(0);
        }
    }
}
