package ai.telneren.philter.data.sqlite;

/**
 * User checks shared by the SQLite services.
 */
final class SqliteUsers {

    private SqliteUsers() {
    }

    /**
     * True only when {@code userId} names an administrator that is not deactivated.
     */
    static boolean isActiveAdministrator(final SqliteDatabase database, final String userId) {
        // A null id returns false without querying. Role is compared in lower case.
        return userId != null && database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM users WHERE id = ? AND lower(role) = 'admin' AND deactivated = 0",
                userId)) > 0;
    }
}
