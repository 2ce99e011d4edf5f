/*
 * Checks how the program treats an existing database at start. Setup copies the test database into
 * four working folders and winds each copy back to an older migration or bot version; one folder
 * gets a file that is not a database instead. It then launches a separate JVM in each folder
 * before any test runs. The first test polls the HTTP port stored in the "older" copy's settings,
 * then reads that copy back to check its versions, restored columns, stats rows and backups. The
 * second test waits for the other three processes to end and reads their output files and data.
 * The static Process fields are shared by launch(), both tests and stop().
 */
package com.evmero.bot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmero.bot.Application;
import com.evmero.bot.utils.Util;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An existing database is migrated at start. The migration code works on ./data/ptdb.db, so each case
 * starts the program as a user does (Application.main, its own JVM and working folder) on a copy of the test
 * database set back to an older state. The programs start together.
 */
class MigrationTest extends BotTest {

    @TempDir
    static Path dir;
    /**
     * A free port found at launch and written into the "older" copy's settings; the first test can
     * reach that program only through it.
     */
    static int port;
    /**
     * All four are started in launch(), so each test relies on every process already running or
     * having run before it starts.
     */
    static Process older, tooOld, jump, broken;

    @BeforeAll
    static void launch() throws Exception {
        start();
        // Port 0 lets the operating system choose a free port, and closing the socket right away
        // frees it for the child program to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Migration 60 with last version 2.5.0 is the copy expected to migrate all the way and
        // keep running.
        String older = copy("older", 60, "2.5.0");
        // Dropping these two columns makes the migration re-add them; the first test selects both,
        // and that query throws if either is still missing.
        sql(older, "ALTER TABLE position_entity DROP COLUMN eq_order");
        sql(older, "ALTER TABLE strategy_data_entity DROP COLUMN letter");
        // Three stats rows with position ids above 900000 and last values 1, 1 and 2; after
        // migration the test expects one of the two rows sharing 1 to be gone, leaving exactly 1
        // and 2.
        sql(older, "INSERT INTO statsasentity VALUES (?, 0, 0, 0, 0, 0, ?), (?, 0, 0, 0, 0, 0, ?), (?, 0, 0, 0, 0, 0, ?)", 900001, 1, 900002, 1, 900003, 2);
        // With a licence row, the port is taken from the stored settings.
        for (String[] setting : new String[][]{{"LICENSE", "x"}, {"PORT", String.valueOf(port)}}) {
            // INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing,
            // so settings already present in the copied database are replaced.
            sql(older, "INSERT OR REPLACE INTO setting_entity (name, type, value) VALUES (?, ?, ?)", setting[0], "APPLICATION", setting[1]);
        }
        // The class name is needed here because the local String named older hides the static
        // Process field.
        MigrationTest.older = run("older");
        // Migration 50 is below 51, so this program is expected to end with status 1.
        copy("tooOld", 50, "2.5.0");
        tooOld = run("tooOld");
        // Migration 60 again, but with last version 2.4.0; the start is expected to stop after the
        // upgrade backup and before any migration.
        copy("jump", 60, "2.4.0");
        jump = run("jump");
        // A plain text file stands where the database should be; the second test expects this
        // program to end with status 0 and create no backup folder.
        Files.createDirectories(dir.resolve("broken/data"));
        Files.writeString(dir.resolve("broken/data/ptdb.db"), "not a database");
        broken = run("broken");
    }

    @AfterAll
    static void stop() throws Exception {
        // Each process is killed and then awaited, so none is still writing into the temp folder
        // after the tests; a null entry means launch() stopped before starting it.
        for (Process p : new Process[]{older, tooOld, jump, broken}) {
            if (p != null) {
                p.destroyForcibly().waitFor();
            }
        }
    }

    /** Copies the live test database into the folder and sets its migration and bot versions; returns its JDBC URL. */
    private static String copy(String folder, int migrationVersion, String lastVersion) throws Exception {
        // createDirectories also succeeds if the folder already exists; data/ptdb.db inside it is
        // the path the child program opens relative to its working folder.
        Path db = Files.createDirectories(dir.resolve(folder + "/data")).resolve("ptdb.db");
        // The relative URL resolves against this JVM's working folder. VACUUM INTO writes a
        // compacted copy of that database to the given file, which must not already hold data.
        sql("jdbc:sqlite:data/ptdb.db", "VACUUM INTO ?", db.toString());
        // With no WHERE clause, every row of general_data_entity gets these values.
        sql("jdbc:sqlite:" + db, "UPDATE general_data_entity SET migration_version = ?, last_version = ?", migrationVersion, lastVersion);
        return "jdbc:sqlite:" + db;
    }

    private static void sql(String url, String sql, Object... values) throws SQLException {
        // Each statement gets its own connection, and try-with-resources closes both the statement
        // and the connection when the call ends.
        try (Connection c = DriverManager.getConnection(url); PreparedStatement p = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, hence i + 1; values must follow the order of
            // the ? marks.
            for (int i = 0; i < values.length; i++) {
                p.setObject(i + 1, values[i]);
            }
            // execute() accepts updates, inserts and statements such as VACUUM INTO alike.
            p.execute();
        }
    }

    private static Process run(String folder) throws IOException {
        // Starts the same java executable and class path as the running tests, with a 256 MB heap
        // limit and the argument --server.ssl.forceoff. The working folder makes data/ptdb.db
        // resolve to the copy, and stdout and stderr both go to the folder's .txt file.
        return new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Xmx256m", "-cp", System.getProperty("java.class.path"),
                Application.class.getName(), "--server.ssl.forceoff")
                .directory(dir.resolve(folder).toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(folder + ".txt").toFile()).start();
    }

    @Test
    void olderDatabaseIsMigratedAtStart() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // Each IOException means nothing answers on the port yet. Any HTTP reply counts as
        // started, since its body is discarded and its status is not checked. The loop fails on
        // the failure that finds i at 90, after about 90 one-second sleeps, or at once if the
        // process has ended.
        for (int i = 0; ; i++) {
            try {
                client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.discarding());
                break;
            } catch (IOException e) {
                assertTrue(i < 90 && older.isAlive(), "the program did not start on the stored port");
                Thread.sleep(1000);
            }
        }
        // The database is read while the migrated program is still running.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("older/data/ptdb.db")); Statement s = c.createStatement()) {
            ResultSet r = s.executeQuery("SELECT migration_version, last_version FROM general_data_entity");
            assertTrue(r.next());
            // 97 is the migration version the test expects after starting from 60; last_version
            // must equal the version of the running build.
            assertEquals(97, r.getInt(1));
            assertEquals(Util.getVersion(), r.getString(2));
            // Both queries only have to succeed: a column the migration did not re-add makes them
            // throw SQLException.
            s.executeQuery("SELECT eq_order FROM position_entity");
            s.executeQuery("SELECT letter FROM strategy_data_entity");
            r = s.executeQuery("SELECT position_sold_date FROM statsasentity WHERE position_id > 900000 ORDER BY 1");
            // From the sold dates 1, 1 and 2 inserted at launch, exactly 1 and then 2 must remain.
            assertTrue(r.next() && r.getInt(1) == 1 && r.next() && r.getInt(1) == 2 && !r.next(), "one of the two rows with the same sold date goes");
        }
        // The regular backup starts with ptdb-, and the upgrade backup carries the previous
        // version 2.5.0 with dots turned to dashes; both streams close at the end of the try.
        try (var backups = Files.list(dir.resolve("older/data/backup")); var upgrades = Files.list(dir.resolve("older/data/upgrade-backup"))) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().startsWith("ptdb-")));
            assertTrue(upgrades.anyMatch(p -> p.getFileName().toString().startsWith("ptdb-2-5-0-")));
        }
    }

    /**
     * Below migration 51 the start ends with status 1. A last version that is neither this version's line nor 2.5
     * ends it after the upgrade backup and before any migration; an unreadable file ends it before any backup.
     */
    @Test
    void tooOldOrUnreadableDatabaseEndsTheStart() throws Exception {
        // waitFor returns false on timeout, which fails the test before exitValue() would throw on
        // a live process.
        assertTrue(tooOld.waitFor(60, TimeUnit.SECONDS), "the program must end on a database below migration 51");
        assertEquals(1, tooOld.exitValue());
        assertTrue(Files.readString(dir.resolve("tooOld.txt")).contains("upgrade to latest version of 2.4"));
        // The jump program must end within 30 seconds and log the message pointing to 2.5.
        assertTrue(jump.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("jump.txt")).contains("upgrade to the latest release of 2.5"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("jump/data/ptdb.db")); Statement s = c.createStatement();
             var upgrades = Files.list(dir.resolve("jump/data/upgrade-backup"))) {
            // Still 60, so no migration ran; the upgrade backup tagged 2-4-0 shows that the backup
            // was written before the start stopped.
            assertEquals(60, s.executeQuery("SELECT migration_version FROM general_data_entity").getInt(1));
            assertTrue(upgrades.anyMatch(p -> p.getFileName().toString().startsWith("ptdb-2-4-0-")));
        }
        // The unreadable file ends the start with status 0, and no backup folder appears.
        assertTrue(broken.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, broken.exitValue());
        assertFalse(Files.exists(dir.resolve("broken/data/backup")));
    }
}
