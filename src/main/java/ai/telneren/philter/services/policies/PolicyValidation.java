package ai.telneren.philter.services.policies;

/**
 * The result of validating a policy: whether it is valid, and a message saying why.
 */
public final class PolicyValidation {

    private final boolean valid;
    private final String message;

    /**
     * The constructor is private, so results come only from valid and invalid.
     */
    private PolicyValidation(final boolean valid, final String message) {
        this.valid = valid;
        this.message = message;
    }

    /**
     * A passing result.
     */
    public static PolicyValidation valid(final String message) {
        // A passing result carries a message as well, and a caller may show it.
        return new PolicyValidation(true, message);
    }

    /**
     * A failing result. The message is shown to the user, so it must say what is wrong.
     */
    public static PolicyValidation invalid(final String message) {
        return new PolicyValidation(false, message);
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

}
