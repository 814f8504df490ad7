package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.AdmissionGuard;

import java.util.Date;

/**
 * SQLite admission through one guarded row.
 *
 * <p>Every admission request updates the same row inside a transaction, so
 * under concurrency exactly one compare-and-set succeeds.
 */
final class SqliteAdmissionGuard implements AdmissionGuard {

    private final SqliteDatabase database;

    /**
     * The guard holds no state of its own; all of it lives in the database row.
     */
    SqliteAdmissionGuard(final SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public boolean tryAcquire(final String token) {
        // Make sure the row exists before trying to claim it.
        return database.write(connection -> {
            Sql.update(connection, "INSERT INTO queue_admission (name) VALUES ('queue') "
                    + "ON CONFLICT (name) DO NOTHING");
            // Succeeds only while the token is empty, so it changes exactly one row for the first
            // caller and none while a holder remains. Both statements run in one write.
            return Sql.update(connection, "UPDATE queue_admission SET token = ?, started_at = ? "
                    + "WHERE name = 'queue' AND token IS NULL", token, new Date());
        }) == 1;
    }

    @Override
    public boolean release(final String token) {
        // Only the holder's token clears it; anyone else's release changes nothing.
        return database.write(connection -> Sql.update(connection, "UPDATE queue_admission "
                + "SET token = NULL, started_at = NULL WHERE name = 'queue' AND token = ?", token)) == 1;
    }

}
