package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A JSON body carrying only a message, used for refusals and errors.
 */
public class GenericResponse {

    private final String message;

    public GenericResponse(final String message) {
        this.message = message;
    }

    @Schema(description = "What happened, readable by a person.")
    public String getMessage() {
        return message;
    }

}
