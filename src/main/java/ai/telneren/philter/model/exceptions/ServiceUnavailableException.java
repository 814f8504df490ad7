/*
 * Unchecked exception that carries only a message, so methods throwing it need no throws clause.
 */
package ai.telneren.philter.model.exceptions;

@SuppressWarnings("serial")
public class ServiceUnavailableException extends RuntimeException {

    /**
     * Instantiates a new exception.
     */
    public ServiceUnavailableException(String message) {
        super(message);
    }

}
