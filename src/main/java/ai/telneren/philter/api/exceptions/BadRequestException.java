package ai.telneren.philter.api.exceptions;

import ai.telneren.philter.model.exceptions.ClientException;

/**
 * The request itself is wrong, such as a malformed parameter. Answered with 400 and the message.
 */
@SuppressWarnings("serial")
public class BadRequestException extends ClientException {

    /**
     * Instantiates a new exception.
     * @param message The exception message, returned to the client.
     */
    public BadRequestException(final String message) {
        // ApiExceptionHandler answers with this message as the 400 body, so it must be fit for the
        // client to read.
        super(message);
    }

}
