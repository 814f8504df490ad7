/*
 * Checks LocalEncryptionService: text and bytes round-trip under the configured master key, and
 * another master key or another value's key fails with IllegalStateException. The no-argument
 * constructor reads the key from the environment, while the String constructor takes an explicit
 * Base64 key, which the second test uses to show that each unusable key is rejected with a message
 * naming PHILTER_ENCRYPTION_KEY.
 */
package ai.telneren.philter.services.encryption;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LocalEncryptionServiceTest {

    /**
     * Thirty-two ASCII bytes, Base64-encoded, so it is a valid key that differs from the
     * configured one.
     */
    private static final String OTHER_KEY = Base64.getEncoder().encodeToString(
            "another-32-byte-master-key-00000".getBytes(StandardCharsets.US_ASCII));

    @Test
    void sealedValuesOpenOnlyUnderTheirMasterKey() {
        // The service the program builds, reading PHILTER_ENCRYPTION_KEY (set by surefire).
        final EncryptionService service = new LocalEncryptionService();
        // The non-ASCII character checks that text round-trips without loss.
        final EncryptResult text = service.encrypt("secret \u00e9 value", "user-1");
        assertThat(text.getEncryptedText()).doesNotContain("secret");
        assertThat(service.decrypt(text.getEncryptedText(), text.getEncryptionKey())).isEqualTo("secret \u00e9 value");

        // Includes a zero byte and 0xff, so the byte form is tested beyond text.
        final byte[] raw = {0, 1, 2, (byte) 0xff, 42};
        final EncryptedBytes bytes = service.encryptBytes(raw, "user-1");
        assertThat(service.decryptBytes(bytes.ciphertext(), bytes.encryptionKey())).isEqualTo(raw);

        // Another master key cannot open the wrapped data key.
        final EncryptionService other = new LocalEncryptionService(OTHER_KEY);
        assertThatThrownBy(() -> other.decrypt(text.getEncryptedText(), text.getEncryptionKey()))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> other.decryptBytes(bytes.ciphertext(), bytes.encryptionKey()))
                .isInstanceOf(IllegalStateException.class);
        // Nor does one value's key open another value.
        assertThatThrownBy(() -> service.decryptBytes(bytes.ciphertext(), text.getEncryptionKey()))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void missingOrUnusableKeyFailsNamingTheVariable() {
        // Valid Base64 but only 10 bytes, too short to be accepted as a key.
        final String shortKey = Base64.getEncoder().encodeToString(new byte[10]);
        // Covers a missing key, a blank key, a key that is not Base64 and one that is too short.
        for (final String configured : new String[]{null, "  ", "not base64 !!", shortKey}) {
            assertThatThrownBy(() -> new LocalEncryptionService(configured))
                    .isInstanceOf(IllegalStateException.class)
                    .hasMessageContaining("PHILTER_ENCRYPTION_KEY");
        }
    }

}
