package ai.telneren.philter.data.mongodb;

import ai.telneren.philter.audit.AuditLogService;
import ai.telneren.philter.audit.StoredAuditEventPublisher;
import ai.telneren.philter.data.RecordIds;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.Date;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records audit events into the {@code audit_events} collection. A failed write is logged, not
 * thrown.
 */
public class MongoDBAuditEventPublisher extends StoredAuditEventPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDBAuditEventPublisher.class);

    private final MongoCollection<Document> collection;

    public MongoDBAuditEventPublisher(final MongoClient mongoClient) {
        // The database name matches the one MongoImport writes to, so events recorded here and
        // events copied by an import end up in the same collection.
        this.collection = mongoClient.getDatabase("philter").getCollection("audit_events");
    }

    /**
     * Builds an event from a loosely typed map; values that are not strings are stored via
     * toString.
     */
    @Override
    public void publishAuditEvent(final Map<String, Object> auditEvent) {
        // Missing fields are stored as null; a missing or non-date timestamp becomes now.
        final Object timestamp = auditEvent.get("timestamp");

        // Every event goes through store, so events published from a map and events stored
        // directly produce the same document shape.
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

    private static String text(final Object value) {
        // A null value stays null and is never stored as the text "null".
        return value == null ? null : value.toString();
    }

    /**
     * The acting principal and the associated object are stored as ObjectIds when they are record
     * ids, as the migration stores them, so filtering by principal finds both; any other value is
     * kept as text.
     */
    private static Object idOrText(final String value) {
        // This uses the same conversion as the audit_events mapping in MongoImport, so newly
        // recorded events and migrated events hold matching ids.
        return RecordIds.isValid(value) ? new ObjectId(value) : value;
    }

    @Override
    protected void store(final AuditLogService.AuditEvent event) {
        // The try covers building the document as well as the insert, so a failed id conversion is
        // also logged rather than thrown.
        try {
            // Each event gets a fresh id; failures are logged here and never reach the caller, so
            // auditing cannot abort the action being audited.
            collection.insertOne(new Document("_id", new ObjectId())
                    .append("timestamp", event.timestamp())
                    .append("event", event.event())
                    .append("request_id", event.requestId())
                    .append("api_key_id", idOrText(event.apiKeyId()))
                    .append("associated_object", idOrText(event.associatedObject()))
                    .append("client_ip_address", event.clientIpAddress())
                    .append("source", event.source())
                    .append("details", event.details()));
        } catch (final Exception ex) {
            // SLF4J treats a trailing exception argument as the throwable to log, so the message
            // has one placeholder (for the event) and the stack trace is still recorded.
            LOGGER.error("Unable to persist audit event: {}", event, ex);
        }
    }

}
