/*
 * Persists signing keys for the base class, which reaches storage only through the protected hooks
 * overridden here. Full keys are written to signing_keys through SigningKeyDocuments with the
 * encryption service, and public-only records are upserted without disturbing an existing entry.
 * Reads look a key up by key_id. The active key id lives in the single signing_key_state document
 * whose _id is active; an insert-only upsert creates it once, and a plain update moves it after
 * that. Both collections read from the primary and write with majority concern, and the
 * constructor calls start() once the collections and the unique key_id index exist.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.SigningKeyEntity;
import ai.telneren.philter.data.services.StoredSigningKeyDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.Date;

import org.bson.Document;

/**
 * A MongoDB signing-key store. Keys live in {@code signing_keys}, encrypted through the
 * {@link EncryptionService}. The active key is a single pointer in {@code signing_key_state}: one
 * document gets a key on first start and {@code updateOne} repoints it on rotation.
 */
public class MongoSigningKeyDataService extends StoredSigningKeyDataService {

    private final MongoClient mongoClient;

    private final EncryptionService encryptionService;

    private final MongoCollection<Document> keys;

    private final MongoCollection<Document> keyState;

    public MongoSigningKeyDataService(final MongoClient mongoClient,
                                      final EncryptionService encryptionService,
                                      final AuditEventPublisher auditEventPublisher) {
        // Takes the key path from the PHILTER_SIGNING_KEY_PATH environment variable; when the
        // variable is unset, the base class receives null.
        this(mongoClient, encryptionService, auditEventPublisher,
                System.getenv("PHILTER_SIGNING_KEY_PATH"));
    }

    /**
     * Package-private, so a key path can be passed in directly instead of being read from the
     * environment.
     */
    MongoSigningKeyDataService(final MongoClient mongoClient,
                               final EncryptionService encryptionService,
                               final AuditEventPublisher auditEventPublisher,
                               final String keyPath) {

        super(auditEventPublisher, keyPath);

        this.mongoClient = mongoClient;
        this.encryptionService = encryptionService;

        this.keys = mongoClient.getDatabase("philter").getCollection("signing_keys")
                .withReadPreference(ReadPreference.primary())
                .withWriteConcern(WriteConcern.MAJORITY);
        this.keyState = mongoClient.getDatabase("philter").getCollection("signing_key_state")
                .withReadPreference(ReadPreference.primary())
                .withWriteConcern(WriteConcern.MAJORITY);
        // The unique index makes a second insertKey for the same key_id fail with a duplicate-key
        // error, and it lets concurrent retainPublicKey upserts settle on one document.
        this.keys.createIndex(Indexes.ascending("key_id"), new IndexOptions().unique(true));

        // Called last, so the fields, both collections and the index are all in place before the
        // base class starts.
        start();

    }

    @Override
    protected void insertKey(final SigningKeyEntity key) {
        keys.insertOne(SigningKeyDocuments.toDocument(key, encryptionService));
    }

    @Override
    protected void retainPublicKey(final String keyId, final byte[] publicKeyEncoded) {

        // $setOnInsert writes only when no document has this key_id; for a key already stored,
        // whether full or public-only, this update changes nothing.
        keys.updateOne(
                Filters.eq("key_id", keyId),
                new Document("$setOnInsert", new Document("key_id", keyId)
                        .append("public_key", publicKeyEncoded)
                        .append("created_at", new Date())),
                new UpdateOptions().upsert(true));

    }

    @Override
    protected SigningKeyEntity findKey(final String keyId) {

        final Document document = keys.find(Filters.eq("key_id", keyId)).first();

        return document == null ? null : SigningKeyDocuments.fromDocument(document, encryptionService);

    }

    @Override
    protected byte[] findPublicKey(final String keyId) {

        final Document document = keys.find(Filters.eq("key_id", keyId)).first();

        return document == null ? null : SigningKeyDocuments.publicPartFromDocument(document).getPublicKeyEncoded();

    }

    @Override
    protected String findActiveKeyId() {

        final Document pointer = keyState.find(Filters.eq("_id", "active")).first();

        return pointer == null ? null : pointer.getString("key_id");

    }

    /**
     * Returns true only when this call inserted the pointer; if one already exists, its key_id
     * stays as it was and the result is false.
     */
    @Override
    protected boolean publishFirstActiveKey(final String keyId) {
        // $setOnInsert creates the pointer only when absent, so two replicas settle on one key.
        return keyState.updateOne(
                Filters.eq("_id", "active"),
                new Document("$setOnInsert", new Document("key_id", keyId)),
                new UpdateOptions().upsert(true))
                .getUpsertedId() != null;
    }

    /**
     * There is no upsert here, so with no pointer yet the match count is 0 and this returns false;
     * publishing the key that is already active still matches once and returns true.
     */
    @Override
    protected boolean publishActiveKey(final String keyId) {
        // A filtered single-document update is atomic: it can never strand the pointer.
        return keyState.updateOne(
                Filters.eq("_id", "active"),
                Updates.set("key_id", keyId)).getMatchedCount() == 1L;
    }

    @Override
    protected boolean isActiveAdministrator(final String userId) {
        return AdministratorAuthorization.isActiveAdministrator(mongoClient, userId);
    }

}
