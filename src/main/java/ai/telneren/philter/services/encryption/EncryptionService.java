package ai.telneren.philter.services.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Encrypts stored secrets. Each value is sealed under its own key, which comes back beside the
 * ciphertext in wrapped form and must be stored with it: decrypting needs both.
 */
public interface EncryptionService {

    /**
     * @param plaintext the value to seal
     * @param accountId the owner the value is sealed for
     * @return the ciphertext and the wrapped key that opens it
     */
    EncryptResult encrypt(String plaintext, String accountId);

    /**
     * The inverse of {@link #encrypt}. Throws a {@link RuntimeException} when the value does not
     * open with the key.
     */
    String decrypt(String ciphertext, String encryptionKey);

    /**
     * Like {@link #encrypt}, for binary values.
     */
    EncryptedBytes encryptBytes(byte[] plaintext, String accountId);

    /**
     * The inverse of {@link #encryptBytes}. Throws a {@link RuntimeException} when the value does
     * not open with the key.
     */
    byte[] decryptBytes(byte[] ciphertext, String encryptionKey);

    /**
     * @return the SHA-256 of the value's UTF-8 bytes, as 64 lower-case hex digits
     */
    static String hashSha256(final String value) {
        // Unlike ContextTokenHasher, this hash has no key: the same value gives the same hash for
        // every user.
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            // A null value throws NullPointerException, which the catch does not handle.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available.", ex);
        }
    }

}
