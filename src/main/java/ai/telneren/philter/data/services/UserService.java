package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.model.ServiceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Users and their credentials.
 */
public interface UserService {

    /** A deliberately small sanity check: one {@code @} splitting local part and domain. */
    Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** The administrator role. */
    String ROLE_ADMIN = "admin";
    /** The default role. */
    String ROLE_USER = "user";

    /** The refusal whenever an action would remove or de-role the last admin. */
    String LAST_ADMIN_MESSAGE =
            "This is the last active administrator. Make another user an administrator first.";

    /** The shortest password accepted, in characters. */
    int MIN_PASSWORD_CHARACTERS = 16;
    /** BCrypt's hard input limit; a longer password is rejected rather than silently cut. */
    int MAX_PASSWORD_BYTES = 72;

    /** The longest email address accepted. */
    int MAX_EMAIL_LENGTH = 254;

    /** How many MFA codes may be tried before the check locks. */
    int MAX_MFA_ATTEMPTS = 5;

    /**
     * The outcome of checking an MFA code, told apart because the caller
     * may answer a lockout differently from an ordinary refusal.
     */
    enum MfaCheck { ACCEPTED, REFUSED, LOCKED }

    // ----- queries -----

    UserEntity findByUsername(String username);

    /**
     * Charges one failed sign-in to the account and sets the next retry time.
     *
     * @param windowMillis how long the count survives without another failure
     * @return the streak after this failure
     */
    long beginSignInAttempt(String userId, long now, long windowMillis);

    /** Whether a failed sign-in is currently refused on account of the user. */
    boolean isSignInLocked(String userId, long now);

    /** Refuses sign-in until the given time. */
    void lockSignIn(String userId, long until);

    /** Clears the failure count and any current lock after a successful sign-in. */
    void resetSignInAttempts(String userId);

    /**
     * A separate lookup from findByUsername. Its difference cannot be seen from this interface.
     */
    UserEntity findAnyByUsername(String username);

    /** Whether the user has been deactivated. */
    boolean isDeactivated(String userId);

    UserEntity findOneById(String id);

    /**
     * The current username for each given user id.
     */
    Map<String, String> findUsernamesByIds(Collection<String> ids);

    // ----- lifecycle -----

    /**
     * Creates a user.
     *
     * @param actorId the administrator acting
     */
    ServiceResponse createUser(String actorId, String username, String email, PolicyDataService policyDataService,
                               ContextDataService contextDataService, String ipAddress);

    /**
     * Creates a user whose first password is the one given (see
     * {@link #createUser(String, String, String, PolicyDataService, ContextDataService, String)}).
     */
    ServiceResponse createUser(String actorId, String username, String email, String password,
                               PolicyDataService policyDataService, ContextDataService contextDataService, String ipAddress);

    /** Creates a user with the given role (see {@link #createUser(String, String, String, String, PolicyDataService, ContextDataService, String)}). */
    ServiceResponse createUser(String actorId, String username, String email, String password, PolicyDataService policyDataService,
                               ContextDataService contextDataService, String role, String ipAddress, String userAgent);

    /** Creates a user, retyping the first password so a typing error cannot lock it out. */
    ServiceResponse createUser(String actorId, String username, String email, String password,
                               String confirmation, PolicyDataService policyDataService, ContextDataService contextDataService,
                               String role, String ipAddress, String userAgent);

    /**
     * One page of users.
     *
     * @param usernameFilter case-insensitive match against username
     * @param active         {@code true} or {@code false} to keep only rows in that state
     */
    Listings.Page<UserEntity> list(String usernameFilter, String role, Boolean active,
                                   Listings.Sort sort, int offset, int limit);

    /** How many users exist at all. */
    int count();

    /** How many users exist, with or without the deactivated ones. */
    int count(boolean includeDeactivated);

    /** Grants or revokes the admin role; never leaves the deployment without one. */
    ServiceResponse setUserRole(String actorId, UserEntity target, String role, String ipAddress);

    /** Grants or revokes the admin role; never leaves the deployment without one. */
    ServiceResponse setUserRole(String actorId, UserEntity target, String role, String ipAddress, String mfaCode, String userAgent);

    // ----- email -----

    /**
     * Checks the shape of an email address before it is stored.
     *
     * <p>This is a sanity check, not an RFC 5322 parser: it rejects the inputs
     * that cannot be an address at a glance.
     *
     * @param email the candidate address; a null or blank value means "none"
     * @return a reason for refusing the address, or {@code null} when it is acceptable
     */
    static String emailProblem(final String email) {
        // An absent address is acceptable and means "none", so null and blank return no problem.
        if (email == null || email.isBlank()) {
            return null;
        }
        // The length limit and the pattern both apply to the trimmed value, so surrounding spaces
        // neither count toward the limit nor fail the match.
        final String trimmed = email.trim();
        // 254 characters is the address length cap; a longer value is refused before the pattern
        // runs.
        if (trimmed.length() > MAX_EMAIL_LENGTH) {
            return "The email address must be at most " + MAX_EMAIL_LENGTH + " characters.";
        }
        if (!EMAIL_PATTERN.matcher(trimmed).matches()) {
            return "The email address is not valid.";
        }
        return null;
    }

    /**
     * Sets or removes a user's email.
     *
     * @param email the new address, or a null/blank value to remove it
     */
    ServiceResponse setEmail(String actorId, UserEntity target, String email, String ipAddress, String mfaCode, String userAgent);

    // ----- administrator protection -----

    /** How many active (un-deactivated) administrators exist right now. */
    long countActiveAdmins();

    /**
     * Whether {@code target} is the only active administrator.
     */
    boolean isLastActiveAdmin(UserEntity target);

    /** Generates and stores the user's field-encryption key if it doesn't have one. */
    String ensureFpeKey(UserEntity user);

    /** Deactivates a user. */
    ServiceResponse deactivateUser(String actorId, UserEntity target, String ipAddress);

    /** Deactivates a user. */
    ServiceResponse deactivateUser(String actorId, UserEntity target, String ipAddress, String mfaCode, String userAgent);

    /** Reactivates a deactivated user. */
    ServiceResponse reactivateUser(String actorId, UserEntity target, String ipAddress);

    /** Reactivates a deactivated user. */
    ServiceResponse reactivateUser(String actorId, UserEntity target, String ipAddress, String mfaCode, String userAgent);

    /**
     * Takes an MFA code like the other administrative changes to a user.
     */
    ServiceResponse setWebhook(String actorId, UserEntity target, String url, String secret, String events,
                               String ipAddress, String mfaCode, String userAgent);

    ServiceResponse removeWebhook(String actorId, UserEntity target, String ipAddress, String mfaCode, String userAgent);


    // ----- passwords -----

    /**
     * Checks that a new password meets the length floor and does not exceed
     * what BCrypt processes.
     *
     * <p>Length only, never composition.
     *
     * @return a reason for refusal, or {@code null} when the password is acceptable
     */
    static String passwordProblem(final String password) {
        // Counts code points rather than chars, so a character outside the BMP, such as an emoji,
        // counts as one toward the 16-character minimum, not two.
        if (password == null || password.codePointCount(0, password.length()) < MIN_PASSWORD_CHARACTERS) {
            return "The password must be at least " + MIN_PASSWORD_CHARACTERS + " characters.";
        }
        // BCrypt ignores anything past 72 bytes, so a longer password is refused
        // rather than silently cut.
        if (password.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_PASSWORD_BYTES) {
            // The limit is in bytes, not characters: 16 three-byte characters make 48 bytes and
            // pass, while 25 such characters make 75 bytes and are refused.
            return "The password must be at most " + MAX_PASSWORD_BYTES + " bytes in UTF-8.";
        }
        return null;
    }

    /**
     * Returns a user entity for the given credentials. The result on failure is set by the
     * implementation.
     */
    UserEntity authenticate(String username, String password);

    /** Whether the password is correct for the user. */
    boolean passwordMatches(UserEntity user, String password);

    /** Changes a user's own password, after confirming the current one. */
    ServiceResponse changeOwnPassword(String actorId, UserEntity user, String currentPassword, String newPassword, String ipAddress, String userAgent);

    /**
     * Sets a user's password.
     *
     * @param requireChange whether the user must change it on their next sign-in
     */
    ServiceResponse setPassword(String actorId, UserEntity target, String newPassword, boolean requireChange, String ipAddress, String mfaCode, String userAgent);

    // ----- MFA -----

    /**
     * Begins enrolling the user in MFA, returning the secret to show them.
     */
    String startMfaEnrollment(UserEntity user);

    /**
     * The {@code otpauth://} URI for the given secret and the user's account.
     */
    String mfaOtpauthUri(UserEntity user, String secret);

    /**
     * Finishes MFA enrollment by verifying the code against the pending secret.
     */
    ServiceResponse confirmMfaEnrollment(String actorId, UserEntity user, String secret, String code, String ipAddress);

    /**
     * Checks one authenticator code for a user who has MFA.
     *
     * <p>Returns {@link MfaCheck#ACCEPTED} on success, {@link MfaCheck#REFUSED}
     * on failure and {@link MfaCheck#LOCKED} once the attempt allowance is exhausted.
     */
    MfaCheck checkMfaCode(String actorId, UserEntity user, String code, String ipAddress);


    /** Removes the user's MFA. */
    ServiceResponse removeMfa(String actorId, UserEntity target, String ipAddress, String mfaCode, String userAgent);

    /** Clears an MFA lock. */
    ServiceResponse unlockMfa(String actorId, UserEntity target, String ipAddress, String mfaCode, String userAgent);

    /** Clears a sign-in lock. */
    ServiceResponse unlockSignIn(String actorId, UserEntity target, String ipAddress, String mfaCode, String userAgent);
}
