package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import org.bson.Document;

/**
 * Translates policy records to and from their MongoDB representation.
 */
public final class PolicyDocuments {

    private PolicyDocuments() {
    }

    /**
     * Builds an entity from a stored document, unsealing the ciphertext fields with
     * the owning user's key.
     *
     * @param doc               the stored document
     * @param encryptionService opens the sealed policy text, notes and description
     */
    public static PolicyEntity fromDocument(final Document doc, final EncryptionService encryptionService) {
        final PolicyEntity p = new PolicyEntity();
        p.setId(MongoIds.hex(doc.getObjectId("_id")));
        p.setPolicy(SecretFields.open(encryptionService, doc.getString("policy"), doc.getString("policy_key")));
        p.setName(doc.getString("name"));
        p.setUserId(MongoIds.hex(doc.getObjectId("user_id")));
        p.setCreatedTimestamp(doc.getDate("created_timestamp"));
        // Older documents without a revision read as 0, and the same holds for details_revision.
        p.setRevision(doc.getInteger("revision", 0));
        p.setLastUpdatedTimestamp(doc.getDate("last_updated_timestamp"));
        p.setNotes(SecretFields.open(encryptionService, doc.getString("notes"), doc.getString("notes_key")));
        p.setDescription(SecretFields.open(encryptionService, doc.getString("description"), doc.getString("description_key")));
        p.setDetailsRevision(doc.getInteger("details_revision", 0));
        // A missing managed flag reads as false.
        p.setManaged(doc.getBoolean("managed", false));
        return p;
    }

    /**
     * Serializes an entity, sealing the policy text, notes and description under the
     * owning user's key before they are written.
     *
     * @param p                 the entity to store
     * @param encryptionService seals the policy text, notes and description
     */
    public static Document toDocument(final PolicyEntity p, final EncryptionService encryptionService) {
        final Document doc = new Document();
        if (p.getId() != null) {
            doc.put("_id", MongoIds.objectId(p.getId()));
        }
        // The policy text is sealed under the owning user's id, so the same user's key is needed
        // to open it on read.
        putSealed(doc, "policy", "policy_key", SecretFields.seal(encryptionService, p.getPolicy(), p.getUserId()));
        doc.put("name", p.getName());
        doc.put("user_id", MongoIds.objectId(p.getUserId()));
        doc.put("created_timestamp", p.getCreatedTimestamp());
        doc.put("revision", p.getRevision());
        doc.put("last_updated_timestamp", p.getLastUpdatedTimestamp());
        // Notes and description are sealed separately, each with its own key field.
        putSealed(doc, "notes", "notes_key", SecretFields.seal(encryptionService, p.getNotes(), p.getUserId()));
        putSealed(doc, "description", "description_key", SecretFields.seal(encryptionService, p.getDescription(), p.getUserId()));
        doc.put("details_revision", p.getDetailsRevision());
        doc.put("managed", p.isManaged());
        return doc;
    }

    /** Writes a sealed field, stored as ciphertext alongside the key that opens it. */
    static void putSealed(final Document doc, final String field, final String keyField, final SecretFields.Sealed sealed) {
        // A null seal still writes both fields as null, so a save replaces any earlier ciphertext
        // and key rather than leaving them behind.
        doc.put(field, sealed == null ? null : sealed.ciphertext());
        doc.put(keyField, sealed == null ? null : sealed.key());
    }

}
