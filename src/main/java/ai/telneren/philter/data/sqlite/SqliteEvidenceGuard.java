package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.EvidenceGuard;

import java.util.Date;
import java.util.UUID;

/// The evidence guard on SQLite: one row per owner, created when its owner first asks. A claim takes the row only
/// while it holds no token, and a release frees it only for the token that claimed it.
public final class SqliteEvidenceGuard implements EvidenceGuard {

    private final SqliteDatabase database;

    public SqliteEvidenceGuard(final SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public String acquire(final String owner, final String operation) {
        final String token = UUID.randomUUID().toString();
        // Both statements run in one transaction: the first creates the owner's row if missing,
        // the second claims it.
        final int taken = database.write(connection -> {
            Sql.update(connection, "INSERT INTO evidence_guards (owner) VALUES (?) ON CONFLICT (owner) DO NOTHING", owner);
            // `token IS NULL` makes the claim succeed only when no one holds the row; a held guard
            // updates zero rows.
            return Sql.update(connection, "UPDATE evidence_guards SET token = ?, operation = ?, started_at = ? WHERE owner = ? AND token IS NULL",
                    token, operation, new Date(), owner);
        });
        // Returns null when the guard is already held.
        return taken == 1 ? token : null;
    }

    @Override
    public boolean release(final String owner, final String token) {
        // Only the token that claimed the guard releases it; a wrong or stale token updates
        // nothing and returns false.
        return database.write(connection -> Sql.update(connection,
                "UPDATE evidence_guards SET token = NULL, operation = NULL, started_at = NULL WHERE owner = ? AND token = ?",
                owner, token)) == 1;
    }

}
