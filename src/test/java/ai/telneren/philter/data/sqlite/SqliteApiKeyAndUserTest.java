/*
 * Runs the API key and user services over a SQLite file in a temporary directory. They are built
 * the way the configuration classes build them: instance lock first, then the database opened
 * under it, then the schema migrated, then the services. Both tests share one database file. The
 * secrecy checks scan every column of every table for the raw key or password.
 */
package ai.telneren.philter.data.sqlite;

import static org.assertj.core.api.Assertions.assertThat;

import ai.telneren.philter.data.entities.ApiKeyEntity;
import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.ApiKeyDataService;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.model.ApiKeyScope;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.encryption.LocalEncryptionService;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * API keys and users over a real SQLite file: keys are found by value but never stored as one;
 * passwords check; the last active administrator stays.
 */
class SqliteApiKeyAndUserTest {

    private static final String PASSWORD = "correct horse battery staple";

    /**
     * Static, so one directory and one database file serve the whole class.
     */
    @TempDir
    static Path dir;

    private static SqliteInstanceLock lock;
    private static SqliteDatabase db;
    private static ApiKeyDataService apiKeys;
    private static UserService users;

    @BeforeAll
    static void open() {
        final SqliteConnectionConfiguration connection = new SqliteConnectionConfiguration(dir.resolve("philter.db").toString());
        // The lock is taken before the database is opened, and the database is opened with it.
        lock = connection.sqliteInstanceLock();
        db = connection.sqliteDatabase(lock);
        // Migrates the schema before any service is built; the returned version is not used here.
        connection.schemaVersion(db);
        final SqliteStorageConfiguration storage = new SqliteStorageConfiguration(db);
        // A blank host gives the in-process cache, as ServicesConfiguration does without CACHE_HOSTNAME.
        apiKeys = storage.apiKeyDataService(new ApiKeyCache("", 6379, "", false));
        users = storage.userService(new LocalEncryptionService());
    }

    @AfterAll
    static void close() throws Exception {
        // Closed in reverse order of opening: the database first, then the lock.
        db.close();
        lock.close();
    }

    @Test
    void apiKeyIsFoundByValueButNeverStoredAsOne() {

        // A fixed id that belongs to no created user, yet key creation succeeds for it.
        final String owner = "65f0000000000000000000aa";
        final ServiceResponse created = apiKeys.createApiKey(null, owner, "reports",
                Set.of(ApiKeyScope.PII_COUNTS_READ.value()), "creator");
        assertThat(created.isSuccess()).isTrue();
        final String raw = created.getMessage();

        final ApiKeyEntity found = apiKeys.findOneByApiKey(raw);
        assertThat(found).isNotNull();
        assertThat(found.getUserId()).isEqualTo(owner);
        assertThat(found.getScopes()).containsExactly(ApiKeyScope.PII_COUNTS_READ.value());
        // No column of any table holds the raw key.
        assertThat(storedValuesContaining(raw)).isEmpty();

        assertThat(apiKeys.findOneByApiKey(raw + "x")).isNull();
        assertThat(apiKeys.findOneByApiKey("")).isNull();
        // An unknown scope is refused with 400.
        assertThat(apiKeys.createApiKey(null, owner, "bad", Set.of("no-such-scope"), "creator").getStatusCode()).isEqualTo(400);

        // Only the owner's delete ends the key.
        assertThat(apiKeys.deleteByApiKey("65f0000000000000000000bb", null, found, "other").getStatusCode()).isEqualTo(404);
        assertThat(apiKeys.findOneByApiKey(raw)).isNotNull();
        assertThat(apiKeys.deleteByApiKey(owner, null, found, "creator").isSuccess()).isTrue();
        assertThat(apiKeys.findOneByApiKey(raw)).isNull();
        // After deletion the key is gone both by value and by id.
        assertThat(apiKeys.findOneById(found.getId())).isNull();
    }

    @Test
    void passwordsCheckAndTheLastActiveAdministratorStays() {

        final UserEntity first = create("first-admin", "admin");
        assertThat(users.passwordMatches(first, PASSWORD)).isTrue();
        // A trailing space fails and a null password gives false rather than an exception.
        assertThat(users.passwordMatches(first, PASSWORD + " ")).isFalse();
        assertThat(users.passwordMatches(first, null)).isFalse();
        assertThat(users.authenticate("first-admin", PASSWORD)).extracting(UserEntity::getId).isEqualTo(first.getId());
        assertThat(users.authenticate("first-admin", "wrong password, long enough")).isNull();
        assertThat(users.authenticate("nobody", PASSWORD)).isNull();
        // No column anywhere holds the plain password.
        assertThat(storedValuesContaining(PASSWORD)).isEmpty();

        // Alone, the administrator can be neither demoted nor deactivated.
        assertLastAdmin(users.setUserRole(first.getId(), first, "user", null));
        assertLastAdmin(users.deactivateUser(first.getId(), first, null));
        // The refusal changes neither the entity held in memory nor the stored user.
        assertThat(first.getRole()).isEqualTo("admin");
        assertThat(first.isDeactivated()).isFalse();
        assertThat(users.findOneById(first.getId())).extracting(UserEntity::getRole, UserEntity::isDeactivated)
                .containsExactly("admin", false);

        // With a second administrator, the first can go; then the second is the last.
        final UserEntity second = create("second-admin", "user");
        // The first admin promotes the second; "ADMIN" in upper case still counts as an
        // administrator, since the first can then be deactivated.
        assertThat(users.setUserRole(first.getId(), second, "ADMIN", null).isSuccess()).isTrue();
        assertThat(users.deactivateUser(second.getId(), first, null).isSuccess()).isTrue();
        assertThat(users.findOneById(first.getId()).isDeactivated()).isTrue();
        // A deactivated user can no longer log in.
        assertThat(users.authenticate("first-admin", PASSWORD)).isNull();
        // With the first deactivated, the second is the only active admin, so only active admins
        // count.
        assertLastAdmin(users.setUserRole(second.getId(), second, "user", null));
        assertLastAdmin(users.deactivateUser(second.getId(), second, null));

        // The second reactivates the first, making two active admins again, so the second can then
        // be demoted.
        assertThat(users.reactivateUser(second.getId(), first, null).isSuccess()).isTrue();
        assertThat(users.setUserRole(first.getId(), second, "user", null).isSuccess()).isTrue();
        assertThat(users.findOneById(second.getId()).getRole()).isEqualTo("user");
    }

    /**
     * Returns the user reloaded from storage rather than the response, so tests see the stored
     * role and state.
     */
    private static UserEntity create(final String username, final String role) {
        final ServiceResponse created = users.createUser(null, username, username + "@example.com", PASSWORD, PASSWORD,
                null, null, role, "127.0.0.1", null);
        assertThat(created.isSuccess()).as(created.getMessage()).isTrue();
        return users.findOneById(created.getId());
    }

    /**
     * A refusal by the last-admin rule is 409 carrying the shared message constant.
     */
    private static void assertLastAdmin(final ServiceResponse response) {
        assertThat(response.isSuccess()).isFalse();
        assertThat(response.getStatusCode()).isEqualTo(409);
        assertThat(response.getMessage()).isEqualTo(UserService.LAST_ADMIN_MESSAGE);
    }

    /** Every stored value, in any table and column, that contains {@code secret}. */
    private static List<String> storedValuesContaining(final String secret) {
        // Lists the table names from sqlite_master, then reads every row and column as text. It
        // records "table.column" once for each matching cell, so one column can appear several
        // times.
        return db.read(c -> {
            final List<String> tables = new ArrayList<>();
            try (Statement s = c.createStatement();
                 ResultSet r = s.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
                while (r.next()) {
                    tables.add(r.getString(1));
                }
            }
            final List<String> hits = new ArrayList<>();
            for (final String table : tables) {
                try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM " + table)) {
                    while (r.next()) {
                        // JDBC column indices start at 1.
                        for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                            final String value = r.getString(i);
                            if (value != null && value.contains(secret)) {
                                hits.add(table + "." + r.getMetaData().getColumnName(i));
                            }
                        }
                    }
                }
            }
            return hits;
        });
    }

}
