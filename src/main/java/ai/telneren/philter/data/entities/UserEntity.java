/*
 * Holds one user account as a mutable bean: identity, role, credentials, webhook target,
 * multi-factor state and deactivation status. Every accessor reads or writes a single field
 * directly with no validation. Nothing here ties related fields together, such as a lock following
 * failed attempts or a deactivation date following its flag.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A user account. The password is a BCrypt hash; the secrets are stored sealed.
 */
public class UserEntity {

    private String id;
    private Date createdAt;
    private String username;
    private String email;
    private String role;
    private String fpeKey;
    private String webhookUrl;
    private String webhookSecret;
    private String password;
    /**
     * Defaults to false on a new entity, as do mfaEnabled, mfaLocked and deactivated.
     */
    private boolean passwordChangeRequired;
    private boolean mfaEnabled;
    private String mfaSecret;
    private String mfaPendingSecret;
    /**
     * Starts at 0 and changes only through its setter. This class neither counts attempts nor sets
     * mfaLocked from this value.
     */
    private int mfaFailedAttempts;
    private boolean mfaLocked;
    /**
     * Defaults to 0 on a new entity and is changed only by its setter.
     */
    private long mfaLastUsedTimeStep;
    /**
     * The flag and its date are independent fields, so setting one leaves the other unchanged.
     */
    private boolean deactivated;
    private Date deactivatedAt;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Returns the stored Date object itself, which is mutable, so changing it changes the entity.
     * The same applies to deactivatedAt.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getRole() {
        return role;
    }

    public void setRole(final String role) {
        this.role = role;
    }

    public String getFpeKey() {
        return fpeKey;
    }

    public void setFpeKey(final String fpeKey) {
        this.fpeKey = fpeKey;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public void setWebhookUrl(final String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    /**
     * The getter and setter pass the value through unchanged, with no sealing or opening in this
     * class. The same applies to the MFA secrets.
     */
    public String getWebhookSecret() {
        return webhookSecret;
    }

    public void setWebhookSecret(final String webhookSecret) {
        this.webhookSecret = webhookSecret;
    }

    /**
     * The setter stores the given string unchanged, and nothing in this class hashes it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(final boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public boolean isMfaEnabled() {
        return mfaEnabled;
    }

    public void setMfaEnabled(final boolean mfaEnabled) {
        this.mfaEnabled = mfaEnabled;
    }

    public String getMfaSecret() {
        return mfaSecret;
    }

    public void setMfaSecret(final String mfaSecret) {
        this.mfaSecret = mfaSecret;
    }

    public String getMfaPendingSecret() {
        return mfaPendingSecret;
    }

    public void setMfaPendingSecret(final String mfaPendingSecret) {
        this.mfaPendingSecret = mfaPendingSecret;
    }

    public int getMfaFailedAttempts() {
        return mfaFailedAttempts;
    }

    public void setMfaFailedAttempts(final int mfaFailedAttempts) {
        this.mfaFailedAttempts = mfaFailedAttempts;
    }

    public boolean isMfaLocked() {
        return mfaLocked;
    }

    public void setMfaLocked(final boolean mfaLocked) {
        this.mfaLocked = mfaLocked;
    }

    public long getMfaLastUsedTimeStep() {
        return mfaLastUsedTimeStep;
    }

    public void setMfaLastUsedTimeStep(final long mfaLastUsedTimeStep) {
        this.mfaLastUsedTimeStep = mfaLastUsedTimeStep;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(final boolean deactivated) {
        this.deactivated = deactivated;
    }

    public Date getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(final Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

}
