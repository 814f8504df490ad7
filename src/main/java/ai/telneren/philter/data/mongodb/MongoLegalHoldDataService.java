/*
 * Keeps legal holds in a MongoDB collection named legal_holds and supplies the storage steps of
 * StoredLegalHoldDataService, which receives the audit publisher and evidence guard. The
 * constructor opens the collection and creates its indexes before any query runs. Writes map
 * entities through LegalHoldDocuments, and each user-scoped lookup converts the caller's user id
 * with MongoIds.objectId so that it matches the stored user_id field.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.LegalHoldEntity;
import ai.telneren.philter.data.services.DuplicateRecordException;
import ai.telneren.philter.data.services.EvidenceGuard;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredLegalHoldDataService;

import com.mongodb.MongoWriteException;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB-backed legal holds; {@code (user_id, reference)} is unique.
 */
public class MongoLegalHoldDataService extends StoredLegalHoldDataService {

    /**
     * Reads go to the primary and writes wait for majority acknowledgement, so a lookup right
     * after an insert or delete reads from the node that took the write, and an acknowledged hold
     * is not rolled back on failover.
     */
    private final MongoCollection<Document> holds;

    public MongoLegalHoldDataService(final MongoClient mongoClient,
                                     final AuditEventPublisher auditEventPublisher,
                                     final EvidenceGuard guard) {
        super(auditEventPublisher, guard);
        final var records = new MongoRecords<LegalHoldEntity>(
                mongoClient, "legal_holds", LegalHoldDocuments::toDocument);
        this.holds = records.collection
                .withReadPreference(ReadPreference.primary())
                .withWriteConcern(WriteConcern.MAJORITY);
        // Duplicate application is refused; a reference exists at most once per user.
        this.holds.createIndex(Indexes.ascending("user_id", "reference"),
                new IndexOptions().unique(true));
        // Covers the user and scope fields that findBlockingHoldsForDocument filters on.
        records.ensureIndex(Indexes.ascending("user_id", "scope_type", "scope_value"));
    }

    @Override
    protected void insert(final LegalHoldEntity hold) {
        try {
            holds.insertOne(LegalHoldDocuments.toDocument(hold));
        } catch (final MongoWriteException ex) {
            // A clash on the unique (user_id, reference) index becomes DuplicateRecordException
            // for the caller; any other write failure is rethrown as is.
            throw MongoRecords.isDuplicate(ex) ? new DuplicateRecordException(ex) : ex;
        }
    }

    @Override
    protected void delete(final String reference, final String userId) {
        // Deleting a reference that is absent for this user matches nothing and raises no error.
        holds.deleteOne(Filters.and(Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.eq("reference", reference)));
    }

    @Override
    public LegalHoldEntity findByReference(final String reference, final String userId) {
        final var doc = holds.find(Filters.and(Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.eq("reference", reference))).first();
        // Null when the user has no hold with that reference.
        return doc != null ? LegalHoldDocuments.fromDocument(doc) : null;
    }

    @Override
    public Listings.Page<LegalHoldEntity> list(final String userId, final String q,
                                               final Listings.Sort sort, final int offset, final int limit) {
        // A null userId lists the holds of every user, and a blank q adds no reference filter; for
        // example, a set userId with q " ab " gives a user_id match combined with a
        // case-insensitive regex on the quoted text ab.
        return MongoListings.page(holds, MongoListings.all(
                userId == null ? null : Filters.eq("user_id", MongoIds.objectId(userId)),
                MongoListings.contains("reference", q)), sort, offset, limit,
                LegalHoldDocuments::fromDocument);
    }

    /**
     * A hold blocks the document when its scope is document_chain with scope_value equal to
     * documentId, or when its scope is user, whatever its scope_value; holds of any other scope
     * type never block.
     */
    @Override
    public List<LegalHoldEntity> findBlockingHoldsForDocument(final String userId, final String documentId) {
        // A chain-scoped hold applies to a document; a {@code user} hold applies to every document.
        return toList(holds.find(Filters.and(Filters.eq("user_id", MongoIds.objectId(userId)),
                Filters.or(
                        Filters.and(Filters.eq("scope_type", "document_chain"),
                                Filters.eq("scope_value", documentId)),
                        Filters.eq("scope_type", "user")))));
    }

    @Override
    public List<LegalHoldEntity> findAllHoldsForUser(final String userId) {
        return toList(holds.find(Filters.eq("user_id", MongoIds.objectId(userId))));
    }

    /**
     * Loads all matches into memory at once, and because no sort is applied, the order follows the
     * server.
     */
    private static List<LegalHoldEntity> toList(final Iterable<Document> docs) {
        final List<LegalHoldEntity> result = new ArrayList<>();
        for (final var d : docs) result.add(LegalHoldDocuments.fromDocument(d));
        return result;
    }
}
