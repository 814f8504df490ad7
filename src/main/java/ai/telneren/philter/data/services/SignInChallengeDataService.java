package ai.telneren.philter.data.services;

import java.util.Date;

/**
 * Issues and consumes sign-in challenges.
 */
public interface SignInChallengeDataService {

    /**
     * An open challenge: the {@code token} to present, and when it expires.
     */
    public record Challenge(String token, Date expiresAt) {
    }

    /**
     * Opens a challenge for a user.
     *
     * @param userId the user the challenge is for
     * @return the challenge and when it expires
     */
    public Challenge create(final String userId);

    /**
     * Consumes the challenge for a token.
     *
     * @param token the token the sign-in presented
     * @return the user the challenge was opened for
     */
    public String consume(final String token);

}
