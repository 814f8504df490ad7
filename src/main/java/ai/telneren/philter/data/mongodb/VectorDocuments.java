package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.VectorEntity;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * The document shape of a stored vector.
 */
public final class VectorDocuments {

    private VectorDocuments() {
    }

    /**
     * Every vector gets a new ObjectId, so the order of the ids is the order of insertion, which
     * the oldest-first trim relies on. The span is not stored.
     */
    public static Document toDocument(final VectorEntity vector) {
        // No id is taken from the entity, so storing the same vector twice gives two documents
        // with different ids.
        return new Document("_id", new ObjectId())
                .append("user_id", MongoIds.objectId(vector.getUserId()))
                .append("context", vector.getContext())
                .append("hash", vector.getHash())
                .append("vector_size", vector.getVectorSize())
                .append("filter_type", vector.getFilterType());
    }

}
