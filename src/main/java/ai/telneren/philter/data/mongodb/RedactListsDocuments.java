package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.RedactListsEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.List;

import org.bson.Document;

/**
 * Translates the always-redact and never-redact term lists to and from their
 * MongoDB representation.
 *
 * <p>Each list is stored as a single sealed field with its wrapped key beside it.
 */
public final class RedactListsDocuments {

    private RedactListsDocuments() {
    }

    /**
     * Builds an entity from a stored document.
     *
     * @param doc               the stored document
     * @param encryptionService opens the two sealed term lists
     */
    public static RedactListsEntity fromDocument(final Document doc, final EncryptionService encryptionService) {
        final RedactListsEntity e = new RedactListsEntity();
        e.setId(MongoIds.hex(doc.getObjectId("_id")));
        e.setUserId(MongoIds.hex(doc.getObjectId("user_id")));
        // Each list is opened from its field plus the same name with a "_key" suffix, for example
        // "terms_to_always_redact_key".
        e.setTermsToAlwaysRedact(readTerms(doc, encryptionService, "terms_to_always_redact"));
        e.setTermsToNeverRedact(readTerms(doc, encryptionService, "terms_to_never_redact"));
        e.setAlwaysRedactRevision(readRevision(doc, "always_redact_revision"));
        e.setNeverRedactRevision(readRevision(doc, "never_redact_revision"));
        return e;
    }

    /**
     * Serializes an entity, sealing each term list under the owning user's key.
     *
     * @param e                 the entity to store
     * @param encryptionService seals the two term lists
     */
    public static Document toDocument(final RedactListsEntity e, final EncryptionService encryptionService) {
        final Document doc = new Document();
        if (e.getId() != null) {
            doc.put("_id", MongoIds.objectId(e.getId()));
        }
        doc.put("user_id", MongoIds.objectId(e.getUserId()));
        writeTerms(doc, encryptionService, e.getUserId(), "terms_to_always_redact", e.getTermsToAlwaysRedact());
        writeTerms(doc, encryptionService, e.getUserId(), "terms_to_never_redact", e.getTermsToNeverRedact());
        // The revision fields are not part of the returned document.
        return doc;
    }

    /** Opens one term list from the stored field and its wrapped key. */
    private static List<String> readTerms(final Document doc, final EncryptionService encryptionService, final String field) {
        return SecretFields.openLines(encryptionService, doc.getString(field), doc.getString(field + "_key"));
    }

    /**
     * Reads a revision, defaulting a missing or non-numeric one to 0.
     */
    static long readRevision(final Document doc, final String field) {
        final Object raw = doc.get(field);
        // Any numeric BSON type is accepted, so an int32 or an int64 both read as a long; a
        // missing field or a string gives 0.
        return raw instanceof Number num ? num.longValue() : 0L;
    }

    /**
     * Stores one term list sealed, alongside the key that opens it.
     */
    public static void writeTerms(final Document doc, final EncryptionService encryptionService,
                                  final String userId, final String field, final List<String> terms) {
        // The result of sealLines is used directly, so the later calls assume it returns a seal
        // and not null.
        final SecretFields.Sealed sealed = SecretFields.sealLines(encryptionService, terms, userId);
        doc.put(field, sealed.ciphertext());
        // The key field name comes from the list's own field name plus "_key", which matches what
        // readTerms looks up.
        doc.put(field + "_key", sealed.key());
    }

}
