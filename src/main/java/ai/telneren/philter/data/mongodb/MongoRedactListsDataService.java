package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.RedactListsEntity;
import ai.telneren.philter.data.services.RedactListsDataService;
import ai.telneren.philter.data.services.StoredRedactListsDataService;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.or;

/**
 * The MongoDB-backed store of redact lists, in {@code redact_lists}: one document per user, each
 * list stored as one sealed value of lines with its own revision counter.
 */
public class MongoRedactListsDataService extends StoredRedactListsDataService {

    private final EncryptionService encryptionService;
    private final MongoCollection<Document> collection;

    public MongoRedactListsDataService(final MongoClient mongoClient,
                                       final EncryptionService encryptionService,
                                       final AuditEventPublisher auditEventPublisher,
                                       final RedactionCache redactionCache) {

        super(auditEventPublisher, redactionCache);

        this.encryptionService = encryptionService;

        final MongoRecords<RedactListsEntity> records = new MongoRecords<>(mongoClient, "redact_lists",
                entity -> RedactListsDocuments.toDocument(entity, encryptionService));
        this.collection = records.collection;

        // One document per user: the upserts below rely on it, and a conditional write that expects
        // revision 0 learns from it that the user's document already exists.
        records.ensureIndex(Indexes.ascending("user_id"), new IndexOptions().unique(true));

    }

    /**
     * Any list other than ALWAYS maps to the never-redact field.
     */
    private static String field(final RedactListsDataService.RedactList list) {
        return list == RedactListsDataService.RedactList.ALWAYS ? "terms_to_always_redact" : "terms_to_never_redact";
    }

    /**
     * These names must match the literals that revisions() reads.
     */
    private static String revision(final RedactListsDataService.RedactList list) {
        return list == RedactListsDataService.RedactList.ALWAYS ? "always_redact_revision" : "never_redact_revision";
    }

    /**
     * user_id is stored as an ObjectId, so the string id is converted before matching.
     */
    private static Bson byUser(final String userId) {
        return eq("user_id", MongoIds.objectId(userId));
    }

    /**
     * Replaces each given list whole and bumps only that list's revision, so each list's counter
     * moves independently. The user's document is created when it is missing.
     */
    private Document update(final String userId, final Map<RedactListsDataService.RedactList, List<String>> lists) {

        final Document set = new Document();
        final Document inc = new Document();
        for (final Map.Entry<RedactListsDataService.RedactList, List<String>> entry : lists.entrySet()) {
            RedactListsDocuments.writeTerms(set, encryptionService, userId, field(entry.getKey()), entry.getValue());
            // 1L keeps the counter a long. $inc on a missing field starts from 0, so a list's
            // first write leaves its revision at 1.
            inc.append(revision(entry.getKey()), 1L);
        }
        // Example: a single ALWAYS entry gives a $set of the always-redact terms and an $inc of
        // always_redact_revision by 1. The never-redact list and its revision stay as stored.
        return new Document("$set", set).append("$inc", inc);

    }

    /**
     * No revision check is made. The write always lands and bumps the counter of each given list.
     */
    @Override
    protected void write(final String userId, final Map<RedactListsDataService.RedactList, List<String>> lists) {

        // An upsert copies user_id from the filter into a new document.
        collection.updateOne(byUser(userId), update(userId, lists), new UpdateOptions().upsert(true));

    }

    /**
     * Returns null when the expected revision does not match. A missing document counts as
     * revision 0, so expecting 0 succeeds for a new user. A null expectation writes
     * unconditionally.
     */
    @Override
    protected RedactListsDataService.ListContents writeIfAt(final String userId, final RedactListsDataService.RedactList list,
                                                            final List<String> terms, final Long expectedRevision) {

        Bson filter = byUser(userId);
        if (expectedRevision != null) {
            // A document written without this list's counter is at revision 0.
            filter = and(filter, expectedRevision == 0L
                    ? or(eq(revision(list), 0L), exists(revision(list), false))
                    : eq(revision(list), expectedRevision));
        }

        // Only a write that may start from no document at all may create one. When revision 0 is
        // expected but the user's document exists at another revision, the upsert collides with
        // that document on the unique user_id index: a mismatch, not a fault.
        final boolean mayCreate = expectedRevision == null || expectedRevision == 0L;
        final UpdateResult result;
        try {
            result = collection.updateOne(filter, update(userId, Map.of(list, terms)),
                    new UpdateOptions().upsert(mayCreate));
        } catch (final MongoWriteException ex) {
            // Only the upsert path can collide on user_id. A duplicate without mayCreate is
            // rethrown like any other write error.
            if (mayCreate && MongoRecords.isDuplicate(ex)) {
                return null;
            }
            throw ex;
        }

        // With upsert on, a filter that misses inserts instead and sets getUpsertedId, so this
        // branch is reached only with upsert off. Example: expecting 3 while the list is at 4
        // matches nothing and returns null.
        if (result.getMatchedCount() == 0 && result.getUpsertedId() == null) {
            return null;
        }

        // The contents come from a fresh read after the write, not from the update result.
        return contents(find(userId), list);

    }

    @Override
    public RedactListsEntity find(final String userId) {

        // null when the user has never stored a list.
        final Document document = collection.find(byUser(userId)).first();
        return document == null ? null : RedactListsDocuments.fromDocument(document, encryptionService);

    }

    @Override
    public RedactListsDataService.Revisions revisions(final String userId) {

        final Document document = collection.find(byUser(userId)).first();

        // A user with no document reads as revisions 0 and 0, which agrees with the 0 that
        // writeIfAt assumes for a missing document.
        return document == null ? new RedactListsDataService.Revisions(0L, 0L)
                : new RedactListsDataService.Revisions(
                        RedactListsDocuments.readRevision(document, "always_redact_revision"),
                        RedactListsDocuments.readRevision(document, "never_redact_revision"));

    }

}
