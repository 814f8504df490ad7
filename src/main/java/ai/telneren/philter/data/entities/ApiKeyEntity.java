/*
 * Describes one issued key as a mutable record. It holds the owner, the hash and prefix that stand
 * in for the secret, lifetime dates, and flags such as session, bootstrap, password-change-only
 * and MFA-enrollment-only. It also holds the client address and user agent it came from, and its
 * scopes. There is no behaviour beyond getters and setters, so expiry, idle timeout and soft
 * deletion are only stored values: nothing here compares them with the clock or acts on them.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An API key or session key. Only the key's hash and prefix are stored, never the key itself.
 */
public class ApiKeyEntity {

    private String id;
    private String userId;
    /**
     * Matching a presented key means hashing it first, because only this hash, never the key
     * itself, is kept.
     */
    private String apiKeyHash;
    private String apiKeyPrefix;
    /**
     * Soft deletion uses two separate values. The setters for deleted and deletedAt are
     * independent, so nothing keeps them in step.
     */
    private boolean deleted;
    private Date deletedAt;
    private Date timestamp;
    private boolean bootstrap;
    private boolean session;
    /**
     * These three lifetime values are stored as given. None of the setters updates another, so
     * changing idleTimeoutSeconds or lastUsedAt leaves idleExpiresAt as it was.
     */
    private Date expiresAt;
    /**
     * This is a primitive int, so a timeout that was never set reads as 0 rather than null.
     */
    private int idleTimeoutSeconds;
    private Date idleExpiresAt;
    private Date lastUsedAt;
    /**
     * These two flags are independent. Nothing here prevents both from being true at once.
     */
    private boolean passwordChangeOnly;
    private boolean mfaEnrollmentOnly;
    private String clientAddress;
    private String userAgent;
    /**
     * A LinkedHashSet keeps scopes in insertion order and drops duplicates. It starts empty, so a
     * new entity has no scopes rather than a null set.
     */
    private Set<String> scopes = new LinkedHashSet<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getApiKeyHash() {
        return apiKeyHash;
    }

    public void setApiKeyHash(final String apiKeyHash) {
        this.apiKeyHash = apiKeyHash;
    }

    public String getApiKeyPrefix() {
        return apiKeyPrefix;
    }

    public void setApiKeyPrefix(final String apiKeyPrefix) {
        this.apiKeyPrefix = apiKeyPrefix;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(final Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

    public void setBootstrap(final boolean bootstrap) {
        this.bootstrap = bootstrap;
    }

    public boolean isSession() {
        return session;
    }

    public void setSession(final boolean session) {
        this.session = session;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(final Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    public int getIdleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }

    public void setIdleTimeoutSeconds(final int idleTimeoutSeconds) {
        this.idleTimeoutSeconds = idleTimeoutSeconds;
    }

    public Date getIdleExpiresAt() {
        return idleExpiresAt;
    }

    public void setIdleExpiresAt(final Date idleExpiresAt) {
        this.idleExpiresAt = idleExpiresAt;
    }

    public Date getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(final Date lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public boolean isPasswordChangeOnly() {
        return passwordChangeOnly;
    }

    public void setPasswordChangeOnly(final boolean passwordChangeOnly) {
        this.passwordChangeOnly = passwordChangeOnly;
    }

    public boolean isMfaEnrollmentOnly() {
        return mfaEnrollmentOnly;
    }

    public void setMfaEnrollmentOnly(final boolean mfaEnrollmentOnly) {
        this.mfaEnrollmentOnly = mfaEnrollmentOnly;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(final String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Returns the live set, not a copy, so adding to or removing from it changes this entity's
     * scopes directly.
     */
    public Set<String> getScopes() {
        return scopes;
    }

    /**
     * Replaces the set outright. The given set is kept as passed, not copied, and null is
     * accepted, which would make later getScopes calls return null.
     */
    public void setScopes(final Set<String> scopes) {
        this.scopes = scopes;
    }

}
