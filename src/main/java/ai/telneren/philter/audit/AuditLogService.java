package ai.telneren.philter.audit;

import java.util.Date;
import java.util.List;

/**
 * Reads the audit log.
 */
public interface AuditLogService {

    /**
     * One audit event as stored. apiKeyId holds the acting principal.
     */
    record AuditEvent(Date timestamp, String event, String requestId, String apiKeyId, String associatedObject,
                      String clientIpAddress, String source, String details) {
    }

    /**
     * An event with its storage id, which orders events that share a timestamp.
     */
    record StoredEvent(String id, AuditEvent event) {
    }

    /**
     * The position of the last exported event; the next page starts after it.
     */
    record ExportCursor(Date timestamp, String id) {
    }

    /**
     * Lists events, optionally narrowed by principal, event name and the half-open range
     * [from, toExclusive). A null filter, or a blank event name, matches every event.
     */
    List<AuditEvent> find(String principalId, String event, Date from, Date toExclusive,
                          int offset, int limit, boolean descending);

    /**
     * Counts the events {@link #find} would list across all pages.
     */
    long count(String principalId, String event, Date from, Date toExclusive);

}
