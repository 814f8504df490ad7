package ai.telneren.philter.data.services;

import ai.telneren.philter.services.encryption.EncryptionService;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

/**
 * Issues single-use sign-in tokens. Only the SHA-256 hash of a token is stored, so stored rows
 * cannot be presented as tokens.
 */
public abstract class StoredSignInChallengeDataService implements SignInChallengeDataService {

    public static final int LIFETIME_SECONDS = 300;

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Records the hash of a challenge and the user it authenticates.
     */
    protected abstract void insert(final String tokenHash, final String userId,
                                   final Date expiresAt);

    /**
     * Removes and returns the user behind the given challenge hash, or null
     * when it doesn't exist or expired.
     *
     * @param now the instant to compare expiration against
     */
    protected abstract String remove(final String tokenHash, final Date now);

    @Override
    public Challenge create(final String userId) {

        // 32 random bytes encode to a 43-character URL-safe string without padding.
        final byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

        // The long literal keeps the multiplication in long arithmetic; 300 seconds gives 300000
        // milliseconds.
        final Date expiresAt = new Date(System.currentTimeMillis() + (LIFETIME_SECONDS * 1000L));

        insert(EncryptionService.hashSha256(token), userId, expiresAt);

        return new Challenge(token, expiresAt);

    }

    @Override
    public String consume(final String token) {

        if (token == null || token.isBlank()) {
            return null;
        }

        // Removing on lookup makes the token usable once, and expiry is checked against the time
        // of this call.
        return remove(EncryptionService.hashSha256(token), new Date());

    }

}
