/*
 * A mutable record of one legal hold. It holds the owning user, a reference, a scope given as a
 * type string and a value string, a reason, and when and by whom the hold was set. It has only
 * getters and setters, so the scope strings are never checked here.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A legal hold on one document chain or on all of a user's chains.
 */
public class LegalHoldEntity {

    private String id;
    private String userId;
    private String reference;
    /**
     * Both are free-form strings. Nothing here limits scopeType to known values or requires
     * scopeValue for any particular type.
     */
    private String scopeType;
    private String scopeValue;
    private String reason;
    /**
     * setByUserId is kept apart from userId, and nothing links the two, so the person recorded as
     * setting the hold may differ from the owner.
     */
    private Date setAt;
    private String setByUserId;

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

    public String getReference() {
        return reference;
    }

    public void setReference(final String reference) {
        this.reference = reference;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(final String scopeType) {
        this.scopeType = scopeType;
    }

    public String getScopeValue() {
        return scopeValue;
    }

    public void setScopeValue(final String scopeValue) {
        this.scopeValue = scopeValue;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public Date getSetAt() {
        return setAt;
    }

    public void setSetAt(final Date setAt) {
        this.setAt = setAt;
    }

    public String getSetByUserId() {
        return setByUserId;
    }

    public void setSetByUserId(final String setByUserId) {
        this.setByUserId = setByUserId;
    }

}
