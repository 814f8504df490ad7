package ai.telneren.philter.data;

import ai.telneren.philter.data.mongodb.MongoIds;

import org.bson.types.ObjectId;

/**
 * Record ids for every store. Ids are 24-hex-character ObjectId strings, so a record keeps its
 * id when it is copied from SQLite to MongoDB.
 */
public final class RecordIds {

    private RecordIds() {
    }

    /** A new record id. */
    public static String newId() {

        // Every store draws ids from this one generator, so an id keeps its form across stores.
        return MongoIds.newId();

    }

    /** True when the value is a record id, that is a 24-hex-character ObjectId; false for null. */
    public static boolean isValid(final String value) {

        // Null is answered here rather than passed to ObjectId.isValid. A 24-character value with
        // any non-hex character gives false.
        return value != null && ObjectId.isValid(value);

    }

}
