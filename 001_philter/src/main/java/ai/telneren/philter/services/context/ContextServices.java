package ai.telneren.philter.services.context;

/**
 * The context store a redaction reads and writes: for each user and context, the replacement
 * given to each token, so the same token is replaced the same way every time.
 */
public interface ContextServices {

    /**
     * Whether the user's context holds a replacement for the token.
     *
     * @param userId      The user's id.
     * @param contextName The context.
     * @param token       The token, as found in the text.
     * @return {@code true} when a replacement is stored.
     */
    boolean containsToken(final String userId, final String contextName, final String token);

    /**
     * Gets the replacement stored for the token.
     *
     * @param userId      The user's id.
     * @param contextName The context.
     * @param token       The token, as found in the text.
     * @return The replacement, or {@code null} when none is stored.
     */
    String getReplacement(final String userId, final String contextName, final String token);

    /**
     * Stores a replacement for the token, unless one is already stored.
     *
     * @param userId      The user's id.
     * @param contextName The context.
     * @param token       The token, as found in the text.
     * @param replacement The replacement.
     * @param filterType  The type of information the token is.
     */
    void putReplacement(final String userId, final String contextName, final String token,
                        final String replacement, final String filterType);

}
