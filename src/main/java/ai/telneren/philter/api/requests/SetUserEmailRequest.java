/*
 * Carries one email address, stored as set and returned unchanged; null is kept as null, not
 * turned into an empty string.
 */
package ai.telneren.philter.api.requests;

import io.swagger.v3.oas.annotations.media.Schema;

public class SetUserEmailRequest {

    private String email;

    @Schema(description = "The new email address. null or empty removes the user's email address.")
    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

}
