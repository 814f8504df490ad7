package ai.telneren.philter.services.encryption;

/**
 * A sealed text value and the wrapped key that opens it.
 */
public class EncryptResult {

    /**
     * In LocalEncryptionService this is the Base64 of the nonce, the ciphertext and the tag.
     */
    private final String encryptedText;
    /**
     * This must be stored with the ciphertext, because decrypt needs both.
     */
    private final String encryptionKey;

    public EncryptResult(final String encryptedText, final String encryptionKey) {
        this.encryptedText = encryptedText;
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptedText() {
        return encryptedText;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

}
