/*
 * One page of ledger chain heads and a total count, both fixed at construction.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class GetLedgerResponse {

    private final List<LedgerEntryView> chains;
    private final long total;

    public GetLedgerResponse(final List<LedgerEntryView> chains, final long total) {
        this.chains = chains;
        this.total = total;
    }

    /**
     * Names the owned view class as each item's schema, so the documentation includes the owner
     * field that the description says all_users pages carry, while the Java list stays typed as
     * the base view.
     */
    @ArraySchema(
            schema = @Schema(implementation = OwnedLedgerEntryView.class),
            arraySchema = @Schema(description = "The chain heads on this page. With all_users, each also names its owner."))
    public List<LedgerEntryView> getChains() {
        return chains;
    }

    public long getTotal() {
        return total;
    }

}
