package ai.telneren.philter.data.migration;

import ai.telneren.philter.data.mongodb.MongoImport;
import ai.telneren.philter.data.sqlite.SqliteExport;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies Philter's data from the SQLite database to an empty MongoDB database.
 */
public final class StorageMigration {

    /**
     * The outcome of a copy: how many records reached each table, and everything short of a perfect
     * copy. A copy that returns with no problems is complete and verified.
     */
    public record Result(Map<String, Long> copied, List<String> problems) {

        /**
         * Success depends only on the problem list. The copied counts play no part.
         */
        public boolean succeeded() {
            return problems.isEmpty();
        }

    }

    /**
     * The copy was declined before anything was written. It carries a complete, actionable message,
     * and the migration can be run again exactly as before.
     */
    public static final class Refused extends RuntimeException {

        public Refused(final String message) {
            super(message);
        }

        public Refused(final String message, final Throwable cause) {
            super(message, cause);
        }

    }

    private StorageMigration() {
    }

    /**
     * Copies the SQLite database at {@code sqlitePath} into the MongoDB database that
     * {@code mongoDbConnectionString} addresses, verifying every record.
     *
     * @param sqlitePath           the SQLite database to read
     * @param mongoDbConnectionString a connection string whose path names an <em>empty</em> database
     * @param encryptionService    the service that decrypts the source's secrets and encrypts the
     *                             copies; its key must be the one Philter runs with, or the copied
     *                             encrypted fields fail their final read
     * @param clock                where the migration is dated
     * @return what was copied, and what did not verify
     * @throws Refused when the pair is unfit: an unreadable or incomplete SQLite database, an SQLite
     *                 database at a different schema version than this Philter, a held lock, or
     *                 live MongoDB data to merge with
     */
    public static Result sqliteToMongoDb(final String sqlitePath, final String mongoDbConnectionString,
                                         final EncryptionService encryptionService, final Clock clock) {
        final SqliteExport source;
        try {
            // A failure to open SQLite becomes Refused because nothing has been written yet.
            source = SqliteExport.open(sqlitePath);
        } catch (IllegalStateException ex) {
            throw new Refused(ex.getMessage(), ex);
        }

        // Marks where writing may begin. Before it, any failure is rethrown as Refused. After it,
        // failures propagate as a stopped migration that may have left partial data.
        boolean wrote = false;
        // Try-with-resources closes the MongoDB target first, then the SQLite source. An exception
        // from closing reaches the catch clauses below.
        try (source; final MongoImport target = MongoImport.connect(mongoDbConnectionString, encryptionService)) {
            final Integer version = source.schemaVersion();
            if (version == null) {
                throw new Refused("The SQLite database at " + sqlitePath + " records no schema version; start"
                        + " Philter on it once with STORAGE_TYPE=sqlite to bring it up to date, stop it, and"
                        + " migrate again.");
            }
            if (version != source.expectedSchemaVersion()) {
                throw new Refused("The SQLite database is at schema version " + version + ", but this"
                        + " Philter expects " + source.expectedSchemaVersion() + ". Migrate with the Philter"
                        + " release that last ran on it, or start this release on it once with"
                        + " STORAGE_TYPE=sqlite first.");
            }
            // The SQLite version must match both what SQLite storage and what MongoDB storage
            // expect. Only then is the copy a faithful one between the two.
            if (version != target.expectedSchemaVersion()) {
                throw new Refused("This Philter's SQLite storage is at schema version " + version + " but its"
                        + " MongoDB storage expects " + target.expectedSchemaVersion() + "; it cannot copy"
                        + " between them.");
            }
            // A held lock means an earlier operation on the SQLite database did not finish; a Philter
            // started on it with STORAGE_TYPE=sqlite clears the lock before the data may move.
            if (source.heldGuards() > 0) {
                throw new Refused("A Philter stopped part way through an operation on the SQLite database"
                        + " and left its lock held. Start Philter on it once with STORAGE_TYPE=sqlite,"
                        + " which clears the lock and records that in the audit log, stop it, and migrate"
                        + " again.");
            }
            // This is the last refusal check. Every check above runs before anything is written to
            // MongoDB.
            if (target.holdsPhilterData()) {
                throw new Refused("The MongoDB database already holds Philter data. The migration copies"
                        + " into an empty database only; it never merges.");
            }
            // Set just before the first write, so any later failure is no longer reported as
            // Refused.
            wrote = true;

            // LinkedHashMap keeps the counts in TABLES order for the report.
            final Map<String, Long> copied = new LinkedHashMap<>();
            for (final String table : SqliteExport.TABLES) {
                // Each table's rows are streamed from SQLite into MongoDB through the callback.
                // The returned count is what the target reports it copied.
                copied.put(table, target.copy(table, rows -> source.forEachRow(table, rows)));
            }

            // The schema version is recorded after every table is copied and before verification.
            // A copy that fails to verify still carries it.
            target.recordSchemaVersion(version, clock.instant());

            final List<String> problems = new ArrayList<>();
            for (final String table : SqliteExport.TABLES) {
                // Counts are compared only after all tables are written. The target's own record
                // checks follow.
                final long expected = source.count(table);
                final long found = target.count(table);
                if (expected != found) {
                    problems.add("Table " + table + " has " + expected + " records in SQLite but " + found
                            + " were found in MongoDB.");
                }
            }
            problems.addAll(target.verify());

            if (problems.isEmpty()) {
                // Only a verified copy is recorded as a migration.
                target.recordMigration(sqlitePath, copied);
            }
            return new Result(copied, problems);
        } catch (Refused refused) {
            // Rethrown unchanged so the generic handler below does not rewrap it as "could not
            // start".
            throw refused;
        } catch (Exception ex) {
            if (!wrote) {
                throw new Refused("The migration could not start: " + ex.getMessage(), ex);
            }
            // Checked exceptions are wrapped in IllegalStateException so callers need only handle
            // RuntimeException.
            throw ex instanceof RuntimeException runtime ? runtime : new IllegalStateException(ex.getMessage(), ex);
        }
    }

}
