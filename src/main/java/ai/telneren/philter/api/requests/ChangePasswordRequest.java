/*
 * Carries a password change: a caller fills both values through the setters and reads them back
 * unchanged through the getters.
 */
package ai.telneren.philter.api.requests;

import io.swagger.v3.oas.annotations.media.Schema;

public class ChangePasswordRequest {

    /**
     * Both fields stay null until set, and nothing in this class enforces the length or difference
     * rules the schema text states.
     */
    private String currentPassword;
    private String newPassword;

    @Schema(description = "The user's current password.")
    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(final String currentPassword) {
        this.currentPassword = currentPassword;
    }

    @Schema(description = "At least 16 characters and at most 72 bytes in UTF-8, different from the current password.")
    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(final String newPassword) {
        this.newPassword = newPassword;
    }

}
