/*
 * Carries the two values a user needs to enroll an authenticator: the Base32 setup key and an
 * otpauth URI, both fixed at construction.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

public class MfaEnrollmentResponse {

    /**
     * Both values are returned as given; nothing here builds the URI from the secret or checks
     * that the two agree.
     */
    private final String secret;
    private final String otpauthUri;

    public MfaEnrollmentResponse(final String secret, final String otpauthUri) {
        this.secret = secret;
        this.otpauthUri = otpauthUri;
    }

    @Schema(description = "The setup key, Base32, for entering by hand. Returned only here.")
    public String getSecret() {
        return secret;
    }

    @Schema(description = "The otpauth:// URI to show as a QR code for an authenticator app to scan.")
    public String getOtpauthUri() {
        return otpauthUri;
    }

}
