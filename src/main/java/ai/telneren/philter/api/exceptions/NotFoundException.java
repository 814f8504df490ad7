package ai.telneren.philter.api.exceptions;

import ai.telneren.philter.model.exceptions.ClientException;

/**
 * The requested thing does not exist, or the caller may not know that it does. Answered with 404.
 */
@SuppressWarnings("serial")
public class NotFoundException extends ClientException {

    /**
     * Instantiates a new exception.
     */
    public NotFoundException() {
        // The message is fixed and says nothing about what was looked up or why it was refused.
        super("Not found.");
    }

}
