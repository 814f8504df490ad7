/*
 * Creates and releases legal holds for a user, while a subclass supplies storage through the
 * insert, delete and lookup methods. Both operations run inside the EvidenceGuard under the user's
 * ID and record an audit event when they succeed. Create validates its input before entering the
 * guard, then looks up the reference and inserts the hold, treating a duplicate insert the same as
 * an existing hold. Release requires the original setter or an administrator before deleting. The
 * two boolean checks are derived from the hold lookups, and the ledger service uses them to refuse
 * deletions.
 */
package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.LegalHoldEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.utils.PathSafeNames;

import java.util.Date;

public abstract class StoredLegalHoldDataService implements LegalHoldDataService {

    protected final AuditEventPublisher auditEventPublisher;
    private final EvidenceGuard guard;

    protected StoredLegalHoldDataService(final AuditEventPublisher auditEventPublisher,
                                         final EvidenceGuard guard) {
        this.auditEventPublisher = auditEventPublisher;
        this.guard = guard;
    }

    /**
     * Persists a hold known not to exist. Throws {@link DuplicateRecordException}
     * if a concurrent create committed this reference first; {@link #create} maps
     * that to its ordinary conflict response, so the loser of the race observes
     * the same outcome as one that arrived late.
     */
    protected abstract void insert(LegalHoldEntity hold);

    @Override
    public ServiceResponse create(final String requestId, final String reference, final String scopeType,
                                  final String scopeValue, final String reason, final String userId,
                                  final String setByUserId) {

        // The checks run in order and each failure returns 400 before the guard runs, so invalid
        // input never reaches storage.
        if (reference == null || reference.isBlank()) {
            return new ServiceResponse("Reference is required.", false,
                    400);
        }

        if (!PathSafeNames.isPathSafe(reference)) {
            return new ServiceResponse(
                    "The reference cannot contain /, \\, ;, %, or control characters, and cannot be . or ...",
                    false, 400);
        }

        // Only these two scope types are accepted; a null scope type also fails, because equals is
        // called on the literal.
        if (!"document_chain".equals(scopeType) && !"user".equals(scopeType)) {
            return new ServiceResponse("Invalid scope type. Must be 'document_chain' or 'user'.", false,
                    400);
        }

        if (scopeValue == null || scopeValue.isBlank()) {
            return new ServiceResponse("Scope value is required.", false,
                    400);
        }

        return guard.execute(userId, "create_hold", () -> {

            // One response object serves both duplicate paths, so an existing hold and a lost
            // insert race both return 409 with REASON_HOLD_EXISTS.
            final ServiceResponse exists = new ServiceResponse(
                    "A hold with reference '" + reference + "' already exists.", false,
                    409, REASON_HOLD_EXISTS);

            if (findByReference(reference, userId) != null) {
                return exists;
            }

            final LegalHoldEntity hold = new LegalHoldEntity();
            hold.setUserId(userId);
            hold.setReference(reference);
            hold.setScopeType(scopeType);
            hold.setScopeValue(scopeValue);
            hold.setReason(reason);
            // The hold's set time is the server's current time.
            hold.setSetAt(new Date());
            hold.setSetByUserId(setByUserId);

            // Two requests can race past the check above and reach the insert
            // together. The loser gets the same response the check would have
            // returned had it arrived a moment later.
            try {
                insert(hold);
            } catch (final DuplicateRecordException e) {
                return exists;
            }

            // The reference and scope values are quoted in the audit details.
            auditEventPublisher.auditEvent(requestId, AuditLogEvent.LEGAL_HOLD_SET, userId,
                    null, null, "reference: " + AuditDetails.quote(reference)
                            + ", scopeType: " + AuditDetails.quote(scopeType)
                            + ", scopeValue: " + AuditDetails.quote(scopeValue));

            return new ServiceResponse("Legal hold '" + reference + "' set.", true, 201);

        });

    }

    /**
     * Called only after release has found the hold and checked who may release it.
     */
    protected abstract void delete(String reference, String userId);

    @Override
    public ServiceResponse release(final String requestId, final String reference, final String userId,
                                   final String releasedByUserId, final boolean releasedByAdministrator) {

        return guard.execute(userId, "release_hold", () -> {

            // The lookup uses both the reference and the owning user ID, the same pair that create
            // checks.
            final LegalHoldEntity hold = findByReference(reference, userId);
            if (hold == null) {
                return new ServiceResponse("Hold '" + reference + "' not found.", false,
                        404);
            }

            // A hold may be released by the user who set it or by an administrator.
            // A hold with no recorded setter can only be released by an administrator.
            if (!releasedByAdministrator
                    && (hold.getSetByUserId() == null || !hold.getSetByUserId().equals(releasedByUserId))) {
                return new ServiceResponse(
                        "Only the user who set this hold or an administrator can release it.",
                        false, 403);
            }

            // Storage is changed only after both the 404 and 403 checks have passed.
            delete(reference, userId);

            auditEventPublisher.auditEvent(requestId, AuditLogEvent.LEGAL_HOLD_RELEASED, userId,
                    null, null, "reference: " + AuditDetails.quote(reference)
                            + ", releasedBy: " + releasedByUserId);

            return new ServiceResponse("Legal hold '" + reference + "' released.", true, 200);

        });

    }

    @Override
    public boolean isProtectedDocument(final String userId, final String documentId) {
        // Recomputed from the blocking-hold lookup on every call, so it is true exactly when that
        // lookup returns at least one hold.
        return !findBlockingHoldsForDocument(userId, documentId).isEmpty();
    }

    @Override
    public boolean hasAnyHold(final String userId) {
        // True when the user has at least one hold of any scope, which makes the ledger's
        // age-based purge refuse to run.
        return !findAllHoldsForUser(userId).isEmpty();
    }

}
