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
     * @param requestId The request ID, for the audit log.
     * @param userId The user whose list is replaced.
     * @param listName The list name.
     * @param description The description.
     * @param listItems The list items.
     * @param origin Where the change came from.
     * @return The service response.
     */
    ServiceResponse replace(final String requestId, final String userId, final String listName, final String description, final List<String> listItems, final String origin);

    /**
     * Create or update a custom list by name.
     *
     * @param requestId The request ID, for the audit log.
     * @param userId The user.
     * @param listName The list name.
     * @param description The description.
     * @param items The items.
     * @param allowUpdate True if an existing list with this name may be updated.
     * @param origin Where the change came from.
     * @return The service response.
     */
    public ServiceResponse saveOrUpdate(final String requestId, final String userId, final String listName, final String description, final List<String> items, final boolean allowUpdate, final String origin);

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
     * @param name The list name.
     * @param userId The user.
     * @return The custom list or null if it does not exist.
     */
    public CustomListEntity findOneByName(final String name, final String userId);

    /**
     * List a page of a user's custom lists whose names contain the search text.
     *
     * @param userId      The owner's id.
     * @param q           The text list names must contain, or null for all lists.
     * @param sort        The sort field and direction.
     * @param offset      The starting row.
     * @param limit       The maximum number of lists to return.
     * @return A page with the lists and the total matching count.
     */
    public Listings.Page<CustomListEntity> list(final String userId, final String q, final Listings.Sort sort, final int offset, final int limit);

    /**
     * Delete a custom list by name.
     *
     * @param name The list name.
     * @param userId The owner's id.
     */
    public void deleteByName(final String name, final String userId);

}
