/*
 * Stores contexts in the contexts collection for StoredContextDataService and addresses each one
 * by user id and context name, which a unique index makes one-to-one. A numbered slot is also
 * unique per user, through a partial unique index that contexts without a slot stay out of. The
 * constructor replaces an earlier full index of that name. usedSlots reports a user's taken slots,
 * updateSettings writes only the settings it is given, and delete removes the document outright.
 * list pages through contexts with an optional user filter and a name search via MongoListings.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.ContextEntity;
import ai.telneren.philter.data.services.ContextEntryDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredContextDataService;
import ai.telneren.philter.services.vectors.VectorServices;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.bson.BsonType;
import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.type;
import static com.mongodb.client.model.Projections.include;

public class MongoContextDataService extends StoredContextDataService {

    /**
     * Fixed index names let the constructor find the slot index by name and replace it.
     */
    private static final String NAME_INDEX = "user_id_context_name_unique";
    private static final String SLOT_INDEX = "user_id_slot_unique";

    private final MongoRecords<ContextEntity> records;
    private final MongoCollection<Document> collection;

    public MongoContextDataService(final MongoClient mongoClient, final AuditEventPublisher auditEventPublisher,
                                    final ContextEntryDataService contextEntryService, final VectorServices vectorServices) {

        super(auditEventPublisher, contextEntryService, vectorServices);

        records = new MongoRecords<>(mongoClient, "contexts", ContextDocuments::toDocument);
        collection = records.collection;

        // A second context with the same user and name is rejected by the database with a
        // duplicate key error.
        records.ensureIndex(Indexes.ascending("user_id", "context_name"),
                new IndexOptions().unique(true).name(NAME_INDEX));

        // Each slot can be held by only one context per user. Contexts with no slot are left out
        // of the index, so a user may hold several; an older index that held them is replaced.
        if (collection.listIndexes().into(new ArrayList<>()).stream().anyMatch(index ->
                SLOT_INDEX.equals(index.getString("name")) && !index.containsKey("partialFilterExpression"))) {
            // Dropped only when the existing index has no partial filter; MongoDB refuses to
            // create an index under a taken name with different options, so the new definition
            // could not be made otherwise.
            collection.dropIndex(SLOT_INDEX);
        }
        // Only documents whose slot is a 32-bit integer enter the index: two contexts of one user
        // with no slot are allowed, two with slot 3 are rejected.
        records.ensureIndex(Indexes.ascending("user_id", "slot"),
                new IndexOptions().unique(true).name(SLOT_INDEX).partialFilterExpression(type("slot", BsonType.INT32)));

    }

    private static Bson named(final String userId, final String contextName) {
        return and(eq("context_name", contextName), eq("user_id", MongoIds.objectId(userId)));
    }

    @Override
    protected String insert(final ContextEntity context) {
        return records.insert(context);
    }

    @Override
    protected Set<Integer> usedSlots(final String userId) {

        final var used = new HashSet<Integer>();
        // ne null leaves out documents whose slot is null or missing, and the projection fetches
        // only the slot field.
        try (final var cursor = collection.find(and(eq("user_id", MongoIds.objectId(userId)), ne("slot", null)))
                .projection(include("slot"))
                .iterator()) {

            while (cursor.hasNext()) {
                used.add(cursor.next().getInteger("slot"));
            }
        }

        return used;

    }

    @Override
    protected void updateSettings(final String userId, final String contextName, final Boolean disambiguation,
                                   final String disambiguationScope, final Boolean ledger) {

        // Only non-null arguments become updates, so a null leaves that setting as stored.
        final var sets = new ArrayList<Bson>();
        if (disambiguation != null) {
            sets.add(Updates.set("disambiguation", disambiguation));
        }
        if (disambiguationScope != null) {
            sets.add(Updates.set("disambiguation_scope", disambiguationScope));
        }
        if (ledger != null) {
            sets.add(Updates.set("ledger", ledger));
        }

        // If no context matches the user and name, nothing changes and no error is raised.
        collection.updateOne(named(userId, contextName), Updates.combine(sets));

    }

    @Override
    protected void delete(final String userId, final String contextName) {
        // Removes at most one document; there is no soft delete here.
        collection.deleteOne(named(userId, contextName));
    }

    @Override
    public ContextEntity findOneByNameAndUserId(final String contextName, final String userId) {
        final var document = collection.find(named(userId, contextName)).first();
        return document == null ? null : ContextDocuments.fromDocument(document);
    }

    @Override
    public Listings.Page<ContextEntity> list(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit) {
        // A null userId lists contexts of all users, and q narrows the list by context_name
        // through MongoListings.contains.
        return MongoListings.page(collection, MongoListings.all(
                userId == null ? null : eq("user_id", MongoIds.objectId(userId)),
                MongoListings.contains("context_name", q)), sort, offset, limit, ContextDocuments::fromDocument);
    }

    @Override
    public int count(final String userId) {
        // A null userId counts every context; the long count is narrowed to int.
        return (int) collection.countDocuments(
                userId == null ? new Document() : eq("user_id", MongoIds.objectId(userId)));
    }

}
