/*
 * Parses the migrate-storage command line and environment, hands the SQLite-to-MongoDB copy to
 * StorageMigration, and turns the outcome into printed messages and an exit code. The public run
 * limits the MongoDB driver's logging to warnings and errors, then supplies the real encryption
 * service and a UTC clock. The package-private overload takes both as parameters. Checks run in a
 * fixed order: arguments, connection string, then encryption service, and each failure returns
 * before the migration starts. A refusal means nothing was written. Any other runtime failure, or
 * a copy that does not verify, tells the user to drop the partly filled MongoDB database.
 */
package ai.telneren.philter.data.migration;

import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.encryption.LocalEncryptionService;

import java.io.PrintStream;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The {@code migrate-storage --to mongodb} subcommand: the command-line front end to
 * {@link StorageMigration}.
 */
public final class MigrateStorageCommand {

    /**
     * Exit codes: 0 for a verified copy, 1 when the migration refused, stopped or did not verify,
     * and 2 for wrong arguments or missing configuration.
     */
    static final int SUCCEEDED = 0;
    static final int FAILED = 1;
    static final int USAGE = 2;

    /** The subcommand's name on the command line. */
    public static final String NAME = "migrate-storage";

    /**
     * Printed on its own for no arguments or --help, and after a short explanation for other wrong
     * arguments or a missing connection string.
     */
    private static final String USAGE_TEXT = """
            Usage: java -jar philter.jar migrate-storage --to mongodb

            Copies Philter's SQLite database to an empty MongoDB database, with Philter stopped, and verifies the copy.
            The SQLite database is not changed.

              SQLITE_PATH                 the SQLite database to copy (default: philter.db)
              MONGODB_CONNECTION_STRING   the MongoDB to copy it to (required)
              PHILTER_ENCRYPTION_KEY      the key Philter encrypts with, to verify encrypted fields (required)

            Afterwards, start Philter with STORAGE_TYPE=mongodb and the same PHILTER_ENCRYPTION_KEY.""";

    private MigrateStorageCommand() {
    }

    /**
     * Runs the {@code migrate-storage} subcommand, returning the process exit code.
     *
     * @param args        the arguments after the subcommand name
     * @param environment the process environment
     * @param out         where progress is reported
     * @param err         where errors are reported
     * @return {@link #SUCCEEDED}, {@link #FAILED} or {@link #USAGE}
     */
    public static int run(final List<String> args, final Map<String, String> environment, final PrintStream out,
                          final PrintStream err) {
        // Only the MongoDB driver's warnings and errors are logged; the migration reports its own failures.
        Configurator.setLevel("org.mongodb.driver", Level.WARN);
        // The LocalEncryptionService constructor is passed as a supplier, so it runs inside the
        // overload's try, where an IllegalStateException it throws becomes exit code 2 instead of
        // an uncaught failure.
        return run(args, environment, out, err, LocalEncryptionService::new, Clock.systemUTC());
    }

    static int run(final List<String> args, final Map<String, String> environment, final PrintStream out,
                   final PrintStream err, final Supplier<EncryptionService> encryption, final Clock clock) {
        // The arguments must be exactly --to followed by mongodb; for example "mongodb --to" or
        // "--to mongodb --x" both fail this check.
        if (!List.of("--to", "mongodb").equals(args)) {
            // An empty list or a lone --help prints only the usage text; any other argument list
            // gets the supported-target note first.
            err.println(args.isEmpty() || args.equals(List.of("--help")) ? USAGE_TEXT
                    : "Only --to mongodb is supported.\n\n" + USAGE_TEXT);
            return USAGE;
        }

        final String mongoDbUrl = environment.get("MONGODB_CONNECTION_STRING");
        // A value of only spaces counts as absent, the same as an unset variable.
        if (mongoDbUrl == null || mongoDbUrl.isBlank()) {
            err.println("MONGODB_CONNECTION_STRING is required: the MongoDB to copy the SQLite database to.\n\n"
                    + USAGE_TEXT);
            return USAGE;
        }

        // Unlike the connection string, an unset SQLITE_PATH falls back to philter.db, and a blank
        // value is passed on as given.
        final String sqlitePath = environment.getOrDefault("SQLITE_PATH", "philter.db");
        final EncryptionService encryptionService;
        try {
            // Built only after the argument and connection checks pass; only IllegalStateException
            // is turned into a usage error, and any other exception propagates.
            encryptionService = encryption.get();
        } catch (IllegalStateException ex) {
            err.println(ex.getMessage());
            return USAGE;
        }

        out.println("Migrating the SQLite database at " + sqlitePath + " to MongoDB.");

        final StorageMigration.Result result;
        try {
            result = StorageMigration.sqliteToMongoDb(sqlitePath, mongoDbUrl, encryptionService, clock);
        } catch (StorageMigration.Refused refused) {
            err.println("Nothing was migrated: " + refused.getMessage());
            return FAILED;
        } catch (RuntimeException ex) {
            err.println("The migration stopped: " + ex.getMessage());
            err.println("MongoDB may hold part of the data. Drop its philter database before migrating again;"
                    + " the SQLite database is unchanged.");
            return FAILED;
        }

        // Counts are printed even when verification fails, in the table order StorageMigration
        // inserted them into its LinkedHashMap.
        for (Map.Entry<String, Long> copied : result.copied().entrySet()) {
            out.println("  " + copied.getKey() + ": " + copied.getValue());
        }

        // succeeded() is true only when the problems list is empty.
        if (!result.succeeded()) {
            err.println("The copy did not verify:");
            for (String problem : result.problems()) {
                err.println("  " + problem);
            }
            err.println("Do not start Philter on this MongoDB. Drop its philter database before migrating again;"
                    + " the SQLite database is unchanged.");
            return FAILED;
        }

        out.println("Migrated and verified. Start Philter with STORAGE_TYPE=mongodb and the same"
                + " PHILTER_ENCRYPTION_KEY. Keep the SQLite database until you have confirmed Philter works on"
                + " MongoDB.");
        return SUCCEEDED;
    }

}
