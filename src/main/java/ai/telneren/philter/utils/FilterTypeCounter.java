/*
 * Tallies a list of spans into a new map from each filter type string to its span count; null
 * spans and spans without a filter type are skipped.
 */
package ai.telneren.philter.utils;

import ai.telneren.phileas.model.filtering.Span;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tallies spans per filter type. The keys of the returned map are
 * span.getFilterType().getType().
 */
public class FilterTypeCounter {

    public static Map<String, Integer> countFilterTypes(final List<Span> spans) {
        final Map<String, Integer> counts = new HashMap<>();
        // A null list yields an empty map rather than null.
        if (spans == null) {
            return counts;
        }

        for (final Span span : spans) {
            if (span == null || span.getFilterType() == null) {
                continue;
            }
            final String filterTypeKey = span.getFilterType().getType();
            // A type seen for the first time starts from 0, so three spans of one type end at 3.
            counts.put(filterTypeKey, counts.getOrDefault(filterTypeKey, 0) + 1);
        }
        return counts;
    }

}
