package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.schema.SchemaMigrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/// Reads a SQLite database for an export: the file is opened read-only and [SqliteInstanceLock] is held for as long
/// as the export is open.
public final class SqliteExport implements AutoCloseable {

    /// The tables of Philter's data that an export may read.
    public static final List<String> TABLES = List.of(
            "admin_settings",
            "users",
            "api_keys",
            "sign_in_challenges",
            "signing_keys",
            "signing_key_state",
            "policies",
            "policy_revision_counters",
            "policy_versions",
            "policy_contents",
            "policy_deletions",
            "custom_lists",
            "redact_lists",
            "contexts",
            "context_entries",
            "vectors",
            "legal_holds",
            "ledger",
            "ledger_chains",
            "pending_documents",
            "queue_scheduling",
            "webhook_deliveries",
            "audit_events",
            "pii_count_aggregates",
            "pii_counts"
    );

    private final SqliteInstanceLock lock;

    private final SqliteDatabase database;

    private SqliteExport(final SqliteInstanceLock lock, final SqliteDatabase database) {
        this.lock = lock;
        this.database = database;
    }

    public static SqliteExport open(final String path) {
        if (!Files.isRegularFile(Path.of(path))) {
            throw new IllegalStateException("There is no SQLite database at " + path + ".");
        }
        // The instance lock is taken before opening, and closed again if opening fails, so a
        // failed open never leaves it held.
        final SqliteInstanceLock lock = SqliteInstanceLock.acquire(path);
        try {
            return new SqliteExport(lock, SqliteDatabase.openReadOnly(path));
        } catch (final RuntimeException ex) {
            try {
                lock.close();
            } catch (final Exception closing) {
                ex.addSuppressed(closing);
            }
            throw ex;
        }
    }

    public String path() {
        return database.path();
    }

    /// The schema version recorded in the database, or `null` when the database has no `schema_version` table.
    public Integer schemaVersion() {
        // Checks sqlite_master first, since selecting from a missing schema_version table would
        // fail.
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM sqlite_master WHERE type = 'table' AND name = 'schema_version'") == 0 ? null
                : Sql.first(connection, "SELECT version FROM schema_version WHERE id = 1", row -> row.intValue("version")));
    }

    /// The schema version this build expects.
    public int expectedSchemaVersion() {
        return SchemaMigrator.expectedVersion(SqliteMigrations.all(database));
    }

    /// The number of storage guards currently held.
    public long heldGuards() {
        // Sums held guards across both guard tables.
        return database.read(connection -> Sql.count(connection, "SELECT COUNT(*) AS n FROM queue_admission WHERE token IS NOT NULL")
                + Sql.count(connection, "SELECT COUNT(*) AS n FROM evidence_guards WHERE token IS NOT NULL"));
    }

    /// How many rows a table holds; `table` must be one of [#TABLES].
    public long count(final String table) {
        requireKnown(table);
        return database.read(connection -> Sql.count(connection, "SELECT COUNT(*) AS n FROM " + table));
    }

    /// Calls `rows` with every row of a table as column name to value. Table names come only from [#TABLES], so
    /// building the statement text from one is safe.
    public void forEachRow(final String table, final Consumer<Map<String, Object>> rows) {
        requireKnown(table);
        database.read(connection -> {
            // Ordered by rowid so repeated exports list rows in the same order.
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table + " ORDER BY rowid");
                    ResultSet results = statement.executeQuery()) {
                final ResultSetMetaData columns = results.getMetaData();
                while (results.next()) {
                    final Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= columns.getColumnCount(); column++) {
                        row.put(columns.getColumnName(column), value(results.getObject(column)));
                    }
                    rows.accept(row);
                }
            }
            return null;
        });
    }

    // Whole numbers narrower than long are widened to Long, so integer values come out with one type.
    private static Object value(final Object stored) throws SQLException {
        // For example an Integer 7 comes out as Long 7.
        if (stored instanceof Integer || stored instanceof Short || stored instanceof Byte) {
            return ((Number) stored).longValue();
        }
        return stored;
    }

    private static void requireKnown(final String table) {
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Not a table of Philter's data: " + table);
        }
    }

    @Override
    public void close() throws Exception {
        // The lock is released even if closing the database throws.
        try {
            database.close();
        } finally {
            lock.close();
        }
    }

}
