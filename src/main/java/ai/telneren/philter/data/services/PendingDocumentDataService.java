package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.PendingDocumentEntity;

import java.util.Date;
import java.util.List;

/**
 * Access to the persistent asynchronous-job store.
 */
public interface PendingDocumentDataService {

    /**
     * The length of a job claim's lease.
     *
     * @return the lease in milliseconds
     */
    long getClaimLeaseMillis();

    /**
     * Save a new pending document.
     *
     * @param entity the pending document
     * @return the identifier of the stored entity
     */
    String save(final PendingDocumentEntity entity);

    /**
     * A point-in-time sample of one user's open queue.
     *
     * @param jobs open jobs
     * @param bytes bytes held by those jobs' documents
     * @param oldestAgeSeconds age of the oldest open job at measurement time
     */
    record QueueStats(long jobs, long bytes, long oldestAgeSeconds) {
    }

    /**
     * Sample the user's open queue.
     *
     * @param userId the owner whose queue to sample
     * @return the queue's current footprint
     */
    QueueStats queueStats(final String userId);

    /**
     * Find a pending document by its (user id, document id) pair.
     *
     * @param documentId document id
     * @param userId user id
     * @return the pending document, or null
     */
    PendingDocumentEntity findOneByDocumentIdAndUserId(final String documentId, final String userId);

    /**
     * List one page of a user's pending jobs, optionally limited to a status and a search text.
     *
     * @param userId the owner of the jobs
     * @param status a status to filter by, or null for all statuses
     * @param q text to find in the document id or file name, or null for no search
     * @param sort the sort field and direction, or null for the default order
     * @param offset the zero-based offset of the first job to return
     * @param limit the maximum number of jobs to return
     * @return the matching jobs and the count of all matching jobs
     */
    Listings.Page<PendingDocumentEntity> list(final String userId, final String status, final String q, final Listings.Sort sort, final int offset, final int limit);

    /**
     * Claim the next pending job.
     *
     * @param filterName the name of the filter that will process the job
     * @return the claimed job, or null when there is none
     */
    PendingDocumentEntity claimNextPending(final String filterName);

    /**
     * Reclaim jobs whose claim expired by the supplied instant.
     *
     * @param now claims expired at this instant are reclaimable
     * @param maxReclaims the number of reclaims after which a job fails instead
     * @return the number of jobs reclaimed
     */
    long reclaimStuckJobs(final Date now, final int maxReclaims);

    /**
     * Extend the lease while the caller still owns the claim.
     *
     * @param documentId the job identifier
     * @param claimToken the worker's claim token
     * @return true when the lease was renewed
     */
    boolean renewClaim(final String documentId, final String claimToken);

    /**
     * Advance a still-owned job into publication before mutating the destination.
     *
     * @param documentId the job identifier
     * @param claimToken the worker's claim token
     * @return true when the caller may publish
     */
    boolean beginPublication(final String documentId, final String claimToken);

    /**
     * Mark a pending document complete.
     *
     * @param documentId the id of the document
     * @param claimToken the worker's claim token
     * @param webhookUrl the webhook the result is posted to
     * @param result the filtered document
     * @return true when this call completed the job
     */
    boolean markComplete(final String documentId, final String claimToken, final String webhookUrl, final byte[] result);

    /**
     * Mark a pending document failed.
     *
     * @param documentId the id of the document
     * @param claimToken the worker's claim token
     * @param failureReason the reason the document failed to be filtered
     * @return true when this call failed the owned claim
     */
    boolean markFailed(final String documentId, final String claimToken, final String failureReason);

    /**
     * Delete every pending document for one document id of a user.
     *
     * @param userId user whose jobs may be cleared
     * @param documentId the document id
     * @return the number of deleted jobs
     */
    long deleteByDocumentIdAndUserId(final String userId, final String documentId);

    /**
     * Whether the user has queued or in-flight jobs under the context.
     *
     * @param userId the owner of the context and its jobs
     * @param contextName the context's name
     * @return true if any pending document for the context is still queued or in flight
     */
    boolean hasOpenJobsForContext(final String userId, final String contextName);

    /**
     * Select a bounded batch of completed jobs whose notification has not been handled.
     *
     * @param limit the maximum number to return
     * @return pending completed notifications
     */
    List<PendingDocumentEntity> pendingNotifications(final int limit);

    /**
     * Record one notification delivery attempt.
     *
     * @param jobId the completed job
     */
    void recordNotificationAttempt(final String jobId);

    /**
     * Mark a completed job's notification as handled.
     *
     * @param jobId the completed job
     */
    void acknowledgeNotification(final String jobId);

}
