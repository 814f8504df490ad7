package ai.telneren.philter.data.services;

/**
 * Thrown when the job queue cannot take a document now.
 */
public class QueueCapacityException extends RuntimeException {

    /**
     * @param message why the document was refused
     * @param status the HTTP status the refusal maps to, such as 503 while admission is busy; nothing
     *               reads it yet
     */
    public QueueCapacityException(final String message, final int status) {
        // Only the message reaches RuntimeException, so getMessage returns it unchanged.
        super(message);
    }

}
