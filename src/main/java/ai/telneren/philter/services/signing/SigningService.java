package ai.telneren.philter.services.signing;

import ai.telneren.philter.data.services.SigningKeyDataService;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs ledger entries with the instance's active signing key and verifies them against the public
 * key their key id names, so a ledger stays verifiable after the key is regenerated.
 */
public class SigningService {

    /**
     * A ledger entry's signature and the id of the key that made it.
     *
     * @param signature the signature, Base64-encoded
     * @param keyId the signing key's id
     */
    public record LedgerSignature(String signature, String keyId) {
    }

    private static final String DEFAULT_ALGORITHM = "SHA256withECDSA";

    private final SigningKeyDataService signingKeyDataService;

    private final String algorithm;

    /**
     * Nothing is read from the key service until a ledger entry is signed or verified.
     *
     * @param signingKeyDataService the keys to sign and verify with
     * @param algorithm the JCA signature algorithm, or {@code null} for {@code SHA256withECDSA},
     *                  which suits the EC keys Philter generates
     */
    public SigningService(final SigningKeyDataService signingKeyDataService, final String algorithm) {
        this.signingKeyDataService = signingKeyDataService;
        // A null algorithm falls back to the default. Signing and verifying must use the same
        // algorithm, or old entries stop verifying.
        this.algorithm = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
    }

    /**
     * Signs a ledger entry's hash with the active key.
     *
     * @param hash the entry's hash
     * @return the signature and the active key's id
     * @throws Exception when there is no usable active key
     */
    public LedgerSignature signLedgerEntry(final String hash) throws Exception {
        // The active key is read each time an entry is signed, so a regenerated key is used from
        // the next entry on.
        final SigningKeyDataService.SigningKey key = signingKeyDataService.currentSigningKey();
        // Signature objects hold state, so each call gets a new one.
        final Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key.privateKey());
        // The hash string's UTF-8 bytes are what gets signed, not a decoding of it.
        // verifyLedgerEntry must feed in the same bytes.
        signer.update(hash.getBytes(StandardCharsets.UTF_8));
        // The key id is returned with the signature and must be stored next to it. Without it,
        // verifyLedgerEntry cannot find the public key after the active key changes.
        return new LedgerSignature(Base64.getEncoder().encodeToString(signer.sign()), key.keyId());
    }

    /**
     * @return true only when {@code signature} is a valid signature of {@code hash} by the key
     * {@code keyId}; an unknown key or a malformed signature is false, not an error
     */
    public boolean verifyLedgerEntry(final String hash, final String signature, final String keyId) {
        try {
            // The key is looked up by id and not taken from the active key, so entries signed by
            // older keys still verify.
            final PublicKey publicKey = signingKeyDataService.findPublicKeyById(keyId);
            if (publicKey == null) {
                return false;
            }
            final Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(hash.getBytes(StandardCharsets.UTF_8));
            // A signature that is not valid Base64 throws IllegalArgumentException here, and that
            // reads as false below.
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (final Exception ex) {
            // Every failure reads as false, including an unknown algorithm or a key of the wrong
            // type, so a bad signature and a broken setup look the same.
            return false;
        }
    }

}
