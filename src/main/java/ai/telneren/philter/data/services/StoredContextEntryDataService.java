package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.ContextEntryEntity;
import ai.telneren.philter.services.cache.ContextCache;
import ai.telneren.philter.services.encryption.ContextTokenHasher;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ContextEntryDataService} that stores each entry under a
 * {@link #tokenHash(String, String) token hash} rather than the plaintext token.
 *
 * <p>Subclasses implement the {@code protected} low-level hooks here; the {@code public} interface
 * methods live once below.
 */
public abstract class StoredContextEntryDataService implements ContextEntryDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextEntryDataService.class);

    private static final Pattern UUID_REGEX_PATTERN = Pattern.compile("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$");

    private static final Map<String, String> USERNAMES = new ConcurrentHashMap<>();

    /**
     * The cache this backend invalidates so a changed or deleted entry is not served stale from
     * memory. May be {@code null}, in which case invalidation is skipped.
     */
    private final ContextCache contextCache;

    /**
     * How many entries each user may hold per context. See
     * {@code ContextEntryDataService#MAX_CONTEXT_SIZE}.
     */
    private final int capacity;

    protected StoredContextEntryDataService(final ContextCache contextCache) {
        // Uses the interface default MAX_CONTEXT_SIZE as this backend's capacity.
        this(contextCache, MAX_CONTEXT_SIZE);
    }

    protected StoredContextEntryDataService(final ContextCache contextCache, final int capacity) {
        this.contextCache = contextCache;
        this.capacity = capacity;
    }

    protected final int capacity() {
        return capacity;
    }

    /**
     * Returns a copy of this backend that invalidates {@code contextCache}.
     */
    public abstract StoredContextEntryDataService withCache(final ContextCache contextCache);

    /**
     * Inserts {@code entry} only if its token hash is absent under its context, and returns the
     * entry stored under that hash.
     */
    protected abstract ContextEntryEntity insertIfAbsent(final ContextEntryEntity entry);

    protected abstract ContextEntryEntity findByTokenHash(final String userId, final String contextName, final String tokenHash);

    /** Inserts a fully-built entry. */
    protected abstract void insert(final ContextEntryEntity entry);

    /** Sets {@code replacement}, {@code filterType} and {@code replacementUuid} on the matching entry. */
    protected abstract void updateReplacement(final String userId, final String contextName, final String tokenHash,
                                              final String replacement, final String filterType,
                                              final boolean replacementUuid);

    protected abstract ContextEntryEntity deleteById(final String id, final String userId, final String contextName);

    /**
     * The least-read entry in the context, excluding {@code excludingId}, or {@code null} if there is
     * none.
     */
    protected abstract ContextEntryEntity findLeastRead(final String userId, final String contextName, final String excludingId);

    protected abstract void deleteContext(final String userId, final String contextName);

    protected abstract String findUsername(final String userId);

    @Override
    public String tokenHash(final String userId, final String token) {
        // The user id to username lookup is cached for the life of the process and shared by every
        // instance, so a username change is not seen until restart. A missing user throws, and
        // computeIfAbsent then leaves no mapping, so the next call looks the user up again.
        final String username = USERNAMES.computeIfAbsent(userId, id -> {
            String found = findUsername(id);
            if (found == null) {
                throw new IllegalStateException("No user owns the context being read.");
            }
            return found;
        });
        // The hash is keyed by username, not user id, so the same token hashes the same way only
        // for the same username.
        return ContextTokenHasher.hash(username, token);
    }

    @Override
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName, final int limit) {
        return findAllByUserIdAndContext(userId, contextName, 0, limit);
    }

    @Override
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName, final int offset, final int limit) {
        return findAllByUserIdAndContext(userId, contextName, offset, limit, new Listings.Sort("timestamp", true));
    }

    @Override
    public ImportOutcome importEntryByHash(final String userId, final String contextName, final String tokenHash,
                                           final String replacement, final String filterType, final boolean replacementUuid,
                                           final boolean overwrite) {
        // The caller supplies a hash, not a token, so an import never calls tokenHash and never
        // needs the username lookup.
        final ContextEntryEntity existing = findByTokenHash(userId, contextName, tokenHash);

        if (existing != null) {
            if (!overwrite) {
                return ImportOutcome.SKIPPED;
            }
            updateReplacement(userId, contextName, tokenHash, replacement, filterType, replacementUuid);
            // The update runs before the cache eviction, so a read in between cannot put the old
            // replacement back into the cache.
            evict(userId, contextName, tokenHash);
            return ImportOutcome.OVERWRITTEN;
        }

        // Make room so the import does not exceed this user's context capacity.
        evictWhileOver(userId, contextName, capacity - 1, null);

        // Only the least-read entry is removed, and only if the count is over capacity - 1. For
        // capacity 3 and 3 stored entries, one is removed before the insert, which brings the
        // count back to 3.
        insert(entry(userId, contextName, tokenHash, replacement, filterType, replacementUuid));
        return ImportOutcome.INSERTED;
    }

    @Override
    public long deleteByIdAndUserId(final String id, final String userId) {
        return delete(id, userId, null);
    }

    @Override
    public long deleteByIdAndUserIdAndContext(final String id, final String userId, final String contextName) {
        return delete(id, userId, contextName);
    }

    private long delete(final String id, final String userId, final String contextName) {
        final ContextEntryEntity deleted = deleteById(id, userId, contextName);
        if (deleted == null) {
            return 0;
        }
        // The context name comes from the deleted row, because deleteByIdAndUserId passes a null
        // context and evict skips a null context.
        evict(userId, deleted.getContextName(), deleted.getTokenHash());
        return 1;
    }

    @Override
    public boolean containsToken(final String userId, final String contextName, final String token) {
        return findOneEntryByToken(userId, contextName, token) != null;
    }

    @Override
    public String getReplacement(final String userId, final String contextName, final String token) {
        final ContextEntryEntity entry = findOneEntryByToken(userId, contextName, token);
        if (entry == null) {
            return null;
        }
        // Count a hit by the entry's id.
        incrementReads(entry.getId());
        return entry.getReplacement();
    }

    @Override
    public ContextEntryEntity findOneEntryByToken(final String userId, final String contextName, final String token) {
        return findByTokenHash(userId, contextName, tokenHash(userId, token));
    }

    @Override
    public void putReplacement(final String userId, final String contextName, final String token, final String replacement, final String filterType) {
        putReplacementIfAbsent(userId, contextName, token, replacement, filterType);
    }

    @Override
    public ContextEntryEntity putReplacementIfAbsent(final String userId, final String contextName,
                                                     final String token, final String replacement,
                                                     final String filterType) {
        // The entry is marked as a UUID replacement when the whole replacement matches the
        // 8-4-4-4-12 hex pattern. A null replacement throws here.
        final ContextEntryEntity stored = insertIfAbsent(entry(userId, contextName,
                tokenHash(userId, token), replacement, filterType, UUID_REGEX_PATTERN.matcher(replacement).matches()));

        // Enforce capacity only when the stored entry carries this replacement, never evicting that
        // entry itself.
        if (stored != null && replacement.equals(stored.getReplacement())) {
            evictWhileOver(userId, contextName, capacity, stored.getId());
        }

        return stored;
    }

    @Override
    public void deleteByContextName(final String contextName, final String userId) {
        // The stored rows go first, then the cached context, so a read in between cannot bring
        // back rows that are already gone.
        deleteContext(userId, contextName);
        if (contextCache != null) {
            contextCache.deleteContext(userId, contextName);
        }
    }

    private static ContextEntryEntity entry(final String userId, final String contextName,
                                            final String tokenHash, final String replacement,
                                            final String filterType, final boolean replacementUuid) {
        final ContextEntryEntity entry = new ContextEntryEntity();
        entry.setUserId(userId);
        entry.setContextName(contextName);
        entry.setTokenHash(tokenHash);
        entry.setReplacement(replacement);
        entry.setReads(0L);
        entry.setTimestamp(new Date());
        entry.setFilterType(filterType);
        entry.setReplacementUuid(replacementUuid);
        return entry;
    }

    /**
     * Deletes the least-read entry in a context when more than {@code limit} entries are there. If
     * {@code keepId} is set, that entry is never a candidate.
     */
    private void evictWhileOver(final String userId, final String contextName, final int limit, final String keepId) {
        // Each call deletes at most one entry. A context that is over the limit by more than one
        // stays over it after this call.
        if (countByUserIdAndContext(userId, contextName) <= limit) {
            return;
        }

        final ContextEntryEntity victim = findLeastRead(userId, contextName, keepId);

        // Deleting by id can still return null if the victim was removed after findLeastRead, and
        // then nothing is evicted from the cache.
        final ContextEntryEntity deleted = victim == null ? null
                : deleteById(victim.getId(), userId, contextName);

        // Null means nothing was deleted, so there is nothing to evict from the cache.
        if (deleted != null) {
            evict(userId, contextName, victim.getTokenHash());
            // The log reports the configured capacity, which can differ from the limit this call
            // checked: an import checks against capacity - 1.
            LOGGER.info("Evicted context entry {} for user {} (reads={}) to honor MAX_CONTEXT_SIZE={}",
                    victim.getId(), userId, victim.getReads(), capacity);
        }
    }

    /**
     * Drop the cached replacement for this token, if we have a cache to drop it from.
     */
    private void evict(final String userId, final String contextName, final String tokenHash) {
        // Cache eviction is skipped, without any error, when there is no cache or when the context
        // name or token hash is null.
        if (contextCache != null && contextName != null && tokenHash != null) {
            contextCache.evictTokenHash(userId, contextName, tokenHash);
        }
    }

}
