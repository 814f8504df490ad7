/*
 * Holds one webhook delivery record as a mutable bean: its target and payload, a status string, an
 * attempt counter, a claim token with its expiry, the last error and several timestamps. Nothing
 * here changes the status or checks fields against each other. Each setter stores its value
 * unchanged.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A queued webhook delivery. The id is the delivery's deduplication key; the secret is stored sealed.
 */
public class WebhookDeliveryEntity {

    private String id;
    private String userId;
    private String documentId;
    private String eventType;
    /**
     * A free-form string: no set of allowed values is enforced here.
     */
    private String status;
    private String url;
    private String secret;
    private String payload;
    /**
     * Starts at 0 and is changed only by its setter; nothing here increments it.
     */
    private int attempts;
    /**
     * The token and its expiry are separate fields, so setting or clearing one leaves the other as
     * it was.
     */
    private String claimToken;
    private Date claimExpiresAt;
    /**
     * Null until set. A later successful delivery does not clear it here.
     */
    private String lastError;
    /**
     * Null on a new entity, like every other Date field here.
     */
    private Date nextAttemptAt;
    private Date createdAt;
    private Date updatedAt;
    private Date deliveredAt;
    private Date completedAt;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(final String documentId) {
        this.documentId = documentId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(final String eventType) {
        this.eventType = eventType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Returned exactly as stored, with no sealing or opening in this class.
     */
    public String getSecret() {
        return secret;
    }

    public void setSecret(final String secret) {
        this.secret = secret;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(final String payload) {
        this.payload = payload;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(final int attempts) {
        this.attempts = attempts;
    }

    public String getClaimToken() {
        return claimToken;
    }

    public void setClaimToken(final String claimToken) {
        this.claimToken = claimToken;
    }

    public Date getClaimExpiresAt() {
        return claimExpiresAt;
    }

    public void setClaimExpiresAt(final Date claimExpiresAt) {
        this.claimExpiresAt = claimExpiresAt;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(final String lastError) {
        this.lastError = lastError;
    }

    public Date getNextAttemptAt() {
        return nextAttemptAt;
    }

    public void setNextAttemptAt(final Date nextAttemptAt) {
        this.nextAttemptAt = nextAttemptAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Nothing here refreshes this date when other fields change; only its setter does.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(final Date deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(final Date completedAt) {
        this.completedAt = completedAt;
    }

}
