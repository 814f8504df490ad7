package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.ContextEntryEntity;

import java.util.List;
import java.util.Map;

/**
 * The replacements remembered in a user's contexts. Each entry is kept under a hash of its
 * token, never the token itself.
 */
public interface ContextEntryDataService {

    /**
     * How many entries each user may hold per context by default; beyond it the least-read entry
     * gives way. The same 10000 a context's max size defaults to.
     */
    static final int MAX_CONTEXT_SIZE = 10000;

    /**
     * What importing one entry did.
     */
    public enum ImportOutcome {

        /** The entry was new and was stored. */
        INSERTED,

        /** An entry with the same token hash was replaced. */
        OVERWRITTEN,

        /** An entry with the same token hash was kept and the import was skipped. */
        SKIPPED

    }

    /**
     * The hash a token is stored under for the given user.
     */
    public String tokenHash(final String userId, final String token);

    /**
     * Every entry in a user's context, newest first.
     */
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName);

    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName, final int limit);

    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName, final int offset, final int limit);

    /**
     * One page of a user's context in the given order.
     */
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName, final int offset, final int limit, final Listings.Sort sort);

    /**
     * Counts the entries that MAX_CONTEXT_SIZE bounds, 10000 per context by default.
     */
    public int countByUserIdAndContext(final String userId, final String contextName);

    /**
     * Stores an entry given by its token hash, as an export carries it.
     *
     * @param overwrite whether an entry already stored under the hash is replaced or kept
     */
    public ImportOutcome importEntryByHash(final String userId, final String contextName, final String tokenHash,
                                           final String replacement, final String filterType,
                                           final boolean replacementUuid, final boolean overwrite);

    /**
     * @return the number of entries deleted, 0 or 1
     */
    public long deleteByIdAndUserId(final String id, final String userId);

    /**
     * @return the number of entries deleted, 0 or 1
     */
    public long deleteByIdAndUserIdAndContext(final String id, final String userId, final String contextName);

    /**
     * Takes the raw token; importEntryByHash is the only method here that is given a hash.
     */
    public boolean containsToken(final String userId, final String contextName, final String token);

    /**
     * The replacement remembered for a token, counting the read.
     *
     * @return the replacement, or null when the token has none
     */
    public String getReplacement(final String userId, final String contextName, final String token);

    /**
     * Returns the whole entry rather than just the replacement; getReplacement is the form
     * documented to count the read.
     */
    public ContextEntryEntity findOneEntryByToken(final String userId, final String contextName, final String token);

    /**
     * Nothing documents keeping an existing replacement here; putReplacementIfAbsent is the form
     * that keeps a token's first replacement.
     */
    public void putReplacement(final String userId, final String contextName, final String token, final String replacement, final String filterType);

    /**
     * Stores a replacement unless the token already has one.
     *
     * @return the entry stored for the token, whichever replacement it holds
     */
    public ContextEntryEntity putReplacementIfAbsent(final String userId, final String contextName, final String token, final String replacement, final String filterType);

    /**
     * Deletes every entry in a user's context.
     */
    public void deleteByContextName(final String contextName, final String userId);

    /**
     * Reads count toward eviction, because past MAX_CONTEXT_SIZE the least-read entry gives way.
     * The entry is keyed by id alone, with no user or context.
     */
    public void incrementReads(final String id);

    /**
     * Matches on the replacement value rather than on the token.
     */
    public boolean containsReplacement(final String userId, final String contextName, final String replacement);

    /**
     * How many entries of a user's context carry each filter type.
     */
    public Map<String, Long> getFilterTypeCounts(final String contextName, final String userId);

}
