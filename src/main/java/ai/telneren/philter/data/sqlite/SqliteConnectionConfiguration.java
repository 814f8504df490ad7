package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.schema.SchemaMigrator;

import java.nio.file.Path;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the SQLite beans and runs the migrator at startup against them: the single local
 * database file where Philter keeps its operational records.
 */
@Configuration
@ConditionalOnProperty(name = "philter.storage", havingValue = "sqlite", matchIfMissing = true)
public class SqliteConnectionConfiguration {

    private static final Logger LOGGER = LogManager.getLogger(SqliteConnectionConfiguration.class);

    /** Name of the bean carrying the schema migrator's result. */
    public static final String SCHEMA_VERSION = "schemaVersion";

    /** Where the database lives. Defaults to philter.db, relative to the working directory. */
    public static final String PATH_PROPERTY = "philter.sqlite.path";

    private final String path;

    public SqliteConnectionConfiguration(
            @Value("${" + PATH_PROPERTY + ":philter.db}") final String path) {
        this.path = path;
    }

    /** The outcome of this process's migration pass. */
    public record SchemaVersion(int version) {
    }

    /**
     * The instance lock is a bean parameter of the database, so it is acquired before the file is
     * opened and kept open for the database's lifetime.
     */
    @Bean(destroyMethod = "close")
    public SqliteInstanceLock sqliteInstanceLock() {
        return SqliteInstanceLock.acquire(path);
    }

    @Bean(destroyMethod = "close")
    public SqliteDatabase sqliteDatabase(final SqliteInstanceLock instanceLock) {
        // A relative path resolves against the working directory, so starting from another
        // directory opens a different file; hence the warning.
        Path file = Path.of(path);
        if (file.isAbsolute()) {
            LOGGER.info("SQLite storage keeps Philter's data in {}.", file);
        } else {
            LOGGER.warn("SQLite storage keeps Philter's data in {}, relative to the directory Philter was started in. Set SQLITE_PATH to an absolute path so the data stays in one place.",
                    file.toAbsolutePath());
        }

        return new SqliteDatabase(path);
    }

    /**
     * Runs the schema migrations and guard recovery before anything reads from the database.
     */
    @Bean(name = SCHEMA_VERSION)
    public SchemaVersion schemaVersion(final SqliteDatabase database) {
        // The migrator waits up to 60 seconds for another instance's migration.
        Duration migrationWaitLimit = Duration.ofSeconds(60);

        // Migrations run while the bean is created, so beans that depend on SCHEMA_VERSION see the
        // upgraded schema.
        SchemaVersion schemaVersion = new SchemaVersion(
                new SchemaMigrator(new SqliteSchemaStore(database, SqliteMigrations.all(database)),
                        SqliteMigrations.all(database),
                        migrationWaitLimit).migrate());

        // Recover guard state left behind by an earlier run before serving.
        SqliteGuardRecovery.recover(database, new SqliteAuditEventPublisher(database));

        return schemaVersion;
    }

}
