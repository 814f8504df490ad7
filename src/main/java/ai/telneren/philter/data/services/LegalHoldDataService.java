/*
 * Declares the legal-hold operations: creating and releasing holds named by a reference within one
 * user's documents, looking them up and listing them, and checking whether a document or a user is
 * under any hold.
 */
package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.LegalHoldEntity;
import ai.telneren.philter.model.ServiceResponse;

import java.util.List;

/**
 * Manage legal holds on user documents.
 *
 */
public interface LegalHoldDataService {

    public static final String REASON_HOLD_EXISTS = "hold_exists";

    /**
     * EvidenceGuard puts this reason on the 409 response it returns when another evidence or hold
     * operation already holds the guard for the owner.
     */
    public static final String REASON_OPERATION_IN_PROGRESS = "operation_in_progress";

    public ServiceResponse create(final String requestId, final String reference, final String scopeType, final String scopeValue, final String reason, final String userId, final String setByUserId);

    public ServiceResponse release(final String requestId, final String reference, final String userId,
                                   final String releasedByUserId, final boolean releasedByAdministrator);

    public LegalHoldEntity findByReference(final String reference, final String userId);

    /**
     * Returns one page of holds and the total count of all matches, in the shared Listings shapes.
     */
    public Listings.Page<LegalHoldEntity> list(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit);

    public boolean isProtectedDocument(final String userId, final String documentId);

    public boolean hasAnyHold(final String userId);

    public List<LegalHoldEntity> findBlockingHoldsForDocument(final String userId, final String documentId);

    public List<LegalHoldEntity> findAllHoldsForUser(final String userId);

}
