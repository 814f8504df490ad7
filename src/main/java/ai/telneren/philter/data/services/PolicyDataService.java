package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.model.Source;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.policies.PolicyValidation;

import com.google.gson.JsonArray;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public interface PolicyDataService {

    /**
     * Names are one or more ASCII letters, digits, underscores or hyphens; the anchors make the
     * whole name match, so an empty name or one with a space or dot fails.
     */
    static final String POLICY_NAME_REGEX = "^[a-zA-Z0-9_-]+$";
    /**
     * Limits in characters; a name of exactly 50 characters is within the limit.
     */
    static final int POLICY_NAME_MAX_LENGTH = 50;

    static final int POLICY_NOTES_MAX_LENGTH = 1000;
    static final int POLICY_DESCRIPTION_MAX_LENGTH = 200;

    /**
     * The prefix every managed policy's name begins with.
     */
    static final String MANAGED_NAME_PREFIX = "managed_";

    /**
     * The name of the default policy.
     */
    static final String DEFAULT_POLICY_NAME = "default";

    /**
     * Policy names that cannot be used.
     */
    static final List<String> RESERVED_POLICY_NAMES = List.of("templates");

    /**
     * Reasons recorded for a policy revision.
     */
    static final String REASON_POLICY_MANAGED = "policy_managed";
    /**
     * These strings are stored with revisions, so renaming one separates new records from old ones
     * with the same meaning.
     */
    static final String REASON_POLICY_CHANGED = "policy_changed";
    static final String REASON_POLICY_EXISTS = "policy_exists";
    static final String REASON_POLICY_DEFAULT = "policy_default";

    /**
     * Updates a policy using the requesting user's identity.
     */
    public ServiceResponse update(final String requestId, final String userId, final String policyId, final String policyJson, final String policyDescription, final String policyNotes, final String source);
    /**
     * The authorId argument names the user recorded as the author of the written revision.
     */
    public ServiceResponse update(final String requestId, final String userId, final String policyId, final String policyJson, final String description, final String notes, final String source, final String authorId);

    /**
     * The result of a policy write: the response, and the stored entity
     * ({@code null} when the write was refused).
     */
    public record WriteOutcome(ServiceResponse response, PolicyEntity policy) {

        /**
         * The entity is null, so callers must check it before reading the stored policy.
         */
        public static WriteOutcome refused(final ServiceResponse response) {
            return new WriteOutcome(response, null);
        }

    }

    /**
     * Replaces a policy.
     */
    public WriteOutcome replace(final String requestId, final String userId, final String policyId, final String policyJson, final String description, final String notes, final String source, final String authorId, final String expectedETag);

    /**
     * The pattern a policy ETag must match — the value {@link #eTag} produces.
     */
    static final Pattern ETAG_PATTERN = Pattern.compile("[0-9]+-[0-9a-f]{16}");

    /**
     * Renders a policy's current version as an ETag value: its revision and a
     * hash of its description and notes.
     */
    public static String eTag(final PolicyEntity policy) {
        // A JSON array keeps the two fields apart; simple concatenation would give description
        // "ab" with notes "c" the same hash as "a" and "bc".
        JsonArray details = new JsonArray();
        details.add(policy.getDescription());
        details.add(policy.getNotes());
        // The result is the revision, a hyphen and 16 lowercase hex characters, e.g. "7-" followed
        // by 16 hex digits, which is what ETAG_PATTERN accepts.
        return policy.getRevision() + "-" + EncryptionService.hashSha256(details.toString()).substring(0, 16);
    }

    /**
     * Creates a policy using the requesting user's identity.
     */
    public ServiceResponse create(final String requestId, final String userId, final String policyJson, final String description, final String notes, final String policyName, final String source);
    /**
     * Like update, this overload takes the author id after the source.
     */
    public ServiceResponse create(final String requestId, final String userId, final String policyJson, final String policyDescription, final String policyNotes, final String policyName, final String source, final String authorId);

    /**
     * Validates and stores a new policy.
     */
    public WriteOutcome createPolicy(final String requestId, final String userId, final String policyJson, final String policyDescription, final String policyNotes, final String policyName, final String source, final String authorId);

    /**
     * Validates a policy JSON without storing it.
     */
    public PolicyValidation validatePolicy(final String policyAsJson);

    /**
     * The offset and limit arguments are the number of rows to skip and the most rows to return.
     */
    public Listings.Page<PolicyEntity> listOwn(String userId, String query, Listings.Sort sort, int offset, int limit);

    public Listings.Page<PolicyEntity> listAcrossUsers(String query, Listings.Sort sort, int offset, int limit);

    /**
     * Returns the system-managed policies ({@code managed_*}).
     */
    public Listings.Page<PolicyEntity> listManaged(String query, Listings.Sort sort, int offset, int limit);

    public int count(final String userId);

    public boolean isPolicyNameUnique(final String policyName, final String userId);

    public PolicyEntity findOneById(final String id, final String userId);

    /**
     * True when {@code name} is a system-managed policy name — it starts with
     * {@link #MANAGED_NAME_PREFIX}.
     */
    public static boolean isManagedName(final String name) {
        // A null name is never managed, and the match is case-sensitive, so "Managed_x" does not
        // count.
        return name != null && name.startsWith(MANAGED_NAME_PREFIX);
    }

    /**
     * Finds a policy by name for a user, or the managed policy of that name.
     *
     * @param policyName the policy name the caller supplied (bare or {@code managed_*})
     * @param userId     the requesting principal's user id
     * @return the policy the caller should use
     */
    public PolicyEntity findOneOrManaged(final String policyName, final String userId);

    /**
     * Updates a policy's description and notes.
     */
    public ServiceResponse updateDetails(final String requestId, final String userId, final String policyName, final String description, final String notes, final String source);
    /**
     * This overload returns the stored entity as well as the response, letting callers compute a
     * new ETag without another read.
     */
    public WriteOutcome updateDetails(final String requestId, final String userId, final String policyName, final String policyDescription, final String policyNotes, final String source, final String ifMatch);

    public PolicyEntity findOne(final String name, final String userId);

    /**
     * Returns the latest revision number for a policy.
     */
    public Integer findRevision(final String name, final String userId);

    public ServiceResponse rollback(final String requestId, final String policyName, final String userId, final int targetRevision, final String principalId, final String clientIpAddress);
    /**
     * The expectedETag comes last here, after the arguments of the other overload, so check
     * argument order when calling.
     */
    public WriteOutcome rollback(final String requestId, final String policyName, final String userId, final int targetRevision, final String principalId, final String clientIpAddress, final String expectedETag);

    public ServiceResponse deleteByName(final String requestId, final String policyName, final String userId, final Source source, final String principalId, final String clientIpAddress);

    /**
     * Lists the owner's deleted policies.
     *
     * @param userId     the requesting principal's user id
     * @param query      the name query
     * @param descending true to sort names in descending order
     * @param offset     number of rows to skip
     * @param limit      maximum number of rows
     * @return matching deleted policies
     */
    public Listings.Page<DeletedPolicy> findDeleted(final String userId, final String query, final boolean descending, final int offset, final int limit);

    /**
     * A deleted policy.
     *
     * @param name           the policy name
     * @param latestRevision the policy's latest revision
     * @param deletedAt      when it was deleted
     * @param deletedBy      who deleted it
     */
    public record DeletedPolicy(String name, int latestRevision, Date deletedAt, String deletedBy) {
    }

    /**
     * The name says it loads the system-managed policies and saves them.
     */
    public void loadAndSaveManagedPolicies();

    public String save(PolicyEntity policyDocument);

}
