package ai.telneren.philter.services.policies;

/**
 * Thrown when a requested policy cannot be found.
 */
public class PolicyNotFoundException extends Exception {
    /**
     * This is a checked exception, so callers must handle a missing policy explicitly.
     */
    public PolicyNotFoundException(String message) {
        super(message);
    }

}
