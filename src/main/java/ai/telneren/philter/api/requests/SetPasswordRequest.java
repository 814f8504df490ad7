/*
 * Carries one password, stored as set and returned unchanged; the length limits in the schema text
 * are not checked here.
 */
package ai.telneren.philter.api.requests;

import io.swagger.v3.oas.annotations.media.Schema;

public class SetPasswordRequest {

    private String password;

    @Schema(description = "At least 16 characters and at most 72 bytes in UTF-8.")
    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

}
