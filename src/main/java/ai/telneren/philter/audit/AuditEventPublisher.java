package ai.telneren.philter.audit;

import ai.telneren.philter.model.AuditLogEvent;

import java.util.Map;

/**
 * Records audit events. Publishing never fails the action being audited.
 */
public interface AuditEventPublisher {

    /**
     * Records an event taken by an actor.
     *
     * @param requestId the request the event belongs to
     * @param event the event
     * @param apiKeyId the acting principal, stored as api_key_id and used to filter the audit log by principal
     * @param associatedObject the id of the object acted on, or null
     * @param clientIpAddress the client's address, or null
     * @param details free text describing the event; caller-supplied values should go through {@link AuditDetails}
     */
    void auditEvent(String requestId, AuditLogEvent event, String apiKeyId, String associatedObject,
                    String clientIpAddress, String details);

    /**
     * Records an event on an object, with where the change came from.
     *
     * @param requestId the request the event belongs to
     * @param event the event
     * @param associatedObject the id of the object acted on
     * @param source where the change came from
     */
    void auditEvent(String requestId, AuditLogEvent event, String associatedObject, String source);

    /**
     * Records an event given as a map keyed by the stored field names: timestamp, event,
     * request_id, api_key_id, associated_object, client_ip_address, source and details.
     */
    void publishAuditEvent(Map<String, Object> auditEvent);

}
