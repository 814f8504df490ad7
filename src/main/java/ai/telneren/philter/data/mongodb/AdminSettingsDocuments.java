package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.AdminSettingsEntity;

import org.bson.Document;

/**
 * The document shape of the admin settings.
 */
public final class AdminSettingsDocuments {

    private AdminSettingsDocuments() {
    }

    /**
     * The settings document is upserted with only the fields ever written, so a missing field reads
     * as its SQLite column default: false, an empty allowlist and URL, and "philter" for the Phield
     * source id and organization. The Phield API key is sealed and is not read here.
     */
    public static AdminSettingsEntity fromDocument(final Document document) {
        final AdminSettingsEntity settings = new AdminSettingsEntity();

        // A field that is present but null also gives the default. A field stored with another
        // type makes the cast fail instead of falling back.
        settings.setDiffuseCountsEnabled(document.getBoolean("diffuse_counts_enabled", false));
        settings.setSigningEnabled(document.getBoolean("signing_enabled", false));
        settings.setWebhookAllowlist(text(document, "webhook_allowlist", ""));
        settings.setPhieldEnabled(document.getBoolean("phield_enabled", false));
        settings.setPhieldUrl(text(document, "phield_url", ""));
        settings.setPhieldSourceId(text(document, "phield_source_id", "philter"));
        settings.setPhieldOrganization(text(document, "phield_organization", "philter"));
        settings.setMfaAvailable(document.getBoolean("mfa_available", false));
        settings.setMfaRequired(document.getBoolean("mfa_required", false));

        return settings;
    }

    /**
     * A missing or null field gives the default.
     */
    private static String text(final Document document, final String field, final String defaultValue) {
        // getString returns null for a missing field, which this method turns into the default; an
        // empty string is kept as it is.
        final String value = document.getString(field);
        return value == null ? defaultValue : value;
    }

}
