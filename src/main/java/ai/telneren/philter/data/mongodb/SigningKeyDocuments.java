package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.SigningKeyEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import org.bson.Document;
import org.bson.types.Binary;

/**
 * Translates signing key records to and from their MongoDB representation.
 */
public final class SigningKeyDocuments {

    /**
     * Signing keys are sealed under this fixed owner and not under a user id.
     */
    private static final String SYSTEM_OWNER = "system";

    private SigningKeyDocuments() {
    }

    /**
     * Builds an entity from a stored document, unsealing the private key.
     *
     * @param doc               the stored document
     * @param encryptionService opens the sealed private key
     */
    public static SigningKeyEntity fromDocument(final Document doc, final EncryptionService encryptionService) {
        final SigningKeyEntity e = new SigningKeyEntity();
        e.setId(MongoIds.hex(doc.getObjectId("_id")));
        e.setKeyId(doc.getString("key_id"));

        // This assumes private_key is stored as binary; a missing field fails here before the
        // wrapped key is checked.
        final byte[] storedPrivate = doc.get("private_key", Binary.class).getData();

        // Without a wrapped key there is nothing to open the stored bytes with, so
        // this fails rather than treating the ciphertext as the key.
        final String wrappedKey = doc.getString("private_key_encrypted_key");
        if (wrappedKey == null || wrappedKey.isBlank()) {
            throw new IllegalStateException("Signing private key is missing its encryption key.");
        }

        e.setPrivateKeyEncoded(SecretFields.openBytes(encryptionService, storedPrivate, wrappedKey));

        // The public key is stored unsealed and read back directly.
        e.setPublicKeyEncoded(doc.get("public_key", Binary.class).getData());
        e.setCreatedAt(doc.getDate("created_at"));
        return e;
    }

    /**
     * Serializes an entity, sealing the private key under the system owner before
     * it is written.
     *
     * @param e                 the entity to store
     * @param encryptionService seals the private key
     */
    public static Document toDocument(final SigningKeyEntity e, final EncryptionService encryptionService) {
        final Document doc = new Document();
        if (e.getId() != null) {
            doc.put("_id", MongoIds.objectId(e.getId()));
        }
        doc.put("key_id", e.getKeyId());
        final SecretFields.SealedBytes sealed = SecretFields.sealBytes(
                encryptionService, e.getPrivateKeyEncoded(), SYSTEM_OWNER);
        doc.put("private_key", new Binary(sealed.ciphertext()));
        doc.put("private_key_encrypted_key", sealed.key());
        // Only the private key is sealed; the public key bytes are written as they are.
        doc.put("public_key", e.getPublicKeyEncoded());
        doc.put("created_at", e.getCreatedAt());
        return doc;
    }

    /**
     * Builds the public portion of a key, without the private key. The private key
     * is never decoded, so this read needs no encryption service.
     *
     * @param doc the stored document
     */
    public static SigningKeyEntity publicPartFromDocument(final Document doc) {
        // The result has no private key set, so callers must not use it for signing.
        final SigningKeyEntity e = new SigningKeyEntity();
        e.setId(MongoIds.hex(doc.getObjectId("_id")));
        e.setKeyId(doc.getString("key_id"));
        e.setPublicKeyEncoded(doc.get("public_key", Binary.class).getData());
        e.setCreatedAt(doc.getDate("created_at"));
        return e;
    }

}
