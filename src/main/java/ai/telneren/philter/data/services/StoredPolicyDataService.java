package ai.telneren.philter.data.services;

import ai.telneren.phileas.policy.Policy;
import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.entities.PolicyVersionEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.model.Source;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.filtering.PolicyLoadCheck;
import ai.telneren.philter.services.models.PhEyeModels;
import ai.telneren.philter.services.policies.ManagedPolicyLoader;
import ai.telneren.philter.services.policies.PolicyResolutionException;
import ai.telneren.philter.services.policies.PolicyValidation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The storage-agnostic half of {@link PolicyDataService}: the policy rules
 * that do not touch the storage engine, plus the abstract data operations
 * each storage must provide.
 *
 * <p>Revisions, version history, and compare-and-set semantics are implemented
 * here once, built on the storage's revision counter
 * ({@link #reserveRevision}) and conditional write ({@link #replaceIfUnchanged}).</p>
 */
public abstract class StoredPolicyDataService implements PolicyDataService {

    private static final Logger LOGGER = LogManager.getLogger(PolicyDataService.class);

    public static final String INVALID_POLICY_NAME_MESSAGE =
            "The policy name must only contain letters, numbers, dashes, and underscores.";

    protected final AuditEventPublisher auditEventPublisher;
    private final Gson gson;
    private final PolicyVersionDataService policyVersionDataService;
    private final RedactionCache redactionCache;

    protected StoredPolicyDataService(final AuditEventPublisher auditEventPublisher, final Gson gson,
                                      final PolicyVersionDataService policyVersionDataService,
                                      final RedactionCache redactionCache) {
        this.auditEventPublisher = auditEventPublisher;
        this.gson = gson;
        this.policyVersionDataService = policyVersionDataService;
        this.redactionCache = redactionCache;
    }

    /**
     * Reserves the next revision number for this (user, name) policy. The
     * returned number is assigned to the record being written without
     * committing it yet.
     *
     * @param userId The identifier of the user.
     * @param name   The policy name within the tenant.
     * @param floor  The smallest permissible result.
     * @return The revision to assign.
     */
    protected abstract int reserveRevision(final String userId, final String name, final int floor);

    /**
     * Inserts the policy entity into storage.
     *
     * @param policyEntity The policy entity to insert.
     * @return The identifier of the inserted policy.
     * @throws DuplicateRecordException if a policy with the same name already
     *         exists for the tenant.
     */
    protected abstract String insert(final PolicyEntity policyEntity);

    /**
     * Replaces the policy while it is still at the given revision and details
     * revision.
     *
     * @return {@code true} if the policy was replaced, {@code false} if it
     *         changed in the meantime.
     */
    protected abstract boolean replaceIfUnchanged(final PolicyEntity policyEntity, final int currentRevision,
                                                  final int currentDetailsRevision);

    /**
     * Replaces the policy identified by the entity's id while it is at
     * {@code currentRevision}.
     *
     * @return {@code true} if the policy was replaced.
     */
    protected abstract boolean replaceIfAtRevision(final PolicyEntity policyEntity, final int currentRevision);

    /**
     * Updates the description and/or notes of the policy in a single
     * conditional write, failing if the policy changed in the meantime.
     *
     * @param policyEntity The policy entity carrying the current state.
     * @param description  The new description, or {@code null} to keep the
     *                     current one.
     * @param notes        The new notes, or {@code null} to keep the current
     *                     ones.
     * @param timestamp    The time of the update.
     * @return {@code true} if the policy was updated.
     */
    protected abstract boolean updateDetailsIfUnchanged(final PolicyEntity policyEntity, final String description,
                                                        final String notes, final Date timestamp);

    /**
     * Deletes the policy.
     *
     * @param userId     The user's id.
     * @param policyName The name of the policy to delete.
     * @return {@code true} if deleted, {@code false} if not found.
     */
    protected abstract boolean delete(final String userId, final String policyName);

    /**
     * Finds the managed policy with the given name, if it exists.
     *
     * @param name The policy name.
     * @return The managed policy entity, or {@code null} if not found.
     */
    protected abstract PolicyEntity findManaged(final String name);

    /**
     * Returns the names of every live policy belonging to the given user.
     */
    protected abstract Set<String> findNames(final String userId);

    /** Saves the policy, reserving its revision first; see {@link #reserveRevision}. */
    @Override
    public String save(final PolicyEntity policy) {
        // The revision is reserved and a history snapshot is written as unapplied before the
        // insert. If the insert throws, that snapshot is never marked applied. A floor of 0 leaves
        // the storage counter free to choose the first revision.
        policy.setRevision(reserveRevision(policy.getUserId(), policy.getName(), 0));
        policyVersionDataService.snapshotUnapplied(policy);

        final String id = insert(policy);
        // The snapshot is marked applied only after the insert has returned an id.
        policyVersionDataService.markApplied(policy.getName(), policy.getUserId(), policy.getRevision());

        return id;
    }

    @Override
    public ServiceResponse update(final String requestId, final String userId, final String policyId, final String policyJson,
                                  final String policyDescription, final String policyNotes, final String source) {

        return update(requestId, userId, policyId, policyJson, policyDescription, policyNotes, source, null);

    }

    @Override
    public ServiceResponse update(final String requestId, final String userId, final String policyId, final String policyJson,
                                  final String policyDescription, final String policyNotes, final String source, final String authorId) {

        // Blank description or notes become null, which means "keep the current value". Longer
        // values are cut to 200 and 1000 characters. Because of that cut, detailLengthProblem
        // never refuses a call that comes through this overload. A null ETag skips the staleness
        // check.
        return replace(requestId, userId, policyId, policyJson, keptIfBlank(policyDescription, POLICY_DESCRIPTION_MAX_LENGTH),
                keptIfBlank(policyNotes, POLICY_NOTES_MAX_LENGTH), source, authorId, null).response();

    }

    @Override
    public WriteOutcome replace(final String requestId, final String userId, final String policyId,
                                final String policyJson, final String description, final String notes,
                                final String source, final String authorId, final String expectedETag) {

        // Length limits are checked before any lookup, so an oversized request is refused with 400
        // even for a policy that does not exist.
        final ServiceResponse lengthProblem = detailLengthProblem(description, notes);
        if (lengthProblem != null) {
            return WriteOutcome.refused(lengthProblem);
        }

        final PolicyEntity policyEntity = findOneById(policyId, userId);

        if (policyEntity == null) {
            return WriteOutcome.refused(new ServiceResponse("Policy does not exist.", false, 404));
        }

        if (policyEntity.isManaged()) {
            return WriteOutcome.refused(new ServiceResponse("You cannot update a managed policy.",
                    false, 409, REASON_POLICY_MANAGED));
        }

        // The ETag is compared against the state just read. The conditional write below still
        // catches changes made after this point.
        final ServiceResponse staleRefusal = staleRefusal(policyEntity, expectedETag);
        if (staleRefusal != null) {
            return WriteOutcome.refused(staleRefusal);
        }

        final PolicyValidation validation = validatePolicy(policyJson);

        if (!validation.isValid()) {
            return WriteOutcome.refused(new ServiceResponse(validation.getMessage(), false, 400));
        }

        // Both counters are captured before the entity is mutated. replaceIfUnchanged needs the
        // values as they were when the policy was read.
        final int expectedRevision = policyEntity.getRevision();
        final int expectedDetailsRevision = policyEntity.getDetailsRevision();

        // Only a change of content takes a new revision.
        final boolean contentChanged = !Objects.equals(PolicyVersionDataService.contentHash(policyEntity.getPolicy()),
                PolicyVersionDataService.contentHash(policyJson));

        // The floor of expectedRevision + 1 keeps the new revision strictly above the one being
        // replaced, whatever the storage counter holds. When the content hash is unchanged, the
        // revision stays the same.
        if (contentChanged) {
            policyEntity.setRevision(reserveRevision(policyEntity.getUserId(), policyEntity.getName(),
                    expectedRevision + 1));
        }

        policyEntity.setPolicy(policyJson);
        policyEntity.setLastUpdatedTimestamp(new Date());

        final List<String> detailsChanged = new ArrayList<>();
        if (description != null) {
            policyEntity.setDescription(description);
            detailsChanged.add("description");
        }
        if (notes != null) {
            policyEntity.setNotes(notes);
            detailsChanged.add("notes");
        }

        // The details revision moves independently of the content revision. It is bumped once when
        // description, notes or both are supplied. Example: 4 becomes 5.
        if (!detailsChanged.isEmpty()) {
            policyEntity.setDetailsRevision(expectedDetailsRevision + 1);
        }

        PolicyKeyWarnings.warnAboutLiteralKeys(policyEntity.getName(), policyJson);

        // The author is overwritten on every replace. A null authorId clears it.
        policyEntity.setAuthorId(authorId);

        // The snapshot is written before the conditional write so the history already holds the
        // new revision if the write succeeds. If the write is refused, the snapshot stays
        // unapplied.
        policyVersionDataService.snapshotUnapplied(policyEntity);

        // The write succeeds only if storage still holds both captured revisions. A concurrent
        // content edit or details edit makes it fail with 409 instead of being overwritten.
        if (!replaceIfUnchanged(policyEntity, expectedRevision, expectedDetailsRevision)) {
            return WriteOutcome.refused(new ServiceResponse("Policy changed concurrently. Reload and retry.",
                    false, 409, REASON_POLICY_CHANGED));
        }
        // When the content did not change, the written and replaced revisions are the same number,
        // so the same revision is marked applied twice.
        markApplied(policyEntity, expectedRevision);

        // Cached redactions for this policy name are dropped only after the write has succeeded.
        redactionCache.evictPolicy(userId, policyEntity.getName());

        // The audit details list which detail fields were supplied, for example "details:
        // description, notes".
        if (detailsChanged.isEmpty()) {
            auditEventPublisher.auditEvent(requestId, AuditLogEvent.POLICY_UPDATED, policyEntity.getId(), source);
        } else {
            auditEventPublisher.auditEvent(requestId, AuditLogEvent.POLICY_UPDATED, policyEntity.getId(), null, source,
                    "details: " + String.join(", ", detailsChanged));
        }

        return new WriteOutcome(new ServiceResponse("The policy was updated.", true, 200), policyEntity);

    }

    // Blank values are treated as absent; longer ones are truncated to max.
    private static String keptIfBlank(final String value, final int max) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Lengths are checked after any truncation by the caller. Only the first field over its limit
     * is reported, with description checked before notes.
     */
    private static ServiceResponse detailLengthProblem(final String description, final String notes) {
        if (description != null && description.length() > POLICY_DESCRIPTION_MAX_LENGTH) {
            return new ServiceResponse("The description cannot be longer than 200 characters.", false, 400);
        }
        if (notes != null && notes.length() > POLICY_NOTES_MAX_LENGTH) {
            return new ServiceResponse("The notes cannot be longer than 1000 characters.", false, 400);
        }
        return null;
    }

    /** Marks the written content (the new revision) and the replaced one as applied. */
    private void markApplied(final PolicyEntity written, final int replacedRevision) {
        policyVersionDataService.markApplied(written.getName(), written.getUserId(), written.getRevision());
        policyVersionDataService.markApplied(written.getName(), written.getUserId(), replacedRevision);
    }

    // A mismatched ETag means the policy changed since the caller read it.
    private static ServiceResponse staleRefusal(final PolicyEntity current, final String expectedETag) {
        if (expectedETag != null && !expectedETag.equals(PolicyDataService.eTag(current))) {
            return new ServiceResponse("The policy changed since it was read. Read it again and retry.",
                    false, 409, REASON_POLICY_CHANGED);
        }
        return null;
    }

    @Override
    public ServiceResponse create(final String requestId, final String userId, final String policyJson,
                                  final String policyDescription, final String policyNotes, final String policyName,
                                  final String source) {
        return create(requestId, userId, policyJson, policyDescription, policyNotes, policyName, source, null);
    }

    @Override
    public ServiceResponse create(final String requestId, final String userId, final String policyJson,
                                  final String policyDescription, final String policyNotes, final String policyName,
                                  final String source, final String authorId) {
        return createPolicy(requestId, userId, policyJson, policyDescription, policyNotes, policyName, source, authorId)
                .response();
    }

    @Override
    public WriteOutcome createPolicy(final String requestId, final String userId, final String policyJson,
                                     final String policyDescription, final String policyNotes, final String policyName,
                                     final String source, final String authorId) {

        // The name checks run in order: empty, reserved prefix, length, characters, reserved
        // names, then uniqueness. Each refuses with the first failure it finds, so the cheap
        // checks run before any storage lookup.
        if (policyName == null || policyName.isEmpty()) {
            return WriteOutcome.refused(new ServiceResponse("Policy name cannot be empty.", false, 400));
        }

        // The managed prefix is reserved for managed policies.
        if (policyName.startsWith(MANAGED_NAME_PREFIX)) {
            return WriteOutcome.refused(new ServiceResponse("The policy name cannot start with managed_", false, 400));
        }

        if (policyName.length() > POLICY_NAME_MAX_LENGTH) {
            return WriteOutcome.refused(new ServiceResponse("The policy name cannot be longer than 50 characters.", false, 400));
        }

        // Only ASCII letters, digits, underscore and dash are allowed. The 50-character limit
        // above is checked first.
        if (!policyName.matches(POLICY_NAME_REGEX)) {
            return WriteOutcome.refused(new ServiceResponse(INVALID_POLICY_NAME_MESSAGE, false, 400));
        }

        // A name must not collide with a reserved name.
        if (RESERVED_POLICY_NAMES.contains(policyName)) {
            return WriteOutcome.refused(new ServiceResponse("The policy name " + policyName + " is reserved.", false, 400));
        }

        // This check and the insert are not atomic. The DuplicateRecordException handler below
        // covers a name taken between the two.
        if (!isPolicyNameUnique(policyName, userId)) {
            return WriteOutcome.refused(new ServiceResponse("A policy with this name already exists.", false, 409, REASON_POLICY_EXISTS));
        }

        final PolicyValidation policyValidation = validatePolicy(policyJson);

        if (!policyValidation.isValid()) {
            // HTTP 400
            return WriteOutcome.refused(new ServiceResponse(policyValidation.getMessage(), false, 400));
        }

        PolicyKeyWarnings.warnAboutLiteralKeys(policyName, policyJson);

        final PolicyEntity policyEntity = new PolicyEntity();
        policyEntity.setUserId(userId);
        policyEntity.setAuthorId(authorId);
        policyEntity.setPolicy(policyJson);
        policyEntity.setName(policyName);
        policyEntity.setCreatedTimestamp(new Date());
        policyEntity.setLastUpdatedTimestamp(new Date());

        // Truncate to 200 characters for description and 1000 for notes.

        if (policyNotes != null && !policyNotes.isEmpty()) {
            if (policyNotes.length() > POLICY_NOTES_MAX_LENGTH) {
                final String truncatedNotes = policyNotes.substring(0, POLICY_NOTES_MAX_LENGTH);
                policyEntity.setNotes(truncatedNotes);
            } else {
                policyEntity.setNotes(policyNotes);
            }
        }

        if (policyDescription != null && !policyDescription.isEmpty()) {

            if (policyDescription.length() > POLICY_DESCRIPTION_MAX_LENGTH) {
                final String truncatedDescription = policyDescription.substring(0, POLICY_DESCRIPTION_MAX_LENGTH);
                policyEntity.setDescription(truncatedDescription);
            } else {
                policyEntity.setDescription(policyDescription);
            }

        }

        final String policyId;
        try {
            // save reserves the revision and writes the history snapshot, so a new policy starts
            // with a history entry.
            policyId = save(policyEntity);
        } catch (DuplicateRecordException e) {
            // Another request created a policy with this name after the uniqueness check.
            return WriteOutcome.refused(new ServiceResponse("A policy with this name already exists.",
                    false, 409, REASON_POLICY_EXISTS));
        }
        // save returns the id separately, so it is copied onto the entity that is handed back to
        // the caller.
        policyEntity.setId(policyId);

        auditEventPublisher.auditEvent(requestId, AuditLogEvent.POLICY_CREATED, policyId, source);

        return new WriteOutcome(new ServiceResponse("The policy was created.", true, policyId, 200), policyEntity);

    }

    @Override
    public PolicyValidation validatePolicy(final String policy) {
        LOGGER.debug("Validating the received policy.");

        try {
            // Gson returns null for empty input, which is reported as an empty policy rather than
            // a syntax error.
            final JsonObject jsonObject = gson.fromJson(policy, JsonObject.class);

            if (jsonObject == null) {
                LOGGER.warn("Policy validation failed: empty policy.");
                return PolicyValidation.invalid("The policy is empty.");
            }

            // A policy without any identifiers to find cannot do anything, so it
            // is rejected here rather than written to storage.
            final JsonElement identifiers = jsonObject.get("identifiers");

            // The identifiers member must be a non-empty JSON object. An array or primitive in its
            // place is refused the same way.
            if (identifiers == null || !identifiers.isJsonObject() || identifiers.getAsJsonObject().isEmpty()) {
                LOGGER.warn("Policy validation failed: no identifiers.");
                return PolicyValidation.invalid("The policy must contain an 'identifiers' object describing the information to redact.");
            }

            // A policy that names a missing model is rejected before it is saved.
            final Policy parsed = gson.fromJson(policy, Policy.class);

            try {
                PhEyeModels.shared().resolveNames(parsed);
            } catch (final PolicyResolutionException e) {
                LOGGER.warn("Policy validation failed: it names a model that does not exist.");
                return PolicyValidation.invalid(e.getMessage());
            }

            // A policy that Phileas refuses to load is rejected here too.
            final String loadRefusal = PolicyLoadCheck.shared().refusal(parsed);

            if (loadRefusal != null) {
                LOGGER.warn("Policy validation failed: Phileas refuses to load the policy.");
                return PolicyValidation.invalid(loadRefusal);
            }

            LOGGER.info("Policy validation successful.");
            return PolicyValidation.valid("Policy is valid");
        } catch (JsonParseException e) {
            // Only a policy Gson cannot read is a syntax error; any other failure propagates.
            LOGGER.warn("Policy validation failed: Policy contains syntax errors.");
            return PolicyValidation.invalid("Policy contains syntax errors.");
        }
    }

    @Override
    public boolean isPolicyNameUnique(final String policyName, final String userId) {
        // The lookup is per user, so the same name may exist for different users.
        return findOne(policyName, userId) == null;
    }

    @Override
    public PolicyEntity findOneOrManaged(final String policyName, final String userId) {

        // Managed policies are looked up by name alone, not per user.
        if (PolicyDataService.isManagedName(policyName)) {
            return findManaged(policyName);
        } else {
            return findOne(policyName, userId);
        }

    }

    @Override
    public ServiceResponse updateDetails(final String requestId, final String userId, final String policyName,
                                         final String policyDescription, final String policyNotes,
                                         final String source) {

        return updateDetails(requestId, userId, policyName, policyDescription, policyNotes, source, null).response();

    }

    @Override
    public WriteOutcome updateDetails(final String requestId, final String userId, final String policyName,
                                      final String policyDescription, final String policyNotes,
                                      final String source, final String expectedETag) {

        final ServiceResponse lengthProblem = detailLengthProblem(policyDescription, policyNotes);
        if (lengthProblem != null) {
            return WriteOutcome.refused(lengthProblem);
        }

        // The lookup is by name and user and does not check isManaged.
        final PolicyEntity policyEntity = findOne(policyName, userId);

        if (policyEntity == null) {

            // HTTP 404
            return WriteOutcome.refused(new ServiceResponse("Policy does not exist.", false, 404));

        }

        final ServiceResponse staleRefusal = staleRefusal(policyEntity, expectedETag);
        if (staleRefusal != null) {
            return WriteOutcome.refused(staleRefusal);
        }

        final List<String> changed = new ArrayList<>();
        if (policyDescription != null) {
            changed.add("description");
        }
        if (policyNotes != null) {
            changed.add("notes");
        }

        // When neither field is supplied, nothing is written and no audit event is sent. The
        // current entity is returned as a success.
        if (changed.isEmpty()) {
            return new WriteOutcome(ServiceResponse.success(), policyEntity);
        }

        // A single conditional write: a concurrent change makes it fail
        // instead of being overwritten.
        final Date now = new Date();
        // The storage write carries the new values itself. The entity is still in its old state,
        // which the write uses to detect concurrent changes.
        final boolean updated = updateDetailsIfUnchanged(policyEntity, policyDescription, policyNotes, now);

        if (!updated) {
            return WriteOutcome.refused(new ServiceResponse("Policy changed concurrently. Reload and retry.",
                    false, 409, REASON_POLICY_CHANGED));
        }

        auditEventPublisher.auditEvent(requestId, AuditLogEvent.POLICY_UPDATED,
                policyEntity.getId(), null, source, "details: " + String.join(", ", changed));

        // The in-memory entity is brought in line with storage only after the write succeeded.
        // This includes the details revision bump, which mirrors the one the storage write is
        // expected to make.
        if (policyDescription != null) {
            policyEntity.setDescription(policyDescription);
        }

        if (policyNotes != null) {
            policyEntity.setNotes(policyNotes);
        }

        policyEntity.setDetailsRevision(policyEntity.getDetailsRevision() + 1);
        policyEntity.setLastUpdatedTimestamp(now);

        return new WriteOutcome(ServiceResponse.success(), policyEntity);

    }

    @Override
    public ServiceResponse rollback(final String requestId, final String policyName, final String userId,
                                    final int targetRevision, final String principalId,
                                    final String clientIpAddress) {

        return rollback(requestId, policyName, userId, targetRevision, principalId, clientIpAddress, null)
                .response();

    }

    @Override
    public WriteOutcome rollback(final String requestId, final String policyName, final String userId,
                                 final int targetRevision, final String principalId,
                                 final String clientIpAddress, final String expectedETag) {

        // Managed policies cannot be rolled back.
        if (PolicyDataService.isManagedName(policyName)) {
            return WriteOutcome.refused(new ServiceResponse("Managed policies cannot be rolled back.",
                    false, 409, REASON_POLICY_MANAGED));
        }

        final PolicyEntity live = findOne(policyName, userId);

        if (live == null) {
            return WriteOutcome.refused(new ServiceResponse("Policy does not exist.", false, 404));
        }

        final PolicyVersionEntity target = policyVersionDataService.findByNameAndRevision(policyName,
                userId, targetRevision);

        if (target == null) {
            return WriteOutcome.refused(new ServiceResponse("Revision " + targetRevision + " does not exist.",
                    false, 404));
        }

        // The ETag check comes after both lookups, so a missing policy or revision is reported as
        // 404 even when the ETag is also stale.
        final ServiceResponse staleRefusal = staleRefusal(live, expectedETag);
        if (staleRefusal != null) {
            return WriteOutcome.refused(staleRefusal);
        }

        // The restored content must pass the same validation as a fresh save.
        final PolicyValidation validation = validatePolicy(target.getPolicy());

        if (!validation.isValid()) {
            return WriteOutcome.refused(new ServiceResponse("Revision " + targetRevision
                    + " cannot be restored: " + validation.getMessage(), false, 400));
        }

        final int replaced = live.getRevision();

        live.setPolicy(target.getPolicy());
        // A rollback always takes a new revision, even when the target content equals the live
        // content. Example: live revision 7 rolled back to 3 becomes revision 8 holding revision
        // 3's content.
        live.setRevision(reserveRevision(live.getUserId(), live.getName(), replaced + 1));
        live.setLastUpdatedTimestamp(new Date());
        final int newRevision = live.getRevision();
        live.setAuthorId(principalId);

        policyVersionDataService.snapshotUnapplied(live);

        // Description and notes are not touched, so the current details revision is passed as both
        // the expected and the written value.
        if (!replaceIfUnchanged(live, replaced, live.getDetailsRevision())) {
            return WriteOutcome.refused(new ServiceResponse("Policy changed concurrently. Reload and retry.",
                    false, 409, REASON_POLICY_CHANGED));
        }
        markApplied(live, replaced);

        redactionCache.evictPolicy(userId, policyName);

        // The audit names the restored revision and the new one so that the history can be
        // followed.
        auditEventPublisher.auditEvent(requestId, AuditLogEvent.POLICY_ROLLED_BACK, principalId, live.getId(),
                clientIpAddress, "policy: " + AuditDetails.quote(policyName) + ", rolled back to revision: "
                        + targetRevision + ", new revision: " + newRevision);

        return new WriteOutcome(new ServiceResponse("Policy rolled back to revision " + targetRevision
                + ". New revision: " + newRevision, true, 200), live);

    }

    @Override
    public ServiceResponse deleteByName(final String requestId, final String policyName, final String userId,
                                        final Source source, final String principalId,
                                        final String clientIpAddress) {

        // Managed policies are protected from deletion.
        if (PolicyDataService.isManagedName(policyName)) {
            return new ServiceResponse("Managed policies cannot be deleted.", false, 409, REASON_POLICY_MANAGED);
        }

        final PolicyEntity policyEntity = findOne(policyName, userId);

        if (policyEntity == null) {
            return new ServiceResponse("Policy does not exist.", false, 404);
        }

        // The default policy can never be deleted.
        if (DEFAULT_POLICY_NAME.equalsIgnoreCase(policyName)) {
            return new ServiceResponse("Cannot delete the default policy.", false, 409, REASON_POLICY_DEFAULT);
        }

        // The cache and the history are touched only when storage confirms the delete.
        if (delete(userId, policyName)) {
            redactionCache.evictPolicy(userId, policyName);

            // Record the deletion in the version history.
            policyVersionDataService.recordDeletion(userId, policyName, policyEntity.getRevision(),
                    principalId, new Date());

            auditEventPublisher.auditEvent(requestId, AuditLogEvent.POLICY_DELETED, principalId, policyEntity.getId(), clientIpAddress,
                    "policy: " + AuditDetails.quote(policyName)
                            + ", source: " + source.getSource());

            return new ServiceResponse("Policy deleted.", true, 200);

        } else {

            // Normally this is not possible because the policy will be null above.
            return new ServiceResponse("Policy does not exist.", false, 404);

        }

    }

    @Override
    public Listings.Page<DeletedPolicy> findDeleted(final String userId, final String q, final boolean descending,
                                                    final int offset, final int limit) {

        // A deleted policy is any name present in the version history but absent from the live
        // names. Recreating a policy under that name takes it off this list.
        final Set<String> live = findNames(userId);
        // The search is a case-insensitive substring match using Locale.ROOT. A blank query
        // matches everything.
        final String search = (q == null || q.isBlank()) ? null : q.trim().toLowerCase(Locale.ROOT);
        final Comparator<String> order = descending
                ? Comparator.reverseOrder() : Comparator.naturalOrder();

        final List<String> known = policyVersionDataService.findNames(userId);
        final List<String> deleted = known.stream()
                .filter(name -> !live.contains(name))
                .filter(name -> search == null || name.toLowerCase(Locale.ROOT).contains(search))
                .sorted(order)
                .toList();

        final List<DeletedPolicy> page = new ArrayList<>();

        // offset and limit are applied after filtering and sorting. The total returned below
        // counts all matches, not only this page.
        for (final String name : deleted.stream().skip(offset).limit(limit).toList()) {
            // The revision shown is taken from the first history entry the query returns. A name
            // with no entries shows revision 0.
            final List<PolicyVersionEntity> latest = policyVersionDataService.findAllByName(name, userId, 0, 1);
            final int revision = latest.isEmpty() ? 0 : latest.get(0).getRevision();
            final PolicyVersionDataService.Deletion deletion = policyVersionDataService.findDeletion(userId, name);

            // Names that have history but no recorded deletion get null deletedAt and deletedBy.
            page.add(new DeletedPolicy(name, revision,
                    deletion == null ? null : deletion.deletedAt(),
                    deletion == null ? null : deletion.deletedBy()));
        }

        return new Listings.Page<>(page, deleted.size());

    }

    @Override
    public void loadAndSaveManagedPolicies() {

        LOGGER.info("Loading managed policies from resource files...");

        final ManagedPolicyLoader loader = new ManagedPolicyLoader(gson);

        final List<PolicyEntity> managedPolicies = loader.loadManagedPolicies();

        for (final PolicyEntity managedPolicy : managedPolicies) {
            final PolicyEntity existingPolicy = findManaged(managedPolicy.getName());

            // Managed policies are looked up by name alone, matching findOneOrManaged.
            if (existingPolicy != null) {
                // Every run writes a new revision and bumps the details revision for each managed
                // policy that already exists, even when its content is unchanged.
                final int replaced = existingPolicy.getRevision();
                existingPolicy.setPolicy(managedPolicy.getPolicy());
                existingPolicy.setDescription(managedPolicy.getDescription());
                existingPolicy.setDetailsRevision(existingPolicy.getDetailsRevision() + 1);
                existingPolicy.setLastUpdatedTimestamp(new Date());

                // Record the new content as a new revision in the version history.
                existingPolicy.setRevision(reserveRevision(existingPolicy.getUserId(), existingPolicy.getName(), replaced + 1));
                policyVersionDataService.snapshotUnapplied(existingPolicy);

                // Only the content revision is checked here, not the details revision.
                if (!replaceIfAtRevision(existingPolicy, replaced)) {
                    // A concurrent change here means initialization must be restarted.
                    throw new IllegalStateException("Managed policy changed concurrently; restart initialization.");
                }
                markApplied(existingPolicy, replaced);

                LOGGER.info("Updated managed policy: {}", managedPolicy.getName());
            } else {
                // A managed policy not yet in storage goes through save, so it also gets a
                // reserved revision and a history snapshot.
                final String managedId = save(managedPolicy);
                managedPolicy.setId(managedId);
                LOGGER.info("Inserted managed policy: {}", managedPolicy.getName());
            }
        }

        LOGGER.info("Managed policies loaded successfully.");

    }

}
