/*
 * Upgrades and reads the bot's local SQLite database through plain JDBC. doSQLMigration reads the
 * stored MIGRATION_VERSION once from GENERAL_DATA_ENTITY and passes it through a fixed chain of
 * migrateVersionN steps. Each versioned step returns at once unless the stored version is below
 * its threshold, and the chain ends with a vacuum. The steps add columns, create tables, rebuild
 * one table and delete obsolete settings or history rows, all through the executeUpdates
 * overloads, which open a new connection per batch and decide which SQL errors are skipped, logged
 * or rethrown. sanityCheck, getBotVersion and getSettingEntities read the same file for startup
 * checks and application settings.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.utils.constants.SettingName;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Every field and method is static, so callers reach the database through the class itself and
 * hold no per-instance state.
 */
@Component
public class DirectDatabaseMigrationService {

  private static final Logger log = LogManager.getLogger(DirectDatabaseMigrationService.class);

  private static final String JDBC_DRIVER = "org.sqlite.JDBC";
  /**
   * Opens the SQLite file data/ptdb.db relative to the working directory, using a shared cache and
   * write-ahead logging. busy_timeout makes a locked database wait up to 60000 ms (60 s) before a
   * statement fails. Every helper below connects with this URL.
   */
  private static final String DB_URL =
      "jdbc:sqlite:file:./data/ptdb.db?cache=shared&journal_mode=WAL&busy_timeout=60000&auto_vacuum=1";
  private static final String USER = "";
  private static final String PASS = "";

  /**
   * Connection settings for an H2 database stored at ./data/ptdb, kept beside the SQLite settings.
   */
  private static final String OLD_JDBC_DRIVER = "org.h2.Driver";
  private static final String OLD_DB_URL = "jdbc:h2:retry:./data/ptdb";
  private static final String OLD_USER = "sa";
  private static final String OLD_PASS = "";

  /**
   * Returns false only when the version row cannot be read, for example if GENERAL_DATA_ENTITY is
   * missing or unreadable. A failure during the cleanup step is logged, but the method still
   * returns true.
   */
  public static boolean sanityCheck() {

    try {
      getVersion("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");
    } catch (Exception e) {
      // Lower-case "corrupt" is the match here, while doSQLMigration and executeUpdates look for
      // upper-case "CORRUPT".
      if (e.getMessage().contains("corrupt")) {
        log.error("Your database is corrupted. Try a backup from data/backup folder");
      } else {
        log.error(e.getMessage());
      }
      return false;
    }

    try {
      // The subquery groups statsasentity by position_sold_date and keeps only dates shared by
      // more than one row. SQLite then returns one position_id per group, and every row with that
      // position_id is deleted, which thins out rows that share a sold date.
      executeUpdates(
          "DELETE FROM statsasentity WHERE position_id IN "
              + "(SELECT position_id FROM statsasentity group by position_sold_date having count(*) > 1)");
    } catch (Exception e) {
      if (e.getMessage().contains("corrupt")) {
        log.error("Your database is corrupted. Try a backup from data/backup folder");
      } else {
        log.error(e.getMessage());
      }
    }
    return true;
  }

  /**
   * Steps must run in ascending order, because later ones alter tables created by earlier ones;
   * for example, migrateVersion50 and migrateVersion57 add columns to reversal_position_entity,
   * which migrateVersion creates. The version is read once and never re-read between steps.
   */
  public static void doSQLMigration() {

    try {
      // A missing GENERAL_DATA_ENTITY throws here, which skips every step, including the vacuum.
      // An empty table yields 0, so every step runs.
      int version = getVersion("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");

      // Worked example: a stored version of 58 makes every step up to migrateVersion58 return at
      // once, so migrateVersion59 through migrateVersion96 and then the vacuum run.
      migrateVersion21(version);
      migrateVersion27(version);
      migrateVersion(version);
      migrateVersion40(version);
      migrateVersion41(version);
      migrateVersion42(version);
      migrateVersion43(version);
      migrateVersion44(version);
      migrateVersion45(version);
      migrateVersion46(version);
      migrateVersion47(version);
      migrateVersion48(version);
      migrateVersion49(version);
      migrateVersion50(version);
      migrateVersion51(version);
      migrateVersion53(version);
      migrateVersion56(version);
      migrateVersion57(version);
      migrateVersion58(version);
      migrateVersion59(version);
      migrateVersion60(version);
      migrateVersion61(version);
      migrateVersion66(version);
      migrateVersion67(version);
      migrateVersion68(version);
      migrateVersion71(version);
      migrateVersion73(version);
      migrateVersion74(version);
      migrateVersion77(version);
      migrateVersion87(version);
      migrateVersion89(version);
      migrateVersion90(version);
      migrateVersion95(version);
      migrateVersion96(version);
      // Runs on every call, whatever the stored version.
      migrateVersionVacuum();

    } catch (Exception e) {
      // Only exceptions whose message contains "CORRUPT" stop the process, with exit status 0. Any
      // other failure is dropped silently, and the rest of the chain is skipped.
      if (e.getMessage().contains("CORRUPT")) {
        log.error("There is something wrong with your Database. Please try a backup");
        System.exit(0);
      }
    }
  }

  /**
   * Runs only for stored versions below 21. IF NOT EXISTS lets the statement succeed when the
   * table is already there.
   */
  public static void migrateVersion21(int version) throws Exception {

    if (version >= 21) {
      return;
    }

    String alter1 =
        "CREATE TABLE IF NOT EXISTS statsasentity (position_id integer not null, current_perc double not null, highest_perc double not null, highest_price double not null, lowest_perc double not null, lowest_price double not null, position_sold_date bigint not null, primary key (position_id))";

    executeUpdates(alter1);
  }

  public static void migrateVersion27(int version) throws Exception {

    if (version >= 27) {
      return;
    }

    String alter1 =
        "CREATE TABLE IF NOT EXISTS statsddentity (currency_pair varchar(255) not null, highest_perc double not null, highest_price double not null, last_bought_date bigint not null, lowest_perc double not null, lowest_price double not null, primary key (currency_pair))";

    executeUpdates(alter1);
  }

  /**
   * Uses threshold 39 even though its name carries no number. The batch runs with duplicate errors
   * skipped, so columns that already exist do not stop the later statements in the list.
   */
  public static void migrateVersion(int version) throws Exception {
    if (version >= 39) {
      return;
    }

    String alter1 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN ONLY_CLOSED_CANDLES BOOLEAN DEFAULT false";
    String alter2 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN SCALEOUT_TIMES INT DEFAULT 0";
    String alter3 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN ORIGINAL_AMOUNT INT DEFAULT 0";
    String alter4 =
        "ALTER TABLE CACHED_TRADE_HISTORY_ENTITY ADD COLUMN CROSS_MARGIN BOOLEAN DEFAULT false";
    String alter5 =
        "ALTER TABLE CACHED_TRADE_HISTORY_ENTITY ADD COLUMN LIQ_PRICE DOUBLE DEFAULT false";
    String alter6 =
        "ALTER TABLE CACHED_TRADE_HISTORY_ENTITY ADD COLUMN MARK_PRICE DOUBLE DEFAULT false";
    String alter7 =
        "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'SSL_ENABLED'";
    String alter8 =
        "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'TELEGRAM_CHAT_3' or "
            + " name = 'TELEGRAM_CHAT_4' or  name = 'TELEGRAM_CHAT_5'";
    String alter9 =
        "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'TELEGRAM_TOKEN_3' or "
            + " name = 'TELEGRAM_TOKEN_4' or  name = 'TELEGRAM_TOKEN_5'";
    String alter10 =
        "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'DISCORD_CHAT_3' or "
            + " name = 'DISCORD_CHAT_4' or  name = 'DISCORD_CHAT_5'";
    String alter11 =
        "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'DISCORD_TOKEN_3' or "
            + " name = 'DISCORD_TOKEN_4' or  name = 'DISCORD_TOKEN_5'";
    String alter24 =
        "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'IMMEDIATE_OR_CANCEL'";
    String alter12 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_LAST_SIGNAL INT DEFAULT 0";
    String alter13 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_REBOUND_COUNTER INT DEFAULT 0";
    String alter14 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_ORIGINAL_VALUE INT DEFAULT 0";
    String alter15 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_FIRST_TRAIL_TIME INT DEFAULT 0";
    String alter16 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_LAST_TRAIL_TIME INT DEFAULT 0";
    String alter17 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_TRAILING_VALUE INT DEFAULT 0";
    String alter18 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_LAST_SIGNAL INT DEFAULT 0";
    String alter19 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_REBOUND_COUNTER INT DEFAULT 0";
    String alter20 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_ORIGINAL_VALUE INT DEFAULT 0";
    String alter21 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_FIRST_TRAIL_TIME INT DEFAULT 0";
    String alter22 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_LAST_TRAIL_TIME INT DEFAULT 0";
    String alter23 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_TRAILING_VALUE INT DEFAULT 0";

    String alter25 =
        "CREATE TABLE IF NOT EXISTS reversal_position_entity (id integer, avg_price double not null,"
            + " base varchar(10), bought_times integer not null, currency varchar(10), currency_pair varchar(10),"
            + " fee double not null, first_bought_date datetime not null, last_bought_date datetime not null,"
            + " leverage double default 0 not null, price_precision integer not null, sold_amount double not null,"
            + " sold_date datetime, sold_order_number varchar(255), sold_price double not null, sold_profit double not null,"
            + " sold_value double not null, total_amount double not null, total_cost double not null, primary key (id))";

    String alter26 =
        "ALTER TABLE reversal_position_entity ADD COLUMN TYPE varchar(25) DEFAULT 'NORMAL' not null";

    String alter27 =
        "ALTER TABLE reversal_position_entity ADD COLUMN REVERSAL_GAIN_PROFIT int DEFAULT 0";

    // The batch runs in argument order: alter24 sits between alter23 and alter25, and the
    // reversal_position_entity table is created before its two extra columns are added.
    executeUpdates(true, alter1, alter2, alter3, alter4, alter5, alter6, alter7, alter8,
        alter9, alter10, alter11, alter12, alter13, alter14, alter15, alter16, alter17, alter18,
        alter19, alter20, alter21, alter22, alter23, alter24, alter25, alter26, alter27);
  }

  public static void migrateVersion40(int version) throws Exception {
    if (version >= 40) {
      return;
    }

    String alter1 =
        "ALTER TABLE test_mode_open_order_entity ADD COLUMN leverage double DEFAULT 0";

    // Passing true lets a rerun skip "duplicate column" errors instead of stopping the batch.
    executeUpdates(true, alter1);
  }

  public static void migrateVersion41(int version) throws Exception {
    if (version >= 41) {
      return;
    }

    String alter1 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN SL_SCALEOUT_TIMES INT DEFAULT 0";

    String alter2 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN SL_ORIGINAL_AMOUNT DOUBLE DEFAULT 0";

    executeUpdates(true, alter1, alter2);
  }

  public static void migrateVersion42(int version) throws Exception {
    if (version >= 42) {
      return;
    }

    String alter1 =
        "ALTER TABLE test_mode_trade_history_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true";

    String alter2 =
        "ALTER TABLE test_mode_open_order_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true";

    String alter3 =
        "ALTER TABLE position_history_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true";

    executeUpdates(true, alter1, alter2, alter3);
  }

  public static void migrateVersion43(int version) throws Exception {
    if (version >= 43) {
      return;
    }

    String alter1 =
        "ALTER TABLE position_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true";

    String alter2 =
        "ALTER TABLE position_entity ADD COLUMN liq_price DOUBE DEFAULT 0";

    String alter3 =
        "ALTER TABLE position_entity ADD COLUMN mark_price DOUBLE DEFAULT 0";

    executeUpdates(true, alter1, alter2, alter3);
  }

  public static void migrateVersion44(int version) throws Exception {
    if (version >= 44) {
      return;
    }

    // Runs only for stored versions below 44, with duplicate errors ignored like the other column
    // additions.
    String alter1 =
        "ALTER TABLE order_result_entity ADD COLUMN order_type_or_time VARCHAR(50) DEFAULT IOC";

    executeUpdates(true, alter1);
  }


  public static void migrateVersion45(int version) throws Exception {
    if (version >= 45) {
      return;
    }

    String alter1 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN formula VARCHAR(200)";

    String alter2 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN strategy BOOLEAN DEFAULT false";

    executeUpdates(true, alter1, alter2);
  }

  public static void migrateVersion46(int version) throws Exception {
    if (version >= 46) {
      return;
    }

    String alter1 =
        "ALTER TABLE position_history_entity ADD COLUMN shorting BOOLEAN DEFAULT false";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion47(int version) throws Exception {
    if (version >= 47) {
      return;
    }

    String alter1 =
        "DELETE FROM POSITION_ENTITY_BUY_STRATEGIES";

    String alter2 =
        "DELETE FROM POSITION_ENTITY_SELL_STRATEGIES";

    // Duplicate errors are not ignored here, but "no such table" errors are. On a database that
    // lacks POSITION_ENTITY_BUY_STRATEGIES, the batch ends quietly without deleting from
    // POSITION_ENTITY_SELL_STRATEGIES.
    executeUpdates(false, true, alter1, alter2);
  }

  public static void migrateVersion48(int version) throws Exception {
    if (version >= 48) {
      return;
    }

    String alter1 =
        "ALTER TABLE position_history_entity ADD COLUMN auto_leverage BOOLEAN DEFAULT false";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion49(int version) throws Exception {
    if (version >= 49) {
      return;
    }

    String alter1 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN HEIKIN_ASHI_CANDLES BOOLEAN DEFAULT false";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion50(int version) throws Exception {
    if (version >= 50) {
      return;
    }

    String alter1 =
        "ALTER TABLE reversal_position_entity ADD COLUMN cross_margin BOOLEAN DEFAULT false";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion51(int version) throws Exception {
    if (version >= 51) {
      return;
    }

    String alter1 =
        "CREATE TABLE IF NOT EXISTS trade_signal_entity (id varchar(255) not null, amount double not null, client_name varchar(255),"
            + " creation_time bigint not null, currency_pair varchar(255), exchange varchar(255), extra_data varchar(255), label varchar(255),"
            + " mode integer, price double not null, processed boolean not null, server_informed boolean not null, skip_notification boolean not null,"
            + " type integer, valid_until bigint not null, primary key (id))";

    executeUpdates(alter1);
  }

  public static void migrateVersion53(int version) throws Exception {
    if (version >= 53) {
      return;
    }

    String alter1 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN extra_info VARCHAR(255)";

    String alter2 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN main_strategy BOOLEAN DEFAULT false";

    String alter3 =
        "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN strategy_result BOOLEAN DEFAULT false";

    executeUpdates(true, alter1, alter2, alter3);
  }

  public static void migrateVersion56(int version) throws Exception {
    if (version >= 56) {
      return;
    }

    // Rebuilds cached_trade_history_entity with a date_epoch column, copying the existing rows
    String alter1 =
        "ALTER TABLE cached_trade_history_entity RENAME TO TempOldTable;";

    String alter2 =
        "CREATE TABLE cached_trade_history_entity (" +
        "order_number varchar(255) not null, amount double not null, currency_pair varchar(255), date_epoch long default 0," +
         " first_bought_date bigint not null, last_bought_date bigint not null, rate double not null, fee double not null," +
         " leverage double, liq_price double not null, mark_price double not null, pending_sell boolean not null," +
         " total double not null, type varchar(255), cross_margin boolean not null, date datetime, primary key (order_number))";

    // date_epoch is left out of the column list, so every copied row takes its default of 0.
    String alter3 =
        "INSERT INTO cached_trade_history_entity (order_number, amount,currency_pair, first_bought_date,last_bought_date, rate, fee," +
        "leverage, liq_price, mark_price," +
        "pending_sell, total, type, cross_margin, date) SELECT order_number, amount,currency_pair, first_bought_date,last_bought_date, rate, fee," +
         "leverage, liq_price, mark_price," +
         "pending_sell, total, type, cross_margin, date FROM TempOldTable";

    String alter4 =
        "DROP TABLE TempOldTable;";

    String alter5 =
        "alter table test_mode_trade_history_entity add column date_epoch long default 0";

    // The bought-date columns may not exist yet on older tables; add them before the copy
    String alter6 =
        "alter table cached_trade_history_entity add column first_bought_date long default 0";

    String alter7 =
        "alter table cached_trade_history_entity add column last_bought_date long default 0";

    // alter6 and alter7 run before the rename, so a table that lacked the bought-date columns
    // gains them and the INSERT ... SELECT can name them. If any statement fails with an error
    // other than a duplicate, the rest of the batch stops. For example, a failed copy leaves
    // TempOldTable in place and skips alter5.
    executeUpdates(true, alter6, alter7, alter1, alter2, alter3, alter4, alter5);
  }

  public static void migrateVersion57(int version) throws Exception {
    if (version >= 57) {
      return;
    }

    String alter1 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1";

    String alter2 =
        "ALTER TABLE POSITION_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1";

    String alter3 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1";

    String alter4 =
        "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1";

    String alter5 =
        "ALTER TABLE REVERSAL_POSITION_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1";

    String alter6 =
        "ALTER TABLE REVERSAL_POSITION_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1";

    String alter9 =
        "ALTER TABLE PENDING_POSITION_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1";

    String alter10 =
        "ALTER TABLE PENDING_POSITION_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1";

    // These two columns are also added by migrateVersion56. On databases that already ran that
    // step, the duplicate error is skipped and the next statement runs.
    String alter11 =
        "alter table cached_trade_history_entity add column first_bought_date long default 0";

    String alter12 =
        "alter table cached_trade_history_entity add column last_bought_date long default 0";

    String alter13 =
        "alter table test_mode_trade_history_entity add column first_bought_date long default 0";

    String alter14 =
        "alter table test_mode_trade_history_entity add column last_bought_date long default 0";

    executeUpdates(true, alter1, alter2, alter3, alter4, alter5, alter6, alter9, alter10,
        alter11, alter12, alter13, alter14);
  }

  public static void migrateVersion58(int version) throws Exception {
    if (version >= 58) {
      return;
    }

    String alter1 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'OFFLINE_CONFIG'";
    String alter2 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'EXTRA_SIGNALS_LOG'";
    String alter3 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'REBOOT_ON_FAILURE_PM2'";
    String alter4 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'GUI_BETA_VERSION'";
    String alter5 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'DEMO_SERVER'";
    String alter6 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'DEMO_PASSWORD'";

    executeUpdates(true, alter1, alter2, alter3, alter4, alter5, alter6);
  }

  public static void migrateVersion59(int version) throws Exception {
    if (version >= 59) {
      return;
    }

    // Removes history rows whose average price is 0 and whose sold amount is exactly 1.
    String alter1 = "DELETE FROM POSITION_HISTORY_ENTITY where avg_price = 0 and sold_amount = 1";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion60(int version) throws Exception {
    if (version >= 60) {
      return;
    }

    String alter1 = "DELETE FROM POSITION_HISTORY_ENTITY where history_type = 'DIRECT_SIGNAL'";

    // IF NOT EXISTS together with the duplicate flag keeps this step repeatable.
    String alter2 = "CREATE TABLE IF NOT EXISTS position_history_search_entity " +
        "(id integer not null, base varchar(255), bought_date bigint not null, buy_strategies varchar(255), " +
        "currency_pair varchar(255), history_type varchar(255), profit double not null, profit_currency double not null, sell_strategies varchar(255), " +
        "sold_date bigint not null,  buy_type varchar(255), primary key (id))";

    executeUpdates(true, alter1, alter2);
  }

  public static void migrateVersion61(int version) throws Exception {
    if (version >= 61) {
      return;
    }

    String alter1 = "DELETE FROM POSITION_HISTORY_ENTITY where history_type = 'FUNDING_FEE'";

    executeUpdates(true, alter1);
  }


  public static void migrateVersion66(int version) throws Exception {
    if (version >= 66) {
      return;
    }

    // Among SELL_HISTORY rows, keeps only the highest id for each sold_order_number. For example,
    // rows with ids 4, 7 and 9 that share one order number leave only id 9.
    String alter1 = "delete from POSITION_HISTORY_ENTITY\n" +
        " where history_type = 'SELL_HISTORY' and id not in (\n" +
        "    select max(id)\n" +
        "      from POSITION_HISTORY_ENTITY\n" +
        "      where history_type = 'SELL_HISTORY' "
        + "    group by sold_order_number)";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion67(int version) throws Exception {
    if (version >= 67) {
      return;
    }

    String alter1 = "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN OFFSET INTEGER DEFAULT 0";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion68(int version) throws Exception {
    if (version >= 68) {
      return;
    }

    String alter1 = "ALTER TABLE reversal_position_entity ADD COLUMN SOLD_DATE_EPOCH LONG DEFAULT 0";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion71(int version) throws Exception {
    if (version >= 71) {
      return;
    }

    // Same deduplication as migrateVersion66, applied to FUNDING_FEE rows.
    String alter1 = "delete from POSITION_HISTORY_ENTITY\n" +
        " where history_type = 'FUNDING_FEE' and id not in (\n" +
        "    select max(id)\n" +
        "      from POSITION_HISTORY_ENTITY\n" +
        "      where history_type = 'FUNDING_FEE' "
        + "    group by sold_order_number)";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion73(int version) throws Exception {
    if (version >= 73) {
      return;
    }

    String alter1 = "ALTER TABLE reversal_position_entity ADD COLUMN TOTAL_LOSS double DEFAULT 0";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion74(int version) throws Exception {
    if (version >= 74) {
      return;
    }

    // Creates a key/value table keyed by dkey, and does nothing if the table already exists.
    String alter1 = "CREATE TABLE IF NOT EXISTS quick_save_entity (dkey varchar(255) not null, value varchar(255), primary key (dkey))";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion77(int version) throws Exception {
    if (version >= 77) {
      return;
    }

    String alter1 = "ALTER TABLE POSITION_ENTITY ADD COLUMN eq_order varchar(255)";

    String alter2 = "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN eq_order varchar(255)";

    executeUpdates(true, alter1, alter2);
  }

  public static void migrateVersion87(int version) throws Exception {
    if (version >= 87) {
      return;
    }

    // NOT NULL with DEFAULT 0 lets SQLite add the column to tables that already hold rows, filling
    // those rows with 0.
    String alter1 = "ALTER TABLE reversal_position_entity ADD COLUMN margin_used double DEFAULT 0 not null";

    String alter2 = "ALTER TABLE position_entity ADD COLUMN margin_used double DEFAULT 0 not null";

    String alter3 = "ALTER TABLE position_history_entity ADD COLUMN margin_used double DEFAULT 0 not null";

    executeUpdates(true, alter1, alter2, alter3);
  }

  public static void migrateVersion89(int version) throws Exception {
    if (version >= 89) {
      return;
    }

    String alter1 = "ALTER TABLE POSITION_ENTITY ADD COLUMN eq_recalculated BOOLEAN DEFAULT false";

    String alter2 = "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN eq_recalculated BOOLEAN DEFAULT false";

    executeUpdates(true, alter1, alter2);
  }

  public static void migrateVersion90(int version) throws Exception {
    if (version >= 90) {
      return;
    }

    String alter1 = "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'PROCESS_SPEED'";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion95(int version) throws Exception {
    if (version >= 95) {
      return;
    }

    String alter1 = "ALTER TABLE strategy_data_entity ADD COLUMN letter varchar(10)";

    executeUpdates(true, alter1);
  }

  public static void migrateVersion96(int version) throws Exception {
    if (version >= 96) {
      return;
    }

    String alter1 = "ALTER TABLE POSITION_ENTITY ADD COLUMN TPS_ARMED DOUBLE DEFAULT 0";
    // Like every step with the duplicate flag set, a rerun after partial success skips the column
    // that already exists and still adds the other.
    String alter2 = "ALTER TABLE POSITION_ENTITY ADD COLUMN TPS_ARM_VALUE BOOLEAN DEFAULT FALSE";

    executeUpdates(true, alter1, alter2);
  }

  /**
   * VACUUM rebuilds the database file. Its errors are logged, and only a message containing
   * "CORRUPT" is rethrown.
   */
  public static void migrateVersionVacuum() throws Exception {

    executeUpdates("vacuum");
  }

  /**
   * Shorthand that never ignores "no such table" errors.
   */
  private static void executeUpdates(boolean ignoreDuplicateError, String... queries)
      throws Exception {
    executeUpdates(ignoreDuplicateError, false, queries);
  }

  /**
   * Opens one connection for the whole batch and runs the queries in order, each committed on its
   * own under JDBC's default auto-commit. A failure therefore leaves the earlier statements
   * applied.
   */
  private static void executeUpdates(boolean ignoreDuplicateError, boolean ignoreUnknownError, String... queries)
      throws Exception {

    // Loads the SQLite driver class so it is registered with DriverManager before connecting; it
    // throws ClassNotFoundException if the driver is absent.
    Class.forName(JDBC_DRIVER);

    try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS)) {
      try (Statement stmt = conn.createStatement()) {

        for (String query : queries) {
          try {
            stmt.executeUpdate(query);
          } catch (Exception se) {
            // The match is case-sensitive on "duplicate", which covers SQLite's "duplicate column
            // name" message when a column is added twice.
            if (ignoreDuplicateError) {
              if (se.getMessage().contains("duplicate")) {
                continue;
              }
            }
            // Rethrowing ends the loop, so the remaining queries in this batch never run. The
            // outer catch then decides whether the error propagates.
            throw se;
          }
        }
      }
    } catch (Exception se) {
      // Also reached when opening the connection fails, not only when a query fails.
      if (ignoreDuplicateError) {
        if (se.getMessage().contains("duplicate")) {
          return;
        }
      }
      // Lets a batch aimed at a table that may not exist end quietly. Any query after the failing
      // one is still skipped.
      if(ignoreUnknownError)
      {
        if(se.getMessage().contains("no such table")){
          return;
        }
      }
      // Every other error is logged, but only a message containing "CORRUPT" propagates. Anything
      // else returns normally, so the calling step counts as done and the chain moves on.
      log.error(se.getMessage());
      if (se.getMessage().contains("CORRUPT")) {
        throw se;
      }
    }
  }

  /**
   * Runs the queries with no errors ignored, apart from the logging-and-swallowing in the outer
   * catch.
   */
  private static void executeUpdates(String... queries) throws Exception {
    executeUpdates(false, queries);
  }

  /**
   * Returns MIGRATION_VERSION from the first row only, or 0 when the query returns no rows. Driver
   * and SQL errors propagate to the caller. Closing the statement also closes the result set.
   */
  private static int getVersion(String query) throws ClassNotFoundException, SQLException {

    Class.forName(JDBC_DRIVER);

    try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS)) {
      try (Statement stmt = conn.createStatement()) {

        ResultSet resultSet = stmt.executeQuery(query);
        // The loop body returns on the first row, so it acts as a single "if there is a row"
        // check.
        while (resultSet.next()) {
          return resultSet.getInt("MIGRATION_VERSION");
        }
      }
    }

    return 0;
  }

  /**
   * Returns the LAST_VERSION column of the first GENERAL_DATA_ENTITY row. It returns an empty
   * string when there is no row or when any error occurs, and logs the error.
   */
  public static String getBotVersion() {

    try {
      Class.forName(JDBC_DRIVER);

      try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS)) {
        try (Statement stmt = conn.createStatement()) {

          ResultSet resultSet = stmt.executeQuery("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");
          while (resultSet.next()) {
            return resultSet.getString("LAST_VERSION");
          }
        }
      }
      return "";
    } catch (Exception ignore) {
      log.error("Could not retrieve bot version");
    }
    return "";
  }

  /**
   * Builds a map of APPLICATION settings from SETTING_ENTITY. If two rows share a name, the later
   * row's value replaces the earlier one. A connection or query failure is logged, and whatever
   * was collected so far is returned, which may be an empty map.
   */
  public static Map<SettingName, String> getSettingEntities() {

    Map<SettingName, String> properties = new HashMap<>();
    try {
      Class.forName(JDBC_DRIVER);

      try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS)) {
        try (Statement stmt = conn.createStatement()) {

          ResultSet resultSet =
              stmt.executeQuery("SELECT * FROM SETTING_ENTITY where type = 'APPLICATION'");
          while (resultSet.next()) {
            try {
              // SettingName.valueOf throws IllegalArgumentException for a NAME that is not a
              // constant of the enum, and throws NullPointerException for a null NAME. Either way,
              // that row alone is logged and skipped.
              properties.put(SettingName.valueOf(resultSet.getString("NAME")),
                  resultSet.getString("VALUE"));
            } catch (Exception e) {
              log.error("Error with setting {}", e);
            }
          }
        }
      }
    } catch (Exception ignore) {
      log.error("Could not retrieve bot settings");
    }
    return properties;
  }

  /**
   * Runs a query and discards its result, passing driver and SQL errors to the caller instead of
   * logging them.
   */
  private static void executeQuery(String query) throws ClassNotFoundException, SQLException {

    Class.forName(JDBC_DRIVER);

    try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS)) {
      try (Statement stmt = conn.createStatement()) {

        stmt.executeQuery(query);
      }
    }
  }
}
