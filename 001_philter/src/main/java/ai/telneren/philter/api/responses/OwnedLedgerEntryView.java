package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * A ledger chain head as it appears on an all-users listing, naming the user it belongs to.
 */
public class OwnedLedgerEntryView extends LedgerEntryView {

    /**
     * Filled in only for all_users listings.
     */
    private final String owner;

    public OwnedLedgerEntryView(final String documentId, final String filename, final Date timestamp, final String hash,
                                final Long chainPosition, final String policyName, final Integer policyVersion,
                                final String policyContentHash, final String owner) {

        super(documentId, filename, timestamp, hash, chainPosition, policyName, policyVersion, policyContentHash);

        this.owner = owner;

    }

    @Schema(description = "The username of the user the chain belongs to. Present only in an all_users listing.")
    public String getOwner() {
        return owner;
    }

}
