package ai.telneren.philter.data.mongodb;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * The indexes MongoDB storage cannot work without. MongoDB has no ordered migrations (see
 * {@link MongoMigrations}); the data services create their indexes as they start, and an index
 * that correctness depends on, such as a unique one, must exist before the service is used.
 */
final class RequiredSchema {

    private RequiredSchema() {
    }

    /**
     * Creates an index, or stops the service from starting when it cannot be created. Creating an
     * index that already exists with the same options changes nothing.
     *
     * @throws IllegalStateException when the index cannot be created, for example because the
     *                               collection already holds duplicates of a unique key
     */
    static void ensureIndex(final MongoCollection<Document> collection, final Bson keys, final IndexOptions options) {

        // Any failure of createIndex becomes the startup error, not only a duplicate key. The
        // cause is kept so the driver's own message and stack trace still reach the log.
        try {
            collection.createIndex(keys, options);
        } catch (final Exception ex) {
            // The keys and the collection name are both in the message, so the operator can tell
            // which index failed.
            throw new IllegalStateException("Unable to create the required index " + keys + " on collection '"
                    + collection.getNamespace().getCollectionName() + "': " + ex.getMessage()
                    + ". Philter does not start without it; if the collection holds duplicates of a unique key,"
                    + " remove them and restart.", ex);
        }

    }

}
