package ai.telneren.philter.services.policies;

/**
 * Thrown when a policy cannot be resolved.
 */
public class PolicyResolutionException extends RuntimeException {

    /**
     * This is unchecked, so it can propagate without being declared in method signatures.
     */
    public PolicyResolutionException(final String message) {
        super(message);
    }

}
