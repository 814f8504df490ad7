/*
 * Carries changes to an existing context's settings. Every field is optional, and unlike the
 * create request, the schema text here names no defaults.
 */
package ai.telneren.philter.api.requests;

import io.swagger.v3.oas.annotations.media.Schema;

public class UpdateContextRequest {

    /**
     * Boxed types keep null for a field the caller left out, so a reader can tell a setting that
     * should stay unchanged from one being turned off.
     */
    private Boolean entityTypeDisambiguation;
    /**
     * Held as given; nothing here checks that it is document or context, or that
     * entityTypeDisambiguation is on.
     */
    private String disambiguationScope;
    private Boolean ledger;

    @Schema(description = "Whether to apply entity-type span disambiguation.")
    public Boolean getEntityTypeDisambiguation() {
        return entityTypeDisambiguation;
    }

    public void setEntityTypeDisambiguation(final Boolean value) {
        this.entityTypeDisambiguation = value;
    }

    @Schema(description = "Whether span disambiguation learns within each document (document) or across every document redacted in the context (context).", allowableValues = {"document", "context"})
    public String getDisambiguationScope() {
        return disambiguationScope;
    }

    public void setDisambiguationScope(final String value) {
        this.disambiguationScope = value;
    }

    @Schema(description = "Whether to record redactions in the ledger.")
    public Boolean getLedger() {
        return ledger;
    }

    public void setLedger(final Boolean value) {
        this.ledger = value;
    }

}
