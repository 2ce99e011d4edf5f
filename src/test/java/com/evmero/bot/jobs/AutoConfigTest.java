/*
 * Drives the auto-config scheduled task through a chain of fetchData calls on the running
 * application's beans. The checks cover when the task refuses to run, when it keeps the current
 * config and when it switches. Each step builds on the settings left by the one before, so the
 * order of calls matters. The test changes shared state: ConfigApi's live config list, selected
 * config and cached property files, plus StaticUtil fields. It copies each of these before the try
 * block and puts them back in finally, so later tests in the same context see them unchanged.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.schedules.AutoConfigScheduledTasks;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.CaseLessProperties;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.TradingFile;
import com.evmero.bot.utils.constants.Trend;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The trend picks the config to switch to (AutoConfigScheduledTasks.fetchData, the program's bean). */
class AutoConfigTest extends BotTest {

    @Test
    void trendPicksTheConfigToSwitchTo() throws Exception {
        start();
        licensed();
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        AutoConfigScheduledTasks task = bean(AutoConfigScheduledTasks.class);
        List<String> configs = ConfigApi.getAvailableConfigs();
        // A copy is needed because `configs` is the live list the test adds to; finally rebuilds
        // it from this copy.
        List<String> oldConfigs = new ArrayList<>(configs);
        String oldSelected = ConfigApi.getSelectedConfig();
        Map<TradingFile, CaseLessProperties> cache = ConfigApi.getCachedProperties();
        // Shallow copy of the cache entries, so finally can put back or remove exactly the three
        // files set below.
        Map<TradingFile, CaseLessProperties> oldCache = new HashMap<>(cache);
        long oldBlock = StaticUtil.lastTradingDisabledDueToConfigChange;
        // the selected config's files, as ApiUtil.initialize() caches them
        cache.put(TradingFile.PAIRS, new CaseLessProperties());
        cache.get(TradingFile.PAIRS).put("MARKET", "USDT");
        cache.put(TradingFile.DCA, new CaseLessProperties());
        cache.put(TradingFile.INDICATORS, new CaseLessProperties());
        cache.get(TradingFile.INDICATORS).put("PT24HTREND_topx", "3");
        try {
            props.setAutoConfigEnabled(true);
            props.setAutoConfigStrategy("PT24HTREND");
            props.setAutoConfigThreshold(1e9); // no 24h move passes it: the trend is NORMAL
            props.setAutoConfigBullConfig("autoBull");
            // Only a bull config is named, so the task posts the two-config notice and sets no
            // trend data.
            task.fetchData();
            assertNull(StaticUtil.currentTrendData);
            assertTrue(notices().contains("At least 2 configs must be specified"));
            props.setAutoConfigNormalConfig("autonormal"); // matched to the account's spelling
            task.fetchData(); // neither config is in the account
            assertNull(StaticUtil.currentTrendData);

            // With both names now in the account's list, the task gets past the config check and
            // computes a trend. The list spells autoNormal, while the property says autonormal.
            configs.addAll(List.of("autoBull", "autoNormal"));
            ConfigApi.setSelectedConfig("autoNormal");
            LocalDateTime old = Util.getDateTime().minusMinutes(2);
            // Setting lastSwitch two minutes back keeps the one-minute guard checked later from
            // stopping this pass. The next assertions show it stays untouched when no switch is
            // needed.
            ReflectionTestUtils.setField(task, "lastSwitch", old);
            task.fetchData(); // already on the trend's config
            assertEquals(Trend.NORMAL, StaticUtil.currentTrendData.getTrend());
            assertEquals(old, ReflectionTestUtils.getField(task, "lastSwitch"));

            ConfigApi.setSelectedConfig("autoBull");
            task.fetchData();
            assertTrue(notices().contains("Current trend is NORMAL, switching to config autoNormal"));
            Object switched = ReflectionTestUtils.getField(task, "lastSwitch");
            assertNotEquals(old, switched);
            // The block time lies ahead of now, so trading stays disabled for a while after the
            // switch.
            assertTrue(StaticUtil.lastTradingDisabledDueToConfigChange > Util.getDateTimeSeconds());
            // the config server can't be reached, so the switch is undone
            assertEquals("autoBull", ConfigApi.getSelectedConfig());
            task.fetchData(); // within a minute of the last switch
            // A pass this soon after a switch leaves lastSwitch at the value set by the switch.
            assertEquals(switched, ReflectionTestUtils.getField(task, "lastSwitch"));
        } finally {
            props.setAutoConfigEnabled(false);
            props.setAutoConfigStrategy("DISABLED");
            props.setAutoConfigThreshold(0);
            props.setAutoConfigBullConfig("");
            props.setAutoConfigNormalConfig("");
            configs.clear();
            configs.addAll(oldConfigs);
            ConfigApi.setSelectedConfig(oldSelected);
            // Only the three files put into the cache above are restored; each one absent before
            // is removed again.
            for (TradingFile f : List.of(TradingFile.PAIRS, TradingFile.DCA, TradingFile.INDICATORS)) {
                if (oldCache.containsKey(f)) {
                    cache.put(f, oldCache.get(f));
                } else {
                    cache.remove(f);
                }
            }
            StaticUtil.lastTradingDisabledDueToConfigChange = oldBlock;
            // Reset to null because the first assertions of a rerun expect no trend data.
            StaticUtil.currentTrendData = null;
        }
    }

    static String notices() {
        return bean(EvmeRoService.class).getNotifications().toString();
    }
}
