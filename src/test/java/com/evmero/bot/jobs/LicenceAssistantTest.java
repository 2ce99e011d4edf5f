package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.utils.AppPropertiesUtil;
import java.net.http.HttpClient;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence assistant (licence info, API key slots, vouchers) is refused while the licence server can't be reached. */
class LicenceAssistantTest extends BotTest {

    static final String PORTAL = "?portalToken=" + PORTAL_TOKEN;
    static AppPropertiesUtil props;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
        props = bean(AppPropertiesUtil.class);
    }

    @Test
    void assistantIsRefusedWhileLicenceServerUnreachable() throws Exception {
        HttpClient b = browser();
        props.setLicense("ASSISTANT-LICENCE");
        try {
            String list = get(b, "/api/v2/assistant/list" + PORTAL).body();
            assertTrue(list.contains("\"error\":\"We can\\u0027t reach the EvmeRo license server"), list);
            assertEquals(304, post(b, "/api/v2/assistant/apikey/add" + PORTAL, Map.of("apiKey", "key-1")).statusCode());
            assertEquals(304, post(b, "/api/v2/assistant/apikey/remove" + PORTAL, Map.of("apiKey", "key-1")).statusCode());
            assertEquals(304, post(b, "/api/v2/assistant/redeem" + PORTAL, Map.of("voucherType", "LICENSE_UPGRADE", "voucherCode", "v-1")).statusCode());
        } finally {
            props.setLicense("");
        }
    }

    @Test
    void assistantNeedsALicenceAndThePortalOrAnAdmin() throws Exception {
        HttpClient b = browser();
        assertTrue(get(b, "/api/v2/assistant/list" + PORTAL).body().contains("\"error\":\"License cannot be empty\""));
        // other API tokens don't reach the assistant
        assertEquals(405, get(b, "/api/v2/assistant/list?token=any").statusCode());
        assertTrue(get(admin(), "/api/v2/assistant/list").body().contains("License cannot be empty"));
    }
}
