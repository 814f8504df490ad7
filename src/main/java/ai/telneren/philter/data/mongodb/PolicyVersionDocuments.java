package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.PolicyVersionEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import org.bson.Document;

/**
 * Translates policy version records to and from their MongoDB representation.
 */
public final class PolicyVersionDocuments {

    private PolicyVersionDocuments() {
    }

    /**
     * Builds an entity from a stored document, unsealing the policy text with the
     * owning user's key.
     *
     * @param doc               the stored document
     * @param encryptionService opens the sealed policy text
     */
    public static PolicyVersionEntity fromDocument(final Document doc, final EncryptionService encryptionService) {
        final PolicyVersionEntity v = new PolicyVersionEntity();
        v.setId(MongoIds.hex(doc.getObjectId("_id")));
        v.setName(doc.getString("name"));
        // A missing revision reads as 0.
        v.setRevision(doc.getInteger("revision", 0));
        v.setContentHash(doc.getString("content_hash"));
        v.setPolicy(SecretFields.open(encryptionService, doc.getString("policy"), doc.getString("policy_key")));
        v.setUserId(MongoIds.hex(doc.getObjectId("user_id")));
        v.setCapturedTimestamp(doc.getDate("captured_timestamp"));
        // author_id is optional on write, so this read may see no author id.
        v.setAuthorId(MongoIds.hex(doc.getObjectId("author_id")));
        // A missing applied flag reads as true.
        v.setApplied(doc.getBoolean("applied", true));
        return v;
    }

    /**
     * Serializes an entity, sealing the policy text under the owning user's key
     * before it is written.
     *
     * @param v                 the entity to store
     * @param encryptionService seals the policy text
     */
    public static Document toDocument(final PolicyVersionEntity v, final EncryptionService encryptionService) {
        final Document doc = new Document();
        if (v.getId() != null) {
            doc.put("_id", MongoIds.objectId(v.getId()));
        }
        doc.put("name", v.getName());
        doc.put("revision", v.getRevision());
        doc.put("content_hash", v.getContentHash());
        PolicyDocuments.putSealed(doc, "policy", "policy_key", SecretFields.seal(encryptionService, v.getPolicy(), v.getUserId()));
        doc.put("user_id", MongoIds.objectId(v.getUserId()));
        doc.put("captured_timestamp", v.getCapturedTimestamp());
        // An author id is written only when set, so stored documents may lack the field.
        if (v.getAuthorId() != null) {
            doc.put("author_id", MongoIds.objectId(v.getAuthorId()));
        }
        doc.put("applied", v.isApplied());
        return doc;
    }

}
