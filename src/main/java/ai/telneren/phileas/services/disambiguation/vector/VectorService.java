// Minimal stand-in for the filtering library's type, holding only the members this service calls.
package ai.telneren.phileas.services.disambiguation.vector;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;

import java.util.Map;

/**
 * Stores the vectors used to disambiguate spans, per context.
 */
public interface VectorService {

    /**
     * Stores the hashes of a span's feature vector under a context.
     */
    void hashAndInsert(String context, double[] featureVector, Span span, int vectorLength);

    /**
     * Gets, for a context and filter type, how many times each stored hash occurs.
     */
    Map<Double, Double> getVectorRepresentation(String context, FilterType filterType);

}
