package ai.telneren.philter.data.services;

/**
 * Thrown when another change to the administrators is still in progress.
 */
public final class AdministratorChangeInProgressException extends RuntimeException {

    private static final long serialVersionUID = 3170582961734409215L;

    private final long retryAfterSeconds;

    /**
     * Create the exception.
     *
     * @param retryAfterSeconds request retry delay
     */
    public AdministratorChangeInProgressException(final long retryAfterSeconds) {
        super("Another change to the administrators is still in progress; try again.");
        // Carried on the exception so the caller can build a retry delay, for example a
        // Retry-After header, from it.
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /**
     * Delay before retrying the change.
     *
     * @return delay in seconds
     */
    public long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

}
