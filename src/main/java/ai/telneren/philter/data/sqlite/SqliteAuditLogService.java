/*
 * Reads stored audit events from the audit_events table and maps each row through event. find and
 * count share the filter builder, so given the same arguments a count applies the same conditions
 * as the matching listing. findForExport walks a time range newest first and can resume from a
 * cursor.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditLogService;
import ai.telneren.philter.audit.StoredAuditLogService;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Reads the local SQLite audit log.
 */
public class SqliteAuditLogService extends StoredAuditLogService {

    private final SqliteDatabase database;

    public SqliteAuditLogService(final SqliteDatabase database) {
        this.database = database;
    }

    private static AuditLogService.AuditEvent event(final Sql.Row row) throws SQLException {
        return new AuditLogService.AuditEvent(
                row.date("timestamp"),
                row.string("event"),
                row.string("request_id"),
                row.string("api_key_id"),
                row.string("associated_object"),
                row.string("client_ip_address"),
                row.string("source"),
                row.string("details"));
    }

    @Override
    protected List<StoredEvent> findForExport(final Date from, final Date toExclusive,
                                              final ExportCursor cursor, final int offset, final int limit) {
        // With a cursor, only rows that come after it in the descending order are returned.
        List<Object> params = new java.util.ArrayList<>(java.util.List.of(from, toExclusive));
        // The keyset condition is added only when there is a cursor. Example: a cursor at
        // timestamp T with id k returns rows older than T, plus rows at exactly T whose id sorts
        // below k. This matches ORDER BY timestamp DESC, id DESC, so no row is repeated or skipped
        // at equal timestamps.
        String keyset = null;
        if (cursor != null) {
            keyset = "timestamp < ? OR (timestamp = ? AND id < ?)";
            params.add(cursor.timestamp());
            params.add(cursor.timestamp());
            params.add(cursor.id());
        }
        // Limit and offset are added last because their placeholders follow every WHERE condition
        // in the statement.
        params.add(limit);
        params.add(offset);

        String where = Sql.where("timestamp >= ?", "timestamp < ?", keyset);
        return database.read(c -> Sql.query(c,
                "SELECT * FROM audit_events" + where + " ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?",
                r -> new StoredEvent(r.string("id"), event(r)),
                params.toArray()));
    }

    private static String filter(final String principalId, final String event, final Date from,
                                 final Date toExclusive, final java.util.List<Object> params) {
        // Each condition's value is appended to params in the same order the conditions are passed
        // to Sql.where, which keeps placeholders and values aligned.
        String principal = null, type = null, start = null, end = null;
        if (principalId != null) {
            principal = "api_key_id = ?";
            params.add(principalId);
        }
        // A blank event name, such as one made only of spaces, applies no event filter.
        if (event != null && !event.isBlank()) {
            type = "event = ?";
            params.add(event);
        }
        if (from != null) {
            start = "timestamp >= ?";
            params.add(from);
        }
        if (toExclusive != null) {
            end = "timestamp < ?";
            params.add(toExclusive);
        }
        return Sql.where(principal, type, start, end);
    }

    @Override
    public java.util.List<AuditLogService.AuditEvent> find(final String principalId, final String event,
                                                           final Date from, final Date toExclusive,
                                                           final int offset, final int limit,
                                                           final boolean descending) {
        java.util.List<Object> params = new java.util.ArrayList<>();
        String where = filter(principalId, event, from, toExclusive, params);
        // The paging values follow the values that filter added, matching the LIMIT ? OFFSET ? at
        // the end of the query.
        params.add(limit);
        params.add(offset);
        // id follows timestamp in the same direction, so events that share a timestamp come back
        // in a fixed order.
        String dir = descending ? " DESC" : " ASC";
        return database.read(c -> Sql.query(c,
                "SELECT * FROM audit_events" + where + " ORDER BY timestamp" + dir + ", id" + dir + " LIMIT ? OFFSET ?",
                SqliteAuditLogService::event, params.toArray()));
    }

    @Override
    public long count(final String principalId, final String event, final Date from, final Date toExclusive) {
        java.util.List<Object> params = new java.util.ArrayList<>();
        String where = filter(principalId, event, from, toExclusive, params);
        return database.read(c -> Sql.count(c,
                "SELECT COUNT(*) AS n FROM audit_events" + where, params.toArray()));
    }

}
