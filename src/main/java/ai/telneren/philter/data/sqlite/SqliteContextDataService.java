/*
 * Stores per-user contexts in the contexts table, looked up by user id and context name, and maps
 * rows back to ContextEntity through read. Missing optional columns get defaults when read, and
 * usedSlots reports the slots a user already holds. A settings update changes only the fields that
 * are given, and deleting removes the row outright.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.RecordIds;
import ai.telneren.philter.data.entities.ContextEntity;
import ai.telneren.philter.data.services.ContextEntryDataService;
import ai.telneren.philter.data.services.Listings;
import ai.telneren.philter.data.services.StoredContextDataService;
import ai.telneren.philter.services.vectors.VectorServices;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores contexts in the local SQLite database.
 */
public class SqliteContextDataService extends StoredContextDataService {

    private final SqliteDatabase database;

    public SqliteContextDataService(
            final SqliteDatabase database,
            final AuditEventPublisher auditEventPublisher,
            final ContextEntryDataService contextEntryService,
            final VectorServices vectorServices) {
        super(auditEventPublisher, contextEntryService, vectorServices);
        this.database = database;
    }

    private static ContextEntity read(final Sql.Row row) throws SQLException {
        ContextEntity context = new ContextEntity();
        context.setId(row.string("id"));
        context.setUserId(row.string("user_id"));
        context.setContextName(row.string("context_name"));

        // Null columns read back as defaults: max size falls back to
        // ContextEntryDataService.MAX_CONTEXT_SIZE, the disambiguation scope to "Document" and the
        // TTL to 48 hours. Slot stays null when it is unset.
        Integer maxSize = row.integer("max_size");
        context.setMaxSize(maxSize == null ? ContextEntryDataService.MAX_CONTEXT_SIZE : maxSize);

        context.setDisambiguation(row.bool("disambiguation"));

        String scope = row.string("disambiguation_scope");
        context.setDisambiguationScope(scope == null ? "Document" : scope);

        context.setLedger(row.bool("ledger"));
        context.setSlot(row.integer("slot"));

        Integer ttl = row.integer("ttl_in_hours");
        context.setTtlInHours(ttl == null ? 48 : ttl);

        context.setTimestamp(row.date("timestamp"));

        return context;
    }

    @Override
    protected String insert(final ContextEntity context) {
        // The id is generated here and returned once the row has been written.
        String id = RecordIds.newId();

        database.write(c -> Sql.update(c,
                "INSERT INTO contexts (id, user_id, context_name, max_size, disambiguation, disambiguation_scope, ledger, slot, ttl_in_hours, timestamp)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, context.getUserId(), context.getContextName(), context.getMaxSize(), context.isDisambiguation(),
                context.getDisambiguationScope(), context.isLedger(), context.getSlot(),
                context.getTtlInHours(), context.getTimestamp()));

        return id;
    }

    @Override
    protected Set<Integer> usedSlots(final String userId) {
        // Only non-null slots are collected, and the set merges duplicates, so the result is the
        // distinct slots the user holds.
        return database.read(c -> new HashSet<>(Sql.query(c,
                "SELECT slot FROM contexts WHERE user_id = ? AND slot IS NOT NULL",
                r -> r.intValue("slot"), userId)));
    }

    @Override
    protected void updateSettings(final String userId, final String contextName, final Boolean disambiguation,
                                  final String disambiguationScope, final Boolean ledger) {
        java.util.List<String> sets = new java.util.ArrayList<>();
        java.util.List<Object> params = new java.util.ArrayList<>();

        // Each non-null argument adds one SET clause and its value, and a null argument leaves
        // that column as it is. Example: passing only ledger = true gives SET ledger = ? with the
        // values true, userId and contextName.
        if (disambiguation != null) {
            sets.add("disambiguation = ?");
            params.add(disambiguation);
        }
        if (disambiguationScope != null) {
            sets.add("disambiguation_scope = ?");
            params.add(disambiguationScope);
        }
        if (ledger != null) {
            sets.add("ledger = ?");
            params.add(ledger);
        }
        // The WHERE values go after all SET values, matching the order of their placeholders.
        params.add(userId);
        params.add(contextName);

        database.write(c -> Sql.update(c,
                "UPDATE contexts SET " + String.join(", ", sets) + " WHERE user_id = ? AND context_name = ?",
                params.toArray()));
    }

    @Override
    protected void delete(final String userId, final String contextName) {
        // The row is deleted outright, so a later lookup by the same name finds nothing.
        database.write(c -> Sql.update(c,
                "DELETE FROM contexts WHERE user_id = ? AND context_name = ?", userId, contextName));
    }

    @Override
    public ContextEntity findOneByNameAndUserId(final String contextName, final String userId) {
        return database.read(c -> Sql.first(c,
                "SELECT * FROM contexts WHERE user_id = ? AND context_name = ?",
                SqliteContextDataService::read, userId, contextName));
    }

    @Override
    public Listings.Page<ContextEntity> list(final String userId, final String q, final Listings.Sort sort,
                                             final int offset, final int limit) {
        java.util.List<Object> params = new java.util.ArrayList<>();
        // A null userId lists the contexts of all users. Sql.contains gets the same params list
        // after any owner value has been added, for the name search on q.
        String owner = null;
        if (userId != null) {
            owner = "user_id = ?";
            params.add(userId);
        }
        String where = Sql.where(owner, Sql.contains("context_name", q, params));
        return database.read(c -> Sql.page(c, "contexts", where, params, sort, offset, limit, SqliteContextDataService::read));
    }

    @Override
    public int count(final String userId) {
        // A null userId counts every context in the table.
        return (int) (long) database.read(c -> userId == null
                ? Sql.count(c, "SELECT COUNT(*) AS n FROM contexts")
                : Sql.count(c, "SELECT COUNT(*) AS n FROM contexts WHERE user_id = ?", userId));
    }

}
