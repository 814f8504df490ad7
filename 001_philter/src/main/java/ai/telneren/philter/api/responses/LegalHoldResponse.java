package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * A legal hold, which keeps what it covers from being deleted until it is released.
 */
public class LegalHoldResponse {

    private final String reference;
    private final String scopeType;
    private final String scopeValue;
    private final String reason;
    private final Date setAt;

    public LegalHoldResponse(final String reference, final String scopeType, final String scopeValue,
                             final String reason, final Date setAt) {
        this.reference = reference;
        this.scopeType = scopeType;
        this.scopeValue = scopeValue;
        this.reason = reason;
        this.setAt = setAt;
    }

    @Schema(description = "The name the hold was set under.")
    public String getReference() {
        return reference;
    }

    @Schema(description = "What the hold covers: document_chain or user.")
    public String getScopeType() {
        return scopeType;
    }

    @Schema(description = "The document id or the user the hold covers.")
    public String getScopeValue() {
        return scopeValue;
    }

    public String getReason() {
        return reason;
    }

    @Schema(description = "When the hold was set.")
    public Date getSetAt() {
        return setAt;
    }

}
