/*
 * Stores vector hashes per user and context in the vectors table. The base class calls insert,
 * count and deleteOldest; deleteOldest removes the row with the smallest seq for that user and
 * context, and findHashes returns the stored hashes filtered by filter type.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.entities.VectorEntity;
import ai.telneren.philter.services.vectors.StoredVectorServices;

import java.util.List;

/**
 * SQLite-backed {@link StoredVectorServices}. The oldest-first trim relies on {@code seq}.
 */
public class SqliteVectorServices extends StoredVectorServices {

    private final SqliteDatabase database;

    public SqliteVectorServices(final SqliteDatabase database) {
        this.database = database;
    }

    @Override
    protected void insert(final VectorEntity vector) {
        database.write(connection -> Sql.update(connection,
                "INSERT INTO vectors (user_id, context, hash, vector_size, filter_type) VALUES (?, ?, ?, ?, ?)",
                vector.getUserId(), vector.getContext(), vector.getHash(),
                vector.getVectorSize(), vector.getFilterType()));
    }

    @Override
    protected long count(final String userId, final String context) {
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM vectors WHERE user_id = ? AND context = ?", userId, context));
    }

    @Override
    protected void deleteOldest(final String userId, final String context) {
        // The subquery picks the smallest seq for the pair. With no rows, MIN is NULL, seq = NULL
        // matches nothing, and the delete removes nothing.
        database.write(connection -> Sql.update(connection,
                "DELETE FROM vectors WHERE seq = (SELECT MIN(seq) FROM vectors WHERE user_id = ? AND context = ?)",
                userId, context));
    }

    @Override
    protected List<Double> findHashes(final String userId, final String context, final String filterType) {
        // Each hash is read back as a double.
        return database.read(connection -> Sql.query(connection,
                "SELECT hash FROM vectors WHERE user_id = ? AND context = ? AND filter_type = ?",
                row -> row.doubleValue("hash"), userId, context, filterType));
    }

    @Override
    public void deleteByContext(final String userId, final String context) {
        // Removes every vector for the user and context, whatever its filter type.
        database.write(connection -> Sql.update(connection,
                "DELETE FROM vectors WHERE user_id = ? AND context = ?", userId, context));
    }
}
