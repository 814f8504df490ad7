package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.StoredSignInChallengeDataService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Sign-in challenges stored in SQLite. Taking a challenge reads and deletes its row in one
 * write, so it can be taken only once.
 */
public class SqliteSignInChallengeDataService extends StoredSignInChallengeDataService
        implements SqliteRetention.Expiring {

    private final SqliteDatabase database;

    public SqliteSignInChallengeDataService(final SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public void removeExpired() {
        // Uses the same <= comparison as prune so that every challenge remove would treat as
        // expired gets deleted.
        database.write(SqliteSignInChallengeDataService::prune);
    }

    private static int prune(final Connection connection) throws SQLException {
        return Sql.update(connection, "DELETE FROM sign_in_challenges WHERE expires_at <= ?", new Date());
    }

    @Override
    protected void insert(final String tokenHash, final String userId, final Date expiresAt) {
        database.write(connection -> {
            // Drop expired challenges before adding a new one.
            prune(connection);
            return Sql.update(connection,
                    "INSERT INTO sign_in_challenges (token_hash, user_id, expires_at) VALUES (?, ?, ?)",
                    tokenHash, userId, expiresAt);
        });
    }

    @Override
    protected String remove(final String tokenHash, final Date now) {
        return database.write(connection -> {
            final String userId = Sql.first(connection,
                    "SELECT user_id FROM sign_in_challenges WHERE token_hash = ? AND expires_at > ?",
                    row -> row.string("user_id"), tokenHash, now);

            // Deleted whether or not it has expired: a challenge is single-use.
            Sql.update(connection, "DELETE FROM sign_in_challenges WHERE token_hash = ?", tokenHash);
            return userId;
        });
    }

}
