/*
 * Gives files and position-history rows chosen ages, runs the AllScheduledTasks cleanup jobs
 * directly instead of waiting for their schedule, and checks what survives. file() backdates a
 * file's modification time, history() stores a row with all three dates set to one value, and
 * deleteTradeHistory swaps the LOG_HISTORY setting for a single run. Each test deletes what it
 * leaves behind, since the data folder and the database outlive it. housekeeping also reads back
 * data/details as written by updateBotDetails.
 */
package com.evmero.bot.jobs;

import static com.evmero.bot.utils.constants.PositionHistoryType.BUY_HISTORY;
import static com.evmero.bot.utils.constants.PositionHistoryType.SELL_HISTORY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.schedules.AllScheduledTasks;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionHistoryType;
import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AllScheduledTasks prunes data/unaccounted and data/ordersettings, prunes trade history after LOG_HISTORY days and writes data/details. */
class HousekeepingTest extends BotTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
    }

    private static File file(String folder, String name, int daysOld) throws Exception {
        File f = new File("data/" + folder, name);
        f.getParentFile().mkdirs();
        // createNewFile leaves an existing file in place, and its modification time is still set
        // on the next line.
        f.createNewFile();
        // The L suffix keeps the product in long: 25 days is 2,160,000,000 ms, past the int
        // maximum of 2,147,483,647.
        f.setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L);
        return f;
    }

    private static int history(PositionHistoryType type, LocalDateTime date) {
        PositionHistoryEntity p = new PositionHistoryEntity();
        // All three dates get the same value, so the row has that age whichever date the pruning
        // compares.
        p.setFirstBoughtDate(date);
        p.setLastBoughtDate(date);
        p.setSoldDate(date);
        return bean(RepositoryService.class).savePositionHistory("HousekeepingTest", type, p).getId();
    }

    private static boolean exists(int id) {
        return bean(RepositoryService.class).positionHistoryExists(id);
    }

    /** Runs deleteTradeHistory with the given LOG_HISTORY days. */
    private static void deleteTradeHistory(int days) {
        AppPropertiesUtil props = bean(AppPropertiesUtil.class);
        // The old value is restored in finally, even if the task throws.
        int kept = props.getTradingLogHistory();
        props.setTradingLogHistory(days);
        try {
            bean(AllScheduledTasks.class).deleteTradeHistory();
        } finally {
            props.setTradingLogHistory(kept);
        }
    }

    @Test
    void housekeeping() throws Exception {
        // 6 and 8 days lie on either side of the age limit for unaccounted; only the old
        // ordersettings file is made.
        File oldU = file("unaccounted", "h-old", 8), newU = file("unaccounted", "h-new", 6), oldO = file("ordersettings", "h-old", 8);
        LocalDateTime now = Util.getDateTime();
        // 10 and 2 days old lie on either side of the 7-day LOG_HISTORY used below.
        int oldSell = history(SELL_HISTORY, now.minusDays(10)), newSell = history(SELL_HISTORY, now.minusDays(2));
        int oldBuy = history(BUY_HISTORY, now.minusDays(10)), newBuy = history(BUY_HISTORY, now.minusDays(2));
        AllScheduledTasks tasks = bean(AllScheduledTasks.class);
        tasks.filecleanup();
        deleteTradeHistory(7);
        tasks.updateBotDetails();

        assertFalse(oldU.exists());
        assertFalse(oldO.exists());
        assertTrue(newU.exists());
        assertFalse(exists(oldSell));
        assertFalse(exists(oldBuy));
        assertTrue(exists(newSell));
        assertTrue(exists(newBuy));
        Properties details = new Properties();
        try (FileInputStream in = new FileInputStream("data/details")) {
            details.load(in);
        }
        assertEquals(String.valueOf(ProcessHandle.current().pid()), details.getProperty("process"));
        // The port in data/details must match the port the tests talk to.
        assertEquals(base, "http://localhost:" + details.getProperty("port"));
        assertEquals("false", details.getProperty("initialSetup"));
        // Only the survivors are removed here; the cleanup already took the others.
        newU.delete();
        bean(RepositoryService.class).deletePositionHistory(List.of(newSell, newBuy));
    }

    /** Over 2000 files, a folder keeps files for 1 day only. */
    @Test
    void crowdedFolderKeepsOneDay() throws Exception {
        // 2,002 files in one folder exceed 2,000, so even the 2-day-old file goes while the fresh
        // one stays.
        File twoDays = file("ordersettings", "h-2d", 2), fresh = file("ordersettings", "h-fresh", 0);
        for (int i = 0; i < 2000; i++) {
            file("ordersettings", "h-" + i, 0);
        }
        try {
            bean(AllScheduledTasks.class).filecleanup();
            assertFalse(twoDays.exists());
            assertTrue(fresh.exists());
        } finally {
            // Only the h- files this class created are removed.
            for (File f : new File("data/ordersettings").listFiles((d, n) -> n.startsWith("h-"))) {
                f.delete();
            }
        }
    }

    /** History sold on the cutoff day itself stays; LOG_HISTORY 0 keeps everything. */
    @Test
    void retentionKeepsTheCutoffDayAndZeroKeepsAll() {
        // Start of the day seven days back; a row stored at this moment must survive a 7-day run.
        LocalDateTime cutoffDay = Util.getDateTime().minusDays(7).toLocalDate().atStartOfDay();
        int onCutoffDay = history(SELL_HISTORY, cutoffDay), old = history(SELL_HISTORY, cutoffDay.minusDays(20));
        // With 0 nothing is pruned, not even the row 27 days old.
        deleteTradeHistory(0);
        assertTrue(exists(old));
        deleteTradeHistory(7);
        assertTrue(exists(onCutoffDay));
        assertFalse(exists(old));
        bean(RepositoryService.class).deletePositionHistory(List.of(onCutoffDay));
    }
}
