package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.DuplicateRecordException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/// The single SQLite connection Philter's services share, used by one thread at a time: a service runs its work on
/// the connection through [#read] or [#write], both of which hold one lock while the work runs.
///
/// A connection whose failed write cannot be rolled back is closed rather than reused with the transaction open, so
/// only a restart recovers from that.
public final class SqliteDatabase implements AutoCloseable {

    /**
     * Waits up to 30 seconds for another process's lock before an operation fails as busy.
     */
    private static final int BUSY_TIMEOUT_MILLIS = 30_000;

    private final String path;

    private final Connection connection;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Set once a rollback fails; from then every read and write refuses to run.
     */
    private volatile Exception broken;

    public SqliteDatabase(final String path) {
        this.path = path;
        final SQLiteConfig config = new SQLiteConfig();
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        // FULL syncs with WAL so a committed write survives a power loss.
        config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        config.setBusyTimeout(BUSY_TIMEOUT_MILLIS);
        // IMMEDIATE takes the write lock when a transaction begins rather than at its first write.
        config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
        // The database file and its WAL and shared-memory companions are limited to the owner
        // before the connection creates them.
        OwnerOnlyFiles.prepare(Path.of(path));
        OwnerOnlyFiles.restrict(Path.of(path + "-wal"));
        OwnerOnlyFiles.restrict(Path.of(path + "-shm"));
        try {
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + path, config.toProperties());
        } catch (final SQLException ex) {
            throw new IllegalStateException("Unable to open the SQLite database at " + path + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Used only for read-only connections; `broken` starts null and the config above is not
     * applied.
     */
    private SqliteDatabase(final String path, final Connection connection) {
        this.path = path;
        this.connection = connection;
    }

    /// Opens an existing database read-only; fails when there is no database file at `path`.
    public static SqliteDatabase openReadOnly(final String path) {
        if (!Files.isRegularFile(Path.of(path))) {
            throw new IllegalStateException("There is no SQLite database at " + path + ".");
        }
        final SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        config.setBusyTimeout(BUSY_TIMEOUT_MILLIS);
        try {
            return new SqliteDatabase(path, DriverManager.getConnection("jdbc:sqlite:" + path, config.toProperties()));
        } catch (final SQLException ex) {
            throw new IllegalStateException("Unable to open the SQLite database at " + path + " read-only: " + ex.getMessage(), ex);
        }
    }

    public String path() {
        return path;
    }

    /// Runs `work` under the shared lock and hands back what it returned.
    public <T> T read(final Work<T> work) {
        lock.lock();
        try {
            requireUsable();
            return work.run(connection);
        } catch (final SQLException ex) {
            throw translate(ex);
        } finally {
            lock.unlock();
        }
    }

    /// Runs `work` in one transaction, which is rolled back if the work fails.
    public <T> T write(final Work<T> work) {
        lock.lock();
        try {
            requireUsable();
            // Autocommit is switched back on only after a commit; every other path goes through
            // abandon, which also restores it or closes the connection.
            connection.setAutoCommit(false);
            boolean committed = false;
            try {
                final T result = work.run(connection);
                connection.commit();
                committed = true;
                return result;
            } finally {
                if (committed) {
                    connection.setAutoCommit(true);
                } else {
                    // Runs for exceptions and errors alike, so no failed work leaves its
                    // transaction open.
                    abandon();
                }
            }
        } catch (final SQLException ex) {
            throw translate(ex);
        } finally {
            lock.unlock();
        }
    }

    /// Backs out a failed write, leaving the store untouched. When that fails instead, the connection can no longer be
    /// trusted: a transaction may still be open on it, and every later write would join it and commit at the wrong time.
    private void abandon() {
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (final SQLException | RuntimeException ex) {
            // The work that failed is what the caller sees, so it must not be widened into a second failure.
            broken = ex;
            try {
                connection.close();
            } catch (final SQLException closing) {
                ex.addSuppressed(closing);
            }
        }
    }

    private void requireUsable() {
        if (broken != null) {
            throw new IllegalStateException("The SQLite database was closed after a write could not be rolled back. Restart Philter.", broken);
        }
    }

    /**
     * Unique and primary-key violations become DuplicateRecordException so callers can tell a
     * duplicate from a storage failure.
     */
    private static RuntimeException translate(final SQLException ex) {
        if (ex instanceof SQLiteException sqlite
                && (sqlite.getResultCode() == SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE
                        || sqlite.getResultCode() == SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY)) {
            return new DuplicateRecordException(ex);
        }
        return new IllegalStateException("SQLite storage failed: " + ex.getMessage(), ex);
    }

    @Override
    public void close() {
        lock.lock();
        try {
            connection.close();
        } catch (final SQLException ex) {
            throw translate(ex);
        } finally {
            lock.unlock();
        }
    }

    /// One unit of database work, run on the shared connection.
    @FunctionalInterface
    public interface Work<T> {

        T run(Connection connection) throws SQLException;

    }

}
