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
    public ServiceResponse update(final String userId, final String apiKeyId, final String policyName, final String description, final String notes, final String policyAsJson, final String ifMatch);
    /**
     * The ifMatch argument carries an ETag in the form eTag produces, for a conditional write.
     */
    public ServiceResponse update(final String requestId, final String userId, final String apiKeyId, final String policyName, final String description, final String notes, final String policyAsJson, final String ifMatch);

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
    public WriteOutcome replace(final String requestId, final String userId, final String apiKeyId, final String policyName, final String description, final String notes, final String policyAsJson, final String ifMatch, final String reason);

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
    public ServiceResponse create(final String userId, final String apiKeyId, final String policyName, final String description, final String notes, final String policyAsJson, final String keyLocation);
    /**
     * Unlike update, the create overloads take a key location in place of an If-Match value.
     */
    public ServiceResponse create(final String requestId, final String userId, final String apiKeyId, final String policyName, final String description, final String notes, final String policyAsJson, final String keyLocation);

    /**
     * Validates and stores a new policy.
     */
    public WriteOutcome createPolicy(final String requestId, final String userId, final String apiKeyId, final String policyName, final String description, final String notes, final String policyAsJson, final String keyLocation);

    /**
     * Validates a policy JSON without storing it.
     */
    public PolicyValidation validatePolicy(final String policyAsJson);

    /**
     * The page and size arguments follow Listings.Page paging.
     */
    public Listings.Page<PolicyEntity> listOwn(String userId, String query, Listings.Sort sort, int page, int size);

    public Listings.Page<PolicyEntity> listAcrossUsers(String query, Listings.Sort sort, int page, int size);

    /**
     * Returns the system-managed policies ({@code managed_*}).
     */
    public Listings.Page<PolicyEntity> listManaged(String query, Listings.Sort sort, int page, int size);

    public int count(final String userId);

    public boolean isPolicyNameUnique(final String userId, final String policyName);

    public PolicyEntity findOneById(final String userId, final String id);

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
     * @param userId     the requesting principal's user id
     * @param policyName the policy name the caller supplied (bare or {@code managed_*})
     * @return the policy the caller should use
     */
    public PolicyEntity findOneOrManaged(final String userId, final String policyName);

    /**
     * Updates a policy's description and notes.
     */
    public ServiceResponse updateDetails(final String userId, final String apiKeyId, final String documentId, final String description, final String notes, final String ifMatch);
    /**
     * This overload returns the stored entity as well as the response, letting callers compute a
     * new ETag without another read.
     */
    public WriteOutcome updateDetails(final String requestId, final String userId, final String apiKeyId, final String documentId, final String description, final String notes, final String ifMatch);

    public PolicyEntity findOne(final String userId, final String policyName);

    /**
     * Returns the latest revision number for a policy.
     */
    public Integer findRevision(final String userId, final String policyName);

    public ServiceResponse rollback(final String userId, final String apiKeyId, final String policyName, final int targetRevision, final String ifMatch, final String lock);
    /**
     * The requestId comes last here, unlike the other overloads, so check argument order when
     * calling.
     */
    public WriteOutcome rollback(final String userId, final String apiKeyId, final String policyName, final int targetRevision, final String ifMatch, final String lock, final String requestId);

    public ServiceResponse deleteByName(final String userId, final String apiKeyId, final String policyName, final Source source, final String ifMatch, final String lock);

    /**
     * Lists the owner's deleted policies.
     *
     * @param userId   the requesting principal's user id
     * @param query    the name query
     * @param purged   true to list purged entries
     * @param page     page number
     * @param size     page size
     * @return matching deleted policies
     */
    public Listings.Page<DeletedPolicy> findDeleted(final String userId, final String query, final boolean purged, final int page, final int size);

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
