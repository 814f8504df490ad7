package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.PendingDocumentEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPendingDocumentDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import org.bson.Document;
import org.bson.types.Binary;

/**
 * Translates pending-job records to and from their MongoDB representation.
 */
public final class PendingDocumentDocuments {

    private PendingDocumentDocuments() {
    }

    /**
     * Builds an entity from a stored document, including the resolved effective
     * policy and the document bytes.
     *
     * @param doc               the stored document
     * @param encryptionService opens the sealed effective policy and document bytes
     */
    public static PendingDocumentEntity fromDocument(final Document doc, final EncryptionService encryptionService) {
        final PendingDocumentEntity e = new PendingDocumentEntity();
        e.setId(MongoIds.hex(doc.getObjectId("_id")));
        e.setUserId(MongoIds.hex(doc.getObjectId("user_id")));
        e.setDocumentId(doc.getString("document_id"));
        e.setFileName(doc.getString("file_name"));
        e.setInputMimeType(doc.getString("input_mime_type"));
        e.setOutputMimeType(doc.getString("output_mime_type"));
        e.setPolicyName(doc.getString("policy_name"));
        // A missing policy_version reads back as -1, so an absent version stays distinguishable
        // from any stored one.
        e.setPolicyVersion(doc.getInteger("policy_version", -1));
        e.setPolicyContentHash(doc.getString("policy_content_hash"));
        e.setContextName(doc.getString("context_name"));
        e.setFairnessKey(doc.getString("fairness_key"));
        e.setClientIpAddress(doc.getString("client_ip_address"));
        e.setEffectiveHash(doc.getString("effective_hash"));
        // The effective policy is opened with the wrapped key stored beside it in effective_key;
        // both fields are written together on save.
        e.setEffectiveJson(SecretFields.open(encryptionService, doc.getString("effective_json"),
                doc.getString("effective_key")));
        e.setStatus(doc.getString("status"));
        e.setErrorMessage(doc.getString("error_message"));
        // The document bytes are sealed, each with its own wrapped key stored beside it
        if (doc.get("input") instanceof Binary input) {
            e.setInput(SecretFields.openBytes(encryptionService, input.getData(),
                    doc.getString("input_encrypted_key")));
        }
        if (doc.get("output") instanceof Binary output) {
            e.setOutput(SecretFields.openBytes(encryptionService, output.getData(),
                    doc.getString("output_encrypted_key")));
        }
        e.setSubmittedAt(doc.getDate("submitted_at"));
        e.setStartedAt(doc.getDate("started_at"));
        e.setCompletedAt(doc.getDate("completed_at"));
        e.setClaimedBy(doc.getString("claimed_by"));
        e.setClaimedAt(doc.getDate("claimed_at"));
        e.setClaimToken(doc.getString("claim_token"));
        e.setClaimExpiresAt(doc.getDate("claim_expires_at"));
        // Documents written without a reclaim count read back as 0.
        e.setReclaimCount(doc.getInteger("reclaim_count", 0));
        return e;
    }

    /**
     * Serializes an entity, sealing the resolved effective policy and the document
     * bytes under the owning user's key and storing only that ciphertext. The
     * document bytes are stored as binary.
     *
     * @param entity            the entity to store
     * @param encryptionService seals the effective policy and document bytes
     */
    public static Document toDocument(final PendingDocumentEntity entity, final EncryptionService encryptionService) {
        // Every sealed field uses the owning user's id, so reading back needs that same user's
        // key.
        return toDocument(
                new StoredPendingDocumentDataService.SealedJob(
                        entity,
                        SecretFields.seal(encryptionService, entity.getEffectiveJson(), entity.getUserId()),
                        SecretFields.sealBytes(encryptionService, entity.getInput(), entity.getUserId()),
                        SecretFields.sealBytes(encryptionService, entity.getOutput(), entity.getUserId())));
    }

    /**
     * Serializes an already-sealed job.
     *
     * @param job the entity paired with its sealed bytes
     */
    public static Document toDocument(final StoredPendingDocumentDataService.SealedJob job) {
        final PendingDocumentEntity entity = job.entity();
        final Document doc = new Document();

        // A job without an id gets one assigned by MongoDB
        if (entity.getId() != null) {
            // A non-null id must be a valid ObjectId hex string, because it is converted before
            // being stored.
            doc.put("_id", MongoIds.objectId(entity.getId()));
        }

        final SecretFields.Sealed effective = job.effective();
        final SecretFields.SealedBytes input = job.input();
        final SecretFields.SealedBytes output = job.output();

        doc.put("user_id", MongoIds.objectId(entity.getUserId()));
        doc.put("document_id", entity.getDocumentId());
        doc.put("file_name", entity.getFileName());
        doc.put("input_mime_type", entity.getInputMimeType());
        doc.put("output_mime_type", entity.getOutputMimeType());
        doc.put("policy_name", entity.getPolicyName());
        doc.put("policy_version", entity.getPolicyVersion());
        doc.put("policy_content_hash", entity.getPolicyContentHash());
        doc.put("context_name", entity.getContextName());
        doc.put("fairness_key", entity.getFairnessKey());
        doc.put("client_ip_address", entity.getClientIpAddress());
        // input_size records the plaintext length before sealing, so it can be read without
        // opening the input; no input stores 0.
        doc.put("input_size", entity.getInput() == null ? 0L : (long) entity.getInput().length);
        doc.put("effective_hash", entity.getEffectiveHash());

        // When nothing was sealed, both effective fields are left out entirely instead of being
        // stored as null.
        if (effective != null) {
            doc.put("effective_json", effective.ciphertext());
            doc.put("effective_key", effective.key());
        }

        doc.put("status", entity.getStatus());
        doc.put("error_message", entity.getErrorMessage());

        // Input ciphertext and its key are written as a pair; fromDocument needs both to open the
        // bytes.
        if (input != null) {
            doc.put("input", new Binary(input.ciphertext()));
            doc.put("input_encrypted_key", input.key());
        }

        if (output != null) {
            doc.put("output", new Binary(output.ciphertext()));
            doc.put("output_encrypted_key", output.key());
        }

        doc.put("submitted_at", entity.getSubmittedAt());
        doc.put("started_at", entity.getStartedAt());
        doc.put("completed_at", entity.getCompletedAt());
        doc.put("claimed_by", entity.getClaimedBy());
        doc.put("claimed_at", entity.getClaimedAt());
        doc.put("claim_token", entity.getClaimToken());
        doc.put("claim_expires_at", entity.getClaimExpiresAt());
        doc.put("reclaim_count", entity.getReclaimCount());

        return doc;
    }

}
