/*
 * One page of PII counts, with the total number of matching aggregates and whether recording is on
 * now, all fixed at construction.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class GetPiiCountsResponse {

    /**
     * Lets a client tell an empty page caused by recording being off from one where nothing was
     * counted.
     */
    private final boolean recordingEnabled;
    private final List<PiiCountView> counts;
    /**
     * Counts the matching context and day aggregates, not documents, and is not tied to
     * counts.size().
     */
    private final long total;

    public GetPiiCountsResponse(final boolean recordingEnabled, final List<PiiCountView> counts, final long total) {
        this.recordingEnabled = recordingEnabled;
        this.counts = counts;
        this.total = total;
    }

    @Schema(description = "Whether Philter is recording PII counts now (the diffuseCountsEnabled setting). When it is false, no new counts are being recorded, so an empty listing does not mean no PII was found.")
    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    @Schema(description = "The page of counts, one per context and day, most recent day first, then by context.")
    public List<PiiCountView> getCounts() {
        return counts;
    }

    @Schema(description = "How many context and day aggregates match the filters.")
    public long getTotal() {
        return total;
    }

}
