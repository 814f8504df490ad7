package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.WebhookDeliveryEntity;
import ai.telneren.philter.data.services.DuplicateRecordException;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredWebhookDeliveryDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gt;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.inc;
import static com.mongodb.client.model.Updates.set;

/**
 * MongoDB-backed {@link StoredWebhookDeliveryDataService}, in {@code webhook_deliveries}. A claim
 * is taken with one atomic find-and-update, and the token-guarded terminal updates can only ever
 * apply to the claim that is still live.
 */
public class MongoWebhookDeliveryDataService extends StoredWebhookDeliveryDataService {

    private final EncryptionService encryptionService;
    private final MongoCollection<Document> collection;

    public MongoWebhookDeliveryDataService(final MongoClient mongoClient,
                                           final EncryptionService encryptionService,
                                           final AuditEventPublisher auditEventPublisher) {

        this.encryptionService = encryptionService;

        final MongoRecords<WebhookDeliveryEntity> records = new MongoRecords<>(mongoClient, "webhook_deliveries",
                this::toDocument);
        this.collection = records.collection;

        // Serve the claim scan and the per-user listing.
        records.ensureIndex(Indexes.ascending("status", "next_attempt_at"));
        // The trailing created_at serves the findByUserId sort in either direction.
        records.ensureIndex(Indexes.ascending("user_id", "created_at"));

    }

    /**
     * withSecrets decides whether the secret is decrypted and whether the payload and claim token
     * are filled in. Every other field is always read.
     */
    private WebhookDeliveryEntity fromDocument(final Document document, final boolean withSecrets) {
        final WebhookDeliveryEntity delivery = new WebhookDeliveryEntity();

        // Both ids must be stored as ObjectIds. getObjectId throws ClassCastException on any other
        // type.
        delivery.setId(MongoIds.hex(document.getObjectId("_id")));
        delivery.setUserId(MongoIds.hex(document.getObjectId("user_id")));
        delivery.setDocumentId(document.getString("document_id"));
        delivery.setEventType(document.getString("event_type"));
        delivery.setStatus(document.getString("status"));
        delivery.setUrl(document.getString("url"));

        // Only the deliverer needs the secret and payload. Listing deliveries to report status
        // does not pull the signing key along.
        if (withSecrets) {
            delivery.setSecret(SecretFields.open(encryptionService, document.getString("secret"),
                    document.getString("secret_encrypted_key")));
            delivery.setPayload(document.getString("payload"));
            delivery.setClaimToken(document.getString("claim_token"));
        }

        // Any stored numeric type is accepted. A missing or non-numeric value reads as 0.
        delivery.setAttempts(document.get("attempts") instanceof Number attempts ? attempts.intValue() : 0);
        delivery.setClaimExpiresAt(document.getDate("claim_expires_at"));
        delivery.setLastError(document.getString("last_error"));
        delivery.setNextAttemptAt(document.getDate("next_attempt_at"));
        delivery.setCreatedAt(document.getDate("created_at"));
        delivery.setUpdatedAt(document.getDate("updated_at"));
        delivery.setDeliveredAt(document.getDate("delivered_at"));
        delivery.setCompletedAt(document.getDate("completed_at"));

        return delivery;
    }

    /**
     * The delivery's id becomes the document's _id, so it must be a 24-hex id. The secret is
     * sealed under the owning user's key; none stores null fields.
     */
    private Document toDocument(final WebhookDeliveryEntity delivery) {
        final SecretFields.Sealed secret = SecretFields.seal(encryptionService, delivery.getSecret(), delivery.getUserId());

        // The 24-hex id is converted once here. The same conversion in exists() and liveClaim()
        // finds this document.
        return new Document("_id", MongoIds.objectId(delivery.getId()))
                .append("user_id", MongoIds.objectId(delivery.getUserId()))
                .append("document_id", delivery.getDocumentId())
                .append("event_type", delivery.getEventType())
                .append("status", delivery.getStatus())
                .append("url", delivery.getUrl())
                .append("secret", secret == null ? null : secret.ciphertext())
                .append("secret_encrypted_key", secret == null ? null : secret.key())
                .append("payload", delivery.getPayload())
                .append("attempts", delivery.getAttempts())
                .append("claim_token", delivery.getClaimToken())
                .append("claim_expires_at", delivery.getClaimExpiresAt())
                .append("last_error", delivery.getLastError())
                .append("next_attempt_at", delivery.getNextAttemptAt())
                .append("created_at", delivery.getCreatedAt())
                .append("updated_at", delivery.getUpdatedAt())
                .append("delivered_at", delivery.getDeliveredAt())
                .append("completed_at", delivery.getCompletedAt());
    }

    /**
     * Only completed deliveries expire; pending and in-flight ones are kept. A delivery with no
     * completed_at never matches.
     */
    private void prune(final Date now) {
        // 1_000L makes the product a long, so a retention of 3,000,000 seconds does not overflow
        // int. Example: with a retention of 3600, every delivery completed at or before now minus
        // 3,600,000 ms is deleted.
        collection.deleteMany(lte("completed_at", new Date(now.getTime() - (retentionSeconds() * 1_000L))));
    }

    /**
     * The live-claim condition: the delivery is PROCESSING, the token matches, and the claim has
     * not yet expired at the given time.
     */
    private static Bson liveClaim(final String id, final String claimToken, final Date now) {
        // Strict gt: a claim whose expiry equals now is already dead. claim() treats that same
        // instant as reclaimable with lte, so no instant counts as both live and expired.
        return and(eq("_id", MongoIds.objectId(id)), eq("status", "PROCESSING"),
                eq("claim_token", claimToken), gt("claim_expires_at", now));
    }

    /**
     * Returns null when nothing is due. Due deliveries are taken in order of next_attempt_at, with
     * _id breaking ties. An expired PROCESSING claim still under MAX_ATTEMPTS is reclaimed as a
     * retry with the new token, which shuts out the old holder's terminal updates.
     */
    @Override
    protected WebhookDeliveryEntity claim(final Date now, final String claimToken, final Date claimExpiresAt) {

        // Finished deliveries are pruned first, which keeps them out of the claim scan.
        prune(now);

        // A prior claim holder that exhausted its attempts loses the race silently (its token
        // guard matches nothing). The delivery must still converge to FAILED, not sit PROCESSING
        // until it expires again.
        collection.updateMany(
                and(eq("status", "PROCESSING"), lte("claim_expires_at", now), gte("attempts", MAX_ATTEMPTS)),
                combine(set("status", "FAILED"),
                        set("last_error", "Delivery claim expired after the final attempt."),
                        set("updated_at", now), set("completed_at", now),
                        set("next_attempt_at", null), set("claim_token", null), set("claim_expires_at", null)));

        // One atomic find-and-update, so two competing dispatchers can never claim the same
        // delivery. Attempts grows at claim time, not at completion, so a claim that dies
        // mid-flight still counts toward the limit.
        final Document claimed = collection.findOneAndUpdate(
                and(lt("attempts", MAX_ATTEMPTS), or(
                        and(eq("status", "PENDING"), lte("next_attempt_at", now)),
                        and(eq("status", "PROCESSING"), lte("claim_expires_at", now)))),
                combine(set("status", "PROCESSING"), set("claim_token", claimToken),
                        set("claim_expires_at", claimExpiresAt), set("updated_at", now), inc("attempts", 1)),
                new FindOneAndUpdateOptions()
                        .sort(Sorts.ascending("next_attempt_at", "_id"))
                        .returnDocument(ReturnDocument.AFTER));

        // The caller sees the new token, expiry and attempt count, with the secret opened for
        // signing.
        return claimed == null ? null : fromDocument(claimed, true);

    }

    /**
     * Every scheduling and claim field is cleared and the status leaves PENDING and PROCESSING, so
     * the delivery never matches the claim scan again.
     */
    @Override
    protected boolean markDelivered(final String id, final String claimToken, final Date now) {

        // false means the claim expired or another dispatcher took the delivery, and the caller
        // must not treat the delivery as recorded.
        return collection.updateOne(liveClaim(id, claimToken, now),
                combine(set("status", "DELIVERED"), set("delivered_at", now), set("completed_at", now),
                        set("updated_at", now), set("next_attempt_at", null), set("claim_token", null),
                        set("claim_expires_at", null))).getMatchedCount() == 1;

    }

    /**
     * currentAttempts must be the count that the claim returned. A reclaim in between has bumped
     * the count, so this update then matches nothing.
     */
    @Override
    protected boolean endAttempt(final String id, final String claimToken, final int currentAttempts,
                                 final Date nextAttemptAt, final String errorMessage, final Date now) {

        // Whether the delivery is exhausted is decided by the caller through a null nextAttemptAt,
        // not from the attempt count.
        final boolean exhausted = nextAttemptAt == null;

        // The attempts guard also ties this update to the claim that bumped the counter. A null
        // nextAttemptAt ends the delivery as FAILED with completed_at set; otherwise it goes back
        // to PENDING with no completed_at, so prune keeps it.
        return collection.updateOne(and(liveClaim(id, claimToken, now), eq("attempts", currentAttempts)),
                combine(set("status", exhausted ? "FAILED" : "PENDING"), set("last_error", errorMessage),
                        set("updated_at", now), set("next_attempt_at", nextAttemptAt),
                        set("completed_at", exhausted ? now : null), set("claim_token", null),
                        set("claim_expires_at", null))).getMatchedCount() == 1;

    }

    @Override
    protected void insert(final WebhookDeliveryEntity delivery) {

        try {
            collection.insertOne(toDocument(delivery));
        } catch (final MongoWriteException ex) {
            // A delivery with this id already exists; the base decides whether that is a repeat.
            throw MongoRecords.isDuplicate(ex) ? new DuplicateRecordException(ex) : ex;
        }

    }

    @Override
    protected boolean exists(final String id) {

        // Matches by _id, so the count is 0 or 1.
        return collection.countDocuments(eq("_id", MongoIds.objectId(id))) > 0;

    }

    @Override
    public List<WebhookDeliveryEntity> findByUserId(final String userId, final int offset, final int limit,
                                                    final boolean descending) {

        final List<WebhookDeliveryEntity> deliveries = new ArrayList<>();
        // _id breaks ties on equal created_at, so pages under skip and limit keep a fixed order.
        for (final Document document : collection.find(eq("user_id", MongoIds.objectId(userId)))
                .sort(descending ? Sorts.descending("created_at", "_id") : Sorts.ascending("created_at", "_id"))
                .skip(offset).limit(limit)) {
            deliveries.add(fromDocument(document, false));
        }
        return deliveries;

    }

    @Override
    public long countByUserId(final String userId) {

        return collection.countDocuments(eq("user_id", MongoIds.objectId(userId)));

    }

}
