package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.schema.SchemaStore;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.bson.Document;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.push;
import static com.mongodb.client.model.Updates.set;

/**
 * The MongoDB implementation of {@link SchemaStore}. Versions live in one small
 * {@code schema_version} collection, reused for the lock so every coordination fact sits in one
 * place.
 * <p>
 * The lock is a single document whose {@code _id} is {@code lock}, taken with one {@code upsert}
 * guarded by the {@code _id} index and reclaimed only by its owner or once it has expired. The upsert
 * may also find the document held by another node, where MongoDB reports its duplicate-key violation;
 * that, too, is a busy lock rather than a fault.
 */
public class MongoSchemaStore implements SchemaStore {

    /** The collection holding the schema version and the migration lock. */
    static final String COLLECTION = "schema_version";

    /**
     * The id of the single document holding the current version number and the migration history.
     */
    private static final String VERSION = "version";

    /**
     * The id of the single lock document, kept in the same collection as the version record.
     */
    private static final String LOCK = "lock";

    private final MongoDatabase database;

    private final MongoCollection<Document> collection;

    public MongoSchemaStore(final MongoClient mongoClient) {
        this.database = mongoClient.getDatabase("philter");
        // Primary reads and majority writes keep the version and lock visible to every node, even
        // straight after a failover.
        this.collection = database.getCollection(COLLECTION)
                .withReadPreference(ReadPreference.primary())
                .withWriteConcern(WriteConcern.MAJORITY);
    }

    @Override
    public Integer currentVersion() {

        // A missing record means the schema was never initialized, reported as null rather than
        // zero.
        final Document version = collection.find(eq("_id", VERSION)).first();

        return version == null ? null : version.getInteger("version");

    }

    @Override
    public boolean hasData() {

        // Any document in any other non-system collection counts as existing data, so a fresh
        // database with only the schema collection reads as empty.
        for (final String name : database.listCollectionNames()) {
            // The schema collection carries the version record and the migration lock, so it may
            // not decide the question.
            if (COLLECTION.equals(name) || name.startsWith("system.")) {
                continue;
            }
            // One document is enough to answer, so each collection is probed with a limit of one.
            if (database.getCollection(name).find().limit(1).first() != null) {
                return true;
            }
        }
        return false;

    }

    /**
     * Resets the history to an empty list, so calling this on an existing record discards earlier
     * migrations.
     */
    @Override
    public void initialize(final int version, final Instant at) {
        // Upserted, so it creates the record or re-stamps an existing one.
        collection.updateOne(
                eq("_id", VERSION),
                combine(
                        set("version", version),
                        set("initialized_at", Date.from(at)),
                        set("updated_at", Date.from(at)),
                        set("history", List.of())),
                new UpdateOptions().upsert(true));
    }

    @Override
    public void recordMigration(final int version, final String description, final Instant ranAt) {

        // Upserted, so a migration recorded before initialize still creates the record; each call
        // appends one history entry.
        collection.updateOne(
                eq("_id", VERSION),
                combine(
                        set("version", version),
                        set("updated_at", Date.from(ranAt)),
                        push("history", new Document("version", version)
                                .append("description", description)
                                .append("ran_at", Date.from(ranAt)))),
                new UpdateOptions().upsert(true));

    }

    @Override
    public boolean acquireLock(final String owner, final Duration lease) {

        // One timestamp serves as the expiry test, the acquisition time and the base of the new
        // expiry, so they agree.
        final Date now = new Date();
        try {
            // Matches only when this owner already holds the lock or it has expired; otherwise the
            // upsert tries to insert a second lock document and hits the unique _id.
            collection.updateOne(
                    and(eq("_id", LOCK), or(eq("owner", owner), lt("expires_at", now))),
                    combine(
                            set("owner", owner),
                            set("acquired_at", now),
                            set("expires_at", new Date(now.getTime() + lease.toMillis()))),
                    new UpdateOptions().upsert(true));
            // A match by this owner also extends the lease, so reacquiring acts as a renewal.
            return true;
        } catch (final MongoWriteException ex) {
            // The upsert found the lock held by someone else: this node simply did not win it.
            if (ex.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                return false;
            }
            // Any other write failure is a real fault and propagates.
            throw ex;
        }

    }

    @Override
    public void releaseLock(final String owner) {
        // Scoped to this owner, so standing down never frees another node's lock.
        collection.deleteOne(and(eq("_id", LOCK), eq("owner", owner)));
    }

}
