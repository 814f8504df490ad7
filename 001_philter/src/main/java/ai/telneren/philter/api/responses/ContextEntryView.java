package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * One entry of a context. Only a hash of the original token is stored, so the token is never shown.
 */
public class ContextEntryView {

    private final String id;
    private final String replacement;
    private final String filterType;
    private final Long reads;
    private final Date timestamp;

    public ContextEntryView(final String id, final String replacement, final String filterType,
                            final Long reads, final Date timestamp) {
        this.id = id;
        this.replacement = replacement;
        this.filterType = filterType;
        this.reads = reads;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    @Schema(description = "What the token is replaced with.")
    public String getReplacement() {
        return replacement;
    }

    @Schema(description = "The type of PII the token was found as.")
    public String getFilterType() {
        return filterType;
    }

    @Schema(description = "How many times the entry has been read.", nullable = true)
    public Long getReads() {
        return reads;
    }

    @Schema(description = "When the entry was stored.")
    public Date getTimestamp() {
        return timestamp;
    }

}
