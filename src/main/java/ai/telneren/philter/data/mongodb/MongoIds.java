package ai.telneren.philter.data.mongodb;

import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;

/** Conversions between 24-hex-character strings and MongoDB ObjectId values. */
public final class MongoIds {

    private MongoIds() {
    }

    public static ObjectId objectId(final String id) {

        // Null passes through. Any other value that is not 24 hex characters throws
        // IllegalArgumentException.
        return id == null ? null : new ObjectId(id);

    }

    public static List<ObjectId> objectIds(final Collection<String> ids) {

        // The result list cannot be changed, and null elements stay null.
        return ids.stream().map(MongoIds::objectId).toList();

    }

    public static String hex(final ObjectId id) {

        return id == null ? null : id.toHexString();

    }

    /** A new id, as a 24-character hex string. */
    public static String newId() {

        return new ObjectId().toHexString();

    }

}
