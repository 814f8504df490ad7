/*
 * Stores context entries in the SQLite table context_entries by filling in the storage hooks that
 * StoredContextEntryDataService calls, while the cache and the capacity stay with that base class.
 * Every method runs its SQL through the shared SqliteDatabase: reads run under its lock, and each
 * write runs as one transaction. So paired steps, such as insert-then-select or
 * select-then-delete, never see another service's work in between. Entries are looked up by user
 * id, context name and token hash, and read turns each selected row back into an entity.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.ContextEntryEntity;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredContextEntryDataService;
import ai.telneren.philter.services.cache.ContextCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// SQLite-backed context entries.
public class SqliteContextEntryDataService extends StoredContextEntryDataService {

    /**
     * Shared connection holder; every instance made by withCache points at this same database.
     */
    private final SqliteDatabase database;

    public SqliteContextEntryDataService(final SqliteDatabase database, final ContextCache contextCache) {
        super(contextCache);
        this.database = database;
    }

    /**
     * Lets withCache carry an existing capacity over to the base class instead of taking its
     * default.
     */
    SqliteContextEntryDataService(final SqliteDatabase database, final ContextCache contextCache, final int capacity) {
        super(contextCache, capacity);
        this.database = database;
    }

    @Override
    public SqliteContextEntryDataService withCache(final ContextCache contextCache) {
        // Builds a new service over the same database with the given cache and this one's
        // capacity, leaving this instance unchanged.
        return new SqliteContextEntryDataService(database, contextCache, capacity());
    }

    @Override
    protected String findUsername(final String userId) {
        // Reads the username column of the users row with this id.
        return database.read(connection -> Sql.first(connection, "SELECT username FROM users WHERE id = ?",
                row -> row.string("username"), userId));
    }

    /**
     * Maps one row to an entity column by column; every select here that returns entries uses
     * SELECT *, so each column named below is present.
     */
    private static ContextEntryEntity read(final Sql.Row row) throws SQLException {
        final ContextEntryEntity entry = new ContextEntryEntity();
        entry.setId(row.string("id"));
        entry.setUserId(row.string("user_id"));
        entry.setContextName(row.string("context_name"));
        entry.setTokenHash(row.string("token_hash"));
        entry.setReplacement(row.string("replacement"));
        entry.setReplacementUuid(row.bool("replacement_uuid"));
        entry.setReads(row.longValue("reads"));
        entry.setTimestamp(row.date("timestamp"));
        entry.setFilterType(row.string("filter_type"));
        return entry;
    }

    /**
     * The row always gets a fresh id from RecordIds, not the entity's own id, and conflict is
     * appended verbatim after VALUES, so the caller picks a plain insert ("") or a conflict
     * clause.
     */
    private static int insert(final Connection connection, final ContextEntryEntity entry, final String conflict) throws SQLException {
        return Sql.update(connection, "INSERT INTO context_entries (id, user_id, context_name, token_hash, replacement, replacement_uuid, reads, timestamp, filter_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" + conflict,
                RecordIds.newId(), entry.getUserId(), entry.getContextName(), entry.getTokenHash(), entry.getReplacement(),
                entry.isReplacementUuid(), entry.getReads(), entry.getTimestamp(), entry.getFilterType());
    }

    private static ContextEntryEntity byTokenHash(final Connection connection, final String userId, final String contextName, final String tokenHash) throws SQLException {
        return Sql.first(connection, "SELECT * FROM context_entries WHERE user_id = ? AND context_name = ? AND token_hash = ?",
                SqliteContextEntryDataService::read, userId, contextName, tokenHash);
    }

    @Override
    protected ContextEntryEntity insertIfAbsent(final ContextEntryEntity entry) {
        return database.write(connection -> {
            // ON CONFLICT with this column list requires a unique index on user, context and token
            // hash. When such a row exists the insert does nothing, and the select in the same
            // transaction returns the stored row. For example, two calls with the same token hash
            // both get back the first row and its id.
            insert(connection, entry, " ON CONFLICT (user_id, context_name, token_hash) DO NOTHING");
            return byTokenHash(connection, entry.getUserId(), entry.getContextName(), entry.getTokenHash());
        });
    }

    @Override
    protected ContextEntryEntity findByTokenHash(final String userId, final String contextName, final String tokenHash) {
        return database.read(connection -> byTokenHash(connection, userId, contextName, tokenHash));
    }

    @Override
    protected void insert(final ContextEntryEntity entry) {
        // No conflict clause here, so a row that repeats user, context and token hash fails the
        // unique index, and SqliteDatabase turns that failure into a DuplicateRecordException.
        database.write(connection -> insert(connection, entry, ""));
    }

    @Override
    protected void updateReplacement(final String userId, final String contextName, final String tokenHash,
                                     final String replacement, final String filterType, final boolean replacementUuid) {
        // Changes only the replacement, filter type and UUID flag of the row with this key; reads
        // and timestamp keep their values, and a key with no row changes nothing.
        database.write(connection -> Sql.update(connection, "UPDATE context_entries SET replacement = ?, filter_type = ?, replacement_uuid = ? WHERE user_id = ? AND context_name = ? AND token_hash = ?",
                replacement, filterType, replacementUuid, userId, contextName, tokenHash));
    }

    @Override
    protected ContextEntryEntity deleteById(final String id, final String userId, final String contextName) {
        return database.write(connection -> {
            // The context filter is added only when a context name is given, and the bound array
            // matches it: with contextName null only id and userId are bound.
            final ContextEntryEntity entry = Sql.first(connection,
                    "SELECT * FROM context_entries WHERE id = ? AND user_id = ?" + (contextName == null ? "" : " AND context_name = ?"),
                    SqliteContextEntryDataService::read,
                    contextName == null ? new Object[]{id, userId} : new Object[]{id, userId, contextName});
            // The delete runs only when the select found the row under this user (and context),
            // inside the same transaction; otherwise nothing is removed and null is returned.
            if (entry != null) {
                Sql.update(connection, "DELETE FROM context_entries WHERE id = ?", id);
            }
            return entry;
        });
    }

    @Override
    protected ContextEntryEntity findLeastRead(final String userId, final String contextName, final String keepId) {
        // IS NOT is SQLite's null-safe comparison, so a null keepId excludes no row rather than
        // matching none as != would. The pick is the row with the fewest reads, ties going to the
        // older timestamp and then the lower seq.
        return database.read(connection -> Sql.first(connection,
                "SELECT * FROM context_entries WHERE user_id = ? AND context_name = ? AND id IS NOT ? ORDER BY reads ASC, timestamp ASC, seq ASC LIMIT 1",
                SqliteContextEntryDataService::read, userId, contextName, keepId));
    }

    @Override
    protected void deleteContext(final String userId, final String contextName) {
        database.write(connection -> Sql.update(connection, "DELETE FROM context_entries WHERE user_id = ? AND context_name = ?", userId, contextName));
    }

    @Override
    public void incrementReads(final String id) {
        database.write(connection -> Sql.update(connection, "UPDATE context_entries SET reads = reads + 1 WHERE id = ?", id));
    }

    /**
     * At most 100 rows are returned whatever `limit` asks for, none for a limit below 1 (SQLite
     * reads a negative LIMIT as none), and a negative offset is treated as zero.
     */
    @Override
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName,
                                                              final int offset, final int limit, final Listings.Sort sort) {
        // The ORDER BY from Sql.orderBy comes before LIMIT and OFFSET, so the page is cut from the
        // rows already sorted.
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM context_entries WHERE user_id = ? AND context_name = ?" + Sql.orderBy(sort) + " LIMIT ? OFFSET ?",
                SqliteContextEntryDataService::read,
                userId, contextName, Math.max(0, Math.min(limit, 100)), Math.max(0, offset)));
    }

    @Override
    public int countByUserIdAndContext(final String userId, final String contextName) {
        // Sql.count yields a Long, narrowed here to the int the interface returns.
        return (int) database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM context_entries WHERE user_id = ? AND context_name = ?", userId, contextName)).longValue();
    }

    @Override
    public List<ContextEntryEntity> findAllByUserIdAndContext(final String userId, final String contextName) {
        // Newest first, with seq breaking timestamp ties, and no row limit.
        return database.read(connection -> Sql.query(connection,
                "SELECT * FROM context_entries WHERE user_id = ? AND context_name = ? ORDER BY timestamp DESC, seq DESC",
                SqliteContextEntryDataService::read, userId, contextName));
    }

    @Override
    public boolean containsReplacement(final String userId, final String contextName, final String replacement) {
        // True as soon as one entry in this user's context has exactly this replacement.
        return database.read(connection -> Sql.count(connection,
                "SELECT COUNT(*) AS n FROM context_entries WHERE user_id = ? AND context_name = ? AND replacement = ?",
                userId, contextName, replacement) > 0);
    }

    @Override
    public Map<String, Long> getFilterTypeCounts(final String contextName, final String userId) {
        final Map<String, Long> counts = new HashMap<>();
        // The mapper fills counts as a side effect, and the list Sql.query returns is dropped.
        // Rows with no filter type fall into one group under a null key, which HashMap accepts.
        // userId is bound before contextName to match the SQL, although the method takes them the
        // other way round.
        database.read(connection -> Sql.query(connection,
                "SELECT filter_type, COUNT(*) AS n FROM context_entries WHERE user_id = ? AND context_name = ? GROUP BY filter_type",
                row -> counts.put(row.string("filter_type"), row.longValue("n")), userId, contextName));
        return counts;
    }

}
