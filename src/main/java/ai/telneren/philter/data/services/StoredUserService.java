package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.RequestIdGenerator;
import ai.telneren.philter.services.policies.DefaultPolicy;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The storage-agnostic half of {@link UserService}: validation, password hashing (BCrypt), MFA
 * codes (TOTP, RFC 6238: HMAC-SHA1, 30-second steps, six digits) and the audit trail, over the
 * store operations each subclass provides.
 *
 * <p>Changes that could take away the last active administrator (a role change, a deactivation) go
 * through {@link #writeKeepingAnAdministrator}, which counts and writes as one step; a store that
 * cannot get its lock in time throws {@link AdministratorChangeInProgressException}, which is left
 * to the caller so it can answer with a retry delay.</p>
 *
 * <p>Administrative changes that take an MFA code require a valid code from an actor who has MFA
 * enabled.</p>
 */
public abstract class StoredUserService implements UserService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);

    /** The issuer named in authenticator apps. */
    private static final String MFA_ISSUER = "Philter";

    /** TOTP step length in seconds. */
    private static final int MFA_STEP_SECONDS = 30;

    /** Codes one step before or after the current one are accepted, for clock drift. */
    private static final int MFA_STEP_WINDOW = 1;

    /** The context provisioned for every new user, named like the default policy. */
    private static final String DEFAULT_CONTEXT_NAME = "default";

    private static final BCryptPasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder();
    private static final Base32 BASE32 = new Base32();
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    protected final AuditEventPublisher auditEventPublisher;

    /**
     * The groups of fields {@link #write} and {@link #writeKeepingAnAdministrator} store together.
     */
    public enum Field {
        /** The role. */
        ROLE,
        /** The email and the username, which may follow it. */
        EMAIL,
        /** The deactivated flag and when it was set. */
        DEACTIVATION,
        /** The webhook URL and its secret. */
        WEBHOOK,
        /** The MFA secret waiting to be confirmed. */
        MFA_PENDING_SECRET,
        /** The whole MFA state: enabled, secrets, failure count, lock and last used step. */
        MFA
    }

    /**
     * The outcome of {@link #writeKeepingAnAdministrator}.
     */
    public enum AdministratorChange {
        /** The change was stored. */
        WRITTEN,
        /** Nothing was stored: the user is gone, or the state was already as asked. */
        UNCHANGED,
        /** Refused: it would leave no active administrator. */
        LAST_ADMINISTRATOR
    }

    protected StoredUserService(final AuditEventPublisher auditEventPublisher) {
        this.auditEventPublisher = auditEventPublisher;
    }

    /**
     * Stores a new user and returns its id.
     *
     * @throws DuplicateRecordException when the username is taken
     */
    protected abstract String insert(final UserEntity user);

    /**
     * Stores one group of the user's fields. A {@link Field#DEACTIVATION} write that would not change
     * the state stores nothing and returns false.
     *
     * @return false when nothing was stored
     */
    protected abstract boolean write(final UserEntity user, final Field field);

    /**
     * Stores one group of fields unless the user is the last active administrator, counting and
     * writing as one step.
     */
    protected abstract AdministratorChange writeKeepingAnAdministrator(final UserEntity user, final Field field);

    /**
     * The user's deactivated flag, or null when there is no such user.
     */
    protected abstract Boolean findDeactivated(final String id);

    /**
     * Stores the user's MFA state only if MFA is not enabled yet.
     */
    protected abstract boolean enrollMfa(final UserEntity user);

    /**
     * Records a code's time step as used, if it is later than the last one and MFA is enabled and
     * not locked; clears the failure count.
     */
    protected abstract boolean acceptMfaStep(final String id, final long step);

    /**
     * Counts one failed MFA code and returns the count, or 0 when the user has no MFA.
     */
    protected abstract int countMfaFailure(final String id);

    /**
     * Locks MFA; true for the call that locked it.
     */
    protected abstract boolean lockMfa(final String id);

    /**
     * Clears an MFA lock and the failure count; false when it was not locked.
     */
    protected abstract boolean unlockMfa(final String id);

    /**
     * Clears a sign-in lock still in force at {@code nowMillis}; false when there is none.
     */
    protected abstract boolean clearSignInLock(final String userId, final long nowMillis);

    /**
     * Replaces the password hash if it is still {@code previousHash}.
     */
    protected abstract boolean writePassword(final String id, final String previousHash, final String newHash,
                                             final boolean passwordChangeRequired);

    // ----- queries -----

    /**
     * A user that does not exist counts as deactivated, so it cannot act.
     */
    @Override
    public boolean isDeactivated(final String userId) {
        if (userId == null) {
            return true;
        }
        final Boolean deactivated = findDeactivated(userId);
        // A missing user (null) reads as deactivated.
        return deactivated == null || deactivated;
    }

    @Override
    public int count() {
        // The stores' flag includes deactivated users when true.
        return count(true);
    }

    @Override
    public boolean isLastActiveAdmin(final UserEntity target) {
        // True only when the target itself is an active administrator and at most one active
        // administrator is counted.
        return isActiveAdmin(target) && countActiveAdmins() <= 1;
    }

    // ----- lifecycle -----

    /**
     * The user has no password until one is set.
     */
    @Override
    public ServiceResponse createUser(final String actorId, final String username, final String email,
                                      final PolicyDataService policyDataService,
                                      final ContextDataService contextDataService, final String ipAddress) {
        return create(actorId, username, email, null, false, null, policyDataService, contextDataService,
                ROLE_USER, ipAddress, null);
    }

    @Override
    public ServiceResponse createUser(final String actorId, final String username, final String email,
                                      final String password, final PolicyDataService policyDataService,
                                      final ContextDataService contextDataService, final String ipAddress) {
        return create(actorId, username, email, password, true, password, policyDataService, contextDataService,
                ROLE_USER, ipAddress, null);
    }

    @Override
    public ServiceResponse createUser(final String actorId, final String username, final String email,
                                      final String password, final PolicyDataService policyDataService,
                                      final ContextDataService contextDataService, final String role,
                                      final String ipAddress, final String userAgent) {
        return create(actorId, username, email, password, true, password, policyDataService, contextDataService,
                role, ipAddress, userAgent);
    }

    @Override
    public ServiceResponse createUser(final String actorId, final String username, final String email,
                                      final String password, final String confirmation,
                                      final PolicyDataService policyDataService,
                                      final ContextDataService contextDataService, final String role,
                                      final String ipAddress, final String userAgent) {
        return create(actorId, username, email, password, true, confirmation, policyDataService, contextDataService,
                role, ipAddress, userAgent);
    }

    /**
     * Validates, stores the user with a new FPE key, then gives it the default policy and context.
     * The new user's id is the response's id.
     */
    private ServiceResponse create(final String actorId, final String username, final String email,
                                   final String password, final boolean passwordGiven, final String confirmation,
                                   final PolicyDataService policyDataService,
                                   final ContextDataService contextDataService, final String role,
                                   final String ipAddress, final String userAgent) {

        if (username == null || username.isBlank()) {
            return new ServiceResponse("The username is required.", false, 400);
        }
        final String name = username.trim();

        final String emailProblem = UserService.emailProblem(email);
        if (emailProblem != null) {
            return new ServiceResponse(emailProblem, false, 400);
        }

        // A null or blank role defaults to the user role. Any other value must normalize to admin
        // or user.
        final String normalizedRole = role == null || role.isBlank() ? ROLE_USER : normalizeRole(role);
        if (normalizedRole == null) {
            return roleRefusal();
        }

        if (passwordGiven) {
            final String passwordProblem = UserService.passwordProblem(password);
            if (passwordProblem != null) {
                return new ServiceResponse(passwordProblem, false, 400);
            }
            if (!password.equals(confirmation)) {
                return new ServiceResponse("The password and its confirmation do not match.", false, 400);
            }
        }

        // This early check gives a clean 409. A user inserted between this check and the insert is
        // caught by the DuplicateRecordException below.
        if (findAnyByUsername(name) != null) {
            return usernameTaken();
        }

        final UserEntity user = new UserEntity();
        user.setUsername(name);
        user.setEmail(blankToNull(email));
        user.setRole(normalizedRole);
        user.setFpeKey(newFpeKey());
        // A user created without a password gets a null hash. passwordMatches refuses every
        // password for such a user until one is set.
        user.setPassword(passwordGiven ? PASSWORD_ENCODER.encode(password) : null);
        user.setCreatedAt(new Date());

        final String id;
        try {
            id = insert(user);
        } catch (final DuplicateRecordException race) {
            return usernameTaken();
        }
        user.setId(id);

        // Provisioning runs after the id is known and before the audit. Its failures are only
        // logged, so the user is created and reported as 201 either way.
        provision(id, policyDataService, contextDataService);

        audit(AuditLogEvent.USER_CREATED, actorId, id, ipAddress, "username: " + AuditDetails.quote(name)
                + ", role: " + normalizedRole + userAgentDetail(userAgent));

        return new ServiceResponse("The user was created.", true, id, 201);

    }

    /**
     * Gives a new user the default policy and the default context. A failure here is logged and
     * does not undo the user.
     */
    private void provision(final String userId, final PolicyDataService policyDataService,
                           final ContextDataService contextDataService) {

        if (policyDataService != null) {
            try {
                final Date now = new Date();
                final PolicyEntity policy = new PolicyEntity();
                policy.setUserId(userId);
                policy.setName(PolicyDataService.DEFAULT_POLICY_NAME);
                policy.setPolicy(DefaultPolicy.json());
                policy.setCreatedTimestamp(now);
                policy.setLastUpdatedTimestamp(now);
                policyDataService.save(policy);
            } catch (final DuplicateRecordException exists) {
                LOGGER.debug("User {} already has a default policy.", userId);
            } catch (final RuntimeException ex) {
                LOGGER.warn("Unable to give user {} the default policy.", userId, ex);
            }
        }

        if (contextDataService != null) {
            try {
                final ServiceResponse response = contextDataService.create(userId, DEFAULT_CONTEXT_NAME);
                if (response != null && !response.isSuccess()) {
                    LOGGER.warn("Unable to give user {} the default context: {}", userId, response.getMessage());
                }
            } catch (final RuntimeException ex) {
                LOGGER.warn("Unable to give user {} the default context.", userId, ex);
            }
        }

    }

    @Override
    public ServiceResponse setUserRole(final String actorId, final UserEntity target, final String role,
                                       final String ipAddress) {
        return changeRole(actorId, target, role, ipAddress, null);
    }

    @Override
    public ServiceResponse setUserRole(final String actorId, final UserEntity target, final String role,
                                       final String ipAddress, final String mfaCode, final String userAgent) {
        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        return refusal != null ? refusal : changeRole(actorId, target, role, ipAddress, userAgent);
    }

    private ServiceResponse changeRole(final String actorId, final UserEntity target, final String role,
                                       final String ipAddress, final String userAgent) {

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        final String normalizedRole = normalizeRole(role);
        if (normalizedRole == null) {
            return roleRefusal();
        }

        // The comparison ignores case. Asking for the role the user already has succeeds with
        // nothing written and nothing audited.
        if (normalizedRole.equalsIgnoreCase(target.getRole())) {
            return new ServiceResponse("The user already has the role " + normalizedRole + ".", true, target.getId(), 200);
        }

        final String previousRole = target.getRole();
        target.setRole(normalizedRole);

        // The role is set on the entity before the write because the store writes from the entity.
        // The finally block restores the old role on every outcome except WRITTEN, including when
        // an exception such as AdministratorChangeInProgressException is thrown.
        AdministratorChange change = null;
        try {
            change = writeKeepingAnAdministrator(target, Field.ROLE);
        } finally {
            if (change != AdministratorChange.WRITTEN) {
                target.setRole(previousRole);
            }
        }

        // The switch is reached only when no exception was thrown, so change is never null here.
        // UNCHANGED is answered as not found because the role was already known to differ.
        switch (change) {
            case LAST_ADMINISTRATOR:
                return new ServiceResponse(LAST_ADMIN_MESSAGE, false, 409);
            case UNCHANGED:
                return userNotFound();
            default:
                break;
        }

        audit(AuditLogEvent.USER_ROLE_CHANGED, actorId, target.getId(), ipAddress, "role: " + AuditDetails.quote(previousRole)
                + " -> " + normalizedRole + userAgentDetail(userAgent));

        return new ServiceResponse("The user's role is now " + normalizedRole + ".", true, target.getId(), 200);

    }

    // ----- email -----

    /**
     * A username that was the old email address follows the address to its new value.
     */
    @Override
    public ServiceResponse setEmail(final String actorId, final UserEntity target, final String email,
                                    final String ipAddress, final String mfaCode, final String userAgent) {

        // The actor's code is checked, and used or counted as a failure, before the target is
        // examined. A request for a missing user still spends the code.
        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        final String problem = UserService.emailProblem(email);
        if (problem != null) {
            return new ServiceResponse(problem, false, 400);
        }

        final String newEmail = blankToNull(email);
        final String previousEmail = target.getEmail();
        final String previousUsername = target.getUsername();

        // The comparison is case-sensitive, so a change only in letter case counts as a change and
        // is stored.
        if (newEmail == null ? previousEmail == null : newEmail.equals(previousEmail)) {
            return new ServiceResponse("The email address is unchanged.", true, target.getId(), 200);
        }

        // The username follows only when it equals the old email ignoring case, and only when an
        // address remains. Removing the email leaves the username as it is.
        final boolean usernameFollows = newEmail != null && previousEmail != null
                && previousEmail.equalsIgnoreCase(previousUsername);
        final String newUsername = usernameFollows ? newEmail : previousUsername;

        if (usernameFollows) {
            final UserEntity holder = findAnyByUsername(newUsername);
            // A holder that is the target itself does not count as taken. For example, changing
            // only the case of the address finds the target itself.
            if (holder != null && !target.getId().equals(holder.getId())) {
                return usernameTaken();
            }
        }

        target.setEmail(newEmail);
        target.setUsername(newUsername);

        boolean written = false;
        try {
            written = write(target, Field.EMAIL);
        } catch (final DuplicateRecordException race) {
            return usernameTaken();
        } finally {
            if (!written) {
                target.setEmail(previousEmail);
                target.setUsername(previousUsername);
            }
        }

        if (!written) {
            return userNotFound();
        }

        audit(AuditLogEvent.USER_EMAIL_CHANGED, actorId, target.getId(), ipAddress,
                (newEmail == null ? "email removed" : "email: " + AuditDetails.quote(newEmail))
                        + (usernameFollows ? ", username: " + AuditDetails.quote(newUsername) : "")
                        + userAgentDetail(userAgent));

        return new ServiceResponse(newEmail == null ? "The email address was removed." : "The email address was changed.",
                true, target.getId(), 200);

    }

    // ----- administrator protection -----

    /**
     * Users created here always get a key. No store operation writes the key of an existing user,
     * so a user stored without one (by an import, say) is refused rather than given a key that
     * would be lost.
     */
    @Override
    public String ensureFpeKey(final UserEntity user) {
        if (user == null) {
            throw new IllegalArgumentException("A user is required.");
        }
        if (user.getFpeKey() != null && !user.getFpeKey().isEmpty()) {
            return user.getFpeKey();
        }
        throw new IllegalStateException("User " + user.getId() + " has no stored field-encryption key.");
    }

    @Override
    public ServiceResponse deactivateUser(final String actorId, final UserEntity target, final String ipAddress) {
        return deactivate(actorId, target, ipAddress, null);
    }

    @Override
    public ServiceResponse deactivateUser(final String actorId, final UserEntity target, final String ipAddress,
                                          final String mfaCode, final String userAgent) {
        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        return refusal != null ? refusal : deactivate(actorId, target, ipAddress, userAgent);
    }

    private ServiceResponse deactivate(final String actorId, final UserEntity target, final String ipAddress,
                                       final String userAgent) {

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        final boolean previous = target.isDeactivated();
        final Date previousAt = target.getDeactivatedAt();
        target.setDeactivated(true);
        // The time is set on the entity here, but it is kept only if the write stores the
        // deactivation.
        target.setDeactivatedAt(new Date());

        AdministratorChange change = null;
        try {
            change = writeKeepingAnAdministrator(target, Field.DEACTIVATION);
        } finally {
            if (change != AdministratorChange.WRITTEN) {
                target.setDeactivated(previous);
                target.setDeactivatedAt(previousAt);
            }
        }

        switch (change) {
            case LAST_ADMINISTRATOR:
                return new ServiceResponse(LAST_ADMIN_MESSAGE, false, 409);
            case UNCHANGED:
                // UNCHANGED can mean either that the user is gone or that the user is already
                // deactivated. A fresh read of the flag tells the two apart.
                return findDeactivated(target.getId()) == null
                        ? userNotFound()
                        : new ServiceResponse("The user is already deactivated.", true, target.getId(), 200);
            default:
                break;
        }

        audit(AuditLogEvent.USER_DEACTIVATED, actorId, target.getId(), ipAddress, userAgentDetail(userAgent));

        return new ServiceResponse("The user was deactivated.", true, target.getId(), 200);

    }

    @Override
    public ServiceResponse reactivateUser(final String actorId, final UserEntity target, final String ipAddress) {
        return reactivate(actorId, target, ipAddress, null);
    }

    @Override
    public ServiceResponse reactivateUser(final String actorId, final UserEntity target, final String ipAddress,
                                          final String mfaCode, final String userAgent) {
        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        return refusal != null ? refusal : reactivate(actorId, target, ipAddress, userAgent);
    }

    private ServiceResponse reactivate(final String actorId, final UserEntity target, final String ipAddress,
                                       final String userAgent) {

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        final boolean previous = target.isDeactivated();
        final Date previousAt = target.getDeactivatedAt();
        target.setDeactivated(false);
        target.setDeactivatedAt(null);

        boolean written = false;
        try {
            // Reactivation can only add an active administrator, so it uses a plain write and not
            // writeKeepingAnAdministrator.
            written = write(target, Field.DEACTIVATION);
        } finally {
            if (!written) {
                target.setDeactivated(previous);
                target.setDeactivatedAt(previousAt);
            }
        }

        if (!written) {
            // A write that stored nothing means either that the user is gone or that the user was
            // already active. A fresh read tells the two apart.
            return findDeactivated(target.getId()) == null
                    ? userNotFound()
                    : new ServiceResponse("The user is not deactivated.", true, target.getId(), 200);
        }

        audit(AuditLogEvent.USER_REACTIVATED, actorId, target.getId(), ipAddress, userAgentDetail(userAgent));

        return new ServiceResponse("The user was reactivated.", true, target.getId(), 200);

    }

    /**
     * The events are not stored: a webhook receives every event.
     */
    @Override
    public ServiceResponse setWebhook(final String actorId, final UserEntity target, final String url,
                                      final String secret, final String events, final String ipAddress,
                                      final String mfaCode, final String userAgent) {

        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        if (url == null || url.isBlank() || !isHttpUrl(url.trim())) {
            return new ServiceResponse("The webhook URL must be an absolute http or https URL.", false, 400);
        }

        // A blank secret is stored as null. The URL is stored trimmed.
        return changeWebhook(actorId, target, url.trim(), blankToNull(secret), ipAddress, userAgent);

    }

    @Override
    public ServiceResponse removeWebhook(final String actorId, final UserEntity target, final String ipAddress,
                                         final String mfaCode, final String userAgent) {

        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        return changeWebhook(actorId, target, null, null, ipAddress, userAgent);

    }

    private ServiceResponse changeWebhook(final String actorId, final UserEntity target, final String url,
                                          final String secret, final String ipAddress, final String userAgent) {

        final String previousUrl = target.getWebhookUrl();
        final String previousSecret = target.getWebhookSecret();
        target.setWebhookUrl(url);
        target.setWebhookSecret(secret);

        boolean written = false;
        try {
            written = write(target, Field.WEBHOOK);
        } finally {
            if (!written) {
                target.setWebhookUrl(previousUrl);
                target.setWebhookSecret(previousSecret);
            }
        }

        if (!written) {
            return userNotFound();
        }

        // The URL is recorded, never the secret.
        audit(AuditLogEvent.USER_WEBHOOK_CHANGED, actorId, target.getId(), ipAddress,
                (url == null ? "webhook removed" : "url: " + AuditDetails.quote(url)) + userAgentDetail(userAgent));

        return new ServiceResponse(url == null ? "The webhook was removed." : "The webhook was set.", true,
                target.getId(), 200);

    }

    // ----- passwords -----

    /**
     * Null when there is no active user with the username or the password is wrong.
     */
    @Override
    public UserEntity authenticate(final String username, final String password) {
        if (username == null || password == null) {
            return null;
        }
        final UserEntity user = findByUsername(username.trim());
        return user != null && passwordMatches(user, password) ? user : null;
    }

    @Override
    public boolean passwordMatches(final UserEntity user, final String password) {
        if (user == null || password == null || user.getPassword() == null || user.getPassword().isEmpty()) {
            return false;
        }
        // A password BCrypt cannot process can never have been set.
        if (password.getBytes(StandardCharsets.UTF_8).length > MAX_PASSWORD_BYTES) {
            return false;
        }
        return PASSWORD_ENCODER.matches(password, user.getPassword());
    }

    @Override
    public ServiceResponse changeOwnPassword(final String actorId, final UserEntity user, final String currentPassword,
                                             final String newPassword, final String ipAddress, final String userAgent) {

        if (user == null || user.getId() == null) {
            return userNotFound();
        }

        // A user changing their own password proves it with the current password instead of an MFA
        // code.
        if (!passwordMatches(user, currentPassword)) {
            return new ServiceResponse("The current password is not correct.", false, 403);
        }

        final String problem = UserService.passwordProblem(newPassword);
        if (problem != null) {
            return new ServiceResponse(problem, false, 400);
        }

        return replacePassword(actorId, user, newPassword, false, AuditLogEvent.USER_PASSWORD_CHANGED, ipAddress, userAgent);

    }

    @Override
    public ServiceResponse setPassword(final String actorId, final UserEntity target, final String newPassword,
                                       final boolean requireChange, final String ipAddress, final String mfaCode,
                                       final String userAgent) {

        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        final String problem = UserService.passwordProblem(newPassword);
        if (problem != null) {
            return new ServiceResponse(problem, false, 400);
        }

        return replacePassword(actorId, target, newPassword, requireChange, AuditLogEvent.USER_PASSWORD_SET, ipAddress, userAgent);

    }

    /**
     * Stores the new hash only over the hash the entity was read with, so a password changed in
     * the meantime is not silently overwritten.
     */
    private ServiceResponse replacePassword(final String actorId, final UserEntity user, final String newPassword,
                                            final boolean requireChange, final AuditLogEvent event, final String ipAddress,
                                            final String userAgent) {

        final String newHash = PASSWORD_ENCODER.encode(newPassword);
        // This is a compare-and-set on the hash the entity was read with. The entity itself is
        // updated only after the store accepts it.
        if (!writePassword(user.getId(), user.getPassword(), newHash, requireChange)) {
            return new ServiceResponse("The password was changed by another request. Read the user again and retry.",
                    false, 409);
        }

        user.setPassword(newHash);
        user.setPasswordChangeRequired(requireChange);

        // Never the password or its hash.
        audit(event, actorId, user.getId(), ipAddress, "change required: " + requireChange + userAgentDetail(userAgent));

        return new ServiceResponse("The password was changed.", true, user.getId(), 200);

    }

    // ----- MFA -----

    /**
     * Stores a new pending secret (160 random bits, Base32) and returns it, or null when the user
     * is not stored.
     */
    @Override
    public String startMfaEnrollment(final UserEntity user) {

        if (user == null || user.getId() == null) {
            return null;
        }

        // 20 bytes are 160 bits, which encode to exactly 32 Base32 characters. Stripping "=" keeps
        // the secret free of padding if the length ever changes.
        final byte[] bytes = new byte[20];
        SECURE_RANDOM.nextBytes(bytes);
        final String secret = BASE32.encodeAsString(bytes).replace("=", "");

        final String previous = user.getMfaPendingSecret();
        user.setMfaPendingSecret(secret);
        // A failed write means the user is not stored. The previous pending secret is put back so
        // the entity still matches the store.
        if (!write(user, Field.MFA_PENDING_SECRET)) {
            user.setMfaPendingSecret(previous);
            return null;
        }

        return secret;

    }

    @Override
    public String mfaOtpauthUri(final UserEntity user, final String secret) {
        final String account = user == null || user.getUsername() == null ? "" : user.getUsername();
        return "otpauth://totp/" + uriEncode(MFA_ISSUER + ":" + account)
                + "?secret=" + uriEncode(secret)
                + "&issuer=" + uriEncode(MFA_ISSUER)
                + "&algorithm=SHA1&digits=6&period=" + MFA_STEP_SECONDS;
    }

    /**
     * The pending secret is read from the store. A given secret must be the pending one.
     */
    @Override
    public ServiceResponse confirmMfaEnrollment(final String actorId, final UserEntity user, final String secret,
                                                final String code, final String ipAddress) {

        if (user == null || user.getId() == null) {
            return userNotFound();
        }

        // The pending secret and the enabled flag are re-read from the store rather than taken
        // from the caller's entity. A secret replaced by a later enrollment start is then the one
        // that gets checked.
        final UserEntity stored = findOneById(user.getId());
        if (stored == null) {
            return userNotFound();
        }

        if (stored.isMfaEnabled()) {
            return new ServiceResponse("MFA is already enabled.", false, 409);
        }

        final String pending = stored.getMfaPendingSecret();
        if (pending == null || pending.isEmpty()) {
            return new ServiceResponse("No MFA enrollment is in progress.", false, 400);
        }

        // A blank secret skips this check. A non-blank one must be the stored pending secret,
        // ignoring case, to match how it is decoded.
        if (secret != null && !secret.isBlank() && !pending.equalsIgnoreCase(secret.trim())) {
            return new ServiceResponse("The secret is not the one being enrolled. Start the enrollment again.",
                    false, 400);
        }

        final long step = matchingStep(pending, code, System.currentTimeMillis());
        if (step < 0) {
            return new ServiceResponse("The authenticator code is not valid.", false, 400);
        }

        stored.setMfaEnabled(true);
        stored.setMfaSecret(pending);
        stored.setMfaPendingSecret(null);
        stored.setMfaFailedAttempts(0);
        stored.setMfaLocked(false);
        // The code used to enroll cannot be used again.
        stored.setMfaLastUsedTimeStep(step);

        // This write is conditional on MFA still being disabled. Of two confirmations that race,
        // only one enables MFA, and the other gets a 409.
        if (!enrollMfa(stored)) {
            return new ServiceResponse("MFA is already enabled.", false, 409);
        }

        // The caller's entity is updated only after the store has accepted the change, so it never
        // shows MFA enabled when it is not.
        user.setMfaEnabled(true);
        user.setMfaSecret(pending);
        user.setMfaPendingSecret(null);
        user.setMfaFailedAttempts(0);
        user.setMfaLocked(false);
        user.setMfaLastUsedTimeStep(step);

        audit(AuditLogEvent.MFA_ENROLLED, actorId, user.getId(), ipAddress, null);

        return new ServiceResponse("MFA is enabled.", true, user.getId(), 200);

    }

    /**
     * Each code is accepted once. Every refused code counts toward {@link #MAX_MFA_ATTEMPTS}, after
     * which MFA locks until an administrator unlocks it.
     */
    @Override
    public MfaCheck checkMfaCode(final String actorId, final UserEntity user, final String code,
                                 final String ipAddress) {

        if (user == null || user.getId() == null || !user.isMfaEnabled()
                || user.getMfaSecret() == null || user.getMfaSecret().isEmpty()) {
            return MfaCheck.REFUSED;
        }

        // This reads the lock from the caller's entity. A lock set since that entity was read is
        // still refused by acceptMfaStep in the store.
        if (user.isMfaLocked()) {
            return MfaCheck.LOCKED;
        }

        final long step = matchingStep(user.getMfaSecret(), code, System.currentTimeMillis());
        // A code that matches is accepted only if the store also records its step. The store
        // refuses a step that is not later than the last one used, so a replayed code falls
        // through and counts as a failure.
        if (step >= 0 && acceptMfaStep(user.getId(), step)) {
            user.setMfaLastUsedTimeStep(step);
            user.setMfaFailedAttempts(0);
            return MfaCheck.ACCEPTED;
        }

        // Every refusal is counted here: a wrong code, a replayed step and a store refusal alike.
        // The count comes back as 0 when the user has no MFA, so that case never reaches the lock.
        final int failures = countMfaFailure(user.getId());
        user.setMfaFailedAttempts(failures);
        if (failures >= MAX_MFA_ATTEMPTS) {
            // Only the call that actually set the lock writes the MFA_LOCKED audit entry.
            // Concurrent failures that all pass the threshold therefore record it once, while each
            // of them still marks its entity locked.
            if (lockMfa(user.getId())) {
                audit(AuditLogEvent.MFA_LOCKED, actorId, user.getId(), ipAddress, "failed attempts: " + failures);
            }
            user.setMfaLocked(true);
            return MfaCheck.LOCKED;
        }

        return MfaCheck.REFUSED;

    }

    @Override
    public ServiceResponse removeMfa(final String actorId, final UserEntity target, final String ipAddress,
                                     final String mfaCode, final String userAgent) {

        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        final boolean enabled = target.isMfaEnabled();
        final String mfaSecret = target.getMfaSecret();
        final String pending = target.getMfaPendingSecret();
        final int failures = target.getMfaFailedAttempts();
        final boolean locked = target.isMfaLocked();
        // All six MFA fields are captured so that a write that stores nothing restores the entity
        // exactly.
        final long lastStep = target.getMfaLastUsedTimeStep();

        target.setMfaEnabled(false);
        target.setMfaSecret(null);
        target.setMfaPendingSecret(null);
        target.setMfaFailedAttempts(0);
        target.setMfaLocked(false);
        target.setMfaLastUsedTimeStep(0);

        boolean written = false;
        try {
            written = write(target, Field.MFA);
        } finally {
            if (!written) {
                target.setMfaEnabled(enabled);
                target.setMfaSecret(mfaSecret);
                target.setMfaPendingSecret(pending);
                target.setMfaFailedAttempts(failures);
                target.setMfaLocked(locked);
                target.setMfaLastUsedTimeStep(lastStep);
            }
        }

        if (!written) {
            return userNotFound();
        }

        audit(AuditLogEvent.MFA_REMOVED, actorId, target.getId(), ipAddress, userAgentDetail(userAgent));

        return new ServiceResponse("MFA was removed.", true, target.getId(), 200);

    }

    @Override
    public ServiceResponse unlockMfa(final String actorId, final UserEntity target, final String ipAddress,
                                     final String mfaCode, final String userAgent) {

        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        // Unlocking a user who is not locked still succeeds, so repeating the call is harmless and
        // writes no audit entry.
        if (!unlockMfa(target.getId())) {
            return new ServiceResponse("The user's MFA is not locked.", true, target.getId(), 200);
        }

        target.setMfaLocked(false);
        target.setMfaFailedAttempts(0);

        audit(AuditLogEvent.MFA_UNLOCKED, actorId, target.getId(), ipAddress, userAgentDetail(userAgent));

        return new ServiceResponse("The user's MFA was unlocked.", true, target.getId(), 200);

    }

    @Override
    public ServiceResponse unlockSignIn(final String actorId, final UserEntity target, final String ipAddress,
                                        final String mfaCode, final String userAgent) {

        final ServiceResponse refusal = refuseWithoutMfa(actorId, mfaCode, ipAddress);
        if (refusal != null) {
            return refusal;
        }

        if (target == null || target.getId() == null) {
            return userNotFound();
        }

        // The current time is passed so that a lock that has already expired counts as none.
        if (!clearSignInLock(target.getId(), System.currentTimeMillis())) {
            return new ServiceResponse("The user's sign-in is not locked.", true, target.getId(), 200);
        }

        audit(AuditLogEvent.SIGN_IN_UNLOCKED, actorId, target.getId(), ipAddress, userAgentDetail(userAgent));

        return new ServiceResponse("The user's sign-in was unlocked.", true, target.getId(), 200);

    }

    // ----- helpers -----

    /**
     * Null when the change may go ahead: the actor has no MFA, or gave a code that was accepted.
     */
    private ServiceResponse refuseWithoutMfa(final String actorId, final String mfaCode, final String ipAddress) {

        // An actor id of null is not asked for a code. The same applies to an actor that cannot be
        // found or has MFA disabled.
        if (actorId == null) {
            return null;
        }

        final UserEntity actor = findOneById(actorId);
        if (actor == null || !actor.isMfaEnabled()) {
            return null;
        }

        if (mfaCode == null || mfaCode.isBlank()) {
            return new ServiceResponse("An authenticator code is required for this change.", false, 403);
        }

        return switch (checkMfaCode(actorId, actor, mfaCode, ipAddress)) {
            case ACCEPTED -> null;
            // 423 tells a locked MFA apart from a wrong code, which gets 403. Only an unlock can
            // clear the lock.
            case LOCKED -> new ServiceResponse("MFA is locked after too many invalid codes. An administrator must unlock it.",
                    false, 423);
            case REFUSED -> new ServiceResponse("The authenticator code is not valid.", false, 403);
        };

    }

    /**
     * The time step whose code is {@code code}, within one step of now, or -1.
     */
    private static long matchingStep(final String secret, final String code, final long nowMillis) {

        if (secret == null || code == null) {
            return -1;
        }

        // Spaces are removed so that a code shown as "123 456" is accepted. After that, exactly
        // six ASCII digits are required.
        final String digits = code.replace(" ", "").trim();
        if (!digits.matches("\\d{6}")) {
            return -1;
        }

        // The secret is upper-cased before decoding because it was written in the upper-case
        // Base32 alphabet. A secret typed in lower case therefore decodes to the same key.
        final byte[] key = BASE32.decode(secret.trim().toUpperCase(Locale.ROOT));
        // Converts milliseconds to 30-second steps. For example, nowMillis 1_000_000_000_000 is
        // 1_000_000_000 seconds, which is step 33_333_333. With a window of one, steps 33_333_332
        // to 33_333_334 are tried, the earliest first.
        final long current = nowMillis / 1000L / MFA_STEP_SECONDS;
        for (long step = current - MFA_STEP_WINDOW; step <= current + MFA_STEP_WINDOW; step++) {
            // The bytes are compared without stopping at the first difference, so the time taken
            // does not show how many leading digits were right.
            if (MessageDigest.isEqual(totp(key, step).getBytes(StandardCharsets.US_ASCII),
                    digits.getBytes(StandardCharsets.US_ASCII))) {
                return step;
            }
        }
        return -1;

    }

    /**
     * RFC 6238 with HMAC-SHA1 and six digits.
     */
    private static String totp(final byte[] key, final long step) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            final byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
            // Dynamic truncation. The low four bits of the last byte give an offset from 0 to 15,
            // so the four bytes read end at index 18 at most, inside the 20-byte SHA-1 output.
            // Masking the first byte with 0x7f keeps the 31-bit value non-negative, so the
            // remainder below is never negative.
            final int offset = hash[hash.length - 1] & 0x0f;
            final int binary = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            // The remainder is zero-padded to six digits. A value whose remainder is 1234 gives
            // "001234", and that string is compared byte for byte with the digits typed.
            return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
        } catch (final GeneralSecurityException ex) {
            throw new IllegalStateException("HmacSHA1 is not available.", ex);
        }
    }

    private static boolean isActiveAdmin(final UserEntity user) {
        return user != null && !user.isDeactivated() && ROLE_ADMIN.equalsIgnoreCase(user.getRole());
    }

    /**
     * The role in lower case, or null when it is neither admin nor user.
     */
    private static String normalizeRole(final String role) {
        if (role == null) {
            return null;
        }
        final String normalized = role.trim().toLowerCase(Locale.ROOT);
        // Input is trimmed and lower-cased before comparing, so " Admin " normalizes like "admin".
        return ROLE_ADMIN.equals(normalized) || ROLE_USER.equals(normalized) ? normalized : null;
    }

    /**
     * 256 random bits as 64 hex digits.
     */
    private static String newFpeKey() {
        final byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        // 32 bytes give 64 lower-case hex digits.
        return HexFormat.of().formatHex(bytes);
    }

    private static boolean isHttpUrl(final String url) {
        try {
            final URI uri = URI.create(url);
            return uri.getHost() != null
                    && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (final IllegalArgumentException notAUri) {
            return false;
        }
    }

    private static String uriEncode(final String value) {
        // URLEncoder writes a space as "+", which is form encoding and not a space in a URI.
        // Replacing it with %20 keeps spaces in the label and secret intact.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String blankToNull(final String value) {
        // Non-blank values come back trimmed, so stored emails, webhook URLs and secrets carry no
        // surrounding whitespace.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String userAgentDetail(final String userAgent) {
        return userAgent == null ? "" : ", user agent: " + AuditDetails.quote(userAgent);
    }

    private static ServiceResponse userNotFound() {
        return new ServiceResponse("User not found.", false, 404);
    }

    private static ServiceResponse usernameTaken() {
        return new ServiceResponse("A user with this username already exists.", false, 409);
    }

    private static ServiceResponse roleRefusal() {
        return new ServiceResponse("The role must be " + ROLE_ADMIN + " or " + ROLE_USER + ".", false, 400);
    }

    private void audit(final AuditLogEvent event, final String actor, final String associatedObject,
                       final String ipAddress, final String details) {
        auditEventPublisher.auditEvent(RequestIdGenerator.generate(), event, actor, associatedObject, ipAddress,
                details == null || details.isEmpty() ? null : details.replaceFirst("^, ", ""));
    }

}
