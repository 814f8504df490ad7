/*
 * Unchecked exception holding just a message string, with no cause passed to the superclass
 * constructor.
 */
package ai.telneren.philter.model.exceptions;

@SuppressWarnings("serial")
public class UnauthorizedException extends RuntimeException {

    /**
     * Instantiates a new exception.
     */
    public UnauthorizedException(String message) {
        super(message);
    }

}
