package ai.telneren.philter.model.exceptions;

/**
 * Unchecked, so methods may throw it without declaring it.
 */
@SuppressWarnings("serial")
public class ClientException extends RuntimeException {

    /**
     * Instantiates a new exception.
     * @param message The exception message.
     */
    public ClientException(String message) {
        super(message);
    }

}
