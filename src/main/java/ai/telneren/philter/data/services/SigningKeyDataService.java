package ai.telneren.philter.data.services;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Owns the instance's signing key.
 */
public interface SigningKeyDataService {

    /**
     * The private key and its key id.
     *
     * @param privateKey the signing key
     * @param keyId the key's id
     */
    public record SigningKey(PrivateKey privateKey, String keyId) {
    }

    /**
     * True when signing keys are managed outside Philter, so there is nothing
     * to regenerate.
     */
    public boolean isExternallyManaged();

    /**
     * Regenerates the signing key.
     *
     * @return the result of the regeneration
     */
    public String regenerate(final String requestId, final String actingUserId, final String actingApiKeyId, final String fipsPolicy);

    /**
     * @return this instance's active key id.
     */
    public String getActiveKeyId();

    /**
     * @return the active signing key.
     */
    public SigningKey currentSigningKey();

    /**
     * The public key with the given id.
     *
     * @param keyId the key id
     */
    public PublicKey findPublicKeyById(final String keyId);

    /**
     * @return the active public key.
     */
    public PublicKey getPublicKey();

    /**
     * @return the public key with the given id, PEM-encoded.
     */
    public String getPublicKeyPem(final String keyId);

    /**
     * @return the active key's public key, PEM-encoded.
     */
    public String getPublicKeyPem();

    /**
     * The active public key in the forms it is quoted in: PEM, JWK, and its
     * fingerprint.
     */
    public record PublicKeyInfo(String keyId, String pem, String jwk, String fingerprint) {
    }

    /**
     * @return the active public key spelled out in all its forms.
     */
    public PublicKeyInfo getPublicKeyInfo();

}
