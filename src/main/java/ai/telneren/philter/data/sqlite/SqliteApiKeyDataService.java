/*
 * Persists API keys in the api_keys table and maps each row back to an ApiKeyEntity through read.
 * Ending a key does not remove its row: it sets the deleted flag and time and clears the client
 * address and user agent. Live-key lookups therefore filter on deleted = 0, while existsByHash and
 * isEndedSessionByHash also see ended rows. Session keys carry an absolute and an idle expiry,
 * which touch, findDueSessionKeys and endIfDue all check against the same time.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.services.StoredApiKeyDataService;
import ai.telneren.philter.services.cache.ApiKeyCache;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores API keys in the local SQLite database.
 */
public class SqliteApiKeyDataService extends StoredApiKeyDataService {

    /**
     * A live session key is due once either its absolute or its idle expiry is at or before the
     * given time, and both placeholders take that time. touch uses strict > on the same columns,
     * so a key whose expiry equals now is due and can no longer be extended.
     */
    private static final String DUE = "session = 1 AND deleted = 0 AND (expires_at <= ? OR idle_expires_at <= ?)";
    /**
     * Its one placeholder is the end time, so that value must come before any WHERE parameters in
     * the statements that use it.
     */
    private static final String ENDED = "deleted = 1, deleted_at = ?, client_address = NULL, user_agent = NULL";

    private final SqliteDatabase database;

    public SqliteApiKeyDataService(
            final SqliteDatabase database,
            final AuditEventPublisher auditEventPublisher,
            final ApiKeyCache apiKeyCache) {
        super(auditEventPublisher, apiKeyCache);
        this.database = database;
    }

    private static ApiKeyEntity read(final Sql.Row row) throws SQLException {
        ApiKeyEntity key = new ApiKeyEntity();
        key.setId(row.string("id"));
        key.setUserId(row.string("user_id"));
        key.setApiKeyHash(row.string("api_key_hash"));
        key.setApiKeyPrefix(row.string("api_key_prefix"));

        key.setDeleted(row.bool("deleted"));
        key.setDeletedAt(row.date("deleted_at"));
        key.setTimestamp(row.date("timestamp"));

        key.setBootstrap(row.bool("bootstrap"));
        key.setSession(row.bool("session"));
        key.setExpiresAt(row.date("expires_at"));
        key.setIdleTimeoutSeconds(row.intValue("idle_timeout_seconds"));
        key.setIdleExpiresAt(row.date("idle_expires_at"));
        key.setLastUsedAt(row.date("last_used_at"));
        key.setPasswordChangeOnly(row.bool("password_change_only"));
        key.setMfaEnrollmentOnly(row.bool("mfa_enrollment_only"));
        key.setClientAddress(row.string("client_address"));
        key.setUserAgent(row.string("user_agent"));

        // Scopes are stored as one comma-joined string. Null or empty reads back as an empty set,
        // and "read,write" becomes the ordered set {read, write}.
        String scopes = row.string("scopes");
        key.setScopes(scopes == null || scopes.isEmpty()
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(Arrays.asList(scopes.split(","))));

        return key;
    }

    @Override
    protected String insert(final ApiKeyEntity key) {
        String id = RecordIds.newId();
        String scopes = scopes(key.getScopes());

        database.write(c -> Sql.update(c,
                "INSERT INTO api_keys (id, user_id, api_key_hash, api_key_prefix, deleted, deleted_at, timestamp, bootstrap, session, expires_at, idle_timeout_seconds, idle_expires_at, last_used_at, password_change_only, mfa_enrollment_only, client_address, user_agent, scopes)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, key.getUserId(), key.getApiKeyHash(), key.getApiKeyPrefix(), key.isDeleted(), key.getDeletedAt(),
                key.getTimestamp(), key.isBootstrap(), key.isSession(), key.getExpiresAt(), key.getIdleTimeoutSeconds(),
                key.getIdleExpiresAt(), key.getLastUsedAt(), key.isPasswordChangeOnly(), key.isMfaEnrollmentOnly(),
                key.getClientAddress(), key.getUserAgent(), scopes));

        return id;
    }

    /**
     * A null set is written as an empty string, which read turns back into an empty set.
     */
    private static String scopes(final Set<String> scopes) {
        return scopes == null ? "" : String.join(",", scopes);
    }

    @Override
    protected boolean existsByHash(final String apiKeyHash) {
        // Ended keys are counted too, so a hash used by any key, live or ended, is reported as
        // existing.
        return database.read(c -> Sql.count(c, "SELECT COUNT(*) AS n FROM api_keys WHERE api_key_hash = ?", apiKeyHash) > 0);
    }

    @Override
    protected ApiKeyEntity findActiveByHash(final String apiKeyHash) {
        return database.read(c -> Sql.first(c, "SELECT * FROM api_keys WHERE api_key_hash = ? AND deleted = 0",
                SqliteApiKeyDataService::read, apiKeyHash));
    }

    @Override
    protected boolean isEndedSessionByHash(final String apiKeyHash) {
        // This is true only for a session key that has been ended, not for an unknown hash or a
        // live key.
        return database.read(c -> Sql.count(c, "SELECT COUNT(*) AS n FROM api_keys WHERE api_key_hash = ? AND session = 1 AND deleted = 1", apiKeyHash) > 0);
    }

    @Override
    public ApiKeyEntity findOneById(final String id) {
        // A null id returns null without a query; otherwise only a live key is found.
        if (id == null) {
            return null;
        }
        return database.read(c -> Sql.first(c, "SELECT * FROM api_keys WHERE id = ? AND deleted = 0",
                SqliteApiKeyDataService::read, id));
    }

    private static String active(final Boolean session) {
        // A null session keeps both kinds of key, true keeps only session keys and false only
        // non-session keys. The one placeholder is the user id.
        return "deleted = 0 AND user_id = ?"
                + (session == null ? "" : (session ? " AND session = 1" : " AND session = 0"));
    }

    @Override
    public List<ApiKeyEntity> findAllBySession(final String userId, final int offset, final int limit,
                                               final Boolean session, final boolean descending) {
        // Rows sort by timestamp and then seq in the same direction, so keys with equal timestamps
        // keep a fixed order across pages. The parameters go user id, then limit, then offset.
        String dir = descending ? " DESC" : " ASC";
        return database.read(c -> Sql.query(c,
                "SELECT * FROM api_keys WHERE " + active(session) + " ORDER BY timestamp" + dir + ", seq" + dir + " LIMIT ? OFFSET ?",
                SqliteApiKeyDataService::read, userId, limit, offset));
    }

    @Override
    public int countBySession(final String userId, final Boolean session) {
        // This uses the same filter as findAllBySession, so the count matches the rows that
        // listing pages through.
        return (int) (long) database.read(c -> Sql.count(c,
                "SELECT COUNT(*) AS n FROM api_keys WHERE " + active(session), userId));
    }

    @Override
    public int count(final String userId, final boolean includeDeleted) {
        java.util.List<String> where = new java.util.ArrayList<>();
        java.util.List<Object> params = new java.util.ArrayList<>();
        // With includeDeleted set and a null userId, no condition is added and every row is
        // counted.
        if (!includeDeleted) {
            where.add("deleted = 0");
        }
        if (userId != null) {
            where.add("user_id = ?");
            params.add(userId);
        }
        return (int) (long) database.read(c -> Sql.count(c,
                "SELECT COUNT(*) AS n FROM api_keys" + Sql.where(where.toArray(new String[0])), params.toArray()));
    }

    @Override
    protected boolean setScopes(final String id, final String userId, final Set<String> scopes) {
        // Only a live key owned by the given user changes, so the result is false for an unknown
        // id, another user's key or an ended key.
        return database.write(c -> Sql.update(c,
                "UPDATE api_keys SET scopes = ? WHERE id = ? AND user_id = ? AND deleted = 0",
                scopes(scopes), id, userId)) == 1;
    }

    @Override
    protected void end(final List<String> ids, final String userId, final Date when) {
        // All ids are ended inside one write call. A key owned by another user is left unchanged,
        // and the lambda returns null because there is no result to pass back.
        database.write(c -> {
            for (String id : ids) {
                // Keys that are already ended are left untouched.
                Sql.update(c, "UPDATE api_keys SET " + ENDED + " WHERE id = ? AND user_id = ? AND deleted = 0",
                        when, id, userId);
            }
            return null;
        });
    }

    @Override
    protected boolean touch(final String id, final Date now, final Date idleExpiresAt) {
        // Example: with now at 10:00, expires_at at 11:00 and idle_expires_at at 10:15, the row
        // matches and gets the new idle expiry. If idle_expires_at were 09:59, no row would match
        // and the result would be false.
        return database.write(c -> Sql.update(c,
                "UPDATE api_keys SET last_used_at = ?, idle_expires_at = ?"
                        + " WHERE id = ? AND session = 1 AND deleted = 0 AND expires_at > ? AND idle_expires_at > ?",
                now, idleExpiresAt, id, now, now)) == 1;
    }

    @Override
    protected List<ApiKeyEntity> findDueSessionKeys(final String sessionKeyId, final Date now) {
        // With no key id every due key is returned; with one, that key is returned only if it is
        // due. DUE's two placeholders take now after the id.
        return database.read(c -> sessionKeyId == null
                ? Sql.query(c, "SELECT * FROM api_keys WHERE " + DUE, SqliteApiKeyDataService::read, now, now)
                : Sql.query(c, "SELECT * FROM api_keys WHERE id = ? AND " + DUE,
                SqliteApiKeyDataService::read, sessionKeyId, now, now));
    }

    @Override
    protected boolean endIfDue(final String id, final Date now) {
        // The UPDATE checks the due condition again, so a key touched after findDueSessionKeys saw
        // it is not ended, and true means this call ended it. The parameters are the end time, the
        // id, then now twice.
        return database.write(c -> Sql.update(c, "UPDATE api_keys SET " + ENDED + " WHERE id = ? AND " + DUE,
                now, id, now, now)) == 1;
    }

    @Override
    protected List<ApiKeyEntity> findActiveSessionKeys(final String userId, final String keepKeyId) {
        // When keepKeyId is given, that key is left out of the result.
        return database.read(c -> keepKeyId == null
                ? Sql.query(c, "SELECT * FROM api_keys WHERE user_id = ? AND session = 1 AND deleted = 0",
                SqliteApiKeyDataService::read, userId)
                : Sql.query(c, "SELECT * FROM api_keys WHERE user_id = ? AND session = 1 AND deleted = 0 AND id <> ?",
                SqliteApiKeyDataService::read, userId, keepKeyId));
    }

}
