package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.schema.Migration;

import java.util.List;

/**
 * The SQLite schema migrations. There are none yet.
 */
final class SqliteMigrations {

    private SqliteMigrations() {
    }

    /**
     * Returns an empty list, so no schema steps are run for SQLite.
     */
    static List<Migration> all(final SqliteDatabase database) {
        return List.of();
    }

}
