package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.services.encryption.EncryptionService;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * The document shape of a user. The FPE key, the webhook secret and the MFA secrets are stored
 * sealed, each with the key that opens it in a field of the same name plus {@code _key}. The
 * sign-in counters belong to {@link MongoUserService} and are not part of this shape.
 */
public final class UserDocuments {

    private UserDocuments() {
    }

    /**
     * Builds an entity from a stored document. An empty or missing secret reads as null, missing
     * flags as false and missing counters as 0.
     *
     * @param document          the stored document
     * @param encryptionService opens the sealed secrets
     */
    public static UserEntity fromDocument(final Document document, final EncryptionService encryptionService) {
        final UserEntity user = new UserEntity();

        user.setId(MongoIds.hex(document.getObjectId("_id")));
        user.setCreatedAt(document.getDate("created_at"));
        user.setUsername(document.getString("username"));
        user.setEmail(document.getString("email"));
        user.setRole(document.getString("role"));
        // Each sealed field is opened with its own _key field. An empty or missing ciphertext
        // yields null without calling the encryption service.
        user.setFpeKey(open(document, "fpe_key", encryptionService));
        user.setWebhookUrl(document.getString("webhook_url"));
        user.setWebhookSecret(open(document, "webhook_secret", encryptionService));
        user.setPassword(document.getString("password"));
        user.setPasswordChangeRequired(document.getBoolean("password_change_required", false));
        user.setMfaEnabled(document.getBoolean("mfa_enabled", false));
        user.setMfaSecret(open(document, "mfa_secret", encryptionService));
        user.setMfaPendingSecret(open(document, "mfa_pending_secret", encryptionService));
        // Counters are read as any number, since an $inc or an import may store either width.
        user.setMfaFailedAttempts(document.get("mfa_failed_attempts") instanceof Number n ? n.intValue() : 0);
        user.setMfaLocked(document.getBoolean("mfa_locked", false));
        // This is read as a long, so an int stored by an import widens without loss. A non-numeric
        // value reads as 0, like a missing one.
        user.setMfaLastUsedTimeStep(document.get("mfa_last_used_time_step") instanceof Number n ? n.longValue() : 0L);
        user.setDeactivated(document.getBoolean("deactivated", false));
        user.setDeactivatedAt(document.getDate("deactivated_at"));

        return user;
    }

    /**
     * Serializes an entity with every stored field, so {@link MongoUserService} can cut out the
     * group of fields it writes. A user without an id is given a new one here, so that its secrets
     * are sealed against its own id as SQLite seals them.
     *
     * @param user              the entity to store
     * @param encryptionService seals the secrets
     */
    public static Document toDocument(final UserEntity user, final EncryptionService encryptionService) {
        // The id is fixed before any secret is sealed, because each secret is sealed against it. A
        // generated id goes only into the document, and the entity's own id stays null.
        final String id = user.getId() != null ? user.getId() : MongoIds.newId();

        // new ObjectId(String) rejects anything but a 24-character hex string, so an existing id
        // must be in that form.
        final Document document = new Document("_id", new ObjectId(id));
        document.put("username", user.getUsername());
        document.put("email", user.getEmail());
        document.put("role", user.getRole());
        putSealed(document, "fpe_key", user.getFpeKey(), id, encryptionService);
        document.put("webhook_url", user.getWebhookUrl());
        putSealed(document, "webhook_secret", user.getWebhookSecret(), id, encryptionService);
        document.put("password", user.getPassword());
        document.put("password_change_required", user.isPasswordChangeRequired());
        document.put("mfa_enabled", user.isMfaEnabled());
        putSealed(document, "mfa_secret", user.getMfaSecret(), id, encryptionService);
        putSealed(document, "mfa_pending_secret", user.getMfaPendingSecret(), id, encryptionService);
        // These are written as int and long, the widths the reads in fromDocument accept.
        document.put("mfa_failed_attempts", user.getMfaFailedAttempts());
        document.put("mfa_locked", user.isMfaLocked());
        document.put("mfa_last_used_time_step", user.getMfaLastUsedTimeStep());
        document.put("deactivated", user.isDeactivated());
        document.put("deactivated_at", user.getDeactivatedAt());
        document.put("created_at", user.getCreatedAt());
        return document;
    }

    /**
     * An empty or null secret is stored as two nulls, so writing it clears any earlier ciphertext
     * and key.
     */
    private static void putSealed(final Document document, final String field, final String plaintext,
                                  final String userId, final EncryptionService encryptionService) {
        // Empty is treated like null, so the encryption service is never asked to seal an empty
        // string.
        final SecretFields.Sealed sealed = plaintext == null || plaintext.isEmpty()
                ? null : SecretFields.seal(encryptionService, plaintext, userId);
        document.put(field, sealed == null ? null : sealed.ciphertext());
        document.put(field + "_key", sealed == null ? null : sealed.key());
    }

    /**
     * Imported documents hold an empty string for a secret that was never set; it reads as null,
     * like a missing one.
     */
    private static String open(final Document document, final String field, final EncryptionService encryptionService) {
        final String ciphertext = document.getString(field);
        // The _key field is consulted only when there is ciphertext. A key left beside an empty
        // value is ignored.
        return ciphertext == null || ciphertext.isEmpty() ? null
                : SecretFields.open(encryptionService, ciphertext, document.getString(field + "_key"));
    }

}
