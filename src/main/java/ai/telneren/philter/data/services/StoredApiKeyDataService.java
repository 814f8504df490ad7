package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.model.ApiKeyScope;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.RequestIdGenerator;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage-agnostic half of {@link ApiKeyDataService}: issuing keys and session keys, checking
 * presented keys and ending sessions, over the store operations each subclass provides.
 *
 * <p>A key is stored by the SHA-256 of its value ({@link EncryptionService#hashSha256}) and a short
 * display prefix; the value itself is never stored, so it is only ever seen when it is issued.</p>
 *
 * <p>A session key lives until {@code expiresAt} at most. Its {@code idleTimeoutSeconds} tells how
 * {@link #touchSessionKey} treats it: a renewable session slides its idle expiry on each use, a
 * session that is not renewable keeps an idle expiry equal to its absolute expiry, and a single-use
 * session (idle timeout 0) is ended by its first use.</p>
 */
public abstract class StoredApiKeyDataService implements ApiKeyDataService {

    /**
     * Logs under the interface's name for every subclass.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyDataService.class);

    /** How long a session key lives at most. */
    private static final int SESSION_LIFETIME_SECONDS = 8 * 60 * 60;

    /** How long a renewable session key may go unused. */
    private static final int SESSION_IDLE_TIMEOUT_SECONDS = 30 * 60;

    /** How long a single-use session key waits for its one use. */
    private static final int SINGLE_USE_LIFETIME_SECONDS = 5 * 60;

    /** The longest display prefix kept of a key. */
    private static final int PREFIX_LENGTH = 8;

    /**
     * One generator is shared by every call.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    protected final AuditEventPublisher auditEventPublisher;
    protected final ApiKeyCache apiKeyCache;

    /**
     * A session key as issued: the stored record plus the key's value, which is not stored and is
     * left out when the record is serialized (for example into the cache).
     */
    public static final class IssuedApiKey extends ApiKeyEntity {

        private final transient String apiKey;

        public IssuedApiKey(final String apiKey) {
            this.apiKey = apiKey;
        }

        /**
         * The key's value, to hand to the client once.
         */
        public String getApiKey() {
            return apiKey;
        }

    }

    protected StoredApiKeyDataService(final AuditEventPublisher auditEventPublisher, final ApiKeyCache apiKeyCache) {
        this.auditEventPublisher = auditEventPublisher;
        this.apiKeyCache = apiKeyCache;
    }

    /**
     * Stores a new key and returns its id.
     */
    protected abstract String insert(final ApiKeyEntity key);

    /**
     * Whether any key, ended or deleted ones included, has this hash.
     */
    protected abstract boolean existsByHash(final String apiKeyHash);

    /**
     * The key with this hash that is not deleted, or null.
     */
    protected abstract ApiKeyEntity findActiveByHash(final String apiKeyHash);

    /**
     * Whether the hash belongs to a session key that has ended.
     */
    protected abstract boolean isEndedSessionByHash(final String apiKeyHash);

    /**
     * Replaces the scopes of a live key of the user; false when no such key exists.
     */
    protected abstract boolean setScopes(final String id, final String userId, final Set<String> scopes);

    /**
     * Ends (soft-deletes) the user's given keys that are still live.
     */
    protected abstract void end(final List<String> ids, final String userId, final Date when);

    /**
     * Records a use of a live session key and sets its idle expiry; false when it has expired or ended.
     */
    protected abstract boolean touch(final String id, final Date now, final Date idleExpiresAt);

    /**
     * The live session keys past either expiry at {@code now}: only the given key, or all when it is null.
     */
    protected abstract List<ApiKeyEntity> findDueSessionKeys(final String sessionKeyId, final Date now);

    /**
     * Ends the session key if it is still due; true for the call that ended it.
     */
    protected abstract boolean endIfDue(final String id, final Date now);

    /**
     * The user's live session keys, leaving out {@code keepKeyId} when given.
     */
    protected abstract List<ApiKeyEntity> findActiveSessionKeys(final String userId, final String keepKeyId);

    @Override
    public ServiceResponse createApiKey(final String email, final String organizationId, final String name) {
        return createApiKey(email, organizationId, name, null, null);
    }

    @Override
    public ServiceResponse createApiKey(final String email, final String organizationId, final String name,
                                        final Set<String> permissions) {
        return createApiKey(email, organizationId, name, permissions, null);
    }

    /**
     * The new key's value is the response's message and its id the response's id. Without
     * permissions the key holds no scope.
     */
    @Override
    public ServiceResponse createApiKey(final String email, final String organizationId, final String name,
                                        final Set<String> permissions, final String createdBy) {

        if (organizationId == null || organizationId.isBlank()) {
            return new ServiceResponse("The owner of the API key is required.", false, 400);
        }

        // The copy keeps the caller's order, drops duplicates and leaves the caller's set
        // untouched; null means no scopes.
        final Set<String> scopes = permissions == null ? new LinkedHashSet<>() : new LinkedHashSet<>(permissions);
        // Only the first unknown scope is reported, and nothing is stored when any scope is
        // unknown.
        final String unknown = unknownScope(scopes);
        if (unknown != null) {
            return new ServiceResponse("Unknown scope: " + unknown, false, 400);
        }

        final String apiKey = newApiKey();
        final ApiKeyEntity key = newKey(new ApiKeyEntity(), organizationId, apiKey, new Date());
        key.setScopes(scopes);

        final String id = insert(key);

        // The name is only audited, never stored on the key.
        audit(AuditLogEvent.API_KEY_CREATED, createdBy, id, null, "name: " + AuditDetails.quote(name)
                + ", scopes: " + String.join(",", scopes));

        return new ServiceResponse(apiKey, true, id, 201);

    }

    /**
     * Stores the key given in {@link #BOOTSTRAP_API_KEY_ENV} as a bootstrap key of
     * {@code organizationId} holding every scope, unless a key with that value was ever stored
     * (an ended or deleted one included, so a revoked bootstrap key is not brought back).
     *
     * @return true when the key was stored; false when the variable is unset or the key exists
     */
    @Override
    public boolean ensureApiKey(final String email, final String organizationId, final String name,
                                final String createdBy) {

        // The variable is read on each call, not cached.
        final String apiKey = System.getenv(BOOTSTRAP_API_KEY_ENV);
        if (apiKey == null || apiKey.isBlank()) {
            return false;
        }

        if (organizationId == null || organizationId.isBlank()) {
            throw new IllegalArgumentException("The bootstrap API key needs an owner.");
        }

        // The trimmed value is what is hashed and stored, so whitespace around the variable does
        // not become part of the key.
        final String value = apiKey.trim();
        // The hash is checked against keys that were ended or deleted too, so each start only
        // stores a value never seen before.
        if (existsByHash(EncryptionService.hashSha256(value))) {
            return false;
        }

        final ApiKeyEntity key = newKey(new ApiKeyEntity(), organizationId, value, new Date());
        key.setBootstrap(true);
        final Set<String> scopes = new LinkedHashSet<>();
        for (final ApiKeyScope scope : ApiKeyScope.values()) {
            scopes.add(scope.value());
        }
        key.setScopes(scopes);

        final String id = insert(key);

        // Only the variable's name is logged, not the key.
        LOGGER.info("Stored the bootstrap API key from {}.", BOOTSTRAP_API_KEY_ENV);
        audit(AuditLogEvent.API_KEY_CREATED, createdBy, id, null, "name: " + AuditDetails.quote(name) + ", bootstrap: true");

        return true;

    }

    @Override
    public boolean isEndedSessionKey(final String session) {
        // A blank or null value is not reported as an ended session.
        if (session == null || session.isBlank()) {
            return false;
        }
        return isEndedSessionByHash(EncryptionService.hashSha256(session));
    }

    /**
     * A session key found past either expiry is ended here and not returned.
     */
    @Override
    public ApiKeyEntity findOneByApiKey(final String apiKey) {

        // A null or blank key is not looked up.
        if (apiKey == null || apiKey.isBlank()) {
            return null;
        }

        final ApiKeyEntity key = findActiveByHash(EncryptionService.hashSha256(apiKey));
        if (key == null) {
            return null;
        }

        if (key.isSession()) {
            final Date now = new Date();
            // Only this key's id is checked. Finding it due ends it here, so a key past either
            // expiry is refused even before a sweep reaches it.
            final List<ApiKeyEntity> due = findDueSessionKeys(key.getId(), now);
            if (!due.isEmpty()) {
                endDue(due, now);
                return null;
            }
        }

        return key;

    }

    @Override
    public List<ApiKeyEntity> findAllBySession(final String organizationId, final int offset, final int limit,
                                               final Boolean includeSessionKeys) {
        return findAllBySession(organizationId, offset, limit, includeSessionKeys, false);
    }

    @Override
    public int count(final String organizationId) {
        return count(organizationId, false);
    }

    @Override
    public ServiceResponse updateScopes(final String organizationId, final String email, final ApiKeyEntity apiKey,
                                        final Set<String> permissions, final String updatedBy) {
        return updateScopes(organizationId, email, apiKey, permissions, updatedBy, null);
    }

    @Override
    public ServiceResponse updateScopes(final String organizationId, final String email, final ApiKeyEntity apiKey,
                                        final Set<String> permissions, final String updatedBy,
                                        final String ipAddress) {

        if (apiKey == null || apiKey.getId() == null) {
            return new ServiceResponse("API key not found.", false, 404);
        }

        if (permissions == null) {
            return new ServiceResponse("The scopes are required.", false, 400);
        }

        final Set<String> scopes = new LinkedHashSet<>(permissions);
        final String unknown = unknownScope(scopes);
        if (unknown != null) {
            return new ServiceResponse("Unknown scope: " + unknown, false, 400);
        }

        // Matched on the owner too, so a key of another user is not found.
        if (!setScopes(apiKey.getId(), organizationId, scopes)) {
            return new ServiceResponse("API key not found.", false, 404);
        }

        // The caller's entity is brought in line with the store, and the cache entry is dropped so
        // the next lookup reloads the new scopes.
        apiKey.setScopes(scopes);
        evict(apiKey);

        audit(AuditLogEvent.API_KEY_UPDATED, updatedBy, apiKey.getId(), ipAddress, "scopes: " + String.join(",", scopes));

        return new ServiceResponse("The API key's scopes were updated.", true, apiKey.getId(), 200);

    }

    @Override
    public ServiceResponse deleteByApiKey(final String organizationId, final String email, final ApiKeyEntity apiKey,
                                          final String deletedBy) {
        return deleteByApiKey(organizationId, email, apiKey, deletedBy, null);
    }

    @Override
    public ServiceResponse deleteByApiKey(final String organizationId, final String email, final ApiKeyEntity apiKey,
                                          final String deletedBy, final String ipAddress) {

        // The owner is compared here as well as in the store; a key of another user gets the same
        // 404 as a missing one.
        if (apiKey == null || apiKey.getId() == null || organizationId == null
                || !organizationId.equals(apiKey.getUserId())) {
            return new ServiceResponse("API key not found.", false, 404);
        }

        end(List.of(apiKey.getId()), organizationId, new Date());
        evict(apiKey);

        audit(AuditLogEvent.API_KEY_DELETED, deletedBy, apiKey.getId(), ipAddress, null);

        return new ServiceResponse("The API key was deleted.", true, apiKey.getId(), 200);

    }

    @Override
    public ApiKeyEntity createSessionKey(final String organizationId, final String email, final Set<String> permissions,
                                         final String createdBy, final String ipAddress) {
        return createSessionKey(organizationId, email, permissions, false, true, createdBy, ipAddress);
    }

    @Override
    public ApiKeyEntity createSessionKey(final String organizationId, final String email, final Set<String> permissions,
                                         final boolean singleUse, final boolean renewable, final String createdBy,
                                         final String ipAddress) {
        return createSessionKey(organizationId, email, permissions, singleUse, renewable, createdBy, ipAddress,
                null, null);
    }

    /**
     * The returned entity is an {@link IssuedApiKey} carrying the key's value. The name is not stored
     * (keys have no name).
     */
    @Override
    public ApiKeyEntity createSessionKey(final String organizationId, final String email, final Set<String> permissions,
                                         final boolean singleUse, final boolean renewable, final String createdBy,
                                         final String ipAddress, final String name, final String userAgent) {

        if (organizationId == null || organizationId.isBlank()) {
            throw new IllegalArgumentException("The owner of the session key is required.");
        }

        final Date now = new Date();
        final int lifetime = singleUse ? SINGLE_USE_LIFETIME_SECONDS : SESSION_LIFETIME_SECONDS;
        // The L makes the product long. The single-use lifetime of 300 s gives 300,000 ms; the
        // 8-hour lifetime of 28,800 s gives 28,800,000 ms.
        final Date expiresAt = new Date(now.getTime() + lifetime * 1000L);

        // Idle timeout 0 marks a single-use session; a session that is not renewable may stay idle
        // for its whole lifetime, so its idle expiry never comes before its absolute expiry.
        final int idleTimeout = singleUse ? 0 : (renewable ? SESSION_IDLE_TIMEOUT_SECONDS : lifetime);

        final String apiKey = newApiKey();
        // The hash and prefix come from the same value the entity carries, so the value handed out
        // matches what is stored.
        final IssuedApiKey key = newKey(new IssuedApiKey(apiKey), organizationId, apiKey, now);
        key.setSession(true);
        key.setExpiresAt(expiresAt);
        key.setIdleTimeoutSeconds(idleTimeout);
        key.setIdleExpiresAt(idleExpiry(now, idleTimeout, expiresAt));
        key.setClientAddress(ipAddress);
        key.setUserAgent(userAgent);
        key.setScopes(permissions == null ? new LinkedHashSet<>() : new LinkedHashSet<>(permissions));

        // The store assigns the id. It is set on the returned entity before auditing so the audit
        // record and the caller both see it.
        key.setId(insert(key));

        audit(AuditLogEvent.SESSION_KEY_CREATED, createdBy, key.getId(), ipAddress,
                "single use: " + singleUse + ", renewable: " + renewable
                        + (userAgent == null ? "" : ", user agent: " + AuditDetails.quote(userAgent)));

        return key;

    }

    /**
     * False when the session has expired or ended, so the request must be refused. A renewable
     * session's idle expiry moves forward; a single-use session is ended by this, its one use.
     */
    @Override
    public boolean touchSessionKey(final ApiKeyEntity apiKeyEntity) {

        if (apiKeyEntity == null || apiKeyEntity.getId() == null) {
            return false;
        }
        // Keys that are not session keys have no expiry to check or extend here.
        if (!apiKeyEntity.isSession()) {
            return true;
        }

        final Date now = new Date();
        final int idleTimeout = apiKeyEntity.getIdleTimeoutSeconds();
        // A single-use session (timeout 0) keeps the idle expiry it was issued with, which equals
        // its absolute expiry. Any other session slides its idle expiry to now plus the timeout,
        // clamped to the absolute expiry.
        final Date idleExpiresAt = idleTimeout <= 0
                ? apiKeyEntity.getIdleExpiresAt()
                : idleExpiry(now, idleTimeout, apiKeyEntity.getExpiresAt());

        // The store applies the use only while the key is live and unexpired. On refusal, whatever
        // is due for this id is ended, and the cache entry is dropped so the stale record is not
        // served again.
        if (!touch(apiKeyEntity.getId(), now, idleExpiresAt)) {
            endDue(findDueSessionKeys(apiKeyEntity.getId(), now), now);
            evict(apiKeyEntity);
            return false;
        }

        apiKeyEntity.setLastUsedAt(now);
        apiKeyEntity.setIdleExpiresAt(idleExpiresAt);

        // The use is recorded before a single-use key is ended, so its one request still succeeds
        // and only later ones are refused.
        if (idleTimeout <= 0) {
            end(List.of(apiKeyEntity.getId()), apiKeyEntity.getUserId(), now);
            evict(apiKeyEntity);
        }

        return true;

    }

    /**
     * Ends the organization's session keys past either expiry; with a null organization, every
     * user's.
     */
    @Override
    public long expireSessionKeys(final String organizationId) {

        final Date now = new Date();
        final List<ApiKeyEntity> due = new ArrayList<>();
        for (final ApiKeyEntity key : findDueSessionKeys(null, now)) {
            // The due keys of every user are fetched and filtered here by owner; a null
            // organization keeps them all.
            if (organizationId == null || organizationId.equals(key.getUserId())) {
                due.add(key);
            }
        }

        return endDue(due, now);

    }

    @Override
    public long revokeSessionKeys(final String organizationId, final String keptSessionKeyValue,
                                  final String updatedBy, final String ipAddress) {

        // Without an organization nothing is revoked.
        if (organizationId == null) {
            return 0;
        }

        // The kept session is given by its value; it is kept only if it is the user's own.
        String keepKeyId = null;
        if (keptSessionKeyValue != null && !keptSessionKeyValue.isBlank()) {
            final ApiKeyEntity kept = findActiveByHash(EncryptionService.hashSha256(keptSessionKeyValue));
            if (kept != null && organizationId.equals(kept.getUserId())) {
                keepKeyId = kept.getId();
            }
        }

        // The kept key is left out by id; when the value did not match a key of this user, every
        // live session is revoked.
        final List<ApiKeyEntity> sessions = findActiveSessionKeys(organizationId, keepKeyId);
        if (sessions.isEmpty()) {
            return 0;
        }

        final List<String> ids = new ArrayList<>();
        for (final ApiKeyEntity session : sessions) {
            ids.add(session.getId());
        }
        // The keys are ended in the store before their cache entries are dropped. The other order
        // would let a lookup in between cache a key that is still live.
        end(ids, organizationId, new Date());
        for (final ApiKeyEntity session : sessions) {
            evict(session);
        }

        // The associated object is the organization, since many keys may be ended at once; only
        // their count is audited.
        audit(AuditLogEvent.SESSION_KEYS_REVOKED, updatedBy, organizationId, ipAddress, "sessions: " + ids.size());

        return ids.size();

    }

    @Override
    public long revokeSessionKeys(final String organizationId, final String email, final String keptSessionKeyValue,
                                  final String updatedBy, final String ipAddress) {
        return revokeSessionKeys(organizationId, keptSessionKeyValue, updatedBy, ipAddress);
    }

    /**
     * Ends each key that is still due and drops it from the cache.
     *
     * @return how many this call ended
     */
    private long endDue(final List<ApiKeyEntity> due, final Date now) {
        long ended = 0;
        for (final ApiKeyEntity key : due) {
            // The entry is evicted even when this call did not end the key, since another call may
            // have ended it first and the cached record is stale either way.
            if (endIfDue(key.getId(), now)) {
                ended++;
            }
            evict(key);
        }
        return ended;
    }

    /**
     * Fills in what every new key stores about its value: owner, hash, prefix and time.
     */
    private static <T extends ApiKeyEntity> T newKey(final T key, final String userId, final String apiKey, final Date now) {
        key.setUserId(userId);
        key.setApiKeyHash(EncryptionService.hashSha256(apiKey));
        key.setApiKeyPrefix(prefix(apiKey));
        key.setTimestamp(now);
        return key;
    }

    /**
     * The idle expiry after a use at {@code now}, never later than the absolute expiry.
     */
    private static Date idleExpiry(final Date now, final int idleTimeoutSeconds, final Date expiresAt) {
        final Date idle = new Date(now.getTime() + idleTimeoutSeconds * 1000L);
        // Worked example: a use at 10:00 with a 1800-second idle timeout gives 10:30; if the
        // absolute expiry is 10:20, the result is 10:20. A timeout of 0 or less returns the
        // absolute expiry when there is one. With a null absolute expiry, now plus the timeout is
        // returned unclamped.
        return expiresAt != null && (idleTimeoutSeconds <= 0 || idle.after(expiresAt)) ? expiresAt : idle;
    }

    /**
     * 32 random bytes, URL-safe Base64 without padding (43 characters).
     */
    private static String newApiKey() {
        final byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        // 32 bytes are 256 bits; without padding they encode to 43 characters from A-Z, a-z, 0-9,
        // '-' and '_'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * At most eight characters, and never more than a quarter of the key, so a short key given by
     * hand is not mostly shown.
     */
    private static String prefix(final String apiKey) {
        // A generated 43-character key gives min(8, 43 / 4 = 10) = 8 characters; a 20-character
        // key given by hand gives 5.
        return apiKey.substring(0, Math.min(PREFIX_LENGTH, apiKey.length() / 4));
    }

    private static String unknownScope(final Set<String> scopes) {
        for (final String scope : scopes) {
            if (ApiKeyScope.fromValue(scope) == null) {
                return scope;
            }
        }
        return null;
    }

    private void evict(final ApiKeyEntity key) {
        // Without a cache, or for an entity with no hash, there is nothing to evict.
        if (apiKeyCache != null && key.getApiKeyHash() != null) {
            apiKeyCache.evict(key.getApiKeyHash());
        }
    }

    private void audit(final AuditLogEvent event, final String actor, final String associatedObject,
                       final String ipAddress, final String details) {
        auditEventPublisher.auditEvent(RequestIdGenerator.generate(), event, actor, associatedObject, ipAddress, details);
    }

}
