package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.entities.PolicyVersionEntity;

import java.util.Date;
import java.util.List;

/**
 * Stores policy content once per fingerprint and records each revision as a version pointing at
 * it, so identical content across revisions shares one stored copy.
 */
public abstract class StoredPolicyVersionDataService implements PolicyVersionDataService {

    private static final String DIFFERENT_CONTENT = "Policy revision already refers to different content.";

    /**
     * Saves the policy content, keyed by its fingerprint.
     *
     * @throws DuplicateRecordException when {@code contentHash} is already
     *                                  stored
     */
    protected abstract void insertContent(final String contentHash, final String policy);

    /**
     * Returns the policy content indexed by the given fingerprint, or null.
     */
    protected abstract String findContent(final String contentHash);

    /**
     * Saves a version.
     *
     * @throws DuplicateRecordException when a version of the same name,
     *                                  user, and revision exists
     */
    protected abstract void insertVersion(final PolicyVersionEntity version);

    /**
     * Returns the version of the given policy revision, or null when it
     * doesn't exist.
     */
    protected abstract PolicyVersionEntity findVersion(final String name, final String userId, final int revision);

    @Override
    public String snapshot(final PolicyEntity policyEntity) {
        return snapshot(policyEntity, true);
    }

    @Override
    public String snapshotUnapplied(final PolicyEntity policyEntity) {
        return snapshot(policyEntity, false);
    }

    /**
     * Returns the content fingerprint, or null when the entity is null or its policy yields no
     * fingerprint. Calling it again for the same revision and content returns the same hash and
     * never creates a second version.
     */
    private String snapshot(final PolicyEntity policyEntity, final boolean applied) {

        if (policyEntity == null) {
            return null;
        }

        final String policyJson = policyEntity.getPolicy();
        final String hash = PolicyVersionDataService.contentHash(policyJson);

        if (hash == null) {
            return null;
        }

        // Save the content first; an already stored fingerprint is accepted
        // only when the stored content matches it.
        try {
            insertContent(hash, policyJson);
        } catch (DuplicateRecordException e) {
            // Recomputing the fingerprint of the stored content, rather than comparing strings,
            // also rejects a stored entry that is missing or was saved under a hash it doesn't
            // match.
            if (!hash.equals(PolicyVersionDataService.contentHash(findContent(hash)))) {
                throw e;
            }
        }

        final PolicyVersionEntity existing = findVersion(policyEntity.getName(),
                policyEntity.getUserId(), policyEntity.getRevision());

        if (existing != null) {

            // A revision must always refer to the same content.
            if (!hash.equals(existing.getContentHash())) {
                throw new IllegalStateException(DIFFERENT_CONTENT);
            }

            // Mark the existing revision as applied when this snapshot applies it.
            if (applied && !existing.isApplied()) {
                // Applying is one-way here: an unapplied snapshot never clears the flag on a
                // revision that is already applied.
                markApplied(policyEntity.getName(), policyEntity.getUserId(), policyEntity.getRevision());
            }

            return hash;

        }

        final PolicyVersionEntity version = new PolicyVersionEntity();
        version.setName(policyEntity.getName());
        version.setRevision(policyEntity.getRevision());
        version.setContentHash(hash);
        version.setPolicy(policyJson);
        version.setUserId(policyEntity.getUserId());
        // The capture time is taken on this call, so a revision first stored by a concurrent
        // insert keeps that insert's timestamp instead.
        version.setCapturedTimestamp(new Date());
        version.setAuthorId(policyEntity.getAuthorId());
        version.setApplied(applied);

        try {
            insertVersion(version);
        } catch (DuplicateRecordException e) {

            // Another insert of the same revision won, so verify that the
            // winner holds the same content.
            final PolicyVersionEntity winner = findVersion(policyEntity.getName(),
                    policyEntity.getUserId(), policyEntity.getRevision());

            // The insert reported a duplicate yet nothing can be read back, so the original
            // failure is rethrown rather than guessed at.
            if (winner == null) {
                throw e;
            }

            if (!hash.equals(winner.getContentHash())) {
                throw new IllegalStateException(DIFFERENT_CONTENT, e);
            }

            // Mark the winner as applied when this snapshot applies it.
            if (applied && !winner.isApplied()) {
                markApplied(policyEntity.getName(), policyEntity.getUserId(), policyEntity.getRevision());
            }

        }

        return hash;

    }

    @Override
    public PolicyVersionEntity findByContentHash(final String contentHash) {

        if (contentHash == null) {
            return null;
        }

        // The result carries only the fingerprint and policy; name, user, revision and applied
        // flag stay unset because content is shared across revisions.
        final String policy = findContent(contentHash);

        if (policy == null) {
            return null;
        }

        // The content is indexed by the fingerprint it claims to match, so
        // recompute it before handing out the policy.
        if (!contentHash.equals(PolicyVersionDataService.contentHash(policy))) {
            throw new IllegalStateException("Policy content does not match its fingerprint.");
        }

        final PolicyVersionEntity result = new PolicyVersionEntity();
        result.setContentHash(contentHash);
        result.setPolicy(policy);

        return result;

    }

    @Override
    public List<PolicyVersionEntity> findTwoMostRecent(final String name, final String userId) {
        // Delegates to the paged lookup, reading page 0 with a size of 2.
        return findAllByName(name, userId, 0, 2);
    }

}
