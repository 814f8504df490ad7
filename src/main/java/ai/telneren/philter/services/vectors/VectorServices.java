package ai.telneren.philter.services.vectors;

import ai.telneren.phileas.services.disambiguation.vector.VectorService;

/**
 * Creates per-user vector services.
 */
public interface VectorServices {

    /**
     * Gets the vector service for a user.
     *
     * @param userId The user's id.
     * @return The user's vector service.
     */
    VectorService forUser(final String userId);

    /**
     * Deletes the vector data stored for a user's context.
     *
     * @param userId  The user's id.
     * @param context The context whose vectors should be deleted.
     */
    void deleteByContext(final String userId, final String context);

}
