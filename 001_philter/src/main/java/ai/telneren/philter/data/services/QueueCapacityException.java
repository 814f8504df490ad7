package ai.telneren.philter.data.services;

/**
 * Thrown when the job queue cannot take a document now, with the HTTP status the refusal maps
 * to: 503 while admission is busy, 429 when the owner's queue is full.
 */
public class QueueCapacityException extends RuntimeException {

    private final int status;

    public QueueCapacityException(final String message, final int status) {
        super(message);
        this.status = status;
    }

    /**
     * The HTTP status the refusal maps to.
     */
    public int getStatus() {
        return status;
    }

}
