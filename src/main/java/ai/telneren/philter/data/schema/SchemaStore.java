package ai.telneren.philter.data.schema;

import java.time.Duration;
import java.time.Instant;

/**
 * The database surface the schema migrator needs: read the version, record a migration, and coordinate
 * concurrent instances before any migration runs.
 */
public interface SchemaStore {

    /**
     * Installed schema version, or null on a database with no recorded version (a fresh one, or one written
     * before schema versioning).
     *
     * @return the recorded version
     */
    Integer currentVersion();

    /**
     * Whether the database holds any data at all. Decides whether a database with no recorded version is fresh
     * (false) or was written before schema versioning (true). Consulted only while holding the migration lock.
     *
     * @return true when the database holds data
     */
    boolean hasData();

    /**
     * Record a database at the given version without running any migration. Consulted only while holding the
     * migration lock.
     *
     * @param version the schema version to record
     * @param now the time to stamp on the record
     */
    void initialize(int version, Instant now);

    /**
     * Record one completed migration and advance the current version.
     *
     * @param version the migration's version
     * @param description what the migration did
     * @param now the time to stamp on the record
     */
    void recordMigration(int version, String description, Instant now);

    /**
     * Try to take the migration lock, returning whether it was taken. Taking it again while holding it renews
     * the lease.
     *
     * @param owner the identity of this holder
     * @param lease how long the lock stays held without a renewal
     * @return true when this holder now holds the lock
     */
    boolean acquireLock(String owner, Duration lease);

    /**
     * Release the migration lock if {@code owner} holds it.
     *
     * @param owner the identity of this holder
     */
    void releaseLock(String owner);

}
