package ai.telneren.philter.data.services;

import ai.telneren.philter.services.encryption.EncryptionService;

/**
 * Content hashes of policy documents.
 */
public final class PolicyContentHashes {

    /**
     * Private so that this class holds only its static helper and is never instantiated.
     */
    private PolicyContentHashes() {
    }

    /**
     * The SHA-256 of the policy document, as 64 lowercase hex characters.
     *
     * @param policyAsJson the policy document
     * @return the hash, or {@code null} for a null policy
     */
    public static String of(final String policyAsJson) {

        // A null policy yields null rather than the hash of some placeholder text.
        if (policyAsJson == null) {
            return null;
        }

        return EncryptionService.hashSha256(policyAsJson);

    }

}
