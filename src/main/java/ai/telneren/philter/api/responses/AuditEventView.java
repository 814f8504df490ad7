/*
 * Read-only view of one audit event: the constructor takes all nine values in a fixed order, and
 * each getter returns its field unchanged.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class AuditEventView {

    /**
     * The Date reference is stored as passed, not copied, so a caller that changes that Date later
     * also changes what this view reports.
     */
    private final Date timestamp;
    private final String event;
    private final String requestId;
    private final String apiKeyId;
    /**
     * May be null, per the schema text, for an event with no user actor; the constructor keeps
     * null as it is and substitutes nothing.
     */
    private final String username;
    private final String associatedObject;
    private final String clientIpAddress;
    private final String source;
    private final String details;

    /**
     * Order matters, since eight of the nine parameters are Strings: swapping username and
     * associatedObject, for example, still compiles but mislabels the event.
     */
    public AuditEventView(final Date timestamp, final String event, final String requestId,
                          final String apiKeyId, final String username, final String associatedObject, final String clientIpAddress,
                          final String source, final String details) {
        this.timestamp = timestamp;
        this.event = event;
        this.requestId = requestId;
        this.apiKeyId = apiKeyId;
        this.username = username;
        this.associatedObject = associatedObject;
        this.clientIpAddress = clientIpAddress;
        this.source = source;
        this.details = details;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getEvent() {
        return event;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getApiKeyId() {
        return apiKeyId;
    }

    @Schema(description = "The username of the user who performed the action, when the actor is a user, including a user since deactivated. null for an event with no user actor, such as one Philter recorded itself.")
    public String getUsername() {
        return username;
    }

    public String getAssociatedObject() {
        return associatedObject;
    }

    public String getClientIpAddress() {
        return clientIpAddress;
    }

    public String getSource() {
        return source;
    }

    public String getDetails() {
        return details;
    }

}
