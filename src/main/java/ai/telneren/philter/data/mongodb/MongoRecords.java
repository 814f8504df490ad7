/*
 * Wraps one collection of the "philter" database together with a function that turns an entity
 * into its document. Inserts and $set updates go through that function, and duplicate-key write
 * errors are rethrown as DuplicateRecordException. The same helper builds the indexes each service
 * declares at construction.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.services.DuplicateRecordException;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteConcernException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;

import java.util.function.Function;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage helpers shared by the MongoDB backed services.
 */
final class MongoRecords<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoRecords.class);

    /**
     * Package-private so the owning services can run their own queries and compare-and-set writes
     * directly on the collection.
     */
    final MongoCollection<Document> collection;
    private final Function<T, Document> toDocument;

    MongoRecords(final MongoClient mongoClient, final String collectionName, final Function<T, Document> toDocument) {
        this.collection = mongoClient.getDatabase("philter").getCollection(collectionName);
        this.toDocument = toDocument;
    }

    /**
     * Inserts a record and returns its generated id as hex.
     */
    String insert(final T record) {
        try {
            // The generated _id is read as an ObjectId, so the converter must leave _id unset or
            // set it to an ObjectId; any other type makes asObjectId throw.
            return MongoIds.hex(collection.insertOne(toDocument.apply(record)).getInsertedId().asObjectId().getValue());
        } catch (final MongoWriteException ex) {
            throw isDuplicate(ex) ? new DuplicateRecordException(ex) : ex;
        } catch (final MongoWriteConcernException ex) {
            // 11000 is the duplicate key error code.
            throw ex.getCode() == 11000 ? new DuplicateRecordException(ex) : ex;
        }
    }

    /**
     * Sets the record's fields on the document with the given id.
     */
    void update(final String id, final T record) {
        try {
            // Fields present in the converted document are overwritten, fields it lacks are kept,
            // and with no upsert an unknown id updates nothing without error.
            collection.updateOne(Filters.eq("_id", MongoIds.objectId(id)), new Document("$set", toDocument.apply(record)));
        } catch (final MongoWriteException ex) {
            throw isDuplicate(ex) ? new DuplicateRecordException(ex) : ex;
        }
    }

    static boolean isDuplicate(final MongoWriteException ex) {
        // Treats only the duplicate-key category as a duplicate; every other write error is left
        // to the caller.
        return ex.getError().getCategory() == ErrorCategory.DUPLICATE_KEY;
    }

    /**
     * Creates an index, logging a warning instead of failing when it cannot be created.
     */
    void ensureIndex(final Bson keys) {
        try {
            collection.createIndex(keys);
        } catch (final Exception ex) {
            LOGGER.warn("Unable to create index {} on collection '{}': {}", keys, collection.getNamespace().getCollectionName(), ex.getMessage());
        }
    }

    /**
     * Has no handling of its own; whatever RequiredSchema.ensureIndex throws reaches the
     * constructor that called it.
     */
    void ensureIndex(final Bson keys, final IndexOptions options) {
        RequiredSchema.ensureIndex(collection, keys, options);
    }
}
