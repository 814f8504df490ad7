package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.entities.PolicyVersionEntity;

import java.util.Date;
import java.util.List;

/**
 * Reads and writes a policy's version history and its deletion records.
 */
public interface PolicyVersionDataService {

    /** A deleted policy's record: when it was deleted and by whom. */
    public record Deletion(Date deletedAt, String deletedBy) {
    }

    /**
     * The content hash of a policy document; see {@link PolicyContentHashes}.
     */
    public static String contentHash(final String policyAsJson) {
        // The hash calculation is delegated, so every caller hashes policy documents the same way.
        return PolicyContentHashes.of(policyAsJson);
    }

    /**
     * Snapshots a policy's current version.
     */
    public String snapshot(final PolicyEntity policyEntity);

    /**
     * Snapshots a policy's current version without marking it applied.
     */
    public String snapshotUnapplied(final PolicyEntity policyEntity);

    /**
     * Marks a policy's revision as applied.
     */
    public void markApplied(final String name, final String userId, final int revision);

    /** Finds the policy version recorded with the given content hash. */
    public PolicyVersionEntity findByContentHash(final String contentHash);

    /** Finds a page of a policy's versions. */
    public List<PolicyVersionEntity> findAllByName(final String name, final String userId, final int offset, final int limit);

    /**
     * A paged listing of a policy's version history.
     */
    public Listings.Page<PolicyVersionEntity> listByName(final String name, final String userId, final boolean descending, final int offset, final int limit);

    /** Finds a single policy's version. */
    public PolicyVersionEntity findByNameAndRevision(final String name, final String userId, final int revision);

    /**
     * The owner's two most recent versions of a policy.
     */
    public List<PolicyVersionEntity> findTwoMostRecent(final String name, final String userId);

    /**
     * Records that a policy was deleted at its latest revision.
     */
    public void recordDeletion(final String userId, final String policyName, final int latestRevision, final String deletedBy, final Date deletedAt);

    /** Lists the policy names of the owner. */
    public List<String> findNames(final String userId);

    /** Finds a policy's deletion record. */
    public Deletion findDeletion(final String userId, final String policyName);

}
