package ai.telneren.philter.services.cache;

/**
 * Caches what a redaction reads for a user: resolved policies and redact lists.
 */
public class RedactionCache extends Cache {

    /**
     * Keys are a prefix and then the user id, so each user's policy and redact-list entries sit
     * under separate keys.
     */
    private static final String POLICY_PREFIX = "policy:";

    private static final String REDACT_LISTS_PREFIX = "redactlists:";

    public RedactionCache(final String host, final int port, final String password, final boolean ssl) {
        super(host, port, password, ssl);
    }

    /**
     * Drops the user's cached copy of the policy.
     */
    public void evictPolicy(final String userId, final String policyName) {
        // User ids are hex, so the first ':' after the prefix always ends the user id.
        backend.del(POLICY_PREFIX + userId + ":" + policyName);
    }

    /**
     * Drops the user's cached redact lists.
     */
    public void evictRedactLists(final String userId) {
        // One key holds all of a user's redact lists, so this drops them together.
        backend.del(REDACT_LISTS_PREFIX + userId);
    }

}
