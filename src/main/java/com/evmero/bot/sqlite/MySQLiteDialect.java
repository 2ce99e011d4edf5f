/*
 * Hibernate SQLite dialect that reports identity column support through a new
 * SQLiteDialectIdentityColumnSupport on each call.
 */
package com.evmero.bot.sqlite;

import org.sqlite.hibernate.dialect.SQLiteDialect;
import org.sqlite.hibernate.dialect.identity.SQLiteDialectIdentityColumnSupport;
import org.hibernate.dialect.identity.IdentityColumnSupport;

public class MySQLiteDialect extends SQLiteDialect {

    @Override
    public IdentityColumnSupport getIdentityColumnSupport() {
        return new SQLiteDialectIdentityColumnSupport();
    }
}
