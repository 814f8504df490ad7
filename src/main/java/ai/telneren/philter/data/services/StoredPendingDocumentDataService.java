package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.PendingDocumentEntity;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The behavior every job store shares: sealing a job's content under its owner, admitting jobs
 * one at a time in fair order, claim leases, and the retention setting. Subclasses keep the jobs
 * and make each hook below a single guarded write.
 *
 * <p>Rounds order the queue: a worker claims the lowest round first. A new job is offered the
 * round after both its owner's last round and the round the workers have reached, so an owner
 * who has queued many jobs waits behind one who has queued few, and an owner coming back after a
 * pause does not jump the queue with rounds left over from before.
 */
public abstract class StoredPendingDocumentDataService implements PendingDocumentDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PendingDocumentDataService.class);

    /** The status of a job waiting to be claimed. */
    private static final String PENDING = "PENDING";

    /**
     * A job as it is stored: the entity with its effective policy, input and output sealed under
     * the owner's key. A field without content is null.
     *
     * @param entity the job
     * @param effective the effective policy, sealed
     * @param input the document, sealed
     * @param output the filtered document, sealed
     */
    public record SealedJob(PendingDocumentEntity entity, SecretFields.Sealed effective,
                            SecretFields.SealedBytes input, SecretFields.SealedBytes output) {
    }

    protected final EncryptionService encryptionService;

    /** The current time in epoch milliseconds. */
    protected final LongSupplier clock;

    private final long claimLeaseMillis;

    private final AdmissionGuard guard;

    /**
     * The owner of each job this instance has claimed and not yet finished, by job id. Finishing a
     * job needs its owner, and the worker that finishes a job is the one that claimed it.
     */
    private final Map<String, String> claimedOwners = new ConcurrentHashMap<>();

    protected StoredPendingDocumentDataService(final EncryptionService encryptionService,
                                               final LongSupplier clock,
                                               final int claimLeaseSeconds,
                                               final AdmissionGuard guard) {
        this.encryptionService = encryptionService;
        this.clock = clock;
        // The seconds are widened to long before multiplying, so a large setting cannot overflow
        // int. 300 seconds gives 300_000 milliseconds.
        this.claimLeaseMillis = claimLeaseSeconds * 1_000L;
        this.guard = guard;
    }

    /** How long a worker holds a claim before the job may be reclaimed. */
    protected static int claimLeaseSeconds() {
        // Five minutes. A claim not renewed within this time may be reclaimed by another worker.
        return 300;
    }

    /** How long a finished job is kept once its notification has been handled: one day. */
    protected static long retentionSeconds() {
        // The L suffix keeps the product in long arithmetic: 24 * 60 * 60 = 86_400 seconds.
        return 24L * 60 * 60;
    }

    /**
     * Refuses a job the store cannot hold, with a {@link QueueCapacityException}.
     */
    protected abstract void requireStorable(final SealedJob job);

    /** The round the workers have reached. */
    protected abstract long globalRound();

    /** The round of the owner's last admitted job; 0 for an owner without one. */
    protected abstract long ownerRound(final String userId);

    /**
     * Called only inside the admission guard in save, after insert has returned.
     */
    protected abstract void setOwnerRound(final String userId, final long round);

    /**
     * Inserts the job. {@code planner} is given the owner's pending jobs in claim order and
     * returns the new job's round and the jobs whose round moves.
     *
     * @return the job's id
     */
    protected abstract String insert(final SealedJob job,
                                     final Function<List<FairnessKeys.Queued>, FairnessKeys.Plan> planner);

    /**
     * Takes the next pending job for the worker, or returns null when there is none.
     */
    protected abstract PendingDocumentEntity claim(final String workerId, final String claimToken,
                                                   final Date now, final Date claimExpiresAt);

    /** Extends an unexpired claim whose publication has not started. */
    protected abstract boolean renew(final String id, final String claimToken, final Date now, final Date claimExpiresAt);

    /** Starts publication of an unexpired claim. */
    protected abstract boolean begin(final String id, final String claimToken, final Date now);

    /** Completes a claimed job whose publication has started, storing its output. */
    protected abstract boolean complete(final String id, final String userId, final String claimToken,
                                        final SecretFields.SealedBytes output, final Date now);

    /** Fails a claimed job. */
    protected abstract boolean fail(final String id, final String claimToken, final String errorMessage, final Date now);

    /**
     * Deletes the document's jobs that are neither processing nor awaiting notification.
     *
     * @return the number deleted
     */
    protected abstract long deleteNotified(final String documentId, final String userId);

    protected abstract boolean isProcessing(final String documentId, final String userId);

    protected abstract boolean hasPendingNotification(final String documentId, final String userId);

    private Date now() {
        return new Date(clock.getAsLong());
    }

    @Override
    public long getClaimLeaseMillis() {
        return claimLeaseMillis;
    }

    /**
     * Seals the job's content under its owner and admits it under the admission guard, so the
     * rounds read and written here are not interleaved with another admission.
     */
    @Override
    public String save(final PendingDocumentEntity entity) {

        final String owner = entity.getUserId();

        // A job is new when it is saved: without a status it waits to be claimed, and without a
        // submission time it was submitted now.
        if (entity.getStatus() == null) {
            entity.setStatus(PENDING);
        }
        if (entity.getSubmittedAt() == null) {
            entity.setSubmittedAt(now());
        }

        // Status and submission time are set before sealing, so the stored entity carries them.
        // Each content is sealed under the owner.
        final SealedJob job = new SealedJob(entity,
                SecretFields.seal(encryptionService, entity.getEffectiveJson(), owner),
                SecretFields.sealBytes(encryptionService, entity.getInput(), owner),
                SecretFields.sealBytes(encryptionService, entity.getOutput(), owner));

        requireStorable(job);

        // The capacity check runs before the guard is entered, so a refused job never reads or
        // moves any round. The sealing above is also done outside the guard.
        return guard.execute(() -> {

            // Example: an owner at round 9, with workers at round 4, is offered round 10. An owner
            // still at round 2 after a pause, with workers at round 7, is offered round 8.
            final long round = Math.max(ownerRound(owner), globalRound()) + 1;
            final String key = entity.getFairnessKey();

            final String id = insert(job, queued -> FairnessKeys.plan(queued, key, round));

            // The offered round is above every round the owner's pending jobs hold, so it stays
            // the owner's highest whichever job the plan gave it to.
            setOwnerRound(owner, round);

            return id;

        });

    }

    @Override
    public PendingDocumentEntity claimNextPending(final String filterName) {

        // One timestamp is both the claim time and the start of the lease. Example: now 1_000_000
        // with the default 300-second lease expires at 1_300_000.
        final Date now = now();
        // A fresh random token for each claim lets later calls prove that this worker still holds
        // the claim once another worker may have reclaimed it.
        final PendingDocumentEntity claimed = claim(filterName, UUID.randomUUID().toString(), now,
                new Date(now.getTime() + claimLeaseMillis));

        if (claimed != null) {
            // The owner is recorded only on a successful claim. On any other instance,
            // markComplete finds no owner for this job and returns false.
            claimedOwners.put(claimed.getId(), claimed.getUserId());
        }

        return claimed;

    }

    @Override
    public boolean renewClaim(final String documentId, final String claimToken) {
        final Date now = now();
        // The new expiry is measured from now, not added to the old one. Renewing at 1_200_000
        // with a 300_000 lease gives 1_500_000.
        return renew(documentId, requireToken(claimToken), now, new Date(now.getTime() + claimLeaseMillis));
    }

    @Override
    public boolean beginPublication(final String documentId, final String claimToken) {
        return begin(documentId, requireToken(claimToken), now());
    }

    /**
     * Only a job this instance claimed can be completed here, since its owner is known only from
     * the claim. The output is sealed under that owner.
     */
    @Override
    public boolean markComplete(final String documentId, final String claimToken, final String webhookUrl,
                                final byte[] result) {

        // The token is checked first, so a blank token throws even for a job this instance does
        // not hold.
        requireToken(claimToken);

        // A job claimed through another instance, or one already completed here, has no entry and
        // is refused without touching storage.
        final String owner = claimedOwners.get(documentId);
        if (owner == null) {
            LOGGER.warn("Job {} cannot be completed: this instance does not hold its claim.", documentId);
            return false;
        }

        final boolean completed = complete(documentId, owner, claimToken,
                SecretFields.sealBytes(encryptionService, result, owner), now());

        // The entry is kept after a refused completion, so the same worker can try again with its
        // token.
        if (completed) {
            claimedOwners.remove(documentId);
        }

        return completed;

    }

    @Override
    public boolean markFailed(final String documentId, final String claimToken, final String failureReason) {

        // Failing needs no owner, so unlike markComplete it does not depend on this instance
        // having made the claim. The entry is dropped only when storage accepts the failure.
        final boolean failed = fail(documentId, requireToken(claimToken), failureReason, now());

        if (failed) {
            claimedOwners.remove(documentId);
        }

        return failed;

    }

    /**
     * A job still processing, or one whose notification is still owed, is kept; then nothing is
     * deleted.
     */
    @Override
    public long deleteByDocumentIdAndUserId(final String userId, final String documentId) {

        // The hooks take the document id before the user id, while this method receives them the
        // other way round. Keep that order when editing.
        if (isProcessing(documentId, userId) || hasPendingNotification(documentId, userId)) {
            LOGGER.info("Jobs for document {} are kept: one is processing or its notification is still owed.", documentId);
            return 0L;
        }

        return deleteNotified(documentId, userId);

    }

    /**
     * Returns the token so callers can check and pass it in one expression.
     */
    private static String requireToken(final String claimToken) {
        // A blank token could not come from claimNextPending, so it is refused rather than matched.
        if (claimToken == null || claimToken.isBlank()) {
            throw new IllegalArgumentException("A job claim token is required.");
        }
        return claimToken;
    }

}
