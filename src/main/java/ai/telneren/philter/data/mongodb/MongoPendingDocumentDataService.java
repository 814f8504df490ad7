package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.PendingDocumentEntity;
import ai.telneren.philter.data.services.AdmissionGuard;
import ai.telneren.philter.data.services.FairnessKeys;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.PendingDocumentDataService;
import ai.telneren.philter.data.services.QueueCapacityException;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredPendingDocumentDataService;
import ai.telneren.philter.services.encryption.EncryptionService;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.conversions.Bson;
import org.bson.types.Binary;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gt;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.inc;
import static com.mongodb.client.model.Updates.max;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.setOnInsert;
import static com.mongodb.client.model.Updates.unset;

/**
 * Queue backed by the {@code pending_documents} collection. Jobs are claimed in fairness-round
 * order; a claimed job becomes {@code PROCESSING} and is finished by {@link #complete} or
 * {@link #fail}, each guarded by matching {@code status = PROCESSING} and the claim token.
 *
 * <p>A {@code PROCESSING} job whose claim has expired before publication started is returned to
 * {@code PENDING} by {@link #reclaimStuckJobs}, or marked {@code FAILED} once it has been reclaimed
 * the maximum number of times. Scheduling rounds live in {@code queue_scheduling}, one document per
 * owner plus {@code global}, and admission is serialized through {@code queue_admission}.
 */
public class MongoPendingDocumentDataService extends StoredPendingDocumentDataService {

    /** The largest document MongoDB stores. */
    static final int MAX_DOCUMENT_BYTES = 16 * 1024 * 1024;

    /** Room for the scheduling fields added to a job as it is inserted. */
    private static final int INSERT_OVERHEAD_BYTES = 1024;

    /** The sealed fields a listing leaves unread, so it never decrypts a document. */
    private static final List<String> CONTENT = List.of("effective_json", "effective_key",
            "input", "input_encrypted_key", "output", "output_encrypted_key");

    /**
     * Open means not yet COMPLETE or FAILED. This is used by queueStats and hasOpenJobsForContext.
     */
    private static final Bson OPEN = in("status", "PENDING", "PROCESSING");

    private final MongoCollection<Document> collection;
    private final MongoCollection<Document> scheduling;

    public MongoPendingDocumentDataService(final MongoClient mongoClient,
                                           final EncryptionService encryptionService,
                                           final AuditEventPublisher auditEventPublisher) {

        // Time comes from the system clock, and admission goes through a single shared guard
        // document.
        super(encryptionService, System::currentTimeMillis, claimLeaseSeconds(), new MongoAdmissionGuard(mongoClient));

        final MongoRecords<PendingDocumentEntity> records = new MongoRecords<>(mongoClient, "pending_documents",
                entity -> PendingDocumentDocuments.toDocument(entity, encryptionService));
        this.collection = records.collection;
        this.scheduling = mongoClient.getDatabase("philter").getCollection("queue_scheduling");

        // Serves byDocument lookups.
        records.ensureIndex(Indexes.ascending("user_id", "document_id"));
        // Serves the claim filter on status and its sort order.
        records.ensureIndex(Indexes.ascending("status", "fairness_round", "submitted_at"));
        // Serves the retention_at range deleted by prune.
        records.ensureIndex(Indexes.ascending("retention_at"));

    }

    private Date now() {
        return new Date(clock.getAsLong());
    }

    private static Bson byId(final String id) {
        return eq("_id", MongoIds.objectId(id));
    }

    private static Bson byDocument(final String documentId, final String userId) {
        return and(eq("document_id", documentId), eq("user_id", MongoIds.objectId(userId)));
    }

    /**
     * The job as it stands, with the effective policy and the document bytes opened.
     */
    private PendingDocumentEntity withContent(final Document document) {
        return PendingDocumentDocuments.fromDocument(document, encryptionService);
    }

    /**
     * The job without its sealed fields, which are left unopened.
     */
    private PendingDocumentEntity withoutContent(final Document document) {
        // The fields are removed from a copy, so the fetched document itself is left unchanged.
        final Document clear = new Document(document);
        CONTENT.forEach(clear::remove);
        return PendingDocumentDocuments.fromDocument(clear, encryptionService);
    }

    /**
     * Deletes jobs whose retention_at is more than retentionSeconds() in the past. Jobs without a
     * retention_at never match.
     */
    private void prune() {
        // The long multiply keeps large retention values from overflowing int. For example,
        // retention 86400 puts the cutoff 86,400,000 ms before now. retention_at is set on
        // acknowledgement, so jobs are removed that long after it.
        collection.deleteMany(lte("retention_at", new Date(clock.getAsLong() - retentionSeconds() * 1000L)));
    }

    /**
     * A job must fit in one MongoDB document, sealed content included.
     */
    @Override
    protected void requireStorable(final SealedJob job) {
        // The size is that of the job encoded as BSON with the default codecs. With 1024 bytes
        // reserved, the largest job accepted encodes to 16,776,192 bytes (16,777,216 - 1024).
        final int size = new RawBsonDocument(PendingDocumentDocuments.toDocument(job),
                MongoClientSettings.getDefaultCodecRegistry().get(Document.class)).getByteBuffer().remaining();
        if (size + INSERT_OVERHEAD_BYTES > MAX_DOCUMENT_BYTES) {
            throw new QueueCapacityException("The document is too large to queue: with its policy it takes "
                    + size + " bytes, and MongoDB stores at most " + MAX_DOCUMENT_BYTES + " in one job.", 413);
        }
    }

    /**
     * Owners are keyed by ObjectId and the global round by the string "global", so no user id can
     * collide with the global document.
     */
    private long round(final Object owner) {
        final Document round = scheduling.find(eq("_id", owner)).first();
        // An owner with no scheduling document is treated as being in round 0.
        return round != null && round.get("round") instanceof Number number ? number.longValue() : 0L;
    }

    @Override
    protected long globalRound() {
        return round("global");
    }

    @Override
    protected long ownerRound(final String userId) {
        return round(MongoIds.objectId(userId));
    }

    @Override
    protected void setOwnerRound(final String userId, final long round) {
        // Overwrites the owner's round outright. The global round in claim, by contrast, only
        // moves forward.
        scheduling.updateOne(eq("_id", MongoIds.objectId(userId)), set("round", round), new UpdateOptions().upsert(true));
    }

    @Override
    protected String insert(final SealedJob job,
                            final Function<List<FairnessKeys.Queued>, FairnessKeys.Plan> planner) {

        final PendingDocumentEntity entity = job.entity();

        // Expired jobs are removed before the planner reads the queue, so they cannot influence
        // the new job's round.
        prune();

        // The planner sees only this user's PENDING jobs, in claim order. It may move existing
        // jobs to other rounds and picks the round for the new job.
        final List<FairnessKeys.Queued> queued = new ArrayList<>();
        // This sort matches the claim order in claim, so the planner sees jobs in the order
        // workers will take them. A missing fairness_round is read as 0, as claim does.
        for (final Document pending : collection.find(and(eq("user_id", MongoIds.objectId(entity.getUserId())),
                        eq("status", "PENDING")))
                .projection(Projections.include("fairness_key", "fairness_round"))
                .sort(Sorts.ascending("fairness_round", "submitted_at", "_id"))) {
            queued.add(new FairnessKeys.Queued(MongoIds.hex(pending.getObjectId("_id")), pending.getString("fairness_key"),
                    pending.get("fairness_round") instanceof Number number ? number.longValue() : 0L));
        }
        final FairnessKeys.Plan plan = planner.apply(queued);
        // Each move is its own update, applied before the new job is inserted. The keys are the
        // hex ids built above.
        for (final Map.Entry<String, Long> moved : plan.reassigned().entrySet()) {
            collection.updateOne(byId(moved.getKey()), set("fairness_round", moved.getValue()));
        }

        // A caller-supplied id is kept; otherwise the driver generates one, and that id is what
        // this method returns.
        final Document document = PendingDocumentDocuments.toDocument(job)
                .append("fairness_round", plan.round())
                .append("notification_pending", false);
        // asObjectId requires an ObjectId _id. Any other id type throws here, after the insert has
        // already happened.
        return MongoIds.hex(collection.insertOne(document).getInsertedId().asObjectId().getValue());

    }

    @Override
    public PendingDocumentDataService.QueueStats queueStats(final String owner) {

        // Taken once, so every age in this call is measured against the same instant.
        final long now = clock.getAsLong();

        // A null group id folds all matches into one group. Jobs without input_size add 0 to
        // bytes, and jobs without submitted_at are ignored by the min.
        final Document stats = collection.aggregate(List.of(
                Aggregates.match(owner == null ? OPEN : and(OPEN, eq("user_id", MongoIds.objectId(owner)))),
                Aggregates.group(null,
                        Accumulators.sum("jobs", 1),
                        Accumulators.sum("bytes", "$input_size"),
                        Accumulators.min("oldest", "$submitted_at")))).first();

        // No open jobs gives no group at all.
        if (stats == null) {
            // Zero jobs, zero bytes and zero age.
            return new PendingDocumentDataService.QueueStats(0L, 0L, 0L);
        }

        final Date oldest = stats.getDate("oldest");
        // The age is in whole seconds and never negative. An oldest submitted_at in the future
        // gives 0, and one 90,500 ms ago gives 90.
        return new PendingDocumentDataService.QueueStats(
                ((Number) stats.get("jobs")).longValue(),
                stats.get("bytes") instanceof Number bytes ? bytes.longValue() : 0L,
                oldest == null ? 0L : Math.max(0L, (now - Math.min(now, oldest.getTime())) / 1000L));

    }

    @Override
    public PendingDocumentEntity findOneByDocumentIdAndUserId(final String documentId, final String userId) {

        // Reads with content, so the sealed fields are decrypted. If several jobs share the
        // document and user, only the first found is used.
        final Document document = collection.find(byDocument(documentId, userId)).first();
        return document == null ? null : withContent(document);

    }

    @Override
    public Listings.Page<PendingDocumentEntity> list(final String userId,
                                                     final String status,
                                                     final String q,
                                                     final Listings.Sort sort,
                                                     final int offset,
                                                     final int limit) {

        // A null status lists every status, and a blank q adds no search.
        return MongoListings.page(collection, MongoListings.all(
                        eq("user_id", MongoIds.objectId(userId)),
                        status == null ? null : eq("status", status),
                        q == null || q.isBlank() ? null
                                : or(MongoListings.contains("document_id", q), MongoListings.contains("file_name", q))),
                sort, offset, limit, this::withoutContent);

    }

    /**
     * findOneAndUpdate picks and updates the job in one atomic step, so two workers can never
     * claim the same PENDING job.
     */
    @Override
    protected PendingDocumentEntity claim(final String workerId,
                                          final String claimToken,
                                          final Date now,
                                          final Date claimExpiresAt) {

        // Lowest fairness round first, then submission time, with _id as the final tie-breaker so
        // the claim order is deterministic. publication_started_at is cleared so a re-claimed job
        // must pass begin again before complete can succeed.
        final Document claimed = collection.findOneAndUpdate(eq("status", "PENDING"),
                combine(set("status", "PROCESSING"), set("claimed_by", workerId), set("claimed_at", now),
                        set("claim_token", claimToken), set("claim_expires_at", claimExpiresAt),
                        unset("publication_started_at"), set("started_at", now)),
                new FindOneAndUpdateOptions()
                        .sort(Sorts.ascending("fairness_round", "submitted_at", "_id"))
                        .returnDocument(ReturnDocument.AFTER));

        if (claimed == null) {
            return null;
        }

        // $max keeps the global round from dropping when a job from an earlier round is claimed.
        final long round = claimed.get("fairness_round") instanceof Number number ? number.longValue() : 0L;
        // Two claims can both try to upsert the missing global document. One then fails with a
        // duplicate key, and the plain update below applies its round instead.
        try {
            scheduling.updateOne(eq("_id", "global"), max("round", round), new UpdateOptions().upsert(true));
        } catch (final MongoWriteException ex) {
            // Another claim created the global document first; raise it now that it exists.
            if (!MongoRecords.isDuplicate(ex)) {
                throw ex;
            }
            scheduling.updateOne(eq("_id", "global"), max("round", round));
        }

        // The returned entity carries the new status, claim fields and decrypted content.
        return withContent(claimed);

    }

    @Override
    public long reclaimStuckJobs(final Date now, final int maxReclaims) {

        // Only claims that expired before begin count as stuck. Once publication has started, the
        // job is left for complete or fail.
        final Bson stuck = and(eq("status", "PROCESSING"), lte("claim_expires_at", now),
                eq("publication_started_at", null));

        // This must run before the requeue below, so a job cannot be requeued and then failed in
        // the same pass. With maxReclaims 3, a job at count 3 fails here and its input is dropped,
        // while a job at count 2 returns to PENDING with count 3.
        collection.updateMany(and(stuck, gte("reclaim_count", maxReclaims)),
                combine(set("status", "FAILED"),
                        set("error_message", "Abandoned after " + maxReclaims
                                + " attempts; the worker did not complete this document."),
                        set("completed_at", now()), set("notification_pending", true),
                        unset("input"), unset("input_encrypted_key"),
                        set("claimed_by", null), set("claimed_at", null), set("claim_token", null),
                        set("claim_expires_at", null)));

        // Only jobs returned to PENDING are counted. Jobs failed by the update above are not
        // included.
        return collection.updateMany(and(stuck, lt("reclaim_count", maxReclaims)),
                combine(set("status", "PENDING"), inc("reclaim_count", 1),
                        set("claimed_by", null), set("claimed_at", null), set("claim_token", null),
                        set("claim_expires_at", null), set("started_at", null))).getModifiedCount();

    }

    /**
     * A claim still held by this token, unexpired at {@code now}, before publication started.
     */
    private static Bson liveClaim(final String id, final String claimToken, final Date now) {
        // gt is strict, so at exactly claim_expires_at the claim is no longer live.
        // reclaimStuckJobs uses lte, so that same instant already counts as stuck and no moment
        // belongs to both.
        return and(byId(id), eq("status", "PROCESSING"), eq("claim_token", claimToken),
                gt("claim_expires_at", now), eq("publication_started_at", null));
    }

    @Override
    protected boolean renew(final String id,
                            final String claimToken,
                            final Date now,
                            final Date claimExpiresAt) {

        // Once claim_expires_at passes, the worker cannot extend it, even if reclaimStuckJobs has
        // not run yet.
        return collection.updateOne(liveClaim(id, claimToken, now), set("claim_expires_at", claimExpiresAt))
                .getMatchedCount() == 1;

    }

    @Override
    protected boolean begin(final String id, final String claimToken, final Date now) {

        // After this succeeds, renew and reclaimStuckJobs no longer touch the job.
        return collection.updateOne(liveClaim(id, claimToken, now), set("publication_started_at", now))
                .getMatchedCount() == 1;

    }

    /**
     * A null output stores null in both output fields rather than leaving them unset.
     */
    @Override
    protected boolean complete(final String id,
                               final String userId,
                               final String claimToken,
                               final SecretFields.SealedBytes output,
                               final Date now) {

        // Completion requires a successful begin and a job owned by userId, but no unexpired
        // claim. The input is dropped and a notification is flagged.
        return collection.updateOne(
                and(byId(id), eq("status", "PROCESSING"), eq("claim_token", claimToken),
                        eq("user_id", MongoIds.objectId(userId)), ne("publication_started_at", null)),
                combine(set("status", "COMPLETE"),
                        set("output", output == null ? null : new Binary(output.ciphertext())),
                        set("output_encrypted_key", output == null ? null : output.key()),
                        set("completed_at", now), set("notification_pending", true),
                        unset("input"), unset("input_encrypted_key"))).getMatchedCount() == 1;

    }

    @Override
    protected boolean fail(final String id,
                           final String claimToken,
                           final String errorMessage,
                           final Date now) {

        // Failing is allowed after begin regardless of expiry. Before begin, it is allowed only
        // while the claim is unexpired; after that, the job belongs to reclaimStuckJobs.
        return collection.updateOne(
                and(byId(id), eq("status", "PROCESSING"), eq("claim_token", claimToken),
                        or(ne("publication_started_at", null), gt("claim_expires_at", now()))),
                combine(set("status", "FAILED"), set("error_message", errorMessage), set("completed_at", now),
                        set("notification_pending", true), unset("input"), unset("input_encrypted_key")))
                .getMatchedCount() == 1;

    }

    /**
     * ne("notification_pending", true) also matches jobs where the field is missing.
     */
    @Override
    protected long deleteNotified(final String documentId, final String userId) {

        // Never removes a PROCESSING job or one whose notification is still pending.
        return collection.deleteMany(and(byDocument(documentId, userId), ne("notification_pending", true),
                ne("status", "PROCESSING"))).getDeletedCount();

    }

    @Override
    protected boolean isProcessing(final String documentId, final String userId) {

        return collection.countDocuments(and(byDocument(documentId, userId), eq("status", "PROCESSING"))) > 0L;

    }

    @Override
    protected boolean hasPendingNotification(final String documentId, final String userId) {

        return collection.countDocuments(and(byDocument(documentId, userId), eq("notification_pending", true))) > 0L;

    }

    @Override
    public boolean hasOpenJobsForContext(final String userId, final String contextName) {

        return collection.countDocuments(and(eq("user_id", MongoIds.objectId(userId)),
                eq("context_name", contextName), OPEN)) > 0L;

    }

    @Override
    public List<PendingDocumentEntity> pendingNotifications(final int limit) {

        // Missing and null values sort first in ascending order, so notifications never attempted
        // come before ones being retried.
        final List<PendingDocumentEntity> jobs = new ArrayList<>();
        // A limit of 0 means no limit, so every pending notification is returned.
        for (final Document document : collection.find(eq("notification_pending", true))
                .sort(Sorts.ascending("notification_attempted_at", "completed_at", "_id"))
                .limit(limit)) {
            jobs.add(withoutContent(document));
        }
        return jobs;

    }

    @Override
    public void recordNotificationAttempt(final String jobId) {

        // Only jobs still awaiting notification are stamped; acknowledged jobs are left unchanged.
        collection.updateOne(and(byId(jobId), eq("notification_pending", true)),
                set("notification_attempted_at", now()));

    }

    @Override
    public void acknowledgeNotification(final String jobId) {

        // Setting retention_at here starts the clock that prune measures against.
        collection.updateOne(and(byId(jobId), eq("notification_pending", true)),
                combine(set("notification_pending", false), set("retention_at", now())));

    }

    /**
     * Queue admission through one guard document. Acquisition is a single atomic update that
     * succeeds only while no token is held; a holder that stopped without releasing is displaced
     * once its lease has run out, since MongoDB storage has no recovery at startup.
     */
    static final class MongoAdmissionGuard implements AdmissionGuard {

        private static final String ID = "queue";
        /**
         * Admission work must end within this lease. Once expires_at passes, tryAcquire with
         * another token succeeds.
         */
        private static final Duration LEASE = Duration.ofSeconds(60);

        private final MongoCollection<Document> guards;

        MongoAdmissionGuard(final MongoClient client) {
            this.guards = client.getDatabase("philter").getCollection("queue_admission");
        }

        @Override
        public boolean tryAcquire(final String token) {
            // Creates the guard document once so the acquiring update below has something to
            // match; setOnInsert leaves an existing document, and a held token, as it is.
            try {
                // Guard times come from new Date(), not from the service clock.
                guards.updateOne(eq("_id", ID), setOnInsert("created_at", new Date()), new UpdateOptions().upsert(true));
            } catch (final MongoWriteException ex) {
                if (!MongoRecords.isDuplicate(ex)) {
                    throw ex;
                }
            }
            final Date now = new Date();
            // eq("token", null) also matches a token removed by release. The guard is not
            // reentrant: the same token cannot reacquire until it releases or its lease passes.
            // Expiry is strict, so at exactly expires_at the holder is not displaced.
            return guards.updateOne(
                    and(eq("_id", ID), or(eq("token", null), lt("expires_at", now))),
                    combine(set("token", token), set("started_at", now),
                            set("expires_at", new Date(now.getTime() + LEASE.toMillis())))).getModifiedCount() == 1;
        }

        /**
         * On success, the token, start time and expiry are all removed, so the next tryAcquire
         * matches on a null token.
         */
        @Override
        public boolean release(final String token) {
            // Only the holder's token clears it; anyone else's release changes nothing.
            return guards.updateOne(and(eq("_id", ID), eq("token", token)),
                    combine(unset("token"), unset("started_at"), unset("expires_at"))).getModifiedCount() == 1;
        }

    }

}
