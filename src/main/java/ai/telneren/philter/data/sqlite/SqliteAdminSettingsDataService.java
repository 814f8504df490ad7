/*
 * Keeps the administrator settings in one SQLite row with id 1. Reads map that row onto an
 * AdminSettingsEntity plus a sealed API key, and writes update only the settings the caller
 * passes. The parent class is handed the encryption and audit services. Here each Setting's name
 * is used as a column, and a sealed secret takes two columns: the ciphertext and one with a "_key"
 * suffix.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.AdminSettingsEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredAdminSettingsDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLite settings with encrypted secret fields.
 *
 * <p>The settings live in a single row with id 1.
 */
public class SqliteAdminSettingsDataService extends StoredAdminSettingsDataService {

    private final SqliteDatabase database;

    public SqliteAdminSettingsDataService(final SqliteDatabase database, final EncryptionService encryptionService,
                                          final AuditEventPublisher auditEventPublisher) {
        super(encryptionService, auditEventPublisher);
        this.database = database;
    }

    @Override
    protected StoredAdminSettingsDataService.StoredSettings read() {
        // Sql.first yields null when no row with id 1 exists yet, as on a database that was never
        // written to.
        return database.read(connection -> Sql.first(connection, "SELECT * FROM admin_settings WHERE id = 1", row -> {
            final AdminSettingsEntity settings = new AdminSettingsEntity();
            settings.setDiffuseCountsEnabled(row.bool("diffuse_counts_enabled"));
            settings.setSigningEnabled(row.bool("signing_enabled"));
            settings.setWebhookAllowlist(row.string("webhook_allowlist"));
            settings.setPhieldEnabled(row.bool("phield_enabled"));
            settings.setPhieldUrl(row.string("phield_url"));
            settings.setPhieldSourceId(row.string("phield_source_id"));
            settings.setPhieldOrganization(row.string("phield_organization"));
            settings.setMfaAvailable(row.bool("mfa_available"));
            settings.setMfaRequired(row.bool("mfa_required"));

            final String apiKey = row.string("phield_api_key");
            // A null ciphertext means no key is stored, so no sealed value is built and the
            // companion key column is ignored.
            final SecretFields.Sealed sealedApiKey = apiKey == null
                    ? null : new SecretFields.Sealed(apiKey, row.string("phield_api_key_key"));
            return new StoredAdminSettingsDataService.StoredSettings(settings, sealedApiKey);
        }));
    }

    @Override
    protected void write(final Map<StoredAdminSettingsDataService.Setting, Object> values) {
        // The clauses and parameters fill in the same order, so each "?" lines up with its value.
        // For example, a sealed phield_api_key adds "phield_api_key = ?" and "phield_api_key_key =
        // ?", followed by its ciphertext and key.
        final List<String> sets = new ArrayList<>();
        final List<Object> params = new ArrayList<>();
        values.forEach((setting, value) -> {
            if (value instanceof SecretFields.Sealed sealed) {
                sets.add(setting.getName() + " = ?");
                sets.add(setting.getName() + "_key = ?");
                params.add(sealed.ciphertext());
                params.add(sealed.key());
            } else {
                sets.add(setting.getName() + " = ?");
                params.add(value);
            }
        });

        database.write(connection -> {
            // Make sure the row exists before updating it.
            Sql.update(connection, "INSERT INTO admin_settings (id) VALUES (1) ON CONFLICT (id) DO NOTHING");
            // Without the preceding insert, this update would change zero rows on a fresh database
            // and the settings would be lost.
            return Sql.update(connection, "UPDATE admin_settings SET " + String.join(", ", sets) + " WHERE id = 1",
                    params.toArray());
        });
    }

    @Override
    protected boolean isActiveAdministrator(final String userId) {
        return SqliteUsers.isActiveAdministrator(database, userId);
    }

}
