/*
 * Read-only holder for one bucket of PII counts: the constructor takes all seven values, and each
 * getter returns its field as stored, with no copying and no defaults. Owner and context can be
 * passed as null to leave them out, as the schema text describes, while the id remains the
 * bucket's stable key.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.Map;

/**
 * What Philter kept for one context on one day: how many redactions found at
 * least one of each PII type there, how many redactions found any PII at all,
 * and when a redaction was last counted.
 */
public class PiiCountView {

    private final String id;
    private final String owner;
    private final String context;
    /**
     * Kept as the caller's string, with no date parsing or format check here.
     */
    private final String day;
    /**
     * Kept by reference, so changes the caller makes to the map later show through getCounts. Per
     * the schema text, each value counts redactions rather than occurrences, so one redaction that
     * finds three SSNs adds 1 to ssn.
     */
    private final Map<String, Long> counts;
    /**
     * Counts redactions that found any PII, so it can be less than the sum of the map's values:
     * one redaction that finds both ssn and email-address adds 1 here, but 1 to each of the two
     * map entries.
     */
    private final long totalDocuments;
    private final Date updatedAt;

    public PiiCountView(final String id, final String owner, final String context, final String day,
                        final Map<String, Long> counts, final long totalDocuments, final Date updatedAt) {
        this.id = id;
        this.owner = owner;
        this.context = context;
        this.day = day;
        this.counts = counts;
        this.totalDocuments = totalDocuments;
        this.updatedAt = updatedAt;
    }

    @Schema(description = "Identifies this user's context and day, the same on every read, so a client paging through the counts can tell buckets apart without their names.")
    public String getId() {
        return id;
    }

    @Schema(description = "The username of the user whose redactions these are. Given for the caller's own counts, and for other users' only when ADMIN_CROSS_USER_ACCESS_ENABLED is true; otherwise absent.")
    public String getOwner() {
        return owner;
    }

    @Schema(description = "The context the redactions ran in. Given for the caller's own counts, and for other users' only when ADMIN_CROSS_USER_ACCESS_ENABLED is true; otherwise absent.")
    public String getContext() {
        return context;
    }

    @Schema(description = "The UTC day the redactions ran on, as YYYY-MM-DD.", example = "2026-10-01")
    public String getDay() {
        return day;
    }

    @Schema(description = "For each PII type, how many redactions that day found at least one of it.", example = "{\"ssn\": 1240, \"email-address\": 8900}")
    public Map<String, Long> getCounts() {
        return counts;
    }

    @Schema(description = "How many redactions that day found any PII.")
    public long getTotalDocuments() {
        return totalDocuments;
    }

    @Schema(description = "When a redaction was last counted.")
    public Date getUpdatedAt() {
        return updatedAt;
    }

}
