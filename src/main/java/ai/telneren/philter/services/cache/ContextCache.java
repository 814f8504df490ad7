package ai.telneren.philter.services.cache;

/**
 * Caches a context's replacements: one hash per user and context, whose fields are token hashes.
 */
public class ContextCache extends Cache {

    private static final String PREFIX = "context:";

    public ContextCache(final String host, final int port, final String password, final boolean ssl) {
        super(host, port, password, ssl);
    }

    /**
     * Drops every cached replacement of the context.
     */
    public void deleteContext(final String userId, final String contextName) {
        // Deleting the hash key drops every token field of the context at once.
        backend.del(key(userId, contextName));
    }

    /**
     * Drops the cached replacement of one token.
     */
    public void evictTokenHash(final String userId, final String contextName, final String tokenHash) {
        backend.hdel(key(userId, contextName), tokenHash);
    }

    // User ids are hex, so the first ':' after the prefix always ends the user id.
    private static String key(final String userId, final String contextName) {
        return PREFIX + userId + ":" + contextName;
    }

}
