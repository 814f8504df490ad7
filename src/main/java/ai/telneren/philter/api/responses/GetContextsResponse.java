/*
 * One page of context summaries and a total count, both set once in the constructor.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class GetContextsResponse {

    private final List<ContextSummary> contexts;
    /**
     * Set by the caller independently of the list, so a page of 20 contexts can come with a total
     * of 250.
     */
    private final long total;

    public GetContextsResponse(final List<ContextSummary> contexts, final long total) {
        this.contexts = contexts;
        this.total = total;
    }

    @ArraySchema(arraySchema = @Schema(description = "The contexts on this page."))
    public List<ContextSummary> getContexts() {
        return contexts;
    }

    public long getTotal() {
        return total;
    }

}
