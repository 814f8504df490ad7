package ai.telneren.philter.services.vectors;

import ai.telneren.phileas.model.filtering.FilterType;
import ai.telneren.phileas.model.filtering.Span;
import ai.telneren.phileas.services.disambiguation.vector.VectorService;
import ai.telneren.philter.data.entities.VectorEntity;
import ai.telneren.philter.utils.EnvUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vector services backed by a store that sub-classes provide.
 */
public abstract class StoredVectorServices implements VectorServices {

    /**
     * The maximum number of vectors that can be stored per context (for a user).
     * When a context reaches this number, the oldest vectors are deleted before
     * a new one is inserted.
     */
    public static final int MAX_VECTORS_PER_CONTEXT = EnvUtils.getInt("MAX_VECTORS_PER_CONTEXT", 100000);

    /**
     * Inserts a single vector record.
     */
    protected abstract void insert(final VectorEntity vectorEntity);

    /**
     * Counts the vectors stored for a user's context.
     */
    protected abstract long count(final String userId, final String context);

    /**
     * Deletes the oldest vectors stored for a user's context, making room for a new vector.
     */
    protected abstract void deleteOldest(final String userId, final String context);

    /**
     * Gets the hashes of the vectors stored for a user's context and filter type.
     */
    protected abstract List<Double> findHashes(final String userId, final String context, final String filterType);

    /**
     * Each call builds a new anonymous service bound to userId. All store calls are scoped to that
     * user.
     */
    @Override
    public VectorService forUser(final String userId) {

        return new VectorService() {

            @Override
            public void hashAndInsert(final String context, final double[] featureVector, final Span span, final int generalizedVectorSize) {

                // Each non-zero element becomes its own row. Equal values inserted repeatedly
                // produce duplicate rows, which getVectorRepresentation tallies.
                for (final double generalizedHash : featureVector) {

                    // Skip zero hashes.
                    if (generalizedHash == 0) {
                        continue;
                    }

                    // Limit the number of vectors per context per user.
                    if (count(userId, context) >= MAX_VECTORS_PER_CONTEXT) {
                        deleteOldest(userId, context);
                    }

                    final VectorEntity vectorEntity = new VectorEntity();
                    vectorEntity.setUserId(userId);
                    vectorEntity.setContext(context);
                    vectorEntity.setHash(generalizedHash);
                    vectorEntity.setSpan(span);
                    vectorEntity.setVectorSize(generalizedVectorSize);
                    // The span must be non-null and carry a filter type, or this throws. By then,
                    // earlier elements in the loop may already have been inserted.
                    vectorEntity.setFilterType(span.getFilterType().name());

                    insert(vectorEntity);

                }

            }

            @Override
            public Map<Double, Double> getVectorRepresentation(final String context, final FilterType filterType) {

                // Count how many times each hash occurs.
                final Map<Double, Double> vectorRepresentations = new HashMap<>();
                // filterType must be non-null. Each hash maps to its occurrence count, so hashes
                // [2.0, 2.0, 5.0] give {2.0=2.0, 5.0=1.0}. No stored hashes gives an empty map.
                for (final Double hash : findHashes(userId, context, filterType.name())) {
                    vectorRepresentations.merge(hash, 1.0, Double::sum);
                }

                return vectorRepresentations;

            }
        };

    }

}
