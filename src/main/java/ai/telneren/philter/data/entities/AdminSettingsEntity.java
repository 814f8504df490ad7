/*
 * Holds the instance-wide settings: on/off switches for diffuse counts, signing, the Phield link
 * and multi-factor sign-in, plus the Phield connection strings and a webhook allowlist. It has no
 * logic beyond plain getters and setters. A freshly built instance has every switch false and
 * every string null until something fills it in.
 */
package ai.telneren.philter.data.entities;

/**
 * The instance-wide administrator settings. The Phield API key is held here in plain text once opened; it is stored sealed.
 */
public class AdminSettingsEntity {

    private boolean diffuseCountsEnabled;
    private boolean signingEnabled;
    /**
     * Held as a single string rather than a list. Nothing in this class splits, trims or checks
     * its entries.
     */
    private String webhookAllowlist;
    private boolean phieldEnabled;
    private String phieldUrl;
    private String phieldSourceId;
    private String phieldOrganization;
    /**
     * The getter and setter pass the value through unchanged. No method here seals or opens it.
     */
    private String phieldApiKey;
    /**
     * These two flags are independent. Nothing in this class stops mfaRequired from being true
     * while mfaAvailable is false, or the reverse.
     */
    private boolean mfaAvailable;
    private boolean mfaRequired;

    public boolean isDiffuseCountsEnabled() {
        return diffuseCountsEnabled;
    }

    public void setDiffuseCountsEnabled(final boolean diffuseCountsEnabled) {
        this.diffuseCountsEnabled = diffuseCountsEnabled;
    }

    public boolean isSigningEnabled() {
        return signingEnabled;
    }

    public void setSigningEnabled(final boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
    }

    public String getWebhookAllowlist() {
        return webhookAllowlist;
    }

    public void setWebhookAllowlist(final String webhookAllowlist) {
        this.webhookAllowlist = webhookAllowlist;
    }

    public boolean isPhieldEnabled() {
        return phieldEnabled;
    }

    public void setPhieldEnabled(final boolean phieldEnabled) {
        this.phieldEnabled = phieldEnabled;
    }

    public String getPhieldUrl() {
        return phieldUrl;
    }

    public void setPhieldUrl(final String phieldUrl) {
        this.phieldUrl = phieldUrl;
    }

    public String getPhieldSourceId() {
        return phieldSourceId;
    }

    public void setPhieldSourceId(final String phieldSourceId) {
        this.phieldSourceId = phieldSourceId;
    }

    public String getPhieldOrganization() {
        return phieldOrganization;
    }

    public void setPhieldOrganization(final String phieldOrganization) {
        this.phieldOrganization = phieldOrganization;
    }

    public String getPhieldApiKey() {
        return phieldApiKey;
    }

    public void setPhieldApiKey(final String phieldApiKey) {
        this.phieldApiKey = phieldApiKey;
    }

    public boolean isMfaAvailable() {
        return mfaAvailable;
    }

    public void setMfaAvailable(final boolean mfaAvailable) {
        this.mfaAvailable = mfaAvailable;
    }

    public boolean isMfaRequired() {
        return mfaRequired;
    }

    public void setMfaRequired(final boolean mfaRequired) {
        this.mfaRequired = mfaRequired;
    }

}
