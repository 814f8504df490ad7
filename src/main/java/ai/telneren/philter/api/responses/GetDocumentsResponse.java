/*
 * One page of document summaries and a total count, both set once in the constructor.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class GetDocumentsResponse {

    private final List<DocumentSummary> documents;
    /**
     * Given separately from the list, so it can exceed the page's size, for example 10 documents
     * on a page with a total of 90.
     */
    private final long total;

    public GetDocumentsResponse(final List<DocumentSummary> documents, final long total) {
        this.documents = documents;
        this.total = total;
    }

    @ArraySchema(arraySchema = @Schema(description = "The documents on this page."))
    public List<DocumentSummary> getDocuments() {
        return documents;
    }

    public long getTotal() {
        return total;
    }

}
