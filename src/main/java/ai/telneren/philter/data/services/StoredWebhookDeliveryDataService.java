package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.WebhookDeliveryEntity;
import ai.telneren.philter.utils.EnvUtils;

import java.util.Date;
import java.util.UUID;

/**
 * The behavior every webhook-delivery store shares: claim leases, the backoff
 * table, the dead-letter rule and the retention setting.
 */
public abstract class StoredWebhookDeliveryDataService implements WebhookDeliveryDataService {

    /** Thirty days. */
    private static final long DEFAULT_RETENTION_SECONDS = 30L * 24 * 60 * 60;

    /** Wait before retrying, indexed by the attempt that just failed. */
    private static final long[] BACKOFF_SECONDS = {30, 60, 300, 900, 1800, 3600, 7200};

    /** How long a worker may hold a claim before another worker may take over. */
    private final long claimLeaseMillis;

    /**
     * Fails at construction on a zero or negative lease, so a bad environment value stops startup
     * instead of producing claims that are already expired.
     */
    protected StoredWebhookDeliveryDataService() {
        final int leaseSeconds = EnvUtils.getInt("WEBHOOK_CLAIM_LEASE_SECONDS", 300);
        if (leaseSeconds <= 0) {
            throw new IllegalArgumentException("WEBHOOK_CLAIM_LEASE_SECONDS must be positive.");
        }
        // Multiplies as long, so a large lease in seconds cannot overflow int; for example, 300
        // seconds gives 300000 ms.
        this.claimLeaseMillis = leaseSeconds * 1_000L;
    }

    /** The retention window, read from the environment on each call. */
    protected static long retentionSeconds() {
        // Read on every call, so a changed environment value takes effect without a restart; the
        // default is 2592000 seconds.
        return EnvUtils.getLong("WEBHOOK_DELIVERIES_TTL_SECONDS", DEFAULT_RETENTION_SECONDS);
    }

    /** Atomically takes the oldest due, unclaimed delivery, recovering expired leases. */
    protected abstract WebhookDeliveryEntity claim(Date now, String claimToken, Date leaseExpiresAt);

    /** Removes a delivery only when the claimant still holds its lease. */
    protected abstract boolean markDelivered(String id, String claimToken, Date now);

    /** Finishes an attempt only when the claimant still holds its lease. */
    protected abstract boolean endAttempt(String id, String claimToken, int attempts, Date nextAttemptAt, String errorMessage, Date now);

    /** Inserts a newly enqueued delivery. */
    protected abstract void insert(WebhookDeliveryEntity delivery);

    /** Whether a delivery with the given id already exists. */
    protected abstract boolean exists(String id);

    @Override
    public WebhookDeliveryEntity claimNextDue(final Date now) {
        // A fresh random token for each claim lets later calls prove that this claimant still
        // holds the lease once another worker has taken over an expired one.
        return claim(now, UUID.randomUUID().toString(), new Date(now.getTime() + claimLeaseMillis));
    }

    @Override
    public boolean markDelivered(final String id, final String claimToken) {
        return markDelivered(id, requireToken(claimToken), new Date());
    }

    @Override
    public boolean rescheduleOrFail(final String id, final String claimToken, final int currentAttempts, final String errorMessage) {
        // Attempts run from 1 to MAX_ATTEMPTS; anything outside that range would index past the
        // backoff table or record a count that was never claimed.
        if (currentAttempts < 1 || currentAttempts > MAX_ATTEMPTS) {
            throw new IllegalArgumentException("Invalid webhook attempt count.");
        }
        final Date now = new Date();
        // The last allowed attempt gets no next time, which marks the delivery failed. Otherwise
        // the wait is looked up by the attempt that just failed: attempt 1 waits 30 s, and attempt
        // 7 waits 7200 s, the last entry of the table.
        final Date nextAttemptAt = currentAttempts == MAX_ATTEMPTS
                ? null
                : new Date(now.getTime() + BACKOFF_SECONDS[currentAttempts - 1] * 1_000L);
        return endAttempt(id, requireToken(claimToken), currentAttempts, nextAttemptAt, errorMessage, now);
    }

    @Override
    public void enqueueOnce(final WebhookDeliveryEntity delivery) {
        // The id is the deduplication key, so without one a repeat enqueue could not be told from
        // a new one.
        if (delivery.getId() == null) {
            throw new IllegalArgumentException("Notification identity is required.");
        }
        try {
            // Inserts first and checks only on conflict, so that two concurrent enqueues of the
            // same id leave exactly one row.
            insert(delivery);
        } catch (final DuplicateRecordException duplicate) {
            // A duplicate is fine only when a delivery with this id really exists.
            if (!exists(delivery.getId())) {
                // A duplicate error with no matching row means the conflict came from something
                // other than this id, so it is rethrown.
                throw duplicate;
            }
        }
    }

    private static String requireToken(final String claimToken) {
        // A blank token would hand the lease check a value that does not come from claimNextDue,
        // so it is refused here.
        if (claimToken == null || claimToken.isBlank()) {
            throw new IllegalArgumentException("A webhook claim token is required.");
        }
        return claimToken;
    }

}
