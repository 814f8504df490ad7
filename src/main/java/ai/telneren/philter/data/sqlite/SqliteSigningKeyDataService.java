/*
 * Stores signing keys in signing_keys and the active-key pointer in signing_key_state, filling in
 * the storage hooks StoredSigningKeyDataService calls. Private keys are sealed with the
 * EncryptionService before insert and opened on read, with ciphertext and wrapping key in separate
 * columns. The pointer is one row named 'active': publishFirstActiveKey creates it once and
 * publishActiveKey moves it afterwards.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.SigningKeyEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredSigningKeyDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.Date;

/**
 * SQLite-backed storage of signing keys with envelope encryption: the private key is sealed
 * like other secrets, and the active signing key is tracked separately.
 */
public class SqliteSigningKeyDataService extends StoredSigningKeyDataService {

    /**
     * Owner passed to SecretFields.sealBytes for every private key sealed here; findKey opens with
     * the stored wrapping key alone.
     */
    private static final String SYSTEM_OWNER = "system";

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqliteSigningKeyDataService(final SqliteDatabase database,
                                       final EncryptionService encryptionService,
                                       final AuditEventPublisher auditEventPublisher) {
        // The key path comes from the PHILTER_SIGNING_KEY_PATH environment variable and is null
        // when that variable is unset.
        this(database, encryptionService, auditEventPublisher, System.getenv("PHILTER_SIGNING_KEY_PATH"));
    }

    SqliteSigningKeyDataService(final SqliteDatabase database,
                                final EncryptionService encryptionService,
                                final AuditEventPublisher auditEventPublisher,
                                final String keyPath) {
        super(auditEventPublisher, keyPath);

        this.database = database;
        this.encryptionService = encryptionService;

        // Called last, after database and encryptionService are assigned, so any override below
        // reached from start finds them set.
        start();

    }

    @Override
    protected void insertKey(final SigningKeyEntity key) {

        // The returned ciphertext and wrapping key must be stored together, because findKey needs
        // both to open the private key.
        final SecretFields.SealedBytes sealed = SecretFields.sealBytes(encryptionService, key.getPrivateKeyEncoded(), SYSTEM_OWNER);

        database.write(connection -> Sql.update(connection, "INSERT INTO signing_keys (key_id, private_key, private_key_encrypted_key, public_key, created_at) VALUES (?, ?, ?, ?, ?)",
                key.getKeyId(), sealed.ciphertext(), sealed.key(), key.getPublicKeyEncoded(), key.getCreatedAt()));

    }

    /**
     * If key_id already exists, including a full key written by insertKey, the row is left as is,
     * so retaining the same id twice is a no-op; findKey on a row written here fails its
     * wrapping-key check, while findPublicKey still returns it.
     */
    @Override
    protected void retainPublicKey(final String keyId, final byte[] publicKeyEncoded) {

        // A retained key is public-only: no private key and no encryption key. It does not become
        // the active signing key (publishActiveKey updates the pointer, never this row).
        database.write(connection -> Sql.update(connection, "INSERT INTO signing_keys (key_id, public_key, created_at) VALUES (?, ?, ?) ON CONFLICT (key_id) DO NOTHING",
                keyId, publicKeyEncoded, new Date()));

    }

    @Override
    protected SigningKeyEntity findKey(final String keyId) {

        return database.read(connection -> Sql.first(connection, "SELECT * FROM signing_keys WHERE key_id = ?", row -> {

            final SigningKeyEntity key = new SigningKeyEntity();
            key.setKeyId(row.string("key_id"));

            final String encryptedKey = row.string("private_key_encrypted_key");
            if (encryptedKey == null || encryptedKey.isBlank()) {
                // A missing wrapper is treated as corruption; there is no unencrypted fallback.
                throw new IllegalStateException("Signing private key is missing its encryption key.");
            }

            // Opens the ciphertext with the wrapping key sealed alongside it in insertKey.
            key.setPrivateKeyEncoded(SecretFields.openBytes(encryptionService, row.bytes("private_key"), encryptedKey));
            key.setPublicKeyEncoded(row.bytes("public_key"));
            key.setCreatedAt(row.date("created_at"));
            return key;

        }, keyId));

    }

    @Override
    protected byte[] findPublicKey(final String keyId) {
        return database.read(connection -> Sql.first(connection, "SELECT public_key FROM signing_keys WHERE key_id = ?", row -> row.bytes("public_key"), keyId));
    }

    @Override
    protected String findActiveKeyId() {
        return database.read(connection -> Sql.first(connection, "SELECT key_id FROM signing_key_state WHERE name = 'active'", row -> row.string("key_id")));
    }

    @Override
    protected boolean publishFirstActiveKey(final String keyId) {
        // True only when this call added the 'active' row; if one already exists the conflict
        // clause inserts nothing, the count is 0 and the existing pointer stays.
        return database.write(connection -> Sql.update(connection, "INSERT INTO signing_key_state (name, key_id) VALUES ('active', ?) ON CONFLICT (name) DO NOTHING",
                keyId)) == 1;
    }

    @Override
    protected boolean publishActiveKey(final String keyId) {
        // With no 'active' row yet the update touches nothing and returns false, so
        // publishFirstActiveKey must have created the row first.
        return database.write(connection -> Sql.update(connection, "UPDATE signing_key_state SET key_id = ? WHERE name = 'active'", keyId)) == 1;
    }

    @Override
    protected boolean isActiveAdministrator(final String userId) {
        return SqliteUsers.isActiveAdministrator(database, userId);
    }

}
