package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.WebhookDeliveryEntity;

import java.util.Date;
import java.util.List;

/**
 * The queue of notifications owed to a user's endpoint.
 *
 * <p>Delivery claims one row at a time so several workers can deliver
 * concurrently without two of them sending the same notification.
 */
public interface WebhookDeliveryDataService {

    /**
     * After this many failed attempts a delivery is no longer retried.
     */
    int MAX_ATTEMPTS = 8;

    /**
     * Claims the oldest delivery that is due at or before {@code now} and that
     * nobody else holds.
     *
     * <p>A claim reserves the delivery for a bounded lease. If the claimant
     * stops without finishing it, the lease expires and a later claimant
     * recovers it. The claim must be exclusive: two workers must never
     * receive the same delivery.
     *
     * @return the claimed delivery, or {@code null} when nothing is due
     */
    WebhookDeliveryEntity claimNextDue(Date now);

    /**
     * Records the delivery as done.
     *
     * @return whether the claimant still held the delivery when it finished
     */
    boolean markDelivered(String id, String claimToken);

    /**
     * Records a failed attempt, scheduling the next with backoff - or failing
     * the delivery once it has had all its chances.
     *
     * @param currentAttempts the attempt count the claimed delivery carried
     * @return whether the claimant still held the delivery when it finished
     */
    boolean rescheduleOrFail(String id, String claimToken, final int currentAttempts, String errorMessage);

    /** A user's deliveries. */
    List<WebhookDeliveryEntity> findByUserId(String userId, final int offset, final int limit, final boolean descending);

    /** How many deliveries a user has. */
    long countByUserId(String userId);

    /** Enqueues a notification once, keyed by its identity. */
    void enqueueOnce(WebhookDeliveryEntity delivery);
}
