package ai.telneren.philter.data.services;

import java.util.List;

/**
 * Shared page and sort shapes used by the paginated, sortable listings.
 *
 */
public final class Listings {

    private Listings() {
    }

    /**
     * A requested sort: a column field and a direction.
     *
     * @param field      The column to sort by.
     * @param descending The sort direction.
     */
    public record Sort(String field, boolean descending) {
    }

    /**
     * A page of results plus the total matching count.
     *
     * @param items The page's items.
     * @param total The total number of items matching the filter.
     * @param <E>   The item type.
     */
    public record Page<E>(List<E> items, long total) {
    }

}
