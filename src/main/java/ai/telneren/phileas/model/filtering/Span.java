// Minimal stand-in for the filtering library's type, holding only the members this service calls.
package ai.telneren.phileas.model.filtering;

/**
 * A piece of text that a filter found.
 */
public class Span {

    /**
     * The only state a span keeps is the type it was found as.
     */
    private final FilterType filterType;

    public Span(final FilterType filterType) {
        this.filterType = filterType;
    }

    /**
     * The type of information found in the span.
     */
    public FilterType getFilterType() {
        return filterType;
    }

}
