package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.services.EvidenceGuard;
import ai.telneren.philter.data.services.LegalHoldDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredLedgerDataService;
import ai.telneren.philter.data.services.UnreadableLedgerEntryException;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.max;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.setOnInsert;

/**
 * MongoDB storage for ledger entries, in {@code ledger}, and for the per-document chain state, in
 * {@code ledger_chains}. A chain's document has the id {@code <user id>:<document id>}. Token and
 * replacement values are sealed on write and opened on read.
 */
public class MongoLedgerDataService extends StoredLedgerDataService {

    private final EncryptionService encryptionService;
    private final MongoCollection<Document> ledger;
    private final MongoCollection<Document> chains;

    /**
     * Guards evidence operations with a {@link MongoEvidenceGuard} of its own, on the same guard
     * collection the service's beans share.
     */
    public MongoLedgerDataService(final MongoClient mongoClient,
                                  final EncryptionService encryptionService,
                                  final AuditEventPublisher auditEventPublisher,
                                  final LegalHoldDataService legalHoldDataService,
                                  final SigningService signingService) {

        this(mongoClient, encryptionService, auditEventPublisher, legalHoldDataService, signingService,
                new MongoEvidenceGuard(mongoClient));

    }

    public MongoLedgerDataService(final MongoClient mongoClient,
                                  final EncryptionService encryptionService,
                                  final AuditEventPublisher auditEventPublisher,
                                  final LegalHoldDataService legalHoldDataService,
                                  final SigningService signingService,
                                  final EvidenceGuard evidenceGuard) {

        super(auditEventPublisher, legalHoldDataService, signingService, evidenceGuard);

        this.encryptionService = encryptionService;

        final MongoRecords<LedgerEntity> records = new MongoRecords<>(mongoClient, "ledger",
                entry -> LedgerDocuments.toDocument(entry, encryptionService));
        this.ledger = records.collection;
        this.chains = mongoClient.getDatabase("philter").getCollection("ledger_chains");

        // One entry per chain position: two writers that both read the same head cannot both
        // append after it.
        records.ensureIndex(Indexes.ascending("user_id", "document_id", "chain_position"),
                new IndexOptions().unique(true));
        // Serves the chain-head listing.
        records.ensureIndex(Indexes.ascending("previous_hash", "timestamp"));

    }

    private static String stored(final ChainState state) {
        // States are stored lowercase, as in SQLite, for example WRITING becomes "writing".
        // chainState turns them back to uppercase.
        return state.name().toLowerCase(Locale.ROOT);
    }

    private static Bson chain(final String userId, final String documentId) {
        // The same id the migration gives a copied chain.
        return eq("_id", userId + ":" + documentId);
    }

    private static Bson entries(final String userId, final String documentId) {
        // Entries hold the user id in its object id form, while the chain _id embeds the raw
        // string. Both must be built from the same userId for entries and chain state to line up.
        return and(eq("user_id", MongoIds.objectId(userId)), eq("document_id", documentId));
    }

    /**
     * The first update creates an OPEN chain, or leaves an existing one as it is. The second moves
     * OPEN to WRITING only when the chain is OPEN, so a chain that is WRITING, COMPLETE, FAILED or
     * PURGED cannot be entered.
     */
    @Override
    protected boolean beginWriting(final String userId, final String documentId) {

        try {
            // Upserting on the chain _id with setOnInsert alone never changes an existing chain's
            // state. Only a newly created chain starts as OPEN.
            chains.updateOne(chain(userId, documentId),
                    combine(setOnInsert("user_id", MongoIds.objectId(userId)),
                            setOnInsert("document_id", documentId),
                            setOnInsert("state", stored(ChainState.OPEN))),
                    new UpdateOptions().upsert(true));
        } catch (final MongoWriteException ex) {
            // A concurrent writer created the chain first; the chain exists either way.
            if (!MongoRecords.isDuplicate(ex)) {
                // Only the duplicate key from a lost upsert race is absorbed. Any other write
                // error reaches the caller before the state is checked.
                throw ex;
            }
        }

        // The state filter makes the OPEN to WRITING step atomic. When two writers call this
        // together, only one update can match, and the other gets false. A chain already left in
        // WRITING also gives false.
        return chains.updateOne(and(chain(userId, documentId), eq("state", stored(ChainState.OPEN))),
                set("state", stored(ChainState.WRITING))).getMatchedCount() == 1;

    }

    /**
     * As in markWriteFailed, there is no state filter and no upsert. This sets OPEN whatever the
     * stored state is, and does nothing when the chain document is absent.
     */
    @Override
    protected void endWriting(final String userId, final String documentId, final Date entryTimestamp) {

        // With no timestamp the chain simply goes back to OPEN. Otherwise latest_entry_at is
        // raised to the later of its stored value and the new timestamp, and never goes back.
        chains.updateOne(chain(userId, documentId), entryTimestamp == null
                ? set("state", stored(ChainState.OPEN))
                : combine(set("state", stored(ChainState.OPEN)), max("latest_entry_at", entryTimestamp)));

    }

    @Override
    protected void markWriteFailed(final String userId, final String documentId) {

        // There is no state filter and no upsert, so this overwrites any state the chain has. A
        // missing chain stays missing.
        chains.updateOne(chain(userId, documentId), set("state", stored(ChainState.FAILED)));

    }

    @Override
    protected void insertEntry(final LedgerEntity entry) {

        // The entry has no id yet, so the driver generates one.
        ledger.insertOne(LedgerDocuments.toDocument(entry, encryptionService));

    }

    /**
     * The chain is completed only from OPEN, so completing twice or while WRITING returns false.
     */
    @Override
    protected boolean complete(final String userId, final String documentId, final Date now) {

        // As in beginWriting, matching only OPEN lets at most one concurrent caller complete the
        // chain.
        return chains.updateOne(and(chain(userId, documentId), eq("state", stored(ChainState.OPEN))),
                combine(set("state", stored(ChainState.COMPLETE)), set("completed_at", now))).getMatchedCount() == 1;

    }

    @Override
    protected ChainState chainState(final String userId, final String documentId) {

        final Document found = chains.find(chain(userId, documentId)).projection(Projections.include("state")).first();
        // A chain document with no state field is also reported as null.
        final String state = found == null ? null : found.getString("state");

        // A missing chain gives null rather than a state.
        return state == null ? null : ChainState.valueOf(state.toUpperCase(Locale.ROOT));

    }

    @Override
    protected boolean markPurged(final String userId, final String documentId) {

        // PURGED is accepted as a starting state, so repeating a purge still counts as success.
        // Any other state returns false.
        return chains.updateOne(and(chain(userId, documentId),
                        in("state", stored(ChainState.COMPLETE), stored(ChainState.PURGED))),
                set("state", stored(ChainState.PURGED))).getMatchedCount() == 1;

    }

    @Override
    protected long deleteEntries(final String userId, final String documentId) {

        // Only the entries are removed. The chain document and its state stay, so chainState still
        // reports a state after this.
        return ledger.deleteMany(entries(userId, documentId)).getDeletedCount();

    }

    /**
     * A document qualifies only if both dates are before the cutoff, so an entry written after
     * completion keeps it out. A chain with no completed_at or no latest_entry_at never matches.
     */
    @Override
    protected List<String> findCompletedBefore(final String userId, final Date cutoff) {

        final List<String> documentIds = new ArrayList<>();
        // The chain document's user_id and document_id come from setOnInsert in beginWriting. The
        // listing therefore depends on the chain having been created there.
        for (final Document found : chains.find(and(
                        eq("user_id", MongoIds.objectId(userId)),
                        eq("state", stored(ChainState.COMPLETE)),
                        lt("completed_at", cutoff),
                        lt("latest_entry_at", cutoff)))
                .projection(Projections.include("document_id"))) {
            documentIds.add(found.getString("document_id"));
        }
        // The result is empty, not null, when no chain qualifies.
        return documentIds;

    }

    /**
     * Listings read each head with {@link LedgerDocuments#fromDocumentOrUnreadable}, so one entry
     * that cannot be decrypted does not fail the whole page.
     */
    @Override
    protected Listings.Page<LedgerEntity> findChainHeads(final String userId, final String q, final Listings.Sort sort,
                                                         final int offset, final int limit) {

        // The first entry of a chain has "[genesis]" as its previous hash. A null query adds no
        // search.
        return MongoListings.page(ledger, MongoListings.all(
                        userId == null ? null : eq("user_id", MongoIds.objectId(userId)),
                        eq("previous_hash", GENESIS),
                        q == null ? null : or(MongoListings.contains("document_id", q), MongoListings.contains("filename", q))),
                sort, offset, limit,
                document -> LedgerDocuments.fromDocumentOrUnreadable(document, encryptionService));

    }

    @Override
    public boolean chainExists(final String userId, final String documentId) {

        // With limit(1) the count stops at the first match. Existence is judged by entries, not by
        // the chain document, so a chain whose entries were deleted reports false.
        return ledger.countDocuments(entries(userId, documentId), new CountOptions().limit(1)) > 0;

    }

    @Override
    public List<LedgerEntity> getChain(final String userId, final String documentId) {

        // Unlike listings, reading a full chain fails as a whole if any entry cannot be decrypted.
        // The list is in chain_position order and cannot be modified.
        final List<LedgerEntity> chain = new ArrayList<>();
        // The unique index on user_id, document_id and chain_position covers this filter and sort.
        // Positions in one chain are also distinct, so the order is total.
        for (final Document document : ledger.find(entries(userId, documentId)).sort(Sorts.ascending("chain_position"))) {
            try {
                chain.add(LedgerDocuments.fromDocument(document, encryptionService));
            } catch (final RuntimeException ex) {
                // Errors are rethrown with the document id. A caller can then tell which chain is
                // unreadable, and no partial list is returned.
                throw new UnreadableLedgerEntryException(documentId, ex);
            }
        }
        return Collections.unmodifiableList(chain);

    }

    @Override
    public LedgerEntity getLatestTransaction(final String userId, final String documentId) {

        // Returns the entry with the highest chain_position, or null if the chain has no entries.
        final Document latest = ledger.find(entries(userId, documentId))
                .sort(Sorts.descending("chain_position")).first();
        // This uses fromDocument, not the unreadable-tolerant variant, and the call is not
        // wrapped. A decryption failure surfaces as fromDocument throws it, not as
        // UnreadableLedgerEntryException.
        return latest == null ? null : LedgerDocuments.fromDocument(latest, encryptionService);

    }

}
