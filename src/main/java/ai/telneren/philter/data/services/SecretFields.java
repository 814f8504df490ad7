package ai.telneren.philter.data.services;

import ai.telneren.philter.services.encryption.EncryptResult;
import ai.telneren.philter.services.encryption.EncryptedBytes;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encrypts and decrypts persisted secret fields. Each sealed value carries the
 * key that opens it, and opening a stored secret without its key fails.
 */
public final class SecretFields {

    /**
     * Only static helpers; not instantiated.
     */
    private SecretFields() {
    }

    /**
     * An encrypted secret: the {@code ciphertext} and the {@code key} that opens it.
     *
     * @param ciphertext the secret, encrypted
     * @param key the key that opens it
     */
    public record Sealed(String ciphertext, String key) {
    }

    /**
     * Null input returns null rather than a Sealed, so callers must handle a missing secret.
     */
    public static Sealed seal(final EncryptionService encryption, final String plaintext, final String accountId) {
        if (plaintext == null) {
            return null;
        }

        final EncryptResult result = encryption.encrypt(plaintext, accountId);

        return new Sealed(result.getEncryptedText(), result.getEncryptionKey());
    }

    public static String open(final EncryptionService encryption, final String ciphertext, final String encryptionKey) {
        // Empty ciphertext opens to itself without a key, which matches the ("", "") value
        // sealLines writes for an empty list.
        if (ciphertext == null || ciphertext.isEmpty()) {
            return ciphertext;
        }
        // Non-empty ciphertext with a null or blank key throws IllegalStateException rather than
        // being decrypted.
        return encryption.decrypt(ciphertext, requireKey(encryptionKey));
    }

    private static String requireKey(final String encryptionKey) {
        if (encryptionKey == null || encryptionKey.isBlank()) {
            throw new IllegalStateException("A secret field is stored without its encryption key.");
        }
        return encryptionKey;
    }

    /**
     * An encrypted binary secret: the {@code ciphertext} and the {@code key} that
     * opens it.
     *
     * @param ciphertext the secret, encrypted
     * @param key the key that opens it
     */
    public record SealedBytes(byte[] ciphertext, String key) {
    }

    /**
     * Seals a binary secret.
     *
     * @param value the secret's bytes, or {@code null}
     */
    public static SealedBytes sealBytes(final EncryptionService encryption, final byte[] value, final String accountId) {
        // An empty array is still sealed; only null skips encryption.
        if (value == null) {
            return null;
        }
        final EncryptedBytes result = encryption.encryptBytes(value, accountId);
        return new SealedBytes(result.ciphertext(), result.encryptionKey());
    }

    /**
     * The inverse of {@link #sealBytes}.
     *
     * @return the secret's bytes, or {@code null} when none was stored
     */
    public static byte[] openBytes(final EncryptionService encryption, final byte[] ciphertext, final String encryptionKey) {
        // Unlike open, an empty byte array is still decrypted and so needs a key.
        if (ciphertext == null) {
            return null;
        }
        return encryption.decryptBytes(ciphertext, requireKey(encryptionKey));
    }

    /**
     * Seals a list of strings as one value, joined by newlines. An empty or
     * missing list becomes an empty sealed value.
     */
    public static Sealed sealLines(final EncryptionService encryption, final List<String> lines, final String accountId) {
        if (lines == null || lines.isEmpty()) {
            // No encryption call is made here; ("", "") opens back to an empty list through
            // openLines.
            return new Sealed("", "");
        }
        // A line that contains "\n" is split into two lines when opened, so callers must not rely
        // on such lines surviving.
        return seal(encryption, String.join("\n", lines), accountId);
    }

    /**
     * The inverse of {@link #sealLines}; never {@code null}.
     */
    public static List<String> openLines(final EncryptionService encryption, final String ciphertext, final String encryptionKey) {
        final List<String> lines = new ArrayList<>();
        if (ciphertext == null || ciphertext.isEmpty()) {
            return lines;
        }
        // String.split drops trailing empty strings, so ["a", ""] opens as ["a"].
        final String joined = encryption.decrypt(ciphertext, requireKey(encryptionKey));
        if (joined != null && !joined.isEmpty()) {
            lines.addAll(Arrays.asList(joined.split("\n")));
        }
        return lines;
    }

}
