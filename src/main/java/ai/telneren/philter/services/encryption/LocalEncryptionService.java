package ai.telneren.philter.services.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Envelope encryption under a master key held by this process. Every value gets a random AES-256
 * data key; the value is sealed under the data key and the data key under the master key, both with
 * AES-GCM and a random nonce. The wrapped data key, Base64-encoded, is the value's encryption key.
 *
 * <p>The master key is {@code PHILTER_ENCRYPTION_KEY}: 32 bytes in Base64, the same variable and
 * format the Valkey cache is sealed with. One master key serves every account.
 */
public class LocalEncryptionService implements EncryptionService {

    /**
     * The public constructor reads this variable, and the error messages name it.
     */
    static final String KEY_VARIABLE = "PHILTER_ENCRYPTION_KEY";

    /**
     * Both the master key and every data key are AES-256, which is 32 bytes.
     */
    private static final int KEY_BYTES = 32;

    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * 12 bytes is the standard GCM nonce size. A fresh random nonce is drawn for each seal,
     * because reusing a nonce under the master key would break GCM.
     */
    private static final int NONCE_BYTES = 12;

    /**
     * doFinal appends a 16-byte tag. For example, a 32-byte data key seals to 12 + 32 + 16 = 60
     * bytes, which is 80 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    /**
     * SecureRandom is thread-safe, so one instance serves every thread.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final SecretKeySpec masterKey;

    /**
     * Reads the master key from {@code PHILTER_ENCRYPTION_KEY}.
     *
     * @throws IllegalStateException when the variable is unset or not a Base64 256-bit key
     */
    public LocalEncryptionService() {
        this(System.getenv(KEY_VARIABLE));
    }

    /**
     * This constructor takes the key directly instead of reading the environment.
     */
    LocalEncryptionService(final String configuredKey) {
        if (configuredKey == null || configuredKey.isBlank()) {
            throw new IllegalStateException(KEY_VARIABLE + " is not set. Philter encrypts stored secrets under it: "
                    + "set it to a Base64-encoded 256-bit key, for example the output of 'openssl rand -base64 32'.");
        }
        final byte[] key;
        try {
            // Trimming drops surrounding whitespace, such as a trailing newline. The basic decoder
            // still refuses whitespace or line breaks inside the value.
            key = Base64.getDecoder().decode(configuredKey.trim());
        } catch (final IllegalArgumentException ex) {
            throw new IllegalStateException(KEY_VARIABLE + " is not valid Base64. Set it to a Base64-encoded 256-bit key.");
        }
        // A 32-byte key is 44 Base64 characters ending in one '='. For example, a 16-byte key
        // fails here with "decodes to 16 bytes".
        if (key.length != KEY_BYTES) {
            throw new IllegalStateException(KEY_VARIABLE + " decodes to " + key.length + " bytes; it must be a "
                    + "Base64-encoded 256-bit (32-byte) key.");
        }
        this.masterKey = new SecretKeySpec(key, "AES");
    }

    @Override
    public EncryptResult encrypt(final String plaintext, final String accountId) {
        // The text is sealed as UTF-8 bytes, and decrypt reads it back as UTF-8.
        final EncryptedBytes sealed = encryptBytes(plaintext.getBytes(StandardCharsets.UTF_8), accountId);
        return new EncryptResult(Base64.getEncoder().encodeToString(sealed.ciphertext()), sealed.encryptionKey());
    }

    @Override
    public String decrypt(final String ciphertext, final String encryptionKey) {
        final byte[] raw;
        try {
            // The ciphertext must be the Base64 that encrypt returned, and not the raw bytes.
            raw = Base64.getDecoder().decode(ciphertext);
        } catch (final IllegalArgumentException ex) {
            throw new IllegalStateException("The encrypted value is not valid Base64.", ex);
        }
        return new String(decryptBytes(raw, encryptionKey), StandardCharsets.UTF_8);
    }

    @Override
    public EncryptedBytes encryptBytes(final byte[] plaintext, final String accountId) {
        // A fresh data key is made for each value, so no data key ever seals two values.
        final byte[] dataKey = new byte[KEY_BYTES];
        SECURE_RANDOM.nextBytes(dataKey);
        try {
            final byte[] ciphertext = seal(new SecretKeySpec(dataKey, "AES"), plaintext);
            final String wrappedKey = Base64.getEncoder().encodeToString(seal(masterKey, dataKey));
            return new EncryptedBytes(ciphertext, wrappedKey);
        } catch (final GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to encrypt a value.", ex);
        }
    }

    @Override
    public byte[] decryptBytes(final byte[] ciphertext, final String encryptionKey) {
        final byte[] dataKey;
        try {
            // The two steps fail with different messages. Failing here means the wrapped key is
            // malformed or was sealed under a different master key. Failing at the next step means
            // the ciphertext itself is damaged.
            dataKey = open(masterKey, Base64.getDecoder().decode(encryptionKey));
        } catch (final GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalStateException("The value's encryption key does not open with " + KEY_VARIABLE + ".", ex);
        }
        try {
            // A tampered or truncated ciphertext fails the GCM tag check. A value shorter than 12
            // bytes makes GCMParameterSpec throw IllegalArgumentException, which is why that
            // exception is caught too.
            return open(new SecretKeySpec(dataKey, "AES"), ciphertext);
        } catch (final GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalStateException("The value does not open with its encryption key.", ex);
        }
    }

    // The result is the nonce followed by the ciphertext and its tag.
    private static byte[] seal(final SecretKeySpec key, final byte[] plaintext) throws GeneralSecurityException {
        final byte[] nonce = new byte[NONCE_BYTES];
        SECURE_RANDOM.nextBytes(nonce);
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        final byte[] sealed = cipher.doFinal(plaintext);
        // Layout: 12 bytes of nonce, then the ciphertext, then the 16-byte tag. open depends on
        // this order.
        return ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array();
    }

    /**
     * The nonce is read from the first 12 bytes. GCM checks the tag before it returns anything, so
     * a wrong key throws instead of giving garbage.
     */
    private static byte[] open(final SecretKeySpec key, final byte[] sealed) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES));
        return cipher.doFinal(sealed, NONCE_BYTES, sealed.length - NONCE_BYTES);
    }

}
