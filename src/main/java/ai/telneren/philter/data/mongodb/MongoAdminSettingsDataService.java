/*
 * Keeps the admin settings in one MongoDB document of the admin_settings collection in the philter
 * database, and fills in the read and write steps that StoredAdminSettingsDataService relies on.
 * read gives null until that document exists. Otherwise it maps the document and pairs the stored
 * API key ciphertext with its key field. write turns a map of settings into a single $set and
 * upserts the one document, splitting each sealed secret into two fields. Administrator checks go
 * to AdministratorAuthorization through the same client.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredAdminSettingsDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;

import java.util.Map;

import org.bson.Document;

/**
 * The MongoDB-backed admin settings: a single settings document in the {@code admin_settings} collection, with
 * sealed secrets stored as a ciphertext field and a matching {@code _key} field.
 */
public class MongoAdminSettingsDataService extends StoredAdminSettingsDataService {

    private final MongoClient mongoClient;
    private final MongoCollection<Document> collection;

    public MongoAdminSettingsDataService(final MongoClient mongoClient, final EncryptionService encryptionService,
                                          final AuditEventPublisher auditEventPublisher) {

        super(encryptionService, auditEventPublisher);
        this.mongoClient = mongoClient;
        this.collection = mongoClient.getDatabase("philter").getCollection("admin_settings");

    }

    @Override
    protected StoredSettings read() {

        // No filter is given, so the first document found is used; write upserts against an empty
        // filter, which keeps the collection at one settings document.
        final var document = collection.find().first();
        if (document == null) {
            return null;
        }

        // A sealed secret is only built when the ciphertext field is present; its key is read from
        // the matching _key field.
        final var apiKey = document.getString("phield_api_key");
        return new StoredSettings(AdminSettingsDocuments.fromDocument(document),
                apiKey == null ? null : new SecretFields.Sealed(apiKey, document.getString("phield_api_key_key")));

    }

    @Override
    protected void write(final Map<Setting, Object> values) {

        final var set = new Document();
        values.forEach((setting, value) -> {
            if (value instanceof SecretFields.Sealed sealed) {
                // A sealed value becomes two fields: a setting named phield_api_key is written as
                // phield_api_key and phield_api_key_key, the pair that read expects.
                set.append(setting.getName(), sealed.ciphertext()).append(setting.getName() + "_key", sealed.key());
            } else {
                // Other values are stored as given; a null value is written as a null field, not
                // removed.
                set.append(setting.getName(), value);
            }
        });

        // A single constant settings document, created on first update.
        collection.updateOne(new Document(), new Document("$set", set), new UpdateOptions().upsert(true));

    }

    @Override
    protected boolean isActiveAdministrator(final String userId) {
        return AdministratorAuthorization.isActiveAdministrator(mongoClient, userId);
    }

}
