/*
 * Keeps a per-document hash chain of ledger entries, signing each entry before it is stored and
 * leaving storage and chain-state bookkeeping to the abstract hooks a subclass implements. A write
 * signs the entry, then moves the chain into writing through beginWriting. It checks that the
 * entry's previous hash matches the current latest entry, inserts the entry, and closes the write
 * with endWriting, or with markWriteFailed on error. Validation recomputes every hash, checks each
 * link and verifies every signature, and reports a chain it cannot read as unverifiable rather
 * than invalid. Deletions run inside the EvidenceGuard, are refused while legal holds apply, and
 * are recorded through the audit publisher, as are chain listings.
 */
package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.entities.LegalHoldEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.signing.SigningService;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class StoredLedgerDataService implements LedgerDataService {

    /**
     * The logger is keyed on the interface class, so messages from every subclass appear under the
     * LedgerDataService category.
     */
    private static final Logger LOGGER = LogManager.getLogger(LedgerDataService.class);
    /**
     * Placeholder for the text fields a genesis entry has no value for.
     */
    public static final String EMPTY_ENTRY = "";

    protected final AuditEventPublisher auditEventPublisher;
    private final LegalHoldDataService legalHoldDataService;
    private final SigningService signingService;
    private final EvidenceGuard evidenceGuard;

    /**
     * deleteByDocumentId deletes only COMPLETE or PURGED chains, and a null state from chainState
     * is treated as a chain that does not exist.
     */
    public enum ChainState { OPEN, WRITING, COMPLETE, FAILED, PURGED }

    protected StoredLedgerDataService(
            final AuditEventPublisher auditEventPublisher,
            final LegalHoldDataService legalHoldDataService,
            final SigningService signingService,
            final EvidenceGuard evidenceGuard) {
        this.auditEventPublisher = auditEventPublisher;
        this.legalHoldDataService = legalHoldDataService;
        // Only the signing service is null-checked, because addTransaction refuses to store any
        // entry it cannot sign.
        this.signingService = Objects.requireNonNull(signingService, "Ledger signing service is required.");
        this.evidenceGuard = evidenceGuard;
    }

    /**
     * Must return false when the chain cannot take a write, which addTransaction turns into an
     * exception; after a true result every path in addTransaction ends with endWriting or
     * markWriteFailed.
     */
    protected abstract boolean beginWriting(String userId, String documentId);

    /**
     * lastProgressAt is the new entry's timestamp after a successful insert, or the latest
     * existing entry's timestamp (null for an empty chain) when a stale entry is rejected.
     */
    protected abstract void endWriting(String userId, String documentId, Date lastProgressAt);

    protected abstract void markWriteFailed(String userId, String documentId);

    protected abstract void insertEntry(LedgerEntity ledgerEntity);

    /**
     * A false result makes completeChain throw.
     */
    protected abstract boolean complete(String userId, String documentId, Date completedAt);

    protected abstract ChainState chainState(String userId, String documentId);

    protected abstract boolean markPurged(String userId, String documentId);

    /**
     * Returns the number of entries removed, which the age-based purge adds up for its audit
     * record and response.
     */
    protected abstract long deleteEntries(String userId, String documentId);

    protected abstract List<String> findCompletedBefore(String userId, Date cutoff);

    /**
     * Receives a null query when the caller's search text is null or blank.
     */
    protected abstract Listings.Page<LedgerEntity> findChainHeads(
            String userId, String query, Listings.Sort sort, int offset, int limit);

    @Override
    public void initializeLedger(final String userId, final String documentId,
                                 final String inputDocumentHash, final String filename,
                                 final String policyName, final int policyVersion,
                                 final String policyContentHash) throws Exception {

        // addTransaction rejects an entry whose hash is null or blank; unlike the overload below,
        // no hash is recomputed here.
        final LedgerEntity genesis = new LedgerEntity(userId, documentId,
                EMPTY_ENTRY, EMPTY_ENTRY,
                0L, inputDocumentHash, GENESIS, filename,
                EMPTY_ENTRY, policyName, policyVersion, policyContentHash);
        addTransaction(genesis);

    }

    @Override
    public void initializeLedger(final String userId, final String documentId,
                                 final String inputDocumentHash, final String filename,
                                 final String policyName, final int policyVersion,
                                 final String policyContentHash,
                                 final String effectiveHash) throws Exception {

        final LedgerEntity genesis = new LedgerEntity(userId, documentId,
                EMPTY_ENTRY, EMPTY_ENTRY,
                0L, inputDocumentHash, GENESIS, filename,
                EMPTY_ENTRY, policyName, policyVersion, policyContentHash);
        // The effective hash is set before calculateHash runs, so the stored hash is computed from
        // the entity with the effective hash already in place; reversing the two lines would store
        // a hash taken without it.
        genesis.setEffectiveHash(effectiveHash);
        genesis.setHash(genesis.calculateHash());
        addTransaction(genesis);

    }

    @Override
    public void addTransaction(final LedgerEntity ledgerEntity) {

        // Signing happens before any chain state changes, so an entry that fails here or during
        // signing leaves the chain untouched.
        if (ledgerEntity.getHash() == null || ledgerEntity.getHash().isBlank()) {
            // The signature covers the hash, so an entry without a hash cannot be signed.
            throw new IllegalArgumentException("A ledger entry must have a hash before signing.");
        }

        final SigningService.LedgerSignature signed;
        try {
            signed = signingService.signLedgerEntry(ledgerEntity.getHash());
        } catch (Exception e) {
            // Never persist a ledger entry without a signature.
            throw new IllegalStateException("Unable to sign ledger entry; it was not saved.", e);
        }
        // A returned signature with a missing or blank key ID is refused as well, because
        // validation cannot verify a signature without its key ID.
        if (signed == null || signed.signature() == null || signed.signature().isBlank()
                || signed.keyId() == null || signed.keyId().isBlank()) {
            throw new IllegalStateException("Ledger signing returned no signature or key ID; entry was not saved.");
        }
        ledgerEntity.setSignature(signed.signature());
        ledgerEntity.setSigningKeyId(signed.keyId());

        // Checked after signing but before beginWriting, so a missing owner or a blank document ID
        // never moves the chain into the writing state.
        requireChainId(ledgerEntity.getUserId(), ledgerEntity.getDocumentId());
        if (!beginWriting(ledgerEntity.getUserId(), ledgerEntity.getDocumentId())) {
            throw new IllegalStateException("Ledger chain is not open for writing.");
        }
        LedgerEntity latest;
        try {
            latest = getLatestTransaction(
                    ledgerEntity.getUserId(),
                    ledgerEntity.getDocumentId());
        } catch (RuntimeException e) {
            // beginWriting has already succeeded here, so the write must be marked failed before
            // rethrowing; otherwise the chain would stay in the writing state.
            markWriteFailed(ledgerEntity.getUserId(), ledgerEntity.getDocumentId());
            throw e;
        }
        // An empty chain expects GENESIS as the previous hash. Otherwise the entry must name the
        // latest entry's hash: with entries at positions 0 to 2, it must carry the hash of
        // position 2.
        final String expectedPrevious = (latest == null) ? GENESIS : latest.getHash();
        if (!Objects.equals(expectedPrevious, ledgerEntity.getPreviousHash())) {
            // Nothing was written, so the write is closed normally rather than marked failed, with
            // the latest entry's timestamp as the last progress time; the exception's second
            // argument is true when the chain had no entries.
            endWriting(
                    ledgerEntity.getUserId(),
                    ledgerEntity.getDocumentId(),
                    latest == null ? null : latest.getTimestamp());
            throw new StaleLedgerEntryException(
                    ledgerEntity.getDocumentId(),
                    latest == null);
        }

        try {
            // Positions count up from 0: the first entry gets 0, and an entry following position 2
            // gets 3.
            ledgerEntity.setChainPosition(latest == null ? 0L : latest.getChainPosition() + 1);
            insertEntry(ledgerEntity);
            endWriting(
                    ledgerEntity.getUserId(),
                    ledgerEntity.getDocumentId(),
                    ledgerEntity.getTimestamp());
        } catch (RuntimeException e) {
            // Failure from the insert or from endWriting leaves the chain marked failed, so
            // deleteByDocumentId will refuse it until it is recovered.
            markWriteFailed(ledgerEntity.getUserId(), ledgerEntity.getDocumentId());
            throw e;
        }

    }

    /**
     * A blank user ID passes this check; only a null user ID, or a null or blank document ID, is
     * rejected.
     */
    private static void requireChainId(final String userId, final String documentId) {
        if (userId == null || documentId == null || documentId.isBlank()) {
            throw new IllegalArgumentException("A ledger chain requires an owner and document ID.");
        }
    }

    @Override
    public void completeChain(final String userId, final String documentId) {
        requireChainId(userId, documentId);
        // The completion time is the current server time.
        if (!complete(userId, documentId, new Date())) {
            throw new IllegalStateException("Ledger chain could not be completed.");
        }
    }

    @Override
    public boolean isChainValid(final String userId, final String documentId) {

        return validateChain(userId, documentId).valid();

    }

    @Override
    public LedgerDataService.ChainValidation validateChain(final String userId, final String documentId) {

        // A chain whose entries cannot be read cannot be verified, so it is
        // reported as unverifiable rather than as valid or invalid.
        final List<LedgerEntity> chain;
        try {
            chain = getChain(userId, documentId);
        } catch (UnreadableLedgerEntryException e) {
            LOGGER.warn("The ledger chain for document {} could not be validated.", documentId, e);
            return LedgerDataService.ChainValidation.unverifiable();
        }

        try {
            return checkChain(chain, documentId);
        } catch (final NoSuchAlgorithmException e) {
            LOGGER.warn("The ledger chain for document {} could not be validated.", documentId, e);
            return LedgerDataService.ChainValidation.unverifiable();
        }

    }

    /**
     * Assumes getChain returns entries in chain order with the genesis entry first. The hash check
     * stops at the first broken entry, while the signature pass always covers every entry. For
     * example, three entries where the second has no signature give signedEntries 2,
     * unsignedEntries 1 and signaturesValid false, whatever the hash result.
     */
    private LedgerDataService.ChainValidation checkChain(final List<LedgerEntity> chain, final String documentId) throws NoSuchAlgorithmException {

        if (chain.isEmpty()) {
            // An empty chain is reported as failing both checks, with zero signed and zero
            // unsigned entries.
            return new LedgerDataService.ChainValidation(false, false, 0, 0);
        }

        // The chain must start from a genesis entry whose hash verifies.
        final LedgerEntity genesis = chain.get(0);
        final boolean genesisValid = GENESIS.equals(genesis.getPreviousHash())
                && Objects.equals(genesis.getHash(), genesis.calculateHash());
        if (!genesisValid) {
            LOGGER.warn("The genesis entry for document {} is missing or does not verify.", documentId);
        }

        boolean hashChainValid = genesisValid;
        // The loop condition skips every link check when the genesis entry failed, leaving
        // hashChainValid false.
        for (int i = 1; hashChainValid && i < chain.size(); i++) {

            LedgerEntity currentRedaction = chain.get(i);
            LedgerEntity previousRedaction = chain.get(i-1);

            final String newHash = currentRedaction.calculateHash();
            if (!Objects.equals(currentRedaction.getHash(), newHash)) {
                LOGGER.warn("Ledger entry {} (document {}, position {}) does not match its recomputed hash.",
                        currentRedaction.getId(), documentId, i);
                hashChainValid = false;
                break;
            }

            // Check that this entry's previous hash is equal to the previous entry's hash.
            if (!Objects.equals(currentRedaction.getPreviousHash(), previousRedaction.getHash())) {
                LOGGER.warn("Ledger entry {} (document {}, position {}) does not link to the previous entry.",
                        currentRedaction.getId(), documentId, i);
                hashChainValid = false;
                break;
            }

        }

        boolean signaturesValid = true;
        int signedEntries = 0;
        int unsignedEntries = 0;

        for (LedgerEntity entry : chain) {

            // A missing or blank signature is counted as unsigned and fails the signature result
            // without a verification call.
            if (entry.getSignature() == null || entry.getSignature().isBlank()) {
                unsignedEntries++;
                signaturesValid = false;
                continue;
            }

            signedEntries++;
            // An entry with a signature but no key ID is counted as signed yet invalid. The
            // signature is checked against the stored hash, and the hash pass above checks that
            // the stored hash matches its content.
            boolean valid = entry.getSigningKeyId() != null && !entry.getSigningKeyId().isBlank()
                    && signingService.verifyLedgerEntry(entry.getHash(), entry.getSignature(), entry.getSigningKeyId());

            if (!valid) {
                LOGGER.warn("Ledger entry signature does not verify for document {}.", documentId);
                signaturesValid = false;
            }

        }

        return new LedgerDataService.ChainValidation(hashChainValid, signaturesValid, signedEntries, unsignedEntries);

    }

    @Override
    public Listings.Page<LedgerEntity> listChains(final String requestId, final String userId, final String q,
                                                  final Listings.Sort sort, final int offset, final int limit,
                                                  final String source) {

        // A blank search string is treated the same as no search string.
        final boolean searching = (q != null && !q.isBlank());
        final Listings.Page<LedgerEntity> page = findChainHeads(
                userId, searching ? q : null, sort, offset, limit);

        // Head entries that cannot be read are logged with their cause, keyed by
        // the entry ID.
        for (final LedgerEntity head : page.items()) {
            if (head.isUnreadable()) {
                LOGGER.warn("The head entry {} of the ledger chain for document {} could not be read.",
                        head.getId(), head.getDocumentId(), head.getUnreadableCause());
            }
        }

        // Listings with a null user ID are returned without an audit record.
        if (userId != null) {
            // The actual search term is never written to the audit log; only its
            // SHA-256 hash is, which identifies the query without disclosing it.
            auditEventPublisher.auditEvent(requestId, AuditLogEvent.REDACTION_LEDGER_QUERY,
                    userId, null, source,
                    searching ? "searchTermHash: " + DigestUtils.sha256Hex(q) : null);
        }

        return page;

    }

    /**
     * Formats the references of the holds blocking a deletion as a plain,
     * comma-separated list for an error message.
     */
    private static String references(final List<LegalHoldEntity> holds) {
        // Joins the references with ", ", so ["A", "B"] becomes "A, B", and an empty list becomes
        // "unknown".
        return holds.stream()
                .map(LegalHoldEntity::getReference)
                .reduce((left, right) -> left + ", " + right)
                .orElse("unknown");
    }

    /**
     * Renders the references of the holds blocking a deletion for the audit log,
     * quoting each user-controlled reference.
     */
    private static String auditedReferences(final List<LegalHoldEntity> holds) {
        return AuditDetails.quoteAll(
                holds.stream().map(LegalHoldEntity::getReference).toList());
    }

    @Override
    public ServiceResponse deleteChainsByUserIdAndOlderThan(final String requestId,
                                                            final String userId,
                                                            final int daysToKeep) {

        // A negative retention is rejected with 400 before the guard runs or any hold is checked.
        if (daysToKeep < 0) {
            return new ServiceResponse(
                    "daysToKeep must be zero or greater.", false, 400);
        }

        return evidenceGuard.execute(userId, "purge_by_age", () -> {

            // Check if there are any legal holds for this user
            if (legalHoldDataService.hasAnyHold(userId)) {
                final List<LegalHoldEntity> holds = legalHoldDataService.findAllHoldsForUser(userId);
                final String refs = references(holds);
                auditEventPublisher.auditEvent(requestId, AuditLogEvent.LEGAL_HOLD_BLOCKED_DELETION,
                        userId, null, null, "operation: purge_by_age"
                                + ", daysToKeep: " + daysToKeep
                                + ", blocking holds: " + auditedReferences(holds));
                return new ServiceResponse(
                        "Purge blocked by legal hold(s): " + refs + ". Release all holds before purging.",
                        false, 423);
            }

            // The cutoff is the current time minus daysToKeep days: 0 gives the present moment,
            // and 30 gives the same time of day 30 days earlier.
            final Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -daysToKeep);

            // Only completed chains older than the cutoff are purged.
            long deletedCount = 0;
            long deletedChains = 0;
            // Each document ID returned counts as one deleted chain, and deletedCount adds up the
            // entry counts that deleteEntries reports for those chains.
            for (final String documentId : findCompletedBefore(userId, cal.getTime())) {
                deletedCount += deleteEntries(userId, documentId);
                markPurged(userId, documentId);
                deletedChains++;
            }

            auditEventPublisher.auditEvent(requestId, AuditLogEvent.REDACTION_LEDGER_DELETED,
                    userId, null, null, "deletedCount: " + deletedCount
                            + ", deletedChains: " + deletedChains
                            + ", daysToKeep: " + daysToKeep);

            return new ServiceResponse(
                    "Deleted " + deletedCount + " ledger entries in " + deletedChains
                            + " completed chains older than " + daysToKeep + " days.",
                    true, 200);

        });

    }

    @Override
    public ServiceResponse deleteByDocumentId(final String requestId, final String userId, final String documentId,
                                              final String source) {

        // Holds are checked inside the guard, so the check and the deletion run within the same
        // guarded operation.
        return evidenceGuard.execute(userId, "delete_document_chain", () -> {

            // Check if the document is protected by a legal hold
            if (legalHoldDataService.isProtectedDocument(userId, documentId)) {
                final List<LegalHoldEntity> holds = legalHoldDataService.findBlockingHoldsForDocument(userId, documentId);
                final String refs = references(holds);
                auditEventPublisher.auditEvent(requestId, AuditLogEvent.LEGAL_HOLD_BLOCKED_DELETION,
                        userId, null, null, "operation: delete_document_chain"
                                + ", documentId: " + AuditDetails.quote(documentId)
                                + ", blocking holds: " + auditedReferences(holds));
                return new ServiceResponse(
                        "Deletion blocked by legal hold(s): " + refs + ". Release the hold(s) before deleting this chain.",
                        false, 423);
            }

            // A missing owner or a blank document ID raises an exception instead of returning a
            // response.
            requireChainId(userId, documentId);
            // A null state means there is no chain, which is answered with 404 before any state
            // rule applies.
            final ChainState state = chainState(userId, documentId);
            if (state == null) {
                return new ServiceResponse("Ledger chain not found.", false,
                        404);
            }
            // PURGED is accepted alongside COMPLETE, so a chain already marked purged can be
            // deleted again; OPEN, WRITING and FAILED chains get 409.
            if (state != ChainState.COMPLETE && state != ChainState.PURGED) {
                return new ServiceResponse(
                        "Ledger publication is active or requires recovery. Only completed chains can be deleted.",
                        false, 409);
            }

            // The chain is marked purged before its entries are deleted; if marking fails, the
            // exception is raised before any entry is removed.
            if (!markPurged(userId, documentId)) {
                throw new IllegalStateException("Ledger chain deletion state could not be established.");
            }
            deleteEntries(userId, documentId);

            auditEventPublisher.auditEvent(requestId, AuditLogEvent.REDACTION_LEDGER_DELETED,
                    userId, null, source, "documentId: " + AuditDetails.quote(documentId));

            return ServiceResponse.success();
        });

    }

}
