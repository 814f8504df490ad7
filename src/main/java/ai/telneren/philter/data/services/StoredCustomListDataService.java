package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.CustomListEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.model.ServiceResponse;
import ai.telneren.philter.utils.PathSafeNames;

import java.util.List;

public abstract class StoredCustomListDataService implements CustomListDataService {

    protected final AuditEventPublisher auditEventPublisher;

    protected StoredCustomListDataService(final AuditEventPublisher auditEventPublisher) {
        this.auditEventPublisher = auditEventPublisher;
    }

    /**
     * Stores a new list and returns its id.
     *
     * @throws DuplicateRecordException if a list with the same name already exists for the user
     */
    protected abstract String insert(final CustomListEntity customListEntity);

    /**
     * Replaces the items (and, when present, the description) of an existing list.
     */
    protected abstract void update(final CustomListEntity customListEntity);

    @Override
    public ServiceResponse replace(final String requestId, final String userId, final String listName,
                                   final String description, final List<String> listItems, final String origin) {
        // Replace may update a list but never create one, so a missing list returns 404.
        return write(requestId, userId, listName, description, listItems, true, false, origin);
    }

    @Override
    public ServiceResponse saveOrUpdate(final String requestId, final String userId, final String listName,
                                        final String description, final List<String> listItems,
                                        final boolean allowUpdate, final String origin) {
        // Save may always create a list, and may update one only when allowUpdate is set.
        return write(requestId, userId, listName, description, listItems, allowUpdate, true, origin);
    }

    /**
     * Validates the list, then stores it under {@code listName}, updating the list that is already
     * stored there when one exists. {@code allowUpdate} controls whether such a list is replaced
     * ({@code true}) or reported back to the caller as {@code list_exists} ({@code false}).
     * {@code allowCreate} controls whether a list that is not stored yet is created.
     */
    private ServiceResponse write(final String requestId, final String userId, final String listName,
                                  final String description, final List<String> listItems,
                                  final boolean allowUpdate, final boolean allowCreate,
                                  final String origin) {

        // A null item list is rejected here, before listItems.size() below could throw on it.
        if (listItems == null) {
            return new ServiceResponse("List items cannot be empty.", false, 400);
        }

        if (listName == null || listName.isEmpty()) {
            return new ServiceResponse("List name cannot be empty.", false, 400);
        }

        // Reject list names that are not path safe.
        if (!PathSafeNames.isPathSafe(listName)) {
            return new ServiceResponse("The list name cannot contain /, \\, ;, %, or control characters, " +
                    "and cannot be . or ...", false, 400);
        }

        // Validate the description length (200 characters max).
        if (description != null && description.length() > MAXIMUM_DESCRIPTION_LENGTH) {
            return new ServiceResponse("The description cannot be longer than 200 characters.", false, 400);
        }

        // Validate the list size (100 items max).
        if (listItems.size() > MAXIMUM_NUMBER_OF_ITEMS) {
            // The 100-item limit counts blank and null entries too, because it runs before they
            // are filtered out.
            return new ServiceResponse("List contains too many items. Maximum is 100.", false, 400);
        }

        // Remove empty items.
        final List<String> trimmedListItems = listItems.stream()
                .filter(item -> item != null && !item.isBlank())
                .map(String::trim)
                .toList();

        if (trimmedListItems.isEmpty()) {
            return new ServiceResponse("List items cannot be empty.", false, 400);
        }

        // Validate the length of each item (50 characters max).
        for (final String item : trimmedListItems) {
            // Length is checked after trimming, so surrounding whitespace does not count toward
            // the 50 characters.
            if (item.length() > MAXIMUM_ITEM_LENGTH) {
                return new ServiceResponse("A list item is too long. List items cannot be longer than 50 characters.", false, 400);
            }
        }

        final CustomListEntity existing = findOneByName(listName, userId);

        if (existing != null) {
            if (!allowUpdate) {
                return new ServiceResponse("A list with this name already exists.", false, 409, REASON_LIST_EXISTS);
            }
            existing.setItems(trimmedListItems);
            // On an update a null description keeps the stored one, while a new list stores an
            // empty string in its place.
            if (description != null) {
                existing.setDescription(description);
            }
            update(existing);
            auditEventPublisher.auditEvent(requestId, AuditLogEvent.CUSTOM_LIST_UPDATED, existing.getId(), origin);
            return new ServiceResponse("List was updated", true, 200);
        }

        if (!allowCreate) {
            return new ServiceResponse("List does not exist.", false, 404);
        }

        final CustomListEntity customListEntity = new CustomListEntity();
        customListEntity.setUserId(userId);
        customListEntity.setName(listName);
        customListEntity.setDescription(description == null ? "" : description);
        customListEntity.setItems(trimmedListItems);

        final String id;
        try {
            id = insert(customListEntity);
        } catch (final DuplicateRecordException race) {
            return new ServiceResponse("A list with this name already exists.", false, 409, REASON_LIST_EXISTS);
        }

        // The audit event is published only after the insert has returned an id.
        auditEventPublisher.auditEvent(requestId, AuditLogEvent.CUSTOM_LIST_CREATED, id, origin);
        return new ServiceResponse("List created", true, id, 201);

    }

}
