package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.AdminSettingsEntity;

import java.util.List;

/**
 * The instance-wide settings an administrator manages.
 */
public interface AdminSettingsDataService {

    /**
     * A partial update of the settings. A null component means the request did not carry that
     * setting, so it is left as stored.
     *
     * @param diffuseCountsEnabled whether PII counts are recorded
     * @param signingEnabled whether ledger entries are signed
     * @param webhookAllowlist the hosts, addresses and ranges webhooks may reach
     * @param phieldEnabled whether counts are published to Phield
     * @param phieldUrl the Phield endpoint
     * @param phieldSourceId the source id reported to Phield
     * @param phieldOrganization the organization reported to Phield
     * @param phieldApiKey the Phield API key, in plain text
     * @param mfaAvailable whether users may enroll in MFA
     * @param mfaRequired whether users must enroll in MFA
     */
    public record Update(Boolean diffuseCountsEnabled, Boolean signingEnabled, String webhookAllowlist,
                         Boolean phieldEnabled, String phieldUrl, String phieldSourceId,
                         String phieldOrganization, String phieldApiKey, Boolean mfaAvailable,
                         Boolean mfaRequired) {
    }

    /**
     * The instance's settings.
     *
     * @return the settings, or {@code null} when none are stored
     */
    public AdminSettingsEntity findAdminSettings();

    /**
     * Writes the settings the update carries, under a new request id.
     *
     * @param update the settings to change
     * @param actingUserId the administrator making the change
     * @param actingApiKeyId the API key the change was made with
     * @return warnings about the settings in effect after the update
     */
    public List<String> update(final Update update, final String actingUserId, final String actingApiKeyId);

    /**
     * Writes the settings the update carries.
     *
     * @param requestId the request the change belongs to
     * @param update the settings to change
     * @param actingUserId the administrator making the change
     * @param actingApiKeyId the API key the change was made with
     * @return warnings about the settings in effect after the update
     */
    public List<String> update(final String requestId, final Update update, final String actingUserId, final String actingApiKeyId);

}
