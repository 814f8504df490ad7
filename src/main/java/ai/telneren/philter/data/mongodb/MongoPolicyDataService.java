/*
 * Stores policies as MongoDB documents in the "policies" collection of the "philter" database,
 * filling in the storage steps that StoredPolicyDataService leaves abstract. Description and notes
 * are encrypted on every write and decrypted on every read through PolicyDocuments and
 * SecretFields. Revision numbers come from a separate counter collection, one document per owner
 * and name, which is raised atomically so that two nodes never hand out the same number. Every
 * replace or partial update filters on the revision counters the caller last saw and reports a
 * miss as false instead of overwriting. The listing methods split results by the managed flag:
 * listManaged returns only managed policies, and listOwn and listAcrossUsers exclude them.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PolicyVersionDataService;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPolicyDataService;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.google.gson.Gson;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoPolicyDataService extends StoredPolicyDataService {

    private final MongoRecords<PolicyEntity> records;
    private final MongoCollection<Document> collection;
    /**
     * Holds one document per owner and policy name, keyed by a compound _id of user_id and name,
     * whose "next" field is the next revision to hand out.
     */
    private final MongoCollection<Document> revisionCounters;
    private final EncryptionService encryptionService;

    public MongoPolicyDataService(final MongoClient mongoClient, final EncryptionService encryptionService,
                                  final AuditEventPublisher auditEventPublisher, final Gson gson,
                                  final PolicyVersionDataService policyVersionDataService, final RedactionCache redactionCache) {
        super(auditEventPublisher, gson, policyVersionDataService, redactionCache);
        this.encryptionService = encryptionService;
        // Description and notes are sealed field by field; owner, name and managed stay in cleartext
        // and are indexed below.
        this.records = new MongoRecords<>(mongoClient, "policies", entity -> PolicyDocuments.toDocument(entity, encryptionService));
        this.collection = records.collection;
        this.revisionCounters = mongoClient.getDatabase("philter").getCollection("policy_revision_counters");
        // The unique index lets each owner have only one policy per name, so a colliding insert
        // reaches the caller as a DuplicateRecordException from records.insert.
        records.ensureIndex(Indexes.ascending("user_id", "name"), new IndexOptions().unique(true));
        // A failure to build this non-unique index is only logged by MongoRecords, and
        // construction carries on.
        records.ensureIndex(Indexes.ascending("managed", "name"));
    }

    @Override
    protected int reserveRevision(final String userId, final String name, final int minimum) {
        final Document identity = new Document("user_id", MongoIds.objectId(userId)).append("name", name);
        try {
            // Seed the counter with the minimum. Seeding only ever raises the counter, so a
            // concurrent save from another node can never be rewound.
            revisionCounters.updateOne(Filters.eq("_id", identity),
                    new Document("$max", new Document("next", minimum)),
                    new UpdateOptions().upsert(true));
        } catch (final MongoWriteException race) {
            // Another node inserted the counter document first; the $max below still seeds ours correctly
            if (!MongoRecords.isDuplicate(race)) {
                // Only a duplicate key on the counter's _id is the expected race between
                // concurrent upserts; any other write error is passed on.
                throw race;
            }
            // The counter document exists now, so the seed is applied again without upsert.
            revisionCounters.updateOne(Filters.eq("_id", identity),
                    new Document("$max", new Document("next", minimum)));
        }

        // The atomic increment is what makes every revision unique across nodes
        final Document result = revisionCounters.findOneAndUpdate(
                Filters.eq("_id", identity),
                new Document("$inc", new Document("next", 1)),
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
        // The update returns the document after the increment, so the reserved value is one less
        // than the stored one. The upsert flag guarantees that a document comes back.
        return result.getInteger("next") - 1;
    }

    @Override
    protected String insert(final PolicyEntity policy) {
        // Returns the new document's id as hex; a name the owner already uses fails on the unique
        // (user_id, name) index.
        return records.insert(policy);
    }

    /**
     * Both counters must match: revision tracks policy body saves and details_revision tracks
     * description and notes edits, so a change to either one makes the compare fail.
     */
    private static Bson unchanged(final int revision, final int detailsRevision) {
        return Filters.and(Filters.eq("revision", revision), Filters.eq("details_revision", detailsRevision));
    }

    @Override
    protected boolean replaceIfUnchanged(final PolicyEntity policy, final int expectedRevision, final int expectedDetailsRevision) {
        // Compare-and-set at the database, so a concurrent write applied by another node can never be
        // overwritten with this node's stale snapshot.
        return collection.replaceOne(
                Filters.and(Filters.eq("_id", MongoIds.objectId(policy.getId())), unchanged(expectedRevision, expectedDetailsRevision)),
                PolicyDocuments.toDocument(policy, encryptionService)).getMatchedCount() == 1L;
    }

    /**
     * Unlike replaceIfUnchanged, this checks only revision, so a details edit made after the
     * caller's read does not block the replace. The whole document is rewritten, including freshly
     * sealed description and notes.
     */
    @Override
    protected boolean replaceIfAtRevision(final PolicyEntity policy, final int expectedRevision) {
        return collection.replaceOne(
                Filters.and(Filters.eq("_id", MongoIds.objectId(policy.getId())), Filters.eq("revision", expectedRevision)),
                PolicyDocuments.toDocument(policy, encryptionService)).getMatchedCount() == 1L;
    }

    /**
     * Applies only the description and notes edits, using the revision and details revision held
     * by the policy as the expected values, so the caller's entity must reflect what it last read.
     * The user_id filter means a policy id owned by another user matches nothing and yields false.
     */
    @Override
    protected boolean updateDetailsIfUnchanged(final PolicyEntity policy, final String description, final String notes,
                                               final Date now) {
        final List<Bson> updates = new ArrayList<>();
        // A null description or notes leaves that stored field and its key untouched, rather than
        // clearing it.
        if (description != null) {
            final SecretFields.Sealed sealed = SecretFields.seal(encryptionService, description, policy.getUserId());
            updates.add(Updates.set("description", sealed.ciphertext()));
            updates.add(Updates.set("description_key", sealed.key()));
        }
        if (notes != null) {
            final SecretFields.Sealed sealed = SecretFields.seal(encryptionService, notes, policy.getUserId());
            updates.add(Updates.set("notes", sealed.ciphertext()));
            updates.add(Updates.set("notes_key", sealed.key()));
        }
        // The counter is bumped even when both arguments are null. That makes any pending
        // replaceIfUnchanged based on the older details revision miss its filter.
        updates.add(Updates.inc("details_revision", 1));
        updates.add(Updates.set("last_updated_timestamp", now));

        return collection.updateOne(
                Filters.and(Filters.eq("_id", MongoIds.objectId(policy.getId())),
                        Filters.eq("user_id", MongoIds.objectId(policy.getUserId())),
                        unchanged(policy.getRevision(), policy.getDetailsRevision())),
                Updates.combine(updates)).getMatchedCount() == 1L;
    }

    @Override
    protected boolean delete(final String userId, final String name) {
        // Matches only documents whose managed field is exactly false, so managed policies, and
        // documents with no managed field, are never deleted here. Returns true only when one
        // document was removed.
        return collection.deleteOne(new Document("name", name)
                .append("managed", false)
                .append("user_id", MongoIds.objectId(userId))).getDeletedCount() == 1L;
    }

    @Override
    protected PolicyEntity findManaged(final String name) {
        // Managed policies are looked up by name alone, whatever their owner. The method returns
        // the first match, or null when there is none.
        return first(Filters.and(
                Filters.eq("name", name),
                Filters.eq("managed", true)));
    }

    @Override
    protected Set<String> findNames(final String userId) {
        // Filters.ne("managed", true) also matches documents that lack the field, so such policies
        // count as the owner's own here. This differs from delete and count, which require false.
        final Set<String> names = new HashSet<>();
        collection.distinct("name", Filters.and(
                Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.ne("managed", true)), String.class).into(names);
        return names;
    }

    private PolicyEntity first(final Bson filter) {
        // Returns null when nothing matches; otherwise decrypts the stored fields into an entity.
        final Document document = collection.find(filter).first();
        return document == null ? null : PolicyDocuments.fromDocument(document, encryptionService);
    }

    @Override
    public PolicyEntity findOne(final String name, final String userId) {
        return first(Filters.and(
                Filters.eq("name", name),
                Filters.eq("user_id", MongoIds.objectId(userId))));
    }

    @Override
    public Integer findRevision(final String name, final String userId) {
        // The projection fetches only revision and _id, which avoids the decryption a full read
        // would need.
        final Document document = collection.find(Filters.and(
                        Filters.eq("name", name),
                        Filters.eq("user_id", MongoIds.objectId(userId))))
                .projection(new Document("revision", 1)).first();
        // Returns null when the policy does not exist and 0 when the document has no revision
        // field.
        return document == null ? null : document.getInteger("revision", 0);
    }

    @Override
    public PolicyEntity findOneById(final String id, final String userId) {
        return first(Filters.and(
                Filters.eq("_id", MongoIds.objectId(id)),
                Filters.eq("user_id", MongoIds.objectId(userId))));
    }

    @Override
    public Listings.Page<PolicyEntity> listOwn(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit) {
        return MongoListings.page(collection, MongoListings.all(
                Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.ne("managed", true),
                MongoListings.contains("name", q)), sort, offset, limit, this::fromDocument);
    }

    @Override
    public Listings.Page<PolicyEntity> listAcrossUsers(final String q, final Listings.Sort sort, final int offset, final int limit) {
        return MongoListings.page(collection, MongoListings.all(
                Filters.ne("managed", true),
                MongoListings.contains("name", q)), sort, offset, limit, this::fromDocument);
    }

    @Override
    public Listings.Page<PolicyEntity> listManaged(final String q, final Listings.Sort sort, final int offset, final int limit) {
        return MongoListings.page(collection, MongoListings.all(
                Filters.eq("managed", true),
                MongoListings.contains("name", q)), sort, offset, limit, this::fromDocument);
    }

    private PolicyEntity fromDocument(final Document document) {
        return PolicyDocuments.fromDocument(document, encryptionService);
    }

    @Override
    public int count(final String userId) {
        // A null userId counts unmanaged policies across all users. Both branches match only
        // documents whose managed field is false, and the long count is narrowed to int.
        return (int) collection.countDocuments(userId == null
                ? Filters.eq("managed", false)
                : Filters.and(
                Filters.eq("managed", false),
                Filters.eq("user_id", MongoIds.objectId(userId))));
    }
}
