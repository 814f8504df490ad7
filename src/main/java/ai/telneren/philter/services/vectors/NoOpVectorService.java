package ai.telneren.philter.services.vectors;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.phileas.services.disambiguation.vector.VectorService;

import java.util.Map;

/**
 * A {@link VectorService} that keeps no vectors: nothing is written, and every
 * vector representation is empty.
 */
public class NoOpVectorService implements VectorService {

    /**
     * Parameters keep their names as given here. Nothing is stored, so later representations stay
     * empty.
     */
    @Override
    public void hashAndInsert(String context, double[] featureVector, Span span, int vectorLength) {
        // Vector persistence is disabled.
    }

    @Override
    public Map<Double, Double> getVectorRepresentation(String context, FilterType filterType) {
        // The returned map is immutable, so callers must copy it before adding entries.
        return Map.of();
    }

}
