package ai.telneren.philter.data.schema;

/**
 * One step in the evolution of the database schema, run at startup by {@link SchemaMigrator}.
 *
 * <p>
 * Migrations are numbered without gaps: 2, 3, 4, with version 1 the baseline of a database that holds data
 * written before schema versioning.
 * </p>
 *
 * <p>
 * {@link #apply()} runs only while the migrator holds the schema lock, and {@link SchemaMigrator} records the
 * version on its behalf when it returns. A step that stops before its version is recorded runs again on the next
 * startup, so it must be safe to repeat. A migration that fails throws, the version is not recorded, and the
 * database stays on the last version it completed.
 * </p>
 */
public interface Migration {

    /**
     * The schema version this step produces.
     *
     * @return the version, one higher than the previous migration's, starting at 2
     */
    int version();

    /**
     * A short description of what the step changes, written to Philter's log and recorded with the migration.
     *
     * @return the description
     */
    String description();

    /**
     * Run the step. The migrator records the new version once this returns, so the step must be safe to run
     * again if the process dies before the version is recorded.
     *
     * @throws Exception if the step fails, leaving the version where it is
     */
    void apply() throws Exception;

}
