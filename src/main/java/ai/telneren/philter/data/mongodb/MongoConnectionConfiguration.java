package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.schema.SchemaMigrator;
import ai.telneren.philter.utils.EnvUtils;

import com.mongodb.client.MongoClient;

import java.time.Duration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the MongoDB client and brings the storage up to the current schema version.
 * Active only when {@code philter.storage=mongodb}.
 */
@Configuration
@ConditionalOnProperty(name = "philter.storage", havingValue = "mongodb")
public class MongoConnectionConfiguration {

    /** The name of the schema version bean. */
    public static final String SCHEMA_VERSION = "schemaVersion";

    /** How long, in seconds, the schema migrator may wait. */
    static final long SCHEMA_MIGRATION_WAIT_SECONDS =
            EnvUtils.getLong("SCHEMA_MIGRATION_WAIT_SECONDS", 600);

    /** The schema version the storage was brought to. */
    public record SchemaVersion(int version) {
    }

    /**
     * The client is shared by every Mongo data service and by the schema migrator.
     */
    @Bean
    public MongoClient mongoClient() {
        return MongoClientUtil.getClient();
    }

    /**
     * Exposed as a named bean so other beans can depend on migration having finished before they
     * use the storage.
     */
    @Bean(SCHEMA_VERSION)
    public SchemaVersion schemaVersion(final MongoClient mongoClient) {

        // The wait bounds how long migration may wait, set by SCHEMA_MIGRATION_WAIT_SECONDS with a
        // default of 600.
        final var migrator = new SchemaMigrator(new MongoSchemaStore(mongoClient), MongoMigrations.all(mongoClient),
                Duration.ofSeconds(SCHEMA_MIGRATION_WAIT_SECONDS));

        return new SchemaVersion(migrator.migrate());

    }

}
