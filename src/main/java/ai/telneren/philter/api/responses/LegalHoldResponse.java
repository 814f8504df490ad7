package ai.telneren.philter.api.responses;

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

}
