package ai.telneren.philter.data.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * Builds the MongoDB client the running service uses.
 */
public final class MongoClientUtil {

    /** The environment variable naming the MongoDB to use, the same one migrate-storage reads. */
    static final String CONNECTION_STRING = "MONGODB_CONNECTION_STRING";

    /**
     * Static helpers only.
     */
    private MongoClientUtil() {
    }

    /**
     * A client for the MongoDB that {@code MONGODB_CONNECTION_STRING} addresses. The database
     * named in the connection string is not used; every service opens "philter".
     *
     * @throws IllegalStateException when the variable is unset or blank
     */
    public static MongoClient getClient() {

        // Read on every call, and every call builds a new client that the caller owns and must
        // close.
        final String connectionString = System.getenv(CONNECTION_STRING);

        // A blank value counts as missing, as it does for migrate-storage.
        if (connectionString == null || connectionString.isBlank()) {
            throw new IllegalStateException(CONNECTION_STRING + " is required when STORAGE_TYPE=mongodb:"
                    + " set it to the connection string of the MongoDB to use.");
        }

        // All settings come from the connection string; nothing is added here.
        return MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(connectionString))
                .build());

    }

}
