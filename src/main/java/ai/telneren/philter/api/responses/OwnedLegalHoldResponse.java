package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * A legal hold as it appears on an all-users listing, naming the user it
 * belongs to.
 */
public class OwnedLegalHoldResponse extends LegalHoldResponse {

    /**
     * Filled in only for all_users listings.
     */
    private final String owner;

    public OwnedLegalHoldResponse(final String reference, final String scopeType, final String scopeValue,
                                  final String reason, final Date setAt, final String owner) {

        super(reference, scopeType, scopeValue, reason, setAt);

        this.owner = owner;

    }

    @Schema(description = "The username of the user the hold belongs to. Present only in an all_users listing.")
    public String getOwner() {
        return owner;
    }

}
