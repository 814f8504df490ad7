/*
 * Stores document-processing jobs in the SQLite pending_documents table and supplies the storage
 * steps that the inherited queue logic calls. A submission prunes expired rows, lets the supplied
 * planner reassign the fairness rounds of the owner's pending jobs, and then inserts the new
 * sealed row. A claim takes the pending job with the lowest fairness round, marks it PROCESSING
 * with a token and a lease, and raises the global round in queue_scheduling. The worker then
 * renews its lease, calls begin once publication starts, and finishes with complete or fail, and
 * each of these updates must match the token. Finished jobs set notification_pending, and
 * acknowledging that notification sets retention_at, which prune later uses to delete the row.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.PendingDocumentEntity;
import ai.telneren.philter.data.services.FairnessKeys;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PendingDocumentDataService;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPendingDocumentDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Queue backed by the {@code pending_documents} table. Jobs are claimed in
 * fairness-round order; a claimed job becomes {@code PROCESSING} and is
 * finished by {@link #complete} or {@link #fail}, each guarded by matching
 * {@code status = 'PROCESSING'} and the claim token.
 *
 * <p>A {@code PROCESSING} job whose claim has expired before publication
 * started is returned to {@code PENDING} by {@link #reclaimStuckJobs}, or
 * marked {@code FAILED} once it has been reclaimed the maximum number of times.
 */
public class SqlitePendingDocumentDataService extends StoredPendingDocumentDataService
        implements SqliteRetention.Expiring {

    private static final String OPEN = "status IN ('PENDING', 'PROCESSING')";

    /**
     * Supplies the connections for every query. Each method runs all of its statements inside one
     * read or write callback on this database.
     */
    private final SqliteDatabase database;

    private static final String OWNED = "id = ? AND status = 'PROCESSING' AND claim_token = ?";

    public SqlitePendingDocumentDataService(final SqliteDatabase database,
                                            final EncryptionService encryptionService) {
        // Uses the wall clock and the default lease length from claimLeaseSeconds().
        this(database, encryptionService, System::currentTimeMillis, claimLeaseSeconds());
    }

    /**
     * Lets the caller supply the clock, for example a fixed one, while keeping the default lease
     * length.
     */
    SqlitePendingDocumentDataService(final SqliteDatabase database,
                                     final EncryptionService encryptionService,
                                     final LongSupplier clock) {
        this(database, encryptionService, clock, claimLeaseSeconds());
    }

    SqlitePendingDocumentDataService(final SqliteDatabase database,
                                     final EncryptionService encryptionService,
                                     final LongSupplier clock,
                                     final int claimLeaseSeconds) {
        // The admission guard is built on the same database that holds the queue.
        super(encryptionService, clock, claimLeaseSeconds, new SqliteAdmissionGuard(database));
        this.database = database;
    }

    /**
     * Maps one row to an entity. With withContent false, the encrypted effective JSON, input and
     * output stay unset and nothing is decrypted. list and pendingNotifications pass false, while
     * the single-job lookups pass true.
     */
    private PendingDocumentEntity read(final Sql.Row row,
                                       final boolean withContent) throws SQLException {
        final PendingDocumentEntity entity = new PendingDocumentEntity();
        entity.setId(row.string("id"));
        entity.setUserId(row.string("user_id"));
        entity.setDocumentId(row.string("document_id"));
        entity.setFileName(row.string("file_name"));
        entity.setInputMimeType(row.string("input_mime_type"));
        entity.setOutputMimeType(row.string("output_mime_type"));
        entity.setPolicyName(row.string("policy_name"));
        final Integer version = row.integer("policy_version");
        // A NULL policy_version reads back as -1, while a stored 3 stays 3.
        entity.setPolicyVersion(version == null ? -1 : version);
        entity.setPolicyContentHash(row.string("policy_content_hash"));
        entity.setContextName(row.string("context_name"));
        entity.setFairnessKey(row.string("fairness_key"));
        entity.setClientIpAddress(row.string("client_ip_address"));
        entity.setEffectiveHash(row.string("effective_hash"));
        entity.setStatus(row.string("status"));
        entity.setErrorMessage(row.string("error_message"));
        if (withContent) {
            // Each secret column is opened with the encryption service together with the key
            // column stored beside it.
            entity.setEffectiveJson(SecretFields.open(encryptionService, row.string("effective_json"), row.string("effective_key")));
            entity.setInput(SecretFields.openBytes(encryptionService, row.bytes("input"), row.string("input_encrypted_key")));
            entity.setOutput(SecretFields.openBytes(encryptionService, row.bytes("output"), row.string("output_encrypted_key")));
        }
        entity.setSubmittedAt(row.date("submitted_at"));
        entity.setStartedAt(row.date("started_at"));
        entity.setCompletedAt(row.date("completed_at"));
        entity.setClaimedBy(row.string("claimed_by"));
        entity.setClaimedAt(row.date("claimed_at"));
        entity.setClaimToken(row.string("claim_token"));
        entity.setClaimExpiresAt(row.date("claim_expires_at"));
        entity.setReclaimCount(row.intValue("reclaim_count"));
        return entity;
    }

    /**
     * Runs prune in its own write, apart from the pruning that insert performs.
     */
    @Override
    public void removeExpired() {
        database.write(connection -> {
            prune(connection);
            return null;
        });
    }

    /**
     * Deletes rows whose retention_at is at least retentionSeconds old. For example, with
     * retention 86400 and the clock at 1,000,000,000 ms, rows with retention_at at or before
     * 913,600,000 ms go. A NULL retention_at never matches, and in this class only
     * acknowledgeNotification sets that column.
     */
    private void prune(final Connection connection) throws SQLException {
        Sql.update(connection, "DELETE FROM pending_documents WHERE retention_at <= ?",
                new java.util.Date(clock.getAsLong() - retentionSeconds() * 1000L));
    }

    @Override
    protected void requireStorable(final SealedJob job) {
    }

    /**
     * Reads one owner's round from queue_scheduling. A missing row counts as round 0.
     */
    private long round(final String owner) {
        final Long round = database.read(connection -> Sql.first(connection,
                "SELECT round FROM queue_scheduling WHERE owner = ?",
                row -> row.longValue("round"), owner));
        return round == null ? 0L : round;
    }

    @Override
    protected long globalRound() {
        // The global round is stored in the same table under the owner key 'global'. claim raises
        // it to the round of each job it takes.
        return round("global");
    }

    @Override
    protected long ownerRound(final String userId) {
        return round(userId);
    }

    @Override
    protected void setOwnerRound(final String userId, final long round) {
        // Inserts or overwrites the owner's round. Unlike the update in claim, this replaces the
        // value even when the new round is lower.
        database.write(connection -> Sql.update(connection,
                "INSERT INTO queue_scheduling (owner, round) VALUES (?, ?) "
                        + "ON CONFLICT (owner) DO UPDATE SET round = excluded.round",
                userId, round));
    }

    @Override
    protected String insert(final SealedJob job,
                            final Function<List<FairnessKeys.Queued>, FairnessKeys.Plan> planner) {
        final PendingDocumentEntity entity = job.entity();
        // Keeps an id the caller already set; otherwise a new one is generated.
        final String id = entity.getId() != null ? entity.getId() : RecordIds.newId();
        final SecretFields.Sealed effective = job.effective();
        final SecretFields.SealedBytes input = job.input();
        final SecretFields.SealedBytes output = job.output();
        database.write(connection -> {
            // Pruning runs inside every submission's write, so expired rows are removed even
            // without calls to removeExpired.
            prune(connection);
            // The planner receives the owner's PENDING jobs in the same order that claim uses. It
            // returns the round for the new job and any rounds to move.
            final FairnessKeys.Plan plan = planner.apply(Sql.query(connection,
                    "SELECT id, fairness_key, fairness_round FROM pending_documents "
                            + "WHERE user_id = ? AND status = ? "
                            + "ORDER BY fairness_round ASC, submitted_at ASC, seq ASC",
                    row -> new FairnessKeys.Queued(row.string("id"), row.string("fairness_key"),
                            row.longValue("fairness_round")),
                    entity.getUserId(), "PENDING"));
            // Each reassigned entry maps a job id to its new round. These updates are applied
            // before the new row is inserted.
            for (final Map.Entry<String, Long> moved : plan.reassigned().entrySet()) {
                Sql.update(connection,
                        "UPDATE pending_documents SET fairness_round = ? WHERE id = ?",
                        moved.getValue(), moved.getKey());
            }
            // input_size is taken from the plaintext input length, or 0 without input, and
            // queueStats sums this column. Each secret column receives its ciphertext and key as a
            // pair, or NULL for both when that field is absent.
            return Sql.update(connection,
                    "INSERT INTO pending_documents (id, user_id, document_id, file_name, "
                            + "input_mime_type, output_mime_type, policy_name, policy_version, policy_content_hash, context_name, "
                            + "client_ip_address, input_size, effective_hash, "
                            + "effective_json, effective_key, status, error_message, input, input_encrypted_key, "
                            + "output, output_encrypted_key, submitted_at, started_at, completed_at, "
                            + "claimed_by, claimed_at, claim_token, claim_expires_at, reclaim_count, "
                            + "fairness_round, fairness_key) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, entity.getUserId(), entity.getDocumentId(), entity.getFileName(),
                    entity.getInputMimeType(), entity.getOutputMimeType(),
                    entity.getPolicyName(), entity.getPolicyVersion(), entity.getPolicyContentHash(),
                    entity.getContextName(), entity.getClientIpAddress(),
                    entity.getInput() == null ? 0L : entity.getInput().length,
                    entity.getEffectiveHash(),
                    effective == null ? null : effective.ciphertext(),
                    effective == null ? null : effective.key(),
                    entity.getStatus(), entity.getErrorMessage(),
                    input == null ? null : input.ciphertext(),
                    input == null ? null : input.key(),
                    output == null ? null : output.ciphertext(),
                    output == null ? null : output.key(),
                    entity.getSubmittedAt(), entity.getStartedAt(), entity.getCompletedAt(),
                    entity.getClaimedBy(), entity.getClaimedAt(), entity.getClaimToken(),
                    entity.getClaimExpiresAt(), entity.getReclaimCount(),
                    plan.round(), entity.getFairnessKey());
        });
        return id;
    }

    /**
     * Counts open (PENDING or PROCESSING) jobs, sums their input sizes and reports the age of the
     * oldest in whole seconds. A null owner covers all users.
     */
    @Override
    public PendingDocumentDataService.QueueStats queueStats(final String owner) {
        final long now = clock.getAsLong();
        return database.read(connection -> {
            final String where = " WHERE status IN ('PENDING', 'PROCESSING')"
                    + (owner == null ? "" : " AND user_id = ?");
            final Object[] params = owner == null ? new Object[0] : new Object[]{owner};
            return Sql.first(connection,
                    "SELECT COUNT(*) AS jobs, ifnull(SUM(input_size), 0) AS bytes, MIN(submitted_at) AS oldest "
                            + "FROM pending_documents" + where,
                    row -> {
                        final java.util.Date oldest = row.date("oldest");
                        // Example: now at 10,000 ms and oldest at 4,500 ms gives 5 seconds. An
                        // oldest in the future clamps to 0. With no open jobs, MIN returns NULL,
                        // so the age is 0 and ifnull turns the NULL sum into a byte count of 0.
                        return new PendingDocumentDataService.QueueStats(row.longValue("jobs"),
                                row.longValue("bytes"),
                                oldest == null ? 0L : Math.max(0L, (now - Math.min(now, oldest.getTime())) / 1000L));
                    },
                    params);
        });
    }

    /**
     * Returns the job with its decrypted content. Sql.first yields null when no row matches, as
     * claim relies on for an empty queue.
     */
    @Override
    public PendingDocumentEntity findOneByDocumentIdAndUserId(final String documentId,
                                                              final String userId) {
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM pending_documents WHERE document_id = ? AND user_id = ?",
                row -> read(row, true), documentId, userId));
    }

    /**
     * Pages one user's jobs, with an optional exact status and an optional search across
     * document_id and file_name. Content is not decrypted.
     */
    @Override
    public Listings.Page<PendingDocumentEntity> list(final String userId,
                                                     final String status,
                                                     final String q,
                                                     final Listings.Sort sort,
                                                     final int offset,
                                                     final int limit) {
        // Parameters must follow placeholder order: user, then status, then the search values.
        final List<Object> params = new java.util.ArrayList<>(List.of(userId));
        String state = null;
        if (status != null) {
            state = "status = ?";
            params.add(status);
        }
        String search = null;
        if (q != null && !q.isBlank()) {
            final List<Object> searchParams = new java.util.ArrayList<>();
            // Sql.contains appends its own values to searchParams, which are added after the
            // status value. The two conditions are joined with OR and combined with the other
            // filters through Sql.where.
            search = Sql.contains("document_id", q, searchParams) + " OR "
                    + Sql.contains("file_name", q, searchParams);
            params.addAll(searchParams);
        }
        // state and search are null when their filter is absent.
        final String where = Sql.where("user_id = ?", state, search);
        return database.read(connection -> Sql.page(connection, "pending_documents",
                where, params, sort, offset, limit, row -> read(row, false)));
    }

    /**
     * Takes the next pending job for workerId with a lease until claimExpiresAt, or returns null
     * when nothing is pending.
     */
    @Override
    protected PendingDocumentEntity claim(final String workerId,
                                          final String claimToken,
                                          final java.util.Date now,
                                          final java.util.Date claimExpiresAt) {
        return database.write(connection -> {
            // Order is lowest fairness_round, then earliest submitted_at, with seq as the final
            // tiebreaker.
            final Object[] next = Sql.first(connection,
                    "SELECT id, fairness_round FROM pending_documents WHERE status = ? "
                            + "ORDER BY fairness_round ASC, submitted_at ASC, seq ASC LIMIT 1",
                    row -> new Object[]{row.string("id"), row.longValue("fairness_round")},
                    "PENDING");
            if (next == null) {
                return null;
            }
            // Clearing publication_started_at means the new holder must call begin again before it
            // can complete. started_at restarts at this claim.
            Sql.update(connection,
                    "UPDATE pending_documents SET status = ?, claimed_by = ?, claimed_at = ?, "
                            + "claim_token = ?, claim_expires_at = ?, publication_started_at = NULL, "
                            + "started_at = ? WHERE id = ?",
                    "PROCESSING", workerId, now, claimToken, claimExpiresAt,
                    now, next[0]);
            // Raises the global round but never lowers it. With global at 7, claiming a job in
            // round 5 leaves it at 7, and a job in round 9 sets it to 9.
            Sql.update(connection,
                    "INSERT INTO queue_scheduling (owner, round) VALUES ('global', ?) "
                            + "ON CONFLICT (owner) DO UPDATE SET round = max(round, excluded.round)",
                    next[1]);
            // Re-reads the full row so the returned entity carries the new claim fields and
            // decrypted content.
            return Sql.first(connection,
                    "SELECT * FROM pending_documents WHERE id = ?",
                    row -> read(row, true), next[0]);
        });
    }

    @Override
    public long reclaimStuckJobs(final java.util.Date now, final int maxReclaims) {
        return database.write(connection -> {
            // A job is stuck when its lease expired by now and publication never began. Jobs
            // already publishing are left to complete or fail.
            final String stuck = "status = 'PROCESSING' AND claim_expires_at <= ? AND publication_started_at IS NULL";
            // Jobs already reclaimed maxReclaims times are failed, their input dropped and a
            // notification queued. completed_at takes the clock's time, while expiry is judged
            // against the now argument.
            Sql.update(connection,
                    "UPDATE pending_documents SET status = ?, error_message = ?, completed_at = ?, "
                            + "notification_pending = 1, input = NULL, input_encrypted_key = NULL, "
                            + "claimed_by = NULL, claimed_at = NULL, claim_token = NULL, "
                            + "claim_expires_at = NULL WHERE " + stuck + " AND reclaim_count >= ?",
                    "FAILED",
                    "Abandoned after " + maxReclaims + " attempts; the worker did not complete this document.",
                    new java.util.Date(clock.getAsLong()), now, maxReclaims);
            // Requeues the remaining stuck jobs and bumps their reclaim_count. With maxReclaims 3,
            // a job at count 2 returns to PENDING with count 3, and its next expiry fails it. Only
            // requeued jobs are counted in the result.
            return (long) Sql.update(connection,
                    "UPDATE pending_documents SET status = ?, reclaim_count = reclaim_count + 1, "
                            + "claimed_by = NULL, claimed_at = NULL, claim_token = NULL, "
                            + "claim_expires_at = NULL, started_at = NULL WHERE " + stuck + " AND reclaim_count < ?",
                    "PENDING", now, maxReclaims);
        });
    }

    /**
     * Extends the lease only while the token matches, the lease has not yet expired at now and
     * publication has not begun. It returns false otherwise.
     */
    @Override
    protected boolean renew(final String id,
                            final String claimToken,
                            final java.util.Date now,
                            final java.util.Date claimExpiresAt) {
        return database.write(connection -> Sql.update(connection,
                "UPDATE pending_documents SET claim_expires_at = ? WHERE id = ? "
                        + "AND status = 'PROCESSING' AND claim_token = ? AND claim_expires_at > ? "
                        + "AND publication_started_at IS NULL",
                claimExpiresAt, id, claimToken, now)) == 1;
    }

    /**
     * Marks publication as started, which needs an unexpired lease and the matching token. After
     * this, renew and reclaimStuckJobs no longer touch the job.
     */
    @Override
    protected boolean begin(final String id, final String claimToken, final java.util.Date now) {
        return database.write(connection -> Sql.update(connection,
                "UPDATE pending_documents SET publication_started_at = ? WHERE id = ? "
                        + "AND status = 'PROCESSING' AND claim_token = ? AND claim_expires_at > ? "
                        + "AND publication_started_at IS NULL",
                now, id, claimToken, now)) == 1;
    }

    /**
     * Succeeds only after begin, and only for the token holder and owning user. It stores the
     * sealed output and drops the input.
     */
    @Override
    protected boolean complete(final String id,
                               final String userId,
                               final String claimToken,
                               final SecretFields.SealedBytes output,
                               final java.util.Date now) {
        return database.write(connection -> Sql.update(connection,
                "UPDATE pending_documents SET status = ?, output = ?, output_encrypted_key = ?, "
                        + "completed_at = ?, notification_pending = 1, input = NULL, input_encrypted_key = NULL "
                        + "WHERE id = ? AND status = 'PROCESSING' AND claim_token = ? AND user_id = ? "
                        + "AND publication_started_at IS NOT NULL",
                "COMPLETE", output == null ? null : output.ciphertext(),
                output == null ? null : output.key(), now, id,
                claimToken, userId)) == 1;
    }

    /**
     * Allowed after begin whatever the lease, or before begin only while the lease is unexpired by
     * the clock rather than the now argument. Like complete, it drops the input and queues a
     * notification.
     */
    @Override
    protected boolean fail(final String id,
                           final String claimToken,
                           final String errorMessage,
                           final java.util.Date now) {
        return database.write(connection -> Sql.update(connection,
                "UPDATE pending_documents SET status = ?, error_message = ?, completed_at = ?, "
                        + "notification_pending = 1, input = NULL, input_encrypted_key = NULL "
                        + "WHERE id = ? AND status = 'PROCESSING' AND claim_token = ? "
                        + "AND (publication_started_at IS NOT NULL OR claim_expires_at > ?)",
                "FAILED", errorMessage, now, id,
                claimToken, new java.util.Date(clock.getAsLong()))) == 1;
    }

    /**
     * Deletes the document's rows that are not PROCESSING and have no notification outstanding,
     * and returns how many were removed.
     */
    @Override
    protected long deleteNotified(final String documentId, final String userId) {
        return database.write(connection -> (long) Sql.update(connection,
                "DELETE FROM pending_documents WHERE document_id = ? AND user_id = ? "
                        + "AND notification_pending = 0 AND status <> ?",
                documentId, userId, "PROCESSING"));
    }

    @Override
    protected boolean isProcessing(final String documentId, final String userId) {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM pending_documents WHERE document_id = ? AND user_id = ? AND status = ?",
                documentId, userId, "PROCESSING")) > 0L;
    }

    @Override
    protected boolean hasPendingNotification(final String documentId, final String userId) {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM pending_documents WHERE document_id = ? AND user_id = ? AND notification_pending = 1",
                documentId, userId)) > 0L;
    }

    @Override
    public boolean hasOpenJobsForContext(final String userId, final String contextName) {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM pending_documents WHERE user_id = ? AND context_name = ? "
                        + "AND status IN ('PENDING', 'PROCESSING')",
                userId, contextName)) > 0L;
    }

    /**
     * NULL sorts first in SQLite ascending order, so jobs never attempted come before retried
     * ones, and ties fall to completed_at and then seq.
     */
    @Override
    public List<PendingDocumentEntity> pendingNotifications(final int limit) {
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM pending_documents WHERE notification_pending = 1 "
                        + "ORDER BY notification_attempted_at ASC, completed_at ASC, seq ASC LIMIT ?",
                row -> read(row, false), limit));
    }

    /**
     * Stamping the attempt time moves the job behind the others in pendingNotifications. It has no
     * effect once the job is acknowledged.
     */
    @Override
    public void recordNotificationAttempt(final String jobId) {
        database.write(connection -> Sql.update(connection,
                "UPDATE pending_documents SET notification_attempted_at = ? WHERE id = ? AND notification_pending = 1",
                new java.util.Date(clock.getAsLong()), jobId));
    }

    /**
     * Clears the notification and starts the retention period that prune measures from
     * retention_at.
     */
    @Override
    public void acknowledgeNotification(final String jobId) {
        database.write(connection -> Sql.update(connection,
                "UPDATE pending_documents SET notification_pending = 0, retention_at = ? "
                        + "WHERE id = ? AND notification_pending = 1",
                new java.util.Date(clock.getAsLong()), jobId));
    }

}
