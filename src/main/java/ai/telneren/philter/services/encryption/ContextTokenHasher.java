package ai.telneren.philter.services.encryption;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes context tokens for storage, so a context holds no plaintext token. The hash is an
 * HMAC-SHA256 of the token keyed by the username: the same token hashes differently for each user.
 * Stored hashes are looked up by it, so it must never change.
 */
public final class ContextTokenHasher {

    private static final String ALGORITHM = "HmacSHA256";

    private ContextTokenHasher() {
    }

    /**
     * @return the token's hash for this username, as 64 lower-case hex digits
     */
    public static String hash(final String username, final String token) {
        try {
            // A new Mac is made on each call, because a Mac instance holds state between init and
            // doFinal.
            final Mac mac = Mac.getInstance(ALGORITHM);
            // A null username fails here, and so does an empty one, since SecretKeySpec refuses an
            // empty key. Both come back as IllegalStateException.
            mac.init(new SecretKeySpec(username.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            // HMAC-SHA256 gives 32 bytes, and HexFormat.of() writes them as 64 lower-case digits.
            return HexFormat.of().formatHex(mac.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        } catch (final Exception ex) {
            throw new IllegalStateException("Unable to hash a context token.", ex);
        }
    }

}
