/*
 * Checks the scheduled database backup task and the endpoints that return logs, backups and data
 * folders as zip files. zip() downloads one of these with the portal token and unpacks it into a
 * map from entry name to UTF-8 text, which is what the assertions compare. The tests work on the
 * shared data/backup folder: keepsTwentyAndPausesFiveMinutes empties it first, and
 * backupAndDownloads backdates the files already there so that the five-minute pause doesn't stop
 * a new backup.
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.schedules.BackupScheduledTasks;
import com.evmero.bot.utils.Util;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rolling database backups, and the log, backup and folder zips of /api/v2. */
class BackupsTest extends BotTest {

    /**
     * Relative to the working folder that the program was started in.
     */
    private static final File BACKUP = new File("data/backup");

    @BeforeAll
    static void setUp() throws Exception {
        start();
        licensed();
    }

    /** Entry name to text of the zip that a GET with the portal token returns. */
    private static Map<String, String> zip(String path) throws Exception {
        // A new browser without a session, so the portal token in the query is the only thing that
        // grants access.
        HttpResponse<byte[]> r = browser().send(HttpRequest.newBuilder(URI.create(base + path + "?portalToken=" + PORTAL_TOKEN)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Checked before unpacking so that an error reply fails here rather than being read as an
        // empty or broken zip.
        assertEquals(200, r.statusCode());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            // Each entry is read to its end before the next one; if two entries share a name, the
            // later one replaces the earlier in the map.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void backupAndDownloads() throws Exception {
        BACKUP.mkdirs();
        // Every file is moved back ten minutes (600,000 ms), so none is within five minutes and
        // fetchData makes a backup.
        for (File f : BACKUP.listFiles()) {
            f.setLastModified(System.currentTimeMillis() - 600_000);
        }
        bean(BackupScheduledTasks.class).fetchData();
        // Without the portal token the zip endpoint answers 503.
        assertEquals(503, get(browser(), "/api/v2/latest/backup/zipped").statusCode());
        // "SQLite format 3" is the text that an SQLite database file begins with, so ptdb.db in
        // the zip is a real database copy.
        assertTrue(zip("/api/v2/latest/backup/zipped").get("ptdb.db").startsWith("SQLite format 3"));

        // The marker has to show up both in the plain log endpoint and in EvmeRo.log inside the
        // zipped log.
        LogManager.getLogger(BackupsTest.class).info("backups-test marker");
        assertTrue(get(browser(), "/api/v2/errors/log?portalToken=" + PORTAL_TOKEN).body().contains("backups-test marker"));
        assertTrue(zip("/api/v2/errors/log/zipped").get("EvmeRo.log").contains("backups-test marker"));

        Util.logUnaccounted("backups-test.json", "{\"a\":1}", true);
        Util.logSettings("backups-test-order");
        // The zip holds the written text followed by a newline.
        assertEquals("{\"a\":1}\n", zip("/api/v2/unaccounted/zipped").get("backups-test.json"));
        assertTrue(zip("/api/v2/ordersettings/zipped").containsKey("backups-test-order"));
    }

    /** On a new install the folders don't exist yet: their downloads are empty zips. */
    @Test
    void missingFoldersGiveEmptyZips() throws Exception {
        // Both endpoints must still answer 200, as zip() asserts, with a zip that has no entries.
        FileUtils.deleteDirectory(new File("data/unaccounted"));
        FileUtils.deleteDirectory(new File("data/ordersettings"));
        assertTrue(zip("/api/v2/unaccounted/zipped").isEmpty());
        assertTrue(zip("/api/v2/ordersettings/zipped").isEmpty());
    }

    /** A backup removes the oldest files beyond 20, and none is taken within 5 minutes of the newest file. */
    @Test
    void keepsTwentyAndPausesFiveMinutes() throws Exception {
        // The folder is emptied so that the counts below include only the files made here.
        BACKUP.mkdirs();
        for (File f : BACKUP.listFiles()) {
            f.delete();
        }
        // File i is (i + 1) hours old: ptdb-old-0 is one hour old and ptdb-old-21, the oldest, is
        // 22 hours old.
        for (int i = 0; i < 22; i++) {
            File f = new File(BACKUP, "ptdb-old-" + i + ".zip");
            f.createNewFile();
            f.setLastModified(System.currentTimeMillis() - (i + 1) * 3_600_000L);
        }
        bean(BackupScheduledTasks.class).fetchData();
        // The two oldest of the 22 are removed and ptdb-old-0 through ptdb-old-19 stay, next to
        // exactly one new backup.
        assertFalse(new File(BACKUP, "ptdb-old-20.zip").exists());
        assertFalse(new File(BACKUP, "ptdb-old-21.zip").exists());
        assertTrue(new File(BACKUP, "ptdb-old-19.zip").exists());
        File[] made = BACKUP.listFiles((d, n) -> !n.startsWith("ptdb-old-"));
        assertEquals(1, made.length);

        // With the new backup deleted and ptdb-old-0 one minute old, the newest file is within
        // five minutes, so the second run must add nothing and 20 files remain.
        made[0].delete();
        new File(BACKUP, "ptdb-old-0.zip").setLastModified(System.currentTimeMillis() - 60_000);
        bean(BackupScheduledTasks.class).fetchData();
        assertEquals(20, BACKUP.list().length);
    }
}
