/*
 * Converts API key records between ApiKeyEntity and the BSON Document stored in MongoDB. Ids are
 * ObjectIds in the document and hex strings in the entity. Reading fills every field, defaulting
 * absent flags to false and the idle timeout to 0. Writing always stores the common fields but
 * stores the session-only fields only for session keys, so reading a non-session document gives
 * null dates and strings and false flags for them.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.ApiKeyEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.bson.Document;

/**
 * The document shape of an API key.
 */
public final class ApiKeyDocuments {

    private ApiKeyDocuments() {
    }

    public static ApiKeyEntity fromDocument(final Document document) {
        final ApiKeyEntity apiKeyEntity = new ApiKeyEntity();

        apiKeyEntity.setId(MongoIds.hex(document.getObjectId("_id")));
        apiKeyEntity.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        apiKeyEntity.setApiKeyHash(document.getString("api_key_hash"));
        apiKeyEntity.setApiKeyPrefix(document.getString("api_key_prefix"));
        apiKeyEntity.setDeleted(document.getBoolean("deleted", false));
        apiKeyEntity.setDeletedAt(document.getDate("deleted_at"));
        apiKeyEntity.setTimestamp(document.getDate("timestamp"));
        apiKeyEntity.setBootstrap(document.getBoolean("bootstrap", false));
        apiKeyEntity.setSession(document.getBoolean("session", false));
        apiKeyEntity.setExpiresAt(document.getDate("expires_at"));
        apiKeyEntity.setIdleTimeoutSeconds(document.getInteger("idle_timeout_seconds", 0));
        apiKeyEntity.setIdleExpiresAt(document.getDate("idle_expires_at"));
        apiKeyEntity.setLastUsedAt(document.getDate("last_used_at"));
        apiKeyEntity.setPasswordChangeOnly(document.getBoolean("password_change_only", false));
        apiKeyEntity.setMfaEnrollmentOnly(document.getBoolean("mfa_enrollment_only", false));
        apiKeyEntity.setClientAddress(document.getString("client_address"));
        apiKeyEntity.setUserAgent(document.getString("user_agent"));

        final List<String> scopes = document.getList("scopes", String.class);
        // A missing scopes array becomes an empty set rather than null; LinkedHashSet keeps the
        // stored order and drops duplicates.
        apiKeyEntity.setScopes(scopes == null ? new LinkedHashSet<>() : new LinkedHashSet<>(scopes));

        return apiKeyEntity;
    }

    public static Document toDocument(final ApiKeyEntity entity) {
        final Document document = new Document();
        // Without an id, _id is left out of the document rather than stored as null.
        if (entity.getId() != null) {
            document.put("_id", MongoIds.objectId(entity.getId()));
        }
        document.put("user_id", MongoIds.objectId(entity.getUserId()));
        document.put("api_key_hash", entity.getApiKeyHash());
        document.put("api_key_prefix", entity.getApiKeyPrefix());
        document.put("deleted", entity.isDeleted());
        document.put("deleted_at", entity.getDeletedAt());
        document.put("timestamp", entity.getTimestamp());
        document.put("bootstrap", entity.isBootstrap());
        document.put("session", entity.isSession());
        // Only session keys store expiry, idle tracking, the restricted-use flags and client
        // details. For example, a non-session entity with expiresAt set still writes no
        // expires_at, so that value reads back as null.
        if (entity.isSession()) {
            document.put("expires_at", entity.getExpiresAt());
            document.put("idle_timeout_seconds", entity.getIdleTimeoutSeconds());
            document.put("idle_expires_at", entity.getIdleExpiresAt());
            document.put("last_used_at", entity.getLastUsedAt());
            document.put("password_change_only", entity.isPasswordChangeOnly());
            document.put("mfa_enrollment_only", entity.isMfaEnrollmentOnly());
            // Client address and user agent are omitted when null rather than stored as null
            // fields.
            if (entity.getClientAddress() != null) {
                document.put("client_address", entity.getClientAddress());
            }
            if (entity.getUserAgent() != null) {
                document.put("user_agent", entity.getUserAgent());
            }
        }
        // Copied into a list because a BSON array holds an ordered list, not a set.
        document.put("scopes", new ArrayList<>(entity.getScopes()));
        return document;
    }

}
