package ai.telneren.philter.services.encryption;

/**
 * A sealed binary value and the wrapped key that opens it.
 *
 * @param ciphertext the value, encrypted
 * @param encryptionKey the wrapped key that opens it
 */
public record EncryptedBytes(byte[] ciphertext, String encryptionKey) {
}
