package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.CustomListEntity;
import ai.telneren.philter.model.ServiceResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manage custom lists.
 *
 */
public interface CustomListDataService {

    /** Maximum number of items allowed in one custom list. */
    static final int MAXIMUM_NUMBER_OF_ITEMS = 100;

    /** Maximum length of a custom-list item. */
    static final int MAXIMUM_ITEM_LENGTH = 50;

    /** Maximum length of a custom-list description. */
    static final int MAXIMUM_DESCRIPTION_LENGTH = 200;

    /** {@link ServiceResponse} reason when the list name is already used. */
    static final String REASON_LIST_EXISTS = "list_exists";

    /**
     * Replace a user's custom list.
     *
     * @param userId The user whose list is replaced.
     * @param apiKeyValue The API key replacing the list.
     * @param contextName The context of the list.
     * @param name The list name.
     * @param lists The list items.
     * @param ipAddress The IP address that made the change.
     * @return The service response.
     */
    ServiceResponse replace(final String userId, final String apiKeyValue, final String contextName, final String name, final List<String> lists, final String ipAddress);

    /**
     * Create or update a custom list by name.
     *
     * @param userId The user.
     * @param contextName The context of the list.
     * @param name The list name.
     * @param description The description.
     * @param items The items.
     * @param enabled True if the list should be loaded for redaction.
     * @param ipAddress The IP address that made the change.
     * @return The service response.
     */
    public ServiceResponse saveOrUpdate(final String userId, final String contextName, final String name, final String description, final List<String> items, final boolean enabled, final String ipAddress);

    /**
     * Find items for the given list names for a single user and return them grouped by name.
     *
     * @param userId The owner's id.
     * @param names The list names to look up.
     * @return A map of list name to its items.
     */
    public Map<String, List<String>> findItemsByNames(final String userId, final Collection<String> names);

    /**
     * Find a custom list by name.
     *
     * @param userId The user.
     * @param name The list name.
     * @return The custom list or null if it does not exist.
     */
    public CustomListEntity findOneByName(final String userId, final String name);

    /**
     * List a page of a user's custom lists for the given context.
     *
     * @param userId      The owner's id.
     * @param contextName The context whose lists are listed.
     * @param sort        The sort field and direction.
     * @param offset      The starting row.
     * @param limit       The maximum number of lists to return.
     * @return A page with the lists and the total matching count.
     */
    public Listings.Page<CustomListEntity> list(final String userId, final String contextName, final Listings.Sort sort, final int offset, final int limit);

    /**
     * Delete a custom list by name.
     *
     * @param organizationId The organization.
     * @param name The list name.
     */
    public void deleteByName(final String organizationId, final String name);

}
