/*
 * Carries the second step of a sign-in: a challenge string and a code, each stored by its setter
 * and returned unchanged by its getter.
 */
package ai.telneren.philter.api.requests;

public class SignInMfaRequest {

    private String challenge;
    private String code;

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(final String challenge) {
        this.challenge = challenge;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

}
