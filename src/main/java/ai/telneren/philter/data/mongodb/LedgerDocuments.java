/*
 * Converts ledger transactions between LedgerEntity and MongoDB documents. Through SecretFields
 * and the supplied EncryptionService, it seals the token and replacement on write and opens them
 * on read. Each sealed value is stored beside its own encrypted-key field, and reading needs both.
 * fromDocumentOrUnreadable wraps the normal read, so a document that fails to map or open yields a
 * marked, partly filled entity instead of an exception.
 */
package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.LedgerEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.Date;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * The document shape of a ledger transaction, its sealed fields included.
 */
public final class LedgerDocuments {

    private LedgerDocuments() {
    }

    public static LedgerEntity fromDocument(final Document document, final EncryptionService encryptionService) {
        final LedgerEntity ledgerEntity = new LedgerEntity();

        ledgerEntity.setId(MongoIds.hex(document.getObjectId("_id")));
        ledgerEntity.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        ledgerEntity.setDocumentId(document.getString("document_id"));
        // getLong returns null when the field is absent, and throws ClassCastException if it was
        // stored as a 32-bit integer; such a throw is one way into the fallback below.
        ledgerEntity.setStartPosition(document.getLong("start_position"));
        ledgerEntity.setChainPosition(document.getLong("chain_position"));
        ledgerEntity.setDocumentHash(document.getString("document_hash"));
        ledgerEntity.setPreviousHash(document.getString("previous_hash"));
        ledgerEntity.setHash(document.getString("hash"));
        ledgerEntity.setTimestamp(document.getDate("timestamp"));
        ledgerEntity.setFilename(document.getString("filename"));
        ledgerEntity.setType(document.getString("type"));
        ledgerEntity.setPolicyName(document.getString("policy_name"));
        // A missing policy version reads as 0.
        ledgerEntity.setPolicyVersion(document.getInteger("policy_version", 0));
        ledgerEntity.setPolicyContentHash(document.getString("policy_content_hash"));
        ledgerEntity.setEffectiveHash(document.getString("effective_hash"));
        ledgerEntity.setSignature(document.getString("signature"));
        ledgerEntity.setSigningKeyId(document.getString("signing_key_id"));

        // The encrypted key is read first because opening the token needs it; it is also kept on
        // the entity unchanged.
        final String tokenEncryptedKey = document.getString("token_encrypted_key");
        ledgerEntity.setToken(SecretFields.open(encryptionService, document.getString("token"), tokenEncryptedKey));
        ledgerEntity.setTokenEncryptedKey(tokenEncryptedKey);

        final String replacementEncryptedKey = document.getString("replacement_encrypted_key");
        ledgerEntity.setReplacement(SecretFields.open(encryptionService, document.getString("replacement"), replacementEncryptedKey));
        ledgerEntity.setReplacementEncryptedKey(replacementEncryptedKey);

        return ledgerEntity;
    }

    public static Document toDocument(final LedgerEntity entity, final EncryptionService encryptionService) {
        final Document document = new Document();
        if (entity.getId() != null) {
            document.put("_id", MongoIds.objectId(entity.getId()));
        }

        // Each secret is sealed separately with the entity's user id, giving its own ciphertext
        // and key. The entity's existing encrypted-key fields are not written; the keys from
        // sealing take their place.
        final SecretFields.Sealed token = SecretFields.seal(encryptionService, entity.getToken(), entity.getUserId());
        document.put("token", token.ciphertext());
        document.put("token_encrypted_key", token.key());

        final SecretFields.Sealed replacement = SecretFields.seal(encryptionService, entity.getReplacement(), entity.getUserId());
        document.put("replacement", replacement.ciphertext());
        document.put("replacement_encrypted_key", replacement.key());

        document.put("user_id", MongoIds.objectId(entity.getUserId()));
        document.put("document_id", entity.getDocumentId());
        document.put("start_position", entity.getStartPosition());
        document.put("chain_position", entity.getChainPosition());
        document.put("document_hash", entity.getDocumentHash());
        document.put("previous_hash", entity.getPreviousHash());
        document.put("hash", entity.getHash());
        document.put("timestamp", entity.getTimestamp());
        document.put("filename", entity.getFilename());
        document.put("type", entity.getType());
        document.put("policy_name", entity.getPolicyName());
        document.put("policy_version", entity.getPolicyVersion());
        document.put("policy_content_hash", entity.getPolicyContentHash());
        document.put("effective_hash", entity.getEffectiveHash());
        document.put("signature", entity.getSignature());
        document.put("signing_key_id", entity.getSigningKeyId());
        return document;
    }

    /**
     * Maps a document that cannot be read to a ledger record that carries the fault rather than
     * propagating it, keeping whichever plain fields the document still holds. The sealed token and
     * replacement stay null.
     */
    public static LedgerEntity fromDocumentOrUnreadable(final Document document, final EncryptionService encryptionService) {
        // Any RuntimeException triggers the fallback, whether it comes from a field of the wrong
        // type or from opening a sealed field.
        try {
            return fromDocument(document, encryptionService);
        } catch (RuntimeException unreadableEntry) {
            final LedgerEntity entity = new LedgerEntity();
            // The caught exception is recorded on the entity through markUnreadable.
            entity.markUnreadable(unreadableEntry);
            // Each field is taken only if it has the expected BSON type, so a field of the wrong
            // type yields null instead of a second exception; for example, an _id stored as a
            // string gives a null id.
            entity.setId(document.get("_id") instanceof ObjectId id ? MongoIds.hex(id) : null);
            entity.setUserId(document.get("user_id") instanceof ObjectId user ? MongoIds.hex(user) : null);
            entity.setDocumentId(text(document, "document_id"));
            entity.setFilename(text(document, "filename"));
            entity.setType(text(document, "type"));
            entity.setDocumentHash(text(document, "document_hash"));
            entity.setPreviousHash(text(document, "previous_hash"));
            entity.setHash(text(document, "hash"));
            entity.setPolicyName(text(document, "policy_name"));
            entity.setPolicyContentHash(text(document, "policy_content_hash"));
            entity.setEffectiveHash(text(document, "effective_hash"));
            entity.setSignature(text(document, "signature"));
            entity.setSigningKeyId(text(document, "signing_key_id"));
            entity.setTimestamp(document.get("timestamp") instanceof Date date ? date : null);
            // Numeric fields accept any Number, so a 32-bit start_position that made getLong throw
            // is recovered here as a long; absent or non-numeric values become 0.
            entity.setStartPosition(document.get("start_position") instanceof Number number ? number.longValue() : 0L);
            entity.setPolicyVersion(document.get("policy_version") instanceof Number number ? number.intValue() : 0);
            return entity;
        }
    }

    /**
     * Returns the field only when it holds a String; an absent field or another type gives null.
     */
    private static String text(final Document document, final String field) {
        return document.get(field) instanceof String value ? value : null;
    }

}
