package ai.telneren.philter.data.schema;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Brings the database schema to the version this release expects, at startup.
 *
 * <p>
 * The store records the version of the last migration the database completed, and {@link #expectedVersion()} is
 * the version of the newest {@link Migration} in this release (the {@link #BASELINE_VERSION} when there are none).
 * A fresh database is recorded straight at the expected version; a database that holds data but no version is
 * treated as the baseline and advanced one step at a time.
 * </p>
 *
 * <p>
 * Instances sharing the database coordinate through a leased lock in the store: one migrates while the others
 * wait, and a waiter that finds the database already at the expected version simply returns. A wait longer than
 * the wait limit stops Philter from starting.
 * </p>
 *
 * <p>
 * The version is recorded after each step, not once at the end, so a run that stops partway resumes at the next
 * unfinished step on the next startup. A step that fails stops Philter from starting rather than serving while
 * half-migrated.
 * </p>
 *
 * <p>
 * A database whose version is higher than this release's is refused before anything writes.
 * </p>
 */
public final class SchemaMigrator {

    private static final Logger LOGGER = LogManager.getLogger(SchemaMigrator.class);

    /**
     * The version a database has before any explicit migration has run. A release with no migrations leaves
     * every database at this version.
     */
    public static final int BASELINE_VERSION = 1;

    /**
     * How long a claim on the migration lock survives without being renewed.
     */
    static final Duration LOCK_LEASE = Duration.ofMinutes(10);

    private final SchemaStore store;
    private final List<Migration> migrations;
    private final Duration waitLimit;
    private final Duration pollInterval;
    private final Clock clock;

    /**
     * Create a migrator over a store and a list of migrations.
     *
     * @param store the database's migration store
     * @param migrations the migrations this release carries, in any order
     * @param waitLimit how long to wait for another instance's migration lock before giving up
     */
    public SchemaMigrator(final SchemaStore store, final List<Migration> migrations, final Duration waitLimit) {
        // Polls the lock once a second and reads time from the UTC system clock; the
        // package-private constructor lets tests shorten the poll and supply their own clock.
        this(store, migrations, waitLimit, Duration.ofSeconds(1), Clock.systemUTC());
    }

    SchemaMigrator(final SchemaStore store, final List<Migration> migrations, final Duration waitLimit, final Duration pollInterval, final Clock clock) {
        this.store = store;
        // Sorted and checked at construction, so a list with a gap or a repeat fails before any
        // database access, and expectedVersion can take the last element as the newest.
        this.migrations = ordered(migrations);
        this.waitLimit = waitLimit;
        this.pollInterval = pollInterval;
        this.clock = clock;
    }

    /**
     * The schema version this release expects.
     *
     * @return the version of the newest migration, or {@link #BASELINE_VERSION} when there is none
     */
    public int expectedVersion() {
        return expectedVersion(migrations);
    }

    /**
     * The schema version a given list of migrations expects.
     *
     * @param migrations an ordered migration list
     * @return the version of the last of them, or {@link #BASELINE_VERSION} when there are none
     */
    public static int expectedVersion(final List<Migration> migrations) {
        // Assumes the list is already ordered and gap-free; an unsorted list passed here would
        // report whichever migration happens to be last.
        return migrations.isEmpty() ? BASELINE_VERSION : migrations.get(migrations.size() - 1).version();
    }

    /**
     * Migrate the database to the expected version, then return it. The boot-time entry point.
     *
     * @return the schema version after migrating, which is {@link #expectedVersion()}
     * @throws IllegalStateException if the database is newer than this release, if a migration fails, or if the
     *                               lock cannot be taken within the wait limit
     */
    public int migrate() {
        final int expected = expectedVersion();

        final Integer found = store.currentVersion();
        LOGGER.info("Database schema version: {} (this release expects {}).", found == null ? "none" : found, expected);
        refuseNewer(found, expected);

        // Fast path without the lock: a database already at the expected version needs no
        // coordination. A null version always goes on to take the lock, because only the lock
        // holder may decide between fresh and pre-versioning data.
        if (found != null && found == expected) {
            return expected;
        }

        // A fresh owner per call, so a lock left by an earlier run of this process is never
        // mistaken for this one.
        final String owner = UUID.randomUUID().toString();
        final Instant giveUp = clock.instant().plus(waitLimit);

        while (!store.acquireLock(owner, LOCK_LEASE)) {
            // Another instance is migrating. Re-read the version first: if it brought the database where this
            // release needs it to be, there is nothing left for this instance to do.
            final Integer current = store.currentVersion();
            refuseNewer(current, expected);

            if (current != null && current == expected) {
                LOGGER.info("Another instance brought the database schema to version {}.", expected);
                return expected;
            }

            // Checked after a failed acquire and a version re-read, so the last attempt before the
            // deadline still gets a chance to see the finished version.
            if (clock.instant().isAfter(giveUp)) {
                throw new IllegalStateException("Another Philter instance has held the database schema lock for longer than "
                        + waitLimit.toSeconds() + " seconds while migrating to version " + expected
                        + ". Check that instance's log, then restart.");
            }

            pause();
        }

        try {
            return migrateHoldingLock(owner, expected);
        } finally {
            // Released on every exit, including a failed or refused migration, so other instances
            // waiting for the lock are not held up for the full lease.
            store.releaseLock(owner);
        }
    }

    private int migrateHoldingLock(final String owner, final int expected) {
        // Read the version again now that this instance holds the lock: the database may have moved while the
        // lock was being taken.
        Integer version = store.currentVersion();
        refuseNewer(version, expected);

        if (version == null) {
            if (!store.hasData()) {
                // A fresh database has nothing to migrate: it begins at the version this release expects.
                store.initialize(expected, clock.instant());
                LOGGER.info("Recorded database schema version {} for a new database.", expected);
                return expected;
            }

            // Data with no recorded version: a database written before schema versioning. It is at the
            // baseline, whatever the expected version is.
            version = BASELINE_VERSION;
            LOGGER.info("The database holds data but no schema version, so it is at version {}.", BASELINE_VERSION);

            // With no migrations to run, the baseline is recorded at once; otherwise the loop's
            // recordMigration calls create the version record.
            if (expected == BASELINE_VERSION) {
                store.initialize(BASELINE_VERSION, clock.instant());
                return BASELINE_VERSION;
            }
        }

        for (final Migration migration : migrations) {
            // Skips steps already completed, which is how a run that stopped partway resumes; with
            // version 3 recorded and migrations 2 to 5, only 4 and 5 run.
            if (migration.version() <= version) {
                continue;
            }

            // Renew the lease before each step so it does not run out while the step runs.
            if (!store.acquireLock(owner, LOCK_LEASE)) {
                throw new IllegalStateException("This Philter lost the database schema lock to another instance before migration "
                        + migration.version() + "; the schema stays at version " + version + ". Restart once that instance has started.");
            }

            LOGGER.info("Running database schema migration {}: {}", migration.version(), migration.description());

            try {
                migration.apply();
            } catch (final Exception e) {
                LOGGER.error("Database schema migration {} ({}) failed; the schema stays at version {}.", migration.version(), migration.description(), version, e);
                throw new IllegalStateException("Database schema migration " + migration.version() + " (" + migration.description()
                        + ") failed: " + e.getMessage() + ". The schema stays at version " + version + ".", e);
            }

            // Recorded only after apply returns, so a crash between the two repeats the step on
            // the next startup; this is why each step must be safe to repeat.
            store.recordMigration(migration.version(), migration.description(), clock.instant());
            version = migration.version();
            LOGGER.info("Database schema migration {} completed.", migration.version());
        }

        return version;
    }

    private static void refuseNewer(final Integer found, final int expected) {
        // Null counts as older than any release, so an unversioned database is never refused here.
        if (found != null && found > expected) {
            throw new IllegalStateException("The database schema is at version " + found + ", but this Philter expects version " + expected
                    + ". It was written by a newer Philter; run that release or a later one. Philter does not start, so the data is not changed.");
        }
    }

    private static List<Migration> ordered(final List<Migration> migrations) {
        final List<Migration> sorted = new ArrayList<>(migrations);
        sorted.sort(Comparator.comparingInt(Migration::version));

        // Starting from the baseline forces the first migration to be 2; sorted versions 2, 3, 5
        // fail when 5 is found after 3, and 2, 2 fail on the repeat.
        int previous = BASELINE_VERSION;

        for (final Migration migration : sorted) {
            if (migration.version() != previous + 1) {
                throw new IllegalArgumentException("Schema migrations must be numbered from " + (BASELINE_VERSION + 1)
                        + " with no gaps or repeats; found " + migration.version() + " after " + previous + ".");
            }

            previous = migration.version();
        }

        // Stored as an unmodifiable copy, so later changes to the caller's list cannot change the
        // order or the expected version.
        return List.copyOf(sorted);
    }

    private void pause() {
        try {
            Thread.sleep(pollInterval.toMillis());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before failing, so code higher up can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the database schema lock.", e);
        }
    }

}
