/*
 * Turns audit events given as key-value maps into AuditEvent records and writes each one as a new
 * audit_events row with a generated id.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditLogService;
import ai.telneren.philter.audit.StoredAuditEventPublisher;
import ai.telneren.philter.data.RecordIds;

import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records audit events into the local SQLite database. A failed write is logged, not thrown.
 */
public class SqliteAuditEventPublisher extends StoredAuditEventPublisher {

    private static final Logger LOGGER = LogManager.getLogger(SqliteAuditEventPublisher.class);

    private final SqliteDatabase database;

    public SqliteAuditEventPublisher(final SqliteDatabase database) {
        this.database = database;
    }

    @Override
    public void publishAuditEvent(final Map<String, Object> auditEvent) {
        // Missing fields are stored as null; a missing or non-date timestamp becomes now.
        Object timestamp = auditEvent.get("timestamp");

        store(new AuditLogService.AuditEvent(
                timestamp instanceof Date d ? d : new Date(),
                text(auditEvent.get("event")),
                text(auditEvent.get("request_id")),
                text(auditEvent.get("api_key_id")),
                text(auditEvent.get("associated_object")),
                text(auditEvent.get("client_ip_address")),
                text(auditEvent.get("source")),
                text(auditEvent.get("details"))));
    }

    /**
     * A non-string value is stored as its toString form, so the number 42 becomes "42"; only null
     * stays null.
     */
    private static String text(final Object value) {
        return value == null ? null : value.toString();
    }

    @Override
    protected void store(final AuditLogService.AuditEvent event) {
        try {
            // Each event gets a fresh id, and the order of the column list must match the order of
            // the arguments that follow it.
            database.write(c -> Sql.update(c,
                    "INSERT INTO audit_events (id, timestamp, event, request_id, api_key_id, associated_object, client_ip_address, source, details)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    RecordIds.newId(), event.timestamp(), event.event(), event.requestId(),
                    event.apiKeyId(), event.associatedObject(), event.clientIpAddress(),
                    event.source(), event.details()));
        } catch (Exception ex) {
            // The whole event is passed to the log message, so a record that could not be stored
            // can still be seen in the log.
            LOGGER.error("Unable to persist audit event: {}", event, ex);
        }
    }

}
