/*
 * Stores context tokenization entries for each user and named context in a MongoDB collection, and
 * implements the storage hooks that StoredContextEntryDataService declares: insert-if-absent by
 * token hash, replacement updates, least-read victim lookup, deletes, read counting and listing.
 * Every query is scoped by inContext, which matches the owner's ObjectId together with the context
 * name, and token lookups add the token hash through byTokenHash. The public constructor builds
 * both indexes at startup, while copies made by withCapacity and withCache reuse the open
 * collections and skip index creation. Usernames are resolved from a separate users collection in
 * the philter database.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.ContextEntryEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredContextEntryDataService;
import ai.telneren.philter.services.cache.ContextCache;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Sorts.ascending;
import static com.mongodb.client.model.Sorts.descending;
import static com.mongodb.client.model.Sorts.orderBy;
import static com.mongodb.client.model.Updates.combine;

/**
 * MongoDB-backed store for context tokenization entries. A unique index on
 * ({@code user_id}, {@code context_name}, {@code token_hash}) makes the
 * insert-if-absent race-safe.
 */
public class MongoContextEntryDataService extends StoredContextEntryDataService {

    /**
     * Handle to the context_entries collection, taken from MongoRecords; every copy made by
     * withCache or withCapacity shares this same handle.
     */
    private final MongoCollection<Document> collection;
    private final MongoCollection<Document> users;

    public MongoContextEntryDataService(final MongoClient mongoClient, final ContextCache contextCache) {

        super(contextCache);

        final MongoRecords<ContextEntryEntity> records =
                new MongoRecords<>(mongoClient, "context_entries", ContextEntryDocuments::toDocument);
        this.collection = records.collection;
        // Only the username field of these documents is read, in findUsername.
        this.users = mongoClient.getDatabase("philter").getCollection("users");

        // the unique token index makes the insert-if-absent race-safe; if it cannot be created,
        // fail fast at startup rather than at first use
        ensureUniqueTokenIndex();

        // Non-unique index over the owner and context scope plus timestamp, matching the scope
        // filter that the listing queries apply before sorting.
        records.ensureIndex(Indexes.ascending("user_id", "context_name", "timestamp"));

    }

    /**
     * Any failure, including a duplicate-key error from duplicates already stored, is rethrown as
     * IllegalStateException, so construction of the service fails.
     */
    private void ensureUniqueTokenIndex() {

        try {

            collection.createIndex(
                    Indexes.ascending("user_id", "context_name", "token_hash"), new IndexOptions().unique(true));

        } catch (final Exception exception) {

            throw new IllegalStateException(
                    "Unable to create the unique token index on 'context_entries'. "
                            + "Duplicate entries for one token may already exist; remove them and restart.",
                    exception);

        }

    }

    /**
     * Copy constructor for withCapacity and withCache: it reuses the given collections and creates
     * no indexes, since the public constructor already did.
     */
    private MongoContextEntryDataService(final MongoCollection<Document> collection,
                                         final MongoCollection<Document> users,
                                         final ContextCache contextCache, final int contextMaxEntries) {

        super(contextCache, contextMaxEntries);
        this.collection = collection;
        this.users = users;

    }

    /**
     * Package-private; returns a copy with a new cache and entry cap and leaves this instance
     * unchanged.
     */
    MongoContextEntryDataService withCapacity(final ContextCache contextCache, final int contextMaxEntries) {

        return new MongoContextEntryDataService(collection, users, contextCache, contextMaxEntries);

    }

    @Override
    public MongoContextEntryDataService withCache(final ContextCache contextCache) {

        // Keeps the current cap from capacity() and swaps only the cache.
        return new MongoContextEntryDataService(collection, users, contextCache, capacity());

    }

    @Override
    protected String findUsername(final String userId) {

        // Projects only the username field; an id with no user document yields null, while a
        // string that is not a valid ObjectId makes the ObjectId constructor throw.
        final Document user = users.find(eq("_id", MongoIds.objectId(userId)))
                .projection(new Document("username", 1)).first();
        return user == null ? null : user.getString("username");

    }

    private static Bson inContext(final String userId, final String contextName) {

        // user_id is stored as an ObjectId, so the string id is converted before matching.
        return and(eq("user_id", MongoIds.objectId(userId)), eq("context_name", contextName));

    }

    private static Bson byTokenHash(final String userId, final String contextName, final String tokenHash) {

        return and(inContext(userId, contextName), eq("token_hash", tokenHash));

    }

    @Override
    protected ContextEntryEntity insertIfAbsent(final ContextEntryEntity entry) {

        // an upsert doing $setOnInsert is race-safe under the unique token index: of concurrent first
        // writers of the same token exactly one is inserted and the rest return the existing entry.
        // A conflict reported as an exception falls through to a lookup of the stored entry.
        final Bson query = byTokenHash(entry.getUserId(), entry.getContextName(), entry.getTokenHash());
        final Document document = ContextEntryDocuments.toDocument(entry);
        final List<Bson> inserts = new ArrayList<>();
        // Each field of the full document becomes a $setOnInsert, so a missing entry is created
        // with every field and an existing one is left as it is; an entry whose token is already
        // stored keeps its old replacement and read count.
        document.forEach((field, value) -> inserts.add(Updates.setOnInsert(field, value)));

        try {

            final Document stored = collection.findOneAndUpdate(query, combine(inserts),
                    new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
            // With upsert and ReturnDocument.AFTER the driver returns either the newly inserted
            // document or the one already stored, so the caller gets the entry that owns this
            // token.
            return stored != null ? ContextEntryDocuments.fromDocument(stored) : null;

        } catch (final MongoWriteException | MongoCommandException writeConflict) {

            // Two concurrent upserts can both find nothing, and then the second insert is rejected
            // by the unique index; by then the first has been written, so a plain find returns its
            // entry.
            final Document winner = collection.find(query).first();
            return winner != null ? ContextEntryDocuments.fromDocument(winner) : null;

        }

    }

    @Override
    protected ContextEntryEntity findByTokenHash(final String userId, final String contextName,
                                                 final String tokenHash) {

        final Document document = collection.find(byTokenHash(userId, contextName, tokenHash)).first();
        return document != null ? ContextEntryDocuments.fromDocument(document) : null;

    }

    @Override
    protected void insert(final ContextEntryEntity entry) {

        // No duplicate check here; a second entry for the same owner, context and token hash is
        // rejected by the unique index and the driver throws MongoWriteException.
        collection.insertOne(ContextEntryDocuments.toDocument(entry));

    }

    @Override
    protected void updateReplacement(final String userId, final String contextName, final String tokenHash,
                                     final String replacement, final String filterType,
                                     final boolean replacementUuid) {

        // Sets only the three replacement fields, without upsert, so an unknown token hash changes
        // nothing and reads and timestamp stay as they are.
        collection.updateOne(byTokenHash(userId, contextName, tokenHash), combine(
                Updates.set("replacement", replacement),
                Updates.set("filter_type", filterType),
                Updates.set("replacement_uuid", replacementUuid)));

    }

    @Override
    protected ContextEntryEntity deleteById(final String id, final String userId, final String contextName) {

        // The owner condition is always applied, so an id that belongs to another user deletes
        // nothing and the method returns null.
        final Bson owned = and(eq("_id", MongoIds.objectId(id)), eq("user_id", MongoIds.objectId(userId)));
        // A null contextName drops the context condition, leaving the delete matched on id and
        // owner alone.
        final Bson filter = contextName == null
                ? owned
                : and(owned, eq("context_name", contextName));

        // findOneAndDelete hands back the removed document, so the deleted entry can be returned
        // to the caller.
        final Document deleted = collection.findOneAndDelete(filter);
        return deleted == null ? null : ContextEntryDocuments.fromDocument(deleted);

    }

    @Override
    protected ContextEntryEntity findLeastRead(final String userId, final String contextName,
                                               final String keepId) {

        // keepId, when given, is excluded from the search so that entry can never be chosen as the
        // victim.
        final Bson scope = keepId == null
                ? inContext(userId, contextName)
                : and(inContext(userId, contextName), ne("_id", MongoIds.objectId(keepId)));

        // Fewest reads first, with the older timestamp breaking ties: given A with 2 reads, B with
        // 0 reads and C with 0 reads but a newer timestamp than B, B is returned.
        final Document victim = collection.find(scope)
                .sort(orderBy(ascending("reads"), ascending("timestamp"))).first();

        return victim == null ? null : ContextEntryDocuments.fromDocument(victim);

    }

    @Override
    protected void deleteContext(final String userId, final String contextName) {

        // Removes every entry of the owner's context in one deleteMany.
        collection.deleteMany(inContext(userId, contextName));

    }

    @Override
    public void incrementReads(final String id) {

        // $inc with a long adds 1 in one atomic update and creates reads if it is absent; an
        // unknown id matches nothing and nothing changes.
        collection.updateOne(eq("_id", MongoIds.objectId(id)), Updates.inc("reads", 1L));

    }

    @Override
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName, final int offset, final int limit, final Listings.Sort sort) {

        final List<ContextEntryEntity> entries = new ArrayList<>();
        // A zero limit would mean no limit to the driver, so a limit below 1 returns no entries.
        if (limit < 1) {
            return entries;
        }
        // Negative offsets are clamped to zero and page size is capped at 100: offset -5 with
        // limit 250 skips nothing and returns at most 100 entries.
        for (Document document : collection.find(inContext(userId, contextName))
                .sort(MongoListings.sort(sort))
                .skip(Math.max(0, offset))
                .limit(Math.min(limit, 100))) {
            entries.add(ContextEntryDocuments.fromDocument(document));
        }

        return entries;

    }

    @Override
    public int countByUserIdAndContext(final String userId, final String contextName) {

        // Counting runs on the server; the long result is cast to int.
        return (int) collection.countDocuments(inContext(userId, contextName));

    }

    @Override
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName) {

        final List<ContextEntryEntity> entries = new ArrayList<>();
        // Unpaged variant that returns every entry of the context, newest timestamp first.
        for (Document document : collection.find(inContext(userId, contextName))
                .sort(descending("timestamp"))) {
            entries.add(ContextEntryDocuments.fromDocument(document));
        }

        return entries;

    }

    @Override
    public boolean containsReplacement(final String userId, final String contextName, final String replacement) {

        // Existence check that fetches at most the first entry in the context carrying this
        // replacement.
        return collection.find(and(inContext(userId, contextName), eq("replacement", replacement))).first() != null;

    }

    /**
     * The arguments come in the order contextName, then userId, unlike the other methods here.
     */
    @Override
    public Map<String, Long> getFilterTypeCounts(final String contextName, final String userId) {

        // Server-side aggregation that matches the owner's context, then groups by filter_type and
        // counts documents per group; three entries of one type and one of another give two rows
        // with counts 3 and 1.
        final List<Document> pipeline = List.of(
                new Document("$match", new Document("context_name", contextName)
                        .append("user_id", MongoIds.objectId(userId))),
                new Document("$group", new Document("_id", "$filter_type")
                        .append("count", new Document("$sum", 1))));

        final Map<String, Long> filterTypeCounts = new HashMap<>();
        for (Document document : collection.aggregate(pipeline)) {

            // the numeric type of the summed count may vary, so accept any Number
            final Object count = document.get("count");
            if (count instanceof Number number) {
                // Entries without a filter_type fall into one group whose id is null, which the
                // HashMap keeps under a null key.
                filterTypeCounts.merge(document.getString("_id"), number.longValue(), Long::sum);
            }

        }

        return filterTypeCounts;

    }

}
