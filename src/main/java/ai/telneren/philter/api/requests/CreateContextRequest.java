/*
 * Carries the settings for a new context: a name plus two optional switches and a scope, each
 * stored as given by its setter and returned unchanged by its getter. The class applies no
 * defaults and no checks, so the defaults named in the schema text, false and document, are not
 * filled in here.
 */
package ai.telneren.philter.api.requests;

import io.swagger.v3.oas.annotations.media.Schema;

public class CreateContextRequest {

    private String name;
    /**
     * Boxed Boolean, so a field the caller never set reads as null rather than false, which lets a
     * reader tell an absent setting from one turned off.
     */
    private Boolean entityTypeDisambiguation;
    private String disambiguationScope;
    private Boolean ledger;

    @Schema(description = "The context's name.", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getName() {
        return name;
    }

    public void setName(final String value) {
        this.name = value;
    }

    @Schema(description = "Whether to apply entity-type span disambiguation.", defaultValue = "false")
    public Boolean getEntityTypeDisambiguation() {
        return entityTypeDisambiguation;
    }

    public void setEntityTypeDisambiguation(final Boolean value) {
        this.entityTypeDisambiguation = value;
    }

    @Schema(description = "Whether span disambiguation learns within each document (document) or across every document redacted in the context (context). Applies when entityTypeDisambiguation is on.", allowableValues = {"document", "context"}, defaultValue = "document")
    public String getDisambiguationScope() {
        return disambiguationScope;
    }

    public void setDisambiguationScope(final String value) {
        this.disambiguationScope = value;
    }

    @Schema(description = "Whether to record redactions in the ledger.", defaultValue = "false")
    public Boolean getLedger() {
        return ledger;
    }

    public void setLedger(final Boolean value) {
        this.ledger = value;
    }

}
