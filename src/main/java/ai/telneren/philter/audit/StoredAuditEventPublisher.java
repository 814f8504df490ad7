package ai.telneren.philter.audit;

import ai.telneren.philter.model.AuditLogEvent;

import java.util.Date;

/**
 * Base for audit event stores. It builds the events, stamped with the current time, while
 * subclasses persist them.
 */
public abstract class StoredAuditEventPublisher implements AuditEventPublisher {

    /**
     * Persists one event. Implementations log a failed write rather than throw it, so auditing
     * cannot abort the action being audited.
     */
    protected abstract void store(AuditLogService.AuditEvent event);

    /**
     * The source is left empty: the fifth argument is the client address. The constant's name is
     * what is stored and what the audit log filters on.
     */
    @Override
    public void auditEvent(final String requestId, final AuditLogEvent event, final String apiKeyId,
                           final String associatedObject, final String clientIpAddress, final String details) {
        // The timestamp is taken at the call, not supplied by the caller; a null event throws
        // NullPointerException before anything is stored.
        store(new AuditLogService.AuditEvent(new Date(), event.name(), requestId, apiKeyId, associatedObject,
                clientIpAddress, null, details));
    }

    @Override
    public void auditEvent(final String requestId, final AuditLogEvent event, final String associatedObject,
                           final String source) {
        // This form carries no principal, client address or details; they are stored as null.
        store(new AuditLogService.AuditEvent(new Date(), event.name(), requestId, null, associatedObject,
                null, source, null));
    }

}
