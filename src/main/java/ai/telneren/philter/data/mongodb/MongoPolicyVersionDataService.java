/*
 * Stores policy versions as three kinds of MongoDB documents. Policy bodies are kept once per
 * content hash in "policy_contents", encrypted with no owner. Version records go to
 * "policy_versions", unique per owner, name and revision. The last deletion of each owner's policy
 * name goes to "policy_deletions". The public lookups skip version records whose applied field is
 * false until markApplied sets it to true, while the protected findVersion sees them regardless.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.PolicyVersionEntity;
import ai.telneren.philter.data.services.DuplicateRecordException;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PolicyVersionDataService;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPolicyVersionDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.MongoWriteException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoPolicyVersionDataService extends StoredPolicyVersionDataService {

    private final MongoRecords<PolicyVersionEntity> records;
    private final MongoCollection<Document> collection;
    /**
     * Keyed by content hash, so versions whose bodies are identical share one stored document.
     */
    private final MongoCollection<Document> contents;
    private final MongoCollection<Document> deletions;
    private final EncryptionService encryptionService;

    public MongoPolicyVersionDataService(final MongoClient mongoClient, final EncryptionService encryptionService,
                                         final AuditEventPublisher auditEventPublisher) {
        this.encryptionService = encryptionService;
        this.records = new MongoRecords<>(mongoClient, "policy_versions", entity -> PolicyVersionDocuments.toDocument(entity, encryptionService));
        this.collection = records.collection;
        this.contents = mongoClient.getDatabase("philter").getCollection("policy_contents");
        this.deletions = mongoClient.getDatabase("philter").getCollection("policy_deletions");
        // One deletion document per owner and name; recordDeletion upserts onto it, so only the
        // most recent deletion is kept.
        RequiredSchema.ensureIndex(deletions, Indexes.ascending("user_id", "name"), new IndexOptions().unique(true));
        // A second version with the same owner, name and revision is rejected, and records.insert
        // reports it as a DuplicateRecordException.
        records.ensureIndex(Indexes.ascending("user_id", "name", "revision"), new IndexOptions().unique(true));
        // Non-unique index on the hash field of version records, the field that points to the
        // shared body in policy_contents.
        records.ensureIndex(Indexes.ascending("content_hash"));
    }

    @Override
    protected void insertContent(final String contentHash, final String policyJson) {
        try {
            // The sealing is given a null owner because one stored body may be shared by versions
            // of different users.
            final SecretFields.Sealed sealed = SecretFields.seal(encryptionService, policyJson, null);
            contents.insertOne(new Document("_id", contentHash)
                    .append("policy", sealed.ciphertext())
                    .append("policy_key", sealed.key()));
        } catch (final MongoWriteException e) {
            throw MongoRecords.isDuplicate(e) ? new DuplicateRecordException(e) : e;
        }
    }

    @Override
    protected String findContent(final String contentHash) {
        final Document document = contents.find(Filters.eq("_id", contentHash)).first();
        // Returns null for an unknown hash; otherwise decrypts the body with the key stored beside
        // it.
        return document == null ? null : SecretFields.open(encryptionService, document.getString("policy"), document.getString("policy_key"));
    }

    @Override
    protected void insertVersion(final PolicyVersionEntity version) {
        records.insert(version);
    }

    private static Bson applied() {
        // Matches applied = true and also records with no applied field, so only records
        // explicitly marked false are hidden.
        return Filters.ne("applied", false);
    }

    private static Bson revision(final String name, final String userId, final int revision) {
        return Filters.and(
                Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.eq("name", name),
                Filters.eq("revision", revision));
    }

    @Override
    protected PolicyVersionEntity findVersion(final String name, final String userId, final int revision) {
        final Document document = collection.find(revision(name, userId, revision)).first();
        return document != null ? PolicyVersionDocuments.fromDocument(document, encryptionService) : null;
    }

    @Override
    public void markApplied(final String name, final String userId, final int revision) {
        // Matches only a record still marked false, so a repeated call, or a call for a missing
        // revision, updates nothing and raises no error.
        collection.updateOne(
                Filters.and(revision(name, userId, revision), Filters.eq("applied", false)),
                new Document("$set", new Document("applied", true)));
    }

    @Override
    public List<PolicyVersionEntity> findAllByName(final String name, final String userId, final int offset, final int limit) {
        final Bson query = Filters.and(
                Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.eq("name", name),
                applied());
        final FindIterable<Document> documents = collection.find(query).sort(Sorts.descending("revision"))
                .skip(offset).limit(limit);
        final List<PolicyVersionEntity> versions = new ArrayList<>();
        for (final Document doc : documents) {
            versions.add(PolicyVersionDocuments.fromDocument(doc, encryptionService));
        }
        return versions;
    }

    @Override
    public Listings.Page<PolicyVersionEntity> listByName(final String name, final String userId, final boolean descending, final int offset, final int limit) {
        // Unlike findAllByName, the caller chooses the revision order, and paging goes through
        // MongoListings.
        return MongoListings.page(collection, Filters.and(
                        Filters.eq("user_id", MongoIds.objectId(userId)),
                        Filters.eq("name", name),
                        applied()),
                new Listings.Sort("revision", descending), offset, limit,
                document -> PolicyVersionDocuments.fromDocument(document, encryptionService));
    }

    @Override
    public PolicyVersionEntity findByNameAndRevision(final String name, final String userId, final int revision) {
        // Returns null both for a missing revision and for one that is not yet applied.
        final Document document = collection.find(Filters.and(revision(name, userId, revision), applied())).first();
        return document != null ? PolicyVersionDocuments.fromDocument(document, encryptionService) : null;
    }

    @Override
    public void recordDeletion(final String userId, final String name, final int revision, final String deletedBy, final Date deletedAt) {
        // On the first deletion the upsert creates the document, taking user_id and name from the
        // equality filter. Later deletions overwrite revision, deleted_by and deleted_at.
        deletions.updateOne(
                Filters.and(Filters.eq("user_id", MongoIds.objectId(userId)), Filters.eq("name", name)),
                new Document("$set", new Document("revision", revision)
                        .append("deleted_by", MongoIds.objectId(deletedBy))
                        .append("deleted_at", deletedAt)),
                new UpdateOptions().upsert(true));
    }

    @Override
    public List<String> findNames(final String userId) {
        final List<String> names = new ArrayList<>();
        // distinct already removes repeated names, so the list holds each applied policy name
        // once.
        collection.distinct("name",
                Filters.and(Filters.eq("user_id", MongoIds.objectId(userId)), applied()),
                String.class).into(names);
        return names;
    }

    @Override
    public PolicyVersionDataService.Deletion findDeletion(final String userId, final String name) {
        final Document deletion = deletions.find(Filters.and(
                Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.eq("name", name))).first();
        // Exposes only the time of the deletion and the deleting user as hex; the stored revision
        // is not returned.
        return deletion == null ? null : new PolicyVersionDataService.Deletion(deletion.getDate("deleted_at"), MongoIds.hex(deletion.getObjectId("deleted_by")));
    }
}
