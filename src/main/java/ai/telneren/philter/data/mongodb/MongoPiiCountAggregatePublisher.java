package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.services.diffuse.PiiCountAggregatePublisher;
import ai.telneren.philter.services.diffuse.StoredPiiCountAggregatePublisher;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;

import java.util.Date;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates PII counts into MongoDB, one document per {@code user_id} + {@code context} +
 * {@code bucket_start}.
 *
 * <p>An increment is then a single upsert:
 *
 * <pre>
 * { $inc: { total_documents: 1, "counts.NAME": 1, "counts.EMAIL_ADDRESS": 1, ... },
 *   $set: { updated_at: now } }
 * </pre>
 *
 * <p>The unique {@code (user_id, context, bucket_start)} index is created when the publisher is
 * constructed; a failure to create it is only logged.
 */
public class MongoPiiCountAggregatePublisher extends StoredPiiCountAggregatePublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(PiiCountAggregatePublisher.class);

    /**
     * Shared with MongoPiiCountDataService, which reads the same collection; renaming it moves
     * both sides together.
     */
    static final String COLLECTION = "pii_count_aggregates";

    private final MongoCollection<Document> collection;

    public MongoPiiCountAggregatePublisher(final MongoClient mongoClient,
                                           final AdminSettingsDataService adminSettingsDataService) {

        super(adminSettingsDataService);

        this.collection = mongoClient.getDatabase("philter").getCollection(COLLECTION);

        // A failed index build leaves the collection without the uniqueness the upsert filter
        // relies on, so concurrent first increments for one bucket could insert duplicates.
        try {
            collection.createIndex(
                    Indexes.ascending("user_id", "context", "bucket_start"),
                    new IndexOptions().unique(true));
        } catch (Exception ex) {
            LOGGER.warn("Unable to create index on {}: {}", COLLECTION, ex.getMessage());
        }

    }

    @Override
    protected void increment(final String userId, final String context, final Date bucketStart,
                             final Set<String> piiTypes, final Date now) {

        // The filter matches the unique index fields exactly, so at most one document per user,
        // context and bucket is ever updated or created.
        final Document filter = new Document("user_id", MongoIds.objectId(userId))
                .append("context", context)
                .append("bucket_start", bucketStart);

        // Each PII type found in the document is counted once.
        final Document increments = new Document("total_documents", 1);
        // Types come from a Set, so no field is incremented twice in one call; a type absent from
        // earlier documents starts at 1 through $inc.
        for (final String piiType : piiTypes) {
            increments.append("counts." + piiType, 1);
        }

        final Document update = new Document()
                .append("$inc", increments)
                .append("$set", new Document("updated_at", now));

        // On upsert, the filter's equality fields are written into the new document, so a first
        // increment stores user_id, context and bucket_start alongside the counts.
        collection.updateOne(filter, update, new UpdateOptions().upsert(true));

    }

}
