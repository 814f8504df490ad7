/*
 * Stores user records in the SQLite users table and maps each row to a UserEntity. The FPE key,
 * webhook secret and both MFA secrets are sealed into a ciphertext column plus a companion "_key"
 * column on write, and opened again on read. Field-scoped updates are built by set(), which
 * appends column names and returns their values in matching order; update() and
 * writeKeepingAnAdministrator() then append the id and any predicate arguments in placeholder
 * order. Most mutators are conditional UPDATEs whose affected-row count tells the base class
 * whether the change took effect. Sign-in throttling keeps its counters in sign_in_* columns of
 * the same row.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.SecretFields;
import ai.telneren.philter.data.services.StoredUserService;
import ai.telneren.philter.services.encryption.EncryptionService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * SQLite-backed {@link StoredUserService}.
 */
public class SqliteUserService extends StoredUserService {

    private final SqliteDatabase database;
    private final EncryptionService encryptionService;

    public SqliteUserService(final SqliteDatabase database, final EncryptionService encryptionService,
                             final AuditEventPublisher audit) {
        super(audit);
        this.database = database;
        this.encryptionService = encryptionService;
    }

    /**
     * Null or empty ciphertext reads back as null without decryption, so a secret sealed from
     * empty input round-trips to null, not "". Otherwise the key comes from the sibling column,
     * e.g. "mfa_secret_key" for "mfa_secret".
     */
    private String open(final Sql.Row row, final String column) throws SQLException {
        final String ciphertext = row.string(column);
        return ciphertext == null || ciphertext.isEmpty() ? null
                : SecretFields.open(encryptionService, ciphertext, row.string(column + "_key"));
    }

    /**
     * Empty or null plaintext becomes the pair ("", "") without calling encryption. A null userId
     * is passed on as "".
     */
    private SecretFields.Sealed seal(final String plaintext, final String userId) {
        return plaintext == null || plaintext.isEmpty()
                ? new SecretFields.Sealed("", "")
                : SecretFields.seal(encryptionService, plaintext, userId == null ? "" : userId);
    }

    /**
     * The row must carry every column read here plus the "_key" companions that open() looks up,
     * which SELECT * provides. The password column is copied as stored and is not opened.
     */
    private UserEntity read(final Sql.Row row) throws SQLException {
        final UserEntity user = new UserEntity();
        user.setId(row.string("id"));
        user.setCreatedAt(row.date("created_at"));
        user.setUsername(row.string("username"));
        user.setEmail(row.string("email"));
        user.setRole(row.string("role"));
        user.setFpeKey(open(row, "fpe_key"));
        user.setWebhookUrl(row.string("webhook_url"));
        user.setWebhookSecret(open(row, "webhook_secret"));
        user.setPassword(row.string("password"));
        user.setPasswordChangeRequired(row.bool("password_change_required"));
        user.setMfaEnabled(row.bool("mfa_enabled"));
        user.setMfaSecret(open(row, "mfa_secret"));
        user.setMfaPendingSecret(open(row, "mfa_pending_secret"));
        user.setMfaFailedAttempts(row.intValue("mfa_failed_attempts"));
        user.setMfaLocked(row.bool("mfa_locked"));
        user.setMfaLastUsedTimeStep(row.longValue("mfa_last_used_time_step"));
        user.setDeactivated(row.bool("deactivated"));
        user.setDeactivatedAt(row.date("deactivated_at"));
        return user;
    }

    @Override
    protected String insert(final UserEntity user) {
        // The id is generated before sealing because each secret is sealed against the new row's
        // own id. The same id is inserted and returned.
        final String id = RecordIds.newId();
        final SecretFields.Sealed fpeKey = seal(user.getFpeKey(), id);
        final SecretFields.Sealed webhookSecret = seal(user.getWebhookSecret(), id);
        final SecretFields.Sealed mfaSecret = seal(user.getMfaSecret(), id);
        final SecretFields.Sealed mfaPending = seal(user.getMfaPendingSecret(), id);

        // There are 22 columns and 22 placeholders, and the argument order must match the column
        // list exactly. created_at is set to the current time here; the entity's own createdAt is
        // ignored.
        database.write(connection -> Sql.update(connection,
                "INSERT INTO users (id, username, email, role, fpe_key, fpe_key_key, webhook_url, "
                        + "webhook_secret, webhook_secret_key, password, password_change_required, "
                        + "mfa_enabled, mfa_secret, mfa_secret_key, mfa_pending_secret, "
                        + "mfa_pending_secret_key, mfa_failed_attempts, mfa_locked, "
                        + "mfa_last_used_time_step, deactivated, deactivated_at, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, user.getUsername(), user.getEmail(), user.getRole(), fpeKey.ciphertext(), fpeKey.key(),
                user.getWebhookUrl(), webhookSecret.ciphertext(), webhookSecret.key(), user.getPassword(),
                user.isPasswordChangeRequired(), user.isMfaEnabled(), mfaSecret.ciphertext(), mfaSecret.key(),
                mfaPending.ciphertext(), mfaPending.key(), user.getMfaFailedAttempts(), user.isMfaLocked(),
                user.getMfaLastUsedTimeStep(), user.isDeactivated(), user.getDeactivatedAt(), new Date()));
        return id;
    }

    /** Adds the columns for {@code field} to {@code columns} and returns their values in the same order. */
    private List<Object> set(final UserEntity user, final Field field, final List<String> columns) {
        // Columns go into the caller's list while values go into the returned list, so index i of
        // one always pairs with index i of the other.
        final List<Object> args = new ArrayList<>();
        switch (field) {
            case ROLE -> {
                columns.add("role");
                args.add(user.getRole());
            }
            case EMAIL -> {
                // EMAIL also rewrites username, so both columns change together.
                columns.addAll(List.of("username", "email"));
                args.addAll(Arrays.asList(user.getUsername(), user.getEmail()));
            }
            case DEACTIVATION -> {
                columns.addAll(List.of("deactivated", "deactivated_at"));
                // Arrays.asList accepts null elements such as a null deactivatedAt, whereas
                // List.of would throw NullPointerException.
                args.addAll(Arrays.asList(user.isDeactivated(), user.getDeactivatedAt()));
            }
            case WEBHOOK -> {
                // The webhook secret is resealed on every WEBHOOK write, using the entity's id.
                final SecretFields.Sealed webhookSecret = seal(user.getWebhookSecret(), user.getId());
                columns.addAll(List.of("webhook_url", "webhook_secret", "webhook_secret_key"));
                args.addAll(Arrays.asList(user.getWebhookUrl(), webhookSecret.ciphertext(), webhookSecret.key()));
            }
            case MFA_PENDING_SECRET -> {
                final SecretFields.Sealed mfaPending = seal(user.getMfaPendingSecret(), user.getId());
                columns.addAll(List.of("mfa_pending_secret", "mfa_pending_secret_key"));
                args.addAll(List.of(mfaPending.ciphertext(), mfaPending.key()));
            }
            // MFA writes the whole MFA state in one statement, including the pending secret, the
            // failure count, the lock flag and the last used time step.
            case MFA -> {
                final SecretFields.Sealed mfaSecret = seal(user.getMfaSecret(), user.getId());
                final SecretFields.Sealed mfaPending = seal(user.getMfaPendingSecret(), user.getId());
                columns.addAll(List.of("mfa_enabled", "mfa_secret", "mfa_secret_key", "mfa_pending_secret",
                        "mfa_pending_secret_key", "mfa_failed_attempts", "mfa_locked", "mfa_last_used_time_step"));
                args.addAll(List.of(user.isMfaEnabled(), mfaSecret.ciphertext(), mfaSecret.key(),
                        mfaPending.ciphertext(), mfaPending.key(), user.getMfaFailedAttempts(),
                        user.isMfaLocked(), user.getMfaLastUsedTimeStep()));
            }
            // Any other field adds no columns and no values.
            default -> {
            }
        }
        return args;
    }

    /**
     * Placeholder order is SET values first, then the id, then extraArgs. extraPredicate is
     * appended directly after "WHERE id = ?", so it must begin with " AND" or be empty. The method
     * returns the affected row count.
     */
    private int update(final UserEntity user, final Field field, final String extraPredicate,
                       final Object... extraArgs) {
        final List<String> columns = new ArrayList<>();
        final List<Object> args = set(user, field, columns);
        args.add(user.getId());
        args.addAll(List.of(extraArgs));

        // For DEACTIVATION with its predicate this yields "UPDATE users SET deactivated = ?,
        // deactivated_at = ? WHERE id = ? AND deactivated <> ?".
        final String sql = "UPDATE users SET " + String.join(", ", columns.stream().map(column -> column + " = ?").toList())
                + " WHERE id = ?" + extraPredicate;
        return database.write(connection -> Sql.update(connection, sql, args.toArray()));
    }

    @Override
    protected boolean write(final UserEntity user, final Field field) {
        // The predicate compares against the new value, so deactivating an already deactivated
        // user matches no row, returns false and leaves deactivated_at untouched.
        if (field == Field.DEACTIVATION) {
            // Only write when the deactivation state actually changes.
            return update(user, field, " AND deactivated <> ?", user.isDeactivated()) == 1;
        }
        // True only when exactly one row changed; an unknown id gives false.
        return update(user, field, "") == 1;
    }

    @Override
    protected AdministratorChange writeKeepingAnAdministrator(final UserEntity user, final Field field) {
        // This builds the same statement as update(), but the admin counts and the UPDATE all run
        // inside one database.write callback on the same connection.
        final List<String> columns = new ArrayList<>();
        final List<Object> params = set(user, field, columns);
        params.add(user.getId());

        String predicate = "";
        if (field == Field.DEACTIVATION) {
            predicate = " AND deactivated <> ?";
            params.add(user.isDeactivated());
        }

        final String sql = "UPDATE users SET " + String.join(", ", columns.stream().map(column -> column + " = ?").toList())
                + " WHERE id = ?" + predicate;
        return database.write(connection -> {
            // The role is matched case-insensitively and only non-deactivated rows count. If the
            // target is the sole active admin, any field write is refused, not only a role or
            // deactivation change. Example: with A active and B deactivated, writing A finds 0
            // other admins and returns LAST_ADMINISTRATOR; if C is also active, the count is 1 and
            // the write proceeds.
            final boolean targetIsActiveAdmin = Sql.count(connection,
                    "SELECT COUNT(*) AS n FROM users WHERE id = ? AND lower(role) = 'admin' AND deactivated = 0",
                    user.getId()) == 1;
            if (targetIsActiveAdmin) {
                final long otherActiveAdmins = Sql.count(connection,
                        "SELECT COUNT(*) AS n FROM users WHERE id <> ? AND lower(role) = 'admin' AND deactivated = 0",
                        user.getId());
                if (otherActiveAdmins == 0) {
                    return AdministratorChange.LAST_ADMINISTRATOR;
                }
            }
            // UNCHANGED covers a missing id or a deactivation state that already matches.
            return Sql.update(connection, sql, params.toArray()) == 1
                    ? AdministratorChange.WRITTEN
                    : AdministratorChange.UNCHANGED;
        });
    }

    @Override
    protected Boolean findDeactivated(final String id) {
        // The boxed Boolean passes on Sql.first's result as is, including the no-row case.
        return database.read(connection -> Sql.first(connection,
                "SELECT deactivated FROM users WHERE id = ?",
                row -> row.bool("deactivated"), id));
    }

    @Override
    protected boolean enrollMfa(final UserEntity user) {
        // The MFA columns are written only while mfa_enabled is 0, so enrolling an already enabled
        // user returns false and keeps the existing secret.
        return update(user, Field.MFA, " AND mfa_enabled = 0") == 1;
    }

    @Override
    protected boolean acceptMfaStep(final String id, final long step) {
        // The step must be strictly greater than the last one used, and MFA must be enabled and
        // unlocked. Example: with a last step of 1000, step 1000 matches no row and returns false,
        // while 1001 succeeds, stores 1001 and resets failures to 0.
        return database.write(connection -> Sql.update(connection,
                "UPDATE users SET mfa_last_used_time_step = ?, mfa_failed_attempts = 0 "
                        + "WHERE id = ? AND mfa_enabled = 1 AND mfa_locked = 0 AND mfa_last_used_time_step < ?",
                step, id, step)) == 1;
    }

    @Override
    protected int countMfaFailure(final String id) {
        // The increment and the read-back share one write callback. The result is 0 when MFA is
        // disabled or the id is missing; otherwise it is the new count, e.g. 2 becomes 3.
        return database.write(connection -> {
            final int updated = Sql.update(connection,
                    "UPDATE users SET mfa_failed_attempts = mfa_failed_attempts + 1 WHERE id = ? AND mfa_enabled = 1",
                    id);
            if (updated == 0) {
                return 0;
            }
            return Sql.first(connection, "SELECT mfa_failed_attempts FROM users WHERE id = ?",
                    row -> row.intValue("mfa_failed_attempts"), id);
        });
    }

    @Override
    protected boolean lockMfa(final String id) {
        // True only on the unlocked-to-locked transition, so repeated calls after the first return
        // false.
        return database.write(connection -> Sql.update(connection,
                "UPDATE users SET mfa_locked = 1 WHERE id = ? AND mfa_locked = 0", id)) == 1;
    }

    @Override
    protected boolean unlockMfa(final String id) {
        // Failures are cleared together with the lock. Returns false if the user was not locked.
        return database.write(connection -> Sql.update(connection,
                "UPDATE users SET mfa_locked = 0, mfa_failed_attempts = 0 WHERE id = ? AND mfa_locked = 1", id)) == 1;
    }

    @Override
    protected boolean clearSignInLock(final String userId, final long nowMillis) {
        // A row matches only while a lock is still in force. An expired lock fails the comparison
        // and a NULL lock compares as unknown, so both return false and leave the counters as they
        // are.
        return database.write(connection -> Sql.update(connection,
                "UPDATE users SET sign_in_locked_until = NULL, sign_in_failures = 0, sign_in_window_until = NULL "
                        + "WHERE id = ? AND sign_in_locked_until > ?",
                userId, nowMillis)) == 1;
    }

    @Override
    protected boolean writePassword(final String id, final String previousHash, final String newHash,
                                    final boolean passwordChangeRequired) {
        // Compare-and-set on the old hash. SQLite's IS treats two NULLs as equal, so a null
        // previousHash matches a NULL stored password. If the hash changed in between, no row
        // matches and the result is false.
        return database.write(connection -> Sql.update(connection,
                "UPDATE users SET password = ?, password_change_required = ? WHERE id = ? AND password IS ?",
                newHash, passwordChangeRequired, id, previousHash)) == 1;
    }

    private UserEntity first(final String predicate, final Object... args) {
        // The predicate is concatenated into the SQL, so callers pass fixed text and bind values
        // through ? placeholders.
        return database.read(connection -> Sql.first(connection, "SELECT * FROM users WHERE " + predicate, this::read, args));
    }

    @Override
    public UserEntity findByUsername(final String username) {
        // Deactivated users are excluded here, whereas findAnyByUsername includes them.
        return first("username = ? AND deactivated = 0", username);
    }

    @Override
    public UserEntity findAnyByUsername(final String username) {
        return first("username = ?", username);
    }

    @Override
    public UserEntity findOneById(final String id) {
        return first("id = ?", id);
    }

    @Override
    public java.util.Map<String, String> findUsernamesByIds(final java.util.Collection<String> ids) {
        // Null or empty input returns an empty map without touching the database. Otherwise one
        // query runs per id, ids with no row are omitted, and duplicate ids collapse to one entry.
        if (ids == null || ids.isEmpty()) {
            return java.util.Collections.emptyMap();
        }
        final java.util.Map<String, String> found = new java.util.HashMap<>();
        database.read(connection -> {
            for (final String id : ids) {
                final String username = Sql.first(connection, "SELECT username FROM users WHERE id = ?",
                        row -> row.string("username"), id);
                if (username != null) {
                    found.put(id, username);
                }
            }
            return null;
        });
        return found;
    }

    @Override
    public Listings.Page<UserEntity> list(final String usernameFilter, final String role, final Boolean active,
                                          final Listings.Sort sort, final int offset, final int limit) {
        final List<Object> params = new ArrayList<>();
        // Parameters are collected in the same order the clauses are passed to Sql.where: the
        // username filter first, then the role. The state clause binds nothing.
        final String username = Sql.contains("username", usernameFilter, params);
        String roleClause = null;
        if (role != null) {
            // The role is matched exactly here, unlike the lower(role) comparison in the admin
            // checks.
            roleClause = "role = ?";
            params.add(role);
        }
        // A null active applies no deactivation filter.
        final String state = active == null ? null : (active ? "deactivated = 0" : "deactivated = 1");
        final String where = Sql.where(username, roleClause, state);
        return database.read(connection -> Sql.page(connection, "users", where, params, sort, offset, limit, this::read));
    }

    @Override
    public int count(final boolean includeDeactivated) {
        // Sql.count's long result is unboxed, then narrowed to int.
        return (int) (long) database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM users" + (includeDeactivated ? "" : " WHERE deactivated = 0")));
    }

    /**
     * Same condition as the inline active-admin queries in writeKeepingAnAdministrator.
     */
    private static final String ACTIVE_ADMIN =
            "lower(role) = 'admin' AND deactivated = 0";

    @Override
    public long countActiveAdmins() {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM users WHERE " + ACTIVE_ADMIN));
    }

    @Override
    public long beginSignInAttempt(final String userId, final long nowMillis, final long windowMillis) {
        // Both CASE expressions test the pre-update sign_in_window_until, as SQLite evaluates SET
        // expressions against the old row, so the count and the window reset together. Example:
        // with now=1000 and window=60000, a NULL window gives count 1 and an end of 61000; a call
        // at 2000 gives 2; a call at 61000 resets to 1 with an end of 121000. Each call
        // increments, and the result is 0 for an unknown user.
        return database.write(connection -> {
            // Start a new window with a count of 1 when none is running (or the last one expired), otherwise increment the count.
            Sql.update(connection,
                    "UPDATE users SET "
                            + "sign_in_failures = CASE WHEN sign_in_window_until IS NULL OR sign_in_window_until <= ? "
                            + "THEN 1 ELSE sign_in_failures + 1 END, "
                            + "sign_in_window_until = CASE WHEN sign_in_window_until IS NULL OR sign_in_window_until <= ? "
                            + "THEN ? ELSE sign_in_window_until END "
                            + "WHERE id = ?",
                    nowMillis, nowMillis, nowMillis + windowMillis, userId);

            final Long failures = Sql.first(connection,
                    "SELECT sign_in_failures FROM users WHERE id = ?",
                    row -> row.longValue("sign_in_failures"), userId);
            return failures == null ? 0 : failures;
        });
    }

    @Override
    public boolean isSignInLocked(final String userId, final long nowMillis) {
        final Long until = database.read(connection -> Sql.first(connection,
                "SELECT sign_in_locked_until FROM users WHERE id = ?",
                row -> row.longValue("sign_in_locked_until"), userId));
        // A null result means the user is not locked; a lock whose time has passed is also treated
        // as not locked.
        return until != null && until > nowMillis;
    }

    @Override
    public void lockSignIn(final String userId, final long untilMillis) {
        // Overwrites any existing lock time and leaves the attempt counters as they are.
        database.write(connection -> Sql.update(connection,
                "UPDATE users SET sign_in_locked_until = ? WHERE id = ?",
                untilMillis, userId));
    }

    @Override
    public void resetSignInAttempts(final String userId) {
        // Clears the count and the window but not sign_in_locked_until, so an active lock stays in
        // force.
        database.write(connection -> Sql.update(connection,
                "UPDATE users SET sign_in_failures = 0, sign_in_window_until = NULL WHERE id = ?",
                userId));
    }
}
