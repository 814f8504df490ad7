/*
 * Keeps SQLite schema bookkeeping: the recorded version, the migration history and a lease lock.
 * The constructor creates these three tables, so it must run before any other call. initialize
 * builds a fresh database from the baseline DDL and records the baseline version. It then applies
 * each listed migration up to the requested version, recording the version after each one.
 * recordMigration adds a history row and moves the version in the same write.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.schema.Migration;
import ai.telneren.philter.data.schema.SchemaMigrator;
import ai.telneren.philter.data.schema.SchemaStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Schema version bookkeeping for SQLite: the recorded version, the migration history and the
 * migration lock.
 */
public class SqliteSchemaStore implements SchemaStore {

    private final SqliteDatabase database;
    /**
     * Only initialize reads this list, and it runs the entries in list order, so the version left
     * recorded is that of the last entry applied.
     */
    private final List<Migration> migrations;

    public SqliteSchemaStore(final SqliteDatabase database, final List<Migration> migrations) {
        this.database = database;
        this.migrations = migrations;
        database.write(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS schema_version (id INTEGER PRIMARY KEY CHECK (id = 1), version INTEGER NOT NULL, initialized_at INTEGER, updated_at INTEGER)");
                statement.execute("CREATE TABLE IF NOT EXISTS schema_history (version INTEGER PRIMARY KEY, description TEXT, ran_at INTEGER)");
                statement.execute("CREATE TABLE IF NOT EXISTS schema_lock (id INTEGER PRIMARY KEY CHECK (id = 1), owner TEXT NOT NULL, acquired_at INTEGER, expires_at INTEGER NOT NULL)");
            }
            return null;
        });
    }

    @Override
    public Integer currentVersion() {
        return database.read(connection -> Sql.first(connection,
                "SELECT version FROM schema_version WHERE id = 1", row -> row.intValue("version")));
    }

    @Override
    public boolean hasData() {
        // In LIKE, an underscore matches any one character and SQLite compares ASCII letters
        // without regard to case. After the constructor alone only the schema_ tables exist, the
        // count is 0 and the result is false; after the baseline runs it is true.
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'schema_%' AND name NOT LIKE 'sqlite_%'") > 0);
    }

    @Override
    public void initialize(final int version, final Instant at) {
        database.write(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (final String ddl : SqliteSchema.BASELINE) {
                    statement.execute(ddl);
                }
            }
            // The baseline version is recorded here, not the requested one. If a DDL statement
            // throws, this line is not reached.
            return writeVersion(connection, SchemaMigrator.BASELINE_VERSION, at);
        });
        // Migrations up to the requested version run after the baseline; each one's version is
        // recorded in its own write once it has been applied.
        for (final Migration migration : migrations) {
            // With version 3 and migrations 2, 3 and 4, only 2 and 3 run, and the recorded version
            // ends at 3. initialize writes no schema_history rows.
            if (migration.version() <= version) {
                try {
                    migration.apply();
                } catch (final Exception ex) {
                    // Versions recorded by earlier iterations stay in place, so the stored version
                    // names the last migration that succeeded.
                    throw new IllegalStateException(
                            "Creating the database failed at migration " + migration.version() + ": " + ex.getMessage(), ex);
                }
                database.write(connection -> writeVersion(connection, migration.version(), at));
            }
        }
    }

    /**
     * initialized_at is set only when the row is first inserted. Later conflicts change only
     * version and updated_at.
     */
    private static int writeVersion(final Connection connection, final int version, final Instant at)
            throws SQLException {
        return Sql.update(connection,
                "INSERT INTO schema_version (id, version, initialized_at, updated_at) VALUES (1, ?, ?, ?) ON CONFLICT (id) DO UPDATE SET version = excluded.version, updated_at = excluded.updated_at",
                version, at.toEpochMilli(), at.toEpochMilli());
    }

    @Override
    public void recordMigration(final int version, final String description, final Instant ranAt) {
        database.write(connection -> {
            // version is the history table's primary key, so recording the same version twice
            // makes this plain INSERT fail before the version moves.
            Sql.update(connection, "INSERT INTO schema_history (version, description, ran_at) VALUES (?, ?, ?)",
                    version, description, ranAt.toEpochMilli());
            return writeVersion(connection, version, ranAt);
        });
    }

    @Override
    public boolean acquireLock(final String owner, final Duration lease) {
        // Test-and-set in one statement: the WHERE decides, and the write either happened or
        // it did not. One row means the lock is ours - freshly taken, or already the caller's.
        final long now = System.currentTimeMillis();
        // Example: A holds the lock until 1000. At now=900, B's WHERE is false, 0 rows change and
        // B gets false. At 1001, B takes over. A re-acquiring extends its own lease. An expiry
        // equal to now has not yet lapsed.
        return database.write(connection -> Sql.update(connection,
                "INSERT INTO schema_lock (id, owner, acquired_at, expires_at) VALUES (1, ?, ?, ?) "
                        + "ON CONFLICT (id) DO UPDATE SET owner = excluded.owner, acquired_at = excluded.acquired_at, expires_at = excluded.expires_at "
                        + "WHERE schema_lock.owner = excluded.owner OR schema_lock.expires_at < ?",
                owner, now, now + lease.toMillis(), now) == 1);
    }

    @Override
    public void releaseLock(final String owner) {
        // Deletes the row only for the matching owner, so releasing a lock held by someone else,
        // or no lock at all, changes nothing.
        database.write(connection -> Sql.update(connection,
                "DELETE FROM schema_lock WHERE id = 1 AND owner = ?", owner));
    }

}
