/*
 * Stores per-owner hash entries in the "vectors" collection, keyed by owner id and context, and
 * serves the base class's protected insert, count, oldest-entry trimming and hash lookup. Every
 * query starts from inContext, and findHashes narrows that further by filter_type. Both indexes
 * are created once, in the constructor.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.VectorEntity;
import ai.telneren.philter.services.vectors.StoredVectorServices;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB-backed implementation of {@link StoredVectorServices}.
 */
public class MongoVectorServices extends StoredVectorServices {

    private final MongoCollection<Document> collection;

    public MongoVectorServices(final MongoClient mongoClient) {

        final MongoRecords<VectorEntity> records = new MongoRecords<>(mongoClient, "vectors",
                VectorDocuments::toDocument);
        this.collection = records.collection;

        // Serves the hash lookup by owner, context and filter type.
        records.ensureIndex(Indexes.ascending("user_id", "context", "filter_type"));
        // Serves the per-context count, oldest-entry lookup and deletion.
        records.ensureIndex(Indexes.ascending("user_id", "context"));
    }

    /**
     * The owner id is turned into an ObjectId, so it matches user_id only where that field is
     * stored as an ObjectId, not as a plain string.
     */
    private static Bson inContext(final String userId, final String context) {
        return Filters.and(Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.eq("context", context));
    }

    @Override
    protected void insert(final VectorEntity vector) {
        collection.insertOne(VectorDocuments.toDocument(vector));
    }

    @Override
    protected long count(final String userId, final String context) {
        return collection.countDocuments(inContext(userId, context));
    }

    @Override
    protected void deleteOldest(final String userId, final String context) {
        // The oldest entry is the one with the lowest _id, since document ids follow creation order.
        final Document victim = collection.find(inContext(userId, context))
                .sort(Sorts.ascending("_id"))
                .first();
        // The result is null when the owner and context have no entries, and then nothing is
        // deleted.
        if (victim != null) {
            // This deletes by the _id just read instead of running the context filter again, so at
            // most the one chosen document is removed.
            collection.deleteOne(Filters.eq("_id", victim.getObjectId("_id")));
        }
    }

    @Override
    protected List<Double> findHashes(final String userId, final String context, final String filterType) {

        final List<Double> hashes = new ArrayList<>();
        // Only the hash field is projected, so each returned document holds just _id and hash.
        try (final MongoCursor<Document> cursor = collection.find(Filters.and(inContext(userId, context),
                        Filters.eq("filter_type", filterType)))
                .projection(Projections.include("hash"))
                .iterator()) {
            while (cursor.hasNext()) {
                hashes.add(cursor.next().getDouble("hash"));
            }
        }
        return hashes;
    }

    @Override
    public void deleteByContext(final String userId, final String context) {
        // Every entry for this owner and context is removed, whatever its filter_type.
        collection.deleteMany(inContext(userId, context));
    }

}
