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
     * @param organizationId organization whose key signs the chain
     * @param jobId          The identifier of the item this ledger is for.
     * @param chainId        The identifier of the chain.
     * @param userId         The user.
     * @param contextName    The name of the context.
     * @param keyVersion     The version of the signing key used to create this chain.
     * @param document       The source document.
     * @throws Exception Throws an exception if there is an error.
     */
    public void initializeLedger(final String organizationId, final String jobId, final String chainId, final String userId, final String contextName, final int keyVersion, final String document) throws Exception;

    /**
     * Initialize a ledger chain with a parent chain.
     *
     * @param organizationId organization whose key signs the chain
     * @param jobId          the identifier of the item this ledger is for
     * @param chainId        the identifier of the chain
     * @param userId         the user
     * @param contextName    the context name
     * @param keyVersion     the signing key version
     * @param document       the source document
     * @param parentChainId  the predecessor chain ID
     * @throws Exception if an error occurs
     */
    public void initializeLedger(final String organizationId, final String jobId, final String chainId, final String userId, final String contextName, final int keyVersion, final String document, final String parentChainId) throws Exception;

    /**
     * Add a transaction to the ledger.
     *
     * @param ledger The ledger entity.
     */
    void addTransaction(final LedgerEntity ledger);

    /**
     * Mark a chain as receiving no further transactions.
     *
     * @param userId  The owner of the chain.
     * @param chainId The chain to complete.
     */
    public void completeChain(final String userId, final String chainId);

    /**
     * Return whether a chain is authenticated end to end.
     *
     * @param userId The owner of the chain.
     * @param chainId The identifier of the chain.
     * @return True if the chain hashes and signs correctly.
     */
    public boolean isChainValid(final String userId, final String chainId);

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
     * @param chainId The identifier of the chain.
     * @return The validation result.
     */
    public ChainValidation validateChain(final String userId, final String chainId);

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
     * @param userId  The owner of the chain.
     * @param chainId The chain's ID.
     * @return A flag to determine if the chain exists in the ledger or not.
     */
    public boolean chainExists(final String userId, final String chainId);

    /**
     * List a page of a user's chains.
     *
     * @param userId      The owner of the chains.
     * @param contextName The context to filter by.
     * @param documentId  The source document.
     * @param sort        The sort field and direction.
     * @param offset      The starting row.
     * @param limit       The maximum number of chains to return.
     * @param status      The chain status.
     * @return A page with the chains and the total matching count.
     */
    public Listings.Page<LedgerEntity> listChains(final String userId, final String contextName, final String documentId, final Listings.Sort sort, final int offset, final int limit, final String status);

    /**
     * Delete a user's ledger chains older than a number of days.
     *
     * @param organizationId The organization that owns the chains.
     * @param userId   The owner whose chains are deleted.
     * @param days     Chains older than this many days are deleted.
     * @return The service response.
     */
    public ServiceResponse deleteChainsByUserIdAndOlderThan(final String organizationId, final String userId, final int days);

    /**
     * Fetch all transaction entities for the given chain ID.
     *
     * @param organizationId The organization that owns the chain.
     * @param chainId The chain ID.
     * @return The transaction entities in the chain.
     */
    public List<LedgerEntity> getChain(final String organizationId, final String chainId);

    /**
     * Get the latest ledger transaction for a given chain.
     *
     * @param organizationId The organization that owns the chain.
     * @param chainId The identifier of the chain.
     * @return The latest ledger transaction in the chain.
     */
    public LedgerEntity getLatestTransaction(final String organizationId, final String chainId);

    /**
     * Overwrite the state of every ledger transaction for a given document with the supplied value.
     *
     * @param organizationId The organization whose transactions may be changed.
     * @param userId         The owner whose transactions are changed.
     * @param documentId     The document ID.
     * @param state          The value to write into each transaction's state field.
     * @return The service response.
     */
    public ServiceResponse deleteByDocumentId(final String organizationId, final String userId, final String documentId, final String state);

}
