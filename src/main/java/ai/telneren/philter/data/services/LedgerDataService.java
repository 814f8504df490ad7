package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.model.ServiceResponse;

import java.util.List;

/**
 * Manage the ledger.
 *
 */
public interface LedgerDataService {

    /** Sequence placeholder for a transaction that is the first in its chain (no predecessor). */
    public static final String GENESIS = "[genesis]";

    /** Explanation attached to a chain that could not be authenticated end to end. */
    public static final String CHAIN_UNVERIFIABLE = "The chain could not be validated, "
            + "so it is not reported as valid. An entry could not be read or checked.";

    /**
     * Initialize the ledger.
     *
     * @param userId            The owner of the chain.
     * @param documentId        The document the chain is for.
     * @param inputDocumentHash The hash of the input document.
     * @param filename          The name of the source file.
     * @param policyName        The name of the policy.
     * @param policyVersion     The version of the policy.
     * @param policyContentHash The hash of the policy content.
     * @throws Exception Throws an exception if there is an error.
     */
    public void initializeLedger(final String userId, final String documentId, final String inputDocumentHash, final String filename, final String policyName, final int policyVersion, final String policyContentHash) throws Exception;

    /**
     * Initialize a ledger chain with an effective hash.
     *
     * @param userId            the owner of the chain
     * @param documentId        the document the chain is for
     * @param inputDocumentHash the hash of the input document
     * @param filename          the source file name
     * @param policyName        the policy name
     * @param policyVersion     the policy version
     * @param policyContentHash the hash of the policy content
     * @param effectiveHash     the effective hash stored in the genesis entry
     * @throws Exception if an error occurs
     */
    public void initializeLedger(final String userId, final String documentId, final String inputDocumentHash, final String filename, final String policyName, final int policyVersion, final String policyContentHash, final String effectiveHash) throws Exception;

    /**
     * Add a transaction to the ledger.
     *
     * @param ledger The ledger entity.
     */
    void addTransaction(final LedgerEntity ledger);

    /**
     * Mark a chain as receiving no further transactions.
     *
     * @param userId     The owner of the chain.
     * @param documentId The document whose chain is completed.
     */
    public void completeChain(final String userId, final String documentId);

    /**
     * Return whether a chain is authenticated end to end.
     *
     * @param userId The owner of the chain.
     * @param documentId The document whose chain is checked.
     * @return True if the chain hashes and signs correctly.
     */
    public boolean isChainValid(final String userId, final String documentId);

    /**
     * Check whether a chain is authenticated end to end, distinguishing the hash chain from the signatures.
     *
     * <p>
     * A chain is {@linkplain ChainValidation#valid() valid} only when the hash chain is consistent, no signature
     * is bad, and every entry is signed. A chain that could not be read or checked is reported as
     * {@link ChainValidation#unverifiable()}, which is never valid.
     * </p>
     *
     * @param userId The owner of the chain.
     * @param documentId The document whose chain is checked.
     * @return The validation result.
     */
    public ChainValidation validateChain(final String userId, final String documentId);

    /**
     * Result of a chain validation, distinguishing the hash chain from the signatures.
     *
     */
    public record ChainValidation(boolean hashChainValid, boolean signaturesValid, int signedEntries, int unsignedEntries, String error) {

        /**
         * A validation built with this constructor carries no error, so valid() depends on the
         * flags and unsignedEntries alone.
         */
        public ChainValidation(final boolean hashChainValid, final boolean signaturesValid, final int signedEntries, final int unsignedEntries) {
            this(hashChainValid, signaturesValid, signedEntries, unsignedEntries, null);
        }

        /** A chain that could not be authenticated. */
        public static ChainValidation unverifiable() {
            // Every flag false and the error set, so valid() is false regardless of the other
            // fields.
            return new ChainValidation(false, false, 0, 0, CHAIN_UNVERIFIABLE);
        }

        /**
         * True when there is no error, the hash chain is consistent, no signature is bad, and every entry was
         * signed.
         */
        public boolean valid() {
            // An entry without a signature fails validation even when every present signature
            // checks out: one unsigned entry makes the chain invalid.
            return error == null && hashChainValid && signaturesValid && unsignedEntries == 0;
        }
    }

    /**
     * Check if a chain exists in the ledger.
     *
     * @param userId     The owner of the chain.
     * @param documentId The document whose chain is looked up.
     * @return A flag to determine if the chain exists in the ledger or not.
     */
    public boolean chainExists(final String userId, final String documentId);

    /**
     * List a page of a user's chains.
     *
     * @param requestId   The request ID, for the audit log.
     * @param userId      The owner of the chains.
     * @param q           Text to search for in document IDs and file names.
     * @param sort        The sort field and direction.
     * @param offset      The starting row.
     * @param limit       The maximum number of chains to return.
     * @param source      Where the request came from, for the audit log.
     * @return A page with the chains and the total matching count.
     */
    public Listings.Page<LedgerEntity> listChains(final String requestId, final String userId, final String q, final Listings.Sort sort, final int offset, final int limit, final String source);

    /**
     * Delete a user's ledger chains older than a number of days.
     *
     * @param requestId The request ID, for the audit log.
     * @param userId    The owner whose chains are deleted.
     * @param days      Chains older than this many days are deleted.
     * @return The service response.
     */
    public ServiceResponse deleteChainsByUserIdAndOlderThan(final String requestId, final String userId, final int days);

    /**
     * Fetch all transaction entities for the given chain ID.
     *
     * @param userId The owner of the chain.
     * @param documentId The document whose chain is fetched.
     * @return The transaction entities in the chain.
     */
    public List<LedgerEntity> getChain(final String userId, final String documentId);

    /**
     * Get the latest ledger transaction for a given chain.
     *
     * @param userId The owner of the chain.
     * @param documentId The document whose chain is read.
     * @return The latest ledger transaction in the chain.
     */
    public LedgerEntity getLatestTransaction(final String userId, final String documentId);

    /**
     * Delete the ledger chain for a given document.
     *
     * @param requestId  The request ID, for the audit log.
     * @param userId     The owner of the chain.
     * @param documentId The document ID.
     * @param source     Where the request came from, for the audit log.
     * @return The service response.
     */
    public ServiceResponse deleteByDocumentId(final String requestId, final String userId, final String documentId, final String source);

}
