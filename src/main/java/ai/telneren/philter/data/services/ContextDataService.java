package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.ContextEntity;
import ai.telneren.philter.model.ServiceResponse;

/**
 * Manage contexts.
 *
 */
public interface ContextDataService {

    /** Contexts allowed per user. */
    static final int MAXIMUM_CONTEXTS_PER_USER = 10;

    /** {@link ServiceResponse} reason when a user already has a context with the requested name. */
    static final String REASON_CONTEXT_EXISTS = "context_exists";

    /** {@link ServiceResponse} reason when a user has reached the context limit. */
    static final String REASON_CONTEXT_LIMIT_REACHED = "context_limit_reached";

    /** Refusal message for an invalid disambiguation scope. */
    static final String DISAMBIGUATION_SCOPE_REFUSAL = "disambiguationScope must be document or context.";

    /**
     * Creates a context for a user, subject to MAXIMUM_CONTEXTS_PER_USER, refusing with
     * REASON_CONTEXT_EXISTS or REASON_CONTEXT_LIMIT_REACHED.
     */
    public ServiceResponse create(final String email, final String contextName);

    public ServiceResponse create(final String email, final String contextName, final boolean disambiguateTokens, final boolean trackAlias);

    /**
     * disambiguationScope must be document or context; any other value is refused with
     * DISAMBIGUATION_SCOPE_REFUSAL.
     */
    public ServiceResponse create(final String email, final String contextName, final boolean disambiguateTokens, final String disambiguationScope, final boolean trackAlias);

    public ContextEntity findOneByNameAndUserId(final String contextName, final String userId);

    public Listings.Page<ContextEntity> list(final String userId, final String query, final Listings.Sort sort, final int offset, final int limit);

    public int count(final String userId);

    public ContextEntity findOne(final String organizationId, final String name);

    /**
     * Null Boolean and String arguments mean no change to that setting; updates only the fields
     * that are given.
     */
    public ServiceResponse updateSettings(final String organizationId, final String name, final String newName, final Boolean disambiguateTokens, final String disambiguationScope, final Boolean trackAlias, final String identifierPolicy, final String updatedBy);

    public ServiceResponse emptyByName(final String organizationId, final String name);

    public ServiceResponse deleteByName(final String organizationId, final String name);

    /**
     * Delete a context, optionally forcing the deletion.
     *
     * @param force whether to force the deletion
     * @return the service response
     */
    public ServiceResponse deleteByName(final String organizationId, final String name, final boolean force);

}
