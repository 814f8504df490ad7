/*
 * One page of context entries plus a total count, both fixed at construction and returned
 * unchanged.
 */
package ai.telneren.philter.api.responses;

import java.util.List;

public class GetContextEntriesResponse {

    private final List<ContextEntryView> entries;
    /**
     * Independent of entries.size(), since nothing here ties the two together.
     */
    private final long total;

    public GetContextEntriesResponse(final List<ContextEntryView> entries, final long total) {
        this.entries = entries;
        this.total = total;
    }

    public List<ContextEntryView> getEntries() {
        return entries;
    }

    public long getTotal() {
        return total;
    }

}
